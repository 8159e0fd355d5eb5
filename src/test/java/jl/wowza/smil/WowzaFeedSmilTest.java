package jl.wowza.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WowzaFeedSmilTest {

	/** Runs a command to its end and returns its standard output. */
	static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(String.join(" ", command), 0, p.waitFor());
		return out;
	}

	/** Makes a two-second yuv420p mp4 at 25 fps with a sine sound track. */
	static void makeClip(File clip) throws Exception {
		run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
				"-f", "lavfi", "-i", "sine=duration=2", "-pix_fmt", "yuv420p",
				"-c:v", "libx264", "-c:a", "aac", clip.getPath());
	}

	@Test
	public void mainEncodesEachRowAndWritesTheSmil() throws Exception {
		Properties locator = new Properties();
		try (InputStream in = new FileInputStream("FileResouceLocator.properties")) {
			locator.load(in);
		}
		File srcDir = new File(locator.getProperty("source"));
		File tarDir = new File(locator.getProperty("target"));
		boolean madeSrc = srcDir.mkdirs();
		boolean madeTar = tarDir.mkdirs();
		String base = "wfs_test_clip";
		String[] suffixes = { "_a.mp4", "_b.mp4", "_c.mp4" };
		File clip = new File(srcDir, base + ".mp4");
		File formats = File.createTempFile("formats", ".properties");
		String savedFormats = WowzaFeedSmil.propertyFile;
		try {
			makeClip(clip);
			Files.writeString(formats.toPath(),
					"#frame size,video codec,fps,video bitrate,audio codec,audio bitrate,profile,output suffix\n"
					+ "160x120,libx264,30,10000,aac,32k,baseline,_a.mp4\n"
					+ "240x180,libx264,30,20000,aac,48k,baseline,_b.mp4\n"
					+ "320x240,libx264,30,50000000,aac,64k,baseline,_c.mp4\n");
			WowzaFeedSmil.propertyFile = formats.getPath();

			WowzaFeedSmil.main(new String[] { base + ".mp4" });

			for (String suffix : suffixes)
				assertTrue(suffix, new File(tarDir, base + suffix).length() > 0);
			Document smil = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(tarDir, base + ".smil"));
			assertEquals(base, smil.getDocumentElement().getAttribute("title"));
			assertEquals(locator.getProperty("wowza"),
					((Element) smil.getElementsByTagName("meta").item(0)).getAttribute("base"));
			NodeList videos = smil.getElementsByTagName("video");
			// The row above the source bitrate carries the last accepted row's bitrate.
			String[] bitrates = { "10000", "20000", "20000" };
			assertEquals(3, videos.getLength());
			for (int i = 0; i < 3; i++) {
				Element video = (Element) videos.item(i);
				assertEquals(base + suffixes[i], video.getAttribute("src"));
				Element param = (Element) video.getElementsByTagName("param").item(0);
				assertEquals("videoBitrate", param.getAttribute("name"));
				assertEquals(bitrates[i], param.getAttribute("value"));
			}
		} finally {
			WowzaFeedSmil.propertyFile = savedFormats;
			formats.delete();
			clip.delete();
			for (String suffix : suffixes)
				new File(tarDir, base + suffix).delete();
			new File(tarDir, base + ".smil").delete();
			if (madeSrc)
				srcDir.delete();
			if (madeTar)
				tarDir.delete();
		}
	}
}

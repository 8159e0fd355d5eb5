/*
 * Runs WowzaFeedSmil.main end to end. Each test makes a clip in the source folder named by
 * FileResouceLocator.properties and writes a temporary formats file with one comma-separated row
 * per encoding. It points WowzaFeedSmil.propertyFile at that file, runs main, and then parses the
 * SMIL written to the target folder. The @Before step loads the locator and creates the folders,
 * noting which ones it made. The @After step restores propertyFile and deletes only BASE-prefixed
 * files and the folders this run created.
 */
package jl.wowza.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WowzaFeedSmilTest {

	static final String BASE = "wfs_test_clip";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Properties locator = new Properties();
	File srcDir;
	File tarDir;
	boolean madeSrc;
	boolean madeTar;
	String savedFormats = WowzaFeedSmil.propertyFile;

	/** Runs a command to its end and returns its standard output. */
	static String run(String... command) throws Exception {
		// Standard error is discarded and standard output is read to its end before waitFor, so
		// neither pipe can fill up and block the child process.
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		// The message is the joined command line, so a failing tool run shows which command
		// failed. The run also fails if ffmpeg or ffprobe exits with anything but 0.
		assertEquals(String.join(" ", command), 0, p.waitFor());
		return out;
	}

	/** Makes a two-second yuv420p mp4 at 25 fps with a sine sound track and the given tags. */
	static void makeClip(File clip, String... metadata) throws Exception {
		List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-f", "lavfi", "-i",
				"testsrc=duration=2:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=2",
				"-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac"));
		// Each tag is a key=value string passed to ffmpeg as its own -metadata pair.
		for (String tag : metadata)
			command.addAll(List.of("-metadata", tag));
		command.add(clip.getPath());
		run(command.toArray(new String[0]));
	}

	@Before
	public void makeFolders() throws Exception {
		// The path is resolved against the working directory.
		try (InputStream in = new FileInputStream("FileResouceLocator.properties")) {
			locator.load(in);
		}
		srcDir = new File(locator.getProperty("source"));
		tarDir = new File(locator.getProperty("target"));
		// mkdirs returns false when the folder already exists, so only folders created here are
		// removed afterwards.
		madeSrc = srcDir.mkdirs();
		madeTar = tarDir.mkdirs();
	}

	@After
	public void removeWhatWasWritten() {
		WowzaFeedSmil.propertyFile = savedFormats;
		// Only names starting with BASE are deleted, which leaves other content in shared folders
		// in place.
		for (File dir : new File[] { srcDir, tarDir })
			for (File f : dir.listFiles((d, name) -> name.startsWith(BASE)))
				f.delete();
		if (madeSrc)
			srcDir.delete();
		if (madeTar)
			tarDir.delete();
	}

	/** Runs main on the clip with these format rows, and returns the SMIL's video elements. */
	NodeList runMain(String rows) throws Exception {
		File formats = folder.newFile("formats.properties");
		// The leading # line lists the eight fields, in the order each row gives them.
		Files.writeString(formats.toPath(), "#frame size,video codec,fps,video bitrate,audio codec,"
				+ "audio bitrate,profile,output suffix\n" + rows);
		WowzaFeedSmil.propertyFile = formats.getPath();

		WowzaFeedSmil.main(new String[] { BASE + ".mp4" });

		Document smil = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(tarDir, BASE + ".smil"));
		// The title is the input name without .mp4, and the meta base is the locator's wowza
		// property.
		assertEquals(BASE, smil.getDocumentElement().getAttribute("title"));
		assertEquals(locator.getProperty("wowza"),
				((Element) smil.getElementsByTagName("meta").item(0)).getAttribute("base"));
		return smil.getElementsByTagName("video");
	}

	/** Checks that each video names its encoded file and carries its bitrate. */
	void assertVideos(NodeList videos, String[] suffixes, String[] bitrates) {
		assertEquals(suffixes.length, videos.getLength());
		for (int i = 0; i < suffixes.length; i++) {
			// File.length is 0 for a missing file, so this fails if the encoding was not written.
			assertTrue(suffixes[i], new File(tarDir, BASE + suffixes[i]).length() > 0);
			Element video = (Element) videos.item(i);
			assertEquals(BASE + suffixes[i], video.getAttribute("src"));
			Element param = (Element) video.getElementsByTagName("param").item(0);
			assertEquals("videoBitrate", param.getAttribute("name"));
			assertEquals(bitrates[i], param.getAttribute("value"));
		}
	}

	@Test
	public void mainEncodesEachRowAndWritesTheSmil() throws Exception {
		makeClip(new File(srcDir, BASE + ".mp4"));

		// A blank line is skipped; the row above the source bitrate carries the last accepted
		// row's bitrate.
		NodeList videos = runMain("160x120,libx264,30,10000,aac,32k,baseline,_a.mp4\n\n"
				+ "240x180,libx264,30,20000,aac,48k,baseline,_b.mp4\n"
				+ "320x240,libx264,30,50000000,aac,64k,baseline,_c.mp4\n\n");

		assertVideos(videos, new String[] { "_a.mp4", "_b.mp4", "_c.mp4" },
				new String[] { "10000", "20000", "20000" });
	}

	/**
	 * The timeout turns a hang on blocked tool output into a failure.
	 */
	@Test(timeout = 60000)
	public void mainCapsAFirstRowAboveTheSourceAndReadsLongToolOutput() throws Exception {
		// A long description fills ffprobe's and ffmpeg's stderr beyond a pipe's buffer.
		StringBuilder description = new StringBuilder("comment=");
		for (int i = 0; i < 1000; i++)
			description.append("line ").append(i).append(" of a long description of the clip\n");
		File clip = new File(srcDir, BASE + ".mp4");
		makeClip(clip, description.toString());

		NodeList videos = runMain("320x240,libx264,30,50000000,aac,64k,baseline,_c.mp4\n");

		// With a single row above the source bitrate, no earlier accepted row exists, so the
		// expected value is the source's own video bitrate, read through getProp index 2.
		assertVideos(videos, new String[] { "_c.mp4" },
				new String[] { InputManipulation.getProp(clip.getPath())[2] });
	}
}

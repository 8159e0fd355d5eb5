/*
 * Tests InputManipulation's probing and comparison helpers. getProp runs on a clip made by ffmpeg,
 * and its third and fourth entries are checked against ffprobe's own reading of the video bitrate
 * and the clip's 25 fps. The two compare helpers are fed string pairs in both orders.
 */
package jl.wowza.smil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InputManipulationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void getPropReadsTheVideoStreamBitrateAndFrameRate() throws Exception {
		File clip = new File(folder.getRoot(), "clip.mp4");
		WowzaFeedSmilTest.makeClip(clip);
		String videoBitrate = WowzaFeedSmilTest.run("ffprobe", "-v", "error", "-select_streams", "v:0",
				"-show_entries", "stream=bit_rate", "-of", "default=nw=1:nk=1", clip.getPath());

		// Index 2 holds the first video stream's bitrate and index 3 its frame rate, so the test
		// compares them with what ffprobe prints for stream v:0.
		String[] props = InputManipulation.getProp(clip.getPath());

		assertEquals(videoBitrate, props[2]);
		assertEquals("25", props[3]);
		// A file ffprobe cannot read matches no line.
		assertArrayEquals(new String[4], InputManipulation.getProp(new File(folder.getRoot(), "none.mp4").getPath()));
	}

	@Test
	public void compareFramerateKeepsTheLowerAndGivesZeroForNull() {
		// Both argument orders give the lower value, so neither position is treated as the cap.
		assertEquals("15", InputManipulation.compare_framerate("30", "15"));
		assertEquals("15", InputManipulation.compare_framerate("15", "30"));
		// A null on either side gives "0" rather than the other argument.
		assertEquals("0", InputManipulation.compare_framerate(null, "25"));
		assertEquals("0", InputManipulation.compare_framerate("25", null));
	}

	@Test
	public void compareBitrateKeepsTheLower() {
		assertEquals("800", InputManipulation.compare_bitrate("800", "1200"));
		assertEquals("800", InputManipulation.compare_bitrate("1200", "800"));
	}
}

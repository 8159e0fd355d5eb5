package jl.wowza.smil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Builds one ffmpeg encode from a format row. Token positions: 0 frame size, 1 video codec, 3
 * video bitrate, 4 audio codec, 5 audio bitrate, 6 profile, 7 output suffix. Token 2 is not used
 * here.
 */
public class ContentFile {

	String encodeCommand;

	private String[] encodeArgs;

	static Logger log_wfm = Logger.getLogger(WowzaFeedSmil.class.getName());

	public ContentFile(String[] tokens, String srcFileName, String srcResLoc,
			String tarResLoc) {
		// Drops the last four characters of the source name and adds the suffix, e.g. "clip.mp4"
		// with "_360.mp4" gives "clip_360.mp4". A name shorter than four characters throws.
		String fName = srcFileName.substring(0, srcFileName.length() - 4)
				.concat(tokens[7]);

		// This string is only logged and returned; encodeArgs is what runs, so keep the two in
		// step.
		encodeCommand = "ffmpeg -y -i " + srcResLoc + srcFileName
				+ " -s " + tokens[0]
				+ " -y -strict experimental -acodec " + tokens[4]
				+ " -ab " + tokens[5]
				+ " -ac 2 -ar 48000 -vcodec " + tokens[1]
				+ " -vprofile " + tokens[6]
				+ " -level 30 -g 48 -b " + tokens[3]
				+ " -threads 2 " + tarResLoc + fName;

		// Passed as an array so that exec does not split paths containing spaces.
		encodeArgs = new String[] { "ffmpeg", "-y", "-i",
				srcResLoc + srcFileName, "-s", tokens[0], "-y", "-strict",
				"experimental", "-acodec", tokens[4], "-ab", tokens[5], "-ac",
				"2", "-ar", "48000", "-vcodec", tokens[1], "-vprofile",
				tokens[6], "-level", "30", "-g", "48", "-b", tokens[3],
				"-threads", "2", tarResLoc + fName };
	}

	/**
	 * Runs ffmpeg and blocks until it has ended. Any IOException, or an ffmpeg that fails, ends the
	 * JVM with status -1.
	 */
	public String runEncode() {
		String s;

		try {
			log_wfm.debug(" log:executing" + " " + encodeCommand);

			// ffmpeg's stderr is merged into stdout, so a full stderr pipe cannot block it.
			Process p = new ProcessBuilder(encodeArgs).redirectErrorStream(true).start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			// read the output and errors from the command
			log_wfm.debug("Here is the standard output of the command:\n");
			while ((s = stdInput.readLine()) != null) {
				log_wfm.debug(s);
			}
			stdInput.close();

			if (p.waitFor() != 0) {
				log_wfm.error("ffmpeg failed: " + encodeCommand);
				System.exit(-1);
			}

		} catch (IOException | InterruptedException e) {

			log_wfm.debug("exception happened - here's what I know: ");
			e.printStackTrace();
			System.exit(-1);
		}
		return encodeCommand;
	}
}

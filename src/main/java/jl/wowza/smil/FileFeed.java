/*
 * Copies the eight fields of one format row into named fields, then builds and runs that row's
 * ffmpeg encode through ContentFile inside the constructor. Building a FileFeed therefore blocks
 * until the encode has finished, and the process exits if ffmpeg fails. Afterwards the object only
 * carries values, such as the extension and bitrate, that the SMIL writer reads.
 */
package jl.wowza.smil;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

public class FileFeed {

	static Logger log_wfm = Logger.getLogger(WowzaFeedSmil.class.getName());

	protected String fileName;

	protected String vidResolution;
	protected String vidCodec;
	protected String vidFps;
	protected String vidBitRate;
	protected String audioCodec;
	protected String audioBitRate;
	protected String profile;
	protected String fileExtension;
	protected String execContentCreateCommand;

	/**
	 * tokens needs at least eight entries; index 7 is the suffix that replaces the last four
	 * characters of the source name in the output file name.
	 */
	public FileFeed(String[] tokens, String srcFileName, String srcResLoc,
			String tarResLoc) throws ParserConfigurationException, TransformerException
	{
		vidResolution = tokens[0];
		vidCodec = tokens[1];
		vidFps = tokens[2];
		vidBitRate = tokens[3];
		audioCodec = tokens[4];
		audioBitRate = tokens[5];
		profile = tokens[6];
		fileExtension = tokens[7];

		// This runs before execContentCreateCommand is set, so that field is logged as null here.
		log_wfm.info("configs from the property file" + this.toString());

		// Build the ffmpeg command and run it right away.
		ContentFile spec = new ContentFile(tokens, srcFileName, srcResLoc,
				tarResLoc);
		// Control returns here only after ffmpeg has exited with status 0; on any failure the JVM
		// has already ended.
		execContentCreateCommand = spec.runEncode();

		log_wfm.info("ffmpeg command to be fired" + execContentCreateCommand);

	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n vidResolution :");
		sb.append(vidResolution);
		sb.append("\n \tvidCodec :");
		sb.append(vidCodec);
		sb.append("\n \tvidFps :");
		sb.append(vidFps);
		sb.append("\n \tvidBitRate :");
		sb.append(vidBitRate);
		sb.append("\n \taudioCodec :");
		sb.append(audioCodec);
		sb.append("\n \taudioResolution :");
		sb.append(audioBitRate);
		sb.append("\n \tprofile :");
		sb.append(profile);
		sb.append("\n \tfileExtension :");
		sb.append(fileExtension);
		sb.append("\n \texecContentCreateCommand :");
		sb.append(execContentCreateCommand);

		return sb.toString();
	}

}

package jl.wowza.smil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

/**
 * Entry point. args[0] is the source file name, resolved against the "source" directory.
 */
public class WowzaFeedSmil {
	// declare property file as a static string: Runtime access of input table
	static String propertyFile = "FileFormats.properties";

	static String propertySourceTarget = "FilePlacement.properties";

	static String propertyDelimiter = ",";

	static Logger log_wfm = Logger.getLogger(WowzaFeedSmil.class.getName());

	ArrayList<ArrayList<String>> targetFileSpec = new ArrayList<ArrayList<String>>();

	public static void main(String[] args) throws IOException,
			ParserConfigurationException, TransformerException {

		String[] prevTokens = null;
		String[] tokens = null;
		String srcFileName = args[0];
		BufferedReader fileReader;
		String[] input_props;
		Properties fileResourceLocator = new Properties();

		// Source file location
		InputStream input = new FileInputStream("FileResouceLocator.properties");
		fileResourceLocator.load(input);
		input.close();
		String srcResLoc = fileResourceLocator.getProperty("source");
		String tarResLoc = fileResourceLocator.getProperty("target");
		String wowzaResLoc = fileResourceLocator.getProperty("wowza");
		
		log_wfm.info("Source File to be processed :"
				+ srcResLoc+srcFileName);
		log_wfm.info("Target File to be put at :"
				+ tarResLoc);
		
		// Fetch video properties from source file
		input_props = InputManipulation.getProp(srcResLoc+srcFileName);

		// read the property file into string
		fileReader = new BufferedReader(new FileReader(propertyFile));

		String line; // read the file line wise

		ArrayList<FileFeed> fileFeed = new ArrayList<FileFeed>();

		while ((line = fileReader.readLine()) != null) {

			FileFeed ff;

			// Each non-blank, non-comment row needs eight comma-separated fields.
			tokens = line.split(propertyDelimiter);

			if (!line.isBlank() && !tokens[0].startsWith("#")) {

				// Compare properties with video properties and
				// replace with source vid if property are higher than the file
				// format property
				
				tokens[2] = InputManipulation.compare_framerate(tokens[2],input_props[3]);

				// A row is used as written only when the source bitrate is above the row's
				// bitrate. Otherwise the last accepted row's settings are reused under this row's
				// suffix. The first non-comment row is always used, with its bitrate capped at the
				// source's.
				if (prevTokens == null
						|| Integer.parseInt(input_props[2]) > Integer.parseInt(tokens[3])) {

					tokens[3] = InputManipulation.compare_bitrate(tokens[3], input_props[2]);
					prevTokens = tokens;
					ff = new FileFeed(tokens, srcFileName, srcResLoc, tarResLoc);
				} else {
					
					String fileName = tokens[7];
					// This writes into the shared array, but earlier FileFeeds already hold their
					// own field values.
					tokens = prevTokens;
					tokens[7] = fileName;
					ff = new FileFeed(tokens, srcFileName, srcResLoc, tarResLoc);
				}
				fileFeed.add(ff);
				
			}
		}

		fileReader.close();
		// The SMIL file is written only after every encode has run.
		new XmlSmil(fileFeed,srcFileName,tarResLoc,wowzaResLoc);
	}

}

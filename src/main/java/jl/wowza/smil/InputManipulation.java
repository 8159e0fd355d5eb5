/*
 * Runs ffprobe on a source file and pulls four values from its key=value stdout: width, height,
 * the first bit_rate line and the numerator of the first avg_frame_rate line. They are returned in
 * that order, and an entry stays null when its key never appears or when ffprobe cannot be
 * started. Two helpers cap a configured bitrate or frame rate at the source file's value.
 */
package jl.wowza.smil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class InputManipulation 
{

	static final Logger log_wfm = Logger.getLogger(InputManipulation.class);

	public static String[] getProp(String srcFileName) {

				
		String[] command = { "ffprobe", "-show_streams", "-i", srcFileName };
		String[] result = new String[4];
		String width = null;
		String height = null;
		String bitrate = null;
		String framerate = null;

		boolean bitrate_flag = false;
		boolean framerate_flag = false;

		String s;

		try
		{
			// run ffprobe using the Runtime exec method:
			Process p = Runtime.getRuntime().exec(command);

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			// stderr is read alongside stdout, so a full stderr pipe cannot block ffprobe.
			CompletableFuture<List<String>> errorLines = CompletableFuture
					.supplyAsync(() -> stdError.lines().collect(Collectors.toList()));

			log_wfm.debug("Read Command Line Output");
			while ((s = stdInput.readLine()) != null)
			{
				
				if (s.startsWith("width="))
					width = s.substring(6);
				
				if (s.startsWith("height="))
					height = s.substring(7);
					
				// substring(9) drops the nine-character "bit_rate=" prefix; the flag keeps only
				// the first match, so with several streams the first stream printed wins.
				if (s.contains("bit_rate") && !bitrate_flag)
				{
					bitrate = s.substring(9);
					bitrate_flag = true;
				}

				// The "avg_frame_rate=" prefix is 15 characters long, so
				// "avg_frame_rate=30000/1001" yields "30000".
				if (s.contains("avg_frame_rate") && !framerate_flag)
				{
					// e.g. avg_frame_rate=15/1, keep the numerator
					framerate = s.substring(15);
					framerate_flag = true;
					String[] splitter = framerate.split("/");
					framerate = splitter[0];
				}
				
				log_wfm.debug(s);
			}

			log_wfm.debug("Value of "+ "Width="+width +" Height="+height+" Bitrate="+bitrate+" Framerate="+framerate);
			
			

			// join waits until the background reader has drained all of stderr.
			for (String errorLine : errorLines.join())
			{
				log_wfm.debug(errorLine);
			}
			
			
			result[0] = width;
			result[1] = height;
			result[2] = bitrate;
			result[3] = framerate;
			
			return result;

		} catch (IOException e) {

			log_wfm.debug("Exception in execuing ffprobe command");

			e.printStackTrace();

		}
		// Reached only after an IOException, with every slot still null.
		return result;

	}

	/**
	 * Returns the smaller of the two values, and the first argument when they are equal; for
	 * example "800000" and "500000" give "500000". Integer.parseInt throws NumberFormatException
	 * on null or non-numeric text.
	 */
	public static String compare_bitrate(String file_bitrate, String input_bitrate)
	{
		
		int file_bitrate_val = Integer.parseInt(file_bitrate);
		int input_bitrate_val = Integer.parseInt(input_bitrate);
		
		if (input_bitrate_val>= file_bitrate_val)
			return file_bitrate;
		else 
			return Integer.toString(input_bitrate_val);		
	}

	/**
	 * A null on either side yields "0"; otherwise it returns the smaller value, so "30" and "25"
	 * give "25".
	 */
	public static String compare_framerate(String file_framerate, String input_framerate)
	{
		if (file_framerate!= null && input_framerate!= null )
		{
			int file_framerate_val = Integer.parseInt(file_framerate);
			int input_framerate_val = Integer.parseInt(input_framerate);

			if (input_framerate_val>= file_framerate_val)
				return file_framerate;
			else 
				return Integer.toString(input_framerate_val);		
		}else{
			return "0";
		}
	}
	
	
}

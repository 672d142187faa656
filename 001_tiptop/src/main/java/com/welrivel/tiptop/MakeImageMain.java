/*
 * Command-line entry point. It reads all of standard input as UTF-8, takes the output PNG name
 * from the first argument, and configures a MakeImage from -D system properties, with the TOP and
 * TEMPDIR environment variables as directory defaults. It then parses the input, renders, prints
 * the output path and exits with the status code from processImages. Argument errors exit early
 * with ARGS_NULL or UNSUPPORTED_IMAGE_FILETYPE.
 */
package com.welrivel.tiptop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;

public class MakeImageMain {

    public static void main(String[] args)
    {
        String recvStdOut=null;
        String jarFileName=null;
        String tempdir=System.getenv("TEMPDIR");
        String srcImgDir=null;
        String topDir=System.getenv("TOP");

        // With TOP set, the default signature directory is $TOP/doc/pic/easyflow/Personal;
        // otherwise it stays null unless -DImageDir is given.
        if (topDir != null && !topDir.isEmpty())
        	srcImgDir=topDir + File.separator + "doc" + File.separator + "pic" + File.separator + "easyflow" + File.separator + "Personal";

        try
        {
	        File f = new File(MakeImageMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            jarFileName=f.getName();

         	// Input is read only if bytes are already buffered at this moment. Otherwise
         	// recvStdOut stays null, parse does nothing, and processImages returns
         	// STDIN_FORMAT_ERROR.
         	int available = System.in.available();
         	BufferedReader br;
         	br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		 	if (available > 0){
				StringBuffer strBuf = new StringBuffer(available);
				String line = null;

				while ((line = br.readLine()) != null) {
                    // Lines are joined with "\n". MakeImage.parse trims each '|' part, so the
                    // trailing newline does not reach the node fields.
                    strBuf.append(line).append("\n");
                }

                recvStdOut=strBuf.toString();
		 	}
		 	br.close();
        }
        catch (IOException ex)
        {
        	ex.printStackTrace(System.err);
        }
        catch (URISyntaxException ex)
        {
        	ex.printStackTrace(System.err);
        }
        finally
        {
        	try
        	{
             	System.in.close();
      	}
      	catch (IOException ex)
      	{}
        }


  	// Input is consumed before the arguments are checked.
  	if (args.length < 1)
  	{
    	System.out.println("java [-DImageDir=/imagedir] [-DImageOutputDir=/outputdir] [-DSignedFontName=font] [-DSignedFontSize=fontsize] [-DAgentString=string] [-DAgentFontSize=fontsize] [-DDisplayTime=true] [-DTimeFontSize=fontsize] -jar " + jarFileName + " [output.png] < inputdata.txt");
    	System.out.println("Ex: java -DImageDir=/u1/topprod/tiptop/doc/pic/easyflow/Personal -DImageOutputDir=/u1/out -DSignedFontName='WenQuanYi Zen Hei' -DDisplayTime=true -jar " + jarFileName + " output.png < inputdata.txt");
    	System.exit(MakeImage.ARGS_NULL);
  	}

  	// Only the exact suffixes .png and .PNG pass, so "out.Png" exits with
  	// UNSUPPORTED_IMAGE_FILETYPE.
  	if ( !(args[0].endsWith(".png") || args[0].endsWith(".PNG")) )
    	System.exit(MakeImage.UNSUPPORTED_IMAGE_FILETYPE);

        MakeImage mkimg = new MakeImage();

        mkimg.setImageDirPath(System.getProperty("ImageDir", srcImgDir));
        mkimg.setImageOutputDirPath(System.getProperty("ImageOutputDir", tempdir));

        mkimg.setSignedFontName(System.getProperty("SignedFontName", MakeImage.DEFAULT_FONT));

        // An empty or non-numeric value keeps MakeImage's default of 14; a parse failure only
        // prints a stack trace.
        String sFontSize = System.getProperty("SignedFontSize", Integer.toString(MakeImage.DEFAULT_FONT_SIZE));
        if(sFontSize == null || sFontSize.trim().equals("")) {
        }
        else
        {
            try {
                mkimg.setSignedFontSize(Integer.parseInt(sFontSize));
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace(System.err);
            }

        }

        mkimg.setAgentString(System.getProperty("AgentString", MakeImage.DEFAULT_AGENT_STRING));

        // This property has no default, so when it is unset the agent font stays at 13.
        String sAgentFontSize = System.getProperty("AgentFontSize");
        if(sAgentFontSize == null || sAgentFontSize.trim().equals("")) {
        }
        else
        {
            try {
                mkimg.setAgentFontSize(Integer.parseInt(sAgentFontSize));
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace(System.err);
            }

        }

        // Any value other than "true", ignoring case, leaves the time hidden.
        String DisplayTime = System.getProperty("DisplayTime","false");
        if (DisplayTime.equalsIgnoreCase("true")) {
        	mkimg.DisplayTime=true;
		}

        String sTimeFontSize = System.getProperty("TimeFontSize", Integer.toString(MakeImage.DEF_TIME_FONT_SIZE));
        if(sTimeFontSize == null || sTimeFontSize.trim().equals("")) {
        }
        else {
            try {
                mkimg.TimeFontSize = Integer.parseInt(sTimeFontSize);
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace(System.err);
            }

        }

        // The output directory is always prefixed, so with TEMPDIR and -DImageOutputDir both unset
        // the path becomes "null" + separator + args[0].
        mkimg.setOutputImageFile(mkimg.getImageOutputDirPath()+File.separatorChar+args[0]);

        // Runs after setImageDirPath, so each signature file name gets the image directory
        // prefixed.
        mkimg.parse(recvStdOut);
        int code=mkimg.processImages();
        // The path is printed even when the code is non-zero and no file was written.
        System.out.println(mkimg.getOutputImageFile());
        System.exit(code);
    }
}

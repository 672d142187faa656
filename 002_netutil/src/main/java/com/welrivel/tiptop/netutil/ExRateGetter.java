package com.welrivel.tiptop.netutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * This program provides exchange rate online, and it need to parse URL two times.
 * Usage: java ExRateGetter <URL string>
 * URL string is URL of BOT (Bank of Taiwan)
 * First, it need to parse URL first time to get the real web page.
 * Second, it need to parse URL second time to get the real data.
 */

public class ExRateGetter {
    
    static {
        //set connect timeout
        System.setProperty("sun.net.client.defaultConnectTimeout", Integer.toString(ExRateGetter.DEFAULT_TIMEOUT));

        //set read timeout
        System.setProperty("sun.net.client.defaultReadTimeout", Integer.toString(ExRateGetter.DEFAULT_TIMEOUT));
    }

    //set the default of timeout, is 20 min
    public final static int DEFAULT_TIMEOUT = 1200000;
    private String saveFilePath = null;

    public String getSaveFilePath()
    {
        return saveFilePath;
    }

    private int retryCount = 60;

    public void setRetryCount(int value)
    {
        this.retryCount = value;
    }

    private int sleepTime = 1000;

    public void setSleepTime(int value)
    {
        this.sleepTime = value;
    }

    /**
     *
     * get the content from URL
     * @param url web URL
     * @return the all content of URL
     *
     */
    public String getContent(URL url) {
        String oneLine = null;
        HttpURLConnection urlConn = null;
        BufferedReader bufferedReader = null;
        StringBuffer infoBuf = new StringBuffer();
        PrintWriter pw = null;
        String PatternStr = "filename=\"?([^\";]*)";
        String localEncoding = null;
        String langEx = null;
        int retry = 0;
        boolean existFirstPage = false;
        try {
        	while(true)
            {
	            // open the connection and exchanger
	            urlConn = (HttpURLConnection) url.openConnection();
	            
	            // connect timeout
	            urlConn.setConnectTimeout(DEFAULT_TIMEOUT);
	            
	            //read timeout
	            urlConn.setReadTimeout(DEFAULT_TIMEOUT);
	            
	            //setup request header 
	            urlConn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
	            urlConn.setRequestProperty("Connection", "close");
	            
	            //No caches
	            urlConn.setUseCaches(false);
	            urlConn.setDefaultUseCaches(false);
	            
	            // With input and output flags
	            urlConn.setDoInput(true);
	            urlConn.setDoOutput(true);

	            // getResponseCode() already sends the request, so the status and headers are read
	            // here, before connect() is called below.
	            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK)
	            {
	            	existFirstPage = true;
	                break;
	            }
	            else
	            {
	                // The post-increment makes one first attempt plus up to retryCount retries, so
	                // the defaults give 61 requests and about 60 seconds of sleep. An interrupt
	                // just starts the next attempt at once.
	                if (retry++ < this.retryCount)
	                {
	                    urlConn.disconnect();
	                    try {
	                        Thread.sleep(sleepTime);
	                        
	                        continue;
	                    }
	                    catch (InterruptedException e1) {
	                        continue;
	                    }
	                }
	                
	                break;
	            }

            }
            
            // This is false when every attempt got a status other than 200, and then nothing is
            // read or saved.
            if (existFirstPage)
            {
	        	String contentDispositionStr = urlConn.getHeaderField("content-disposition");
	        	
		    	if (contentDispositionStr!=null) {
		    		Matcher m = Pattern.compile(PatternStr).matcher(contentDispositionStr);
		    		// Example: attachment; filename="rate.csv" or filename=rate.csv gives "rate.csv",
		    		// and no filename gives null. baseName keeps the file inside tmpdir even if the
		    		// server sends a path.
		    		String fileName = m.find() ? baseName(m.group(1)) : null;
		    		     		
		    		String tmpdir = System.getenv("TEMPDIR");
		    		if (tmpdir==null) {
		    			tmpdir = File.separatorChar+"tmp";
		    		}
		    		
		    		if (fileName!=null) {
		    			saveFilePath = tmpdir+File.separatorChar+fileName;
		    		}
		    	}
	        	
		    	// saveFilePath is an instance field. If this response has no content-disposition,
		    	// the path from an earlier call is kept and that file is rewritten.
		    	if (saveFilePath!=null) {
		    		
		    		File refFile = new File(saveFilePath);
	    			if (refFile.exists()==true) {
	    				//delete file
	    				refFile.delete();
	    			}
		    		
		    		// Example: LANG=zh_TW.UTF-8 writes the file as utf-8, and zh_TW.Big5 passes
		    		// "BIG5" as the charset. If LANG is unset or has no dot, the platform default
		    		// charset is used.
		    		localEncoding = System.getenv("LANG");
		    		if (localEncoding==null)
		    			pw = new PrintWriter(refFile);
		    		else {
		    			
		    			
		    			//take the charset part of LANG
		    			localEncoding = localEncoding.toUpperCase();
		    		    int idx = localEncoding.indexOf(".");
		    		    if (idx>=0) {
		    		    	langEx = localEncoding.substring(idx+1);
		    		    }
		    		    
		    			if (langEx==null)
		    				pw = new PrintWriter(refFile);
		    			else if (langEx.indexOf("UTF8")>=0 || langEx.indexOf("UTF-8")>=0)
		    				pw = new PrintWriter(refFile, "utf-8");
		    			else
		    			   pw = new PrintWriter(refFile, langEx);
		    		}
		    		
	            }
		    	
		    	   //The following will automatically connect the URL to the server
	            urlConn.connect();
	
	            // get the InputStream from HttpURLConnection
	            bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "utf-8"));
	
	            while ((oneLine = bufferedReader.readLine()) != null) {
	                // Lines are joined with '\n' whatever the server used, and the saved file gets
	                // the same endings.
	                infoBuf.append(oneLine).append('\n');
	                
	                if (pw!=null) {
	                	pw.write(oneLine);
	                	pw.write("\n");
	                }
	            }
            }

        } catch (IOException e) {
            // IOException is printed, a file being written is deleted and no save path is left, and
            // the method goes on to return what was read so far.
            e.printStackTrace(System.err);
            if (pw != null) {
                pw.close();
                new File(saveFilePath).delete();
            }
            saveFilePath = null;
        }
        finally {
        	try {
        	   if (bufferedReader != null)
        		   bufferedReader.close();
        	   if (pw != null) 
                   pw.close();
        	}
        	catch (IOException e2) {
                e2.printStackTrace(System.err);
        	}
        	
        	urlConn.disconnect();
            urlConn = null;
        }

        return infoBuf.toString();

    }

    /**
     * strip any directory part from a file name
     * @param name file name as given by the server
     * @return the last path element, or null if it does not name a file
     */
    private static String baseName(String name) {
        // cut is -1 when there is no separator, so the whole name is kept. "a/../b.csv" gives
        // "b.csv", and "a\" gives "".
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(cut + 1);
        // An empty name, ".", ".." or a name with a NUL does not name a file under tmpdir, so no
        // save path is set.
        if (base.length() == 0 || base.equals(".") || base.equals("..") || base.indexOf('\0') >= 0) {
            return null;
        }
        return base;
    }

    /**
     * get URL string from header URL and content
     * @param hdrUrl host of the page
     * @param bcontent content of the page
     * @return the download URL found in the content
     */
    public String parseUrl(String hdrUrl, String bcontent) throws Exception {
        String returnUrl = null;
        String PatternStr = "self.location.href='";
        // Without DOTALL, .* stays on one line and runs to the last "/>" on that line.
        Pattern p = Pattern.compile("(?i)<input name=\"DownloadTxt\".*/>");
        Matcher m = p.matcher(bcontent);
        boolean found = m.find();
        if (found) {
            bcontent = m.group(0);
            int length = PatternStr.length();
            int start = 0;
            int end = 0;
            int idx= bcontent.indexOf( PatternStr);
            if (idx > 0) {
                start = idx + length;
                for (int i = start; i < bcontent.length(); i++) {
                    if (bcontent.charAt(i) == '\'') {
                        end = i;
                        break;
                    }
                }
            }
            if (end == 0) {
                throw new RuntimeException("Can't get the suitable URL.");
            }
            returnUrl = bcontent.substring(start, end);
            returnUrl = returnUrl.replaceAll("&amp;", "&");
            returnUrl = "http://" + hdrUrl + returnUrl;
        }
        else {
            throw new RuntimeException("Can't get the suitable URL.");
        }

        return returnUrl;
    }

    /**
     * The first fetch gets the page holding the download link, and the second fetch saves the rate
     * file.
     */
    public static void main(String[] args) {

        ExRateGetter exrateGetter  = new ExRateGetter();
        String urlString = "http://rate.bot.com.tw/Pages/Static/UIP003.zh-TW.htm";
        String urlString2 = null;
        URL url = null;
        String host = null;
        String content = null;

        if (args.length >= 1) {
            urlString =  args[0];
        }

        try {
        	System.out.println("1urlString:"+urlString);
        	
            url = new URL(urlString);
            
            host = url.getHost();
            System.out.println("host:"+host);

            //parse the content and get the real URL
            content = exrateGetter.getContent(url);
            System.out.println("content:"+content);
            
            urlString2 = exrateGetter.parseUrl(host, content);
            System.out.println("urlString2:"+urlString2);
            
            url = new URL(urlString2);

            exrateGetter.getContent(url);
            if (exrateGetter.getSaveFilePath() == null) {
                throw new RuntimeException("The rate file was not saved.");
            }
            
            // Output is 0 and the quoted saved path on success, or -1 and the quoted exception on
            // failure.
            System.out.println("0 \""+exrateGetter.getSaveFilePath()+"\"");
        } catch (Exception e) {
            System.out.println("-1 \"" + e + "\"");
            e.printStackTrace(System.err);

        }
    }
}

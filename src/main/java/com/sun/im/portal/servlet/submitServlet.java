package com.sun.im.portal.servlet;

import com.meltatra.am.util.Debug;
import com.meltatra.am.util.SystemProperties;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
   This servlet archives the instant messaging messages to the file system
   for later indexing. The messages are deleted from the file system
   only after indexing.
 */

public class submitServlet extends HttpServlet {
    static String baseDir;

    static String instancePath;
    PrintWriter out;

    static String RDMGR;

    static Timer t;

    class Timer extends Thread {

	long RDMGR_TIMER = 120000; // 2 min

	Timer(long time) {
	    RDMGR_TIMER = time;
	}

	Timer() {
	}

	public void run() {
	    message("Starting timer thread with period " + RDMGR_TIMER);
	    while (t == this) {
		try {
		    message("Submitting the data for indexing");
		    retry(" -V ",indexFile,INDEX_RETRIES); 
		    retry(" -d ",deleteFile,DELETE_RETRIES);
		} catch (Exception e) {
		    error("Exception in Thread timer",e);
		} finally {
		    try {
			sleep(RDMGR_TIMER);
		    } catch (InterruptedException ex) {
			error("Interrupted exception",ex);
		    }
		}
	    }
	}
    }

    static String logFile = "IMArchiveSubmit.log";

    static String submitFile;
    static String indexFile;
    static String deleteFile;

    static final int SUBMIT_RETRIES = 3;
    static final int INDEX_RETRIES = 3;
    static final int DELETE_RETRIES = 3;

    static String CGI_URL = null;

    static Debug debug =
	Debug.getInstance(logFile);


    /**
     * Initializes the file paths and starts the timer thread
     */
    public void init(ServletConfig config)
	throws ServletException{
	super.init(config);
	SystemProperties.get("com.meltatra.am.server.host");

	try {
	    baseDir = getServletContext().
		getInitParameter("portal.base.dir");

	    instancePath = getServletContext().
		getInitParameter("server.root") + '/'; 
	    String productDir = getServletContext().
		getInitParameter("portal.product.dir");

	    RDMGR = instancePath +
		"run-cs-cli " + baseDir + '/' + 
		productDir + "/bin/rdmgr";

	    submitFile = instancePath + "logs/IMArchiveSubmit.soif";
	    indexFile = instancePath + "logs/IMArchiveIndex.soif";
	    deleteFile = instancePath + "logs/IMArchiveDelete.soif";
	    t = new Timer();
	    t.start();
	} catch (Exception e) {
	    error("Exception",e);
	}
    }
    
    /** 
     * Retries for 'N' number of times
     */
    private void retry(String cmd, String file, int N) throws Exception {
	retry(cmd,file,N,false);
    }
    private void retry(String arg, String file, 
		       int N, boolean submit) throws Exception {
	
	for ( int i = N,exitValue=0; i >= 0; i-- ) {
	    File f = null;
	    // try the data in orignal SOIF file
	    if ( i == 0 ) {
		File f1 = new File(file);
		if ( f1.exists() ) {
		    message(file+" exists");
		    f = File.createTempFile("RDs",null);
		    append(file,f.getAbsolutePath(),true);
		} else {
		    continue;
		}
	    } else {

		File f1 = new File(file + ".try"+i);

		// check to see any data to submit
		if ( f1.exists() ) {
		    message(file + ".try"+i + " exists");
		    f = File.createTempFile("RDs",null);
		    // append the data in this file to a temp file
		    append(file+".try"+i,f.getAbsolutePath(),true);
		} else {
		    continue;
		}
	    }

	    if ( CGI_URL != null ) {
		// Call the CGI script.
		exitValue = 
		    callCGI(URLEncoder.encode(arg + f.getAbsolutePath()));
	    } else {
		
		// Submit the data to the resource manager.
		Process p = Runtime.getRuntime().exec(RDMGR + arg + f.getAbsolutePath());
		
		// wait till the resource discriptor manager is finished
		p.waitFor();
		
		exitValue = p.exitValue();
	    }

		// If the utility returns a non zero status 
		if  (exitValue != 0) {
		    message("rdmgr failed");
		    if ( i == N ) {
			// All retries are used up. Store it as .corrupted file
			append(f.getAbsolutePath(),file+".corrupted",true);
			message("Creating the .corrupted file");
		    } else {
			// Store it in next level
			append(f.getAbsolutePath(),
			       file+".try"+(i+1),true);
			message("Moving the data to next level. Try " + (i+1));
		    }
		} else {
		    // Successfully submitted the data
		    if ( submit  ) {
			// Data submitted to indexer. Keep the soif data.
			// This data will be deleted when this is submitted.
			append(f.getAbsolutePath(),indexFile,true);
		    } else {
			// Successfully deleted the data
			// So delete the previous data
			f.delete();
		    }
		}
	    }
    }

    /**
     * appends source to destination file.
     * Optionally deletes the source file.
     */
    private synchronized void append(String source, 
				     String destination,
				     boolean delete) {

	try {
	    File sourceFile = new File(source);
	    if ( !sourceFile.exists() ) {
		return;
	    }
	    // Open this file in append mode
	    FileOutputStream fos = new FileOutputStream(destination,true);

	    byte b[] = readFile(sourceFile);

	    if ( b != null ) {
		fos.write(b);
	    }
	    fos.close();

	    if ( delete ) {
		sourceFile.delete();
	    }
	} catch (Exception e) {
	    error("Exception in append method",e);
	}
    }

    /**
     * Invokes the CGI script to submit the data
     * to the search server
     */
    private int callCGI(String arg) {
	try {
	    // fire the request
	    HttpURLConnection conn = openConnection(arg);

	    BufferedReader inStream = 
		new BufferedReader(new InputStreamReader
		    (conn.getInputStream(), "UTF-8"));

	    String currentLine = null;

	    while ( (currentLine = inStream.readLine()) != null ) {

		message("Current line = " + currentLine);

		if ( currentLine.equals("Error") ) {
		    message("Submission to CGI script failed");
		    inStream.close();
		    return 1;
		}
	    }
	    inStream.close();
	} catch (Exception e) {
	    error("Exception while submitting the data to CGI script",e);
	    return 1;
	}
	return 0;
    }
    
    /**
     * Opens the HttpURLConnection
     */
    private HttpURLConnection openConnection(String arg) throws Exception {
	// Open the connection
	URL url = 
	    new URL(CGI_URL + "?" + arg);
	message("The url is " + url.toString());
	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	conn.setDoOutput(true);
	conn.setDoInput(true);

	// Send POST output.
	DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
	outStream.writeBytes("\r\n");
	outStream.close();
	conn.connect();
	return conn;
    }

    public static void message(String str) {

	if ( debug.messageEnabled() ) {
	    debug.message(str);
	}
    }

    public static void error(String str, Throwable t) {

	debug.error(str,t);
    }

    /**
     * Destroys the servlet
     */
    public void destroy() {
	Timer timer = t;
	t = null;
	timer.interrupt();
    }

    private static String BOUNDARY="\r\n-----------------------------soimsoif--\r\n";

    protected void processRequest(HttpServletRequest request, 
				  HttpServletResponse response) 
	throws ServletException, java.io.IOException {
	PrintWriter out = response.getWriter();

        boolean mimeBody = false;
	try {
	    long startTime = System.currentTimeMillis();

            String urlData = request.getParameter("data"); // argument of the operation
	    String operation = request.getParameter("op"); // null, get, removeacl, runrdmgr, delete or cgiurl
            if (operation == null) {
                operation = "";
                // request body is in MIME format if op is missing
                mimeBody = true;
            }
	    String user = request.getParameter("user"); // userid or null 

	    if (user == null)
		user = "";

            if (mimeBody == false) {
                message("URL data = " + urlData);
                message("op = " + operation);
                message("user = " + user);
            }
	    InputStream inputStream = request.getInputStream();
	    message("content-length: " + request.getContentLength());

	    if ( operation.equals("get") || 
		 operation.equals("removeacl")
		 ) {
                BufferedReader in;
                Process p = null;

                // fire the request
                if (CGI_URL != null) {
                    HttpURLConnection conn =
                        openConnection(URLEncoder.encode("-Q " + urlData));

                    in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                } else {
                    String[] cmdArray = new String[4];
                    cmdArray[0] = instancePath + "run-cs-cli";
                    cmdArray[1] = baseDir + '/' +
                        getServletContext().getInitParameter("portal.product.dir") + "/bin/rdmgr";
                    cmdArray[2] = "-Q";
                    cmdArray[3] = urlData;

                    p = Runtime.getRuntime().exec(cmdArray);

                    in = new BufferedReader(
                            new InputStreamReader(p.getInputStream(), "UTF-8"));
                }
                String line = null;
                StringBuffer output = new StringBuffer();
                while ((line = in.readLine()) != null) {
                    // suppress records if operation is removeacl
                    if (operation.equals("removeacl") && user.length() > 0 && line.indexOf(user) != -1) {
                        continue;
                    }
                    output.append(line);
		    output.append("\n");
		}
                in.close();
                if (p != null) {
                    // wait till rdmgr is finished, once its output is read
                    p.waitFor();
                }
                if (operation.equals("get")) {
                    // return response
                    out.println(output.toString());
                    return;
                } else {
	    // create InputStream with filtered output
                inputStream = new ByteArrayInputStream(output.toString().getBytes("UTF-8"));
                operation = "";
            }
	}
            
	    // If this is a request to set the period of the resource manager timer
	    if ( operation.equals("runrdmgr") ) {
		// Set the period and start the timer if it is not running
		t.RDMGR_TIMER = Long.parseLong(urlData.trim());
		if ( !t.isAlive() ) {
		    t.start();
		}
	    } 
	    
	    if ( !operation.equals("cgiurl") ) {
		String filename;

		// Collect the soif data
		if ( operation.equals("delete") ) {
		    filename = deleteFile;

		} else {
		    filename = submitFile;
		}
		byte b[] = new byte[1024];
		
                // skip MIME boundary, etc.
                if (mimeBody) {
                    // skip first 4 lines
                    ((ServletInputStream) inputStream).readLine(b, 0, 1024);
                    ((ServletInputStream) inputStream).readLine(b, 0, 1024);
                    ((ServletInputStream) inputStream).readLine(b, 0, 1024);
                    ((ServletInputStream) inputStream).readLine(b, 0, 1024);
                }

		// Open this file in append mode; append() can't move it while it is written
		synchronized (this) {
		FileOutputStream soifos = new FileOutputStream(filename, true);
		try {

                // filter out the MIME boundary from data, offset is the count of previously read data
 
                int offset = 0;

		while(true) {
                    int len = 0;
                    try {
			len = inputStream.available();
		    } catch (Exception e) {
			message("available() thows IOException: " + e.toString()
                            + " offset=" + offset);
			break;
		    }

                    // shorter buffer if offset > 0; waits for data until the body ends
                    len = inputStream.read(b, offset, 1024-offset); 
		    if(len <= 0)
			break;
                    message("Read " + len + " new bytes.");

                    int wlen = len;
                    if (mimeBody) {
                        // length of new data to write, adjust for MIME overlap
                        wlen = len+offset-BOUNDARY.length();
                        if (wlen < 0)
                            wlen = 0;
                    }
                    if (wlen > 0) {
                        soifos.write(b,0,wlen);
                        message("Wrote " + wlen + " bytes to logs.");
                    }
                    if (mimeBody) {
                        int i;
                        // shift extra bytes to beginning
                        for (i = 0; i < len+offset-wlen ; i++)
                            b[i] = b[i+wlen];
                        offset = i;
                        message("Held " + offset + " bytes");
                    }
		} // read all input data

		} finally {
		soifos.close();	    // close the soif file
		}
		}
                // Submit the soif data; on success it is kept for indexing
                retry(" -D ",submitFile,SUBMIT_RETRIES,true); 

	    } else {
	    	CGI_URL = urlData.trim();
	    }
            out.println("Operation completed Successfully");
	    message("Time required to process the request " + 
		       (System.currentTimeMillis()-startTime) + "msec");
	} catch (Exception e) {
            out.println("Error");
	    error("Error",e);
	}
    }

    /**
     * Reads a file and returns its data
     */
    private synchronized static byte[] readFile(File f) throws Exception {

	if ( !f.exists() ) {
	    return null;
	}

	byte b[] = new byte[(int)f.length()];
	FileInputStream is = new FileInputStream(f);
	int len = is.read(b);
	message("Read " + len + " bytes.");
	is.close();
	return b;
    }

    /**
    ** Handles the HTTP <code>GET</code> method.
    ** @param request servlet request
    ** @param response servlet response
    */
    protected void doGet(HttpServletRequest request,
			 HttpServletResponse response)
	throws ServletException, IOException {
	processRequest(request, response);
    }
    
    /**
    ** Handles the HTTP <code>POST</code> method.
    ** @param request servlet request
    ** @param response servlet response
    */
    protected void doPost(HttpServletRequest request,
			  HttpServletResponse response)
	throws ServletException, IOException {
	processRequest(request, response);
    }
    
    /**
    ** Returns a short description of the servlet.
    */
    public String getServletInfo() {
	return "Submits the resource descriptors to the portal server search database";
    }
    
}

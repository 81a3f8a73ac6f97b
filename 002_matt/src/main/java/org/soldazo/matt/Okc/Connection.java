package org.soldazo.matt.Okc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Minimal HTTP/1.0 client over a raw socket. The cookies table outlives each call, so the session
 * cookie set at login is sent with every later request.
 */
public class Connection {
	
	public static final String server     = "okc-proxy.example";
	public static final int    port       = 8081;
	public static final String login_url  = "/login";
	
	protected String login  = "";
	protected String pass   = "";
	
	/** 
	 * this hashtable maps each cookie's name to its value
	 * this is very sloppy way to handle cookies, but will
	 * work for now
	 */
	protected Hashtable cookies = new Hashtable();
	
	public Connection(String l, String p){
		login = l;
		pass  = p;
	}
	
	/**
	 * Returns true when the request is sent and the headers are read. The reply is never
	 * inspected, so rejected credentials still return true.
	 */
	public boolean connect(){
		String postData = "username="+URLEncoder.encode(login)+
			"&password="+URLEncoder.encode(pass);
		try {
			send(login_url, postData, "POST", null);
		} catch (Exception e){
			return false;
		}
		return true;
	}
	
	/**
	 * Reads bytes up to and including '\n', one char per byte, so the returned line keeps its line
	 * ending. Returns null only at end of stream with nothing read; a last line without '\n' is
	 * returned as is.
	 */
	private String readLine(InputStream in) throws IOException
	{
		StringBuffer str = new StringBuffer();
		int b = -1;
		boolean first = true;
		while((b = in.read()) >= 0) {
			str.append((char) b);
			first = false;
			if(b == '\n') return str.toString();
		}
		if(first) return null;
		return str.toString();
	}
	
	
	/**
	 * Send given url and postData via socket and read the response
	 * 
	 * 
	 * @param url
	 * @param postData
	 * @param requestType
	 * @param reply buffer to put whole reply in, may be null
	 * @return true once the request has been sent and the reply read
	 */
	public boolean send(String url, String postData, 
			String requestType, StringBuffer reply) throws IOException {

		/* 
		 * let java, errr, the garbage collector know we think it's a good time
		 * to get our trash out
		 */
	    System.gc();
	    /** this vector collects the Set-Cookie header values */
	    Vector headers = new Vector();
	    
		/* Strings */
		/** stringBuffer is request sent to server */
		StringBuffer stringBuffer = new StringBuffer();
		
		SocketConnection sc = null;
		InputStream      is = null;
		OutputStream     os = null;
		
		
		/** Assemble request */
		stringBuffer.append(requestType+" "+url+" HTTP/1.0\r\n");
		stringBuffer.append("Content-Type: application/x-www-form-urlencoded\r\n");
		stringBuffer
		.append("Host: "+server+"\r\n");
		/** user agent helps make server think we're a web browser 
		 * @todo change up user agent 
		 */
		stringBuffer.append("User-Agent: mkay alphas\r\n");

		// This counts chars, which equals the byte count only while postData is ASCII; URLEncoder
		// output always is.
		stringBuffer.append("Content-Length: " + postData.length() + "\r\n");

		/** assemble cookies into header string */
		StringBuffer cookieStr = new StringBuffer();
		
		// Builds "a=1;b=2". Hashtable order is unspecified, so cookie order may vary between
		// calls.
		for(Enumeration e = cookies.keys(); e.hasMoreElements(); ){
			String ckName = (String) e.nextElement();
			cookieStr.append(ckName+"="+cookies.get(ckName));
			if(e.hasMoreElements())
				cookieStr.append(";");
		}
		// Before the first Set-Cookie arrives, no Cookie header is sent at all.
		if(!cookieStr.toString().equals(""))
			stringBuffer
			.append("Cookie: "+cookieStr.toString()+"\r\n");
		
		/** Close header */
		stringBuffer.append("\r\n");

		/** Connect to server on defined port */
		sc = (SocketConnection) Connector.open("socket://" + server + ":"
					+ port);
		
		/** Get input, output, and header responses from server */
		is = sc.openInputStream();
		os = sc.openOutputStream();

		/** send request (headers) to server */
		os.write(stringBuffer.toString().getBytes());

		/** send postData to server----POST: must include content length */
		os.write(postData.getBytes());
		
		/** @todo flush is too close to close for comfort */
		os.flush();

		/**
		 * Begin parsing headers and looking for Cookies. 
		 */
		int c = 0;
		boolean inHeader = true;
		int contentlength = 0;
		String line = "";
		/** parse through header */
		while(inHeader && (line = readLine(is)) != null)
		{
			// trim() makes both "\r\n" and a bare "\n" count as the blank line that ends the
			// headers.
			if(line.trim().equals(""))
			{
				/** exit loop if we're at the end of headers */
				inHeader = false; 
				break;
			}
			
			/** @todo do we need to parse Content-length? do we need to know? */
			
			if(line.length() >= "Set-Cookie:".length() && 
				"Set-Cookie:".equalsIgnoreCase(line.substring(0,
					"Set-Cookie:".length())))
			{
				headers.addElement(line.substring("Set-Cookie:".length()));
			}
		}

		// Tokenize cookies and put in cookie cache
		for(Enumeration e = headers.elements(); e.hasMoreElements(); ){
			/* the ';' added keeps a cookie without attributes whole */
			String ckString = (String)e.nextElement() + ";";
			// Keeps only the leading name=value and drops attributes; for example " sid=abc;
			// path=/" becomes "sid=abc".
			ckString = ckString.substring(0, ckString.indexOf(';')).trim();
			/* name is everything before the first '=', value everything after it */
			int eq = ckString.indexOf('=');
			// A Set-Cookie value with no '=' gives eq = -1, and substring then throws out of
			// send().
			String ckName = ckString.substring(0,eq);
			String ckVal  = ckString.substring(eq+1);
			ckVal = ckVal.trim();
			// A cookie with a name already stored replaces its value, so the newest value wins.
			cookies.put(ckName, ckVal);			
		}
		
		if(reply != null){	
			/** read reply*/
			/* for now just pass reply onto client.  users won't see this
			 * unless we give a good reason to
			 * @todo figure out how to not block forever after
			 * the data has been read
			 */
			String str;
			/* with a known content length, read all content first,
			 * then write to StringBuffer
			 * @todo change Connection to use ByteBuffers
			 */
			if(contentlength > 0) {
				int sum = 0;
				byte[] toRead = new byte[contentlength];
				
				while(sum != contentlength && c != -1){
					c = is.read(toRead, sum, contentlength - sum);
					sum+= c;
				}
				reply.append(toRead);
				toRead = null;
			} else {
				// Without a content length, reads until the server closes the socket; each
				// appended line keeps its own line ending.
				while((str = readLine(is)) != null)
					reply.append(str);
			}
		}
		
		/**
		 * @todo case to quit if reply isn't null when send is in progress
		 */
		os.close(); os = null;
		is.close(); is = null;
		sc.close(); sc = null;
		return true;
	}
}

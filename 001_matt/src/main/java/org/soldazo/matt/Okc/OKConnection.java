package org.soldazo.matt.Okc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * This establishes a basic connection to OKCupid's servers
 * and keeps the session cookies handed out by the server.
 *
 */
public class OKConnection
{
	public static final String server = "www.okcupid.com";
	public static final int port = 443;
	public static final String login_url = "/login";
	public static final String ua_string = "FetchOK/0.1";

	protected String login = "";
	protected String pass = "";
	/**
	 * Keyed by cookie name, so a later Set-Cookie with the same name replaces the earlier value.
	 */
	protected HashMap cookies = new HashMap();

	/** Establishes a connection.
	 * @param login login (usually an email address)
	 * @param pass Password
	 */
	public OKConnection(String login, String pass)
	{
		this.login = login;
		this.pass = pass;
	}

	/* Hit the login URL with the username and pass set.
	 * results in a new set of cookies!
	 */
	public boolean connect()
	{
		String loginparm;
		String authparm;
		String miscparm;
		loginparm = "username=" + URLEncoder.encode(login) + "&password=" + URLEncoder.encode(pass);
		authparm = loginparm + "&p=/home&submit=Login";
		// The login response body is discarded; only the cookies it sets matter. The method
		// returns false only on an IOException.
		miscparm = authparm + "&forever=on&splashFormRightSubmit=&loginf=";
		try
		{
			send(login_url, miscparm, "POST", null );
		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}

	/** Formats and sends a request to the server.
	 * This takes care of all the setup work (as long as it may be)
	 * and gets the cookie stuff and creates the actual request.
	 *
	 * @param url URL without the server string
	 * @param parm Parameters string
	 * @param method "POST" or "GET"
	 * @param response Buffer to store the string contents of the data portion of the response
	 * @return success of the operation
	 * @throws IOException
	 */

	public boolean send(String url,
			String parm,
			String method,
			StringBuffer response)
		throws IOException
	{
		String msg;

		// HTTP/1.0 makes the server close the socket after responding, which ends the read loop.
		msg = method + " " +
			url + " " +
			"HTTP/1.0\r\n";

		// prepend content stuff
		msg += "Content-Type: application/x-www-form-urlencoded\r\n";
		msg += "Host: " + server + "\r\n";
		msg += "User-Agent: " + ua_string + "\r\n";
		// This counts characters, which matches bytes only while parm is URL-encoded ASCII.
		msg += "Content-Length: " + parm.length() + "\r\n";

		// Add any cookies
		Set cookieset = cookies.entrySet();
		Iterator iter = cookieset.iterator();
		if (iter.hasNext())
		{
			msg += "Cookie:";
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				msg += " " + entry.getKey() + "=" + entry.getValue();
				if (iter.hasNext())
					msg += ";";
			}
			msg += "\r\n";
		}

		// Put empty line
		msg += "\r\n";

		/* Send the request */
		SSLSocket sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket(server, port);
		SSLParameters sslParams = sock.getSSLParameters();
		// Turns on host name checking of the server certificate.
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		sock.setSSLParameters(sslParams);
		PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
		BufferedReader in =
			new BufferedReader(
					new InputStreamReader(
						sock.getInputStream()));
		out.print(msg);
		out.print(parm);
		out.flush();

		/* Read the response */
		boolean bHeader = true;

		while ((msg = in.readLine()) != null)
		{
			if (bHeader)
			{
				// The first blank line ends the headers; everything after it is body.
				if (msg.trim().equals(""))
				{
					bHeader = false;
					continue;
				}
				if ((msg.length() >= "Set-Cookie:".length()) &&
						("Set-Cookie:".equalsIgnoreCase(
								msg.substring(0,
									"Set-Cookie:".length()))))
				{
					// Only the name=value pair before the first ';' is kept; cookie attributes are
					// dropped.
					String[] sp = msg.substring(
							"Set-Cookie:".length()).trim().split("[;:]");
					int n = sp[0].indexOf('=');
					String k = sp[0].substring(0, n);
					String v = sp[0].substring(n+1);

					cookies.put(k, v);
				}
			}
			else
			{
				if (response != null)
					response.append(msg + '\n');
			}
		}
		sock.close();
		return true;
	}
}

package org.soldazo.matt.Okc;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Vector;

/**
 * Functionality for OKCupid mailboxes.  Allows for downloading
 * mailbox information, retrieving the body of a message and sending
 * the message.
 *
 * {@link #getMailbox(Vector, int, boolean)} fetches the mailbox list
 * for an authenticated user.  This only returns envelope information
 * for messages &mdash; the body is not retrieved.
 *
 * {@link #retrieveBody(Message)} fetches the actual body of an existing
 * message.
 *
 * {@link #sendMessage(Message)} sends a message to the provided recipient.
 *
 */


public class Mail
{
	/** The mailbox URL (no parameters) */
	final static String mailbox_url = "/mailbox";
	protected OKConnection c;

	/** Create a new mailbox object
	 * @param c An existing connection
	 */
	public Mail(OKConnection c)
	{
		this.c = c;
	}

	/** Fetch a mailbox
	 * <i>This fetches the first page.</i>
	 * @param messagelist A vector for messages in the mailbox
	 * @param boxid the mailbox ID (1:inbox, 2:sent, 3:saved, etc.)
	 * @param bShowUnread Only show unread
	 * @throws IOException
	 */
	public void getMailbox(Vector messagelist,  int boxid, boolean bShowUnread)
		throws IOException
	{
		getMailbox(messagelist, boxid, 0, bShowUnread);
	}
	/** Fetch a mailbox
	 * @param messagelist A vector for messages in the mailbox
	 * @param boxid the mailbox ID (1:inbox, 2:sent, 3:saved, etc.)
	 * @param next1 First needed message
	 * @param bShowUnread Only show unread
	 * @throws IOException
	 */
	public void getMailbox(Vector messagelist, int boxid, int next1, boolean bShowUnread)
		throws IOException
	{
		/* Messages from the site itself are always skipped */
		boolean bSkipSystem = true;
		// Page 0 omits the next parameter, which gives the newest page.
		StringBuffer o = new StringBuffer(1024);
		StringBuffer mbox_u = new StringBuffer(256);
		mbox_u.append(mailbox_url +
				"?folder=" + boxid);
		if (next1 > 0)
			mbox_u.append("&next=" + next1);

		c.send(mbox_u.toString(), "" , "GET", o);

		// Parsing is bounded by the messages list and its first closing </ul>; msgend is an offset
		// into the whole buffer.
		int msgstart = o.indexOf("<ul id=\"messages\">");
		int msgend = msgstart + o.substring(msgstart).indexOf("</ul>");

		/* Parse mailbox */
		int aptr = msgstart;
		while (aptr < msgend)
		{
			/* Something's screwy in the HTML, bail */
			String remaining = o.substring(aptr, msgend);
			int tmpptr = remaining.indexOf("<li class=\"");
			if (tmpptr < 0) break;
			// Moving one past the match makes the next search find the following entry.
			aptr += tmpptr + 1;

			/* parts of a message:
			 * 	1. Line identifier
			 * 	2. URL
			 * 	3. Subject
			 * 	4. From
			 * 	5. Data
			 */
			String msgstr = remaining.substring(tmpptr);

			/* Line Identifier */
			String tmpstr = msgstr.substring("<li class=\"".length());
			// The li class marks read state; "unreadMessage" is checked below.
			String emtype = tmpstr.substring(0, tmpstr.indexOf('"'));

			/* URL */
			tmpstr = msgstr.substring(msgstr.indexOf("mailbox?readmsg="));
			String url = tmpstr.substring(0, tmpstr.indexOf('"'));

			/* Subject and remainder
			 * These are out of order to make the url offset calculation easier.
			 */
			tmpstr = msgstr.substring(msgstr.indexOf(url) + url.length() + 2);
			String subject = tmpstr.substring(0, tmpstr.indexOf("</a>")).trim();
			tmpstr = tmpstr.substring(tmpstr.indexOf('\n')+1);
			tmpstr = tmpstr.substring(tmpstr.indexOf('\n')+1);
			// The sender is on the second line after the subject; it runs from the second
			// character to the first space (code 32).
			String from = tmpstr.substring(1, tmpstr.indexOf(32)).trim();
			tmpstr = tmpstr.substring(tmpstr.indexOf("var d = new Date (") + "var d = new Date (".length());
			// The date text runs up to the first space after "new Date (".
			Date date = _parseDate(tmpstr.substring(0, tmpstr.indexOf(' ')));

			/* URLs come in as HTML entities, decode them back to normal */
			url = url.replaceAll("&amp;", "&");

			// An entry is kept unless unread-only was asked for and it is not unreadMessage.
			// Entries from "OkCupid!" are always dropped.
			if (!(bShowUnread && !(emtype.equals("unreadMessage"))) &&
					!((bSkipSystem) && ("OkCupid!".equals(from))))
			{
				Message msg = new Message(from, url, subject);
				msg.setDate(date);
				messagelist.add(msg);
			}
		}
	}

	/** Given a message, retrieves the body of that message.
	 * Use {@link #getMailbox} before using this message.
	 * @param msg A message object.
	 * @return The updated message object.
	 * @throws IOException
	 */
	public Message retrieveBody(Message msg)
		throws IOException
	{
		StringBuffer o = new StringBuffer(1024);

		c.send("/" + msg.getURL(), "" , "GET", o);
		//Slightly dirty assumptions about the input buffer
		int str_start = o.indexOf("name=\"body_to_forward\" value=\"") +
			"name=\"body_to_forward\" value=\"".length();
		// The body is the value attribute of body_to_forward, still HTML-escaped; the caller
		// converts it to text.
		msg.setBody(o.substring(str_start,
				o.indexOf("\"", str_start)));
		return msg;
	}

	/** Send a message.
	 * Unfortunately, the API doesn't return if the message was actually
	 * sent.  This is something to look into.
	 * @param msg A message object
	 * @throws IOException.
	 */
	public void sendMessage(Message msg)
		throws IOException
	{
		StringBuffer o = new StringBuffer(1024);

		/* XXX: This shouldn't have to be hardcoded here. */
		String sendparm;
		// r1 carries msg.getFrom(), which for an outgoing message holds the recipient passed to
		// the Message constructor.
		sendparm = "body=" + URLEncoder.encode(msg.getBody()) +
			"&authcode=" + URLEncoder.encode(_getAuthCode()) +
			"&r1=" + URLEncoder.encode(msg.getFrom()) +
			"&subject=" + URLEncoder.encode(msg.getSubject()) +
			"&f2=&r2=none&folderid=1&sendmsg=Send+Message" +
			"&contactflag=compose";
		// The response is read but not inspected.
		c.send(mailbox_url, sendparm, "POST", o);
	}

	/** Retrieve a compose page and pull the authcode
	 *  for use in sending an email.
	 *  @return The authcode
	 */
	private String _getAuthCode()
	{
		StringBuffer o = new StringBuffer(1024);
		/* This is a sendmessage compose URL.  Just extract
		 * the authcode from the response*/
		try
		{
			c.send(mailbox_url + "?compose=1", "", "GET", o);
		}
		catch (IOException e)
		{
			// If the compose page fails, an empty authcode is sent.
			return "";
		}
		int str_start = o.indexOf("name=\"authcode\" value=\"") +
			"name=\"authcode\" value=\"".length();
		int str_end = o.indexOf("\"", str_start);
		return o.substring(str_start,str_end);
	}

	/** Parses an okstring date
	 * @param s An okstring date
	 * @return A usable date
	 */
	protected Date _parseDate(String s)
	{
		try
		{
			// The value is seconds since the epoch, so it is scaled to milliseconds: 1200000000
			// becomes 1200000000000. Unparseable text gives the current time.
			return new Date(Long.parseLong(s) * 1000);
		}
		catch (Exception e)
		{
			return new Date();
		}
	}

	protected Date _old_parseDate(String s)
	{
		String str_start = "\">md(";
		String str_end = ")";

		int aptr = s.indexOf(str_start) + str_start.length();
		int bptr = s.indexOf(str_end, aptr);
		String[] str_args = s.substring(aptr, bptr).split(",");
		Date d = null;

		try
		{
			// This Date constructor takes the year minus 1900 and a zero-based month.
			d = new Date (Integer.parseInt(str_args[0]) - 1900,
					Integer.parseInt(str_args[1]),
					Integer.parseInt(str_args[2]),
					Integer.parseInt(str_args[3]),
					Integer.parseInt(str_args[4]),
					Integer.parseInt(str_args[5]));
		}
		catch (NumberFormatException e)
		{
			System.err.println("Error parsing message date.  Defaulting to now().");
			d = new Date();
		}

		return d;
	}
}

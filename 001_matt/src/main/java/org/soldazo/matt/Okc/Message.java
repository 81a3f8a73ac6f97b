package org.soldazo.matt.Okc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** This class holds a reference to a mailbox or threaded email instance.
 * @see Mail
 *
 */
public class Message
{
	/* This is a generic internal representation.
	 * It's pretty insufficient for anything which might
	 * be returned by the server.
	 */
	protected String from;
	protected String subject;
	protected String body;
	protected String url;
	protected Date date;

	protected boolean bRead = false;
	protected boolean bFetchedBody = false;

	/** Creates a new message
	 * @param from From line
	 * @param url URI for a message instance
	 * @param subject Subject line
	 */
	public Message(String from, String url, String subject)
	{
		// Spaces become underscores so the sender stays a single token in the mbox "From " line.
		this.from = from.replaceAll(" ", "_");
		this.url = url;
		this.subject = subject;
		this.body = null;
		// The date defaults to construction time until setDate is called.
		this.date = new Date();
	}

	/** Who the message is from
	 * @return Username of messager
	 */
	public String getFrom()
	{
		return this.from;
	}
	/** Get the Subject line of a message
	 * @return Subject line
	 */
	public String getSubject()
	{
		return this.subject;
	}
	/** Get the URL of a message
	 * @return URL of a message
	 */
	public String getURL()
	{
		return this.url;
	}


	/** Set the date of a message
	 * @param date A Date object
	 */
	public void setDate(Date date)
	{
		this.date = date;
	}
	/** Get the date of a message
	 * @return The sent date of a message
	 */
	public Date getDate()
	{
		return this.date;
	}

	/** Get a date formatted for mbox
	 * @return A mbox-compatible date string
	 */
	public String getFormattedDate()
	{
		// Locale.US keeps day and month names in English whatever the default locale is.
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy +0000",
				Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(this.getDate());
	}


	/** Set the body of a message
	 * @param body - Body text
	 */
	public void setBody(String body)
	{
		this.body = body;
		// The flag is set even when the body passed in is null.
		this.bFetchedBody = true;
	}

	/** Get the body of a message.
	 * Note: Not all methods which return messages
	 * retrieve the body.
	 * @return Body of a message.  null if the body has not
	 * yet been retrieved.
	 */
	public String getBody()
	{
		return this.body;
	}

	/** Set whether a message is read
	 * @param status True if read, false otherwise
	 */
	public void setReadStatus(boolean status)
	{
		this.bRead = status;
	}

	/** Get the read status of an instance
	 * @return Read status
	 */
	public boolean getReadStatus()
	{
		return this.bRead;
	}

	/** Has the body been retrieved from the server?
	 * @return True if the body for this instance has
	 * been retrieved;
	 */
	public boolean getHasBody()
	{
		return this.bFetchedBody;
	}
}

package org.soldazo.matt.Okc;

/**
 * One mailbox entry. body stays null until setBody(); getHasBody() separates a fetched body from a
 * missing one.
 */
public class Message {

	protected String from     = null;
	protected String subject  = null;
	protected String body     = null;
	protected String url      = null;
	protected boolean bRead       = false;
	/** have we retrieved the body yet? */
	protected boolean bFetchedBody = false;

	/**
	 * Create new Message from given from, url, and subject<br>
	 * Set body to null
	 * @param f - name of person message is from
	 * @param u - url to retrieve message body from
	 * @param s - subject of message
	 */
	public Message(String f, String u, String s){
		from = f;
		url = u;
		subject = s;
		body = null;
	}
	
	public String getFrom(){
		return from;
	}
	
	public String getSubject(){
		return subject;
	}

	public String getURL(){
		return url;
	}

	public void setBody(String bd){
		body = bd;
		bFetchedBody = true;
	}

	public String getBody(){
		return body;
	}
	/* "invalidate" the message--this function should be
	 * called to free up RAM for incoming messages
	 */
	public void forgetBody(){
		body = "";
		bFetchedBody = false;
	}
	
	public void setReadStatus(boolean bRd){
		bRead = bRd;
	}

	public boolean getReadStatus(){
		return bRead;
	}

	public boolean getHasBody(){
		return bFetchedBody;
	}
}

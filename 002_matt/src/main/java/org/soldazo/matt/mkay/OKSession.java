package org.soldazo.matt.mkay;

import java.io.IOException;
import java.util.Vector;

import org.soldazo.matt.Okc.Connection;
import org.soldazo.matt.Okc.Mail;
import org.soldazo.matt.Okc.Message;

/**
 * OKSession is a control wrapper around the Okc library.
 * 
 *
 */
public class OKSession {
	
	//Instance references
	private static OKSession oks = null;
	Connection okc;
	
	//Internal storage for inbox messages
	Vector messages = null;
	
	
	/**
	 * OKSession is a singleton class, so the constructor is private
	 */
	private OKSession(){}
	
	/**
	 * Construct with a username and password
	 * 
	 * @param username
	 * @param password
	 */
	private OKSession( String username, String password )
	{
		okc = new Connection( username, password );
	}
	
	/** 
	 * Close the session, destroying the instance, and clearing
	 * any internal references
	 */
	public static void destroy()
	{
		// After this, get() returns null, so callers must check before using the session.
		oks = null;
	}
	
	/**
	 * Start a session by creating the singleton
	 * 
	 * @param username
	 * @param password
	 */
	public static void create(String username, String password)
	{
		// Each call replaces any existing session without closing it; the previous Connection is
		// simply dropped.
		oks = new OKSession( username, password );
	}
	
	/**
	 * Return the singleton instance of OKSession or null if not 
	 * establish
	 * 
	 * @return The singleton
	 */
	public static OKSession get()
	{
		return oks;
	}

	/**
	 * Get a list of messages from the user's inbox.  The return 
	 * value is a Vector of org.soldazo.matt.Okc.Messages
	 * 
	 * If the refresh parameter is false, this will return
	 * the last list retrieved. If refresh is true this will 
	 * connect to the OKC server to fetch the latest messages
	 * 
	 * @param refresh Set to true to refresh the message list, or 
	 * false to return the last fetched result if available
	 * 
	 * @return Vector of messages
	 */
	public Vector getMailList( boolean refresh )
	{
		// A non-null cache is returned even when it came from a fetch that failed partway, so a
		// partial or empty list persists until refresh is true.
		if( refresh == false && this.messages != null ) {
			return this.messages;
		}
		
		Mail mail = new Mail(okc);
		// The cache is replaced before fetching, so after an IOException callers see only the
		// messages added before the failure, possibly none.
		this.messages = new Vector();
		
		okc.connect();
		
		try {
			// Fetches into the shared Vector; the arguments 1 and false are passed through
			// unchanged.
			mail.getMailbox( this.messages, 1, false );
		} catch (IOException e) { 
			//Errors are ignored; whatever was fetched is returned
		}
		
		return this.messages;
	}
	
	/**
	 * Returns a message body as a String
	 * 
	 * If the given message instance has a body, it is returned.
	 * If the instance does not have a copy of the body, it will
	 * try to load the latest version from the server.
	 * 
	 * @param message Message instance for which the body is desired
	 * 
	 * @return Message body
	 */
	public String getMessage( Message message )
	{
		//Use any cached version
		if( message.getHasBody() == true ) {
			return message.getBody();
		}
		
		Mail mail = new Mail(okc);
		
		okc.connect();
		
		try {
			mail.retrieveBody( message );
		} catch (IOException e) { 
			//Errors are ignored
		}
		
		// If retrieval failed, this returns whatever body the message already held.
		return message.getBody();
	}
	
	/**
	 * Sends a message across the network
	 * 
	 * @param message Message instance describing a message to send
	 * @return false if the request failed
	 */
	public boolean sendMessage( Message message)
	{
		// Unlike the fetch methods, this does not call connect() first.
		Mail mail = new Mail( this.okc );
		
		try {
			mail.sendMessage( message );
		}catch( IOException e ) {
			return false;
		}
		return true;
	}
}

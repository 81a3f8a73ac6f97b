package org.soldazo.matt.Okc;

import java.io.IOException;
import java.util.Vector;

/**
 * Scrapes mailbox pages fetched through the shared Connection. Every lookup depends on exact
 * markup strings.
 */
public class Mail {
	
	static final String mailbox_url  = "/mailbox";
	
	protected Connection connection = null;
	
	public Mail(Connection con){
		connection = con;
	}
	
	/**
	 * Get list of messages in folder
	 *  
	 * @param messages Vector of messages to fill 
	 * @param folder ID
	 * @param unread_only if false, then populate unread and read messages
	 * @throws IOException on failed connect()
	 */
	public void getMailbox(Vector messages, int folder, boolean unread_only) 
			throws IOException
	{
		StringBuffer sBuf = new StringBuffer(30*1024);
		connection.send(mailbox_url+"?folder="+folder, "", "GET", sBuf);
		/** 
		 * At this point sBuf should contain something like
		 * < - page headers ...>
		 * <form action=...>
		 * <table id="mailList">
		 *  <thead>...</thead>
		 *  <?--
		 *  <tr class="unreadMessage">
		 *  	<td class="ml1"><span class="msgSysName"><a href="/profile?u=NAME"
		 *** OR ***
		 *  	<td class="ml1"><span class="msgSysName">An OKC User
		 *		</span></td>
		 *		<td class="ml2"><a href="mailbox?readmsg=true&
		 *			threadid=...&folderid=1">
		 *		( subject )
		 *		</a>
		 *		</td>
		 *		...stuff about date and adding to favorites
		 *	</tr>
		 *	--?>
		 * </table>
		 */

		String mailBody = sBuf.toString();
		
		/* For now, assume everything is a valid okc page
		 * @todo add some type of check to see if we're logged in or not
		 */
		
		int start = mailBody.indexOf("mailList");
		// If "/MESSAGES" is absent, end is -1 and no rows are read.
		int end   = mailBody.indexOf("/MESSAGES");
		
		for(int i = start; i < end; ){
			String subBody = mailBody.substring(i,end);
			/** offset of the next mail row */
			int beginIndex = subBody.indexOf("<tr class=\"");
			if(beginIndex < 0)
				break;
			subBody = subBody.substring(beginIndex);
			String classStr = subBody.substring("<tr class=\"".length());
			boolean unRead = false;
			String messageClass = classStr.substring(0,classStr.indexOf('"'));
			if(messageClass.equals("unreadMessage"))
				unRead = true;
			
			/** Get name of user or "An OKC User" */
			int begProfile   = subBody.indexOf('"'+"/profile?u=");
			int begSysName   = subBody.indexOf("<span class=\"msgSysName\">");
			String userNameVal = "";
			/* a profile link before the span closes is the sender's */
			if((begProfile >= 0 && begProfile < subBody.indexOf("</span>", begSysName)) || begSysName < 0){
				String nameStr = subBody.substring(begProfile+('"'+"/profile?u=").length());
				userNameVal = nameStr.substring(0,nameStr.indexOf('"'));
			} else {
				String nameStr = subBody.substring(begSysName+("<span class=\"msgSysName\">").length());
				userNameVal = nameStr.substring(0,nameStr.indexOf('<'));
			}
			
			/** Get threadID of message */
			String threadStr = subBody.substring(subBody.indexOf("mailbox?readmsg="));
			// threadID is the whole relative link, from "mailbox?readmsg=" to the closing quote.
			// It later serves as the Message url.
			String threadID = threadStr.substring(0,threadStr.indexOf('"'));
				
			/** Get subject */
			String subjStr = subBody.substring(subBody.indexOf(threadID)+threadID.length()+2);
			String subj = subjStr.substring(0,subjStr.indexOf("</a>")).trim();
			
			/* seek to the next set of messages; after the last one, end the loop once it is added */
			int nlen = subBody.substring(1).indexOf("<tr");
			// On the last row i jumps to end, and the loop stops after this row is handled.
			if(nlen < 0)
				i = end;
			else
				i += nlen + beginIndex + 1;
			
			/* Only add message to array if it matches unread_only */
			if(unread_only && !unRead)
				continue;
			Message msg = new Message(userNameVal, threadID, subj);
			// Only read rows get their status set; unread rows keep the default false.
			if(!unRead) msg.setReadStatus(true);
			/* Add to results list */
			messages.addElement(msg);
		}
	}
	
	/**
	 * Retrieve message body for Mail instance msg<br>
	 * @param msg - Message whose body you want to retrieve
	 * @return msg - same as input, but with the body added<br>
	 *        to the instance
	 * @throws IOException on failed connect()
	 */
	public Message retrieveBody(Message msg) 
			throws IOException
	{
		StringBuffer sBuf = new StringBuffer(30*1024);
		connection.send("/"+msg.getURL(), "", "GET", sBuf);
		String mailBody = sBuf.toString();
		/** Find message body */
		int loc = mailBody.indexOf("name=\"body\" value=\"") + ("name=\"body\" value=\"").length();
		// The body is the raw value attribute up to the next quote; HTML entities are not decoded.
		msg.setBody(mailBody.substring(loc, mailBody.indexOf("\"", loc)));
		return msg;
	}

	/**
	 * Send message to user.
	 *
	 * @param msg
	 * @throws IOException
	 */
	public void sendMessage(Message msg)
	 		throws IOException
	{
		// The recipient travels as r1 and is taken from getFrom(). MessageCompose puts the
		// recipient in the from slot.
		String postData = "body="+URLEncoder.encode(msg.getBody())+
		   "&r1="+URLEncoder.encode(msg.getFrom())+"&subject="+
		   URLEncoder.encode(msg.getSubject())+"&f2=&r2=&folderid=1&sendmsg=Send+Message&contactflag=compose";
		connection.send(mailbox_url, postData, "POST", null);
	}
}

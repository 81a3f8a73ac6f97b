/*
 * Command-line tool that either downloads messages from a remote folder and writes them in mbox
 * form to a file or standard output, or reads a message from standard input and sends it. run
 * fills the option fields through parseArgs, checks that exactly one of fetching or a recipient
 * was chosen, builds one OKConnection, then calls fetchMail or sendMail. fetchMail lists envelopes
 * with Mail.getMailbox, then fetches, converts and writes each body in turn. sendMail collects
 * standard input and passes it to inject, which logs in and posts the message.
 */
package org.soldazo.matt;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import org.soldazo.matt.Okc.Mail;
import org.soldazo.matt.Okc.Message;
import org.soldazo.matt.Okc.OKConnection;
import org.soldazo.matt.util.Convert;

/**
 * This class provides a quick-and dirty access to OK Cupid email.
 *
 * Fetch email and write to stdout:<br>
 * <i>FetchOK -g -b3 -n -u username -p password</i>
 * @see #main(String[])
 * @see #printUsage()
 *
 */
public class FetchOK
{
	/** The OKC Connection object provides an interface for talking
	 *  to the okcupid servers.  */
	OKConnection okc;
	/**
	 * Passed to getMailbox as the folder number.
	 */
	int remotemailbox = 1;	/* 1: inbox, 2: sent, 3: saved */
	/**
	 * Passed to getMailbox as the next offset; 0 adds no next parameter, so the first page is
	 * fetched.
	 */
	int requestedpage = 0;	/* Which page to get */

	String user = "";
	String password = "";
	String recipient = "";
	String subject = "";
	String domain = "";
	/**
	 * Empty or "-" selects standard output; any other value names a file that is opened for
	 * appending.
	 */
	String localmailbox = "";

	boolean bNewOnly = false;
	boolean bFetch = false;
	boolean bVerbose = false;

	public static void main(String[] args)
	{
		FetchOK app = new FetchOK();
		app.run(args);

	}

	protected void parseArgs(String[] args)
		throws Exception
	{
		// Value options take their value inline or from the next argument, which ++i then
		// consumes: "-b3" and "-b 3" both set the folder to 3. A non-numeric -b or -P value, or an
		// empty argument, throws from parseInt or charAt, and run treats that like "Bad Argument".
		for (int i=0; i<args.length; i++)
		{
			// Every argument must start with a '-'
			if (args[i].charAt(0) != '-' || args[i].length() < 2)
				throw new Exception("Bad Argument");

			// If there's data in the same string as the argument
			// Get it
			char c = args[i].charAt(1);
			boolean bInlineArg = (args[i].length() > 2);
			// True only when a following argument exists, so a value option at the end of the list
			// with no inline value is rejected.
			boolean bHaveArg = (args.length > (i+1));
			switch (c)
			{
			case 'g':
				if (bInlineArg) throw new Exception("Bad Argument");
				bFetch = true;
				break;
			case 'n':
				if (bInlineArg) throw new Exception("Bad Argument");
				bNewOnly = true;
				break;
			case 'b':
				if (!bInlineArg && !bHaveArg) throw new Exception("Bad Argument");
				if (bInlineArg)
					remotemailbox = Integer.parseInt(args[i].substring(2));
				else
					remotemailbox = Integer.parseInt(args[++i]);
				break;
			case 'P':
				if (!bInlineArg && !bHaveArg) throw new Exception("Bad Argument");
				if (bInlineArg)
					requestedpage = Integer.parseInt(args[i].substring(2));
				else
					requestedpage = Integer.parseInt(args[++i]);
				break;
			case 'f':
				if (!bInlineArg && !bHaveArg) throw new Exception("Bad Argument");
				if (bInlineArg)
					localmailbox = args[i].substring(2);
				else
					localmailbox = args[++i];
				break;
			case 'u':
				if (!bInlineArg && !bHaveArg) throw new Exception("Bad Argument");
				if (bInlineArg)
					user = args[i].substring(2);
				else
					user = args[++i];
				break;
			case 'p':
				if (!bInlineArg && !bHaveArg) throw new Exception("Bad Argument");
				if (bInlineArg)
					password = args[i].substring(2);
				else
					password = args[++i];
				break;
			case 't':
				if (!bInlineArg && !bHaveArg) throw new Exception("Bad Argument");
				if (bInlineArg)
					recipient = args[i].substring(2);
				else
					recipient = args[++i];
				break;
			case 's':
				if (!bInlineArg && !bHaveArg) throw new Exception("Bad Argument");
				if (bInlineArg)
					subject = args[i].substring(2);
				else
					subject = args[++i];
				break;
			case 'd':
				if (!bInlineArg && !bHaveArg) throw new Exception("Bad Argument");
				if (bInlineArg)
					domain = '@' + args[i].substring(2);
				else
					domain = '@' + args[++i];
				break;
			case 'v':
				if (bInlineArg) throw new Exception("Bad Argument");
				bVerbose = true;
				break;
			default:
				throw new Exception("Bad Argument");
			}
		}
	}

	protected void printUsage()
	{

		System.err.println("The following options are supported:\n" +
				"	-g	Fetch mail\n" +
				"	-bN	Mailbox to fetch, 1:Inbox, 2:Sent, 3:Saved. Default: 1\n" +
				"	-PN	Page to fetch (Default: 0, newest)\n" +
				"	-n	Fetch new mail only\n" +
				"	-f< file>	Mailbox to write to.  Default: stdout.\n" +
				"	-d<domain>	Append the domain to user names.\n" +
				"	-t<recipient>	Recipient of message being sent.\n" +
				"	-s<subject>	Subject line of a message.\n" +
				"	-u<username>	Login username.\n" +
				"	-p<password>	Password.\n" +
				"Exactly one of -g or -t must be specified.");

	}
	protected void run(String[] args)
	{
		try
		{
			parseArgs(args);
		}
		catch (Exception e)
		{
			printUsage();
			return;
		}

		// one and exactly one of these must be set
		if (!(bFetch ^ !recipient.equals("")))
		{
			printUsage();
			return;
		}

		// Only stores the credentials; the login request is sent later by connect in fetchMail or
		// inject.
		okc = new OKConnection(user, password);
		if (bFetch)
			fetchMail();
		else
			sendMail();

	}

	protected void inject(String body)
	{
		Mail mailer = new Mail(okc);
		Message message = new Message(recipient,
				"",
				subject);
		message.setBody(body);
		if (bVerbose) System.err.println(user + " sending " + subject + " to " + recipient);

		try
		{
			// Logs in first so the session cookies are held before the send request.
			okc.connect();
			mailer.sendMessage(message);
		}
		catch (IOException e)
		{
			System.err.println(e);
		}
	}

	protected void fetchMail()
	{
		Random r = new Random();
		Vector<Message> messagelist = new Vector<Message>();
		Mail mailer = new Mail(okc);
		// Runs before getMailbox so the listing request carries the login cookies.
		okc.connect();

		try
		{
			Writer mbox;
			if (localmailbox.equals("") || localmailbox.equals("-"))
			{
				mbox = new PrintWriter(System.out);
				if (bVerbose) System.err.println("Using mbox to <stdout>");
			}
			else
			{
				mbox = new FileWriter(localmailbox, true);
				if (bVerbose) System.err.println("Using mbox " + localmailbox);
			}

			// Fills the list with envelopes only; each body stays null until retrieveBody below.
			mailer.getMailbox(messagelist, remotemailbox, requestedpage, bNewOnly);
			if (bVerbose) System.err.println("Found " + messagelist.size());

			for (Enumeration e = messagelist.elements(); e.hasMoreElements();)
			{
				Message msg = (Message)e.nextElement();

				/* Fetching the body */
				mailer.retrieveBody(msg);
				String body = Convert.HTML2Text(msg.getBody());

				/* Format a date for	From line */
				String date = msg.getFormattedDate();

				if (bVerbose) System.err.println("From: " + msg.getFrom());

				/* Quote any embedded 'From ' lines in messages too.
				 * Stupid, I know. */
				body = body.replaceAll("(\n|^)From ", "$1>From ");

				// The mbox separator line; body lines beginning "From " were prefixed with ">"
				// above, so "hi\nFrom me" becomes "hi\n>From me" and is not read as a new message.
				mbox.write("From " + msg.getFrom() + domain + " " + date + "\n");
				mbox.write("From: " + msg.getFrom() + domain + "\n");
				mbox.write("To: " + user + domain + "\n");
				mbox.write("Date: " + date + "\n");
				mbox.write("Subject: " + msg.getSubject() + "\n");
				// Counts characters rather than bytes; the +1 covers the first newline written
				// after the body.
				mbox.write("Content-Length: " + (body.length()+1) + "\n");
				mbox.write("\n");
				mbox.write(body);
				mbox.write("\n\n");
				// Flushing after each message sends the standard-output writer's data out, since
				// that writer is never closed.
				mbox.flush();
			}
			// Standard output stays open; a file is closed once every message is in it.
			if (mbox instanceof FileWriter)
				mbox.close();
		}
		catch (IOException e)
		{
			System.err.println(e);
		}
	}

	protected void sendMail()
	{
		StringBuffer buffer = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		try
		{
			String tmp;
			// Each line gets "\n" appended, so the body always ends in a newline and any carriage
			// returns are dropped.
			while ((tmp = in.readLine()) != null)
			{
				buffer.append(tmp + "\n");
			}
		}
		catch (IOException e)
		{
			// A read failure aborts before anything is sent.
			System.err.println("Message Cancelled");
			return;
		}

		inject(buffer.toString());
	}
}

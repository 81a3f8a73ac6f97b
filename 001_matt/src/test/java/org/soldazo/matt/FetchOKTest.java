/*
 * Tests FetchOK's argument handling with no server at all: runErr swaps System.err for a buffer
 * around FetchOK.run, restores it in finally and returns what was printed there.
 */
package org.soldazo.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FetchOKTest
{
	/** Runs FetchOK as main does and returns what it printed on stderr */
	static String runErr(FetchOK app, String... args)
	{
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try
		{
			app.run(args);
		}
		finally
		{
			System.setErr(err);
		}
		return buf.toString();
	}

	@Test
	public void mistakesPrintUsageAndOpenNoConnection()
	{
		// An unknown option, both -g and -t together, a -b value that is not a number, and "-gn",
		// which is not read as -g with -n.
		String[][] mistakes = {
			{ "-x" },
			{ "-g", "-t", "bob", "-u", "alice", "-p", "pw" },
			{ "-g", "-b", "inbox" },
			{ "-gn" },
		};
		for (String[] args : mistakes)
		{
			FetchOK app = new FetchOK();
			String err = runErr(app, args);
			assertTrue(String.join(" ", args), err.startsWith("The following options are supported:"));
			// okc stays null, so the usage text came before any connection was made.
			assertNull(String.join(" ", args), app.okc);
		}
	}

	@Test
	public void optionValueIsTheRestOfTheArgumentOrTheNext() throws Exception
	{
		FetchOK app = new FetchOK();
		// A value is the rest of its argument ("-b3", "-ualice", "-f-") or the next argument, even
		// one that begins with '-', as "-x" does for -p.
		app.parseArgs(new String[] { "-b3", "-P", "2", "-ualice", "-p", "-x", "-d", "example.com", "-f-" });
		assertEquals(3, app.remotemailbox);
		assertEquals(2, app.requestedpage);
		assertEquals("alice", app.user);
		assertEquals("-x", app.password);
		// -d stores its value with a leading '@'.
		assertEquals("@example.com", app.domain);
		assertEquals("-", app.localmailbox);
	}
}

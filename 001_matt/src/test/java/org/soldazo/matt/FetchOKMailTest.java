/*
 * Tests FetchOK end to end against a local site process started from stubs/OkcSite.java, once
 * before the class and killed after it. startSite runs that single source file with the same JVM
 * and reads its merged output until the ready line, so no test starts before the servers listen.
 * run swaps System.out and System.in for buffers, calls FetchOK.run and returns what was printed.
 * Both tests share the site's in-memory store, so read marks and sent mail carry from one call to
 * the next, and the order of calls inside each test matters.
 */
package org.soldazo.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FetchOK against the OkCupid stand-in, stubs/OkcSite.java, which these tests start.
 */
public class FetchOKMailTest
{
	/**
	 * Set by startSite and ended by stopSite.
	 */
	static Process site;

	@BeforeClass
	public static void startSite() throws Exception
	{
		// The path stubs/OkcSite.java is resolved against the parent folder set by
		// directory(".."); java runs the single source file directly, so the site needs no build.
		site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OkcSite.java")
			.directory(new File("..")).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(site.getInputStream()));
		String line;
		// Empty loop body that skips output lines until the ready line; if the process ends first,
		// readLine gives null and the loop stops.
		while ((line = out.readLine()) != null && !line.startsWith("OkcSite ready"))
			;
		// line is null only when the site's output ended before it printed the ready line.
		assertTrue("the stand-in did not start", line != null);
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		// waitFor blocks until the process has exited, so its ports are released before another
		// class starts the same site.
		site.destroy();
		site.waitFor();
	}

	/** Runs FetchOK as main does, with the given standard input, and returns its standard output */
	static String run(String stdin, String... args)
	{
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// getBytes uses the platform's default charset.
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		try
		{
			// A fresh FetchOK for each call; only the site's store links one run to the next.
			new FetchOK().run(args);
		}
		finally
		{
			// Restored in finally, so a run that throws does not leave later tests printing into
			// buf.
			System.setOut(out);
			System.setIn(in);
		}
		return buf.toString();
	}

	@Test
	public void fetchWritesEachMessageAsAnMboxEntry() throws Exception
	{
		// Only the unread message; the site's own "OkCupid!" one is dropped
		String unread = run("", "-g", "-n", "-u", "alice", "-p", "alicepw", "-d", "example.com");
		// With -n only the unread message is written, and -d example.com adds "@example.com" to
		// the names in the From line and the From and To headers.
		assertEquals("From carol@example.com Thu Jan 10 22:20:00 2008 +0000\n"
				+ "From: carol@example.com\n"
				+ "To: alice@example.com\n"
				+ "Date: Thu Jan 10 22:20:00 2008 +0000\n"
				+ "Subject: Dinner?\n"
				+ "Content-Length: 30\n"
				+ "\n"
				+ "Dinner at <8pm> & ??drinks???\n\n", unread);

		File mbox = File.createTempFile("fetchok", ".mbox");
		mbox.deleteOnExit();
		// -f writes the mailbox to the file, so nothing reaches standard output; without -d the
		// names stay bare, as in "From carol".
		assertEquals("", run("", "-g", "-u", "alice", "-p", "alicepw", "-f", mbox.getPath()));
		String all = new String(Files.readAllBytes(mbox.toPath()));
		// Newest first: carol's message at 22:20 comes before bob's at 21:20.
		assertTrue(all, all.startsWith("From carol Thu Jan 10 22:20:00 2008 +0000\n"));
		assertTrue(all, all.contains("From bob Thu Jan 10 21:20:00 2008 +0000\nFrom: bob\n"));
		// A body line starting "From " is written as ">From " so it can't be taken for the start
		// of a new entry, and Content-Length counts that '>': "Hi alice,\n" 10, plus "how are
		// you?\n" 13, plus ">From the park, bob\n" 20, gives 43.
		assertTrue(all, all.contains("Subject: Hello\nContent-Length: 43\n\nHi alice,\nhow are you?\n>From the park, bob\n\n"));
		// The message from the site's own sender is never written, even without -n.
		assertFalse(all, all.contains("OkCupid!"));

		// Both have been read now
		assertEquals("", run("", "-g", "-n", "-u", "alice", "-p", "alicepw"));
	}

	@Test
	public void sentMessageIsFetchedByItsRecipient()
	{
		// With -t the body is read from standard input, and a send prints nothing on success.
		assertEquals("", run("See you there.\nFrom alice\n", "-t", "bob", "-s", "Re: Hello", "-u", "alice", "-p", "alicepw"));

		String got = run("", "-g", "-n", "-u", "bob", "-p", "bobpw");
		assertTrue(got, got.startsWith("From alice "));
		assertTrue(got, got.contains("To: bob\n"));
		// The recipient's copy has its "From alice" line escaped to ">From alice" in the same way.
		assertTrue(got, got.contains("Subject: Re: Hello\nContent-Length: 28\n\nSee you there.\n>From alice\n\n\n"));
		// -b2 reads folder 2, where the site keeps the sender's copy of each message it sends.
		assertTrue(run("", "-g", "-b2", "-u", "alice", "-p", "alicepw").contains("Subject: Re: Hello\n"));
	}
}

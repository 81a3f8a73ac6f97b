/*
 * Drives the mKay MIDlet in MicroEmulator's headless mode against a local site process started
 * from stubs/OkcSite.java. A single site process and a single MIDlet serve the whole class;
 * @Before calls startApp again so that each test begins at a new login form. screen, await and
 * fire poll the display up to 100 times, 100 ms apart (about ten seconds), because a screen or its
 * text can change some time after a command is fired. fire invokes a screen's own CommandListener
 * through Displayable's non-public getCommands and getCommandListener. folder reads the site's
 * store through mKay's own Connection and Mail classes, so the tests check what was really sent as
 * well as what is shown.
 */
package org.soldazo.matt.mkay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.soldazo.matt.Okc.Connection;
import org.soldazo.matt.Okc.Mail;
import org.soldazo.matt.Okc.Message;

/**
 * mKay's jobs, run headless in MicroEmulator against the stand-in stubs/OkcSite.java, which these
 * tests start.
 */
public class MKayTest {
	/**
	 * Static, so every test shares one site; its store keeps what earlier tests sent until the
	 * site is restarted.
	 */
	static Process site;
	static MIDlet midlet;
	static Display display;

	@BeforeClass
	public static void start() throws Exception {
		startSite();
		// The MIDlet is looked up after Headless.main returns, through MIDletBridge.
		Headless.main(new String[] { "--usesystemclassloader", MKay.class.getName() });
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		// Waits for the first login form before any @Before runs.
		screen("Login");
	}

	static void startSite() throws Exception {
		site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OkcSite.java")
			.directory(new File("..")).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(site.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("OkcSite ready"))
			;
		assertTrue("the stand-in did not start", line != null);
	}

	@AfterClass
	public static void stop() throws Exception {
		site.destroy();
		site.waitFor();
	}

	/** Starts mKay again, as the emulator does on a resume, and waits for its new login form */
	@Before
	public void restart() throws Exception {
		// The screen shown before the restart; a new instance counts as changed even when its
		// title is the same.
		Displayable before = display.getCurrent();
		((MKay) midlet).startApp();
		// After 100 tries (about ten seconds) it goes on without failing, and the next screen()
		// call reports a wrong screen.
		for (int i = 0; i < 100 && display.getCurrent() == before; i++)
			Thread.sleep(100);
	}

	/** Waits until actual gives expected, and fails with what it gave last */
	static void await(String expected, Supplier<String> actual) throws InterruptedException {
		// The last assertEquals gets a fresh value, so a failure reports what actual gave most
		// recently.
		for (int i = 0; i < 100 && !expected.equals(actual.get()); i++)
			Thread.sleep(100);
		assertEquals(expected, actual.get());
	}

	/** Waits until the screen titled title shows, and returns it */
	static Displayable screen(String title) throws InterruptedException {
		// Titles are compared exactly.
		for (int i = 0; i < 100; i++) {
			Displayable d = display.getCurrent();
			if (d != null && title.equals(d.getTitle()))
				return d;
			Thread.sleep(100);
		}
		fail("no screen \"" + title + "\"; shown: " + display.getCurrent().getTitle());
		return null;
	}

	/**
	 * Fires the command labelled label of the screen shown, through the screen's own listener;
	 * waits for a screen with that command while another shows
	 */
	static void fire(String label) throws Exception {
		// getCommands and getCommandListener are not public in MicroEmulator's Displayable, hence
		// the reflection and setAccessible.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (int i = 0; i < 100; i++) {
			Displayable d = display.getCurrent();
			for (Object c : (Vector) commands.invoke(d)) {
				// The first command whose label matches exactly is fired.
				if (((Command) c).getLabel().equals(label)) {
					((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
					return;
				}
			}
			// No such command yet: the screen that has it may still be on its way, so it tries
			// again.
			Thread.sleep(100);
		}
		fail("no command " + label + " on " + display.getCurrent().getTitle());
	}

	/** Logs in from the login form and returns the inbox once it is filled */
	static List login(String user, String password) throws Exception {
		// Fields are taken by position, user name first and password second, so the order of the
		// form's items matters.
		Form form = (Form) screen("Login");
		((TextField) form.get(0)).setString(user);
		((TextField) form.get(1)).setString(password);
		fire("Connect");
		return (List) screen("Messages");
	}

	/**
	 * Each row is followed by '\n', the last one too; an empty list gives "".
	 */
	static String rows(List list) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			s.append(list.getString(i)).append('\n');
		return s.toString();
	}

	@Test
	public void connectSavesTheLoginAndOpensTheInbox() throws Exception {
		// After a login, startApp again must show a form already filled with that login.
		login("carol", "carolpw");
		restart();
		Form form = (Form) screen("Login");
		assertEquals("carol", ((TextField) form.get(0)).getString());
		assertEquals("carolpw", ((TextField) form.get(1)).getString());
	}

	@Test
	public void inboxListsEveryMessageAndRefreshes() throws Exception {
		List inbox = login("alice", "alicepw");
		// Newest first, with '*' before each unread row.
		assertEquals("*carol:  Dinner?\nbob:  Hello\n*OkCupid!:  Welcome\n", rows(inbox));

		// Reading marks the message read on the site, which is why the Refresh below drops carol's
		// '*'.
		inbox.setSelectedIndex(0, true);
		fire("Read Message");
		screen("Dinner? by carol");
		fire("Back");
		screen("Messages");
		fire("Refresh");
		// await, because the list is filled again only some time after Refresh.
		await("carol:  Dinner?\nbob:  Hello\n*OkCupid!:  Welcome\n", () -> rows(inbox));
		fire("Back");
		screen("Login");
	}

	/** Logs in as bob and reads his newest message, carol's "Friday" */
	static void readBobsNewest() throws Exception {
		// Row 0 is the newest, and a message screen is titled "subject by sender".
		login("bob", "bobpw").setSelectedIndex(0, true);
		fire("Read Message");
		TextBox box = (TextBox) screen("Friday by carol");
		// The body arrives after the screen shows, so the text is polled for.
		await("See you on Friday!\nBring the map.", box::getString);
	}

	@Test
	public void readMessageShowsTheBody() throws Exception {
		readBobsNewest();
		fire("Back");
		screen("Messages");
	}

	@Test
	public void replySendsTheQuotedBodyToTheSender() throws Exception {
		readBobsNewest();
		fire("Reply");
		TextBox compose = (TextBox) screen("Friday to carol");
		// The compose box starts with two empty lines and then the quote between its header and
		// footer lines.
		String quoted = "\n\n===== carol wrote =====\nSee you on Friday!\nBring the map.\n ====  End carol =====\n\n";
		assertEquals(quoted, compose.getString());
		compose.setString("Yes!" + quoted);
		fire("Send");

		// In bob's sent folder the name shown is the recipient's, since the site stores the other
		// party as the name of a sent copy; carol comes first as the newest.
		await("bob: Friday\n", () -> folder("carol", "carolpw", 1));
		await("carol: Friday\nalice: Hello\n", () -> folder("bob", "bobpw", 2));
		Connection carol = new Connection("carol", "carolpw");
		Vector inbox = new Vector();
		carol.connect();
		new Mail(carol).getMailbox(inbox, 1, false);
		// The body read back must equal what was typed, the quote included.
		assertEquals("Yes!" + quoted, new Mail(carol).retrieveBody((Message) inbox.elementAt(0)).getBody());
	}

	@Test
	public void replyThatCannotBeSentSaysSoAndKeepsTheText() throws Exception {
		readBobsNewest();
		fire("Reply");
		((TextBox) screen("Friday to carol")).setString("Yes!");
		// The site is stopped before Send so that the send fails.
		stop();
		try {
			fire("Send");
			// A failed send shows "Not sent", and OK returns to the compose box with its text.
			screen("Not sent");
			fire("OK");
			assertEquals("Yes!", ((TextBox) screen("Friday to carol")).getString());
		} finally {
			// The new site process loads its store afresh from stubs/okc-data.txt, so mail sent
			// earlier in this class is gone.
			startSite();
		}
	}

	/** A user's folder in the stand-in's store, as mKay's own Mail reads it: one "from: subject" a line */
	static String folder(String user, String password, int folder) {
		// An IOException is returned as text rather than thrown, so await keeps polling and
		// reports it as the last value.
		Connection c = new Connection(user, password);
		Vector messages = new Vector();
		try {
			c.connect();
			new Mail(c).getMailbox(messages, folder, false);
		} catch (IOException e) {
			return e.toString();
		}
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < messages.size(); i++) {
			Message m = (Message) messages.elementAt(i);
			s.append(m.getFrom() + ": " + m.getSubject() + "\n");
		}
		return s.toString();
	}

	@Test
	public void readMeShowsTheHomePagesText() throws Exception {
		screen("Login");
		fire("Read Me");
		TextBox box = (TextBox) screen("mKay v0.0.0-alpha2 Readme");
		// The text expected is the file that the site's home page server sends, read from the
		// parent folder.
		await(new String(Files.readAllBytes(Paths.get("../stubs/app.example/ver/v0.0.0-alpha2/README"))),
				box::getString);
		fire("Return");
		screen("Login");
	}
}

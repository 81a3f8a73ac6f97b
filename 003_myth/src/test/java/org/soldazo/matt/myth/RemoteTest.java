/*
 * Tests the Remote MIDlet headless in MicroEmulator, with the test itself as the frontend: a
 * loopback ServerSocket on a free port accepts the remote's connection and reads each line the
 * remote sends. @Before starts the remote again for every test and @After closes the accepted
 * socket and the server. connect fills the login form with the server's address and port, fires
 * Connect, accepts the connection and waits for the CanvasRemote. Both accept and readLine time
 * out after ten seconds, so a missing line fails the test instead of hanging it.
 */
package org.soldazo.matt.myth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The remote's jobs, run headless in MicroEmulator against this test's own listening socket in
 * place of the frontend.
 */
public class RemoteTest {
	Remote remote;
	Display display;
	ServerSocket frontend;
	Socket connection;
	BufferedReader commands;

	@Before
	public void start() throws Exception {
		// Port 0 takes any free port; a backlog of 5, bound to loopback only.
		frontend = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// accept gives up after ten seconds.
		frontend.setSoTimeout(10000);
		Headless.main(new String[] { "--usesystemclassloader", Remote.class.getName() });
		remote = (Remote) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(remote);
	}

	@After
	public void stop() throws Exception {
		// connection is null when the test never connected.
		if (connection != null)
			connection.close();
		frontend.close();
	}

	/** Waits until the screen of the given class shows, and returns it */
	<T> T screen(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Displayable d = display.getCurrent();
			if (type.isInstance(d))
				return type.cast(d);
			Thread.sleep(100);
		}
		fail("no " + type.getSimpleName() + " shown");
		return null;
	}

	/**
	 * Fires the command labelled label of the screen shown, through the screen's own listener;
	 * waits for a screen with that command while another shows
	 */
	void fire(String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (int i = 0; i < 100; i++) {
			Displayable d = display.getCurrent();
			for (Object c : (Vector) commands.invoke(d)) {
				if (((Command) c).getLabel().equals(label)) {
					((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("no command " + label + " on " + display.getCurrent().getTitle());
	}

	/** Fills the login form with this test's frontend, connects, and returns the remote's canvas */
	CanvasRemote connect() throws Exception {
		// Field 0 is the host and field 1 the port.
		Form form = screen(Form.class);
		((TextField) form.get(0)).setString("127.0.0.1");
		((TextField) form.get(1)).setString(String.valueOf(frontend.getLocalPort()));
		fire("Connect");
		// Blocks until the remote connects, for at most the ten seconds set above.
		connection = frontend.accept();
		// Every readLine on commands waits at most ten seconds.
		connection.setSoTimeout(10000);
		commands = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		return screen(CanvasRemote.class);
	}

	@Test
	public void connectWithNoFrontendListeningSaysItFailed() throws Exception {
		// With the server closed, nothing listens on the port, so the connection is refused.
		frontend.close();
		Form form = screen(Form.class);
		((TextField) form.get(0)).setString("127.0.0.1");
		((TextField) form.get(1)).setString(String.valueOf(frontend.getLocalPort()));
		fire("Connect");
		String notice = null;
		for (int i = 0; i < 100 && !"Connection failed".equals(notice); i++) {
			Thread.sleep(100);
			// Assumes a Form is shown and reads the label of its first item.
			notice = ((Form) display.getCurrent()).get(0).getLabel();
		}
		assertEquals("Connection failed", notice);
	}

	@Test
	public void connectSavesTheAddressAndExitEndsTheMidlet() throws Exception {
		connect();
		// startApp again shows the login form filled with the saved address.
		remote.startApp();
		Form form = screen(Form.class);
		assertEquals("127.0.0.1", ((TextField) form.get(0)).getString());
		fire("Exit");
		// After Exit, MIDletBridge no longer returns this remote.
		assertNotSame(remote, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void keysSendTheLinesOfEachModeAndGameDCyclesTheModes() throws Exception {
		CanvasRemote canvas = connect();
		int[] keys = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE,
				Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C };
		// One row per mode, one line per key, in the order of keys.
		String[][] lines = {
			{ "key up", "key down", "key left", "key right", "key enter", "key escape", "key a", "key i" },
			{ "key f11", "key f10", "key less", "key greater", "key p", "key |", "key t", "key m" },
			{ "key f11", "key f10", "key left", "key right", "key p", "key r", "key o", "key w" },
		};
		// The background colour of each mode, in the same order as the rows of lines.
		int[] colours = { 0xF0F0F0, 0x00F0F0, 0xF000F0 };
		// The fourth pass, mode 3, presses no keys (mode < 3 fails); it only checks that GAME_D
		// after mode 2 brings back mode 0's colour, since 3 % 3 is 0.
		for (int mode = 0; mode < 4; mode++) {
			awaitColour(canvas, colours[mode % 3]);
			for (int k = 0; k < keys.length && mode < 3; k++) {
				press(canvas, keys[k]);
				// GAME_D writes no line, or the next mode's first readLine would get it instead.
				assertEquals(lines[mode][k], commands.readLine());
			}
			press(canvas, Canvas.GAME_D);
		}
	}

	/**
	 * Turns the game action into the canvas's key code and sends a press and a release through the
	 * emulator's DisplayAccess.
	 */
	void press(Canvas canvas, int gameAction) {
		DisplayAccess keys = MIDletBridge.getMIDletAccess(remote).getDisplayAccess();
		keys.keyPressed(canvas.getKeyCode(gameAction));
		keys.keyReleased(canvas.getKeyCode(gameAction));
	}

	/** Waits until the canvas is filled with colour, the mode's */
	void awaitColour(GameCanvas canvas, int colour) throws Exception {
		// offscreenBuffer is a private field of MicroEmulator's GameCanvas; only its top-left
		// pixel is read.
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		int[] pixel = new int[1];
		for (int i = 0; i < 100; i++) {
			((Image) buffer.get(canvas)).getRGB(pixel, 0, 1, 0, 0, 1, 1);
			// The mask drops the alpha byte before comparing.
			if ((pixel[0] & 0xFFFFFF) == colour)
				return;
			Thread.sleep(50);
		}
		fail("colour " + Integer.toHexString(pixel[0]) + " instead of " + Integer.toHexString(colour));
	}

	@Test
	public void menuCommandsSendTheirJumpLines() throws Exception {
		connect();
		String[][] menu = {
			{ "Live TV", "livetv" }, { "Playlists", "musicplaylists" }, { "Gallery", "mythgallery" },
			{ "Games", "mythgame" }, { "Movies", "mythmovietime" }, { "News", "mythnews" },
			{ "Videos", "mythvideo" }, { "Weather", "mythweather" }, { "Recorded", "playbackbox" },
			{ "DVD", "playdvd" }, { "Music", "playmusic" }, { "Rip CD", "ripcd" }, { "Rip DVD", "ripdvd" },
			{ "Status", "statusbox" },
		};
		// Each menu command writes one "jump " line with its target.
		for (String[] item : menu) {
			fire(item[0]);
			assertEquals("jump " + item[1], commands.readLine());
		}
	}

	@Test
	public void backShowsTheLoginFormAndClosesTheConnection() throws Exception {
		connect();
		fire("Back");
		assertEquals("MythTV Remote Login", screen(Form.class).getTitle());
		// Back closes the socket, so readLine sees the end of the stream and gives null instead of
		// timing out.
		assertNull(commands.readLine());
	}
}

package org.soldazo.matt.myth;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Opens the socket, swaps the display to the key canvas, then polls input until the connection
 * fails; if it can't be opened, shows a notice saying so.
 */
class RemoteSender implements Runnable {
	protected Remote remote;
	protected String addr;
	protected int port;
	protected SocketConnection conn = null;
	protected InputStream in;
	protected OutputWriter ow;
	
	/**
	 * @param r The remote running
	 * @param addr The address to connect to
	 * @param port The port number to connect to
	 */
	public RemoteSender(Remote r, String addr, int port) {
		remote = r;
		this.addr = addr;
		this.port = port;
	}
	/**
	 * The execution body for the thread
	 */
	public void run() {
        try {
        	// Connect to server
            conn = (SocketConnection) Connector.open("socket://" + addr + ":" + port);
            in = conn.openInputStream();
            // The writer owns the output stream; closing it from the canvas ends the session.
            ow = new OutputWriter(conn.openOutputStream());
            CanvasRemote cr = new CanvasRemote(remote);
            cr.setOut(ow);
            // Canvas gets the writer before it becomes visible so command presses never see a null
            // ow.
            remote.setDisplay(cr);
            
            // Never exits normally; only an exception from a closed stream or socket ends the
            // thread.
            for (;;) {
            	// Discard whatever the server sent
            	int n = in.available();
            	// Reads are dropped so server replies cannot fill the receive buffer.
            	in.skip(n);
            	// Handle user input on the canvas
            	cr.handleInput();
            	cr.updateDisplay();
                // 150 ms between polls is about 6-7 key checks a second, which also sets the
                // repeat rate of held keys.
                Thread.sleep(150);
            }
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
        	// Whatever ended the loop, the connection is given back.
        	try { if (in != null) in.close(); if (conn != null) conn.close(); } catch (IOException e) { }
        }
        // The canvas never showed: say so in place of the wait notice.
        if (ow == null) {
        	remote.setNotice("Connection failed", "Could not connect to " + addr + ":" + port);
        }
	}
}

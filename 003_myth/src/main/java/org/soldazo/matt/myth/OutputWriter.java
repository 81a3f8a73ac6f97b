package org.soldazo.matt.myth;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends commands to the frontend's network control socket, one line each.
 */
class OutputWriter {
	protected OutputStream out;

	/**
	 * @param out The socket's output stream
	 */
	public OutputWriter(OutputStream out) {
		this.out = out;
	}
	/**
	 * @param command The command, sent as one line and flushed at once
	 */
	public void write(String command) {
		try {
			// Each command ends with one "\n". Flushing sends it now instead of when the buffer
			// fills.
			out.write((command + "\n").getBytes());
			out.flush();
		} catch (IOException e) {
			// The connection is gone; the sender thread ends on it
		}
	}
	public void close() {
		try {
			out.close();
		} catch (IOException e) {
		}
	}
}

package org.soldazo.matt.myth;

/**
 * Holds the same connection details as RemoteSender, but run does nothing.
 */
class RemoteListener implements Runnable {
	protected Remote remote;
	protected String addr;
	protected int port;
	
	/**
	 * @param r The remote running
	 * @param addr The address to connect to
	 * @param port The port number to connect to
	 */
	public RemoteListener(Remote r, String addr, int port) {
		remote = r;
		this.addr = addr;
		this.port = port;
	}
	/**
	 * The execution body for the thread
	 */
	public void run() {
		
	}
}

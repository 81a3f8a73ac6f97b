/*
 * A MIDlet that shows a login form for a server address and port, keeps the address between runs
 * in a record store, and on Connect starts a RemoteSender thread. That thread later replaces the
 * display with a CanvasRemote or with a failure notice. setDisplay(null) brings back the login
 * form. The quit command, shared by the form and by notices, ends the MIDlet.
 */
package org.soldazo.matt.myth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MythTV Remote Control for Cell Phones
 */

public class Remote extends MIDlet implements CommandListener {
	/**
	 * Name of the record store that holds the saved address as one UTF-encoded record.
	 */
	public static final String ID = "mythremote";
    Display display;
    Command connect;
    Command quit;
    Form loginform;
    TextField addr;
    TextField port;
    /**
     * Sender from the latest Connect; each new Connect replaces it.
     */
    RemoteSender rs;

    public void startApp() {
        display = Display.getDisplay(this);
        rs = null;
        connect = new Command("Connect", Command.OK, 1);
        quit = new Command("Exit", Command.EXIT, 2);

        loginform = new Form("MythTV Remote Login");
        addr = new TextField("Address:", "", 256, TextField.ANY);
        port = new TextField("Port:", "", 5, TextField.NUMERIC);
        // The port is prefilled on every start, because only the address is saved.
        port.setString("6546");

        RecordStore settings = null;
        try {
        	// Any failure here, such as a newly created store with no record 1, just leaves the
        	// address blank. The finally block's own catch absorbs any error from closing.
        	settings = RecordStore.openRecordStore(ID, true);
        	byte[] c = settings.getRecord(1);
        	DataInputStream stream = new DataInputStream(new ByteArrayInputStream(c));
        	addr.setString(stream.readUTF());
            stream.close();

        } catch (Exception e) {
            // No saved address, don't care
        } finally {
        	try { settings.closeRecordStore(); } catch (Exception e) { }
        }

        loginform.append(addr);
        loginform.append(port);
        loginform.addCommand(connect);
        loginform.addCommand(quit);
        loginform.setCommandListener(this);

        display.setCurrent(loginform);

    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * @param alertType The header to display
     * @param alertText The text to display
     */
    public void setNotice(String alertType, String alertText) {
        // Builds a fresh form each time with only the quit command, so from a notice the user can
        // only exit until RemoteSender swaps the display.
        Form alert = new Form("MythTV Remote");
        StringItem errStr = new StringItem(alertType, alertText);
        alert.addCommand(quit);
        alert.setCommandListener(this);
        alert.append(errStr);
        display.setCurrent(alert);
    }

    public void commandAction(Command c, Displayable d) {

    	if (c == connect) {
    		// Shown at once; the thread started below replaces it with the canvas or with its own
    		// failure notice.
    		setNotice("Connecting", "Please wait");

    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream stream = new DataOutputStream(baos);
    		RecordStore settings = null;
            try {
            	settings = RecordStore.openRecordStore(ID, true);
            	stream.writeUTF(addr.getString());
            	byte[] c2 = baos.toByteArray();

                // Store the record.
                if (settings.getNumRecords() > 0) {
                	settings.setRecord(1, c2, 0, c2.length);
                } else {
                    settings.addRecord(c2, 0, c2.length);
                }

                } catch (Exception e) {
                    // Saving the address failed, don't care
                } finally {
                	try { settings.closeRecordStore(); stream.close(); } catch (Exception e) { }
                }

            // Launch remote connection thread
            try {
            	// An empty or unparsable port stops here with a notice and starts no thread,
            	// though the address was already saved above.
            	rs = new RemoteSender(this, addr.getString(), Integer.parseInt(port.getString()));
            } catch (NumberFormatException e) {
            	setNotice("Connection failed", "The port must be a number");
            	return;
            }
            // Runs the socket and poll loop off the UI thread, so commandAction returns promptly.
            Thread rs_thread = new Thread(rs);
            rs_thread.start();
        }

        if (c == quit) {
            destroyApp(false);
        }
    }

    /**
     * @param d Thing to display, or null for the main console
     */
    public void setDisplay(Displayable d) {
    	// null stands for the login form, which is how CanvasRemote's Back returns there.
    	if (d == null) {
    		display.setCurrent(loginform);
    	} else {
    		display.setCurrent(d);
    	}
    }
}

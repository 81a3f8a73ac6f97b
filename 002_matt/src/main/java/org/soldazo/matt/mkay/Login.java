/*
 * Builds the login screen and drives what follows from it. The login and password fields are
 * prefilled from the record store, and Connect writes them back before starting a session and
 * opening the mailbox. Read Me downloads a README on a background thread into an uneditable
 * TextBox, while the shared Notice wait screen is shown until the download finishes.
 */
package org.soldazo.matt.mkay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class Login implements CommandListener {
	
	/**
	 * Record store name; record 1 holds the login and record 2 the password, each as
	 * DataOutputStream.writeUTF bytes.
	 */
	static final String ID = "MKAY";
	/** Login TextFields */
	TextField login;
	TextField password;
	/** Login Form */
	Form form;
	
	/** command to initiate connection */
	Command connect;
	
	Display display;
	
	TextBox tb;
	Command readme,showLogin;
	
	public Login(Display display){
		this.display = display;
		login = new TextField("Login", "",100,TextField.ANY);
		password = new TextField("Password", "", 20, TextField.PASSWORD);
		
		RecordStore rs = null;
		try {
			/* If the DB doesn't exist, make it. */
			rs = RecordStore.openRecordStore(ID, true); 
			
			// On a freshly created store record 1 does not exist, so getRecord throws and the
			// empty catch leaves both fields blank.
			byte[] b = rs.getRecord(1);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			
			login.setString(dis.readUTF());
			dis.close();

			b = rs.getRecord(2);			
			bais = new ByteArrayInputStream(b);
			dis = new DataInputStream(bais);

			password.setString(dis.readUTF());
			dis.close();
			
		} catch (Exception ex){
		} finally {
			try {
				// If openRecordStore itself threw, rs is still null here and the inner catch
				// absorbs that too.
				rs.closeRecordStore();
			} catch(Exception e){}
		}
	
		form = new Form("Login");
		
		/** set listener */
		form.setCommandListener(this);
		
		/** add elements */
		form.append(login);
		form.append(password);
		addText(form);

		connect = new Command("Connect", Command.OK, 1);
		readme  = new Command("Read Me", Command.EXIT, 2);
		form.addCommand(connect);
		form.addCommand(readme);
	
	}
	
	private void addText(Form f){
		StringItem s2 = new StringItem("mKay", "http://app.example/");
		StringItem s3 = new StringItem("Early Alpha Test Version", MKay.VERSION);
		StringItem s4 = new StringItem("Caution", "No Warranty, see Readme");
		
		f.append(s2);
		f.append(s3);
		f.append(s4);
	}
	
	/* fetch and show the readme */
	public void doReadme(){		
		// The box starts with "Retrieving" and is filled in by the thread below.
		tb = new TextBox("mKay " + MKay.VERSION + " Readme", "Retrieving", 1024, TextField.UNEDITABLE);
		tb.setCommandListener(this);
		showLogin = new Command("Return", Command.EXIT, 1);
		tb.addCommand(showLogin);
		// Notice remembers tb as its next screen, so every Notice.next() call in the thread, on
		// success or error, ends on the readme box.
		Notice.display(display, tb, "Fetching README", "Please Wait");
		Thread t = new Thread(new Runnable(){
			public void run(){
				String url = "http://app.example/ver/" + MKay.VERSION + "/README";
				ContentConnection c = null;
				DataInputStream  dis = null;
				try {
				    c  = (ContentConnection)Connector.open(url);
				    // getLength gives -1 when the server sends no length; then the else branch
				    // reads byte by byte until end of stream.
				    int len = (int)c.getLength();
				    dis = c.openDataInputStream();
				    if(len > 0){
				    	byte[] d = new byte[len];
				    	dis.readFully(d);
				    	tb.setString(new String(d));
				    	Notice.next();
				    } else {
				    	int ch;
				    	ByteArrayOutputStream d = new ByteArrayOutputStream();
				        while ((ch = dis.read()) != -1){
				        	d.write(ch);
				        }
				    	tb.setString(new String(d.toByteArray()));
				    	Notice.next();
				    }
				} catch (IOException e){
					tb.setString("Error retrieving readme file.");
					Notice.next();
				} finally {
				    try {
						if(dis != null)
						    dis.close();
				    	if(c != null)
				    		c.close();
				    } catch(IOException e){}
				}
								
			}
		});
		t.start();
	}

	public Displayable getDisplay(){
		return form;
	}

	public void commandAction(Command c, Displayable d){
		if(c == connect){
			/** @todo handle save pass prefs, wipe pass possibly */
			RecordStore rs = null;
			try {
				/* If the DB doesn't exist, make it. */
				rs = RecordStore.openRecordStore(ID, true); 
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream      dos  = new DataOutputStream(baos);
				dos.writeUTF(login.getString());
				byte[] b = baos.toByteArray();
				
				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
				DataOutputStream      dos2  = new DataOutputStream(baos2);
				dos2.writeUTF(password.getString());
				byte[] b2 = baos2.toByteArray();
								
				// Existing records 1 and 2 are overwritten; on an empty store the two addRecord
				// calls create IDs 1 and 2 in that order, which is the layout the constructor
				// reads back.
				if(rs.getNumRecords() > 0){
					rs.setRecord(1, b, 0, b.length);
					rs.setRecord(2, b2, 0, b2.length);	
				} else {
					rs.addRecord(b, 0, b.length);
					rs.addRecord(b2, 0, b2.length);
				}
			} catch (Exception ex){
			} finally {
				try {
					rs.closeRecordStore();
				} catch(Exception e){}
			}
			
			// The session is created from the field values even when saving failed, because save
			// errors are swallowed above.
			OKSession.create(login.getString(), password.getString());
			// The Mailbox starts loading messages itself and keeps this form as its Back screen.
			new Mailbox(form, display);
		} else if(c == showLogin){
			// showLogin is the Return command on the readme box, so this leaves the readme.
			display.setCurrent(form);
		} else if(c == readme){
			doReadme();
		}
	}
	
}

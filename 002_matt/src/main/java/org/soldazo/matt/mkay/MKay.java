package org.soldazo.matt.mkay;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. startApp() runs again after a pause, so the login screen is rebuilt on
 * resume.
 */
public class MKay extends MIDlet {

	/** version string shown to users, make sure to keep this updated! */
	public static final String VERSION = "v0.0.0-alpha2";
	
	public MKay(){}
	
	public void startApp(){
	    Display display = Display.getDisplay(this);
		// Any exception during setup is swallowed, and no screen is shown.
		try {
			/** Main class which kicks off proceedings */
			new MKayMIDlet(display);
		} catch(Exception ex){
			/** handle this with a textbox ast login ....only */
		}
	}

	public void pauseApp(){
	}
	
	public void destroyApp(boolean unconditional){
		
	}
	
}

package org.soldazo.matt.mkay;

import javax.microedition.lcdui.Display;

public class MKayMIDlet {

	/**
	 * Keeps no reference; the form's command listener holds the Login.
	 */
	public MKayMIDlet(Display display){
		
		/** Create Login screen */
		Login l = new Login(display);
		
		/** Display login screen. */
		display.setCurrent(l.getDisplay());
		
	}
	
	
}

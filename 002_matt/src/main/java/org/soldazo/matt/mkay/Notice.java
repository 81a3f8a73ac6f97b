/*
 * One shared wait screen: display shows a form and remembers the display and the screen to show
 * afterwards, and next switches to that screen. A second display before next replaces the
 * remembered screen.
 */
package org.soldazo.matt.mkay;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class Notice {
	
	private static Notice notice = null;
	private static Display _display = null;
	private static Displayable _next = null;
	
	private Notice(){}
	
	public static void display(Display display, Displayable next, String title, String text){
		if(notice == null){
			notice = new Notice();
		}
		_display = display;
		_next = next;
		Form form = new Form("mKay - Please Wait");
		StringItem str = new StringItem(title, text);
		form.append(str);
		_display.setCurrent(form);
	}
	
	public static void next(){
		_display.setCurrent(_next);
	}
	
}

/*
 * Lets the user write a message to a given recipient in an editable TextBox, optionally prefilled
 * with quoted text. Send builds a Message and hands it to the session on a background thread. On
 * success the Notice wait screen goes on to the previous screen; on failure an Alert is shown,
 * followed by the text again.
 */
package org.soldazo.matt.mkay;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.soldazo.matt.Okc.Message;

public class MessageCompose implements CommandListener {

	TextBox message;
	
	Command send;
	Command go_back;

	Display display;
	
	/** previous screen to show when we want to return to someplace */
	Displayable back;

	String to;
	String subject;

	public MessageCompose(Displayable d, Display display, 
			String subj, String t, String quoted_text){
		this.display = display;
		
		this.back = d;
		to = t;
		subject = subj;
		String title = subject + " to "+to;
		/** a MAXSIZE of 20kB seems quite reasonable ;)  */
		message = new TextBox(title, quoted_text, Math.max(20*1024, quoted_text.length()), TextField.ANY);
		message.setCommandListener(this);
		send         = new Command("Send", Command.OK, 1);
		go_back      = new Command("Back", Command.EXIT, 3);
		message.addCommand(send);
		message.addCommand(go_back);
		display.setCurrent(message);
	}
	
	public Displayable getDisplay() {
		return message;
	}
	
	public void commandAction(Command c, Displayable d){
		if(c == send){
			// Notice's next screen is back, so a successful send returns to the screen before the
			// composer.
			Notice.display(display, back, "Sending", 
					"This message should appear in your sent box if you check online.");
			Thread t = new Thread(new Runnable(){
				public void run(){
					// The recipient goes in the from slot, because Mail.sendMessage posts
					// getFrom() as the r1 field; the url is empty since nothing is fetched.
					Message msg = new Message(to, "", subject);
					msg.setBody(message.getString());
					if(OKSession.get().sendMessage(msg))
						Notice.next();
					else /* back to the text, so it can be sent again */
						display.setCurrent(new Alert("Not sent", "The message could not be sent.",
								null, AlertType.ERROR), message);
				}
			});
			t.start();
		} else if(c == go_back){
			display.setCurrent(back);
		}
	}
}

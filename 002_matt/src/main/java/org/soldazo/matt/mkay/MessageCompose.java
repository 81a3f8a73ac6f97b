package org.soldazo.matt.mkay;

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
		message = new TextBox(title, quoted_text, 20*1024, TextField.ANY);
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
			Notice.display(display, back, "Sending", 
					"This message should appear in your sent box if you check online.");
			Thread t = new Thread(new Runnable(){
				public void run(){
					Message msg = new Message(to, "", subject);
					msg.setBody(message.getString());
					OKSession.get().sendMessage(msg);
					Notice.next();
				}
			});
			t.start();
		} else if(c == go_back){
			display.setCurrent(back);
		}
	}
}

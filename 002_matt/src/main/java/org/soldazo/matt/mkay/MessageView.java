/*
 * Shows one message in an uneditable TextBox titled "subject by sender" and fetches its body on a
 * background thread behind the Notice wait screen. Once copied into the box, the body is dropped
 * from the Message to save memory, so each view fetches it again. Reply opens MessageCompose with
 * the box text quoted and the sender as recipient.
 */
package org.soldazo.matt.mkay;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.soldazo.matt.Okc.Message;

public class MessageView implements CommandListener {

	TextBox message;
	
	Command read;
	Command reply;
	Command go_back;

	Display display;
	
	/** previous screen to show when we want to return to someplace */
	Displayable back;

	Message msg;
	public MessageView(Displayable d, Display display, Message m){
		this.display = display;
		
		this.back = d;
		msg = m;
		String title = msg.getSubject() + " by "+msg.getFrom();
		/** a MAXSIZE of 20kB seems quite reasonable ;)  */
		message = new TextBox(title, "Retrieving...", 20*1024, TextField.UNEDITABLE);
		message.setCommandListener(this);
		reply        = new Command("Reply", Command.OK, 1);
		go_back      = new Command("Back", Command.EXIT, 3);
		message.addCommand(reply);
		message.addCommand(go_back);
		display.setCurrent(message);
		retrieve();		
	}
	
	public Displayable getDisplay() {
		return message;
	}
	
	private void retrieve(){
		Notice.display(display, getDisplay(), "Retrieving Message", "Please Wait");
		Thread t = new Thread(new Runnable(){
			public void run(){
				/** Fetch the message body */
				String body = OKSession.get().getMessage(msg);
				/* free up RAM before we open View Screen */
				msg.forgetBody();
				// The limit grows when the body is longer; for example a 25000 char body exceeds
				// 20480, so the max becomes 25000 before setString. A null body skips this.
				if(body != null && body.length() > message.getMaxSize())
					message.setMaxSize(body.length());
				message.setString(body);
				Notice.next();
			}
		});
		t.start();
	}
	
	public void commandAction(Command c, Displayable d){
		if(c == reply){
			// The quote is taken from the box, so it is "Retrieving..." if Reply is pressed before
			// the body arrives.
			String quoted_text = "\n\n===== "+msg.getFrom()+" wrote =====\n"+message.getString()+"\n ====  End "+
					msg.getFrom()+" =====\n\n";
			new MessageCompose(getDisplay(), display, msg.getSubject(),
					msg.getFrom(), quoted_text);
		} else if(c == go_back){
			display.setCurrent(back);
		}
	}
}

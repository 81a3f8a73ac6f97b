/*
 * Shows the session's message list as a selectable list of "sender:  subject" lines. populate
 * reloads the list on a background thread behind the Notice wait screen, then returns to the list.
 * Reading uses the cached list, so list row i must be message i; both come from the same Vector
 * order.
 */
package org.soldazo.matt.mkay;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.soldazo.matt.Okc.Message;

public class Mailbox implements CommandListener {
	
    Form        form;    
	
	Command refresh;
	Command read;
	Command compose;
	Command go_back;
	
	List mailbox;
	
	Display display;
	
	/** previous screen to show when we want to return to someplace */
	Displayable back;
	
	public Mailbox(Displayable d, Display display){
		this.display = display;
		
		this.back = d;
		mailbox = new List("Messages", List.EXCLUSIVE);
		mailbox.setCommandListener(this);
		read         = new Command("Read Message", Command.OK, 1);
		refresh      = new Command("Refresh", Command.OK, 3);
		go_back      = new Command("Back", Command.EXIT, 4);
		// Selecting an item fires read, the same as the menu command.
		mailbox.setSelectCommand(read);
		mailbox.addCommand(read);
		mailbox.addCommand(refresh);
		mailbox.addCommand(go_back);
		populate();		
	}
	
	public Displayable getDisplay() {
		return mailbox;
	}

	private void populate() {
		Notice.display(display, getDisplay(), "Retrieving Mailbox", "Please Wait");
		Thread t = new Thread(new Runnable(){
			public void run(){
				/* force a reload of the message list */
				Vector messages = OKSession.get().getMailList(true);
				mailbox.deleteAll();
				for (Enumeration e = messages.elements(); e.hasMoreElements();) {
					Message msg = (Message) e.nextElement();
					String m = msg.getFrom()+":  "+msg.getSubject();
					// Unread messages get a leading star, e.g. "*bob:  hi" against "bob:  hi".
					if (!msg.getReadStatus())
						m = "*" + m;
					mailbox.append(m, null);
				}
				Notice.next();
			}
		});
		t.start();
	}

	public void commandAction(Command c, Displayable d){
		if(c == refresh){
			populate();
		} else if(c == read && mailbox.getSelectedIndex() >= 0){
			int index = mailbox.getSelectedIndex();
			// false reuses the list loaded by populate, keeping the index aligned with the rows
			// appended there.
			Vector messages = OKSession.get().getMailList(false);
			Message msg = (Message)messages.elementAt(index);
			new MessageView(getDisplay(), display, msg);
		} else if(c == go_back){
			display.setCurrent(back);
		}
	}
}

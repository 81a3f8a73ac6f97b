/*
 * Turns phone keys and soft-key commands into text lines written to an OutputWriter.
 * RemoteSender's loop calls handleInput and then updateDisplay about every 150 ms. handleInput
 * reads latched key bits and sends a "key ..." string for each pressed key, chosen by the current
 * mode, and updateDisplay paints the whole screen in that mode's colour. Menu commands send "jump
 * ..." strings, and Back returns to the login form. setOut must be called before any of these,
 * since they all write through ow.
 */
package org.soldazo.matt.myth;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

class CanvasRemote extends GameCanvas implements CommandListener {
	OutputWriter ow = null;
	Command quit;
	Command livetv, musicplaylists, mythgallery, mythgame, mythmovietime, mythnews, mythvideo, mythweather, playbackbox, playdvd, playmusic, ripcd, ripdvd, statusbox;
	Remote app;
	/**
	 * Current key mode, from 0 to MODE_COUNT-1, starting at 0. It picks both the key strings sent
	 * and the background colour.
	 */
	int altCommands = 0;
	static final int MODE_COUNT = 3;
	public CanvasRemote(Remote app) {
		// false keeps ordinary key events delivered; input is read through getKeyStates instead.
		super(false);
		this.app = app;
		quit = new Command("Back", Command.EXIT, 0);
		super.addCommand(quit);
		// In MIDP a lower priority number ranks higher, so Live TV (1) is favoured for placement
		// and Status (20) least.
		livetv = new Command("Live TV", Command.OK, 1);
		musicplaylists = new Command("Playlists", Command.OK, 10);
		mythgallery = new Command("Gallery", Command.OK, 10);
		mythgame = new Command("Games", Command.OK, 10);
		mythmovietime = new Command("Movies", Command.OK, 5);
		mythnews = new Command("News", Command.OK, 10);
		mythvideo = new Command("Videos", Command.OK, 5);
		mythweather = new Command("Weather", Command.OK, 5);
		playbackbox = new Command("Recorded", Command.OK, 2);
		playdvd = new Command("DVD", Command.OK, 2);
		playmusic = new Command("Music", Command.OK, 5);
		ripcd = new Command("Rip CD", Command.OK, 10);
		ripdvd = new Command("Rip DVD", Command.OK, 10);
		statusbox = new Command("Status", Command.OK, 20);
		super.addCommand(livetv);
		super.addCommand(musicplaylists);
		super.addCommand(mythgallery);
		super.addCommand(mythgame);
		super.addCommand(mythmovietime);
		super.addCommand(mythnews);
		super.addCommand(mythvideo);
		super.addCommand(mythweather);
		super.addCommand(playbackbox);
		super.addCommand(playdvd);
		super.addCommand(playmusic);
		super.addCommand(ripcd);
		super.addCommand(ripdvd);
		super.addCommand(statusbox);
		super.setCommandListener(this);
	}
	public void setOut(OutputWriter o) {
		ow = o;
	}
	public void handleInput() {
		// Key states are latched, so a key pressed and released since the previous call is still
		// reported. Several bits can be set at once, and each sends its own line in the order
		// checked below.
		int keyStates = getKeyStates();
		if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
			if (altCommands == 0) {
				ow.write("key up");
			} else if (altCommands == 1) {
				ow.write("key f11");
			} else {
				ow.write("key f11");
			}
		}
		if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
			if (altCommands == 0) {
				ow.write("key down");
			} else if (altCommands == 1) {
				ow.write("key f10");
			} else {
				ow.write("key f10");
			}
		}
		// Example: in mode 1 a LEFT press sends "key less", while modes 0 and 2 send "key left".
		if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
			if (altCommands == 0) {
				ow.write("key left");
			} else if (altCommands == 1) {
				ow.write("key less");
			} else {
				ow.write("key left");
			}
		}
		if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
			if (altCommands == 0) {
				ow.write("key right");
			} else if (altCommands == 1) {
				ow.write("key greater");
			} else {
				ow.write("key right");
			}
		}
		if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
			if (altCommands == 0) {
				ow.write("key enter");
			} else if (altCommands == 1) {
				ow.write("key p");
			} else {
				ow.write("key p");
			}
		}
		if ((keyStates & GameCanvas.GAME_A_PRESSED) != 0) {
			if (altCommands == 0) {
				ow.write("key escape");
			} else if (altCommands == 1) {
				ow.write("key |");
			} else {
				ow.write("key r");
			}
		}
		if ((keyStates & GameCanvas.GAME_B_PRESSED) != 0) {
			if (altCommands == 0) {
				ow.write("key a");
			} else if (altCommands == 1) {
				ow.write("key t");
			} else {
				ow.write("key o");
			}
		}
		if ((keyStates & GameCanvas.GAME_C_PRESSED) != 0) {
			if (altCommands == 0) {
				ow.write("key i");
			} else if (altCommands == 1) {
				ow.write("key m");
			} else {
				ow.write("key w");
			}
		}
		// The mode switch is checked last, so other keys polled in the same call still use the old
		// mode. With MODE_COUNT 3 the mode runs 0, 1, 2, 0.
		if ((keyStates & GameCanvas.GAME_D_PRESSED) != 0) {
			altCommands++;
			if (altCommands >= MODE_COUNT) {
				altCommands = 0;
			}
		}

	}
	public void updateDisplay() {
		// Fills the whole canvas on every poll, and the colour is the only on-screen sign of the
		// mode. flushGraphics copies the off-screen buffer to the display.
		Graphics g = getGraphics();
		if (altCommands == 0) {
			g.setColor(0xF0F0F0); // light gray background
		} else if (altCommands == 1) {
			g.setColor(0x00F0F0); // cyan background
		} else {
			g.setColor(0xF000F0); // magenta background
		}
		g.fillRect(0, 0, getWidth(), getHeight());
		flushGraphics();
	}
	public void commandAction(Command c, Displayable d) {
		// Back swaps to the login form through setDisplay(null) and closes the writer. Each other
		// command sends "jump " plus a screen name.
		if (c == quit) {
			app.setDisplay(null);
			ow.close();
		} else if (c == livetv) {
			ow.write("jump livetv");
		} else if (c == musicplaylists) {
			ow.write("jump musicplaylists");
		} else if (c == mythgallery) {
			ow.write("jump mythgallery");
		} else if (c == mythgame) {
			ow.write("jump mythgame");
		} else if (c == mythmovietime) {
			ow.write("jump mythmovietime");
		} else if (c == mythnews) {
			ow.write("jump mythnews");
		} else if (c == mythvideo) {
			ow.write("jump mythvideo");
		} else if (c == mythweather) {
			ow.write("jump mythweather");
		} else if (c == playbackbox) {
			ow.write("jump playbackbox");
		} else if (c == playdvd) {
			ow.write("jump playdvd");
		} else if (c == playmusic) {
			ow.write("jump playmusic");
		} else if (c == ripcd) {
			ow.write("jump ripcd");
		} else if (c == ripdvd) {
			ow.write("jump ripdvd");
		} else if (c == statusbox) {
			ow.write("jump statusbox");
		}
	}
}

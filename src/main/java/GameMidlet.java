/*
 * Starts the MIDlet and holds its global state and localised text. The first startApp loads the
 * string table, shows a new MainCanvas and starts a thread that builds GameMath after a short
 * delay. Later startApp calls only send event 4 to MainCanvas. The static helpers look up strings
 * by index and fill in "%U" placeholders.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {

	public boolean firstLaunch = true;

	public static String[] strings;
	public static GameMidlet instance;
	public static MainCanvas gameCanvas;

	@Override
	public void startApp() {
		// Set on every start so loadStrings and other code can reach the running MIDlet.
		instance = this;
		if (firstLaunch) {
			firstLaunch = false;
			try {
				// A failed load is ignored, and strings stays null, so getString returns "..."
				// instead of throwing.
				loadStrings("/0");
			} catch (Exception ex) {
			}
			gameCanvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(gameCanvas);
			new Thread(this).start();
		} else {
			MainCanvas.handleEvent(4, 0, 0);
		}
	}

	public void run() {
		try {
			// The half-second wait lets the canvas be shown before GameMath is constructed on this
			// thread.
			Thread.sleep(500);
			new GameMath(this);
		} catch (Exception ignore) {
		}
	}

	public void pauseApp() {
		GameMath.fadeTimer = 0;
		MainCanvas.handleEvent(3, 0, 0);
		// Asks for a resume later only while a race screen exists and its phase is not 1.
		if (RaceScreen.instance != null
				&& RaceScreen.instance.gamePhase != 1) {
			GameMath.resumeNeeded = true;
		}
	}

	public void releaseSound() {
		GameMath.soundActive = false;
	}

	public void destroyApp(boolean unconditional) {
	}

	public void loadStrings(String filename) throws Exception {
		DataInputStream in = new DataInputStream(instance
				.getClass().getResourceAsStream(filename));
		try {
			// The resource holds a 32-bit count followed by that many readUTF strings.
			strings = new String[in.readInt()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = in.readUTF();
			}
		} finally {
			in.close();
		}
	}

	public static String getString(int index) {
		if (strings == null) return "...";
		// An index past the end gives an empty string, while a negative index throws.
		if (index < strings.length) return strings[index];
		return "";
	}

	public static String formatString(int index, String[] args) {
		String s = getString(index);
		if (args.length == 1) {
			s = replaceFirst(s, "%U", args[0]);
		} else {
			// Each argument fills the next remaining "%U" in order, so "%U of %U" with {"3","5"}
			// becomes "3 of 5". Extra arguments are dropped.
			for (int i = 0; i < args.length; i++) {
				s = replaceFirst(s, "%U", args[i]);
			}
		}
		return s;
	}

	public static String replaceFirst(String str, String find,
			String replace) {
		String result;
		// The match is literal text, not a pattern.
		int index = str.indexOf(find);
		if (index != -1) {
			result = str.substring(0, index) + replace
					+ str.substring(index + find.length());
		} else {
			result = str;
		}
		return result;
	}
}

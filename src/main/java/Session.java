import javax.microedition.lcdui.Graphics;

/**
 * The menus and text screens, drawn on black: the main menu (state 0), the track choice (1), the
 * in-race menu (11, or 19 in a championship), the race results (12) and the championship
 * standings (17). Their strings are in /0 from index 0 on.
 */
public class Session {
	public static Session menu;
	// The soft key's mark, drawn during the race.
	public static Sprite hudBar;
	// True while the in-race menu or the results show over a race.
	public static boolean paused;
	// The highlighted item and the number of items of the shown menu.
	public static int pending;
	public static int menuCount;
	// A screen waiting to be shown; MainCanvas.handleEvent(8) drops it.
	public static Object nextScreen;

	public static String[] racerNames;
	public static final int[] rankPoints = { 10, 6, 3, 1 };
	// Points of this round, the championship's points and the player's total time.
	public static int[] roundTimes = new int[4];
	public static int[] totalPoints = new int[4];
	public static int totalTime;
	public static int roundIndex;
	public static String[][] resultTexts = new String[20][];
	public static int resultWidth, resultColumns;

	public int state;

	/**
	 * Opens the screen after the given one: after the race results (12), the standings in a
	 * championship, else the main menu.
	 */
	public Session(int after) throws Exception {
		menu = this;
		if (hudBar == null) {
			GameMath.loadResource("/2");
			hudBar = new Sprite("menu.png");
			GameMath.releaseBuffer();
			racerNames = new String[4];
			for (int i = 0; i < racerNames.length; i++) {
				racerNames[i] = GameMidlet.getString(11 + i);
			}
			resultWidth = GameMath.screenWidth - 8;
			resultColumns = 40;
		}
		// After the results of a championship round the standings show; every other case opens the
		// main menu.
		show(after == 12 && RaceScreen.gameMode == 1 ? 17 : 0, true);
	}

	public void show(int id, boolean music) {
		state = id;
		pending = 0;
		// A count of 0 marks a text screen, where any key leads on.
		menuCount = id == 0 ? 4 : id == 1 ? 3 : id == 11 ? 3 : id == 19 ? 2 : 0;
		if (music) {
			Sprite.playMidi(0, true);
		}
	}

	public void update() {
		int key = GameMath.keyState;
		// The key is used once. On a menu a key of bit 1 alone does nothing; on a text screen any
		// key advances.
		GameMath.keyState = 0;
		if (key == 0) {
			return;
		}
		if (menuCount == 0) {
			next();
		} else if ((key & 2) != 0) {
			// Adding menuCount - 1 wraps upward: with 4 items, 0 goes to 3.
			pending = (pending + menuCount - 1) % menuCount;
		} else if ((key & 4) != 0) {
			pending = (pending + 1) % menuCount;
		} else if ((key & 0x60) != 0) {
			choose(item(pending));
		}
	}

	/** The string index of a menu item. */
	private int item(int index) {
		switch (state) {
		case 0:
			// Item 2 shows string 2 or 3 depending on the sound setting, and both choose the same
			// switch.
			return index == 2 ? (GameMath.soundOn ? 2 : 3) : index == 3 ? 4 : index;
		case 1:
			return 8 + index;
		default:
			// The championship menu (19) has two items, 5 and 7. Item 6 is only offered in a
			// single race.
			return state == 19 && index == 1 ? 7 : 5 + index;
		}
	}

	private void choose(int item) {
		RaceScreen race = RaceScreen.instance;
		switch (item) {
		case 0:
			show(1, false);
			break;
		case 1:
			RaceScreen.gameMode = 1;
			roundIndex = 0;
			totalTime = 0;
			// A new array, so the old totals are not changed in place.
			totalPoints = new int[4];
			startRace(0);
			break;
		case 2:
		case 3:
			GameMath.soundOn = !GameMath.soundOn;
			GameMath.soundEnabled[0] = GameMath.soundOn;
			if (GameMath.soundOn) {
				Sprite.resumeMidi(0);
			} else {
				Sprite.stopMidi(0, false);
			}
			break;
		case 4:
			// The frame loop ends and destroys the MIDlet.
			GameMath.running = false;
			break;
		case 5:
			race.resetInput();
			break;
		case 6:
			race.resetInput();
			race.gamePhase = 2;
			break;
		case 7:
			race.resetInput();
			RaceScreen.gameMode = 0;
			race.endRace(false);
			break;
		default:
			RaceScreen.gameMode = 0;
			// Track items 8 to 10 start levels 0 to 2.
			startRace(item - 8);
		}
	}

	/** A key on a text screen: the results end the race, the standings lead on. */
	private void next() {
		if (state == 12) {
			RaceScreen.instance.resetInput();
			RaceScreen.instance.endRace(RaceScreen.instance.playerCarRef.tier == 0);
		} else if (roundIndex < 2) {
			startRace(++roundIndex);
		} else {
			roundIndex = 0;
			RaceScreen.gameMode = 0;
			show(0, true);
		}
	}

	private static void startRace(int level) {
		GameMath.levelIndex = level;
		GameMath.paused = false;
		new RaceScreen();
		// Level n plays track 1 + n % 6.
		Sprite.playMidi(1 + GameMath.levelIndex % 6, true);
	}

	public void render(Graphics g) {
		g.setFont(MainCanvas.textFont);
		int lineHeight = MainCanvas.textFont.getHeight() + 2;
		if (menuCount == 0) {
			String[] lines = resultTexts[state];
			int y = 4;
			for (int i = 0; lines != null && i < lines.length; i++, y += lineHeight) {
				// A leading '~' marks the player's line: it is drawn gold with the mark removed.
				boolean player = lines[i].startsWith("~");
				g.setColor(player ? 0xffd040 : 0xffffff);
				g.drawString(player ? lines[i].substring(1) : lines[i], 4, y, Graphics.LEFT | Graphics.TOP);
			}
			if (state == 17 && roundIndex == 2) {
				g.setColor(0xffd040);
				g.drawString(GameMidlet.getString(RaceScreen.playerWon ? 15 : 16), 4, y + lineHeight, Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(0xffffff);
			g.drawString(GameMidlet.getString(55), GameMath.centerX, GameMath.screenHeight - 3, Graphics.HCENTER | Graphics.BOTTOM);
			return;
		}
		// The items are centred as a block on the screen's middle.
		int y = GameMath.centerY - menuCount * lineHeight / 2;
		for (int i = 0; i < menuCount; i++, y += lineHeight) {
			g.setColor(i == pending ? 0xffd040 : 0xffffff);
			g.drawString(GameMidlet.getString(item(i)), GameMath.centerX, y, Graphics.HCENTER | Graphics.TOP);
		}
	}
}

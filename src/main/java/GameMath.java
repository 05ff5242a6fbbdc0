import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its engine: the frame loop and clocks, the keys, the resource packs,
 * fixed-point maths (10 fractional bits, 1024 = 1.0), text helpers and the level and car tables.
 */
public class GameMath extends MainCanvas {
	public static GameMath canvas;

	public static int screenWidth, screenHeight, centerX, centerY;

	// Clocks in ms: frameStep per frame, gameTime stands still while paused, currentTime never does.
	public static int frameStep = 50;
	public static long gameTime;
	public static long currentTime;

	// A key just pressed, kept until a reader clears it (see keyBit).
	public static int keyState;
	public static boolean paused;
	public static boolean resumeNeeded;
	public static boolean updatePending;
	public static int fadeTimer;
	public static boolean running = true;

	public static boolean soundOn = true;
	public static boolean soundActive = true;
	public static boolean[] soundEnabled = { true };

	public static int difficulty = 3;
	public static int levelIndex;

	// By level.
	public static final int[] lapCounts = { 3, 3, 3 };
	public static final int[] carCounts = { 4, 4, 4 };
	public static final int[] themeIds = { 0, 1, 2 };
	public static final int[] modes = { 0, 0, 1 };
	public static final int[] levelFiles = { 0, 1, 0 };
	public static final int[] bestTimes = { 32000, 38000, 33000 };

	// By car.
	public static final int[] kindTypes = { 0, 1, 2, 3 };
	public static final int[] trackIds = { 0, 1, 2, 3 };
	public static final int firstTrackId = 0;
	public static final int[] trackPrefixes = { 0, 2, 4, 3 };
	public static final int firstTrackPrefix = 0;

	// By car type: turn step (degrees), thrust, drift (the heading's lag closes by lag / (speed *
	// drift)) and top speed (fixed px per frame).
	public static final int[] turnStepTable = { 8, 7, 7, 7 };
	public static final int[] thrustTable = { 420, 400, 400, 400 };
	public static final int[] driftTable = { 700, 700, 700, 700 };
	public static final int[] maxSpeedTable = { 4600, 3800, 3700, 3600 };

	private static final int[] SIN = new int[360];
	private static final Random random = new Random();
	private static byte[] buffer;

	public int inputFlags;
	public Session session;

	static {
		for (int i = 0; i < 360; i++) {
			// Rounds half up to the nearest step, so sin 30° stores 512 and sin 90° stores exactly
			// 1024.
			SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
		}
	}

	public GameMath(GameMidlet midlet) throws Exception {
		super(true);
		setFullScreenMode(true);
		canvas = this;
		Actor.mathUtil = this;
		Sprite2.mathUtil = this;
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		// Objects act within one screen of the player on every side.
		Sprite2.activeMarginX = screenWidth;
		Sprite2.activeMarginY = screenHeight;
		Sprite2.activeWidth = screenWidth << 1;
		Sprite2.activeHeight = screenHeight << 1;
		Sprite.loadMidi();
		session = new Session(0);
		Display.getDisplay(midlet).setCurrent(this);
		new Thread(this).start();
	}

	public void runLoop() {
		while (running) {
			long start = System.currentTimeMillis();
			frame();
			try {
				// Sleeps what is left of the frame, but never less than 5 ms. A frame that took 30
				// ms sleeps 20; one that took 60 ms still sleeps 5.
				Thread.sleep(Math.max(5, frameStep - (System.currentTimeMillis() - start)));
			} catch (InterruptedException ex) {
			}
		}
		GameMidlet.instance.destroyApp(true);
		GameMidlet.instance.notifyDestroyed();
	}

	/** One frame; the lock keeps frames whole against other threads. */
	public void frame() {
		synchronized (GameMath.class) {
			try {
				// Both clocks advance by frameStep, not by measured wall time, so a slow frame
				// never skips game time.
				currentTime += frameStep;
				if (!paused) {
					gameTime += frameStep;
				}
				MainCanvas.handleEvent(5, 0, 0);
				if (resumeNeeded) {
					// The phone paused the MIDlet during a race: it comes back paused.
					resumeNeeded = false;
					paused = RaceScreen.instance != null;
				}
				if (RaceScreen.instance != null) {
					RaceScreen.instance.update();
				} else {
					session.update();
					flushFrame();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	public void draw(Graphics g) {
		if (RaceScreen.instance != null) {
			RaceScreen.instance.render(g);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			session.render(g);
		}
	}

	protected void showNotify() {
		MainCanvas.handleEvent(1, 0, 0);
	}

	protected void hideNotify() {
		// Held keys are dropped on hide, so a key released while the canvas is hidden does not
		// stay held.
		inputFlags = 0;
		MainCanvas.handleEvent(2, 0, 0);
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		// Only the held-down keys, 2 to 0x20 (0x3E), stay in inputFlags. The menu, HUD, pause and
		// any-key bits reach only keyState, once per press.
		inputFlags |= bit & 0x3E;
		keyState |= bit;
	}

	protected void keyReleased(int keyCode) {
		inputFlags &= ~keyBit(keyCode);
	}

	/**
	 * Up/2 boost (2), down/8 brake (4), left/4 and right/6 turn (8, 16), fire/5 boost (0x20), the
	 * soft keys the in-race menu (0x40), * the HUD (0x80), # pause (0x1000); any other key 1. In
	 * the menus up and down move, fire and the soft keys choose.
	 */
	public static int keyBit(int keyCode) {
		switch (keyCode) {
		case -1:
		case '2':
			return 2;
		case -2:
		case '8':
			return 4;
		case -3:
		case '4':
			return 8;
		case -4:
		case '6':
			return 16;
		case -5:
		case '5':
			return 0x20;
		case -6:
		case -7:
			return 0x40;
		case '*':
			return 0x80;
		case '#':
			return 0x1000;
		default:
			return 1;
		}
	}

	/**
	 * With a name starting with '/', loads that resource pack into the buffer (and returns it);
	 * else returns a copy of the named entry of the loaded pack. A pack is an int count, then per
	 * entry its name (writeUTF), an int length and the bytes.
	 */
	public static byte[] loadResource(String name) throws Exception {
		if (name.startsWith("/")) {
			InputStream in = GameMath.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0;) {
				out.write(chunk, 0, n);
			}
			in.close();
			// The pack stays in buffer, and name lookups read it, until releaseBuffer.
			return buffer = out.toByteArray();
		}
		// Each lookup reads the pack from its start and returns the first entry with the name, as
		// a fresh array.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
		for (int count = in.readInt(); count > 0; count--) {
			String entry = in.readUTF();
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			if (entry.equals(name)) {
				return bytes;
			}
		}
		throw new Exception("no resource " + name);
	}

	public static void releaseBuffer() {
		buffer = null;
	}

	/** Track values, speeds and distances are used at their size in this build. */
	public static int toFixed(int value) {
		return value;
	}

	public static int fixedMul(int a, int b) {
		// The product is taken in long before the shift, so 3.0 * 0.5 (3072 * 512) gives 1536
		// without overflowing.
		return (int) (((long) a * b) >> 10);
	}

	public static int fixedDiv(int a, int b) {
		// A zero divisor throws ArithmeticException. (20 << 10) / (40 << 10) gives 512.
		return (int) (((long) a << 10) / b);
	}

	/** value as a fraction of cap, at most 1.0. */
	public static int fixedMin(int value, int cap) {
		// 12 of a cap of 10 gives 1228, capped to 1024. A negative value stays negative.
		return Math.min(1024, fixedDiv(value, cap));
	}

	public static int fixedSin(int degrees) {
		return SIN[normalizeAngle(degrees)];
	}

	public static int fixedCos(int degrees) {
		return SIN[normalizeAngle(degrees + 90)];
	}

	public static int normalizeAngle(int angle) {
		// Java's % keeps the sign: -370 % 360 is -10, which becomes 350.
		angle %= 360;
		return angle < 0 ? angle + 360 : angle;
	}

	/** The angle of (x2 - x1, y2 - y1) in screen coordinates (y down), 0..359. */
	public static int angleTo(int x1, int y1, int x2, int y2) {
		long dx = x2 - x1, dy = y2 - y1;
		// The whole degree pointing the same way (positive dot product) with the least cross product.
		int best = 0;
		long bestCross = Long.MAX_VALUE;
		for (int a = 0; a < 360; a++) {
			int cos = fixedCos(a);
			// The cross product is 0 for the exact direction and grows with the offset. The
			// opposite direction scores as low, which is why the dot product must also be
			// positive.
			long cross = Math.abs(dy * cos - dx * SIN[a]);
			if (dx * cos + dy * SIN[a] > 0 && cross < bestCross) {
				bestCross = cross;
				best = a;
			}
		}
		// With y down, a target straight up, (0, -5000), gives 270. Equal points pass no degree
		// and give 0.
		return best;
	}

	/** The crossing point {x, y} of the segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4), or null. */
	public static int[] lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long d = (long) (x2 - x1) * (y4 - y3) - (long) (y2 - y1) * (x4 - x3);
		// Parallel or collinear segments give null, even where they overlap.
		if (d == 0) {
			return null;
		}
		long t = (long) (x3 - x1) * (y4 - y3) - (long) (y3 - y1) * (x4 - x3);
		long u = (long) (x3 - x1) * (y2 - y1) - (long) (y3 - y1) * (x2 - x1);
		// After the flip d is positive, so t and u lie in 0..d exactly when the crossing is on
		// both segments, endpoints included.
		if (d < 0) {
			d = -d;
			t = -t;
			u = -u;
		}
		if (t < 0 || t > d || u < 0 || u > d) {
			return null;
		}
		// (0,0)-(10,10) against (0,10)-(10,0): d = 200 and t = 100, so x = 10 * 100 / 200 = 5.
		// Long division rounds toward zero.
		return new int[] { (int) (x1 + (x2 - x1) * t / d), (int) (y1 + (y2 - y1) * t / d) };
	}

	/** Moves each colour channel of current toward target's by step. */
	public static int approach(int target, int current, int step) {
		int result = 0;
		// Only the low 24 bits are kept and the alpha byte is dropped. Channel 0x08 toward 0xff by
		// 2 gives 0x0a.
		for (int shift = 0; shift < 24; shift += 8) {
			int want = target >> shift & 255;
			int have = current >> shift & 255;
			have = have < want ? Math.min(want, have + step) : Math.max(want, have - step);
			result |= have << shift;
		}
		return result;
	}

	public static int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Draws text with the number glyphs: digits, then '/' and ':'. The anchor is TOP with HCENTER,
	 * LEFT or RIGHT.
	 */
	public static void drawText(Graphics g, Sprite[] glyphs, String text, int x, int y, int anchor) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += glyphs[glyphIndex(text.charAt(i))].width;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		for (int i = 0; i < text.length(); i++) {
			Sprite glyph = glyphs[glyphIndex(text.charAt(i))];
			glyph.draw(g, x, y);
			x += glyph.width;
		}
	}

	private static int glyphIndex(char c) {
		// Any other character is clamped into a digit glyph, so a space draws as 0 and letters as
		// 9.
		return c == '/' ? 10 : c == ':' ? 11 : Math.max(0, Math.min(9, c - '0'));
	}

	/** Minutes, seconds and hundredths: 83456 ms gives "1:23:45". */
	public static String formatTime(long ms) {
		long seconds = ms / 1000 % 60;
		// Hundredths are cut, not rounded: 5070 ms gives "0:05:07".
		long hundredths = ms % 1000 / 10;
		// Minutes are neither padded nor capped, so an hour shows as 60.
		return ms / 60000 + (seconds < 10 ? ":0" : ":") + seconds + (hundredths < 10 ? ":0" : ":") + hundredths;
	}

	/** Splits text at '\n' and where a line grows wider than width pixels or columns characters. */
	public static String[] wrapText(String text, int width, int columns) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				// A '\n' always ends a line, even an empty one. The end of the text adds a line
				// only if something is left, so "a b\n\nc\n" gives "a b", "", "c".
				if (i < text.length() || i > start) {
					lines.addElement(text.substring(start, i));
				}
				start = i + 1;
			} else if (i - start >= columns || textFont.stringWidth(text.substring(start, i + 1)) > width) {
				// A space at or before start cannot break the line, so a word with no space is cut
				// at i and char i begins the next line.
				int space = text.lastIndexOf(' ', i);
				int end = space > start ? space : i;
				lines.addElement(text.substring(start, end));
				start = space > start ? space + 1 : i;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}

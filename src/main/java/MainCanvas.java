/*
 * Serves both as the game's drawing surface and as a loading screen. The instance held in
 * GameMath.canvas shows its off-screen buffer, and any other instance paints a centred text
 * string. run() hands the thread to GameMath.canvas.runLoop(), and flushFrame() has that canvas
 * draw into these graphics before flushing them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas implements Runnable {
	public static final Font heavyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// Frames left until music resumes after the canvas is shown again; -1 when idle.
	public static int musicCountdown = -1;
	public static final byte[][] channelOrders = { { 0, 1, 2 }, { 0, 2, 1 }, { 2, 0, 1 }, { 0, 0, 0 }, { 2, 2, 0 }, { 0, 2, 2 }, { 2, 0, 2 }, { 2, 2, 2 } };

	public MainCanvas(boolean fullscreen) {
		super(false);
	}

	/**
	 * Full-screen mode is set first, and serviceRepaints() makes the first paint happen before the
	 * constructor returns.
	 */
	public MainCanvas() {
		super(false);
		this.setFullScreenMode(true);
		this.repaint();
		this.serviceRepaints();
	}

	public void flushFrame() {
		GameMath.canvas.draw(this.getGraphics());
		this.flushGraphics();
	}

	public void drawContent(Graphics g) {
	}

	public static void setDrawColor(Graphics g, final int argb) {
		g.setColor(argb);
	}

	/**
	 * Events 1 and 4 start a 20-tick countdown, but only when sound is on, no race is running or
	 * it is paused, and Sprite.currentIndex is not -1. Event 5 counts down while the canvas is
	 * shown and resumes music at 0. Events 2 and 3 stop music, 8 clears the next screen and 6
	 * stops the countdown.
	 */
	public static void handleEvent(int eventType, int keyCode, int width) {
		switch (eventType) {
		case 1:
		case 4:
			if (GameMath.soundOn && (RaceScreen.instance == null || Session.paused) && Sprite.currentIndex != -1) {
				MainCanvas.musicCountdown = 20;
			}
			break;
		case 5:
			if (GameMath.canvas.isShown()) {
				MainCanvas.musicCountdown--;
				if (MainCanvas.musicCountdown == 0) {
					Sprite.resumeMidi(0);
				}
			}
			break;
		case 3:
		case 2:
			if (GameMath.soundOn) {
				Sprite.stopMidi(0, false);
			}
			break;
		case 8:
			Session.nextScreen = null;
			break;
		case 6:
			MainCanvas.musicCountdown = -1;
		}
	}

	public void paint(Graphics g) {
		// The game canvas shows its off-screen buffer; the loading text is the loading canvas's.
		if (this == GameMath.canvas) {
			super.paint(g);
			return;
		}
		g.setColor(0x131431);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setFont(MainCanvas.textFont);
		g.setColor(0x0);
		// The string is drawn twice, first in black one pixel right and down as a shadow, then in
		// white. Subtracting half the font height centres it vertically under the TOP anchor.
		g.drawString(GameMidlet.getString(21), (this.getWidth() >> 1) + 1,
				(this.getHeight() >> 1) + 1 - (MainCanvas.textFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(GameMidlet.getString(21), this.getWidth() >> 1, (this.getHeight() >> 1) - (MainCanvas.textFont.getHeight() >> 1),
				Graphics.HCENTER | Graphics.TOP);
	}

	public void run() {
		GameMath.canvas.runLoop();
	}
}

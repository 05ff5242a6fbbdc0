import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host, as a phone would, and sends keys through the
 * emulator's display. Each test holds the frame lock, so the game's own loop waits and the test
 * steps the frames itself.
 */
public abstract class GameHost {
	@Rule
	public TestRule holdFrames = (base, description) -> new Statement() {
		public void evaluate() throws Throwable {
			synchronized (GameMath.class) {
				base.evaluate();
			}
		}
	};

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, STAR = '*', HASH = '#';

	interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The MIDlet starts once for all test classes; later classes use the canvas already
		// running.
		if (GameMath.canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "GameMidlet" });
			// Waits up to 200 * 50 ms = 10 s for the canvas and its session.
			for (int i = 0; i < 200 && (GameMath.canvas == null || GameMath.canvas.session == null); i++) {
				Thread.sleep(50);
			}
		}
	}

	/** Presses and releases a key and, once the emulator has handed it to the canvas, steps a frame. */
	static void key(int code) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		delivered();
		// The press is held in keyState, which the release does not clear, so the stepped frame
		// still sees it.
		frames(1);
	}

	/** Waits until the emulator has handed the keys sent so far to the canvas. */
	static void delivered() throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		final CountDownLatch delivered = new CountDownLatch(1);
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				delivered.countDown();
			}
		});
		// Gives up after 5 s without failing.
		delivered.await(5, TimeUnit.SECONDS);
	}

	/** Holds a key down, as for steering. */
	static void press(int code) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		delivered();
	}

	static void release(int code) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		delivered();
	}

	/** From the main menu: single race on the given track, the fly-through ended by a key. */
	static RaceScreen singleRace(int level) throws InterruptedException {
		// Fire opens the track choice.
		key(FIRE);
		for (int i = 0; i < level; i++) {
			key(DOWN);
		}
		// Fire chooses the track and the race opens in its fly-through.
		key(FIRE);
		// Any key ends the fly-through.
		key(FIRE);
		return RaceScreen.instance;
	}

	/** Ends a race under way the way the game does, back to the menu. */
	static void endRace() {
		if (RaceScreen.instance != null) {
			RaceScreen.gameMode = 0;
			RaceScreen.instance.endRace(false);
			frames(2);
		}
	}

	/** Puts a car at a pixel position, as if it had been there the frame before too. */
	static void place(Tank car, int x, int y) {
		car.x = x;
		car.y = y;
		// Fixed positions carry 10 fraction bits: 60 px is 61440.
		car.xFixed = car.prevX = x << 10;
		car.yFixed = car.prevY = y << 10;
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			GameMath.canvas.frame();
		}
	}

	/** Steps frames until the condition holds; false if it did not within max frames. */
	static boolean until(Condition condition, int max) {
		for (int i = 0; i < max; i++) {
			if (condition.holds()) {
				return true;
			}
			GameMath.canvas.frame();
		}
		// Checks once more after the last frame.
		return condition.holds();
	}
}

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host, as a phone would, then stops the game's own
 * frame loop so that each test steps frames itself, and sends keys through the emulator's display.
 */
public abstract class GameHost {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, STAR = '*', HASH = '#';

	interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (GameMath.canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "GameMidlet" });
			for (int i = 0; i < 200 && (GameMath.canvas == null || GameMath.canvas.session == null); i++) {
				Thread.sleep(50);
			}
			GameMath.running = false;
			Thread.sleep(200);
		}
	}

	/** Presses and releases a key, and waits until the emulator has handed both to the canvas. */
	static void key(int code) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		final CountDownLatch delivered = new CountDownLatch(1);
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				delivered.countDown();
			}
		});
		delivered.await(5, TimeUnit.SECONDS);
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
		return condition.holds();
	}
}

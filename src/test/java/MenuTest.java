/*
 * Checks the start state, menu moves, the sound switch, exit, the string formatter and the
 * resource pack reader against one running MIDlet. The letter prefixes with NAME_ASCENDING order
 * the tests: a_ sees the untouched start, b_ and c_ move and toggle, the unprefixed ones sort
 * between c_ and z_, and z_ ends the MIDlet, so it must run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the main menu, the sound switch and exit; the strings and the resource packs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHost {

	@Test
	public void a_startShowsTheMainMenuWithItsMusic() {
		assertSame(GameMath.canvas, Display.getDisplay(GameMidlet.instance).getCurrent());
		assertEquals(0, Session.menu.state);
		assertEquals(4, Session.menuCount);
		assertEquals("Loading...", GameMidlet.getString(21));
		assertEquals(176, GameMath.screenWidth);
		assertSame(Sprite.midiPlayers[0], Sprite.currentPlayer);
	}

	@Test
	public void b_keysMoveThroughTheMenuAndWrap() throws Exception {
		// Up from item 0 wraps: (0 + 4 - 1) % 4 = 3; down gives (3 + 1) % 4 = 0.
		key(UP);
		assertEquals(3, Session.pending);
		key(DOWN);
		assertEquals(0, Session.pending);
		// '1' maps to bit 1, which is neither up, down nor a choose key, so nothing changes.
		key('1');
		assertEquals(0, Session.menu.state);
	}

	@Test
	public void c_soundSwitchReachesPlayMidi() throws Exception {
		key(DOWN);
		key(DOWN);
		// Item 2 is the sound switch (string 2 while on, 3 while off); both toggle soundOn and
		// stop or resume the music.
		key(FIRE);
		assertFalse(GameMath.soundOn);
		assertFalse(GameMath.soundEnabled[0]);
		assertNull(Sprite.currentPlayer);
		// With sound off, playMidi records the index but starts no player.
		Sprite.playMidi(2, true);
		assertEquals(2, Sprite.currentIndex);
		assertNull(Sprite.currentPlayer);
		// Pending is still 2, so fire turns sound back on, and resumeMidi brings back the last
		// index asked for, 2.
		key(FIRE);
		assertSame(Sprite.midiPlayers[2], Sprite.currentPlayer);
	}

	@Test
	public void formatStringFillsEachPlaceholderInTurn() {
		assertEquals("Lap 2: 0:05:00", GameMidlet.formatString(78, new String[] { "2", "0:05:00" }));
		// Spare arguments are ignored, a string with no placeholder comes back whole, and an index
		// past the table gives "".
		assertEquals("Time: 1", GameMidlet.formatString(79, new String[] { "1", "2" }));
		assertEquals("Paused", GameMidlet.formatString(19, new String[] { "x" }));
		assertEquals("", GameMidlet.getString(500));
	}

	@Test
	public void packReaderFindsEntriesAndRefusesMissingOnes() throws Exception {
		// A name starting with '/' loads the whole pack into the shared buffer; later plain names
		// look up entries in it.
		GameMath.loadResource("/3");
		DataInputStream track = new DataInputStream(new ByteArrayInputStream(GameMath.loadResource("1")));
		assertEquals(12, track.readInt());
		assertEquals(8, track.readInt());
		try {
			// A name not in the pack throws, since the reader runs out of entries.
			GameMath.loadResource("2");
			fail();
		} catch (Exception expected) {
		}
		GameMath.releaseBuffer();
	}

	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		// Item 3 has string index 4, which clears running.
		while (Session.pending != 3) {
			key(DOWN);
		}
		key(FIRE);
		assertFalse(GameMath.running);
		// Let the game's own loop see it: its thread ends.
		GameMath.class.wait(500);
		// wait gives up the class lock held by GameHost's rule for up to 500 ms, so the loop's
		// blocked frame finishes, it sees running false and returns; no thread may still show
		// runLoop.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			assertFalse(Arrays.toString(stack).contains("GameMath.runLoop"));
		}
	}
}

/*
 * Drives the game through the emulator's keys to check the in-race menu, a whole three-round
 * championship and the phone pausing and resuming the MIDlet. Each test begins at the main menu,
 * and the @After hook ends any race still running so the next test starts there too. GameHost's
 * rule holds the frame lock, so the tests step every frame themselves and frame counts are exact.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-race menu, the championship, and the phone pausing and resuming the MIDlet. */
public class ChampionshipTest extends GameHost {

	@After
	public void backToMenu() {
		// The next test's key presses assume the main menu, so a race left running here would
		// throw them off.
		endRace();
	}

	@Test
	public void inRaceMenuContinuesAndQuits() throws Exception {
		RaceScreen race = singleRace(0);
		frames(80);
		// The soft key opens the in-race menu, state 11 in a single race; while it shows, the
		// player's race time must not move.
		key(SOFT);
		assertTrue(race.showingMenu);
		assertTrue(Session.paused);
		assertEquals(11, Session.menu.state);
		long raceTime = race.playerCarRef.raceTime;
		frames(10);
		assertEquals(raceTime, race.playerCarRef.raceTime);
		// Fire chooses item 0, whose string index is 5 + 0, and Session.choose then only calls
		// resetInput, so the race simply goes on.
		key(FIRE);
		assertFalse(race.showingMenu);
		assertFalse(Session.paused);
		frames(2);
		assertTrue(race.playerCarRef.raceTime > raceTime);
		// Reopening the menu resets pending to 0, so two downs reach item 2, string index 7, which
		// sets gameMode 0 and ends the race back to the main menu.
		key(SOFT);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		frames(2);
		assertNull(RaceScreen.instance);
		assertEquals(0, Session.menu.state);
	}

	@Test
	public void inRaceMenuRestartsASingleRace() throws Exception {
		RaceScreen race = singleRace(1);
		frames(100);
		key(SOFT);
		key(DOWN);
		// Item 1 is string index 6, which sets gamePhase 2; a frame later the same RaceScreen is
		// back in its fly-through with the player at the start and zero time.
		key(FIRE);
		frames(1);
		assertSame(race, RaceScreen.instance);
		assertEquals(3, race.gamePhase);
		assertEquals(race.startX[0], race.playerCarRef.x);
		assertEquals(0, race.playerCarRef.raceTime);
	}

	@Test
	public void aChampionshipOfThreeRacesEndsInTheFinalStandings() throws Exception {
		key(DOWN);
		// Main menu item 1 starts a championship: gameMode 1, round 0, time and points cleared,
		// then level 0.
		key(FIRE);
		int[] summed = new int[4];
		for (int round = 0; round < 3; round++) {
			RaceScreen race = RaceScreen.instance;
			assertEquals(1, RaceScreen.gameMode);
			assertEquals(round, GameMath.levelIndex);
			key(FIRE);
			frames(100);
			key(SOFT);
			// In a championship the in-race menu is state 19, with two items: continue (5) and
			// quit (7).
			assertEquals(19, Session.menu.state);
			key(FIRE);
			// Destroying the player ends the round quickly; the player then scores nothing.
			race.playerCarRef.takeDamage(100);
			assertTrue(until(() -> RaceScreen.messageTicks < 0 && race.gamePhase == 1, 50));
			key(FIRE);
			frames(6);
			assertEquals(12, Session.menu.state);
			assertTrue(String.join("\n", Session.resultTexts[12]).contains("Points"));
			for (int i = 0; i < 4; i++) {
				// roundTimes holds each car's points of this round.
				summed[i] += Session.roundTimes[i];
			}
			key(FIRE);
			frames(2);
			assertNull(RaceScreen.instance);
			// Fire on the results ends the race, and the new Session shows the standings (17)
			// because gameMode is still 1.
			assertEquals(17, Session.menu.state);
			assertTrue(Session.resultTexts[17][0].contains("(" + (round + 1) + "/3)"));
			assertEquals(round, Session.roundIndex);
			// Fire on the standings starts the next level with ++roundIndex; after round 2 it
			// clears the round and mode and returns to the main menu.
			key(FIRE);
		}
		assertArrayEquals(summed, Session.totalPoints);
		// The destroyed player scores nothing; the other three take 10, 6 and 3 each round.
		assertEquals(0, summed[0]);
		assertEquals(3 * 19, summed[1] + summed[2] + summed[3]);
		assertNull(RaceScreen.instance);
		assertEquals(0, Session.menu.state);
		assertEquals(0, RaceScreen.gameMode);
		key(DOWN);
		key(FIRE);
		assertArrayEquals(new int[4], Session.totalPoints);
		assertEquals(0, Session.roundIndex);
	}

	@Test
	public void standingsOrderEqualPointsLaterRacerFirstAndMarkThePlayer() throws Exception {
		RaceScreen race = singleRace(0);
		// Setting the mode by hand lets buildResultText write standings without playing a
		// championship.
		RaceScreen.gameMode = 1;
		Session.totalPoints = new int[] { 5, 5, 9, 0 };
		race.buildResultText(false, 17);
		String[] lines = Session.resultTexts[17];
		// Standings lines start at index 3; of the two cars on 5, index 1 is listed above the
		// player at index 0, and the player's line carries the '~' that Session.render draws in
		// gold.
		assertEquals("1. Blue: 9", lines[3]);
		assertEquals("2. Green: 5", lines[4]);
		assertEquals("~3. You: 5", lines[5]);
		assertFalse(RaceScreen.playerWon);
		Session.totalPoints = new int[] { 9, 5, 5, 8 };
		race.buildResultText(false, 17);
		assertEquals("~1. You: 9", Session.resultTexts[17][3]);
		assertTrue(RaceScreen.playerWon);
	}

	@Test
	public void pausingTheMidletBringsTheRaceBackPausedAndTheMusicBack() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNull(Sprite.currentPlayer);
		MIDletBridge.getMIDletAccess().startApp();
		frames(19);
		assertNull(Sprite.currentPlayer);
		frames(1);
		assertNotNull(Sprite.currentPlayer);

		RaceScreen race = singleRace(0);
		frames(80);
		MIDletBridge.getMIDletAccess().pauseApp();
		// Pausing in a race sets resumeNeeded; the next frame turns it into paused because a race
		// is on.
		assertTrue(GameMath.resumeNeeded);
		assertNull(Sprite.currentPlayer);
		MIDletBridge.getMIDletAccess().startApp();
		frames(1);
		assertTrue(GameMath.paused);
		long raceTime = race.playerCarRef.raceTime;
		frames(30);
		assertEquals(raceTime, race.playerCarRef.raceTime);
		assertNull(Sprite.currentPlayer);
		// Hash unpauses, and the music returns as player 1, the track startRace picks for level 0
		// (1 + 0 % 6).
		key(HASH);
		assertSame(Sprite.midiPlayers[1], Sprite.currentPlayer);
	}
}

/*
 * Plays single races from the main menu and checks the rules under them: steering and boost, laps
 * and waypoints, results, pause, the HUD key, wall pushes, ranking, reversed levels, barrels, and
 * the fixed-point and text helpers. start enters a race and keeps the player's car; racing waits
 * out the countdown and freezes the other three cars so only the player moves; results walks the
 * results screen back to the main menu and returns its text. place sets a car's previous position
 * too, so a placed car has no implied motion.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** A single race from the main menu to its results, and the rules the race rests on. */
public class RaceTest extends GameHost {
	RaceScreen race;
	Tank player;

	void start(int level) throws Exception {
		race = singleRace(level);
		player = race.playerCarRef;
	}

	/** Past the countdown, with the other cars held where they stand. */
	void racing() {
		// The countdown ends within 100 frames; until returns early when it does.
		until(() -> !race.countdownActive, 100);
		for (int i = 1; i < race.cars.length; i++) {
			race.cars[i].stun(1000000);
		}
	}

	String results() throws Exception {
		// A race that has ended reaches phase 1, and its message must run out before fire leads
		// on.
		assertTrue(until(() -> race.gamePhase == 1, 10));
		assertTrue(until(() -> RaceScreen.messageTicks < 0, 50));
		key(FIRE);
		frames(6);
		assertEquals(12, Session.menu.state);
		// The results show over the race, as state 12 with the race's menu flag set.
		assertTrue(race.showingMenu);
		String text = String.join("\n", Session.resultTexts[12]);
		// In a single race, fire on the results ends the race straight to the main menu.
		key(FIRE);
		frames(2);
		assertNull(RaceScreen.instance);
		assertEquals(0, Session.menu.state);
		return text;
	}

	@After
	public void backToMenu() {
		endRace();
	}

	@Test
	public void raceFromTheMenuRunsFlyThroughThenCountdown() throws Exception {
		key(FIRE);
		// Two fires only: track choice, then track 0 (string 8 gives startRace(0) and music 1 + 0
		// % 6 = 1), so the fly-through, phase 3, keeps running.
		key(FIRE);
		race = RaceScreen.instance;
		assertEquals(3, race.gamePhase);
		assertEquals(1, Sprite.currentIndex);
		int startX = race.playerCarRef.x;
		frames(30);
		assertEquals(3, race.gamePhase);
		// Any key, here '0' with bit 1, ends the fly-through and starts the countdown, phase 0.
		key('0');
		assertEquals(0, race.gamePhase);
		assertTrue(race.countdownActive);
		frames(60);
		// During the countdown the player stays on the start.
		assertEquals(startX, race.playerCarRef.x);
		assertTrue(until(() -> !race.countdownActive, 30));
		frames(10);
		assertTrue(race.playerCarRef.x > startX);
		assertTrue(race.playerCarRef.raceTime > 0);
	}

	@Test
	public void steeringAndBoostMoveThePlayer() throws Exception {
		start(0);
		racing();
		int heading = player.heading;
		press(LEFT);
		frames(5);
		release(LEFT);
		// Each held frame adds one turnStep; five right turns undo five left ones.
		assertEquals(heading + 5 * player.turnStep, player.heading);
		press(RIGHT);
		frames(5);
		release(RIGHT);
		assertEquals(heading, player.heading);
		player.setHeading(0);
		// Heading 0 moves along +x; (60, 96) leaves room to reach top speed without hitting
		// anything.
		place(player, 60, 96);
		frames(20);
		assertEquals(player.maxSpeed, player.speed);
		press(FIRE);
		frames(1);
		release(FIRE);
		// One boost press spends one ammo, leaving 9.
		assertEquals(9, player.ammo);
		frames(10);
		// The boost lifts speed above the cap, then boostSpeed falls back to 0 within 50 frames.
		assertTrue(player.speed > player.maxSpeed);
		frames(50);
		assertEquals(0, player.boostSpeed);
	}

	@Test
	public void anAiCarCompletesALapOnItsOwn() throws Exception {
		start(1);
		// 800 frames are 40 s of game time at 50 ms a frame.
		assertTrue(until(() -> race.cars[1].lapsDone == 1, 800));
		assertTrue(race.cars[1].lapTimes[0] > 0);
		assertFalse(race.cars[1].dead);
	}

	@Test
	public void aLapCountsOnlyAfterEveryWaypoint() throws Exception {
		start(0);
		racing();
		player.setHeading(0);
		place(player, 232, 96);
		frames(4);
		// Crossing x = 240 from 232 without the waypoints counts no lap.
		assertTrue(player.x > 240);
		assertEquals(0, player.lapsDone);
		// One frame on each remaining checkpoint of route 0 is enough to pass it.
		for (int i = player.waypointIndex; i < race.checkpointCount; i++) {
			place(player, race.checkpointsX[0][i], race.checkpointsY[0][i]);
			frames(1);
		}
		assertTrue(player.atCheckpoint);
		player.setHeading(0);
		place(player, 232, 96);
		frames(4);
		assertEquals(1, player.lapsDone);
		assertTrue(RaceScreen.messageTicks > 30);
		// A counted lap shows its own time as the status message.
		assertEquals(GameMath.formatTime(player.lapTimes[0]), RaceScreen.statusMessage);
	}

	@Test
	public void resultsOfAFinishedPlayer() throws Exception {
		start(0);
		racing();
		// One lap short of the total with the checkpoint passed, the next crossing finishes the
		// race.
		player.lapsDone = race.lapCount - 1;
		player.atCheckpoint = true;
		player.setHeading(0);
		place(player, 232, 96);
		frames(4);
		assertTrue(player.finished2);
		String text = results();
		assertTrue(text, text.startsWith("Place: 1st\nTime: "));
		assertTrue(text, text.contains("Lap 3: "));
		assertFalse(text, text.contains("destroyed"));
	}

	@Test
	public void resultsOfADestroyedPlayer() throws Exception {
		start(0);
		racing();
		player.takeDamage(100);
		assertTrue(player.dead);
		String text = results();
		// A destroyed player is placed last and the text has no time or lap lines.
		assertEquals("Your car was destroyed.\nPlace: 4th", text);
	}

	@Test
	public void pauseStopsTheRaceClock() throws Exception {
		start(2);
		racing();
		key(HASH);
		assertTrue(GameMath.paused);
		// Pausing stops the music (index -1), and gameTime stands still because frame adds only
		// while not paused; unpausing restores track 3, that is 1 + 2 for level 2.
		assertEquals(-1, Sprite.currentIndex);
		long raceTime = player.raceTime, time = GameMath.gameTime;
		frames(20);
		assertEquals(raceTime, player.raceTime);
		assertEquals(time, GameMath.gameTime);
		key(HASH);
		assertFalse(GameMath.paused);
		assertEquals(3, Sprite.currentIndex);
		assertTrue(player.raceTime > raceTime);
	}

	@Test
	public void hudKeySwitchesTheHud() throws Exception {
		start(0);
		key(STAR);
		// The HUD starts shown; each star toggles it.
		assertFalse(RaceScreen.showHud);
		key(STAR);
		assertTrue(RaceScreen.showHud);
	}

	@Test
	public void eachWallCellPushesTheCarItsWay() throws Exception {
		start(0);
		racing();
		// Cell code: left wall 1 pushes right, top 2 down, right 3 left, bottom 4 up, corner 11 down-right.
		int[][] cases = { { 20, 200, 1, 0 }, { 200, 20, 0, 1 }, { 460, 200, -1, 0 }, { 200, 410, 0, -1 }, { 20, 20, 1, 1 } };
		// Each case is {x, y, sign of the push on x, sign on y}; speed 0 leaves the push as the
		// only motion, and each wall hit costs hit points.
		for (int[] c : cases) {
			player.speed = 0;
			place(player, c[0], c[1]);
			int hitPoints = player.hitPoints;
			frames(1);
			// The push is across the wall; along it the car may slide.
			assertTrue(Arrays.toString(c), c[2] == 0 || c[2] == Integer.signum(player.x - c[0]));
			assertTrue(Arrays.toString(c), c[3] == 0 || c[3] == Integer.signum(player.y - c[1]));
			assertTrue(player.hitPoints < hitPoints);
		}
		// Cells are 48 px, as the island's 144..192 shows, so the corner push carries the car out
		// of the corner cell.
		assertTrue(player.x > 48 && player.y > 48);
	}

	@Test
	public void tileHitGivesEdgePointsAndCodes() throws Exception {
		start(0);
		// The island's top-left cell (8) spans 144..192: crossing its left edge pushes left, its top up.
		assertEquals(2, race.tileHit(0, 0, 150 << 10, 160 << 10, 0, 140 << 10, 160 << 10));
		assertArrayEquals(new int[] { 144, 160 }, RaceScreen.hitEdgeA);
		assertEquals(1, race.tileHit(0, 0, 160 << 10, 150 << 10, 0, 160 << 10, 140 << 10));
		assertNull(RaceScreen.hitEdgeA);
		assertArrayEquals(new int[] { 160, 144 }, RaceScreen.hitEdgeB);
		int[] expected = { 0, 5, 6, 2, 1, 0, 0, 0, 0, -1, -2, -3, -4, 0 };
		for (int code = 0; code < expected.length; code++) {
			// (260, 260) lies in cell (5, 5) since 260 / 48 = 5; start and end are the same point,
			// and codes 5 to 8 are not checked.
			race.trackMap[5][5] = (byte) code;
			if (code < 5 || code > 8) {
				assertEquals(expected[code], race.tileHit(0, 0, 260 << 10, 260 << 10, 0, 260 << 10, 260 << 10));
			}
		}
	}

	@Test
	public void carRankOrdersByWaypointsThenDistance() throws Exception {
		start(0);
		Tank[] cars = race.cars;
		for (int i = 0; i < 4; i++) {
			cars[i].waypointHits = 5;
			cars[i].targetDist = 100 * i;
		}
		cars[3].waypointHits = 6;
		// Car 3 has passed more waypoints, so it leads; among equal waypoints the smaller distance
		// ranks higher: car 0 (0) second, car 2 (200) last.
		assertEquals(0, race.carRank(3));
		assertEquals(1, race.carRank(0));
		assertEquals(3, race.carRank(2));
		cars[2].finished2 = true;
		cars[2].tier = 0;
		// A finished car with tier 0 ranks first, pushing car 0 down to third.
		assertEquals(0, race.carRank(2));
		assertEquals(2, race.carRank(0));
	}

	@Test
	public void aReverseLevelRunsTheCheckpointsBackwards() throws Exception {
		start(0);
		short[] forward = race.checkpointsX[0].clone();
		int arrowFrame = arrowFrameAtTopLeft();
		endRace();
		start(2);
		// Level 2 reads the same level file as level 0 but in mode 1, which reverses the
		// checkpoints; the player's first target is the reversed first one, in fixed point.
		short[] reverse = race.checkpointsX[0];
		for (int i = 0; i < forward.length; i++) {
			assertEquals(forward[i], reverse[forward.length - 1 - i]);
		}
		assertEquals(reverse[0] << 10, player.targetX);
		assertEquals(0, arrowFrame);
		// The arrow in the top-left shows frame 0 forward and frame 1 reversed.
		assertEquals(1, arrowFrameAtTopLeft());
	}

	@Test
	public void aBarrelOutOfHitsExplodesOnce() throws Exception {
		start(0);
		racing();
		Sprite2 barrel = null;
		for (int i = 0; i < race.objectList.count; i++) {
			if (race.objectList.get(i).kind == 1333) {
				barrel = race.objectList.get(i);
			}
		}
		barrel.hitsLeft = 0;
		int puffs = Tank.spawnCount;
		barrel.think();
		// Its own burst of 10 and no default burst of 2 after it.
		assertEquals(puffs + 10, Tank.spawnCount);
	}

	@Test
	public void fixedPointMathsAndTextRules() {
		// A target straight up the screen gives heading 90, which moves by (cos, -sin) = (0, -1).
		int heading = 360 - GameMath.angleTo(0, 0, 0, -5000);
		// angleTo picks 270, where sin is -1024 and the cross product dy * cos is 0; 360 - 270 =
		// 90.
		assertEquals(90, heading);
		assertEquals(0, GameMath.fixedCos(heading));
		assertEquals(-1024, -GameMath.fixedSin(heading));
		assertEquals(45, GameMath.angleTo(0, 0, 3000, 3000));
		// -370 % 360 is -10, and adding 360 gives 350.
		assertEquals(350, GameMath.normalizeAngle(-370));
		// 3072 * 512 >> 10 = 1536, that is 3.0 * 0.5; 20 / 40 gives 0.5 = 512, and 12 / 10 is
		// capped at 1.0.
		assertEquals(1536, GameMath.fixedMul(1024 * 3, 512));
		assertEquals(512, GameMath.fixedDiv(20 << 10, 40 << 10));
		assertEquals(1024, GameMath.fixedMin(12 << 10, 10 << 10));
		// For the two diagonals d = -200, t = -100; after the sign flip t / d = 1/2, so the point
		// is (5, 5).
		assertArrayEquals(new int[] { 5, 5 }, GameMath.lineIntersect(0, 0, 10, 10, 0, 10, 10, 0));
		// Here d = 80 and t = 100 > d, so the crossing lies past the first segment's end; parallel
		// segments give d = 0.
		assertNull(GameMath.lineIntersect(0, 0, 4, 4, 0, 10, 10, 0));
		assertNull(GameMath.lineIntersect(0, 0, 10, 0, 0, 5, 10, 5));
		// Each channel 0x08 moves by the step 2 to 0x0a.
		assertEquals(0x0a0a0a, GameMath.approach(0xffffff, 0x080808, 2));
		assertEquals("1:23:45", GameMath.formatTime(83456));
		// 5070 ms is 0 min, 5 s and 7 hundredths, each part after the minutes padded to two
		// digits.
		assertEquals("0:05:07", GameMath.formatTime(5070));
		// The blank line between two '\n' is kept, but the final '\n' adds none because nothing
		// follows it.
		assertArrayEquals(new String[] { "a b", "", "c" }, GameMath.wrapText("a b\n\nc\n", 100, 40));
		// At the sixth character the line reaches 5 columns, so it breaks at the space before,
		// giving "aaa", and the next line starts after it.
		assertArrayEquals(new String[] { "aaa", "bbb" }, GameMath.wrapText("aaa bbb", 100, 5));
	}

	int arrowFrameAtTopLeft() {
		for (int i = 0; i < race.objectList.count; i++) {
			Sprite2 s = race.objectList.get(i);
			// The first sprite using the race's arrow frames within 100 px of the top-left; -1 if
			// there is none.
			if (s.frames == race.arrowFrames && s.x < 100 && s.y < 100) {
				return s.frameIndex;
			}
		}
		return -1;
	}
}

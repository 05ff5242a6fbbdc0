/*
 * Runs one race: it reads the level into a tile map, cars, pickups and decorations, advances the
 * simulation once per frame in update, and draws the world and HUD in render. The constructor
 * loads every sprite and then calls reset, which goes through loadTrack and placeCars and starts
 * in gamePhase 3. Phase 3 is the attract phase, where the camera walks the checkpoint path until a
 * key press switches to phase 0. Phase 1 follows once the player finishes or dies, and phase 2
 * makes the next update call reset. Much state is shared through statics, including instance,
 * messageTicks, gameMode and the hit-edge and cell fields written by tileHit; car positions are
 * pixels, and xFixed/yFixed hold the same values shifted left by 10.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceScreen extends Actor {
	/**
	 * Like enabledFlags and angleTable, this holds three rows of 19 entries. 19 is the number of
	 * tile sprites loaded in loadSprites, and flashLimits, which is indexed by theme id, also has
	 * three entries.
	 */
	public static final int[][] speedTable = { { 0, 1, 1, 1, 1, 2, 5, 5, 5, 3, 9, 9, 9, 4, 0, 5, 6, 16, 15 }, { 0, 1, 1, 1, 1, 2, 5, 5, 5, 3, 9, 9, 9, 4, 6, 5, 15, 15, 15 }, { 0, 1, 1, 1, 1, 2, 5, 5, 5, 3, 9, 9, 9, 4, 0, 5, 6, 16, 15 } };

	public static final boolean[][] enabledFlags = { { true, true, false, false, false, true, false, false, false, true, false, false, false, true, false, true, true, false, false }, { true, true, false, false, false, true, false, false, false, true, false, false, false, true, true, true, false, false, false }, { true, true, false, false, false, true, false, false, false, true, false, false, false, true, false, true, true, false, false } };

	public static final int[][] angleTable = { { 0, 0, 270, 8192, 90, 0, 270, 180, 8192, 0, 8192, 180, 16384, 0, 0, 0, 0, 270, 0 }, { 0, 0, 270, 8192, 90, 0, 270, 180, 8192, 0, 8192, 180, 16384, 0, 0, 0, 0, 270, 8192 }, { 0, 0, 270, 8192, 90, 0, 270, 180, 8192, 0, 8192, 180, 16384, 0, 0, 0, 0, 270, 0 } };

	/**
	 * updateTrail indexes this by the current level's theme id and clears the trail once the low 8
	 * bits of trailAlpha exceed the entry.
	 */
	public static final int[] flashLimits = { 115, 80, 115 };

	/**
	 * Pixel positions unpacked in loadTrack from type-16 events. render draws them after cars and
	 * particles, shifted by the camera, so they cover both.
	 */
	public int[] treetopXs;

	public int[] treetopYs;

	/**
	 * Set to 5 whenever the countdown second changes and decremented on every render. The image
	 * for that second is drawn only after this goes negative.
	 */
	public int countdownTicks;

	/**
	 * Decremented on every update and set to -1 by reset. While it is positive, render shows the
	 * lap icon and statusMessage. The end-of-race overlay and the key that arms messageCooldown
	 * both wait until it is negative.
	 */
	public static int messageTicks;

	public static String statusMessage;

	public Sprite2 playerCar;

	/**
	 * Fixed pool of 100 smoke sprites, created dead in loadTrack. render calls update on every
	 * slot each frame, dead or alive, and paints only the live ones.
	 */
	public Sprite2[] particles = new Sprite2[100];

	/**
	 * Painted from the last index to the first in render, and each entry gets think called once
	 * per unpaused update.
	 */
	public ObjectList objectList = new ObjectList();

	/**
	 * When non-null, loadTrack paints the whole map onto it through screenGraphics, and drawTiles
	 * then blits it in one call instead of drawing each tile.
	 */
	public static Image trackImage;

	public static Graphics screenGraphics;

	public static boolean playerWon;

	public Sprite2[] staticObjects;

	public static RaceScreen instance;

	public int lapCount;

	public int frameCounter;

	public int selectedIndex = -1;

	public long timeSlice = 1L;

	/**
	 * Reference time for the start countdown. reset sets it, the attract phase refreshes it on
	 * every update so the countdown cannot advance, and render moves it forward once the countdown
	 * ends.
	 */
	public long lastStartTime;

	/**
	 * Offset added to world pixel positions when drawing. update clamps it between viewWidth -
	 * worldWidth and 0, which keeps the view inside the world when the world is at least as wide
	 * as the view.
	 */
	public int cameraX;

	public int cameraY;

	/**
	 * Map width in cells times 48 pixels, set in reset after the map is loaded.
	 */
	public int worldWidth;

	public int worldHeight;

	public int viewWidth;

	public int viewHeight;

	/**
	 * Extra pixel shift added to the tile draw position in drawTiles only.
	 */
	public int tileOffsetX;

	public int tileOffsetY;

	/**
	 * 3 is the attract phase before play, 0 is while the player is still racing, 1 is after the
	 * player finished or died, and 2 makes the next update call reset. render skips the world
	 * entirely in phase 2.
	 */
	public int gamePhase;

	public int lastSecond;

	/**
	 * When 1, the result text lists sorted points tables, a second result page (state 17) is
	 * built, and key bit 0x40 opens menu 19 instead of 11.
	 */
	public static int gameMode;

	public Tank playerCarRef;

	/**
	 * Sized from carCounts for the level in the constructor and filled in loadTrack. Index 0 is
	 * always the player car.
	 */
	public Tank[] cars;

	public Sprite[] tiles;

	/**
	 * One row of 20 frames per car, built in loadSprites and handed to each Tank in loadTrack.
	 */
	public Sprite[][] trackTiles;

	public Sprite[] sparkFrames;

	public Sprite[] oilSprite;

	public Sprite[] explosionFrames;

	public Sprite[] jumpFrames;

	public Sprite[] puffFrames;

	public Sprite[] boostFrames;

	public Sprite[] flameFrames;

	public Sprite[] smokeFrames;

	public Sprite[] numberFrames;

	public Sprite[] countdownFrames;

	public Sprite[] flagFrames;

	public Sprite[] arrowFrames;

	public Sprite[] nitroFrames;

	public Sprite speedometerImage;

	public Sprite healthImage;

	public Sprite lapIcon;

	public Sprite treetopImage;

	public Sprite currentLapIcon;

	public Sprite raceFinishedImage;

	public Sprite carDestroyedImage;

	public Vector pendingEvents;

	/**
	 * Toggled by key bit 0x80 in update. render skips drawHud while it is false.
	 */
	public static boolean showHud = true;

	public boolean titleShown;

	/**
	 * True from reset until render sees that 4000 ms have passed since lastStartTime. While it is
	 * set, the bottom hudBar is hidden.
	 */
	public boolean countdownActive;

	/**
	 * The won flag saved by the first endRace call and passed back in on the next update.
	 */
	public boolean exitAfterRace;

	/**
	 * Set by the first endRace call. From then on render draws nothing, and the next update calls
	 * endRace again, which tears the screen down.
	 */
	public boolean gameOver;

	/**
	 * Up to four start positions from type-5 events, each moved 8 pixels right and down. placeCars
	 * reads entry i for car i.
	 */
	public short[] startX;

	public short[] startY;

	/**
	 * A single row (index 0) of checkpoint pixel positions from type-7 events, in file order,
	 * reversed by loadTrack on mode-1 levels.
	 */
	public short[][] checkpointsX;

	public short[][] checkpointsY;

	public int checkpointCount;

	public int startAngle;

	/**
	 * Indexed [x][y] in 48-pixel cells. A byte value picks a tile sprite, and values at or above
	 * tiles.length are not drawn. The same values drive tileHit and isBlocked.
	 */
	public byte[][] trackMap;

	public short[] spawnX;

	public short[] spawnY;

	public Font hudFont;

	/**
	 * While true, render paints only a black screen with Session.menu, and update only advances
	 * the menu.
	 */
	public boolean showingMenu;

	/**
	 * Colour used for the trail lines. updateTrail moves it with GameMath.approach toward
	 * 16777215.
	 */
	public int trailAlpha;

	public int trailLength;

	/**
	 * With trailStartY, trailEndX and trailEndY, this forms two parallel polylines of up to 40
	 * points each. addTrailPoint fills them and drawTrail joins neighbouring points.
	 */
	public int[] trailStartX;

	public int[] trailStartY;

	public int[] trailEndX;

	public int[] trailEndY;

	/**
	 * While set, each update calls updateTrail, which fades the trail until resetTrail clears this
	 * flag.
	 */
	public boolean flashing;

	/**
	 * Results of the last tileHit for corner cells: hitEdgeA is where the movement segment crosses
	 * the cell's left or right edge, and hitEdgeB where it crosses the top or bottom edge. Each is
	 * null when there is no crossing, and both are null for other cell types.
	 */
	public static int[] hitEdgeA;

	public static int[] hitEdgeB;

	/**
	 * Pixel bounds of the cell that tileHit examined most recently, with a 48-pixel side.
	 */
	public static int cellLeft;

	public static int cellTop;

	public static int cellRight;

	public static int cellBottom;

	/**
	 * Makes the first update after placeCars set the look-ahead offset at once instead of easing
	 * toward it.
	 */
	public boolean firstFrame;

	/**
	 * Look-ahead offset from the player car to the camera focus. update moves it toward the target
	 * 4 pixels per axis per update.
	 */
	public int cameraOffsetX;

	public int cameraOffsetY;

	/**
	 * Camera focus point during the attract phase. It starts at the last checkpoint and moves 8
	 * pixels per update toward the current checkpoint.
	 */
	public int aiTargetX;

	public int aiWaypointIndex;

	public int aiTargetY;

	/**
	 * -1 when idle. A key press after the race ends sets it to 6, and update opens menu 12 when it
	 * counts down to 0, six updates later. It then keeps falling below zero.
	 */
	public static int messageCooldown = -1;

	/**
	 * Two slots filled by type-6 events. bonusCount is how many slots are used.
	 */
	public static int[] bonusXs;

	public static int[] bonusYs;

	public static int bonusCount;

	public RaceScreen() {
		this.viewWidth = GameMath.screenWidth;
		this.viewHeight = GameMath.screenHeight;
		this.lastSecond = -1;
		this.pendingEvents = new Vector();
		this.titleShown = true;
		this.trailStartX = new int[40];
		this.trailStartY = new int[40];
		this.trailEndX = new int[40];
		this.trailEndY = new int[40];
		// instance must be set before loadSprites, which writes through it, and cars must be sized
		// before loadSprites builds one trackTiles row per car. Any exception is only printed, so
		// a failed load leaves the remaining fields unset.
		try {
			this.hudFont = MainCanvas.textFont;
			instance = this;
			this.lapCount = GameMath.lapCounts[GameMath.levelIndex];
			GameMath.releaseBuffer();
			GameMath.loadResource("/2");
			this.cars = new Tank[GameMath.carCounts[GameMath.levelIndex]];
			loadSprites();
			GameMath.releaseBuffer();
			// reset reads the level, creates the Tank objects and places them.
			reset();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds every frame array the race uses. Some arrays are assigned through instance, which the
	 * constructor has already set to this object. Sprite sheets are cut into frames with the
	 * six-argument Sprite constructor, using the source sheet, x, y, width and height.
	 */
	public void loadSprites() throws Exception {
		this.arrowFrames = new Sprite[4];
		instance.tiles = new Sprite[19];

		for (int i = 0; i < instance.tiles.length; ++i) {
			int theme = GameMath.themeIds[GameMath.levelIndex];
			// On theme 2 levels, tiles 1 and 15 to 19 (indices 0 and 14 to 18) come from theme 0's
			// set.
			if (theme == 2 && (i == 0 || i >= 14 && i <= 18)) {
				theme = 0;
			}

			instance.tiles[i] = new Sprite(theme + "tiles__" + (i + 1) + ".png");
			instance.tiles[i].spare = 444;
		}

		instance.trackTiles = new Sprite[instance.cars.length][];

		for (int i = 0; i < instance.cars.length; ++i) {
			instance.trackTiles[i] = new Sprite[20];
			// Car 0 uses firstTrackPrefix, and the other cars use their own entry in
			// trackPrefixes.
			int trackTheme = GameMath.trackPrefixes[i];
			if (i == 0) {
				trackTheme = GameMath.firstTrackPrefix;
			}

			// trackIds[0] is set again on every pass, before the first file name is built, so car
			// 0's frames always use firstTrackId.
			GameMath.trackIds[0] = GameMath.firstTrackId;
			for (int j = 0; j < 20; ++j) {
				instance.trackTiles[i][j] = new Sprite("01_" + GameMath.trackIds[i] + "_" + j + ".png", trackTheme, false);
			}
		}

		instance.sparkFrames = new Sprite[20];

		for (int i = 0; i < 20; ++i) {
			instance.sparkFrames[i] = new Sprite("02_" + i + ".png");
		}

		Sprite boostSheet = new Sprite("06b.png");
		instance.boostFrames = new Sprite[1];

		for (int i = 0; i < instance.boostFrames.length; ++i) {
			instance.boostFrames[i] = new Sprite(boostSheet, 0, 0, boostSheet.width, boostSheet.height, true);
		}

		Sprite flameSheet = new Sprite("06c.png");
		instance.flameFrames = new Sprite[1];

		for (int i = 0; i < instance.flameFrames.length; ++i) {
			// The flame frame is a square whose side is the sheet height, cut from the sheet's
			// top-left corner.
			instance.flameFrames[i] = new Sprite(flameSheet, 0, 0, flameSheet.height, flameSheet.height, true);
		}

		Sprite puffSheet = new Sprite("07.png");
		instance.puffFrames = new Sprite[4];

		for (int i = 0; i < instance.puffFrames.length; ++i) {
			// Four square frames laid side by side. Frame i starts at x = i * sheet height; for
			// example, on a 12-pixel-high sheet, frame 2 starts at x = 24.
			instance.puffFrames[i] = new Sprite(puffSheet, i * puffSheet.height, 0, puffSheet.height, puffSheet.height, true);
		}

		for (int i = 0; i < arrowFrames.length; ++i) {
			arrowFrames[i] = new Sprite("arrow_" + i + ".png");
		}

		instance.explosionFrames = new Sprite[5];

		for (int i = 0; i < instance.explosionFrames.length; ++i) {
			instance.explosionFrames[i] = new Sprite("explosions_" + i + ".png");
		}

		Sprite flagSheet = new Sprite("flag.png");
		flagFrames = new Sprite[2];
		// The flag sheet holds two frames of equal width, left and right.
		flagFrames[0] = new Sprite(flagSheet, 0, 0, flagSheet.width / 2, flagSheet.height, true);
		flagFrames[1] = new Sprite(flagSheet, flagSheet.width / 2, 0, flagSheet.width / 2, flagSheet.height, true);
		this.healthImage = new Sprite("health.png");
		instance.jumpFrames = new Sprite[1];
		// The theme id modulo 2 picks one of two jump images. For example, themes 0 and 2 both
		// load jump_0.
		instance.jumpFrames[0] = new Sprite("jump_" + GameMath.themeIds[GameMath.levelIndex] % 2 + ".png");
		instance.lapIcon = new Sprite("lap_icon.png");
		instance.currentLapIcon = instance.lapIcon;
		Sprite nitroSheet = new Sprite("nitroballs.png");
		instance.nitroFrames = new Sprite[2];
		instance.nitroFrames[0] = new Sprite(nitroSheet, 0, 0, nitroSheet.height, nitroSheet.height, true);
		instance.nitroFrames[1] = new Sprite(nitroSheet, nitroSheet.height, 0, nitroSheet.height, nitroSheet.height, true);
		instance.numberFrames = new Sprite[12];

		for (int i = 0; i < instance.numberFrames.length; ++i) {
			instance.numberFrames[i] = new Sprite("numbers_" + i + ".png");
		}

		instance.oilSprite = new Sprite[1];
		instance.oilSprite[0] = new Sprite("oil.png");
		Sprite smokeSheet = new Sprite("smoke.png");
		instance.smokeFrames = new Sprite[3];

		for (int i = 0; i < instance.smokeFrames.length; ++i) {
			// Each smoke frame is a 7-pixel-wide slice, so frame 2 starts at x = 14.
			instance.smokeFrames[i] = new Sprite(smokeSheet, i * 7, 0, 7, smokeSheet.height, true);
		}

		this.speedometerImage = new Sprite("speedometer.png");
		this.treetopImage = new Sprite("treetop.png");
		// The countdown and result images are loaded only when string 114 equals "EN". Otherwise
		// countdownFrames, carDestroyedImage and raceFinishedImage stay null, and render draws
		// text instead.
		if (GameMidlet.getString(114).equals("EN")) {
			this.countdownFrames = new Sprite[4];
			Sprite countdownSheet = new Sprite("w_321.png");
			// Frames 0 to 2 are cut from one sheet in three equal widths and shown for countdown
			// seconds 0 to 2, the seconds the text version labels 3, 2 and 1. Frame 3 is used for
			// the last second.
			int countdownFrameWidth = countdownSheet.width / 3;

			for (int i = 0; i < 3; ++i) {
				this.countdownFrames[i] = new Sprite(countdownSheet, countdownFrameWidth * i, 0, countdownFrameWidth, countdownSheet.height, true);
			}

			this.carDestroyedImage = new Sprite("w_car_destroyed.png");
			this.raceFinishedImage = new Sprite("w_racefinished.png");
			this.countdownFrames[3] = new Sprite("w_go.png");
		}

	}

	/**
	 * Puts the race back at its start in the attract phase. Steps run in order: loadTrack must run
	 * before the world size is derived from trackMap, and before placeCars reads cars, start
	 * points and checkpoints.
	 */
	public void reset() {
		messageTicks = -1;
		this.objectList.clear();
		this.pendingEvents = new Vector();
		this.tick();
		this.trackMap = null;
		this.loadTrack();
		// For example, a 30 by 20 map gives a world of 1440 by 960 pixels.
		this.worldWidth = this.trackMap.length * 48;
		this.worldHeight = this.trackMap[0].length * 48;
		this.lastStartTime = GameMath.gameTime;
		this.placeCars();
		this.gamePhase = 3;
		this.countdownActive = true;
	}

	/**
	 * Puts each car on its start point, points it at the first checkpoint, snaps its heading to a
	 * right angle, and sets the camera walk to start at the last checkpoint.
	 */
	public void placeCars() {
		this.aiWaypointIndex = this.checkpointsX[0].length - 1;
		this.aiTargetX = this.checkpointsX[0][this.aiWaypointIndex];
		this.aiTargetY = this.checkpointsY[0][this.aiWaypointIndex];
		Sprite2.oilCount = 0;
		this.firstFrame = true;
		this.lastSecond = -1;

		for (int i = 0; i < this.cars.length; ++i) {
			this.cars[i].x = this.startX[i];
			this.cars[i].y = this.startY[i];
			// The fixed copies must match x and y, because cars move with xFixed/yFixed and
			// checkpoint targets are shifted left by 10 in the same way.
			this.cars[i].xFixed = this.cars[i].x << 10;
			this.cars[i].yFixed = this.cars[i].y << 10;
			this.cars[i].targetX = instance.checkpointsX[0][0] << 10;
			this.cars[i].targetY = instance.checkpointsY[0][0] << 10;
			if (!this.cars[i].isPlayer) {
				// Cars other than the player get 500 added to maxSpeed.
				this.cars[i].maxSpeed += 500;
			}

			// Every car is held for 3300 ms, the same time after which drawHud starts drawing
			// during the countdown.
			this.cars[i].stun(3300);
			this.cars[i].aimAtTarget();
			int heading = this.cars[i].heading;
			// Snaps the heading from aimAtTarget to 0, 90, 180 or 270. For example, 300 becomes
			// 270, 100 becomes 90, and both 30 and 330 become 0. Exactly 45 and 315 fall to 0, 135
			// to 180, and 225 to 270.
			if (heading < 315 && heading > 45) {
				if (heading >= 225 && heading <= 315) {
					heading = 270;
				} else if (heading >= 135 && heading <= 225) {
					heading = 180;
				} else if (heading >= 45 && heading <= 135) {
					heading = 90;
				}
			} else {
				heading = 0;
			}

			this.cars[i].heading = heading;
			this.cars[i].targetAngle = this.cars[i].heading;
			this.cars[i].smoothAngle = this.cars[i].heading;
			this.cars[i].steerTarget = this.cars[i].heading;
		}

		// playerCarRef and playerCar both point at car 0. Ammo 10 equals the cap the HUD bar
		// scales against.
		this.playerCarRef = this.cars[0];
		this.playerCarRef.ammo = 10;
		this.playerCar = this.cars[0];
	}

	/**
	 * Draws only the map cells that overlap the view. Example with viewWidth 176 and cameraX -100:
	 * startTileX is 2, startDrawX is -4 (Java's remainder keeps the sign), 176 % 48 != 0 adds one
	 * column, and cells 2 to 6 are drawn from x = -4.
	 */
	private void drawTiles(Graphics g) {
		if (trackImage != null) {
			g.drawImage(trackImage, this.cameraX, this.cameraY, Graphics.TOP | Graphics.LEFT);
		} else {
			int extraX = 0;
			int extraY = 0;
			if (this.viewWidth % 48 != 0) {
				extraX = 1;
			}

			if (this.viewHeight % 48 != 0) {
				extraY = 1;
			}

			int startTileX = Math.max(0, -this.cameraX / 48);
			int startTileY = Math.max(0, -this.cameraY / 48);
			int endTileX = Math.min(this.trackMap.length - 1, startTileX + (this.viewWidth / 48) + extraX);
			int endTileY = Math.min(this.trackMap[0].length - 1, startTileY + (this.viewHeight / 48) + extraY);
			int startDrawX = this.cameraX % 48 + this.tileOffsetX;
			int startDrawY = this.cameraY % 48 + this.tileOffsetY;

			for (int ty = startTileY; ty <= endTileY; ++ty) {
				int drawX = startDrawX;

				for (int tx = startTileX; tx <= endTileX; ++tx) {
					int tileIndex = this.trackMap[tx][ty];
					if (tileIndex < this.tiles.length) {
						this.tiles[tileIndex].draw(g, drawX, startDrawY);
					}

					drawX += 48;
				}

				startDrawY += 48;
			}
		}

	}

	/**
	 * Paints one frame: world layers back to front, then the HUD, status message, pause or end
	 * overlays, the countdown, and the attract-phase captions. Any exception is swallowed, so a
	 * failing frame simply stops drawing partway.
	 */
	public void render(Graphics g) {
		try {
			if (this.gameOver) {
				return;
			}

			g.setClip(0, 0, this.viewWidth, this.viewHeight);
			g.setFont(this.hudFont);
			if (this.showingMenu) {
				MainCanvas.setDrawColor(g, 0);
				g.fillRect(0, 0, this.viewWidth, this.viewHeight);
				Session.menu.render(g);
				return;
			}

			if (this.gamePhase != 2) {
				this.drawTiles(g);
				int staticCount = this.staticObjects.length;

				for (int i = 0; i < staticCount; ++i) {
					this.staticObjects[i].paint(g, this.cameraX, this.cameraY);
				}

				int poolCount = this.objectList.count;
				Sprite2 obj = null;

				// Walking from the last index to the first paints earlier entries on top of later
				// ones.
				for (int i = poolCount - 1; i >= 0; --i) {
					obj = this.objectList.get(i);
					if (obj.alive) {
						obj.paint(g, this.cameraX, this.cameraY);
					}
				}

				poolCount = this.particles.length;

				for (int i = 0; i < poolCount; ++i) {
					// Particles advance here rather than in update, so their animation follows the
					// render rate and continues while paused.
					this.particles[i].update();
					if (this.particles[i].alive) {
						this.particles[i].paint(g, this.cameraX, this.cameraY);
					}
				}

				int treetopCount = this.treetopXs.length;

				for (int i = 0; i < treetopCount; ++i) {
					this.treetopImage.draw(g, this.treetopXs[i] + this.cameraX, this.treetopYs[i] + this.cameraY);
				}

				if (showHud && this.gamePhase != 1) {
					drawHud(g);
				}

				// The lap icon sits above centre, with statusMessage in digit sprites below it.
				// After messageTicks drops to 20 or less, the flag row is no longer shown.
				if (messageTicks > 0) {
					int iconY = GameMath.centerY - this.numberFrames[0].height / 2 - 2 - this.lapIcon.height;
					this.lapIcon.draw(g, GameMath.centerX - this.lapIcon.width / 2, iconY);
					iconY += this.numberFrames[0].height + 2;
					GameMath.drawText(g, this.numberFrames, statusMessage, GameMath.centerX, iconY, Graphics.HCENTER | Graphics.TOP);
					if (messageTicks > 20 && flagFrames != null) {
						iconY += this.numberFrames[0].height + 2;
						// Flag 1 blinks on even frames after the race ends. Flag 0 blinks while
						// the player is on the final lap, for example lapsDone 2 on a 3-lap race.
						if (this.gamePhase == 1 && this.frameCounter % 2 == 0) {
							flagFrames[1].draw(g, GameMath.centerX - flagFrames[0].width / 2, iconY);
						}

						if (this.playerCarRef.lapsDone == instance.lapCount - 1 && this.frameCounter % 2 == 0) {
							flagFrames[0].draw(g, GameMath.centerX - flagFrames[0].width / 2, iconY);
						}
					}
				}

				// The bottom hudBar appears only while the player is racing and the countdown is
				// over.
				if (this.gamePhase != 1 && this.gamePhase != 3 && !this.countdownActive) {
					Session.hudBar.draw(g, 2, GameMath.screenHeight - 2 - Session.hudBar.height);
				}

				if (GameMath.paused) {
					MainCanvas.setDrawColor(g, 0);
					g.fillRect(0, 0, GameMath.screenWidth, GameMath.screenHeight);
					MainCanvas.setDrawColor(g, 16777215);
					g.drawString(GameMidlet.getString(19), GameMath.centerX, this.viewHeight >> 1, Graphics.HCENTER | Graphics.TOP);
				} else if ((this.playerCarRef.dead || this.gamePhase == 1) && messageTicks < 0) {
					if (this.raceFinishedImage != null) {
						if (this.playerCarRef.dead) {
							this.carDestroyedImage.draw(g, GameMath.centerX - this.carDestroyedImage.width / 2, GameMath.centerY - this.carDestroyedImage.height / 2);
						} else {
							this.raceFinishedImage.draw(g, GameMath.centerX - this.raceFinishedImage.width / 2, GameMath.centerY - this.raceFinishedImage.height / 2);
						}
					} else {
						// String 82 is shown after finishing, and string 56 if the player car is
						// dead. The text is drawn black one pixel offset, then white, giving a
						// shadow.
						String msg = GameMidlet.getString(82);
						if (this.playerCarRef.dead) {
							msg = GameMidlet.getString(56);
						}

						MainCanvas.setDrawColor(g, 0);
						g.drawString(msg, GameMath.centerX + 1, (this.viewHeight >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
						MainCanvas.setDrawColor(g, 16777215);
						g.drawString(msg, GameMath.centerX, (this.viewHeight >> 1) - 11, Graphics.HCENTER | Graphics.TOP);
					}

					MainCanvas.setDrawColor(g, 0);
					g.drawString(GameMidlet.getString(55), GameMath.centerX + 1, this.viewHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
					MainCanvas.setDrawColor(g, 16777215);
					g.drawString(GameMidlet.getString(55), GameMath.centerX, this.viewHeight - 3, Graphics.HCENTER | Graphics.BOTTOM);
				}

				// The countdown runs only after the attract phase has ended. Until then, update
				// keeps lastStartTime current.
				if (this.countdownActive && !GameMath.paused && !this.showingMenu && this.gamePhase != 3) {
					if (GameMath.gameTime - this.lastStartTime >= 4000L) {
						this.lastStartTime = GameMath.gameTime;
						this.countdownActive = false;
					} else {
						int centerX = GameMath.centerX;
						int centerY = GameMath.centerY;
						String countdownText = "";
						// Whole seconds elapsed, from 0 to 3 while this branch runs. For example,
						// 2500 ms gives 2, shown as "1".
						int countdownSecond = (int) ((GameMath.gameTime - this.lastStartTime) / 1000L);
						if (countdownSecond != this.lastSecond) {
							this.countdownTicks = 5;
						}

						this.lastSecond = countdownSecond;
						--this.countdownTicks;
						switch (countdownSecond) {
							case 0:
								countdownText = "3";
								break;
							case 1:
								countdownText = "2";
								break;
							case 2:
								countdownText = "1";
								break;
							case 3:
								countdownText = GameMidlet.getString(35);
						}

						if (GameMidlet.getString(114).equals("EN")) {
							// Each digit image appears only once countdownTicks is below zero.
							// That happens on the sixth render of its second, because the first
							// render already moves the value from 5 to 4. The final image, index
							// 3, also blinks on even frames.
							if (this.countdownTicks < 0 && (countdownSecond < 3 || this.frameCounter % 2 == 0)) {
								this.countdownFrames[countdownSecond].draw(g, GameMath.centerX - this.countdownFrames[countdownSecond].width / 2, GameMath.centerY - this.countdownFrames[countdownSecond].height / 2);
							}
						} else {
							// The text version draws a full-width black band with white edge lines
							// around the font height, then the countdown text with a shadow.
							int bannerPadding = 8;
							int bannerGap = 4;
							MainCanvas.setDrawColor(g, 0);
							g.fillRect(0, centerY - bannerPadding, GameMath.screenWidth, this.hudFont.getHeight() + bannerPadding + bannerGap);
							MainCanvas.setDrawColor(g, 16777215);
							g.drawLine(0, centerY - bannerPadding, GameMath.screenWidth, centerY - bannerPadding);
							g.drawLine(0, centerY + this.hudFont.getHeight() + bannerGap, GameMath.screenWidth, centerY + this.hudFont.getHeight() + bannerGap);
							MainCanvas.setDrawColor(g, 0);
							g.drawString(countdownText, centerX, centerY, Graphics.HCENTER | Graphics.TOP);
							MainCanvas.setDrawColor(g, 16777215);
							g.drawString(countdownText, centerX - 1, centerY - 1, Graphics.HCENTER | Graphics.TOP);
						}
					}
				}
			}

			// During the attract phase, string 109 is drawn at the top and string 55 at the bottom
			// of the screen.
			if (this.gamePhase == 3 && !GameMath.paused) {
				for (int line = 0; line < 2; ++line) {
					String lineText = GameMidlet.getString(109);
					int textX = GameMath.centerX;
					int textY = 2;
					int anchor = Graphics.TOP;
					if (line == 1) {
						lineText = GameMidlet.getString(55);
						textX = GameMath.centerX;
						textY = GameMath.screenHeight - 3;
						anchor = Graphics.BOTTOM;
					}

					MainCanvas.setDrawColor(g, 0);
					// Each string is drawn twice: black at the anchor, then white one pixel up and
					// left, giving a drop shadow. HCENTER added to the anchor centers it
					// horizontally.
					g.drawString(lineText, textX, textY, anchor | Graphics.HCENTER);
					MainCanvas.setDrawColor(g, 16777215);
					g.drawString(lineText, textX - 1, textY - 1, anchor | Graphics.HCENTER);
				}
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Draws the lap and position counters, race time, ammo bar, health gauge and speed needle.
	 * During the countdown it waits until 3300 ms have passed since lastStartTime, matching the
	 * stun in placeCars.
	 */
	public void drawHud(Graphics g) {
		if (GameMath.gameTime - this.lastStartTime >= 3300L || !this.countdownActive) {
			int hudX = 3;
			int hudY = 3;
			this.lapIcon.draw(g, hudX, hudY);
			// Shows the current lap out of the total. For example, lapsDone 1 on a 3-lap race
			// shows "2/3".
			GameMath.drawText(g, this.numberFrames, (this.playerCarRef.lapsDone + 1) + "/" + this.lapCount, hudX + this.lapIcon.width + 3, hudY, Graphics.TOP | Graphics.LEFT);
			hudY += this.lapIcon.height + 2;
			// Position is carRank(0) + 1 out of the car count, so two cars ahead shows "3/4" in a
			// four-car race.
			GameMath.drawText(g, this.numberFrames, (this.carRank(0) + 1) + "/" + this.cars.length, hudX + this.lapIcon.width + 3, hudY, Graphics.TOP | Graphics.LEFT);
			GameMath.drawText(g, this.numberFrames, GameMath.formatTime(this.playerCarRef.raceTime), GameMath.screenWidth - 2, 3, Graphics.TOP | Graphics.RIGHT);
			hudX = GameMath.screenWidth - this.speedometerImage.width - 3;
			hudY = GameMath.screenHeight - this.speedometerImage.height - 3;
			MainCanvas.setDrawColor(g, 1892863);
			// Ammo is capped at 10 (10240 is 10 shifted left by 10) and turned into a bar inside a
			// 40-pixel slot. The bar is right-aligned because its left edge is moved by 40 -
			// speedWidth.
			int speedWidth = GameMath.fixedMul(40960, GameMath.fixedMin(this.playerCarRef.ammo << 10, 10240)) >> 10;
			g.fillRect(hudX + 3 + (40 - speedWidth), hudY + this.speedometerImage.height - 7, speedWidth, 3);
			// hitPoints is capped at 100 (102400 is 100 shifted left by 10).
			int healthWidth = GameMath.fixedMul(34816, GameMath.fixedMin(this.playerCarRef.hitPoints << 10, 102400)) >> 10;
			int clipX = hudX + 6;
			int clipY = hudY + this.speedometerImage.height - 17;
			// The clip's left edge is clipX + 34 - healthWidth, so a lower width hides the left
			// part of the health image. The full-screen clip is restored right after.
			g.setClip(clipX + (34 - healthWidth), clipY, healthWidth, this.healthImage.height);
			this.healthImage.draw(g, clipX, clipY);
			g.setClip(0, 0, GameMath.screenWidth, GameMath.screenHeight);
			this.speedometerImage.draw(g, hudX, hudY);
			// The needle pivot sits 62 pixels right of the dial image's left edge, at half its
			// height.
			int centerX = hudX + 62;
			int centerY = hudY + (this.speedometerImage.height >> 1);
			// The needle swings 270 degrees clockwise from 225, scaled by speed against a cap of
			// maxSpeed + bonusSpeed + toFixed(2000).
			int angle = GameMath.normalizeAngle(225 - (GameMath.fixedMul(276480, GameMath.fixedMin(this.playerCarRef.speed, this.playerCarRef.maxSpeed + this.playerCarRef.bonusSpeed + GameMath.toFixed(2000))) >> 10));
			int armLen = GameMath.toFixed(5120);
			int rx = centerX + (GameMath.fixedMul(armLen, GameMath.fixedCos(angle)) >> 10);
			int ry = centerY + (GameMath.fixedMul(armLen, -GameMath.fixedSin(angle)) >> 10);
			MainCanvas.setDrawColor(g, 16739361);
			g.drawLine(centerX, centerY, rx, ry);
		}
	}

	/**
	 * Hides the trail and empties it, so the next addTrailPoint writes from slot 0. The old point
	 * values stay in the arrays but fall outside trailLength.
	 */
	public void resetTrail() {
		this.flashing = false;
		this.trailLength = 0;
		this.trailAlpha = 0;
	}

	/**
	 * Called once per update while flashing is set. Once the low byte of trailAlpha passes the
	 * theme's flashLimits entry, the trail is hidden.
	 */
	public void updateTrail() {
		this.trailAlpha = GameMath.approach(16777215, this.trailAlpha, 2);
		if ((this.trailAlpha & 255) > flashLimits[GameMath.themeIds[GameMath.levelIndex]]) {
			this.resetTrail();
		}

	}

	/**
	 * Draws the start and end polylines as segments between neighbouring points, up to the filled
	 * length. A next start X of 0 stops the loop early.
	 */
	public void drawTrail(Graphics g, int offsetX, int offsetY) {
		int count = Math.min(this.trailLength, 40);

		for (int i = 0; i < count - 1 && this.trailStartX[i + 1] != 0; ++i) {
			MainCanvas.setDrawColor(g, this.trailAlpha);
			g.drawLine(this.trailStartX[i] + offsetX, this.trailStartY[i] + offsetY, this.trailStartX[i + 1] + offsetX, this.trailStartY[i + 1] + offsetY);
			g.drawLine(this.trailEndX[i] + offsetX, this.trailEndY[i] + offsetY, this.trailEndX[i + 1] + offsetX, this.trailEndY[i + 1] + offsetY);
		}

	}

	/**
	 * A start call writes slot trailLength without advancing it. The following end call fills the
	 * matching end slot and then advances, so callers must pair start with end; a second start
	 * call overwrites the first. Points past 40 are dropped.
	 */
	public void addTrailPoint(int x, int y, boolean start) {
		if (this.trailLength < 40) {
			if (start) {
				this.trailStartX[this.trailLength] = x;
				this.trailStartY[this.trailLength] = y;
			} else {
				this.trailEndX[this.trailLength] = x;
				this.trailEndY[this.trailLength] = y;
				++this.trailLength;
			}
		}

	}

	/**
	 * Called for each ordered pair, so every touching pair is handled twice per frame, once from
	 * each side. Knocked-back or dead cars are skipped. Each side's damage has a 400 ms cooldown
	 * timed with damageTime, and damage applies only if the player is involved and the race is not
	 * finished.
	 */
	public void resolveCollision(Tank carA, Tank carB) {
		if (!carA.knockedBack && !carB.knockedBack) {
			if (!carA.dead && !carB.dead) {
				if (carA.collidesWith(carB)) {
					// About a 4% chance of dropping oil. Sprite2.oilCount counts the oil spots
					// and caps them at 10 per race; placeCars sets it back to 0.
					if (Math.abs(GameMath.nextRandom()) % 100 > 95 && Sprite2.oilCount < 10) {
						++Sprite2.oilCount;
						new Sprite2(this.oilSprite, 1, carA.x, carA.y, carA.carIndex);
					}

					// Values 91 to 99 pass, so about 9 in 100 contacts also spawn a puff at car
					// A's position.
					if (Math.abs(GameMath.nextRandom()) % 100 > 90) {
						this.spawnObject(2, carA.x, carA.y, false);
					}

					// angleA and angleB are 180 degrees apart. Each car is pushed along its own
					// angle by slip taken from the other car's capped speed.
					int contactAngle = 360 - GameMath.angleTo(carA.xFixed, carA.yFixed, carB.xFixed, carB.yFixed);
					int angleA = GameMath.normalizeAngle(contactAngle - 180);
					int angleB = GameMath.normalizeAngle(contactAngle);
					// A car above toFixed(3500) speed explodes in the contact, unless either car
					// has finished.
					if (carA.speed > GameMath.toFixed(3500) && !carA.finished2 && !carB.finished2) {
						Tank.explode(carA, 1, true, true, carB.velocityX, carB.velocityY, false);
					}

					// Car A's slip uses car B's speed capped at toFixed(5000), while car B's slip
					// uses car A's speed capped at toFixed(3000). The reversed call later in the
					// same frame overwrites both if the pair still collides.
					int bImpact = Math.min(carB.speed, GameMath.toFixed(5000));
					carA.slipX = GameMath.fixedMul(bImpact, GameMath.fixedCos(angleA));
					carA.slipY = GameMath.fixedMul(bImpact, -GameMath.fixedSin(angleA));
					if (!carA.finished2) {
						// Java's remainder keeps the sign, so the random jitter ranges from -14 to
						// 14 degrees.
						carA.setHeading(GameMath.normalizeAngle(carA.heading + GameMath.nextRandom() % 15));
					}

					if (!carB.finished2) {
						carB.setHeading(GameMath.normalizeAngle(carB.heading + GameMath.nextRandom() % 15));
					}

					carA.recoil = carB.speed / 2;
					carB.recoil = carA.speed / 2;
					int aImpact = Math.min(carA.speed, GameMath.toFixed(3000));
					carB.slipX = GameMath.fixedMul(aImpact, GameMath.fixedCos(angleB));
					carB.slipY = GameMath.fixedMul(aImpact, -GameMath.fixedSin(angleB));
					if ((carA.isPlayer || carB.isPlayer) && this.gamePhase != 1) {
						int cooldown = 400;
						// Damage needs strictly more than 400 ms since the last hit. A car hit at
						// 1000 ms can be hit again from 1401 ms.
						if (GameMath.gameTime - carA.damageTime > cooldown && !carA.disabled) {
							if (carA.isPlayer) {
								Sprite.playMidi(10, false);
							}

							carA.damageTime = GameMath.gameTime;
							carA.takeDamage(3);
						}

						if (GameMath.gameTime - carB.damageTime > cooldown && !carB.disabled) {
							if (carB.isPlayer) {
								Sprite.playMidi(10, false);
							}

							carB.damageTime = GameMath.gameTime;
							carB.takeDamage(3);
						}
					}

					// Both counters rise on every call, so a touching pair adds 2 to each car per
					// frame.
					++carA.collisions;
					++carB.collisions;
				}
			}
		}
	}

	/**
	 * Classifies the map cell that holds the previous position, clamped to the map, and returns a
	 * code for that cell value. For corner cells 5 to 8, it also tests the segment from the
	 * current point back to the previous one against one vertical and one horizontal cell edge.
	 * The answer then depends on whether the vertical edge was crossed.
	 */
	public int tileHit(int playerIndex, int unused, int prevX, int prevY, int ignored, int currX, int currY) {
		hitEdgeA = null;
		hitEdgeB = null;
		int x0 = prevX >> 10;
		int y0 = prevY >> 10;
		int x1 = currX >> 10;
		int y1 = currY >> 10;
		int cellX = Math.max(0, Math.min(x0 / 48, this.trackMap.length - 1));
		int cellY = Math.max(0, Math.min(y0 / 48, this.trackMap[0].length - 1));
		cellLeft = cellX * 48;
		cellTop = cellY * 48;
		cellRight = cellLeft + 48;
		cellBottom = cellTop + 48;
		switch (this.trackMap[cellX][cellY]) {
			case 0:
				return 0;
			case 1:
				return 5;
			case 2:
				return 6;
			case 3:
				return 2;
			case 4:
				return 1;
			case 5:
				// Cell 5 returns 1 when the path misses the right edge and 5 when it crosses it.
				// Cells 6 to 8 work the same way with their own edges and codes.
				hitEdgeA = GameMath.lineIntersect(x1, y1, x0, y0, cellRight, cellTop, cellRight, cellBottom);
				hitEdgeB = GameMath.lineIntersect(x1, y1, x0, y0, cellLeft, cellTop, cellRight, cellTop);
				if (hitEdgeA == null) {
					return 1;
				}

				return 5;
			case 6:
				hitEdgeA = GameMath.lineIntersect(x1, y1, x0, y0, cellRight, cellTop, cellRight, cellBottom);
				hitEdgeB = GameMath.lineIntersect(x1, y1, x0, y0, cellLeft, cellBottom, cellRight, cellBottom);
				if (hitEdgeA == null) {
					return 6;
				}

				return 5;
			case 7:
				hitEdgeA = GameMath.lineIntersect(x1, y1, x0, y0, cellLeft, cellTop, cellLeft, cellBottom);
				hitEdgeB = GameMath.lineIntersect(x1, y1, x0, y0, cellLeft, cellBottom, cellRight, cellBottom);
				if (hitEdgeA == null) {
					return 6;
				}

				return 2;
			case 8:
				hitEdgeA = GameMath.lineIntersect(x1, y1, x0, y0, cellLeft, cellTop, cellLeft, cellBottom);
				hitEdgeB = GameMath.lineIntersect(x1, y1, x0, y0, cellLeft, cellTop, cellRight, cellTop);
				if (hitEdgeA == null) {
					return 1;
				}

				return 2;
			// Cell values 9 to 12 map to codes -1 to -4. Unlisted values return 0, like cell 0.
			case 9:
				return -1;
			case 10:
				return -2;
			case 11:
				return -3;
			case 12:
				return -4;
			default:
				return 0;
		}
	}

	/**
	 * Counts the live cars ahead of this one. Finished or dead cars keep their stored tier. More
	 * waypointHits puts a car ahead; equal hits fall back to a smaller targetDist, unless rankCalc
	 * is set.
	 */
	public int carRank(int index) {
		int rank = 0;
		if (this.cars[index].finished2 || this.cars[index].dead) {
			return this.cars[index].tier;
		}

		for (int other = 0; other < this.cars.length; ++other) {
			if (index != other && !this.cars[other].dead) {
				// Finished cars always count as ahead. Example: car 0 and car 1 both have 5
				// waypointHits, car 1 has a smaller targetDist, and car 2 has finished, so car 0
				// gets rank 2 and the HUD shows "3/3".
				if (this.cars[other].finished2) {
					++rank;
				} else if (this.cars[index].waypointHits < this.cars[other].waypointHits) {
					++rank;
				} else if (this.cars[index].waypointHits == this.cars[other].waypointHits && this.cars[other].targetDist < this.cars[index].targetDist && !this.cars[index].rankCalc) {
					++rank;
				}
			}
		}

		return rank;
	}

	/**
	 * Works in two calls. The first only marks the screen over and stores won. The next call, made
	 * from update, clears input and instance and starts a new Session(12); the won argument of
	 * that second call is ignored.
	 */
	public void endRace(boolean won) {
		Sprite.stopMidi(0, true);
		if (!this.gameOver) {
			this.gameOver = true;
			this.exitAfterRace = won;
		} else {
			try {
				GameMath.keyState = 0;
				instance = null;
				this.tick();
				mathUtil.session = new Session(12);
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Runs one frame of game logic: trail fade, message timers, attract-phase camera walk, menu
	 * handling, key toggles, collisions, object think, the switch to phase 1 after the race, and
	 * the camera. Early returns skip the camera step when a menu is open, the race is over, or a
	 * reset is due.
	 */
	public void update() {
		if (this.flashing) {
			this.updateTrail();
		}

		--messageTicks;
		// Attract mode: the camera target follows the checkpoint path
		if (this.gamePhase == 3 && !GameMath.paused) {
			// Any key leaves the attract phase and starts the countdown in phase 0.
			if (GameMath.keyState != 0) {
				GameMath.keyState = 0;
				this.gamePhase = 0;
			}

			// Every car is stunned again on each update, so nothing moves before play begins.
			for (int i = 0; i < this.cars.length; ++i) {
				this.cars[i].stun(3300);
			}

			short waypointX = this.checkpointsX[0][this.aiWaypointIndex];
			short waypointY = this.checkpointsY[0][this.aiWaypointIndex];
			int reach = 35;
			// Once the focus point is within 35 pixels of the checkpoint on both axes, the walk
			// moves to the next checkpoint and wraps after the last one.
			if (Math.abs(this.aiTargetX - waypointX) < reach && Math.abs(this.aiTargetY - waypointY) < reach) {
				this.aiWaypointIndex = (this.aiWaypointIndex + 1) % this.checkpointsX[0].length;
				waypointX = this.checkpointsX[0][this.aiWaypointIndex];
				waypointY = this.checkpointsY[0][this.aiWaypointIndex];
			}

			// Moves the focus 8 pixels toward the checkpoint. The 360 - angle flip matches the one
			// used in resolveCollision.
			int angle = GameMath.normalizeAngle(360 - GameMath.angleTo(this.aiTargetX << 10, this.aiTargetY << 10, waypointX << 10, waypointY << 10));
			int step = 8;
			int stepX = GameMath.fixedMul(step << 10, GameMath.fixedCos(angle)) >> 10;
			int stepY = GameMath.fixedMul(step << 10, -GameMath.fixedSin(angle)) >> 10;
			this.aiTargetX += stepX;
			this.aiTargetY += stepY;
			this.lastStartTime = GameMath.gameTime;
		}

		--messageCooldown;
		if (messageCooldown == 0) {
			this.showMessage(12);
		}

		if (this.showingMenu) {
			Session.menu.update();
			mathUtil.flushFrame();
			return;
		}

		if (this.gameOver) {
			this.endRace(this.exitAfterRace);
			return;
		}

		++this.frameCounter;
		if (this.gamePhase == 2) {
			this.reset();
			return;
		}

		// Key bit 0x1000 toggles pause at any time, except that after the race ends it can only
		// unpause. Resuming plays music 1 + levelIndex % 6; for example, level 7 gives track 2.
		if ((GameMath.keyState & 0x1000) != 0 && (this.gamePhase != 1 || GameMath.paused)) {
			GameMath.keyState = 0;
			GameMath.paused = !GameMath.paused;
			if (GameMath.paused) {
				Sprite.stopMidi(0, true);
			} else {
				Sprite.playMidi(1 + GameMath.levelIndex % 6, true);
			}
		} else if (GameMath.keyState != 0 && messageCooldown < 0 && (this.playerCarRef.dead || this.gamePhase == 1) && messageTicks < 0) {
			GameMath.keyState = 0;
			messageCooldown = 6;
		}

		if ((GameMath.keyState & 0x80) != 0) {
			GameMath.keyState = 0;
			showHud = !showHud;
		}

		if ((GameMath.keyState & 0x40) != 0 && this.gamePhase != 1) {
			GameMath.keyState = 0;
			if (gameMode == 1) {
				this.showMessage(19);
			} else {
				this.showMessage(11);
			}
		}

		if (!GameMath.paused) {
			// Every ordered pair is checked, so n cars make n(n - 1) calls per frame, for example
			// 12 calls for 4 cars.
			for (int i = 0; i < this.cars.length; ++i) {
				for (int other = 0; other < this.cars.length; ++other) {
					if (other != i) {
						this.resolveCollision(this.cars[i], this.cars[other]);
					}
				}
			}

			for (int i = 0; i < this.objectList.count; ++i) {
				this.objectList.get(i).think();
			}

			// Runs once, because it needs phase 0 and then sets phase 1. A dead player gets tier
			// 3, which also skips the finish sound.
			if ((this.playerCarRef.finished2 || this.playerCarRef.dead) && this.gamePhase == 0) {
				if (this.playerCarRef.dead) {
					this.playerCarRef.tier = 3;
				}

				if (this.playerCarRef.tier < 3) {
					Sprite.playMidi(17, false);
				}

				this.gamePhase = 1;
				GameMath.keyState = 0;
				Session.roundTimes = new int[4];
				if (this.playerCarRef.dead) {
					// A dead player's finish time becomes a fixed large value, which still gets
					// added to the session total.
					this.playerCarRef.finishTime = 3599999L;
				}

				Session.totalTime = (int) (Session.totalTime + this.playerCarRef.finishTime);

				for (int i = 0; i < this.cars.length; ++i) {
					if (this.cars[i].dead) {
						Session.roundTimes[i] = 0;
					} else {
						// Live cars score rankPoints for their position, dead cars score 0, and
						// each score is added to that car's total.
						Session.roundTimes[i] = Session.rankPoints[this.carRank(i)];
					}

					Session.totalPoints[i] += Session.roundTimes[i];
				}

				// The race result page (state 12) is always built. In mode 1, a standings page
				// (state 17) is also built.
				this.buildResultText(this.playerCarRef.dead, 12);
				if (gameMode == 1) {
					this.buildResultText(this.playerCarRef.dead, 17);
				}
			}

			// The camera looks ahead of the player car in its driving direction
			int followStep = 4;
			// The camera looks ahead of the car by a quarter of the screen width, for example 44
			// pixels on a 176-pixel screen.
			int lookAhead = GameMath.screenWidth >> 2;
			int lookAngle = GameMath.normalizeAngle(360 - this.playerCarRef.smoothAngle + 90);
			int lookX = GameMath.fixedMul(lookAhead << 10, GameMath.fixedSin(lookAngle)) >> 10;
			int lookY = GameMath.fixedMul(lookAhead << 10, -GameMath.fixedCos(lookAngle)) >> 10;
			if (this.firstFrame) {
				this.firstFrame = false;
				this.cameraOffsetX = lookX;
				this.cameraOffsetY = lookY;
			}

			// Each axis moves 4 pixels per update without overshooting. For example, an offset of
			// 10 heading for 20 goes 14, 18, 20.
			if (this.cameraOffsetX < lookX) {
				this.cameraOffsetX += followStep;
				this.cameraOffsetX = Math.min(this.cameraOffsetX, lookX);
			} else if (this.cameraOffsetX > lookX) {
				this.cameraOffsetX -= followStep;
				this.cameraOffsetX = Math.max(this.cameraOffsetX, lookX);
			}

			if (this.cameraOffsetY < lookY) {
				this.cameraOffsetY += followStep;
				this.cameraOffsetY = Math.min(this.cameraOffsetY, lookY);
			} else if (this.cameraOffsetY > lookY) {
				this.cameraOffsetY -= followStep;
				this.cameraOffsetY = Math.max(this.cameraOffsetY, lookY);
			}

			int focusX = this.playerCar.x + this.cameraOffsetX;
			int focusY = this.playerCar.y + this.cameraOffsetY;
			if (this.gamePhase == 3) {
				focusX = this.aiTargetX;
				focusY = this.aiTargetY;
			}

			// Sets a window around the player car for Sprite2 from its active margins and size.
			// This happens even during the attract phase, when the camera focuses elsewhere.
			Sprite2.minX = instance.playerCar.x - Sprite2.activeMarginX;
			Sprite2.maxX = Sprite2.minX + Sprite2.activeWidth;
			Sprite2.minY = instance.playerCar.y - Sprite2.activeMarginY;
			Sprite2.maxY = Sprite2.minY + Sprite2.activeHeight;
			// Centres the focus and clamps to the world. For example, with viewWidth 176 and
			// worldWidth 1440, focusX 100 gives -12 and focusX 50 gives 0.
			this.cameraX = Math.max(this.viewWidth - this.worldWidth, Math.min(0, (this.viewWidth >> 1) - focusX));
			this.cameraY = Math.max(this.viewHeight - this.worldHeight, Math.min(0, (this.viewHeight >> 1) - focusY));
		}

		mathUtil.flushFrame();
		GameMath.updatePending = false;
	}

	public void resetInput() {
		Session.pending = 0;
		Session.menuCount = 0;
		Session.paused = false;
		this.showingMenu = false;
	}

	/**
	 * Builds the result text for one page and stores it wrapped in Session.resultTexts[state].
	 * State 12 adds the flag message, tier, time and best-time lines. Outside mode 1 it adds lap
	 * times when the flag is false. In mode 1 it adds a points table, from round points for state
	 * 12 and from totals otherwise.
	 */
	public void buildResultText(boolean won, int state) {
		String text = "";
		if (state == 12) {
			if (won) {
				text = text + GameMidlet.getString(85);
				text = text + "\n";
			}

			text = text + GameMidlet.formatString(77, new String[] { GameMidlet.getString(28 + this.playerCarRef.tier) });
			text = text + "\n";
			if (!won) {
				text = text + GameMidlet.formatString(79, new String[] { GameMath.formatTime(playerCarRef.finishTime) }) + "\n";
			}

			// When the player is alive and not faster than the level's best time, string 124 shows
			// the difference. For example, a 62000 finish against 60000 shows formatTime(2000).
			if (!instance.playerCarRef.dead && instance.playerCarRef.finishTime >= GameMath.bestTimes[GameMath.levelIndex]) {
				text = text + GameMidlet.formatString(124, new String[] { GameMath.formatTime(playerCarRef.finishTime - GameMath.bestTimes[GameMath.levelIndex]) }) + "\n";
			}
		}

		if (gameMode != 1) {
			if (!won) {
				for (int i = 0; i < this.playerCarRef.lapTimes.length; ++i) {
					text = text + GameMidlet.formatString(78, new String[] { "" + (i + 1), GameMath.formatTime(playerCarRef.lapTimes[i]) });
					text = text + "\n";
				}
			}
		} else {
			int[] points;
			if (state == 12) {
				points = Session.roundTimes;
				text = text + "\n" + GameMidlet.getString(105) + "\n";
			} else {
				points = Session.totalPoints;
				// Shows the round as "(n/3" with the closing bracket added after formatting. For
				// example, roundIndex 1 shows "(2/3)".
				text = text + GameMidlet.formatString(104, new String[] { "(" + (Session.roundIndex + 1) + "/" + 3 }) + ")\n";
				text = text + GameMidlet.formatString(111, new String[] { GameMath.formatTime(Session.totalTime) });
				text = text + "\n\n";
			}

			playerWon = false;
			// Insertion sort from most to fewest points. Using >= puts a later index ahead of an
			// earlier one on a tie. For example, points [5, 8, 5] sort as [1, 2, 0], so racer 0
			// comes third.
			Vector sorted = new Vector();

			int ti;
			for (int i = 0; i < Session.racerNames.length; ++i) {
				if (sorted.size() == 0) {
					sorted.addElement(new Integer(i));
				} else {
					boolean inserted = false;

					for (ti = 0; ti < sorted.size(); ++ti) {
						int idx = ((Integer) sorted.elementAt(ti)).intValue();
						if (points[i] >= points[idx]) {
							inserted = true;
							sorted.insertElementAt(new Integer(i), ti);
							break;
						}
					}

					if (!inserted) {
						sorted.addElement(new Integer(i));
					}
				}
			}

			for (ti = 0; ti < Session.racerNames.length; ++ti) {
				int col = ((Integer) sorted.elementAt(ti)).intValue();
				// playerWon is set only when racer 0 heads the sorted list. Racer 0's line is also
				// prefixed with "~".
				if (col == 0 && ti == 0) {
					playerWon = true;
				}

				if (col == 0) {
					text = text + "~";
				}

				text = text + (ti + 1) + ". " + Session.racerNames[col] + ": " + points[col];
				text = text + "\n";
			}
		}

		Session.resultTexts[state] = GameMath.wrapText(text, Session.resultWidth, Session.resultColumns);
	}

	/**
	 * Opens Session.menu with the given id and pauses the session. update and render then serve
	 * only the menu until showingMenu is cleared.
	 */
	public void showMessage(int id) {
		Session.paused = true;
		Session.menu.show(id, false);
		this.showingMenu = true;
	}

	/**
	 * Paints every map cell once onto the track image, row by row, skipping cell values beyond the
	 * tile array just as drawTiles does.
	 */
	public void drawTrackImage() {
		int y = 0;
		int numX = this.trackMap.length;
		int numY = this.trackMap[0].length;
		screenGraphics.setClip(0, 0, trackImage.getWidth(), trackImage.getHeight());

		for (int cy = 0; cy < numY; ++cy) {
			int drawX = 0;

			for (int cx = 0; cx < numX; ++cx) {
				int idx = this.trackMap[cx][cy];
				if (idx < this.tiles.length) {
					this.tiles[idx].draw(screenGraphics, drawX, y);
				}

				drawX += 48;
			}

			y += 48;
		}

	}

	/**
	 * Reads the level data. The format is two ints for the map size, then one column of height
	 * bytes per x, an int count with that many ints, an int event count, and events. Each event is
	 * a type byte and two shorts, and types 4 and 16 carry one more short. Any exception is
	 * printed, and fields after the failing step keep their old values.
	 */
	private void loadTrack() {
		Vector treeTops = new Vector();

		// The smoke pool is rebuilt on each reset, with every slot dead and finished.
		for (int i = 0; i < this.particles.length; ++i) {
			this.particles[i] = new Sprite2(instance.smokeFrames, 8, -100, -100, 0);
			this.particles[i].alive = false;
			this.particles[i].finished = true;
		}

		bonusCount = 0;
		this.spawnX = new short[4];
		this.spawnY = new short[4];

		try {
			GameMath.loadResource("/3");
			ByteArrayInputStream bais = new ByteArrayInputStream(GameMath.loadResource("" + GameMath.levelFiles[GameMath.levelIndex]));
			GameMath.releaseBuffer();
			DataInputStream dis = new DataInputStream(bais);
			int rx = dis.readInt();
			int ry = dis.readInt();
			this.trackMap = new byte[rx][ry];

			for (int i = 0; i < rx; ++i) {
				dis.readFully(this.trackMap[i]);
			}

			// The pre-rendered track must be painted after the map is read and before anything
			// draws from it.
			if (trackImage != null) {
				this.drawTrackImage();
			}

			// Fresh Tank objects replace the old ones on every reset. Only index 0 is created as
			// the player.
			for (int carIdx = 0; carIdx < this.cars.length; ++carIdx) {
				this.cars[carIdx] = new Tank(this.trackTiles[carIdx], 0, 0, carIdx == 0, carIdx);
			}

			int wpCount = dis.readInt();
			int[] wpData = new int[wpCount];

			for (int i = 0; i < wpCount; ++i) {
				wpData[i] = dis.readInt();
			}

			int eventCount = dis.readInt();
			this.startX = new short[4];
			this.startY = new short[4];
			Vector waypointsXList = new Vector();
			Vector waypointsYList = new Vector();
			int waypointIndex = 0;
			bonusXs = new int[2];
			bonusYs = new int[2];
			Vector staticList = new Vector();

			for (int ei = 0; ei < eventCount; ++ei) {
				byte eventType = dis.readByte();
				short pixX = dis.readShort();
				short pixY = dis.readShort();
				// Positions pass through toFixed, which leaves them in pixels; checkpoints and start points are
				// cast to short. placeCars and update treat them as pixels and shift them left by 10.
				int fixedX = GameMath.toFixed(pixX);
				int fixedY = GameMath.toFixed(pixY);
				// Type 3 events are skipped; only their five bytes are consumed.
				if (eventType != 3) {
					switch (eventType) {
						case 0:
						case 1:
						case 2:
							// Types 0 to 2 spawn boost, flame or puff objects with a random angle
							// and their type's power.
							this.spawnObject(eventType, fixedX, fixedY, true);
							break;
						// A jump is kept in staticObjects and never made live. Its trailing short
						// is read and dropped.
						case 4: {
							Sprite2 jump = new Sprite2(this.jumpFrames, 6, fixedX, fixedY, 0);
							jump.alive = false;
							staticList.addElement(jump);
							dis.readShort();
							break;
						}
						case 6:
							bonusXs[bonusCount] = fixedX;
							bonusYs[bonusCount] = fixedY;
							++bonusCount;
							break;
						case 7:
							waypointsXList.addElement(new Integer(fixedX));
							waypointsYList.addElement(new Integer(fixedY));
							break;
						// Arrow types 12 to 15 appear only on mode-1 levels, and 8 to 11 on all
						// others. The frame is (type - 8) % 4, so type 13 uses frame 1.
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
							if (eventType >= 12 && GameMath.modes[GameMath.levelIndex] == 1 || eventType <= 11 && GameMath.modes[GameMath.levelIndex] != 1) {
								new Sprite2(this.arrowFrames, 5, fixedX, fixedY, 0).frameIndex = (eventType - 8) % 4;
							}
							break;
						case 16:
							dis.readShort();
							// Packs x into the low 16 bits and y above them. The unpack below
							// needs x in 0 to 65535.
							treeTops.addElement(new Integer(fixedX | fixedY << 16));
							break;
						default: {
							switch (eventType) {
								case 5: {
									// Start positions fill in file order, with one slot per car,
									// up to four.
									this.startX[waypointIndex] = (short) (fixedX + 8);
									this.startY[waypointIndex] = (short) (fixedY + 8);
									++waypointIndex;
									break;
								}
							}

							if (eventType != 5) {
								// Remaining default types make a sprite from jumpFrames with
								// frameIndex eventType - 1.
								new Sprite2(this.jumpFrames, 5, fixedX, fixedY, 0).frameIndex = eventType - 1;
							}
							break;
						}
					}
				}
			}

			this.checkpointsX = new short[1][waypointsXList.size()];
			this.checkpointsY = new short[1][waypointsYList.size()];

			for (int i = 0; i < waypointsXList.size(); ++i) {
				this.checkpointsX[0][i] = (short) ((Integer) waypointsXList.elementAt(i)).intValue();
				this.checkpointsY[0][i] = (short) ((Integer) waypointsYList.elementAt(i)).intValue();
			}

			this.checkpointCount = this.checkpointsX[0].length;
			bais.close();
			this.staticObjects = new Sprite2[staticList.size()];

			int staticIdx;
			for (staticIdx = 0; staticIdx < staticList.size(); ++staticIdx) {
				this.staticObjects[staticIdx] = (Sprite2) staticList.elementAt(staticIdx);
			}

			this.treetopXs = new int[treeTops.size()];
			this.treetopYs = new int[treeTops.size()];

			for (staticIdx = 0; staticIdx < this.treetopXs.length; ++staticIdx) {
				int top = ((Integer) treeTops.elementAt(staticIdx)).intValue();
				this.treetopXs[staticIdx] = top & 0xFFFF;
				this.treetopYs[staticIdx] = top >> 16;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reverse direction tracks run the checkpoints backwards
		if (GameMath.modes[GameMath.levelIndex] == 1) {
			this.startAngle -= 180;
			this.startAngle = GameMath.normalizeAngle(this.startAngle);
			short[][] tempX = new short[this.checkpointsX.length][this.checkpointsX[0].length];
			short[][] tempY = new short[this.checkpointsX.length][this.checkpointsX[0].length];

			int carIdx;
			for (carIdx = 0; carIdx < this.checkpointsX.length; ++carIdx) {
				for (int winp = 0; winp < this.checkpointsX[carIdx].length; ++winp) {
					tempX[carIdx][winp] = this.checkpointsX[carIdx][this.checkpointsX[carIdx].length - winp - 1];
					tempY[carIdx][winp] = this.checkpointsY[carIdx][this.checkpointsX[carIdx].length - winp - 1];
				}
			}

			for (carIdx = 0; carIdx < this.checkpointsX.length; ++carIdx) {
				for (int winp = 0; winp < this.checkpointsX[carIdx].length; ++winp) {
					this.checkpointsX[carIdx][winp] = tempX[carIdx][winp];
					this.checkpointsY[carIdx][winp] = tempY[carIdx][winp];
				}
			}
		}

	}

	/**
	 * Creates a boost (type 0), flame (type 1) or puff (type 2) sprite at a pixel position. The
	 * flame's power and the puff's random frame are chosen here. Power and a random angle from 0
	 * to 359 are applied only when randomize is true, so collision puffs keep their constructor
	 * defaults.
	 */
	public Sprite2 spawnObject(int type, int x, int y, boolean randomize) {
		Sprite2 obj = null;
		int power = 0;
		switch (type) {
			case 0:
				obj = new Sprite2(this.boostFrames, 7, x, y, GameMath.toFixed(5));
				obj.kind = 1333;
				obj.hitsLeft = 20;
				break;
			case 1:
				obj = new Sprite2(this.flameFrames, 7, x, y, 2);
				obj.kind = 1000;
				obj.hitsLeft = 10;
				power = GameMath.toFixed(5460);
				break;
			case 2:
				obj = new Sprite2(this.puffFrames, 7, x, y, 0);
				power = GameMath.toFixed(1363);
				obj.frameIndex = Math.abs(GameMath.nextRandom()) % this.puffFrames.length;
		}

		if (randomize) {
			obj.power = power;
			obj.angle = Math.abs(GameMath.nextRandom()) % 360;
		}

		return obj;
	}

	/**
	 * Looks up the cell under a position given in pixels shifted left by 10, clamped to the map.
	 * Cell values 0 and 14 to 19 are open, and every other value blocks. For example, (100 << 10,
	 * 50 << 10) falls in cell (2, 1).
	 */
	public boolean isBlocked(int left, int top) {
		int cellX = Math.max(0, Math.min((left >> 10) / 48, this.trackMap.length - 1));
		int cellY = Math.max(0, Math.min((top >> 10) / 48, this.trackMap[0].length - 1));
		byte tileType = this.trackMap[cellX][cellY];
		switch (tileType) {
			case 0:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				return false;
			default:
				return true;
		}
	}
}

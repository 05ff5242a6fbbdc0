/*
 * Holds the state of one race car, player or AI, and updates it once per frame. think() tracks
 * ranks, waypoints and laps, resolves wall contact and reads input; it then calls move(), which
 * runs steer() for AI cars and integrates speed, heading and position. Positions are fixed point
 * with 10 fraction bits (x << 10). Particles come from RaceScreen's pool through freeSprite() and
 * explode(), capped by the static spawnCount. Construction needs RaceScreen.instance to exist
 * already, and paint() draws the shadow, boost flame and car.
 */
import javax.microedition.lcdui.Graphics;

public class Tank extends Sprite2 {
	/* Enemy hit points per difficulty level. */
	public static final int[] ENEMY_HIT_POINTS = { 30, 30, 30, 30, 40, 40, 40, 40, 40, 50, 50, 60, 60, 60, 70, 70, 100, 100 };

	public boolean blocked = false;
	public int sightRange = GameMath.toFixed(40);

	public boolean wasTouching;
	public boolean touchingWall;
	public boolean frozen;
	public int speed;
	public int bumps;
	public int recoil;
	public int lastRecoil;
	public int prevHeadingLag;
	public int prevAngle;
	public int lift;
	public int pushSpeed;
	public int maxSpeed;
	public int thrust;
	public int hitPoints;
	public int prevHitPoints;
	public int brake;
	public int driftFactor;
	public int bonusSpeed;
	public int turnStep;
	public int moveX;
	public int moveY;
	public boolean knockedBack;
	public int targetAngle;
	public int heading;
	public int smoothAngle;
	public int steerTarget;
	public int typeIndex;
	public int padding;
	public int waypointIndex;
	public int prevX;
	public int prevY;
	public int slipX;
	public int slipY;
	public int ammo = 10;
	public long boostStart;
	public int boostSpeed;
	public int tick;
	public int aimX;
	public int aimY;
	public boolean finished2;
	public int headingLag;
	public int screenX;
	public int screenY;
	public int targetX;
	public int targetY;
	public boolean atCheckpoint;
	public long stunStart;
	public boolean disabled;
	public int stunTicks;
	public long raceTime;
	public long lapTime;
	public long lapStartTime;
	public long fireSeed;
	public boolean isPlayer;
	public boolean boostsWhenBehind;
	public long lastTime;
	public int waypointHits;
	public int lapsDone;
	public long bestLapTime;
	public long[] lapTimes;
	public int touchTicks;
	public int carIndex;
	/**
	 * Particle count shared by all cars. Spawning stops at 100, and this class only ever
	 * increments it.
	 */
	public static int spawnCount;
	public boolean dead;
	public long lapEndTime;
	public long finishTime;
	public int rank;
	public int lastRank;
	public int pushForce;
	public int turnRate;
	public int targetDist;
	public int scanRange;
	public int tier = 3;
	public boolean forcedMove;
	public int forcedTurnRate;
	public int forcedSlipY;
	/**
	 * Set true only around the carRank() call made when the car finishes.
	 */
	public boolean rankCalc;
	public int snapAngle;
	// When this car last took collision damage (gameTime), and how many car collisions it had.
	public long damageTime;
	public int collisions;

	/**
	 * offsetX and offsetY both use half the width, so the frame is centred on (x, y). lapTimes
	 * gets one slot per lap, so RaceScreen.instance must be set first. AI cars turn 5 steps
	 * faster, and their difficulty is clamped to 3..9 before scaling. At difficulty 12 (clamped to
	 * 9) thrust gains 90 and maxSpeed gains 135 before toFixed; at difficulty 1 (clamped to 3)
	 * they gain 30 and 45.
	 */
	public Tank(Sprite[] frames, int startX, int startY, boolean isPlayer, int carIndex) {
		super(frames);
		super.offsetX = -super.width / 2;
		super.offsetY = -super.width / 2;
		this.lapTimes = new long[RaceScreen.instance.lapCount];
		super.x = startX;
		super.y = startY;
		this.xFixed = startX << 10;
		this.yFixed = startY << 10;
		this.hitPoints = 100;
		if (!isPlayer) {
			this.hitPoints = ENEMY_HIT_POINTS[GameMath.difficulty];
		}
		this.prevHitPoints = this.hitPoints;
		this.isPlayer = isPlayer;
		this.prevX = startX;
		this.prevY = startY;
		this.carIndex = carIndex;
		this.typeIndex = GameMath.kindTypes[carIndex];
		this.turnStep = isPlayer ? GameMath.turnStepTable[this.typeIndex] : (GameMath.turnStepTable[this.typeIndex] + 5);
		this.thrust = GameMath.toFixed(
				GameMath.thrustTable[this.typeIndex] + (isPlayer ? 0 : (Math.max(Math.min(GameMath.difficulty, 9), 3) * 10)));
		this.brake = GameMath.toFixed(GameMath.thrustTable[this.typeIndex]);
		this.driftFactor = (isPlayer || GameMath.difficulty < 3) ? GameMath.driftTable[this.typeIndex]
				: (GameMath.driftTable[this.typeIndex] / 2);
		this.maxSpeed = GameMath
				.toFixed(GameMath.maxSpeedTable[this.typeIndex] + (isPlayer ? 0 : (Math.max(Math.min(GameMath.difficulty, 9), 3) * 15)));
		this.alive = true;
		super.radius = GameMath.toFixed(3);
		this.isPlayer = isPlayer;
		this.boostsWhenBehind = Math.abs(GameMath.nextRandom()) % 2 == 0;
		this.updateBounds();
	}

	/**
	 * True when the path from the previous position to the current one crosses the line between
	 * the first two bonus points. prevX and prevY are shifted down because move() stores them in
	 * fixed point.
	 */
	public boolean onTrack() {
		return GameMath.lineIntersect(this.prevX >> 10, this.prevY >> 10, super.x, super.y, RaceScreen.bonusXs[0], RaceScreen.bonusYs[0], RaceScreen.bonusXs[1],
				RaceScreen.bonusYs[1]) != null;
	}

	public void applyKnockback(int amount) {
		// Only a tank moving faster than the 4048 threshold is knocked back. A knockback already
		// in progress keeps its original pushSpeed.
		if (this.speed > GameMath.toFixed(4048)) {
			// The push is capped at toFixed(2200), and it then lifts the car in move().
			int strength = Math.min(amount, GameMath.toFixed(2200));
			if (!this.knockedBack) {
				this.knockedBack = true;
				this.pushSpeed = strength;
			}
		}
	}

	public void fire() {
		// A nonzero boostSpeed marks the boost as running. It is cleared in think() 3000 ms
		// after boostStart, or by stun().
		if ((this.ammo > 0) & (this.boostSpeed == 0) && !this.disabled) {
			if (this.isPlayer) {
				Sprite.playMidi(16, false);
			}
			this.ammo--;
			this.boostSpeed = GameMath.toFixed(2000);
			this.boostStart = GameMath.gameTime;
		}
	}

	/**
	 * Per-frame update: laps and waypoints, wall collisions, player input or AI
	 * steering, movement and particle effects.
	 */
	public void think() {
		this.forcedMove = false;
		// scanRange is how close the car must come to its waypoint before it moves on to the next
		// one. AI cars with recoil left get the wider 40 instead of 15.
		this.scanRange = this.isPlayer ? GameMath.toFixed(80)
				: ((this.recoil == 0) ? GameMath.toFixed(15) : GameMath.toFixed(40));
		this.tick++;
		this.lastRank = this.rank;
		this.rank = RaceScreen.instance.carRank(this.carIndex);
		// Rubber band: an AI car ranked behind the player gets a higher speed cap in move(). At
		// difficulty 5 that is 75 before toFixed, and at difficulty 1 the floor of 3 gives 45.
		if ((!this.isPlayer) && this.rank > RaceScreen.instance.playerCarRef.rank) {
			this.bonusSpeed = GameMath.toFixed(Math.max(GameMath.difficulty, 3) * 15);
		} else {
			this.bonusSpeed = 0;
		}
		if (this.atCheckpoint && this.onTrack()) {
			this.atCheckpoint = false;
			// The first lap is copied directly because bestLapTime starts at 0, and min() would
			// keep that 0.
			if (this.lapsDone != 0) {
				// keep the best lap time
				this.bestLapTime = Math.min(this.lapTime, this.bestLapTime);
			} else {
				this.bestLapTime = this.lapTime;
			}
			// Record this lap's time; the player also gets it shown as a message.
			this.lapTimes[this.lapsDone] = this.lapTime;
			this.lapEndTime = this.raceTime;
			if (this.isPlayer) {
				RaceScreen.messageTicks = 40;
				RaceScreen.statusMessage = GameMath.formatTime(this.lapTime);
			}
			this.lapsDone++;
			this.lapStartTime = this.raceTime;
			// Last lap done: store the final rank and finish the race.
			if (this.lapsDone == RaceScreen.instance.lapCount) {
				// The finished car is queued on pendingEvents and disabled, so move() adds no more
				// pushForce from then on.
				this.rankCalc = true;
				this.tier = RaceScreen.instance.carRank(this.carIndex);
				this.rankCalc = false;
				this.finished2 = true;
				RaceScreen.instance.pendingEvents.addElement(this);
				this.disabled = true;
				this.finishTime = this.raceTime;
			}
		}
		// Advance to the next waypoint once close enough to the current one.
		if (Math.abs(this.xFixed - this.targetX) < (this.scanRange << 10)
				&& Math.abs(this.yFixed - this.targetY) < (this.scanRange << 10)) {
			this.waypointIndex++;
			this.waypointHits++;
			// Wrapping past the last checkpoint only arms atCheckpoint; the lap is counted later,
			// once onTrack() sees the finish line crossed. Targets always come from route 0 and
			// are shifted into fixed point.
			if (this.waypointIndex > RaceScreen.instance.checkpointCount - 1) {
				this.atCheckpoint = true;
				this.waypointIndex = 0;
			}
			this.targetX = RaceScreen.instance.checkpointsX[0][this.waypointIndex] << 10;
			this.targetY = RaceScreen.instance.checkpointsY[0][this.waypointIndex] << 10;
		}
		// Last frame's contact is kept so that first-contact effects below fire only once per
		// collision.
		this.wasTouching = this.touchingWall;
		this.touchingWall = RaceScreen.instance.isBlocked(this.xFixed, this.yFixed);
		this.pushForce = 0;
		this.turnRate = 0;
		this.forcedTurnRate = 0;
		this.forcedSlipY = 0;
		if (this.touchingWall) {
			Sprite.playMidi(10, false);
			// A wall costs 1 hit point per frame of contact. tileHit returns which side was hit
			// and may set hitEdgeA or hitEdgeB as a snap point, and A is preferred.
			this.takeDamage(1);
			this.recoil = 0;
			int hitNormal = -1;
			RaceScreen.hitEdgeA = null;
			RaceScreen.hitEdgeB = null;
			hitNormal = RaceScreen.instance.tileHit(this.moveX, this.moveY, this.xFixed, this.yFixed, this.heading, this.prevX, this.prevY);
			if (RaceScreen.hitEdgeA != null) {
				this.xFixed = RaceScreen.hitEdgeA[0] << 10;
				this.yFixed = RaceScreen.hitEdgeA[1] << 10;
			} else if (RaceScreen.hitEdgeB != null) {
				this.xFixed = RaceScreen.hitEdgeB[0] << 10;
				this.yFixed = RaceScreen.hitEdgeB[1] << 10;
			}
			this.forcedMove = true;
			int slipStrength = 20;
			int edgeSlip = GameMath.toFixed(2048);
			int slipPull = GameMath.toFixed(2048);
			// These statics are shifted in place, so from here on they are in fixed point for the
			// corner cases below.
			RaceScreen.cellLeft <<= 10;
			RaceScreen.cellTop <<= 10;
			RaceScreen.cellRight <<= 10;
			RaceScreen.cellBottom <<= 10;
			// Push the tank off the wall side it hit and deflect it along the wall.
			switch (hitNormal) {
				case 1:
					this.yFixed -= slipPull;
					if (this.heading > 270) {
						this.turnRate = slipStrength;
						this.forcedTurnRate = edgeSlip;
					} else {
						this.turnRate = -15;
						this.forcedTurnRate = -edgeSlip;
					}
					break;
				case 2:
					this.xFixed -= slipPull;
					if (this.heading > 270) {
						this.turnRate = -slipStrength;
						this.forcedSlipY = edgeSlip;
					} else {
						this.turnRate = slipStrength;
						this.forcedSlipY = -edgeSlip;
					}
					break;
				case 3:
				case 4:
					break;
				case 5:
					this.xFixed += slipPull;
					if (this.heading < 180) {
						this.turnRate = -slipStrength;
						this.forcedSlipY = -edgeSlip;
					} else {
						this.turnRate = slipStrength;
						this.forcedSlipY = edgeSlip;
					}
					break;
				case 6:
					this.yFixed += slipPull;
					if (this.heading > 90) {
						this.turnRate = slipStrength;
						this.forcedTurnRate = -edgeSlip;
					} else {
						this.turnRate = -slipStrength;
						this.forcedTurnRate = edgeSlip;
					}
					break;
				// The negative codes are corners. The car is placed outside that cell corner, two
				// slipPull lengths away on each axis.
				case -1:
					this.xFixed = RaceScreen.cellLeft - (slipPull << 1);
					this.yFixed = RaceScreen.cellTop - (slipPull << 1);
					break;
				case -2:
					this.xFixed = RaceScreen.cellRight + (slipPull << 1);
					this.yFixed = RaceScreen.cellTop - (slipPull << 1);
					break;
				case -3:
					this.xFixed = RaceScreen.cellRight + (slipPull << 1);
					this.yFixed = RaceScreen.cellBottom + (slipPull << 1);
					break;
				case -4:
					this.xFixed = RaceScreen.cellLeft - (slipPull << 1);
					this.yFixed = RaceScreen.cellBottom + (slipPull << 1);
					break;
			}
			// Slip and speed are zeroed, so after a hit the only motion is the
			// forcedTurnRate/forcedSlipY vector that move() applies because forcedMove is set.
			this.slipX = 0;
			this.slipY = 0;
			this.speed = 0;
			// First frame of a wall contact: debris on a hard hit, count the bump.
			if (!this.wasTouching) {
				// moveX and moveY still hold last frame's motion here, so the size of the impact
				// decides whether debris flies.
				if (!this.finished2 && Math.abs(this.moveX) + Math.abs(this.moveY) > GameMath.toFixed(1365)) {
					Tank.explode(this, 2, true, true, this.moveX, this.moveY, false);
				}
				this.bumps++;
				this.lastTime = GameMath.gameTime;
				this.touchTicks = 0;
			} else {
				this.touchTicks++;
			}
		}
		if (!this.finished2) {
			// Race clock runs once the start countdown is over.
			if (!(RaceScreen.instance.countdownActive) || GameMath.gameTime - RaceScreen.instance.lastStartTime >= 3300L) {
				this.raceTime += GameMath.frameStep;
				this.lapTime = this.raceTime - this.lapStartTime;
			}
		}
		// Input bits: 8 and 16 turn, with 8 winning if both are set; 4 brakes; 0x22 fires. Brake
		// and thrust both add to pushForce, so braking gives thrust minus brake. While knocked
		// back only firing works.
		if (this.isPlayer && !this.disabled) {
			if ((Sprite2.mathUtil.inputFlags & 8) != 0 && !this.knockedBack) {
				this.turnRate = this.turnStep + this.padding;
			} else if ((Sprite2.mathUtil.inputFlags & 16) != 0 && !this.knockedBack) {
				this.turnRate = -(this.turnStep + this.padding);
			}
			if ((Sprite2.mathUtil.inputFlags & 4) != 0 && !this.knockedBack) {
				this.pushForce += -this.brake;
			}
			if (!this.knockedBack) {
				this.pushForce += this.thrust;
			}
			if ((Sprite2.mathUtil.inputFlags & 0x22) != 0) {
				this.fire();
			}
		}
		this.move();
		// Heading is rounded down to a multiple of 18 degrees and then offset by 4, so 100 becomes
		// 90 and then 94. aimX and aimY point toFixed(10) units behind the car along that angle,
		// where the exhaust and flame are drawn.
		this.snapAngle = this.heading / 18 * 18;
		this.snapAngle = GameMath.normalizeAngle(this.snapAngle + 4);
		this.aimX = GameMath.fixedMul(-GameMath.toFixed(10) << 10, GameMath.fixedCos(this.snapAngle)) >> 10;
		this.aimY = GameMath.fixedMul(-GameMath.toFixed(10) << 10, -GameMath.fixedSin(this.snapAngle)) >> 10;
		this.prevHitPoints = this.hitPoints;
		// The fixed-point position is clamped to the world before the pixel x and y are taken from
		// it.
		this.xFixed = Math.max(0, Math.min(this.xFixed, RaceScreen.instance.worldWidth << 10));
		this.yFixed = Math.max(0, Math.min(this.yFixed, RaceScreen.instance.worldHeight << 10));
		super.x = this.xFixed >> 10;
		super.y = this.yFixed >> 10;
		// Burst -1 with hasTail gives the player one smoke puff exactly at the exhaust point,
		// every 30th frame above the speed threshold.
		if (RaceScreen.instance.frameCounter % 30 == 0 && this.speed > GameMath.toFixed(660)) {
			if (this.isPlayer) {
				Tank.explode(this, -1, true, false, super.x + this.aimX, super.y + this.aimY - (this.lift >> 10), true);
			}
		}
		// screenX and screenY are sightRange ahead of the car along its heading rounded down to 18
		// degrees.
		this.screenX = super.x + (GameMath.fixedMul(this.sightRange << 10, GameMath.fixedCos(this.heading / 18 * 18)) >> 10);
		this.screenY = super.y + (GameMath.fixedMul(this.sightRange << 10, -GameMath.fixedSin(this.heading / 18 * 18)) >> 10);
		int smokeCount = 50;
		if (!this.isPlayer) {
			// The player's threshold of 50 is scaled by the enemy's hit points out of 100, so 40 hit
			// points give 20.
			smokeCount = GameMath.fixedMul(50 << 10, GameMath.fixedDiv(ENEMY_HIT_POINTS[GameMath.difficulty] << 10, 100 << 10)) >> 10;
		}
		// Damaged tanks emit smoke, more often the lower their hit points.
		if (this.hitPoints < smokeCount && !this.finished2 && this.tick % Math.min(18, Math.max(5, this.hitPoints / 3)) == 0) {
			int shots = 1;
			if (this.hitPoints <= 0) {
				shots = 3;
			}
			Tank.explode(this, shots, true, false, this.moveX, this.moveY, false);
		}
		// There are 20 frames of 18 degrees each. Heading is mirrored and offset by 280 to pick
		// one, and an angle of 360 would give 20, which wraps to frame 0.
		this.frameIndex = GameMath.normalizeAngle(360 - this.heading + 280) / 18;
		if (this.frameIndex == 20) {
			this.frameIndex = 0;
		}
		this.frozen = false;
		// Exhaust puffs while the boost is active.
		if (this.boostSpeed != 0) {
			if (GameMath.gameTime - this.boostStart >= 3000L) {
				this.boostSpeed = 0;
			} else if (Tank.spawnCount < 100 && this.tick % 2 == 0 && this.speed >= GameMath.toFixed(2000) && Sprite2.inArena(super.x, super.y)) {
				Tank.spawnCount++;
				Sprite2 s = Tank.freeSprite();
				s.frames = RaceScreen.instance.smokeFrames;
				s.x = super.x + this.aimX;
				s.y = super.y + this.aimY - (this.lift >> 10);
				s.xFixed = s.x << 10;
				s.yFixed = s.y << 10;
				s.alive = true;
				s.velocityX = 0;
				s.velocityY = 0;
				s.finished = true;
				s.frameIndex = 0;
			}
		}
	}

	/**
	 * Returns the first dead particle. When all are alive, slot 0 is reused and its current puff
	 * is overwritten; the pool must not be empty.
	 */
	public static Sprite2 freeSprite() {
		for (int i = 0; i < RaceScreen.instance.particles.length; i++) {
			if (!RaceScreen.instance.particles[i].alive) {
				return RaceScreen.instance.particles[i];
			}
		}
		return RaceScreen.instance.particles[0];
	}

	public static void explode(Sprite2 source, int burst, boolean allowSlip, boolean gravityLift, int tailX, int tailY, boolean hasTail) {
		// A burst of -1 means a single puff that is always smoke. Otherwise odd puffs use
		// explosion frames, and even ones do too when allowSlip is set, else smoke. Offsets are a
		// remainder of 2 * burst and may be negative, and frameIndex -s starts later puffs further
		// back in the animation. With gravityLift, velocity is half of tailX/tailY times a random
		// factor of 512..1023, plus a random bump.
		boolean checkLive = burst == -1;
		burst = Math.abs(burst);
		if (Sprite2.inArena(source.x, source.y) && Tank.spawnCount < 100) {
			for (int s = 0; s < burst && Tank.spawnCount < 100; s++) {
				Tank.spawnCount++;
				int xOffset = GameMath.nextRandom() % (burst << 1);
				int yOffset = GameMath.nextRandom() % (burst << 1);
				Sprite2 puff = Tank.freeSprite();
				if (s % 2 == 1 || allowSlip) {
					if (checkLive) {
						puff.frames = RaceScreen.instance.smokeFrames;
					} else {
						puff.frames = RaceScreen.instance.explosionFrames;
					}
				} else {
					puff.frames = RaceScreen.instance.smokeFrames;
				}
				puff.velocityX = 0;
				puff.velocityY = 0;
				puff.x = source.x + xOffset;
				puff.y = source.y + yOffset;
				if (hasTail) {
					puff.x = tailX;
					puff.y = tailY;
				}
				puff.xFixed = puff.x << 10;
				puff.yFixed = puff.y << 10;
				puff.alive = true;
				puff.frameIndex = -s;
				puff.finished = true;
				if (gravityLift) {
					int speedDecay = Math.abs(GameMath.nextRandom()) % 512 + 512;
					int horizontalBump = GameMath.nextRandom() % GameMath.toFixed(2063);
					int verticalBump = GameMath.nextRandom() % GameMath.toFixed(2063);
					puff.velocityX = GameMath.fixedMul(tailX >> 1, speedDecay) + horizontalBump;
					puff.velocityY = GameMath.fixedMul(tailY >> 1, speedDecay) + verticalBump;
				}
			}
		}
	}

	public void takeDamage(int health) {
		// Damage is ignored once hit points reach 0 or the car has finished. On death a type-0
		// object is spawned at the car's top-left, and 10 four-puff bursts are thrown every 36
		// degrees around it.
		if (this.hitPoints > 0 && !this.finished2) {
			this.hitPoints -= health;
			if (this.hitPoints <= 0) {
				this.dead = true;
				this.destroy();
				RaceScreen.instance.spawnObject(0, super.x - super.width / 2, super.y - super.width / 2, false);
				int burst = GameMath.toFixed(8000);
				for (int p = 0; p < 10; p++) {
					int slope = p * 36;
					Tank.explode(this, 4, true, true, GameMath.fixedMul(burst, GameMath.fixedSin(slope)),
							GameMath.fixedMul(burst, -GameMath.fixedCos(slope)), false);
				}
				if (this.isPlayer) {
					Sprite.release();
					Sprite.playMidi(12, false);
				}
			}
		}
	}

	/**
	 * The car stays disabled until move() sees more than duration ms pass since stunStart. Any
	 * boost is cancelled.
	 */
	public void stun(int duration) {
		this.stunStart = GameMath.gameTime;
		this.disabled = true;
		this.boostSpeed = 0;
		this.stunTicks = duration;
	}

	public void aimAtTarget() {
		this.setHeading(360 - GameMath.angleTo(this.xFixed, this.yFixed, this.targetX, this.targetY));
	}

	/**
	 * All four angles are set together, so headingLag is zero and the car travels straight at the
	 * new heading.
	 */
	public void setHeading(int ang) {
		this.heading = ang;
		this.targetAngle = ang;
		this.smoothAngle = ang;
		this.steerTarget = ang;
	}

	public void move() {
		// Recoil falls by 2000 per frame and stops at 0. It widens the drift divisor below and the
		// AI waypoint radius in think().
		this.recoil = Math.max(0, this.recoil - 2000);
		if (this.frozen) {
			this.turnRate = 0;
		}
		this.targetDist = Math.abs(this.targetY - this.yFixed) + Math.abs(this.xFixed - this.targetX);
		if (!this.finished2) {
			if (this.disabled && GameMath.gameTime - this.stunStart > this.stunTicks) {
				this.disabled = false;
				this.alive = true;
			}
		}
		if (!this.isPlayer && !this.disabled) {
			this.steer();
		}
		// pushForce comes from the player input in think() or from steer(), and a disabled or
		// finished car ignores it. Friction then takes toFixed(180) per frame above toFixed(200),
		// except while knocked back.
		if (!this.disabled && !this.finished2) {
			this.speed += this.pushForce;
		}
		if (this.speed > GameMath.toFixed(200) && !this.knockedBack) {
			this.speed -= GameMath.toFixed(180);
		}
		// The speed is capped at maxSpeed plus bonusSpeed plus boostSpeed, so an active boost
		// raises the cap.
		this.speed = Math.max(0, Math.min(this.speed, this.maxSpeed + this.bonusSpeed + this.boostSpeed));
		this.prevAngle = this.heading;
		this.heading += this.turnRate;
		this.targetAngle += this.turnRate;
		this.heading = GameMath.normalizeAngle(this.heading);
		this.prevHeadingLag = this.headingLag;
		// headingLag is how far the travel direction lags behind the facing. Above 25 it costs
		// speed, which the clamp on the next frame brings back to 0 or more.
		this.headingLag = Math.abs(this.targetAngle - this.steerTarget);
		if (this.headingLag > 25) {
			this.speed -= GameMath.toFixed(250);
		}
		// Sharp turn by the player: leave skid marks.
		if (this.headingLag > 30 && this.isPlayer && !this.touchingWall) {
			// A new trail starts when recoil has just appeared, when the lag first passes 30, or
			// after wall contact while a trail is showing. Two points are added each frame, one at
			// the car and one 6 pixels to its side.
			if (this.lastRecoil == 0 && this.recoil != 0 || this.prevHeadingLag < 30 || this.wasTouching && RaceScreen.instance.flashing) {
				RaceScreen.instance.resetTrail();
				RaceScreen.instance.flashing = true;
			}
			RaceScreen.instance.addTrailPoint(super.x, super.y, true);
			int sideAngle = GameMath.normalizeAngle(this.smoothAngle + 90);
			int sideDX = GameMath.fixedMul(6 << 10, GameMath.fixedSin(sideAngle)) >> 10;
			int sideDY = GameMath.fixedMul(6 << 10, -GameMath.fixedCos(sideAngle)) >> 10;
			RaceScreen.instance.addTrailPoint(super.x + sideDX, super.y + sideDY, false);
		}
		this.lastRecoil = this.recoil;
		if (this.headingLag != 0) {
			// The direction of travel (smoothAngle) lags behind the facing. The lag closes faster
			// at low speed. The divisor has a floor of 100, and the step never overshoots
			// headingLag.
			int catchup = GameMath.fixedDiv(this.headingLag << 10, Math.max(100, GameMath.fixedMul(this.speed, this.driftFactor + this.recoil))) >> 10;
			catchup = Math.min(catchup, this.headingLag);
			if (this.targetAngle < this.steerTarget) {
				catchup = -catchup;
			}
			this.smoothAngle += catchup;
			this.steerTarget += catchup;
		} else {
			this.smoothAngle = this.heading;
			this.steerTarget = this.targetAngle;
		}
		// The lag is measured again after the catch-up, so the next frame starts from the reduced
		// value.
		this.headingLag = Math.abs(this.targetAngle - this.steerTarget);
		this.smoothAngle = GameMath.normalizeAngle(this.smoothAngle);
		this.moveX = GameMath.fixedMul(this.speed, GameMath.fixedCos(this.smoothAngle));
		this.moveY = GameMath.fixedMul(this.speed, -GameMath.fixedSin(this.smoothAngle));
		// A finished car below a speed of 300 stops completely.
		if (this.finished2 && this.speed < GameMath.toFixed(300)) {
			this.moveX = 0;
			this.moveY = 0;
		}
		// While pushed off a wall, the push-off vector set in think() replaces normal motion
		// entirely.
		if (this.forcedMove) {
			this.moveX = this.forcedTurnRate;
			this.moveY = this.forcedSlipY;
		}
		this.prevX = this.xFixed;
		this.prevY = this.yFixed;
		// Lift grows by pushSpeed while pushSpeed falls by 256 each frame, which makes an arc. A
		// push of 1024 peaks at a lift of 1536 and lands after 7 frames.
		if (this.knockedBack) {
			this.pushSpeed -= 256;
			this.lift += this.pushSpeed;
			if (this.lift <= 0) {
				this.lift = 0;
				this.knockedBack = false;
			}
		}
		this.xFixed += this.moveX;
		this.yFixed += this.moveY;
		this.xFixed += this.slipX;
		this.yFixed += this.slipY;
		// Slip decays by toFixed(512) per frame towards 0 and never changes sign.
		int slipDecay = GameMath.toFixed(512);
		if (this.slipX < 0) {
			this.slipX += slipDecay;
			this.slipX = Math.min(0, this.slipX);
		} else if (this.slipX > 0) {
			this.slipX -= slipDecay;
			this.slipX = Math.max(0, this.slipX);
		}
		if (this.slipY < 0) {
			this.slipY += slipDecay;
			this.slipY = Math.min(0, this.slipY);
		} else if (this.slipY > 0) {
			this.slipY -= slipDecay;
			this.slipY = Math.max(0, this.slipY);
		}
		this.pushForce = 0;
	}

	public void steer() {
		// An AI car fires a boost when it is trailing the player and has boostsWhenBehind set, or
		// when it has just dropped in rank (a higher rank number). fire() ignores the call while a
		// boost is already running or there is no ammo.
		if (this.boostsWhenBehind && this.rank > RaceScreen.instance.playerCarRef.rank) {
			this.fire();
		}
		this.blocked = false;
		if (this.rank > this.lastRank) {
			this.fire();
		}
		int slope = GameMath.angleTo(this.xFixed, this.yFixed, this.targetX, this.targetY);
		slope = 360 - slope;
		// Turn towards the current waypoint, at most turnStep + padding per frame.
		int value = Math.abs(this.heading - slope);
		if (!this.frozen && !this.knockedBack) {
			if (value > this.turnStep + this.padding) {
				// A difference above 250 degrees means the shortest turn wraps across 0/360, so
				// the direction is flipped. With heading 10 and target 350, the heading decreases.
				if (value > 250) {
					if (slope > 200) {
						this.heading -= (this.turnStep + this.padding);
						this.targetAngle -= (this.turnStep + this.padding);
					}
					if (slope < 160) {
						this.heading += (this.turnStep + this.padding);
						this.targetAngle += (this.turnStep + this.padding);
					}
				} else if (this.heading < slope) {
					this.heading += (this.turnStep + this.padding);
					this.targetAngle += (this.turnStep + this.padding);
				} else {
					this.heading -= (this.turnStep + this.padding);
					this.targetAngle -= (this.turnStep + this.padding);
				}
			} else {
				// Within one step the heading snaps to the target, and targetAngle moves by the
				// same amount so the lag is kept.
				this.targetAngle -= (this.heading - slope);
				this.heading = slope;
			}
		}
		// An AI car accelerates only once it has nearly caught up with its facing (lag under 10)
		// and is below its speed cap.
		if (!this.knockedBack && !this.disabled && this.headingLag < 10 && this.speed < this.maxSpeed + this.bonusSpeed + this.boostSpeed) {
			this.pushForce = this.thrust;
		}
	}

	public void paint(Graphics g, final int scrollX, final int scrollY) {
		// The shadow is drawn 3 pixels down and right, before the car, so the car covers it.
		RaceScreen.instance.sparkFrames[this.frameIndex].draw(g, super.x + super.offsetX + scrollX + 3, super.y + super.offsetY + scrollY + 3);
		if (this.carIndex == 3) {
			if (RaceScreen.instance.flashing) {
				RaceScreen.instance.drawTrail(g, scrollX, scrollY);
			}
		}
		int yOffset = 0;
		if (this.knockedBack) {
			yOffset = -(this.lift >> 10);
		}
		if (this.boostSpeed != 0) {
			int halfSize = RaceScreen.instance.nitroFrames[0].width >> 1;
			// raceTime >> 2 & 1 alternates between two nitro frames every 4 ms of race time.
			RaceScreen.instance.nitroFrames[(int) (this.raceTime >> 2 & 1L)].draw(g, super.x + scrollX + this.aimX - halfSize,
					super.y + scrollY + yOffset + this.aimY - halfSize);
		}
		// While knocked back, the car is drawn raised by its lift in pixels, and the shadow stays
		// on the ground.
		this.frames[this.frameIndex].draw(g, super.x + super.offsetX + scrollX, super.y + super.offsetY + scrollY + yOffset);
	}
}

/*
 * Game objects such as mines, oil slicks and missiles that are placed on the race track and act on
 * the cars in RaceScreen.instance.cars. Construction registers the object in
 * RaceScreen.instance.objectList (except type 8) and seeds a fixed-point position with 10
 * fractional bits. update() advances the frame animation and moves by velocity; think() runs the
 * per-type behaviour, using findTarget() and the box test in collidesWith(); paint() draws the
 * current frame. The arena bounds and other statics are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite2 {
	public static final int ROLLING_MINE = 1;
	public static final int BOUNCING_MINE = 2;
	public static final int OIL_SLICK = 6;
	public static final int MISSILE = 7;
	public static final int JUMP_OBJECT = 13;
	
	public static GameMath mathUtil;
	public static int oilCount;
	public static int minX,maxX,minY,maxY;
	// The active area around the player: set at start from the screen size.
	public static int activeMarginX, activeMarginY, activeWidth, activeHeight;
	public static int spawnX,spawnY;
	public static int timeLimit;
	public static int score;
	
	public boolean alive = true;
	public boolean finished;
	public int xFixed,yFixed;
	public int frameIndex;
	public int velocityX,velocityY;
	public int x,y;
	public int offsetX,offsetY;
	public int width,height;
	
	public int frameDelay; 
	public int type;
	public int angle;
	public int power;
	public int hitsLeft;
	public int kind;
	public Sprite frames[];
	public long lastFrameTime;
	public int left,top,right,bottom, radius;

	/**
	 * Only the frames are set; type stays 0 and the hit box is not computed until updateBounds()
	 * runs.
	 */
	public Sprite2(Sprite[] frames) {
		this.frames = frames;
		RaceScreen.instance.objectList.add(this);
		width = frames[0].width;
		height = frames[0].height;
	}
	
	public Sprite2(Sprite[] frames, int objectType, int startX,
			int startY, int objectRadius) {
		this.frames = frames;
		if(objectType != 8) RaceScreen.instance.objectList.add(this);
		
		this.width = frames[0].width;
		this.height = frames[0].height;
		this.type = objectType;
		this.x = startX;
		this.y = startY;

		switch (objectType) {
		case Sprite2.MISSILE:
			hitsLeft = 8;
			radius = objectRadius;
			kind = GameMath.toFixed(500);
			break;
		// Types 5 and 6 keep offsets at 0, so they are drawn from their top-left corner instead of
		// centred.
		case 5:
		case Sprite2.OIL_SLICK:
			break;
		default:
			velocityY = 0;
			velocityX = 0;
			// Centres the sprite on its position: a 16-pixel-wide frame gives offsetX -8.
			offsetX = -(this.width / 2);
			offsetY = -(this.height / 2);
			frameIndex = 0;
			if(objectType == Sprite2.JUMP_OBJECT) 
				radius = GameMath.toFixed(3);
			break;
		}

		lastFrameTime = GameMath.currentTime;
		// positions are kept with 10 fractional bits
		xFixed = (this.x << 10);
		yFixed = (this.y << 10);
		// Runs last because the box depends on the offsets and radius set above.
		updateBounds();
	}
	
	public void destroy() {
		RaceScreen.instance.objectList.remove(this);
	}

	public void update() {
		
		// The delay is reset on every call, so frames change at most once every 100 time units
		// whatever was stored before.
		frameDelay = 100;
		if (GameMath.currentTime - lastFrameTime >= frameDelay) {
			// A running animation loops; once finished is set, the index climbs past the last
			// frame, and reaching frames.length retires the object.
			if (!finished) {
				frameIndex = ++frameIndex % frames.length;
			}
			else frameIndex++;
			lastFrameTime = GameMath.currentTime;
			if(finished && (frameIndex == frames.length)) {
				Tank.spawnCount--;
				alive = false;
			}
		}
		
		// Pixel coordinates are the fixed-point values shifted down: xFixed 5120 gives x = 5.
		xFixed += velocityX;
		yFixed += velocityY;
		x = xFixed >> 10;
		y = yFixed >> 10;
	}
	
	public void think() {
		switch(type) {
		
			case ROLLING_MINE:
				if (inArena(x,y)) {
					// Counts ticks spent inside the arena; the car whose index equals kind is
					// ignored until this reaches 10.
					angle++;
					int whoTouches = 0;
					if ((whoTouches = findTarget()) != -1 && !RaceScreen.instance.cars[whoTouches].knockedBack && (whoTouches != kind || angle >= 10)) {
						if (RaceScreen.instance.cars[whoTouches].speed > 2000) {
							RaceScreen.instance.cars[whoTouches].recoil = 20000;
						}
					}
				}
				break;
				
			case OIL_SLICK:
				
				if (inArena(x,y)) {

					int whoTouches = findTarget();
					if (whoTouches != -1) {
						// The knockback uses the car's own current speed on every tick that it
						// overlaps the slick.
						RaceScreen.instance.cars[whoTouches].applyKnockback(RaceScreen.instance.cars[whoTouches].speed);
					}

				}
				break;
			case MISSILE:
				int explodeOthers = 0;
				// The index points into RaceScreen.instance.cars, or is -1 when no car overlaps.
				int whoTouches = findTarget(); // sprite index
                    
                if(whoTouches != -1 && !RaceScreen.instance.cars[whoTouches].knockedBack)
                {
                    if(RaceScreen.instance.cars[whoTouches].isPlayer) Sprite.playMidi(10,false);
                    // Setting finished makes update() play the frames once and then mark the
                    // missile not alive.
                    if ((!finished) && !RaceScreen.instance.cars[whoTouches].finished2)
                    {
                        finished = true;
                    } 
                    
                    if(RaceScreen.instance.cars[whoTouches].speed > GameMath.toFixed(3500))
                        explodeOthers = 1;
                    // The hit adds power from the car's speed: with speed 1000, kinds 1333 and
                    // 1000 add 1500 and any other kind adds 2000.
                    if(kind == 1333)
                    {
                        power += RaceScreen.instance.cars[whoTouches].speed + (RaceScreen.instance.cars[whoTouches].speed / 2);
                        RaceScreen.instance.cars[whoTouches].speed /= 2;
                        // Puts the car back at its previous position so it does not stay inside
                        // the missile.
                        RaceScreen.instance.cars[whoTouches].xFixed =  RaceScreen.instance.cars[whoTouches].prevX;
                        RaceScreen.instance.cars[whoTouches].yFixed =  RaceScreen.instance.cars[whoTouches].prevY;
                    } else
                    if(kind == 1000)
                    {
                        power += RaceScreen.instance.cars[whoTouches].speed + (RaceScreen.instance.cars[whoTouches].speed / 2);
                        RaceScreen.instance.cars[whoTouches].speed -= GameMath.toFixed(200);
                    } else
                    {
                        power += RaceScreen.instance.cars[whoTouches].speed << 1;
                    }
                    hitsLeft--;
                    // If the sum passes 360 it is clamped to 360, and abs turns a negative sum
                    // into a positive angle.
                    angle = RaceScreen.instance.cars[whoTouches].smoothAngle + GameMath.nextRandom() % 20;
                    angle = Math.abs(Math.min(angle, 360));
                } 
				
				if (RaceScreen.instance.isBlocked(xFixed, yFixed)) {

					hitsLeft--;
					// The returned axis picks the bounce rule below, and the missile is snapped to
					// the edge point that RaceScreen reports.
					int axis = RaceScreen.instance.tileHit(velocityX,velocityY,xFixed,yFixed,angle, xFixed - velocityX, yFixed - velocityY);
					if(RaceScreen.hitEdgeA != null) {
						xFixed = RaceScreen.hitEdgeA[0] << 10;
						yFixed = RaceScreen.hitEdgeA[1] << 10;
					}
					else if (RaceScreen.hitEdgeB != null) {
						xFixed = RaceScreen.hitEdgeB[0] << 10;
						yFixed = RaceScreen.hitEdgeB[1] << 10;
					}
					
					// Halves power, keeping the larger half: 7 becomes 4.
					power -= power / 2;
					// bounce the heading off the edge that was hit
					int tileAngle = 45;
					// Axis 1 gives 45 or 135, axis 2 gives 135 or 225, axis 5 gives 315 or 45,
					// axis 6 gives 225 or 315, and negative axes reverse the heading.
					switch (axis) {
						case 1:
							if (angle > 270) {
								angle = 90 - tileAngle;
							} else {
								angle = 90 + tileAngle;
							}
							break;
						case 2:
							if (angle < 180) {
								angle = 180 - tileAngle;
							} else {
								angle = 180 + tileAngle;
							}
							break;
						case 5:
							if (angle > 180) {
								angle = 360 - tileAngle;
							} else {
								angle = tileAngle;
							}
							break;
						case 6:
							if (angle > 90) {
								angle = 270 - tileAngle;
							} else {
								angle = 270 + tileAngle;
							}
							break;
						case -1:
						case -2:
						case -3:
						case -4:
							angle -= 180;
					}
					angle = GameMath.normalizeAngle(angle);
				}
					
				if (power != 0) {
					// Friction removes toFixed(kind) every tick while the missile moves; the next
					// lines keep power from going below zero.
					power -= GameMath.toFixed(kind);
				}
				if (power <= 0 )
					power = 0;
				
				// Caps speed at toFixed(9000) after any hit has added power.
				power = Math.min(power, GameMath.toFixed(9000));

				velocityX = GameMath.fixedMul(power, GameMath.fixedCos(angle));
				// Sine is negated because screen y grows downward, so 90 degrees moves the missile
				// up.
				velocityY = GameMath.fixedMul(power, -GameMath.fixedSin(angle));

				// The missile moves itself here as well as in update().
				xFixed += velocityX;
				yFixed += velocityY;
				x = xFixed >> 10;
				y = yFixed >> 10;

				// A car faster than toFixed(3500) set this flag and triggers a smaller extra
				// explosion.
				if (explodeOthers != 0) {
					Tank.explode(this, 1, true, true, velocityX, velocityY, false);
				}
				if (hitsLeft <= 0) {
					// Kind 1333 leaves two rolling mines 10 pixels apart and kind 1000 leaves two
					// bouncing mines 5 pixels apart.
					if(kind == 1333) {
						Tank.explode(this, 10, false, false, velocityX, velocityY, false);
						RaceScreen.instance.spawnObject(Sprite2.ROLLING_MINE, x, y, true);
						RaceScreen.instance.spawnObject(Sprite2.ROLLING_MINE, x + 10, y + 10, true);
					}
					else if(kind == 1000) {
						Tank.explode(this, 5, false, false, velocityX, velocityY, false);
						RaceScreen.instance.spawnObject(Sprite2.BOUNCING_MINE, x, y, true);
						RaceScreen.instance.spawnObject(Sprite2.BOUNCING_MINE, x + 5, y + 5, true);
					}
					else {
						Tank.explode(this, 2, true, true, velocityX, velocityY, false);
					}
					
					// Removing the object from the list stops further ticks.
					this.destroy();
				}
				break;
		}
	}
	
	public void paint(Graphics graphics, int originX, int originY) {
		// A negative frame index hides the object.
		if (this.frameIndex < 0) {
			return;
		}

		this.frames[this.frameIndex].draw(graphics,x + this.offsetX + originX,y + this.offsetY + originY);
	}
	
	public int findTarget() {
		// Returns the first overlapping car in array order, so only one car is affected per tick.
		for (int i = 0; i < RaceScreen.instance.cars.length; i++) if (collidesWith(RaceScreen.instance.cars[i])) return i;
		return -1;
	}
	
	public void updateBounds() {
		// Shrinks the drawn box by radius on each side: width 16, offsetX -8 and radius 2 give
		// left -6 and right 6.
		left = offsetX + (radius);
		top = offsetY + (radius);
		right = width + offsetX - (radius);
		bottom = height + offsetY - (radius);
	}
	
	public static boolean inArena(int x,int y) {
		// The bounds are strict, so a point exactly on minX counts as outside.
		return x > minX && x  < maxX && y > minY && y < maxY;
	}
	
	public boolean collidesWith(Sprite2 b) {
		// Boxes that only touch along an edge do not collide.
		if(x + left >= b.x + b.right) return false;
		if(x + right <= b.x + b.left) return false;
		if(y + top >= b.y + b.bottom) return false;
		if(y + bottom <= b.y + b.top) return false;
		return true;
	}

}

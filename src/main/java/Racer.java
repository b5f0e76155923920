/*
 * Simulates one computer-driven car on the track held by GameCanvas. Each update turns speed into
 * road positions, reacts to the tiles under and ahead of the car (stop tiles, ramps, obstacles,
 * hills), then accelerates, steers the sideways offset toward a chosen target and keeps it on the
 * road. chooseTargetOffset makes the steering choices, and isBlocked with overlaps handles contact
 * with the player. Static counters shared by all instances set each new car's start slot, side and
 * colour, and record finishing order.
 */
import java.util.Random;

public class Racer {
	int speed;
	int topSpeed;
	int accelRate;
	/**
	 * Distance left over between updates; each road position costs GameCanvas.tileLength of it.
	 */
	public int distanceAccum;
	int carWidth;
	public int position;
	private int lookahead;
	boolean steerLeft;
	boolean featureAhead;
	int featureIndex;
	/**
	 * Running total of track slopes just ahead of the car; its sign picks which edge to aim for on
	 * curves.
	 */
	int pendingSteer;
	/**
	 * Sideways position in tenths of a sprite-width unit, zero at the road centre.
	 */
	public int lateralOffset;

	public static final int[] spriteWidths = { 40, 30, 20 };
	public static final int[] spriteHeights = { 23, 17, 12 };
	/**
	 * Maps a depth index to a sprite size index: 0 to 3 give size 0, 4 to 7 size 1, and the rest
	 * size 2.
	 */
	public static final int[] depthSize = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
			2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

	// opaque ARGB colours: blue, green, yellow, red
	public static final int[] colors = { 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

	public static final int[][] spriteSrcX = { { 0, 80, 40 }, { 40, 80, 60 }, { 0, 80, 40 } };

	public static final int[][] spriteSrcY = { { 0, 0, 23 }, { 0, 17, 23 }, { 23, 34, 35 } };

	/**
	 * Results of clampToBounds, shared by all racers, so callers read them right after a true
	 * return.
	 */
	public static int clampedSpeed;
	public static int clampedOffset;
	public boolean jumping;
	public int jumpTicks;
	public int jumpHeight;
	public int jumpDuration;
	public int finishOrder;
	private int targetOffset;
	private boolean hasFinished;
	public static int instanceCount = 0;
	int colorIndex;
	private static Random random = new Random();

	public Racer(int maxSpeed, int lookaheadTiles, int accelFactor) {
		jumping = false;
		jumpTicks = 0;
		jumpHeight = 0;
		jumpDuration = 0;
		hasFinished = false;
		carWidth = spriteWidths[0];
		accelRate = 0;
		targetOffset = 0;
		pendingSteer = 0;
		featureIndex = 0;
		featureAhead = false;
		steerLeft = true;
		finishOrder = 0;
		topSpeed = maxSpeed;
		lookahead = lookaheadTiles;
		distanceAccum = 0;
		// Two consecutive cars share each start slot: counts 0 and 1 start at 4, and counts 2 and
		// 3 start at 7.
		position = 4 + instanceCount / 2 * 3;
		speed = 30;
		accelRate = accelFactor;
		// Even counts aim for the left edge and odd counts for the right, so paired cars start
		// side by side.
		chooseTargetOffset(0, true, instanceCount % 2 == 0);
		lateralOffset = targetOffset;
		// Reads the count before incrementing, so colours cycle 0, 1, 2 across construction order.
		colorIndex = instanceCount++ % 3;
		hasFinished = false;
		// Primes the slope total over the first lookaheadTiles positions.
		for (int i = 0; i < lookaheadTiles; ++i) {
			pendingSteer += GameCanvas.getSlopeX(position + i);
		}
	}

	public boolean isBlocked() {
		// Checks only when the player is one or two positions ahead; offsets divided by 10 give
		// left edges in sprite-width units.
		if (GameCanvas.trackPosition - position > 0 && GameCanvas.trackPosition - position < 3) {
			return overlaps(GameCanvas.trackCursor / 10 - GameCanvas.carWidth / 2, GameCanvas.carWidth,
					lateralOffset / 10 - carWidth / 2, carWidth);
		}
		return false;
	}

	public static final boolean clampToBounds(int aSpeed, int anOffset, int aWidth) {
		boolean outOfBounds = false;
		// For a car 40 wide the limit is 10*(90-20) = 700; past it, speed loses a fifth (200
		// becomes 160) and the offset snaps to the nearer edge.
		final int limit = 10 * (90 - aWidth / 2);
		if (anOffset < -limit || anOffset > limit) {
			outOfBounds = true;
			clampedSpeed = Math.max(aSpeed - aSpeed / 5, 0);
			clampedOffset = (anOffset > limit) ? limit : (-limit);
		}
		return outOfBounds;
	}

	public static int computeDrag(int aSpeed, int aPosition) {
		// Curves push the car outward in proportion to speed: slope 2 at speed 160 gives -40.
		return -GameCanvas.getSlopeX(aPosition) * aSpeed / 8;
	}

	public static final int computeAcceleration(int aSpeed, int aGain) {
		// Gain shrinks as speed nears GameCanvas.MAX_SPEED, with 2 added on top; aGain must not be
		// zero.
		return (GameCanvas.MAX_SPEED - aSpeed) / aGain + 2;
	}

	int randomInt(int max) {
		// The remainder lies strictly between -max and max, so the result falls in 0 to max-1.
		return Math.abs(random.nextInt() % max);
	}

	public void update() {
		distanceAccum += speed * 100;
		// Each pass consumes one tileLength of accumulated distance, so a high speed can
		// advance several road positions in a single update.
		while (distanceAccum > GameCanvas.tileLength) {
			distanceAccum -= GameCanvas.tileLength;
			if (position <= GameCanvas.courseLength) {
				// Slides the slope total forward by dropping the slope being left and adding one
				// further ahead.
				pendingSteer -= GameCanvas.getSlopeX(position);
				++position;
				pendingSteer += GameCanvas.getSlopeX(position + lookahead);
				if (position >= featureIndex) {
					featureAhead = false;
				}
				// Running into the player from behind costs two positions and sends the car to a
				// fresh side.
				if (isBlocked()) {
					if (position > 2) {
						position -= 2;
					}
					chooseTargetOffset(0, false, false);
				}
			} else {
				// The shared finishCounter gives the first car past the end order 1, the next car
				// 2, and so on.
				if (!hasFinished) {
					++finishCounter;
					finishOrder = finishCounter;
					hasFinished = true;
				}
				speed /= 2;
				// After the finish the car rolls on, halving speed each tile, and stops advancing
				// 40 positions past the end.
				if (position < GameCanvas.courseLength + 40) {
					++position;
				}
			}
			// the tile kind is kept in bits 2-4, the low two bits tell its side
			if (!jumping && (GameCanvas.courseData[position] & GameCanvas.TYPE_MASK) == GameCanvas.TYPE_STOP) {
				speed = 0;
				distanceAccum = 0;
			}
			int rise = GameCanvas.getSlopeY(position + 1) - GameCanvas.getSlopeY(position - 1);
			int ramp = 0;
			// A ramp counts only when the car body reaches the ramp's half of the road: side 0
			// needs the left edge left of centre, and side 1 needs the right edge right of centre.
			if ((GameCanvas.courseData[position] & GameCanvas.TYPE_MASK) == GameCanvas.TYPE_RAMP
					&& (((GameCanvas.courseData[position] & GameCanvas.SIDE_MASK) == 0
							&& lateralOffset - 10 * carWidth / 2 < 0)
							|| ((GameCanvas.courseData[position] & GameCanvas.SIDE_MASK) == 1
									&& lateralOffset + 10 * carWidth / 2 > 0))) {
				ramp = 1;
				rise += 5;
			}
			if (rise > 1 && !jumping) {
				// For example, speed 200 with no ramp and rise 3 gives (1+0)*3 = 3 ticks of
				// rising jump before it falls.
				jumpDuration = (speed * 2 / GameCanvas.MAX_SPEED + ramp) * rise;
				if (jumpDuration > 0) {
					jumping = true;
					// Starts at -1 so the increment below makes the first jump tick 0.
					jumpTicks = -1;
					jumpHeight = 0;
				}
			}
			if (jumping) {
				++jumpTicks;
				if (jumpTicks > jumpDuration) {
					--jumpHeight;
					// The jump height falls one per tick after the limit and ends the jump at zero.
					if (jumpHeight <= 0) {
						jumping = false;
						jumpHeight = 0;
					}
				} else {
					++jumpHeight;
				}
			}
			// A ramp ahead draws the car toward its side, while an obstacle ahead sends it to the
			// opposite side.
			if ((GameCanvas.courseData[position + lookahead] & GameCanvas.TYPE_MASK) == GameCanvas.TYPE_RAMP) {
				featureAhead = true;
				featureIndex = position + lookahead;
				if ((GameCanvas.courseData[position + lookahead] & GameCanvas.SIDE_MASK) != 0) {
					steerLeft = false;
				} else {
					steerLeft = true;
				}
			}
			if ((GameCanvas.courseData[position + lookahead] & GameCanvas.TYPE_MASK) == GameCanvas.TYPE_OBSTACLE) {
				featureAhead = true;
				featureIndex = position + lookahead;
				if ((GameCanvas.courseData[position + lookahead] & GameCanvas.SIDE_MASK) != 0) {
					steerLeft = true;
				} else {
					steerLeft = false;
				}
			}
		}
		speed += computeAcceleration(speed, accelRate);
		if (speed >= topSpeed) {
			speed = topSpeed;
		}
		lateralOffset += computeDrag(speed, position);
		final int deltaOffset = lateralOffset - targetOffset;
		final int savedOffset = lateralOffset;
		if (deltaOffset > 0) {
			// The steering step shrinks as speed rises and never overshoots the target: topSpeed
			// 200 at speed 160 gives 10 + (200-140)/2 = 40.
			lateralOffset -= Math
					.min(10 + (topSpeed - 7 * (speed >> 3)) / 2, deltaOffset);
		} else if (deltaOffset < 0) {
			lateralOffset += Math
					.min(10 + (topSpeed - 7 * (speed >> 3)) / 2, -deltaOffset);
		}
		// If the move runs into the player, the car keeps its old offset and loses a tenth of its
		// speed.
		if (isBlocked()) {
			speed = Math.max(0, speed - speed / 10);
			lateralOffset = savedOffset;
		}
		if (featureAhead) {
			// When the car is far from its line near a feature, it brakes by a sixteenth and
			// re-picks a target on the side the feature asks for.
			if (Math.abs(deltaOffset) > 112) {
				speed -= speed / 16;
			}
			chooseTargetOffset(0, featureAhead, steerLeft);
		} else if (pendingSteer != 0) {
			chooseTargetOffset(pendingSteer, false, false);
			int lookAheadDrag = 0;
			// Adds up drag over the next five positions to predict the drift, braking above speed
			// 100 if that would pass the far edge (900 less half the car width).
			for (int k = 4; k >= 0; --k) {
				lookAheadDrag += computeDrag(speed, position + k);
			}
			if (targetOffset < 0) {
				if (lookAheadDrag + lateralOffset > 900 - 10 * carWidth / 2
						&& speed > 100) {
					speed -= speed / 16;
				}
			} else if (lateralOffset + lookAheadDrag < -900 + 10 * carWidth / 2
					&& speed > 100) {
				speed -= speed / 16;
			}
		} else if (randomInt(64) == 0) {
			chooseTargetOffset(0, false, false);
		}
		if (clampToBounds(speed, lateralOffset, carWidth)) {
			speed = clampedSpeed;
			lateralOffset = clampedOffset;
		}
	}

	public static boolean overlaps(int leftA, int widthA, int leftB,
			int widthB) {
		// True when the half-open spans starting at leftA and leftB intersect: 0 width 10 and 5
		// width 10 overlap, but 0 width 5 and 5 width 10 do not.
		return (leftA >= leftB && leftA - leftB < widthB)
				|| (leftB > leftA && leftB - leftA < widthA);
	}

	public static int finishCounter = 0;

	// picks a target offset close to the left (negative) or right (positive) road edge
	public void chooseTargetOffset(int roadCurve, boolean featureFlag,
			boolean steerLeftFlag) {
		// Goes left on a coin toss when there is neither curve nor feature, on a negative curve,
		// or when a feature asks for left; otherwise goes right.
		if ((randomInt(2) == 0 && roadCurve == 0 && !featureFlag)
				|| (roadCurve < 0 && !featureFlag) || (featureFlag && steerLeftFlag)) {
			// For a car 40 wide the left target falls in -670 to -600 and the right one in 600 to
			// 670, inside the clamp limit of 700.
			targetOffset = (-90 + carWidth / 2 + 3 + randomInt(8)) * 10;
		} else {
			targetOffset = (90 - carWidth / 2 - 3
					- randomInt(8)) * 10;
		}
	}

}

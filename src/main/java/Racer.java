import java.util.Random;

public class Racer {
	int speed;
	int topSpeed;
	int accelRate;
	public int distanceAccum;
	int carWidth;
	public int position;
	private int lookahead;
	boolean steerLeft;
	boolean cornerAhead;
	int cornerIndex;
	int pendingSteer;
	public int lateralOffset;

	public static final int[] speedLimits = { 40, 30, 20 };
	public static final int[] longLimits = { 23, 17, 12 };
	public static final int[] segmentKinds = new int[44];
	static {
		segmentKinds[0] = 0;
		segmentKinds[1] = 0;
		segmentKinds[2] = 0;
		segmentKinds[3] = 0;
		segmentKinds[4] = 1;
		segmentKinds[5] = 1;
		segmentKinds[6] = 1;
		segmentKinds[7] = 1;
		segmentKinds[8] = 2;
		segmentKinds[9] = 2;
		segmentKinds[10] = 2;
		segmentKinds[11] = 2;
		segmentKinds[12] = 2;
		segmentKinds[13] = 2;
		segmentKinds[14] = 2;
		segmentKinds[15] = 2;
		segmentKinds[16] = 2;
		segmentKinds[17] = 2;
		segmentKinds[18] = 2;
		segmentKinds[19] = 2;
		segmentKinds[20] = 2;
		segmentKinds[21] = 2;
		segmentKinds[22] = 2;
		segmentKinds[23] = 2;
		segmentKinds[24] = 2;
		segmentKinds[25] = 2;
		segmentKinds[26] = 2;
		segmentKinds[27] = 2;
		segmentKinds[28] = 2;
		segmentKinds[29] = 2;
		segmentKinds[30] = 2;
		segmentKinds[31] = 2;
		segmentKinds[32] = 2;
		segmentKinds[33] = 2;
		segmentKinds[34] = 2;
		segmentKinds[35] = 2;
		segmentKinds[36] = 2;
		segmentKinds[37] = 2;
		segmentKinds[38] = 2;
		segmentKinds[39] = 2;
		segmentKinds[40] = 2;
		segmentKinds[41] = 2;
		segmentKinds[42] = 2;
		segmentKinds[43] = 2;
	}

	// opaque ARGB colours: blue, green, yellow, red
	public static final int[] colors = new int[4];
	static {
		colors[0] = 0xFF0000FF;
		colors[1] = 0xFF00FF00;
		colors[2] = 0xFFFFFF00;
		colors[3] = 0xFFFF0000;
	}

	public static final int[][] laneOffsets = { { 0, 80, 40 }, { 40, 80, 60 }, { 0, 80, 40 } };

	public static final int[][] laneShades = { { 0, 0, 23 }, { 0, 17, 23 }, { 23, 34, 35 } };

	public static int boundX;
	public static int boundY;
	public boolean drifting;
	public int driftTicks;
	public int driftLevel;
	public int driftLimit;
	public int finishOrder;
	private int targetAngle;
	private boolean hasFinished;
	public static int instanceCount = 0;
	int lane;
	private static Random random = new Random();

	public Racer(int maxSpeed, int laneLookahead, int accelFactor) {
		drifting = false;
		driftTicks = 0;
		driftLevel = 0;
		driftLimit = 0;
		hasFinished = false;
		carWidth = speedLimits[0];
		accelRate = 0;
		targetAngle = 0;
		pendingSteer = 0;
		cornerIndex = 0;
		cornerAhead = false;
		steerLeft = true;
		finishOrder = 0;
		topSpeed = maxSpeed;
		lookahead = laneLookahead;
		distanceAccum = 0;
		// Racers start in pairs: instances 0 and 1 at position 4, 2 and 3 at 7, and so on.
		position = 4 + instanceCount / 2 * 3;
		speed = 30;
		accelRate = accelFactor;
		chooseTargetAngle(0, true, instanceCount % 2 == 0);
		lateralOffset = targetAngle;
		// Reads the count before incrementing, so lanes cycle 0, 1, 2 across construction order.
		lane = instanceCount++ % 3;
		hasFinished = false;
		for (int i = 0; i < laneLookahead; ++i) {
			pendingSteer += GameCanvas.getSlopeX(position + i);
		}
	}

	public boolean isBlocked() {
		// Only racers one or two positions behind the player are checked for collision.
		if (GameCanvas.trackPosition - position > 0 && GameCanvas.trackPosition - position < 3) {
			return overlaps(GameCanvas.trackCursor / 10 - GameCanvas.carWidth / 2, GameCanvas.carWidth,
					lateralOffset / 10 - carWidth / 2, carWidth);
		}
		return false;
	}

	public static final boolean clampToBounds(int aSpeed, int anOffset, int aWidth) {
		boolean outOfBounds = false;
		// Offsets are in tenths; a width of 40 gives a limit of 700.
		final int limit = 10 * (90 - aWidth / 2);
		if (anOffset < -1 * limit || anOffset > limit) {
			outOfBounds = true;
			// Leaving the road costs a fifth of the speed and snaps the offset back to the nearest
			// edge.
			final int tmpX = Math.max(aSpeed - aSpeed / 5, 0);
			final int tmpY = (anOffset > limit) ? limit : (-limit);
			boundX = tmpX;
			boundY = tmpY;
		}
		return outOfBounds;
	}

	public static int computeDrag(int aSpeed, int aPosition) {
		return -GameCanvas.getSlopeX(aPosition) * aSpeed / 8;
	}

	public static final int computeDelay(int aSpeed, int aGain) {
		return (400 - aSpeed) / aGain + 2;
	}

	int randomInt(int max) {
		// Math.abs keeps the remainder of a negative nextInt non-negative, giving 0..max-1.
		return Math.abs(random.nextInt() % max);
	}

	public void update() {
		distanceAccum += speed * 100;
		// Each pass consumes one tileLength of accumulated distance, so a high speed can
		// advance several road positions in a single update.
		while (distanceAccum > GameCanvas.tileLength) {
			distanceAccum -= GameCanvas.tileLength;
			if (position <= GameCanvas.courseLength) {
				// pendingSteer is a running sum of slopes over the window [position,
				// position+lookahead); drop the slope leaving the window before adding the one
				// entering it.
				pendingSteer -= GameCanvas.getSlopeX(position);
				++position;
				pendingSteer += GameCanvas.getSlopeX(position + lookahead);
				if (position >= cornerIndex) {
					cornerAhead = false;
				}
				if (isBlocked()) {
					// Knocks the racer back two positions on a hit, but never below position 1.
					if (position > 2) {
						position -= 2;
					}
					chooseTargetAngle(0, false, false);
				}
			} else {
				if (!hasFinished) {
					++finishCounter;
					finishOrder = finishCounter;
					hasFinished = true;
				}
				// Past the finish the racer halves its speed every tick and rolls at most 40
				// positions further, keeping the tile lookups within range.
				speed /= 2;
				if (position < GameCanvas.courseLength + 40) {
					++position;
				}
			}
			// the tile kind is kept in bits 2-4, the low two bits tell its side
			if (!drifting && (GameCanvas.courseData[position] & 0x1C) == 0x14) {
				speed = 0;
				distanceAccum = 0;
			}
			int directionHint = GameCanvas.getSlopeY(position + 1) - GameCanvas.getSlopeY(position - 1);
			int edgeBoost = 0;
			if ((GameCanvas.courseData[position] & 0x1C) == 0x10
					&& (((GameCanvas.courseData[position] & 0x3) == 0x0
							&& lateralOffset - 10 * carWidth / 2 < 0)
							|| ((GameCanvas.courseData[position] & 0x3) == 0x1
									&& lateralOffset + 10 * carWidth / 2 > 0))) {
				edgeBoost = 1;
				directionHint += 5;
			}
			if (directionHint > 1 && !drifting) {
				// For example, speed 200 with no edge boost and directionHint 3 gives (1+0)*3 = 3
				// ticks of rising drift before it decays.
				driftLimit = (speed * 2 / 400 + edgeBoost) * directionHint;
				if (driftLimit > 0) {
					drifting = true;
					// Starts at -1 so the increment below makes the first drift tick 0.
					driftTicks = -1;
					driftLevel = 0;
				}
			}
			if (drifting) {
				++driftTicks;
				if (driftTicks > driftLimit) {
					--driftLevel;
					// Drift level falls one per tick after the limit and ends the drift at zero.
					if (driftLevel <= 0) {
						drifting = false;
						driftLevel = 0;
					}
				} else {
					++driftLevel;
				}
			}
			if ((GameCanvas.courseData[position + lookahead] & 0x1C) == 0x10) {
				cornerAhead = true;
				cornerIndex = position + lookahead;
				if ((GameCanvas.courseData[position + lookahead] & 0x3) != 0x0) {
					steerLeft = false;
				} else {
					steerLeft = true;
				}
			}
			if ((GameCanvas.courseData[position + lookahead] & 0x1C) == 0x18) {
				cornerAhead = true;
				cornerIndex = position + lookahead;
				if ((GameCanvas.courseData[position + lookahead] & 0x3) != 0x0) {
					steerLeft = true;
				} else {
					steerLeft = false;
				}
			}
		}
		speed += computeDelay(speed, accelRate);
		if (speed >= topSpeed) {
			speed = topSpeed;
		}
		lateralOffset += computeDrag(speed, position);
		final int deltaAngle = lateralOffset - targetAngle;
		final int savedOffset = lateralOffset;
		if (deltaAngle > 0) {
			lateralOffset -= Math
					.min(10 + (topSpeed - 7 * (speed >> 3)) / 2, deltaAngle);
		} else if (deltaAngle < 0) {
			lateralOffset += Math
					.min(10 + (topSpeed - 7 * (speed >> 3)) / 2, -deltaAngle);
		}
		if (isBlocked()) {
			speed = Math.max(0, speed - speed / 10);
			// A blocked racer loses a tenth of its speed and keeps the offset from before
			// steering, so it cannot slide through the player sideways.
			lateralOffset = savedOffset;
		}
		if (cornerAhead) {
			if (Math.abs(deltaAngle) > 112) {
				speed -= speed / 16;
			}
			chooseTargetAngle(0, cornerAhead, steerLeft);
		} else if (pendingSteer != 0) {
			chooseTargetAngle(pendingSteer, false, false);
			int lookAheadDrag = 0;
			for (int k = 4; k >= 0; --k) {
				lookAheadDrag += computeDrag(speed, position + k);
			}
			if (targetAngle < 0) {
				// Slows only above speed 100 when the next five positions' drag would push the car
				// past the far road edge (±900 minus half its width in tenths).
				if (lookAheadDrag + lateralOffset > 900 - 10 * carWidth / 2
						&& speed > 100) {
					speed -= speed / 16;
				}
			} else if (lateralOffset + lookAheadDrag < -900 + 10 * carWidth / 2
					&& speed > 100) {
				speed -= speed / 16;
			}
		} else if (randomInt(64) == 0) {
			chooseTargetAngle(0, false, false);
		}
		if (clampToBounds(speed, lateralOffset, carWidth)) {
			speed = boundX;
			lateralOffset = boundY;
		}
	}

	public static boolean overlaps(int sensorA, int sensorRad, int sensorB,
			int sensorRad2) {
		// True when the two spans overlap, each measured from its left edge with its own width.
		return (sensorA >= sensorB && sensorA - sensorB < sensorRad2)
				|| (sensorB > sensorA && sensorB - sensorA < sensorRad);
	}

	public static int finishCounter = 0;

	// picks a target offset close to the left (negative) or right (positive) road edge
	public void chooseTargetAngle(int roadCurve, boolean cornerFlag,
			boolean steerLeftFlag) {
		if ((randomInt(2) == 0 && roadCurve == 0 && !cornerFlag)
				|| (roadCurve < 0 && !cornerFlag) || (cornerFlag && steerLeftFlag)) {
			// With carWidth 40 the result lies between -670 and -600.
			targetAngle = (-90 + carWidth / 2 + 3 + randomInt(8)) * 10;
		} else {
			targetAngle = (90 - carWidth / 2 - 3
					- randomInt(8)) * 10;
		}
	}

}

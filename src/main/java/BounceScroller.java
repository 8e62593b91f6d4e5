/**
 * Moves an owner sprite's x or y coordinate in fixed-point steps, bouncing off or wrapping between
 * a min and max bound on each apply. attach chooses the axis (15 means position[0]) and seeds
 * position from the sprite. apply accelerates, moves and resolves the bounds, then storePosition
 * writes the rounded value back. A false notifyListener result ends the step before that write.
 */
public final class BounceScroller extends Anchor {
	private int maxBound;
	private int minBound;
	private int accel;
	private int maxSpeed;
	private int minSpeed;
	private int position;
	private int velocity;
	private int bounceLimit;
	private int bounceCount;
	private int lastEncoded;
	
	public BounceScroller(Sprite owner, int anchor2) {
		super(owner, anchor2);
		bounceLimit = 127;
		bounceCount = 0;
		maxSpeed = GameCanvas.fixedMax;
		minSpeed = 0;
		attach(owner, anchor2);
	}
	
	public final void attach(Sprite owner, int anchor2) {
		super.attach(owner, anchor2);
		rightEdge = 0;
		velocity = 0;
		topEdge = Integer.MIN_VALUE;
		leftEdge = Integer.MAX_VALUE;
		// Bounds start at the full fixed-point range, so the sprite only bounces once setEdge keys
		// 0 and 1 narrow them.
		minBound = GameCanvas.fixedMin;
		maxBound = GameCanvas.fixedMax;
		bottomEdge = 10;
		bounceLimit = 127;
		if(anchor2 == 15) {
			position = GameCanvas.intToFixed(owner.position[0]);
		} else {
			position = GameCanvas.intToFixed(owner.position[1]);
		}
	}
	
	public final void apply() {
		if(velocity != 0 && owner != null) {
			if(anchorType == 15) {
				// Resyncs from the sprite only when something else moved it since the last store,
				// so the sub-pixel fraction is otherwise kept.
				if(lastEncoded != owner.position[0]) {
					position = GameCanvas.intToFixed(owner.position[0]);
				}
			} else if(lastEncoded != owner.position[1]) {
				position = GameCanvas.intToFixed(owner.position[1]);
			}
			//this applies acceleration
			if(accel != 0) {
				// Accel grows the speed's magnitude with the sign kept, then clamps the magnitude
				// into minSpeed..maxSpeed; e.g. velocity -5, accel 3, maxSpeed 6 gives -8, clamped
				// to -6.
				if(velocity >= 0) {
					velocity += accel;
					if(velocity > maxSpeed) {
						velocity = maxSpeed;
					} else if(velocity < minSpeed) {
						velocity = minSpeed;
					}
				} else {
					velocity -= accel;
					if(velocity < 0 - maxSpeed) {
						velocity = 0 - maxSpeed;
					} else if(velocity > 0 - minSpeed) {
						velocity = 0 - minSpeed;
					}
				}
			}
			//this applies velocity
			position += velocity;
			//this keeps the position between minBound and maxBound
			if(position <= minBound && velocity < 0) {
				// A bounceLimit of 127 disables the limit, so the sprite keeps reflecting;
				// otherwise bottomEdge picks what happens once bounceCount exceeds it: 7 wraps, 9
				// stops at the bound, anything else resets the bound to the full range.
				if(++bounceCount > bounceLimit && bounceLimit != 127) {
					switch(bottomEdge) {
						case 7:
							// oldMin is taken before the listener runs because the listener may
							// move minBound; with min 0, max 100 and position -3 the wrap lands at
							// 97.
							int oldMin = minBound;
							if(!notifyListener(7)) {
								return;
							}
							if(velocity < 0) {
								position = maxBound + (position - oldMin);//wrap around to maxBound
							}
						break;
						case 9:
							position = minBound;
							if(!notifyListener(9)) {
								return;
							} else {
								velocity = 0;
							}
						break;
						default:
							minBound = GameCanvas.fixedMin;
							if(!notifyListener(10)) {
								return;
							}
						break;
					}
				} else {
					position = minBound;
					velocity = Math.abs(velocity);
					if(!notifyListener(1))
						return;
				}
			} else if(position >= maxBound && velocity > 0) {
				if(++bounceCount > bounceLimit && bounceLimit != 127) {
					switch(bottomEdge) {
						case 7:
							int oldMax = maxBound;
							if(!notifyListener(7)) {
								return;
							}
							if(velocity > 0) {
								position = minBound + (position - oldMax);//wrap around to minBound
							}
						break;
						case 9:
							position = maxBound;
							if(!notifyListener(9)) {
								return;
							} else {
								velocity = 0;
							}
						break;
						default:
							maxBound = GameCanvas.fixedMax;
							if(!notifyListener(10)) {
								return;
							}
						break;
					}
				} else {
					position = maxBound;
					velocity = (0 - velocity);
					if(!notifyListener(0))
						return;
				}
			}
			//this stores the value of position converted to an int
			storePosition();
		}
	}
	
	private void storePosition() {
		lastEncoded = GameCanvas.fixedToRoundedInt(position);
		if(getEdge(5) == 15) {
			owner.position[0] = lastEncoded;
		} else {
			owner.position[1] = lastEncoded;
		}
	}
	
	/**
	 * Key 3 gives velocity in whole units; 2212041 and 10220220 give the raw fixed-point position
	 * and velocity.
	 */
	public final int getEdge(int edge) {
		switch(edge) {
		case 3:
			return GameCanvas.fixedToRoundedInt(velocity);
		case 2212041:
			return position;
		case 10220220:
			return velocity;
		case 10220222:
			return bounceLimit;
		default:
			return super.getEdge(edge);
		}
	}
	
	/**
	 * Every key returns true; keys 0 and 1 take whole units for the max and min bounds.
	 */
	public final boolean setEdge(int edge, int value) {
		switch(edge) {
		case 10220222:
			bounceLimit = value;
			return true;
		case 3:
			velocity = GameCanvas.intToFixed(value);
			return true;
		case 10220220:
			velocity = value;
			return true;
		case 0:
			leftEdge = value;
			maxBound = GameCanvas.intToFixed(value);
			return true;
		case 1:
			topEdge = value;
			minBound = GameCanvas.intToFixed(value);
			return true;
		case 905071:
			accel = value;
			return true;
		case 905072:
			maxSpeed = Math.abs(value);
			return true;
		case 1110031:
			minSpeed = Math.abs(value);
			return true;
		case 2212041:
			position = value;
			return true;
		default:
			super.setEdge(edge, value);
			return true;
		}
	}
	
	/**
	 * Zero velocity snaps to minBound.
	 */
	public final void snapToBound() {
		if(velocity > 0) {
			position = maxBound;
		} else {
			position = minBound;
		}
		storePosition();
	}
     
}

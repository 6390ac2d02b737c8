/**
 * Returns a keyframed value for one channel at a given time: renderMode 0 tracks hold packed ARGB
 * colors blended per 8-bit channel, other modes a single integer. valueAt finds the last key at or
 * before the time. It returns that key's value for step keys, or for the last key when not
 * looping. Otherwise it blends toward the next key, or back to the first when looping, with easing
 * chosen by the key's interpolation type.
 */
public class KeyframeTrack {
	private int renderMode;
	/**
	 * values, keyTimes and interpTypes are parallel per key; keyTimes must ascend, and
	 * totalDuration is the loop length.
	 */
	private int[] values;
	private int[] keyTimes;
	private int[] interpTypes;
	private int totalDuration;
	
	private static final int[] EMPTY = new int[0];
	
	/** A track with no keys, which holds the neutral value of its channel at every time. */
	public KeyframeTrack(int renderMode) {
		this.renderMode = renderMode;
		this.keyTimes = EMPTY;
	}
	
	/** Returns the index of the keyframe including the specified time value. */
	private int findKeyIndex(int time) {
		// Scans down from the last key; e.g. keys at 0, 500 and 1000 with time 700 give index 1.
		int i = keyTimes.length;
		while(--i >= 0) 
			if(time >= keyTimes[i]) return i;
		return -1;
	}
	
	private int defaultColor() {
		// Opaque mid-grey for mode 0, 1024 for modes 3 and 4, 0 otherwise.
		if(renderMode == 0) return 0xFF808080;
		else if(renderMode == 3 || renderMode == 4) return 1024;
		else return 0x00;
	}
	
	public int valueAt(int time, boolean looping) {
		// if empty -> return default color (time-independent)
		if(keyTimes.length == 0) return defaultColor();
		
		int start = findKeyIndex(time);
		
		// if interpolation type is "step" -> return start value (time-independent) 
		if(interpTypes[start] == 1) return values[start];
		int delta = time - keyTimes[start];
		
		// find the following keyframe and the duration up to it
		int end = start + 1, frameDuration = -1;
		if(end == keyTimes.length) {
			// When looping, the last key blends back to the first over the rest of the loop; e.g.
			// last key 1000 and total 1500 give 500.
			if(looping) {
				end = 0;
				frameDuration = totalDuration - keyTimes[start];
			} else return values[start];
		} else {
			frameDuration = keyTimes[end] - keyTimes[start];
		}
		int a = values[start];
		int b = values[end];
		
		// time-dependant color interpolation
		if(interpTypes[start] == 0) {	// linear interpolation
			if(renderMode == 0) 
				return Assets.lerpColor(a, b, delta, frameDuration);
			else 
				return Assets.lerp(a, b, delta, frameDuration);
		} else if(interpTypes[start] == 2) {
			// Alpha uses >>> so the sign bit does not spread into the result.
			if(renderMode == 0)
				return easeInQuad(a >>> 24, b >>> 24, delta, frameDuration) << 24 |
						easeInQuad((a >> 16) & 0xFF, (b >> 16) & 0xFF, delta, frameDuration) << 16 |
						easeInQuad((a >> 8) & 0xFF, (b >> 8) & 0xFF, delta, frameDuration) << 8 |
						easeInQuad(a & 0xFF, b & 0xFF, delta, frameDuration);
			else
				return easeInQuad(a, b, delta, frameDuration);
		} else if(interpTypes[start] == 3) {
			if(renderMode == 0)
				return easeOutQuad(a >>> 24, b >>> 24, delta, frameDuration) << 24 |
						easeOutQuad((a >> 16) & 0xFF, (b >> 16) & 0xFF, delta, frameDuration) << 16 |
						easeOutQuad((a >> 8) & 0xFF, (b >> 8) & 0xFF, delta, frameDuration) << 8 |
						easeOutQuad(a & 0xFF, b & 0xFF, delta, frameDuration);
			else
				return easeOutQuad(a, b, delta, frameDuration);
		} else if(interpTypes[start] == 4) {
			if(renderMode == 0)
				return easeInOutQuad(a >>> 24, b >>> 24, delta, frameDuration) << 24 |
						easeInOutQuad((a >> 16) & 0xFF, (b >> 16) & 0xFF, delta, frameDuration) << 16 |
						easeInOutQuad((a >> 8) & 0xFF, (b >> 8) & 0xFF, delta, frameDuration) << 8 |
						easeInOutQuad(a & 0xFF, b & 0xFF, delta, frameDuration);
			else
				return easeInOutQuad(a, b, delta, frameDuration);
		}
		// An unknown interpolation type returns all bits set.
		return 0xFFFFFFFF;
	}

	private int easeInQuad(int start, int end, int elapsedTime, int duration)     {
	    // Integer ease-in; e.g. 0 to 100 at 50 of 100 gives 100 * 25 / 100 = 25.
	    return ((end-start) * (elapsedTime * elapsedTime / duration) / duration) + start;
	}

	private int easeOutQuad(int start, int end, int elapsedTime, int duration)      {
	    // Evaluated left to right; e.g. 0 to 100 at 50 of 100 gives -100 * 50 / 100 = -50, times
	    // -150 is 7500, divided by 100 gives 75.
	    return (-(end-start) * elapsedTime / duration * (elapsedTime - (duration << 1)) / duration) + start;
	}

	private int easeInOutQuad(int start, int end, int elapsedTime, int duration) {
	    // Doubles the time, then eases in over the first half and out over the second; e.g. 0 to
	    // 100 gives 12 at 25 and 87 at 75 of 100.
	    if ((elapsedTime = elapsedTime << 1) < duration)  {
	        return ((end-start >> 1) * (elapsedTime * elapsedTime / duration) / duration) + start;
	    } else {
	        elapsedTime = elapsedTime-duration;
	        return (-(end-start >> 1) * (elapsedTime * (elapsedTime - (duration << 1)) / duration - duration) / duration) + start;
	    }
	}
}

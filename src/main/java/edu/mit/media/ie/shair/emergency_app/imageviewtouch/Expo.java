/*
 * Exponential easing built on powers of 2 over normalized time, moving from start to start + end
 * in 0..duration.
 */
package edu.mit.media.ie.shair.emergency_app.imageviewtouch;

public class Expo implements Easing {

	public Expo() {
	}
	
	@Override
	public double easeOut(final double time, final double start, final double end, final double duration) {
		// The formula alone would give start + end * (1 - 2^-10) at time == duration, so the
		// endpoint is returned exactly instead.
		return time == duration ? start + end : end * (-Math.pow(2, -10 * time / duration) + 1) + start; 
	}

	@Override
	public double easeIn(final double time, final double start, final double end, final double duration) {
		// Likewise, the formula at time 0 would give start + end / 1024.
		return time == 0 ? start : end * Math.pow(2, 10 * (time / duration - 1)) + start;
	}

	@Override
	public double easeInOut(final double time, final double start, final double end, final double duration) {
		if (time == 0) return start;
		if (time == duration) return start + end;
		double _time = time;
		if ((_time /= duration / 2) < 1) return end / 2 * Math.pow(2, 10 * (_time - 1)) + start;
		return end / 2 * (-Math.pow(2, -10 * --_time) + 2) + start;
	}

}

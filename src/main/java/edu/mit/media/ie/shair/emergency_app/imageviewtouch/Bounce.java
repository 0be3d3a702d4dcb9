/*
 * Bounce easing curve that maps time in 0..duration to a value running from start to start + end,
 * so end is the total change rather than a target. easeOut builds the curve from four parabolic
 * arcs, and easeIn and easeInOut are both derived from easeOut.
 */
package edu.mit.media.ie.shair.emergency_app.imageviewtouch;

public class Bounce implements Easing {

	public Bounce() {
	}

	@Override
	public double easeOut(final double time, final double start, final double end, final double duration) {
		double _time = time;
		// At time == duration, _time is 1 and falls into the last arc: 7.5625 * (1/22)^2 + .984375
		// = 1, which gives start + end.
		if ((_time /= duration) < (1 / 2.75)) {
			return end * (7.5625 * _time * _time) + start;
		} else if (_time < (2 / 2.75)) {
			return end * (7.5625 * (_time -= (1.5 / 2.75)) * _time + .75) + start;
		} else if (_time < (2.5 / 2.75)) {
			return end * (7.5625 * (_time -= (2.25 / 2.75)) * _time + .9375) + start;
		} else {
			return end * (7.5625 * (_time -= (2.625 / 2.75)) * _time + .984375) + start;
		}
	}

	@Override
	public double easeIn(final double time, final double start, final double end, final double duration) {
		return end - easeOut(duration - time, 0, end, duration) + start;
	}

	@Override
	public double easeInOut(final double time, final double start, final double end, final double duration) {
		if (time < duration / 2) {
			return easeIn(time * 2, 0, end, duration) * .5 + start;
		} else {
			return easeOut(time * 2 - duration, 0, end, duration) * .5 + end * .5 + start;
		}
	}

}

/*
 * Cubic easing from start to start + end over 0..duration. It follows t^3 for easeIn, (t-1)^3 + 1
 * for easeOut, and two half-size cubics for easeInOut.
 */
package edu.mit.media.ie.shair.emergency_app.imageviewtouch;

public class Cubic implements Easing {

	public Cubic() {
	}
	
	@Override
	public double easeOut(final double time, final double start, final double end, final double duration) {
		double _time = time;
		return end * ((_time = _time / duration - 1) * _time * _time + 1) + start;
	}
	
	@Override
	public double easeIn(final double time, final double start, final double end, final double duration) {
		double _time = time;
		return end * (_time /= duration) * _time * _time + start;
	}
	
	@Override
	public double easeInOut(final double time, final double start, final double end, final double duration) {
		double _time = time;
		// Time is measured in half-durations here. At time == duration/2, _time is 1, so the
		// second branch gives (1-2)^3 + 2 = 1, which is start + end/2.
		if ((_time /= duration / 2) < 1) {
			return end / 2 * _time * _time * _time + start;
		} else {
			return end / 2 * ((_time -= 2) * _time * _time + 2) + start;
		}
	}
}

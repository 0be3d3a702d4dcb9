/*
 * Circular easing in which the value follows a quarter-circle arc from start to start + end as
 * time runs from 0 to duration. easeInOut joins two half-size arcs, each covering half the time
 * and half the change.
 */
package edu.mit.media.ie.shair.emergency_app.imageviewtouch;

public class Circ implements Easing {

	public Circ() {
	}
	
	@Override
	public double easeOut(final double time, final double start, final double end, final double duration) {
		double _time = time;
		// Shifting the normalized time to t - 1 makes the arc flat at the finish: t = 0 gives
		// sqrt(0) = 0 and t = 1 gives sqrt(1) = 1.
		return end * Math.sqrt(1 - (_time = _time / duration - 1) * _time) + start;
	}
	
	@Override
	public double easeIn(final double time, final double start, final double end, final double duration) {
		double _time = time;
		return -end * (Math.sqrt(1 - (_time = _time / duration) * _time) - 1) + start;
	}
	
	@Override
	public double easeInOut(final double time, final double start, final double end, final double duration) {
		double _time = time;
		if ((_time /= duration / 2) < 1) {
			return -end / 2 * (Math.sqrt(1 - _time * _time) - 1) + start;
		} else {
			return end / 2 * (Math.sqrt(1 - (_time -= 2) * _time) + 1) + start;
		}
	}
}

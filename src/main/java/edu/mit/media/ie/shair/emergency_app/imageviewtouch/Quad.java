/*
 * Quadratic easing from start to start + end over 0..duration. It follows t^2 for easeIn, t(2 - t)
 * for easeOut, and two half-size parabolas for easeInOut.
 */
package edu.mit.media.ie.shair.emergency_app.imageviewtouch;

public class Quad implements Easing {

	public Quad() {
	}
	
	@Override
	public double easeOut(final double time, final double start, final double end, final double duration) {
		double _time = time;
		// At half time, t = 0.5 gives -0.5 * (0.5 - 2) = 0.75, so three quarters of the change is
		// done.
		return -end * (_time /= duration) * (_time - 2) + start;
	}
	
	@Override
	public double easeIn(final double time, final double start, final double end, final double duration) {
		double _time = time;
		return end * (_time /= duration) * _time + start;
	}
	
	@Override
	public double easeInOut(final double time, final double start, final double end, final double duration) {
		double _time = time;
		if ((_time /= duration / 2) < 1) return end / 2 * _time * _time + start;
		return -end / 2 * ((--_time) * (_time - 2) - 1) + start;
	}
}

/*
 * Shared contract of the easing curves: each method maps time in 0..duration to a value that
 * begins at start and, in every implementation here, ends at start + end.
 */
package edu.mit.media.ie.shair.emergency_app.imageviewtouch;

public interface Easing {
	public double easeOut(final double time, final double start, final double end, final double duration);
	public double easeIn(final double time, final double start, final double end, final double duration);
	public double easeInOut(final double time, final double start, final double end, final double duration);
}

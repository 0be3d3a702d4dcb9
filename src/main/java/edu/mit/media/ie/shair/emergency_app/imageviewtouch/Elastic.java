/*
 * Elastic easing: an exponentially growing or decaying sine wave that starts at start and settles
 * at start + end over duration. The four-argument methods delegate to six-argument ones that add
 * an amplitude and a period. Each variant returns its endpoints directly instead of evaluating the
 * wave there.
 */
package edu.mit.media.ie.shair.emergency_app.imageviewtouch;

public class Elastic implements Easing {

	public Elastic() {
	}
	
	
	@Override
	public double easeIn(final double time, final double start, final double end, final double duration) {
		// The four-argument forms pass start + end as the amplitude and duration as the period, so
		// the period default below applies only when duration is not positive.
		return easeIn(time, start, end, duration, start + end, duration);
	}

	@Override
	public double easeOut(final double time, final double start, final double end, final double duration) {
		return easeOut(time, start, end, duration, start + end, duration);
	}

	@Override
	public double easeInOut(final double time, final double start, final double end, final double duration) {
		return easeInOut(time, start, end, duration, start + end, duration);
	}

	public double easeIn(final double time, final double start, final double end, final double duration, final double amplitude, final double period) {
		double s = 0;
		double p = period;
		double a = amplitude; 
		if (time == 0) return start;
		double _time = time;
		if ((_time /= duration) == 1) return start + end;
		if (p <= 0) p = duration * .3;
		// An amplitude that is not positive or is below |end| is replaced by end with a
		// quarter-period phase shift. Otherwise |end / a| <= 1, so asin is defined.
		if (a <= 0 || a < Math.abs(end)) {
			a = end;
			s = p / 4;
		} else {
			s = p / (2 * Math.PI) * Math.asin(end/a);
		}
		// Shifting _time by 1 makes the envelope 2^(10(t-1)) grow from 2^-10 at the start to 1 at
		// the finish.
		return start - (a * Math.pow(2, 10 * (_time -= 1)) * Math.sin((_time * duration - s) * (2 * Math.PI) / p)); 
	}

	public double easeOut(final double time, final double start, final double end, final double duration, final double amplitude, final double period) {
		double s = 0;
		double p = period;
		double a = amplitude;
		if (time == 0) return start;
		double _time = time;
		if ((_time /= duration) == 1) return start + end;
		if (p <= 0) p = duration * .3;
		if (a <= 0 || a < Math.abs(end)) {
			a = end;
			s = p / 4;
		} else {
			s = p / (2 * Math.PI) * Math.asin(end/a);
		}
		// Here the envelope 2^(-10t) decays, so the wave settles on start + end.
		return start + (a * Math.pow(2, -10 * _time) * Math.sin((_time * duration - s) * (2 * Math.PI) / p) + end);
	}

	public double easeInOut(final double time, final double start, final double end, final double duration, final double amplitude, final double period) {
		double s = 0;
		double p = period;
		double a = amplitude;
		if (time == 0) return start;
		double _time = time;
		if ((_time /= duration / 2) == 2) return start + end;
		if (p <= 0) p = duration * (.3 * 1.5);
		if (a <= 0 || a < Math.abs(end)) {
			a = end;
			s = p / 4;
		} else {
			s = p / (2 * Math.PI) * Math.asin(end/a);
		}
		// _time counts half-durations. In the first half the value oscillates about start with
		// growing amplitude, and in the second about start + end with decaying amplitude; both
		// halves use half weight.
		if (_time < 1) {
			return start - (.5 * (a * Math.pow(2, 10 * (_time -= 1)) * Math.sin((_time * duration - s) * (2 * Math.PI) / p)));
		}
		return start + a * Math.pow(2, -10 * (_time -= 1)) * Math.sin((_time * duration - s) * (2 * Math.PI) / p) * .5 + end;
	}
}

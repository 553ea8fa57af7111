package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

/**
 * Complex Mandelbrot-style loop whose orbit constant is fed back from the orbit
 * each step, weighted by the j and k parts of C.
 */
public class Feedback2 extends FTLooper
{
	@Override
	public int loop(FastQuaternion q1, FastQuaternion q2, FastQuaternion q3, int maxloops)
	{
		// The constant here is C*Z(0) + T with no squaring.
		FastQuaternion q = q2.times(q1).plus(q3);
		int loopCount;
		
		double zr = q1.r;							// Orbit z(0) real
		double zi = q1.i;
		double tr = q.r;							// Constant t = C*z(0) + T, real
		double ti = q.i;
		double zrsq = zr * zr;
		double ZI2 = zi * zi;
		
		// Counting starts at 1, so a point that escapes on the first step returns 1, and maxloops
		// of 1 or less returns at once.
		for( loopCount = 1; loopCount < maxloops; loopCount++ ) {
			double zrNext = zrsq - ZI2 + tr;
			zi = 2.0 * zr * zi + ti;
			zr = zrNext;
			zrsq = zr * zr;
			ZI2 = zi * zi;
			if (zrsq + ZI2 > 4.0) return loopCount;
			
			// Feedback into the constant
			tr = tr*q2.j + zr*q2.k;
			ti = ti*q2.j + zi*q2.k;

			}
		return loopCount;
	}
}

/*
 * Colors one point of a quadratic escape-time fractal with an axis trap: z starts at q1, c is the
 * real and imaginary part of q2*q1+q3, and z iterates as z^2+c until it escapes or comes near a
 * trap line.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Cpx2AxisTrap extends FTLooper {

    public int loop(FastQuaternion q1, FastQuaternion q2, FastQuaternion q3,
			int depth) {
		double rSqrdBound = q3.k;
		FastQuaternion ce = (q2.times(q1)).plus(q3);
		double zr = q1.r;
		double zi = q1.i;
		double cer = ce.r;
		double cei = ce.i;
		double tmp = 0.0;
		double zrSqrd = zr * zr;
		double ziSqrd = zi * zi;
		double manDistSqrd = 0.0;

		for (int i = 1; i < depth; i++) {
			tmp = zrSqrd - ziSqrd + cer;
			zi = 2 * zr * zi + cei;
			zr = tmp;
			zrSqrd = zr * zr;
			ziSqrd = zi * zi;

			if (zrSqrd + ziSqrd > 4.0) return i;
			manDistSqrd = (zr - q2.j) * (zr - q2.j);
			if (manDistSqrd < rSqrdBound)
				return (int) (manDistSqrd * depth / rSqrdBound);
			manDistSqrd = (zi - q2.k) * (zi - q2.k);
			if (manDistSqrd < rSqrdBound)
				return (int) (manDistSqrd * depth / rSqrdBound);
		}
		return (depth);
	}

}

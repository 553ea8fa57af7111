/*
 * Runs the same z^2 + q2*q1 + q3 iteration as the escape-time version but with no escape test, so
 * only trap hits or reaching depth end the loop.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Cpx2AxisTrapOnly extends FTLooper {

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


			manDistSqrd = (zr - q2.j) * (zr - q2.j);
			// Trap tests start once the iteration count passes q3.j. Earlier iterations, and a
			// bound of zero or less, can never return early.
			if (i > q3.j) {
				if (manDistSqrd < rSqrdBound)
					return (int) (manDistSqrd * depth / rSqrdBound);
				manDistSqrd = (zi - q2.k) * (zi - q2.k);
				if (manDistSqrd < rSqrdBound)
					return (int) (manDistSqrd * depth / rSqrdBound);
			}
		}
		return (depth);
	}

}

/*
 * Escape-time count for one point: w starts at z and is squared twice per pass. The result is the
 * first pass where |w|^2 exceeds 4, or maxIterations.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Loop2ptAlt extends FTLooper {
    public int loop(FastQuaternion z, FastQuaternion c, FastQuaternion t, int maxIterations) {
        FastQuaternion cz = c.times(z);

        FastQuaternion w = new FastQuaternion(z);

        for(int it = 1; it < maxIterations; it++) {
            if(w.magnitude_sq() > 4.0)
                return it;

            // Each pass sets w to ((w - t)^2 + c*z + t)^2 + c*z, so the bound is checked only
            // after every second squaring.
            w.minus_equal(t);
            w.times_equal(w).plus_equal(cz);
            w.plus_equal(t);
            w.times_equal(w).plus_equal(cz);
        }
        return maxIterations;
    }
}

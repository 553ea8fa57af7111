/*
 * Escape-time count for one point: c*z is formed once, and w starts at z. tmp is rebuilt from w
 * before w changes, so both added terms use the old w. The result is the first pass where |w|^2
 * exceeds 4, or maxIterations.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

// Iterates w = w^2 + c*z + (w - t)^2 + t
public class Loop2pt extends FTLooper {
    public int loop(FastQuaternion z, FastQuaternion c, FastQuaternion t, int maxIterations) {
        FastQuaternion cz = c.times(z);

        FastQuaternion w = new FastQuaternion(z);
        FastQuaternion tmp = new FastQuaternion();

        for(int it = 1; it < maxIterations; it++) {
            if(w.magnitude_sq() > 4.0)
                return it;

            tmp.assign_from(w);
            tmp.minus_equal(t).times_equal(tmp).plus_equal(t);
            w.times_equal(w).plus_equal(cz).plus_equal(tmp);
        }
        return maxIterations;
    }
}

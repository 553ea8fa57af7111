/*
 * Escape-time count on r, i, j. One product builds the fixed term z·c + t, and a separate squaring
 * step advances w, starting at z, until |w|^2 exceeds 10. The result is that pass, or
 * maxIterations.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

/*
    Works on the r, i, j parts only (a + bi + dj).
    Squaring: (a+bi+dj)^2 = (a^2; 2ab - d^2; 2ad - b^2), the k part is set to 0.
 */

public class Loop322 extends FTLooper {
    public int loop(FastQuaternion z, FastQuaternion c, FastQuaternion t, int maxIterations) {
        FastQuaternion cTerm = new FastQuaternion(z);
        cTerm.assign_from(unique_times_equal(cTerm, c).plus(t));

        FastQuaternion w = new FastQuaternion(z);

        for(int it = 1; it < maxIterations; it++) {
            if(w.magnitude_sq() > 10.0)
                return it;

            unique_sq_self(w).plus_equal(cTerm);
        }
        return maxIterations;
    }

    /**
     * Used only to build the fixed term. The result is written into a, which is returned, and all
     * values are read before any write.
     */
    private FastQuaternion unique_times_equal(FastQuaternion a, FastQuaternion b) {
        double nr = a.r*b.r + a.i*b.j - a.j*b.i;
        double ni = a.r*b.i + a.i*b.r - a.j*b.j;
        double nj = a.r*b.j - a.i*b.i + a.j*b.r;

        a.r = nr;
        a.i = ni;
        a.j = nj;

        return a;
    }

    /**
     * For q·q this gives the same r, i, j as unique_times_equal, because the i*j and j*i terms in
     * the real part cancel. Unlike that method, it also clears k. Example: (1, 1, 0) squares to
     * (1, 2, -1).
     */
    private FastQuaternion unique_sq_self(FastQuaternion q) {
        double nr = q.r*q.r;
        double ni = 2*q.r*q.i - q.j*q.j;
        double nj = 2*q.r*q.j - q.i*q.i;

        q.r = nr;
        q.i = ni;
        q.j = nj;
        q.k = 0.0;

        return q;
    }
}

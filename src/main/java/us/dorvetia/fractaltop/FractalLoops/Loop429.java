/*
 * Escape-time count with a four-part product that also sets k. That product builds the fixed term
 * z·c + t once. A dedicated squaring step then advances w, starting at z, until |w|^2 exceeds 10.
 * The result is that pass, or maxIterations.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Loop429 extends FTLooper {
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
     * All four results go to locals before a is written. The result is written into a, which is
     * returned, so the same object can be passed twice.
     */
    private FastQuaternion unique_times_equal(FastQuaternion a, FastQuaternion b) {
        double na = a.r*b.r + a.i*b.k - a.j*b.j - a.k*b.i;
        double nb = a.r*b.i + a.i*b.r + a.j*b.k - a.k*b.j;
        double nd = - a.r*b.j + a.i*b.i - a.j*b.r + a.k*b.k;
        double ne = a.r*b.k + a.i*b.j - a.j*b.i + a.k*b.r;

        a.r = na;
        a.i = nb;
        a.j = nd;
        a.k = ne;

        return a;
    }

    /**
     * Gives exactly unique_times_equal(q, q), because the paired i*k, j*k and i*j terms cancel.
     * Example: (1, 0, 1, 0) squares to (0, 0, -2, 0).
     */
    private FastQuaternion unique_sq_self(FastQuaternion q) {
        double nr = q.r*q.r - q.j*q.j;
        double ni = 2*q.r*q.i;
        double nj = q.i*q.i + q.k*q.k - 2*q.r*q.j;
        double nk = 2*q.r*q.k;

        q.r = nr;
        q.i = ni;
        q.j = nj;
        q.k = nk;

        return q;
    }
}

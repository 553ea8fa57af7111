/*
 * Escape-time count with a three-part product on r, i, j. The same product builds the fixed term
 * z·c + t and squares w, starting at z, until |w|^2 exceeds 10.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Loop324 extends FTLooper {
    public int loop(FastQuaternion z, FastQuaternion c, FastQuaternion t, int maxIterations) {
        FastQuaternion cTerm = new FastQuaternion(z);
        cTerm.assign_from(unique_times_equal(cTerm, c).plus(t));

        FastQuaternion w = new FastQuaternion(z);

        for(int it = 1; it < maxIterations; it++) {
            if(w.magnitude_sq() > 10.0)
                return it;

            unique_times_equal(w, w).plus_equal(cTerm);
        }
        return maxIterations;
    }

    /**
     * When a and b are the same, the real part reduces to r^2 because the i*j terms cancel.
     * Example: (1, 1, 0) squares to (1, 2, 1). The k part is left unchanged.
     */
    private FastQuaternion unique_times_equal(FastQuaternion a, FastQuaternion b) {
        double nr = a.r*b.r + a.i*b.j - a.j*b.i;
        double ni = a.r*b.i + a.i*b.r - a.j*b.j;
        double nj = a.r*b.j + a.i*b.i + a.j*b.r;

        a.r = nr;
        a.i = ni;
        a.j = nj;

        return a;
    }
}

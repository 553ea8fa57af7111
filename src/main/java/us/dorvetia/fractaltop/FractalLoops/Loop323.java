/*
 * Escape-time count with a three-part product on r, i, j. The same product builds the fixed term
 * z·c + t and squares w, starting at z, until |w|^2 exceeds 10.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Loop323 extends FTLooper {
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
     * The new real part takes no r*r term, and the new j part subtracts r*r. Example: squaring (1,
     * 0, 0) gives (0, 0, -1). Locals make in-place squaring correct.
     */
    private FastQuaternion unique_times_equal(FastQuaternion a, FastQuaternion b) {
        double nr = a.i*b.j + a.j*b.i - a.i*b.i;
        double ni = a.r*b.i + a.i*b.r - a.j*b.j;
        double nj = a.r*b.j + a.j*b.r - a.r*b.r;

        a.r = nr;
        a.i = ni;
        a.j = nj;

        return a;
    }
}

/*
 * Escape-time count using a three-part product on r, i, j. The fixed term z·c + t is built once,
 * then w, starting at z, is squared with that product and shifted by it until |w|^2 exceeds 10.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

/*
 Squaring with this product:
 (a;b;d)^2 = (a^2 - b*d - d*b; 2*a*b - d*d; 2*a*d - b*b)
 */


public class Loop321 extends FTLooper {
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
     * Writes a·b into a and returns a, leaving k untouched. All three results are held in locals
     * before any write, so passing the same object twice squares it correctly.
     */
    private FastQuaternion unique_times_equal(FastQuaternion a, FastQuaternion b) {
        double nr = a.r*b.r - a.i*b.j - a.j*b.i;
        double ni = a.r*b.i + a.i*b.r - a.j*b.j;
        double nj = a.r*b.j - a.i*b.i + a.j*b.r;

        a.r = nr;
        a.i = ni;
        a.j = nj;

        return a;
    }
}

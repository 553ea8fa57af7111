/*
 * Escape-time count like a three-part squaring loop, except that the cross terms are scaled by
 * factors taken from z.k. Both helpers read those factors from fields. For that reason, loop sets
 * the fields first, before it builds z·c + t or iterates w until |w|^2 exceeds 15.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

/*
  Like Loop322, but the cross terms are weighted by the k part of z:
  fullk = 2 + k, halfk = 2 + k/2
 */


public class Loop322k extends FTLooper {
    /**
     * Set again on every call to loop. Example: z.k = 2 gives fullk 4 and halfk 3, and z.k = 0
     * gives 2 for both.
     */
    double fullk, halfk;

    public int loop(FastQuaternion z, FastQuaternion c, FastQuaternion t, int maxIterations) {
        fullk = 2 + z.k;
        halfk = 2 + 0.5 * z.k;

        FastQuaternion cTerm = new FastQuaternion(z);
        cTerm.assign_from(unique_times_equal(cTerm, c).plus(t));

        FastQuaternion w = new FastQuaternion(z);

        for(int it = 1; it < maxIterations; it++) {
            if(w.magnitude_sq() > 15.0)
                return it;

            unique_sq_self(w).plus_equal(cTerm);
        }
        return maxIterations;
    }

    /**
     * With halfk at 2, each cross term in i and j is doubled. With the same object passed twice
     * this would not match unique_sq_self, since it would use 2*halfk instead of fullk.
     */
    private FastQuaternion unique_times_equal(FastQuaternion a, FastQuaternion b) {
        double nr = a.r*b.r + a.i*b.j - a.j*b.i;
        double ni = a.r*b.i*halfk + a.i*b.r*halfk - a.j*b.j;
        double nj = a.r*b.j*halfk - a.i*b.i + a.j*b.r*halfk;

        a.r = nr;
        a.i = ni;
        a.j = nj;

        return a;
    }

    /**
     * Unlike the unweighted squaring, k is left as it is here.
     */
    private FastQuaternion unique_sq_self(FastQuaternion q) {
        double nr = q.r*q.r;
        double ni = fullk*q.r*q.i - q.j*q.j;
        double nj = fullk*q.r*q.j - q.i*q.i;

        q.r = nr;
        q.i = ni;
        q.j = nj;

        return q;
    }
}

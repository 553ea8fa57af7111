/*
 * Escape-time count on the r, i, j parts only, held in plain doubles with cached squares; the k
 * parts of z and of c*z + t are never read. Unlike the other loops, the bound is tested after each
 * update, so a start already outside still returns 1.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Loop32 extends FTLooper {
    public int loop(FastQuaternion z, FastQuaternion c, FastQuaternion t, int maxIterations) {
        FastQuaternion cTerm = c.times(z).plus(t);

        double a = z.r, b = z.i, d = z.j;
        double ca = cTerm.r, cb = cTerm.i, cd = cTerm.j;

        double a_ = a*a, b_ = b*b, d_ = d*d;

        double a_next, b_next;
        for(int it = 1; it < maxIterations; it++) {
            a_next = a_ - 2*b*d + ca;
            b_next = d_ + 2*a*b + cb;
            // d is overwritten only after a_next and b_next have read its old value, and a and b
            // are still old here, so the three parts update together.
            d = b_ + 2*a*d + cd;
            a = a_next;
            b = b_next;

            a_ = a*a;
            b_ = b*b;
            d_ = d*d;

            if(a_ + b_ + d_ > 4.0)
                return it;
        }
        return maxIterations;
    }
}

/*
 * Computes an escape-time count for one point. Q0 is the seed, and Q2*Q0+Q3 is the constant added
 * at each step. Each step squares (r, i), then squares the pair made of that result and j; k is
 * ignored.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Seq3DSq extends FTLooper {
    public int loop(FastQuaternion Q0, FastQuaternion Q2, FastQuaternion Q3, int max_i) {
        FastQuaternion Q = Q2.times(Q0).plus(Q3);
        double r = Q0.r;
        double i = Q0.i;
        double j = Q0.j;
        double r1 = Q.r;
        double i1 = Q.i;
        double j1 = Q.j;
        double rr = r*r;
        double ii = i*i;
        double jj = j*j;
        for(int iter = 1; iter < max_i; ++iter) {
            // square (r, i) first, then square (result, j)
            double temp = rr - ii;
            // i is updated before r is reassigned, so 2*r*i still uses the previous step's r.
            i = 2.0*r*i + i1;
            double new_r = temp*temp - jj + r1;
            j = 2.0*temp*j + j1;
            r = new_r;
            rr = r*r;
            ii = i*i;
            jj = j*j;
            if(rr + ii + jj > 10.0) {
                return iter;
            }
        }
        return max_i;
    }
}

/*
 * Computes an escape-time count for z -> z^2 + c on the (r, i) plane. The seed is Q0's (r, i), and
 * c is the (r, i) part of Q2*Q0+Q3. After each squaring, points near (Q0.j, Q0.k) are twisted
 * around that centre. Orbits whose squared magnitude passes 100 return their step number; all
 * others return max_i.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Swirl extends FTLooper {

    public int loop(FastQuaternion Q0, FastQuaternion Q2, FastQuaternion Q3, int max_i) {
        FastQuaternion Q = Q2.times(Q0).plus(Q3);
        double r = Q0.r;
        double i = Q0.i;
        double r1 = Q.r;
        double i1 = Q.i;

        double rr = r*r;
        double ii = i*i;
        double j0 = Q0.j;
        double k0 = Q0.k;
        for(int iter = 1; iter < max_i; ++iter) {
            double new_r = rr - ii + r1;
            i = 2.0*r*i + i1;
            r = new_r;

            double r_trans = r-j0;
            double i_trans = i-k0;

            // rotate points inside the swirl radius around (j0, k0)
            double r_trans_sq = r_trans*r_trans + i_trans*i_trans;
            if((r_trans_sq < Q2.j) && (Q2.j>0.0) ){
                // Q2.j acts as a squared radius, and the angle falls linearly from 2π at the
                // centre to 0 at the edge. For example, with Q2.j = 1 and a squared distance of
                // 0.75, the point turns by 2π*0.25 = π/2.
                double swirl_angle = 2.0*Math.PI*(Q2.j - r_trans_sq)/Q2.j;
                double cos_swirl = Math.cos(swirl_angle);
                double sin_swirl = Math.sin(swirl_angle);
                r = r_trans*cos_swirl - i_trans*sin_swirl + j0;
                i = r_trans*sin_swirl + i_trans*cos_swirl + k0;
            }

            rr = r*r;
            ii = i*i;
            if(rr+ii > 100.0) {
                return iter;
            }
        }
        return max_i;
    }
}

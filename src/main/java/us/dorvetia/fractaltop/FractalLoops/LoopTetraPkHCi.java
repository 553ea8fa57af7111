/*
 * Iterates z = unique_sq_self(z) + c from z = start, returning the first step where magnitude_sq
 * exceeds 10.0, or max_iter if none does; c is start combined with factor by unique_times_equal,
 * then offset added.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class LoopTetraPkHCi extends FTLooper {
    public int loop (FastQuaternion start, FastQuaternion factor, FastQuaternion offset, int max_iter) {
        int n;

        // c works on a copy so the in-place product leaves start free to seed z.
        FastQuaternion c = new FastQuaternion(start);
        c.assign_from(unique_times_equal(c, factor).plus(offset));
        FastQuaternion z = new FastQuaternion(start);
        for (n=1; n < max_iter; n++) {
            if(z.magnitude_sq() > 10.0) return n;
            unique_sq_self(z).plus_equal(c);
        }
        return max_iter;
    }

    /**
     * All four results use q1's old values before any write, so q1 and q2 may be the same object.
     */
    private FastQuaternion unique_times_equal(FastQuaternion q1, FastQuaternion q2) {
        double new_r = q1.r*q2.r +
                q1.i*q2.k -
                q1.j*q2.j -
                q1.k*q2.i;
        double new_i = q1.r*q2.i +
                q1.i*q2.r -
                q1.j*q2.k -
                q1.k*q2.j;
        double new_j = q1.r*q2.j -
                q1.i*q2.i +
                q1.j*q2.r +
                q1.k*q2.k;
        double new_k = q1.r*q2.k +
                q1.i*q2.j -
                q1.j*q2.i +
                q1.k*q2.r;
        q1.r = new_r;
        q1.i = new_i;
        q1.j = new_j;
        q1.k = new_k;
        return q1;
    }

    /**
     * (1,2,3,4) gives (1-9, 4-24, 6-4+16, 8) = (-8,-20,18,8).
     */
    private FastQuaternion unique_sq_self(FastQuaternion q) {
        double new_r = q.r*q.r - q.j*q.j;
        double new_i = 2.0*q.r*q.i - 2.0*q.j*q.k;
        double new_j = 2.0*q.r*q.j - q.i*q.i + q.k*q.k;
        double new_k = 2.0*q.r*q.k;
        q.r = new_r;
        q.i = new_i;
        q.j = new_j;
        q.k = new_k;
        return q;
    }
}

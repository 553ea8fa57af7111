/*
 * Counts escape steps of a quaternion recurrence with its own product and square rules: c comes
 * from start, factor and offset, then z = unique_sq_self(z) + c repeats from z = start.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class LoopTetraP extends FTLooper {
    public int loop (FastQuaternion start, FastQuaternion factor, FastQuaternion offset, int max_iter) {
        int n;

        // Copied because unique_times_equal overwrites its first argument, leaving start intact
        // for z.
        FastQuaternion c = new FastQuaternion(start);
        c.assign_from(unique_times_equal(c, factor).plus(offset));
        FastQuaternion z = new FastQuaternion(start);
        // A start already past 10.0 returns 1, and a max_iter of 1 or less skips the loop and
        // returns max_iter.
        for (n=1; n < max_iter; n++) {
            if(z.magnitude_sq() > 10.0) return n;
            unique_sq_self(z).plus_equal(c);
        }
        return max_iter;
    }

    private FastQuaternion unique_times_equal(FastQuaternion q1, FastQuaternion q2) {
        double new_r = q1.r*q2.r +
                q1.i*q2.k -
                q1.j*q2.j -
                q1.k*q2.i;
        double new_i = q1.r*q2.i +
                q1.i*q2.r +
                q1.j*q2.k -
                q1.k*q2.j;
        double new_j = q1.r*q2.j +
                q1.i*q2.i +
                q1.j*q2.r -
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
     * Old values feed all four results before any write, so (1,2,3,4) gives (1-9, 4, 6+4-16, 8) =
     * (-8,4,-6,8).
     */
    private FastQuaternion unique_sq_self(FastQuaternion q) {
        double new_r = q.r*q.r - q.j*q.j;
        double new_i = 2.0*q.r*q.i;
        double new_j = 2.0*q.r*q.j + q.i*q.i - q.k*q.k;
        double new_k = 2.0*q.r*q.k;
        q.r = new_r;
        q.i = new_i;
        q.j = new_j;
        q.k = new_k;
        return q;
    }
}

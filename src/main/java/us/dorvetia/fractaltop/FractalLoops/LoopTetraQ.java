/*
 * Counts escape steps with a two-stage update per iteration: z = unique_sq_self(z) + c, then z is
 * shifted by -offset, squared with times_equal, has b added, and is shifted back.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class LoopTetraQ extends Tetra {
    int count = 0;

    @Override
    public int loop (FastQuaternion start, FastQuaternion factor, FastQuaternion offset, int max_iter) {
        int n;

        FastQuaternion c = new FastQuaternion(start);
        c.assign_from(unique_times_equal(c, factor));
        // Unlike the c in the single-stage loops, b has no offset added and stays fixed for every
        // iteration.
        FastQuaternion b = factor.times(start);
        FastQuaternion z = new FastQuaternion(start);
        for (n=1; n < max_iter; n++) {
            if(z.magnitude_sq() > 10.0) return n;
            unique_sq_self(z).plus_equal(c);
            z.minus_equal(offset);
            z.times_equal(z).plus_equal(b);
            z.plus_equal(offset);
        }
        return max_iter;
    }
}

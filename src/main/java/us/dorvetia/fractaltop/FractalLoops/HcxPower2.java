/*
 * Iterates a four-component hypercomplex square, Z(n+1) = Z(n)^2 + C*Z(0) + T, under the
 * multiplication table shown in docString, where k*k = r. loop builds the constant once with
 * unique_times_equal. It then repeatedly squares a working copy in place with unique_sq_self and
 * adds the constant, counting steps until the squared magnitude passes 10.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class HcxPower2 extends FTLooper {

    public FastQuaternion q2Init() { return new FastQuaternion(1.0,0,0,0); }
    public String docString() {
        return "\nHypercomplex multiplication table:\n" +
                "  __________________________\n" +
                "   * ||  r |  i |  j |  k |\n" +
                " ==========================\n" +
                " | r ||  r |  i |  j |  k |\n" +
                " __________________________\n" +
                " | i ||  i | -r |  k | -j |\n" +
                " __________________________\n" +
                " | j ||  j |  k | -r | -i |\n" +
                " __________________________\n" +
                " | k ||  k | -j | -i |  r | \n" +
                " __________________________";
    }
    public String formulaString() {
        return "Z(n+1) = Z(n)^2 + C*Z(0) + T - using hypercomplex space";
    }
    public String q2String() { return "C"; }
    public String q3String() { return "T"; }

    // Working in hypercomplex space.
    // unique_X methods do not produce "convenient" sign combinations
    // so they should be used with caution.
    public int loop(FastQuaternion q,
                    FastQuaternion c,
                    FastQuaternion t,
                    int iters) {
        // unique_times_equal overwrites its first argument, so it receives a new FastQuaternion
        // built from q rather than q itself.
        FastQuaternion cq_plus_t = this.unique_times_equal(new FastQuaternion(q),c).plus(t);
        int n;
        FastQuaternion qq_plus = new FastQuaternion(q);
        // n starts at 1 and the check comes before each step, so a Z(0) already past the limit
        // returns 1.
        for (n=1; n<iters; n++) {
            if (qq_plus.magnitude_sq() >10.0) return n;
            this.unique_sq_self(qq_plus).plus_equal(cq_plus_t);
        }
        return iters;
    }

    /**
     * Computes the product into q, with every term symmetric in q and r, so swapping the arguments
     * gives the same result; k times k contributes +1 to the real part.
     */
    private FastQuaternion unique_times_equal(FastQuaternion q, FastQuaternion r) {
        double newReal = q.r * r.r - q.i * r.i - q.j * r.j + q.k * r.k;
        double newI =    q.r * r.i + q.i * r.r - q.j * r.k - q.k * r.j;
        double newJ =    q.r * r.j - q.i * r.k + q.j * r.r - q.k * r.i;
        double newK =    q.r * r.k - q.i * r.j - q.j * r.i + q.k * r.r;

        q.r = newReal;
        q.i = newI;
        q.j = newJ;
        q.k = newK;
        return q;
    }

    /**
     * Same product with r = q, so the two cross terms in each imaginary part merge into one
     * doubled term; e.g. squaring k = (0,0,0,1) gives (1,0,0,0).
     */
    private FastQuaternion unique_sq_self(FastQuaternion q) {
        double newReal = q.r * q.r - q.i * q.i - q.j * q.j + q.k * q.k;
        double newI =    2.0 * (q.r * q.i - q.j * q.k);
        double newJ =    2.0 * (q.r * q.j - q.k * q.i);
        double newK =    2.0 * (q.r * q.k - q.i * q.j);

        q.r = newReal;
        q.i = newI;
        q.j = newJ;
        q.k = newK;
        return q;
    }
}

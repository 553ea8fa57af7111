/*
 * Iterates Q(n+1) = Q(n)^3 + M over quaternions, where M is the coefficient C times the start
 * point Q(0) plus the translation T, and counts how many steps the orbit stays inside an escape
 * radius derived from |M|. Three paths share that recurrence: a double-precision loop, an exact
 * Fraction loop that first tries a native routine and falls back to Java, and an orbit tracer that
 * streams each point to an OrbitReporter. Two static flags, shared by every instance, decide
 * whether the native routine is used, and a native failure clears the loaded flag for every later
 * call.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class MandelcubeQtn extends FTLooper {

    /**
     * Receives each quaternion component as a decimal string, plus the iteration limit and the
     * start point's real-part denominator; bigLoop returns its result directly as the escape
     * count.
     */
    private native int compiledMandelcubeQtn(String point_Re, String point_I, String point_J, String point_K,
                                             String coeff_Re, String coeff_I, String coeff_J, String coeff_K,
                                             int maxIterations, int baseDenominator);

    /**
     * Set by the static loader below and cleared by bigLoop if a native call throws; toggling
     * never sets it back to true.
     */
    private static boolean libLoadedP_ = false;
    /**
     * Flipped by toggleUseCompiledCode and only has effect while the library is loaded.
     */
    private static boolean setIgnoreCompiledCodeP_ = false;

    static {
        libLoadedP_ = loadCppObject("mandelcubeqtn");
    }

    @Override
    public boolean libLoadedP() {
        return libLoadedP_;
    }

    @Override
    public boolean useCompiledCodeP() {
        return libLoadedP_ && !setIgnoreCompiledCodeP_;
    }

    @Override
    public String getCompiledCodeStatus() {
        if (!libLoadedP_ ) return "Compiled code unavailable";
        return (setIgnoreCompiledCodeP_)
                ? "Compiled code is off"
                : "Compiled code is on";
    }

    @Override
    public String toggleUseCompiledCode() {
        // The flag is static, so the switch applies to every instance of this loop.
        setIgnoreCompiledCodeP_ = !setIgnoreCompiledCodeP_;
        return getCompiledCodeStatus();
    }

    @Override
    public boolean bigLoop_p() {
        return true;
    }

    @Override
    public FastQuaternion q1Init() {
        return new FastQuaternion(0.0, 0.0, 0.0, 0.0);
    }

    @Override
    public FastQuaternion q2Init() {
        // (1, 0, 0, 0) is the multiplicative identity, so by default C*Q(0) equals Q(0) and the
        // constant term is Q(0) + T.
        return new FastQuaternion(1.0, 0.0, 0.0, 0.0);
    }

    @Override
    public double rangeInit() {
        return 2.7;
    }

    @Override
    public String docString() {
        return "Mandelcube fractal in Hamilton Quaternion space";
    }

    @Override
    public String formulaString() {
        return "Q(n+1) = Q(n)^3 + C*Q(0) + T";
    }

    @Override
    public String q1String() {
        return "Q(0): (r, i, j, k)";
    }

    @Override
    public String q2String() {
        return "   C: (r, i, j, k)";
    }

    @Override
    public String q3String() {
        return "   T: (r, i, j, k)";
    }

    @Override
    public String getLoopName() {
        return "MandelcubeQtn";
    }

    @Override
    public int loop(FastQuaternion z, FastQuaternion c, FastQuaternion q, int icount) {
        // The names are crossed: c* hold the start point z and x* hold the coefficient c, so mc_xq
        // below is the Hamilton product C*Q(0) plus T.
        double cr = z.r, ci = z.i, cj = z.j, ck = z.k;
        double xr = c.r, xi = c.i, xj = c.j, xk = c.k;
        double mc_xqr = xr*cr - xi*ci - xj*cj - xk*ck + q.r;
        double mc_xqi = xr*ci + xi*cr + xj*ck - xk*cj + q.i;
        double mc_xqj = xr*cj - xi*ck + xj*cr + xk*ci + q.j;
        double mc_xqk = xr*ck + xi*cj - xj*ci + xk*cr + q.k;
        // The orbit starts at Q(0) itself, not at zero.
        double nr = z.r, ni = z.i, nj = z.j, nk = z.k;
        // The radius is computed once per point because the additive constant never changes inside
        // the loop.
        double bound_squared = getBoundSquared(mc_xqr, mc_xqi, mc_xqj, mc_xqk);
        long i;
        double tmp_r, tmp_i, r2, i2, j2, k2;

        // The test runs icount + 1 times (i = 0..icount); a return of 0 means Q(0) already lies
        // outside the radius.
        for (i = 0; i <= icount; ++i) {// loop to test for escape
            r2 = nr * nr;
            i2 = ni * ni;
            j2 = nj * nj;
            k2 = nk * nk;
            // Squared magnitudes are compared, so no square root is taken per step.
            if (r2 + i2 + j2 + k2 > bound_squared) {
                return (int) i;
            }

            // cube: r' = r*(r^2 - 3|v|^2), v' = v*(3r^2 - |v|^2)
            tmp_r = r2 - 3 * (i2 + j2 + k2);
            // Example: Q = (1, 1, 0, 0) gives r2 = 1 and |v|^2 = 1, so tmp_r = 1 - 3 = -2 and
            // tmp_i = 3 - 1 = 2, and Q^3 = (-2, 2, 0, 0), matching (1+i)^3 = -2 + 2i.
            tmp_i = 3 * r2 - (i2 + j2 + k2);
            // Each update reads only the squares taken at the top of this pass and its own old
            // component, so writing nr first does not disturb ni, nj or nk.
            nr = nr * tmp_r + mc_xqr;
            ni = ni * tmp_i + mc_xqi;
            nj = nj * tmp_i + mc_xqj;
            nk = nk * tmp_i + mc_xqk;
        }

        // Also the value when escape is first detected at i = icount, so those two outcomes return
        // the same count.
        return icount;
    }

    // Get the bound squared for quaternion
    private double getBoundSquared(double r, double i, double j, double k) {
        // select the desired bounding magnitude
        double bound = (1.0 + Math.sqrt(1.0 + (4*Math.sqrt(r*r + i*i + j*j + k*k)))) /2;

        // The radius b = (1 + sqrt(1 + 4|M|)) / 2 solves b^2 = b + |M|; for |M| = 2 it gives b =
        // (1 + 3) / 2 = 2, returned as 4, and for M = 0 it gives 1.
        return bound * bound;
    }

    @Override
    public int bigLoop(BigQuaternion z, BigQuaternion c, BigQuaternion q, int icount) {

        // The native attempt comes first; if it throws, control falls through to the exact Java
        // loop below with the same arguments, so the caller still gets a count.
        if (useCompiledCodeP()) {
            try {
                // mandelcube power is cube
                BigQuaternion transformedC = c.times(z).plus(q);

                // The constant term's components cross the native boundary as Fraction.toString
                // strings, together with z.r's denominator.
                return compiledMandelcubeQtn(
                        z.r.toString(), z.i.toString(), z.j.toString(), z.k.toString(),
                        transformedC.r.toString(), transformedC.i.toString(), transformedC.j.toString(), transformedC.k.toString(),
                        icount, z.r.getDenominator());
            } catch (Throwable error) {
                System.out.print("Got a compiled loop error: " + error.getMessage() + ", error type = " + error.getClass().getName());
                // Clearing the static flag makes useCompiledCodeP false for every later call on
                // any instance, and the status string then reports the compiled code as
                // unavailable.
                libLoadedP_ = false;
            }
        }

        // Q(n+1) = Q(n)^3 + C*Q(0) + T
        BigQuaternion transformedC = c.times(z).plus(q);

        // for Q = (r, v): Q^3 = (r*(r^2 - 3|v|^2), v*(3r^2 - |v|^2))
        Fraction nr = new Fraction(z.r);
        Fraction ni = new Fraction(z.i);
        Fraction nj = new Fraction(z.j);
        Fraction nk = new Fraction(z.k);
        final Fraction tr = transformedC.r;
        final Fraction ti = transformedC.i;
        final Fraction tj = transformedC.j;
        final Fraction tk = transformedC.k;

        // These scratch values are created once, outside the loop, and reused by every pass.
        Fraction r2 = new Fraction(0.0);
        Fraction i2 = new Fraction(0.0);
        Fraction j2 = new Fraction(0.0);
        Fraction k2 = new Fraction(0.0);
        Fraction ijk2 = new Fraction(0.0);
        Fraction r2_copy = new Fraction(0.0);
        Fraction tmp_r = new Fraction(0.0);
        Fraction tmp_i = new Fraction(0.0);
        Fraction r2plI2 = new Fraction(0.0);
        Fraction three_ijk2 = new Fraction(0.0);
        // The constant 3 serves both 3|v|^2 and 3r^2.
        Fraction three3 = new Fraction(3.0);
        Fraction nr_new = new Fraction(0.0);
        Fraction ni_new = new Fraction(0.0);
        Fraction nj_new = new Fraction(0.0);
        Fraction nk_new = new Fraction(0.0);
        // Computed once from the fixed constant term, using the same formula as the double
        // version.
        final Fraction bound_squared = getBoundSquared(transformedC);

        for (int i = 0; i <= icount; ++i) {// loop to test for escape

            nr.multiply_A(nr, r2);
            ni.multiply_A(ni, i2);
            nj.multiply_A(nj, j2);
            nk.multiply_A(nk, k2);
            r2.add_A(i2, r2plI2);
            r2plI2.plus_equal(j2).plus_equal(k2);

            // Exact comparison of |Q|^2 against the squared radius; the index of the first point
            // outside is returned.
            if ( r2plI2.compareTo(bound_squared) > 0) return i;
            // |v|^2 is needed only for the cube, so it is formed after the escape test.
            i2.add_A(j2, ijk2);
            ijk2.plus_equal(k2);
            r2_copy.setValue(r2);
            three3.multiply_A(ijk2, three_ijk2);
            // tmp_r = r^2 - 3|v|^2 here and tmp_i = 3r^2 - |v|^2 next, the same factors as the
            // double loop.
            r2_copy.subtract_A(three_ijk2, tmp_r);
            three3.multiply_A(r2_copy, tmp_i);
            tmp_i.minus_equal(ijk2);

            // New components go to separate *_new values so the operand and the target of each
            // multiply stay distinct; all four are written back only after every product is taken.
            nr.multiply_A(tmp_r, nr_new); nr_new.plus_equal(tr);
            ni.multiply_A(tmp_i, ni_new); ni_new.plus_equal(ti);
            nj.multiply_A(tmp_i, nj_new); nj_new.plus_equal(tj);
            nk.multiply_A(tmp_i, nk_new); nk_new.plus_equal(tk);
            nr.setValue(nr_new);
            ni.setValue(ni_new);
            nj.setValue(nj_new);
            nk.setValue(nk_new);

        }

        return icount;
    }

    // Get the bound squared for quaternion
    private Fraction getBoundSquared(BigQuaternion M) {
        Fraction one = new Fraction("1", 0);
        // Reading left to right, this builds b = (sqrt(4 * sqrt(|M|^2) + 1) + 1) * 0.5, where the
        // inner sqrt turns the summed squares into |M|.
        Fraction bound = M.r.multiply(M.r).plus_equal(M.i.multiply(M.i)).plus_equal(M.j.multiply(M.j)).plus_equal(M.k.multiply(M.k)).sqrt().timesScalar(4.0).add(one).sqrt().add(one).timesScalar(0.5);

        // Returns b^2 so it can be compared with squared magnitudes.
        return bound.multiply(bound);
    }

    @Override
    public boolean traceOrbit_p() {
        return true;
    }

    @Override
    public void traceOrbit(BigQuaternion z, BigQuaternion c, BigQuaternion q, int icount, OrbitReporter reporter) {
        int maxiter = icount;
        int iter = 0;
        // iter is declared outside the try so the finally block can report how far the trace got,
        // even after an error.
        try {
            // Q(n+1) = Q(n)^3 + C*Q(0) + T
            BigQuaternion transformedC = c.times(z).plus(q);

            // for Q = (r, v): Q^3 = (r*(r^2 - 3|v|^2), v*(3r^2 - |v|^2))
            Fraction nr = new Fraction(z.r);
            Fraction ni = new Fraction(z.i);
            Fraction nj = new Fraction(z.j);
            Fraction nk = new Fraction(z.k);

            final Fraction tr = transformedC.r;
            final Fraction ti = transformedC.i;
            final Fraction tj = transformedC.j;
            final Fraction tk = transformedC.k;

            Fraction r2 = new Fraction(0.0);
            Fraction i2 = new Fraction(0.0);
            Fraction j2 = new Fraction(0.0);
            Fraction k2 = new Fraction(0.0);
            Fraction ijk2 = new Fraction(0.0);
            Fraction r2_copy = new Fraction(0.0);
            Fraction tmp_r = new Fraction(0.0);
            Fraction tmp_i = new Fraction(0.0);
            Fraction r2pi2pj2pk2 = new Fraction(0.0);
            Fraction three_ijk2 = new Fraction(0.0);
            Fraction three3 = new Fraction(3.0);
            Fraction nr_new = new Fraction(0.0);
            Fraction ni_new = new Fraction(0.0);
            Fraction nj_new = new Fraction(0.0);
            Fraction nk_new = new Fraction(0.0);
            final Fraction bound_squared = getBoundSquared(transformedC);

            // nzbq holds the current orbit point in BigQuaternion form for the reporter; its
            // fields are replaced after each step.
            BigQuaternion nzbq = new BigQuaternion(z);

            reporter.metaData("LoopName", "MandelcubeQtn");
            reporter.metaData("depth", String.valueOf(maxiter));
            reporter.metaData("point", z.toString());
            reporter.metaData("coeff", c.toString());
            reporter.metaData("trans", q.toString());

            // loop to create the full orbit
            for (iter = 0; iter <= maxiter; ++iter) {

                // Each point is reported before the escape test, including Q(0) at iteration 0 and
                // the first point outside the radius.
                reporter.data(iter, nzbq);

                // test for escape
                nr.multiply_A(nr, r2);
                ni.multiply_A(ni, i2);
                nj.multiply_A(nj, j2);
                nk.multiply_A(nk, k2);
                r2.add_A(i2, r2pi2pj2pk2); r2pi2pj2pk2.plus_equal(j2).plus_equal(k2);

                if (r2pi2pj2pk2.compareTo(bound_squared) > 0 ) {
                    reporter.metaData("Exit", "at " + iter + " iterations with a limit of " + maxiter + ".");
                    return;
                }
                // Abort is checked after escape, so a point that escapes on the same pass reports
                // Exit, not Abort.
                if (ABORT_TRACE) {
                    reporter.metaData("Abort", ".");
                    return;
                }
                // compute the next power
                i2.add_A(j2, ijk2); ijk2.plus_equal(k2);
                r2_copy.setValue(r2);
                three3.multiply_A(ijk2, three_ijk2);
                r2_copy.subtract_A(three_ijk2, tmp_r);
                three3.multiply_A(r2_copy, tmp_i);
                tmp_i.minus_equal(ijk2);

                nr.multiply_A(tmp_r, nr_new); nr_new.plus_equal(tr);
                ni.multiply_A(tmp_i, ni_new); ni_new.plus_equal(ti);
                nj.multiply_A(tmp_i, nj_new); nj_new.plus_equal(tj);
                nk.multiply_A(tmp_i, nk_new); nk_new.plus_equal(tk);

                nr.setValue(nr_new);
                ni.setValue(ni_new);
                nj.setValue(nj_new);
                nk.setValue(nk_new);
                nzbq.r = new Fraction(nr);
                nzbq.i = new Fraction(ni);
                nzbq.j = new Fraction(nj);
                nzbq.k = new Fraction(nk);
            } // for iter

            // Reached only when no point escaped in maxiter + 1 tests.
            reporter.metaData("Exit", "at " + maxiter + ", the iterations limit.");
        } catch (Throwable error) {
            // Failures are passed to the reporter as an alert instead of being thrown to the
            // caller.
            reporter.alert("ERROR: An ERROR occurred in the loop MandelcubeQtn.traceOrbit:\n"
                    + FTCentral.getExceptionSynopsis(error));
        } finally {
            // After a full loop iter is maxiter + 1, so min caps it at maxiter; on escape, abort
            // or error it is the pass where the trace stopped.
            reporter.finish(Math.min(iter, maxiter));
        }
    } // traceOrbit()
} // class MandelcubeQtn

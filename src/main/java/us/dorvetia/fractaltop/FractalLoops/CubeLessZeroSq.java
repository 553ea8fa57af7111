/*
 * Counts how many cubic iterations a complex-plane point survives before its orbit leaves a radius
 * derived from the added constant. The constant added at each step is C*Z(0)*Z(0) + T. It is
 * computed once per call from the three quaternion arguments, and only their real and i components
 * enter the iteration. bigLoop_p returns true, so bigLoop is the entry point. bigLoop tries the
 * native routine when the library loaded and compiled code isn't switched off; otherwise, or after
 * a native failure, it runs the iteration on Fraction values, and loop is the double-precision
 * counterpart of that Java path.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;

/**
 * raise z to the (dimensionally nominal) power 3
 */
public class CubeLessZeroSq extends FTLooper {
    /**
     * Static, so one native load result serves every instance; bigLoop clears it after a native
     * failure, which turns compiled code off for all later calls.
     */
    private static boolean libLoadedP_ = false;
    /**
     * Also static: toggleUseCompiledCode flips it for every instance, and it only has an effect
     * while libLoadedP_ is true.
     */
    private static boolean setIgnoreCompiledCodeP_ = false;

    static {
        // Stays "?" in the failure message if getCppLibName itself throws.
        String nn = "?";
        try {
            // On a JVM reporting Linux and amd64 this yields ft_linux_x86_64_cubelesszerosq.
            nn = getCppLibName("cubelesszerosq");
            System.loadLibrary(nn);
            libLoadedP_ = true;
            System.out.println("CubeLessZeroSq.static: Load SUCCEEDED for " + nn);
        } catch (Throwable ee) {
            System.out.println("CubeLessZeroSq.static: Library not found: " + nn);
        }
    }

    public boolean libLoadedP() { return libLoadedP_; }
    public boolean useCompiledCodeP() { return (libLoadedP_ && !setIgnoreCompiledCodeP_); }

    public String getCompiledCodeStatus() {
        if (!libLoadedP_) return "Compiled code unavailable";
        return (setIgnoreCompiledCodeP_) ? "Compiled code is off" : "Compiled code is on";
    }
    public String toggleUseCompiledCode() {
        setIgnoreCompiledCodeP_ = !setIgnoreCompiledCodeP_;
        return getCompiledCodeStatus();
    }

    public boolean bigLoop_p() { return true; }
    public FastQuaternion q2Init() { return new FastQuaternion(1.0,0,0,0); }
    public double rangeInit() { return 5.0; }
    public String docString() {
        return " CubeLessZeroSq: Mandelbrot-like fractal using 3rd power of Z(n) in the complex plane";
    }
    public String formulaString() {
        return "Z(n+1) = Z(n)^3 + C*Z(0) + T";
    }
    public String q1String() { return "Z(0): (r, i, -, -)"; }
    public String q2String() { return "   C: (r, i, -, -)"; }
    public String q3String() { return "   T: (r, i, -, -)";}

    // general bound function for Z**3
    private Fraction getBoundSquared(BigQuaternion z)
    {
        Fraction one = new Fraction("1",0);
        // db is the positive root of x*x = x + |c'|, that is 0.5*(1 + sqrt(1 + 4|c'|)); for |c'| =
        // 2 this is 0.5*(1 + 3) = 2, and for c' = 0 it is 1.
        Fraction db = z.magnitude_sq().sqrt().timesScalar(4.0).add(one).sqrt().add(one).timesScalar(0.5);
        // Adding 1e-16 makes the Fraction bound slightly larger than db*db, so an orbit lying
        // exactly on the bound does not count as escaped.
        return db.multiply(db).add(new Fraction(1e-16)) ;
    }
    private double getBoundSquared(FastQuaternion z)
    {
        // only the complex plane components count
        double r_sq = z.r*z.r + z.i*z.i;
        // Same root as the Fraction version, e.g. |c'| = 2 gives db = 2 and a squared bound of 4,
        // but without the 1e-16 margin.
        double db = 0.5*(1.0+Math.sqrt(1.0+4.0*Math.sqrt(r_sq)));
        return db*db;
    }

    private native int compiledCubeLessZeroSq(String zr, String zi, String cr, String ci, int maxit, int denom);
    public int bigLoop(BigQuaternion q,
                    BigQuaternion c,
                    BigQuaternion t,
                    int iters) {
        if (useCompiledCodeP()) {
            try {
                String string_zr = q.r.toString();
                String string_zi = q.i.toString();
                
                // The native routine receives c*z0*z0 + t as its constant, the same value the Java
                // path computes below.
                BigQuaternion cq_plus_t = c.times(q.times(q)).plus(t);
                String string_cqt_r = cq_plus_t.r.toString();
                String string_cqt_i = cq_plus_t.i.toString();
                return compiledCubeLessZeroSq(string_zr, string_zi, string_cqt_r, string_cqt_i,
                            iters, q.r.getDenominator());
            } catch (Throwable ee) {
                System.out.print("Got a compiled loop error: "+ee.getMessage() + ", error type = "+ee.getClass().getName());
                // Clearing the shared flag sends the rest of this call and every later call, on
                // any instance, down the Java path.
                libLoadedP_ = false;
            }
        }
        Fraction.setCommonDenominator(q.r, q.i, c.r, c.i);
        BigQuaternion cq_plus_t;
        int n;
        Fraction three = new Fraction(3.0);
        Fraction zr = q.r;
        Fraction zi = q.i;
        Fraction cr = (cq_plus_t = c.times(q.times(q)).plus(t)).r;
        Fraction ci = cq_plus_t.i;
        Fraction zrsq = zr.multiply(zr);
        Fraction zisq = zi.multiply(zi);
        // The bound depends only on the constant, so it is computed once before the loop.
        Fraction bound_sq = getBoundSquared(cq_plus_t);
        for (n=0; n<iters; n++) {
            // The test runs before each update, so a Z(0) already outside the bound returns 0 and
            // n counts completed steps.
            if (zrsq.add(zisq).compareTo(bound_sq) > 0)
                return n;
            /*
             * zr = zr*zrsq - 3.0*zr*zisq + cr
             * zi = 3.0*zrsq*zi - zi*zisq + ci
             * but we save the multiplications with zr*(zrsq - 3.0*zisq) and zi*(3.0*zrsq - zisq)
             */
            zr = zr.multiply(zrsq.subtract(three.multiply(zisq))).add(cr);
            zi = zi.multiply(three.multiply(zrsq).subtract(zisq)).add(ci);
            zrsq = zr.multiply(zr);
            zisq = zi.multiply(zi);
        }
        // Returning iters marks a point that never escaped.
        return iters;
    }

    public int loop(FastQuaternion q,
                    FastQuaternion c,
                    FastQuaternion t,
                    int iters) {
        double zr, zi, cr, ci, zrsq, zisq;
        int n;

        FastQuaternion cq_plus_t = c.times(q.times(q)).plus(t);
        zr = q.r;
        zi = q.i;
        cr = cq_plus_t.r;
        ci = cq_plus_t.i;

        double bound_sq = getBoundSquared(cq_plus_t);
        zrsq = zr*zr;
        zisq = zi*zi;

        for (n=0; n<iters; n++) {
          if (zrsq+zisq > bound_sq)
             return n;
           /*
            * zr = zr*zrsq - 3.0*zr*zisq + cr
            * zi = 3.0*zrsq*zi - zi*zisq + ci
            * but we save the multiplications by zi*(3.0*zrsq - zisq)
            */
           zr = zr*(zrsq - 3.0*zisq)+cr;
           // For z = 1 + i, zrsq = zisq = 1, giving zr = 1*(1 - 3) = -2 and zi = 1*(3 - 1) = 2
           // before the constant is added, which matches (1 + i)^3 = -2 + 2i.
           zi = zi*(3.0*zrsq - zisq)+ci;
           zrsq = zr*zr;
           zisq = zi*zi;
        }
        return iters;
    }
}

/*
 * Counts how many steps a quaternion orbit takes to escape under Q(n+1) = Q(n)^2 + C*Q(0) + T. The
 * product C*Q(0) and the sum with T are folded into one constant before iterating. loop works in
 * doubles. bigLoop works in Fraction arithmetic: it first tries the native compiledMandelbrotQtn
 * and stops calling it once that call throws. traceOrbit repeats the Fraction iteration while
 * sending each iterate and the exit details to an OrbitReporter. All three compare the squared
 * norm against the squared escape radius from getBoundSquared.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class MandelbrotQtn extends FTLooper {
    
    /**
     * Set once at class initialisation from what loadCppObject reports, and cleared by bigLoop if
     * a native call throws; being static, it covers every instance.
     */
    private static boolean libLoadedP_ = false;
    /**
     * Flipped by toggleUseCompiledCode; it only has an effect while libLoadedP_ is true.
     */
    private static boolean setIgnoreCompiledCodeP_ = false;
    
    static { libLoadedP_ = loadCppObject("mandelbrotqtn"); }
      
    /**
     * Receives each component as its string form, plus the iteration limit and the denominator of
     * the point's real part; bigLoop returns its int unchanged as the escape count.
     */
    private native int compiledMandelbrotQtn(
            String zr,     String zi,     String zj,     String zk, 
            String constR, String constI, String constJ, String constK,
            int    depth,  int    denom); 
    
    public boolean     libLoadedP()              { return libLoadedP_; }
    public boolean     useCompiledCodeP()        { return libLoadedP_ && !setIgnoreCompiledCodeP_; }

    public String      getCompiledCodeStatus()   { 
        if (!libLoadedP_)  return "Compiled code unavailable"; 
        return setIgnoreCompiledCodeP_ ? "Compiled code is off" : "Compiled code is on";
    }
    /**
     * Flips a static flag, so the switch applies to every MandelbrotQtn at once; if the library
     * never loaded, the returned status reads unavailable either way.
     */
    public String      toggleUseCompiledCode()   { 
        setIgnoreCompiledCodeP_ = !setIgnoreCompiledCodeP_;  
        return getCompiledCodeStatus(); 
    }
    
    public boolean      bigLoop_p()      { return true; }
    public FastQuaternion q1Init()        { return new FastQuaternion( 0.0, 0.0, 0.0, 0.0); }
    public FastQuaternion q2Init()        { return new FastQuaternion(1.0, 0.0, 0.0, 0.0); }
    
    public double    rangeInit()          { return 2.7; }    
    
    public String    docString()          { return "Mandelbrot fractal in the Quaternion space"; }
    public String    formulaString()      { return "Q(n+1) = Q(n)^2 + C*Q(0) + T"; }
    public String    q1String()           { return "Q(0): (r, i, j, k)"; }
    public String    q2String()           { return "   C: (r, i, j, k)"; }
    public String    q3String()           { return "   T: (r, i, j, k)"; }
    public String    getLoopName()        { return "MandelbrotQtn"; }
    
    
    public int loop(FastQuaternion point, FastQuaternion coeff, FastQuaternion trans, int depth) {
        // Folds C*Q(0) + T into one constant using the Hamilton product with the coefficient on
        // the left; e.g. C = (0,1,0,0), point (0,0,1,0) and T = 0 give (0,0,0,1), since i*j = k.
        double 
            pk_r = point.r,     pk_i = point.i,     pk_j = point.j,     pk_k = point.k,
            c_r = coeff.r,      c_i = coeff.i,      c_j = coeff.j,      c_k = coeff.k,
            newconst_r = c_r*pk_r - c_i*pk_i - c_j*pk_j - c_k*pk_k  + trans.r,
            newconst_i = c_r*pk_i + c_i*pk_r + c_j*pk_k - c_k*pk_j + trans.i,
            newconst_j = c_r*pk_j - c_i*pk_k + c_j*pk_r + c_k*pk_i + trans.j,
            newconst_k = c_r*pk_k + c_i*pk_j - c_j*pk_i + c_k*pk_r  + trans.k;
        double 
            z_r = point.r, 
            z_i  = point.i, 
            z_j = point.j, 
            z_k  = point.k;
        // The squares are kept separately so the escape test and the next real part reuse them
        // instead of multiplying again.
        double 
            z_r2 = z_r*z_r,
            z_i2 = z_i*z_i,
            z_j2 = z_j*z_j,
            z_k2 = z_k*z_k;
        double bound = getBoundSquared(newconst_r, newconst_i, newconst_j, newconst_k);
        // The test runs before each step, so the result is the number of steps taken when the norm
        // first exceeds the bound; i runs to depth inclusive, so escaping on the final test and
        // never escaping both yield depth.
        for (int i = 0;  i <= depth;  i++) {
            if (z_r2 + z_i2 + z_j2 + z_k2  >  bound)  return i;
            // Squaring r + v gives r^2 - |v|^2 for the real part and 2rv for the vector part, so
            // the i, j and k updates must use the old z_r, which is overwritten only after them.
            double new_z_r = z_r2 - z_i2 - z_j2 - z_k2 + newconst_r;
            z_i = (2 * z_r * z_i + newconst_i);
            z_j = (2 * z_r * z_j + newconst_j);
            z_k = (2 * z_r * z_k + newconst_k);
            z_r = new_z_r;
            z_r2 = z_r * z_r;
            z_i2 = z_i * z_i;
            z_j2 = z_j * z_j;
            z_k2 = z_k * z_k;
        }
        return depth;
    }
    
    /**
     * Squared escape radius ((1 + sqrt(1 + 4|C|)) / 2)^2, where C is the
     * combined constant.
     */
    private double getBoundSquared(double r, double i, double j, double k) {
        // R is the positive root of R^2 = R + |C|; once |z| > R, |z^2 + C| >= |z|^2 - |C| > |z|,
        // so the orbit keeps growing. For |C| = 2: sqrt(1 + 8) = 3, R = 2, bound 4; for C = 0 the
        // bound is 1.
        double de = (1 + Math.sqrt(1 + 4 * Math.sqrt(r*r + i*i + j*j + k*k)))/2;
        return de*de;
    }
    
    
    
    public int bigLoop(BigQuaternion pt, BigQuaternion coeff, BigQuaternion trans, int depth) {
        if (useCompiledCodeP()) {
            try {
                // The combined constant is computed in Fraction arithmetic and handed to the
                // native side as strings.
                BigQuaternion newconst = coeff.times(pt).plus(trans);
                return compiledMandelbrotQtn(
                        pt.r.toString(),       pt.i.toString(),       pt.j.toString(),       pt.k.toString(),
                        newconst.r.toString(), newconst.i.toString(), newconst.j.toString(), newconst.k.toString(),
                        depth,   pt.r.getDenominator());
            } catch(Throwable t) {
                // Any Throwable lands here, including errors from the native link; the flag is
                // then cleared, so this call and every later one on any instance take the Java
                // path below.
                System.out.print("Got a compiled loop error: " + t.getMessage() + ", error type = " + t.getClass().getName());
                libLoadedP_ = false;  // We'll revert back to Java code.
            }
        }
        // Recomputed here because the value from the compiled branch is out of scope.
        BigQuaternion newconst = coeff.times(pt).plus(trans);
        Fraction 
                z_r = new Fraction(pt.r), z_i = new Fraction(pt.i), 
                z_j = new Fraction(pt.j), z_k = new Fraction(pt.k), 
                cnst_r = newconst.r, cnst_i = newconst.i, 
                cnst_j = newconst.j, cnst_k = newconst.k,
                z_r2 = z_r.multiply(z_r),  z_i2 = z_i.multiply(z_i),
                z_j2 = z_j.multiply(z_j),  z_k2 = z_k.multiply(z_k),
                new_z_r = new Fraction(z_r), tmp = new Fraction(1.0), bound = getBoundSquared(newconst);
        for (int i = 0;  i <= depth;  i++) {
            // Same pre-step escape test as loop, on exact values.
            if (z_r2.add(z_i2).add(z_j2).add(z_k2).compareTo(bound) > 0)  return i;

            // TODO: Can I set this up to avoid these allocations???
            // <<<<<<<<<<<<<<<<<<<<<
            z_r2.subtract_A(z_i2, new_z_r);
            new_z_r.minus_equal(z_j2).minus_equal(z_k2).plus_equal(cnst_r);      // z_r: x^2 - y^2 - z^2 - w^2 + cx
            (z_i.multiply_A(z_r, tmp)).doubled_A(z_i).plus_equal(cnst_i);        // z_i: 2xy + cy
            (z_j.multiply_A(z_r, tmp)).doubled_A(z_j).plus_equal(cnst_j);        // z_j: 2xz + cz
            (z_k.multiply_A(z_r, tmp)).doubled_A(z_k).plus_equal(cnst_k);        // z_k: 2xw + cw
            // z_r takes its new value only now, after the three vector updates above have used the
            // old one; the squares are then refreshed for the next escape test.
            z_r.setValue(new_z_r);
            z_r.multiply_A(z_r, z_r2);
            z_i.multiply_A(z_i, z_i2);
            z_j.multiply_A(z_j, z_j2);
            z_k.multiply_A(z_k, z_k2);
            // <<<<<<<<<<<<<<<<<<<<<
        }
        return depth;
    }

    /**
     * Squared escape radius ((1 + sqrt(1 + 4|C|)) / 2)^2, where C is the
     * combined constant.
     */
    private Fraction getBoundSquared(BigQuaternion C) {
        Fraction one = new Fraction("1", 0);
        Fraction 
                four = new Fraction("4", 0), 
                sq = C.r.multiply(C.r).plus_equal(C.i.multiply(C.i)).plus_equal(C.j.multiply(C.j)).plus_equal(C.k.multiply(C.k));
        // sq is the squared norm, so the first sqrt yields |C|; the second sqrt, the added one and
        // the halving give R, which is squared on return.
        Fraction sqq_r =  sq.sqrt().timesScalar(4).add(one).sqrt().add(one).timesScalar(.5);
        return sqq_r.multiply(sqq_r);
    }
    
    
    
    public boolean traceOrbit_p() { return true; }
    
    
    public void traceOrbit(BigQuaternion pointOf, BigQuaternion coeff, BigQuaternion trans, int depth, OrbitReporter status) {
        // i is declared outside the try so the finally block can report how far the trace got,
        // even after an error.
        int i = 0;
        try {
            BigQuaternion newconst = coeff.times(pointOf).plus(trans);
            Fraction 
                    z_r = new Fraction(pointOf.r), z_i = new Fraction(pointOf.i), 
                    z_j = new Fraction(pointOf.j), z_k = new Fraction(pointOf.k), 
                    cnst_r = newconst.r, cnst_i = newconst.i, 
                    cnst_j = newconst.j, cnst_k = newconst.k,
                    z_r2 = z_r.multiply(z_r),  z_i2 = z_i.multiply(z_i),
                    z_j2 = z_j.multiply(z_j),  z_k2 = z_k.multiply(z_k),
                    new_z_r = new Fraction(z_r), tmp = new Fraction(1.0), bound = getBoundSquared(newconst);
            // Copy of the starting point that is sent to the reporter and overwritten with each
            // new iterate.
            BigQuaternion point = new BigQuaternion(pointOf);
            status.metaData("LoopName", "MandelbrotQtn");
            status.metaData("depth", String.valueOf(depth));
            status.metaData("point", pointOf.toString());
            status.metaData("coeff", coeff.toString());
            status.metaData("trans", trans.toString());
            for (i = 0;  i <= depth;  i++) {
                // Each iterate is reported before the escape test, so entry 0 is the starting
                // point and the escaping point is reported too.
                status.data(i, point);
                if (z_r2.add(z_i2).add(z_j2).add(z_k2).compareTo(bound) > 0) {
                    status.metaData("Exit", "at " + i + " iterations with a limit of " + depth + ".");
                    return;
                }
                // Checked after the bound test, so an orbit that escapes at this step is logged as
                // an exit rather than an abort.
                if (ABORT_TRACE) { status.metaData("Abort", "."); return; }
                
                // TODO: Can I set this up to avoid these allocations???
                // <<<<<<<<<<<<<<<<<<<<<
                z_r2.subtract_A(z_i2, new_z_r);
                new_z_r.minus_equal(z_j2).minus_equal(z_k2).plus_equal(cnst_r);                         // z_r: x^2 - y^2 - z^2 -w^2 + cx
                (z_i.multiply_A(z_r, tmp)).doubled_A(z_i).plus_equal(cnst_i);                           // z_i: 2xy + cy
                (z_j.multiply_A(z_r, tmp)).doubled_A(z_j).plus_equal(cnst_j);                           // z_j: 2xz + cz
                (z_k.multiply_A(z_r, tmp)).doubled_A(z_k).plus_equal(cnst_k);                           // z_k: 2xw + cw
                z_r.setValue(new_z_r);
                z_r.multiply_A(z_r, z_r2);
                z_i.multiply_A(z_i, z_i2);
                z_j.multiply_A(z_j, z_j2);
                z_k.multiply_A(z_k, z_k2);
                point.r = new Fraction(z_r);    point.i = new Fraction(z_i);
                point.j = new Fraction(z_j);    point.k = new Fraction(z_k);
                // <<<<<<<<<<<<<<<<<<<<<
            }
            status.metaData("Exit", "at " + depth + ", the iterations limit.");
            
        } catch (Throwable t) {
            // Errors go to the reporter instead of propagating, so the reporter still receives
            // finish.
            status.alert("ERROR: An ERROR occurred in the loop MandelbrotQtn.traceOrbit:\n" + FTCentral.getExceptionSynopsis(t));
        } finally {
            // After a full run i is depth + 1, so min caps the count at depth; e.g. depth 10 gives
            // finish(10) whether the orbit escaped on the last test or never.
            status.finish(Math.min(i, depth));
        }
    }
}

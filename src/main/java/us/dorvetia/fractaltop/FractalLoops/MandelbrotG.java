/*
 * Iterates z = z^2 + f in the complex plane and counts the steps until z passes an escape bound
 * that depends on |f|. Here f = C*Z(0) + T is formed once per point, and the orbit starts at Z(0).
 * loop runs the step in doubles and bigLoop runs it in Fraction arithmetic. traceOrbit runs the
 * same Fraction step and hands each point, plus some metadata, to an OrbitReporter. Only the r and
 * i parts of f and Z(0) take part in the iteration.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class MandelbrotG extends FTLooper{

    public FastQuaternion q1Init(){ return new FastQuaternion(0,0,0,0); }
    public FastQuaternion q2Init(){ return new FastQuaternion(1,0,0,0); }
    public double rangeInit(){      return 4.2; }

    public String docString()  { return " Mandelbrot and Julia fractal in the complex plane"; }
    public String formulaString(){ return "Z(n+1) = Z(n)^2 + C*Z(0) + T";}
    public String q1String(){  return "Z(0)//-/-"; }
    public String q2String(){  return "C//-/-"; }
    public String q3String(){  return "T//-/-"; }

    public boolean bigLoop_p() { return true; }
    public String  getLoopName(){ return "Mandelbrot"; };

    public boolean traceOrbit_p(){ return true; }
    private final boolean asBigP = true;

    /**
     * Returns R squared, where R = (1 + sqrt(1 + 4|f|))/2 solves R^2 - R = |f|. Once |z| > R, |z^2
     * + f| >= |z|^2 - |f| > |z|, so the orbit keeps growing. Example: f = -2 gives s = 3 and b =
     * 2, so the result is 4 plus 1e-16.
     */
    private Fraction getBoundSquared(BigQuaternion z){
        // Escape bound: b^2 + eps with b = 0.5 * (1 + sqrt(1 + 4|z|))
        Fraction one    =  new Fraction("1",0);
        // q = |z|
        Fraction q = z.magnitude_sq().sqrt();
        // s = sqrt(1 + 4q)
        Fraction s = q.timesScalar(4.0).add(one).sqrt();
        // b = 0.5 * (1 + s)
        Fraction b = s.add(one).timesScalar(0.5);
        return (b.multiply(b)).add(new Fraction(1.0e-16));
    }

    public void traceOrbit( BigQuaternion z0,    BigQuaternion coeff, BigQuaternion trans,
                int  data_count, OrbitReporter reporter ){
        int count = 0;
        try {
            // constant added on every step: coeff*z0 + trans
            BigQuaternion f = coeff.times(z0).plus(trans);

            // fr and fi are scratch Fractions. In the step below, each _A call leaves its result
            // in its last argument, so these objects are reused on every step.
            Fraction fr  = new Fraction(1.0);
            Fraction fi  = new Fraction(0.0);
            Fraction fr0 = new Fraction(z0.r);
            Fraction fi0 = new Fraction(z0.i);
            Fraction fr1 = f.r;
            Fraction fi1 = f.i;

            Fraction bSq = getBoundSquared(f);
            // fr2 and fi2 carry the squares of the current point between steps, so each step
            // squares only once and the escape test reuses them.
            Fraction fr2 = fr0.multiply(fr0);
            Fraction fi2 = fi0.multiply(fi0);
            BigQuaternion orbitData = new BigQuaternion(z0);

            reporter.metaData("LoopName","Mandelbrot");
            reporter.metaData("depth",String.valueOf(data_count));
            reporter.metaData("point",z0.toString());
            reporter.metaData("coeff",coeff.toString());
            reporter.metaData("trans",trans.toString());

            orbitData.j = new Fraction(0.0);
            orbitData.k = new Fraction(0.0);
            reporter.data(0, orbitData);

            for ( count = 1; count <= data_count; count++ ) {
                // z = z^2 + f; fi receives the new real part, fr is scratch
                fr2.subtract_A(fi2,fi).plus_equal(fr1);
                fi0.multiply_A(fr0,fr).doubled_A(fi0).plus_equal(fi1);
                fr0.setValue(fi);
                // refresh the squares in place
                fr0.multiply_A(fr0,fr2);
                fi0.multiply_A(fi0,fi2);

                // report a copy so the loop variables stay private
                orbitData.r = new Fraction(fr0);
                orbitData.i = new Fraction(fi0);
                // Each point is reported before the escape test, so the first point outside the
                // bound is in the trace. Example: Z(0) = 1, C = 1, T = 0 gives f = 1 and a bound
                // of about 2.618. Step 1 gives re = 2, |z|^2 = 4, and the trace exits at 1.
                reporter.data(count, orbitData);
                Fraction rf2Sum = fr2.add(fi2);
                if ( rf2Sum.compareTo(bSq) > 0  ){
                    reporter.metaData("Exit","at "+count+" iterations with a limit of "+data_count+".");
                    return; }
                if ( ABORT_TRACE ){
                    reporter.metaData("Exit","Aborted at "+count+" iterations with a limit of "+data_count+".");
                    return; }
            }
            reporter.metaData("Exit","at "+data_count+", the iterations limit.");
        }
        catch (Throwable e){
            // Any Throwable, including one from the reporter, becomes an alert. The finally call
            // to finish runs on every exit, including the early returns.
            reporter.alert("ERROR: An ERROR occurred in the loop Mandelbrot.traceOrbit:" + e.getMessage());
        } finally {
            reporter.finish(count);}
    }
    /**
     * Returns the first step, counting from 1, whose |z|^2 exceeds the bound, or maxIter if none
     * does. An escape on the last step therefore returns the same value as no escape, and Z(0)
     * itself is never tested.
     */
    public int bigLoop(BigQuaternion z0, BigQuaternion coeff, BigQuaternion trans, int maxIter) {
        // Mandelbrot loop in Fraction arithmetic. See traceOrbit for the steps.
        BigQuaternion f = coeff.times(z0).plus(trans);
        Fraction fr = new Fraction(1.0);
        Fraction fi = new Fraction(0.0);
        Fraction fr0 = new Fraction(z0.r);
        Fraction fi0 = new Fraction(z0.i);
        Fraction fr1 = f.r;
        Fraction fi1 = f.i;
        Fraction fr2 = fr0.multiply(fr0);
        Fraction fi2 = fi0.multiply(fi0);
        Fraction bSq = getBoundSquared(f);
        for (int i = 1; i <= maxIter; i++) {
            // z = z^2 + f
            fr2.subtract_A(fi2,fi).plus_equal(fr1);
            fi0.multiply_A(fr0,fr).doubled_A(fi0).plus_equal(fi1);
            fr0.setValue(fi);
            fr0.multiply_A(fr0,fr2);
            fi0.multiply_A(fi0,fi2);
            if ( fr2.add(fi2).compareTo(bSq) > 0){
                return i;}
        }
        return maxIter;}

    // Double precision version of this loop.
    public int loop(FastQuaternion z0, FastQuaternion coeff, FastQuaternion trans, int maxIter) {
        FastQuaternion f = coeff.times(z0).plus(trans);

        double fr1 = f.r;
        double fi1 = f.i;

        double fr0 = z0.r;
        double fi0 = z0.i;
        double fr2 = fr0 * fr0;
        double fi2 = fi0 * fi0;
        double fNormSq = f.r * f.r + f.i * f.i;
        double q = Math.sqrt(fNormSq);
        double loop_limit = (1 + Math.sqrt(1+4*q)) / 2;  // escape radius for |f| = q
        loop_limit += 1e-16;
        loop_limit *= loop_limit; // compared against |z|^2
        for (int i = 1;  i <= maxIter;  i++ )  {
            // z = z^2 + f
            final double fr3 = fr2 - fi2 + fr1;
            fi0 = 2.0d * fr0 * fi0 + fi1;
            fr0 = fr3;
            fr2 = fr0 * fr0;
            fi2 = fi0 * fi0;
            if ((fr2 + fi2 ) > loop_limit){
                return i;
            }  // end of if escaped
        }  // end of for count
        return maxIter;
    } //  end of loop
} //  end of class

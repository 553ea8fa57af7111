/*
 * Counts escape steps for the quadratic map Z -> Z^2 + ct, where ct = coeff*Z(0) + trans; with
 * coeff 0 the constant is trans alone and only Z(0) varies per point. loop works in doubles, and
 * bigLoop first tries a native routine, then falls back to Fraction arithmetic that updates its
 * values in place. The two static flags govern native use for every instance of this class, and a
 * native failure clears libLoadedP_ for all of them. traceOrbit repeats the Fraction iteration and
 * streams each iterate and an exit note to an OrbitReporter.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class Mandelbrot extends FTLooper {
  private static boolean libLoadedP_ = false;
  static {
    // Runs once at class load; the result gates the native path in bigLoop.
    libLoadedP_ = loadCppObject("mandelbrot");
  }

  /**
   * Receives the real and imaginary parts of Z(0) and of ct as Fraction text, plus the limit and a
   * denominator, and returns the escape count directly.
   */
  private native int compiledMandelbrot (String stZr, String stZi,
                                         String stCr, String stCi, int maxTries, int denom);

  public  boolean libLoadedP ( )               { return libLoadedP_;            }
  public  boolean complexPlaneFractalP ( ) { return true; }
  /**
   * Both flags are static, so toggleUseCompiledCode switches the native path for every Mandelbrot
   * instance.
   */
  public  boolean useCompiledCodeP ( )         { return libLoadedP_ && !setIgnoreCompiledCodeP_; }
  public  String  getCompiledCodeStatus ( )    { if ( !libLoadedP_ ) {
                                                        return "Compiled code unavailable"; }
                                                 return (setIgnoreCompiledCodeP_ ?
                                                        "Compiled code is off" : "Compiled code is on");
                                               }
  public  String  toggleUseCompiledCode ( )    {
                                                 setIgnoreCompiledCodeP_ = !setIgnoreCompiledCodeP_;
                                                 return getCompiledCodeStatus();
                                               }

  private static boolean setIgnoreCompiledCodeP_ = false;

  public boolean       bigLoop_p ( ) { return true; }
  public FastQuaternion q1Init      ( ) { return new FastQuaternion (-0.75d, 0.0d, 0.0d, 0.0d); }
  public FastQuaternion q2Init      ( ) { return new FastQuaternion (1.0d, 0.0d, 0.0d, 0.0d); }
  public double        rangeInit    ( ) { return 2.7d; }
  public String        docString    ( ) { return " Mandelbrot and Julia fractal in the complex plane"; }
  public String        formulaString ( ) { return "Z(n+1) = Z(n)^2 + C*Z(0) + T";         }
  public String        q1String      ( ) { return "Z(0): (r, i, -, -)";                   }
  public String        q2String      ( ) { return "   C: (r, i, -, -)";                   }
  public String        q3String      ( ) { return "   T: (r, i, -, -)";                   }
  public String        getLoopName ( ) { return "Mandelbrot"; }

  public int
  loop ( FastQuaternion origZ, FastQuaternion coeff,
         FastQuaternion trans, int loopsPerSweep ) {

    FastQuaternion ct = coeff.times(origZ).plus(trans);
    double Zr  = origZ.r;
    double Zi  = origZ.i;
    double cr  = ct.r;
    double ci  = ct.i;
    double ZrSq  = Zr*Zr;
    double ZiSq  = Zi*Zi;
    double boundSq = getBoundSquared ( ct );

    // loop over iteration. If the sum of the squares exceeds the bound, return
    // the loop count instead of the full loop value.
    for ( int i = 0; i <= loopsPerSweep; i++ ) {
      if ( ZrSq + ZiSq > boundSq ) {
        return i;
      }
      // intReal = ZrSq - ZiSq + cr;
      // intImag = 2*Zr*Zi + ci;
      double tmp = ZrSq - ZiSq + cr;
      Zi  = 2*Zr*Zi + ci;
      Zr = tmp;
      ZrSq  = Zr*Zr;
      ZiSq  = Zi*Zi;
    }

    return loopsPerSweep;
  }

  // Squared escape bound: ((Sqrt[1 + 4*|C|] + 1)/2)^2
  private double
  getBoundSquared ( FastQuaternion ct ) {
    double rt = ct.r * ct.r + ct.i * ct.i;
    // No margin is added here; for |ct| = 0.75, sqrt(1 + 3) = 2, R = 1.5 and boundSq = 2.25.
    double bound = (Math.sqrt(4.0d*Math.sqrt(rt) + 1.0d) + 1.0d)/2.0d;
    return bound*bound;
  }

  public int
  bigLoop ( BigQuaternion origZ, BigQuaternion coeff,
            BigQuaternion trans, int loopsPerSweep ) {

    if ( useCompiledCodeP() ) {
      try {
        String stZr = origZ.r.toString();
        String stZi = origZ.i.toString();
        String stCr;
        String stCi;
        // ct is combined before the call, so the native side receives one constant.
        BigQuaternion ct = coeff.times(origZ).plus(trans);
        stCr = ct.r.toString();
        stCi = ct.i.toString();
        return compiledMandelbrot ( stZr, stZi, stCr, stCi, loopsPerSweep, origZ.r.getDenominator() );
      } catch (Throwable e) {
        System.out.print ("Got a compiled loop error: " +
                          e.getMessage() + ", error type = " + e.getClass().getName());
        // Any Throwable clears the static flag, so later calls on every instance use the Java loop
        // below.
        libLoadedP_ = false;
      }
    }
    BigQuaternion ct = coeff.times(origZ).plus(trans);

    Fraction one = new Fraction (1.0d);
    // The loop changes tmpZr, tmpZi, tmp, ZrSq and ZiSq in place, so it works on these newly built
    // Fraction objects rather than on origZ's parts.
    Fraction tmpZr = new Fraction (origZ.r);
    Fraction tmpZi = new Fraction (origZ.i);
    Fraction 
    tmp    = new Fraction (tmpZr);

    Fraction
    cr     = ct.r,         ci = ct.i;
    Fraction
    ZrSq   = tmpZr.multiply(tmpZr),
    ZiSq   = tmpZi.multiply(tmpZi);
    Fraction boundSq = getBoundSquared ( ct );

    // loop over iteration. If the sum of the squares exceeds the bound, return
    // the loop count instead of the full loop value.
    for ( int i = 0; i <= loopsPerSweep; i++ ) {
      // The test precedes the update. In the update the new real part goes into tmp first, then Zi
      // is updated while tmpZr still holds the old real part, and only then is tmpZr overwritten
      // and both squares recomputed for the next test.
      if ( ZrSq.add(ZiSq).compareTo(boundSq) > 0 ) {
        return i;
      }
      // intReal = ZrSq - ZiSq + cr;
      // intImag = 2*Zr*Zi + ci;
      ZrSq.subtract_A ( ZiSq, tmp ).plus_equal(cr);
      // Z.i *= Z.r * 2; Z.i += ci;
      tmpZi.multiply_A(tmpZr,one).doubled_A(tmpZi).plus_equal(ci);
      // Z.r = tmp;
      tmpZr.setValue(tmp);
      // Z.r *= Z.r;
      tmpZr.multiply_A(tmpZr,ZrSq);
      // Z.i *= Z.i;
      tmpZi.multiply_A(tmpZi,ZiSq);
    }

    return loopsPerSweep;
  }

  private Fraction
  getBoundSquared ( BigQuaternion ct ) {
    Fraction one = new Fraction ("1", 0);
    // For |ct| = 2, sqrt(1 + 8) = 3 and R = 2, so boundSq is 4 plus 1e-16.
    Fraction bound = ct.magnitude_sq().sqrt().timesScalar(4.0d)
                                             .add(one).sqrt().add(one).timesScalar(0.5d);
    bound = bound.multiply(bound).add(new Fraction(1.0e-16));
    return bound;
  }

  // Methods for reporting on orbits
  public boolean
  traceOrbit_p  ( ) { return true; }

  public void
  traceOrbit    ( BigQuaternion origZ, BigQuaternion coeff,
                  BigQuaternion trans, int loopsPerSweep,
                  OrbitReporter rep ) {
    // i lives outside the try so the finally block can report progress even after an exception.
    int i = 0;
    try {
      BigQuaternion ct = coeff.times(origZ).plus(trans);

      Fraction one = new Fraction (1.0d);
      // tmp is the scratch slot that holds each step's new real part until Zr is overwritten.
      Fraction tmp    = new Fraction (0.0d);
      Fraction Zr    = new Fraction (origZ.r);
      Fraction Zi    = new Fraction (origZ.i);

      Fraction cr    = ct.r, ci  = ct.i;
      Fraction ZrSq  = Zr.multiply(Zr);
      Fraction ZiSq  = Zi.multiply(Zi);
      Fraction boundSq = getBoundSquared ( ct );
      BigQuaternion zTrace = new BigQuaternion (origZ);
      rep.metaData ( "LoopName", "Mandelbrot" );
      rep.metaData ( "depth",  String.valueOf(loopsPerSweep) );
      rep.metaData ( "point",  origZ.toString() );
      rep.metaData ( "coeff",  coeff.toString() );
      rep.metaData ( "trans",  trans.toString() );
      // j and k are zeroed so each reported point lies in the complex plane.
      zTrace.j     = new Fraction (0.0d);
      zTrace.k     = new Fraction (0.0d);

      for ( i = 0; i <= loopsPerSweep; i++ ) {
        // Each iterate, starting with Z(0), is sent before the escape test, so the first point
        // outside the bound is reported too.
        rep.data (i, zTrace);
        if ( ZrSq.add(ZiSq).compareTo(boundSq) > 0 ) {
          rep.metaData ( "Exit", "at " + i + " iterations with a limit of " + loopsPerSweep + "." );
          return;
        }
        // ABORT_TRACE is polled every step so a long trace can stop with its own exit note.
        if ( ABORT_TRACE ) {
          rep.metaData ( "Exit", "Aborted at " + i + " iterations with a limit of " + loopsPerSweep + "." );
          return;
        }
        //
        // intReal = ZrSq - ZiSq + cr;
        // intImag = 2*Zr*Zi + ci;
        //
        ZrSq.subtract_A ( ZiSq, tmp ).plus_equal(cr);
        // Z.i *= Z.r * 2; Z.i += ci;
        Zi.multiply_A(Zr,one).doubled_A(Zi).plus_equal(ci);
        // Z.r = tmp;
        Zr.setValue(tmp);
        // Z.r *= Z.r;
        Zr.multiply_A(Zr,ZrSq);
        // Z.i *= Z.i;
        Zi.multiply_A(Zi,ZiSq);
        // Zr and Zi are changed in place above, so zTrace gets newly built Fraction objects from
        // them each step.
        zTrace.r = new Fraction (Zr);
        zTrace.i = new Fraction (Zi);
      }
      rep.metaData ( "Exit", "at " + loopsPerSweep + ", the iterations limit." );
    } catch ( Throwable e ) {
      // Any Throwable becomes an alert on the reporter, and finish still runs.
      rep.alert ( "ERROR: An ERROR occurred in the loop " +
                  "Mandelbrot.traceOrbit:\n" + FTCentral.getExceptionSynopsis(e));
    } finally {
      // The inclusive loop leaves i at loopsPerSweep + 1 after a full run; min caps the reported
      // count at loopsPerSweep.
      rep.finish ( Math.min(i, loopsPerSweep) );
    }
  }

}

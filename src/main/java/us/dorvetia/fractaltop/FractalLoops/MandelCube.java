/*
 * Counts how many steps the cubic map Z -> Z^3 + ct takes to leave an escape disk, where ct =
 * coeff*Z(0) + trans is fixed once per point. loop does this in doubles, and bigLoop does it in
 * exact Fraction arithmetic after first trying a native routine when that loaded and has not been
 * switched off. The two static flags are shared by every instance, so a toggle or a native failure
 * changes the path for all of them. traceOrbit repeats the Fraction iteration while sending each
 * iterate and an exit note to an OrbitReporter.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class MandelCube extends FTLooper {
  public  boolean libLoadedP ( )               { return libLoadedP_;            }
  /**
   * Compiled code runs only when the native library loaded and the ignore flag, flipped by
   * toggleUseCompiledCode, is unset.
   */
  public  boolean useCompiledCodeP ( )         { return libLoadedP_ && !setIgnoreCompiledCodeP_; }
  public  String  getCompiledCodeStatus ( )    { if ( !libLoadedP_ ) {
                                                        return "Compiled code unavailable"; }
                                                 return (setIgnoreCompiledCodeP_ ?
                                                        "Compiled code is off" : "Compiled code is on");
                                               }
  /**
   * Flips the shared ignore flag and returns the new status text; if the library never loaded the
   * text stays "Compiled code unavailable" whatever the flag holds.
   */
  public  String  toggleUseCompiledCode ( )    {
                                                 setIgnoreCompiledCodeP_ = !setIgnoreCompiledCodeP_;
                                                 return getCompiledCodeStatus();
                                               }

  public boolean       bigLoop_p ( ) { return true; }
  public boolean       complexPlaneFractalP ( ) { return true; }
  public FastQuaternion q2Init      ( ) { return new FastQuaternion (1.0d, 0.0d, 0.0d, 0.0d); }
  public double        rangeInit    ( ) { return 5d; }
  public String        docString    ( ) { return " MandelCube: Mandelbrot-like fractal using 3rd power of Z(n) in the complex plane";
  }
  public String        formulaString ( ) { return "Z(n+1) = Z(n)^3 + C*Z(0) + T";         }
  public String        q1String      ( ) { return "Z(0): (r, i, -, -)";                   }
  public String        q2String      ( ) { return "   C: (r, i, -, -)";                   }
  public String        q3String      ( ) { return "   T: (r, i, -, -)";                   }

  // Squared escape bound: ((Sqrt[1 + 4*|C|] + 1)/2)^2, plus a small margin
  private Fraction
  getBoundSquared ( BigQuaternion ct ) {
    Fraction one = new Fraction ("1", 0);
    // Builds the radius in Fraction arithmetic; for |ct| = 2, sqrt(1 + 8) = 3, so R = (3 + 1)/2 =
    // 2.
    Fraction bound = ct.magnitude_sq().sqrt().timesScalar(4.0d)
                                             .add(one).sqrt().add(one).timesScalar(0.5d);
    // Squares R and adds 1e-16, so for |ct| = 2 the escape test compares |Z|^2 against just over
    // 4.
    bound = bound.multiply(bound).add(new Fraction(1.0e-16));
    return bound;
  }

  private double
  getBoundSquared ( FastQuaternion ct ) {
    // Only the r and i parts of ct enter this bound, and no margin is added.
    double rt = ct.r * ct.r + ct.i * ct.i;
    double bound = (Math.sqrt(4.0d*Math.sqrt(rt) + 1.0d) + 1.0d)/2.0d;
    bound = bound*bound;
    return bound;
  }

  private static boolean libLoadedP_ = false;
  static {
    // Runs once when the class loads; the result decides whether bigLoop may call the native
    // routine.
    libLoadedP_ = loadCppObject("mandelcube");
  }

  /**
   * Receives the real and imaginary parts of Z(0) and of ct as Fraction text, plus the iteration
   * limit and a denominator, and returns the escape count that bigLoop hands straight back.
   */
  private native int compiledMandelCube (String stZr, String stZi,
                                         String stCr, String stCi, int maxTries, int denom);

  private static boolean setIgnoreCompiledCodeP_ = false;

  public int
  bigLoop ( BigQuaternion origZ, BigQuaternion coeff,
            BigQuaternion trans, int loopsPerSweep ) {

    if ( useCompiledCodeP() ) {
      try {
        String stZr = origZ.r.toString();
        String stZi = origZ.i.toString();
        String stCr;
        String stCi;
        // ct is combined here, so the native side gets one constant rather than coeff and trans
        // separately.
        BigQuaternion ct = coeff.times(origZ).plus(trans);
        stCr = ct.r.toString();
        stCi = ct.i.toString();
        return compiledMandelCube ( stZr, stZi, stCr, stCi, loopsPerSweep, origZ.r.getDenominator() );
      } catch (Throwable e) {
        System.out.print ("Got a compiled loop error: " +
                          e.getMessage() + ", error type = " + e.getClass().getName());
        // Any Throwable clears the static flag, so later calls on every instance fall through to
        // the Java loop below.
        libLoadedP_ = false;
      }
    }
    // Put the fractions on a common denominator.
    Fraction.setCommonDenominator ( origZ.r, origZ.i, coeff.r, coeff.i);

    BigQuaternion ct = coeff.times(origZ).plus(trans);
    Fraction Zr    = origZ.r;
    Fraction Zi    = origZ.i;
    Fraction cr    = ct.r;
    Fraction ci    = ct.i;
    Fraction ZrSq  = Zr.multiply(Zr);
    Fraction ZiSq  = Zi.multiply(Zi);
    Fraction three = new Fraction (3.0d);
    Fraction boundSq = getBoundSquared ( ct );

    // loop over iteration. If the sum of the squares exceeds the bound,
    // return the loop count instead of the full loop value.
    for ( int i = 0; i < loopsPerSweep; i++ ) {
      // The test comes before the update, so the result counts the updates Z survived: 0 if Z(0)
      // is already outside, loopsPerSweep if it never leaves, and a non-positive limit is returned
      // untested.
      if ( ZrSq.add(ZiSq).compareTo(boundSq) > 0 ) {
        return i;
      }
      // intReal = Zr*(ZrSq-3*ZiSq) + cr;
      // intImag = Zi*(3*ZrSq-ZiSq) + ci;
      Zr  = Zr.multiply(ZrSq.subtract(three.multiply(ZiSq))).add(cr);
      Zi  = Zi.multiply(three.multiply(ZrSq).subtract(ZiSq)).add(ci);
      ZrSq  = Zr.multiply(Zr);
      ZiSq  = Zi.multiply(Zi);
    }

    return loopsPerSweep;
  }

  public int
  loop ( FastQuaternion origZ, FastQuaternion coeff,
         FastQuaternion trans, int loopsPerSweep ) {

    // Same iteration as bigLoop in doubles, with no native path and a bound without the 1e-16
    // margin.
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
    for ( int i = 0; i < loopsPerSweep; i++ ) {
      if ( ZrSq + ZiSq > boundSq ) {
        return i;
      }
      // intReal = Zr*(ZrSq-3*ZiSq) + cr;
      // intImag = Zi*(3*ZrSq-ZiSq) + ci;
      Zr  = Zr*( ZrSq - 3*ZiSq ) + cr;
      Zi  = Zi*( 3*ZrSq - ZiSq ) + ci;
      ZrSq  = Zr*Zr;
      ZiSq  = Zi*Zi;
    }

    return loopsPerSweep;
  }
  
  // Methods for reporting on orbits
  public boolean
  traceOrbit_p  ( ) { return true; }

  public void
  traceOrbit    ( BigQuaternion origZ, BigQuaternion coeff,
                  BigQuaternion trans, int loopsPerSweep,
                  OrbitReporter rep ) {
    // i lives outside the try so the finally block can report how far the orbit got, even after an
    // exception.
    int i = 0;
    try {
      Fraction.setCommonDenominator ( origZ.r, origZ.i, coeff.r, coeff.i);
      
      BigQuaternion ct = coeff.times(origZ).plus(trans);
      Fraction ZrSq  = origZ.r.multiply(origZ.r);
      Fraction ZiSq  = origZ.i.multiply(origZ.i);
      Fraction Zr    = origZ.r;
      Fraction Zi    = origZ.i;
      
      Fraction cr    = ct.r;
      Fraction ci    = ct.i;
      Fraction three = new Fraction (3.0d);
      Fraction boundSq = getBoundSquared ( ct );
      BigQuaternion zTrace = new BigQuaternion (origZ);
      rep.metaData ( "LoopName", "Mandelbrot" );
      rep.metaData ( "depth",  String.valueOf(loopsPerSweep) );
      rep.metaData ( "point",  origZ.toString() );
      rep.metaData ( "coeff",  coeff.toString() );
      rep.metaData ( "trans",  trans.toString() );
      // j and k are zeroed so each reported point lies in the complex plane the iteration uses.
      zTrace.j     = new Fraction (0.0d);
      zTrace.k     = new Fraction (0.0d);

      for ( i = 0; i < loopsPerSweep; i++ ) {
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
        // intReal = Zr*(ZrSq-3*ZiSq) + cr;
        // intImag = Zi*(3*ZrSq-ZiSq) + ci;
        Zr  = Zr.multiply(ZrSq.subtract(three.multiply(ZiSq))).add(cr);
        Zi  = Zi.multiply(three.multiply(ZrSq).subtract(ZiSq)).add(ci);
        ZrSq  = Zr.multiply(Zr);
        ZiSq  = Zi.multiply(Zi);
        // zTrace receives newly built Fraction objects from Zr and Zi each step.
        zTrace.r = new Fraction (Zr);
        zTrace.i = new Fraction (Zi);
      }
      rep.metaData ( "Exit", "at " + loopsPerSweep + ", the iterations limit." );
    } catch ( Throwable e ) {
      // Any Throwable becomes an alert on the reporter instead of propagating, and finish still
      // runs.
      rep.alert ( "ERROR: An ERROR occurred in the loop " +
                  "Mandelcube.traceOrbit:\n" + FTCentral.getExceptionSynopsis(e));
    } finally {
      // After a full run i equals loopsPerSweep; min keeps the reported count within the limit.
      rep.finish ( Math.min(i, loopsPerSweep) );
    }
  }

}

/*
 * Runs the cubic escape-time map Z -> Z^3 + ct, with ct = coeff*Z(0) + trans, in Fraction
 * arithmetic through bigLoop and in doubles through loop, with no native code or orbit tracing.
 * Both loops start counting at 1 and test the bound only after each update, so Z(0) itself is
 * never tested and at most loopsPerSweep - 1 updates run.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;

public class MandelCubeG extends FTLooper {
  public boolean       bigLoop_p ( ) { return true; }
  public FastQuaternion q2Init      ( ) { return new FastQuaternion (1.0d, 0.0d, 0.0d, 0.0d); }
  public double        rangeInit    ( ) { return 5d; }
  public String        docString    ( ) { return " MandelCube: Mandelbrot-like fractal using 3rd power of Z(n) in the complex plane";
  }
  public String        formulaString ( ) { return "Z(n+1) = Z(n)^3 + C*Z(0) + T";         }
  public String        q1String      ( ) { return "Z(0)//-/-";                   }
  public String        q2String      ( ) { return "C//-/-";                   }
  public String        q3String      ( ) { return "T//-/-";                   }

  // Squared escape bound: ((Sqrt[1 + 4*|C|] + 1)/2)^2, plus a small margin
  private Fraction
  getBoundSquared ( BigQuaternion ct ) {
    Fraction one = new Fraction ("1", 0);
    // For |ct| = 6, sqrt(1 + 24) = 5 and R = 3, so the squared bound is 9 plus 1e-16.
    Fraction bound = ct.magnitude_sq().sqrt().timesScalar(4.0d)
                                             .add(one).sqrt().add(one).timesScalar(0.5d);
    bound = bound.multiply(bound).add(new Fraction(1.0e-16));
    return bound;
  }

  public int
  bigLoop ( BigQuaternion origZ, BigQuaternion coeff,
            BigQuaternion trans, int loopsPerSweep ) {

    // Put the fractions on a common denominator.
    Fraction.setCommonDenominator ( origZ.r, origZ.i, coeff.r, coeff.i);

    BigQuaternion ct  = coeff.times(origZ).plus(trans);
    Fraction      Zr  = origZ.r, Zi  = origZ.i, cr  = ct.r, ci  = ct.i;
    Fraction      ZrSq  = Zr.multiply(Zr), ZiSq  = Zi.multiply(Zi);
    Fraction      three = new Fraction (3.0d);
    Fraction      boundSq = getBoundSquared ( ct );
    
    // A point that leaves on the first update returns 1; one that never leaves returns
    // loopsPerSweep, as does any limit of 1 or less, with no iteration.
    for ( int i = 1; i < loopsPerSweep; i++ ) {
      Zr  = Zr.multiply(ZrSq.subtract(three.multiply(ZiSq))).add(cr);
      Zi  = Zi.multiply(three.multiply(ZrSq).subtract(ZiSq)).add(ci);
      ZrSq  = Zr.multiply(Zr);
      ZiSq  = Zi.multiply(Zi);
      if ( ZrSq.add(ZiSq).compareTo(boundSq) > 0 ) {
        return i;
      }
    }

    return loopsPerSweep;
  }

  public int
  loop ( FastQuaternion origZ, FastQuaternion coeff,
         FastQuaternion trans, int loopsPerSweep ) {

    FastQuaternion ct = coeff.times(origZ).plus(trans);
    double Zr   = origZ.r, Zi   = origZ.i, cr   = ct.r, ci   = ct.i;
    double ZrSq = Zr*Zr,   ZiSq = Zi*Zi;
    double rt   = Math.sqrt(cr*cr + ci*ci);
    // Here the 1e-16 margin goes on the radius before squaring; for |ct| = 0 the radius is (1 +
    // 1)/2 = 1, so boundSq is about 1.
    double bound = (1.0d + Math.sqrt(1.0d + 4.0d*rt))/ 2.0d + 1.0e-16; 

    double boundSq = bound*bound;

    // loop over iteration. If the sum of the squares exceeds the bound, return
    // the loop count instead of the full loop value.
    for ( int i = 1; i < loopsPerSweep; i++ ) {
      // tmp holds the new real part until Zi is updated; both updates read only the previous
      // squares and the old Zr or Zi.
      double tmp = Zr*( ZrSq - 3*ZiSq ) + cr;
      Zi  = Zi*( 3*ZrSq - ZiSq ) + ci;
      Zr = tmp;
      ZrSq  = Zr*Zr;
      ZiSq  = Zi*Zi;
      if ( ZrSq + ZiSq > boundSq ) {
        return i;
      }
    }

    return loopsPerSweep;
  }
  
}

/*
 * Iterates the quaternion map Z ← Z³ + (C·Z0 + T) from Z0 and returns how many passes run before
 * |Z|² exceeds an escape bound, or the depth limit if it never does. The constant C·Z0 + T is
 * formed once per point, and its norm n sets the bound as the real root of x³ − x − n = 0. loop
 * runs in doubles. bigLoop runs in Fraction arithmetic, first trying a native routine whose
 * availability is held in static flags shared by every instance. traceOrbit repeats the Fraction
 * loop while sending each point to an OrbitReporter.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class MandelcubeQtnExactBound extends FTLooper
{

  // Compiled code
  // ------------------
  private native int compiledMandelcubeQtnExactBound(String r, String i, String j, String k,
                                                     String cr, String ci, String cj, String ck,
                                                     int depth, int denomExp);


  public boolean libLoadedP() { return libLoadedP_; }
  /**
   * The native path is used only when the library loaded at class initialisation and the user has
   * not switched it off.
   */
  public boolean useCompiledCodeP()
  {
    return libLoadedP_ && !setIgnoreCompiledCodeP_;
  }
  public String getCompiledCodeStatus()
  {
    if (!libLoadedP_)
      return "Compiled code unavailable";
    else
      return setIgnoreCompiledCodeP_ ? "Compiled code is off" : "Compiled code is on";
  }
  /**
   * The flag is static, so flipping it changes the setting for every instance at once; the status
   * text for the new state is returned.
   */
  public String toggleUseCompiledCode()
  {
    setIgnoreCompiledCodeP_ = !setIgnoreCompiledCodeP_;
    return getCompiledCodeStatus();
  }

  /**
   * bigLoop clears this after any error from the native call, so every later call in every
   * instance stays on the Java path.
   */
  private static boolean libLoadedP_ = false;
  private static boolean setIgnoreCompiledCodeP_ = false;
  /**
   * Runs once, when the class is initialised, before any instance can ask for compiled code.
   */
  static
  {
    libLoadedP_ = FTLooper.loadCppObject("mandelcubeqtnexactbound");
  }

  public boolean bigLoop_p()  { return true;  }

  public FastQuaternion q1Init() { return new FastQuaternion(0.0, 0.0, 0.0, 0.0); }
  public FastQuaternion q2Init() { return new FastQuaternion(1.0, 0.0, 0.0, 0.0); }
  public double rangeInit() { return 2.7; } 


  // Info and reporting
  // ------------------
  public String docString()
  {
    return "Mandelcube fractal in Hamilton Quaternion space with exact cubic escape bound";
  }

  public String formulaString()
  {
    return "Q(n+1) = Q(n)^3 + C*Q(0) + T";
  }

  public String q1String()
  {
    return "Q(0): (r, i, j, k)";
  }

  public String q2String()
  {
    return "   C: (r, i, j, k)";
  }

  public String q3String()
  {
    return "   T: (r, i, j, k)";
  }

  public String getLoopName()
  {
        return "MandelcubeQtnExactBound";
  }

  public int loop(FastQuaternion zP, FastQuaternion coeffP, FastQuaternion transP, int iterations)
  {
    //  Initialize loop variables.
    //  ----------------------------
    // Components of Z(0) as doubles
    double zR = zP.r;
    double zI = zP.i;
    double zJ = zP.j;
    double zK = zP.k;

    // Components of C as doubles
    double cR = coeffP.r;
    double cI = coeffP.i;
    double cJ = coeffP.j;
    double cK = coeffP.k;

    // Compute C*Z0 + T and keep its components as doubles
    double zNewR = cR*zR - cI*zI - cJ*zJ - cK*zK + transP.r;
    double zNewI = cR*zI + cI*zR + cJ*zK - cK*zJ + transP.i;
    double zNewJ = cR*zJ - cI*zK + cJ*zR + cK*zI + transP.j;
    double zNewK = cR*zK + cI*zJ - cJ*zI + cK*zR + transP.k;

    // ------------------
    //  Run the mandelbrot loop.

    zR = zP.r;
    zI = zP.i;
    zJ = zP.j;
    zK = zP.k;

    // The bound depends only on |C·Z0 + T|; for example a norm of 6 gives a bound of 2 (8 − 2 =
    // 6), so boundSquared is 4.
    double boundSquared = getBoundSquared( zNewR, zNewI, zNewJ, zNewK );

    // The test comes before each step, and index 0 tests Z0 itself, so there are at most
    // iterations+1 tests. Returning iterations covers both an escape at the last test and no
    // escape at all.
    for (int iterIndex = 0; iterIndex <= iterations; iterIndex++)
    {
      double zRsq = zR*zR;
      double zIsq = zI*zI;
      double zJsq = zJ*zJ;
      double zKsq = zK*zK;
      // Squared norm against squared bound, so no square root is taken per pass.
      if (zRsq + zIsq + zJsq + zKsq > boundSquared)
      {
        return iterIndex;
      }
      // For q = a + v, q³ = a(a² − 3|v|²) + v(3a² − |v|²), so all three imaginary parts scale by
      // the same imagCoeff and no full quaternion product is needed.
      double imagTerm = zIsq + zJsq + zKsq;
      double realCoeff = zRsq - 3*imagTerm;
      double imagCoeff = 3*zRsq - imagTerm;
      double zRnew = zNewR + zR*realCoeff;
      double zInew = zNewI + zI*imagCoeff;
      double zJnew = zNewJ + zJ*imagCoeff;
      double zKnew = zNewK + zK*imagCoeff;
      zR = zRnew;
      zI = zInew;
      zJ = zJnew;
      zK = zKnew;
    }
    return iterations;
  }

  private double getBoundSquared(double zR, double zI, double zJ, double zK)
  {
    double cubicBound = cubicBound(Math.sqrt(zR*zR + zI*zI + zJ*zJ + zK*zK));
    return cubicBound*cubicBound;
  }

  // Real root of x^3 - x - n = 0 (Cardano, or trigonometric form when the radicand is negative).
  private  double cubicBound(double n)
  {
    double ansr = 0.0;
    double radicand = n*n/4 - 1.0/27.0;
    if (radicand >= 0)
    {
      double r = Math.sqrt(radicand);
      ansr = Math.cbrt(n/2 + r) + Math.cbrt(n/2 - r);
    } 
    else
    {
      ansr = 2.0/Math.sqrt(3.0)*Math.cos(Math.acos((3*Math.sqrt(3.0)*n)/2)/3.0);
    }
    return ansr;
  }



  public int bigLoop(BigQuaternion zP, BigQuaternion coeffP, BigQuaternion transP, int iterations)
  { 
    // Use compiled code when available
    if (useCompiledCodeP())
    {
    try
    {
      // The native routine receives C·Z0 + T already formed rather than C and T separately.
      BigQuaternion z1P = coeffP.times(zP).plus(transP);
      return compiledMandelcubeQtnExactBound(zP.r.toString(),
                                             zP.i.toString(),
                                             zP.j.toString(),
                                             zP.k.toString(),
                                             z1P.r.toString(),
                                             z1P.i.toString(),
                                             z1P.j.toString(),
                                             z1P.k.toString(),
                                             iterations,
                                             zP.r.getDenominator());
    }
    catch (Throwable t)
    {
      // After any Throwable the static flag is cleared, so this call falls through to the Fraction
      // loop below, and so does every later call.
      System.out.print("Got a compiled loop error: " + t.getMessage() +
                       ", error type = " + t.getClass().getName());
      libLoadedP_ = false;
    }
    }

    // Use non-compiled code
    BigQuaternion z1P = coeffP.times(zP).plus(transP);

    Fraction zR = new Fraction(zP.r);
    Fraction zI = new Fraction(zP.i);
    Fraction zJ = new Fraction(zP.j);
    Fraction zK = new Fraction(zP.k);

    Fraction z1R = z1P.r;
    Fraction z1I = z1P.i;
    Fraction z1J = z1P.j;
    Fraction z1K = z1P.k;

    Fraction zRSquared = new Fraction(0.0);
    Fraction zISquared = new Fraction(0.0);
    Fraction zJSquared = new Fraction(0.0);
    Fraction zKSquared = new Fraction(0.0);
    Fraction imagTerm = new Fraction(0.0);
    Fraction zRSquared2 = new Fraction(0.0);
    Fraction realCoeff = new Fraction(0.0);
    Fraction imagCoeff = new Fraction(0.0);
    Fraction tmp = new Fraction(0.0);
    Fraction tmp2 = new Fraction(0.0);
    Fraction three = new Fraction(3.0);

    Fraction zRNew = new Fraction(0.0);
    Fraction zINew = new Fraction(0.0);
    Fraction zJNew = new Fraction(0.0);
    Fraction zKNew = new Fraction(0.0);

    // The bound is computed in doubles and then converted, so exact orbit values are compared
    // against a radius rounded to double precision.
    Fraction boundSquared = getBoundSquared(z1P);

    // Same order as loop: escape test first, then the step, with the same inclusive limit.
    for (int iterIndex = 0; iterIndex <= iterations; iterIndex++)
    {
      zR.multiply_A( zR, zRSquared);
      zI.multiply_A( zI, zISquared);
      zJ.multiply_A( zJ, zJSquared);
      zK.multiply_A( zK, zKSquared);

      // tmp collects |Z|² for the test, while the separate squares are kept for building the
      // coefficients.
      zRSquared.add_A( zISquared, tmp);
      (tmp.plus_equal(zJSquared)).plus_equal(zKSquared);
      if (tmp.compareTo(boundSquared) > 0)
      {
        return iterIndex;
      }

      zISquared.add_A(zJSquared, imagTerm);
      imagTerm.plus_equal(zKSquared);

      zRSquared2.setValue(zRSquared);
      // Builds realCoeff = zR² − 3·imagTerm and imagCoeff = 3·zR² − imagTerm, matching the double
      // loop.
      three.multiply_A(imagTerm, tmp2);
      zRSquared2.subtract_A( tmp2, realCoeff);
      three.multiply_A(zRSquared2, imagCoeff);
      imagCoeff.minus_equal(imagTerm);

      // Each new component is the old component times its coefficient plus the matching component
      // of C·Z0 + T.
      zR.multiply_A(realCoeff, zRNew);
      zRNew.plus_equal(z1R);
      zI.multiply_A(imagCoeff, zINew);
      zINew.plus_equal(z1I);
      zJ.multiply_A(imagCoeff, zJNew);
      zJNew.plus_equal(z1J);
      zK.multiply_A(imagCoeff, zKNew);
      zKNew.plus_equal(z1K);

      zR.setValue(zRNew);
      zI.setValue(zINew);
      zJ.setValue(zJNew);
      zK.setValue(zKNew);
    }

    return iterations;
  }

  /**
   * The norm is taken in doubles from the Fraction components, and the result is shared by bigLoop
   * and traceOrbit.
   */
  private Fraction getBoundSquared(BigQuaternion z1P)
  {
    double z1Rd = z1P.r.doubleValue();
    double z1Id = z1P.i.doubleValue();
    double z1Jd = z1P.j.doubleValue();
    double z1Kd = z1P.k.doubleValue();
    double cubicBound = cubicBound(Math.sqrt(z1Rd*z1Rd + z1Id*z1Id + z1Jd*z1Jd + z1Kd*z1Kd));
    return new Fraction(cubicBound*cubicBound);
  }

  public boolean traceOrbit_p() { return true; }
  /**
   * Each point is reported before its escape test, so the point that escapes is included.
   * ABORT_TRACE is read after that test, so an escape on the same pass is reported as an escape,
   * not an abort.
   */
  public void traceOrbit(BigQuaternion zP, BigQuaternion coeffP, BigQuaternion transP,
                         int iterations, OrbitReporter rep)
  {
    int i = 0;
    try
    { 
      BigQuaternion z1P = coeffP.times(zP).plus(transP);

      Fraction zR = new Fraction(zP.r);
      Fraction zI = new Fraction(zP.i);
      Fraction zJ = new Fraction(zP.j);
      Fraction zK = new Fraction(zP.k);

      Fraction z1R = z1P.r;
      Fraction z1I = z1P.i;
      Fraction z1J = z1P.j;
      Fraction z1K = z1P.k;

      Fraction zRSquared = new Fraction(0.0);
      Fraction zISquared = new Fraction(0.0);
      Fraction zJSquared = new Fraction(0.0);
      Fraction zKSquared = new Fraction(0.0);
      Fraction imagTerm = new Fraction(0.0);
      Fraction zRSquared2 = new Fraction(0.0);
      Fraction realCoeff = new Fraction(0.0);
      Fraction imagCoeff = new Fraction(0.0);
      Fraction tmp = new Fraction(0.0);
      Fraction tmp2 = new Fraction(0.0);
      Fraction three = new Fraction(3.0);

      Fraction zRNew = new Fraction(0.0);
      Fraction zINew = new Fraction(0.0);
      Fraction zJNew = new Fraction(0.0);
      Fraction zKNew = new Fraction(0.0);

      Fraction boundSquared = getBoundSquared(z1P);

      // z holds the reported point and is rebuilt from the four Fraction components at the end of
      // each step.
      BigQuaternion z = new BigQuaternion(zP);

      // Metadata is sent once, before any data points.
      rep.metaData("LoopName", "MandelcubeQtnExactBound");
      rep.metaData("depth", String.valueOf(iterations));
      rep.metaData("point", zP.toString());
      rep.metaData("coeff", coeffP.toString());
      rep.metaData("trans", transP.toString());

      for (i = 0; i <= iterations; i++)
      {
        rep.data(i, z);

        zR.multiply_A( zR, zRSquared);
        zI.multiply_A( zI, zISquared);
        zJ.multiply_A( zJ, zJSquared);
        zK.multiply_A( zK, zKSquared);

        zRSquared.add_A(zISquared, tmp);
        (tmp.plus_equal(zJSquared)).plus_equal(zKSquared);
        if (tmp.compareTo(boundSquared) > 0)
        {
          rep.metaData("Exit", "at " + i + " iterations with a limit of " + iterations + ".");
          return;
        }

        if (ABORT_TRACE)
        {
          rep.metaData("Exit", "Aborted at " + i + " iterations with a limit of " + iterations + ".");
          return;
        }

        zISquared.add_A(zJSquared, imagTerm);
        imagTerm.plus_equal(zKSquared);

        zRSquared2.setValue(zRSquared);
        three.multiply_A(imagTerm, tmp2);
        zRSquared2.subtract_A( tmp2, realCoeff);
        three.multiply_A(zRSquared2, imagCoeff);
        imagCoeff.minus_equal(imagTerm);

        zR.multiply_A(realCoeff, zRNew);
        zRNew.plus_equal(z1R);
        zI.multiply_A(imagCoeff, zINew);
        zINew.plus_equal(z1I);
        zJ.multiply_A(imagCoeff, zJNew);
        zJNew.plus_equal(z1J);
        zK.multiply_A(imagCoeff, zKNew);
        zKNew.plus_equal(z1K);

        zR.setValue(zRNew);
        zI.setValue(zINew);
        zJ.setValue(zJNew);
        zK.setValue(zKNew);

        z.r = new Fraction(zR);
        z.i = new Fraction(zI);
        z.j = new Fraction(zJ);
        z.k = new Fraction(zK);
      }

      rep.metaData("Exit", "at " + iterations + ", the iterations limit.");
    }
    catch (Throwable t)
    {
      rep.alert("ERROR: An ERROR occurred in the loop MandelcubeQtnExactBound.traceOrbit:" 
                + "\n" + FTCentral.getExceptionSynopsis(t));
    }
    finally
    {
      // If the loop runs out, i ends at iterations+1, which the min caps: with 50 iterations, i =
      // 51 gives finish(50). An error before the loop leaves i at 0.
      rep.finish(Math.min(i, iterations));
    }
  }

}

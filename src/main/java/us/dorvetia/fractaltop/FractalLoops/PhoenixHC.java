/*
 * Iterates the hypercomplex Phoenix recurrence Q(n+1) = Q(n)^2 + T + P*Q(n-1) for one starting
 * point and returns the pass at which the orbit escapes, or count if it never does. loop works in
 * doubles. bigLoop first tries the native routine and otherwise runs the same steps in Fraction
 * arithmetic. traceOrbit repeats the Fraction steps while reporting every point to an
 * OrbitReporter. All three stop only when the squared norm exceeds a bound built from the norms of
 * P and T and is also larger than on the previous pass. The native-library flags are static, so
 * the toggle and a native failure affect every instance.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

/** This class contains the code to perform the PhoenixHC calculation that produces the famous Phoenix
 *  fractal.
 *
 **/

public class PhoenixHC extends FTLooper
{
  /**
   * Set once by the static initializer, and cleared by bigLoop when the native call throws, which
   * sends every later bigLoop call to the Fraction path.
   */
  private static boolean libLoadedP_ = false;
  /**
   * Static, so toggling it on one instance switches compiled code on or off for all instances.
   */
  private static boolean setIgnoreCompiledCodeP_ = false;

//  Load the native "phoenixHC" library once for the class:
  static
  {
    libLoadedP_ = FTLooper.loadCppObject("phoenixHC");
  }

  /**
   * The parameter names do not follow the call order: bigLoop passes Z's parts into the p slots,
   * T's into the t slots and P's into the z slots, and passes Z.r's denominator as multiplier.
   */
  native private int compiledPhoenixHC(String pr, String pi, String pj, String pk,
                                       String tr, String ti, String tj, String tk,
                                       String zr, String zi, String zj, String zk,
                                       int depth, int multiplier);

  public boolean libLoadedP()
  {
    return libLoadedP_;
  }

  public boolean useCompiledCodeP()
  {
    // Native code is used only when the library loaded and the user has not switched it off.
    return libLoadedP_ && !setIgnoreCompiledCodeP_;
  }

  public String getCompiledCodeStatus()
  {
    // The unavailable message wins regardless of the toggle, so toggling without a library still
    // reports unavailable.
    return libLoadedP_ ? (setIgnoreCompiledCodeP_ ? "Compiled code is off" : "Compiled code is on")
                       : "Compiled code unavailable";
  }

  public String toggleUseCompiledCode()
  {
    // Flips even when no library is loaded; the flag then has no effect until a library is
    // present.
    setIgnoreCompiledCodeP_ = !setIgnoreCompiledCodeP_;
    return getCompiledCodeStatus();
  }

  public boolean bigLoop_p()
  {
    return true;
  }

  public FastQuaternion q1Init()
  {
    return new FastQuaternion(0., 0., 0., 0.);
  }

  public FastQuaternion q2Init()
  {
    return new FastQuaternion(0., 0., 0., 0.);
  }

  public double rangeInit()
  {
    return 2.7;
  }

  public String docString()
  {
    return "Phoenix fractal in Hypercomplex number space";
  }

  public String formulaString()
  {
    return "Q(n+1) = Q(n)^2 + T + P*Q(n-1)";
  }

  public String q1String()
  {
    return "Q(0): (r, i, j, k)";
  }

  public String q2String()
  {
    return "   P: (r, i, j, k)";
  }

  public String q3String()
  {
    return "   T: (r, i, j, k)";
  }

  public String getLoopName()
  {
    return "PhoenixHC";
  }



/**
 *      Q(n+1) = Q(n)^2 + T + P*Q(n-1)
 *
 * Q(-1) starts at zero.  The iteration stops early once Norm(Q(n))^2 is
 * past the escape bound and is still increasing.
 *
 *                ( Norm(P) +1 )^2 + 2*Norm(T) + ( Norm(P) +1 ) * sqrt( ( Norm(P) +1 )^2 + 4*Norm(T) )
 *   bound N^2 = ----------------------------------------------------------------------------------
 *                                                      2
 *
 */

  public int loop(FastQuaternion Z, FastQuaternion P, FastQuaternion T, int count)
  {
    double Zr = Z.r;
    double Zi = Z.i;
    double Zj = Z.j;
    double Zk = Z.k;

    double Pr = P.r;
    double Pi = P.i;
    double Pj = P.j;
    double Pk = P.k;

    double Tr = T.r;
    double Ti = T.i;
    double Tj = T.j;
    double Tk = T.k;

    // The squares are cached because each pass uses them twice: in the norm test and in the real
    // part of Q(n)^2.
    double Zr2 = Zr * Zr;
    double Zi2 = Zi * Zi;
    double Zj2 = Zj * Zj;
    double Zk2 = Zk * Zk;
    // Q(-1) is zero, so the P term adds nothing on the first pass. oldNorm2 starts at zero, so the
    // first test reduces to Norm2 > bound_2, since the bound is at least 1.
    double Znm1r = 0, Znm1i = 0, Znm1j = 0, Znm1k = 0, oldNorm2 = 0;

    double bound_2 = getPhoenixBoundSquared(Pr, Pi, Pj, Pk, Tr, Ti, Tj, Tk);
    double r, i, j, k, Norm2;

    // Makes up to count+1 escape tests, for ii = 0..count, and reaches the final return only if
    // none succeed.
    for(int ii = 0; ii <= count; ++ii)
    {
      // Both conditions are needed: a norm above the bound that is shrinking does not end the
      // loop. This lets an orbit swing outward and come back.
      if((Norm2 = Zr2 + Zi2 + Zj2 + Zk2) > bound_2 && Norm2 > oldNorm2)
      {
        return ii;
      }

      // The current Z is saved before it is overwritten, because all four new parts read the old
      // values and the saved copy becomes Q(n-1).
      r = Zr;
      i = Zi;
      j = Zj;
      k = Zk;

      // The real part of the square is r^2 - i^2 - j^2 + k^2, so the k component squares to a
      // positive term. The bracket is the real part of P*Q(n-1) under the same product rules.
      Zr = Zr2 - Zi2 - Zj2 + Zk2 + Tr + (Pr * Znm1r - Pi * Znm1i - Pj * Znm1j + Pk * Znm1k);
      // The i, j and k parts of the square are 2(ri - jk), 2(rj - ik) and 2(rk + ij). Each is
      // followed by its T component and its part of P*Q(n-1).
      Zi = 2 * (r * i - j * k) + Ti + (Pr * Znm1i + Pi * Znm1r - Pj * Znm1k - Pk * Znm1j);
      Zj = 2 * (r * j - i * k) + Tj + (Pr * Znm1j - Pi * Znm1k + Pj * Znm1r - Pk * Znm1i);
      Zk = 2 * (r * k + i * j) + Tk + (Pr * Znm1k + Pi * Znm1j + Pj * Znm1i + Pk * Znm1r);

      // Q(n-1) is shifted only after the new Z is complete, since the P term above still needed
      // the older value.
      Znm1r = r;
      Znm1i = i;
      Znm1j = j;
      Znm1k = k;

      // Keeps this pass's norm so the next pass can tell whether the norm is still growing.
      oldNorm2 = Norm2;

      Zr2 = Zr * Zr;
      Zi2 = Zi * Zi;
      Zj2 = Zj * Zj;
      Zk2 = Zk * Zk;
    }

    return count;
  }

  /**
   * Computes (a^2 + 2t + a*sqrt(a^2 + 4t)) / 2 with a = |P| + 1 and t = |T|. For P = T = 0: a = 1,
   * giving (1 + 0 + 1*1)/2 = 1. For |P| = 1, |T| = 2: a = 2, giving (4 + 4 + 2*sqrt(12))/2, about
   * 7.46.
   */
  private double getPhoenixBoundSquared(double Pr, double Pi, double Pj, double Pk,
                                        double Tr, double Ti, double Tj, double Tk)
  {
    double norm_P = Math.sqrt(Pr * Pr + Pi * Pi + Pj * Pj + Pk * Pk);
    double norm_T = Math.sqrt(Tr * Tr + Ti * Ti + Tj * Tj + Tk * Tk);

    double onePlus = norm_P + 1.;

    double onePlus_2 = onePlus*onePlus;
    double four_T = 2*2*norm_T;

    double onePlus_4T = onePlus_2 + four_T;

    double sqrt_onePlus_4T = Math.sqrt(onePlus_4T);

    double rhs = onePlus_2 + 2*norm_T + onePlus*sqrt_onePlus_4T;

    double bound_2 = rhs*0.5;

    return bound_2;
  }

  public int bigLoop(BigQuaternion Z, BigQuaternion P, BigQuaternion T, int count)
  {
    // Tries the native routine first. If it throws, the error is printed, the library is marked
    // unloaded, and execution falls through to the Fraction loop below.
    if(useCompiledCodeP())
      try
      {
        return compiledPhoenixHC(Z.r.toString(), Z.i.toString(), Z.j.toString(), Z.k.toString(),
                                 T.r.toString(), T.i.toString(), T.j.toString(), T.k.toString(),
                                 P.r.toString(), P.i.toString(), P.j.toString(), P.k.toString(),
                                 count, Z.r.getDenominator());
      }
      catch(Throwable e)
        {
          System.out.print("Got a compiled loop error: " + e.getMessage() + ", error type = " + e.getClass().getName());
          libLoadedP_ = false;
        }

    Fraction Zr = new Fraction(Z.r);
    Fraction Zi = new Fraction(Z.i);
    Fraction Zj = new Fraction(Z.j);
    Fraction Zk = new Fraction(Z.k);

    Fraction Pr = new Fraction(P.r);
    Fraction Pi = new Fraction(P.i);
    Fraction Pj = new Fraction(P.j);
    Fraction Pk = new Fraction(P.k);

    Fraction Tr = new Fraction(T.r);
    Fraction Ti = new Fraction(T.i);
    Fraction Tj = new Fraction(T.j);
    Fraction Tk = new Fraction(T.k);

    Fraction Zr2 = Zr.multiply(Zr);
    Fraction Zi2 = Zi.multiply(Zi);
    Fraction Zj2 = Zj.multiply(Zj);
    Fraction Zk2 = Zk.multiply(Zk);
    Fraction Znm1r = new Fraction(0.), Znm1i = new Fraction(0.), Znm1j = new Fraction(0.), Znm1k = new Fraction(0.), oldNorm2 = new Fraction(0.);

    // These scratch Fractions are allocated once and reused on every pass. The *_A calls write
    // their result into the last argument instead of creating new objects.
    Fraction oldZr = new Fraction(0.);
    Fraction oldZi = new Fraction(0.);
    Fraction oldZj = new Fraction(0.);
    Fraction oldZk = new Fraction(0.);

    Fraction temp_r = new Fraction(0.);
    Fraction temp_i = new Fraction(0.);
    Fraction temp_j = new Fraction(0.);
    Fraction temp_k = new Fraction(0.);

    Fraction newZr = new Fraction(0.);
    Fraction newZi = new Fraction(0.);
    Fraction newZj = new Fraction(0.);
    Fraction newZk = new Fraction(0.);

    Fraction Norm2 = new Fraction(0.);
    Fraction temp = new Fraction(0.);
    // Uses the Fraction form of the bound, so the escape test compares exact values rather than
    // doubles.
    Fraction bound_2 = getPhoenixBoundSquared(P, T);

    for(int ii = 0; ii <= count; ++ii)
    {
      // Builds Norm2 in place as Zr2 + Zi2 + Zj2 + Zk2, overwriting the previous pass's value.
      Zr2.add_A(Zi2, Norm2);
      Norm2.plus_equal(Zj2);
      Norm2.plus_equal(Zk2);

      if(Norm2.compareTo(bound_2) > 0 && Norm2.compareTo(oldNorm2) > 0)
      {
        return ii;
      }


      oldZr.setValue(Zr);
      oldZi.setValue(Zi);
      oldZj.setValue(Zj);
      oldZk.setValue(Zk);


      // Accumulates the real part of P*Q(n-1) in temp_r, using the same signs as the double loop;
      // temp is shared scratch for each product. The next three blocks build the i, j and k parts
      // the same way.
      Pr.multiply_A(Znm1r, temp_r);
      Pi.multiply_A(Znm1i, temp);
      temp_r.minus_equal(temp);
      Pj.multiply_A(Znm1j, temp);
      temp_r.minus_equal(temp);
      Pk.multiply_A(Znm1k, temp);
      temp_r.plus_equal(temp);

      Pr.multiply_A(Znm1i, temp_i);
      Pi.multiply_A(Znm1r, temp);
      temp_i.plus_equal(temp);
      Pj.multiply_A(Znm1k, temp);
      temp_i.minus_equal(temp);
      Pk.multiply_A(Znm1j, temp);
      temp_i.minus_equal(temp);

      Pr.multiply_A(Znm1j, temp_j);
      Pi.multiply_A(Znm1k, temp);
      temp_j.minus_equal(temp);
      Pj.multiply_A(Znm1r, temp);
      temp_j.plus_equal(temp);
      Pk.multiply_A(Znm1i, temp);
      temp_j.minus_equal(temp);

      Pr.multiply_A(Znm1k, temp_k);
      Pi.multiply_A(Znm1j, temp);
      temp_k.plus_equal(temp);
      Pj.multiply_A(Znm1i, temp);
      temp_k.plus_equal(temp);
      Pk.multiply_A(Znm1r, temp);
      temp_k.plus_equal(temp);

      // Real part of the new Z: Zr2 - Zi2 - Zj2 + Zk2 + Tr + the real part of P*Q(n-1).
      Zr2.subtract_A(Zi2, newZr);
      newZr.minus_equal(Zj2);
      newZr.plus_equal(Zk2);

      newZr.plus_equal(Tr);

      newZr.plus_equal(temp_r);

      // newZi is 2*Zr*Zi - 2*Zj*Zk + Ti + temp_i. The j and k parts below follow the same pattern
      // with their own signs.
      Zr.multiply_A(Zi, newZi);
      newZi.doubled_A(newZi);
      Zj.multiply_A(Zk, temp);
      temp.doubled_A(temp);

      newZi.minus_equal(temp);

      newZi.plus_equal(Ti);
      newZi.plus_equal(temp_i);

      Zr.multiply_A(Zj, newZj);
      newZj.doubled_A(newZj);
      Zi.multiply_A(Zk, temp);
      temp.doubled_A(temp);

      newZj.minus_equal(temp);

      newZj.plus_equal(Tj);
      newZj.plus_equal(temp_j);

      Zr.multiply_A(Zk, newZk);
      newZk.doubled_A(newZk);
      Zi.multiply_A(Zj, temp);
      temp.doubled_A(temp);

      newZk.plus_equal(temp);

      newZk.plus_equal(Tk);
      newZk.plus_equal(temp_k);


      // Z is replaced only after all four new parts are built, because each part reads the old Zr,
      // Zi, Zj and Zk.
      Zr.setValue(newZr);
      Zi.setValue(newZi);
      Zj.setValue(newZj);
      Zk.setValue(newZk);


      Znm1r.setValue(oldZr);
      Znm1i.setValue(oldZi);
      Znm1j.setValue(oldZj);
      Znm1k.setValue(oldZk);

      oldNorm2.setValue(Norm2);

      // Refreshes the cached squares for the next norm test and the next real part.
      Zr.multiply_A(Zr, Zr2);
      Zi.multiply_A(Zi, Zi2);
      Zj.multiply_A(Zj, Zj2);
      Zk.multiply_A(Zk, Zk2);
    }

    return count;
  }

  /**
   Fraction Arithmetic version if we ever feel the need for additional precision.
   * @param P the P Quaternion
   * @param T the T Quaternion
   * @return the squared escape bound.
   */
  private Fraction getPhoenixBoundSquared(BigQuaternion P, BigQuaternion T)
  {
    Fraction One = new Fraction("1", 0);
    Fraction Two = new Fraction("2", 0);
    Fraction Four = new Fraction("4", 0);

    Fraction temp1 =P.r.multiply(P.r);
    temp1.plus_equal(P.i.multiply(P.i));
    temp1.plus_equal(P.j.multiply(P.j));
    temp1.plus_equal(P.k.multiply(P.k));

    temp1 = temp1.sqrt();

    Fraction temp2 = T.r.multiply(T.r);
    temp2.plus_equal(T.i.multiply(T.i));
    temp2.plus_equal(T.j.multiply(T.j));
    temp2.plus_equal(T.k.multiply(T.k));

    temp2 = temp2.sqrt();

    Fraction Pr_2 = temp1.plus_equal(One); // Pr_2 is norm(P)+1 to help a little with readability.
    Fraction Pr_4 = Pr_2.multiply(Pr_2);
    temp1 = temp2.times(Two);    // temp1 is 2*norm(T)

    temp1 = Pr_4.plus(temp1);   // temp1 is (norm(P)+1)^2 + 2*norm(T)

    temp2 = temp2.times(Four);  // temp2 is 4*norm(T)
    temp2 = Pr_4.plus(temp2);           // temp2 is (norm(P)+1)^2 + 4*norm(T)


    Fraction temp3 = temp2.sqrt(); // temp3 is the sqrt of temp2

    temp1 = temp1.plus_equal(Pr_2.times(temp3)); // temp1 is the sum plus the sqrt() producing the entire numerator

    // Halving the numerator gives the squared bound, matching the double version.
    temp2 = temp1.divide(Two); // temp2 is now the returned value.

    return temp2; // temp2 is the desired result
  }

  public boolean traceOrbit_p()
  {
    return true;
  }
  
  /**
   * Runs the same Fraction iteration as bigLoop without native code. It records metadata, reports
   * each point, and marks the reason for stopping with an Exit or Abort entry. Failures become
   * alerts, and finish is always called.
   */
  public void traceOrbit(BigQuaternion Z, BigQuaternion P, BigQuaternion T, int count, OrbitReporter rep)
  {
    // Declared outside the try so the finally block can report how far the loop got. After a full
    // run it ends at count+1, which is why finish clamps it with min.
    int ii = 0;

    try
    {
      Fraction Zr = new Fraction(Z.r);
      Fraction Zi = new Fraction(Z.i);
      Fraction Zj = new Fraction(Z.j);
      Fraction Zk = new Fraction(Z.k);

      Fraction Pr = new Fraction(P.r);
      Fraction Pi = new Fraction(P.i);
      Fraction Pj = new Fraction(P.j);
      Fraction Pk = new Fraction(P.k);

      Fraction Tr = new Fraction(T.r);
      Fraction Ti = new Fraction(T.i);
      Fraction Tj = new Fraction(T.j);
      Fraction Tk = new Fraction(T.k);

      Fraction Zr2 = Zr.multiply(Zr);
      Fraction Zi2 = Zi.multiply(Zi);
      Fraction Zj2 = Zj.multiply(Zj);
      Fraction Zk2 = Zk.multiply(Zk);
      Fraction Znm1r = new Fraction(0.), Znm1i = new Fraction(0.), Znm1j = new Fraction(0.), Znm1k = new Fraction(0.), oldNorm2 = new Fraction(0.);

      Fraction oldZr = new Fraction(0.);
      Fraction oldZi = new Fraction(0.);
      Fraction oldZj = new Fraction(0.);
      Fraction oldZk = new Fraction(0.);

      Fraction temp_r = new Fraction(0.);
      Fraction temp_i = new Fraction(0.);
      Fraction temp_j = new Fraction(0.);
      Fraction temp_k = new Fraction(0.);

      Fraction newZr = new Fraction(0.);
      Fraction newZi = new Fraction(0.);
      Fraction newZj = new Fraction(0.);
      Fraction newZk = new Fraction(0.);

      Fraction Norm2 = new Fraction(0.);
      Fraction temp = new Fraction(0.);
      Fraction bound_2 = getPhoenixBoundSquared(P, T);
      // Holds the quaternion reported on each pass; it starts as the input point, so pass 0
      // reports Z itself.
      BigQuaternion point = new BigQuaternion(Z);

      rep.metaData("LoopName", "PhoenixHC");
      rep.metaData("depth",  String.valueOf(count));
      rep.metaData("point", Z.toString());
      rep.metaData("P", P.toString());
      rep.metaData("trans", T.toString());

      for(ii = 0; ii <= count; ++ii)
      {
        // Reporting happens before the escape test, so the point that triggers the exit is also
        // recorded.
        rep.data(ii, point);

        Zr2.add_A(Zi2, Norm2);
        Norm2.plus_equal(Zj2);
        Norm2.plus_equal(Zk2);

        if(Norm2.compareTo(bound_2) > 0 && Norm2.compareTo(oldNorm2) > 0)
        {
          rep.metaData("Exit", "at " + ii + " iterations with a limit of " + count + ".");
          return;
        }

        // The abort flag is checked after the escape test, so a point that escapes on the same
        // pass ends with Exit instead of Abort.
        if(ABORT_TRACE)
        {
          rep.metaData("Abort", ".");
          return;
        }

        oldZr.setValue(Zr);
        oldZi.setValue(Zi);
        oldZj.setValue(Zj);
        oldZk.setValue(Zk);


        Pr.multiply_A(Znm1r, temp_r);
        Pi.multiply_A(Znm1i, temp);
        temp_r.minus_equal(temp);
        Pj.multiply_A(Znm1j, temp);
        temp_r.minus_equal(temp);
        Pk.multiply_A(Znm1k, temp);
        temp_r.plus_equal(temp);

        Pr.multiply_A(Znm1i, temp_i);
        Pi.multiply_A(Znm1r, temp);
        temp_i.plus_equal(temp);
        Pj.multiply_A(Znm1k, temp);
        temp_i.minus_equal(temp);
        Pk.multiply_A(Znm1j, temp);
        temp_i.minus_equal(temp);

        Pr.multiply_A(Znm1j, temp_j);
        Pi.multiply_A(Znm1k, temp);
        temp_j.minus_equal(temp);
        Pj.multiply_A(Znm1r, temp);
        temp_j.plus_equal(temp);
        Pk.multiply_A(Znm1i, temp);
        temp_j.minus_equal(temp);

        Pr.multiply_A(Znm1k, temp_k);
        Pi.multiply_A(Znm1j, temp);
        temp_k.plus_equal(temp);
        Pj.multiply_A(Znm1i, temp);
        temp_k.plus_equal(temp);
        Pk.multiply_A(Znm1r, temp);
        temp_k.plus_equal(temp);

        Zr2.subtract_A(Zi2, newZr);
        newZr.minus_equal(Zj2);
        newZr.plus_equal(Zk2);

        newZr.plus_equal(Tr);

        newZr.plus_equal(temp_r);

        Zr.multiply_A(Zi, newZi);
        newZi.doubled_A(newZi);
        Zj.multiply_A(Zk, temp);
        temp.doubled_A(temp);

        newZi.minus_equal(temp);

        newZi.plus_equal(Ti);
        newZi.plus_equal(temp_i);

        Zr.multiply_A(Zj, newZj);
        newZj.doubled_A(newZj);
        Zi.multiply_A(Zk, temp);
        temp.doubled_A(temp);

        newZj.minus_equal(temp);

        newZj.plus_equal(Tj);
        newZj.plus_equal(temp_j);

        Zr.multiply_A(Zk, newZk);
        newZk.doubled_A(newZk);
        Zi.multiply_A(Zj, temp);
        temp.doubled_A(temp);

        newZk.plus_equal(temp);

        newZk.plus_equal(Tk);
        newZk.plus_equal(temp_k);

        Zr.setValue(newZr);
        Zi.setValue(newZi);
        Zj.setValue(newZj);
        Zk.setValue(newZk);

// These new values become the point reported on the next iteration.
        point.r = new Fraction(Zr);
        point.i = new Fraction(Zi);
        point.j = new Fraction(Zj);
        point.k = new Fraction(Zk);


        Znm1r.setValue(oldZr);
        Znm1i.setValue(oldZi);
        Znm1j.setValue(oldZj);
        Znm1k.setValue(oldZk);

        oldNorm2.setValue(Norm2);

        Zr.multiply_A(Zr, Zr2);
        Zi.multiply_A(Zi, Zi2);
        Zj.multiply_A(Zj, Zj2);
        Zk.multiply_A(Zk, Zk2);
      }
      // Reached only after count+1 passes without an escape.
      rep.metaData("Exit", "at " + count + ", the iterations limit.");
      return;
    }
    catch(Throwable e)
      {
        // Any Throwable in the try block, including one thrown by the reporter itself, is turned
        // into an alert and ends the trace.
        rep.alert(
            "ERROR: An ERROR occurred in the loop PhoenixHC.traceOrbit:\n" +
            FTCentral.getExceptionSynopsis(e));
        return;
      }
    finally
    {
      // Runs after every return path above, so the reporter is always finished, with the pass
      // count capped at count.
      rep.finish(Math.min(ii,count));
    }
  }

}

package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

/**
 * Phoenix fractal in 4 space.
 *
 */
public class PhoenixQtr extends FTLooper
{
  private static boolean libLoadedP_ = false;
  private static boolean setIgnoreCompiledCodeP_ = false;

  static { libLoadedP_ = loadCppObject("phoenixqtr"); }

  // C implementation of PhoenixQtr loop.
  private native int compiledPhoenixQtr( String pointR, String pointI, String pointJ, String pointK,
					 String transR, String transI, String transJ, String transK,
					 String phoenixR, String phoenixI, String phoenixJ, String phoenixK,
					 int depth, int denominator );

  // Methods to keep track of whether the library has been loaded, and whether the compiled
  // version is being used.
  public boolean libLoadedP() { return libLoadedP_; }
  /**
   * Compiled code is used only when the library loaded at class initialization and the user has
   * not switched it off.
   */
  public boolean useCompiledCodeP() { return libLoadedP_ && ! setIgnoreCompiledCodeP_; }

  // Methods for handling the compiled loop on/off token.
  public String getCompiledCodeStatus()
  {
    if ( ! libLoadedP_ )
      return "Compiled code unavailable";
    else if ( setIgnoreCompiledCodeP_ )
      return  "Compiled code is off";
    else
      return  "Compiled code is on";
  } /* String getCompiledCodeStatus
     * method
     */

  public String toggleUseCompiledCode()
  {
    // The flag is static, so toggling it switches compiled code on or off for all PhoenixQtr
    // instances at once. It has no effect while the library is not loaded.
    setIgnoreCompiledCodeP_ = ! setIgnoreCompiledCodeP_;

    return getCompiledCodeStatus();
  } /* String toggleUseCompiledCode
     * method
     */

  public boolean bigLoop_p() { return true; }

  /**
   * Q(0) defaults to the origin and P to zero. With P = 0 the formula reduces to a quaternion
   * Julia-style map Q^2 + T.
   */
  public FastQuaternion q1Init() { return new FastQuaternion(0.0, 0.0, 0.0, 0.0); }
  public FastQuaternion q2Init() { return new FastQuaternion(0.0, 0.0, 0.0, 0.0); }
  /**
   * This is the default view range, separate from the escape bound computed from P and T.
   */
  public double rangeInit() { return 2.7; }
  public String docString() { return "Phoenix fractal in Hamilton Quaternion space"; }
  public String formulaString() { return "Q(n+1) = Q(n)^2 + T + P*Q(n-1)"; }
  public String q1String() { return "Q(0): (r, i, j, k)"; }
  /**
   * In loop, the second quaternion argument is P and the third is T, matching these labels.
   */
  public String q2String() { return "   P: (r, i, j, k)"; }
  public String q3String() { return "   T: (r, i, j, k)"; }

  public String getLoopName() { return "PhoenixQtr"; }

  public int loop( FastQuaternion z,
		   FastQuaternion q2,
		   FastQuaternion q3,
		   int limit )
  {
    double zr = z.r;
    double zi = z.i;
    double zj = z.j;
    double zk = z.k;

    double Pr = q2.r;
    double Pi = q2.i;
    double Pj = q2.j;
    double Pk = q2.k;

    double Tr = q3.r;
    double Ti = q3.i;
    double Tj = q3.j;
    double Tk = q3.k;

    double zr2 = zr * zr;
    double zi2 = zi * zi;
    double zj2 = zj * zj;
    double zk2 = zk * zk;

    // The slough values hold Q(n-1). They start at zero, so the first step has no P contribution.
    double zrSlough = 0;
    double ziSlough = 0;
    double zjSlough = 0;
    double zkSlough = 0;
    double nrm2;
    double lastNrm2 = 0;
    double newZr;
    double newZi;
    double newZj;
    double newZk;
    double newSloughr;
    double newSloughi;
    double newSloughj;
    double newSloughk;

    // The bound depends only on P and T, so it is computed once per call rather than on every
    // iteration.
    double limitSquared = getPhoenixBoundSquared( Pr, Pi, Pj, Pk, Tr, Ti, Tj, Tk );

    int loopIdx;
    // The loop runs limit+1 times (0 through limit). An orbit that never escapes returns limit,
    // the same as one that escapes on the last pass.
    for ( loopIdx = 0; loopIdx <= limit; loopIdx++ )
    {
      nrm2 = zr2 + zi2 + zj2 + zk2;
      // An orbit escapes only when its squared norm is past the bound and also larger than on the
      // previous step. A norm that is large but shrinking keeps iterating, because the P*Q(n-1)
      // term can pull it back.
      if ( nrm2 > limitSquared && nrm2 > lastNrm2 )
        return loopIdx;

      // Save this value for the next iteration.
      lastNrm2 = nrm2;

      // Compute new values of Z, save slough values for next round
      newSloughr = zr;
      newSloughi = zi;
      newSloughj = zj;
      newSloughk = zk;

      // The P terms form the Hamilton product P*Q(n-1) with P on the left. Quaternion
      // multiplication does not commute, so swapping the operands changes the signs of the cross
      // terms.
      newZr = zr2 - zi2 - zj2 - zk2 + Tr + (Pr * zrSlough - Pi * ziSlough - Pj * zjSlough - Pk * zkSlough);
      newZi = 2 * zr * zi + Ti + (Pr * ziSlough + Pi * zrSlough + Pj * zkSlough - Pk * zjSlough);
      newZj = 2 * zr * zj + Tj + (Pr * zjSlough - Pi * zkSlough + Pj * zrSlough + Pk * ziSlough);
      newZk = 2 * zr * zk + Tk + (Pr * zkSlough + Pi * zjSlough - Pj * ziSlough + Pk * zrSlough);

      // Move new values of Z into place
      zr = newZr;
      zi = newZi;
      zj = newZj;
      zk = newZk;

      // Move new values of slough into place
      zrSlough = newSloughr;
      ziSlough = newSloughi;
      zjSlough = newSloughj;
      zkSlough = newSloughk;

      // Update cached values of Z's powers
      zr2 = zr * zr;
      zi2 = zi * zi;
      zj2 = zj * zj;
      zk2 = zk * zk;
    }

    return limit;
  } /* int loop
     * method
     */

  // Private method to compute the squared escape bound for P and T.
  private double getPhoenixBoundSquared( double pR, double pI, double pJ, double pK,
                                         double tR, double tI, double tJ, double tK )
  {
    double pMaxNorm = Math.sqrt( pR * pR + pI * pI + pJ * pJ + pK * pK );
    double pBound = pMaxNorm + 1;

    // Norm of T.
    double kT = Math.sqrt( tR * tR + tI * tI + tJ * tJ + tK * tK );

    double pBoundSquared = pBound * pBound;
    // This is the square of the positive root of r^2 = (|P|+1)r + |T|, with b = |P|+1: ((b^2 +
    // 2|T| + b*sqrt(b^2 + 4|T|)) / 2). For example, P = 0 and |T| = 2 give b = 1 and (1 + 4 + 3) /
    // 2 = 4, a radius of 2. P = 0 and T = 0 give 1.
    double pBound2 = ( pBoundSquared + 2 * kT + pBound * Math.sqrt( pBoundSquared + 4 * kT ) ) / 2;

    return pBound2;
  } /* getPhoenixBoundSquared
     * method
     */

  public int bigLoop( BigQuaternion z, BigQuaternion q, BigQuaternion t, int limit )
  {
    if ( useCompiledCodeP() )
      try
      {
        int denom = z.r.getDenominator();

        // The native routine takes the translation T before the phoenix value P, so t is passed
        // ahead of q here. Every value goes over as its string form, together with a single
        // denominator taken from z.r.
        return compiledPhoenixQtr( z.r.toString(), z.i.toString(), z.j.toString(), z.k.toString(),
                                   t.r.toString(), t.i.toString(), t.j.toString(), t.k.toString(),
                                   q.r.toString(), q.i.toString(), q.j.toString(), q.k.toString(),
                                   limit, denom );
      }
      catch (Throwable e)
      {
        // Any Throwable from the native call, including a missing symbol, falls through to the
        // Fraction loop below. Clearing the static flag sends every later call on every instance
        // to the Java loop.
        System.out.print( "Got a compiled loop error: " + e.getMessage() + ", error type = " + e.getClass().getName() );
        // Fall back to the Java loop from now on.
        libLoadedP_ = false;
      } /* catch ( error
         * on use of
         * compiled code )
         */

    Fraction zr = new Fraction( z.r );
    Fraction zi = new Fraction( z.i );
    Fraction zj = new Fraction( z.j );
    Fraction zk = new Fraction( z.k );

    Fraction Pr = new Fraction( q.r );
    Fraction Pi = new Fraction( q.i );
    Fraction Pj = new Fraction( q.j );
    Fraction Pk = new Fraction( q.k );

    Fraction Tr = new Fraction( t.r );
    Fraction Ti = new Fraction( t.i );
    Fraction Tj = new Fraction( t.j );
    Fraction Tk = new Fraction( t.k );

    Fraction zr2 = zr.multiply( zr );
    Fraction zi2 = zi.multiply( zi );
    Fraction zj2 = zj.multiply( zj );
    Fraction zk2 = zk.multiply( zk );

    Fraction zrSlough = new Fraction( 0.0 );
    Fraction ziSlough = new Fraction( 0.0 );
    Fraction zjSlough = new Fraction( 0.0 );
    Fraction zkSlough = new Fraction( 0.0 );
    Fraction lastNrm2 = new Fraction( 0.0 );
    Fraction newSloughr = new Fraction( 0.0 );
    Fraction newSloughi = new Fraction( 0.0 );
    Fraction newSloughj = new Fraction( 0.0 );
    Fraction newSloughk = new Fraction( 0.0 );
    Fraction tmp0 = new Fraction( 0.0 );
    Fraction tmp1 = new Fraction( 0.0 );
    Fraction tmp2 = new Fraction( 0.0 );
    Fraction tmp3 = new Fraction( 0.0 );
    Fraction newZr = new Fraction( 0.0 );
    Fraction newZi = new Fraction( 0.0 );
    Fraction newZj = new Fraction( 0.0 );
    Fraction newZk = new Fraction( 0.0 );
    Fraction nrm2 = new Fraction( 0.0 );
    Fraction tmp = new Fraction( 0.0 );

    Fraction limitSquared = getPhoenixBoundSquared( q, t );

    int loopIdx;

    for ( loopIdx = 0; loopIdx <= limit; loopIdx++ )
    {
      // add_A writes the sum into nrm2. nrm2 is then extended in place to the full squared norm
      // |Q(n)|^2.
      zr2.add_A( zi2, nrm2 );
      nrm2.plus_equal( zj2 ).plus_equal( zk2 );

      if ( nrm2.compareTo( limitSquared ) > 0
	   && nrm2.compareTo( lastNrm2 ) > 0 )
        return loopIdx;

      // Compute new values of Z, save slough values for next round
      newSloughr.setValue( zr );
      newSloughi.setValue( zi );
      newSloughj.setValue( zj );
      newSloughk.setValue( zk );

      // tmp0 = Pr * zrSlough - Pi * ziSlough - Pj * zjSlough - Pk * zkSlough
      Pr.multiply_A( zrSlough, tmp0 );
      Pi.multiply_A( ziSlough, tmp );
      tmp0.minus_equal( tmp );
      Pj.multiply_A( zjSlough, tmp );
      tmp0.minus_equal( tmp );
      Pk.multiply_A( zkSlough, tmp );
      tmp0.minus_equal( tmp );

      // tmp1 = Pr * ziSlough + Pi * zrSlough + Pj * zkSlough - Pk * zjSlough
      Pr.multiply_A( ziSlough, tmp1 );
      Pi.multiply_A( zrSlough, tmp );
      tmp1.plus_equal( tmp );
      Pj.multiply_A( zkSlough, tmp );
      tmp1.plus_equal( tmp );
      Pk.multiply_A( zjSlough, tmp );
      tmp1.minus_equal( tmp );

      // tmp2 = Pr * zjSlough - Pi * zkSlough + Pj * zrSlough + Pk * ziSlough
      Pr.multiply_A( zjSlough, tmp2 );
      Pi.multiply_A( zkSlough, tmp );
      tmp2.minus_equal( tmp );
      Pj.multiply_A( zrSlough, tmp );
      tmp2.plus_equal( tmp );
      Pk.multiply_A( ziSlough, tmp );
      tmp2.plus_equal( tmp );

      // tmp3 = Pr * zkSlough + Pi * zjSlough - Pj * ziSlough + Pk * zrSlough
      Pr.multiply_A( zkSlough, tmp3 );
      Pi.multiply_A( zjSlough, tmp );
      tmp3.plus_equal( tmp );
      Pj.multiply_A( ziSlough, tmp );
      tmp3.minus_equal( tmp );
      Pk.multiply_A( zrSlough, tmp );
      tmp3.plus_equal( tmp );

      // newZr = zr2 - zi2 - zj2 - zk2 + Tr + tmp0
      zr2.subtract_A( zi2, newZr );
      newZr.minus_equal( zj2 ).minus_equal( zk2 ).plus_equal( Tr ).plus_equal( tmp0 );

      // newZi = 2 * zr * zi + Ti + tmp1
      zr.multiply_A( zi, newZi );
      newZi.doubled_A( newZi ).plus_equal( Ti ).plus_equal( tmp1 );

      // newZj = 2 * zr * zj + Tj + tmp2
      zr.multiply_A( zj, newZj );
      newZj.doubled_A( newZj ).plus_equal( Tj ).plus_equal( tmp2 );

      // newZk = 2 * zr * zk + Tk + tmp3
      zr.multiply_A( zk, newZk );
      newZk.doubled_A( newZk ).plus_equal( Tk ).plus_equal( tmp3 );

      // Move new values of Z into place
      zr.setValue( newZr );
      zi.setValue( newZi );
      zj.setValue( newZj );
      zk.setValue( newZk );

      // Move new values of slough into place
      zrSlough.setValue( newSloughr );
      ziSlough.setValue( newSloughi );
      zjSlough.setValue( newSloughj );
      zkSlough.setValue( newSloughk );

      // Save this value for the next iteration.
      lastNrm2.setValue( nrm2 );

      // Update cached values of Z's powers
      zr.multiply_A( zr, zr2 );
      zi.multiply_A( zi, zi2 );
      zj.multiply_A( zj, zj2 );
      zk.multiply_A( zk, zk2 );
    }

    return limit;
  } /* int bigLoop
     * method
     */

  // Private method to compute the squared escape bound for P and T.
  private Fraction getPhoenixBoundSquared( BigQuaternion p, BigQuaternion t )
  {
    // These constants are built from strings once per call. Every call to bigLoop and traceOrbit
    // recomputes the bound.
    Fraction one = new Fraction( "1", 0 );
    Fraction two = new Fraction( "2", 0 );
    Fraction four = new Fraction( "4", 0 );

    // Compute the bound for P, to which 1 is added.
    Fraction pMaxNormPlusOne = p.r.multiply( p.r ).plus_equal( p.i.multiply( p.i ) )
      .plus_equal( p.j.multiply( p.j ) ).plus_equal( p.k.multiply( p.k ) ).sqrt().plus_equal( one );

    // Norm of T.
    Fraction kT = t.r.multiply( t.r ).plus_equal( t.i.multiply ( t.i ) )
      .plus_equal( t.j.multiply( t.j ) ).plus_equal( t.k.multiply( t.k ) ).sqrt();

    Fraction pBoundSquared = pMaxNormPlusOne.multiply( pMaxNormPlusOne );

    Fraction pBound2 =
      ( pBoundSquared.plus( kT.times( two ) ) ).plus_equal( pMaxNormPlusOne.times( ( pBoundSquared.plus( kT.times( four ) ) ).sqrt() ) ).divide( two );

    return pBound2;
  } /* getPhoenixBoundSquared
     * method
     */

  public boolean traceOrbit_p() { return true; }

  public void traceOrbit( BigQuaternion z, BigQuaternion q, BigQuaternion t, int limit,
			  OrbitReporter rp )
  {
    int count = 0;

    try
    {
      Fraction zr = new Fraction( z.r );
      Fraction zi = new Fraction( z.i );
      Fraction zj = new Fraction( z.j );
      Fraction zk = new Fraction( z.k );

      Fraction Pr = new Fraction( q.r );
      Fraction Pi = new Fraction( q.i );
      Fraction Pj = new Fraction( q.j );
      Fraction Pk = new Fraction( q.k );

      Fraction Tr = new Fraction( t.r );
      Fraction Ti = new Fraction( t.i );
      Fraction Tj = new Fraction( t.j );
      Fraction Tk = new Fraction( t.k );

      Fraction zr2 = zr.multiply( zr );
      Fraction zi2 = zi.multiply( zi );
      Fraction zj2 = zj.multiply( zj );
      Fraction zk2 = zk.multiply( zk );

      Fraction zrSlough = new Fraction( 0.0 );
      Fraction ziSlough = new Fraction( 0.0 );
      Fraction zjSlough = new Fraction( 0.0 );
      Fraction zkSlough = new Fraction( 0.0 );
      Fraction lastNrm2 = new Fraction( 0.0 );
      Fraction newSloughr = new Fraction( 0.0 );
      Fraction newSloughi = new Fraction( 0.0 );
      Fraction newSloughj = new Fraction( 0.0 );
      Fraction newSloughk = new Fraction( 0.0 );
      Fraction tmp0 = new Fraction( 0.0 );
      Fraction tmp1 = new Fraction( 0.0 );
      Fraction tmp2 = new Fraction( 0.0 );
      Fraction tmp3 = new Fraction( 0.0 );
      Fraction newZr = new Fraction( 0.0 );
      Fraction newZi = new Fraction( 0.0 );
      Fraction newZj = new Fraction( 0.0 );
      Fraction newZk = new Fraction( 0.0 );
      Fraction nrm2 = new Fraction( 0.0 );
      Fraction tmp = new Fraction( 0.0 );

      Fraction limitSquared = getPhoenixBoundSquared( q, t );

      // oz is what gets reported. It starts as a copy of the starting point, so step 0 reports
      // Q(0).
      BigQuaternion oz = new BigQuaternion( z );

      rp.metaData( "LoopName", "PhoenixQtr" );
      rp.metaData( "depth", String.valueOf( limit ) );
      rp.metaData( "point", z.toString() );
      rp.metaData( "P", q.toString() );
      rp.metaData( "trans", t.toString() );

      for ( count = 0; count <= limit; count++ )
        {
          // The point is reported before the escape test, so the escaping point itself is recorded
          // as the last datum.
          rp.data( count, oz );

          zr2.add_A( zi2, nrm2 );
          nrm2.plus_equal( zj2 ).plus_equal( zk2 );

          if ( nrm2.compareTo( limitSquared ) > 0
               && nrm2.compareTo( lastNrm2 ) > 0 )
            {
              rp.metaData( "Exit", "at " + count + " iterations with a limit of " + limit + "." );
              return;
            }
          else if ( FTLooper.ABORT_TRACE )
            {
              rp.metaData( "Exit", "Aborted at " + count + " iterations with a limit of " + limit + "." );
              return;
            }

          // Compute new values of Z, save slough values for next round
          newSloughr.setValue( zr );
          newSloughi.setValue( zi );
          newSloughj.setValue( zj );
          newSloughk.setValue( zk );

          // tmp0 = Pr * zrSlough - Pi * ziSlough - Pj * zjSlough - Pk * zkSlough
          Pr.multiply_A( zrSlough, tmp0 );
          Pi.multiply_A( ziSlough, tmp );
          tmp0.minus_equal( tmp );
          Pj.multiply_A( zjSlough, tmp );
          tmp0.minus_equal( tmp );
          Pk.multiply_A( zkSlough, tmp );
          tmp0.minus_equal( tmp );

          // tmp1 = Pr * ziSlough + Pi * zrSlough + Pj * zkSlough - Pk * zjSlough
          Pr.multiply_A( ziSlough, tmp1 );
          Pi.multiply_A( zrSlough, tmp );
          tmp1.plus_equal( tmp );
          Pj.multiply_A( zkSlough, tmp );
          tmp1.plus_equal( tmp );
          Pk.multiply_A( zjSlough, tmp );
          tmp1.minus_equal( tmp );

          // tmp2 = Pr * zjSlough - Pi * zkSlough + Pj * zrSlough + Pk * ziSlough
          Pr.multiply_A( zjSlough, tmp2 );
          Pi.multiply_A( zkSlough, tmp );
          tmp2.minus_equal( tmp );
          Pj.multiply_A( zrSlough, tmp );
          tmp2.plus_equal( tmp );
          Pk.multiply_A( ziSlough, tmp );
          tmp2.plus_equal( tmp );

          // tmp3 = Pr * zkSlough + Pi * zjSlough - Pj * ziSlough + Pk * zrSlough
          Pr.multiply_A( zkSlough, tmp3 );
          Pi.multiply_A( zjSlough, tmp );
          tmp3.plus_equal( tmp );
          Pj.multiply_A( ziSlough, tmp );
          tmp3.minus_equal( tmp );
          Pk.multiply_A( zrSlough, tmp );
          tmp3.plus_equal( tmp );

          // newZr = zr2 - zi2 - zj2 - zk2 + Tr + tmp0
          zr2.subtract_A( zi2, newZr );
          newZr.minus_equal( zj2 ).minus_equal( zk2 ).plus_equal( Tr ).plus_equal( tmp0 );

          // newZi = 2 * zr * zi + Ti + tmp1
          zr.multiply_A( zi, newZi );
          newZi.doubled_A( newZi ).plus_equal( Ti ).plus_equal( tmp1 );

          // newZj = 2 * zr * zj + Tj + tmp2
          zr.multiply_A( zj, newZj );
          newZj.doubled_A( newZj ).plus_equal( Tj ).plus_equal( tmp2 );

          // newZk = 2 * zr * zk + Tk + tmp3
          zr.multiply_A( zk, newZk );
          newZk.doubled_A( newZk ).plus_equal( Tk ).plus_equal( tmp3 );

          // Move new values of Z into place
          zr.setValue( newZr );
          zi.setValue( newZi );
          zj.setValue( newZj );
          zk.setValue( newZk );

          // Move new values of slough into place
          zrSlough.setValue( newSloughr );
          ziSlough.setValue( newSloughi );
          zjSlough.setValue( newSloughj );
          zkSlough.setValue( newSloughk );

          // Save this value for the next iteration.
          lastNrm2.setValue( nrm2 );

          // Update cached values of Z's powers
          zr.multiply_A( zr, zr2 );
          zi.multiply_A( zi, zi2 );
          zj.multiply_A( zj, zj2 );
          zk.multiply_A( zk, zk2 );

          // Fresh Fraction objects are assigned each step, so oz never shares the working
          // variables that the next iteration mutates.
          oz.r = new Fraction( zr );
          oz.i = new Fraction( zi );
          oz.j = new Fraction( zj );
          oz.k = new Fraction( zk );
        } /* traceOrbit
           * for-count
           * loop
           */

      rp.metaData( "Exit", "at " + limit + ", the iterations limit." );
    } /* traceOrbit
       * try-block
       */
    catch ( Throwable e )
    {
      // Any failure in the exact arithmetic is reported to the reporter rather than thrown to the
      // caller.
      rp.alert( "ERROR: An ERROR occurred in the loop PhoenixQtr.traceOrbit:\n"
                + FTCentral.getExceptionSynopsis( e ) );
    } /* traceOrbit
       * catch-block
       */
    finally
    {
      // count ends at limit+1 when the loop runs to completion, so it is capped at limit. After an
      // early return it is the escape or abort step.
      rp.finish( Math.min( count, limit ) );
    } /* traceOrbit
       * finally-block
       */
  } /* traceOrbit
     * method
     */
}

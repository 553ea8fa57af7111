/*
 * Iterates Q = Q^2 + t in four-part hypercomplex numbers and counts the steps until |Q|^2 passes a
 * bound derived from |t|. Here t = C*Q(0) + T is formed once per point, and the orbit starts at
 * Q(0). loop works in doubles. bigLoop first tries a native routine when the library loaded and
 * the user has not switched it off, and otherwise works in Fraction arithmetic. traceOrbit repeats
 * the Fraction step while reporting each point. The two static flags are shared by every instance.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class MandelbrotHC extends FTLooper{
   /**
    * libLoadedP_ is set when the class loads and is cleared by bigLoop after a native failure,
    * which turns the native path off for all instances. setIgnoreCompiledCodeP_ is the user's
    * switch, flipped by toggleUseCompiledCode.
    */
   private static boolean libLoadedP_ = false;
   private static boolean setIgnoreCompiledCodeP_=false;
    static {  libLoadedP_ = loadCppObject("mandelbrotHC");  }

   /**
    * Takes the start point and t as strings from Fraction.toString, plus the step limit and z0.r's
    * denominator. bigLoop returns its result as the step count.
    */
   private native int compiledMandelbrotHC(String ptR, String ptI, String ptJ, String ptK,
                                           String cR,  String cI,  String cJ,  String cK,
                                           int count, int dn);
   public boolean libLoadedP(){
      return libLoadedP_ ;
   }
   public boolean useCompiledCodeP() {  return libLoadedP_ && (!setIgnoreCompiledCodeP_); }
   public String getCompiledCodeStatus() {
      if (! libLoadedP_){ return "Compiled code unavailable"; }
      return setIgnoreCompiledCodeP_ ? "Compiled code is off" : "Compiled code is on";}
   public String toggleUseCompiledCode() {
      setIgnoreCompiledCodeP_ = ! setIgnoreCompiledCodeP_;
      return getCompiledCodeStatus(); }

    public boolean bigLoop_p() { return true; }

    public FastQuaternion q1Init()  {return new FastQuaternion(0, 0, 0, 0); }
    public FastQuaternion q2Init()  {return new FastQuaternion(1, 0, 0, 0); }
    public double            rangeInit(){   return 2.7; }

    public String docString()  { return "Mandelbrot fractal in Hypercomplex number space"; }
    public String formulaString(){ return "Q(n+1) = Q(n)^2 + C*Q(0) + T";}
    public String q1String(){  return "Q(0): (r, i, j, k)"; }
    public String q2String(){  return "   C: (r, i, j, k)"; }
    public String q3String(){  return "   T: (r, i, j, k)"; }

    public String  getLoopName(){ return "MandelbrotHC"; };
    public int loop(FastQuaternion z0,
                    FastQuaternion co,
                    FastQuaternion trans,
                    int maxIter) {

        double fr0 = z0.r;
        double fi0 = z0.i;
        double fj0 = z0.j;
        double fk0 = z0.k;

        double cr  = co.r;
        double ci  = co.i;
        double cj  = co.j;
        double ck  = co.k;

        // constant added on every step: co*z0 + trans (hypercomplex product)
        final double tr = (cr*fr0 - ci*fi0 - cj*fj0 + ck*fk0) + trans.r;
        final double ti = (cr*fi0 + ci*fr0 - cj*fk0 - ck*fj0) + trans.i;
        final double tj = (cr*fj0 - ci*fk0 + cj*fr0 - ck*fi0) + trans.j;
        final double tk = (cr*fk0 + ci*fj0 + cj*fi0 + ck*fr0) + trans.k;

        double fr1 = z0.r;
        double fi1 = z0.i;
        double fj1 = z0.j;
        double fk1 = z0.k;

        double fr2 = fr1 * fr1;
        double fi2 = fi1 * fi1;
        double fj2 = fj1 * fj1;
        double fk2 = fk1 * fk1;

        // Example: Q(0) = (1,0,0,0), C = (1,0,0,0) and T = 0 give t = (1,0,0,0). The radius is (1
        // + sqrt 5)/2, about 1.618, so the bound is about 2.618.
        double loop_limit = getBoundSquared(tr, ti, tj, tk);

        // The test comes before the step, so a start point already outside returns 0. Continuing
        // the example: count 0 has |Q|^2 = 1 and the step gives r = 2; count 1 has |Q|^2 = 4 >
        // 2.618 and returns 1. maxIter is returned if no test passes.
        for (int count = 0;  count <=  maxIter;  count++)  {
            final double dis = fr2 + fi2 + fj2 + fk2;
            if (dis > loop_limit) {
                return count;
            } else {
                // f = f^2 + t in hypercomplex algebra
                final double fr = fr2 - fi2 - fj2 + fk2 + tr;
                final double fi = 2.0d * fr1 * fi1 - 2.0d * fj1 * fk1 + ti;
                final double fj = 2.0d * fr1 * fj1 - 2.0d * fi1 * fk1 + tj;
                final double fk = 2.0d * fr1 * fk1 + 2.0d * fi1 * fj1 + tk;
                fr1 = fr; fi1 = fi; fj1 = fj; fk1 = fk;
                fr2 = fr1*fr1; fi2 = fi1*fi1; fj2 = fj1*fj1; fk2 = fk1*fk1;
            }
        }
        return maxIter;
    } //  end of loop

    /**
     * Uses the same R = (1 + sqrt(1 + 4|t|))/2 as MandelbrotG and returns R squared, with no
     * margin added.
     */
    private double getBoundSquared(double f_r0, double f_i0, double f_j0, double f_k0){
        // Given Z = (f_r0, f_i0, f_j0, f_k0) and q = |Z| return ( 0.5( 1+sqrt(1+4q) ) )^2
        double q = Math.sqrt(f_r0 * f_r0 + f_i0 * f_i0 + f_j0 * f_j0 + f_k0 * f_k0);
        double disk_radius = (1 + Math.sqrt(1 + 4 * q)) / 2;
        return (disk_radius * disk_radius);
    }

    private Fraction getBoundSquared(BigQuaternion z){
        // b_max = ( 0.5( 1+sqrt(1+4|z|) ) )^2
        //  q = |z|
        //  s = sqrt( (1+4q) )
        //  b = 0.5( 1+s )
        Fraction one    = new Fraction("1", 0);
        // Fraction form of the double version: sum of squares, square root, times 4, plus one,
        // square root, plus one, half, then squared.
        Fraction v = z.r.multiply(z.r).plus_equal(z.i.multiply(z.i)).plus_equal(z.j.multiply(z.j)).plus_equal(z.k.multiply(z.k)).sqrt().timesScalar(4.0).add(one).sqrt().add(one).timesScalar(0.5);
        return v.multiply(v);
    }
    public int bigLoop(BigQuaternion z0, BigQuaternion co, BigQuaternion trans, int data_count) {
      int count = 0;

      // useCompiledCodeP just looks after what the user wants.
      if ( useCompiledCodeP() ) { // note this can be turned off by error catch
         // Any Throwable from the native call clears libLoadedP_ and falls through to the Fraction
         // loop. This point is still computed, and later calls skip the native path.
         try {
            BigQuaternion f = co.timesHC(z0).plus(trans);
            return compiledMandelbrotHC(z0.r.toString(), z0.i.toString(), z0.j.toString(), z0.k.toString(),
                    f.r.toString(), f.i.toString(), f.j.toString(), f.k.toString(),
                    data_count, z0.r.getDenominator());
         } catch (Throwable e) {
            System.out.print("Got a compiled loop error: " + e.getMessage() + ", error type = " + e.getClass().getName());
            libLoadedP_ = false;
         }
      }

      // constant added on every step: co*z0 + trans
      BigQuaternion f = co.timesHC(z0).plus(trans);

      // fr0 to fk0 refer to t's components and are only read. fr1 to fk1 are new Fractions that
      // the loop overwrites in place.
      Fraction fr0 = f.r;
      Fraction fi0 = f.i;
      Fraction fj0 = f.j;
      Fraction fk0 = f.k;

      // working copy of the orbit point
      Fraction fr1 = new Fraction(z0.r);
      Fraction fi1 = new Fraction(z0.i);
      Fraction fj1 = new Fraction(z0.j);
      Fraction fk1 = new Fraction(z0.k);

      Fraction fr2 = fr1.multiply(fr1);
      Fraction fi2 = fi1.multiply(fi1);
      Fraction fj2 = fj1.multiply(fj1);
      Fraction fk2 = fk1.multiply(fk1);
      // fr to fk receive the next point's parts and fx holds each doubled cross term. All of them
      // are reused on every step.
      Fraction fr  =  new Fraction(0.0);
      Fraction fi  =  new Fraction(0.0);
      Fraction fj  =  new Fraction(0.0);
      Fraction fk  =  new Fraction(0.0);
      Fraction fx  =  new Fraction(0.0);

      Fraction loop_limit = getBoundSquared(f);
      // Tests before stepping, as loop does. Returns the count (0 to data_count) of the first
      // point past the bound, or data_count.
      for (count = 0; count <= data_count; count++) {
            if( fr2.add(fi2).add(fj2).add(fk2).compareTo(loop_limit) > 0){
                return  count; }
            // fr = fr1^2 - fi1^2 - fj1^2 + fk1^2 + fr0
            fr2.subtract_A(fi2,fr).minus_equal(fj2).plus_equal(fk2).plus_equal(fr0);
            // fi = 2*fr1*fi1 - 2*fj1*fk1 + fi0
            fr1.multiply_A(fi1,fi).doubled_A(fi).minus_equal(fj1.multiply_A(fk1,fx).doubled_A(fx)).plus_equal(fi0);
            // fj = 2*fr1*fj1 - 2*fi1*fk1 + fj0
            fr1.multiply_A(fj1,fj).doubled_A(fj).minus_equal(fi1.multiply_A(fk1,fx).doubled_A(fx)).plus_equal(fj0);
            // fk = 2*fr1*fk1 + 2*fi1*fj1 + fk0
            fr1.multiply_A(fk1,fk).doubled_A(fk).plus_equal(fi1.multiply_A(fj1,fx).doubled_A(fx)).plus_equal(fk0);
            // Only now are the new parts copied in, and the squares for the next test are
            // refreshed from them.
            fr1.setValue(fr);
            fi1.setValue(fi);
            fj1.setValue(fj);
            fk1.setValue(fk);
            fr1.multiply_A(fr1,fr2);
            fi1.multiply_A(fi1,fi2);
            fj1.multiply_A(fj1,fj2);
            fk1.multiply_A(fk1,fk2);
      } // end of count <= data_count
      return data_count;
   }

   public boolean traceOrbit_p(){
      return true;
   }
   /**
    * Reports each point, starting with Q(0) at index 0, before testing it, so an escaping point
    * appears in the trace. On escape or ABORT_TRACE it writes an Exit or Abort entry and returns.
    */
   public void traceOrbit( BigQuaternion z0,	 BigQuaternion co, BigQuaternion trans,
                           int count,           OrbitReporter reporter ) {
      int last_count = 0;
      try {
           // constant added on every step: co*z0 + trans
           BigQuaternion f = co.timesHC(z0).plus(trans);

          Fraction fr0 = f.r;
          Fraction fi0 = f.i;
          Fraction fj0 = f.j;
          Fraction fk0 = f.k;

          // working copy of the orbit point
          Fraction fr1 = new Fraction(z0.r);
          Fraction fi1 = new Fraction(z0.i);
          Fraction fj1 = new Fraction(z0.j);
          Fraction fk1 = new Fraction(z0.k);

           Fraction fr2 =  fr1.multiply(fr1);
           Fraction fi2 =  fi1.multiply(fi1);
          Fraction fj2 =  fj1.multiply(fj1);
          Fraction fk2 =  fk1.multiply(fk1);
        Fraction fr  =  new Fraction(0.0);
        Fraction fi  =  new Fraction(0.0);
        Fraction fj  =  new Fraction(0.0);
        Fraction fk  =  new Fraction(0.0);
        Fraction fx  =  new Fraction(0.0);

          // = ( ( 1 + sqrt(1+4*q) ) * 0.5 ) ** 2
           Fraction loop_limit = getBoundSquared(f);
          // orbitData starts as Q(0) and is reused. After each step its parts are replaced with
          // new Fractions built from fr1 to fk1.
          BigQuaternion orbitData = new BigQuaternion(z0);

          reporter.metaData("LoopName","MandelbrotHC");
          reporter.metaData("depth", String.valueOf(count));
          reporter.metaData("point",   z0.toString());
          reporter.metaData("coeff", co.toString());
          reporter.metaData("trans", trans.toString());

          for (last_count = 0; last_count <= count; last_count++) {
              reporter.data(last_count, orbitData);
              if( fr2.add(fi2).add(fj2).add(fk2).compareTo(loop_limit) > 0){
                  reporter.metaData("Exit","at "+last_count+" iterations with a limit of "+count+".");
                  return; }
              if ( ABORT_TRACE ){
                  reporter.metaData("Abort",".");
                  return; }
              // fr = fr1^2 - fi1^2 - fj1^2 + fk1^2 + fr0
              fr2.subtract_A(fi2,fr).minus_equal(fj2).plus_equal(fk2).plus_equal(fr0);
              // fi = 2*fr1*fi1 - 2*fj1*fk1 + fi0
              fr1.multiply_A(fi1,fi).doubled_A(fi).minus_equal(fj1.multiply_A(fk1,fx).doubled_A(fx)).plus_equal(fi0);
              // fj = 2*fr1*fj1 - 2*fi1*fk1 + fj0
              fr1.multiply_A(fj1,fj).doubled_A(fj).minus_equal(fi1.multiply_A(fk1,fx).doubled_A(fx)).plus_equal(fj0);
              // fk = 2*fr1*fk1 + 2*fi1*fj1 + fk0
              fr1.multiply_A(fk1,fk).doubled_A(fk).plus_equal(fi1.multiply_A(fj1,fx).doubled_A(fx)).plus_equal(fk0);
              fr1.setValue(fr);
              fi1.setValue(fi);
              fj1.setValue(fj);
              fk1.setValue(fk);
              fr1.multiply_A(fr1,fr2);
              fi1.multiply_A(fi1,fi2);
              fj1.multiply_A(fj1,fj2);
              fk1.multiply_A(fk1,fk2);
              // report a copy so the loop variables stay private
              orbitData.r = new Fraction(fr1);
              orbitData.i = new Fraction(fi1);
              orbitData.j = new Fraction(fj1);
              orbitData.k = new Fraction(fk1);
           }
          reporter.metaData("Exit","at "+count+", the iterations limit.");

      } catch (Throwable e){
          reporter.alert("ERROR: An ERROR occurred in the loop MandelbrotHC.traceOrbit:\n"
                  +FTCentral.getExceptionSynopsis(e));
      } finally {
         // A normal loop end leaves last_count at count + 1, so taking the minimum keeps the total
         // at count.
         reporter.finish(Math.min(last_count,count));
      }
   }
}

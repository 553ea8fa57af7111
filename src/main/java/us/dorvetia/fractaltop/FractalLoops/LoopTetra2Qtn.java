/*
 * Counts how many steps a start point survives under Q ← Q² + A before escaping. The squaring uses
 * a four-component product with its own sign table, and A = C·Q(0) + T is formed once from the
 * start point, coefficient and translation. loop works in doubles. bigLoop works in exact
 * Fractions: when the native library loaded and is enabled, it passes Q(0) and A as strings to
 * that library, and otherwise or after a native failure it runs the same iteration in Java.
 * traceOrbit repeats the Fraction iteration and reports every iterate and the exit reason to an
 * OrbitReporter. The library-loaded flag and the user toggle are static, so every instance shares
 * them.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class LoopTetra2Qtn extends FTLooper {
  
  public boolean libLoadedP() {
    return libLoadedP_;
  }
  /**
   * Set once by the static loader and cleared by bigLoop after a native failure; being static,
   * that fallback then applies to every instance.
   */
  private static boolean libLoadedP_ = false;
  static {
    libLoadedP_ = loadCppObject("looptetra2qtn");
  }
  /**
   * Takes Q(0) and the combined constant A as the strings of their Fractions, plus the depth and
   * point.r's denominator, and returns an escape count that bigLoop returns directly.
   */
  private native int compiledLoopTetra2Qtn(String point_r_str, String point_i_str, String point_j_str, String point_k_str,
    String transf_r_str, String transf_i_str, String transf_j_str, String transf_k_str,
    int depth, int common_denom);
  private static boolean setIgnoreCompiledCodeP_ = false;
  public boolean useCompiledCodeP() { return libLoadedP_ && !setIgnoreCompiledCodeP_; }
  public String  getCompiledCodeStatus() {
    if(!libLoadedP_) return "Compiled code unavailable";
    return setIgnoreCompiledCodeP_ ? "Compiled code is off" : "Compiled code is on";
  }
  /**
   * Flips the static ignore flag, so the choice affects every instance; the returned text reflects
   * the new state.
   */
  public String  toggleUseCompiledCode() { setIgnoreCompiledCodeP_ = !setIgnoreCompiledCodeP_; return getCompiledCodeStatus(); }

  
  public LoopTetra2Qtn() {;}
  
  public boolean bigLoop_p() {
    return true;
  }

  public FastQuaternion q1Init() { return new FastQuaternion( -0.749961499,  0.0, 0.0001062, 0.00007343032); }
  public FastQuaternion q2Init() { return new FastQuaternion(  1.5000037837, 0.0, -0.00004775, -0.0000127656); }
  public FastQuaternion q3Init() { return new FastQuaternion( -0.652238185152, 0.0000850314900,  0.0, 0.0); } 
  public FastQuaternion hAxisInit() { return new FastQuaternion( -0.10520139653295438,  0.0, -0.7031830011339567, -0.7031830011339567); }
  public FastQuaternion vAxisInit() { return new FastQuaternion( -0.994450937033857,  0.0, 0.074388620878747, 0.074388620878747); }
  public double rangeInit() { return 0.00047; }
  public int depthInit() { return 8000; }
  public int scanOnInit() {return 1;}
  
  public String docString() { return "LoopTetra2 fractal using Tetra number multiplication"; }
  public String formulaString() { return "Q(n+1) = Q(n)^2 + C*Q(0) + T";}
  public String q1String() { return "Q(0): (r, i, j, k)"; } 
  public String q2String() { return "   C: (r, i, j, k)"; } 
  public String q3String() { return "   T: (r, i, j, k)"; } 
  public String   getLoopName() { return "LoopTetra2Qtn"; }
  
  /**
   * Double-precision escape count: returns how many updates ran before |Q|² first exceeded the
   * bound, e.g. 0 when Q(0) is already outside, or depth when all depth+1 checks pass.
   */
  public int loop(FastQuaternion point, FastQuaternion transf, FastQuaternion trans, int depth) {
    double pr = point.r;
    double pi = point.i;
    double pj = point.j;
    double pk = point.k;
    double cr = transf.r;
    double ci = transf.i;
    double cj = transf.j;
    // The product used below follows a fixed sign table, e.g. the real part is cr·pr + ci·pk −
    // cj·pj − ck·pi, and the squaring in the loop is this same product taken of Q with itself.
    double ck = transf.k;
    
    // Constant term C*Q(0) + T, stored in (ar, ai, aj, ak)
    double ar = cr * pr + ci * pk - cj * pj - ck * pi + trans.r; 
    double ai = cr * pi + ci * pr + cj * pk - ck * pj + trans.i; 
    double aj = cr * pj - ci * pi + cj * pr - ck * pk + trans.j; 
    double ak = cr * pk + ci * pj - cj * pi + ck * pr + trans.k; 
    
    double qr = point.r;
    double qi = point.i;
    double qj = point.j;
    double qk = point.k;
    double tempr, tempi, tempj, maxZSq;
    
    // A never changes during the orbit, so the bound is computed once before the loop.
    maxZSq = getBoundSquared(ar, ai, aj, ak);
      
    for(int i=0; i<=depth; i++) {
      if (qr*qr + qi*qi + qj*qj + qk*qk > maxZSq) return i;
  
      // Every new component reads the old qr..qk, so the first three go into temps; qk can be
      // assigned directly because qr is still unchanged when it is read.
      tempr = qr*qr - qj*qj + ar; 
      tempi = 2 * qr*qi + ai; 
      tempj = 2 * qr*qj - qi*qi - qk*qk + aj;
      qk =    2 * qr*qk + ak;
      qr = tempr;
      qi = tempi;
      qj = tempj;
    }
  
    return depth;
  }

  /**
   * Returns the square of (1 + sqrt(1 + 4|A|))/2, the positive root of x² = x + |A|; e.g. |A| = 2
   * gives sqrt(9) = 3, bound 2, result 4.
   */
  private double getBoundSquared(double pr, double pi, double pj, double pk) {
    double bound = 0.5*(1 + Math.sqrt(1 + 4 * Math.sqrt(pr*pr + pi*pi + pj*pj + pk*pk)));
    return bound * bound;
  }
  
  /**
   * Exact-arithmetic escape count with the same return rule as loop, preferring the native routine
   * when useCompiledCodeP allows.
   */
  public int bigLoop(BigQuaternion point, BigQuaternion transf, BigQuaternion trans, int depth) {
    if(useCompiledCodeP()) {
      try {            
        Fraction pr = point.r; //  Q(0) and Z
        Fraction pi = point.i;
        Fraction pj = point.j;
        Fraction pk = point.k;
        Fraction tr = transf.r; // C in Q loop above.
        Fraction ti = transf.i;
        Fraction tj = transf.j;
        Fraction tk = transf.k;
          
        // A is formed exactly here, so the native routine only has to iterate from Q(0) with this
        // constant.
        BigQuaternion transQ0 = 
          new BigQuaternion(
            tr.times(pr).plus_equal(ti.times(pk)).minus_equal(tj.times(pj)).minus_equal(tk.times(pi)).plus_equal(trans.r),
            tr.times(pi).plus_equal(ti.times(pr)).plus_equal(tj.times(pk)).minus_equal(tk.times(pj)).plus_equal(trans.i),
            tr.times(pj).minus_equal(ti.times(pi)).plus_equal(tj.times(pr)).minus_equal(tk.times(pk)).plus_equal(trans.j),
            tr.times(pk).plus_equal(ti.times(pj)).minus_equal(tj.times(pi)).plus_equal(tk.times(pr)).plus_equal(trans.k));
        
        return compiledLoopTetra2Qtn(
          point.r.toString(), 
          point.i.toString(), 
          point.j.toString(), 
          point.k.toString(),
          transQ0.r.toString(), 
          transQ0.i.toString(), 
          transQ0.j.toString(), 
          transQ0.k.toString(), 
          depth,
          point.r.getDenominator());
      
      } catch (Throwable x) {
        System.out.print("Got a compiled loop error: " + x.getMessage() + ", error type = " + x.getClass().getName());
        // Any Throwable, including a native link failure, is printed and clears the static flag,
        // so this call and all later ones on every instance run the Java loop below.
        libLoadedP_ = false;  // Switch to Java
      }
    }
    // end of compiled code section
      
    Fraction pr = new Fraction(point.r); //  Q(0) and Z
    Fraction pi = new Fraction(point.i);
    Fraction pj = new Fraction(point.j);
    Fraction pk = new Fraction(point.k);
    Fraction tr = new Fraction(transf.r); // C in Q loop above.
    Fraction ti = new Fraction(transf.i);
    Fraction tj = new Fraction(transf.j);
    Fraction tk = new Fraction(transf.k);
    
    // Constant term C*Q(0) + T, stored in (ar, ai, aj, ak)
    Fraction ar = tr.times(pr).plus_equal(ti.times(pk)).minus_equal(tj.times(pj)).minus_equal(tk.times(pi)).plus_equal(trans.r); 
    Fraction ai = tr.times(pi).plus_equal(ti.times(pr)).plus_equal(tj.times(pk)).minus_equal(tk.times(pj)).plus_equal(trans.i); 
    Fraction aj = tr.times(pj).minus_equal(ti.times(pi)).plus_equal(tj.times(pr)).minus_equal(tk.times(pk)).plus_equal(trans.j); 
    Fraction ak = tr.times(pk).plus_equal(ti.times(pj)).minus_equal(tj.times(pi)).plus_equal(tk.times(pr)).plus_equal(trans.k); 
    

    // This is the 'z' in q*q + c used for iterating
    Fraction qr = new Fraction(point.r);
    Fraction qi = new Fraction(point.i);
    Fraction qj = new Fraction(point.j);
    Fraction qk = new Fraction(point.k);
    // Squares are kept in their own Fractions because qiSq and qkSq, computed for the magnitude
    // test, are reused in the j update.
    Fraction qrSq = new Fraction(0.0);
    Fraction qiSq = new Fraction(0.0);
    Fraction qjSq = new Fraction(0.0);
    Fraction qkSq = new Fraction(0.0);
    
    Fraction magSqQ = new Fraction(0.0);
    Fraction t1 = new Fraction(0.0);    // temp results for the next qr, qi, qj, qk
    Fraction t2 = new Fraction(0.0);
    Fraction t3 = new Fraction(0.0);
    Fraction t4 = new Fraction(0.0);
    Fraction tn = new Fraction(0.0);
    Fraction two = new Fraction(2.0);
    
    Fraction maxZSq = getBoundSquared(ar, ai, aj, ak);
    
  for(int i=0; i<=depth; i++) {
      // Squares are formed before the escape test so the test and the update below share them.
      qr.multiply_A(qr, qrSq); // qr*qr
      qi.multiply_A(qi, qiSq); // qi*qi
      qj.multiply_A(qj, qjSq); // qj*qj
      qk.multiply_A(qk, qkSq); // qk*qk
      
      qrSq.add_A(qiSq, magSqQ);
      magSqQ.plus_equal(qjSq).plus_equal(qkSq); // magSqQ = qr*qr + qi*qi + qj*qj + qk*qk;
      // Escaping at the first check returns 0, matching the double loop.
      if (magSqQ.compareTo(maxZSq) > 0) return i;
      
      // The next lines do:
      // qr = qr*qr - qj*qj + ar;
      // qi = 2*qr*qi + ai;
      // qj = 2*qr*qj - qi*qi - qk*qk + aj;
      // qk = 2*qr*qk + ak;
      qrSq.subtract_A(qjSq, t1);
      t1.plus_equal(ar);
      // t1..t4 are all computed from the unchanged qr..qk, and setValue runs only afterwards;
      // overwriting qr earlier would corrupt the i, j and k products.
      qr.multiply_A(qi, t2);
      t2.doubled_A(t2).plus_equal(ai);
      qr.multiply_A(qj, t3);
      t3.doubled_A(t3);
      t3.minus_equal(qiSq).minus_equal(qkSq).plus_equal(aj);
      qr.multiply_A(qk, t4);
      t4.doubled_A(t4).plus_equal(ak);

      qr.setValue(t1);
      qi.setValue(t2);
      qj.setValue(t3);
      qk.setValue(t4);
    }
    // end of long precision loop
    return depth;
  }

  /**
   * Fraction counterpart of the double bound, using Fraction square roots so the exact loop
   * compares against the same threshold.
   */
  private Fraction getBoundSquared(Fraction pr, Fraction pi, Fraction pj, Fraction pk) {
    Fraction one = new Fraction("1", 0);
    Fraction xrt = 
      pr.multiply(pr).plus_equal(pi.multiply(pi)).plus_equal(pj.multiply(pj)).plus_equal(pk.multiply(pk)).sqrt().timesScalar(4.0).add(one).sqrt();
    Fraction bound = xrt.add(one).timesScalar(0.5);
    return bound.multiply(bound);
  }

  
  public boolean traceOrbit_p() { return true; }
  
  
  /**
   * Reports Q before each check, so entry 0 is Q(0). It ends with an Exit note on escape, an Abort
   * note when ABORT_TRACE is set, or an Exit note after depth+1 checks.
   */
  public void traceOrbit(BigQuaternion point, BigQuaternion transf, BigQuaternion trans, int depth, OrbitReporter reporter) {
    
    // Declared outside the try so the finally block can pass the reached count to the reporter.
    int i = 0;
    
    try {
      Fraction pr = new Fraction(point.r); //  Q(0) and 'Z'
      Fraction pi = new Fraction(point.i);
      Fraction pj = new Fraction(point.j);
      Fraction pk = new Fraction(point.k);
      Fraction tr = new Fraction(transf.r); // C in Q loop above.
      Fraction ti = new Fraction(transf.i);
      Fraction tj = new Fraction(transf.j);
      Fraction tk = new Fraction(transf.k);

      // Constant term C*Q(0) + T, stored in (ar, ai, aj, ak)
      Fraction ar = tr.times(pr).plus_equal(ti.times(pk)).minus_equal(tj.times(pj)).minus_equal(tk.times(pi)).plus_equal(trans.r); 
      Fraction ai = tr.times(pi).plus_equal(ti.times(pr)).plus_equal(tj.times(pk)).minus_equal(tk.times(pj)).plus_equal(trans.i); 
      Fraction aj = tr.times(pj).minus_equal(ti.times(pi)).plus_equal(tj.times(pr)).minus_equal(tk.times(pk)).plus_equal(trans.j); 
      Fraction ak = tr.times(pk).plus_equal(ti.times(pj)).minus_equal(tj.times(pi)).plus_equal(tk.times(pr)).plus_equal(trans.k); 


      // This is the 'z' in q*q + c used for iterating
      Fraction qr = new Fraction(point.r);
      Fraction qi = new Fraction(point.i);
      Fraction qj = new Fraction(point.j);
      Fraction qk = new Fraction(point.k);
      Fraction qrSq = new Fraction(0.0);
      Fraction qiSq = new Fraction(0.0);
      Fraction qjSq = new Fraction(0.0);
      Fraction qkSq = new Fraction(0.0);

      Fraction magSqQ = new Fraction(0.0);
      Fraction t1 = new Fraction(0.0);    // temp results for the next qr, qi, qj, qk
      Fraction t2 = new Fraction(0.0);
      Fraction t3 = new Fraction(0.0);
      Fraction t4 = new Fraction(0.0);

      Fraction maxZSq = getBoundSquared(ar, ai, aj, ak);


      // z mirrors q as a BigQuaternion for the reporter and is rebuilt from new Fractions after
      // each update.
      BigQuaternion z =  new BigQuaternion(point);

      reporter.metaData("LoopName", "LoopTetra2Qtn");
      reporter.metaData("depth", String.valueOf(depth));
      reporter.metaData("point", point.toString());
      reporter.metaData("coeff", transf.toString());
      reporter.metaData("trans", trans.toString());


      for( i=0; i<=depth; i++) {

        reporter.data(i, z);

        qr.multiply_A(qr, qrSq); // qr*qr
        qi.multiply_A(qi, qiSq); // qi*qi
        qj.multiply_A(qj, qjSq); // qj*qj
        qk.multiply_A(qk, qkSq); // qk*qk

        qrSq.add_A(qiSq, magSqQ);
        magSqQ.plus_equal(qjSq).plus_equal(qkSq); // magSqQ = qr*qr + qi*qi + qj*qj + qk*qk;
        if(magSqQ.compareTo(maxZSq) > 0) {
          reporter.metaData("Exit", "at " + i + " iterations with a limit of " + depth + ".");
          return;
        }
        // The flag is read once per iteration after the escape test, so an abort takes effect at
        // the next step.
        if(ABORT_TRACE) {
          reporter.metaData("Abort", ".");
          return;
        }


        // The next lines do:
        // qr = qr*qr - qj*qj + ar;
        // qi = 2*qr*qi + ai;
        // qj = 2*qr*qj - qi*qi - qk*qk + aj;
        // qk = 2*qr*qk + ak;
        qrSq.subtract_A(qjSq, t1);
        t1.plus_equal(ar);
        qr.multiply_A(qi, t2);
        t2.doubled_A(t2).plus_equal(ai);
        qr.multiply_A(qj, t3);
        t3.doubled_A(t3);
        t3.minus_equal(qiSq).minus_equal(qkSq).plus_equal(aj);
        qr.multiply_A(qk, t4);
        t4.doubled_A(t4).plus_equal(ak);

        qr.setValue(t1);
        qi.setValue(t2);
        qj.setValue(t3);
        qk.setValue(t4);

        z.r = new Fraction(qr);
        z.i = new Fraction(qi);
        z.j = new Fraction(qj);
        z.k = new Fraction(qk);

      }
      // end of long precision loop

      reporter.metaData("Exit", "at " + depth + ", the iterations limit.");
      return;
      
    } catch(Throwable t) {
      // Any Throwable becomes an alert carrying the exception synopsis; finish still runs.
      reporter.alert("ERROR: An ERROR occurred in the loop LoopTetra2Qtn.traceOrbit:\n" + FTCentral.getExceptionSynopsis(t));
    } finally {
      // After a full run i ends at depth+1, so min caps the reported count at depth; after an
      // escape or an error it is the iteration reached.
      reporter.finish(Math.min(i, depth));
    }
  }

}

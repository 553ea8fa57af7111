/*
 * Counts escape steps for z ← z² + P·K + O, where P is the start point, K the coefficient and O
 * the offset, under another custom four-component product. P·K + O is formed once and added at
 * each step. bigLoop, the path bigLoop_p reports, runs in exact Fractions and builds a new
 * BigQuaternion each step, while loop does the same in doubles with in-place helpers. Both stop
 * once |z|² exceeds 10.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;

public class LoopTetraNP_G extends FTLooper {
  
  private final boolean asBigP = true; // Should call the BigQuaternion loop?
  public boolean bigLoop_p() { return asBigP; }

  public String   getLoopName() { return "LoopTetraNP_G"; }
  
  /**
   * Returns i at the first check where |z|² > 10, so the result is 1 when the start point is
   * already outside; otherwise it returns depth.
   */
  public int bigLoop(BigQuaternion point, BigQuaternion trans, BigQuaternion offset, int depth) {
    
    // point*trans + offset stays fixed over the orbit, so it is formed once.
    BigQuaternion transqp = uniqueTimes_BQ(point, trans).plus(offset);
    BigQuaternion z = new BigQuaternion(point);
    
    Fraction maxZSq = new Fraction(10.0);
    
    Fraction.setCommonDenominator(z.r, maxZSq);
    
    for(int i=1; i<=depth; i++) {
      if (z.magnitude_sq().compareTo(maxZSq) > 0) return i;
      // z_(n+1) = z_n^2 + point*trans + offset
      z =  uniqueSquareArg1_PlusArg2_BQ(z, transqp);
    }
    return depth;
  }
  
  /**
   * Double counterpart of bigLoop; counting starts at 1 and stops before depth, so for depth ≤ 1
   * the body never runs and depth is returned.
   */
  public int loop(FastQuaternion point, FastQuaternion trans, FastQuaternion offset, int depth) {
    
    FastQuaternion transqp = new FastQuaternion(point);
    // The product is taken on transqp, not on point, because unique_times_equal overwrites its
    // left operand.
    unique_times_equal(transqp, trans);
    transqp = transqp.plus(offset);
    FastQuaternion z = new FastQuaternion(point);
    double maxZSq = -3.14158;
    double realMinimum = -3.14159;
    
    for(int i=1; i<depth; i++) {
      if (z.magnitude_sq() > 10 ) return i;
      // z_(n+1) = z_n^2 + point*trans + offset
      unique_sq_arg(z).plus_equal(transqp);
    }
    return depth;
  }
  
  /**
   * All four results go into locals before any write-back, because each output reads every lhs
   * component.
   */
  private void unique_times_equal(FastQuaternion lhs, FastQuaternion rhs) {
    double r = lhs.r*rhs.r + lhs.i*rhs.k - lhs.j*rhs.j - lhs.k*rhs.i;
    double a = lhs.r*rhs.i + lhs.i*rhs.r + lhs.j*rhs.k - lhs.k*rhs.j;
    double b = -lhs.r*rhs.j + lhs.i*rhs.i - lhs.j*rhs.r - lhs.k*rhs.k;
    double c = lhs.r*rhs.k + lhs.i*rhs.j - lhs.j*rhs.i + lhs.k*rhs.r;
    lhs.r = r;
    lhs.i = a;
    lhs.j = b;
    lhs.k = c;
  }
  
  /**
   * Applies the same product to arg with itself, e.g. the j part −r·j + i·i − j·r − k·k reduces to
   * −2rj + i² − k².
   */
  private FastQuaternion unique_sq_arg(FastQuaternion arg) {
    double r = arg.r*arg.r - arg.j*arg.j;
    double a = 2*arg.r*arg.i;
    double b = -2*arg.r*arg.j + arg.i*arg.i - arg.k*arg.k;
    double c = 2*arg.r*arg.k;
    arg.r = r;
    arg.i = a;
    arg.j = b;
    arg.k = c;
    return arg;
  }
  
  private BigQuaternion uniqueTimes_BQ(BigQuaternion lhs, BigQuaternion rhs) {
    // Exact version of unique_times_equal.
    Fraction r = lhs.r.multiply(rhs.r).plus(lhs.i.multiply(rhs.k)).minus(lhs.j.multiply(rhs.j)).minus(lhs.k.multiply(rhs.i));
    Fraction a = lhs.r.multiply(rhs.i).plus(lhs.i.multiply(rhs.r)).plus(lhs.j.multiply(rhs.k)).minus(lhs.k.multiply(rhs.j));
    Fraction b = lhs.i.multiply(rhs.i).minus(lhs.r.multiply(rhs.j)).minus(lhs.j.multiply(rhs.r)).minus(lhs.k.multiply(rhs.k));
    Fraction c = lhs.r.multiply(rhs.k).plus(lhs.i.multiply(rhs.j)).minus(lhs.j.multiply(rhs.i)).plus(lhs.k.multiply(rhs.r));
    return new BigQuaternion(r, a, b, c);
  }
  
  /**
   * Fuses the square and the add and returns a new BigQuaternion, which is why bigLoop reassigns z
   * each step.
   */
  private BigQuaternion uniqueSquareArg1_PlusArg2_BQ(BigQuaternion arg1, BigQuaternion arg2) {
    Fraction r = arg1.r.multiply(arg1.r).minus(arg1.j.multiply(arg1.j)).plus(arg2.r); //    r = arg1.r*arg1.r - arg1.j*arg1.j + arg2.r;
    Fraction a = arg1.r.multiply(arg1.i).timesScalar(2).plus(arg2.i); //                    a = 2*arg1.r*arg1.i + arg2.i;
    Fraction b = arg1.r.multiply(arg1.j).timesScalar(-2).plus(arg1.i.multiply(arg1.i)).minus(arg1.k.multiply(arg1.k)).plus(arg2.j); // b = -2*arg1.r*arg1.j + arg1.i*arg1.i - arg1.k*arg1.k + arg2.j;
    Fraction c = arg1.r.multiply(arg1.k).timesScalar(2).plus(arg2.k); //                    c = 2*arg1.r*arg1.k + arg2.k;
    return new BigQuaternion(r, a, b, c);
  }

}

/*
 * Iterates the complex cubic z ← z³ + (C·z0 + T) on the r and i components only, and uses the j
 * and k components of the parameters as settings for an image trap. prepare must run before loop:
 * it fetches the shared TrapFrame, sets its centre, rotation and size from C and T, and stores the
 * half-widths of the box in which loop asks the trap for a hit. loop returns the trap's value on a
 * hit, and otherwise Ret or the iteration count, depending on Swt.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.FractalSpec;
import us.dorvetia.fractaltop.TrapFrame;

public class MandelcubeTrap extends FTLooper
{
  public boolean acceptsTrapGif() { return true; }

  public String formulaString()
  {
    return "Z(n+1) = Z(n)^3 + C*Z(0) + T";
  }

  public FastQuaternion q1Init() { return new FastQuaternion(0.0, 0.0, 0.0, 0.0); }
  public FastQuaternion q2Init() { return new FastQuaternion(1.0, 0.0, 0.0, 0.0); }
  public FastQuaternion q3Init() { return new FastQuaternion(0.0, 0.0, 0.0, 0.18); }

  public String docString()
  {
    return "\n\n Load a trap file for the loop using the Trap Window.\n"
             + "Swt (switch) -1 (act like Manderbrot), 1 (draw trap, fill .\n"
             + "    with Ret), 0 (draw trap, fill with Mandelbrot)  \n" 
             + "Ret is the color set index returned if trap is not reached.\n"
             + "Rmid and Imid set the Horiz. & Vert. position of the image.\n"
             + "Cclk is counter-clockwise degrees rotation of the image.\n"
             + "Size is the desired size of the embedded image.\n";
  }

  public String q1String()
  {
    return "Z(0): (r, i, Swt, ret)";
  }

  public String q2String()
  {
    return "   C: (r, i, Rmid, Imid)";
  }

  public String q3String()
  {
    return "   T: (r, i, cclk, size)";
  }

  /**
   * Stays null until prepare sets it, and loop uses it whenever Swt is not negative.
   */
  TrapFrame trap_ = null;
  double realHalfRange_ = 0.0;
  double imagHalfRange_ = 0.0;

  public void prepare(FractalSpec parameters)
  {
    trap_ = FTCentral.getTrapFrame_static();
    FastQuaternion coeff = new FastQuaternion(parameters.coeff);
    FastQuaternion trans = new FastQuaternion(parameters.trans); 
    trap_.setCenter( coeff.j, coeff.k);
    trap_.setRotation(trans.j);
    // A zero size in T.k is replaced with 1.0 for the trap, and realHalfRange_ below uses
    // the same value.
    if (!trap_.setRange(trans.k == 0.0 ? 1.0 : trans.k))
      FTCentral.message("Cpx3TrapGIF.prepare: call to TrapFrame.setRange returned FALSE!  Trap is not set up right.", true);
    // Uses the same size as setRange with the zero replacement, times radius/width, with a 10%
    // margin; for example size 0 and a ratio of 0.5 give 1.1 × 1.0 × 0.5 = 0.55.
    realHalfRange_ = 1.1*(trans.k == 0.0 ? 1.0 : trans.k)*(trap_.radius()/trap_.width());
    imagHalfRange_ = realHalfRange_;
  }

  public int loop(FastQuaternion zP, FastQuaternion coeffP, FastQuaternion transP, int iterations)
  {
    //  Initialize loop variables.
    //  ----------------------------
    FastQuaternion z = new FastQuaternion(zP);
    // With j and k zeroed, the r and i parts of C·z reduce to the complex product of (cR, cI) and
    // (zR, zI), so Swt and Ret never enter the orbit.
    z.j = 0.0;
    z.k = 0.0;
    FastQuaternion zPower = (coeffP.times(z).plus(transP));

    // Real and imaginary parts of Z(0)
    double zR = zP.r;
    double zI = zP.i;

    double zRSq = zR*zR;
    double zISq = zI*zI;
    double zNewR;
    double zNewI;

    double zPowR = zPower.r;
    double zPowI = zPower.i;

    // Starts at 1 and stops before iterations, so there are at most iterations − 1 steps.
    for (int iterIndex = 1; iterIndex < iterations; iterIndex++)
    {

      // z = z^3 + C*z0 + T;  z^3 looks like (a^3 - 3ab^2, 3a^2b - b^3)
      zNewR = zRSq*zR  - 3.0*zR*zISq + zPowR;
      zNewI = 3.0*zRSq*zI  - zI*zISq + zPowI;
      zR = zNewR;
      zI = zNewI;
      zRSq = zR*zR;
      zISq = zI*zI;

      // trap is active unless Swt is negative
      if (zP.j >= 0.0)
      {
        double distToTrapCenterR = zR - coeffP.j;
        double distToTrapCenterI = zI - coeffP.k;
        if (Math.abs(distToTrapCenterR) <= realHalfRange_ && 
            Math.abs(distToTrapCenterI) <= imagHalfRange_)
        {
          Integer trapValue = trap_.hitP(zR, zI);
          if (trapValue != null)
          {
            int ret = trapValue.intValue();
            return ret;
          }
        }
      }
 
      //  Look for divergence - |z|^2 goes over 2^2
      if (((zRSq + zISq) > 4.0))
      {
        // If Swt is positive, an escape returns Ret truncated toward zero (3.7 gives 3); otherwise
        // it returns the step index.
        return (zP.j > 0.0) ? (int)zP.k : iterIndex;
      }

    }
    // An orbit that never escapes or hits the trap returns Ret, whatever Swt is.
    return (int) zP.k;
  }
}

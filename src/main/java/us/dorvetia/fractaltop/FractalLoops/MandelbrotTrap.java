/*
 * Iterates the complex Mandelbrot map on the r and i parts of the quaternion inputs and checks
 * along the way whether the orbit lands on the image held in the shared TrapFrame. The j and k
 * parts carry settings instead: Z(0) holds the switch and the fallback colour index, C holds the
 * trap centre, and T holds rotation and size. prepare has to run before loop, because it fetches
 * and configures the TrapFrame and sets the window sizes that loop reads.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.FractalSpec;
import us.dorvetia.fractaltop.TrapFrame;

public class MandelbrotTrap extends FTLooper {
    TrapFrame  trap_ = null;
    /**
     * Half-widths of the square window around the trap centre; only iterates inside it are passed
     * to hitP.
     */
    double     realHalfRange_ = 0;
    double     imagHalfRange_ = 0;
    
    public boolean acceptsTrapGif()     {  return true; }
    public String formulaString()       {  return "Z(n+1) = Z(n)^2 + C*Z(0) + T"; }
    public FastQuaternion q1Init()           {return new FastQuaternion(-.75,   0,               0,                  0); }
    public FastQuaternion q2Init()           {return new FastQuaternion(1,      0,               0,                .2); }
    public FastQuaternion q3Init()           {return new FastQuaternion(0,      0,               0,                .05); }
    public String    docString()        {  return "\n\n" +
                    "   This is my original Image Trap loop.\nLoad a trap file for the loop using the Trap Window.\n" +
                    "Swt (switch) -1 -> act like Manderbrot, 1 -> draw trap, fill .\n    " +
                    "with Ret), 0 -> draw trap, fill with Mandelbrot  \n" + 
                    "Ret is the color set index returned for background (See Swt.)\n" + 
                    "Rmid and Imid set the position of the trap image center.\n" + 
                    "Cclk is a degrees rotation counter-clockwise of the image.\n" +
                    "Size is the width of the embedded trap image.\n";                   }
    public String q1String()           { return "Z(0): (r, i, Swt, Ret)"; }
    public String q2String()           { return "   C: (r, i, Rmid, Imid)"; }
    public String q3String()           { return "   T: (r, i, Cclk, Size)"; }
    
    public void prepare(FractalSpec spx2) {
        FastQuaternion coeff = new FastQuaternion(spx2.coeff); 
        FastQuaternion trans = new FastQuaternion(spx2.trans); 
        trap_ = FTCentral.getTrapFrame_static();
        trap_.setCenter(coeff.j, coeff.k);
        trap_.setRotation(trans.j);
        // A size of 0 is replaced by 1 for setRange and for the half ranges below.
        if (!trap_.setRange(trans.k == 0 ? 1 : trans.k))
            FTCentral.message("Cpx2TrapGIF.prepare: call to TrapFrame.setRange returned " +
                    "FALSE!  Trap is not set up right.", true);
        // 1.1 times the size times the frame's radius-to-width ratio; e.g. size 2, radius 100 and
        // width 200 give 1.1.
        realHalfRange_ = 1.1*(trans.k == 0 ? 1 : trans.k)*(trap_.radius()/(double)trap_.width());
        imagHalfRange_ = realHalfRange_;
    }
    
    public int loop(FastQuaternion initialValue, FastQuaternion coeff, FastQuaternion trans, int depth) {
        // Only the complex part of C*Z(0) is formed, so the j and k settings do not alter the
        // constant.
        double
                curConst_r = initialValue.r * coeff.r - initialValue.i * coeff.i + trans.r,   
                curConst_i = initialValue.r * coeff.i + initialValue.i * coeff.r + trans.i,	  
                z_r = initialValue.r, 
                z_i  = initialValue.i, 
                z_r2 = z_r*z_r,
                z_i2 = z_i*z_i;
        // Starts at 1 and steps before testing, so the first check is on Z(1) and at most depth -
        // 1 steps are taken.
        for (int i = 1;  i < depth;  i++) {
            double new_z_r = z_r2 - z_i2 + curConst_r;
            z_i = (2 * z_r * z_i + curConst_i);
            z_r = new_z_r;
            z_r2 = z_r * z_r;
            z_i2 = z_i * z_i;
            // A negative switch skips the trap test, leaving a plain Mandelbrot count.
            if (initialValue.j >= 0) {
                double 
                        deltaReal = (z_r - coeff.j), 
                        deltaImag = (z_i - coeff.k);
                if (Math.abs(deltaReal) <= realHalfRange_ && 
                    Math.abs(deltaImag) <= imagHalfRange_) {
                    // A null from hitP means the point missed the image, so iteration continues.
                    Integer maybe = trap_.hitP(z_r, z_i);
                    if (maybe != null) {  return maybe.intValue();  }
                }
            }
            // Escape radius 2, tested on the squared magnitude; a positive switch returns the
            // fallback index instead of the step count.
            if (z_r2 + z_i2 > 4)  return  (initialValue.j > 0 ? (int) initialValue.k : i);
        }
        // Orbits that neither hit the trap nor escape get the fallback index, truncated toward
        // zero.
        return (int) initialValue.k; 
    }
}

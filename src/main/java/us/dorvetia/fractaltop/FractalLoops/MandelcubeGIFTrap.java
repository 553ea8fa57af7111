/*
 * Runs the same image-trap scheme with the cubic map Z^3 + C*Z(0) + T on the r and i parts. Z(0)
 * holds the switch and fallback index, C holds the trap centre, and T holds rotation and size.
 * prepare fetches and configures the shared TrapFrame and sets the window sizes that loop reads,
 * so it must run first. On each step loop tests for a trap hit, then for escape past radius 2.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.FractalSpec;
import us.dorvetia.fractaltop.TrapFrame;

public class MandelcubeGIFTrap extends FTLooper {
    TrapFrame  trap_ = null;
    double     realHalfRange_ = 0.0;
    double     imagHalfRange_ = 0.0;

    public boolean acceptsTrapGif()    {  return true;  }
    public String  formulaString()     {  return "Z(n+1) = Z(n)^3 + C*Z(0) + T";  }

    public FastQuaternion q1Init()         { return new FastQuaternion( 0,    0,     0,    0); }
    public FastQuaternion q2Init()         { return new FastQuaternion( 1,    0,     0,    0); }
    public FastQuaternion q3Init()         { return new FastQuaternion( 0,    0,     0, .18); }
    
    public String  docString() { return "\n\n" +
            " Load a GIF file for the trap using the Trap Window.\nSwt (switch) -1 (act like Manderbrot), 1 (draw trap, fill .\n    " +
            "with Ret), 0 (draw trap, fill with Mandelbrot)  \nRet is the color map index returned if the depth is reached.\n" + 
            "Rmid and Imid set the position of the image.\nCclk is a degrees rotation of the image.\n" +
            "Size is the size of the embedded image.\n"; 
    }
    public String q1String()  { return "Z(0): (r, i, Swt, ret)"; }
    public String q2String()  { return "   C: (r, i, Rmid, Imid)"; }
    public String q3String()  { return "   T: (r, i, cclk, size)"; }
    
    public void prepare(FractalSpec fspec) {

        trap_ = FTCentral.getTrapFrame_static();
        FastQuaternion coeff = new FastQuaternion(fspec.coeff),
        trans = new FastQuaternion(fspec.trans);
        trap_.setCenter(coeff.j, coeff.k);
        trap_.setRotation(trans.j);
        if (!trap_.setRange(trans.k == 0 ? 1 : trans.k))
            FTCentral.message("Cpx3TrapGIF.prepare: call to TrapFrame.setRange returned " +
                    "FALSE!  Trap is not set up right.", true);
        // The absolute value keeps the window positive even for a negative size.
        realHalfRange_ = 1.1 * Math.abs(trans.k == 0 ? 1 : trans.k) * (trap_.radius() / (double) trap_.width());
        imagHalfRange_ = realHalfRange_;
    }


    public int loop(FastQuaternion initialValue, FastQuaternion coeff, FastQuaternion transportation, int depth) {
        // With j and k zeroed, the r and i parts of the Hamilton product equal the complex product
        // of C and Z(0); C's j and k reach only the product's j and k parts, which are ignored.
        FastQuaternion modIV = new FastQuaternion(initialValue);
        modIV.j = modIV.k = 0.0;
        FastQuaternion newconstQ = coeff.times(modIV).plus(transportation);
        double
                z_r = initialValue.r, z_i  = initialValue.i,
                curConst_r = newconstQ.r, 
                curConst_i = newconstQ.i,
                z_r2 = z_r*z_r, z_i2 = z_i*z_i;
        for (int i = 1;  i < depth;  i++) {
            // (x + iy)^3 = x^3 - 3xy^2 + i(3x^2y - y^3), using the squares from the previous step;
            // e.g. 1 + i cubes to -2 + 2i.
            double new_z_r = z_r2*z_r - 3 * z_r * z_i2 + curConst_r;
            z_i = (3 * z_r2 * z_i - z_i*z_i2 + curConst_i);
            z_r = new_z_r;
            z_r2 = z_r * z_r;
            z_i2 = z_i * z_i;
            // A negative switch turns off the trap test; a null from hitP means a miss.
            if (initialValue.j >= 0) {
                double 
                        deltaReal = (z_r - coeff.j), 
                        deltaImag = (z_i - coeff.k);
                if (Math.abs(deltaReal) <= realHalfRange_ && 
                    Math.abs(deltaImag) <= imagHalfRange_) {
                    Integer maybe = trap_.hitP(z_r, z_i);
                    if (maybe != null) {  return maybe.intValue();  }
                }
            }
            // On escape, a positive switch returns the fallback index and otherwise the step
            // count; orbits that never escape also return the index.
            if (z_r2 + z_i2 > 4)  return (initialValue.j > 0) ? (int) initialValue.k : i;
        }
        return (int) initialValue.k; 
    }
}

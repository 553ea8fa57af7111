/*
 * Runs the complex step z = z^2 + f, with f = C*Z(0) + T, and lets orbit points hit an image trap
 * held by a TrapFrame. The j and k slots of the three quaternions carry trap settings. prepare
 * must run first: it fetches the shared trap frame, sets its center, rotation and size, and stores
 * the half-width of a square box. loop uses that box as a quick check before asking the frame for
 * a hit.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.FractalSpec;
import us.dorvetia.fractaltop.TrapFrame;

public class MandelbrotGIFTrap extends FTLooper {
    public String formulaString() { return "Z(n+1) = Z(n)^2 + C*Z(0) + T";}

    public FastQuaternion q1Init(){ return new FastQuaternion(-0.75,0, 0, 0); }
    public FastQuaternion q2Init(){ return new FastQuaternion(1,0,0,0.2); }
    public FastQuaternion q3Init(){ return new FastQuaternion(0,0,0,0.05); }

    public String docString(){ return "\n\n   This is my original Image Trap loop.\n"+
        "Load a GIF or PNG file for the trap using the Trap Window.\n"+
        "Swt (switch) -1 (act like Manderbrot), 1 (draw trap, fill .\n" +
        "    with Ret), 0 (draw trap, fill with Mandelbrot)  \n" +
        "Ret is the color set index returned for background (See Swt.)\n"+
        "Rmid and Imid set the position of the trap image center.\n"+
        "Cclk is a degrees rotation counter-clockwise of the image.\n"+
        "Size is the width of the embedded trap image.\n"; }
    public String q1String(){  return "Z(0): (r, i, Swt, Ret)"; }
    public String q2String(){  return "   C: (r, i, Rmid, Imid)"; }
    public String q3String(){  return "   T: (r, i, Cclk, Size)"; }

    public boolean acceptsTrapGif(){ return true; }
    TrapFrame      trap_     = null;
    double realHalfRange_ = 0.0;
    double imagHalfRange_ = 0.0;

    public void prepare(FractalSpec spec){
        FastQuaternion coeff = new FastQuaternion(spec.coeff);
        FastQuaternion trans = new FastQuaternion(spec.trans);
        trap_ = FTCentral.getTrapFrame_static();

        //    trap center coordinates are coeff.j, coeff.k
        trap_.setCenter(coeff.j, coeff.k);
        //    trap rotation (degrees ccw) is trans.j
        trap_.setRotation(trans.j);
        //    trap width is trans.k
        if( ! trap_.setRange( trans.k == 0 ? 1.0 : trans.k )){
            FTCentral.message("Cpx2TrapGIF.prepare: call to TrapFrame.setRange returned FALSE!  Trap is not set up right.",true);
        }
        // Sets the box half-width to the trap width times radius()/width(), with a 10% margin.
        // When trans.k is 0 the width counts as 1.0, giving 1.1 * radius()/width().
        realHalfRange_ = (trans.k == 0 ? 1.0 : trans.k) * 1.1 * (trap_.radius()/trap_.width());
        imagHalfRange_ = realHalfRange_; // square
    }

    //  q1 = <r, i, trap_mode, ret_value>
    //  q2 = <r, i, trap_x, trap_y>
    //  q3 = <r, i, rot_cc,    trap_dia>
    public int loop(FastQuaternion z0,FastQuaternion coeff, FastQuaternion trans, int maxIter){

        // fr0 and fi0 hold the constant f as a complex product, while cRe and cIm hold the orbit
        // point, which starts at z0.
        double fr0 = coeff.r*z0.r - coeff.i*z0.i + trans.r ;
        double fi0 = coeff.r*z0.i + coeff.i*z0.r + trans.i ;
        double cRe = z0.r;
        double cIm = z0.i;
        double zSqRe = cRe * cRe;
        double zSqIm = cIm * cIm;

        // Runs steps 1 to maxIter - 1. The escape test uses the fixed radius 2 rather than a bound
        // from |f|.
        for (int i = 1;  i <  maxIter;  i++)  {
            final double nextRe = zSqRe - zSqIm + fr0 ;
            cIm = 2.0d * cRe * cIm + fi0;
            cRe = nextRe;
            zSqRe = cRe * cRe;
            zSqIm = cIm * cIm;
            if((z0.j >= 0)){ // trap is drawn unless in plain Mandelbrot mode
                double trapRe = cRe - coeff.j;
                double trapIm = cIm - coeff.k;
                // Only points inside the box around (coeff.j, coeff.k) are passed to hitP, and any
                // non-null result is returned as the color index.
                if((Math.abs(trapRe) <= realHalfRange_) && (Math.abs(trapIm) <= imagHalfRange_)){
                    Integer ihw_value = trap_.hitP(cRe, cIm);
                    if ( ihw_value != null) {
                        return ihw_value;
                    }  // end of if trap hit so exit
                }
            }
            final double mr = zSqRe + zSqIm;
            if (mr > 4)  {
                // With Swt above 0, an escaped point returns Ret (z0.k truncated to int). With Swt
                // 0 or -1 it returns the step count.
                return ( z0.j > 0.0 ) ? (int)z0.k : i;
            }  // end of if escaped so exit
        }  // end of for count < maxIter
        // A point that neither escapes nor hits the trap returns Ret in every mode.
        return (int) z0.k;
    }
}

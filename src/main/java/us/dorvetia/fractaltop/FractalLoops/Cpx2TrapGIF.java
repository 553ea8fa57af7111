/*
 * Iterates z^2 + C*Z(0) + T and colors points whose orbit lands on a GIF image trap. prepare must
 * run first, since it fetches the shared TrapFrame and sets its center, rotation and size. It also
 * fixes the box half-widths that loop uses to skip far-off hitP calls.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.FractalSpec;
import us.dorvetia.fractaltop.TrapFrame;

public class Cpx2TrapGIF extends FTLooper {

    TrapFrame trap_ = null;
	double realHalfRange_ = 0.0;
	double imagHalfRange_ = 0.0;
    
	public boolean acceptsTrapGif() { return true; }
    public String formulaString() { return "Z(n+1) = Z(n)^2 + C*Z(0) + T"; }
    public FastQuaternion q1Init() { return new FastQuaternion(-0.75, 0.0, 0.0, 0.0); }
    public FastQuaternion q2Init() { return new FastQuaternion(1.0, 0.0, 0.0, 0.2); }
    public FastQuaternion q3Init() { return new FastQuaternion(0.0, 0.0, 0.0, 0.05); }
    public String docString() { return "This is my original Image Trap loop.\nLoad a GIF file for the trap.\nSwt (switch) -1 (act like Manderbrot), 1 (draw trap, fill .\n    with Ret), 0 (draw trap, fill with Mandelbrot)  \nRet is the color set index returned for background (See Swt.)Rmid and Imid set the position of the trap image center.\nCclk is a degrees rotation counter-clockwise of the image.\nSize is the width of the embedded trap image."; }

	public String q1String() { return "Z(0): (r, i, Swt, Ret)"; };
    public String q2String() { return "   C: (r, i, Rmid, Imid)"; }
    public String q3String() { return "   T: (r, i, Cclk, Size)"; }

	/**
	 * Reads Rmid and Imid from coeff.j and coeff.k, and rotation and Size from trans.j and
	 * trans.k. The result is stored in fields that every later loop call reads.
	 */
	public void prepare(FractalSpec spec) {
    	FastQuaternion qSpec = new FastQuaternion(spec.coeff);
    	FastQuaternion tSpec = new FastQuaternion(spec.trans);
		trap_ = FTCentral.getTrapFrame_static();
		trap_.setCenter(qSpec.j, qSpec.k);
		trap_.setRotation(tSpec.j);
		// A Size of 0 is replaced by 1 here and in realHalfRange_ below.
		boolean ret = trap_.setRange((tSpec.k == 0.0) ? 1.0 : tSpec.k); 
		if (!ret) { 
			FTCentral.message("Cpx2TrapGIF.prepare: call to TrapFrame.setRange returned FALSE!  Trap is not set up right.", true);
		}
		// The box is 10% wider than Size times radius/width. For example, Size 2 with radius/width
		// 0.5 gives a half-range of 1.1.
		realHalfRange_ = 1.1 * (tSpec.k == 0.0 ? 1.0 : tSpec.k) * (trap_.radius()/trap_.width());
		imagHalfRange_ = realHalfRange_;
        
	}
    

    public int loop(FastQuaternion q1, FastQuaternion q2, FastQuaternion q3, int depth) {

		// This is the complex product C*Z(0) plus T, written out inline. Only the r and i parts of
		// each quaternion are used.
		double cer = (q2.r * q1.r) - (q2.i * q1.i) + q3.r;
		double cei = (q2.r * q1.i) + (q2.i * q1.r) + q3.i;

		double tmp = 0.0;
		double zr = q1.r;
		double zi = q1.i;
		double zrSqrd = zr * zr;
		double ziSqrd = zi * zi;


		for (int i = 1; i < depth; i++) {
			tmp = zrSqrd - ziSqrd + cer;
			zi = 2 * zr * zi + cei;
			zr = tmp;
			zrSqrd = zr * zr;
			ziSqrd = zi * zi;

			// A negative Swt skips the trap test. A null from hitP means no hit, so iteration
			// continues.
			if (q1.j >= 0.0) {
		
					double x = zr - q2.j;
					double y = zi - q2.k;
					if (Math.abs(x) <= realHalfRange_ && Math.abs(y)  <= imagHalfRange_) {
                        Integer ret = trap_.hitP(zr, zi);
                        if (ret != null) return(ret);
					}
			}
			// Escape returns Ret when Swt is positive and the iteration count otherwise. Without
			// escape the loop falls through to Ret.
			if (zrSqrd + ziSqrd > 4.0) return (q1.j > 0.0) ? (int) q1.k : i;
		}
		return (int) q1.k;
	}
}

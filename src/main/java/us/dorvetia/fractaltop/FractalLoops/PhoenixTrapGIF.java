/*
 * Runs a Phoenix-style escape loop that colours a point by the GIF trap pixel its orbit first
 * lands on. prepare must run first: it fetches the shared TrapFrame, places, rotates and sizes it,
 * and caches a half-width for a cheap box test. loop then iterates each point and returns the
 * trap's index, or 0 when nothing is hit.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.Complex;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.FractalSpec;
import us.dorvetia.fractaltop.TrapFrame;

public class PhoenixTrapGIF extends FTLooper {
	
	TrapFrame trap_ = null;
	double halfRange_ = 0.0;
	
	@Override
	public boolean acceptsTrapGif() {
		return true;
	}

	public boolean outputsColorIndexP() {
		return true;
	}

	@Override
	public String formulaString() {
		return "Z(n+1) = Z(n)^A + C*Z(n)^B + P*Z(n-1)";
	}

	@Override
	public FastQuaternion q1Init() {
		return new FastQuaternion(0.0, 0.0, 2.0, 0.0);
	}

	@Override
	public FastQuaternion q2Init() {
		return new FastQuaternion(-0.5, 0.0, 0.0, 0.0);
	}

	@Override
	public FastQuaternion q3Init() {
		return new FastQuaternion(0.653, 0.0, 0.0, 0.18);
	}

	@Override
	public String docString() {
		return "This is an Image Trap loop.\nLoad a GIF file for the trap.  Transparency is honored.\nR and Imid set the position of the image.\nCclk is a degrees rotation of the image.\nSize is the size of the embedded image.";
	}

	@Override
	public String q1String() {
		return "Z(0): (r, i, A, B)";
	}

	@Override
	public String q2String() {
		return "   C: (r, i, Rmid, Imid)";
	}

	@Override
	public String q3String() {
		return "   T: (r, i, cclk, size)";
	}
	
	@Override
	public void prepare(FractalSpec pSpec) {
		FastQuaternion z0 = new FastQuaternion (pSpec.coeff);
		FastQuaternion threeq = new FastQuaternion (pSpec.trans);
		
		trap_ = FTCentral.getTrapFrame_static();
		trap_.setCenter(z0.j, z0.k);
		trap_.setRotation(threeq.j);
		// A size of 0.0 falls back to 0.18. A false return is only reported, and setup continues.
		if (!trap_.setRange((threeq.k == 0.0) ? 0.18 : threeq.k) )
			FTCentral.message("PhoenixTrapGIF.prepare: call to TrapFrame.setRange returned FALSE!  Trap is not set up right.", true);
		// The box is padded by 10%. For example, size 0.18 gives 0.198 times radius/width.
		halfRange_ = 1.1 * ((threeq.k == 0.0) ? 0.18 : threeq.k) * (trap_.radius() / trap_.width());
	}

	@Override
	public int loop(FastQuaternion z0, FastQuaternion cQuaternion,
			FastQuaternion tQuaternion, int maxIter) {
		Complex z = new Complex(z0.r, z0.i);
		Complex c = new Complex(cQuaternion.r, cQuaternion.i);
		Complex trap = new Complex(tQuaternion.r, tQuaternion.i);
		// The j and k parts are truncated to int exponents, so 2.7 becomes 2.
		int A = (int)z0.j;
		int B = (int)z0.k;
		Complex zm1 = new Complex(0.0, 0.0);
		Integer a_trap_index;
		// Starting at n=1 allows at most maxIter-1 steps. If maxIter is 1 or less, the method
		// returns 0 at once.
		for (int n=1; n<maxIter; n++) {
			// check for trapping first ------------------------
			if ((Math.abs(z.r - cQuaternion.j) <= halfRange_) && (Math.abs(z.i - cQuaternion.k) <= halfRange_)) {
				a_trap_index = trap_.hitP(z.r, z.i);
				if (a_trap_index != null)
					return a_trap_index.intValue();
			}
			// trap not triggered, iterate.
			Complex newZ = z.toPower(A).plus_equal(z.toPower(B).times_equal(trap)).plus_equal(zm1.times_equal(c));
			zm1 = z;
			z = newZ;
		}
		return 0;
	}

}

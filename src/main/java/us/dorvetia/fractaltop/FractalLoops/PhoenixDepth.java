/*
 * Counts steps of Z(n+1) = Z(n)^A + C*Z(n)^B + P*Z(n-1) in double-precision Complex values until
 * the magnitude of Z passes an integer bound K. P and K come from q2, and C, A and B come from q3.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.Complex;
import us.dorvetia.fractaltop.FastQuaternion;

public class PhoenixDepth extends FTLooper {
	public boolean outputsColorIndexP() { return false; }
	public String formulaString() { return "Z(n+1) = Z(n)^A + C*Z(n)^B + P*Z(n-1); K is bound."; }

	public FastQuaternion q2Init() { return new FastQuaternion(0.50, 0.0, 2.0, 0.00); }
	public FastQuaternion q3Init() { return new FastQuaternion(0.653, 0.0, 2.00, 0.00); }

	public String docString() {	return "This is, I believe, the Phoenix formula in the complex plane.\n"
	+ "This one returns the number of iterations till divergence\n"
	+ "at |Z(n)| > K."; }

	public String q1String() { return "Z(0)//-/-"; }
	public String q2String() { return "P//K/-"; }
	public String q3String() { return "C//A/B"; }

	// Returns the number of iterations until |Z(n)| exceeds K.
	public int loop(FastQuaternion q1, FastQuaternion q2, FastQuaternion q3, int maxIterations) {

		Complex z = new Complex(q1.r, q1.i);
		Complex p = new Complex((q2).r, (q2).i);
		Complex c = new Complex((q3).r, (q3).i);
		// The casts truncate: A = 2.7 becomes 2, and K = 2.9 becomes 2.
		int a = (int)(q3).j;
		int b = (int)(q3).k;
		int k = (int)(q2).j;
		Complex zPrev = new Complex(0, 0);
		Complex temp;
		// Z(0) is never tested; the first value checked is Z(1), returned as 1. At most
		// maxIterations - 1 steps run, and maxIterations is returned if none passes K.
		for(int n = 1; n < maxIterations; n++) {
			// temp = z^a + c * z^b + p * zPrev
			temp = z.toPower(a).plus_equal(z.toPower(b).times_equal(c)).plus_equal(zPrev.times_equal(p));
			// The current Z(n) is kept as Z(n-1) for the next step.
			zPrev = z;
			z = temp;
			if(z.magnitude() > k) return n;
		}
		return maxIterations;
	}
}

/*
 * Escape-time iteration of the complex fourth power. loop uses only the r and i parts of Z(0) and
 * of the constant C*Z(0)+T. It returns the first step at which |Z|^2 passes 4, or maxI if no step
 * does.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Loop24 extends FTLooper {

    public FastQuaternion q2Init() {
        return new FastQuaternion (1,0,0,0);
    }

    public String docString() {
        return " Mandelbrot-like fractal using 4th power in the complex plane"; }
    public String formulaString() { return "Z(n+1) = Z(n)^4 + C*Z(0) + T"; }

    public String q1String() { return "Z(0)//-/-"; }
    public String q2String() { return "C//-/-"; }
    public String q3String() { return "T//-/-"; }

    public int loop (FastQuaternion Z0, FastQuaternion C, FastQuaternion T, int maxI) {
    	// ------- compute partial sums to speed execution ----------
    	FastQuaternion CZ = C.times(Z0).plus(T);
    	double A = Z0.r, B = Z0.i;
    	double CA = CZ.r, CB = CZ.i;
    	double aa = A*A, bb = B*B;
    	for (int i=1; i<maxI; i++) {
            // Real and imaginary parts of (A+Bi)^4 are built from the cached squares. For example,
            // A=0, B=1 gives aa=0, bb=1, so nA=1 and nB=0 before CA and CB are added, matching
            // i^4=1.
            double nA = aa*aa - 6*aa*bb + bb*bb + CA;
            double nB = 4*aa*A*B - 4*bb*A*B + CB;
            A = nA;
    		B = nB;
    		aa = A*A; bb = B*B;
    		if (aa + bb > 4) return i;
        }
    	return maxI;
    }
}

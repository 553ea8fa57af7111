package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Loop25 extends FTLooper {

    public String formulaString() { return "Z(n+1) = Z(n)^5 + C2*Z(0) + T"; }

    public FastQuaternion q2Init() {
        return new FastQuaternion (1,0,0,0);
    }

    public String docString() {
        return " Mandelbrot-like fractal using 5th power in the complex plane";
    }

    public String q1String() { return "Z(0):r/i/-/-"; }
    public String q2String() { return "C:r/i/-/-"; }
    public String q3String() { return "T:r/i/-/-"; }

// To get the cubed complex plane we need;
// (a+bi)(a+bi)(a+bi) = (a2+2ab i -b2) (a+bi)
//                    = a3 + a2bi -ab2 + 2a2bi - 2ab2 - b^3 i
//                    = (a3 - 3ab2) + (3 a2b - b3) i;
// To get the fourth power in the complex plane we need;
// (a+bi) (a+bi) (a+bi) (a+bi) = (a2+2ab i -b2)(a2+2ab i -b2)
//                             = (a4 -6a2b2 + b4) + (4a3b - 4ab3) i

    public int loop (FastQuaternion Z0, FastQuaternion C, FastQuaternion T, int maxI) {
    	// ------- compute partial sums to speed execution ----------
    	FastQuaternion CZ = C.times(Z0).plus(T);
    	// Only the r and i parts of Z(0) and of C*Z(0) + T are used. Any j and k parts are
    	// dropped, so this stays a complex-plane map.
    	double A = Z0.r, B = Z0.i;
    	double CA = CZ.r, CB = CZ.i;
    	double aa = A*A, bb = B*B;
    	// Counting starts at 1, so the returned value is the first step whose result leaves radius
    	// 2, or maxI if none does.
    	for (int i=1; i<maxI; i++) {
//(a+bi) (a+bi) (a+bi) (a+bi) (a+bi) = (a^2 + 2ab i - b^2)^2 (a+bi)
//                             = (a^4 -6a^2b^2 + b^4 + (4a^3b - 4ab^3) i) (a+bi)
//                             = (a^5 -10a^3b^2 + 5ab^4)
//                             + (5a^4b - 10a^2b^3 + b^5)i

            double nA = aa*aa*A - 10*aa*bb*A + 5*bb*bb*A + CA;
            // From the expansion above: a^5 - 10a^3b^2 + 5ab^4 for the real part and 5a^4b -
            // 10a^2b^3 + b^5 for the imaginary part, each plus the constant term.
            double nB = 5*aa*aa*B - 10*aa*bb*B + bb*bb*B + CB;
            A = nA; B = nB;
    		aa = A*A; bb = B*B;
    		// aa and bb are refreshed before the test so they serve both the escape check and the
    		// next step.
    		if (aa + bb > 4) return i;
        }
    	return maxI;
    }
}

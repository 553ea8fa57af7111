/*
 * Counts the steps until the cubic complex iteration Z(n+1) = Z(n)^3 + C*Z(0) + T leaves radius 2.
 * It uses doubles only, because bigLoop_p keeps its base value of false.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Loop23 extends FTLooper {
    public FastQuaternion q2Init() { return new FastQuaternion(1.0,0,0,0); }
    public String docString() {
        return " Mandelbrot-like fractal using 3rd power in the complex plane";
    }
    public String formulaString() {
        return "Z(n+1) = Z(n)^3 + C*Z(0) + T";
    }
    public String q1String() { return "Z(0)//-/-"; }
    public String q2String() { return "C//-/-"; }
    public String q3String() { return "T//-/-";}

    public int loop(FastQuaternion q,
                    FastQuaternion c,
                    FastQuaternion t,
                    int iters) {
        FastQuaternion qn = c.times(q).plus(t);
        double qr = q.r;
        double qi = q.i;
        double qrplus = qn.r;
        double qiplus = qn.i;
        double qrsq = qr*qr;
        double qisq = qi*qi;
        int n;
        double qr1, qi1;
        for (n=1;n<iters;n++) {
            // Real and imaginary parts of z^3: for z = 1 + i they give 1 - 3 = -2 and 3 - 1 = 2,
            // i.e. -2 + 2i before the constant.
            qr1 = qrsq * qr - 3.0*qr*qisq + qrplus;
            qi1 = 3.0*qrsq*qi - qi*qisq + qiplus;
            qr = qr1;
            qi = qi1;
            qrsq = qr*qr;
            qisq = qi*qi;
            // Tested after the update, so n is the step whose result first passed 4.
            if (qrsq + qisq > 4.0)
                return n;
        }
        return iters;
    }
}

/*
 * Runs the quadratic escape-time iteration in the complex plane, with the constant C*Z(0) + T
 * fixed for the call, and counts steps until the orbit leaves a bound. asBigP makes bigLoop_p
 * true, so callers take bigLoop. bigLoop works on Fraction values using the _A operations and a
 * bound derived from C, while loop is the double version with a fixed escape radius of 2.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;

public class Loop22 extends FTLooper {
    private final boolean asBigP = true;
    public FastQuaternion q1Init() { return new FastQuaternion(-0.75,0,0,0); }
    public FastQuaternion q2Init() { return new FastQuaternion(1.0,0,0,0); }
    public double rangeInit() { return 2.7; }
    public String docString() {
        return " Mandelbrot and Julia fractal in the complex plane";
    }
    public String formulaString() {
        return "Z(n+1) = Z(n)^2 + C*Z(0) + T";
    }
    public String q1String() { return "Z(0)//-/-"; }
    public String q2String() { return "C//-/-"; }
    public String q3String() { return "T//-/-";}

    public boolean bigLoop_p() { return asBigP; }

    public int bigLoop(BigQuaternion q,
                       BigQuaternion c,
                       BigQuaternion t,
                       int iters) {
        // Only the real and i parts of qn feed the iteration.
        BigQuaternion qn = c.times(q).plus(t);
        Fraction real1 = new Fraction(1.0);
        Fraction zero = new Fraction(0.0);
        Fraction qr = new Fraction(q.r);
        Fraction qi = new Fraction(q.i);
        Fraction qrplus  = qn.r;
        Fraction qiplus = qn.i;
        Fraction temp1 = qr.multiply(qr);
        Fraction temp2 = qi.multiply(qi);
        // The bound is |C|^2 + |2C| + 1; for C = 1 this gives 1 + 2 + 1 = 4.
        Fraction bound = c.magnitude_sq().add(c.times_scalar(2).magnitude()).add(real1);
        for (int n=1; n<iters; n++) {
            //qr1 = qr*qr - qi*qi + qrplus;
            temp1.subtract_A(temp2, zero).plus_equal(qrplus);
            // qi1 = 2*qr*qi + qiplus;
            qi.multiply_A(qr, real1).doubled_A(qi).plus_equal(qiplus);
            qr.setValue(zero);
            qr.multiply_A(qr, temp1);
            qi.multiply_A(qi, temp2);
            // The test follows the update, so n is the step whose result first exceeded the bound.
            if (temp1.add(temp2).compareTo(bound) > 0) {
                return n;
            }
        }
        return iters;
    }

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
        double boundsq = c.r*c.r + c.i*c.i + 1.0;
        double qr1, qi1;
        // Starting at 1 with the test after each update, a point that escapes on its first step
        // returns 1; e.g. Z(0) = 1, C = 1, T = 0 gives 2 and then 5, returning 2.
        for (n=1;n<iters;n++) {
            qr1 = qrsq - qisq + qrplus;
            qi1 = 2*qr*qi + qiplus;
            qr = qr1;
            qi = qi1;
            qrsq = qr*qr;
            qisq = qi*qi;
            // Fixed radius 2, squared to 4, whatever C is.
            if (qrsq + qisq > 4.0)
               return n;
        }
        return iters;
    }
}

/*
 * Computes the same quadratic escape count as Loop22, but bigLoop uses BigDecimal arithmetic. The
 * Fraction inputs are converted to BigDecimal once. Every later operation rounds half-even to the
 * digit count that q.r reports through decimalPrecision. hasBigP makes bigLoop_p true, and loop is
 * the plain double version with radius 2.
 */
package us.dorvetia.fractaltop.FractalLoops;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;

public class Loop22_BD extends FTLooper {
    private final boolean hasBigP = true;
    private final BigDecimal BD_2 = new BigDecimal("2");
    public FastQuaternion q1Init() { return new FastQuaternion(-0.75,0,0,0); }
    public FastQuaternion q2Init() { return new FastQuaternion(1.0,0,0,0); }
    public String docString() {
        return " Mandelbrot and Julia fractal in the complex plane";
    }
    public String formulaString() {
        return "BigDecimal Z(n+1) = Z(n)^2 + C*Z(0) + T";
    }
    public String q1String() { return "Z(0)//-/-"; }
    public String q2String() { return "C//-/-"; }
    public String q3String() { return "T//-/-";}

    public boolean bigLoop_p() { return hasBigP; }

    public int bigLoop(BigQuaternion q,
                       BigQuaternion c,
                       BigQuaternion t,
                       int iters) {

        // Runs before qn and the MathContext are derived from these values.
        Fraction.setCommonDenominator(q.r, q.i, c.r, c.i);
        BigQuaternion qn = c.times(q).plus(t);
        // Rounding each operation to a fixed digit count stops the numbers from growing: exact
        // BigDecimal products roughly double in length with every squaring.
        MathContext mc = new MathContext(q.r.decimalPrecision(), RoundingMode.HALF_EVEN);
        BigDecimal qr = q.r.bigDecimalValue();
        BigDecimal qi = q.i.bigDecimalValue();
        BigDecimal qrplus = qn.r.bigDecimalValue();
        BigDecimal qiplus = qn.i.bigDecimalValue();
        BigDecimal qrsq = qr.pow(2, mc);
        BigDecimal qisq = qi.pow(2, mc);
        // Same bound as Loop22.bigLoop, |C|^2 + |2C| + 1, built with Fraction and converted once;
        // for C = 1 it is 4.
        BigDecimal bound = c.magnitude_sq().add(c.times_scalar(2).magnitude())
                                           .add(new Fraction(1.0)).bigDecimalValue();
        BigDecimal qr1, qi1;
        for (int n=1;n<iters;n++) {
            // qr1 = qr*qr - qi*qi + qrplus;
            qr1 = qrsq.subtract(qisq, mc).add(qrplus, mc);
            // qi1 = 2*qr*qi + qiplus;
            qi1 = qr.multiply(qi, mc).multiply(BD_2, mc).add(qiplus, mc);

            qr = qr1;
            qi = qi1;
            qrsq = qr.multiply(qr, mc);
            qisq = qi.multiply(qi, mc);
            // Compared after the update, so a point escaping on the first step returns 1.
            if (qrsq.add(qisq, mc).compareTo(bound) > 0)
                return n;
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
        // Same as Loop22.loop: n starts at 1 and the test uses the fixed squared radius 4.
        for (n=1;n<iters;n++) {
            qr1 = qrsq - qisq + qrplus;
            qi1 = 2*qr*qi + qiplus;
            qr = qr1;
            qi = qi1;
            qrsq = qr*qr;
            qisq = qi*qi;
            if (qrsq + qisq > 4.0)
                return n;
        }
        return iters;
    }
}

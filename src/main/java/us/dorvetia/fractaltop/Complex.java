/*
 * Mutable pair of doubles r and i, used both as a complex number and as a 2-D vector. Methods
 * without a suffix return new objects, while the _n and _equal methods and assign_from overwrite
 * this and return it so calls can be chained. The vector helpers (dot, projection_onto,
 * orthogonal_component_to, normalize_n, normalizePerpendicularTo) build unit vectors perpendicular
 * to a given one. The static rotate and atanIndex turn an angle into a vector and a direction into
 * a scaled fraction.
 */
package us.dorvetia.fractaltop;

public class Complex
{
    public double r, i, j, k;

    public Complex(double re, double im)
    {
        r = re;
        i = im;
    }

    public Complex()
    {
        i = r = 0;
    }

    /**
     * Copies r and i only.
     */
    public Complex(Complex c)
    {
        r = c.r;
        i = c.i;
    }

    public void setR(double mu)
    {
        r = mu;
    }
 
    public void setI(double im)
    {
        i = im;
    }

    public String rToString()
    {
        return String.valueOf(r);
    }

    public String iToString()
    {
        return String.valueOf(i);
    }

    public Complex assign_from(Complex c)
    {
        r = c.r;
        i = c.i;
        return this;
    }

    public boolean equal_p(Complex c)
    {
        // Exact floating-point comparison with no tolerance.
        if (r == c.r && i == c.i) return true;
        return false;
    }
 
    public Complex plus(Complex c)
    {
        return new Complex(r + c.r, i + c.i);
    }

    public Complex plus_equal(Complex c)
    {
        r += c.r; i += c.i;
        return this;
    }

    public Complex minus(Complex c)
    {
        return new Complex(r - c.r, i - c.i);
    }

    public Complex minus_equal(Complex c)
    {
        r -= c.r; i -= c.i;
        return this;
    }

    public Complex times(Complex c)
    {
        return new Complex(r*c.r - i*c.i, r*c.i + i*c.r);
    }

    // Saves time not having to create a new object:
    public Complex times_scalar_n(double scalar)
    {
        r *= scalar; i *= scalar;
        return this;
    }

    // Saves time not having to create a new object:
    public Complex times_scalar_n(int scalar)
    {
        r *= (double)scalar;
        i *= (double)scalar;
        return this;
    }

    public Complex times_scalar(double scalar)
    {
        return new Complex(r*scalar, i*scalar);
    }

    public Complex times_scalar(int scalar)
    {
        return new Complex(r*scalar, i*scalar);
    }
 
    public Complex times_equal(Complex c)
    {
        // Both parts are computed into temporaries before assigning, so passing this as c, as
        // toPower does, still squares correctly.
        double mu = r*c.r - i*c.i;
        double nu = r*c.i + i*c.r;
        r = mu;
        i = nu;
        return this;
    }

    public Complex toPower(int power)
    {
        switch(power)
        {
case 0:
            return new Complex(1, 0);
case 1:
            return new Complex(this);
case 2:
            return times(this);
case 3:
            return (times(this)).times(this);
default:
        }

        // Square-and-multiply: power 5 computes z² once, squares it to z⁴ and multiplies by z,
        // while power 6 squares z³.
        if (power % 2 == 1)
            { Complex help = new Complex((new Complex(this)).toPower((power - 1)/2));
                return help.times_equal(help).times_equal(this); }
        else
            { Complex help = new Complex((new Complex(this)).toPower(power/2));
                return help.times_equal(help); }
    }

    public double dot(Complex c)
    {
        return r * c.r + i * c.i;
    }

    /**
     * Scales c by the dot product, which is the true projection only when c has unit length;
     * otherwise the result is also scaled by |c|².
     */
    public Complex projection_onto(Complex c)
    {
        double doty = this.dot(c);
        Complex answer = c.times_scalar(doty);
        return answer;
    }

    /**
     * Subtracts the projection onto c, normalizes the residual and subtracts its projection again
     * to strip rounding error, then restores the first residual's length; for example, this=(1,1)
     * with c=(1,0) gives (0,1).
     */
    public Complex orthogonal_component_to(Complex c)
    {
        Complex pertain = new Complex(this.minus(this.projection_onto(c)));
        double norm = pertain.magnitude();
        if (norm < 1.e-20) return new Complex();
        pertain.normalize_n();
        Complex correction = pertain.projection_onto(c);
        pertain.minus_equal(correction);
        // A unit residual that loses more than a tenth of its length in the second pass was mostly
        // along c, so zero is returned.
        if (pertain.magnitude() < 0.9) return new Complex();
        if (Math.abs(pertain.r) < 1.e-15) pertain.r = 0.0;
        if (Math.abs(pertain.i) < 1.e-15) pertain.i = 0.0;
        if (pertain.magnitude() < 1.e-15) return new Complex();
        pertain.normalize_n();
        pertain.times_scalar_n(norm);
        return pertain;
    }

    public double magnitude()
    {
        return Math.sqrt(r*r + i*i);
    }

    public double magnitude_sq()
    {
        return r*r + i*i;
    }

// overwrite 'this' with the normalized version of it and return it.

    public Complex normalize_n()
    {
        double norm = this.magnitude();
        this.r /= norm;
        this.i /= norm;
        return this;
    }

// Makes this a unit vector perpendicular to the other value and normalizes
// the other value.  Returns false, changing neither, if that is not possible.

    public boolean normalizePerpendicularTo(Complex other)
    {
        // Both checks return before anything is modified.
        if (other.magnitude() == 0.0) return false;
        if (this.magnitude() == 0.0) return false;
        Complex this_h = new Complex(this);
        Complex other_h = new Complex(other);
        other_h.normalize_n();
        this_h.normalize_n();
        // For parallel inputs the component is zero and false is returned, e.g. this=(2,0),
        // other=(3,0).
        Complex answer = this_h.orthogonal_component_to(other_h);
        if (answer.magnitude() < 1.e-15)
            return false;
        answer.normalize_n();
        this.assign_from(answer);
        other.assign_from(other_h);
        return true;
    }

    /**
     * Returns x·cos + y·sin for an angle in degrees; 0 and 90 use exact values, because
     * Math.cos(π/2) is only near zero, so rotate(90, (1,0), (0,1)) gives exactly (0,1).
     */
    public static Complex rotate(double xypiv, Complex x, Complex y)
    {
        double theta_radians = xypiv*Math.PI/180;
        double cos, sin;
        if (xypiv == 90)
            { cos = 0; sin = 1; }
        else if (xypiv == 0)
            { cos = 1; sin = 0; }
        else
            { cos = Math.cos(theta_radians);
                sin = Math.sin(theta_radians); }
        double rxr = x.r * cos + y.r * sin;
        // -0.0 == 0.0 holds for both zeros, so either becomes +0.0 and toString never shows
        // "-0.0".
        if (rxr == -0.0) rxr = 0.0;
        double rxi = x.i * cos + y.i * sin;
        if (rxi == -0.0) rxi = 0.0;
        return new Complex(rxr, rxi);
    }

    public void print(String msg)
    {
        System.out.println(msg + " r=" + r + " i=" + i);
    }

    public String toString()
    {
        return " r=" + r + " i=" + i;
    }

    /**
     * Takes the angle of the absolute x and y displacement, which lies in [0, π/2], divides it by
     * π and scales it by 63/64, giving at most 0.4921875, or that value plus 0.5 for color
     * gradation; for example, a displacement of (1,1) gives π/4, which maps to 0.24609375.
     */
    static double atanIndex(double cx, double cy, double first_cx, double first_cy, boolean nonColorGradation) {
        double denom_ccx = cx - first_cx;
        double ccx = Math.abs(denom_ccx);
        double ccy = Math.abs(cy - first_cy);

        double answer;
        double o_o_p_25 = 0.984375;     // (63 / 64)
        if (ccx == 0) answer = Math.PI/2;  // Vertical direction.
        else answer = Math.atan(ccy/ccx);
        if (answer < 0) answer += Math.PI;

        if (nonColorGradation) 
        {
            answer = (answer/Math.PI) * o_o_p_25;
            return answer;
        }
        else
            return (answer/Math.PI) * o_o_p_25 + 0.5;
    }

    /**
     * Same mapping, measured from point z_i to point cur.
     */
    static double atanIndex(Complex z_i, Complex cur, boolean nonColorGradation) {
        double denom_ccx = cur.r - z_i.r;
        double ccx = Math.abs(denom_ccx);
        double ccy = Math.abs(cur.i - z_i.i);

        double answer;
        double o_o_p_25 = 0.984375;     // (63 / 64)
        if (ccx == 0) answer = Math.PI/2;  // Vertical direction.
        else answer = Math.atan(ccy/ccx);
        if (answer < 0) answer += Math.PI;

        if (nonColorGradation) 
        {
            answer = (answer/Math.PI) * o_o_p_25;
            return answer;
        }
        else
            return (answer/Math.PI) * o_o_p_25 + 0.5;
    }
}

/*
 * Double-precision quaternion whose four public components r, i, j, k can be read and written
 * directly. Methods ending in _n or _equal change this object and return it for chaining; the
 * others leave it unchanged and return a new instance. Values move to and from BigQuaternion
 * through BigDecimal.doubleValue, so precision beyond a double is lost. The geometric helpers
 * (dot, projection, orthogonal component, normalization, rotation) snap components lying within a
 * tiny tolerance of zero or of an integer to that value, so round-off does not build up over
 * repeated steps.
 */
package us.dorvetia.fractaltop;

import java.math.BigDecimal;

public class FastQuaternion
{
    public double r, i, j, k;

    public FastQuaternion(double a, double b, double c, double d)
    {
	r = a;
	i = b;
	j = c;
	k = d;
    }
    public FastQuaternion()
    {
	r = i = j = k = 0;
    }

    public FastQuaternion(FastQuaternion q)
    {
	r = q.r;
	i = q.i;
	j = q.j;
	k = q.k;
    }
    /**
     * A BigDecimal component outside double range becomes an infinity here.
     */
    public FastQuaternion(BigQuaternion qB)
    {
	r =  qB.r.doubleValue();
	i =  qB.i.doubleValue();
	j =  qB.j.doubleValue();
	k =  qB.k.doubleValue();
    }
    
    public void setR(double x)
    {
	r = x;
    }
    public void setI(double x)
    {
	i = x;
    }
    public void setJ(double x)
    {
	j = x;
    }
    public void setK(double x)
    {
	k = x;
    }
    public void setR(BigDecimal x)
    {
	r = x.doubleValue();
    }
    public void setI(BigDecimal x)
    {
	i = x.doubleValue();
    }
    public void setJ(BigDecimal x)
    {
	j = x.doubleValue();
    }
    public void setK(BigDecimal x)
    {
	k = x.doubleValue();
    }

    public String rToString() {
	return String.valueOf(r);
    }
    public String iToString() {
	return String.valueOf(i);
    }
    public String jToString() {
	return String.valueOf(j);
    }
    public String kToString() {
	return String.valueOf(k);
    }

    public FastQuaternion
    assign_from(FastQuaternion q)
    {
	r = q.r;
	i = q.i;
	j = q.j;
	k = q.k;
	return this;
    }
    public FastQuaternion
    assign_from(BigQuaternion qB)
    {
	r =  qB.r.doubleValue();
	i =  qB.i.doubleValue();
	j =  qB.j.doubleValue();
	k =  qB.k.doubleValue();
	return this;
    }

    /**
     * This overloads Object.equals rather than overriding it, so hash-based collections ignore it;
     * the exact == test treats NaN as unequal to itself and 0.0 as equal to -0.0.
     */
    public boolean
    equals(FastQuaternion t)
    {
	return ( r == t.r && i == t.i && j == t.j && k == t.k);
    }

    public FastQuaternion
    plus(FastQuaternion b) // never change, just return a calculation
    {
        return (new FastQuaternion ( r + b.r, i + b.i, j + b.j, k + b.k));
    }
    public FastQuaternion
    plus_equal(FastQuaternion b) // self,  will be changed!!!!!!!!!
    {
        r += b.r;
	i += b.i;
	j += b.j;
	k += b.k;
	return this;
    }

    public FastQuaternion
    minus(FastQuaternion b)
    {
        return (new FastQuaternion (r - b.r, i - b.i, j - b.j, k - b.k));
    }
    public FastQuaternion
    minus_equal(FastQuaternion b) // self,  will be changed!!!!!!!!!
    {
        r -= b.r;
	i -= b.i;
	j -= b.j;
	k -= b.k;
	return this;
    }
    /**
     * Hamilton product, which is not commutative: with this=(0,1,0,0) and b=(0,0,1,0), i·j gives
     * k=1·1=1, while j·i gives k=-1.
     */
    public FastQuaternion
    times(FastQuaternion b) // self,  will never be changed
    {
        return ( new FastQuaternion
                 ( r * b.r - i * b.i - j * b.j - k * b.k,
                   r * b.i + i * b.r + j * b.k - k * b.j,
                   r * b.j - i * b.k + j * b.r + k * b.i,
                   r * b.k + i * b.j - j * b.i + k * b.r
                   ));
    }
    public FastQuaternion
    times_scalar_n(double d) // self, will be changed
    {
	r = r * d;
	i = i * d;
	j = j * d;
	k = k * d;
        return this;
    }
    /**
     * The int factor is widened to double before each multiplication.
     */
    public FastQuaternion
    times_scalar_n(int d) // self, will be changed
    {
	r = r * d;
	i = i * d;
	j = j * d;
	k = k * d;
        return this;
    }
    public FastQuaternion
    times_scalar(double d) // never be changed
    {
        return( new FastQuaternion(r * d, i * d, j * d, k * d));
    }
    public FastQuaternion
    times_scalar(int d) // ie multiply by an int
    {
        return ( new FastQuaternion( r * d, i * d, j * d, k * d));
    }
    public FastQuaternion
    times_equal(FastQuaternion b) // self, will be changed
    {
        // All four results go into temporaries before any field is written, because each component
        // reads all four old values; this also keeps b==this correct.
        double a = r * b.r - i * b.i - j * b.j - k * b.k;
        double b1 = r * b.i + i * b.r + j * b.k - k * b.j;
        double c = r * b.j - i * b.k + j * b.r + k * b.i;
        double d = r * b.k + i * b.j - j * b.i + k * b.r;
        r = a;
        i = b1;
        j = c;
        k = d;
        return this;
    }

    public BigQuaternion bigQuaternionValue()
    {
	return (new BigQuaternion(r, i, j, k));
    }
    public double
    dot ( FastQuaternion b) // scalar product of a . b, never change a
    {
        return ( r * b.r + i * b.i + j * b.j + k * b.k);
    }
    /**
     * Scales b by this·b, which is the true projection only when b has unit length; for example
     * this=(1,2,0,0) and b=(0,1,0,0) give (0,2,0,0).
     */
    public FastQuaternion // never change a
    projection_onto ( FastQuaternion b)
    {
        return ( b.times_scalar ( dot ( b )));
    }
    /**
     * Returns the part of this perpendicular to p, rescaled to about unit length rather than kept
     * at its original length, or zero when this is nearly parallel to p.
     */
    public FastQuaternion orthogonal_component_to
	(FastQuaternion p)
    {
	FastQuaternion q, w;
	double s;
	q = new FastQuaternion (this).minus(projection_onto (p));
	
	if ( q.magnitude() < 1e-20 )
	{ q = new FastQuaternion(); }
	else
	{
	    // remove round off error, 2 iterations
	    q.normalize_n();
	    // After normalization q has length near 1, so a second projection removes leftover
	    // parallel error; a result shorter than 0.9 means the input was mostly parallel and is
	    // treated as zero.
	    w = new FastQuaternion(q);
	    q.minus_equal(w.projection_onto (p));
	    if (q.magnitude() < 0.9)
	    { q = new FastQuaternion(); }
	    else
	    {
		q.r = fixAlmostIntegers(q.r);
		q.i = fixAlmostIntegers(q.i);
		q.j = fixAlmostIntegers(q.j);
		q.k = fixAlmostIntegers(q.k);
		// Snapping can change the length, so the length is kept in s and the direction is
		// re-normalized, then scaled back to s.
		s = q.magnitude();
		q.normalize_n();
		q.times_scalar_n(s);
		q.r = fixAlmostIntegers(q.r);
		q.i = fixAlmostIntegers(q.i);
		q.j = fixAlmostIntegers(q.j);
		q.k = fixAlmostIntegers(q.k);
	    }
	}
	return q;
    } // orthogonal_component

    private static double
	fixAlmostIntegers(double val)
    {
	// Math.rint rounds halfway cases to the even integer; for example 0.9999999999999999 lies
	// about 1.1e-16 from 1.0 and is returned as 1.0.
	double rint = Math.rint(val); // give closest integer
	if ( Math.abs(val - rint) < 1e-15)
	{
	    return rint;
	}
	return val;
    }
    public double magnitude() // never change a
    {
        return (Math.sqrt ( r*r + i*i + j*j + k*k ));
    }
    public double magnitude_sq() // never change a
    {
        return (r*r + i*i + j*j + k*k);
    }
    public FastQuaternion // self, will be changed
	normalize_n() 
    {
        // A zero vector is returned unchanged, so callers must not assume unit length afterwards.
        double mag = magnitude();
        if (mag > 0)
	{
	    r = r / mag;
	    i = i / mag;
	    j = j / mag;
	    k = k / mag;
	    // zero out components that are only round off
	    if (   - 1e-13 < r 
		   && r < 1e-13
		   ) { r = 0; }
	    if (   - 1e-13 < i 
		   && i < 1e-13
		   ) { i  = 0; }
	    if (   - 1e-13 < j 
		   && j < 1e-13
		   ) { j = 0; }
	    if (   - 1e-13 < k 
		   && k < 1e-13
		   ) { k = 0; }
	    // iterate once
	    mag = magnitude();
	    if (r != 0) { r = r / mag; }
	    if (i != 0) { i  = i / mag; }
	    if (j != 0) { j = j / mag; }
	    if (k != 0) { k = k / mag; }
	}
        return this;
    }

    /**
     * On success this becomes the unit vector perpendicular to q in the plane of both, and q
     * itself is overwritten with its normalized copy. It returns false, changing neither, when
     * either vector is zero or they are parallel.
     */
    public boolean normalizePerpendicularTo
	(FastQuaternion q)
    {
	if (q.magnitude() == 0) return false;
	if (magnitude() == 0) return false;
	FastQuaternion kTemp;
	FastQuaternion qTemp = new FastQuaternion (this);
	kTemp = new FastQuaternion (q); // save original
	kTemp.normalize_n();
	qTemp.normalize_n();  
	FastQuaternion oc = qTemp.orthogonal_component_to(kTemp);
	if (oc.magnitude() < 1e-15)
	{
	    return false;
	} 
	oc.normalize_n();
	assign_from(oc);
	q.assign_from(kTemp);
	return true;
    } // normalizeOrthogonalTo

    /**
     * Returns cos(theta)·cosBasis + sin(theta)·sinBasis, where theta is in degrees.
     */
    public static FastQuaternion
    rotate (double theta,  FastQuaternion cosBasis,
	    FastQuaternion sinBasis)
    {
	double cosAngle, sinAngle;
	// rotate according to theta
	double thetaRadians = theta * Math.PI / 180.0;
	// Exact values for 0 and 90 avoid residues such as Math.cos(π/2) ≈ 6.1e-17.
	if (theta == 90) { sinAngle = 1.0; cosAngle = 0; }
	else {
	    if (theta == 0) {cosAngle = 1; sinAngle = 0; }
	    else { cosAngle = Math.cos(thetaRadians);
	    sinAngle = Math.sin(thetaRadians); 
	    }
	}
	double mr = cosAngle * cosBasis.r + sinAngle * sinBasis.r;
	// -0.0 == 0.0 is true in Java, so this replaces negative zero with positive zero before
	// printing or comparing.
	if (mr == -0.0) { mr = 0.0; }
	double mi = cosAngle* cosBasis.i + sinAngle * sinBasis.i;
	if (mi == -0.0) { mi = 0.0; }
	double mj = cosAngle* cosBasis.j + sinAngle * sinBasis.j;
	if (mj == -0.0) { mj = 0.0; }
	double mk = cosAngle* cosBasis.k + sinAngle * sinBasis.k;
	if (mk == -0.0) { mk = 0.0; }
	mr = fixAlmostIntegers(mr);
	mi = fixAlmostIntegers(mi);
	mj = fixAlmostIntegers(mj);
	mk = fixAlmostIntegers(mk);
	return new FastQuaternion(mr, mi, mj, mk);
    } // rotate
    public void print(String msg)
    {
        System.out.println(msg+ " r=" + r + " i=" + i + " j=" + j + " k=" + k);
    }
    @Override
    public String toString()
    {
        return (" r=" + r + " i=" + i + " j=" + j + " k=" + k);
    }
} // FastQuaternion

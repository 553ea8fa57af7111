/*
 * Iterates a complex recurrence in which each new point adds a constant C times the current point
 * and a constant P times the previous point. Instead of an iteration count it returns a color
 * index. When a point escapes, loop passes the last step to atanIndex and scales the returned
 * fraction by 256; points that never escape get 255. main prints atanIndex for sample steps of
 * both parities.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Phoenix_21 extends FTLooper
{

	/**
	 * Returns true, matching loop, whose result is a 0..255 index rather than a step count.
	 */
	public boolean outputsColorIndexP()
	{
		return true;
	}

	@Override
	public String formulaString()
	{
		return "Z(n+1) = Z(n)^2 + C*Z(n) + P*Z(n-1)";
	}

	@Override
	public FastQuaternion q2Init()
	{
		return new FastQuaternion(0.5, 0.0, 0.0, 0.0);
	}

	@Override
	public FastQuaternion q3Init()
	{
		return new FastQuaternion(0.653, 0, 2.0, 0);
	}

	@Override
	public String docString()
	{
		return "This is, I believe, the Phoenix formula in the complex plane.\n" +
		       "Specialized to the case where A=2 and B=1";
	}

	@Override
	public String q1String()
	{
		return "Z(0)//-/-";
	}

	@Override
	public String q2String()
	{
		return "P//-/-";
	}

	@Override
	public String q3String()
	{
		return "C//-/-";
	}

	@Override
	public int loop(FastQuaternion z, FastQuaternion p, FastQuaternion c, int maxIter)
	{
		// Only the r and i parts of z, p and c are read, so the iteration stays in the complex
		// plane.
		double zr = z.r;
		double zi = z.i;
		double wr = 0, wi = 0;  // previous Z, i.e. Z(n-1)

		for (int n = 1; n < maxIter; ++n)
		{
			// X and Y are the real and imaginary parts of z^2 + c*z + p*w. On the first pass w is
			// zero, so the P term drops out.
			final double X = (zr * zr) - (zi * zi) + (c.r * zr) - (c.i * zi) + (p.r * wr) - (p.i * wi);
			final double Y = (2 * zr * zi) + (c.r * zi) + (c.i * zr) + (p.r * wi) + (p.i * wr);
			wr = zr;
			wi = zi;
			zr = X;
			zi = Y;
			// The squared magnitude is compared with 2, so a point escapes once its magnitude
			// exceeds about 1.414.
			if ((zr * zr) + (zi * zi) > 2)
				return (int) (256*atanIndex(wr, wi, zr, zi, (n%2==0)));
		}

		return 255;
	}

	/**
	 * Taking absolute values of both differences keeps the angle between 0 and pi/2. The even
	 * branch therefore gives 0 to 0.4921875 and the odd branch 0.5 to 0.9921875. After loop scales
	 * by 256 and truncates, even steps land on 0..126 and odd steps on 128..254, leaving 255 free.
	 * For a step from (0,0) to (5,5) the angle is pi/4, giving 63 when even and 191 when odd.
	 */
	static double atanIndex(double x1, double y1, double x2, double y2, boolean even)
	{
		double phi_atan = Math.abs(x2-x1);
		// A vertical step has a zero x difference, so pi/2 is used directly instead of dividing by
		// zero.
		if (phi_atan == 0)
			phi_atan = Math.PI/2;
		else
			phi_atan = Math.atan(Math.abs(y2 - y1) / phi_atan);
		// Correct for Math.atan() negative return.
		if (phi_atan < 0)
			phi_atan += Math.PI;

		if (even)
			return (252.0/256.0)*(phi_atan/Math.PI);
		else // odd
			return ((252.0/256.0)*(phi_atan/Math.PI)+(1.0/2.0));
	}


	public static void main(String[] args)
	{
		System.out.println("for (0, 0) - (0, 10) atanIndex = "+atanIndex(0, 0, 0, 10, true)+"index = "+256*atanIndex(0, 0, 0, 10, true));
		System.out.println("for (0, 0) - (8.6, 5) atanIndex = "+atanIndex(0, 0, 8.6, 5, true));
		System.out.println("for (0, 0) - (5, 5) atanIndex = "+atanIndex(0, 0, 5, 5, true));
		System.out.println("for (0, 0) - (5, 8.6) atanIndex = "+atanIndex(0, 0, 5, 8.6, true));
		System.out.println("for (0, 0) - (10, 0) atanIndex = "+atanIndex(0, 0, 10, 0, true)+"index = "+256*atanIndex(0, 0, 10, 0, true));
		System.out.println("for (0, 0) - (-10, 0) atanIndex = "+atanIndex(0, 0, -10, 0, true));
		System.out.println("for (0, 0) - (5, -8.6) atanIndex = "+atanIndex(0, 0, 5, -8.6, true));
		System.out.println("for (0, 0) - (-5, 5) atanIndex = "+atanIndex(0, 0, -5, 5, true));
		System.out.println("for (0, 0) - (8.6, -5) atanIndex = "+atanIndex(0, 0, 8.6, -5, true));
		System.out.println("for (0, 0) - (0, -10) atanIndex = "+atanIndex(0, 0, 0, -10, true));
		System.out.println("break");
		System.out.println("for (0, 0) - (0, 10) atanIndex = "+atanIndex(0, 0, 0, 10, false)+"index = "+256*atanIndex(0, 0, 0, 10, false));
		System.out.println("for (0, 0) - (8.6, 5) atanIndex = "+atanIndex(0, 0, 8.6, 5, false));
		System.out.println("for (0, 0) - (5, 5) atanIndex = "+atanIndex(0, 0, 5, 5, false));
		System.out.println("for (0, 0) - (5, 8.6) atanIndex = "+atanIndex(0, 0, 5, 8.6, false));
		System.out.println("for (0, 0) - (10, 0) atanIndex = "+atanIndex(0, 0, 10, 0, false)+"index = "+256*atanIndex(0, 0, 10, 0, false));
		System.out.println("for (0, 0) - (-10, 0) atanIndex = "+atanIndex(0, 0, -10, 0, false));
		System.out.println("for (0, 0) - (5, -8.6) atanIndex = "+atanIndex(0, 0, 5, -8.6, false));
		System.out.println("for (0, 0) - (-5, 5) atanIndex = "+atanIndex(0, 0, -5, 5, false));
		System.out.println("for (0, 0) - (8.6, -5) atanIndex = "+atanIndex(0, 0, 8.6, -5, false));
		System.out.println("for (0, 0) - (0, -10) atanIndex = "+atanIndex(0, 0, 0, -10, false));
	}
}

/*
 * Iterates z = z^2 + offset under the Tetra multiplication table shown in docString, where offset
 * is z0*c + t. It returns the first step whose squared magnitude exceeds 10, or maxIter.
 * Multiplication and squaring come from the inherited helpers unique_times_equal and
 * unique_sq_self.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class TetraPower2 extends Tetra
{

	@Override
	public String formulaString()
	{
		return "Z(n+1) = Z(n)^2 + C*Z(0) + T - using Tetra mult table.";
	}

	@Override
	public FastQuaternion q2Init()
	{
		return new FastQuaternion(1.0, 0.0, 0.0, 0.0);
	}

	@Override
	public String docString()
	{
		return " __________________________\n" +
		       "  * ||  r |  i |  j |  k |\n" +
		       "==========================\n" +
		       "| r ||  r |  i |  j |  k |\n" +
		       "__________________________\n" +
		       "| i ||  i | -j |  k |  r |\n" +
		       "__________________________\n" +
		       "| j ||  j | -k | -r |  i |\n" +
		       "__________________________\n" +
		       "| k ||  k | -r | -i | -j | \n" +
		       "__________________________";
	}

	@Override
	public String q2String()
	{
		return "C";
	}

	@Override
	public String q3String()
	{
		return "T";
	}

	@Override
	public int loop(FastQuaternion z0, FastQuaternion c, FastQuaternion t, int maxIter)
	{
		// offset = Z(0)*C + T
		FastQuaternion offset = new FastQuaternion(z0);

		offset.assign_from(unique_times_equal(offset, c).plus(t));

		FastQuaternion tempZ = new FastQuaternion(z0);

		// Are we inside the Mandelbrot Set?
		for (int n = 1; n < maxIter; ++n)
		{
			// The bound here is 10 on the squared magnitude, not the 2 used by the quaternion
			// loops. The test precedes the update, so n=1 checks z0 itself.
			if (tempZ.magnitude_sq() > 10)
				return (n);
			unique_sq_self(tempZ).plus_equal(offset);  // Z(n+1) = Z(n)^2 + C*Z(0) + T
		}

		return maxIter;
	}
}

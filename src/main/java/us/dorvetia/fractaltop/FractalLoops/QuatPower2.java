/*
 * Iterates z = z^2 + b in quaternion space, where b is the Hamilton product z0*c plus t, computed
 * once before the loop. It returns the step at which the point escapes, or maxIter. Components are
 * held in separate doubles and their squares are cached, so each step both tests escape and
 * squares z from the same values.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class QuatPower2 extends FTLooper
{

	@Override
	public FastQuaternion q2Init()
	{
		return new FastQuaternion(1.0, 0.0, 0.0, 0.0);
	}

	@Override
	public String docString()
	{
		return "\n" +
		       "Quaternion multiplication table:\n" +
		       "  __________________________\n" +
		       "   * ||  r |  i |  j |  k |\n" +
		       " ==========================\n" +
		       " | r ||  r |  i |  j |  k |\n" +
		       " __________________________\n" +
		       " | i ||  i | -r |  k | -j |\n" +
		       " __________________________\n" +
		       " | j ||  j | -k | -r |  i |\n" +
		       " __________________________\n" +
		       " | k ||  k |  j | -i | -r | \n" +
		       " __________________________";
	}

	@Override
	public String formulaString()
	{
		return "Z(n+1) = Z(n)^2 + C*Z(0) + T - using quaternion space";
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
		// b = z0*c + t with z0 on the left; quaternion products do not commute, so swapping the
		// factors changes the result.
		double br = (z0.r * c.r) - (z0.i * c.i) - (z0.j * c.j) - (z0.k * c.k)+ t.r;
		double bi = (z0.r * c.i) + (z0.i * c.r) + (z0.j * c.k) - (z0.k * c.j)+ t.i;
		double bj = (z0.r * c.j) - (z0.i * c.k) + (z0.j * c.r) + (z0.k * c.i)+ t.j;
		double bk = (z0.r * c.k) + (z0.i * c.j) - (z0.j * c.i) + (z0.k * c.r)+ t.k;

		double zr = z0.r;
		double zi = z0.i;
		double zj = z0.j;
		double zk = z0.k;
		double zr2 = zr*zr;
		double zi2 = zi*zi;
		double zj2 = zj*zj;
		double zk2 = zk*zk;

		for (int n = 1; n < maxIter; ++n)
		{
			// The test runs before the update, so n=1 checks z0 itself, and a start with squared
			// magnitude above 2 returns 1.
			if ((zr2 + zi2 + zj2 + zk2) > 2)
				return (n);
			// A quaternion square has real part r^2 - |v|^2 and vector part 2r*v. temp holds the
			// new real part because the three lines below still need the old zr.
			double temp = (zr2 - zi2 - zj2 - zk2) + br;
			zi = (2 * zr * zi) + bi;
			zj = (2 * zr * zj) + bj;
			zk = (2 * zr * zk) + bk;
			zr = temp;
			zr2 = zr*zr;
			zi2 = zi*zi;
			zj2 = zj*zj;
			zk2 = zk*zk;
		}

		return maxIter;
	}
}

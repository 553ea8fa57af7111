/*
 * Iterates z = z^4 + b in quaternion space, with b = z0*c + t fixed before the loop. It returns
 * the first step whose squared magnitude exceeds 2, or maxIter. The fourth power is written out as
 * the square of the square, using cached squares of each component.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class QuatPower4 extends FTLooper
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
		return "Z(n+1) = Z(n)^4 + C*Z(0) + T - using quaternion space";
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
			if ((zr2 + zi2 + zj2 + zk2) > 2)
				return n;
			// With m = r^2 - |v|^2, z^2 is (m, 2r*v), and squaring again gives real part m^2 -
			// 4r^2|v|^2 and vector part 4r*m*v. For z = 1 + i, m is 0, so the result is -4, which
			// is (1+i)^4. temp keeps the new real part while the vector lines still read the old
			// zr.
			double temp =  ((zr2 - zi2 - zj2 - zk2) * (zr2 - zi2 - zj2 - zk2) -
			                4*(zr2*zi2 + zr2*zj2 + zr2*zk2) + br);
			zi = (4 * zr * zi * (zr2 - zi2 - zj2 - zk2 ) + bi);
			zj = (4 * zr * zj * (zr2 - zi2 - zj2 - zk2 ) + bj);
			zk = (4 * zr * zk * (zr2 - zi2 - zj2 - zk2 ) + bk);
			zr = temp;
			zr2 = zr*zr;
			zi2 = zi*zi;
			zj2 = zj*zj;
			zk2 = zk*zk;
		}

		return maxIter;
	}
}

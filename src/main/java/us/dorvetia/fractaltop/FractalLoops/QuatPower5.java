/*
 * Iterates z = z^5 + b in quaternion space, with b = z0*c + t fixed before the loop. It returns
 * the first step whose squared magnitude exceeds 2, or maxIter. Each step builds z^4 in closed
 * form and then multiplies it by z with the Hamilton product. Unlike the lower powers, the
 * component squares are recomputed at the top of every step.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class QuatPower5 extends FTLooper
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
		return "Z(n+1) = Z(n)^5 + C*Z(0) + T - using quaternion space";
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

		for (int n = 1; n < maxIter; ++n)
		{
			double zr2 = zr*zr;
			double zi2 = zi*zi;
			double zj2 = zj*zj;
			double zk2 = zk*zk;
			if ((zr2 + zi2 + zj2 + zk2) > 2)
				return n;
			// m, mr, mi, mj and mk form z^4. m is the real part of z^2, and squaring (m, 2r*v)
			// gives real part m^2 - 4r^2|v|^2 and vector part 4r*m*v.
			double m  = zr2 - zi2 - zj2 - zk2;
			double mr = m*m - 4*zr2*(zi2+zj2+zk2);
			double mi = 4*zr*zi*(m);
			double mj = 4*zr*zj*(m);
			double mk = 4*zr*zk*(m);
			// z times z^4 needs every old component, so the r, i and j results wait in
			// temporaries. zk, the last one computed, is written directly, and the others are
			// overwritten only after it.
			double tempr = zr*mr - zi*mi - zj*mj - zk*mk + br;
			double tempi = zr*mi + zi*mr + zj*mk - zk*mj + bi;
			double tempj = zr*mj - zi*mk + zj*mr + zk*mi + bj;
			zk = zr*mk + zi*mj - zj*mi + zk*mr + bk;
			zj = tempj;
			zi = tempi;
			zr = tempr;
		}

		return maxIter;
	}
}

/*
 * Iterates z = z(z^2) + b under the Tetra multiplication table, with b = z0*c + t fixed before the
 * loop. It returns the first step whose squared magnitude exceeds 10, or maxIter. The cube is
 * written out component by component.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class TetraPower3 extends Tetra
{

	@Override
	public String formulaString()
	{
		return "Z(n+1) = Z(n)^3 + C*Z(0) + T - using Tetra mult table.";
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
		       "| k ||  k | -r | -i | -j |\n" +
		       "__________________________\n" +
		       "Z^3 here is Z(Z^2).  For (Z^2)Z interchange i and k.";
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
		double zr = z0.r;
		double zi = z0.i;
		double zj = z0.j;
		double zk = z0.k;
		// b follows the table in docString: i*k gives r and k*i gives -r, which is why zi*c.k is
		// added and zk*c.i subtracted in the real part.
		double br = (zr * c.r) + (zi * c.k) - (zj * c.j) - (zk * c.i) + t.r;
		double bi = (zr * c.i) + (zi * c.r) + (zj * c.k) - (zk * c.j) + t.i;
		double bj = (zr * c.j) - (zi * c.i) + (zj * c.r) - (zk * c.k) + t.j;
		double bk = (zr * c.k) + (zi * c.j) - (zj * c.i) + (zk * c.r) + t.k;


		for (int n = 1; n < maxIter; ++n)
		{
			double rr = zr * zr;
			double jj = zj * zj;
			// The squares of i and k appear in the cube only as a sum, so that sum is kept as one
			// value.
			double ik = zi * zi + zk * zk;
			if (rr + jj + ik > 10)
				return n;
			// zr and zi go through temporaries because the zj and zk lines still read their old
			// values. zj and zk are overwritten in place since nothing later in the step reads
			// them.
			double temp = zr * (rr - 3 * jj) + zj * ik + br;
			double tempi = zi * (3 * rr - jj) + zk * ik + bi;
			zj = zj * (3 * rr - jj) - 3 * zr * ik + bj;
			zk = zk * (3 * rr - jj) - zi * ik + bk;
			zr = temp;
			zi = tempi;
		}

		return maxIter;
	}
}

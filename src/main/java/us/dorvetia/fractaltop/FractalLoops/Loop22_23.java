package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

/** Mandlebrot-style iteration that cubes Z in the (r, i) plane
 * and squares it in the (j, k) plane, plus C*Z(0) + T,
 * escaping on the magnitude over all four components.
 */
public class Loop22_23 extends FTLooper
{
	@Override	
	public int loop(FastQuaternion q1, FastQuaternion q2, FastQuaternion q3, int maxloops)
		{ 
		FastQuaternion q = q2.times(q1).plus(q3);
	
		int loopCount;
		double zr = q1.r;
		double zi = q1.i;
		double tr = q.r;
		double ti = q.i;
		double zrsq = zr * zr;
		double ZI2  = zi * zi;
		double zj = q1.j; 
		double zk = q1.k;
		double tj = q.j; 
		double tk = q.k;
		double zjsq = zj * zj;
		double zksq = zk * zk;
		
		// The two planes step on their own and interact only through the shared escape test.
		for( loopCount = 1; loopCount < maxloops; loopCount++ )
		{ 
						// (r, i) plane: cube
						double zrNext = zrsq*zr - 3.0*zr*ZI2 + tr;
						zi = 3.0*zrsq*zi - zi*ZI2 + ti;
						zr = zrNext;
						zrsq = zr * zr;
						ZI2  = zi * zi;

						// (j, k) plane: square
						double zjNext = zjsq - zksq + tj;
						zk = 2.0*zj*zk + tk;
						zj = zjNext;
						zjsq = zj * zj;
						zksq = zk * zk;

						if (zrsq + ZI2 + zjsq + zksq > 4) return loopCount;
		}
		return loopCount;
		}
}

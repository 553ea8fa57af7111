package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

/** base Mandlebrot and Julia iteration
 * Z(n+1) = Z(n)^2 + C*Z(0) + T
 * 
 * Variant of Loop22 that feeds the orbit back into the constant through C.
 */
public class Loop22T extends FTLooper
{
	@Override
	public int loop(FastQuaternion q1, FastQuaternion q2, FastQuaternion q3, int maxloops)
		{ 
		FastQuaternion q = q2.times(q1).plus(q3);
		
		int loopCount;
		double zr = q1.r;							// Orbit z(0) real
		double zi = q1.i;							
		double tr = q.r;							// Constant t = C*z(0) + T, real
		double ti = q.i;
		double zrsq = zr * zr;
		double ZI2 = zi * zi;
		
		for( loopCount = 1; loopCount < maxloops; loopCount++ ) {
			double zrNext = zrsq - ZI2 + tr;
			zi = 2.0*zr*zi + ti;
			zr = zrNext;
			zrsq = zr * zr;
			ZI2 = zi * zi;
	       			
				// Main Escape Test
			if( zrsq + ZI2 > 4 ) return loopCount;
			
				// Feedback into the constant through C
			double trNext = q2.r*(tr+zr) + q2.i*(ti+zi);
			ti = q2.i*(tr+zr) + q2.r*(ti+zi);
			tr = trNext;
			}
		return loopCount;
	}
}

package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

/** Hypercomplex loop
 * Z(n+1) = Z(n)^2 + C*Z(0) + T
 *
 * Same orbit as HcxPower2, with a different multiplication and squaring rule.
 */
public class HcxTet2 extends FTLooper
{
	@Override
	public int loop(FastQuaternion q1, FastQuaternion q2, FastQuaternion q3, int maxloops)
		{ 
			FastQuaternion q = new FastQuaternion(q1);
			// The orbit is the same as HcxPower2, but each part is computed by this class's own
			// rule, so the shapes differ.
			q.assign_from(unique_times_equal(q, q2).plus(q3));	// Pre-compute orbit constant

							FastQuaternion Zn		= new FastQuaternion(q1); // z(0) = q1
			
			// Main Orbit Loop:  Compute orbit z(n+1) and test for escape.
			int loopCount;
			for( loopCount = 1; loopCount < maxloops; loopCount++ ) {
				if (Zn.magnitude_sq() > 10.0) return loopCount;
				unique_sq_self(Zn).plus_equal(q);		// Apply quadratic map
			}
			return loopCount;
		}
	 // In-place hypercomplex multiply: left_arg = left_arg * q
	 private FastQuaternion unique_times_equal(FastQuaternion left_arg, FastQuaternion q)
		     {
				    // Each part is built from temporaries before any field is written, because
				    // left_arg is both input and output.
				    double Z0 = left_arg.r * q.r + left_arg.j * q.j  - left_arg.i * q.k + left_arg.k * q.j  ;
				    double Z1 = left_arg.r * q.i + left_arg.i * q.r  - left_arg.j * q.k  - left_arg.k * q.j  ;
				    double Z2 = left_arg.r * q.j + left_arg.j * q.r  - left_arg.i * q.i  + left_arg.k * q.k  ;
				    double Z3 = left_arg.r * q.k + left_arg.k * q.r  - left_arg.i * q.j  - left_arg.j * q.i  ;
				    
				    left_arg.r = Z0; left_arg.i = Z1; left_arg.j = Z2; left_arg.k = Z3;
					return left_arg;
		     }	  
		  
		  // In-place hypercomplex square
		  private FastQuaternion unique_sq_self( FastQuaternion q )
		     {
			    // The rule is not symmetric across parts: the r part leaves out i and k, and the j
			    // part takes i*i from it.
			    double Z0 = q.r * q.r - q.j * q.j  ;
			    double Z1 = 2*(q.r * q.i   - q.j * q.k)  ;
			    double Z2 = 2*(q.r * q.j)  - q.i * q.i   + q.k * q.k  ;
			    double Z3 = 2*(q.r * q.k  - q.i * q.j)  ;
			    
			    q.r = Z0; q.i = Z1; q.j = Z2; q.k = Z3;
				
				return q;
		     }
}

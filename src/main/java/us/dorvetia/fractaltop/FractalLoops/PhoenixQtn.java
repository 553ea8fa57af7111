package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class PhoenixQtn extends FTLooper
{
	private static boolean libLoadedP_ = false,
			setIgnoreCompiledCodeP_ = false;
	static
	{
		libLoadedP_ = loadCppObject("phoenixqtn");
	}

	public boolean libLoadedP()
	{
	    return libLoadedP_;
	}
	
	public boolean useCompiledCodeP()
	{
	    return (libLoadedP_ && ! setIgnoreCompiledCodeP_);
	}

	public String getCompiledCodeStatus()
	{
		if (! libLoadedP_)
			return "Compiled code unavailable";
		
		return setIgnoreCompiledCodeP_ ? "Compiled code is off" : "Compiled code is on";
	}

	public String toggleUseCompiledCode()
	{
		setIgnoreCompiledCodeP_ = ! setIgnoreCompiledCodeP_;
	    return getCompiledCodeStatus();
	}
	
	public boolean bigLoop_p()
	{
		return true;
	}

	public FastQuaternion q1Init()
	{
		return new FastQuaternion(0, 0, 0, 0);
	}

	public FastQuaternion q2Init()
	{
		return new FastQuaternion(0, 0, 0, 0);
	}

	public double rangeInit()
	{
		return 2.7;
	}

	public String docString()
	{
		return "Phoenix fractal in Hamilton Quaternion space";
	}

	public String formulaString()
	{
		return "Q(n+1) = Q(n)^2 + T + P*Q(n-1)";
	}

	public String q1String()
	{
		return "Q(0): (r, i, j, k)";
	}

	public String q2String()
	{
		return "   P: (r, i, j, k)";
	}

	public String q3String()
	{
		return "   T: (r, i, j, k)";
	}

	public String getLoopName()
	{
		return "PhoenixQtn";
	}

	public int loop(FastQuaternion z, FastQuaternion p, FastQuaternion t, int depth)
	{
		double zr = z.r, zi = z.i, zj = z.j, zk = z.k, pr = p.r, pi = p.i, pj = p.j, pk = p.k,
		tr = t.r, ti = t.i, tj = t.j, tk = t.k, rr = zr * zr, ii = zi * zi, jj = zj * zj,
		kk = zk * zk, pq1r = 0.0, pq1i = 0.0, pq1j = 0.0, pq1k = 0.0, pos2 = 0.0, oldr, oldi,
		oldj, oldk, pqr, pqi, pqj, pqk, zpnr, zpni, zpnj, zpnk;
		double bound = getPhoenixBoundSquared(pr, pi, pj, pk, tr, ti, tj, tk);
		int count = depth;
		// The loop runs depth + 1 times, so a point that never escapes returns depth, and an
		// escape on the first test returns 0.
		for (int i = 0; i <= depth; i++)
		{
			count = i;
			// Escape needs the squared magnitude to exceed both the bound and the previous step's
			// squared magnitude, so an orbit still shrinking past the bound keeps iterating. On
			// the first pass pos2 is 0, so only the bound matters.
			if (rr + ii + jj + kk > bound && rr + ii + jj + kk > pos2)
				break;
			// The previous z must be saved before it is overwritten, because it becomes Q(n-1) for
			// the next step.
			oldr = zr;
			oldi = zi;
			oldj = zj;
			oldk = zk;
			// P*Q(n-1) uses the Hamilton product with P on the left; quaternions do not commute,
			// so swapping operands flips the sign of the cross terms in i, j and k.
			pqr = pr * pq1r - pi * pq1i - pj * pq1j - pk * pq1k;
			pqi = pr * pq1i + pi * pq1r + pj * pq1k - pk * pq1j;
			pqj = pr * pq1j - pi * pq1k + pj * pq1r + pk * pq1i;
			pqk = pr * pq1k + pi * pq1j - pj * pq1i + pk * pq1r;
			// Squaring a quaternion gives real part r^2 - i^2 - j^2 - k^2 and vector parts 2*r*i,
			// 2*r*j, 2*r*k; rr, ii, jj, kk are reused from the magnitude test.
			zpnr = rr - ii - jj - kk + tr + pqr;
			zpni = 2.0 * zr * zi + ti + pqi;
			zpnj = 2.0 * zr * zj + tj + pqj;
			zpnk = 2.0 * zr * zk + tk + pqk;
			zr = zpnr;
			zi = zpni;
			zj = zpnj;
			zk = zpnk;
			pq1r = oldr;
			pq1i = oldi;
			pq1j = oldj;
			pq1k = oldk;
			// This is the squared magnitude of the point just tested, kept so the next pass can
			// tell whether the orbit is still growing.
			pos2 = rr + ii + jj + kk;
			rr = zr * zr;
			ii = zi * zi;
			jj = zj * zj;
			kk = zk * zk;
		}

		return count;
	}
	
	// Compute the bound for a Phoenix fractal with the specified
	//   Quaternion parameters P & T.
	// Specifically, if Q_n = P*Q_(n-1) + Q_(n-2) is a set of
	//   Quaternions satisfying |Q_1| = |t|, then the sequence
	//   is bounded if |Q_n| <= Ph(p, t) for all integers n >= 1,
	//   where Ph(p, t) = [ (1+|p|)^2 + 2|t| +
	//                          (1+|p|)*sqrt( (1+|p|)^2 + 4|t| ) ] / 2
	private double getPhoenixBoundSquared(double pr, double pi, double pj, double pk, double tr, double ti,
										  double tj, double tk)
	{
		// pAbs already holds 1 + |P|, not |P|. For P = 0 and T = 0 this gives pAbs = 1 and a
		// result of (1 + 0 + 1*1)/2 = 1.
		double pAbs = 1.0 + Math.sqrt(pr*pr + pi*pi + pj*pj + pk*pk);
		double tAbs = Math.sqrt(tr*tr + ti*ti + tj*tj + tk*tk);
		double pAbsSq = pAbs*pAbs;
		// Ph is the square of the escape radius R = ((1+|P|) + sqrt((1+|P|)^2 + 4|T|))/2, so it
		// is compared with squared magnitudes.
		return (pAbsSq + 2.0*tAbs + pAbs*Math.sqrt(pAbsSq + 4.0*tAbs))/2.0;
	}
	
	public int bigLoop(BigQuaternion z, BigQuaternion p, BigQuaternion t, int depth)
	{
		// If the native call throws, compiled code is switched off for this class from then on,
		// and this call falls back to the exact Fraction loop below.
		if (useCompiledCodeP()){
			try {
				// The native routine takes T before P, the reverse of this method's parameter
				// order, and takes the denominator of z.r as its precision argument.
				return compiledPhoenixQtn(z.r.toString(), z.i.toString(), z.j.toString(),
											z.k.toString(),
											t.r.toString(), t.i.toString(), t.j.toString(),
											t.k.toString(),
											p.r.toString(), p.i.toString(), p.j.toString(),
											p.k.toString(),
											depth, z.r.getDenominator());
			} catch (Throwable e){
				System.out.print("Got a compiled loop error: " + e.getMessage()
									+ ", error type = " + e.getClass().getName());
				libLoadedP_ = false;
			}
		}

		// Every input is copied into a fresh Fraction, because the _A, plus_equal and setValue
		// calls below mutate their targets and must not reach the caller's quaternions.
		Fraction zr = new Fraction(z.r), zi = new Fraction(z.i), zj = new Fraction(z.j),
				 zk = new Fraction(z.k), pr = new Fraction(p.r), pi = new Fraction(p.i),
				 pj = new Fraction(p.j), pk = new Fraction(p.k), tr = new Fraction(t.r),
				 ti = new Fraction(t.i), tj = new Fraction(t.j), tk = new Fraction(t.k);
		Fraction rr = zr.multiply(zr), ii = zi.multiply(zi), jj = zj.multiply(zj), kk = zk.multiply(zk);
		// Q(n-1) starts at zero, so the first step is plain Q^2 + T.
		Fraction pq1r = new Fraction(0.0), pq1i = new Fraction(0.0), pq1j = new Fraction(0.0),
				 pq1k = new Fraction(0.0), pos2 = new Fraction(0.0);
		Fraction oldr = new Fraction(0.0), oldi = new Fraction(0.0), oldj = new Fraction(0.0),
				 oldk = new Fraction(0.0), pqr = new Fraction(0.0), pqi = new Fraction(0.0),
				 pqj = new Fraction(0.0), pqk = new Fraction(0.0),
				 zpnr = new Fraction(0.0), zpni = new Fraction(0.0),
				 zpnj = new Fraction(0.0), zpnk = new Fraction(0.0), mag = new Fraction(0.0),
				 temp = new Fraction(0.0);
		Fraction bound = getPhoenixBoundSquared(p, t);
		int count = depth;
		for (int i = 0; i <= depth; i++)
		{
			count = i;
			// Squared magnitude of the current point
			rr.add_A(ii, mag);
			mag.plus_equal(jj).plus_equal(kk);
			if (mag.compareTo(bound) > 0 && mag.compareTo(pos2) > 0)
				break;
			oldr.setValue(zr);
			oldi.setValue(zi);
			oldj.setValue(zj);
			oldk.setValue(zk);
			// pqr = pr * pq1r - pi * pq1i - pj * pq1j - pk * pq1k;
			pr.multiply_A(pq1r, pqr);
			pi.multiply_A(pq1i, temp);
			pqr.minus_equal(temp);
			pj.multiply_A(pq1j, temp);
			pqr.minus_equal(temp);
			pk.multiply_A(pq1k, temp);
			pqr.minus_equal(temp);
			// pqi = pr * pq1i + pi * pq1r + pj * pq1k - pk * pq1j;
			pr.multiply_A(pq1i, pqi);
			pi.multiply_A(pq1r, temp);
			pqi.plus_equal(temp);
			pj.multiply_A(pq1k, temp);
			pqi.plus_equal(temp);
			pk.multiply_A(pq1j, temp);
			pqi.minus_equal(temp);
			// pqj = pr * pq1j - pi * pq1k + pj * pq1r + pk * pq1i;
			pr.multiply_A(pq1j, pqj);
			pi.multiply_A(pq1k, temp);
			pqj.minus_equal(temp);
			pj.multiply_A(pq1r, temp);
			pqj.plus_equal(temp);
			pk.multiply_A(pq1i, temp);
			pqj.plus_equal(temp);
			// pqk = pr * pq1k + pi * pq1j - pj * pq1i + pk * pq1r;
			pr.multiply_A(pq1k, pqk);
			pi.multiply_A(pq1j, temp);
			pqk.plus_equal(temp);
			pj.multiply_A(pq1i, temp);
			pqk.minus_equal(temp);
			pk.multiply_A(pq1r, temp);
			pqk.plus_equal(temp);
			
			// zpnr = rr - ii - jj - kk + tr + pqr;
			rr.subtract_A(ii, zpnr);
			zpnr.minus_equal(jj).minus_equal(kk).plus_equal(tr).plus_equal(pqr);
			
			// zpni = 2.0 * zr * zi + ti + pqi;
			zr.multiply_A(zi, zpni);
			// The product is doubled in place and then has T and P*Q(n-1) added, matching the
			// double-precision loop.
			zpni.doubled_A(zpni).plus_equal(ti).plus_equal(pqi);
			
			// zpnj = 2.0 * zr * zj + tj + pqj;
			zr.multiply_A(zj, zpnj);
			zpnj.doubled_A(zpnj).plus_equal(tj).plus_equal(pqj);
			
			// zpnk = 2.0 * zr * zk + tk + pqk;
			zr.multiply_A(zk, zpnk);
			zpnk.doubled_A(zpnk).plus_equal(tk).plus_equal(pqk);
			
			// The new z is committed only after all four components are built, since each one
			// reads the old zr.
			zr.setValue(zpnr);
			zi.setValue(zpni);
			zj.setValue(zpnj);
			zk.setValue(zpnk);
			
			pq1r.setValue(oldr);
			pq1i.setValue(oldi);
			pq1j.setValue(oldj);
			pq1k.setValue(oldk);
			
			pos2.setValue(mag); // So we're ready for the next iteration
			zr.multiply_A(zr, rr);
			zi.multiply_A(zi, ii);
			zj.multiply_A(zj, jj);
			zk.multiply_A(zk, kk);
		}
		return count;
	}
	
	// See getPhoenixBoundSquared for notes on the bound for
    // this Quaternion Phoenix set.
	private Fraction getPhoenixBoundSquared(BigQuaternion p, BigQuaternion t)
	{
		// Constants are built as exact Fractions so the bound keeps the same arithmetic as the
		// loop it is compared against.
		Fraction one = new Fraction("1", 0), two = new Fraction("2", 0), four = new Fraction("4", 0);
		// The trailing plus_equal(one) makes pAbs equal to 1 + |P|, as in the double-precision
		// version.
		Fraction pAbs = p.r.multiply(p.r).plus_equal(p.i.multiply(p.i)).plus_equal(p.j.multiply(p.j))
						   .plus_equal(p.k.multiply(p.k)).sqrt().plus_equal(one);
		Fraction tAbs = t.r.multiply(t.r).plus_equal(t.i.multiply(t.i)).plus_equal(t.j.multiply(t.j))
						   .plus_equal(t.k.multiply(t.k)).sqrt();
		Fraction pAbsSq = pAbs.multiply(pAbs);
		return pAbsSq.plus(tAbs.times(two)).plus_equal(pAbs.times(pAbsSq.plus(tAbs.times(four)).sqrt()))
					 .divide(two);
	}
	
	// Compiled Loops
    private native int compiledPhoenixQtn(String zr, String zi, String zj, String zk, String tr,
										String ti, String tj, String tk, String pr, String pi,
										String pj, String pk, int depth, int denom);


	@Override
	public boolean traceOrbit_p()
	{
		return true;
	}
	
	@Override
	public void traceOrbit(BigQuaternion z, BigQuaternion p, BigQuaternion t, int depth, OrbitReporter rptr)
	{
		int i = 0;
		
		try {
			Fraction zr = new Fraction(z.r), zi = new Fraction(z.i), zj = new Fraction(z.j),
			         zk = new Fraction(z.k), pr = new Fraction(p.r), pi = new Fraction(p.i),
		            pj = new Fraction(p.j), pk = new Fraction(p.k), tr = new Fraction(t.r),
					ti = new Fraction(t.i), tj = new Fraction(t.j), tk = new Fraction(t.k);

			Fraction rr = zr.multiply(zr), ii = zi.multiply(zi), jj = zj.multiply(zj),
			         kk = zk.multiply(zk);

			Fraction pq1r = new Fraction(0.0), pq1i = new Fraction(0.0), pq1j = new Fraction(0.0),
					 pq1k = new Fraction(0.0), pos2 = new Fraction(0.0);

			Fraction oldr = new Fraction(0.0), oldi = new Fraction(0.0), oldj = new Fraction(0.0),
			         oldk = new Fraction(0.0), pqr = new Fraction(0.0), pqi = new Fraction(0.0),
			         pqj = new Fraction(0.0), pqk = new Fraction(0.0),
			         zpnr = new Fraction(0.0), zpni = new Fraction(0.0),
			         zpnj = new Fraction(0.0), zpnk = new Fraction(0.0), mag = new Fraction(0.0),
			         temp = new Fraction(0.0);

			Fraction bound = getPhoenixBoundSquared(p, t);
			
			// point is a separate copy that is reported before each test, so step i reports Q(i),
			// with the starting value reported at i = 0.
			BigQuaternion point = new BigQuaternion(z);

			rptr.metaData("LoopName", "PhoenixQtn");
			rptr.metaData("depth", String.valueOf(depth));
			rptr.metaData("point", z.toString());
			rptr.metaData("P", p.toString());
			rptr.metaData("trans", t.toString());

			for (i = 0; i <= depth; i++)
			{
					/* report on point one by one */
				rptr.data(i, point);
				
					/* check if we are still bounded */
				rr.add_A(ii, mag);
				mag.plus_equal(jj).plus_equal(kk);
	
				if (mag.compareTo(bound) > 0 && mag.compareTo(pos2) > 0)
				{
					rptr.metaData("Exit", "at " + i + " iterations with a limit of " + depth + ".");
					break;
				}
				
					/* safety function: give the user a chance to abort the computation */
				if (ABORT_TRACE)
				{
					rptr.metaData("Abort", ".");
				    break;
				}
	
				oldr.setValue(zr);
				oldi.setValue(zi);
				oldj.setValue(zj);
				oldk.setValue(zk);
	
				// pqr = pr * pq1r - pi * pq1i - pj * pq1j - pk * pq1k;
				pr.multiply_A(pq1r, pqr);
				pi.multiply_A(pq1i, temp);
				pqr.minus_equal(temp);
				pj.multiply_A(pq1j, temp);
				pqr.minus_equal(temp);
				pk.multiply_A(pq1k, temp);
				pqr.minus_equal(temp);
	
				// pqi = pr * pq1i + pi * pq1r + pj * pq1k - pk * pq1j;
				pr.multiply_A(pq1i, pqi);
				pi.multiply_A(pq1r, temp);
				pqi.plus_equal(temp);
				pj.multiply_A(pq1k, temp);
				pqi.plus_equal(temp);
				pk.multiply_A(pq1j, temp);
				pqi.minus_equal(temp);
	
				// pqj = pr * pq1j - pi * pq1k + pj * pq1r + pk * pq1i;
				pr.multiply_A(pq1j, pqj);
				pi.multiply_A(pq1k, temp);
				pqj.minus_equal(temp);
				pj.multiply_A(pq1r, temp);
				pqj.plus_equal(temp);
				pk.multiply_A(pq1i, temp);
				pqj.plus_equal(temp);
	
				// pqk = pr * pq1k + pi * pq1j - pj * pq1i + pk * pq1r;
				pr.multiply_A(pq1k, pqk);
				pi.multiply_A(pq1j, temp);
				pqk.plus_equal(temp);
				pj.multiply_A(pq1i, temp);
				pqk.minus_equal(temp);
				pk.multiply_A(pq1r, temp);
				pqk.plus_equal(temp);
	
				// zpnr = rr - ii - jj - kk + tr + pqr;
				rr.subtract_A(ii, zpnr);
				zpnr.minus_equal(jj).minus_equal(kk).plus_equal(tr).plus_equal(pqr);
	
				// zpni = 2.0 * zr * zi + ti + pqi;
				zr.multiply_A(zi, zpni);
				zpni.doubled_A(zpni).plus_equal(ti).plus_equal(pqi);
	
				// zpnj = 2.0 * zr * zj + tj + pqj;
				zr.multiply_A(zj, zpnj);
				zpnj.doubled_A(zpnj).plus_equal(tj).plus_equal(pqj);
	
				// zpnk = 2.0 * zr * zk + tk + pqk;
				zr.multiply_A(zk, zpnk);
				zpnk.doubled_A(zpnk).plus_equal(tk).plus_equal(pqk);
	
				zr.setValue(zpnr);
				zi.setValue(zpni);
				zj.setValue(zpnj);
				zk.setValue(zpnk);
	
				pq1r.setValue(oldr);
				pq1i.setValue(oldi);
				pq1j.setValue(oldj);
				pq1k.setValue(oldk);
	
				pos2.setValue(mag); // So we're ready for the next iteration
				zr.multiply_A(zr, rr);
				zi.multiply_A(zi, ii);
				zj.multiply_A(zj, jj);
				zk.multiply_A(zk, kk);
				
				// New Fractions are handed to point because zr, zi, zj and zk are mutated on the
				// next pass.
				point.r = new Fraction(zr);
				point.i = new Fraction(zi);
				point.j = new Fraction(zj);
				point.k = new Fraction(zk);
			}
			
			// i goes past depth only when the loop runs to completion without a break.
			if (i > depth)
				rptr.metaData("Exit", "at " + depth + ", the iterations limit.");
		} catch (Throwable caught) {
			rptr.alert("ERROR: An ERROR occurred in the loop PhoenixQtn.traceOrbit:\n" + 
							FTCentral.getExceptionSynopsis(caught));
		} finally {
			// finish is always called, even after an error, and its count is capped at depth,
			// because i reaches depth + 1 when the loop completes.
			rptr.finish(Math.min(i, depth));
		}
	}
	// end class PhoenixQtn
}

/*
 * Iterates Z(n+1) = Z(n)^2 + C*Z(0) + T + P*Z(n-1) and counts steps until Z escapes, in three
 * forms: loop in doubles, bigLoop in Fraction arithmetic with an optional native library path, and
 * traceOrbit, which repeats the Fraction iteration while reporting each point to an OrbitReporter.
 * All three fold C*Z(0) + T into one constant before iterating. They stop once |Z(n)|^2 passes a
 * bound from getPhoenixBoundSquared and is also larger than it was one step earlier. Two static
 * flags shared by every instance decide whether bigLoop tries the native path.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class Phoenix extends FTLooper {

	// Compiled code support
	//	 The static initialization block tries to load the compiled code from a lib.
	private static boolean libLoadedP_ = false;
	/**
	 * Static, so toggleUseCompiledCode switches compiled code off or on for every Phoenix instance
	 * at once.
	 */
	private static boolean setIgnoreCompiledCodeP_=false;
	static {
		// The load result is set here and only ever cleared afterwards, by bigLoop after a failed
		// native call.
		libLoadedP_ = loadCppObject("phoenix");
	}

	public boolean libLoadedP() {
		return libLoadedP_;
	}
	/**
	 * True only when the library loaded and the user has not toggled compiled code off.
	 */
	public boolean useCompiledCodeP() { return libLoadedP_ && !setIgnoreCompiledCodeP_; }

	public String getCompiledCodeStatus() {
		if (! libLoadedP_) {
			return "Compiled code unavailable";
		} else {
			if (setIgnoreCompiledCodeP_) {
				return "Compiled code is off";
			} else {
				return "Compiled code is on";
			}
		}
	}

	public String toggleUseCompiledCode() {
		setIgnoreCompiledCodeP_ = !setIgnoreCompiledCodeP_;
		return getCompiledCodeStatus();
	}

	// This native method's signature must match what Java expects underneath.
	private native int compiledPhoenix(String zr, String zi,
			                           String baseR, String baseI,
			                           String pr, String pi,
			                           int maxIterations, int denominator);


	public boolean bigLoop_p() { return true; }
	public boolean complexPlaneFractalP() { return true; }
	public String formulaString() { return "Z(n+1) = Z(n)^2 + C*Z(0) + T + P*Z(n-1)"; }
	public FastQuaternion q1Init() { return new FastQuaternion(0., 0., 0., 0.); }
	public FastQuaternion q2Init() { return new FastQuaternion(0.0, 0.0, 0.2, 0.5); }
	public FastQuaternion q3Init() { return new FastQuaternion(0.5, 0.0, 0., 0.); }
	public double rangeInit() { return 3.0; }

	public String docString() { return "With C = 0 this is the Phoenix fractal in the complex plane.  "
                                   	+ "Since version 5.0.7"; }

	public String q1String() { return "(Z(0)r, Z(0)i, -, -)"; }
	public String q2String() { return "Cr, Ci, Tr, Ti"; }
	public String q3String() { return "(Pr, Pi, -, -)"; }
	public String getLoopName() { return "Phoenix"; }
	public boolean traceOrbit_p() { return true; }

	public int loop(FastQuaternion z, FastQuaternion q2, FastQuaternion q3, int maxIter) {
		// The loop exits once |Z(n)|^2 exceeds twice the bound and is still growing.
		double zr = z.r;
		double zi = z.i;

		double z0r = z.r;
		double z0i = z.i;
		double cr = q2.r;
		double ci = q2.i;
		double tr = q2.j;
		double ti = q2.k;
		double pr = q3.r;
		double pi = q3.i;

		double baseR = (cr * z0r - ci * z0i) + tr;
		double baseI = (cr * z0i + ci * z0r) + ti;
		// Doubles the helper's squared bound; with P = 0 and C*Z(0) + T = 0 the helper returns 1,
		// so this loop escapes once |Z|^2 exceeds 2.
		double bound = 2 * getPhoenixBoundSquared(pr, pi, baseR, baseI);

		double zrSq = zr * zr;
		double ziSq = zi * zi;
		// These 3 are meaningful only when n > 0:
		double prevZr = 0;
		double prevZi = 0;
		// Since prevMag starts at 0 and the bound is at least 1, at n = 0 only the bound test can
		// keep Z(0) from escaping.
		double prevMag = 0;
		double mag;

		// Returns the first n whose |Z(n)|^2 passes both tests; n = 0 tests the starting point
		// itself.
		for (int n = 0; n <= maxIter; n++) {
			mag = zrSq + ziSq;
			if (((mag) > bound) && (mag > prevMag))
				return n;

			// Z(n) is saved before zr and zi are overwritten so it can serve as Z(n-1) on the next
			// step.
			double tmpZr = zr;
			double tmpZi = zi;

			// Complex product P*Z(n-1); it is zero on the first step because prevZr and prevZi
			// start at 0, so Z(1) = Z(0)^2 + C*Z(0) + T.
			double pzr = pr * prevZr - pi * prevZi;
			double pzi = pr * prevZi + pi * prevZr;

			// The new real part is held in newZr because the next line still needs the old zr to
			// build the imaginary part.
			double newZr = (zrSq - ziSq) + baseR + pzr;
			zi = (2 * zr * zi) + baseI + pzi;
			zr = newZr;

			prevZr = tmpZr;
			prevZi = tmpZi;
			prevMag = mag;

			zrSq = zr * zr;
			ziSq = zi * zi;
		}

		// return maxIter even if not yet diverged:
		return maxIter;
	}

	// Squared escape bound from |P| and |C*Z(0) + T|
	private double getPhoenixBoundSquared(double cr, double ci, double tr, double ti) {
		// Returns r^2, where r = (m + sqrt(m^2 + 4t)) / 2 is the positive root of r^2 = m*r + t,
		// with m = 1 + |P| and t = |C*Z(0) + T|. The parameters cr, ci carry P and tr, ti carry
		// the base. Defaults P = (0.5, 0), base = T = (0.2, 0.5) give m = 1.5, t ≈ 0.539, r ≈ 1.80
		// and a result of about 3.24.
		double mag = 1 + Math.hypot(cr, ci);
		double tmag = Math.hypot(tr, ti);
		return (mag * mag + 2 * tmag + mag * Math.sqrt(mag * mag + 4 * tmag)) / 2;
	}

	private Fraction getPhoenixBoundSquared(Fraction cr, Fraction ci, Fraction tr, Fraction ti) {
		Fraction ONE_L = new Fraction(1.0);
		Fraction TWO_L = new Fraction(2.0);
		Fraction FOUR_L = new Fraction(4.0);
		// Same formula in Fraction arithmetic, with the magnitudes built as square roots of sums
		// of squares in place of hypot.
		Fraction mag = cr.times(cr).plus_equal(ci.times(ci)).sqrt().plus_equal(ONE_L);
		Fraction tmag = tr.times(tr).plus_equal(ti.times(ti)).sqrt();
		Fraction magSq = mag.times(mag);
		return (magSq.plus(tmag.times(TWO_L))).plus_equal(mag.times(magSq.plus(tmag.times(FOUR_L)).sqrt())).divide(TWO_L);
	}

	public int bigLoop(BigQuaternion z, BigQuaternion q2, BigQuaternion q3, int maxIterations) {
		Fraction zr = new Fraction(z.r);
		Fraction zi = new Fraction(z.i);

		Fraction z0r = new Fraction(z.r);
		Fraction z0i = new Fraction(z.i);
		Fraction cr = new Fraction((q2).r);
		Fraction ci = new Fraction((q2).i);
		Fraction tr = new Fraction((q2).j);
		Fraction ti = new Fraction((q2).k);
		Fraction pr = new Fraction((q3).r);
		Fraction pi = new Fraction((q3).i);

		// C*Z(0) + T, constant for the whole orbit:
		Fraction baseR = cr.times(z0r).minus_equal(ci.times(z0i)).plus_equal(tr);
		Fraction baseI = cr.times(z0i).plus_equal(ci.times(z0r)).plus_equal(ti);

		// The native routine receives the start point, the base and P as Fraction.toString
		// strings, plus the denominator of z.r.
		if (useCompiledCodeP()) {
			try {
				return compiledPhoenix(zr.toString(), zi.toString(), baseR.toString(), baseI.toString(), pr.toString(), pi.toString(), maxIterations, (z).r.getDenominator());
			} catch (Throwable e) {
				System.out.print("Got a compiled loop error: " + e.getMessage() + ", error type = " + e.getClass().getName());
				libLoadedP_ = false;
			}
		}

		// Native Java iteration:
		Fraction newZr = new Fraction(zr);	// real part of Z(n+1)
		Fraction zrSq = zr.multiply(zr);
		Fraction ziSq = zi.multiply(zi);
		Fraction ascalar = new Fraction(0.0);	// |Z(n)|^2
		Fraction bscalar = new Fraction(0.0);	// real part of Z(n) before the step
		Fraction cscalar = new Fraction(0.0);	// imaginary part of Z(n) before the step
		Fraction prevZr = new Fraction(0.0);	// z(n-1)
		Fraction prevZi = new Fraction(0.0);	// z(n-1)
		Fraction prevMag = new Fraction(0.0);	// mag(z(n-1))
		Fraction tempFrac2 = new Fraction(0.0);	// for pre-calculated subexpressions
		Fraction tempFrac = new Fraction(0.0);	// for pre-calculated subexpressions

		// This squared bound is compared as is, without the doubling used in loop.
		Fraction phoenixBoundSquared = getPhoenixBoundSquared(pr, pi, baseR, baseI);

		for(int n = 0; n <= maxIterations; n++) {
			ascalar.setValue(zrSq);		//ascalar = zrSq + ziSq
			ascalar.plus_equal(ziSq);
			// Same two-part exit test as loop: past the bound and larger than |Z(n-1)|^2.
			if (ascalar.compareTo(phoenixBoundSquared) > 0 && ascalar.compareTo(prevMag) > 0) // Z(n) > Z(n-1)
				return n;
			// Keeps Z(n) before the update so it can become Z(n-1) afterwards.
			bscalar.setValue(zr);
			cscalar.setValue(zi);

			pr.multiply_A(prevZr, tempFrac2); pi.multiply_A(prevZi, tempFrac); tempFrac2.minus_equal(tempFrac);
			// newZr = zrSq - ziSq + baseR + (pr * prevZr) - (pi * prevZi)
			zrSq.subtract_A(ziSq, newZr).plus_equal(baseR).plus_equal(tempFrac2);

			// zi = 2 * zi * zr + baseI + (pr * prevZi) + (pi * prevZr)
			pr.multiply_A(prevZi, tempFrac2); pi.multiply_A(prevZr, tempFrac); tempFrac2.plus_equal(tempFrac);
			// zi is overwritten here while zr still holds Z(n); zr takes newZr only on the next
			// line.
			zi.multiply_A(zr, tempFrac).doubled_A(zi).plus_equal(baseI).plus_equal(tempFrac2);

			zr.setValue(newZr);

			prevZr.setValue(bscalar);
			prevZi.setValue(cscalar);

			// The magnitude just tested becomes the reference for the next step's growth test.
			prevMag.setValue(ascalar);	// already calculated

			// Refreshes the squares that the next pass adds into ascalar.
			zr.multiply_A(zr, zrSq);	// zr * zr;
			zi.multiply_A(zi, ziSq);	// zi * zi;
		}

		return maxIterations;
	}

	public void traceOrbit(BigQuaternion z, BigQuaternion q2, BigQuaternion q3, int maxIterations, OrbitReporter or) {
		// Declared outside the try so the finally block can report how far the trace got.
		int n = 0;
		try {
			Fraction zr = new Fraction(z.r);
			Fraction zi = new Fraction(z.i);

			Fraction z0r = new Fraction(z.r);
			Fraction z0i = new Fraction(z.i);
			Fraction cr = new Fraction((q2).r);
			Fraction ci = new Fraction((q2).i);
			Fraction tr = new Fraction((q2).j);
			Fraction ti = new Fraction((q2).k);
			Fraction pr = new Fraction((q3).r);
			Fraction pi = new Fraction((q3).i);

			// C*Z(0) + T, constant for the whole orbit:
			Fraction baseR = cr.times(z0r).minus_equal(ci.times(z0i)).plus_equal(tr);
			Fraction baseI = cr.times(z0i).plus_equal(ci.times(z0r)).plus_equal(ti);

			Fraction newZr = new Fraction(zr);	// real part of Z(n+1)
			Fraction zrSq = zr.multiply(zr);
			Fraction ziSq = zi.multiply(zi);
			Fraction ascalar = new Fraction(0.0);	// |Z(n)|^2
			Fraction bscalar = new Fraction(0.0);	// real part of Z(n) before the step
			Fraction cscalar = new Fraction(0.0);	// imaginary part of Z(n) before the step
			Fraction prevZr = new Fraction(0.0);	// z(n-1)
			Fraction prevZi = new Fraction(0.0);	// z(n-1)
			Fraction prevMag = new Fraction(0.0);	// mag(z(n-1))
			Fraction tempFrac2 = new Fraction(0.0);	// for pre-calculated subexpressions
			Fraction tempFrac = new Fraction(0.0);	// for pre-calculated subexpressions

			Fraction phoenixBoundSquared = getPhoenixBoundSquared(pr, pi, baseR, baseI);

			or.metaData("LoopName", "Phoenix");
			or.metaData("depth", String.valueOf(maxIterations));
			or.metaData("point", "(" + z0r.toString() + ", " + z0i.toString());
			or.metaData("C", "(" + cr.toString() + ", " + ci.toString());
			or.metaData("T", "(" + tr.toString() + ", " + ti.toString());
			or.metaData("P", "(" + pr.toString() + ", " + pi.toString());
			// The first reported point is Z(0), with j and k zeroed.
			BigQuaternion orbitDot = new BigQuaternion(z);
			orbitDot.j = new Fraction(0.0);
			orbitDot.k = new Fraction(0.0);
			for(n = 0; n <= maxIterations; n++) {
				// Each point is reported before the exit test, so the escaping point is included
				// in the trace.
				or.data(n, orbitDot);
				ascalar.setValue(zrSq);		//ascalar = zrSq + ziSq
				ascalar.plus_equal(ziSq);
				if (ascalar.compareTo(phoenixBoundSquared) > 0 && ascalar.compareTo(prevMag) > 0) {
					or.metaData("Exit", "at " + n + " iterations with a limit of " + maxIterations + ".");
					return;
				} else if (ABORT_TRACE) {
					or.metaData("Abort", ".");
					return;
				}

				bscalar.setValue(zr);
				cscalar.setValue(zi);

				pr.multiply_A(prevZr, tempFrac2); pi.multiply_A(prevZi, tempFrac); tempFrac2.minus_equal(tempFrac);
				// newZr = zrSq - ziSq + baseR + (pr * prevZr) - (pi * prevZi)
				zrSq.subtract_A(ziSq, newZr).plus_equal(baseR).plus_equal(tempFrac2);

				// zi = 2 * zi * zr + baseI + (pr * prevZi) + (pi * prevZr)
				pr.multiply_A(prevZi, tempFrac2); pi.multiply_A(prevZr, tempFrac); tempFrac2.plus_equal(tempFrac);
				zi.multiply_A(zr, tempFrac).doubled_A(zi).plus_equal(baseI).plus_equal(tempFrac2);

				zr.setValue(newZr);

				prevZr.setValue(bscalar);
				prevZi.setValue(cscalar);

				prevMag.setValue(ascalar);	// already calculated

				zr.multiply_A(zr, zrSq);	// zr * zr;
				zi.multiply_A(zi, ziSq);	// zi * zi;
				// orbitDot now holds Z(n+1), which is reported at the top of the next pass.
				orbitDot.r = new Fraction(zr);
				orbitDot.i = new Fraction(zi);
			}

			or.metaData("Exit", "at " + maxIterations + ", the iterations limit.");
		} catch (Throwable e) {
			or.alert("ERROR: An ERROR occurred in the loop Phoenix.traceOrbit:\n" + FTCentral.getExceptionSynopsis(e));
		} finally {
			// A full run leaves n at maxIterations + 1, so the min clamps it; on escape n is the
			// step that escaped.
			or.finish(Math.min(n, maxIterations));
		}
	}
}

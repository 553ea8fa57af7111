package us.dorvetia.fractaltop;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Detects attracting cycles in a train of exact orbit points and recovers their rational coordinates.
 *
 * <p>First each period is checked for an exact cycle: the last points of every phase class must agree
 * within the given tolerance at the stored precision, and their means are taken as the attractors.
 * Failing that, a period is accepted if every phase class has strictly shrinking successive differences
 * with a consistent ratio, and the limit of each class is extrapolated. Points closer than one
 * quantization step are merged, and extrapolated cycles that repeat with a shorter period are reduced.</p>
 *
 * <p>Both 2D (complex) and 4D (quaternion) inputs are handled.</p>
 */
public class AttractorFinder {

	/** Result of {@link #findAttractors}. */
	public static class AttractorResult {
		/** True if attractors were found. */
		public boolean answerFound = false;

		/** True if an exact cycle was read at the stored precision without merging, false otherwise. */
		public boolean exact = false;

		/** The number of attractors found; 0 if none was detected. */
		public int period = 0;

		/**
		 * The found attractors as exact points with {@code j=k=0} for 2D input, or null if none was found.
		 */
		public ArrayList<BigQuaternion> attractors = null;

		@Override
		public String toString() {
			if (!answerFound)
				return "<AttractorResult: no answer found>";
			StringBuilder sb = new StringBuilder();
			sb.append("*** AttractorResult ").append(exact ? "EXACT" : "BEST GUESS")
					.append("   Attractor count=").append(period)
					;
			int ii = 0;
			for (BigQuaternion aa : attractors)
				sb.append("\n  " + ii++ + ": ").append(aa.toString());
			return sb.toString();
		}
	}

	private static final BigInteger DEFAULT_ULP_TOLERANCE = BigInteger.valueOf(100);

	// Maximum number of points per phase class examined by the exact cycle check.
	private static final int EXACT_WINDOW = 6;

	// Minimum number of points per phase class needed by the convergence test.
	private static final int MIN_POINTS_PER_CLASS = 3;

	// Number of points per phase class used by the convergence test.
	private static final int POINTS_PER_CLASS_USED = 4;

	// Maximum squared deviation between successive contraction ratios.
	private static final Fraction LAMBDA_CONSISTENCY_SQ = new Fraction(0.25);

	// Cap on the squared magnitude of the extrapolation factor.
	private static final Fraction RATIO_CAP_SQ = new Fraction(2.81474976710656E14);

	// Tolerance for repeated points, relative to the squared diameter of the point set.
	private static final double REDUCTION_TOLERANCE_SQ = 1.0e-12;

	private final Boolean fourDimensional_;

	public AttractorFinder(boolean is4D) {
		this.fourDimensional_ = is4D;
	}

	public AttractorFinder() {
		this.fourDimensional_ = null;
	}

	/** Look for cycles of any period with the default tolerance. */
	public AttractorResult findAttractors(PointData[] points) {
		return findAttractors(points, Integer.MAX_VALUE, DEFAULT_ULP_TOLERANCE);
	}

	/** Look for cycles with period up to the specified value and the default tolerance. */
	public AttractorResult findAttractors(PointData[] points, int maxPeriod) {
		return findAttractors(points, maxPeriod, DEFAULT_ULP_TOLERANCE);
	}

	/**
	 * Look for cycles in a train of points with consecutive iteration numbers, with period up to
	 * {@code maxPeriod} and the given tolerance for the exact check.
	 */
	public AttractorResult findAttractors(PointData[] points, int maxPeriod, BigInteger tolerance) {
		AttractorResult result = new AttractorResult();
		if (points == null || points.length < 2)
			return result;
		PointData[] sorted = points.clone();
		// The array is sorted as a copy, so the caller's array keeps its order.
		Arrays.sort(sorted, Comparator.comparingInt(PointData::getIteration));
		// Iterations must be consecutive after sorting, so a gap or a duplicate iteration gives an
		// empty result rather than a guess.
		for (int i = 1; i < sorted.length; i++) {
			if (sorted[i].getIteration() != sorted[i - 1].getIteration() + 1)
				return result;
		}
		// A null flag means the dimension is detected from the data; a flag given to the
		// constructor overrides detection.
		boolean is4D = fourDimensional_ != null ? fourDimensional_ : isFourDimensional(sorted);
		if (is4D) {
			return find4D(sorted, maxPeriod, tolerance);
		}
		return find2D(sorted, maxPeriod, tolerance);
	}

	private static boolean isFourDimensional(PointData[] sorted) {
		int count = sorted.length;
		// Samples EXACT_WINDOW + 1 evenly spaced points, including the first and last. For
		// example, with 13 points it checks indices 0, 2, 4, ..., 12. The long cast keeps sample *
		// (count - 1) from overflowing int.
		for (int sample = 0; sample <= EXACT_WINDOW; sample++) {
			int i = (int) ((long) sample * (count - 1) / EXACT_WINDOW);
			BigQuaternion pt = sorted[i].getPoint();
			if (!pt.j.isZero() || !pt.k.isZero())
				return true;
		}
		return false;
	}

	private static AttractorResult find2D(PointData[] sorted, int maxPeriod, BigInteger tolerance) {
		AttractorResult result = new AttractorResult();
		int n = sorted.length;

		int maxExp = 0;
		for (PointData train0 : sorted) {
			BigQuaternion point = train0.getPoint();
			maxExp = Math.max(maxExp, Math.max(point.r.getDenominator(), point.i.getDenominator()));
		}
		// Working values get at least twice the largest denominator, so differences and means are
		// not limited by the input quantization. demote brings the results back to maxExp.
		int T = 2 * maxExp;

		Cx[] cx = new Cx[n];
		for (int i = 0; i < n; i++) {
			BigQuaternion point = sorted[i].getPoint();
			cx[i] = new Cx(promote(point.r, T), promote(point.i, T));
		}

		// Fast path: the cycle lives inside the stored quantization.
		Fraction q = new Fraction(tolerance, maxExp);
		// With c at most n / 2, every phase class has at least two points, so cycleAtPrecision
		// never reads below index 0.
		int maxCx = Math.min(maxPeriod, n / 2);
		for (int c = 1; c <= maxCx; c++) {
			ArrayList<Cx> attractors = cycleAtPrecision(cx, n, c, q);
			if (attractors != null) {
				ArrayList<Cx> reduced = collapseQuantization(attractors, maxExp);
				result.answerFound = true;
				result.period = reduced.size();
				// A cycle counts as exact only if merging left exactly c points.
				result.exact = reduced.size() == c;
				result.attractors = demote(reduced, maxExp);
				return result;
			}
		}

		// Otherwise extrapolate the limits of classes that converge geometrically.
		int window = Math.min(maxPeriod, n / 3);
		for (int c = 1; c <= window; c++) {
			if (convergesWithPeriod(cx, n, c)) {
				ArrayList<Cx> points = new ArrayList<>(c);
				// Phases run from c - 1 down to 0, so the list is in orbit order, oldest phase
				// first, matching cycleAtPrecision.
				for (int t = c - 1; t >= 0; t--)
					points.add(extrapolateClass(cx, n, c, t));
				// Shorter sub-cycles are removed before merging near-duplicates; the final period
				// is whatever remains.
				ArrayList<Cx> reduced = collapseQuantization(reduceIfMultiple(points), maxExp);
				result.answerFound = true;
				result.exact = false;
				result.period = reduced.size();
				result.attractors = demote(reduced, maxExp);
				return result;
			}
		}
		return result;
	}

	/**
	 * Test whether every phase class of period c has strictly shrinking successive differences
	 * (or differences that become exactly zero) with a consistent ratio.
	 */
	private static boolean convergesWithPeriod(Cx[] cx, int n, int c) {
		for (int t = 0; t < c; t++) {
			// m counts the points of phase t, capped at POINTS_PER_CLASS_USED. m < 3 gives no pair
			// of differences to compare.
			int m = Math.min(POINTS_PER_CLASS_USED, (n - 1 - t) / c + 1);
			if (m < MIN_POINTS_PER_CLASS)
				return false;
			Cx[] means = new Cx[m];
			for (int j = 0; j < m; j++)
				means[j] = cx[n - 1 - t - (m - 1 - j) * c];
			Cx[] diff = new Cx[m - 1];
			Fraction[] mag = new Fraction[m - 1];
			for (int j = 0; j < m - 1; j++) {
				diff[j] = means[j + 1].minus(means[j]);
				mag[j] = diff[j].magSq();
			}
			int firstZero = -1;
			for (int j = 0; j < m - 1; j++) {
				if (mag[j].isZero()) {
					firstZero = j;
					break;
				}
			}
			// Once a difference is zero, all later ones must be zero too. A class that stops and
			// then moves again is rejected; a class that has settled passes without the ratio
			// test.
			if (firstZero >= 0) {
				for (int j = firstZero; j < m - 1; j++)
					if (!mag[j].isZero())
						return false;
				continue;
			}
			// Squared step sizes must shrink strictly. Equal steps, as in a rotation, are
			// rejected.
			for (int j = 0; j < m - 2; j++)
				if (mag[j + 1].compareTo(mag[j]) >= 0)
					return false;
			// The ratio check needs four points, or three differences, so with m == 3 only
			// shrinking is tested.
			if (m >= MIN_POINTS_PER_CLASS + 1) {
				Cx ratioLate = diff[m - 2].dividedBy(diff[m - 3]);
				Cx ratioEarly = diff[m - 3].dividedBy(diff[m - 4]);
				if (ratioLate.minus(ratioEarly).magSq().compareTo(LAMBDA_CONSISTENCY_SQ) > 0)
					return false;
			}
		}
		return true;
	}

	/**
	 * Extrapolate the limit of a phase class from its last three points, assuming geometric convergence.
	 * Degenerate configurations fall back to the most recent point.
	 */
	private static Cx extrapolateClass(Cx[] cx, int n, int c, int t) {
		// Uses the newest three points of phase t, spaced c apart. The caller guarantees 2c steps
		// of history.
		Cx xk = cx[n - 1 - t];
		Cx xk1 = cx[n - 1 - t - c];
		Cx xk2 = cx[n - 1 - t - 2 * c];
		Cx step1 = xk.minus(xk1);
		Cx step2 = xk1.minus(xk2);
		if (step1.magSq().isZero())
			return xk;
		Cx dd = step1.minus(step2);
		if (dd.magSq().isZero())
			return xk;
		// This is a geometric limit estimate, with limit = xk - step1 * step1 / (step1 - step2).
		// For example, with the sequence 4, 2, 1: step1 = -1, step2 = -2, dd = 1, lambda = -1, and
		// the limit is 1 - (-1)(-1) = 0.
		Cx lambda = step1.dividedBy(dd);
		// A huge factor means the steps barely shrink, so the newest point is returned instead of
		// an unstable extrapolation.
		if ((lambda.magSq()).compareTo(RATIO_CAP_SQ) > 0)
			return xk;
		return xk.minus(lambda.times(step1));
	}

	/**
	 * If the points repeat (within tolerance) with a shorter period dividing their count, return only the
	 * first such sub-cycle; otherwise return the points unchanged.
	 */
	private static ArrayList<Cx> reduceIfMultiple(ArrayList<Cx> points) {
		int n = points.size();
		if (n <= 1)
			return points;
		// diam is the largest squared pairwise distance. If it is zero, every point coincides and
		// one point is returned.
		Fraction diam = new Fraction(0.0);
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				Fraction d = (points.get(i).minus(points.get(j))).magSq();
				if (d.compareTo(diam) > 0)
					diam = d;
			}
		}
		if (diam.isZero()) {
			ArrayList<Cx> one = new ArrayList<>(1);
			one.add(points.get(0));
			return one;
		}
		// The tolerance is relative, so the test does not depend on the scale of the cycle.
		Fraction eps = diam.timesScalar(REDUCTION_TOLERANCE_SQ);
		// Only proper divisors k of n are tried, smallest first. The first shift that maps the
		// list onto itself wins, and k == n is never tested.
		for (int k = 1; k < n; k++) {
			if (n % k != 0)
				continue;
			boolean ok = true;
			for (int i = 0; i < n && ok; i++)
				ok = (points.get(i).minus(points.get((i + k) % n))).magSq().compareTo(eps) <= 0;
			if (ok) {
				ArrayList<Cx> sub = new ArrayList<>(k);
				for (int i = 0; i < k; i++)
					sub.add(points.get(i));
				return sub;
			}
		}
		return points;
	}

	private static ArrayList<Cx> collapseQuantization(ArrayList<Cx> points, int maxExp) {
		// Points within one quantization step of each other are merged into their mean.
		int n = points.size();
		if (n <= 1)
			return points;
		// Squared distances are compared directly against eps.
		Fraction eps = new Fraction(BigInteger.ONE, 2 * maxExp);
		int[] group = new int[n];
		Arrays.fill(group, -1);
		int groups = 0;
		// Grouping is greedy. A point joins the group of the first earlier seed within eps, and
		// grouping is not transitive: two points can be near each other yet land in different
		// groups through different seeds.
		for (int i = 0; i < n; i++) {
			if (group[i] >= 0)
				continue;
			group[i] = groups;
			for (int j = i + 1; j < n; j++)
				if (group[j] < 0 && (points.get(i).minus(points.get(j))).magSq().compareTo(eps) <= 0)
					group[j] = groups;
			groups++;
		}
		// If nothing merged, the original list is returned unchanged.
		if (groups == n)
			return points;
		Fraction[] sx = new Fraction[groups];
		Fraction[] sy = new Fraction[groups];
		int[] cnt = new int[groups];
		for (int i = 0; i < n; i++) {
			int g = group[i];
			if (cnt[g] == 0) {
				sx[g] = new Fraction(points.get(i).re);
				sy[g] = new Fraction(points.get(i).im);
			} else {
				sx[g] = sx[g].add(points.get(i).re);
				sy[g] = sy[g].add(points.get(i).im);
			}
			cnt[g]++;
		}
		ArrayList<Cx> merged = new ArrayList<>(groups);
		for (int g = 0; g < groups; g++) {
			Fraction m = new Fraction(cnt[g]);
			merged.add(new Cx(sx[g].divide(m), sy[g].divide(m)));
		}
		return merged;
	}

	private static ArrayList<BigQuaternion> demote(ArrayList<Cx> attractors, int maxExp) {
		ArrayList<BigQuaternion> out = new ArrayList<>(attractors.size());
		for (Cx cyc : attractors) {
			Fraction r = new Fraction(cyc.re);
			Fraction i = new Fraction(cyc.im);
			// Results are rounded back to the input's largest denominator, so they match the
			// stored quantization of the orbit.
			r.setDenominatorValue(maxExp);
			i.setDenominatorValue(maxExp);
			out.add(new BigQuaternion(r, i, new Fraction(0.0), new Fraction(0.0)));
		}
		return out;
	}

	/**
	 * Exact period-c detection. Buckets points by phase and accepts only if every bucket's tail values agree
	 * within tol in each coordinate. Returns the bucket means in orbit order, or null if there is no cycle.
	 */
	private static ArrayList<Cx> cycleAtPrecision(Cx[] cx, int n, int c, Fraction tol) {
		ArrayList<Cx> attractors = new ArrayList<>(c);
		// Phases run from c - 1 down to 0, so the means come out oldest phase first, in orbit
		// order.
		for (int t = c - 1; t >= 0; t--) {
			// At most EXACT_WINDOW of the newest points per phase are examined, capped by how many
			// exist.
			int m = Math.min(EXACT_WINDOW, (n - 1 - t) / c + 1);
			if (m < 2)
				return null;
			Fraction minRe = null, maxRe = null, minIm = null, maxIm = null;
			Fraction sx = null;
			Fraction sy = null;
			for (int j = 0; j < m; j++) {
				Cx p = cx[n - 1 - t - j * c];
				if (j == 0) {
					minRe = p.re;
					maxRe = p.re;
					minIm = p.im;
					maxIm = p.im;
					sx = new Fraction(p.re);
					sy = new Fraction(p.im);
				} else {
					if (p.re.compareTo(minRe) < 0)
						minRe = p.re;
					if (p.re.compareTo(maxRe) > 0)
						maxRe = p.re;
					if (p.im.compareTo(minIm) < 0)
						minIm = p.im;
					if (p.im.compareTo(maxIm) > 0)
						maxIm = p.im;
					sx = sx.add(p.re);
					sy = sy.add(p.im);
				}
			}
			// Each coordinate's spread is tested separately against tol, not a Euclidean distance.
			if ((maxRe.subtract(minRe)).compareTo(tol) > 0 || (maxIm.subtract(minIm)).compareTo(tol) > 0)
				return null;
			Fraction invM = new Fraction(m);
			attractors.add(new Cx(sx.divide(invM), sy.divide(invM)));
		}
		return attractors;
	}

	private static Fraction promote(Fraction fr, int minDen) {
		Fraction f = new Fraction(fr);
		// promote only ever raises the denominator; it never lowers it.
		if (f.getDenominator() < minDen)
			f.setDenominatorValue(minDen);
		return f;
	}

//
// ----- 4D (quaternion) variants --------------------------
//

	private static AttractorResult find4D(PointData[] sorted, int maxPeriod, BigInteger tolerance) {
		AttractorResult result = new AttractorResult();
		int n = sorted.length;

		int maxExp = 0;
		for (PointData train0 : sorted) {
			BigQuaternion point = train0.getPoint();
			maxExp = Math.max(maxExp, Math.max(Math.max(point.r.getDenominator(), point.i.getDenominator()), Math.max(point.j.getDenominator(), point.k.getDenominator())));
		}
		int T = 2 * maxExp;

		Qx[] cx = new Qx[n];
		for (int i = 0; i < n; i++) {
			BigQuaternion point = sorted[i].getPoint();
			cx[i] = new Qx(promote(point.r, T), promote(point.i, T), promote(point.j, T), promote(point.k, T));
		}

		// Fast path: the cycle lives inside the stored quantization.
		Fraction q = new Fraction(tolerance, maxExp);
		int maxCx = Math.min(maxPeriod, n / 2);
		for (int c = 1; c <= maxCx; c++) {
			ArrayList<Qx> attractors = cycleAtPrecision4(cx, n, c, q);
			if (attractors != null) {
				ArrayList<Qx> reduced = collapseQuantization4(attractors, maxExp);
				result.answerFound = true;
				result.period = reduced.size();
				result.exact = reduced.size() == c;
				result.attractors = demote4(reduced, maxExp);
				return result;
			}
		}

		// Otherwise extrapolate the limits of classes that converge geometrically.
		int window = Math.min(maxPeriod, n / 3);
		for (int c = 1; c <= window; c++) {
			if (convergesWithPeriod4(cx, n, c)) {
				ArrayList<Qx> points = new ArrayList<>(c);
				for (int t = c - 1; t >= 0; t--)
					points.add(extrapolateClass4(cx, n, c, t));
				ArrayList<Qx> reduced = collapseQuantization4(reduceIfMultiple4(points), maxExp);
				result.answerFound = true;
				result.exact = false;
				result.period = reduced.size();
				result.attractors = demote4(reduced, maxExp);
				return result;
			}
		}
		return result;
	}

	private static ArrayList<Qx> cycleAtPrecision4(Qx[] cx, int n, int c, Fraction tol) {
		ArrayList<Qx> attractors = new ArrayList<>(c);
		for (int t = c - 1; t >= 0; t--) {
			int m = Math.min(EXACT_WINDOW, (n - 1 - t) / c + 1);
			if (m < 2)
				return null;
			Fraction[] minC = new Fraction[4];
			Fraction[] maxC = new Fraction[4];
			Fraction[] sum = new Fraction[4];
			for (int j = 0; j < m; j++) {
				Qx pt = cx[n - 1 - t - j * c];
				Fraction[] comp = {pt.r, pt.i, pt.j, pt.k};
				for (int a = 0; a < 4; a++) {
					if (j == 0) {
						minC[a] = comp[a];
						maxC[a] = comp[a];
						sum[a] = new Fraction(comp[a]);
					} else {
						if (comp[a].compareTo(minC[a]) < 0)
							minC[a] = comp[a];
						if (comp[a].compareTo(maxC[a]) > 0)
							maxC[a] = comp[a];
						sum[a] = sum[a].add(comp[a]);
					}
				}
			}
			for (int a = 0; a < 4; a++)
				if ((maxC[a].subtract(minC[a])).compareTo(tol) > 0)
					return null;
			Fraction invM = new Fraction(m);
			attractors.add(new Qx(sum[0].divide(invM), sum[1].divide(invM), sum[2].divide(invM), sum[3].divide(invM)));
		}
		return attractors;
	}

	private static boolean convergesWithPeriod4(Qx[] cx, int n, int c) {
		for (int t = 0; t < c; t++) {
			int m = Math.min(POINTS_PER_CLASS_USED, (n - 1 - t) / c + 1);
			if (m < MIN_POINTS_PER_CLASS)
				return false;
			Qx[] means = new Qx[m];
			for (int j = 0; j < m; j++)
				means[j] = cx[n - 1 - t - (m - 1 - j) * c];
			Qx[] diff = new Qx[m - 1];
			Fraction[] mag = new Fraction[m - 1];
			for (int j = 0; j < m - 1; j++) {
				diff[j] = means[j + 1].minus(means[j]);
				mag[j] = diff[j].magSq();
			}
			int firstZero = -1;
			for (int j = 0; j < m - 1; j++) {
				if (mag[j].isZero()) {
					firstZero = j;
					break;
				}
			}
			if (firstZero >= 0) {
				for (int j = firstZero; j < m - 1; j++)
					if (!mag[j].isZero())
						return false;
				continue;
			}
			for (int j = 0; j < m - 2; j++)
				if (mag[j + 1].compareTo(mag[j]) >= 0)
					return false;
			// Quaternion multiplication does not commute, so the ratio between steps is tried both
			// as left and right division. The class passes if either version is consistent.
			if (m >= MIN_POINTS_PER_CLASS + 1) {
				// The ratio may act from either side; accept the more consistent one.
				Qx d0 = diff[m - 4], d1 = diff[m - 3], d2 = diff[m - 2];
				Qx kLeftRight = d0.inverseTimes(d1).minus(d1.inverseTimes(d2));
				Qx kRightLeft = d1.timesInverse(d0).minus(d2.timesInverse(d1));
				Fraction leftMag = kLeftRight.magSq();
				Fraction rightMag = kRightLeft.magSq();
				Fraction score = leftMag.compareTo(rightMag) <= 0 ? leftMag : rightMag;
				if (score.compareTo(LAMBDA_CONSISTENCY_SQ) > 0)
					return false;
			}
		}
		return true;
	}

	private static Qx extrapolateClass4(Qx[] cx, int n, int c, int t) {
		int m = Math.min(POINTS_PER_CLASS_USED, (n - 1 - t) / c + 1);
		Qx xk = cx[n - 1 - t];
		Qx xk1 = cx[n - 1 - t - c];
		Qx xk2 = cx[n - 1 - t - 2 * c];
		Qx step1 = xk.minus(xk1);
		Qx step2 = xk1.minus(xk2);
		// Both steps must be nonzero, because each is inverted below.
		if (step1.magSq().isZero() || step2.magSq().isZero())
			return xk;
		// Choose whether the ratio acts from the left or the right, using a fourth point when available.
		boolean half = true;
		// With a fourth point, the side whose ratio changes less between consecutive step pairs is
		// chosen. Otherwise the left form, step2^-1 * step1, is used.
		if (m >= 4) {
			Qx step3 = xk2.minus(cx[n - 1 - t - 3 * c]);
			if (!step3.magSq().isZero()) {
				Fraction halfScore = step3.inverseTimes(step2).minus(step2.inverseTimes(step1)).magSq();
				Fraction doubleScore = step2.timesInverse(step3).minus(step1.timesInverse(step2)).magSq();
				half = halfScore.compareTo(doubleScore) <= 0;
			}
		}
		Qx lambda = half ? step2.inverseTimes(step1) : step1.timesInverse(step2);
		Qx oneMinus = Qx.one().minus(lambda);
		// lambda == 1 would mean dividing by zero, so the newest point is returned instead.
		if (oneMinus.magSq().isZero())
			return xk;
		// The limit is xk + step1 * lambda / (1 - lambda), multiplied on the side matching lambda.
		// For example, with scalars 4, 2, 1: step1 = -1, step2 = -2, lambda = 0.5, a = 1, and the
		// limit is 1 + (-1) = 0.
		Qx a = lambda.timesInverse(oneMinus);
		if (a.magSq().compareTo(RATIO_CAP_SQ) > 0)
			return xk;
		return half ? xk.plus(step1.times(a)) : xk.plus(a.times(step1));
	}

	private static ArrayList<Qx> reduceIfMultiple4(ArrayList<Qx> points) {
		int n = points.size();
		if (n <= 1)
			return points;
		Fraction diam = new Fraction(0.0);
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				Fraction d = points.get(i).minus(points.get(j)).magSq();
				if (d.compareTo(diam) > 0)
					diam = d;
			}
		}
		if (diam.isZero()) {
			ArrayList<Qx> one = new ArrayList<>(1);
			one.add(points.get(0));
			return one;
		}
		Fraction eps = diam.timesScalar(REDUCTION_TOLERANCE_SQ);
		for (int c = 1; c < n; c++) {
			if (n % c != 0)
				continue;
			boolean ok = true;
			for (int i = 0; i < n && ok; i++)
				ok = points.get(i).minus(points.get((i + c) % n)).magSq().compareTo(eps) <= 0;
			if (ok) {
				ArrayList<Qx> sub = new ArrayList<>(c);
				for (int i = 0; i < c; i++)
					sub.add(points.get(i));
				return sub;
			}
		}
		return points;
	}

	private static ArrayList<Qx> collapseQuantization4(ArrayList<Qx> points, int maxExp) {
		int n = points.size();
		if (n <= 1)
			return points;
		Fraction eps = new Fraction(BigInteger.ONE, 2 * maxExp);
		int[] group = new int[n];
		Arrays.fill(group, -1);
		int groups = 0;
		for (int i = 0; i < n; i++) {
			if (group[i] >= 0)
				continue;
			group[i] = groups;
			for (int j = i + 1; j < n; j++)
				if (group[j] < 0 && points.get(i).minus(points.get(j)).magSq().compareTo(eps) <= 0)
					group[j] = groups;
			groups++;
		}
		if (groups == n)
			return points;
		Qx[] sum = new Qx[groups];
		int[] cnt = new int[groups];
		for (int i = 0; i < n; i++) {
			int g = group[i];
			// The first member of a group is stored as is. Later sums come from plus, which builds
			// new objects, so input points are never modified.
			sum[g] = (cnt[g] == 0) ? points.get(i) : sum[g].plus(points.get(i));
			cnt[g]++;
		}
		ArrayList<Qx> merged = new ArrayList<>(groups);
		for (int g = 0; g < groups; g++) {
			Fraction m = new Fraction(cnt[g]);
			merged.add(new Qx(sum[g].r.divide(m), sum[g].i.divide(m), sum[g].j.divide(m), sum[g].k.divide(m)));
		}
		return merged;
	}

	private static ArrayList<BigQuaternion> demote4(ArrayList<Qx> attractors, int maxExp) {
		ArrayList<BigQuaternion> out = new ArrayList<>(attractors.size());
		for (Qx cyc : attractors) {
			Fraction r = new Fraction(cyc.r);
			Fraction i = new Fraction(cyc.i);
			Fraction j = new Fraction(cyc.j);
			Fraction k = new Fraction(cyc.k);
			r.setDenominatorValue(maxExp);
			i.setDenominatorValue(maxExp);
			j.setDenominatorValue(maxExp);
			k.setDenominatorValue(maxExp);
			out.add(new BigQuaternion(r, i, j, k));
		}
		return out;
	}

	private static final class Qx {
		final Fraction r;
		final Fraction i;
		final Fraction j;
		final Fraction k;

		Qx(Fraction r, Fraction i, Fraction j, Fraction k) {
			this.r = r;
			this.i = i;
			this.j = j;
			this.k = k;
		}

		static Qx one() {
			return new Qx(new Fraction(1.0), new Fraction(0.0), new Fraction(0.0), new Fraction(0.0));
		}

		Qx plus(Qx o) {
			return new Qx(r.add(o.r), i.add(o.i), j.add(o.j), k.add(o.k));
		}

		Qx minus(Qx o) {
			return new Qx(r.subtract(o.r), i.subtract(o.i), j.subtract(o.j), k.subtract(o.k));
		}

		/** Hamilton product. */
		Qx times(Qx o) {
			return new Qx(r.multiply(o.r).subtract(i.multiply(o.i)).subtract(j.multiply(o.j)).subtract(k.multiply(o.k)),
					r.multiply(o.i).add(i.multiply(o.r)).add(j.multiply(o.k)).subtract(k.multiply(o.j)),
					r.multiply(o.j).subtract(i.multiply(o.k)).add(j.multiply(o.r)).add(k.multiply(o.i)),
					r.multiply(o.k).add(i.multiply(o.j)).subtract(j.multiply(o.i)).add(k.multiply(o.r)));
		}

		Qx conjugate() {
			return new Qx(r, i.timesScalar(-1), j.timesScalar(-1), k.timesScalar(-1));
		}

		/** this^-1 * o. */
		Qx inverseTimes(Qx o) {
			Qx numerator = this.conjugate().times(o);
			Fraction norm = this.magSq();
			return new Qx(numerator.r.divide(norm), numerator.i.divide(norm), numerator.j.divide(norm), numerator.k.divide(norm));
		}

		/** this * o^-1. */
		Qx timesInverse(Qx o) {
			Qx numerator = this.times(o.conjugate());
			Fraction norm = o.magSq();
			return new Qx(numerator.r.divide(norm), numerator.i.divide(norm), numerator.j.divide(norm), numerator.k.divide(norm));
		}

		Fraction magSq() {
			return r.multiply(r).add(i.multiply(i)).add(j.multiply(j)).add(k.multiply(k));
		}
	}

	private static final class Cx {
		final Fraction re;
		final Fraction im;

		Cx(Fraction re, Fraction im) {
			this.re = re;
			this.im = im;
		}

		Cx minus(Cx o) {
			return new Cx(re.subtract(o.re), im.subtract(o.im));
		}

		Cx times(Cx o) {
			return new Cx(re.multiply(o.re).subtract(im.multiply(o.im)),
					re.multiply(o.im).add(im.multiply(o.re)));
		}

		Cx dividedBy(Cx o) {
			Fraction den = o.magSq();
			Fraction numRe = re.multiply(o.re).add(im.multiply(o.im));
			Fraction numIm = im.multiply(o.re).subtract(re.multiply(o.im));
			return new Cx(numRe.divide(den), numIm.divide(den));
		}

		Fraction magSq() {
			return re.multiply(re).add(im.multiply(im));
		}
	}
}

package us.dorvetia.fractaltop.ClaudesColorRing;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <b>Spun Color Ring</b> — a hue-ordered, tension-relaxed color ring fit to a
 * weighted histogram of an image's colors.
 *
 * <h2>Algorithm</h2>
 * <ol>
 *   <li><b>Prune outliers</b> — build working-space samples and drop sparse
 *       points ({@link PaletteCommon#pruneOutliers}).</li>
 *   <li><b>Assign hues</b>: each ring node gets a target hue, spaced by the
 *       smoothed hue mass of the samples blended with a uniform floor.</li>
 *   <li><b>Initialise</b> every node at its target hue with the image's mean
 *       saturation and brightness.</li>
 *   <li><b>Train</b> a self-organizing map along the ring: draw samples by
 *       weight, find the closest node near the sample's hue, and pull its ring
 *       neighbourhood toward the sample while keeping each node at (or near)
 *       its target hue angle.</li>
 *   <li><b>Tension relaxation</b>: once per epoch, blend each node toward its
 *       ring neighbours to smooth chroma/luminance along the ring.</li>
 * </ol>
 */
public final class ColorRing {

    /** All tunables, with defaults that make the method work unattended. */
    public static final class Params {
        // --- space / density / outlier strategy ---
        public ColorTools.WorkingSpace space = ColorTools.WorkingSpace.OKLAB;
        /**
         * A negative value means "use the space's default"; any value of zero or more is passed
         * through unchanged.
         */
        public double chromaFloor = -1;       // <0 => ColorTools.defaultChromaFloor(space)
        public double satFloor = 0.05;
        /** Brightness window: drop colors darker than this. */
        public double briFloor = 0.06;
        /** Brightness window: drop colors brighter than this. */
        public double briCeiling = 1.0;
        public double densityRadiusFraction = 0.05;
        public double pruneMassFraction = 0.020;

        // --- hue ordering ---
        /** 1.0 or more = hard pin to the target hue angle; below that = partial pull; 0 = free. */
        public double hueAnchor = 1.0;

        /**
         * Hue coverage floor in [0,1]: blend the image's hue weighting (0) with a
         * UNIFORM hue weighting (1) so the ring also covers hues the picture
         * never touches (higher ⇒ more coverage, fewer nodes on actually-present
         * hues).
         */
        public double hueCoverageFloor = 0.15;

        // --- ring training settings ---
        public int iterationsPerNode = 150;
        /** Pull strength geometrically annealed from start to end over training. */
        public double learnRateStart = 0.5;
        public double learnRateEnd = 0.01;
        /**
         * Initial neighbourhood = {@link #neighborhoodStartFraction} × N,
         * capped at {@link #neighborhoodStartMax}.
         */
        public double neighborhoodStartFraction = 0.125;

        /** Upper limit on the initial neighbourhood width. */
        public double neighborhoodStartMax = 64.0;
        public double neighborhoodEnd = 1.5;

        // --- tension relaxation (smooths chroma & luminance along the ring) ---
        /**
         * 0 = off; 0.15 = gentle; 0.5+ = strong local smoothing of chroma/
         * luminance. Pulls each node toward its ring neighbours.
         */
        public double tension = 0.15;
        public int tensionSweepsPerEpoch = 2;

        // --- assignment & output ---
        public int hueBins = 720;          // histogram bins over the hue circle
        public int hueSmoothBins = 12;          // circular box smoothing
        public double weightExponent = 1.0;  // 1 = true frequency
        public long randomSeed = 12345;
        public boolean appendBlack = true;
    }

    private ColorRing() {
    }

    /**
     * Fit a Spun Color Ring and return {@code outputSize} HSB triples.
     * If {@link Params#appendBlack} is set, the LAST entry is {@code (0,0,0)}
     * and the ring occupies the first {@code outputSize - 1}.
     */
    public static float[][] fit(List<HsbCount> weightedColors, int outputSize,
                                Params p) {
        if (p == null) {
            p = new Params();
        }
        if (outputSize < 1) {
            throw new IllegalArgumentException("outputSize must be at least 1");
        }
        // The ring body leaves one slot free for the trailing black entry. With outputSize 1 and
        // appendBlack set, n is 0 and the trivial all-zero result is returned.
        int n = p.appendBlack ? outputSize - 1 : outputSize;
        if (n < 3) {
            // Fewer than three nodes cannot form a ring with two distinct neighbours per node, so
            // training is skipped.
            return trivial(outputSize);
        }

        // 1. Samples + outlier pruning.
        List<PaletteCommon.Sample> s = PaletteCommon.buildSamples(weightedColors, p.space, p.chromaFloor, p.satFloor, p.briFloor, p.briCeiling);
        s = PaletteCommon.pruneOutliers(
                s, p.densityRadiusFraction, p.pruneMassFraction);
        if (s.isEmpty()) {
            return trivial(outputSize);
        }
        int m = s.size();

        // Cumulative sample weights for weighted drawing.
        double[] cum = new double[m];
        double total = 0;
        for (int j = 0; j < m; j++) {
            // The exponent reshapes sampling odds only. For example, an exponent of 0.5 turns
            // counts 100 and 1 into weights 10 and 1, so rare colors get drawn more often.
            // Math.pow is skipped for the common exponent 1.
            double wt = p.weightExponent == 1.0 ? s.get(j).count : Math.pow(s.get(j).count, p.weightExponent);

            total += wt;
            cum[j] = total;
        }

        // Count-weighted mean saturation and brightness of the image; used to
        // place each node's reference color on its target hue.
        double gMeanCh = 0;
        double gMeanLit = 0;
        double gWeight = 0;
        for (PaletteCommon.Sample sa : s) {
            gMeanCh += sa.count * sa.hsb[1];
            gMeanLit += sa.count * sa.hsb[2];
            gWeight += sa.count;
        }
        // With no positive weight the means are undefined, so a fixed mid-bright, fairly saturated
        // fallback is used.
        if (gWeight > 0) {
			gMeanCh /= gWeight;
			gMeanLit /= gWeight;
        } else {
			gMeanCh = 0.7;
			gMeanLit = 0.7;
		}

        // 2. Give each node a target hue and its angle in the chroma plane.
        float[] rawHue = assignHues(s, n, p);

        int a0 = chromaAxis0(p.space);
        int a1 = chromaAxis1(p.space);

        double[] targetAngle = new double[n];
        double[] tCos = new double[n];
        double[] tSin = new double[n];
        double[] tmp = new double[3];
        for (int j = 0; j < n; j++) {
            // The angle is read from a color converted at the mean saturation and brightness. In
            // OKLab the hue angle depends on those as well as on hue, so targets are taken where
            // the nodes start out.
            ColorTools.toWorking(new float[]{rawHue[j], (float) gMeanCh, (float) gMeanLit}, p.space, tmp);
            targetAngle[j] = Math.atan2(tmp[a1], tmp[a0]);
            tCos[j] = Math.cos(targetAngle[j]);
            tSin[j] = Math.sin(targetAngle[j]);
        }
        // Any hueAnchor of 1 or more takes the exact pin path instead of a rotation by the full
        // difference.
        final boolean pin = p.hueAnchor >= 1.0;  // hard-pin nodes to their target angles

        // Precompute each sample's home node (the node with the nearest target hue).
        int[] home = new int[m];
        for (int j = 0; j < m; j++) {
            // This relies on rawHue being sorted ascending, because nodeForHue binary-searches it.
            home[j] = nodeForHue(rawHue, s.get(j).hsb[0]);
        }

        // Seed nodes at their target hue with the image's mean saturation/brightness.
        double[][] w = new double[n][3];
        // The winner search is limited to a window of plus or minus nearScan nodes around the home
        // node, at least 16 and otherwise 5% of n. For n = 1000 that is 50 nodes each way. This
        // keeps each step cheap and stops a sample grabbing a node of unrelated hue.
        int nearScan = Math.max(16, (int) Math.round(0.05 * n));
        for (int j = 0; j < n; j++) {
            ColorTools.toWorking(
                    new float[]{rawHue[j], (float) gMeanCh, (float) gMeanLit},
                    p.space, w[j]);
        }

        // 3. Ring training: annealed learning rate and neighbourhood width.
        Random rng = new Random(p.randomSeed);
        long totalSteps = (long) p.iterationsPerNode * n;

        // The start width is kept between 1 and neighborhoodStartMax. The end width is floored at
        // 0.3 so two_nb_sq never reaches zero.
        double nStart = Math.max(1.0, Math.min(p.neighborhoodStartMax, p.neighborhoodStartFraction * n));
        double nEnd = Math.max(0.3, p.neighborhoodEnd);
        for (long step = 0; step < totalSteps; step++) {
            double t = (double) step / totalSteps;
            // Geometric interpolation: at t = 0.5 with the defaults, lr = 0.5 × (0.02)^0.5 ≈
            // 0.071.
            double lr = p.learnRateStart * Math.pow(p.learnRateEnd / p.learnRateStart, t);
            double nb = nStart * Math.pow(nEnd / nStart, t);

            int si = drawIndex(cum, total, rng);
            double[] x = s.get(si).w;

            // Winner = the node closest to the sample, searched only among the
            // nearScan ring neighbours of the sample's home node.
            int win = home[si];
            double bestD = Double.MAX_VALUE;
            for (int k = -nearScan; k <= nearScan; k++) {
                int j = wrap(home[si] + k, n);
                double d = PaletteCommon.dist2(w[j], x);
                if (d < bestD) {
                    bestD = d;
                    win = j;
                }
            }
            // Pull the winner and its ring neighbours toward the sample with a
            // Gaussian falloff in ring distance, then restore the hue angle.
            int span = Math.min(n / 2, (int) Math.ceil(3 * nb));
            double two_nb_sq = 2 * nb * nb;
            for (int j = -span; j <= span; j++) {
                int node = wrap(win + j, n);
                double f = lr * Math.exp(-(j * j) / two_nb_sq);
                double[] wj = w[node];
                wj[0] += f * (x[0] - wj[0]);
                wj[1] += f * (x[1] - wj[1]);
                wj[2] += f * (x[2] - wj[2]);
                if (pin) {
					// The hue angle is restored after every pull. Otherwise nodes would drift
					// toward dense hues and the ring's hue order could fold.
					pin(wj, tCos[node], tSin[node], a0, a1);
				} else {
					anchor(wj, targetAngle[node], p.hueAnchor, a0, a1);
				}
            }

            // Once per epoch of n steps, relax each node toward its two ring
            // neighbours. Strength falls from the full tension to a quarter of
            // it over the run.
            if (p.tension > 0 && (step % n) == n - 1) {
                double sigma = p.tension * (0.25 + 0.75 * (1.0 - t));
                for (int pass = 0; pass < p.tensionSweepsPerEpoch; pass++) {
                    relax(w, n, sigma);
                    for (int j = 0; j < n; j++) {
                        // Relaxation mixes neighbours' angles too, so each node's angle is
                        // re-imposed after every sweep.
                        if (pin) {
							pin(w[j], tCos[j], tSin[j], a0, a1);
						} else {
							anchor(w[j], targetAngle[j], p.hueAnchor, a0, a1);
						}
                    }
                }
            }
        }

        // 4. Convert to HSB; optionally append (0,0,0).
        float[][] bodyRgb = new float[p.appendBlack ? n + 1 : n][3];
        for (int j = 0; j < n; j++) {
            float[] rgb = new float[3];
            ColorTools.fromWorking(w[j], p.space, rgb);
            bodyRgb[j] = rgb;
        }
        if (p.appendBlack) {
            bodyRgb[n] = new float[]{0, 0, 0};
        }
        return bodyRgb;
    }

    /**
     * Assign each of the n ring slots a hue by walking the smoothed hue
     * histogram (blended with a uniform coverage floor) and dropping a node
     * after each equal share of the weight. Returns hues in increasing order.
     */
    private static float[] assignHues(List<PaletteCommon.Sample> s, int n,
                                              Params p) {
        // (1) Smoothed hue mass per bin.
        int bins = Math.max(36, p.hueBins);
        double[] dist = new double[bins];
        for (PaletteCommon.Sample sample : s) {
            // A hue of exactly 1.0, or one slightly out of range, is clamped into the end bins
            // rather than wrapped.
            int b = (int) (sample.hsb[0] * bins);

            if (b >= bins) {
				b = bins - 1;
			}

            if (b < 0) {
				b = 0;
			}

            dist[b] += sample.count;
        }
        int r = Math.max(0, p.hueSmoothBins);
        double total = 0;
        double[] sm = new double[bins];
        for (int b = 0; b < bins; b++) {
            double v = 0;
            for (int k = -r; k <= r; k++) {
                // The double modulo keeps negative indices in range so the box filter wraps around
                // hue 0/1. For example, b = 0 and k = -2 gives bins-2.
                v += dist[((b + k) % bins + bins) % bins];
            }
            sm[b] = v;
            total += v;
        }
        // The floor is clamped to [0,1] so each bin weight stays a convex mix and remains positive
        // whenever the floor is above zero.
        double floor = Math.max(0, Math.min(1, p.hueCoverageFloor));

        // (2) Per-bin spacing weight (smoothed, floored) and its running sum.
        double[] wOf = new double[bins];
        for (int b = 0; b < bins; b++) {
            // With no sample mass at all, the spacing falls back to uniform.
            double distrib = total > 0 ? sm[b] / total : 1.0 / bins;
            wOf[b] = (1 - floor) * distrib + floor / bins;
        }
        double[] cumOf = new double[bins + 1]; // cumOf[b] = start of bin b in spacing units
        for (int b = 0; b < bins; b++) {
            cumOf[b + 1] = cumOf[b] + wOf[b];
        }
        double cum = cumOf[bins];

        // (3) Place node j at the midpoint of its equal share of the weight.
        float[] hueOut = new float[n];
        int bIdx = 0;
        for (int j = 0; j < n; j++) {
            // Each node takes the midpoint of its share, so neither end node sits exactly on hue
            // 0. With n = 4 and uniform weights, the nodes land at 0.125, 0.375, 0.625 and 0.875.
            double t = cum * (j + 0.5) / n; // node j's midpoint in spacing units
            // bIdx only moves forward because t increases with j, so all placements take O(bins +
            // n) in total.
            while (bIdx < bins - 1 && cumOf[bIdx + 1] < t) {
				bIdx++;
			}

            // A zero-weight bin, possible only when the floor is 0, falls back to its centre.
            double frac = wOf[bIdx] > 0 ? (t - cumOf[bIdx]) / wOf[bIdx] : 0.5;

            frac = Math.max(0, Math.min(1, frac));
            double pos = (bIdx + frac) / bins; // continuous hue position 0..1

            double h = pos - Math.floor(pos);
            hueOut[j] = (float) h;
        }
        return hueOut;
    }

    /** Hard pin: keep the chroma radius, set the angle to the target. */
    private static void pin(double[] wj, double cosA, double sinA,
                                    int a0, int a1) {
        double v0 = wj[a0];

        double v1 = wj[a1];

        // If the chroma is zero, the node stays on the neutral axis at the target angle.
        double cc = Math.sqrt(v0 * v0 + v1 * v1);

        wj[a0] = cc * cosA;

        wj[a1] = cc * sinA;
    }

    /**
     * Soft HUE anchor that PRESERVES CHROMA: rotate the node's angle in the
     * chroma plane toward its target angle by fraction {@code strength}
     * (0 = free, 1 = hard pin). The radius (chroma magnitude) is kept.
     */
    private static void anchor(double[] wj, double tAngle, double strength,
                                       int a0, int a1) {
        if (strength <= 0) {
			return;
		}

        double v0 = wj[a0];

        double v1 = wj[a1];

        double cc = Math.hypot(v0, v1);
        if (cc < 1e-9) {         // near the lightness axis: angle undefined,
            wj[a0] = 0;          // leave centred
            wj[a1] = 0;
            return;
        }
        double theta = Math.atan2(v1, v0);

        // The difference is wrapped into [-π, π] so the rotation always takes the short way round.
        double diff = tAngle - theta;

        while (diff > Math.PI) {
			diff -= 2 * Math.PI;
		}

        while (diff < -Math.PI) {
			diff += 2 * Math.PI;
		}

        double na = theta + strength * diff;
        wj[a0] = cc * Math.cos(na);
        wj[a1] = cc * Math.sin(na);
    }

    /**
     * One sweep of tension: move each node toward its two ring neighbours
     * (discrete Laplacian). Uses a scratch buffer so the update is symmetric
     * (no index-direction drift).
     */
    private static void relax(double[][] node, int n, double blend) {
        // Deltas are computed from the old positions before any node moves, so the result does not
        // depend on sweep order.
        double[][] delta = new double[n][3];
        for (int j = 0; j < n; j++) {
            int a = wrap(j - 1, n);

            int b = wrap(j + 1, n);
            for (int c = 0; c < 3; c++) {
                // blend above 0.5 overshoots the neighbour average and can oscillate.
                delta[j][c] = blend * (node[a][c] + node[b][c] - 2 * node[j][c]);
            }
        }
        for (int j = 0; j < n; j++) {
            for (int c = 0; c < 3; c++) {
				node[j][c] += delta[j][c];
			}
        }
    }

    // ---- circular hue → NEAREST node ----

    /** Node index whose hue is CIRCULARLY nearest to the given hue. */
    private static int nodeForHue(float[] hue, float h) {
        int n = hue.length;

        int lo = 0;

        int hi = n - 1;
        // This is a lower-bound search: it returns the first node whose hue is at least h, or the
        // last node if none is.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (hue[mid] < h) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
        }
        // The node before lo, wrapping to the last node when lo is 0, covers hues below the
        // smallest node hue. Ties go to prev.
        int prev = wrap(lo - 1, n);

        return hueGap(hue[prev], h) <= hueGap(hue[lo], h) ? prev : lo;
    }

    private static double hueGap(float a, float b) {
        double d = Math.abs(a - b);
        // Hue is a unit circle, so 0.95 and 0.05 are 0.1 apart.
        return Math.min(d, 1 - d);
    }

    private static int chromaAxis0(ColorTools.WorkingSpace s) {
        // The chroma plane is axes 0/1 in CONE, with brightness on axis 2. In OKLab it is a/b on
        // axes 1/2, with L on axis 0.
        return s == ColorTools.WorkingSpace.CONE ? 0 : 1;
    }

    private static int chromaAxis1(ColorTools.WorkingSpace s) {
        return s == ColorTools.WorkingSpace.CONE ? 1 : 2;
    }

    private static int wrap(int i, int n) {
        // Java's % keeps the sign of the dividend, so negative results are shifted up by n.
        i %= n;

        return i < 0 ? i + n : i;
    }

    private static int drawIndex(double[] cum, double total, Random rng) {
        // The search finds the first cumulative weight of at least r, so each sample is chosen
        // with probability equal to its share of the weight.
        double r = rng.nextDouble() * total;

        int lo = 0;

        int hi = cum.length - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (cum[mid] < r) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
        }
        return lo;
    }

    private static float[][] trivial(int size) {
        // All entries are black; size is at least 1.
        return new float[Math.max(1, size)][3];
    }

    // ---- Analysis helpers (wrap-aware) ----

    /**
     * Circularly shift ring entries left by {@code offset} so the result[0]
     * is the old body[offset]. Body entries are permuted; the trailing
     * reserved entry (if {@code keepLast}) stays at the end.
     */
    public static float[][] rotate(float[][] palette, int offset,
                                           boolean keepLast) {
        // With keepLast, the last entry is excluded from the cycle so a reserved color stays in
        // place.
        int body = keepLast ? palette.length - 1 : palette.length;
        float[][] out = new float[palette.length][];
        for (int j = 0; j < body; j++) {
			out[j] = palette[wrap(j + offset, body)];
		}
        if (keepLast) {
			out[palette.length - 1] = palette[palette.length - 1];
		}
        return out;
    }

    /**
     * Rotate so the first node has the shortest circular hue distance to
     * {@code targetHue}.
     */
    public static float[][] rotateToHue(float[][] palette, float targetHue,
                                            boolean keepLast) {
        int body = keepLast ? palette.length - 1 : palette.length;

        int bestIndex = 0;

        double bestDistance = Double.MAX_VALUE;
        for (int j = 0; j < body; j++) {
            // Uses entry 0 as hue, which assumes HSB entries such as those returned by fit.
            double d = Math.abs(palette[j][0] - targetHue);

            double distance = Math.min(d, 1 - d);
            if (distance < bestDistance) {
                bestDistance = distance;

                bestIndex = j;
            }
        }
        return rotate(palette, bestIndex, keepLast);
    }

    /**
     * Contour diagnostics for ONE ring: {meanStep, max, closing, reversals}.
     * <ul>
     *   <li>{@code meanStep} — summed step length around the whole ring
     *       (node→node steps plus the wrap) divided by the node count.</li>
     *   <li>{@code max} — the single biggest step in the working space.</li>
     *   <li>{@code closing} — the wrap step alone.</li>
     *   <li>{@code reversals} — how many times the direction of hue travel
     *       changes around the ring.</li>
     * </ul>
     *
     * @return {meanStep, max, closing, reversals}; all zero for fewer than 3 nodes
     */
    public static double[] ringReport(float[][] ring,
                                              ColorTools.WorkingSpace space,
                                              boolean keepLast) {
        int n = keepLast ? ring.length - 1 : ring.length;
        if (n < 3) {
			return new double[]{0, 0, 0, 0};
		}
        List<double[]> pts = new ArrayList<>(n);
        for (int j = 0; j < n; j++) {
            double[] wc = new double[3];
            ColorTools.toWorking(ring[j], space, wc);
            pts.add(wc);
        }
        double total = 0, mx = 0;
        for (int j = 1; j < n; j++) {
            double dd = Math.sqrt(PaletteCommon.dist2(pts.get(j - 1), pts.get(j)));

            total += dd;
            mx = Math.max(mx, dd);
        }
        double closing = Math.sqrt(PaletteCommon.dist2(pts.get(n - 1), pts.get(0)));

        total += closing;
        mx = Math.max(mx, closing);
        // Count sign changes of the wrapped hue step; steps within ±1e-6 are
        // treated as flat and don't change the current direction.
        int reversals = 0;
        int anchor = 0; // 0 = no direction seen yet
        for (int j = 0; j < n; j++) {
            // Each hue step is wrapped into [-0.5, 0.5] so crossing hue 0 reads as a small step,
            // not a reversal. The loop includes the closing step from the last node back to the
            // first.
            double dh = ring[(j + 1) % n][0] - ring[j][0];
            if (dh > 0.5) {
				dh -= 1;
			}

            if (dh < -0.5) {
				dh += 1;
			}

            int sgn = dh > 1e-6 ? 1 : dh < -1e-6 ? -1 : 0;
            if (sgn != 0) {
                if (anchor != 0 && sgn != anchor) {
					reversals++;
				}

                anchor = sgn;
            }
        }
        return new double[]{total / n, mx, closing, reversals};
    }

    /**
     * Hue occupancy: the samples' count mass per hue bin, normalised to sum
     * to 1 when any mass is present.
     */
    public static double[] hueMassProfile(List<HsbCount> input, int bins, Params p0) {
        Params p = p0 == null ? new Params() : p0;
        List<PaletteCommon.Sample> samples = PaletteCommon.buildSamples(
                input, p.space, p.chromaFloor, p.satFloor, p.briFloor, p.briCeiling);
        double[] mass = new double[bins];
        double total = 0.0;
        for (PaletteCommon.Sample sample : samples) {
            // Same binning and clamping as assignHues, but without smoothing or outlier pruning.
            int bin = (int) (sample.hsb[0] * bins);
            if (bin >= bins) {
                bin = bins - 1;
            }
            if (bin < 0) {
                bin = 0;
            }
            mass[bin] += sample.count;
            total += sample.count;
        }
        if (total > 0.0) {
            for (int i = 0; i < bins; i++) {
                // With no mass, the profile stays all zeros instead of dividing by zero.
                mass[i] /= total;
            }
        }
        return mass;
    }
}

package us.dorvetia.fractaltop.ClaudesColorRing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Preprocessing shared by the ring builders: turns a histogram into filtered
 * working-space samples and prunes isolated color outliers from them.
 */
public final class PaletteCommon {

    private PaletteCommon() {}

    /**
     * One distinct input color, interpreted and filtered.
     *
     * @param hsb   source HSB triple
     * @param w     the same color mapped into the working space, for distance math
     * @param count input pixel count
     */
    public static final class Sample {
        public final float[] hsb;
        public final double[] w;
        public final double count;

        Sample(float[] hsb, double[] w, double count) {
            this.hsb = hsb;
            this.w = w;
            this.count = count;
        }
    }

    /**
     * Turns histogram entries into filtered, working-space samples. Entries with
     * no count, saturation below {@code minSaturation} or brightness outside
     * [{@code minBrightness}, {@code maxBrightness}] are dropped, as are colors
     * whose chroma in the working space falls below {@code lowChromaFilter}.
     * A negative {@code lowChromaFilter} selects the working space's default floor.
     */
    public static List<Sample> buildSamples(List<HsbCount> histogram, ColorTools.WorkingSpace ring,
                                            double lowChromaFilter, double minSaturation,
                                            double minBrightness, double maxBrightness) {
        // The value is compared against ColorTools.chroma directly, so a caller's lowChromaFilter
        // must be on the same scale as that chroma.
        double lowChromaSq = lowChromaFilter < 0 ? ColorTools.defaultChromaFloor(ring) : lowChromaFilter;
        List<Sample> out = new ArrayList<>(histogram.size());
        for (HsbCount e : histogram) {
            if (e.count <= 0) continue;
            if (e.s < minSaturation) continue;
            if (e.b < minBrightness || e.b > maxBrightness) continue;
            float[] hsb = e.hsb();
            double[] w = new double[3];
            ColorTools.toWorking(hsb, ring, w);
            if (ColorTools.chroma(w, ring) < lowChromaSq) continue;
            out.add(new Sample(hsb, w, e.count));
        }
        return out;
    }

    /**
     * Neighborhood-mass outlier pruning: removes up to {@code outlierMass} of
     * the total sample count from the most isolated color cells.
     *
     * <p>Samples are binned into cubic cells whose side is {@code outlierScale}
     * times the diagonal of the working-space bounding box of the samples. A
     * sample's score is the total count mass of the 3x3x3 neighborhood of its
     * cell, so colors in densely populated regions score high while a lone spike
     * scores low. Samples are pruned in ascending score order, stopping before
     * the pruning budget is exceeded. A non-positive {@code outlierMass} keeps
     * every sample.</p>
     */
    public static List<Sample> pruneOutliers(List<Sample> samples, double outlierScale, double outlierMass) {
        int n = samples.size();
        // An empty list or a non-positive mass budget returns a copy, never the input list itself,
        // so callers may mutate the result.
        if (n == 0 || outlierMass <= 0.0) return new ArrayList<>(samples);

        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        double totalMass = 0;
        for (Sample s : samples) {
            for (int k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], s.w[k]);
                hi[k] = Math.max(hi[k], s.w[k]);
            }
            totalMass += s.count;
        }
        // Diagonal of the bounding box; for spans of 3, 4 and 0 the diagonal is 5, and
        // outlierScale 0.1 gives cells of side 0.5.
        double diag = Math.sqrt(sq(hi[0] - lo[0]) + sq(hi[1] - lo[1]) + sq(hi[2] - lo[2]));
        // All samples share one working-space point, so there is no scale to bin by and nothing is
        // pruned.
        if (diag <= 0.0) return new ArrayList<>(samples);
        double gridScale = outlierScale * diag;

        // Bin mass per occupied cell, in one pass.
        Map<Long, Double> cellMass = new HashMap<>();
        long[] cellOf = new long[n];
        for (int i = 0; i < n; i++) {
            // Keys are computed once and reused for scoring, so a sample's score always matches
            // the cell its mass was added to.
            cellOf[i] = cellKey(samples.get(i).w, lo, gridScale);
            cellMass.merge(cellOf[i], samples.get(i).count, Double::sum);
        }
        // 3x3x3 neighborhood mass per occupied cell.
        Map<Long, Double> neighborhood = new HashMap<>();
        for (Map.Entry<Long, Double> cell : cellMass.entrySet()) {
            int[] c = unpackKey(cell.getKey());
            double nb = 0;
            for (int di = -1; di <= 1; di++)
                for (int dj = -1; dj <= 1; dj++)
                    for (int dk = -1; dk <= 1; dk++) {
                        // Neighbor indices may step to -1 or past the top; packKey wraps them into
                        // 21 bits, and absent cells simply contribute nothing.
                        Double v = cellMass.get(packKey(c[0] + di, c[1] + dj, c[2] + dk));
                        if (v != null) nb += v;
                    }
            neighborhood.put(cell.getKey(), nb);
        }
        // Score per sample, then sort ascending and take the budgeted prefix.
        double[] score = new double[n];
        for (int i = 0; i < n; i++) score[i] = neighborhood.get(cellOf[i]);
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Sorting boxed indices by score keeps samples apart while ordering them; ties keep input
        // order because object-array sort is stable.
        Arrays.sort(order, (a, b) -> Double.compare(score[a], score[b]));

        boolean[] pruned = new boolean[n];
        double budget = outlierMass * totalMass;
        double pruneMass = 0;
        for (int k = 0; k < n; k++) {
            int i = order[k];
            double c = samples.get(i).count;
            // Stops at the first sample that would overflow the budget, even if a lighter sample
            // later in the order would still fit.
            if (pruneMass + c > budget) break;
            pruned[i] = true;
            pruneMass += c;
        }
        List<Sample> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) if (!pruned[i]) out.add(samples.get(i));
        return out;
    }

    /** Packs the cell indices of {@code w} into a long grid key. */
    private static long cellKey(double[] w, double[] lo, double gridScale) {
        // Indices are nonnegative since lo is the minimum; values must stay below 2^20 to survive
        // the 21-bit signed packing.
        int x = (int) Math.floor((w[0] - lo[0]) / gridScale);
        int y = (int) Math.floor((w[1] - lo[1]) / gridScale);
        int z = (int) Math.floor((w[2] - lo[2]) / gridScale);
        return packKey(x, y, z);
    }

    /** Unpacks a grid key back into its three signed cell indices. */
    private static int[] unpackKey(long key) {
        return new int[] {sign21((int) ((key >> 42) & 0x1FFFFF)),
                          sign21((int) ((key >> 21) & 0x1FFFFF)),
                          sign21((int) (key & 0x1FFFFF))};
    }

    /** Sign-extends a 21-bit field to an int. */
    private static int sign21(int v) {
        // Bit 20 is the field's sign bit; for example 0x1FFFFF unpacks to -1.
        return (v & 0x100000) != 0 ? (v | 0xFFE00000) : v;
    }

    /** Packs three 21-bit signed cell indices into one long grid key. */
    private static long packKey(int x, int y, int z) {
        // Each index is masked to 21 bits, so indices differing by a multiple of 2^21 share a key.
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    /** Squared distance between two working-space points. */
    public static double dist2(double[] a, double[] b) {
        double d0 = a[0] - b[0], d1 = a[1] - b[1], d2 = a[2] - b[2];
        return d0 * d0 + d1 * d1 + d2 * d2;
    }

    /** Squares a value. */
    public static double sq(double v) {
        return v * v;
    }
}

package us.dorvetia.fractaltop.ClaudesColorRing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convenience wrappers that take packed-RGB pixel data directly.
 *
 * <p>Ring building lives in {@link ColorRing}, which works on HSB histograms.
 * This utility handles the packed-RGB boundary: binning input colors into an
 * {@link HsbCount} histogram and converting a finished ring back to packed
 * RGB.</p>
 */
public final class RgbPalette {

    private RgbPalette() {}

    /** Default RGB-cube edge. */
    public static final int DEFAULT_CUBE_EDGE = 3;

    /**
     * Accumulates a weighted color histogram on a uniform RGB grid before
     * converting the occupied bins to HSB histogram entries. Each channel value
     * is divided by {@code cubeEdge} to find its bin.
     *
     * <p>Each bin keeps weighted RGB sums and a total count;
     * {@link #toHsbCounts} averages each bin's RGB and converts that mean to an
     * {@link HsbCount} with {@link ColorTools#rgbToHsb}.</p>
     */
    public static final class RgbHistogram {
        // Key: r/edge << 20 | g/edge << 10 | b/edge. Value: {rSum, gSum, bSum, totalCount}.
        private final int edge;
        private final Map<Integer, double[]> counts = new HashMap<>();

        /**
         * @param cubeEdge the channel-value width of one bin, at least 1
         */
        public RgbHistogram(int cubeEdge) {
            if (cubeEdge < 1) {
                throw new IllegalArgumentException("cubeEdge must be at least 1");
            }
            this.edge = cubeEdge;
        }

        /** Adds one packed-RGB pixel with weight 1. */
        public void addPixel(int rgb) {
            addColor(rgb, 1L);
        }

        /**
         * Adds a weighted packed-RGB color.
         *
         * @param rgb   packed RGB, either {@code 0x00RRGGBB} or ARGB; alpha is ignored
         * @param count bin weight; zero or negative is ignored
         */
        public void addColor(int rgb, long count) {
            // Rejecting non-positive weights keeps every stored bin's total count positive, so the
            // averaging division in toHsbCounts never divides by zero.
            if (count <= 0) return;
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = rgb & 0xFF;
            // Channel bins each fit in 8 bits, so 10-bit fields never collide; with edge 3, r=200
            // lands in bin 66.
            int key = (r / edge << 20) | (g / edge << 10) | (b / edge);
            double[] acc = counts.get(key);
            if (acc == null) {
                acc = new double[4];
                counts.put(key, acc);
            }
            // Weighted sums let a bin's average be taken once at the end instead of storing every
            // color.
            acc[0] += (double) r * count;
            acc[1] += (double) g * count;
            acc[2] += (double) b * count;
            acc[3] += count;
        }

        /** Adds many packed-RGB pixels, each with weight 1. */
        public void addPixels(int[] rgb) {
            for (int p : rgb) {
                addColor(p, 1L);
            }
        }

        /** The number of occupied bins, not the photo's number of distinct colors. */
        public int size() {
            return counts.size();
        }

        /**
         * Returns the occupied bins averaged back to {@link HsbCount} entries,
         * one color per bin via {@link ColorTools#rgbToHsb}.
         *
         * @return an unordered HSB histogram
         */
        public List<HsbCount> toHsbCounts() {
            List<HsbCount> out = new ArrayList<>(counts.size());
            // One scratch array is reused across bins, which works only if the HsbCount
            // constructor takes the three values rather than keeping this array.
            float[] hsb = new float[3];
            for (double[] acc : counts.values()) {
                double n = acc[3];
                // The mean channel is scaled to 0..1; a bin whose red sum is 600 over count 3
                // gives 200/255, about 0.784.
                float r = (float) (acc[0] / n / 255.0);
                float gg = (float) (acc[1] / n / 255.0);
                float bb = (float) (acc[2] / n / 255.0);
                ColorTools.rgbToHsb(r, gg, bb, hsb);
                // The count is rounded back to a long because bin totals are kept as doubles.
                out.add(new HsbCount(hsb[0], hsb[1], hsb[2], Math.round(n)));
            }
            return out;
        }
    }

    /**
     * Builds an HSB histogram from packed-RGB pixels through a uniform RGB grid.
     * Use this to reduce a large image's pixel stream before calling
     * {@link #ring} or {@link ColorRing#fit}.
     *
     * @param rgb      packed colors, either {@code 0x00RRGGBB} or ARGB
     * @param cubeEdge bin width per channel, at least 1
     * @return the occupied bins as an unordered HSB histogram
     */
    public static List<HsbCount> histogramFromPixels(int[] rgb, int cubeEdge) {
        RgbHistogram hist = new RgbHistogram(cubeEdge);
        hist.addPixels(rgb);
        return hist.toHsbCounts();
    }

    /**
     * Builds a palette ring from an HSB histogram.
     *
     * @param hsbCounts colors and weights
     * @param ringSize  ring size passed to {@link ColorRing#fit}
     * @param params    working space and optimizer tuning
     * @return the fitted ring as packed RGB integers
     */
    public static int[] ring(List<HsbCount> hsbCounts, int ringSize, ColorRing.Params params) {
        // Each fitted entry is converted independently, so the output length equals the fitted
        // ring's length.
        return toPackedRgb(ColorRing.fit(hsbCounts, ringSize, params));
    }

    /**
     * Builds a palette ring directly from packed-RGB pixels, binning them
     * as described in {@link RgbHistogram}.
     *
     * @param rgb      packed input colors, either {@code 0x00RRGGBB} or ARGB
     * @param cubeEdge bin width per channel, at least 1
     * @param ringSize ring size passed to {@link ColorRing#fit}
     * @param params   working space and optimizer tuning
     * @return the fitted ring as packed RGB integers
     */
    public static int[] ringFromPixels(int[] rgb, int cubeEdge, int ringSize,
                                       ColorRing.Params params) {
        return ring(histogramFromPixels(rgb, cubeEdge), ringSize, params);
    }

    /**
     * Converts ring entries to packed RGB integers.
     *
     * @param hsbRing HSB-triple entries, typically returned by {@link ColorRing#fit}
     * @return the same entries converted independently to packed RGB integers
     */
    public static int[] toPackedRgb(float[][] hsbRing) {
        int[] rgb = new int[hsbRing.length];
        for (int i = 0; i < hsbRing.length; i++) {
            rgb[i] = ColorTools.hsbToPackedRgb(hsbRing[i]);
        }
        return rgb;
    }
}

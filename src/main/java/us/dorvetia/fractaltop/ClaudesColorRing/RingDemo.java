/*
 * Builds two synthetic pictures, bins each into an HSB histogram with RgbPalette, then fits rings
 * with ColorRing under two hue anchor settings and prints timing, report figures and sampled hues.
 * main calls run once per picture. run reuses one Params object across both fits, changing only
 * hueAnchor between them. The pixels come from a seeded random mixture of six color clusters, so
 * the picture data is the same on every run.
 */
package us.dorvetia.fractaltop.ClaudesColorRing;

import java.util.List;
import java.util.Random;

public final class RingDemo {
    public static void main(String[] args) {
        System.out.println("=== picture covering most of the hue circle ===");
        run(syntheticPixels(true), 512);
        System.out.println();
        System.out.println("=== picture covering only hues 0.00 to 0.63 ===");
        run(syntheticPixels(false), 512);
    }

    private static void run(int[] pixels, int ringSize) {
        // A cube edge of 5 puts channel values 0 to 4 in bin 0, 5 to 9 in bin 1, and so on, giving
        // 52 bins per channel.
        List<HsbCount> histogram = RgbPalette.histogramFromPixels(pixels, 5);
        System.out.println("pixels " + pixels.length + ", histogram bins " + histogram.size());
        ColorRing.Params params = new ColorRing.Params();
        double[] mass = ColorRing.hueMassProfile(histogram, 12, params);
        System.out.print("input hue mass by twelfth: ");
        // Each mass value is printed as a whole percent, for example 0.45 prints as 45.
        for (double m : mass) System.out.printf("%.0f ", 100 * m);
        System.out.println("percent");
        for (double anchor : new double[]{0.0, 1.0}) {
            params.hueAnchor = anchor;
            long start = System.currentTimeMillis();
            float[][] ring = ColorRing.fit(histogram, ringSize, params);
            long millis = System.currentTimeMillis() - start;
            double[] stats = ColorRing.ringReport(ring, params.space, params.appendBlack);
            // The report values are printed in the order index 3, 0, 1, 2, to match the labels.
            System.out.printf("hueAnchor %.1f  %4d ms  hue reversals %.0f  mean step %.4f  max %.4f  closing %.4f%n",
                    anchor, millis, stats[3], stats[0], stats[1], stats[2]);
            System.out.print("   hue in degrees, every 32nd entry: ");
            // The loop stops before the final entry, and prints every 32nd entry, so a 512-entry
            // ring gives 16 hues.
            for (int i = 0; i < ring.length - 1; i += 32) {
                System.out.printf("%d ", Math.round(ring[i][0] * 360));
            }
            System.out.println();
        }
    }

    private static String summarize(float[][] ring) {
        StringBuilder sb = new StringBuilder();
        int n = ring.length - 1;
        for (int i = 0; i < 3; i++) sb.append(fmt(ring[i])).append(' ');
        sb.append(" ...  ");
        for (int i = n - 3; i < n; i++) sb.append(fmt(ring[i])).append(' ');
        sb.append(" | last entry ").append(fmt(ring[ring.length - 1]));
        return sb.toString();
    }

    private static String fmt(float[] c) {
        return String.format("(%.2f,%.2f,%.2f)", c[0], c[1], c[2]);
    }

    private static int[] syntheticPixels(boolean full) {
        // The fixed seed 11 makes the same pixel stream on every run.
        Random rnd = new Random(11);
        int n = 2_000_000;
        int[] pixels = new int[n];
        float[] rgb = new float[3];
        for (int i = 0; i < n; i++) {
            double u = rnd.nextDouble();
            float h, s, b;
            // The cluster weights are 45, 25, 10, 10, 6 and 4 percent of the pixels.
            if (u < 0.45) {           // big blue sky
                h = 0.60f; s = 0.55f; b = 0.75f;
            } else if (u < 0.70) {    // green band
                h = 0.33f; s = 0.70f; b = 0.45f;
            } else if (u < 0.80) {    // orange
                h = 0.08f; s = 0.60f; b = 0.45f;
            } else if (u < 0.90) {    // near-gray
                h = 0f; s = 0.02f; b = 0.50f;
            } else if (u < 0.96) {    // small red regions
                h = 0.99f; s = 0.85f; b = 0.60f;
            } else {
                // rare patch: purple for the full-circle picture, teal otherwise
                if (full) { h = 0.80f; s = 0.65f; b = 0.60f; }
                else      { h = 0.45f; s = 0.60f; b = 0.60f; }
            }
            h += (float) rnd.nextGaussian() * 0.03f;
            // Wraps the jittered hue back into [0, 1). For example, 0.99 + 0.03 = 1.02 becomes
            // 0.02, and -0.01 becomes 0.99.
            h -= (float) Math.floor(h);
            ColorTools.hsbToRgb(h, clamp(s + (float) rnd.nextGaussian() * 0.12f),
                    clamp(b + (float) rnd.nextGaussian() * 0.14f), rgb);
            // Packs the pixel as 0x00RRGGBB, with the alpha byte left at zero.
            pixels[i] = (Math.round(rgb[0] * 255) << 16)
                      | (Math.round(rgb[1] * 255) << 8)
                      |  Math.round(rgb[2] * 255);
        }
        return pixels;
    }

    private static float clamp(float v) {
        // The lower bound of 0.02 keeps saturation and brightness above zero after the Gaussian
        // jitter.
        return Math.max(0.02f, Math.min(1f, v));
    }
}

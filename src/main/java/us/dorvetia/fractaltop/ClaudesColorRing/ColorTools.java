/*
 * Converts colors between HSB, sRGB and two working spaces so that palette code can measure
 * distances and average colors in a space of its choosing. toWorking and fromWorking dispatch on
 * WorkingSpace: CONE maps HSB straight onto a cone, while OKLAB goes HSB to sRGB to linear light
 * to OKLab and back again. The array layout differs by space: CONE keeps the chroma plane in
 * indices 0 and 1 with brightness in 2, and OKLAB keeps lightness in 0 with the chroma plane in 1
 * and 2. The chroma method follows this layout. Every method is stateless and writes into arrays
 * the caller supplies.
 */
package us.dorvetia.fractaltop.ClaudesColorRing;

/**
 * Shared color plumbing for the Claude's Color Ring palette system.
 *
 * <p>The RGB/HSB/OKLab bridge used by the ring is defined here once.</p>
 */
public final class ColorTools {

    /**
     * Turns a hue given in turns (0..1) into radians.
     */
    private static final double TWO_PI = 2.0 * Math.PI;

    public enum WorkingSpace {
        CONE,
        OKLAB
    }

    private ColorTools() {
    }

    // ---- Working-space dispatch -------------------------------------------------

    public static void toWorking(float[] hsb, WorkingSpace space, double[] out) {
        if (space == WorkingSpace.CONE) {
            hsbToCone(hsb[0], hsb[1], hsb[2], out);
        } else {
            hsbToOklab(hsb[0], hsb[1], hsb[2], out);
        }
    }

    public static void fromWorking(double[] x, WorkingSpace space, float[] hsb) {
        if (space == WorkingSpace.CONE) {
            coneToHsb(x, hsb);
        } else {
            oklabToHsb(x, hsb);
        }
    }

    // ---- HSB cone ---------------------------------------------------------------

    public static void hsbToCone(float h, float s, float b, double[] out) {
        // The radius is s*b, so the cone narrows to a point at black; for example, h=0.25, s=1,
        // b=0.5 gives angle π/2 and the point (0, 0.5, 0.5).
        double angle = TWO_PI * h;
        double radius = (double) s * b;
        out[0] = radius * Math.cos(angle);
        out[1] = radius * Math.sin(angle);
        out[2] = b;
    }

    public static void coneToHsb(double[] x, float[] hsb) {
        double b = clamp01(x[2]);
        double radius = Math.hypot(x[0], x[1]);
        // Dividing by brightness undoes the s*b radius, and the result is capped at 1. Near-black
        // points get saturation 0 so the code never divides by zero.
        double s = b > 1.0e-6 ? Math.min(1.0, radius / b) : 0.0;
        // atan2 returns a value in (-π, π], so h first lands in (-0.5, 0.5]. For example,
        // x=(0,-0.5,0.5) gives -0.25, which the next step shifts to 0.75.
        double h = Math.atan2(x[1], x[0]) / TWO_PI;
        if (h < 0.0) {
            h += 1.0;
        }
        hsb[0] = (float) h;
        hsb[1] = (float) s;
        hsb[2] = (float) b;
    }

    // ---- OKLab -----------------------------------------------------------------

    public static void hsbToOklab(float h, float s, float b, double[] out) {
        float[] rgb = new float[3];
        // hsbToRgb does not clamp, so out-of-range saturation or brightness carries through; cbrt
        // below accepts negative inputs.
        hsbToRgb(h, s, b, rgb);

        double r = srgbToLinear(rgb[0]);
        double g = srgbToLinear(rgb[1]);
        double bl = srgbToLinear(rgb[2]);

        double l = 0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * bl;
        double m = 0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * bl;
        double s2 = 0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * bl;

        double l_ = Math.cbrt(l);
        double m_ = Math.cbrt(m);
        double s_ = Math.cbrt(s2);

        out[0] = 0.2104542553 * l_ + 0.7936177850 * m_ - 0.0040720468 * s_;
        out[1] = 1.9779984951 * l_ - 2.4285922050 * m_ + 0.4505937099 * s_;
        out[2] = 0.0259040371 * l_ + 0.7827717662 * m_ - 0.8086757660 * s_;
    }

    public static void oklabToHsb(double[] x, float[] hsb) {
        double L = x[0];
        double A = x[1];
        double B = x[2];

        double l_ = L + 0.3963377774 * A + 0.2158037573 * B;
        double m_ = L - 0.1055613458 * A - 0.0638541728 * B;
        double s_ = L - 0.0894841775 * A - 1.2914855480 * B;

        double l = l_ * l_ * l_;
        double m = m_ * m_ * m_;
        double s = s_ * s_ * s_;

        double r = 4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s;
        double g = -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s;
        double b = -0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s;

        // Lab points outside the sRGB gamut are clamped per channel after the transfer curve. This
        // can shift the hue and saturation that rgbToHsb then reports.
        r = clamp01(linearToSrgb(r));
        g = clamp01(linearToSrgb(g));
        b = clamp01(linearToSrgb(b));

        rgbToHsb((float) r, (float) g, (float) b, hsb);
    }

    public static double srgbToLinear(double c) {
        if (c <= 0.04045) {
            return c / 12.92;
        }
        return Math.pow((c + 0.055) / 1.055, 2.4);
    }

    public static double linearToSrgb(double c) {
        if (c <= 0.0031308) {
            return c * 12.92;
        }
        return 1.055 * Math.pow(Math.max(c, 0.0), 1.0 / 2.4) - 0.055;
    }

    // ---- HSB/RGB ----------------------------------------------------------------

    /**
     * Simple HSB to RGB conversion. Hue wraps with {@code floor}; saturation and
     * brightness are not clamped.
     */
    public static void hsbToRgb(float h, float s, float b, float[] rgb) {
        // With zero or negative saturation the color is a gray at brightness b, and hue has no
        // effect.
        if (s <= 0.0f) {
            rgb[0] = b;
            rgb[1] = b;
            rgb[2] = b;
            return;
        }

        float hh = (h - (float) Math.floor(h)) * 6.0f;
        int i = (int) hh;
        // Float rounding can make h - floor(h) equal 1.0: for h = -1e-9f, floor gives -1 and the
        // difference rounds to 1.0f, so hh = 6. This clamp keeps such values in the last sector.
        if (i > 5) {
            i = 5;
        }
        float f = hh - i;
        float p = b * (1.0f - s);
        float q = b * (1.0f - s * f);
        float t = b * (1.0f - s * (1.0f - f));

        switch (i) {
            case 0:
                rgb[0] = b;
                rgb[1] = t;
                rgb[2] = p;
                break;
            case 1:
                rgb[0] = q;
                rgb[1] = b;
                rgb[2] = p;
                break;
            case 2:
                rgb[0] = p;
                rgb[1] = b;
                rgb[2] = t;
                break;
            case 3:
                rgb[0] = p;
                rgb[1] = q;
                rgb[2] = b;
                break;
            case 4:
                rgb[0] = t;
                rgb[1] = p;
                rgb[2] = b;
                break;
            default:
                rgb[0] = b;
                rgb[1] = p;
                rgb[2] = q;
                break;
        }
    }

    public static void rgbToHsb(float r, float g, float b, float[] hsb) {
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;

        float h = 0.0f;
        // Grays (d == 0) keep hue 0.
        if (d > 0.0f) {
            // When channels tie for the maximum, red is checked first, then green. In the red
            // branch hue can come out negative; for example, r=1, g=0, b=0.5 gives -0.5/6, which
            // becomes 0.9167.
            if (max == r) {
                h = (g - b) / d;
            } else if (max == g) {
                h = 2.0f + (b - r) / d;
            } else {
                h = 4.0f + (r - g) / d;
            }
            h /= 6.0f;
            if (h < 0.0f) {
                h += 1.0f;
            }
        }

        hsb[0] = h;
        hsb[1] = max > 0.0f ? d / max : 0.0f;
        hsb[2] = max;
    }

    // ---- Misc helpers -----------------------------------------------------------

    public static double chroma(double[] x, WorkingSpace space) {
        // The axes chosen here follow the per-space layout written by toWorking.
        if (space == WorkingSpace.CONE) {
            return Math.hypot(x[0], x[1]);
        }
        return Math.hypot(x[1], x[2]);
    }

    public static double maxChroma(WorkingSpace space) {
        return space == WorkingSpace.CONE ? 1.0 : 0.322;
    }

    public static double defaultChromaFloor(WorkingSpace space) {
        return space == WorkingSpace.CONE ? 0.20 : 0.07;
    }

    public static void packedRgbToHsb(int rgb, float[] hsb) {
        // Only the low 24 bits are read; any alpha byte is ignored.
        float r = ((rgb >> 16) & 0xff) / 255.0f;
        float g = ((rgb >> 8) & 0xff) / 255.0f;
        float b = (rgb & 0xff) / 255.0f;
        rgbToHsb(r, g, b, hsb);
    }

    public static int hsbToPackedRgb(float[] hsb) {
        float[] rgb = new float[3];
        hsbToRgb(hsb[0], hsb[1], hsb[2], rgb);
        // Each channel is clamped to [0,1] and rounded to 0..255, and the result is always fully
        // opaque.
        int r = Math.round(Math.max(0f, Math.min(1f, rgb[0])) * 255f);
        int g = Math.round(Math.max(0f, Math.min(1f, rgb[1])) * 255f);
        int b = Math.round(Math.max(0f, Math.min(1f, rgb[2])) * 255f);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static double clamp01(double v) {
        if (v < 0.0) {
            return 0.0;
        }
        if (v > 1.0) {
            return 1.0;
        }
        return v;
    }
}

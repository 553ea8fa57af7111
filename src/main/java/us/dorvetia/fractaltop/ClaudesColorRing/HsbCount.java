package us.dorvetia.fractaltop.ClaudesColorRing;

/** One entry of a weighted (hue, saturation, brightness) histogram. */
public final class HsbCount {
    public final float h;
    public final float s;
    public final float b;
    /** Weight of this entry. */
    public final long count;

    public HsbCount(float h, float s, float b, long count) {
        this.h = h;
        this.s = s;
        this.b = b;
        this.count = count;
    }

    public float[] hsb() {
        return new float[]{h, s, b};
    }

    @Override
    public String toString() {
        return String.format("HSB(%.4f, %.4f, %.4f) x %d", h, s, b, count);
    }
}

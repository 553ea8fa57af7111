package us.dorvetia.fractaltop;

import java.awt.Color;

/**
 * The built-in color guides of the Color Set Editor, in the form parseColorGuideString reads:
 * "0001", then 8 hex digits of ARGB per color. Each has 255 cycle colors, then black as the
 * non-divergence color, so that it fills a 256-color GIF palette.
 */
class StandardColorGuides {

  /**
   * 255 cycle colours plus the black non-divergence colour make 256 entries, one full GIF palette.
   */
  private static final int CYCLE_COLORS = 255;

  static String getOldStandard() { return hueCycle(225f / 255, 1f, 1f, 1f); }

  static String getNewStandard() { return hueCycle(0f, 1f, 1f, 1f); }

  static String getPastelRainbow() { return hueCycle(0f, 1f, 0.35f, 1f); }

  static String getFlowerPainting() { return hueCycle(0.75f, 0.5f, 0.7f, 0.9f); }

  static String getUtterPikeHome() { return hueCycle(0.05f, 0.3f, 0.8f, 0.6f); }

  /**
   * Runs the hue from start over span of the wheel, at the given saturation and brightness.
   */
  private static String hueCycle(float start, float span, float saturation, float brightness) {
    Color[] guide = new Color[CYCLE_COLORS + 1];
    for (int i = 0; i < CYCLE_COLORS; ++i) {
      // i/255 runs from 0 to 254/255, so with span 1 the last hue stops one step short of
      // repeating the first; Color.getHSBColor uses only the fractional part of a hue, so start
      // plus span past 1 wraps round the wheel.
      guide[i] = Color.getHSBColor(start + span * i / CYCLE_COLORS, saturation, brightness);
    }
    // The last entry is the non-divergence colour.
    guide[CYCLE_COLORS] = Color.BLACK;
    return FTCanvas.colorGuideAsString(guide);
  }
}

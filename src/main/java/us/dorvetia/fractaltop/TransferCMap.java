/*
 * Declares two operations for implementers: passing a color map to a ColorMapOwner, and returning
 * an array of Color.
 */
package us.dorvetia.fractaltop;

import java.awt.Color;

public interface TransferCMap {

  public void transferColorMapTo(ColorMapOwner colorMapOwner);

  public Color [] getColorGuide();
}

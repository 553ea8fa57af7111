/*
 * Callback receiving an integer index, a Color, and whether the control key was down.
 */
package us.dorvetia.fractaltop;

import java.awt.Color;

public interface ColorMapOwner
{
    void setIndexAndColor(int ghc_index, Color cur_color, boolean control_key_is_down);
}

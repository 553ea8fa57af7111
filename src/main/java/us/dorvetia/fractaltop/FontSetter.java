/*
 * Picks the first font family in a preference list that the local graphics environment offers,
 * builds one Font from it with the given style and size, and applies that Font to every component
 * in a list.
 */
package us.dorvetia.fractaltop;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

class FontSetter {
    private final Font font_;

    private boolean fontFount_p_ = false;

    public FontSetter(String[] fontNames, int fontStyle, int size){

        String[] fontList =
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

        // Fallback used when no preferred name matches, in which case the found flag stays false.
        String actualFontName = fontList[0];

        // The first preferred name that is installed wins
        search:
        for (int i = 0; i < fontNames.length; i++) {
            for (int j = 0; j < fontList.length; j++)
                if (fontNames[i].equals(fontList[j])) {
                    actualFontName = fontList[j];
                    fontFount_p_ = true;
                    break search;
                }
        }

        font_ = new Font(actualFontName, fontStyle, size);
    }

    public boolean fontFount_p() { return fontFount_p_ ;}

    public void setComponentFonts(ArrayList<Component> comps) {
        for (Component c: comps) {
            c.setFont(font_);
        }
    }

}

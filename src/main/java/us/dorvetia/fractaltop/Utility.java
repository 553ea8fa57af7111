/*
 * Turns a number string in exponent form into plain decimal notation by shifting the mantissa's
 * decimal point by the exponent.
 */
package us.dorvetia.fractaltop;

import java.math.BigDecimal;

class Utility {

    public static String removeExponent(String str) {

        int ep = str.indexOf('e');
        if (ep < 0)
            ep = str.indexOf('E');
        if (ep < 0)
            return str;

        String e = str.substring(ep+1);
        String m = str.substring(0, ep);
        int pi;

        // For example, "1.5e3" splits into "1.5" and "3" and becomes "1500". A bad exponent or
        // mantissa prints an error and yields "0.0".
        try {
            pi = Integer.valueOf(e);
            BigDecimal bd = new BigDecimal(m);
            bd = bd.movePointRight(pi);
            return bd.toString();
        }
        catch (NumberFormatException nfex) {
            System.err.println("Labeled_Text_Field.removeExponent error: " + nfex);
            return "0.0";
        }
    }
}

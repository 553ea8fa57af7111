/*
 * Represents a number exactly as an arbitrary-size integer numerator divided by 2 raised to an int
 * exponent held in denominator_, so every value is a binary fixed-point number. Constructors turn
 * doubles, BigDecimals and decimal strings into that form, choosing an exponent large enough to
 * keep the input's precision, and toString and the Number conversions turn it back. Binary
 * operations first copy both operands and raise the smaller exponent with setCommonDenominator,
 * which shifts numerators left without changing values. Methods ending in _A write into a
 * caller-supplied result, and the _equal forms modify this object.
 */
package us.dorvetia.fractaltop;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public class Fraction extends java.lang.Number {

    /**
     * The value is numerator_ / 2^denominator_. Values are never reduced, so one number can be
     * held by several pairs, e.g. 1/2^1 and 2^52/2^53.
     */
    private BigInteger numerator_;
    /**
     * A power-of-two exponent used as a shift count, not the divisor itself; raising it by k while
     * shifting numerator_ left by k keeps the value exact.
     */
    private int denominator_;

    public static final BigInteger MINUS_ONE = new BigInteger("-1");
    public static final BigInteger zero = new BigInteger("0");

    private static final BigInteger two = new BigInteger("2");
    private static final double ln2 =       Math.log(2.0);
    /**
     * Set in the static block below, which runs after ln2 is assigned because static initialisers
     * execute in textual order; if the block came before ln2, log2 would divide by 0.0.
     */
    private static double log2of10 = 0.0;
    static {
        log2of10 = log2(10.0);
    }
    public static double log2 (double x) {
        return Math.log(x)/ln2;
    }
    /**
     * The number of fraction bits in a double's significand; denominatorNeeded adds the
     * magnitude's bit count to it so a converted double keeps its low bits.
     */
    static final int doubleBits =                52;
    /**
     * Extra binary places added by the BigDecimal path, and subtracted again when toString decides
     * how many decimal places to print.
     */
    static final int goodMeasure_ =              10;


    ///					Fraction constructors

    public Fraction (BigInteger numeratorBI, int denominatorInt) {
        numerator_ = numeratorBI;
        denominator_ = denominatorInt;
    }

    public Fraction (String numStr, int denominatorInt) {
        numerator_ = new BigInteger(numStr.trim());
        denominator_ = denominatorInt;
    }

    public Fraction (String numStr, String denStr) {
        numerator_ = new BigInteger(numStr.trim());
        denominator_ = Integer.parseInt(denStr.trim());
    }

    public Fraction (Fraction fraction) {
        numerator_ = fraction.numerator_;
        denominator_ = fraction.denominator_;
    }

    ///						Create from doubles


    public Fraction (double value, int denominatorMinimum) {
        // Converts first and then only raises the exponent, so the result has at least
        // denominatorMinimum binary places but keeps more if the double needed them.
        init(value);
        setDenominatorMinValue(denominatorMinimum);
    }

    public Fraction (double value) {
        init(value);
    }


    ///				Create from BigDecimals or from Strings


    public Fraction (BigDecimal bigDecimal) {
        setFromBigDecimal(bigDecimal);
    }

    public Fraction (String strValue) {
    	// A leading dot gets a zero so the round-trip test below can match Double's own
    	// formatting, which always puts a digit before the point.
    	if (strValue.startsWith(".")) {
    		strValue = "0" + strValue;
    	}
        // Strings that Double.toString reproduces exactly, such as "0.5", take the double path;
        // others, such as "1" (printed as "1.0") or "0.10", go through BigDecimal and keep every
        // written digit. Unparsable text throws NumberFormatException from parseDouble.
        if (String.valueOf(Double.parseDouble(strValue)).equals(strValue) ) {
            double doubleValue = Double.parseDouble(strValue);
            init(doubleValue);
        } else {
            BigDecimal bigD = new BigDecimal (strValue);
            setFromBigDecimal(bigD);
        }

    }

    /**
     * Takes the exact binary expansion of the double, scales it by 2^denominator_ and removes the
     * decimal scale by integer division, which truncates toward zero. Example: 0.5 gives
     * denominator_ 53 and a BigDecimal 0.5 of scale 1; the product's unscaled value 5*2^53 divided
     * by 10 gives numerator_ 2^52.
     */
    private void init (double value) {
        denominator_ = denominatorNeeded(value);
        BigDecimal bigDV = new BigDecimal (value);
        BigDecimal scaledBD = bigDV.multiply(new BigDecimal(2.0).pow(denominator_));
        numerator_ = scaledBD.unscaledValue();

        BigInteger tenBig = new BigInteger("10");
        // new BigDecimal(2.0) is exactly 2 with scale 0, so the product's scale equals
        // bigDV.scale(); dividing the unscaled value by 10 to that power leaves the product's
        // integer part.
        int scaleBy10 = bigDV.scale();
        numerator_ = numerator_.divide(tenBig.pow(scaleBy10));
    }

    private void setFromBigDecimal (BigDecimal bigDV) {
        // A negative scale (e.g. 1E+3) is first raised to 0, so the decimal divisor below is never
        // a negative power of ten.
        if (bigDV.scale() < 0) bigDV = bigDV.setScale(0);
        int scale = bigDV.scale();
        // A decimal with s places needs about s*log2(10) bits, plus goodMeasure_. Example: 0.25
        // has scale 2, ceil(6.64) = 7, so denominator_ is 17 and numerator_ is 0.25*2^17 = 32768;
        // any further bits are truncated toward zero.
        int neededDenominator = (int) Math.ceil(log2of10 * scale);
        denominator_ = neededDenominator + goodMeasure_;
        BigDecimal scaledBD = bigDV.multiply(new BigDecimal(2.0).pow(denominator_));
        numerator_ = scaledBD.unscaledValue();

        BigInteger tenBig = new BigInteger("10");
        int scaleBy10 = bigDV.scale();
        numerator_ = numerator_.divide(tenBig.pow(scaleBy10));
    }

    /**
     * Divides exactly (a power-of-two divisor always gives a terminating decimal, so UNLIMITED
     * does not throw), rounds half-up to about (denominator_-10)/log2(10) places and strips
     * trailing zeros. Example: 0.25 at denominator_ 17 gets round(7/3.32) = 2 places and prints
     * "0.25"; 0.5 from a double at 53 gets 13 places and prints "0.5".
     */
    public String toString() {
        BigDecimal bigNum = new BigDecimal(numerator_);
        BigInteger denominatorBI = two.pow(denominator_);
        BigDecimal bigQuot = bigNum.divide(new BigDecimal(denominatorBI), MathContext.UNLIMITED);
        int desiredPlaces = Math.max(0, (int) Math.round((denominator_ - goodMeasure_)/log2of10));
        BigDecimal roundedAndRounded = bigQuot.setScale(desiredPlaces, RoundingMode.HALF_UP);
        BigDecimal strippedBigDec = roundedAndRounded.stripTrailingZeros();
        String plainString = strippedBigDec.toPlainString();
        return plainString;
    }

    /**
     * Returns 52 plus the ceiling of |log2|x||, so large and tiny magnitudes both get more binary
     * places: 1.0 gives 52, 8.0 and 0.125 both give 55, and 0.0003 gives 52+ceil(11.7) = 64. Zero
     * returns 0 because its log is undefined.
     */
    public static int denominatorNeeded (double numerator) {
        if (numerator == 0.0) return 0;
        double log2 = log2(Math.abs(numerator));
        log2 = Math.abs(log2);
        int bits = (int) Math.ceil(log2);
        return Math.max(0, doubleBits+bits);
    }

    public int getDenominator() {
        return denominator_;
    }

    public void setValue (Double value) {
        init(value);
    }

    public void setValue (Fraction fraction) {
        numerator_ = fraction.numerator_;
        denominator_ = fraction.denominator_;
    }

    /**
     * Only raises the exponent, shifting the numerator left by the same amount so the value is
     * unchanged; a smaller argument is ignored.
     */
    public void setDenominatorMinValue (int denominator) {
        if (denominator > denominator_) {
            numerator_ = numerator_.shiftLeft(denominator - denominator_);
            denominator_ = denominator;
        }
    }

    /**
     * Moves the exponent either way. Raising is exact; lowering passes a negative count to
     * shiftLeft, which BigInteger performs as an arithmetic right shift that floors: 3/2^1 set to
     * 0 becomes 1, and -3/2^1 becomes -2.
     */
    public void setDenominatorValue (int denominator) {
        if (denominator != denominator_) {
            numerator_ = numerator_.shiftLeft(denominator - denominator_);
            denominator_ = denominator;
        }
    }

    /**
     * Changes the given fractions in place so they share the largest exponent without changing
     * their values; callers that must keep their operands pass copies. With two arguments only the
     * smaller one is raised, with more every non-null one is raised, and zero or one argument does
     * nothing.
     */
    public static void setCommonDenominator (Fraction... fractions) {

        if (fractions.length == 2) {
            Fraction fracA = fractions[0];
            Fraction fracB = fractions[1];
            if (fracA.denominator_ > fracB.denominator_) {
                fracB.numerator_ = fracB.numerator_.shiftLeft(fracA.denominator_ - fracB.denominator_);
                fracB.denominator_ = fracA.denominator_;
            } else {
                if (fracB.denominator_ > fracA.denominator_) {
                    fracA.numerator_ = fracA.numerator_.shiftLeft(fracB.denominator_ - fracA.denominator_);
                    fracA.denominator_ = fracB.denominator_;
                }
            }
        } else if (fractions.length > 2){
            int max = fractions[0].denominator_;
            for (Fraction fraction: fractions) {
                if (fraction != null && fraction.denominator_ > max) max = fraction.denominator_;
            }
            for (Fraction fraction: fractions) {
                if (fraction != null) fraction.setDenominatorMinValue(max);
            }
        }
    }

    /**
     * Compares values, not representations, so 1/2^1 equals 2^52/2^53. Operands with different
     * exponents are copied before alignment, so neither is modified.
     */
    public boolean equals (Fraction fraction) {
        if (denominator_ != fraction.denominator_) {
            Fraction local = new Fraction(this);
            Fraction otherFraction = new Fraction(fraction);
            setCommonDenominator(local, otherFraction);
            return local.numerator_.equals(otherFraction.numerator_);
        } else {
            return numerator_.equals(fraction.numerator_);
        }
    }

    public boolean equals (Object obj) {
        if (this == obj) return true;
        else if (! (obj instanceof Fraction)) return false;
        else return equals((Fraction) obj);
    }

    /**
     * Removes the numerator's trailing zero bits and lowers the exponent to match, so every
     * representation of a value hashes alike, as equals requires. Example: 2^52/2^53 has k = 52,
     * leaving odd part 1 and exponent 1, the same as 1/2^1. Zero returns 0 whatever its exponent.
     */
    public int hashCode() {
        if (numerator_.signum() == 0) return 0;
        int k = numerator_.getLowestSetBit();
        return 31 * numerator_.shiftRight(k).hashCode() + (denominator_ - k);
    }

    /**
     * Returns -1, 0 or 1 from BigInteger.compareTo on the numerators once aligned copies share an
     * exponent.
     */
    public int compareTo (Fraction fraction) {
        if (denominator_ != fraction.denominator_) {
            Fraction local = new Fraction(this);
            Fraction otherFraction = new Fraction(fraction);
            setCommonDenominator(local, otherFraction);
            return local.numerator_.compareTo(otherFraction.numerator_);
        } else {
            return numerator_.compareTo(fraction.numerator_);
        }
    }

    /**
     * Exact: at a shared exponent the sum of the numerators is the sum of the values, and the
     * result takes the larger exponent.
     */
    public Fraction add(Fraction fraction) {
        if (denominator_ != fraction.denominator_) {
            Fraction local = new Fraction(this);
            Fraction otherFraction = new Fraction(fraction);
            setCommonDenominator(local, otherFraction);
            return new Fraction(local.numerator_.add(otherFraction.numerator_), local.denominator_);
        } else {
            return new Fraction(numerator_.add(fraction.numerator_), denominator_);
        }
    }

    public Fraction plus(Fraction fraction) {
        return add(fraction);
    }

    /**
     * Writes the sum that add computes into result and returns it, so a caller can reuse one
     * Fraction across repeated additions.
     */
    public Fraction add_A (Fraction fraction, Fraction result) {

        if (denominator_ != fraction.denominator_) {
        	Fraction local = new Fraction(this);
            Fraction otherFraction = new Fraction(fraction);
            setCommonDenominator(local, otherFraction);
            result.numerator_ = local.numerator_.add(otherFraction.numerator_);
            result.denominator_ = local.denominator_;
        } else {
            result.numerator_ = numerator_.add(fraction.numerator_);
            result.denominator_ = denominator_;
        }

        return result;
    }

    /**
     * Adds in place. The argument is copied first, so aligning can raise this object's exponent
     * but never changes the caller's operand.
     */
    public Fraction plus_equal(Fraction fraction) {
        Fraction other = new Fraction(fraction);
        if (denominator_ != fraction.denominator_) {
            setCommonDenominator(this, other);
        }
        numerator_ = numerator_.add(other.numerator_);
        return this;
    }

    public Fraction subtract (Fraction fraction) {
        if (denominator_ != fraction.denominator_) {
            Fraction local = new Fraction(this);
            Fraction otherFraction = new Fraction(fraction);
            setCommonDenominator(local, otherFraction);
            return new Fraction(local.numerator_.subtract(otherFraction.numerator_), local.denominator_);
        } else {
            return new Fraction(numerator_.subtract(fraction.numerator_), denominator_);
        }
    }

    public Fraction minus(Fraction fraction) {
        return subtract(fraction);
    }

    public Fraction subtract_A (Fraction fraction, Fraction result) {

        if (denominator_ != fraction.denominator_) {
        	Fraction local = new Fraction(this);
            Fraction otherFraction = new Fraction(fraction);
            setCommonDenominator(local, otherFraction);
            result.numerator_ = local.numerator_.subtract(otherFraction.numerator_);
            result.denominator_ = local.denominator_;
        } else {
            result.numerator_ = numerator_.subtract(fraction.numerator_);
            result.denominator_ = denominator_;
        }

        return result;
    }

    /**
     * The same in-place pattern as plus_equal, subtracting instead.
     */
    public Fraction minus_equal(Fraction fraction) {
        Fraction other = new Fraction(fraction);
        if (denominator_ != fraction.denominator_) {
            setCommonDenominator(this, other);
        }
        numerator_ = numerator_.subtract(other.numerator_);
        return this;
    }

    /**
     * At a shared exponent d, (a/2^d)(b/2^d) = ab/2^(2d); shifting the product right by d returns
     * it to exponent d, flooring the dropped bits. Example at d = 53: 2^52*2^52 = 2^104, shifted
     * right 53 gives 2^51, i.e. 0.5*0.5 = 0.25.
     */
    public Fraction times (Fraction fraction) {
        if (denominator_ != fraction.denominator_) {
            Fraction local = new Fraction(this);
            Fraction otherFraction = new Fraction(fraction);
            setCommonDenominator(local, otherFraction);
            return new Fraction(local.numerator_.multiply(otherFraction.numerator_).shiftRight(otherFraction.denominator_), local.denominator_);
        } else {
            return new Fraction(numerator_.multiply(fraction.numerator_).shiftRight(fraction.denominator_), denominator_);
        }
    }

    /**
     * The same computation as times.
     */
    public Fraction multiply (Fraction fraction) {
        if (denominator_ != fraction.denominator_) {
        	Fraction local = new Fraction(this);
            Fraction otherFraction = new Fraction(fraction);
            setCommonDenominator(local, otherFraction);
            return new Fraction(local.numerator_.multiply(otherFraction.numerator_).shiftRight(otherFraction.denominator_), local.denominator_);
        } else {
            return new Fraction(numerator_.multiply(fraction.numerator_).shiftRight(fraction.denominator_), denominator_);
        }
    }


    public Fraction multiply_A (Fraction fraction, Fraction result) {

        if (denominator_ != fraction.denominator_) {
            Fraction local = new Fraction(this);
            Fraction otherFraction = new Fraction(fraction);
            setCommonDenominator(local, otherFraction);
            result.numerator_ = local.numerator_.multiply(otherFraction.numerator_).shiftRight(otherFraction.denominator_);
            result.denominator_ = local.denominator_;
        } else {
            result.numerator_ = numerator_.multiply(fraction.numerator_).shiftRight(fraction.denominator_);
            result.denominator_ = denominator_;
        }

        return result;
    }


    /**
     * Multiplies in place; like plus_equal it may raise this object's exponent when the argument's
     * is larger, and it leaves the argument unchanged.
     */
    public Fraction times_equal(Fraction fraction) {
        if (denominator_ != fraction.denominator_) {
            Fraction other = new Fraction(fraction);
            setCommonDenominator(this, other);
            numerator_ = numerator_.multiply(other.numerator_).shiftRight(other.denominator_);
        } else {
            numerator_ = numerator_.multiply(fraction.numerator_).shiftRight(fraction.denominator_);
        }
        return this;
    }

    /**
     * At a shared exponent d, (a/2^d)/(b/2^d) = a/b, so a is shifted left by d before integer
     * division, truncating toward zero. Example at d = 2: 1.0/3.0 is (4<<2)/12 = 1, i.e. 0.25,
     * since only two binary places are kept. A zero divisor throws ArithmeticException from
     * BigInteger.divide.
     */
    public Fraction divide (Fraction fraction) {
        if (denominator_ != fraction.denominator_) {
            Fraction local = new Fraction(this);
            Fraction otherFraction = new Fraction(fraction);
            setCommonDenominator(local, otherFraction);
            return new Fraction(local.numerator_.shiftLeft(otherFraction.getDenominator()).divide(otherFraction.numerator_), local.denominator_);
        } else {
            return new Fraction(numerator_.shiftLeft(fraction.getDenominator()).divide(fraction.numerator_), denominator_);
        }
    }



    public Fraction timesScalar(int value) {
        return new Fraction(numerator_.multiply(new BigInteger(String.valueOf(value))), denominator_);
    }

    /**
     * Converts the double with its own exponent and multiplies, so the result takes the larger
     * exponent and is floored; the int overload above is exact and keeps this object's exponent.
     */
    public Fraction timesScalar (double value) {
        Fraction fraction = new Fraction(value);
        return fraction.multiply(this);
    }

    public Fraction doubled() {
        return new Fraction(numerator_.shiftLeft(1), denominator_);
    }


    public Fraction doubled_A (Fraction result) {
        result.numerator_ = numerator_.shiftLeft(1);
        result.denominator_ = denominator_;
        return result;
    }

    /**
     * The decimal digits the exponent's binary places correspond to, plus goodMeasure_: an
     * exponent of 53 gives ceil(15.95)+10 = 26.
     */
    public int decimalPrecision() {
        int decimalPrecision = (int) Math.ceil(denominator_/log2of10) + goodMeasure_;
        return decimalPrecision;
    }

    public Fraction sqrt() {

        int goodMeasure = 6;

        // For a value n/2^d the root is r/2^d with r = sqrt(n*2^d). Six extra bits are shifted in,
        // so the integer root carries three extra bits, which the final shift right by 3 removes
        // by flooring.
        BigInteger actualRoot = numerator_.shiftLeft(denominator_ + goodMeasure);

        // Newton iteration on the integer value until it stops changing
        BigInteger xn = new BigInteger("1");
        // Starts from a power of two near the root's size and applies the integer Newton step x -
        // (x^2 - N)/(2x) until a step leaves x unchanged. For N = 0 it settles at 1, which the
        // final shift turns into 0.
        xn = xn.shiftLeft(actualRoot.bitLength()/2);
        BigInteger lastValue = zero;
        while (xn.compareTo(lastValue) != 0) {
            lastValue = xn;
            xn = xn.subtract((xn.multiply(xn).subtract(actualRoot)).divide(two.multiply(xn)));

        }
        BigInteger rounded = xn.shiftRight(goodMeasure/2);
        return new Fraction(rounded, denominator_);
    }

    public boolean isPositive() {
        return numerator_.compareTo(zero) > 0;
    }

    public boolean isZero() {
        return numerator_.compareTo(zero) == 0;
    }

    public boolean isNegative() {
        return numerator_.compareTo(zero) < 0;
    }

    public Fraction abs () {
        return new Fraction(numerator_.abs(), denominator_);
    }

    /**
     * Converts the numerator and 2^denominator_ to double separately and divides, so the result
     * has only a double's precision.
     */
    public double doubleValue() {
        BigInteger denominator = new BigInteger("1").shiftLeft(denominator_);
        double dNum = numerator_.doubleValue();
        double value = dNum/(denominator.doubleValue());
        return value;
    }

    public byte byteValue() {
        return Double.valueOf(doubleValue()).byteValue();
    }

    public float floatValue() {
        return Double.valueOf(doubleValue()).floatValue();
    }

    /**
     * intValue rounds to nearest through Math.round, while longValue floors through
     * bigIntegerValue: 2.5 gives 3 and 2, and -1.5 gives -1 and -2.
     */
    public int intValue() {
        return (int) Math.round(doubleValue());
    }

    public long longValue() {
        BigInteger bigInt = bigIntegerValue();
        return bigInt.longValue();
    }

    public short shortValue() {
        return Double.valueOf(doubleValue()).shortValue();
    }

    /**
     * Precision is the length of the numerator's decimal string (a minus sign counts) plus
     * goodMeasure_; a numerator of 2^52 has 16 digits, giving 26 significant digits.
     */
    public BigDecimal bigDecimalValue() {
        BigDecimal bigNum = new BigDecimal(numerator_);
        BigInteger denominatorBI = two.pow(denominator_);
        BigDecimal bigQuot = bigNum.divide(new BigDecimal(denominatorBI), new MathContext(numerator_.toString().length() + goodMeasure_));
        return bigQuot;
    }

    /**
     * Copies this value and lowers the copy's exponent to 0, which floors toward negative
     * infinity.
     */
    public BigInteger bigIntegerValue() {
        Fraction jNum = new Fraction(this);
        jNum.setDenominatorValue(0);
        return jNum.numerator_;
    }

    /**
     * Serialises as "B", the numerator, a space and the exponent; the string "1" gives "B1024 10".
     */
    public String toTokens() {
        return "B" + numerator_.toString() + " " + denominator_;
    }

    /**
     * Builds a text report of sample operations on small decimals beside their expected results;
     * any Throwable from the square-root lines is caught and reported as a line of text.
     */
    public static String mathTest() {
        StringBuilder result = new StringBuilder(100000);
        result.append("Fraction Math Test:\n");
        Fraction a = new Fraction(0.0003);
        Fraction b = new Fraction(0.0004);
        Fraction sum1 = new Fraction(0.0005);
        Fraction diff1 = new Fraction(0.00005);
        Fraction diff2 = new Fraction(0.00035);
        Fraction diff3 = new Fraction(0.00025);
        result.append("Add 0.0003+0.00005:  ").append(a).append(" + ").append(diff1).append(" = ").append(a.add(diff1)).append(" expected = ").append(diff2).append(" or ").append(a.add(diff1).floatValue()).append("\n");
        result.append("Subt0.0003-0.00005: ").append(a).append(" - ").append(diff1).append(" = ").append(a.subtract(diff1)).append(" expected = ").append(diff3).append(" or ").append(a.subtract(diff1).floatValue()).append("\n");
        result.append("Mult0.0003*0.00005: ").append(a).append(" * ").append(diff1).append(" = ").append(a.multiply(diff1)).append(" or ").append(a.multiply(diff1).floatValue()).append("expected = 1.5e-8\n");
        try {
            result.append("Pythag (sqrt (+ (* 0.0003 0.0003) (* 0.0004 0.0004))) = ").
                append(a.multiply(a).add(b.multiply(b)).sqrt()).
                append(" expected = ").append(sum1).
                append("\n");
            result.append("    which is ").append(a.multiply(a).add(b.multiply(b)).sqrt().floatValue()).append("\n");
        } catch(Throwable t) {
            result.append("Error taking sqrt in Fraction.mathTest() \n");
        }
        result.append("Div 0.00025/0.0005 = 1/2 and 0.0005/0.00025 = 2: ").
            append(diff3.divide(sum1).doubleValue()).append(" and ").append( sum1.divide(diff3).doubleValue()).append("\n");
        result.append("Times Scalar 0.0004 * 10 = ").append(b.timesScalar(10)).append("\n");
        result.append("Times Scalar 0.0004 * 10 doubleValue = ").append(b.timesScalar(10).doubleValue()).append("\n");
        result.append("Times Scalar 0.0004 * 0.0000010 = ").append(b.timesScalar(0.000001)).append("\n");
        result.append("Times Scalar 0.0004 * 0.0000010 doubleValue = ").append(b.timesScalar(0.000001).doubleValue()).append("\n");
        BigDecimal bd = new BigDecimal("-0.000010000200003000040000500006");
        Fraction frac = new Fraction(bd);
        result.append("Input is BigDecimal('-0.000010000200003000040000500006').  Generated Fraction is ").append(frac).append("\n");
        String normalResult = result.toString();
        return normalResult;
    }

}

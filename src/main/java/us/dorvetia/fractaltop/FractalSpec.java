/*
 * Holds the settings for rendering one fractal view: exact center, coefficient and translation
 * quaternions, double-precision axis vectors, image size, panel tiling, iteration depth and
 * coloring options, plus a cache of corner and step values. parseParmsString builds an instance
 * from parenthesized parameter text of the kind toString(int, String) writes, and carries the
 * comment separately. setCommonDenominators and setNecessaryPrecision act on all twelve Fraction
 * components at once. The precision they set is computed from range, pix_width, panels, depth and
 * extraPrecision at the moment of the call. The copy constructor builds new quaternion objects,
 * while assignFrom refills existing ones.
 */
package us.dorvetia.fractaltop;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;

public class FractalSpec {

    public static final int CENTER = 0, COEFF = 1, TRANS = 2;
    /**
     * Allowed values of interpolateColors; gifColorsP treats INTERPOLATE_OFF differently from the
     * others.
     */
    public static final int INTERPOLATE_OFF = 0, INTERPOLATE_HSB = 1, INTERPOLATE_RGB = 2, INTERPOLATE_INVERSE_HSB = 3;

    public final BigQuaternion center;
    public final BigQuaternion coeff;
    public final BigQuaternion trans;
    public final FastQuaternion vx;
    public final FastQuaternion vy;
    public FastQuaternion vz;
    public double range = 2.7;
    public int rangeOver = 0;
    public int pix_width = 550;
    public int pix_height = 550;
    public int depth = 1000;
    public String which = "Mandelbrot";
    public int panels = 1;
    public int panel_x = 0;
    public int panel_y = 0;
    public int colorsCount = 256;
    public int interpolateColors = INTERPOLATE_OFF;
    public int extraPrecision = 6;
    public double loops_per_color = 1;
    public boolean hifi_p = false;
    public String trapPathname = null;
    public double version;
    public double hAxisScale = 1;
    public ThumbNailProducer thumbNail;
    public boolean loggingP_ = false;
    public boolean ioToURLP_ = false;
    public boolean colorsFromTrapP_ = false;
    public boolean userWantsToAddComment_ = false;
    public java.awt.Dimension wHRatio_ = new java.awt.Dimension(-1, -1);

    /**
     * Within this class it is set only by parseParmsString from the reader's comment, and is empty
     * otherwise.
     */
    private String comment_ = "";

    public String getComment() { return comment_; }
    private void setComment(String comment) { comment_ = comment; }

    /** Constructor for fractal specification */
    public FractalSpec() {
        center = new BigQuaternion();
        coeff = new BigQuaternion();
        trans = new BigQuaternion();
        vx = new FastQuaternion();
        vy = new FastQuaternion();
        vz = new FastQuaternion();
        vx.r = 1.0;
        vy.i = 1.0;
        thumbNail = null;
        version = 5.1;
        cache_is_current = false;
        lox = new BigQuaternion();
        hiy = new BigQuaternion();
        incx = new BigQuaternion();
        incy = new BigQuaternion();
    }

    /**
     * With setDefaults true it also puts the center's real part at -0.75 and the coefficient's
     * real part at 1.0, then puts all twelve exact components on one denominator. With false it
     * matches the no-arg constructor.
     */
    public FractalSpec(boolean setDefaults) {
        center = new BigQuaternion();
        coeff = new BigQuaternion();
        trans = new BigQuaternion();
        vx = new FastQuaternion();
        vy = new FastQuaternion();
        vz = new FastQuaternion();
        vx.r = 1.0;
        vy.i = 1.0;
        thumbNail = null;
        version = 5.1;

        if (setDefaults) {
            center.r = new Fraction( -0.75 );
            coeff.setR( 1.0 );
            setCommonDenominators();
        }

        cache_is_current = false;
        lox = new BigQuaternion();
        hiy = new BigQuaternion();
        incx = new BigQuaternion();
        incy = new BigQuaternion();
    }


    /**
     * Encodes the text as UTF-8 and wraps it in a UTF-8 reader so FTArgReader can consume it like
     * a file, passing version -1. Any Throwable from reading or parsing is reported through
     * FTCentral.message and turns into a null result, so callers must check for null.
     */
    public static FractalSpec parseParmsString (String parms) {
        int version = -1;
        try {
            byte[] bytes = parms.getBytes(StandardCharsets.UTF_8);
            InputStream in = new ByteArrayInputStream( bytes );
            InputStreamReader reader = new InputStreamReader( in, StandardCharsets.UTF_8 );
            FTArgReader argReader = new FTArgReader() ;
            FractalSpec rFromArgs = argReader.readArgFile(reader, version);
            rFromArgs.setComment( argReader.getComment() );
            return rFromArgs;
        }
        catch (Throwable t) {
            FTCentral.message("FTCanvas.parseParmsString - ERROR: " +
                    FTCentral.getExceptionSynopsis(t), true);
        }
        return null;
    }



    /**
     * True only for exactly 256 colors combined with either no interpolation or exactly one loop
     * per color. For example, 256 colors with INTERPOLATE_HSB and loops_per_color 2.0 gives false,
     * the same with 1.0 gives true, and 255 colors always gives false.
     */
    public boolean gifColorsP() {
        return ( ( colorsCount == 256 ) &&
                ( ( interpolateColors == INTERPOLATE_OFF ) ||
                ( loops_per_color == 1.0 ) ) );
    }

    public double getRange() {
        return range;
    }

    public String getWhichFractal() {
        return which;
    }

    /**
     * Hands all twelve components of center, coeff and trans to a single Fraction call so they are
     * treated together.
     */
    public void setCommonDenominators() {
        Fraction.setCommonDenominator(
                center.r, center.i, center.j, center.k,
                coeff.r,  coeff.i,  coeff.j,  coeff.k,
                trans.r,  trans.i,  trans.j,  trans.k
        );
    }


    /**
     * The constructors start this flag false, and the copy constructor and assignFrom copy it.
     * setCache leaves it unchanged, so callers update it themselves.
     */
    public boolean cache_is_current ;
    public final BigQuaternion lox ;
    public final BigQuaternion hiy ;
    public final BigQuaternion incx ;
    public final BigQuaternion incy ;

    /**
     * Writes each argument into the matching final cache quaternion through assign_from instead of
     * replacing the field reference.
     */
    public void setCache (BigQuaternion from_lox, BigQuaternion from_hiy,
                          BigQuaternion from_incx, BigQuaternion from_incy) {
        lox.assign_from(from_lox) ;
        hiy.assign_from(from_hiy) ;
        incx.assign_from(from_incx) ;
        incy.assign_from(from_incy) ;
    }



    public void normalizeAxes() {
        vx.normalize_n();
        vy.normalize_n();
        vz.normalize_n();
    }



    /**
     * Adds three bit counts: what Fraction.denominatorNeeded gives for one pixel's width across
     * the whole tiled image, the ceiling of the absolute Fraction.log2 of depth, and
     * extraPrecision. With the defaults the pixel width is 2.7 / (550 * 1) ≈ 0.00491 and
     * extraPrecision adds 6. The int product pix_width * panels is formed first, so a product of 0
     * makes the double division infinite, or NaN when range is also 0.
     */
    public int neededBitsOfPrecision() {

        return Fraction.denominatorNeeded(range / ( pix_width * panels)) +
                (int)Math.ceil( Math.abs( Fraction.log2( depth ))) + extraPrecision ;
    }

    /**
     * Computes the bit count once and gives the same denominator size to each of the twelve
     * components of center, coeff and trans.
     */
    public void setNecessaryPrecision() {

        int needed_bits = neededBitsOfPrecision() ;
        center.r.setDenominatorValue(needed_bits);
        center.i.setDenominatorValue(needed_bits);
        center.j.setDenominatorValue(needed_bits);
        center.k.setDenominatorValue(needed_bits);
        coeff.r.setDenominatorValue(needed_bits);
        coeff.i.setDenominatorValue(needed_bits);
        coeff.j.setDenominatorValue(needed_bits);
        coeff.k.setDenominatorValue(needed_bits);
        trans.r.setDenominatorValue(needed_bits);
        trans.i.setDenominatorValue(needed_bits);
        trans.j.setDenominatorValue(needed_bits);
        trans.k.setDenominatorValue(needed_bits);
    }




    /**
     * Each key opens with " )(" right after the previous value. For example, log_id 3 makes the
     * text start "((log_id 3 )(version 5.1 )(ct_r ". The final "))" closes the last pair and the
     * outer list.
     */
    public String toString ( int log_id, String comment ) {
        StringBuilder parmsBuilder = new StringBuilder();
        parmsBuilder.append( "((log_id " );
        parmsBuilder.append( log_id );
        parmsBuilder.append( " )(version " );
        parmsBuilder.append( version );

        parmsBuilder.append( " )(ct_r " );
        parmsBuilder.append( center.rToString() );

        parmsBuilder.append( " )(ct_i " );
        parmsBuilder.append( center.iToString()  );

        parmsBuilder.append( " )(ct_j " );
        parmsBuilder.append( center.jToString() );

        parmsBuilder.append( " )(ct_k " );
        parmsBuilder.append( center.kToString() );

        parmsBuilder.append( " )(co_r " );
        parmsBuilder.append( coeff.rToString() );

        parmsBuilder.append( " )(co_i " );
        parmsBuilder.append( coeff.iToString() );

        parmsBuilder.append( " )(co_j " );
        parmsBuilder.append( coeff.jToString() );

        parmsBuilder.append( " )(co_k " );
        parmsBuilder.append( coeff.kToString() );

        parmsBuilder.append( " )(tr_r " );
        parmsBuilder.append( trans.rToString() );

        parmsBuilder.append( " )(tr_i " );
        parmsBuilder.append( trans.iToString() );

        parmsBuilder.append( " )(tr_j " );
        parmsBuilder.append( trans.jToString() );

        parmsBuilder.append( " )(tr_k " );
        parmsBuilder.append( trans.kToString() );

        parmsBuilder.append( " )(vx_r " );
        parmsBuilder.append( vx.rToString() );

        parmsBuilder.append( " )(vx_i " );
        parmsBuilder.append( vx.iToString() );

        parmsBuilder.append( " )(vx_j " );
        parmsBuilder.append( vx.jToString() );

        parmsBuilder.append( " )(vx_k " );
        parmsBuilder.append( vx.kToString() );

        parmsBuilder.append( " )(vy_r " );
        parmsBuilder.append( vy.rToString() );

        parmsBuilder.append( " )(vy_i " );
        parmsBuilder.append( vy.iToString() );

        parmsBuilder.append( " )(vy_j " );
        parmsBuilder.append( vy.jToString() );

        parmsBuilder.append( " )(vy_k " );
        parmsBuilder.append( vy.kToString() );

        parmsBuilder.append( " )(range " );
        parmsBuilder.append( range );

        // The hifi_p is always print; defualts false
        parmsBuilder.append( " )(hifi ");
        parmsBuilder.append( ( hifi_p ? "T" : "F" ) );

        parmsBuilder.append( " )(rangeOver " );
        parmsBuilder.append( rangeOver );

        parmsBuilder.append( " )(colorsCount " );
        parmsBuilder.append( colorsCount  );

        parmsBuilder.append( " )(interpolate " );
        parmsBuilder.append( interpolateColors );

        parmsBuilder.append( " )(panels " );
        parmsBuilder.append( panels  );

        parmsBuilder.append( " )(panel_x " );
        parmsBuilder.append( panel_x );

        parmsBuilder.append( " )(panel_y " );
        parmsBuilder.append( panel_y );

        parmsBuilder.append( " )(width " );
        parmsBuilder.append( pix_width );

        parmsBuilder.append( " )(height " );
        parmsBuilder.append( pix_height );

        parmsBuilder.append( " )(depth " );
        parmsBuilder.append( depth );

        parmsBuilder.append( " )(id " );
        parmsBuilder.append( which );

        parmsBuilder.append( " )(loops_per_color " );
        parmsBuilder.append( loops_per_color );

        // The trapPathname key is left out entirely when the path is null or only whitespace.
        if (trapPathname != null && ! trapPathname.trim().isEmpty()) {
            parmsBuilder.append(" )(trapPathname ");
            parmsBuilder.append(trapPathname);
        }

        parmsBuilder.append( " )(comment ");

        parmsBuilder.append("Created: ");

        // Stamps the current date and time in the default locale's medium date and short time
        // style, so two calls on an unchanged spec can produce different text.
        parmsBuilder.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date()) );

        parmsBuilder.append(" by Fractal Top ver. 5.1");
        // A non-empty caller comment is wrapped in " -*- " markers, while null or empty adds
        // nothing.
        if ( comment  != null && ! comment.isEmpty()) {
            parmsBuilder.append( " -*- ");
            parmsBuilder.append(comment);
            parmsBuilder.append(" -*- ");
        }

        // The end_of_comment word marks where the free-text comment value stops, before the
        // closing parentheses.
        parmsBuilder.append( " end_of_comment ");

        parmsBuilder.append( "))" );
        return parmsBuilder.toString();
    }


    /**
     * Each quaternion field gets a new object filled from arg's values, so the two specs hold
     * distinct quaternion objects. thumbNail is shared by reference, and wHRatio_ takes arg's
     * width and height into this spec's own Dimension.
     */
    public FractalSpec(FractalSpec arg) {
        center = new BigQuaternion();
        coeff = new BigQuaternion();
        trans = new BigQuaternion();
        vx = new FastQuaternion();
        vy = new FastQuaternion();
        vz = new FastQuaternion();
        center.assign_from(arg.center);
        vx.assign_from(arg.vx);
        vy.assign_from(arg.vy);
        vz.assign_from(arg.vz);
        coeff.assign_from(arg.coeff);
        trans.assign_from(arg.trans);
        range = arg.range;
        rangeOver = arg.rangeOver;
        pix_width = arg.pix_width;
        pix_height = arg.pix_height;
        depth = arg.depth;
        which = arg.which;
        panels = arg.panels;
        panel_x = arg.panel_x;
        panel_y = arg.panel_y;
        colorsCount = arg.colorsCount;
        interpolateColors = arg.interpolateColors;
        loops_per_color = arg.loops_per_color;
        hifi_p = arg.hifi_p;
        version = arg.version ;
        extraPrecision = arg.extraPrecision ;
        hAxisScale = arg.hAxisScale ;
        thumbNail = arg.thumbNail;
        cache_is_current = arg.cache_is_current;
        lox = new BigQuaternion( arg.lox ) ;
        hiy = new BigQuaternion( arg.hiy ) ;
        incx = new BigQuaternion( arg.incx ) ;
        incy = new BigQuaternion( arg.incy ) ;
        trapPathname = arg.trapPathname;
        wHRatio_.setSize(arg.wHRatio_);
    }


    /**
     * Overwrites this spec in place, because the quaternion fields are final and can only be
     * refilled through assign_from. Returns this so calls can chain.
     */
    public FractalSpec assignFrom(FractalSpec arg) {

        center.assign_from(arg.center);
        coeff.assign_from(arg.coeff);
        trans.assign_from(arg.trans);
        vx.assign_from(arg.vx);
        vy.assign_from(arg.vy);
        vz.assign_from(arg.vz);

        range = arg.range;
        rangeOver = arg.rangeOver;
        pix_width = arg.pix_width;
        pix_height = arg.pix_height;
        depth = arg.depth;
        which = arg.which;
        panels = arg.panels;
        panel_x = arg.panel_x;
        panel_y = arg.panel_y;
        colorsCount = arg.colorsCount;
        interpolateColors = arg.interpolateColors;
        loops_per_color = arg.loops_per_color;
        hifi_p = arg.hifi_p;
        version = arg.version ;
        extraPrecision = arg.extraPrecision ;
        hAxisScale = arg.hAxisScale ;
        thumbNail = arg.thumbNail;
        cache_is_current = arg.cache_is_current;
        lox.assign_from( arg.lox ) ;

        hiy.assign_from( arg.hiy ) ;


        incx.assign_from( arg.incx ) ;

        incy.assign_from( arg.incy ) ;
        trapPathname = arg.trapPathname;

        return this ;
    }


    /**
     * Strings which and trapPathname are compared null-safely, so two nulls match. Doubles use ==,
     * so a NaN range never matches and 0.0 matches -0.0.
     */
    public boolean equal_p(FractalSpec a) {
        return (center.equal_p(a.center) &&
                vx.equals(a.vx) &&
                vy.equals(a.vy) &&
                coeff.equal_p(a.coeff) &&
                trans.equal_p(a.trans) &&
                range == a.range &&
                rangeOver == a.rangeOver &&
                pix_width == a.pix_width &&
                pix_height == a.pix_height &&
                depth == a.depth &&
                (which == null ? a.which == null
                        : which.equals(a.which) ) &&
                panels == a.panels &&
                panel_x == a.panel_x &&
                panel_y == a.panel_y &&
                loops_per_color == a.loops_per_color &&
                hifi_p == a.hifi_p &&
                version == a.version &&
                extraPrecision == a.extraPrecision &&
                interpolateColors == a.interpolateColors &&
                (trapPathname == null ? a.trapPathname == null
                        : (a.trapPathname != null && trapPathname.equals(a.trapPathname)) ) &&
                //thumbNail equality none
                //cache_ not checked nor are lox, hiy, incx, incy
                hAxisScale == a.hAxisScale

        );
    }
}

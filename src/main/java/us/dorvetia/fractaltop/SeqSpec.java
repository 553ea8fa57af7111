/*
 * Holds the settings for a multi-frame fractal sequence (zoom, pivot, shift or interpolation) and
 * an optional square grid of panels per frame, and derives each frame's FractalSpec from a stored
 * start spec and, for zoom and interpolation, an end spec. Callers set the public fields and
 * specs, check readyP, then call advance with rising frame numbers. advance steps through the
 * panel grid first and computes the next frame only once the grid wraps, clearing enabled_p when
 * the frames run out. manualStep rebuilds any frame directly from the start spec. pathname turns
 * destination, frameNumber_ and panel position into each output file name.
 */
package us.dorvetia.fractaltop;

/** Specification and support for a sequence of Fractals. */

public class SeqSpec {

    public SeqSpec() { }

    /**
     * start_p and end_p choose whether the start and end specs, with their window numbers, are
     * copied as well as the plain settings.
     */
    public SeqSpec(SeqSpec rhv, boolean start_p, boolean end_p) {
        assignFrom(rhv, start_p, end_p);
    }

    /**
     * The two panel-order flags are not copied and keep this object's own values; with start_p or
     * end_p false, the matching spec and window number are also left as they were.
     */
    public void assignFrom(SeqSpec rhv, boolean start_p, boolean end_p) {
        choice = rhv.choice;
        whichShift = rhv.whichShift;
        enabled_p = rhv.enabled_p;
        pause_p = rhv.pause_p;
        destination = rhv.destination;
        frames = rhv.frames;
        degrees = rhv.degrees;
        hShift = rhv.hShift;
        vShift = rhv.vShift;
        wShift = rhv.wShift;
        horiz_p_ = rhv.horiz_p_;
        frameNumber_ = rhv.frameNumber_;
        useGIF_p_ = rhv.useGIF_p_;
        useFTR_p_ = rhv.useFTR_p_;
        // setStartSpec copies into this object's own FractalSpec instance instead of keeping rhv's
        // reference.
        if (start_p) { setStartSpec(rhv.startSpec()); startWindowNumber_ = rhv.startWindowNumber_; }
        if (end_p) { setEndSpec(rhv.endSpec()); endWindowNumber_ = rhv.endWindowNumber_; }
    }

    //***********
    // Instance fields
    //
    public int choice = ZOOM;       // Sequence type choice
    public int whichShift = 0;      // Which parameter to shift in SHIFT sequence
    public boolean enabled_p = false;   // Sequence is initialized and loaded.
    public boolean pause_p = false;     // Pause between frames
    public boolean advancePanelsBackwards_p = false;
    public boolean advanceRowByRow_p = true; // Row by row or column by column
    public String destination = ""; // Destination pathname prefix
    public int frames = 1;          // How many frames in the sequence
    public double degrees = 180;    // Degrees of rotation of PIVOT sequence type.
    public double hShift = 0;       // Horizontal SHIFT amount.
    public double vShift = 0;       // Vertical SHIFT amount.
    public double wShift = 0;       // w SHIFT amount.
    /**
     * Set by advance, manualStep and setFrameNumber; read by pathname and by each advanceThe
     * method to place the frame.
     */
    private int frameNumber_ = 0;           // Current progress frame number
    private final int jumpToFrameNumber_ = -1;  // User requested to jump this frame number
    private boolean horiz_p_ = false;       // Which quaternion axis to pivot around?
    private int startWindowNumber_ = 1;   // Associate this window number for later redraw
    private int endWindowNumber_ = 2;
    /**
     * Null until set; advance reads startSpec_.panels directly, so a start spec must be set before
     * advance is called.
     */
    private FractalSpec startSpec_ = null;      // Starting specification
    private FractalSpec endSpec_ = null;        // Ending specification
    private boolean useGIF_p_ = false;
    private boolean useFTR_p_ = false;

    //***********
    // Instance methods
    //
    public boolean horizontalPivotP() { return horiz_p_; }
    public void setHorizontalPivotP(boolean h_p) { horiz_p_ = h_p; }
    public int startWindowNumber() { return startWindowNumber_; }
    public int endWindowNumber() { return endWindowNumber_; }
    public void setStartWindowNumber(int n) { startWindowNumber_ = n; }
    public void setEndWindowNumber(int n) { endWindowNumber_ = n; }
    public FractalSpec startSpec() { return startSpec_; }
    public FractalSpec endSpec() { return endSpec_; }
    public void setUseGIF_p(boolean b) { useGIF_p_ = b; }
    public void setUseFTR_p(boolean b) { useFTR_p_ = b; }
    /**
     * Null clears the spec; otherwise an existing instance is reused and overwritten, so a
     * reference obtained earlier from startSpec() sees the new values.
     */
    public void setStartSpec(FractalSpec fs) {
        if (fs == null) { startSpec_ = null; return; }
        if (startSpec_ == null) startSpec_ = new FractalSpec();
        startSpec_.assignFrom(fs);
    }
    public void setEndSpec(FractalSpec fs) {
        if (fs == null) { endSpec_ = null; return; }
        if (endSpec_ == null) endSpec_ = new FractalSpec();
        endSpec_.assignFrom(fs);
    }

    /** Is the sequence ready to load and start computing?
        @param pleaseComplain_p true if user should be so informed.
        @return true if the sequence is ready to start. */
    public boolean readyP(boolean pleaseComplain_p) {
        // A destination of at least two characters is required only when not pausing between
        // frames; a null destination passes this check.
        if (!pause_p && destination != null && destination.length() < 2) {
            if (pleaseComplain_p) FTCentral.message("SeqSpec.readyP: Need to specify destination pathname.",
                false);
            return false;
        }
        if (!enabled_p) {
            if (pleaseComplain_p) FTCentral.message("Sequence is not initialized.", false);
            return false;
        }
        if (startSpec_ == null) {
            if (pleaseComplain_p) FTCentral.message("First frame is not initialized.", false);
            return false;
        }
        // At least two frames or a panel grid wider than one is needed; panels counts panels along
        // each side of the grid.
        if (frames <= 1 && startSpec_.panels <= 1) {
            if (pleaseComplain_p) FTCentral.message("One sequence frame and one panel is not a sequence.",
                false);
            return false;
        }
        // A single frame split into panels needs none of the type-specific checks below.
        if (frames == 1) return true;
        if (choice == ZOOM || choice == INTERPOLATE) {
            if (endSpec_ == null) {
                if (pleaseComplain_p) FTCentral.message("No final frame chosen for ZOOM sequence.", false);
            }
            return (endSpec_ != null);
        } else if (choice == PIVOT) {
            if (degrees == 0) {
                if (pleaseComplain_p) FTCentral.message("Total degrees of PIVOT = 0, so no sequence.",false);
            }
            return (degrees != 0);
        } else if (choice == SHIFT) {
            boolean allZero = (hShift == 0 && vShift == 0 && wShift == 0);
            if (allZero) {
                if (pleaseComplain_p) FTCentral.message("Total SHIFT = 0, so no sequence.",false);
            }
            return !allZero;
        }
        // Reached only when choice is none of the four type constants.
        if (pleaseComplain_p) FTCentral.message("Internal error in sequence type choice.", false);
        return false;
    }

    /** Set the current frame number. */
    public void setFrameNumber(int n) { frameNumber_ = n; }

    /** Current frame number. */
    public int getFrameNumber() { return frameNumber_; }

    /** Is this destination specification a URL?
        @return true if the destination begins with one of three supported protocol specifications. */
    public boolean destinationURLP() {
        String ld = destination.toLowerCase();
        return ld.startsWith("http://") || ld.startsWith("ftp://")  || ld.startsWith("file://");
    }

    // Zero-padded to as many digits as max needs.
    private String ZeroPaddedIntString(int n, int max) {
        // Digit count is ceil(log10(max + 1)): max 9 gives 1 digit, max 10 gives 2, max 119 gives
        // 3; callers pass frames - 1 or panels - 1 only when those exceed 1, so max is at least 1.
        int ndg = (int) Math.ceil(Math.log10(max + 1));
        return String.format("%0" + ndg + "d", n);
    }

    /** Determine the pathname for the current frame.
        @param fs specification for the fractal to be saved.
        @return pathname of file where the fractal will be saved. */
    public String pathname(FractalSpec fs) {
        // Example: destination "out", ZOOM, frames 120, frame 7, panels 3, panel_y 1, panel_x 2
        // gives "out-z007-y1-x2.png"; with panels 1 it gives "out-z007.png".
        StringBuffer sb = new StringBuffer(8);
        // A separator is added only when destination does not already end in one.
        if (!destination.endsWith("-") && !destination.endsWith("_")) sb.append("-");
        if (frames > 1) {
            // INTERPOLATE frames get no letter, only the number.
            if (choice == ZOOM) sb.append("z");
            else if (choice == PIVOT) sb.append("p");
            else if (choice == SHIFT) sb.append("s");
            sb.append(ZeroPaddedIntString(frameNumber_, frames - 1));
            if (fs.panels > 1) sb.append("-");
        }
        if (fs.panels > 1) {
            sb.append("y");
            sb.append(ZeroPaddedIntString(fs.panel_y, fs.panels - 1));
            sb.append("-x");
            sb.append(ZeroPaddedIntString(fs.panel_x, fs.panels - 1));
        }
        // GIF takes precedence over FTR; PNG is the default.
        if (useGIF_p_) sb.append(".gif");
        else if (useFTR_p_) sb.append(".ftr");
        else sb.append(".png");
        return destination + sb;
    }

    /** Advance the FractalSpec for the current sequence kind.
        @param fs FractalSpec to modify
        @param frameNumber frame number for the next frame or panel in the progress sequence.
        @return true if the sequence should continue. */
    public boolean advance(FractalSpec fs, int frameNumber) {
        // Constant false, so the trace prints below never run.
        boolean debug = (1 == 0);
        // With no panel grid, a sequence already disabled (for example after its last frame) stops
        // here.
        if (startSpec_.panels <= 1 && !enabled_p) { if (debug) System.out.println("SeqSpec.advance exit 1f"); return false; }
        // While panels remain in the grid, only the panel position changes and the frame stays the
        // same; the frame advances only after the grid wraps back to its first panel.
        if (advanceThePanel(fs)) { if (debug) System.out.println("SeqSpec.advance exit 2t"); return true; }
        frameNumber_ = frameNumber;
        // frameNumber counts from 0, so reaching frames means every frame is done; enabled_p is
        // cleared to end the run.
        if (frameNumber_ >= frames) { if (debug) System.out.println("SeqSpec.advance exit 3f"); enabled_p = false; return false; }
        if (choice == ZOOM) {
            if (endSpec_ != null) { if (debug) System.out.println("SeqSpec.advance exit 4"); return advanceTheZoom(fs); }
            else System.err.println("No final frame given for zoom sequence.");
        } else if (choice == PIVOT) {
            if (degrees != 0) { if (debug) System.out.println("SeqSpec.advance exit 5A"); return advanceThePivot(fs); }
            else System.err.println("Zero degrees given for pivot, stopping.");
        } else if (choice == INTERPOLATE) {
            if (endSpec_ != null) { if (debug) System.out.println("SeqSpec.advance exit 5B"); return advanceTheInterpolation(fs); }
            else System.err.println("No final frame given for zoom sequence.");
        } else if (choice == SHIFT) {
            boolean allZero = (hShift == 0 && vShift == 0 && wShift == 0);
            if (!allZero) { if (debug) System.out.println("SeqSpec.advance exit 6"); return advanceTheShift(fs); }
            else System.err.println("Zero shift given for sequence, stopping.");
        } else FTCentral.message("Internal error in SeqSpec.advance: choice = " + choice, true);
        return false;
    }

    /** Create fractal specification for manual advancing one frame. */
    public boolean manualStep(FractalSpec fractSpec, int frameNumber) {
        // Starts from the start spec each time, so the frame depends only on frameNumber and not
        // on earlier steps.
        if ((startSpec_ == null || startSpec_.panels <= 1) && !enabled_p) return false;
        // The advanceThe methods read frameNumber_, so it must be set before they run.
        frameNumber_ = frameNumber;
        fractSpec.assignFrom(startSpec_);
        if (choice == ZOOM) {
            if (endSpec_ != null) return advanceTheZoom(fractSpec);
            else System.err.println("No final frame given for zoom sequence.");
        } else if (choice == PIVOT) {
            if (degrees != 0) return advanceThePivot(fractSpec);
            else System.err.println("Zero degrees given for pivot, stopping sequence.");
        } else if (choice == INTERPOLATE) {
            if (endSpec_ != null) return advanceTheInterpolation(fractSpec);
            else System.err.println("No final frame given for interpolation sequence.");
        } else if (choice == SHIFT) {
            boolean allZero = (hShift == 0 && vShift == 0 && wShift == 0);
            if (!allZero) return advanceTheShift(fractSpec);
            else System.err.println("Zero increment given for shift, stopping sequence.");
        } else FTCentral.message("Internal error in SeqSpec.advance: choice = " + choice, true);
        return false;
    }

    /**
     * Walks panel_x and panel_y over a panels-by-panels grid and returns true after moving to
     * another panel, or false after wrapping to the first corner. Forward row by row with panels
     * 2: (y0,x0), (0,1), (1,0), (1,1), then wrap to (0,0) and false. Backward runs the same path
     * reversed and wraps to (panels-1, panels-1).
     */
    private boolean advanceThePanel(FractalSpec fs) {
        if (startSpec_ == null || startSpec_.panels <= 1) return false;
        // Row by row moves panel_x fastest; column by column moves panel_y fastest.
        if (advanceRowByRow_p) {
            if (advancePanelsBackwards_p) {
                if (fs.panel_x > 0) --fs.panel_x;
                else if (fs.panel_y > 0) { --fs.panel_y; fs.panel_x = startSpec_.panels - 1; } // Next row
                else { fs.panel_y = fs.panel_x = startSpec_.panels - 1; return false; }
            } else {
                if (fs.panel_x < startSpec_.panels - 1) ++fs.panel_x;
                else if (fs.panel_y < startSpec_.panels-1) { ++fs.panel_y; fs.panel_x = 0; } // Next row
                else { fs.panel_x = fs.panel_y = 0; return false; }
            }
        } else {
            if (advancePanelsBackwards_p) {
                if (fs.panel_y > 0) --fs.panel_y;
                else if (fs.panel_x > 0) { --fs.panel_x; fs.panel_y = startSpec_.panels - 1; }  // Next column
                else { fs.panel_x = fs.panel_y = startSpec_.panels - 1; return false; }
            } else {
                if (fs.panel_y < startSpec_.panels - 1) ++fs.panel_y;
                else if (fs.panel_x < startSpec_.panels-1) { ++fs.panel_x; fs.panel_y = 0; }  // Next column
                else { fs.panel_x = fs.panel_y = 0; return false; }
            }
        }
        FTCentral.message("Beginning panel: vert = " + fs.panel_y + " horiz = " + fs.panel_x, false);
        return true;
    }

    /**
     * Makes ss the spec with the larger range and es the one with the smaller, and counts fn from
     * ss, so the work below always runs from wide view to narrow. For a sequence that zooms out,
     * fn runs backwards: frames 5, frame 1 gives fn 5 - 1 - 1 = 3.
     */
    private boolean advanceTheZoom(FractalSpec fs) {
        if (pause_p) FTCentral.message("Starting frame " + frameNumber_ + " of " + frames + " complete.",
            false);
        else FTCentral.message("Starting frame " + frameNumber_ + " of " + frames, false);
        boolean wreck = false;
        if (startSpec_ == null) { wreck = true; FTCentral.message("Sequence start frame has been lost.", true); }
        if (endSpec_ == null) { wreck = true; FTCentral.message("Sequence end frame has been lost.", true); }
        if (wreck) { enabled_p = false; return false; }
        boolean decreasing = (startSpec_.range > endSpec_.range);
        long fn = decreasing ? frameNumber_ : frames - 1 - frameNumber_;
        FractalSpec ss = decreasing ? startSpec_ : endSpec_;
        FractalSpec es = decreasing ? endSpec_ : startSpec_;
        // d runs from 0 at ss to 1 at es; frames 5 and fn 3 give 0.75.
        double d = (double)fn / (frames - 1);
        // rangeOver 0, 1 or 2 selects center, coeff or trans as the quaternion tied to the zoom;
        // that one skips linear blending and is set only by the eased blend at the end.
        if (startSpec_.rangeOver != 0)
            fs.center.assign_from(ss.center.plus(es.center.minus(ss.center).times_scalar(d)));
        if (startSpec_.rangeOver != 1)
            fs.coeff.assign_from(ss.coeff.plus(es.coeff.minus(ss.coeff).times_scalar(d)));
        if (startSpec_.rangeOver != 2)
            fs.trans.assign_from(ss.trans.plus(es.trans.minus(ss.trans).times_scalar(d)));
        // The cast truncates toward zero, so depth 100 to 151 at d 0.5 gives 125.
        fs.depth = (int)(ss.depth + d * (es.depth - ss.depth));
        // Weights follow d, so at fn 0 this yields ss.loops_per_color, the same end as depth.
        fs.loops_per_color = ((1.0 * frames - 1 - fn) * ss.loops_per_color + 1.0 * fn * es.loops_per_color) / (1.0 * frames - 1);
        // Each component of vx and vy is blended as an angle: acos of the start and end values,
        // linear in the angle, then cos back. Components of a unit vector lie in [-1, 1], the
        // domain of acos. Example: r from 1 to 0 at d 0.5 gives cos(pi/4), about 0.707.
        double a = Math.acos(ss.vx.r);
        fs.vx.r = Math.cos(a + d * (Math.acos(es.vx.r) - a));
        // In Java, 0.0 == -0.0 is true, so this turns a negative zero into positive zero and
        // leaves a positive zero unchanged.
        if (fs.vx.r == -0.0) fs.vx.r =  0.0;
        a = Math.acos(ss.vx.i);
        fs.vx.i = Math.cos(a + d * (Math.acos(es.vx.i) - a));
        if (fs.vx.i == -0.0) fs.vx.i =  0.0;
        a = Math.acos(ss.vx.j);
        fs.vx.j = Math.cos(a + d * (Math.acos(es.vx.j) - a));
        if (fs.vx.j == -0.0) fs.vx.j =  0.0;
        a = Math.acos(ss.vx.k);
        fs.vx.k = Math.cos(a + d * (Math.acos(es.vx.k) - a));
        if (fs.vx.k == -0.0) fs.vx.k =  0.0;
        // Blending each component separately does not keep unit length, so the vector is
        // normalized again.
        fs.vx.normalize_n();
        a = Math.acos(ss.vy.r);
        fs.vy.r = Math.cos(a + d * (Math.acos(es.vy.r) - a));
        if (fs.vy.r == -0.0) fs.vy.r =  0.0;
        a = Math.acos(ss.vy.i);
        fs.vy.i = Math.cos(a + d * (Math.acos(es.vy.i) - a));
        if (fs.vy.i == -0.0) fs.vy.i =  0.0;
        a = Math.acos(ss.vy.j);
        fs.vy.j = Math.cos(a + d * (Math.acos(es.vy.j) - a));
        if (fs.vy.j == -0.0) fs.vy.j =  0.0;
        a = Math.acos(ss.vy.k);
        fs.vy.k = Math.cos(a + d * (Math.acos(es.vy.k) - a));
        if (fs.vy.k == -0.0) fs.vy.k =  0.0;
        fs.vy.normalize_n();
        // es.range is at most ss.range, so exponentStep is zero or negative, and the range shrinks
        // geometrically: ss.range 4, es.range 1, frames 3 gives ranges 4, 2, 1 for fn 0, 1, 2.
        double exponentStep = Math.log(es.range / ss.range);
        double wholeExponent = 0;
        double partialExponent = 0;
        // Sums the per-frame range ratio e^(exponentStep*i/(frames-1)) over i = 1 to frames - 1;
        // partialExponent holds the sum up to fn, or 0 when fn is 0. The tied quaternion therefore
        // moves in proportion to the cumulative range and travels farther on wide frames than on
        // narrow ones.
        for (int i = 1; i < frames; ++i) {
            wholeExponent += Math.pow(Math.E, exponentStep * i/(frames - 1));
            if (i == fn) partialExponent = wholeExponent;
        }
        // The sine eases the ratio toward 1. Example ss.range 4, es.range 1, frames 3: terms 0.5
        // and 0.25, whole 0.75; fn 1 gives partial 0.5, ratio 2/3, s = sin(pi/3), about 0.866.
        double s = Math.sin(partialExponent * (1/wholeExponent) * Math.PI/2);
        // s2 weights es and c2 = 1 - s2 weights ss in the blend below.
        Fraction s2 = new Fraction(s);
        Fraction c2 = new Fraction(1.0).subtract(s2);
        // d is reused here as the range factor for this frame, 1 at fn 0 and es.range / ss.range
        // at the last frame.
        d = Math.pow(Math.E, exponentStep * fn / (frames - 1));
        fs.range = ss.range * d;
        BigQuaternion fc;
        BigQuaternion sc;
        BigQuaternion ec;
        // This choice uses ss.rangeOver, while the skips above test startSpec_.rangeOver.
        if (ss.rangeOver == 1) {
            fc = fs.coeff; sc = ss.coeff; ec = es.coeff;
        } else if (ss.rangeOver == 2) {
            fc = fs.trans; sc = ss.trans; ec = es.trans;
        } else {
            fc = fs.center; sc = ss.center; ec = es.center;
        }
        fc.assign_from(sc.times_scalar(c2).plus(ec.times_scalar(s2)));
        return true;
    }

    /**
     * The vector is rotated from the start spec's axes each time, so frames do not build on one
     * another; vy is the axis when horiz_p_ is set, otherwise vx.
     */
    private boolean advanceThePivot(FractalSpec fs) {
        FastQuaternion axis = horiz_p_ ? startSpec_.vy : startSpec_.vx;
        FastQuaternion vizAxis = startSpec_.vz;
        if (pause_p) FTCentral.message("Frame " + frameNumber_ + " of " + frames + " complete.", false);
        else FTCentral.message("Starting frame " + frameNumber_ + " of " + frames, false);
        // Angle reached at this frame; degrees 180 with frames 10 gives 90 at frame 5 and 162 at
        // the last frame, 9.
        double upTo = frameNumber_ * degrees / frames;
        if (!horiz_p_) fs.vx.assign_from(FastQuaternion.rotate(upTo, axis, vizAxis));
        else fs.vy.assign_from(FastQuaternion.rotate(upTo, axis, vizAxis));
        return true;
    }

    /**
     * Same blending as advanceTheZoom, but center, coeff and trans are all linear in d and
     * fs.range is not assigned here.
     */
    private boolean advanceTheInterpolation(FractalSpec fs) {
        if (pause_p) FTCentral.message("Starting frame " + frameNumber_ + " of " + frames + " complete.",
            false);
        else FTCentral.message("Starting frame " + frameNumber_ + " of " + frames, false);
        boolean wreck = false;
        if (startSpec_ == null) { wreck = true; FTCentral.message("Sequence start frame has been lost.", true); }
        if (endSpec_ == null) { wreck = true; FTCentral.message("Sequence end frame has been lost.", true); }
        if (wreck) { enabled_p = false; return false; }
        boolean decreasing = (startSpec_.range > endSpec_.range);
        long fn = decreasing ? frameNumber_ : frames - 1 - frameNumber_;
        FractalSpec ss = decreasing ? startSpec_ : endSpec_;
        FractalSpec es = decreasing ? endSpec_ : startSpec_;
        double d = (double)fn / (frames - 1);
        fs.center.assign_from(ss.center.plus(es.center.minus(ss.center).times_scalar(d)));
        fs.coeff.assign_from(ss.coeff.plus(es.coeff.minus(ss.coeff).times_scalar(d)));
        fs.trans.assign_from(ss.trans.plus(es.trans.minus(ss.trans).times_scalar(d)));
        fs.depth = (int)(ss.depth + d * (es.depth - ss.depth));
        fs.loops_per_color = ((1.0 * frames - 1 - fn) * ss.loops_per_color + 1.0 * fn * es.loops_per_color) / (1.0 * frames - 1);
        double a = Math.acos(ss.vx.r);
        fs.vx.r = Math.cos(a + d * (Math.acos(es.vx.r) - a));
        if (fs.vx.r == -0.0) fs.vx.r =  0.0;
        a = Math.acos(ss.vx.i);
        fs.vx.i = Math.cos(a + d * (Math.acos(es.vx.i) - a));
        if (fs.vx.i == -0.0) fs.vx.i =  0.0;
        a = Math.acos(ss.vx.j);
        fs.vx.j = Math.cos(a + d * (Math.acos(es.vx.j) - a));
        if (fs.vx.j == -0.0) fs.vx.j =  0.0;
        a = Math.acos(ss.vx.k);
        fs.vx.k = Math.cos(a + d * (Math.acos(es.vx.k) - a));
        if (fs.vx.k == -0.0) fs.vx.k =  0.0;
        fs.vx.normalize_n();
        a = Math.acos(ss.vy.r);
        fs.vy.r = Math.cos(a + d * (Math.acos(es.vy.r) - a));
        if (fs.vy.r == -0.0) fs.vy.r =  0.0;
        a = Math.acos(ss.vy.i);
        fs.vy.i = Math.cos(a + d * (Math.acos(es.vy.i) - a));
        if (fs.vy.i == -0.0) fs.vy.i =  0.0;
        a = Math.acos(ss.vy.j);
        fs.vy.j = Math.cos(a + d * (Math.acos(es.vy.j) - a));
        if (fs.vy.j == -0.0) fs.vy.j =  0.0;
        a = Math.acos(ss.vy.k);
        fs.vy.k = Math.cos(a + d * (Math.acos(es.vy.k) - a));
        if (fs.vy.k == -0.0) fs.vy.k =  0.0;
        fs.vy.normalize_n();
        return true;
    }

    /**
     * offset = frameNumber_ * (hShift*vx + vShift*vy + wShift*vz), built from the start spec's
     * axes, so each frame lies a whole multiple of one step from the start: frame 3 with hShift
     * 0.1 moves 0.3 along vx.
     */
    private boolean advanceTheShift(FractalSpec fs) {
        BigQuaternion offset = (startSpec_.vx.times_scalar(frameNumber_ * hShift)).plus(
                (startSpec_.vy.times_scalar(frameNumber_ * vShift))).plus(
                        (startSpec_.vz.times_scalar(frameNumber_ * wShift))).bigQuaternionValue();
        if (pause_p) FTCentral.message("Frame " + frameNumber_ + " of " + frames + " complete.", false);
        else FTCentral.message("Starting frame " + frameNumber_ + " of " + frames, false);
        // whichShift 1 moves coeff, 2 moves trans, and any other value moves center.
        if (whichShift == 1) fs.coeff.assign_from(startSpec_.coeff.plus(offset));
        else if (whichShift == 2) fs.trans.assign_from(startSpec_.trans.plus(offset));
        else fs.center.assign_from(startSpec_.center.plus(offset));
        return true;
    }

    //***********
    // Class fields
    //
    public static final int ZOOM        = 0;   // SeqSpec type requests user to compute a zoom sequence.
    public static final int PIVOT       = 1;   // SeqSpec type requests user to compute a pivot sequence.
    public static final int SHIFT       = 2;   // SeqSpec type requests user to compute a shift sequence.
    public static final int INTERPOLATE = 3;   // SeqSpec type requests user to compute an interpolation sequence.
    public static final int NON_BLACKS  = 254;

} // SeqSpec class

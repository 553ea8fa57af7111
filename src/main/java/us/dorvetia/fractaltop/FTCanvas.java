package us.dorvetia.fractaltop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JPanel;

import us.dorvetia.fractaltop.FractalLoops.FTLooper;
import us.dorvetia.fractaltop.GIFDecoderPkg.RGBxSizeSequence;
import us.dorvetia.fractaltop.GIFEncoderPkg.GIFEncoder;

class FTCanvas extends JPanel 
implements Runnable, MouseListener, MouseMotionListener, TransferCMap, ClipboardOwner {

    /** Bits per byte. */
        static final int bitsPerByte_ = 8;

    /** Indicates nothing there, nothing read. */
        public static final int NOiMAGE = 0;  //means nothing there, nothing read

    /** Indicates something computed by this application. */
        public static final int COMPUTED = 1; //part of indication something computed by this application

    /** Indicates a GIF reading. */
        public static final int LOADgIF  = 2; //part of indication a GIF was read

    /** Indicates a PNG reading. */
        public static final int LOADpNG  = 3; //part of indication a PNG was read

    /** Indicates an FTR reading. */
        public static final int LOADfTR  = 4; //part of indication an FTR file was read

    /** The chartreuse color. */
        static final Color chartreuse    = new Color(127, 255,   0);
    /** The green color. */
        static final Color green         = new Color(  0, 255,   0);
    /** The skyBlue1 color. */
        static final Color skyBlue1      = new Color(135, 206, 255);
    /** The steelBlue1 color. */
        static final Color steelBlue1    = new Color( 99, 184, 255);

    /** The violet color. */
        static final Color violet        = new Color(148,   0, 211);
    /** The blue violet color. */
        static final Color blueviolet    = new Color(138,  43, 226);

    /** The FractalTop central. */
        private final FTCentral fTCentral_;

    /** The FTWindow. */
        private final FTWindow fTWindow_;

    /** The trace orbit dialog list. */
        private final Stack<OrbitXYListener> traceOrbitDialogList_;

    /** The canvas number. */
        final int who_am_i_;

    /** The spec. */
        private FractalSpec spec_;

    /** The live trace orbit thread. */
        TraceThread liveTraceOrbitThread_;

    /** The max minutes per row. */
        private int max_minutes_per_row_ = 45;

    /** The mask base. */
        private final int maskBase_ = 0xff;

    /** The runner. */
        Thread runner_;

    /** The indicator color. */
        private Color indicatorColor_ = Color.RED;

    /** When set, the next click sends its loop count to the color guide editor. */
        private boolean 
            sendCountToColorGuideEditor_ = false;

    /** The type of image preparation. */
        private int typeOfImagePreparation_ = NOiMAGE;

    /** The use high precision p. */
        private boolean useHighPrecisionP_ = false;
        private boolean useCompiledLoopP_ = false;

    /** The converter. */
        private QtoPixelPoint converter_;

    /** The parameter change p. */
        private boolean parameter_change_p_ = false;

    /** The ever started p. */
        private boolean ever_started_p_ = false;

    /** The ever finished p. */
        private boolean ever_finished_p_ = false;

    /** The other change requires redraw p. */
        private boolean other_change_requires_redraw_p_ = false;

    /** The orbit spot count. */
        private int orbitSpotCount_;

    /** The orbit first color. */
        private Color orbitFirstColor_;

    /** The orbit previous color. */
        private Color orbitPrevColor_;

    /** The min pix width. */
        static final int min_pix_width_ = 20;

    /** The offset of the image from the upper left corner, when smaller than its container. */
        int h_offset_ = 0;

    /** The v offset. */
        int v_offset_ = 0;

    /** The drag anchor x. */
        int drag_anchor_x = -1;
    /** The drag anchor y. */
        int drag_anchor_y = -1;

    /** The last box coords. */
        private       int
            lastBoxMinX_ = -1, lastBoxMinY_ = -1,
            lastBoxMaxX_ = -1, lastBoxMaxY_ = -1;
    /** The last box preserved p. */
        private boolean
        lastBoxPreserved_  = false,
        dragUnderwayP_     = false,
        boxDragUnderwayP_  = false;

    /** The mouse down p. */
        private       boolean mouseDownP_       = false;

    /** The draw box p. */
        boolean drawBox_p   = false;

    /** The draw cross p. */
        boolean drawCross_p = false;

    /** The box (or cross) coordinates on the canvas. */
        int box_low_x, box_low_y, box_hi_x, box_hi_y;

    /** The draw polygon p. */
        boolean drawPolygon_p_ = false;

    /** The polygon points. */
        final ArrayList<Point>        polygonPoints_     = new ArrayList<>();

    /** The orbit spots. */
        final ArrayList<OrbitSpotSpec>  orbitSpots_      = new ArrayList<>();

    /** The orbit spots waiting to be drawn. */
        final ArrayList<OrbitSpotSpec>  orbitSpotsWaitingToBeDrawn_ = new ArrayList<>();

    /** The colors for GIF. */
        final int colorsForGIF_ = 256;

    /** The colors. */
        final int colors = colorsForGIF_;

    /** The color guide. */
        private       Color[] color_guide_ = new Color[colors];

    /** The pending color guide. */
        private       Color[] pendingColorGuide_ = null;

    /** This is created upon instantiating this object. */
        private final byte[] reds = new byte[colors];

    /** The greens. */
        private final byte[] greens = new byte[colors];

    /** The blues. */
        private final byte[] blues = new byte[colors];

    /** The color model. */
                   ColorModel colorModel;
    /** The color model direct. */
        final DirectColorModel colorModelDirect_;

    /** The 256 color indexed color model. */
        IndexColorModel colorModel256_;

    /** The producer of the image, which runs the FTLoops, returns count values and maintains an image, and gives back the image. */
        Q1ImageProducer fractalProducer_  = null;

    /** Not null after an image has been created or loaded. */
        private BufferedImage refresher_  = null;

    /** The live orbit stopped by user p. */
        private boolean liveOrbitStoppedByUserP_ = false;

    /** The orbit only paint modulus. */
        private final int orbitOnlyPaintModulus_ = 5;

    /** The orbit only paint count. */
        private int orbitOnlyPaintCount_ = 0; 

        /**
         * Sets the other change requires redraw p.
         *
         * @param other_change_requires_redraw_p_ the new other change requires redraw p
         */
        public void set_other_change_requires_redraw_p(boolean other_change_requires_redraw_p_) { 
            this.other_change_requires_redraw_p_ = other_change_requires_redraw_p_;
        }

        /**
         * Returns true if and only if get other change requires redraw p.
         *
         * @return true, if successful
         */
        public boolean get_other_change_requires_redraw_p() { return other_change_requires_redraw_p_; }

        /**
         * Use high precision p.
         *
         * @return true, if successful
         */
        public boolean useHighPrecisionP() { return useHighPrecisionP_; }

        /**
         * Live orbit stopped by user p.
         *
         * @return true, if successful
         */
        public boolean liveOrbitStoppedByUserP() { return liveOrbitStoppedByUserP_; }

    /**
     * Sets the box in color editor.
     */
    public void setBoxInColorEditor() {
        sendCountToColorGuideEditor_ = true;
    }

    /**
     * Instantiates a new FT canvas.
     *
     * @param fTCentralArg the FTCentral that receives output and user requests
     * @param fTWindowArg the frame that holds this and the parms dialog
     * @param whoAmIArg the who am i arg
     */
        FTCanvas(FTCentral fTCentralArg, FTWindow fTWindowArg, int whoAmIArg) 
        {
            fTCentral_ = fTCentralArg;
            fTWindow_  = fTWindowArg;
            who_am_i_  = whoAmIArg;

            spec_ = new FractalSpec(true);

            // The color map must be set up before the index model is built from reds, greens and
            // blues.
            SetUpColorMap();
            // The masks are 32-bit ARGB, with alpha in the top byte.
            colorModelDirect_ = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff
                ,  0xff000000);
            colorModel256_ = new IndexColorModel(
                8, 256, reds, greens, blues);
            colorModel = colorModel256_;

            liveTraceOrbitThread_ = null;

            //Defaults for the Mandelbrot canvas.
            if (who_am_i_== 1) {
                spec_.center.setR(-0.75);
                spec_.coeff .setR(1.0);
                spec_.range  = 2.7;
                spec_.pix_width = 550;
                spec_.pix_height = 550;
                spec_.depth = 1000;
                spec_.panels = 1;
                spec_.which = "Mandelbrot";
            }

            converter_ = new QtoPixelPoint(spec_);
            traceOrbitDialogList_ = new Stack<>();

            addMouseListener(this);          
            addMouseMotionListener(this);
        }

        /**
         * Gets the spec.
         *
         * @return the spec
         */
        public FractalSpec spec() { return spec_; }

        /**
         * Gets the window holding this canvas.
         *
         * @return the FTWindow, which receives image and user requests
         */
        public FTWindow parent() { return fTWindow_; }

        /**
         * Live trace ended.
         */
        public void liveTraceEnded() {
            liveTraceOrbitThread_ = null;
            repaint();
        }

        /**
         * Live trace stop.
         */
        public void liveTraceStop() {
            if (liveTraceOrbitThread_ != null) {
                liveTraceOrbitThread_.stopTrace();
                liveOrbitStoppedByUserP_ = true;
            }
        }

        /**
         * Flashes an indicator circle in the lower left corner, alternating
         * between two colors to show that work is in progress.
         *
         * @param renderGraphics the render graphics
         * @param useBorange selects the violet or green colors rather than the blue ones
         * @param useRandomPick selects the violet colors rather than the green ones
         */
        public void signalToUser_UseBigQ(Graphics renderGraphics, boolean useBorange, boolean useRandomPick) {
            if (useBorange) {
                if (useRandomPick) {
                    // Colors are compared by identity. This works because indicatorColor_ only
                    // ever holds these constants or RED. RED matches none of them, so the first
                    // call picks the first color of the chosen pair.
                    if (indicatorColor_ == violet) {
                        indicatorColor_ = blueviolet;
                    } else {
                        indicatorColor_ = violet;
                    }
                } else if (indicatorColor_ == chartreuse) {
                    indicatorColor_ = green;
                } else {
                    indicatorColor_ = chartreuse;
                }
            } else if (indicatorColor_ == skyBlue1) {
                indicatorColor_ = steelBlue1;
            } else {
                indicatorColor_ = skyBlue1;
            }
            Rectangle r = getBounds();
            // Drawing is done under the canvas lock, and then the thread yields so the UI can show
            // the flash.
            synchronized (this) {
                renderGraphics.setColor(indicatorColor_);
                renderGraphics.fillOval(5, r.height - 25, 20, 20);
                renderGraphics.setColor(Color.RED);
                renderGraphics.drawArc(4, r.height - 26, 21, 21, 0, 360);
            }
            Thread.yield();
        }

        /**
         * Debug mode.
         *
         * @return true, for additional output
         */
        public boolean debugP() { return fTCentral_.debugP(); }

        /**
         * Gets the canvas image.
         *
         * @return a freshly created image of the canvas
         */
        public BufferedImage getCanvasImage() {
            BufferedImage reffer = refresher_;
            if (reffer == null) {
                if (fractalProducer_ != null) {
                    reffer = (BufferedImage)fractalProducer_.getImage();
                }
            } 
            BufferedImage bfr;
            if (reffer != null) {
                // The copy uses the image's own color model, so an indexed image keeps its
                // palette. Painting into it includes the box, cross, polygon and orbit overlays.
                ColorModel cMod = reffer.getColorModel();
                bfr = new BufferedImage(cMod
                    , cMod.createCompatibleWritableRaster(getWidth(), getHeight())
                    , cMod.isAlphaPremultiplied(), null);
            } else {
                bfr = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
            }
            Graphics g = bfr.getGraphics();
            paint(g);
            g.dispose();
            
            return bfr;
        }

        /**
         * Copy image to system clipboard.
         */
        public void copyImageToSystemClipboard() {
            // Copying requires a finished or loaded image, not just a producer.
            if (refresher_ != null) {
                try {
                    TransferableImage transImage 
                        = new TransferableImage((BufferedImage) getCanvasImage());

                    Clipboard cBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    try {
                        cBoard.setContents(transImage, null);
                    } catch (Throwable exc) {
                        FTCentral.message("Error in FTCanvas.copyImageToSystemClipboard. "
                            + " " + FTCentral.getExceptionSynopsis(exc)
                            , true);
                    }
                } catch (Throwable exc) {
                    FTCentral.message("Error in FTCanvas.copyImageToSystemClipboard. "
                        + " " + FTCentral.getExceptionSynopsis(exc)
                        , true);
                }
            } else {
                FTCentral.message("Error in FTCanvas.copyImageToSystemClipboard. "
                    + " There is no image available.", false);
            }
        }

        /**
         * Lost ownership.
         *
         * @param clip the clip
         * @param trans the trans
         */
        @Override
        public void lostOwnership(Clipboard clip, Transferable trans) {
        }

        /**
         * Color model 256.
         *
         * @return the index color model
         */
        public IndexColorModel colorModel256() { return colorModel256_; }
        
        /**
         * Gets the GIF color indices.
         *
         * @return the GIF color map index data of the image, or null when there is no producer
         */
        public byte[] getGIFColorIndices() { 
            return (fractalProducer_ == null) ? null : fractalProducer_.getGIFColorIndices();
        }

        /**
         * Returns the color at the given index of the color guide.
         *
         * @param arrayIndex the array index
         * @return the color at index, or null when out of range
         */
        public Color getColorAt(int arrayIndex) {
            return (0 <= arrayIndex && arrayIndex < color_guide_.length) ? color_guide_[arrayIndex]
                : null;
        }

        /** Returns a reference to the color guide. */
        @Override
        public Color[] getColorGuide() { return color_guide_; }

        /**
         * Transfer the color map to the color map editor.
         *
         * @param destination the receiver of reference copies of the color_guide_ elements
         */
        @Override
        public void transferColorMapTo(ColorMapOwner destination) {
            for (int i = 0; i < color_guide_.length; ++i) {
                destination.setIndexAndColor(i, getColorAt(i), (i == color_guide_.length - 1)
                    );
            }
        }
 
        /**
         * Update color map.
         *
         * @param color_guide the new mapping from color_map index to color values.
         */
        void updateColors(Color[] color_guide) {
            // The 256-entry index model is rebuilt only when the guide length equals colors (256).
            // The guide itself is always replaced, by a copy.
            int len = color_guide.length;
            if (len == colors) {
                for (int i = 0; i < len; ++i) {
                    Color c = color_guide[i];
                    reds  [i] = (byte)c.getRed();
                    greens[i] = (byte)c.getGreen();
                    blues [i] = (byte)c.getBlue();
                }
                colorModel256_ = new IndexColorModel(8, 256, reds, greens, blues);
            }
            color_guide_ = Arrays.copyOf(color_guide, len);
        }

        /**
         * Copy color map used by other canvas.
         *
         * @param otherCanv the other canv
         */
        protected void copyColorMapFrom(FTCanvas otherCanv) {
            // Copies up to the shorter of the two lengths and rebuilds the color model once, at
            // the end.
            Color[] otherColors = otherCanv.color_guide_;
            int smallestSize = Math.min(otherColors.length, this.color_guide_.length);
            for (int index = 0; index < smallestSize; ++index) {
                setColorAtIndex(index, otherColors[index], false);
            }
            updateColorModel();
        }

        /**
         * Sets the color at the index to the passed color.
         *
         * @param index the index of the color guide to be set
         * @param color the color
         * @param updateP whether to update the color model and the image
         */
        void setColorAtIndex(int index, Color color, boolean updateP) {
            // Indices beyond the guide length are ignored.
            if (index < color_guide_.length) {
                color_guide_[index] = color; 
                if (index < reds.length) {
                    reds  [index] = (byte)color.getRed();
                    greens[index] = (byte)color.getGreen();
                    blues [index] = (byte)color.getBlue();
                }

                if (updateP) {
                    updateColorModel();
                }

                // The refresher image is replaced and repainted only when the caller asks for an
                // update and a producer exists.
                if (fractalProducer_ != null && updateP) {
                    setRefresherImage(fractalProducer_.getImage()); 
                    repaint();
                }
            }
        }

        /**
         * Initialize colors.
         */
        void SetUpColorMap() {
            // Rotates the hue wheel so that the colors start at a chosen offset. With 256 colors
            // the shift is (int)(5 * 256 / 6) + 12 = 213 + 12 = 225.
            int shiftGreenToBe10ModColors = (int)(5.0f * colors / 6) + 12;
            float floatNewColors = colors - 1;
            int iVal = (int)floatNewColors - 1;

            // Fills indices 254 down to 0 in reverse order. For example, i = 0 gets hue (0 + 225)
            // / 255 ≈ 0.882 and is stored at index 254. i = 31 wraps jj to 0, a pure red hue,
            // stored at index 223. Index 255 is left for black.
            for (int i = 0; i < colors - 1; ++i) {
                int iBackwards = iVal - i;
                int jj = i + shiftGreenToBe10ModColors;
                // A single subtraction is enough to wrap, because i + 225 never reaches 2 * 256.
                if (jj >= colors) { jj -= colors; }
                Color newColor = 
                    Color.getHSBColor(jj / floatNewColors, 1.0f, 1.0f);
                color_guide_[iBackwards] = newColor;
            }//endfor i colors

            //The last color is black.
            color_guide_[colors - 1] = new Color(0x0, 0x0, 0x0);
            fillRedsGreensBluesFromColorGuide(reds, greens, blues);            
        } //end SetUpColorMap()

        /**
         * Does not allocate or create anything.
         * Will print an error message should the method arguments fail
         * the equal length test.
         *
         * @param reds the reds
         * @param greens the greens
         * @param blues the blues
         */
        private void fillRedsGreensBluesFromColorGuide(byte[] reds, byte[] greens, byte[] blues) {
            int lenGuide = color_guide_.length;
            int numCopies = lenGuide;
            int len = numCopies;
            // A length mismatch is only reported. The copy loop still runs over the guide length.
            if (reds.length != lenGuide 
             || greens.length != lenGuide 
             || blues.length != lenGuide
                ) {
                FTCentral.message("FTCanvas.fillRedsGreensBluesFromColorGuide was passed invaled length array(s)"
                    , true);
            }

            for (int i = 0; i < len; ++i) {
                Color c = color_guide_[i];
                reds  [i] = (byte)c.getRed();
                greens[i] = (byte)c.getGreen();
                blues [i] = (byte)c.getBlue();
            }
        }

        /**
         * This sets the color model as well as the color guide,
         * which are together intended to provide exactly the same
         * colors in one format or another.
         *
         * @param canvas the canvas that holds the source of the mappings
         */
        public void set256ColorMapFromCanvas(FTCanvas canvas) {
            IndexColorModel icm = canvas.colorModel256();
            icm.getReds(reds);
            icm.getGreens(greens);
            icm.getBlues(blues);

            setColorModelAndColorGuide(reds, greens, blues);
        }

        /**
         * Update color model.
         */
        void updateColorModel() {
            colorModel256_ = new IndexColorModel(8, 256, reds, greens, blues);
            // The index model is used only for a 256-color guide. Any other size falls back to
            // 32-bit direct color.
            if (imageHas256ColorsP()) {
                colorModel = colorModel256_;
            } else {
                colorModel = colorModelDirect_;
            }
        }

        /**
         * Sets the color model and color guide.
         *
         * @param reds the reds
         * @param greens the greens
         * @param blues the blues
         */
        private void setColorModelAndColorGuide(byte[] reds, byte[] greens, byte[] blues) {
            // The guide is forced to 256 entries, and every entry comes from the given byte
            // arrays.
            if (color_guide_.length != 256) {
                color_guide_ = new Color[256];
            }

            for (int i = 0; i < reds.length; ++i) {
                color_guide_[i] = new Color(PosByte.asInt(reds[i]), PosByte.asInt(greens[i]), PosByte.asInt(blues[i]));
            }
            updateColorModel();
        }

        /**
         * If there is a drawing, this can be dumped.
         *
         * @return true, if an image exists
         */
        public boolean imageExistsP() { return refresher_ != null; }

        /**
         * Returns true when and if the canvas holds a drawing
         * with the underlying loop counts which can either
         * dumped or used for generating color maps.
         *
         * @return true if the loop counts exist 
         */
        public boolean countsExistP() { 
            return refresher_ != null && hasLoopCounts() 
                && fractalProducer_ != null;
        }

        /**
         * Creates a GIFEncoder for the current image.
         *
         * @return the GIF encoder
         */
        public GIFEncoder createGIFEncoder() {
            return new GIFEncoder(spec_.pix_width, spec_.pix_height, 
                getGIFColorIndices(), 
                colorModel256());
        }

        /**
         * Stop.
         */
        public void stop() {
            // Stopping marks the image as computed, so a partial image can still be recolored and
            // have its counts read.
            typeOfImagePreparation_ = COMPUTED;
            if (fractalProducer_ != null) {
                fractalProducer_.stop();
            }
        }

        /**
         * Returns true if and only if is read gif p.
         *
         * @return true, if successful
         */
        public boolean isReadGIF_p() {
            return typeOfImagePreparation_ == LOADgIF;
        }

        /**
         * Returns true if a COMPUTED or LOADfTR indicator is set.
         *
         * @return true if loop counts are available
         */
        public boolean hasLoopCounts() {
            return typeOfImagePreparation_ == COMPUTED
                || typeOfImagePreparation_ == LOADfTR;
        }

        /**
         * Gets the type of image preparation.
         *
         * @return one of NOiMAGE, COMPUTED, LOADgIF, LOADpNG or LOADfTR
         */
        public int getTypeOfImagePreparation() { return typeOfImagePreparation_; }

        /**
         * Checks if a drawing of the current parameters was ever started
         * (or an image was loaded).
         * <p>
         * Reset to false when new parameters are imported.
         *
         * @return true, if successful
         */
        public boolean everStartedP() { return ever_started_p_; }

        /**
         * Sets the ever started p.
         *
         * @param everStartedP the ever started p
         */
        public void setEverStartedP(boolean everStartedP) { 
            ever_started_p_ = everStartedP;
        }

        /**
         * Checks if a drawing of the current parameters was ever finished
         * (or an image was loaded).
         * <p>
         * Reset to false when new parameters are imported.
         *
         * @return true, if successful
         */
        public boolean everFinishedP() { return ever_finished_p_; }

        /**
         * Sets the ever finished p.
         *
         * @param everFinishedP the ever finished p
         */
        public void setEverFinishedP(boolean everFinishedP) { ever_finished_p_ = everFinishedP; }

        /**
         * Tells whether the named fractal loop accepts a trap image
         * and a trap frame is open.
         *
         * @param fractalTag the name of the fractal loop
         * @return true if a TrapImageProducer should be used
         */
        private boolean trapImageProducerP(String fractalTag) {
            FTLooper fLoop = fTCentral_.findLoopObject(fractalTag);
            return (fLoop != null && fTCentral_.getTrapFrame() != null)
                ? fLoop.acceptsTrapGif()
                : false;
        }

        /**
         * Create Q1ImageProducer (but not its image).
         *
         * @param spec the FractalSpec argument
         * @return a new Q1ImageProducer, a TrapImageProducer, a Q2ImageProducer or a Q3ImageProducer
         */
        private Q1ImageProducer createImageProducer(FractalSpec spec) {
            Q1ImageProducer retProducer = null;
            // The trap producer takes priority over rangeOver. An out-of-range rangeOver is
            // reported, then reset to 0 in the spec itself.
            if (trapImageProducerP(spec.which)) {
                retProducer = new TrapImageProducer(spec, this, fTCentral_.getTrapFrame());
            } else if (spec.rangeOver == 0) {
                retProducer = new Q1ImageProducer(spec, this);
            } else if (spec.rangeOver == 1) {
                retProducer = new Q2ImageProducer(spec, this);
            } else if (spec.rangeOver == 2) {
                retProducer = new Q3ImageProducer(spec, this);
            } else {
                FTCentral.message("FTCanvas:: specArg.rangeOver had illegal value"
                                        + spec.rangeOver
                                        , true);
                spec.rangeOver = 0;
                retProducer = new Q1ImageProducer(spec, this);
            }
            return retProducer;
        }

        /**
         * Creates an Image producer from a BufferedImage.
         *
         * @param buffImage the buff image
         * @param spec the FractalSpec argument
         * @return the new image producer
         */
        private Q1ImageProducer createImageProducer(BufferedImage buffImage, FractalSpec spec) {
            Q1ImageProducer retProducer;
            if (trapImageProducerP(spec.which)) {
                retProducer = new TrapImageProducer(buffImage, spec, this, fTCentral_.getTrapFrame());
            } else if (spec.rangeOver == 0) {
                retProducer = new Q1ImageProducer(buffImage, spec, this);
            } else if (spec.rangeOver == 1) {
                retProducer = new Q2ImageProducer(buffImage, spec, this);
            } else if (spec.rangeOver == 2) {
                retProducer = new Q3ImageProducer(buffImage, spec, this);
            } else {
                // Same rule as the spec-only version: the trap producer first, otherwise rangeOver
                // 0, 1 or 2, and anything else resets to 0.
                FTCentral.message("FTCanvas:: specArg.rangeOver had illegal value"
                                        + spec.rangeOver, true);
                spec.rangeOver = 0;
                retProducer = new Q1ImageProducer(buffImage, spec, this);
            }
            return retProducer;
        }

        /**
         * Sets the spec trap pathname, with spaces encoded as %20.
         *
         * @param fileName the new spec trap pathname
         */
        public void setSpecTrapPathname(String fileName) {
            // Spaces become %20 here, and finishLoadImage turns them back before loading.
            String saveAdjFileName = fileName.replace(" ", "%20");
            spec_.trapPathname = saveAdjFileName;
        }

        /**
         * Sets the spec version to current.
         */
        public void setSpecVersionToCurrent() {
            spec_.version = 5.1;
        }

        /**
         * Sets the max minutes per row.
         *
         * @param max_minutes_per_row the new max minutes per row
         */
        public void set_max_minutes_per_row(int max_minutes_per_row) { 
            max_minutes_per_row_ = max_minutes_per_row; 
        }

        /**
         * Returns the max minutes per row value.
         *
         * @return the int
         */
        public int get_max_minutes_per_row() { 
            return max_minutes_per_row_;
        }

        /**
         * Import parameters.
         *
         * @param specArg the new parameters of the draw
         * @return the text identifying the kind of code and precision that will be used
         */
        public String importParameters(FractalSpec specArg) {
            // Spec comparison happens before assignment. A redraw is forced if the spec changed,
            // if nothing was ever started, or if another change asked for one. That request is
            // consumed here.
            specArg.setCommonDenominators();
            parameter_change_p_ 
                = (spec_.equal_p(specArg) == false)
                || (everStartedP() == false)
                || other_change_requires_redraw_p_ == true;
            other_change_requires_redraw_p_ = false;

            int save_width  = spec_.pix_width;
            int save_height = spec_.pix_height;
            int saveRange = spec_.rangeOver;

            if (parameter_change_p_) {
                setEverStartedP(false);
                setEverFinishedP(false);
                spec_.assignFrom(specArg);

                converter_ = new QtoPixelPoint(spec_);
                //Do this before old image represents new spec.
                setRefresherImage(null); 
                // Both dimensions are held at 20 pixels or more.
                if (spec_.pix_width < min_pix_width_) {
                    spec_.pix_width = min_pix_width_;
                }
                if (spec_.pix_height < min_pix_width_) {
                    spec_.pix_height = min_pix_width_;
                }

                fractalProducer_ = null; 
                // A null or empty fractal name falls back to Mandelbrot.
                if  (specArg.which != null && !specArg.which.isEmpty()) {
                    spec_.which = specArg.which;
                } else {
                    spec_.which = "Mandelbrot";
                }
                spec_.extraPrecision = fTWindow_.getWindowExtraPrecision();

                updateColorModel();

                System.gc();

                fractalProducer_ = createImageProducer(spec_);

                Rectangle rectAfter = getBounds();
                h_offset_ = Math.max(0, (rectAfter.width - spec_.pix_width) / 2);
                v_offset_ = Math.max(0, (rectAfter.height - spec_.pix_height) / 2);
            } //if parameters changed
            //Sets the precision to what is needed to 
            //make a difference.
            spec_.setNecessaryPrecision();
            // Parameters are pushed to the producer even when unchanged. The flag tells it whether
            // they changed.
            fractalProducer_.setParameters(spec_, parameter_change_p_);
            // The minus one counts the intervals between the pixel centers across all panels, not
            // the pixels themselves.
            int pix_width_adj = spec_.pix_width * spec_.panels - 1;
            // Estimates the width of one pixel relative to the distance of the center from the
            // origin. Example: range 2.7 over 550 pixels and 1 panel gives 2.7 / 549 ≈ 0.00492.
            // With center magnitude 0.75 that is ≈ 0.00656, far above 2e-16, so double precision
            // is kept. A center at the origin divides by zero, which gives Infinity in double
            // arithmetic and so also keeps double precision.
            double tiny_range = spec_.range / pix_width_adj / Math.sqrt(spec_.center.magnitude_sq().doubleValue());
            // 2e-16 sits just below the spacing of doubles near 1.0. Below it, adjacent pixels can
            // no longer be told apart in double precision.
            useHighPrecisionP_ = tiny_range < 2e-16;
            // Compiled code is chosen only when extended precision is needed and the loop reports
            // its library as loaded.
            useCompiledLoopP_ = useHighPrecisionP_ && fractalProducer_.libLoadedP();
            
            return useCompiledLoopP_ 
                ? "C++ extended precision code (Gnu's MPFR)" 
                : useHighPrecisionP_
                    ? "FT/Java extended precision code" 
                    : "Java double precision";
        } //end importParameters

        /**
         * Gets the FractalTopCentral.
         *
         * @return the ft central
         */
        public FTCentral ftCentral() { return fTCentral_; }

        /**
         * Tells if trace orbit can be performed.
         *
         * @return true, if a producer exists and the fractal loop supports tracing orbits
         */
        public boolean canPerformTraceOrbit() {
            FTLooper fLoop = null;
            return fractalProducer_ != null
             && spec_ != null 
             && ((fLoop = ftCentral().findLoopObject(spec_.which)) != null)
             && fLoop.traceOrbit_p();
        }

        /**
         * Compiled code loaded p.
         *
         * @return true, if compiled code loaded p
         */
        public boolean compiledCodeLoadedP() {
            boolean retVal = false;
            try {
                retVal = ftCentral().findLoopObject(spec_.which)
                    .libLoadedP();
            } catch (Throwable exc) {
                FTCentral.message("FTCanvas.compiledCodeLoadedP: Loop " 
                    + (spec_ == null ? "?" : spec_.which)
                    + " not found."
                    , true);
            }
            return retVal;
        }

        /**
         * Gets the compiled code status.
         *
         * @return the compiled code status
         */
        public String getCompiledCodeStatus() {
            String retVal = "";
            try {
                retVal = ftCentral().findLoopObject(spec_.which)
                    .getCompiledCodeStatus();
            } catch (Throwable exc) {
                FTCentral.message("FTCanvas.getCompiledCodeStatus: Loop " 
                    + (spec_ == null ? "?" : spec_.which)
                    + " not found."
                    , true);
                retVal = "Compiled code unavailable";
            }
            return retVal;
        }

        /**
         * Toggle use compiled code.
         *
         * @return the compiled code status after toggling
         */
        public String toggleUseCompiledCode() {
            String retVal = "";
            try {
                retVal = ftCentral().findLoopObject(spec_.which)
                    .toggleUseCompiledCode();
            } catch (Throwable exc) {
                FTCentral.message("FTCanvas.toggleUseCompiledCode: Loop " 
                    + (spec_ == null ? "?" : spec_.which)
                    + " not found."
                    , true);
                retVal = "Compiled code unavailable";
            }
            return retVal;
        }

        /**
         * Starts a new draw thread unless a draw is already in progress.
         */
        public synchronized void threaded_paint_fractal() { 
            lastBoxPreserved_ = false;
            if (fractalProducer_ == null) {
                FTCentral.message("FTCanvas.threaded_paint_fractal called when fractalProducer_ is null."
                    , true);
                return;
            }

            // A second start request while drawing only produces a message.
            if (fractalProducer_.drawing_p()){
                FTCentral.message("Draw on this canvas already in progress."
                    , false);
            } else {
                // The draw runs on its own thread at the lowest priority. The thread name carries
                // the canvas number.
                runner_ = new Thread(this, "image process " + who_am_i_);
                runner_.setPriority(Thread.MIN_PRIORITY);
                runner_.start();
            }
        }

        /**
         * Is a draw in progress?.
         *
         * @return true if the producer is drawing
         */
        public boolean drawing_p() {return fractalProducer_ != null 
            && fractalProducer_.drawing_p();
        }

        /**
         * Checks if the current drawing was stopped.
         *
         * @return true if the producer was stopped
         */
        public boolean stoppedP() {
            return fractalProducer_.stoppedP();
        }

        /**
         * Draws the fractal, or advances to the next image when the
         * current one is already finished.
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            try {
                // A second start after an image has finished advances to the next image instead of
                // redrawing the same one.
                if (refresher_ != null && everFinishedP()) {
                    fractalProducer_.setStopP(false);
                    fTWindow_.autoAdvance(spec_);
                } else {
                    if (fTCentral_.loggingP()) {
                        fTCentral_.writeToLog(spec_);
                    }
                    clearPolygon();
                    setRefresherImage(null);
                    setSpecVersionToCurrent();
                    // Save and start menus stay disabled for the duration of the draw and are
                    // enabled again in the order shown once it returns.
                    parent().setEnableSaveMenus(false);
                    parent().setEnableDrawStartMenu(false);
                    fractalProducer_.set_drawing_p(true);
                    // While the producer draws, the canvas reports no image, so loop count users
                    // wait. Only after drawTheFractal returns does it report COMPUTED.
                    typeOfImagePreparation_ = NOiMAGE;
                    fractalProducer_.drawTheFractal();
                    typeOfImagePreparation_ = COMPUTED;
                    setRefresherImage(fractalProducer_.getImage());
                    parent().setEnableDrawStartMenu(true);
                    parent().setEnableSaveMenus(true);
                    parent().setLiveOrbitEnabled(canPerformTraceOrbit());
                    // drawTheFractal returning does not mean it finished. everFinishedP
                    // distinguishes a finished image from a paused one.
                    if (everFinishedP()) {
                        FTCentral.message("Image finished.", false);
                        fTWindow_.autoAdvance(spec_);
                    } else {
                        FTCentral.message("Image paused.", false);
                    }
                    if (parent().doingSequenceP() && stoppedP()) {
                        parent().sequenceEndedWithStop();
                    }
                }
            } catch (Throwable e) { 
                System.out.println("Error: Crash in FTCanvas.run()."
                    + FTCentral.getExceptionSynopsis(e));
                FTCentral.message("Error: Crash in FTCanvas.run()."
                    + FTCentral.getExceptionSynopsis(e)
                    , true);
            } finally {
                // The drawing flag is cleared on every exit, including a crash. Otherwise
                // threaded_paint_fractal would refuse every later start.
                if (drawing_p()) {
                    fractalProducer_.set_drawing_p(false);
                }
                repaint();
            }
        } //end run

        /**
         * Draw everything, including the box, cross, polygon and orbit spots.
         *
         * @param renderGraphics the render graphics
         */
        @Override
        protected void paintComponent(Graphics renderGraphics) {
            Dimension canvasSize = getSize();

            if (fractalProducer_ == null) {
                return;
            }

            // Queued orbit spots are drawn straight onto the current graphics and then the queue
            // is cleared. Adders hold the same lock while queuing, so no spot is lost between
            // drawing and clearing.
            synchronized (this.orbitSpotsWaitingToBeDrawn_) {
                if (!this.orbitSpotsWaitingToBeDrawn_.isEmpty()) {
                    for (OrbitSpotSpec spot : this.orbitSpotsWaitingToBeDrawn_) {
                        drawOrbitSpot(renderGraphics, spot);
                    }
                    this.orbitSpotsWaitingToBeDrawn_.clear();
                    // The orbit-only paint counter runs modulo orbitOnlyPaintModulus_ (5). While
                    // the count is non-zero, this paint draws only the queued orbit spots and
                    // returns before the image is cleared and redrawn.
                    this.orbitOnlyPaintCount_ = this.orbitOnlyPaintCount_++ % this.orbitOnlyPaintModulus_;
                    if (this.orbitOnlyPaintCount_ != 0) {
                        return;
                    }
                }
            }
            
            // Centers the image when the canvas is larger than it. The offsets never go negative.
            h_offset_ = Math.max(0, (canvasSize.width - spec_.pix_width) / 2);
            v_offset_ = Math.max(0, (canvasSize.height - spec_.pix_height) / 2);
            renderGraphics.clearRect(0, 0, canvasSize.width, canvasSize.height);

            // refresher_ is read once into a local so that a concurrent reset to null cannot swap
            // the image partway through this paint.
            BufferedImage destImage = refresher_;//enables use if refresher_ is nullified before we quit
            BufferedImage bfrI = destImage == null ? (BufferedImage)fractalProducer_.getImage() : destImage;
            renderGraphics.drawImage(bfrI, h_offset_, v_offset_, this);
            // Overlays are drawn only once a finished or loaded image exists, not over a partial
            // draw.
            if (refresher_ != null) {
                drawBoxCrossOrOrbit(renderGraphics);
            }
         } 

        /**
         * Draw the optional box or cross, the polygon and the orbit spots.
         *
         * @param renderGraphics the render graphics
         */
        private void drawBoxCrossOrOrbit(Graphics renderGraphics) {
            if (drawBox_p) {
                drawBox(renderGraphics);
            } else if (drawCross_p) {
                drawCross(renderGraphics);
            }

            if (drawPolygon_p_ && !polygonPoints_.isEmpty()) {
                drawPolygon(renderGraphics);
            }

            if (!orbitSpots_.isEmpty()) {
                synchronized (orbitSpots_) {
                    for (OrbitSpotSpec spot : orbitSpots_) {
                        drawOrbitSpot(renderGraphics, spot);
                    }
                }
            }
        } //end drawBoxCrossOrOrbit

        /**
         * Draws one orbit spot.
         *
         * @param renderGraphics the render graphics
         * @param spot the spot to draw
         */
        private void drawOrbitSpot(Graphics renderGraphics, OrbitSpotSpec spot) {
            // diamWidth is half the diameter, so the oval is centered on the converted point. The
            // offsets shift it to where the image is drawn.
            int diamWidth = spot.diameter / 2;
            Point scrPoint = converter_.getPixelPoint(spot.point);
            renderGraphics.setColor(spot.color);
            renderGraphics.fillOval((int)scrPoint.getX() - diamWidth + h_offset_
                ,  (int)scrPoint.getY() - diamWidth + v_offset_
                , spot.diameter, spot.diameter);
        }

        /**
         * Clear orbit spots.
         */
        public void clearOrbitSpots() {
            orbitSpots_.clear();
        }

        /**
         * Clear polygon.
         */
        public void clearPolygon() {
            polygonPoints_.clear();
            drawPolygon_p_ = false;
        }

        /**
         * Push polygon point.
         *
         * @param scrPoint the scr point
         */
        public void pushPolygonPoint(Point scrPoint) {
            polygonPoints_.add(scrPoint);
        }

        /**
         * Draw polygon flag.
         */
        public void drawPolygonFlag() {
            drawPolygon_p_ = true;
        }

        /**
         * Draw the polygon.  Points are handled in groups of ten; a group
         * whose steps are too small to see is marked by circles at the first point instead.
         *
         * @param renderGraphics the render graphics
         */
        private void drawPolygon(Graphics renderGraphics) {
            Point fromPoint = null;
            int diamWidth = 5;
            int ix = 0;
            int jx = 0;
            Color oldcl = renderGraphics.getColor();
            try {
                int disc = -1;
                boolean drawly = true;
                int idx = 0;
                // Points are taken in groups of ten. The first point of each group decides, from
                // the x step of its first pair and the y step of its next pair, whether the group
                // is large enough (5 pixels or more) to draw.
                for (Point toPoint : polygonPoints_) {
                    if (idx % 10 == 0) {
                        disc = 0;
                        ix = polygonPoints_.size() >= 2 + idx ? Math.abs(polygonPoints_.get(idx).x 
                            - polygonPoints_.get(1 + idx).x) : 0;
                        jx = polygonPoints_.size() >= 3 + idx ? Math.abs(polygonPoints_.get(1 + idx).y 
                            - polygonPoints_.get(2 + idx).y) : 0;
                        drawly = ix >= diamWidth && jx >= diamWidth;
                    } else if (disc != 0) {
                        ++idx;
                        continue;
                    }
                    if (drawly) {
                        //Alternate white and black every five points.
                        if (idx % 10 == 0) {
                            renderGraphics.setColor(Color.WHITE);
                        } else if (idx % 10 == 5) {
                            renderGraphics.setColor(Color.BLACK);
                        }
                        // Lines are not drawn into points whose index is a multiple of 5. This
                        // also keeps the first point, when fromPoint is still null, from being
                        // used as a line start.
                        if (idx % 5 != 0) {
                            renderGraphics.drawLine((int)fromPoint.getX() + h_offset_
                                        ,  (int)fromPoint.getY() + v_offset_
                                        , (int)toPoint.getX() + h_offset_
                                        , (int)toPoint.getY() + v_offset_
                                );
                        }
                    } else {
                        renderGraphics.setColor(Color.WHITE);
                        // The marker is always placed at the polygon's first point, not at the
                        // group's first point.
                        int fillOvalX = polygonPoints_.get(0).x + h_offset_;
                        int fillOvalY = polygonPoints_.get(0).y + v_offset_;
                        renderGraphics.drawOval(fillOvalX + 1, fillOvalY + 1
                            , diamWidth - 2, diamWidth - 2     
                            );
                        renderGraphics.drawOval(fillOvalX    , fillOvalY
                            , diamWidth    , diamWidth     
                            );
                        renderGraphics.setColor(Color.RED);                        
                        renderGraphics.drawOval(fillOvalX - 1, fillOvalY - 1
                            , diamWidth + 2, diamWidth + 2     
                            );
                        disc = 1;
                    }
                    fromPoint = toPoint;
                    ++idx;
                } //endfor toPoint
            } finally {
                // The caller's color is restored even if drawing throws.
                renderGraphics.setColor(oldcl);
            }
        }

        /**
         * Flags a box to be drawn on the painted canvas, and repaints.
         *
         * @param minX  the top left image x
         * @param minY  the top left image y
         * @param maxX  the bottom right image x
         * @param maxY  the bottom right image y
         */
        public void drawBoxFlag(int minX, int minY, int maxX, int maxY) {
            drawBox_p = true;
            box_low_x = minX + h_offset_;
            box_low_y = minY + v_offset_;
            box_hi_x  = maxX + h_offset_;
            box_hi_y  = maxY + v_offset_;
            repaint();
        }

        /**
         * Draw a box on the painted canvas.  The flag is cleared unless
         * a drag is underway.
         *
         * @param renderGraphics the paint
         */
        private void drawBox(Graphics renderGraphics) {
            renderGraphics.setColor(Color.white);
            // The width and height passed are hi - low + 1.
            renderGraphics.drawRect(box_low_x, box_low_y
                , (box_hi_x  - box_low_x) + 1
                , (box_hi_y  - box_low_y) + 1
                );
            // A box flag set outside a drag lasts for a single paint.
            if (dragUnderwayP_ == false) {
                drawBox_p = false;
            }
        }

        /**
         * Draw cross flag.
         *
         * @param cross_x the cross x
         * @param cross_y the cross y
         */
        public void drawCrossFlag(int cross_x, int cross_y) {
            drawCross_p = true;
            box_low_x = cross_x + h_offset_;
            box_low_y = cross_y + v_offset_;
            repaint();
        }

        /**
         * Draw a small cross on the painted canvas at (box_low_x, box_low_y).
         * 
         * @param renderGraphics the paint
         */
        private void drawCross(Graphics renderGraphics) {
            renderGraphics.setColor(Color.white);
            int x_max_possible = spec_.pix_width  + h_offset_;
            int y_max_possible = spec_.pix_height + v_offset_;
            // Each arm spans 2 to 4 pixels from the center, leaving a gap at the point itself.
            // Arms are clamped to 0 and to the far edge of the image.
            renderGraphics.drawLine(box_low_x, Math.max(0, box_low_y - 4), box_low_x, Math.max(0, box_low_y - 2));
            renderGraphics.drawLine(box_low_x, Math.min(y_max_possible, box_low_y + 4), box_low_x, Math.min(y_max_possible, box_low_y + 2));
            renderGraphics.drawLine(Math.max(0, box_low_x - 4)
                , box_low_y, Math.max(0, box_low_x - 2), box_low_y);
            renderGraphics.drawLine(Math.min(x_max_possible, box_low_x + 4)
                , box_low_y, Math.min(x_max_possible, box_low_x + 2), box_low_y);
            // A cross is drawn for one paint only.
            drawCross_p = false;
        }

        /**
         * Adds a record describing a circle at the point argument to a list for drawing.
         *
         * @param orbit the orbit point
         * @param diameter in scan pixels
         * @param color the color
         * @param repaintNow If true, then a repaint is requested.
         * If false, then the caller has taken responsibility for calling repaint.
         * @param restart If true, then this is the first point on a new orbit.
         */
        public void addOrbitSpot(BigQuaternion orbit, int diameter, Color color, boolean repaintNow, boolean restart) {
            OrbitSpotSpec mostRecentSpot = null;
            if (restart) {
                orbitSpotCount_ = 1;
            } else {
                ++orbitSpotCount_;
            }
            // From the third spot of an orbit on, the previous spot is recolored to the "previous"
            // color and queued again. The first spot keeps the color it was given.
            if (orbitSpotCount_ > 2) {
                // This relies on orbitSpots_ already holding the previous spot of this orbit. The
                // restart call for a new orbit does not clear the list.
                mostRecentSpot =orbitSpots_.get(orbitSpots_.size() - 1);
                mostRecentSpot.changeColor(orbitPrevColor_);
            }
            OrbitSpotSpec newSpot = new OrbitSpotSpec(orbit, diameter, color);
            // Both lists are touched under their own locks, because paintComponent reads them on
            // the event thread while a trace thread adds to them.
            synchronized (orbitSpots_) {
                orbitSpots_.add(newSpot);
            }
            synchronized (orbitSpotsWaitingToBeDrawn_) {
                if (mostRecentSpot != null) {
                    orbitSpotsWaitingToBeDrawn_.add(mostRecentSpot);//It will be redrawn in its new color.
                }
                orbitSpotsWaitingToBeDrawn_.add(newSpot);
            }
            if (repaintNow) {
                repaint();
            }
        }

        /** 
         * @param orbit the orbit point
         * @param diameter in scan pixels
         * @param color the color
         */
        public void addOrbitSpot_old(BigQuaternion orbit, int diameter, Color color) {
            orbitSpots_.add(new OrbitSpotSpec(orbit, diameter, color));
        }

        /**
         * Set colors to use to render the points of the latest orbit.
         *
         * @param first Color to be displayed with a spot for the initial point 
         * @param prev Color to be displayed with a spot for all successive points
         */
        public void setOrbitColors(Color first, Color prev) {
            orbitFirstColor_ = first;
            orbitPrevColor_ = prev;
        }

        /**
         * Describes an orbit spot to be drawn.
         */
        public static class OrbitSpotSpec {
            public final BigQuaternion point;
            public final int diameter;
            public       Color color;

            public OrbitSpotSpec(BigQuaternion point, int diameter, Color color) {
                this.point = point;
                this.diameter = diameter;
                this.color = color;
            }

            public void changeColor(Color orbitPrevColor) {
                this.color = orbitPrevColor;
            }
        }

        /**
         * Gets the counts csv.
         *
         * @return the loop counts as CSV, or null when not available
         */
        public String getCountsCSV() {
            String retVal = null;
            // CSV output needs loop counts and a finished image. Otherwise a message lists each
            // missing condition.
            if (countsExistP() && everFinishedP()) {
                retVal = fractalProducer_.getCountsCSV();
            } else {
                FTCentral.message("ERROR" 
                    + (typeOfImagePreparation_ != COMPUTED && typeOfImagePreparation_ != LOADfTR
                        ? "  Type of image is not .FTR or COMPUTED."
                        : "")
                    + (fractalProducer_ == null ? "  No fractalProducer_" : "")
                    + (refresher_ == null ? "  No refresher_." : "")
                    + (everFinishedP() == false ? "  Never finished an image." : "")
                    , true);
            }
            return retVal;
        }
        
        /**
         * Callback from the image producer after a line is drawn; requests a repaint.
         *
         * @param imageLowX the x position the line starts at
         * @param imageRy the line's y position
         * @param pixelWidth the line's width
         * @param color the color
         * @return true
         */
        public synchronized boolean keepCurrentDrawLine(int imageLowX, int imageRy 
                     , int pixelWidth, Color color) {
            repaint();
            return true;
        }

        /**
         * Sets the refresher image.
         *
         * @param image the new image, or null
         */
        public void setRefresherImage(BufferedImage image) {

            refresher_ = image;
        }

        /**
         * Sets the fractal spec for the frame number of the sequence.
         *
         * @param seqSpec the sequence spec
         */
        public void setFractalSpecForSeqFrameNumber(SeqSpec seqSpec) {
            int frameNumber = seqSpec.getFrameNumber();
            FractalSpec spec = new FractalSpec(spec_);
            // advance changes the copy passed to it, and that copy is then imported and sent to
            // FTCentral.
            seqSpec.advance(spec, frameNumber);// side effect on spec
            importParameters(spec); 
            fTCentral_.setParameters(spec);
        }

        /**
         * Mouse clicked.
         *
         * @param e the e
         */
        @Override
        public void mouseClicked(MouseEvent e) {}

        /**
         * Mouse entered.
         *
         * @param e the e
         */
        @Override
        public void mouseEntered(MouseEvent e) {}

        /**
         * Mouse exited.
         *
         * @param e the e
         */
        @Override
        public void mouseExited(MouseEvent e) {}

        /**
         * Mouse moved.
         *
         * @param e the e
         */
        @Override
        public void mouseMoved(MouseEvent e) {}

        /**
         * Mouse pressed.
         *
         * @param e the e
         */
        @Override
        public void mousePressed(MouseEvent e) {
            mouseDownP_  = true;

            drag_anchor_x  = e.getX();
            drag_anchor_y  = e.getY();
            //A press inside the preserved box starts moving that box.
            if (   lastBoxPreserved_
                && lastBoxMinX_ <= drag_anchor_x - h_offset_
                && drag_anchor_x - h_offset_ <= lastBoxMaxX_
                && lastBoxMinY_ <= drag_anchor_y - v_offset_
                && drag_anchor_y - v_offset_ <= lastBoxMaxY_
                ) {
                boxDragUnderwayP_ = true;
            } else {
                lastBoxPreserved_ = false;
            }
        }

    /**
     * Describes the color of an image pixel.
     *
     * @param image the image
     * @param x the x
     * @param y the y
     * @return the color description
     */
        private static String getColorAt(BufferedImage image, int x, int y) {
            int colorRGB = image.getRGB(x, y);
            Color color = new Color(colorRGB);
            return "\n       Color: "
                + "(alpha=" + color.getAlpha()
                + ", r=" + color.getRed()
                + ", g=" + color.getGreen()
                + ", b=" + color.getBlue()
                + ")";
        }

        /**
         * Describe point clicked - message's a summary.
         *
         * @param spec the spec
         * @param loop_cnt the loop count at the point
         * @param x the image x
         * @param y the image y
         */
        private void describePointClicked(FractalSpec spec, int loop_cnt, int x, int y) {
            String loopCntStr = null;
            String colorIndexStr = null;
            try {
                loopCntStr = String.valueOf(loop_cnt);
                // Points that reached full depth use the last guide entry, which is black by
                // default. Other counts cycle through the rest. With 256 colors, 300 maps to 300 %
                // 255 = 45.
                colorIndexStr = String.valueOf(loop_cnt == spec_.depth
                    ? color_guide_.length - 1
                    : loop_cnt % (color_guide_.length - 1));
            } catch (Throwable exc) {
            }
            try {
                BigQuaternion showQ1 = converter_.getQuaternion(x, y);
                FTCentral.message(
                "Point clicked is at"
                + " (" + x + ", " + y
                       + ", " + (loopCntStr != null ? loopCntStr : "?" )
                       + " (Color set index: "
                       + (colorIndexStr != null ? colorIndexStr : "?" )
                       + ") )"
                       + getColorAt(refresher_, x, y)
                       + "\n       Image scan location is at "
                       + (spec.vx.r == 0.0 && spec.vy.r == 0.0 ? "" : "\n"
                              + ("          r = " + showQ1.r))
                       + (spec.vx.i == 0.0 && spec.vy.i == 0.0 ? "" : "\n"
                              +("          i = " + showQ1.i))
                       + (spec.vx.j == 0.0 && spec.vy.j == 0.0 ? "" : "\n"
                              +("          j = " + showQ1.j))
                       + (spec.vx.k == 0.0 && spec.vy.k == 0.0 ? "" : "\n"
                              +("          k = " + showQ1.k)
                    )
                       , true);
            } catch (Throwable exc) {
                FTCentral.message(
                    "FTCanvas.describePointClicked ERROR: Attempt to print click location failed."
                    , true);
            }//endtrycatch
        } //end describePointClicked(.)

        /**
         * Mouse released.
         *
         * @param e the e
         */
        @Override
        public void mouseReleased(MouseEvent e) { int prevPanels;
            int mouse_up_x = e.getX();
            int mouse_up_y = e.getY();
            mouseDownP_  = false;
            // Every waiting listener gets this release position, popped most recent first, and the
            // stack ends up empty. The y value is flipped so that it counts upward from the bottom
            // row of the image.
            while (!traceOrbitDialogList_.isEmpty()) {
                OrbitXYListener xyListener = traceOrbitDialogList_.pop();
                xyListener.setXY(mouse_up_x - h_offset_
                    , (spec_.pix_height - 1 - (mouse_up_y - v_offset_))
                    );
            }
            // During a sequence, after a release with no anchor, or before any drawing has
            // started, the anchor is consumed and nothing else happens.
            if (fTWindow_.doingSequenceP()
             || drag_anchor_x < 0 
             || !everStartedP()){
                drag_anchor_x = -1;
                return;
            }
            fTCentral_.setActiveCanvas(this);

            int totalWidth = spec_.pix_width * spec_.panels - 1;
            int totalHeight = spec_.pix_height * spec_.panels - 1;
            boolean validDragFlag = false;

            int mouseMinDragX, mouseMinDragY, mouseMaxDragX, mouseMaxDragY;
            int dx = mouse_up_x - drag_anchor_x;
            int dy = mouse_up_y - drag_anchor_y;
            // Moving a box is honored only if the box was still preserved at release. Both flags
            // are cleared so the next press starts fresh.
            boolean boxRelocP = boxDragUnderwayP_ && lastBoxPreserved_;
            boxDragUnderwayP_ = false;
            lastBoxPreserved_ = false;
            if (boxRelocP) {
                // A moved box keeps its size and shifts by the mouse delta. Its stored corners are
                // already image coordinates, so no offset is subtracted here.
                mouseMinDragX = dx + lastBoxMinX_;
                mouseMinDragY = dy + lastBoxMinY_;
                mouseMaxDragX = dx + lastBoxMaxX_;
                mouseMaxDragY = dy + lastBoxMaxY_;
            } else {
                mouseMinDragX = Math.min(drag_anchor_x, e.getX()) - h_offset_;
                mouseMinDragY = Math.min(drag_anchor_y, e.getY()) - v_offset_;
                mouseMaxDragX = Math.max(drag_anchor_x, e.getX()) - h_offset_;
                mouseMaxDragY = Math.max(drag_anchor_y, e.getY()) - v_offset_;
                Dimension dimen = fTCentral_.getHVRatio();
                //Enlarge the box to the requested aspect ratio.
                if (!RatioDialog.offP(dimen)) {
                    double aspect = (double)dimen.height / dimen.width;
                    double dragWidth = mouseMaxDragX - mouseMinDragX;
                    double dragHeight = mouseMaxDragY - mouseMinDragY;
                    // Degenerate drags of zero width or height are left alone, which also avoids
                    // dividing by a zero aspect result.
                    if (dragWidth >= 1 && dragHeight >= 1) {
                        if (dragHeight < dragWidth * aspect) {
                            if (mouseMinDragY == drag_anchor_y - v_offset_) {
                                mouseMaxDragY = mouseMinDragY + (int)Math.round(dragWidth * aspect);
                            } else {
                                mouseMinDragY = mouseMaxDragY - (int)Math.round(dragWidth * aspect);
                            }
                        } else if (dragWidth < dragHeight / aspect) {
                            if (mouseMinDragX == drag_anchor_x - h_offset_) {
                                mouseMaxDragX = mouseMinDragX + (int)Math.round(dragHeight / aspect);
                            } else {
                                mouseMinDragX = mouseMaxDragX - (int)Math.round(dragHeight / aspect);
                            }
                        }
                    }
                }
            }

            int graphics_drag_length_x = mouseMaxDragX - mouseMinDragX;
            int graphics_drag_length_y = mouseMaxDragY - mouseMinDragY;
            double panel_zero_x = 0.0, 
                   panel_zero_y = 0.0;
            double center_x = panel_zero_x + (mouseMinDragX + graphics_drag_length_x /2.);
            double center_y = panel_zero_y + (mouseMinDragY + graphics_drag_length_y /2.);
            lastBoxMinX_ = mouseMinDragX;
            lastBoxMinY_ = mouseMinDragY;
            lastBoxMaxX_ = mouseMaxDragX;
            lastBoxMaxY_ = mouseMaxDragY;
            drag_anchor_x = -1;//Consume the anchor in any case.

            // Converts the box center from pixels to a quaternion. The y term is subtracted from
            // hiy_ because screen y grows downward.
            BigQuaternion var_center
            = fractalProducer_.lox_.plus(fractalProducer_.hiy_.minus(fractalProducer_.incy_.times_scalar(center_y)))
                 .plus(fractalProducer_.incx_.times_scalar(center_x));
            FractalSpec var_spec = new FractalSpec(spec_);
            // rangeOver decides which spec field the clicked point replaces: 1 replaces coeff, 2
            // replaces trans, and anything else replaces center.
            if (var_spec.rangeOver == 1) {
                var_spec.coeff.assign_from(var_center);
            } else if (var_spec.rangeOver == 2) {
                var_spec.trans.assign_from(var_center);
            } else {
                var_spec.center.assign_from(var_center);
            }
            var_spec.setCommonDenominators();
            // A drag must exceed 2 pixels in both directions to count as a box. Anything smaller
            // is treated as a click.
            validDragFlag = graphics_drag_length_x > 2
                && graphics_drag_length_y > 2;
            if (validDragFlag) {
                dragUnderwayP_ = false;
                double area_now = spec_.pix_width;
                double area_now_y = spec_.pix_height;
                if (area_now > 0 && area_now_y > 0) {
                    //Unaltered
                } else {
                    area_now = spec_.pix_width;
                    area_now_y = spec_.pix_height;
                }//endif neg
                //Keep the pixel count of the new image about the same as the current one.
                double graphics_drag_area = (float)graphics_drag_length_x * graphics_drag_length_y;
                double draw_mode_ratio = Math.sqrt(area_now * area_now_y / graphics_drag_area);
                var_spec.pix_width = (int)Math.round(graphics_drag_length_x * draw_mode_ratio);
                var_spec.pix_height = (int)Math.round(graphics_drag_length_y * draw_mode_ratio);
                lastBoxPreserved_ = true;
                drawBoxFlag(mouseMinDragX, mouseMinDragY, mouseMinDragX + graphics_drag_length_x
                                    , mouseMinDragY + graphics_drag_length_y);
                // The new range scales by the drag width over the pixel intervals. Example: 100 *
                // 2.7 / 549 ≈ 0.492.
                var_spec.range = graphics_drag_length_x * spec_.range / totalWidth;
                fTCentral_.setParameters(var_spec, parent());
                fTCentral_.setParmFramePanelFields(1, 0, 0);
            } else if (sendCountToColorGuideEditor_) {
                sendCountToColorGuideEditor_ = false;
                int colorMapIndex = -1;
                // The loop count is divided by loops_per_color to find the color map entry that is
                // boxed in the editor. A count of 0 or less is ignored.
                int loopCount = fractalProducer_.getLoopCount((int)Math.round(center_x)
                    , (int)Math.round(center_y));
                if (loopCount > 0) {
                    colorMapIndex = (int)Math.floor(loopCount / spec_.loops_per_color);
                    fTCentral_.boxCountInColorMapEditor(colorMapIndex);
                }
            } else {
                drawCrossFlag((int)Math.round(center_x), (int)Math.round(center_y));
                // A right click without Ctrl describes the point. With Ctrl it boxes the point's
                // color entry in the editor.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    int modFlags = e.getModifiersEx();
                    boolean shiftKey = (modFlags & MouseEvent.SHIFT_DOWN_MASK) != 0;
                    boolean ctrlKey  = (modFlags & MouseEvent.CTRL_DOWN_MASK)  != 0;
                    boolean altKey   = (modFlags & MouseEvent.ALT_DOWN_MASK)   != 0;
                    boolean metaKey  = (modFlags & MouseEvent.META_DOWN_MASK)   != 0;

                    int loopCount = -1;
                    try { 
                        loopCount = fractalProducer_.getLoopCount(
                         (int)Math.round(center_x), (int)Math.round(center_y));

                        if (ctrlKey == false) {
                            describePointClicked(spec_, loopCount
                            , (int)Math.round(center_x), (int)Math.round(center_y));
                        } else if (loopCount > 0) {
                            int colorMapIndex = (int)Math.floor(loopCount / spec_.loops_per_color);
                            fTCentral_.boxCountInColorMapEditor(colorMapIndex);
                        } else {
                            FTCentral.message(
                                "Couldn't obtain loop count (i.e. sequence length) for point clicked."
                                , true);
                        }
                    } catch (Throwable exc) {
                        FTCentral.message("FTCanvas.mouseReleased ERROR processing right click: "
                            + FTCentral.getExceptionSynopsis(exc)
                            , true);
                    }
                }//endif  Right mouse button click
                
                // The panel count is read before receivePoint so that a change made by that call
                // can be detected.
                prevPanels = fTCentral_.parmFramePanels();
                if (fTCentral_.receivePoint(this, var_spec, e)) {
                    if (prevPanels == spec_.panels) {
                        fTCentral_.setParmFramePanelFields(1, 0, 0);
                        fTCentral_.setParmFrameRange(spec_.range / (double)spec_.panels);
                    } else if (prevPanels > 1) {
                        // Converts the click to a position relative to the center of the whole
                        // multi-panel image, then to fractions in 0..1 that select the panel.
                        double edX = center_x + totalWidth/-2 + spec_.panel_x * spec_.pix_width;
                        double edY = -center_y + totalHeight/2 - spec_.panel_y * spec_.pix_height;
                        fTCentral_.receivePoint(this, spec_, e);
                        edX = 0.5 + edX / (spec_.pix_width * spec_.panels);
                        // y is negated again here because graphics rows grow downward.
                        edY = 0.5 - edY / (spec_.pix_height * spec_.panels);//flips y for graphics convention
                        fTCentral_.setParmFramePanelFields(prevPanels, (int)(edX * prevPanels), (int)(edY * prevPanels));
                    }
                }
            }
            // Any drag state ends with the release.
            dragUnderwayP_ = false;
        } //end mouseReleased

        /**
         * Apply a new color guide, recoloring the current image where possible.
         *
         * @param colorList the color list.  Not necessarily 256 colors.
         */
        public void setColorGuide(Color[] colorList) {
            // How a new guide is applied depends on how the current image came to be.
            switch (typeOfImagePreparation_) {
            case NOiMAGE:
                color_guide_ = colorList;
                int numColors = (color_guide_.length);
                // With no image, only the guide changes. The index color model is rebuilt only for
                // exactly 256 colors.
                if (numColors == 256) {
                    fillRedsGreensBluesFromColorGuide(reds, greens, blues);            
                    colorModel256_ = new IndexColorModel(8, 256, reds, greens, blues);
                    colorModel = colorModel256_;
                } 
                break;
            // A 256-color guide for a read GIF deliberately falls through and is handled like a
            // computed image.
            case LOADgIF:
                if (colorList.length != 256) {
                    FTCentral.message("A read GIF file cannot be recolored unless the color guide has total size of 256.\n"
                        + "  Hint: Redraw with depth <= depth + 1."
                        , true);
                    break;
                }
                //A 256 color guide recolors a read GIF like a computed image.
            case COMPUTED:
            case LOADfTR:
                if (fractalProducer_ == null) {
                    FTCentral.message("Error: FTCanvas.setColorGuide found that there's no fractalProducer_."
                        , true);
                    break;
                }                
                // The producer recolors from its data. The guide is adopted only if it returned an
                // image.
                BufferedImage newBuffImage = fractalProducer_.setColorGuideGetImage(colorList);
                if (newBuffImage != null) {
                    color_guide_ = colorList;
                    setRefresherImage(newBuffImage);
                    numColors = (color_guide_.length);
                    if (numColors == 256) {
                        fillRedsGreensBluesFromColorGuide(reds, greens, blues);            
                        colorModel256_ = new IndexColorModel(8, 256, reds, greens, blues);
                        colorModel = colorModel256_;
                    }
                    repaint();
                } else {
                    FTCentral.message("Error: In FTCanvas.setColorGuide(.)"
                        + " unexpectedly couldn't create a new image for a "
                        + "COMPUTED, FTR, or GIF fracatal.", true);
                }
                break;
            // PNG images are never recolored here.
            case LOADpNG:
                FTCentral.message("A read PNG file cannot be recolored unless the color guide has total size of 256.\n"
                    + "   Hint: Redraw with depth <= depth + 1."
                    , true);
                break;
                default:
                FTCentral.message("Error: The impossible has happened, unrecognized "
                    + "typeOfImagePreparation_ of " + typeOfImagePreparation_ + ", in FTCanvas.setColorGuide(.)."
                    , true);
                break;
            } //endswitch typeOfImagePreparation_
        } //end setColorGuide

        /**
         * Mouse dragged: rubber bands a new box, or moves the preserved box.
         *
         * @param e the e
         */
        @Override
        public void mouseDragged(MouseEvent e) {
            if (mouseDownP_ == false) {
                return;
            }
            if (boxDragUnderwayP_) {
                if (lastBoxPreserved_) { 
                    int dx = e.getX() - drag_anchor_x;
                    int dy = e.getY() - drag_anchor_y;
                    int newLowX = lastBoxMinX_ + dx;
                    int newLowY = lastBoxMinY_ + dy;
                    int newHiX = lastBoxMaxX_ + dx;
                    int newHiY = lastBoxMaxY_ + dy;
                    // A moved box is shown only while its left edge stays at or right of 0 and
                    // both sides stay longer than 2 pixels. Otherwise the last shown position
                    // remains.
                    if (   newLowX < 0
                        || newHiX - newLowX <= 2
                        || newHiY - newLowY <= 2
                    ) {
                        //return;  no need
                    } else {
                        dragUnderwayP_ = true;
                        drawBoxFlag(newLowX, newLowY, newHiX, newHiY);
                    }
                }
            } else {
                int mouseMinDragX = Math.min(drag_anchor_x, e.getX());
                int mouseMinDragY = Math.min(drag_anchor_y, e.getY());
                int mouseMaxDragX = Math.max(drag_anchor_x, e.getX());
                int mouseMaxDragY = Math.max(drag_anchor_y, e.getY());

                //Enlarge the box to the requested aspect ratio.
                Dimension dimen = fTCentral_.getHVRatio();
                if (!RatioDialog.offP(dimen)) {
                    double aspect = (double)dimen.height / dimen.width;
                    double dragWidth = mouseMaxDragX - mouseMinDragX;
                    double dragHeight = mouseMaxDragY - mouseMinDragY;
                    if (dragWidth >= 1 && dragHeight >= 1) {
                        if (dragHeight < dragWidth * aspect) {
                            if (mouseMinDragY == drag_anchor_y) {
                                mouseMaxDragY = mouseMinDragY + (int)Math.round(dragWidth * aspect);
                            } else {
                                mouseMinDragY = mouseMaxDragY - (int)Math.round(dragWidth * aspect);
                            }
                        } else if (dragWidth < dragHeight / aspect) {
                            if (mouseMinDragX == drag_anchor_x) {
                                mouseMaxDragX = mouseMinDragX + (int)Math.round(dragHeight / aspect);
                            } else {
                                mouseMinDragX = mouseMaxDragX - (int)Math.round(dragHeight / aspect);
                            }
                        }
                    }
                }

                // Box corners here are canvas coordinates. The offsets are removed before
                // drawBoxFlag, which adds them back.
                if (mouseMinDragX < 0
                 || mouseMaxDragX - mouseMinDragX <= 2
                 || mouseMaxDragY - mouseMinDragY <= 2
                    ) {
                    //return;  no need
                } else {
                    // Marks the drag as underway so that drawBox keeps its flag set across
                    // repaints.
                    dragUnderwayP_ = true;
                    drawBoxFlag(mouseMinDragX  - h_offset_, mouseMinDragY - v_offset_
                                , mouseMaxDragX  - h_offset_, mouseMaxDragY - v_offset_
                        );
                }
            }
        }//end mouseDragged

        /**
         * Do seq?
         *
         * @return true, if successful
         */
        public boolean doingSequenceP() { return fTWindow_.doingSequenceP();}

        /**
         * Trace the orbit in a new thread.
         *
         * @param h the window
         * @param central the FTCentral
         * @param fractalLoop the fractal loop
         * @param z0 the z0
         * @param mu the second quaternion passed to the loop
         * @param c the third quaternion passed to the loop
         * @param depth the depth
         * @param runAnalysis passed to the reporter
         * @param fromIteration passed to the reporter
         * @param toIteration passed to the reporter
         * @param diameter passed to the reporter
         * @param delay passed to the reporter
         * @param orbitFirstColor the color of the initial point 
         * @param orbitPrevColor the color of the subsequent points
         * @param currentColor passed to the reporter
         */
        public void traceTheOrbit(FTWindow h, FTCentral central, FTLooper fractalLoop, 
           BigQuaternion z0,  BigQuaternion mu,  BigQuaternion c,
           int depth,
           boolean runAnalysis,
           int fromIteration,
           int toIteration, 
           int diameter, 
           long delay, Color orbitFirstColor, Color orbitPrevColor, Color currentColor) {
            liveOrbitStoppedByUserP_ = false;
            // A null loop is treated as not being a complex-plane fractal.
            boolean complexCrossSection = fractalLoop != null
                ? fractalLoop.complexPlaneFractalP()
                : false;
            LiveOrbitReporter r = new LiveOrbitReporter(h, central, z0, mu, c
                , runAnalysis, fromIteration, toIteration, diameter, delay, orbitFirstColor, orbitPrevColor
                , currentColor, complexCrossSection);
            liveTraceOrbitThread_ = new TraceThread(z0, mu, c, depth, r, fractalLoop, h.canvas());
            liveTraceOrbitThread_.start();
        }

        /**
         * Tells whether the image interpolates colors.
         *
         * @return true if colors are interpolated and loops per color is not 1
         */
        public boolean imageInterpolatedP() {
            // The producer's spec is preferred when a producer exists, since it can differ from
            // spec_.
            return fractalProducer_ != null
                ? fractalProducer_.getSpec().interpolateColors != 0
                    && fractalProducer_.getSpec().loops_per_color != 1
                : spec_.interpolateColors != 0
                    && spec_.loops_per_color != 1;
        } //end imageInterpolatedP ()

        /**
         * Image has 256 colors p.
         *
         * @return true, if the color guide has 256 colors
         */
        public boolean imageHas256ColorsP() {
            return color_guide_.length == 256;
        }

        /**
         * TraceThread.
         */
        public static class TraceThread extends Thread {
            final BigQuaternion z_;
            final BigQuaternion c_;
            final BigQuaternion t_;
            final LiveOrbitReporter r_;
            final FTLooper fractalLoop_;
            int depth_;
            final FTCanvas tCanvas_;

            /**
             * Instantiates a new trace thread.
             *
             * @param z the z
             * @param c the c
             * @param d the d
             * @param depth the depth, at least 250
             * @param lor the lor
             * @param fractalLoop the fractal loop
             * @param tCanvas the t canvas
             */
            public TraceThread(BigQuaternion z, BigQuaternion c, BigQuaternion d, int depth, LiveOrbitReporter lor, FTLooper fractalLoop
                , FTCanvas tCanvas)
            {
                z_ = z;
                c_ = c;
                t_ = d;
                r_ = lor;
                fractalLoop_ = fractalLoop;
                depth_ = depth;
                // Depth is raised to at least 250 for tracing.
                if (depth_ < 250) {
                    depth_ = 250;
                }
                tCanvas_ = tCanvas;
            }

            @Override //Runnable
            public void run() {
                try {
                    fractalLoop_.traceOrbit(z_, c_, t_, depth_, r_);
                } catch (Throwable exc) {
                    FTCentral.message("Error while running " + fractalLoop_.getLoopName()
                    + (".traceOrbit: " + FTCentral.getExceptionSynopsis(exc))
                    , true);
                }
            }//endmethod run

            public void stopTrace() {
                r_.stop();
            }
        }//endclass TraceThread

        /**
         * Adds a listener that receives the next mouse release position.
         *
         * @param ltl the ltl
         */
        public void addOrbitXYListener(OrbitXYListener ltl) {
            this.traceOrbitDialogList_.push(ltl);
        }

        /**
         * Gets a copy of the color guide.
         *
         * @return a new array holding the color guide's colors
         */
        public Color[] getColorGuideCopy() {
            return Arrays.copyOf(color_guide_, color_guide_.length);
        }

        /**
         * Load gif.
         *
         * @param gifFilePathname the gif file pathname
         * @param spec the spec
         * @param bgi the bgi
         */
        public void loadGIF(String gifFilePathname,
            FractalSpec spec,
            RGBxSizeSequence bgi) {

            try {
                File gif = new File(gifFilePathname);
                BufferedImage bufImg = ImageIO.read(gif);
                if (bufImg != null) {
                    finishLoadingGIF(bufImg, spec, bgi);
                }
            } catch (Throwable exc) {
                FTCentral.message("FTCanvas.loadGIF(String...) Error: "
                    + FTCentral.getExceptionSynopsis(exc)
                    , true);
            }
        }

        /**
         * Load gif.
         *
         * @param gifUrl_file the gif url_file
         * @param spec the spec
         * @param bgi the bgi
         */
        public void loadGIF(URL gifUrl_file,
            FractalSpec spec,
            RGBxSizeSequence bgi) {

            try {
                BufferedImage bufImg = ImageIO.read(gifUrl_file);
                if (bufImg != null) {
                    finishLoadingGIF(bufImg, spec, bgi);
                }
            } catch (Throwable exc) {
                FTCentral.message("FTCanvas.loadGIF(URL...) Error: "
                    + FTCentral.getExceptionSynopsis(exc)
                    , true);
            }
        }

        /**
         * Finish load gif.
         *
         * @param bufImg the new buffered image
         * @param spec the spec
         * @param bgi the bgi
         */
        private void finishLoadingGIF(BufferedImage bufImg, FractalSpec spec,
            RGBxSizeSequence bgi
            ) {
            // The spec passed in replaces the canvas spec object itself, not just its values.
            spec_ = spec;
            if (1==1) {
                ColorModel colorModel  = bufImg.getColorModel();
                // The palette is read straight into the shared reds, greens and blues arrays, then
                // rebuilt into the color guide and color model below.
                if (colorModel instanceof IndexColorModel) {
                    IndexColorModel indexColorModel = (IndexColorModel)colorModel;

                    int colorsFromImage = indexColorModel.getMapSize();
                    indexColorModel.getReds(reds);
                    indexColorModel.getGreens(greens);
                    indexColorModel.getBlues(blues);
                } else {
                    FTCentral.message("FTCanvas.finishLoadingGIF Error: Somehow"
                        + " the GIF's ColorModel wasn't an IndexColorModel!"
                        , true);
                }
            } else {
                    int numColorsFound = 0;
                    numColorsFound = bgi.byteTable.length / 3;
                    if (numColorsFound < 256) {
                        FTCentral.message("FTCanvas::loadGIF only got "
                            + numColorsFound + " colors."
                            , true);
                    }
                    for (int i = 0; i < numColorsFound; ++i) {
                        int redi = 3 * i;
                        reds[i] = bgi.byteTable[redi];
                        greens[i] = bgi.byteTable[redi + 1];
                        blues[i] = bgi.byteTable[redi + 2];            
                    }         
                }

            setColorModelAndColorGuide(reds, greens, blues);
            // The type is set before the dummy producer is created and before finishLoadImage
            // runs.
            typeOfImagePreparation_ = LOADgIF;
            setRefresherImage(bufImg);
            fractalProducer_ = createDummyProducer();
            finishLoadImage();
        } //end finishLoadingGIF(.)

        /**
         * Parses a color guide string: a 4 digit format number followed by
         * 8 hex digits (ARGB) per color.
         *
         * @param colorGuideString the color guide string
         * @return the colors, or null for an unknown format
         */
        private static Color[] parseColorGuideString(String colorGuideString) {
            // The first four characters are a decimal format number. Only format 1 is understood.
            int colorGuideFormat 
                = Integer.parseUnsignedInt(colorGuideString, 0, 4, 10);

            // A 256-color string is 4 + 256 * 8 = 2052 characters, and 2052 / 8 gives 256 colors.
            int numberOfColors = colorGuideString.length() / 8;
            if (colorGuideFormat == 1) {
                Color[] colorGuide = new Color[numberOfColors];
                int argbEl;
                // Entries start after the 4-digit format field. The index colGuIdx / 8 maps 4 to
                // 0, 12 to 1, 20 to 2, and so on.
                for (int colGuIdx = 4; colGuIdx < colorGuideString.length(); colGuIdx += 8) {
                    // Parsed unsigned because ARGB values with alpha 0x80 or more exceed the int
                    // range as signed text.
                    argbEl = Integer.parseUnsignedInt(colorGuideString, colGuIdx, colGuIdx + 8, 16);
                    colorGuide[colGuIdx / 8] = new Color(argbEl, true);
                }
                return colorGuide;
            } else {
                FTCentral.message("FTCanvas.loadPNGImageAndMetadata - ERROR: Invaled value for colorGuideFormat"
                + ", read "
                + colorGuideFormat
                , true);
            }
            return null;
        }

        private FractalSpec loadPNGMetadata(ImageInputStream stream) 
                throws Exception 
        {
            String[] values
                = FTIO.getMetadataComment_Parms_ColorsStrings(stream);
            String commentString = values[0];
            String fTDrawingParameters = values[1];
            String colorGuideString = values[2];
            FractalSpec png_spec 
                = FractalSpec.parseParmsString(fTDrawingParameters);
            pendingColorGuide_ = parseColorGuideString(colorGuideString);
            String msg;
            if (commentString != null && !commentString.isEmpty()
                ) {
                msg = "Reading, user comment: \n" + "  " + commentString;
                FTCentral.message(msg, false);
            }
            return png_spec;
        } //end loadPNGMetadata

        /**
         * Load png.
         *
         * @param pngFilePathname the png file pathname
         * @return the spec read, or null
         */
        public FractalSpec loadPNG(String pngFilePathname) {
            try {
                File pngFile = new File(pngFilePathname);
                BufferedImage bufImg = ImageIO.read(pngFile);

                if (bufImg != null) {
                    setRefresherImage(bufImg);
                }
                ImageInputStream stream = ImageIO.createImageInputStream(pngFile);
                return finishLoadPNG(stream);
            } catch (IOException iox) {
            }
            return null;
        }

        /**
         * Load png.
         *
         * @param pngUrlAddress the png url address
         * @return the spec read, or null
         */
        public FractalSpec loadPNG(URL pngUrlAddress) {
            try {
                BufferedImage bufImg = ImageIO.read(pngUrlAddress);
                if (bufImg != null) {
                    setRefresherImage(bufImg);
                }
                ImageInputStream stream = ImageIO.createImageInputStream(pngUrlAddress.openStream());
                return finishLoadPNG(stream);
            } catch (IOException iox) {
            }
            return null;
        }

        public FractalSpec finishLoadPNG(ImageInputStream stream)  {
            try {
            FractalSpec pngSpec = loadPNGMetadata(stream);
            stream.flush();
            stream.close();
            // The PNG counts as loaded only when both the metadata spec and the image were read.
            // The image was stored earlier by loadPNG.
            if (pngSpec != null && refresher_ != null) {
                typeOfImagePreparation_ = LOADpNG;
                // The color guide comes from the metadata just parsed, and may be null if its
                // format was unknown.
                color_guide_ = pendingColorGuide_;
                spec_.assignFrom(pngSpec);
                fractalProducer_ = createDummyProducer();
                finishLoadImage();
                return pngSpec;
            } else {
                if (pngSpec == null) {
                    FTCentral.message("FractalSpec.loadPNG(String) - ERROR, no FT drawing parameters"
                        + " found in this file."
                        , true);
                }
                if (refresher_ == null) {
                    FTCentral.message("FractalSpec.loadPNG(String) - ERROR, no image"
                        + " found in this file."
                        , true);
                }
                return null;
            }
            } catch (Exception iox) {
                FTCentral.message("FTCanvas.finishLoadPNG Error: "
                    + FTCentral.getExceptionSynopsis(iox)
                    , true);
            }
            return null;
        }

        public FractalSpec loadFTR(String ftrFile) {
            try {
                File file = new File(ftrFile);
                ImageInputStream stream = ImageIO.createImageInputStream(file);
                // The file is opened twice: once as a stream for the metadata and once read as an
                // image.
                BufferedImage bufImg = ImageIO.read(file);
                FractalSpec pngSpec = loadPNGMetadata(stream);
                stream.flush();
                stream.close();
                // The image as read is not shown. The producer rebuilds loop counts from it and
                // returns the image to display.
                setRefresherImage(null);
                if (pngSpec != null && bufImg != null) {
                    // FTR images carry loop counts, so hasLoopCounts and recoloring treat them
                    // like computed images.
                    typeOfImagePreparation_ = LOADfTR;
                    color_guide_ = pendingColorGuide_;
                    spec_.assignFrom(pngSpec);
                    fractalProducer_ = createImageProducer(pngSpec);
                    refresher_ = fractalProducer_.setLoopCountsFromFTRImage(bufImg);
                    finishLoadImage();
                    return pngSpec;
                } else {
                    if (pngSpec == null) {
                        FTCentral.message("FractalSpec.loadFTR(String) - ERROR, no FT drawing parameters"
                            + " found in this file."
                            , true);
                    }
                    if (bufImg == null) {
                        FTCentral.message("FractalSpec.loadFTR(String) - ERROR, no image"
                            + " found in this file."
                            , true);
                    }
                    return null;
                }
            } catch (Exception iox) {
            }
            return null;
        }


        public FractalSpec loadFTR(URL givenUrl) {
            try {
                ImageInputStream stream = ImageIO.createImageInputStream(givenUrl.openStream());
                BufferedImage bufImg = ImageIO.read(givenUrl);
                FractalSpec pngSpec = loadPNGMetadata(stream);
                stream.flush();
                stream.close();
                setRefresherImage(null);
                if (pngSpec != null && bufImg != null) {
                    typeOfImagePreparation_ = LOADfTR;
                    color_guide_ = pendingColorGuide_;
                    spec_.assignFrom(pngSpec);
                    fractalProducer_ = createImageProducer(pngSpec);
                    refresher_ = fractalProducer_.setLoopCountsFromFTRImage(bufImg);

                    finishLoadImage();
                    return pngSpec;
                } else {
                    if (pngSpec == null) {
                        FTCentral.message("FractalSpec.loadFTR(URL) - ERROR, no FT drawing parameters"
                            + " found in this file."
                            , true);
                    }
                    if (bufImg == null) {
                        FTCentral.message("FractalSpec.loadFTR(URL) - ERROR, no image"
                            + " found in this file."
                            , true);
                    }
                    return null;
                }
            } catch (Exception iox) {
            }
            return null;
        }


        /**
         * This returns a cut/paste-ready String.
         *
         * @return the color guide as string
         */
        public String colorGuideAsString() {
            return colorGuideAsString(getColorGuide());
        }

        /**
         * Encodes a color guide as a 4 digit format number followed by
         * 8 hex digits (ARGB) per color.
         *
         * @param guide the guide
         * @return the color guide as string
         */
        public static String colorGuideAsString(Color[] guide) {
            // The output is "0001" followed by 8 lowercase hex ARGB digits per color. An opaque
            // black entry is written as ff000000.
            String implementation = "0001";
            int asInt[] = new int[guide.length]; 
            for (int i = 0; i < guide.length; ++i) {
                asInt[i] = guide[i].getRGB();
            }

            return implementation + intArrayAsUnformattedHex(asInt);
        }

        /**
         * String as color guide.
         *
         * @param colorGuideString the color guide string
         * @return the color[], or null for an unknown format
         */
        public static Color[] stringAsColorGuide(String colorGuideString) {
            int colorGuideFormat 
                = Integer.parseUnsignedInt(colorGuideString, 0, 4, 10);
            int argbEl;
            Color[] colors;
            if (colorGuideFormat == 1) {
                // Same layout and count rule as parseColorGuideString. Any format other than 1
                // yields null.
                int numberOfColors = colorGuideString.length() / 8;
                colors = new Color[numberOfColors];
                for (int colGuIdx = 4; colGuIdx < colorGuideString.length(); colGuIdx += 8) {
                    argbEl = Integer.parseUnsignedInt(colorGuideString, colGuIdx, colGuIdx + 8, 16);
                    colors[colGuIdx / 8] = new java.awt.Color(argbEl, true);
                }
            } else {
                return null;
            }
            return colors;
        } //end stringAsColorGuide(String)

        /**
         * Writes each int as 8 hex digits, with no separators.
         *
         * @param ints the ints
         * @return the hex string
         */
        private static String intArrayAsUnformattedHex(int[] ints) {
            StringBuilder bob = new StringBuilder(ints.length * (8 + 1));
            for (int i = 0; i < ints.length; ++i) {

                // %08x prints a negative int as its 32-bit two's complement, so every entry is
                // exactly 8 digits.
                String as0d = String.format("%08x", ints[i]);
                bob.append(as0d);
            }
            return bob.toString();
        } //end intArrayAsUnformattedHex

        /**
         * Converts an Image to a BufferedImage.
         *
         * @param source the source image
         * @return the buffered image
         */
        public static BufferedImage imageToBufferedImage(Image source) {
            if (source instanceof BufferedImage) {
                return (BufferedImage)source;
            }
            int w = source.getWidth(null);
            int h = source.getHeight(null);
            BufferedImage result = new BufferedImage(w, h,
            BufferedImage.TYPE_INT_ARGB
            );
            Graphics g = result.getGraphics();
            g.drawImage(source, 0, 0, null);
            g.dispose();
            return result;
        }

        /**
         * Converts an image to an indexed image using the 256 color guide.
         *
         * @param original the original
         * @return the buffered image, or null when the color guide isn't usable
         */
        public BufferedImage stdImageToGIFImage(BufferedImage original) {
            int w = original.getWidth(null);
            int h = original.getHeight(null);

                // Conversion needs a 256-color guide and must not be used when the producer's spec
                // uses GIF colors.
                if (   color_guide_.length == 256 
                    && (   fractalProducer_ == null
                        || !fractalProducer_.getSpec().gifColorsP()
                        )
                    ) {
                    byte[] guideReds = new byte[256];
                    byte[] guideGreens = new byte[256];
                    byte[] guideBlues = new byte[256];
                    for (int i = 0; i < 256; ++i) {
                        guideReds[i] = (byte)color_guide_[i].getRed();
                        guideGreens[i] = (byte)color_guide_[i].getGreen();
                        guideBlues[i] = (byte)color_guide_[i].getBlue();
                    }
                    IndexColorModel icm =
                        new IndexColorModel(8, 256,
                                              guideReds, guideGreens, guideBlues);
                    BufferedImage result = new BufferedImage(
                            w, h,
                            BufferedImage.TYPE_BYTE_INDEXED,
                            icm
                        );
                    Graphics g = result.getGraphics();
                    g.drawImage(original, 0, 0, w, h, this);
                    g.dispose();

                    return result;
                } else {
                    return null;
                }
        } //end stdImageToGIFImage(.)

        private void finishLoadImage() {
            clearPolygon();
            parameter_change_p_ = false;
            h_offset_ = 0;
            v_offset_ = 0;
            // The image size is only compared with the spec. A mismatch produces a message and the
            // load still continues.
            int bfrImWi = refresher_.getWidth(this);
            int bfrImHght = refresher_.getHeight(this);
            if (bfrImHght != spec_.pix_height
             || bfrImWi != spec_.pix_width) {
              FTCentral.message("FTCanvas has noted that the image is " + bfrImWi + " by " + bfrImHght
                + " but the draw parameters are set to " + spec_.pix_width + " by " + spec_.pix_height + "."
                , true);
            }
            String trapPathname = spec_.trapPathname;
            // Trap paths are stored with spaces as %20, as setSpecTrapPathname writes them.
            if (trapPathname != null && !trapPathname.trim().isEmpty()) {
                //Saved pathnames have their spaces encoded as %20.
                tryToLoadTrapImage(trapPathname.trim().replace("%20", " "));
            }
            fTWindow_.setEnableSaveMenus(true);
            fTWindow_.setLiveOrbitEnabled(true);
            // A loaded image counts as both started and finished, so a later start advances rather
            // than redraws.
            setEverStartedP(true);
            setEverFinishedP(true);
            repaint();
        } //end finishLoadImage()

        /**
         * Tries to open the trap image from the given path, then from the
         * Traps folder of the app data directory, then from the resources.
         *
         * @param trapPathname the trap image pathname
         */
        private void tryToLoadTrapImage(String trapPathname) {
            // Only loops that accept a trap image, with a trap frame open, try to load one. The
            // order is: the path as given, then Traps in the app data folder, then the Traps
            // resources.
            if (trapImageProducerP(spec_.which)) {
                String trapPathFile = Paths.get(trapPathname).getFileName().toString();
                try {
                    BufferedImage trapImage = null;
                    boolean trapImageOpenedP = false;
                    String trapFilePathname = trapPathname;
                    File file = new File(trapFilePathname);
                    if (file.exists()) {
                        trapImageOpenedP = fTCentral_.openTrapImage(trapFilePathname);
                    }

                    // Fallback locations are tried only for .gif and .png names.
                    boolean updateFTRP = trapPathname != null
                        && (   trapPathname.toLowerCase().trim().endsWith(".gif") 
                            || trapPathname.toLowerCase().trim().endsWith(".png"))
                        ;
                    if (!trapImageOpenedP && updateFTRP) {
                        String ftAppTrapPathname = null;
                        try {
                            File ftAppDataFolder = Properties.getFTAppDataDirectory();
                            ftAppTrapPathname = ftAppDataFolder.getCanonicalPath()
                                                    + File.separator
                                                    + "Traps"
                                                    + File.separator
                                                    + trapPathFile;
                            // The app data location is skipped when it is the same path that
                            // already failed.
                            if (!trapPathname.equals(ftAppTrapPathname)) {
                                trapImageOpenedP = fTCentral_.openTrapImage(ftAppTrapPathname);
                            }
                        } catch (Throwable exc) {
                        }
                    }
                    if (!trapImageOpenedP && updateFTRP) {
                        // The resource fallback is skipped when the saved path already points into
                        // resources.
                        if (!trapPathname.startsWith("/resources/Traps/")) {
                            String configFilePathname = "/resources/" 
                                                + "Traps"
                                                + "/"
                                                + trapPathFile;
                            InputStream configFileIS = FTCanvas.class.getResourceAsStream(configFilePathname);
                            if (configFileIS != null) {
                                trapImage = ImageIO.read(configFileIS);
                                if (trapImage != null) {
                                    fTCentral_.handleNewTrapImage(trapImage, false);
                                }
                                configFileIS.close();
                            }
                        } //endif filePathname not start "/resources/Traps/"
                    } //endif no image opened and updateFTRP
                } catch (Throwable exc) {
                    FTCentral.message("FTCanvas.tryToLoadTrapImage Error for "
                        + trapPathFile + ": "
                        + FTCentral.getExceptionSynopsis(exc)
                        , true);
                }
            } //end trapfractal
        }

        private Q1ImageProducer createDummyProducer() {
          System.gc();
          // Specs of version 1.4 get palette entry 0 set to 1, 1, 1 before the producer is built.
          if (spec_.version == 1.4) {
                reds  [0] = 1;
              greens[0] = 1;
              blues [0] = 1;
          }

          // The producer is built around the already stored image, so it must be set before this
          // call.
          Q1ImageProducer  tempProducer 
                = createImageProducer(refresher_, spec_);
        
          return tempProducer;
        }

        class TransImage implements Transferable {
            @Override
            public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
                java.awt.datatransfer.DataFlavor[] proj_DataFlavors = {};
                return proj_DataFlavors;
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor transDataFlavor) {
                return false;
            }

            @Override
            public Object getTransferData(DataFlavor transDataFlavor) {
                return refresher_;
            }
        }//end TransImage   

        
} //end FTCanvas

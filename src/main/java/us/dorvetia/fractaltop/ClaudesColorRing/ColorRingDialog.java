/*
 * Builds a colour palette from a picture through a modeless Swing dialog. The constructor creates
 * the setting rows, lays them out and loads saved values, then reads the picture's colours into a
 * histogram on a single daemon worker thread. Each edit to a row revalidates every row, greys
 * Default buttons that already hold their default, and restarts a one-shot timer; when the timer
 * fires, a short preview fit goes to the same worker, and a generation counter drops any result
 * that a later request has overtaken. Apply and OK copy the on-screen values into committedState,
 * build the full palette on the worker and hand it to the Listener on the event thread. Cancel
 * restores the values captured when the dialog was last shown, and only OK writes the values to
 * user preferences.
 */
package us.dorvetia.fractaltop.ClaudesColorRing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import us.dorvetia.fractaltop.DocuMouseListener;

/**
 * Editor for the {@link ColorRing Color Ring} palette builder.
 *
 * <p>Every knob is here: a label, a text field where the value is typed, and a
 * button that puts it back.  Values are taken from the fields themselves, so
 * they are never silently rounded or clamped.  Fields that are out of range or
 * not a number turn red, the chosen range is in the tip, and OK is disabled
 * until everything is legal.
 *
 * <p>A short preview fit is drawn when the dialog opens and redrawn as you
 * type; the finished palette is built off the event thread when Apply or OK
 * is pressed.
 */
public final class ColorRingDialog extends JDialog {

    /**
     * Where the palette goes.
     */
    public enum Destination {
        /**
         * With NONE, deliver returns before building anything, and doApply does not record the
         * Apply as having pushed a palette.
         */
        NONE("Nowhere"),
        EDITOR("Color set editor"),
        EDITOR_AND_FRACTAL("Editor and current fractal");

        /**
         * Text shown in the Send to combo box, which renders its items through toString.
         */
        private final String label;

        Destination(String l) { label = l; }

        @Override
        public String toString() { return label; }
    }

    /** Cap on training draws per entry for the preview fit. */
    private static final int PREVIEW_ITERATIONS = 25;

    /** How long typing must pause before the strip is refitted. */
    private static final int DEBOUNCE_MS = 350;

    /** Default palette length, terminal color included. */
    private static final int DEFAULT_OUTPUT_SIZE = 512;

    /**
     * Callback handed the finished palette.
     */
    public interface Listener {
        /**
         * @param palette    packed ARGB, terminal color included as the last entry
         * @param destination where the user asked for it to go
         * @param closing    true for OK, false for Apply
         */
        void paletteReady(int[] palette, Destination destination, boolean closing);

        /**
         * The dialog was dismissed without OK.
         *
         * @param appliedSinceOpen true if any Apply sent the palette somewhere
         *        since the dialog was opened, so that a draft already pushed to
         *        the open windows can be put back.
         */
        default void cancelled(boolean appliedSinceOpen) {}
    }

    // ---------------------------------------------------------------------
    // Rows
    //
    // A row is a value you can read, write, reset and validate.
    // ---------------------------------------------------------------------

    private abstract class Row {
        /**
         * Shown beside the editor by fill, used as the start of every validation message, and used
         * to build the key of the label's DocuMouseListener.
         */
        final String  label;
        final String  tooltip;
        /**
         * Disabled by refreshDefaultButton whenever the row already holds its default value.
         */
        final JButton defaultButton = new JButton("Default");
        boolean       invalid;

        Row(String label, String tooltip) {
            this.label   = label;
            this.tooltip = tooltip;
            defaultButton.setToolTipText("Restore the default value");
            defaultButton.setMargin(new Insets(1, 6, 1, 6));
            // Resets the row and then runs onEdit, so validation, Default buttons and the preview
            // catch up just as if the value had been typed.
            defaultButton.addActionListener(e -> {
                resetToDefault();
                onEdit();
            });
            // Every row adds itself here while it is being constructed, so validateAll, Reset All
            // and refreshDefaultButtons reach each row without a second list; basicRows and
            // advancedRows only decide which panel a row is laid out in.
            rows.add(this);
        }

        /** The control that takes the value. */
        abstract JComponent editor();

        /**
         * The Default button and Reset All follow this with onEdit, because the colour row changes
         * only its swatch and raises no event of its own.
         */
        abstract void resetToDefault();

        /** True when the field already holds the default, so its button greys out. */
        abstract boolean holdsDefault();

        /** @return null when the field is valid, otherwise the reason. */
        abstract String validationError();

        /** Marks a text field red while it is invalid. */
        void markInvalid(boolean bad) {
            invalid = bad;
            // Only text fields are coloured here; the combo box and the colour swatch never fail
            // validation, and SeedRow overrides this method because its editor is a panel.
            JComponent c = editor();
            if (c instanceof JTextField) {
                c.setForeground(bad ? Color.RED.darker() : textForeground());
                c.setBackground(bad ? new Color(255, 232, 232) : Color.WHITE);
            }
        }

        void refreshDefaultButton() {
            defaultButton.setEnabled(!holdsDefault());
        }
    }

    /**
     * Normal text colour that markInvalid puts back when a field becomes valid again.
     */
    private Color textForeground() {
        return Color.BLACK;
    }

    /**
     * Row for a decimal setting kept as text in a JTextField and checked against an inclusive min
     * to max range.
     */
    private final class DoubleRow extends Row {
        private final JTextField field = new JTextField(8);
        private final double min;
        private final double max;
        private final double defaultValue;

        DoubleRow(String label, String tooltip, double defaultValue, double min, double max) {
            super(label, tooltip);
            this.min     = min;
            this.max     = max;
            this.defaultValue = defaultValue;

            // The tooltip carries the legal range through trim, e.g. a 0.0 to 0.9 row shows "Range
            // 0 to 0.9.".
            field.setToolTipText(tooltip + "  Range " + trim(min) + " to " + trim(max) + ".");
            // The text is set before watch attaches the document listener, so building the row
            // raises no onEdit.
            field.setText(trim(defaultValue));

            // From here on every change to the text calls onEdit, and Enter in the field runs
            // doApply.
            watch(field);
        }

        @Override JComponent editor() { return field; }

        @Override void resetToDefault() { field.setText(trim(defaultValue)); }

        @Override boolean holdsDefault() {
            Double v = parse();
            // Parsed text counts as the default when it is within 1e-12 of it, so "0.20" and "0.2"
            // both grey the Default button; text that does not parse never does.
            return v != null && Math.abs(v - defaultValue) < 1e-12;
        }

        /**
         * Checks empty, then not a number, then out of range, and returns the first message that
         * applies; the range is inclusive, so a value equal to min or max passes.
         */
        @Override String validationError() {
            if (field.getText().trim().isEmpty()) {
                return label + " is empty";
            }
            Double v = parse();
            if (v == null) {
                return label + " is not a number";
            }
            if (v < min || v > max) {
                return label + " must be between " + trim(min) + " and " + trim(max);
            }
            return null;
        }

        /**
         * @return the typed value, or null when the field holds something
         *         that is not a number.
         */
        private Double parse() {
            try {
                // Surrounding spaces are trimmed before parsing, so " 0.5 " reads as 0.5, and
                // forms such as "1e-3" are accepted.
                return Double.valueOf(field.getText().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        double value() {
            Double v = parse();
            // Falls back to the default when the text does not parse, so a snapshot taken while a
            // field is bad still holds a number; the range is not applied here.
            return v == null ? defaultValue : v.doubleValue();
        }

        /**
         * Writes the value through trim, and the document listener then fires onEdit, so restoring
         * or loading values revalidates the dialog.
         */
        void setValue(double v) { field.setText(trim(v)); }
    }

    /**
     * Whole-number version of DoubleRow; Integer.valueOf rejects decimals such as "8.0" and values
     * beyond int range, and both are reported as not a whole number.
     */
    private final class IntRow extends Row {
        private final JTextField field = new JTextField(8);
        private final int min;
        private final int max;
        private final int defaultValue;

        IntRow(String label, String tooltip, int defaultValue, int min, int max) {
            super(label, tooltip);
            this.min     = min;
            this.max     = max;
            this.defaultValue = defaultValue;

            field.setToolTipText(tooltip + "  Range " + min + " to " + max + ".");
            field.setText(Integer.toString(defaultValue));

            watch(field);
        }

        @Override JComponent editor() { return field; }

        @Override void resetToDefault() { field.setText(Integer.toString(defaultValue)); }

        @Override boolean holdsDefault() {
            Integer v = parse();
            return v != null && v.intValue() == defaultValue;
        }

        @Override String validationError() {
            if (field.getText().trim().isEmpty()) {
                return label + " is empty";
            }
            Integer v = parse();
            if (v == null) {
                return label + " is not a whole number";
            }
            // Inclusive bounds, e.g. for the number of colours, 8 and 8192 pass while 7 and 8193
            // fail.
            if (v.intValue() < min || v.intValue() > max) {
                return label + " must be between " + min + " and " + max;
            }
            return null;
        }

        private Integer parse() {
            try {
                return Integer.valueOf(field.getText().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        int value() {
            Integer v = parse();
            // Same fallback as DoubleRow: unparseable text yields the default rather than an
            // exception.
            return v == null ? defaultValue : v.intValue();
        }

        void setValue(int v) { field.setText(Integer.toString(v)); }
    }

    /**
     * Row over a fixed list of choices; a combo box cannot hold an illegal value, so
     * validationError always returns null.
     */
    private final class ChoiceRow<T> extends Row {
        private final JComboBox<T> box;
        private final T defaultValue;

        ChoiceRow(String label, String tooltip, T[] items, T defaultValue) {
            super(label, tooltip);
            box = new JComboBox<>(items);
            this.defaultValue = defaultValue;
            // Selected before the action listener is added, so the initial selection raises no
            // onEdit.
            box.setSelectedItem(defaultValue);
            box.setToolTipText(tooltip);
            box.addActionListener(e -> onEdit());
        }

        @Override JComponent editor() { return box; }

        @Override void resetToDefault() { box.setSelectedItem(defaultValue); }

        /**
         * Compares the default with equals against the selected item, so a null selection counts
         * as not default.
         */
        @Override boolean holdsDefault() { return defaultValue.equals(box.getSelectedItem()); }

        @Override String validationError() { return null; }

        /**
         * getSelectedItem returns Object, so the cast to T is unchecked; the box is filled only
         * from the T array given to the constructor.
         */
        @SuppressWarnings("unchecked")
        T value() { return (T) box.getSelectedItem(); }

        void setValue(T v) { box.setSelectedItem(v); }
    }

    /**
     * Row for a colour picked through a swatch button; current holds the chosen colour and the
     * swatch background mirrors it.
     */
    private final class ColorRow extends Row {
        private final JButton swatch = new JButton("   ");
        private final Color   defaultValue;
        private Color current;

        ColorRow(String label, String tooltip, Color defaultValue) {
            super(label, tooltip);
            this.defaultValue = defaultValue;
            current = defaultValue;
            swatch.setToolTipText(tooltip);
            // Opaque with a fixed 60 by 22 preferred size, so the background is painted as a
            // visible block of the chosen colour.
            swatch.setOpaque(true);
            swatch.setBorderPainted(true);
            swatch.setBackground(current);
            swatch.setPreferredSize(new Dimension(60, 22));
            swatch.addActionListener(e -> {
                // showDialog returns null when the chooser is cancelled, which leaves current
                // unchanged and skips onEdit.
                Color c = JColorChooser.showDialog(ColorRingDialog.this, "Terminal color", current);
                if (c != null) {
                    current = c;
                    swatch.setBackground(current);
                    onEdit();
                }
            });
        }

        @Override JComponent editor() { return swatch; }

        /**
         * Changes no document or selection, so no listener fires; callers must run onEdit or
         * refresh the buttons themselves.
         */
        @Override void resetToDefault() {
            current = defaultValue;
            swatch.setBackground(current);
        }

        @Override boolean holdsDefault() { return defaultValue.equals(current); }

        @Override String validationError() { return null; }

        Color value() { return current; }

        /**
         * Raises no event either; restore and loadFromPreferences are followed by
         * refreshDefaultButtons, which sets this row's Default button correctly.
         */
        void setValue(Color c) {
            current = c;
            swatch.setBackground(current);
        }
    }

    /**
     * Row for the fitting seed: any long is legal, so only empty or unparseable text fails, and a
     * Reroll button sits right of the field inside one panel.
     */
    private final class SeedRow extends Row {
        private final JTextField field    = new JTextField(8);
        private final JButton    reroll   = new JButton("Reroll");
        private final JPanel     panel    = new JPanel(new BorderLayout(4, 0));
        private final long defaultValue;

        SeedRow(String label, String tooltip, long defaultValue) {
            super(label, tooltip);
            this.defaultValue = defaultValue;

            field.setText(Long.toString(defaultValue));
            field.setToolTipText(tooltip);

            reroll.setMargin(new Insets(1, 6, 1, 6));
            reroll.setToolTipText("Pick a new seed at random");
            reroll.addActionListener(e -> {
                // nextLong can be negative, so the remainder lies in -999999 to 999999 and
                // Math.abs maps it to 0 to 999999, e.g. -1234567 % 1000000 = -234567, shown as
                // 234567.
                field.setText(Long.toString(Math.abs(new Random().nextLong() % 1000000L)));
                onEdit();
            });

            panel.add(field,  BorderLayout.CENTER);
            panel.add(reroll, BorderLayout.EAST);

            watch(field);
        }

        /**
         * The panel is what fill places in the grid, which is why markInvalid is overridden to
         * colour the inner field instead.
         */
        @Override JComponent editor() { return panel; }

        @Override void markInvalid(boolean bad) {
            invalid = bad;
            field.setForeground(bad ? Color.RED.darker() : Color.BLACK);
            field.setBackground(bad ? new Color(255, 232, 232) : Color.WHITE);
        }

        @Override void resetToDefault() { field.setText(Long.toString(defaultValue)); }

        @Override boolean holdsDefault() {
            Long v = parse();
            return v != null && v.longValue() == defaultValue;
        }

        @Override String validationError() {
            if (field.getText().trim().isEmpty()) {
                return label + " is empty";
            }
            // No range check: any value Long.valueOf accepts is a valid seed.
            return parse() == null ? label + " is not a whole number" : null;
        }

        private Long parse() {
            try {
                return Long.valueOf(field.getText().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        long value() {
            Long v = parse();
            return v == null ? defaultValue : v.longValue();
        }

        void setValue(long v) { field.setText(Long.toString(v)); }
    }

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    private final Listener                   listener;
    /**
     * Every row in construction order, basic rows first and then advanced, so validateAll reports
     * the first failing row in that order.
     */
    private final List<Row>                  rows          = new ArrayList<>();
    /**
     * These two lists only choose the panel and the order in which fill lays rows out.
     */
    private final List<Row>                  basicRows     = new ArrayList<>();
    private final List<Row>                  advancedRows  = new ArrayList<>();

    // Fields, named after what they hold.
    private IntRow                           outputSize;
    private ChoiceRow<ColorTools.WorkingSpace> space;
    /**
     * Holds a fraction; toParams multiplies it by the maximum chroma of the chosen space.
     */
    private DoubleRow                        chromaFraction;
    private DoubleRow                        hueAnchor;
    private DoubleRow                        hueCoverageFloor;
    private DoubleRow                        neighborhoodEnd;
    private DoubleRow                        tension;
    private ColorRow                         terminalColor;
    private SeedRow                          seed;
    //<editor-fold desc="Advanced" defaultstate="collapsed">
    private DoubleRow                        satFloor;
    private DoubleRow                        briFloor;
    private DoubleRow                        briCeiling;
    private DoubleRow                        densityRadiusFraction;
    private DoubleRow                        pruneMassFraction;
    private IntRow                           iterationsPerNode;
    private DoubleRow                        learnRateStart;
    private DoubleRow                        learnRateEnd;
    private DoubleRow                        neighborhoodStartFraction;
    private DoubleRow                        neighborhoodStartMax;
    private IntRow                           tensionSweepsPerEpoch;
    private IntRow                           hueBins;
    private IntRow                           hueSmoothBins;
    private DoubleRow weightExponent;
    //</editor-fold>

    private final SwatchStrip strip          = new SwatchStrip();
    private final JLabel      statusLabel          = new JLabel(" ");
    private final JLabel      diagnosticLabel      = new JLabel(" ");
    /**
     * Not a Row: Reset All leaves it alone, and changing it only refreshes Default buttons, with
     * no validation or preview.
     */
    private final JComboBox<Destination> destinationBox = new JComboBox<>(Destination.values());
    private final JButton     okButton         = new JButton("OK");
    private final JButton     applyButton      = new JButton("Apply");
    private final JCheckBox  advancedToggle    = new JCheckBox("Show advanced settings");
    private final JPanel     advancedPanel     = new JPanel(new GridBagLayout());

    /**
     * One-shot timer restarted by every edit, so it fires refreshPreview only after a pause of
     * DEBOUNCE_MS; e.g. five keystrokes 100 ms apart give one preview about 350 ms after the last.
     */
    private final Timer                      debounce;
    private final ExecutorService            worker;
    /**
     * Raised for each preview request; a finished preview is shown only if no newer request has
     * raised it since.
     */
    private final AtomicLong                 generation    = new AtomicLong();

    /**
     * Set by OK and cleared by Cancel and by each fresh showing of the dialog.
     */
    private boolean   accepted;
    /**
     * True once an Apply with a destination other than NONE has run since the dialog was last
     * shown; passed to Listener.cancelled.
     */
    private boolean   appliedSinceOpen;
    /**
     * Values captured when the dialog was last shown or OK was pressed; Cancel puts the fields
     * back to these.
     */
    private Snapshot  openingState;
    /**
     * Values last sent by Apply or OK and read by the public getters; Cancel resets it to
     * openingState.
     */
    private Snapshot  committedState;

    // The aggregated colors from the picture, used for the preview.
    private List<HsbCount> histogram;
    /**
     * Set on the event thread once the histogram job finishes; until then validateAll keeps OK and
     * Apply off and refreshPreview does nothing.
     */
    private volatile boolean histogramReady;

    public ColorRingDialog(Window owner, int[] rgbPixels, Listener listener) {
        super(owner, "Color Ring from Picture", ModalityType.MODELESS);
        this.listener = listener;

        // A single thread runs the histogram, the previews and the final builds one at a time in
        // submission order; as a daemon it does not keep the JVM alive.
        worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "color-ring-fit");
                t.setDaemon(true);
                return t;
            }
        });

        // The timer exists before the rows are built, so any onEdit they raise finds it.
        debounce = new Timer(DEBOUNCE_MS, e -> refreshPreview());
        debounce.setRepeats(false);

        // Order matters: rows must exist before layout places them, and loaded preferences must be
        // in the fields before openingState is captured from them.
        buildRows();
        layoutDialog();
        loadFromPreferences();
        // setVisible(true) captures these values again when the dialog is first shown.
        openingState   = snapshot();
        committedState = openingState;

        installKeyBindings();
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { doCancel(); }
        });
        // Closing from the title bar goes only through doCancel, which restores the values and
        // hides the dialog itself.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Packing after layout lets the preferred sizes, including the 560 by 54 strip, decide the
        // window size.
        pack();
        setLocationRelativeTo(owner);

        // Started last; its result arrives later on the event thread, so the dialog can be shown
        // while the picture is still being read.
        aggregate(rgbPixels);
    }

    /**
     * Aggregates the picture's colors on the worker thread; OK and Apply stay
     * disabled until it is done.
     */
    private void aggregate(int[] rgbPixels) {
        setStatus("Reading picture...", false);
        // OK and Apply stay off until the histogram job calls validateAll, and edits in the
        // meantime keep them off through histogramReady.
        okButton.setEnabled(false);
        applyButton.setEnabled(false);

        worker.submit(() -> {
            // Runs on the worker; the result is then handed to the event thread, the only place
            // histogram and histogramReady are written.
            List<HsbCount> h = RgbPalette.histogramFromPixels(rgbPixels, 3);
            SwingUtilities.invokeLater(() -> {
                // histogram is set before histogramReady, and preview and build jobs are only
                // submitted after this point from the event thread, so those jobs find it set.
                histogram      = h;
                histogramReady = true;
                // validateAll must run first, because refreshPreview does nothing while OK is
                // disabled; together they enable the buttons and draw the first preview.
                validateAll();
                refreshPreview();
            });
        });
    }

    // ---------------------------------------------------------------------
    // Results
    // ---------------------------------------------------------------------

    /** @return true only when the user pressed OK. */
    public boolean wasAccepted() { return accepted; }

    /** @return the parameters that were on screen when OK or Apply was last pressed. */
    public ColorRing.Params getParams() { return committedState.toParams(); }

    /**
     * The getters read committedState: the values of the last OK or Apply, or the opening values
     * before any press and after a Cancel.
     */
    public int getOutputSize() { return committedState.outputSize; }

    public Color getTerminalColor() { return committedState.terminal; }

    public Destination getDestination() { return committedState.destination; }

    /**
     * Builds the final palette from the settings on screen when OK or Apply
     * was last pressed.
     */
    public int[] buildPalette() {
        // Runs the full-length fit, not the capped preview fit, synchronously on the calling
        // thread.
        return buildPalette(committedState, false);
    }

    /** Wraps each packed RGB value in an opaque {@link Color}. */
    public static Color[] toColors(int[] packed) {
        Color[] colors = new Color[packed.length];
        for (int i = 0; i < packed.length; i++) {
            // hasalpha false makes each Color opaque whatever the top byte holds, e.g. 0x00FF0000
            // gives opaque red.
            colors[i] = new Color(packed[i], false);
        }
        return colors;
    }

    /**
     * Any insert, remove or attribute change calls onEdit; setText replaces text by a remove and
     * then an insert, so values written by code revalidate too.
     */
    private void watch(JTextField field) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onEdit();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onEdit();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onEdit();
            }
        });
        // Enter in any text field applies, the same as the Apply button, and doApply ignores it
        // while OK is disabled.
        field.addActionListener(e -> doApply());
    }

    // ---------------------------------------------------------------------
    // Layout
    // ---------------------------------------------------------------------

    private void buildRows() {
        // Defaults for most rows come from a fresh ColorRing.Params, while the number of colours,
        // colour space, chroma floor and terminal colour take the defaults written here.
        ColorRing.Params d = new ColorRing.Params();

        // Basic, in the order the dialog presents them.
        outputSize = new IntRow("Number of colors",
                "Total palette length, including the terminal color at the end. All but the last form a closed ring that can be cycled.",
                DEFAULT_OUTPUT_SIZE, 8, 8192);

        space = new ChoiceRow<>("Color space",
                "OKLAB spaces colors the way the eye sees them and separates rich dark colors from mud far better. CONE is cheaper and keeps hue exactly monotone.",
                ColorTools.WorkingSpace.values(), ColorTools.WorkingSpace.OKLAB);

        // The 0.0 to 0.9 fraction is scaled in toParams, e.g. 0.20 of a space whose maximum chroma
        // is 0.4 would give a floor of 0.08.
        chromaFraction = new DoubleRow("Chroma floor",
                "How colorful a color must be to be kept, as a fraction of the most colorful color the space can hold. Removes black, white, all grays and muddy near-grays in one rule. Raise it if dark browns get through.",
                0.20, 0.0, 0.9);

        hueAnchor = new DoubleRow("Hue anchoring",
                "How firmly each entry is held at its assigned hue. 1.0 guarantees the hues progress in order all the way around. Lower values fit the picture more closely but let the ring double back on itself.",
                d.hueAnchor, 0.0, 1.0);

        hueCoverageFloor = new DoubleRow("Hue coverage floor",
                "How many entries are spent on hues the picture does not contain, so the ring can close smoothly. Low values stay faithful to the picture; high values sweep more of the spectrum.",
                d.hueCoverageFloor, 0.0, 1.0);

        neighborhoodEnd = new DoubleRow("Smoothness",
                "How tightly each entry stays tied to its neighbors at the end of fitting. Higher is smoother, at a small cost in how closely the palette matches the picture. This is the main smoothness control.",
                d.neighborhoodEnd, 0.3, 20.0);

        tension = new DoubleRow("Tension",
                "Elastic pull holding each entry toward the midpoint of its two neighbors. Evens out the brightness profile and the stretch across hues the picture lacks. Above 0.4 it becomes unstable.",
                d.tension, 0.0, 0.4);

        terminalColor = new ColorRow("Terminal color",
                "The color placed at the very end, outside the ring. This is the one used for points inside the set.",
                Color.BLACK);

        seed = new SeedRow("Random seed",
                "Fitting is stochastic. The same seed always gives the same palette; reroll for a different one from the same picture.",
                d.randomSeed);

        // basicRows order is the on-screen order; the rows already joined rows in their own
        // constructors.
        basicRows.add(outputSize);
        basicRows.add(space);
        basicRows.add(chromaFraction);
        basicRows.add(hueAnchor);
        basicRows.add(hueCoverageFloor);
        basicRows.add(neighborhoodEnd);
        basicRows.add(tension);
        basicRows.add(terminalColor);
        basicRows.add(seed);

        // Advanced.
        satFloor = new DoubleRow("Saturation floor",
                "Backstop below the chroma floor; usually leave alone.",
                d.satFloor, 0.0, 1.0);

        briFloor = new DoubleRow("Brightness floor",
                "Colors darker than this are discarded outright.",
                d.briFloor, 0.0, 1.0);

        briCeiling = new DoubleRow("Brightness ceiling",
                "Colors lighter than this are discarded outright.",
                d.briCeiling, 0.0, 1.0);

        densityRadiusFraction = new DoubleRow("Outlier radius",
                "Size of the neighborhood used to decide whether a color is an isolated speck, as a fraction of the spread of the picture's colors.",
                d.densityRadiusFraction, 0.005, 0.5);

        pruneMassFraction = new DoubleRow("Outlier mass",
                "How much of the picture, by pixel count, may be discarded as isolated specks. 0.02 means up to two percent.",
                d.pruneMassFraction, 0.0, 0.25);

        iterationsPerNode = new IntRow("Fitting effort",
                "Training draws per palette entry. More is slower and slightly better settled; below about 40 the fit is not finished.",
                d.iterationsPerNode, 10, 2000);

        learnRateStart = new DoubleRow("Learning rate, start",
                "How hard entries are pulled toward colors early in fitting.",
                d.learnRateStart, 0.01, 1.0);

        learnRateEnd = new DoubleRow("Learning rate, end",
                "How hard entries are pulled toward colors at the end of fitting.",
                d.learnRateEnd, 1e-4, 1.0);

        neighborhoodStartFraction = new DoubleRow("Initial reach, fraction",
                "How much of the ring moves together at the start, as a fraction of the palette length.",
                d.neighborhoodStartFraction, 0.001, 0.5);

        neighborhoodStartMax = new DoubleRow("Initial reach, cap",
                "Upper limit on that initial reach, in entries. Keeps large palettes affordable without changing the result.",
                d.neighborhoodStartMax, 1.0, 2048.0);

        tensionSweepsPerEpoch = new IntRow("Tension sweeps",
                "How many smoothing passes are applied per round of training.",
                d.tensionSweepsPerEpoch, 0, 10);

        hueBins = new IntRow("Hue histogram bins",
                "Resolution at which the picture's hue distribution is measured.",
                d.hueBins, 36, 3600);

        hueSmoothBins = new IntRow("Hue smoothing",
                "How much the hue distribution is smoothed before entries are assigned to hues, in bins.",
                d.hueSmoothBins, 0, 180);

        weightExponent = new DoubleRow("Weight exponent",
                "Power applied to pixel counts. 1.0 is correct; other values are for experiment only.",
                d.weightExponent, 0.25, 3.0);

        // Advanced rows are laid out in this order inside advancedPanel, which starts hidden.
        advancedRows.add(satFloor);
        advancedRows.add(briFloor);
        advancedRows.add(briCeiling);
        advancedRows.add(densityRadiusFraction);
        advancedRows.add(pruneMassFraction);
        advancedRows.add(iterationsPerNode);
        advancedRows.add(learnRateStart);
        advancedRows.add(learnRateEnd);
        advancedRows.add(neighborhoodStartFraction);
        advancedRows.add(neighborhoodStartMax);
        advancedRows.add(tensionSweepsPerEpoch);
        advancedRows.add(hueBins);
        advancedRows.add(hueSmoothBins);
        advancedRows.add(weightExponent);
    }

    private void layoutDialog() {
        // The strip and its diagnostic line go at the top, the scrolling settings in the middle,
        // and the status line and buttons at the bottom.
        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Preview strip and its diagnostic line.
        JPanel previewPanel = new JPanel(new BorderLayout(4, 4));
        strip.setPreferredSize(new Dimension(560, 54));
        strip.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        previewPanel.add(strip, BorderLayout.CENTER);
        diagnosticLabel.setFont(diagnosticLabel.getFont().deriveFont(Font.PLAIN, 11f));
        diagnosticLabel.setForeground(Color.DARK_GRAY);
        previewPanel.add(diagnosticLabel, BorderLayout.SOUTH);
        root.add(previewPanel, BorderLayout.NORTH);

        // Settings.
        JPanel controls = new JPanel(new GridBagLayout());
        fill(controls, basicRows);

        fill(advancedPanel, advancedRows);
        // The advanced rows are laid out once and only hidden; pack on each toggle resizes the
        // window to give the panel room or take it back.
        advancedPanel.setVisible(false);
        advancedToggle.addActionListener(e -> {
            advancedPanel.setVisible(advancedToggle.isSelected());
            pack();
        });

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        controls.setAlignmentX(LEFT_ALIGNMENT);
        advancedToggle.setAlignmentX(LEFT_ALIGNMENT);
        advancedPanel.setAlignmentX(LEFT_ALIGNMENT);
        body.add(controls);
        body.add(Box.createVerticalStrut(6));
        body.add(advancedToggle);
        body.add(advancedPanel);

        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // The scroll pane lets the settings overflow a small window, and wheel scrolling moves 16
        // pixels per unit.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        root.add(scroll, BorderLayout.CENTER);

        // Buttons.
        JPanel buttons = new JPanel(new BorderLayout(6, 6));
        statusLabel.setForeground(Color.RED.darker());
        buttons.add(statusLabel, BorderLayout.NORTH);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        bottom.add(new JLabel("Send to:"));
        // EDITOR is the starting choice; loadFromPreferences may replace it with the saved
        // destination.
        destinationBox.setSelectedItem(Destination.EDITOR);
        destinationBox.setToolTipText("Where Apply and OK deliver the palette. The fractal window used is whichever one had focus most recently.");
        destinationBox.addActionListener(e -> refreshDefaultButtons());
        bottom.add(destinationBox);

        JButton resetAll = new JButton("Reset All");
        resetAll.setToolTipText("Put every setting back to its default");
        // Each text row fires its own events while it resets, but the final onEdit is still needed
        // for the colour row, which fires none.
        resetAll.addActionListener(e -> {
            for (Row r : rows) {
                r.resetToDefault();
            }
            onEdit();
        });
        bottom.add(resetAll);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        applyButton.setToolTipText("Send the palette without closing this window");
        applyButton.addActionListener(e -> doApply());
        okButton.addActionListener(e -> doOk());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> doCancel());
        actions.add(applyButton);
        actions.add(okButton);
        actions.add(cancel);

        JPanel bottomStrip = new JPanel(new BorderLayout());
        bottomStrip.add(bottom,  BorderLayout.WEST);
        bottomStrip.add(actions, BorderLayout.EAST);
        buttons.add(bottomStrip, BorderLayout.SOUTH);

        root.add(buttons, BorderLayout.SOUTH);

        setContentPane(root);
    }

    /**
     * Lays out each row as one grid line: the label in column 0, the editor in column 1 taking all
     * spare width through weightx 1, and the Default button in column 2; gridy counts up from 0
     * separately for each panel.
     */
    private void fill(JPanel panel, List<Row> rowList) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(2, 4, 2, 4);
        int y = 0;
        for (Row r : rowList) {
            gc.gridx  = 0;
            gc.gridy  = y;
            gc.anchor = GridBagConstraints.WEST;
            gc.fill   = GridBagConstraints.NONE;
            gc.weightx = 0;

            JLabel lbl = new JLabel(r.label);
            lbl.setToolTipText(r.tooltip);
            // Each label gets a DocuMouseListener keyed by "ClrRngDlg." plus the row's label text,
            // so renaming a label changes that key.
            lbl.addMouseListener(new DocuMouseListener("ClrRngDlg." + r.label));
            panel.add(lbl, gc);

            gc.gridx   = 1;
            gc.fill    = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1;
            panel.add(r.editor(), gc);

            gc.gridx   = 2;
            gc.fill    = GridBagConstraints.NONE;
            gc.weightx = 0;
            panel.add(r.defaultButton, gc);

            y++;
        }
    }

    private void installKeyBindings() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever control in the dialog has focus.
        InputMap im   = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap amap = getRootPane().getActionMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        amap.put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
    }

    // ---------------------------------------------------------------------
    // Validation
    // ---------------------------------------------------------------------

    private void onEdit() {
        // Returns early if an event arrives before the timer or the OK button exists.
        if (debounce == null || okButton == null) {
            return;
        }
        // Validation and Default buttons update at once, while the preview waits for the timer;
        // restart drops any firing still pending.
        validateAll();
        refreshDefaultButtons();
        debounce.restart();
    }

    private void refreshDefaultButtons() {
        for (Row r : rows) {
            r.refreshDefaultButton();
        }
    }

    /** Validates every field and updates the status line and OK/Apply. */
    private void validateAll() {
        // The first pass checks each row on its own and marks it, and the first message in rows
        // order wins the status line.
        String firstError = null;
        for (Row r : rows) {
            String err = r.validationError();
            r.markInvalid(err != null);
            if (err != null && firstError == null) {
                firstError = err;
            }
        }
        // The cross-row rules run only when every row is valid on its own, so value() returns
        // typed numbers rather than defaults; e.g. a floor of 0.8 with a ceiling of 0.8 fails,
        // because equal does not count as below.
        if (firstError == null) {
            if (briFloor.value() >= briCeiling.value()) {
                briFloor.markInvalid(true);
                briCeiling.markInvalid(true);
                firstError = "Brightness floor must be below the brightness ceiling";
            } else if (learnRateEnd.value() >= learnRateStart.value()) {
                learnRateStart.markInvalid(true);
                learnRateEnd.markInvalid(true);
                firstError = "Ending learning rate must be below the starting rate";
            }
        }

        // refreshPreview, doApply and doOk read okButton.isEnabled() to learn this condition, so
        // they also wait while deliver has the buttons off.
        boolean ok = firstError == null && histogramReady;
        okButton.setEnabled(ok);
        applyButton.setEnabled(ok);

        // An error outranks the reading message, and a single space rather than empty text keeps
        // the status line's height in the layout.
        if (firstError != null) {
            setStatus(firstError, true);
        } else if (!histogramReady) {
            setStatus("Reading picture...", false);
        } else {
            setStatus(" ", false);
        }
    }

    private void setStatus(String text, boolean error) {
        statusLabel.setText(text);
        statusLabel.setForeground(error ? Color.RED.darker() : Color.DARK_GRAY);
    }

    // ---------------------------------------------------------------------
    // Preview.  Runs off the event thread; an out-of-date job is discarded.
    // ---------------------------------------------------------------------

    private void refreshPreview() {
        // Skips when input is invalid, the histogram is missing or a build has the buttons off;
        // the next firing of the timer tries again.
        if (!histogramReady || !okButton.isEnabled()) {
            return;
        }
        // The snapshot is taken on the event thread, so the worker reads a fixed copy and never
        // touches Swing controls.
        Snapshot state = snapshot();
        final long myGeneration = generation.incrementAndGet();

        // Every queued job still runs its fit even if a newer request supersedes it; only the
        // display of its result is skipped.
        worker.submit(() -> {
            int[] palette = buildPalette(state, true);
            int   surviving = countSurviving(state);

            SwingUtilities.invokeLater(() -> {
                // E.g. edits at generations 4 and 5 both queue; when the result of 4 arrives the
                // counter reads 5, so it is dropped and only 5 is drawn.
                if (generation.get() != myGeneration) {
                    return; // A newer request is already on its way.
                }
                strip.setPalette(palette);
                // %,d groups thousands with the default locale's separator, e.g. 12,345.
                diagnosticLabel.setText(String.format(
                        "%,d histogram entries, %,d colors kept by the filter, %d palette entries",
                        Integer.valueOf(histogram.size()),
                        Integer.valueOf(surviving),
                        Integer.valueOf(palette.length)));
            });
        });
    }

    /** How many colors the outlier filter leaves, for the diagnostic line. */
    private int countSurviving(Snapshot s) {
        // Runs PaletteCommon's sample building and outlier pruning with the snapshot's parameters
        // and returns how many samples are kept.
        ColorRing.Params p = s.toParams();
        List<PaletteCommon.Sample> samples = PaletteCommon.buildSamples(
                histogram, p.space, p.chromaFloor, p.satFloor, p.briFloor, p.briCeiling);
        List<PaletteCommon.Sample> kept = PaletteCommon.pruneOutliers(
                samples, p.densityRadiusFraction, p.pruneMassFraction);
        return kept.size();
    }

    /**
     * Builds a packed-ARGB palette from the stored histogram.
     *
     * @param preview true for the short fit used while typing.
     */
    private int[] buildPalette(Snapshot s, boolean preview) {
        ColorRing.Params p = s.toParams();
        // toParams asks for a black end entry, but here the fit must return only the ring, because
        // the chosen terminal colour is appended below.
        p.appendBlack = false;
        if (preview) {
            // The preview caps training draws at PREVIEW_ITERATIONS, e.g. 300 becomes 25 and 10
            // stays 10; every other parameter matches the final build.
            p.iterationsPerNode = Math.min(p.iterationsPerNode, PREVIEW_ITERATIONS);
        }
        // One entry is kept back for the terminal colour, e.g. a request for 512 asks the fit for
        // 511; Math.max keeps the request at 3 or more.
        int working = Math.max(3, s.outputSize - 1); // The terminal entry comes off the end.

        float[][] body = ColorRing.fit(histogram, working, p);
        // The array is one longer than what fit returned, so its length follows the fit's result.
        int[] packed = new int[body.length + 1];
        for (int i = 0; i < body.length; i++) {
            // Each fitted entry is converted to a packed RGB int by ColorTools.hsbToPackedRgb.
            packed[i] = ColorTools.hsbToPackedRgb(body[i]);
        }
        // Keeps the low 24 bits of the terminal colour and forces alpha to 0xff, so the terminal
        // entry is opaque even if the chosen Color has alpha.
        packed[body.length] = 0xff000000 | (s.terminal.getRGB() & 0xffffff);
        return packed;
    }

    // ---------------------------------------------------------------------
    // Buttons
    // ---------------------------------------------------------------------

    /** Sends the palette to the destination without closing the dialog. */
    private void doApply() {
        // Also covers the Enter-key path from watch, which reaches here even though the Apply
        // button is disabled.
        if (!okButton.isEnabled()) {
            return;
        }
        // committedState changes even for NONE, so the getters reflect this Apply;
        // appliedSinceOpen records only Applies that send something.
        committedState = snapshot();
        if (committedState.destination != Destination.NONE) {
            appliedSinceOpen = true;
        }
        deliver(committedState, false);
    }

    private void doOk() {
        if (!okButton.isEnabled()) {
            return;
        }
        accepted       = true;
        committedState = snapshot();
        // Only OK saves to preferences; Apply never does.
        openingState   = committedState; // What is on screen now becomes the next "original".
        saveToPreferences(committedState);
        deliver(committedState, true);
        // Hidden at once while the palette is still being built; the listener is called later with
        // closing set to true.
        setVisible(false);
    }

    private void doCancel() {
        accepted = false;
        // restore rewrites every field, and the events it fires call onEdit, which also restarts
        // the preview timer.
        restore(openingState);
        committedState = openingState;
        // These explicit refreshes cover the colour row, whose restore raises no event.
        validateAll();
        refreshDefaultButtons();
        // Lets the listener undo what an earlier Apply sent.
        boolean pushed = appliedSinceOpen;
        setVisible(false);
        if (listener != null) {
            listener.cancelled(pushed);
        }
    }

    /** Builds the palette and gives it to the listener, off the event thread. */
    private void deliver(Snapshot s, boolean closing) {
        // Nothing is built for NONE or without a listener, and then the buttons and status are
        // left as they are.
        if (listener == null || s.destination == Destination.NONE) {
            return;
        }
        setStatus("Building palette...", false);
        // The buttons stay off while the worker builds, so no second Apply or OK can queue another
        // build; validateAll turns them back on before the listener runs.
        applyButton.setEnabled(false);
        okButton.setEnabled(false);

        worker.submit(() -> {
            int[] palette = buildPalette(s, false);
            SwingUtilities.invokeLater(() -> {
                setStatus(" ", false);
                validateAll();
                // Runs on the event thread; for OK the dialog is already hidden by then.
                listener.paletteReady(palette, s.destination, closing);
            });
        });
    }

    @Override
    public void setVisible(boolean b) {
        // Only a change from hidden to shown resets state, so calling setVisible(true) on a shown
        // dialog keeps accepted, appliedSinceOpen and the opening values.
        if (b && !isVisible()) {
            // A fresh opening captures fresh "original" values.
            openingState   = snapshot();
            committedState = openingState;
            accepted       = false;
            appliedSinceOpen = false;
            // Draws a preview for the current fields; before the histogram is ready it does
            // nothing, and the histogram job's own refreshPreview draws it instead.
            refreshPreview();
        }
        super.setVisible(b);
    }

    // ---------------------------------------------------------------------
    // Snapshot handling
    // ---------------------------------------------------------------------

    private final class Snapshot {
        /**
         * Plain copy of every setting plus the destination, taken on the event thread so that
         * worker jobs read fixed values.
         */
        int outputSize;
        ColorTools.WorkingSpace space;
        double chromaFraction;
        double hueAnchor;
        double hueCoverageFloor;
        double neighborhoodEnd;
        double tension;
        /**
         * Kept as the chosen Color; buildPalette uses only its RGB bits.
         */
        Color terminal;
        long seed;
        //<editor-fold desc="Advanced" defaultstate="collapsed">
        double satFloor;
        double briFloor;
        double briCeiling;
        double densityRadiusFraction;
        double pruneMassFraction;
        int iterationsPerNode;
        double learnRateStart;
        double learnRateEnd;
        double neighborhoodStartFraction;
        double neighborhoodStartMax;
        int tensionSweepsPerEpoch;
        int hueBins;
        int hueSmoothBins;
        double weightExponent;
        //</editor-fold>
        Destination destination;

        /**
         * Builds a fresh Params and copies the fields one to one, except chromaFloor, which is the
         * fraction times ColorTools.maxChroma for the chosen space.
         */
        ColorRing.Params toParams() {
            ColorRing.Params p = new ColorRing.Params();
            p.space                    = space;
            p.chromaFloor              = chromaFraction * ColorTools.maxChroma(space);
            p.satFloor                 = satFloor;
            p.briFloor                 = briFloor;
            p.briCeiling               = briCeiling;
            p.densityRadiusFraction    = densityRadiusFraction;
            p.pruneMassFraction        = pruneMassFraction;
            p.hueAnchor                = hueAnchor;
            p.hueCoverageFloor         = hueCoverageFloor;
            p.iterationsPerNode        = iterationsPerNode;
            p.learnRateStart           = learnRateStart;
            p.learnRateEnd             = learnRateEnd;
            p.neighborhoodStartFraction = neighborhoodStartFraction;
            p.neighborhoodStartMax     = neighborhoodStartMax;
            p.neighborhoodEnd          = neighborhoodEnd;
            p.tension                  = tension;
            p.tensionSweepsPerEpoch    = tensionSweepsPerEpoch;
            p.hueBins                  = hueBins;
            p.hueSmoothBins            = hueSmoothBins;
            p.weightExponent           = weightExponent;
            p.randomSeed               = seed;
            // Callers of getParams get a black end entry requested; buildPalette turns it off and
            // appends the terminal colour itself.
            p.appendBlack              = true;
            return p;
        }
    }

    /**
     * Reads each row's value(), so unparseable fields come through as their defaults, and reads
     * the destination from the combo box.
     */
    private Snapshot snapshot() {
        Snapshot s = new Snapshot();
        s.outputSize                = outputSize.value();
        s.space                     = space.value();
        s.chromaFraction            = chromaFraction.value();
        s.hueAnchor                 = hueAnchor.value();
        s.hueCoverageFloor          = hueCoverageFloor.value();
        s.neighborhoodEnd           = neighborhoodEnd.value();
        s.tension                   = tension.value();
        s.terminal                  = terminalColor.value();
        s.seed                      = seed.value();
        s.satFloor                  = satFloor.value();
        s.briFloor                  = briFloor.value();
        s.briCeiling                = briCeiling.value();
        s.densityRadiusFraction     = densityRadiusFraction.value();
        s.pruneMassFraction         = pruneMassFraction.value();
        s.iterationsPerNode         = iterationsPerNode.value();
        s.learnRateStart            = learnRateStart.value();
        s.learnRateEnd              = learnRateEnd.value();
        s.neighborhoodStartFraction = neighborhoodStartFraction.value();
        s.neighborhoodStartMax      = neighborhoodStartMax.value();
        s.tensionSweepsPerEpoch     = tensionSweepsPerEpoch.value();
        s.hueBins                   = hueBins.value();
        s.hueSmoothBins             = hueSmoothBins.value();
        s.weightExponent            = weightExponent.value();
        s.destination               = (Destination) destinationBox.getSelectedItem();
        return s;
    }

    /**
     * Each write fires its field's events and so an onEdit, so values are revalidated one at a
     * time as they land, and a half-restored pair such as a floor above its ceiling can be flagged
     * briefly.
     */
    private void restore(Snapshot s) {
        outputSize.setValue(s.outputSize);
        space.setValue(s.space);
        chromaFraction.setValue(s.chromaFraction);
        hueAnchor.setValue(s.hueAnchor);
        hueCoverageFloor.setValue(s.hueCoverageFloor);
        neighborhoodEnd.setValue(s.neighborhoodEnd);
        tension.setValue(s.tension);
        terminalColor.setValue(s.terminal);
        seed.setValue(s.seed);
        satFloor.setValue(s.satFloor);
        briFloor.setValue(s.briFloor);
        briCeiling.setValue(s.briCeiling);
        densityRadiusFraction.setValue(s.densityRadiusFraction);
        pruneMassFraction.setValue(s.pruneMassFraction);
        iterationsPerNode.setValue(s.iterationsPerNode);
        learnRateStart.setValue(s.learnRateStart);
        learnRateEnd.setValue(s.learnRateEnd);
        neighborhoodStartFraction.setValue(s.neighborhoodStartFraction);
        neighborhoodStartMax.setValue(s.neighborhoodStartMax);
        tensionSweepsPerEpoch.setValue(s.tensionSweepsPerEpoch);
        hueBins.setValue(s.hueBins);
        hueSmoothBins.setValue(s.hueSmoothBins);
        weightExponent.setValue(s.weightExponent);
        destinationBox.setSelectedItem(s.destination);
    }

    // ---------------------------------------------------------------------
    // Preferences
    // ---------------------------------------------------------------------

    private Preferences prefs() {
        // One preferences node under this package's user node, shared by every ColorRingDialog.
        return Preferences.userNodeForPackage(ColorRingDialog.class).node("colorRing");
    }

    /**
     * Keys match the Snapshot field names; the space and destination are stored by enum name and
     * the terminal colour by getRGB.
     */
    private void saveToPreferences(Snapshot s) {
        try {
            Preferences p = prefs();
            p.putInt("outputSize", s.outputSize);
            p.put("space", s.space.name());
            p.putDouble("chromaFraction", s.chromaFraction);
            p.putDouble("hueAnchor", s.hueAnchor);
            p.putDouble("hueCoverageFloor", s.hueCoverageFloor);
            p.putDouble("neighborhoodEnd", s.neighborhoodEnd);
            p.putDouble("tension", s.tension);
            p.putInt("terminal", s.terminal.getRGB());
            p.putLong("seed", s.seed);
            p.putDouble("satFloor", s.satFloor);
            p.putDouble("briFloor", s.briFloor);
            p.putDouble("briCeiling", s.briCeiling);
            p.putDouble("densityRadiusFraction", s.densityRadiusFraction);
            p.putDouble("pruneMassFraction", s.pruneMassFraction);
            p.putInt("iterationsPerNode", s.iterationsPerNode);
            p.putDouble("learnRateStart", s.learnRateStart);
            p.putDouble("learnRateEnd", s.learnRateEnd);
            p.putDouble("neighborhoodStartFraction", s.neighborhoodStartFraction);
            p.putDouble("neighborhoodStartMax", s.neighborhoodStartMax);
            p.putInt("tensionSweepsPerEpoch", s.tensionSweepsPerEpoch);
            p.putInt("hueBins", s.hueBins);
            p.putInt("hueSmoothBins", s.hueSmoothBins);
            p.putDouble("weightExponent", s.weightExponent);
            p.put("destination", s.destination.name());
            // flush writes the values to the backing store now; any failure, including one from
            // flush, is swallowed by the catch.
            p.flush();
        } catch (Exception ignored) {
            // Failing to remember the values is silently ignored.
        }
    }

    private void loadFromPreferences() {
        try {
            Preferences p  = prefs();
            Snapshot low   = snapshot(); // Supplies the defaults in their current, unedited state.

            // Each key falls back to the value now on screen, so a missing key leaves that row
            // unchanged.
            outputSize.setValue(p.getInt("outputSize", low.outputSize));
            // valueOf throws for a stored name that matches no constant; the catch then stops
            // loading, so rows after the failing key keep their defaults while earlier ones keep
            // their loaded values.
            space.setValue(ColorTools.WorkingSpace.valueOf(p.get("space", low.space.name())));
            chromaFraction.setValue(p.getDouble("chromaFraction", low.chromaFraction));
            hueAnchor.setValue(p.getDouble("hueAnchor", low.hueAnchor));
            hueCoverageFloor.setValue(p.getDouble("hueCoverageFloor", low.hueCoverageFloor));
            neighborhoodEnd.setValue(p.getDouble("neighborhoodEnd", low.neighborhoodEnd));
            tension.setValue(p.getDouble("tension", low.tension));
            // new Color(int) takes only the RGB bits, so the colour is opaque whatever alpha was
            // stored.
            terminalColor.setValue(new Color(p.getInt("terminal", low.terminal.getRGB())));
            seed.setValue(p.getLong("seed", low.seed));
            satFloor.setValue(p.getDouble("satFloor", low.satFloor));
            briFloor.setValue(p.getDouble("briFloor", low.briFloor));
            briCeiling.setValue(p.getDouble("briCeiling", low.briCeiling));
            densityRadiusFraction.setValue(p.getDouble("densityRadiusFraction", low.densityRadiusFraction));
            pruneMassFraction.setValue(p.getDouble("pruneMassFraction", low.pruneMassFraction));
            iterationsPerNode.setValue(p.getInt("iterationsPerNode", low.iterationsPerNode));
            learnRateStart.setValue(p.getDouble("learnRateStart", low.learnRateStart));
            learnRateEnd.setValue(p.getDouble("learnRateEnd", low.learnRateEnd));
            neighborhoodStartFraction.setValue(p.getDouble("neighborhoodStartFraction", low.neighborhoodStartFraction));
            neighborhoodStartMax.setValue(p.getDouble("neighborhoodStartMax", low.neighborhoodStartMax));
            tensionSweepsPerEpoch.setValue(p.getInt("tensionSweepsPerEpoch", low.tensionSweepsPerEpoch));
            hueBins.setValue(p.getInt("hueBins", low.hueBins));
            hueSmoothBins.setValue(p.getInt("hueSmoothBins", low.hueSmoothBins));
            weightExponent.setValue(p.getDouble("weightExponent", low.weightExponent));
            destinationBox.setSelectedItem(Destination.valueOf(p.get("destination", low.destination.name())));
        } catch (Exception ignored) {
            // A corrupt preference must not prevent the dialog from opening.
        }
        // Runs whether or not loading failed, since ColorRow.setValue raises no event to update
        // its Default button.
        refreshDefaultButtons();
    }

    // ---------------------------------------------------------------------
    // Preview strip
    // ---------------------------------------------------------------------

    /**
     * Draws the palette as a strip scaled to the available width, with the
     * terminal color in its own block at the right.
     */
    private static final class SwatchStrip extends JPanel {
        /**
         * Never null: setPalette turns null into an empty array, which paints as plain white.
         */
        private int[] palette = new int[0];

        void setPalette(int[] p) {
            palette = p == null ? new int[0] : p;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            int w = getWidth();
            int h = getHeight();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            // Nothing beyond the white fill is drawn when there is no palette yet or the strip has
            // no width.
            if (palette.length == 0 || w <= 0) {
                return;
            }
            // Keep the final, terminal entry separate from the ring.
            final int last = palette.length - 1;
            // The terminal block is one twenty-fourth of the width, at least 8 px, and after a 2
            // px seam the ring gets the rest; e.g. w = 560 gives a 23 px block and a 535 px ring.
            final int strip = Math.max(8, w / 24);
            final int ringWidth = Math.max(1, w - strip - 2);

            for (int x = 0; x < ringWidth; x++) {
                // Maps pixel x to an entry in 0 to last-1 by integer division, in long so x times
                // last cannot overflow; e.g. 511 ring entries over 535 px with x = 534 gives
                // 534*511/535 = 510.
                int i = (int) ((long) x * last / ringWidth);
                if (i >= last) {
                    i = last - 1;
                }
                g.setColor(new Color(palette[i], false));
                g.fillRect(x, 0, 1, h);
            }
            // The seam, and then the terminal color, get their own clear block.
            g.setColor(Color.GRAY);
            g.fillRect(ringWidth, 0, 2, h);
            // The block right of the seam always shows the final entry, which buildPalette sets to
            // the terminal colour.
            g.setColor(new Color(palette[palette.length - 1], false));
            g.fillRect(ringWidth + 2, 0, w - ringWidth - 2, h);
        }
    }

    /**
     * Whole numbers below 1e9 print with no decimal point, e.g. 8.0 gives "8"; other values print
     * with six decimals and lose trailing zeros, e.g. 0.0001 gives "0.000100" and then "0.0001".
     */
    private static String trim(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e9) {
            return Long.toString((long) d);
        }
        // Locale.ROOT keeps a dot as the decimal mark, so the text parses back through
        // Double.valueOf whatever the user's locale.
        String s = String.format(Locale.ROOT, "%.6f", Double.valueOf(d));
        while (s.endsWith("0")) {
            s = s.substring(0, s.length() - 1);
        }
        // Drops a dot left bare after the zeros are stripped, e.g. 2.0000001 prints as "2.000000",
        // becomes "2." and ends as "2".
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}

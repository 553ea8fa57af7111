/*
 * Builds a modal dialog of labelled text fields, a checkbox, a drop-down and a DONE button, and
 * keeps the last valid text of each input in the string map values_. Document listeners check the
 * text on every edit: valid text turns black and is stored under its key, while invalid text turns
 * red and leaves the earlier value in place. The constructor attaches every listener before it
 * sets the default texts, so the defaults are stored by the same path as typed input. The public
 * getters parse the stored strings each time they are called, and DONE or closing the window only
 * hides the dialog, so the values can still be read afterwards.
 */
package us.dorvetia.fractaltop;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ColorGuideEditorDialog extends Dialog
{
    /**
     * Reference to the dialog itself, used by the inner listener classes to hide it and handed to
     * the DONE button's base listener.
     */
    ColorGuideEditorDialog self_;
    // The values of all text boxes are collected into one map, keyed by name.
    HashMap<String,String> values_;
    /**
     * Top-right cell showing the number of colors that the current granularity allows; it is
     * rewritten after every valid granularity edit.
     */
    JLabel                 availableColors_;
    /**
     * Chooses whether the significant number is parsed as a double (fraction) or an int (count);
     * its state is stored under "sigIsFraction".
     */
    JCheckBox              sigIsFraction_;
    ColorGuideEditor       parent_;
    /**
     * Serves both as the label text and as the documentation key for that label.
     */
    public String granularity_ = "Granularity";

    public ColorGuideEditorDialog(ColorGuideEditor parent)
    {
        // The dialog is modal, so showing it blocks the caller until DONE or a window close hides
        // it again.
        super(parent, "Cluster, Partition, & Picture Extraction Parameters", true);
        addWindowListener(new MyWindowActionListener());

        parent_ = parent;
        self_ = this;
        values_ = new HashMap<String,String>();

        // Three side-by-side panels with nine rows each: the nth component added to each panel
        // lines up in the same visual row, so the order of the add calls decides the layout; for
        // example, row 4 holds the minimum saturation, minimum brightness and maximum brightness
        // labels, and row 5 holds their fields.
        this.setLayout(new GridLayout(1, 3, 0, 5));

        Panel p1 = new Panel();
        Panel p2 = new Panel();
        Panel p3 = new Panel();
        this.add(p1); this.add(p2); this.add(p3);
        // Each panel must receive exactly nine components to keep the rows aligned, which is why
        // empty labels are added as fillers.
        p1.setLayout(new GridLayout(9, 1, 0, 5));
        p2.setLayout(new GridLayout(9, 1, 0, 5));
        p3.setLayout(new GridLayout(9, 1, 0, 5));

        JLabel jl;
        JTextField jf;

        jl = new JLabel(granularity_);
        jl.addMouseListener(new DocuMouseListener(granularity_));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        p1.add(jl);

        jl = new JLabel("Max. Colors");
        jl.addMouseListener(new DocuMouseListener("Max. Colors"));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        p1.add(jl);

        jl = new JLabel("Significant #");
        jl.addMouseListener(new DocuMouseListener("Significant #"));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        p1.add(jl);

        jl = new JLabel("Minimum Saturation");
        jl.addMouseListener(new DocuMouseListener("Minimum Saturation"));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        p1.add(jl);
        JTextField minSatField = new JTextField();
        minSatField.getDocument().addDocumentListener(new JTextDocumentListener(minSatField, false, "minSaturation"));
        minSatField.setHorizontalAlignment(SwingConstants.RIGHT);
        p1.add(minSatField);

        jl = new JLabel("Hue Cluster Weight");
        jl.addMouseListener(new DocuMouseListener("Hue Cluster Weight"));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        p1.add(jl);
        JTextField hueWeightField = new JTextField();
        hueWeightField.getDocument().addDocumentListener(new JTextDocumentListener(hueWeightField, false, "hueWeight"));
        hueWeightField.setHorizontalAlignment(SwingConstants.RIGHT);
        p1.add(hueWeightField);

        jl = new JLabel("Partition Groups");
        jl.addMouseListener(new DocuMouseListener("Partition Groups"));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        p1.add(jl);
        p1.add(new JLabel(""));

        // Granularity: 
        JTextField granularityField = new JTextField();
        // Uses a subclass of the text listener that also refreshes the possible-colors label.
        granularityField.getDocument().addDocumentListener(new granularityTextLNR(granularityField));
        granularityField.setHorizontalAlignment(SwingConstants.RIGHT);
        p2.add(granularityField);

        JTextField maxColorsField = new JTextField();
        maxColorsField.getDocument().addDocumentListener(new JTextDocumentListener(maxColorsField, true, "maxColors"));
        maxColorsField.setHorizontalAlignment(SwingConstants.RIGHT);
        p2.add(maxColorsField);

        // No listener is added here because it also needs the checkbox, which is created in the
        // third column.
        JTextField sigNumField = new JTextField();
        sigNumField.setHorizontalAlignment(SwingConstants.RIGHT);
        p2.add(sigNumField);

        String[] a1 = { "None",
            "HSB", "HBS",
            "SHB", "SBH",
            "BHS", "BSH" };

        jl = new JLabel("Minimum Brightness");
        jl.addMouseListener(new DocuMouseListener("Minimum Brightness"));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        p2.add(jl);
        JTextField minBriField = new JTextField();
        minBriField.getDocument().addDocumentListener(new JTextDocumentListener(minBriField, false, "minBrightness"));
        minBriField.setHorizontalAlignment(SwingConstants.RIGHT);
        p2.add(minBriField);

        jl = new JLabel("Saturation Weight");
        jl.addMouseListener(new DocuMouseListener("Saturation Weight"));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        p2.add(jl);
        JTextField satWeightField = new JTextField();
        satWeightField.getDocument().addDocumentListener(new JTextDocumentListener(satWeightField, false, "saturationWeight"));
        satWeightField.setHorizontalAlignment(SwingConstants.RIGHT);
        p2.add(satWeightField);

        // Partition group count field:
        jf = new JTextField("1");
        // The field is created already holding "1" before its listener is attached, so no document
        // event reports that text; storing it directly keeps "partitionGroupCount" present for
        // getPartitionCount.
        values_.put("partitionGroupCount", "1");
        jf.getDocument().addDocumentListener(new JTextDocumentListener(jf, true, "partitionGroupCount"));
        jf.setHorizontalAlignment(SwingConstants.RIGHT);
        p2.add(jf);
        p2.add(new JLabel(""));

        availableColors_ = new JLabel("");
        availableColors_.setHorizontalAlignment(SwingConstants.CENTER);
        p3.add(availableColors_);

        // Filler so that the checkbox lands in row 3, beside the significant-number field.
        p3.add(new JLabel(""));

        sigIsFraction_ = new JCheckBox("  Fraction, not count", true);
        sigIsFraction_.addMouseListener
                (new DocuMouseCkBoxListener(sigIsFraction_, "Fraction, not count"));
        // One listener covers both the field and the checkbox, so either change revalidates the
        // pair; for example, clearing the checkbox while the field holds 0.00001 makes
        // Integer.parseInt fail, the text turns red, and both keys keep their previous values.
        JTextDocumentListener waitUntilBoth = 
            new JTextDocumentListener(sigNumField, sigIsFraction_, "significantNumber", "sigIsFraction");
        sigNumField.getDocument().addDocumentListener(waitUntilBoth);
        // A checkbox click re-parses the current text under the newly chosen mode.
        sigIsFraction_.addActionListener(e -> waitUntilBoth.validateInputEtc());
        p3.add(sigIsFraction_);

        jl = new JLabel("Maximum Brightness");
        jl.addMouseListener(new DocuMouseListener("Maximum Brightness"));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        p3.add(jl);
        JTextField maxBriField = new JTextField();
        maxBriField.getDocument().addDocumentListener(new JTextDocumentListener(maxBriField, false, "maxBrightness"));
        maxBriField.setHorizontalAlignment(SwingConstants.RIGHT);
        p3.add(maxBriField);

        jl = new JLabel("Brightness Weight");
        jl.addMouseListener(new DocuMouseListener("Brightness Weight"));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        p3.add(jl);
        JTextField briWeightField = new JTextField();
        briWeightField.getDocument().addDocumentListener(new JTextDocumentListener(briWeightField, false, "brightnessWeight"));
        briWeightField.setHorizontalAlignment(SwingConstants.RIGHT);
        p3.add(briWeightField);

        // Partition criterion drop-down menu:
        String a2[] = { "Hue", "Saturation", "Brightness", "S + B", "H + B", "H + S" };
        JComboBox dd = new JComboBox(a2);

        // Attached before setSelectedIndex below, so the initial selection is also written to
        // "partitionCriterion".
        dd.addActionListener(new PartitionDropDownLNR(dd, "partitionCriterion"));
        // getMouseListeners is evaluated before the new adapter is registered, so the captured
        // array excludes the adapter and forwarding can't call itself.
        dd.addMouseListener(new PartitionDropDownMouseLNR(dd, dd.getMouseListeners(), "partitionCriterion"));
        // Moving the selection from index 0 to 3 fires an action event, which stores "S + B".
        dd.setSelectedIndex(3);   // "S + B"
        p3.add(dd);

        JButton b = new JButton("DONE");
        b.setBackground(Color.CYAN);
        // leftClickAction below hides the dialog.
        b.addActionListener(new DoneLNR("DONE"));
        p3.add(b);

        // Set defaults:

        granularityField.setText("7");
        // With 7 segments: 256/7 = 36 with remainder 4, rounded up to 37 levels, and 37³ = 50653.
        availableColors_.setText(String.valueOf("Possible colors: " + findAvailableColors(7)));
        availableColors_.addMouseListener(new DocuMouseListener("Possible colors:"));

        maxColorsField.setText("1024");

        sigNumField.setText("0.00001");

        minSatField.setText("0.45");

        minBriField.setText("0.30");

        maxBriField.setText("0.90");

        hueWeightField.setText("25000");

        satWeightField.setText("100");

        briWeightField.setText("1");

        sigIsFraction_.setSelected(true);

        this.setPreferredSize(new Dimension(500, 150));
        this.setSize(500, 260);
        // Stays hidden until the owner shows it.
        this.setVisible(false);
    }

    /**
     * Levels per channel are 256/segments rounded up, cubed for three channels; for example, 16
     * segments give 16 levels and 4096 colors, and 0 segments throws ArithmeticException from the
     * division.
     */
    private int findAvailableColors(int segments)
    {
        int ac = (int) Math.pow(256/segments + (((256 % segments) > 0) ? 1 : 0), 3.0);
        return ac;
    }

    /**
     * Overrides validateInputEtc, which the inherited insertUpdate and removeUpdate call, so every
     * integer-valid granularity edit also updates availableColors_.
     */
    class granularityTextLNR extends JTextDocumentListener
    {
        public granularityTextLNR(JTextField tc) { super(tc, true, "granularity"); }
        public boolean validateInputEtc()
        {
            try
            {
                // The base check stores the text before returning true, so the lookup below reads
                // the value just entered.
                if (!super.validateInputEtc())
                    return false;
                // A granularity of 0 has already been stored by this point; the division error in
                // findAvailableColors is then reported through FTCentral.message and false is
                // returned.
                int segs = Integer.parseInt(values_.get("granularity"));
                String aci = "Possible colors: " + findAvailableColors(segs);
                availableColors_.setText(aci);
return true;
            }
            catch(Throwable t)
                { FTCentral.message("Unexpected error in ColorGuideEditorDialog$granularityTextLNR.validateInputEtc:\n" +
                    FTCentral.getExceptionSynopsis(t), true); }
            return false;
        }
    }

    /**
     * Copies the drop-down's selected label into values_ on every action event.
     */
    class PartitionDropDownLNR implements ActionListener
    {
        JComboBox comp_;
        String key_;

        public PartitionDropDownLNR(JComboBox comp, String key)
        {
            comp_ = comp;
            key_ = key;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The items are the strings from a2, so the cast holds.
            String kha = (String)comp_.getSelectedItem();
            values_.put(key_, kha);
        }
    }

    /**
     * Takes over the drop-down's mouse handling: it removes the given listeners and forwards
     * events to them unless shift is held, and a shift-click shows the documentation for the key.
     */
    class PartitionDropDownMouseLNR extends MouseAdapter
    {
        MouseListener[] otherListeners_;
        String key_;

        public PartitionDropDownMouseLNR(Component comp, MouseListener[] lnrsToDisable, String key)
        {
            otherListeners_ = lnrsToDisable;
            key_ = key;
            for(int i = 0; i < otherListeners_.length; i++)
                comp.removeMouseListener(otherListeners_[i]);
        }

        public void mousePressed(MouseEvent me)
        {
            // A shift-press is withheld from the drop-down's own listeners, so the popup doesn't
            // open on a documentation click.
            if (!me.isShiftDown())
            {
                for(int i = 0; i < otherListeners_.length; i++)
                    otherListeners_[i].mousePressed(me);
            }
        }

        public void mouseReleased(MouseEvent me)
        {
            if (!me.isShiftDown())
                for(int i = 0; i < otherListeners_.length; i++)
                    otherListeners_[i].mouseReleased(me);
        }

        public void mouseClicked(MouseEvent me)
        {
            if (me.isShiftDown())
            {
                String doc = FTCentral.findDocString(key_);
                // A null or empty documentation string is replaced by a "not documented" message.
                if (doc == null || doc.length() == 0)
                    doc = "\"" + key_ + "\" is not documented.";
                JOptionPane.showMessageDialog(me.getComponent(), doc);
            }
            else
                for(int i = 0; i < otherListeners_.length; i++)
                    otherListeners_[i].mouseClicked(me);
        }
    }

    class DoneLNR extends DocuActionListener
    {
        public DoneLNR(String intra) { super(self_, intra); }
        public void leftClickAction()
        {
            // Hiding rather than disposing keeps values_ readable by the getters.
            try { self_.setVisible(false); }
            catch(Throwable t)
                { FTCentral.message("Error in FTWindow.seqLNR.  " +
                    FTCentral.getExceptionSynopsis(t), true); }
        }
    }

    /**
     * Validates a text field on each insert or remove and stores its raw text under key0_ only
     * when it parses.
     */
    class JTextDocumentListener implements DocumentListener
    {
        private JTextField jTextField_;
        private boolean intP_;
        private JCheckBox checkBox_;
        private String key0_, key1_;

        public JTextDocumentListener(JTextField text, boolean intp, String key)
        {
            jTextField_ = text;
            // intP_ decides whether the field is parsed as an integer or as a double.
            intP_ = intp;
            checkBox_ = null;
            key0_ = key;
        }

        // A field with an accompanying checkbox which decides whether
        // to parse the value as a fraction (double) or a count (integer).
        public JTextDocumentListener(JTextField text, JCheckBox ckb, String key0, String key1)
        {
            jTextField_ = text;
            checkBox_ = ckb;
            // Ignored in this mode, because the checkbox decides between int and double.
            intP_ = false;
            key0_ = key0;
            key1_ = key1;
        }

        public void insertUpdate(DocumentEvent e)
            { validateInputEtc(); }

        public void removeUpdate(DocumentEvent e)
            { validateInputEtc(); }

        /**
         * Only reports attribute changes; text edits arrive through the two methods above.
         */
        public void changedUpdate(DocumentEvent e) {}

        /**
         * Returns true only when the text parsed and was stored; empty text or an int beyond
         * Integer's range fails to parse, so the field turns red and values_ keeps the old entry.
         */
        public boolean validateInputEtc()
        {
            String s = jTextField_.getText();
            try
            {
                if (checkBox_ != null)
                {
                    if (checkBox_.isSelected()) Double.parseDouble(s);
                    else Integer.parseInt(s);
                    // The checkbox state is written as "true" or "false" only after the number
                    // parses in that mode, so sigIsFraction and significantNumber change together.
                    values_.put(key1_, String.valueOf(checkBox_.isSelected()));
                }
                else if (intP_)
                    Integer.parseInt(s);
                else
                    Double.parseDouble(s);

                jTextField_.setForeground(Color.BLACK);
                values_.put(key0_, s);
return true;
            }
            catch(NumberFormatException t)
            {
                // Only NumberFormatException is caught; any other exception passes to the caller.
                jTextField_.setForeground(Color.RED);
            }
return false;
        }
    }

    class MyWindowActionListener extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            // Closing the window hides the dialog like DONE does; exceptions are ignored.
            try { self_.setVisible(false); }
            catch(Throwable t) { }
        }
    }

    /**
     * Returns 0 when the key is absent, and otherwise parses the stored text.
     */
    public double getNeighborhoodSize()
    {
        String sj = values_.get("neighborhoodSize");
        if (sj == null)
            return 0;
        else
            return Double.valueOf(sj).doubleValue();
    }

    /**
     * The array order is hue, saturation, brightness; a missing key makes Float.valueOf throw.
     */
    public float[] getHSBWeights()
    {
        float hue = Float.valueOf(values_.get("hueWeight")).floatValue();
        float sat = Float.valueOf(values_.get("saturationWeight")).floatValue();
        float bri = Float.valueOf(values_.get("brightnessWeight")).floatValue();
        float kha[] = { hue, sat, bri };                    
        return kha;
    }

    /**
     * Like the getters below, it parses the stored text on each call, so a key that was never
     * stored throws instead of returning a default.
     */
    public int getGranularity()
        { return Integer.parseInt(values_.get("granularity")); }

    public int getMaxColors()
        { return Integer.parseInt(values_.get("maxColors")); }

    public double getSignificantNumber()
        { return Double.valueOf(values_.get("significantNumber")).doubleValue(); }

    /**
     * Boolean.valueOf yields true only for "true", ignoring case, and yields false for null.
     */
    public boolean getSigIsFraction()
        { return Boolean.valueOf(values_.get("sigIsFraction")).booleanValue(); }

    /**
     * Returns false while "nbhoodIsFraction" is absent from values_.
     */
    public boolean getNeighborhoodIsFraction()
        { return Boolean.valueOf(values_.get("nbhoodIsFraction")).booleanValue(); }

    public float getMinSaturation()
        { return Float.parseFloat(values_.get("minSaturation")); }

    public float getMinBrightness()
        { return Float.parseFloat(values_.get("minBrightness")); }

    public float getMaxBrightness()
        { return Float.parseFloat(values_.get("maxBrightness")); }

    public int getPartitionCount()
        { return Integer.parseInt(values_.get("partitionGroupCount")); }

    /**
     * Returns the drop-down label as stored, for example "S + B".
     */
    public String getPartitionCriterion()
        { return values_.get("partitionCriterion"); }

    public int[] getInitialSort()
    {
        // Recognised order names map to three-element index arrays; an absent key or any other
        // name returns null.
        String sj = values_.get("initialSort");
        if (sj == null)
            return null;
        switch(sj)
        {
case "HSB":
            return new int[] { 0, 1, 2 };
case "HBS":
            return new int[] { 0, 2, 1 };
case "SHB":
            return new int[] { 1, 0, 2 };
case "SBH":
            return new int[] { 1, 2, 0 };
case "BHS":
            return new int[] { 2, 1, 0 };
case "BSH":
            return new int[] { 2, 0, 1 };
        default:
        }
        return null;
    }

// Inner class to center the combo box items.
public class RightAlignedComboBoxRenderer extends DefaultListCellRenderer
{
    public RightAlignedComboBoxRenderer() { super(); }

    @Override
    public Component getListCellRendererComponent(JList<? extends Object> list,
        Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The superclass call sets the text, colors and border from the list state; the alignment
        // is overridden afterwards, and this is returned because the renderer is itself the label
        // that gets painted.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setHorizontalAlignment(SwingConstants.CENTER);
        return this;
    }
}

}

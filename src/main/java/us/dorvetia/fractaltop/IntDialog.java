/*
 * Shows a modal AWT dialog with one text field and Cancel and OK buttons, and lets the caller read
 * the entered number afterwards. Because the dialog is modal, setVisible(true) at the end of the
 * constructor blocks until a listener hides it, so the getters are read after construction
 * returns. The listeners share the cancelled_P_ flag: OK and an accepted Enter clear it, Cancel
 * sets it, and the getters set it again when the text is empty or cannot be parsed.
 */
package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

class IntDialog extends Dialog {
    final TextField textArea_;
    /**
     * Starts true, so the dialog counts as cancelled unless OK or an accepted Enter cleared it.
     */
    boolean cancelled_P_ = true;
    /**
     * Updated by the getters to whether the text begins with '+' or '-'; it stays true until a
     * getter reaches non-empty text.
     */
    boolean hasSign_P_ = true;

    public IntDialog(String label, Frame parent, String initialValue) {
        super(parent, label, true);
        setLayout(new BorderLayout(4, 10));
        Button cancelButton = new Button("Cancel");
        Button OKButton = new Button("OK");
        textArea_ = new TextField(initialValue);
        // The text listener runs only on edits, so the initial value is not checked and OK starts
        // enabled.
        textArea_.addTextListener(new TextIntLNR(textArea_, OKButton));
        textArea_.addActionListener(new EnterDetector());
        Panel buttonPane = new Panel();
        buttonPane.setLayout(new GridLayout(1, 3, 4, 4));
        cancelButton.addActionListener(new CancelLNR());
        OKButton.addActionListener(new OKLNR());
        buttonPane.add(cancelButton);
        // The empty label fills the middle cell of the 1x3 grid, keeping Cancel on the left and OK
        // on the right.
        buttonPane.add(new Label());
        buttonPane.add(OKButton);
        add("Center", textArea_);
        add("South", buttonPane);
        setSize(240, 92);
        validate();
        FTCentral.setLocationRelativeToActiveFrame(this);
        setVisible(true);
    }

    /**
     * Returns 0 for a cancelled dialog, empty text or text that is not an int, and marks the
     * dialog cancelled in the last two cases, so cancelled_P() after the call tells a typed 0 from
     * a failure.
     */
    public int getValue() {
        if (cancelled_P_) {
            return 0;
        }

        if (textArea_.getText().isEmpty()) {
            FTCentral.message("IntDialog giving 0 length 0.", false);
            cancelled_P_ = true;
            return 0;
        }

        try {
            String valueStr = textArea_.getText();
            hasSign_P_ = (valueStr.startsWith("-") || valueStr.startsWith("+"));
            int value = Integer.parseInt(valueStr);
            return value;
        } catch (NumberFormatException e) {
            cancelled_P_ = true;
        }
        return 0;
    }


    /**
     * Follows the same rules as getValue but parses a double, so "2.5" accepted by Enter yields
     * 2.5 here while getValue would mark it cancelled and return 0.
     */
    public double getDoubleValue() {
        if (cancelled_P_) {
            return 0.0;
        }

        if (textArea_.getText().isEmpty()) {
            FTCentral.message("IntDialog giving 0 length 0.", false);
            cancelled_P_ = true;
            return 0.0;
        }

        try {
            String valueStr = textArea_.getText();
            hasSign_P_ = (valueStr.startsWith("-") || valueStr.startsWith("+"));
            double value = Double.parseDouble(valueStr);
            return value;
        } catch (NumberFormatException e) {
            cancelled_P_ = true;
        }
        return 0.0;
    }

    public boolean hasSign_P () {
        return hasSign_P_;
    }

    public boolean cancelled_P () {
        return cancelled_P_;
    }


    class OKLNR implements ActionListener {
        public void actionPerformed(ActionEvent ev) {
            cancelled_P_ = false;
            setVisible(false);
        }
    }

    class CancelLNR implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            cancelled_P_ = true;
            setVisible(false);
        }
    }

    public class TextIntLNR implements TextListener {

        final TextField textField_;
        final Button OKButton_;

        public TextIntLNR (TextField textField, Button OKButton) {
            textField_ = textField;
            OKButton_ = OKButton;
        }

        /**
         * Colours the text red and disables OK while it is not an int; it parses textArea_, which
         * is the same field passed in as textField_.
         */
        @Override
        public void textValueChanged(TextEvent ev) {
            boolean isLegit_P = false;
            try {
                Integer.parseInt(textArea_.getText());
                isLegit_P = true;
            } catch(NumberFormatException ex) {
            }
            textField_.setForeground(isLegit_P? Color.black: Color.red);
            OKButton_.setEnabled(isLegit_P);
        }
    }


    public class EnterDetector implements ActionListener {

        /**
         * Enter closes the dialog as accepted when the text parses as a double, a wider test than
         * the int check that enables OK; unparsable text leaves the dialog open.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                Double.parseDouble(textArea_.getText());
                cancelled_P_ = false;
                setVisible(false);
            } catch(NumberFormatException ex) {
            }
        }
    }


}

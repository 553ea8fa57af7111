/*
 * Shows a modal AWT dialog with a text area filled with initialText and DONE and CANCEL buttons
 * along the bottom. The constructor makes the dialog visible itself, and as the dialog is modal
 * that call waits until a button hides it. getText then returns the edited text, or empty text
 * after CANCEL.
 */
package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Get lines of text from the user. */

class TextDialog extends Dialog {

    public TextDialog(String title, Frame dads_r, String initialText) {
        super(dads_r, title, true);
        setLayout(new BorderLayout(4, 10));
        textArea_ = new TextArea(initialText);
        Panel buttonPanel = new Panel();
        // Four equal cells in one row; two empty labels take the first two so the buttons sit in
        // the right half.
        buttonPanel.setLayout(new GridLayout(1, 4, 4, 0));
        Label genAcross = new Label();
        buttonPanel.add(genAcross);
        genAcross = new Label();
        buttonPanel.add(genAcross);
        Button ok = new Button("DONE");
        ok.addActionListener(new OKLNR());
        buttonPanel.add(ok);
        Button cancel = new Button("CANCEL");
        cancel.addActionListener(new CancelLNR());
        buttonPanel.add(cancel);
        add("South", buttonPanel);
        add("Center", textArea_);
        setSize(400, 100);
        setVisible(true);
    }

    public String getText() { return textArea_.getText(); }

    class OKLNR implements ActionListener {
        public void actionPerformed(ActionEvent event) { setVisible(false); }
    }

    class CancelLNR implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            setVisible(false);
            // Emptying the text is how a caller tells CANCEL from DONE, since both only hide the
            // dialog.
            textArea_.setText("");
        }
    }

    //***********
    // Instance fields
    //
    final TextArea textArea_;

} // TextDialog class

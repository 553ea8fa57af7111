/*
 * An AWT panel wrapping a single text field whose text is parsed as a Fraction. Each edit
 * re-parses the text: the field turns red on a NumberFormatException, and fraction_value keeps the
 * last text that parsed. Typing Return builds one ActionEvent and hands it to every registered
 * ActionListener in registration order. setValue writes both the text and the stored value, so the
 * two start out in agreement.
 */
package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/* ---------------------------------------------------------------------

       TextField with certain additional behavior.

   BigLabeledTextField.java

   We might do things like:

     * Read the content (via fractionValue())
     * Perform action if the "\n" keystroke is typed.

   --------------------------------------------------------------------- */

class BigLabeledTextField extends Panel implements KeyListener,TextListener {

  /**
   * The panel's only child; all key and text listeners are forwarded to it.
   */
  private TextField text_ = null;
  /**
   * Last value that parsed successfully, or the value given to setValue; fractionValue returns
   * this object itself.
   */
  Fraction fraction_value;
  /**
   * Listeners are added but never removed; each one receives the same event object.
   */
  private final Vector<ActionListener> myActionListeners_;          /* Run when Return is typed */

  /* Constructor */
  /* --------------------------------------------------------------------- */

  public BigLabeledTextField (){
    fraction_value = new Fraction(0.);
// Components:
    setLayout(new BorderLayout (2,2));
    text_      = new TextField ("0",24);
    // The panel listens to its own field, so typed keys reach keyTyped and edits reach
    // textValueChanged.
    text_.addKeyListener(this);
    text_.addTextListener(this);
    add("Center",text_);
// Misc:
    myActionListeners_ = new Vector<>(1);
    // Colours the initial "0" text; the boolean result is ignored here.
    valueOk_p();
  }

  /* Public methods */
  /* --------------------------------------------------------------------- */

  public void setValue (final double f){
    final String s = String.valueOf(f);
    text_.setText(s);
    fraction_value.setValue(new Fraction(f));
  }

  public void setValue (final Fraction f){
    final String s = f.toString();
    text_.setText(s);
    fraction_value.setValue(f);
}


  @Override
  public void setFont (final Font f) {
      text_.setFont(f);
      super.setFont(f); }

  /* Private methods */
  /* --------------------------------------------------------------------- */

  private boolean valueOk_p (final String s){
    // Parses only to validate: the resulting Fraction is discarded and fraction_value is left
    // unchanged. Exceptions other than NumberFormatException propagate.
    try {
      new Fraction(s);
      text_.setForeground(Color.black);
      repaint();
      return true;
    } catch (final NumberFormatException e){
      text_.setForeground(Color.red);
      repaint();
      return false;
    }
  }

  public boolean valueOk_p (){
    return valueOk_p(text_.getText());
  }

  public Fraction fractionValue (){
    return fraction_value;
  }

  /* Action listener methods */
  /* --------------------------------------------------------------------- */

/* TextChangdeListener method */
/* ------------------------------------------------------------------------- */
@Override
  public void textValueChanged (final TextEvent e){
    final String s = text_.getText();
    // Empty text is skipped, so clearing the field keeps the previous value and colour.
    if (!s.isEmpty()){
      try {
        // On failure this assignment never happens, so the old value survives, e.g. "1/" leaves
        // the last good value in place.
        fraction_value = new Fraction(s);
        text_.setForeground(Color.black);
      } catch (final NumberFormatException err){
        text_.setForeground(Color.red);
      }
      repaint();
    }
  }

  /* KeyListener methods: */
  /* ------------------------------------------------------------------------- */
@Override
  public void keyPressed (final KeyEvent e) {  }
@Override
  public void keyReleased (final KeyEvent e) {  }
@Override
  synchronized public void addKeyListener(final KeyListener l){ text_.addKeyListener(l); }
@Override
  public void keyTyped (final KeyEvent e){
    // Only the newline character triggers dispatch; presses and releases are ignored.
    if (e.getKeyChar()=='\n')
      keyReallyTyped();
  }

  synchronized public void addTextListener(final TextListener l){ text_.addTextListener(l); }
  synchronized public void removeTextListener(final TextListener l){ text_.removeTextListener(l); }
  synchronized public void addActionListener (final ActionListener l) {
    myActionListeners_.addElement(l); }


  private void keyReallyTyped() {
    final Enumeration l;
    // The enumeration is taken under the panel's lock, but the listeners are called outside it.
    synchronized (this) { l = myActionListeners_.elements(); }
    // The source is the panel, not the inner field; the command string is "Return Typed".
    final ActionEvent ev = new ActionEvent(this,ActionEvent.ACTION_FIRST,"Return Typed");
    try {
      while (l.hasMoreElements()){
        final ActionListener actionListener = (ActionListener)l.nextElement();
        actionListener.actionPerformed(ev);
      }
    } catch (final NoSuchElementException nse){
      System.err.println("The impossible has happened in Labeled_Text_Field.keyTyped.  "+nse);
    }
  }


}

package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/** Java implementation of a one-lined labeled TextField. */
class LabeledTextField extends Panel implements TextListener {
	
	/**
	 * Values 0, 1 and 3; 2 is not used, and any other value is reported as impossible.
	 */
	public static final int IS_INT = 0, IS_DOUBLE = 1, IS_STRING = 3;
	private int valueType = IS_DOUBLE;
	public static final int SIDE_BY_SIDE_1 = 0, SIDE_BY_SIDE_2 = 1, VERTICAL = 2, NO_LABEL = 3;
	private int styleType = VERTICAL;
	int int_value;
	double double_value;
	boolean is_ok_p = false;
	boolean check_needed_p = true;
	Label the_label = null;

	private TextField text_ = null;

	public LabeledTextField(String labelStr, int valueTypeArg, int styleTypeArg){
		super();
		valueType = valueTypeArg;
		styleType = styleTypeArg;
	
	if (styleTypeArg == SIDE_BY_SIDE_1){
		setLayout(new BorderLayout(2,0));
		// This style shows a blank label and ignores labelStr until set_label is called.
		text_ = new TextField("0", 18);
		text_.addTextListener(this);
		the_label = new Label(" ", Label.CENTER);
		add("Center", the_label);
		add("East", text_);	
	} else if (styleTypeArg == SIDE_BY_SIDE_2){
		setLayout(new GridLayout(1,2,0,0));
		// This style starts with "1" where the others start with "0".
		text_ = new TextField("1", 9);
		text_.addTextListener(this);
		the_label = new Label(labelStr, Label.CENTER);
		add(the_label);
		add(text_);	
	} else if (styleTypeArg == VERTICAL){
		setLayout(new BorderLayout(2,2));
		text_ = new TextField("0", 18);
		text_.addTextListener(this);
		the_label = new Label(labelStr, Label.CENTER);
		add("Center", the_label);
		add("South", text_);
	} else if (styleTypeArg == NO_LABEL){
		setLayout(new BorderLayout(2,2));
		text_ = new TextField("0", 18);
		text_.addTextListener(this);
		add("Center", text_);
	} else (System.err).println("LabeledTextField() - Illegal styleTypeArg.");

	DocuMouseListener docuML = new DocuMouseListener(labelStr);
	if (the_label != null){
		the_label.addMouseListener(docuML);
		}
	// Colors the initial text right away, since setting text in the constructor fires no listener
	// before this point.
	valueOk_p();
	} // CONSTRUCTOR

	public void setText(String str){
	 text_.setText(str);
	}

	public String getText(){
		return( text_.getText());
	}

	/** By default LabeledTextField gets labeled with labelStr passed in constructor.
	 This can be changed by an Object containing the text_ by calling set_label(newString). */
	public void set_label(String newString){
	 // A NO_LABEL field has no label, so calls here are ignored for that style.
	 if (styleType != NO_LABEL){
		the_label.setText(newString);
		}
	}

	public void setFont(Font fi){
		text_.setFont(fi);

	if (the_label != null){
			the_label.setFont(fi);
		}
		super.setFont(fi);
	}

	private boolean intConvertible_p(String x) {
		try {
			// Validation also stores the parsed value, which intValue and doubleValue then return.
			int_value = Integer.valueOf(x).intValue();
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	private boolean doubleConvertible_p(String x) {
		try {
			double_value = Double.valueOf(x).doubleValue();
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/** If text_ contains a valid String consistent with valueType:
	*  Yes, sets foreground color to black, returns true.
	*  For IS_STRING a valid String starts with a Java identifier start character.<br>
	*  No, sets foreground color to red and returns false.
	*  Invokes repaint(). <br><br>
	* @param testStr The String to test.
	*/
	public boolean valueOk_p(String testStr){
		boolean valueOk = false;
		if (valueType == IS_INT) {
			if ((testStr.length() > 0) && (intConvertible_p(testStr)))
			{ valueOk = true;  }}
		else if (valueType == IS_DOUBLE) {
			if ((testStr.length() > 0) && (doubleConvertible_p(testStr)))
			{ valueOk = true;  }}
		else if (valueType == IS_STRING) {
			// For IS_STRING only the first character is checked.
			if ((testStr.length() > 0) &&
				(Character.isJavaIdentifierStart(testStr.charAt(0))))
		{valueOk = true;}}
		else (System.err).println("LabeledTextField valueOk_p - impossible valueType value.");
		if (valueOk) {text_.setForeground(Color.black);}
		else {text_.setForeground(Color.red);}
		repaint();
		return( valueOk );
	}

	/** If text_ contains a valid String consistent with valueType:
	*  Yes, sets foreground color to black, returns true.<br>
	*  No, sets foreground color to red and returns false.
	*  Invokes repaint(). <br><br>
	*/
	public boolean valueOk_p() {
		return( valueOk_p(text_.getText()) );
	}

	/** Validates the text and returns its int value, or 0 if invalid or not IS_INT. */
	public int intValue() {
		// Re-validating refreshes int_value from the current text before it is returned.
		if (valueOk_p() && (valueType == IS_INT)){
		return( int_value );
		} else {return 0;}
	}

	/** Validates the text and returns its double value, or 0.0 if invalid or not IS_DOUBLE. */
	public double doubleValue() {
		if (valueOk_p() && (valueType == IS_DOUBLE)){
		return( double_value );
		} else {return 0.0;}
	}

	public void textValueChanged(TextEvent e){
		valueOk_p();
	}

	public synchronized void addKeyListener(KeyListener kl) {
		text_.addKeyListener(kl);
	}
	
	public synchronized void addTextListener(TextListener tl){
		text_.addTextListener(tl);
	}

	public synchronized void removeTextListener(TextListener tl){
		text_.removeTextListener(tl);
	}

	public synchronized void addActionListener(ActionListener al){
		text_.addActionListener(al);
	}

} // END OF CLASS LabeledTextField

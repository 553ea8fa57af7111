/*
 * Asks the user for one number in a modal AWT dialog and keeps the answer for the caller after it
 * closes. The constructor builds a text field with OK and Cancel buttons, then shows the dialog,
 * which blocks until OK, Cancel or Enter hides it. Each edit is checked, so invalid text turns red
 * and OK is disabled. Afterwards the caller calls getValue, which parses the text, strips an
 * optional leading "*" and records whether a "*" or a sign was present; then it may read
 * cancelled_P, hasSign_P and hasTimes_P.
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

// Simple modal dialog to extract a double from the user.  
// two values are returned from this object. Either the double (watch for format errors)
// or a boolean indicating whether the dialog was cancelled.

class DoubleDialog extends Dialog
{
    final TextField textArea_;
    /**
     * Starts true; only OK or a parsable Enter set it false, and a failed parse in getValue sets
     * it back to true.
     */
    boolean         cancelled_P_;
    /**
     * This flag and hasTimes_P_ are refreshed only by getValue, so query them after calling it.
     */
    boolean            hasSign_P_;
    boolean          allowTimesP_;
    boolean          hasTimes_P_;
       
    public DoubleDialog (String title, Frame p, String default_answer, boolean allowTimesSyntax)
	  {this (title, p, default_answer);
	   allowTimesP_ = allowTimesSyntax;
	  }

    public DoubleDialog (String title, Frame parent, String default_answer)
	  {  super(parent, title, true);
             cancelled_P_  = true;
	     hasSign_P_    = true;
	     allowTimesP_  = false;
	     hasTimes_P_   = false;
	     this.setLayout(new BorderLayout(4,10));
	     Button cancelbutton  = new Button("Cancel");
	     Button OKbutton      = new Button("OK");
	     
	     textArea_  = new TextField(default_answer);
	     textArea_.addTextListener   (new TextDoubleLNR(textArea_, OKbutton));
	     textArea_.addActionListener (new EnterDetector());
	     
	     Panel buttons = new Panel();
	     buttons.setLayout( new GridLayout(1,3, 4,4) );
	     
	     cancelbutton.addActionListener(new CancelLNR());
	     OKbutton.addActionListener    (new OKLNR());

	     buttons.add(cancelbutton); buttons.add(new Label()); buttons.add(OKbutton);

	     add ("Center", textArea_);
	     add ("South",  buttons); 
	     setSize(200, 92);
	     validate();

	     FTCentral.setLocationRelativeToActiveFrame(this);
	     // Modal, so this call returns only after the dialog is hidden; the text stays readable
	     // afterwards.
	     setVisible(true);      // the object will be hanging around and still available
	  }
      
     public double getValue()
	{

	 if (cancelled_P_)
	     return 0.0;
	
	 // An empty field counts as cancelled; whitespace alone falls through, fails to parse below
	 // and gives the same result.
	 if (0 == textArea_.getText().length())
	    {FTCentral.message("DoubleDialog giving 0 length 0.", false);
	     
	     cancelled_P_ = true; 
	     return 0.0;
	    } 
	 // For example "*-2.5" sets hasTimes_P_, leaves "-2.5", sets hasSign_P_ and returns -2.5.
	 try {String string = textArea_.getText().trim();
              hasTimes_P_ = string.startsWith("*");
              if (hasTimes_P_) string = string.substring(1);
	      hasSign_P_  = (string.startsWith("-") || string.startsWith("+"));
	      return Double.parseDouble(string);
	     }
	 catch (NumberFormatException nfe)
	     { cancelled_P_ = true;
	       return 0.0;
	     }
    }

    public boolean hasSign_P() {return hasSign_P_;}
    public boolean hasTimes_P() {return hasTimes_P_;}
    public boolean cancelled_P() {return cancelled_P_;}
     
    class CancelLNR implements ActionListener
	 {public void actionPerformed(ActionEvent e)
		    {cancelled_P_  = true;
		     setVisible (false);
	 	    }
	 }  
     class OKLNR       implements ActionListener
	 {public void actionPerformed(ActionEvent e)
		    {cancelled_P_  = false;
		     setVisible (false);
	 	    }
	 }
    
   public class TextDoubleLNR implements TextListener
	 {  final TextField textField_;
	    final Button     OKButton_;
	    public TextDoubleLNR (TextField textField, Button OKbutton)
	               {textField_ = textField; OKButton_ = OKbutton;}

	    public void textValueChanged(TextEvent e)
               { boolean okP = false;

                 String string = textArea_.getText().trim();
                 if (string.startsWith("*"))
                    string = string.substring(1); 
                 try {Double.parseDouble(string); 
                      okP = true;
                     } 
                 catch (NumberFormatException nfe)
                    { } // nothing needed here
                 
                 // Any text that fails to parse, including empty text, shows red and disables OK.
                 textField_.setForeground (okP? Color.black : Color.red);
                 OKButton_.setEnabled(okP);
	       }
	 }
   

  public class EnterDetector implements ActionListener
     {public void actionPerformed(ActionEvent e)
         {try {Double.parseDouble(textArea_.getText());
               cancelled_P_ = false;
	       setVisible (false);  
               }
          catch (NumberFormatException nfe)
              {return;}
         } 
     }

}  // end class DoubleDialog()

/*
 * Shows documentation for a fixed key when its component is shift-pressed, substituting a "not
 * documented" note for a null or empty lookup; an unshifted press just requests focus for the
 * source component.
 */
package us.dorvetia.fractaltop;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

public class DocuMouseListener extends MouseAdapter
{ final String key_;

  /** Assign a listener to a keyed Component so shift-mouse-press gives a MessageDialog with keyed information.
   */
   
   public DocuMouseListener(String keyed_str) {key_ = keyed_str;}
   public void   mousePressed(MouseEvent e)
     {  
      if (e.isShiftDown()) 
	 {String docString = FTCentral.findDocString(key_);
	  if (docString == null  ||  docString.isEmpty()) 
	     docString = "\"" + key_ + "\" is not documented.";
	  JOptionPane.showMessageDialog(e.getComponent(), docString);
	 }
     else {if (e.getSource() instanceof Component)
             ((Component) e.getSource()).requestFocus();
	  }

     // Consumed on every press, shifted or not.
     e.consume();

     }

}

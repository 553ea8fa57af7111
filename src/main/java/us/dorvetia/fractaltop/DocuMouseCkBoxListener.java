package us.dorvetia.fractaltop;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class DocuMouseCkBoxListener extends MouseAdapter
{
    final String  key_;
    final JCheckBox cb_;
    ButtonGroup  group_ = null;

    /**
     * Assign a listener to a keyed JCheckBox so shift+mousePress gives a MessageDialog giving its documentation.
     * 
     * @param  cb         JCheckBox to be keyed
     * @param  keyed_str  the string used to lookup  in FTCentral.findDocString(String key)
     * @see   FTCentral.findDocString(String key)
     */
    public DocuMouseCkBoxListener(JCheckBox cb, String keyed_str) {cb_ = cb; key_ = keyed_str;}
    public DocuMouseCkBoxListener(ButtonGroup group_, JCheckBox cb, String keyed_str) {cb_ = cb; key_ = keyed_str; this.group_ = group_;}
    public void   mousePressed(MouseEvent e)
      {  
	// A shift-press flips the box's state before this listener runs; toggling it here undoes that
	// so looking up documentation leaves the box unchanged.
	if (e.isShiftDown()) 
	   {	
	    ButtonModel selectedModel = null;
	
	    // In a group the prior selection is saved instead and restored after the dialog, since
	    // toggling one member would disturb the group's single selection.
	    if (group_ != null)
	       selectedModel = group_.getSelection();
	     else
	           cb_.setSelected( !cb_.isSelected()); // toggle the checkbox state

		      
	    String docString = FTCentral.findDocString(key_);
	    if (docString == null  ||  docString.isEmpty()) 
		docString = "\"" + key_ + "\" is not documented.";
				
	    // The dialog is modal, so the group selection is put back only after the user dismisses
	    // it.
	    JOptionPane.showMessageDialog(cb_, docString);
	    
	    if (group_ != null)
	       group_.setSelected(selectedModel, true);     
	   }
       }

}

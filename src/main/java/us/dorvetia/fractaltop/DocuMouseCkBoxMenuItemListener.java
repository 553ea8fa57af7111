package us.dorvetia.fractaltop;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;

public class DocuMouseCkBoxMenuItemListener extends MouseAdapter
{
    final String              key_;
    final JCheckBoxMenuItem cbmi_;
    ButtonGroup  group_ = null;

    /**
     * Assign a listener to a keyed JCheckBoxMenuItem so shift+mousePress gives a MessageDialog giving its documentation.
     * 
     * @param  cbmi        JCheckBoxMenuItem to be keyed and listened on.
     * @param  keyed_str   the string used to lookup  in FTCentral.findDocString(String key)
     * @see   FTCentral.findDocString(String key)
     */
    public DocuMouseCkBoxMenuItemListener(JCheckBoxMenuItem cbmi, String keyed_str) {cbmi_ = cbmi; key_ = keyed_str;}
    public DocuMouseCkBoxMenuItemListener(ButtonGroup group_, JCheckBoxMenuItem cbmi, String keyed_str) {cbmi_ = cbmi; key_ = keyed_str; this.group_ = group_;}
    public void   mousePressed(MouseEvent e)
      {  
	// Shift-press shows documentation instead of changing the item; without a group the state is
	// toggled once here to offset the click's own toggle.
	if (e.isShiftDown()) 
	   {
	    ButtonModel selectedModel = null;
	
	    // With a button group the current selection is captured so it can be restored once the
	    // modal dialog closes.
	    if (group_ != null)
	       selectedModel = group_.getSelection();
	     else
	           cbmi_.setState( !cbmi_.getState()); // toggle the checkboxmenuitem state

		      
	    String docString = FTCentral.findDocString(key_);
	    // A missing or empty doc string yields a message naming the key, so the dialog never shows
	    // blank text.
	    if (docString == null  ||  docString.isEmpty()) 
		docString = "\"" + key_ + "\" is not documented.";
				
	    JOptionPane.showMessageDialog(cbmi_, docString);
	    
	    if (group_ != null)
	       group_.setSelected(selectedModel, true);     
	   }
       }

}

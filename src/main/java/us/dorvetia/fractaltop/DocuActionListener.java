package us.dorvetia.fractaltop;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

// Associates action listener with help documentation.
// A plain click runs the normal action; shift-clicking pops up the
// documentation string or a default message.

public abstract class DocuActionListener
  implements ActionListener
    {

  final String key_;
  final Component comp_;
  ActionEvent e_;

  public DocuActionListener(final Component comp,final String key){ comp_ = comp; key_ = key; }

  public abstract void leftClickAction();


  @Override
  public void actionPerformed (final ActionEvent e){
	e_ = e;
    // Shift-click shows help text in place of running the action.
    if ((e.getModifiers()&ActionEvent.SHIFT_MASK)!=0){
	  String content = FTCentral.findDocString(key_);
      // A missing or empty doc string gets a default message naming the key.
      if ((content==null) || content.isEmpty())
	      content = "\"" + key_ + "\" is not documented.";
      JOptionPane.showMessageDialog(comp_,
          content);
    } else {
	    try{
      // The busy cursor is cleared in finally, so a throwing action does not leave it set.
      FTCentral.setBusyCursor(e,true);
	  leftClickAction(); }
	  catch (final Throwable th){
		  FTCentral.message("Error in " + getClass().getName()+".  "+FTCentral.getExceptionSynopsis(th), true); }
	  finally {
	  FTCentral.setBusyCursor(e,false); } }
  }

}

/*
 * A modal dialog collects one line of text. OK hides it and stores the text in a shared static, so
 * the next dialog opens with that text, while CANCEL hides it and empties the field. Callers read
 * the answer through getText, which waits until the dialog is hidden.
 */
package us.dorvetia.fractaltop;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Dialog class that gets a string from a user and returns it.
public class UrlDialog extends Dialog
{
     final TextField textField_;
    /**
     * Shared by every instance and set only by OK, so a cancel leaves the earlier value in place.
     */
    protected static  String lastValue_ = null;

    public UrlDialog(  String title , Frame parent  )
    {
	super(  parent , title, true );


	this.setLayout(    new GridLayout( 2 , 1 , 4 , 10 )   );

	this.textField_ = new TextField( 40 );
	this.add(textField_); // fill up the panel

	Panel p01 = new Panel();
	this.add(p01);

	p01.setLayout( new GridLayout(1, 4, 4, 4) );

	p01.add( new Label() );  // to push the following buttons over
	p01.add( new Label() );  // to push the following buttons over

	Button button = new Button("OK");
	button.addActionListener( new OKLNR() );
	p01.add(button);

	button = new Button("CANCEL");
	button.addActionListener( new CancelLNR() );
	p01.add(button);


	this.setSize( 400 , 130 );

	if  (  null  !=  lastValue_ ) // start with the previous value
	{
	    this.setText( lastValue_ );
	}

	this.validate();

   } //    UrlDialog  constructor  


    class OKLNR implements ActionListener
    {
      	public void actionPerformed( ActionEvent ae )
	  {
	    // Hiding first makes the getText call below return at once instead of polling.
	    UrlDialog.this.setVisible(false);
	      lastValue_ = UrlDialog.this.getText();
	  }
    }

    class CancelLNR implements ActionListener
    {
      	public void actionPerformed( ActionEvent ae )
	  {
	    UrlDialog.this.setVisible(false);
	      UrlDialog.this.textField_.setText("");
	  }
    }



    public  String getText()
    {
	// Polls every half second until OK, CANCEL or other code hides the dialog; after CANCEL the
	// result is the empty string.
	while ( this.isVisible() )
	{
	    try{ Thread.sleep(500); } catch( Throwable t){;}
	}
	 return this.textField_.getText();
    }


    public void setText(   final  String s )
    {
	this.textField_.setText( s );
    }


}

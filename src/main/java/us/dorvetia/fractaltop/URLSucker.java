package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Program to Read from a URL and store results locally.
public class URLSucker
{
  URLSucker self_ = null;
  SimpleMessageFrame msg_ = null;
  
  public static void main( String[] argv )
  {
    // All the work happens in the constructor. The message frame keeps the program alive until
    // Exit is pressed.
    URLSucker w = new URLSucker( argv );
  }

  class SimpleMessageFrame  extends Frame
    {
      private final TextArea textArea_;
      
      public SimpleMessageFrame( String title ,  int width ,  int height)
	{
	  super(title);
	  this.setSize(width ,  height);
	  this.addWindowListener( new MyWindowLNR() );
	  textArea_ = new TextArea();
	  textArea_.setEditable(false);
	  this.setLayout( new BorderLayout( 0 , 0 ) );
	  this.add( "Center" , textArea_ );
	  Button button = new Button( "Exit" );
	  button.addActionListener( new exitLNR() );
	  this.add( "South", button );
	}
      
      
      
      
      public void simpleMessage(String text)
	{
	  this.message( text ,  false );
	}
      
      
      //  Add  a  message to  the  message window
      public void message( String text , boolean visible)
	{
	  // Passing false appends the text without bringing the window up. The progress lines use
	  // this.
	  if  ( visible )
	    {
	      this.setVisible(true);//  make  sure  we  see  it
	    } 
	  
	  // Append doesn't add a carriage return
	  textArea_.append( "\n"+text );
	}
      
      public FastQuaternion parmsDAxis()
	{
	  return null;
	}
      
      public FastQuaternion parmsWAxis()
	{
	  return null;
	}
      
      
      
    }
  
  //  the  window  action  listener 
  class MyWindowLNR implements WindowListener
    {
      
      public void  windowOpened( WindowEvent  we )
      { 
      }
      public void  windowClosing( WindowEvent  we )
      { 
	// Closing only hides the frame. The program keeps running until Exit calls System.exit.
	msg_.setVisible(false);
      }
      
      public void  windowClosed( WindowEvent  we )
      { 
      }
      public void  windowIconified( WindowEvent  we )
      { 
      }
      public void  windowDeiconified( WindowEvent  we )
      { 
      }
      public void  windowActivated( WindowEvent  we )
      { 
      }
      public void  windowDeactivated( WindowEvent  we )
      { 
      }
    }
  
  
  public URLSucker( String[] argv )
  {
    System.out.println("Starting.");
    self_ = this;
    String userURL = null;
    String savePathname = null;
    
    InputStream webInputStream = null;
    OutputStream fileOutputStream = null;

    msg_ = new SimpleMessageFrame( "Messages" ,  500 ,  500 );
    msg_.setVisible(true);
    FTIO ftio = new FTIO(msg_);

  // Get command line arguments. one is the URL, the other the save pathname.
		for ( String s : argv)
		      {
			// An argument that starts with http or ftp, or contains "://", is the URL; any other
			// argument is the save path. When several arguments match, the last one wins.
			if  (  s.startsWith("http")  ||  s.startsWith("ftp")  ||  s.contains("://")  )
			  {
			    userURL  = s.trim(); // the url
			  }
			else
			  {
			    savePathname = s.trim(); // assume is the pathname
			  }
		      }

	// Values missing from the command line are asked for with dialogs.
	if ( null == userURL ) //  ask the user for the URL
	  {
	    userURL  = ftio.urlStringFromDialog();
	  }
	
	if ( null == savePathname )  // ask the user where to store it
	  {
	    savePathname   = ftio.pathFromDialog( true  );
	  }
	// If either dialog returns null, the program exits without copying.
	if (  savePathname == null  ||  userURL == null )
	  {
	    System.exit(0) ;
	  }
	
	
	try
	  {
	    webInputStream     = ftio.toInputStream( userURL, true  , false ); // read from web
	    fileOutputStream   = ftio.toOutputStream(  savePathname, false, false );
	  }
	catch( Throwable t )
	  {
	    msg_.message("Error opening files: " + t , true );
	  }

	long count = 0;

	// Wrap the raw WEb InputStream with a Buffered Input Stream
	BufferedInputStream webBufferedInputStream =
	  new BufferedInputStream( webInputStream );
	
	// Wrap the raw File output stream with a Buffered Output stream
	BufferedOutputStream fileBufferedOutputStream =
	  new  BufferedOutputStream( fileOutputStream );

	msg_.message("Begin Reading ..." , true); 

	int tint=0;
	try
	  {
	    // read() returns -1 at end of stream and 0 to 255 otherwise. Bytes are copied one at a
	    // time through the two buffers.
	    while ( (tint = webBufferedInputStream.read()) > -1)
	      {
		fileBufferedOutputStream.write(tint);
		count++;
		// Progress is reported every 1000 bytes, for example at 1000 and 2000, without raising the
		// window.
		if ( 0 ==  (count%1000 ) )
		  {
		    msg_.message( "Bytes = " + count , false );
		  }
	      }
	  }
	catch( Throwable t )
	  {
	    msg_.message( "Error reading files: " + t , true );
	  }
	msg_.message( "Bytes read = " + count , false );

	try
	  {
	    fileBufferedOutputStream.flush(); // need to push remaining bits out
	    // The output is closed before the input. A failure closing it skips closing the input.
	    fileBufferedOutputStream.close();

	    webBufferedInputStream.close();
	 }
	catch( Throwable t )
	  {
	    msg_.message( "Error closing files: " + t , true );
	  }

  }
  

/**
 * Static, so it needs no URLSucker instance.
 */
static class exitLNR implements ActionListener
{
      public void actionPerformed( ActionEvent e )
	{
	  System.exit(0);// shuts the program down
	}
  }
  
} // end Class URLSucker

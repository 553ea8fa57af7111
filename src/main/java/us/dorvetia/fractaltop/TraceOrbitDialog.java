package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import us.dorvetia.fractaltop.FractalLoops.FTLooper;

// Simple dialog that allows a user to enter a
// filename and a pixel X-Y to generate a text
// output with the X-Y' of each iteration of the
// orbit.
public class TraceOrbitDialog 
    extends Dialog
    implements OrbitXYListener
{

    /**
     * Bound types that select the case in goodWindowValueP. They must stay distinct.
     */
    private final int WIDTH    =0; // for windows
    private final int HEIGHT   =1;
    private final int START    =2;
    private final int END      =3;

    private final String saveTraceString_ = "Save orbit to:";
    private final String numFromString_ = "From Iteration";
    private final String numToString_   = "To Iteration";

    private final TextField line1_pathnameText_;
    private final TextField fromLoopText_;
    private final TextField toLoopText_;
    private final TextField pixels_right_ ;
    private final TextField pixels_up_    ;

    private final Button mark_image_button_;
    private final Button runButton_;
	
    private final FTWindow fTWindow_;
    private final FTCentral fTCentral_;
    
    private int tempInt_ = 0;
    /**
     * Lets the inner listener classes pass this dialog as a listener or hide it.
     */
    private final TraceOrbitDialog self_;
    
    public TraceOrbitDialog( final FTWindow fTWindow
			     , final FTCentral fTCentral )
    {
	// Non-modal (false), so the user can still click in the fractal window while this dialog is
	// open. The "Click pix" button relies on that.
	super(fTWindow , "Save Orbit to File for Window "+fTWindow.frameNumber(), false );
	
	fTCentral_                = fTCentral;
	final ArrayList<Component> font_setters = new ArrayList<Component>();
	fTWindow_ = fTWindow;
	addWindowListener( new MyWindowActionListener() );
	self_ = this;
	
	// Our layout is rows having a single column
	setLayout( new GridLayout( 5 , 1 , 0, 5) ); // 5 rows 1 column, no horiz spacing, 5 vert spacing

	Panel  panel01   = new Panel();
	line1_pathnameText_  = new TextField(); // should fill up the panel.
	// listen to text changes and changing focus
	// the focus listener allows color coding
	PathLNR pathLNR = new PathLNR();
	line1_pathnameText_ . addTextListener(  pathLNR ); // to see if good filename and ok to run
	line1_pathnameText_ . addFocusListener( pathLNR ); // to reset the color and recheck the entries.

 	Panel panel23 = new Panel(); // for the column labels.
	Panel panel38 = new Panel(); // for entering the pixel and the iterations range to save
 	Panel panel85 = new Panel(); // for buttons.

	// Rows appear top to bottom in the order of these add calls. The five adds match the five rows
	// of the GridLayout.
	add(panel01);  //pathname stuff 
	add(line1_pathnameText_);
	add(panel23);
	add(panel38);
	add(panel85);

	//------------------------------------------------
	// Panel 01  with browse button and label.

	panel01.setLayout( new BorderLayout( 0 , 0 ) );
	Label pathLabel = new Label( saveTraceString_, Label.LEFT );
	font_setters.add(pathLabel);

	Button browseButton = new Button("Browse...");
	browseButton.addActionListener(new BrowseLNR());
	font_setters.add(browseButton);
	
	panel01.add( "East"  ,  browseButton );
	panel01.add( "Center"  , pathLabel );
	font_setters.add(line1_pathnameText_);
	
	//------------------------------------------------
	//Panel  Labels
	panel23.setLayout( new GridLayout( 1 , 4 ) );

	
	// Add Labels to the panel.
	Label label1 = new Label( "Pixel X" , Label.CENTER); 
	panel23.add(label1);
	font_setters.add(label1);
	Label label2 = new Label( "Pixel Y" , Label.CENTER);
	panel23.add(label2);
	font_setters.add(label2);
	Label label3 = new Label( numFromString_, Label.CENTER);
	panel23.add(label3);
	font_setters.add(label3);
	Label label4 = new Label( numToString_  , Label.CENTER);
	panel23.add(label4);
	font_setters.add(label4);
	
	//------------------------------------------------
	//Panel  TextFields
 	panel38.setLayout(new GridLayout( 1 , 4, 2, 0 ) ); // spacing between horiz, none between vert
		
	pixels_right_ = new TextField( "1" );
	pixels_right_ . addTextListener(new IntWindowLNR(  WIDTH ));
	panel38.add(pixels_right_);
	font_setters.add(pixels_right_ );

	pixels_up_    = new TextField( "1" );
	pixels_up_    . addTextListener(new IntWindowLNR(  HEIGHT  ));
	panel38.add(pixels_up_);
	font_setters.add(pixels_up_ );
		
	fromLoopText_  = new TextField( "1" );
	fromLoopText_ . addTextListener(new IntWindowLNR( START  ));
	panel38.add(fromLoopText_);
	font_setters.add(fromLoopText_);
		
	
	toLoopText_    = new TextField( "1" );
	toLoopText_   . addTextListener(new IntWindowLNR( END ));
	panel38.add(toLoopText_);
	font_setters.add(toLoopText_);
		

	//-----------------------------------------------------------
	// panel85 buttons.  1 row, 4 cols
	
	
	panel85.setLayout(new GridLayout( 1 , 4 , 2, 0) ); // spacing between horiz, none between vert
	mark_image_button_ = new Button( "Mark Pixel");
	mark_image_button_.addActionListener( new markPtLNR() );
	panel85.add( mark_image_button_ );
	font_setters.add(mark_image_button_ );
	
	// The text is split over two lines by the newline.
	Button click4XY_button = new Button( "Click pix\nfor X,Y" );
	click4XY_button.addActionListener( new click4XYLNR() );
	panel85.add( click4XY_button );
	font_setters.add( click4XY_button );

	Button cancel_button = new Button( "CANCEL" );
	cancel_button.addActionListener( new CancelLNR() );
	font_setters.add(cancel_button );
	panel85.add( cancel_button );
	
	runButton_ = new Button( "Save Orbit" );
	runButton_.addActionListener( new runLNR() );
	panel85.add( runButton_ );
	font_setters.add( runButton_ );
	
	this.setSize(400 , 250);
	final String[] fontNames = { "Courier" , "courier" , "Dialog" , "dialog" , "Times" , "times" }; 
	FontSetter fs = new FontSetter( fontNames , Font.BOLD , 12 );
	fs.setComponentFonts( font_setters );  
	// Checks the entries once before showing the dialog, so the colors and buttons match the
	// default "1" values and the empty path. Run starts disabled because the path is blank.
	checkUserEntries_disableRun();

	this.setVisible(true);
	}
    
    /**
     * Returns false on non-numeric input. tempInt_ keeps its old value, because it is assigned
     * only when parsing succeeds.
     */
    private boolean setTempInt( String strNum )
    {
	boolean ret = true;
	try
	{
	    tempInt_   =  Integer.valueOf( strNum  ).intValue() ;
	}
	catch(Throwable e)
	{
	    ret = false;
	}
	return ret;
    }

	
    
    class BrowseLNR implements ActionListener
    {
	public void actionPerformed( ActionEvent e )
	{
	    String pathname = SeqDialog.pathFromDialog( fTWindow_ );
	    // A null path leaves the text field unchanged.
	    if ( null != pathname )
	    {
		String suffix1 =  pathname.toLowerCase();
		// The suffix check ignores case. For example, "orbit.TXT" is kept as it is, but "orbit"
		// becomes "orbit.text".
		if( suffix1.endsWith(".text") || suffix1.endsWith(".txt") )
		{
		    ; // OK
		}
		else
		{
		    pathname+=".text";
		}			
		line1_pathnameText_.setText( pathname );
	    	}
	}
    }

    // Marks the pixel whose X-Y is entered in the textfields.
    class markPtLNR implements ActionListener
    {
	/**
	 * Both coordinates must be inside the window before the cross is drawn. The first bad one is
	 * reported and nothing is drawn.
	 */
	public void actionPerformed( ActionEvent ae )
	{
	    // Checks on data entered by the user onto the Dialog.
	    if (  ! goodWindowValueP( pixels_right_ , WIDTH  ) )
	    {
		FTCentral.message( "X value is not a valid number." , true );
	    }
	    // Y value is not <0 or >= height
	    else if (  ! goodWindowValueP( pixels_up_ , HEIGHT  ) )
	    {
		FTCentral.message( "Y value is not a valid number." , true );
	    }
	    else
	    {
		int x = getIntValue( pixels_right_ );
		// For the flip below: with pix_height 300, y=0 becomes row 299 at the bottom, and y=299
		// becomes row 0.
		int y = getIntValue( pixels_up_ );
		
		// Flip y bcos +y is up in the window
		// but the pixels go down the window
		// with +x to the right.
		y = fTWindow_.getSpec().pix_height-1-y;
		
		// Draw the cross centered at this point.
		fTWindow_.canvas().drawCrossFlag( x , y );
	    }
	}
    }
    
    class click4XYLNR implements ActionListener
    {
	public void actionPerformed( ActionEvent ae )
	{
	    // Registers this dialog so that a click on the canvas fills the X and Y fields through
	    // setXY.
	    fTWindow_.canvas().addOrbitXYListener( self_ );
	}
    }
    
    
    // Exit without writing an orbit trace.
     class CancelLNR implements ActionListener
     {
	 public void actionPerformed( ActionEvent ae )
		    {
			// Only hides the dialog; it is not disposed.
			self_.setVisible(false);
    }
	}
	

    
    // This allows exit without generating the trace.

    class MyWindowActionListener extends WindowAdapter
    {
	public void windowClosing(WindowEvent we)
	{ 
	    try
	    {
		self_.setVisible(false);
	    }
	    catch(Throwable e)
	    {
	    }
	}
    }
	
    
    
    // Convert an int stored in a TextField into its int value.
    // If invalid then return -1.
    int getIntValue( TextField tf )
    {
	// Integer.valueOf does not trim, so " 5" also gives -1. A literal "-1" is indistinguishable
	// from bad input, which is why every range check requires a value of 0 or more.
	String instr = tf.getText();
	int ret = -1;
	try
	{
	    ret = Integer.valueOf( instr );
	}
	catch(Throwable e)
	{
	    
	}
	return ret;

    }
	
    // The initial values are in fTWindow_.fspec_ var
    // Check if the value in the textfield is valid
    // for the given boundType.
    boolean goodWindowValueP( TextField tf , int boundType )
    {
	// Width, height and depth limits all come from the window's current spec.
	FractalSpec fspec = fTWindow_.getSpec();
	
	int value = getIntValue( tf );
	switch ( boundType )
	{
	case WIDTH:
	    // Value from 0 to pix_width-1 inclusive.
	    if  (  0 <= value  &&  value < fspec.pix_width )
	    {
		return true;
	    }
	    break;
	    
	case HEIGHT:	    
	    // Value from 0 to pix_height-1 inclusive.
	    if  (  0 <= value  &&  value < fspec.pix_height )
	    {
		return true;
	    }	
	    break;

	case START:	    
	    // We need to have start val <= end value.
	    {
		// An unparsable To field (negative) does not fail From, so only the bad field turns red.
		// For example, from=5 and to=3 fails both fields.
		int otherValue = getIntValue( toLoopText_ );
		if  ( 
		     0 < value 
		     && ( otherValue < 0  ||  value <=  otherValue )
		     )
		{
		    return true;
		}	
	    }
	    break;

	case END:
	    // We need to have start val <= end value.
	    {
		// To may not exceed spec depth. For example, with depth 100, from=1 and to=100 passes, but
		// to=101 fails.
		int otherValue = getIntValue( fromLoopText_ );
		if  ( 
		     ( otherValue < 0  ||  otherValue <=  value )
		     &&
		     value   <=   fspec.depth
		     )
		{
		    return true;
		}	
	    }
	    break;
		    
	default:
	    // Reached only if a bound type is used that has no case above.
	    FTCentral.message( "TraceOrbitDialog encountered an invaled boundType: "+boundType  , true );
	    break;
	}
	
	return false;
    }
    
    
    // Listener for both Text and Focus.
    class PathLNR
	implements FocusListener, TextListener
    {

	/**
	 * Showing black while the user types hides the red error color. focusLost re-checks and may
	 * set it back to red.
	 */
	public void focusGained( FocusEvent fe )
	{
	    line1_pathnameText_.setForeground( Color.black );
	}
	
	public void focusLost( FocusEvent fe )
	{
	    checkUserEntries_disableRun();
	}

	public void textValueChanged( TextEvent te )
	{
	    checkUserEntries_disableRun();
	}
    }
    
    
    class IntWindowLNR implements TextListener
    {
	final private int boundType_;
	public IntWindowLNR( int boundType )
	{
	    boundType_ = boundType;
	}
	
	public void textValueChanged( TextEvent tf )
	{
	    // Every change re-checks all fields, because From and To are only valid relative to each
	    // other.
	    checkUserEntries_disableRun();
	}
    }
    
    
    // Called when either:
    //     User clicks into the window.
    // or  User enters a button click in the dialog.
    public void setXY( int x ,  int y )
    {
    	// x and y are window coordinates with +y up. The flip to pixel rows happens in markPtLNR
    	// and runLNR.
    	pixels_right_ .setText( String.valueOf( x ) );
    	pixels_up_    .setText( String.valueOf( y ) );
    }
    

    public class WriteOrbitReporter
	implements OrbitReporter
    {
	
	private PrintWriter out_ = null;
	private boolean functionalP_ = false;

	private int fromIter_ = 0;
	private int toIter_   = 0;
	private FractalSpec spec_ = null;
	
	
	/**
	 * If the file cannot be opened, the error is shown and functionalP_ stays false.
	 */
	public WriteOrbitReporter( String pathname , final int fromIter , final int  toIter  , final FractalSpec fractalSpec )
	    {
		try
		{
		    fromIter_ = fromIter;
		    toIter_   = toIter;
		    spec_     = fractalSpec;
		    
		    File file = new File(  pathname  );
		    out_ = new PrintWriter( file );
		    // The header is the first line of the file, before any metadata or iterations.
		    String versionNumString =  "FractalTopOrbit v"+"5.1.1"  ;
		    out_.write( versionNumString +"\n"  );
		    functionalP_ = true;
		}
		catch(  Throwable t  )
		{
		    FTCentral.message(  "Error creating TraceOrbitDialog$WriteOrbitReporter: " + t.getMessage()  , true );
		}
	    }
	
	
	// Display a message to the user.
	public void alert( String s )
	{
	    FTCentral.message( s , true ); // pop-up the dialog
	}
	
	// Report about the metadata being returned from the computation
	// of the orbit.
	public void metaData( final String  key , final String value )
	{
	    // For the LoopName key, the full spec description is written instead of a "key: value"
	    // line.
	    if ( key.equals( "LoopName" ) )
	    {
		// Use spec_ to create a string with full
		// details of the loop name and parameter values.
		String outside = value + ".traceOrbit" ;
		out_.write( spec_.toString( 0 /* no description */ ,   outside  )  + "\n" ); 
	    }
	    else
	    { // not a loop name
		out_.write( ( key + ": " + value + "\n" ) )  ;
	    }
	}
	
	// Report the next data  point.
	public void data( final  int iterationNumber , final BigQuaternion bqValue )
	{
	    // Iteration 0 is always written, so the start point appears even when the range begins
	    // later. For example, from=3 and to=5 writes iterations 0, 3, 4 and 5.
	    if (  iterationNumber == 0  ||
		  ( fromIter_ <= iterationNumber  &&  iterationNumber <= toIter_ )
		  )
	    {
		out_.write( "Iteration "+iterationNumber+": " + bqValue.toString() + "\n" )  ;
	    }
	}
	
	// Finish up the computation after reporting that the computation has ended.
	public void finish( final int lastIterationNumber_executed )
	{
	    // The canvas is told the live trace has ended before the file is written out and closed.
	    TraceOrbitDialog.this.self_.fTWindow_.canvas().liveTraceEnded();
	    out_.write( "Finished after "+ lastIterationNumber_executed + " iterations." );
	    out_.flush();
	    out_.close();
	}
	
	// Abort the trace.
	public void stop()
	    {
		// Aborts by throwing an unchecked exception rather than returning a flag.
		throw new RuntimeException( "User stopped");
	    }
	
		
    } // end  of   class   WriteOrbitReporter
	
    
 

  
    /**
     * Colors each pixel field red when it is out of range, and enables Mark only when both are
     * valid. The result also decides whether Run is enabled.
     */
    private boolean checkXY_disableMark()
	{
	    boolean markButtonOK = true;

	    final FractalSpec fspec = fTWindow_.getSpec();
	    int pr = getIntValue( pixels_right_ );
	    int pu = getIntValue( pixels_up_    );
	    
	    boolean pix_r_ok = 0 <= pr  &&  pr < fspec.pix_width;
	    pixels_right_.setForeground(  pix_r_ok ?    Color.black  :    Color.red  );
	    
	    boolean pix_u_ok = 0 <= pu  &&  pu < fspec.pix_height;
	    pixels_up_.setForeground(  pix_u_ok ?    Color.black  :    Color.red  );
	    
	    markButtonOK = pix_r_ok  &&  pix_u_ok;
	    
	    mark_image_button_. setEnabled( markButtonOK );
	    return markButtonOK;
	}
    
		
	
    private void checkUserEntries_disableRun()
	{
	    boolean runButtonOK = true;

	    // The initial values are in fTWindow_.fspec_ var
	    String path_name = line1_pathnameText_.getText();
	    // A blank path disables Run without changing the field's color.
	    if ( path_name.trim().isEmpty() )
	    {
		runButtonOK = false;
	    }
	    else // it is not empty string
	    {
		try
		{
		    // Only the parent directory has to exist. The file itself is created when the trace
		    // runs.
		    File fullfile = new File( path_name.trim() );
		    File directory = fullfile.getParentFile();
		    boolean ok = directory == null || directory.exists();
		    line1_pathnameText_.setForeground(ok?Color.black:Color.red);
		    runButtonOK = ok;
		}
		catch(Throwable e)
		{
		    line1_pathnameText_.setForeground(Color.red);
		    runButtonOK = false;
		}
	    }
	    
	    
	    // Every check runs even after an earlier one fails, so each field gets its own color.
	    boolean histor_ok = goodWindowValueP( fromLoopText_ , START  );
	    fromLoopText_.setForeground(  histor_ok ?    Color.black  :    Color.red  );
	    runButtonOK = runButtonOK && histor_ok;
	    
	    boolean histt_ok = goodWindowValueP( toLoopText_ , END  );
	    toLoopText_.setForeground(  histt_ok ?    Color.black  :    Color.red  );
	    runButtonOK = runButtonOK && histt_ok;
	    
	    boolean markButtonOK = checkXY_disableMark();
	    runButtonOK = runButtonOK && markButtonOK;
			
	    runButton_.setEnabled( runButtonOK );
	}
	
    class runLNR  implements ActionListener
    {
	public void actionPerformed( ActionEvent ae )
	{
	    // The dialog is hidden before the trace starts.
	    TraceOrbitDialog.this.self_.self_.setVisible(false);
	    final FractalSpec fspec = fTWindow_.getSpec();
	    
	    // Run the looper's orbit trace with a reporter that writes each step to the file.
	    runButton_.setEnabled(false);
	    // The finally block re-enables Run even when the looper or the reporter throws, for
	    // example "User stopped".
	    try
	    {
		// A missing looper and a looper without trace support both produce the same message.
		FTLooper flooper = fTCentral_.findLoopObject(fspec.which);
		boolean ok = flooper != null;
		OrbitReporter orbitReporter = null;
		if (ok)
		{
		    ok = flooper.traceOrbit_p();
		    if (ok)
		    {
			String pathname = line1_pathnameText_.getText();
			int fromIter = getIntValue(fromLoopText_);
			int toIter   = getIntValue(toLoopText_);
			
			int x = getIntValue(pixels_right_);
			int y = getIntValue(pixels_up_);
			
			int depth = fspec.depth;
			
			// Flip y bcos +y is up in the window
			// but the pixels go down the window
			// with +x to the right.
			y = fspec.pix_height - 1 - y;
			// Example: with pix_height 300, an entered y of 10 is pixel row 289.
			BigQuaternion start = new QtoPixelPoint(fspec).getQuaternion(x, y);
			
			BigQuaternion coeff = new BigQuaternion(fspec.coeff);
			BigQuaternion trans = new BigQuaternion(fspec.trans);
			orbitReporter = new WriteOrbitReporter( pathname ,  fromIter ,  toIter , fspec );
			// call the looping function with this Object as a reporter.
			flooper.traceOrbit(start, coeff, trans, depth, orbitReporter);
		    }
		    else
		    {
			FTCentral.message("Looper does not support traceOrbit operation." , true );
		    }
		}
		else
		{
		    FTCentral.message("Looper does not support traceOrbit operation." , true );
		}
	    }
	    finally
	    {
		runButton_.setEnabled(true);
	    }
	}
    }
}

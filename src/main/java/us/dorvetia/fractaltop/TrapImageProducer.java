package us.dorvetia.fractaltop;

import java.awt.Color;
import java.awt.image.BufferedImage;

// Producer of a Color Image
class TrapImageProducer extends Q1ImageProducer
{
    TrapFrame trap_ = null;
	
    // Image variables
    final byte[] pixels_;

    TrapImageProducer(  FractalSpec fractalSpec  ,  FTCanvas fTCanvas  , TrapFrame trap )
    {       
	// NOTE: Java requires that the dimensions of the image match
	// the size of the Canvas if one is to actually see the image.
	super(  fractalSpec  ,  fTCanvas     );
	// One byte per pixel. A 640x480 spec gives 307200 bytes.
	pixels_     = new byte[                 ( fractalSpec.pix_width  * fractalSpec.pix_height ) ];
	trap_ = trap;
    }

    TrapImageProducer(  BufferedImage copyImage  ,  FractalSpec fractalSpec  ,  FTCanvas fTCanvas  , TrapFrame trap )
    {       
	// NOTE: Java requires that the dimensions of the image match
	// the size of the Canvas if one is to actually see the image.
	super( copyImage , fractalSpec  ,  fTCanvas     );
	pixels_     = new byte[                 ( fractalSpec.pix_width  * fractalSpec.pix_height ) ];
	trap_ = trap;
    }

    
    
    
    // Run the loop with the given point substituted for the
    // parameter selected by spec_.rangeOver.
    int fastLoopCall(   FastQuaternion point ,  FastQuaternion start ,  FastQuaternion coeff ,  FastQuaternion trans ,  int stopDepth)
    {
	// rangeOver chooses which loop argument the pixel's point replaces: 0 replaces start, 1
	// replaces coeff and 2 replaces trans.
	switch ( spec_.rangeOver )
	    {
	    case 0:
		return loop_function.loop( point ,  coeff  ,  trans ,  stopDepth );
		
	    case 1:
		return loop_function.loop( start ,  point  ,  trans ,  stopDepth );
		
	    case 2:
		return loop_function.loop( start ,  coeff  ,  point ,  stopDepth );
		
	    default:
		FTCentral.message( "TrapImageProducer.fastLoopCall - ERROR: The TrapImageProducer.spec_.rangeOver value is illegal: "+spec_.rangeOver , true );
		stop_p_=true;
		break;
	    }
	
	// Reached only for an illegal rangeOver after stop_p_ is set, so this 0 is not a real
	// iteration count.
	return 0;
    }
    
    void pixout( int x ,  int y , int value )
    {
	java.awt.Color color_ = null;
	// Values from 0 to depth are iteration counts colored by drawResults_. Any other value is
	// taken as a packed RGB int, for example 0xFF0000 for red.
	if  ( value >= 0  &&  value <= spec_.depth)
	{
	    color_ = drawResults_.setPixel(  x  ,  y  ,  value  );
	}
	else
	{
	    color_ = new Color(value);
	    
	    
	    drawResults_.setPixel(  x  ,  y  ,  value  ,  color_  );
	}
	
	// A false result from the parent asks drawing to stop. stop_p_ is set at most once here.
	if ( ! parent_.keepCurrentDrawLine(  x  ,  x  ,  y , color_  )  &&  ! stop_p_ )
	{
	    stop_p_ = true;
	}
    }
    
    /**
     * Draws row y from column x to column xx with one value.
     */
    void frDrawline(  int y ,  int x , int xx , int value )
    {
	java.awt.Color color = null;
	if  ( value >= 0  &&  value <= spec_.depth)
	{
	    color = drawResults_.setLine(  x  ,  xx  , y  , value );
	}
	else    	{

	    color = new Color(value);
	    drawResults_.setLine(x , xx  , y  ,  value  ,  color  );
	}
	
	if  ( ! parent_.keepCurrentDrawLine( x  ,  xx , y  ,  color  )  )
	{
	    stop_p_ = true;
	}
    }
    
    

	
    
    
    
}

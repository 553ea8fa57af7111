package us.dorvetia.fractaltop;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.ArrayList;
import java.util.Hashtable;

// Class that creates the Image in an FTProp
// that stores a small thumbnail image of the window.
// This is a placeholder.
public class ThumbNailProducer
{
  /**
   * Edge length of the thumbnail in pixels. The buffer holds size*size bytes, one per pixel, so 20
   * gives 400 bytes.
   */
  public final static int size = 20;

  private final ArrayList<ImageConsumer> consumers_ = new  ArrayList<ImageConsumer>();
  
  // Image variables
  private final boolean hasPixels_p_ = false;
  private final boolean ready_p_     = false;
  private final byte[]       pixels_;
  private final ColorModel   colorModel_;
  private final Hashtable    properties_ = new Hashtable();

    public ThumbNailProducer()
    {
	pixels_     = new byte[size*size];
	colorModel_ = null;
    }

   // No image is available yet, so report an error to the consumer.
    protected void produce(ImageConsumer ic)
    {
	System.err.println("ThumbNailProducer.produce but not ready.");
	ic.imageComplete(ImageConsumer.IMAGEERROR);
    }



    // from Producer
    public synchronized void startProduction(ImageConsumer ic)
    {
	// A null consumer is ignored and never registered.
	if ( null != ic )
	{
	    addConsumer(ic);
	    if (  ready_p_)
	    {
		produce(ic);
	    }
	    else // NOT ready
	    {
		System.err.println("ThumbNailProducer.startProduction but not ready.");
	    }
	}
   }
    
    
    // from Producer
    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
    }
    
    
    public synchronized void addConsumer(ImageConsumer ic) 
    {
	// Duplicates are skipped, so a consumer is listed at most once and one removeConsumer call
	// detaches it.
	if (  ! consumers_.contains(ic)  )
	{
	    consumers_.add(ic);
	}
	
    }
    
    
    
    // from Producer
    public synchronized boolean isConsumer(ImageConsumer ic)
    {
	return consumers_.contains(ic);
    }
    
    // from Producer
    public synchronized void removeConsumer(ImageConsumer ic)
    {
	consumers_.remove(ic);
    }
    
    
    
}

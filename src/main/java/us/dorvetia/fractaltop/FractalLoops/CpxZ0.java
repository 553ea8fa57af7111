/*
 * Iterates Z(n+1) = Z(n)^2 + C*Z(0) + T and colors points whose orbit lands on a loaded trap
 * image. prepare must run first. It fetches the shared TrapFrame, centers it at (C.j, C.k),
 * rotates it by T.j, sets its range to T.k (1.0 when zero), and sizes a square prefilter around
 * the centre. loop calls hitP only inside that square and returns the image's index on a hit. On
 * escape or at full depth it returns Z(0).k.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.FractalSpec;
import us.dorvetia.fractaltop.TrapFrame;

public 
class CpxZ0
  extends FTLooper
{
  TrapFrame trap_          = null;
  double    realHalfRange_ = 0.0;
  double    imagHalfRange_ = 0.0;

  public boolean acceptsTrapGif()
  {return true;}

  public String jString()
  {return "-/rmid/cclk";}

  public String kString()
  {return "bg/imid/size";}

  public String q1String()
  {return "Z(0): (r, i, -, ret)";}

  public String q2String()
  {return "   C: (r, i, Rmid, Imid)";}
  
  public String q3String()
  {return "   T: (r, i, cclk, size)";}
  
  
  public void prepare(FractalSpec spec)
  {
    //
    //  Get a local reference to the TrapFrame
    //
    trap_ = FTCentral.getTrapFrame_static();
    
    FastQuaternion c = new FastQuaternion(spec.coeff);
    FastQuaternion t = new FastQuaternion(spec.trans);

    //
    // This loop centers the trapPicture at the "R"/"Imid" settings.
    //
    trap_.setCenter(c.j, c.k);
    
    trap_.setRotation(t.j);
    
    if(! trap_.setRange((t.k == 0.0 ? 1.0 : t.k)))
      {FTCentral.message("CpxZ0.prepare: call to TrapFrame.setRange returned FALSE!  Trap is not set up right.", true);}

    // The half-width is 1.1 * size * radius/width, a 10% margin around the trap. For example, size
    // 0.5 with radius/width = 1 gives 0.55.
    realHalfRange_ = 1.1*(t.k == 0.0 ? 1.0 : t.k) * (trap_.radius()/trap_.width());
    imagHalfRange_ = realHalfRange_;
  }


  public int loop(FastQuaternion z0,
		  FastQuaternion c,
		  FastQuaternion t,
		  int maxIterations)
    
{
  // The copy drops j and k, so C*Z(0) multiplies only the complex part. The j and k fields carry
  // trap settings rather than coordinates.
  FastQuaternion z = new FastQuaternion(z0);
  z.j = 0.0;
  z.k = 0.0;
  FastQuaternion  nz  = (c.times(z)).plus(t);
  
  double  nr  = z0.r;
  double  ni  = z0.i;

  double  nzr = nz.r;
  double  nzi = nz.i;
  
  double  r2  = nr*nr;
  double  i2  = ni*ni;

  double  n;
  
  for(int sequence=1; sequence<maxIterations; sequence++)
    { 
      
      n   = r2-i2+nzr;
      ni  = 2.0*nr*ni+nzi;
      
      nr  = n;
      
      r2  = nr*nr;
      i2  = ni*ni;  
      
      //
      //  See if we are inside the trap region
      //

      if((Math.abs(nr-c.j) <= realHalfRange_) &&
	 (Math.abs(ni-c.k) <= imagHalfRange_))
	{
	  Integer  trapHit  = trap_.hitP(nr, ni);
	  
	  if(trapHit != null)
	    {
	      return trapHit.intValue(); 
	    }
	}

      // The trap test comes before this escape test. A point that lands on the image on the step
      // where it escapes still takes the image's color, and escape here includes |Z| exactly 2.
      if((r2 + i2) >= 4.0)
	{return (int) z0.k;}
    }
  
  return (int) z0.k;
}

}

/*
 * Iterates Z(n+1) = Z(n)^2 + C*Z(0) + T and colors points from a loaded trap image once their
 * orbit leaves radius 2. prepare must run before loop. It fetches the shared TrapFrame, centers it
 * at the origin, rotates it by T.j, sets its range to 1.0 and derives bound_ and donut_ from C.k.
 * loop maps each outside point through (bound_ - x)/donut_ into trap coordinates. It returns the
 * image's index on a hit, or Z(0).k as the fallback.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.FractalSpec;
import us.dorvetia.fractaltop.TrapFrame;

public 
class Cpx2InvTrapGIF
  extends FTLooper
{
  double  bound_  = 0.0;
  double  donut_  = 0.0;

  TrapFrame  trap_  = null;

  public boolean acceptsTrapGif()
  {return true;}

  public String formulaString()
  {
    return "Z(n+1) = Z(n)^2 + C*Z(0) + T";
  }

  public FastQuaternion q1Init()
  {return new FastQuaternion(-0.75, 0.0, 0.0, 0.0);}

  public FastQuaternion q2Init()
  {return new FastQuaternion(1.0, 0.0, 0.0, 6.0);}

  public String docString()
  {return "This is my original Image Trap loop.\nLoad a GIF file for the trap.\nRet is the color map index returned if the depth is reached.Bnd:Image is reflected around circle of radius 2 out to Bnd.Cclk is a degrees rotation of the image.\n";}

  public String q1String()
  {
    return "Z(0): (r, i, -, ret)";
  }

  public String q2String()
  {
    return
      "   C: (r, i, -, Bnd)";
  }

  public String q3String()
  {
    return
      "   T: (r, i, cclk, -)";
  }


public void prepare(FractalSpec spec)
{
  FastQuaternion c = new FastQuaternion(spec.coeff);
  FastQuaternion t = new FastQuaternion(spec.trans);

  trap_ = FTCentral.getTrapFrame_static();

  //
  //   This loop centers the trapPicture at (0,0)
  //
  trap_.setCenter(0.0, 0.0);


  trap_.setRotation(t.j);
  


  if(! trap_.setRange(1.0) )
    {FTCentral.message("Cpx2InvTrapGIF.prepare: call to TrapFrame.setRange returned FALSE!  Trap is not set up right.", true);} 
 
      bound_ = c.k;
      // donut_ is the width of the band between radius 2 and Bnd. For example, Bnd = 6 gives
      // donut_ = 4, so in loop nr = 6 maps to 0 and nr = 2 maps to 1.
      donut_ = bound_ - 2.0;
}


public int loop(FastQuaternion z0,
                FastQuaternion c,
                FastQuaternion t,
                int maxIterations)

{
  FastQuaternion z   = new FastQuaternion(z0);
  z.j = 0.0;
  z.k = 0.0;
  FastQuaternion  nz  = (c.times(z)).plus(t);

  double  nr  = z0.r;
  double  ni  = z0.i; 
  double  nzr = nz.r;
  double  nzi = nz.i;
  double  r2  = nr*nr;
  double  i2  = ni*ni;

  for(int _n=1; _n<maxIterations; _n++)
  { 
    double  n;
      
    n   = r2-i2+nzr;
    ni  = 2.0*nr*ni+nzi;
    nr  = n;
    r2  = nr*nr; i2  = ni*ni;  

    //
    //  Outside radius 2 the point is reflected back into the trap image
    //
    if((r2 + i2) > 4.0)
      {
        Integer  trapHit  = trap_.hitP((bound_ - nr)/donut_,
                                       (bound_ - ni)/donut_);

        if(trapHit != null)
          {return trapHit.intValue();}
      }
  }
  // Depth reached without a hit: the ret field of Z(0) is truncated to an int color index.
  return (int)z0.k;
}


}

package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.FractalSpec;
import us.dorvetia.fractaltop.TrapFrame;

public 
class Cpx3TrapGIF
  extends FTLooper
{
  TrapFrame  trap_          = null;

  double     realHalfRange_ = 0.0;
  double     imagHalfRange_ = 0.0;

  public boolean acceptsTrapGif()
  {return true;}

  public String formulaString()
  {
    return "Z(n+1) = Z(n)^3 + C*Z(0) + T";
  }

  public FastQuaternion q2Init()
  {return new FastQuaternion(1.0, 0.0, 0.0, 0.0);}


  public FastQuaternion q3Init()
  {return new FastQuaternion(0.0, 0.0, 0.0, 0.18);}

  public String docString()
  {return "This is my second Image Trap loop.\nLoad a GIF file for the trap.\nRet is the color map index returned if the depth is reached.R and Imid set the position of the image.\nCclk is a degrees rotation of the image.\nSize is the size of the embedded image.";}

  
  public String q1String()
  {
    return "Z(0): (r, i, -, ret)";
  }
  


  public String q2String()
  {
    return "   C: (r, i, Rmid, Imid)";
  }
  
  public String q3String()
  {
    return "   T: (r, i, cclk, size)";
  }
  
  
  public void prepare(FractalSpec spec)
  {
    
    //
    //  Get a local reference to the TrapFrame
    //
    trap_ = FTCentral.getTrapFrame_static();
    
    FastQuaternion c = new FastQuaternion(spec.coeff);
    FastQuaternion t = new FastQuaternion(spec.trans);

    trap_.setCenter(c.j, c.k);
    
    trap_.setRotation(t.j);
    
    // A size of zero would give an empty trap range, so 1.0 is used instead.
    if(! trap_.setRange((t.k == 0.0 ? 1.0 : t.k)) )
      {FTCentral.message("Cpx3TrapGIF.prepare: call to TrapFrame.setRange returned FALSE!  Trap is not set up right.", true);}
    
    // The prefilter box is 10% larger than the scaled trap radius so hitP is only called near the
    // image; a size of zero is replaced by 1.0 here too.
    realHalfRange_ = 1.1*(t.k == 0.0 ? 1.0 : t.k) * (trap_.radius()/trap_.width());
    imagHalfRange_ = realHalfRange_;
  }
  
  public int loop(FastQuaternion z0,
                  FastQuaternion c,
                  FastQuaternion t,
                  int           maxIterations)
    
  {

    //
    //  Use a copy of Z(0) with the j and k values zeroed, so that
    //  the loop formula behaves properly.
    //
    FastQuaternion zz   = new FastQuaternion(z0);
    zz.j = 0.0;
    zz.k = 0.0;
    // Copying Z(0) with j and k set to zero keeps the quaternion product in the complex plane.
    FastQuaternion  nz  = (c.times(zz)).plus(t);

    double  nr  = z0.r;
    double  ni  = z0.i;
    double  nzr = nz.r;
    double  nzi = nz.i;
    double  r2  = nr*nr;
    double  i2  = ni*ni;
    double  n;

    for(int sequence=1; sequence<maxIterations; sequence++)
      {

        //
        //  For this fractal we hand roll the cubic method
        //
        n   = r2*nr - 3.0*nr*i2 + nzr;
        // Real and imaginary parts of Z^3: r^3 - 3r*i^2 and 3r^2*i - i^3.
        ni  = 3.0*r2*ni - ni*i2 + nzi;
        nr  = n;
        r2  = nr*nr;
        i2  = ni*ni;  

        //
        //  See if we are inside the trap region
        //
        if((Math.abs(nr-c.j) <= realHalfRange_) &&
           (Math.abs(ni-c.k) <= imagHalfRange_))
          {
            // The box test only narrows the search; hitP gives null where the image has no trap
            // pixel, and iteration then goes on.
            Integer  trapHit  = trap_.hitP(nr, ni);
                    
            if(trapHit != null)
              {
                return trapHit.intValue(); 
              }
          }

        // The trap is checked before the escape test, so a point that lands in the trap on its
        // escaping step is still counted as a hit.
        if((r2 + i2) > 4.0)
          {
            return (int) z0.k;
          }
      }

    return (int) z0.k;
    
  }


}

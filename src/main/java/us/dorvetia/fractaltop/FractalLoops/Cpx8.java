/*
 * Escape-time loop for Z(n+1) = Z(n)^8 + C*Z(0) + T on the real and imaginary parts. It returns
 * the iteration at which |Z|^2 first exceeds 4, or maxIter if that never happens, and
 * outputsColorIndexP reports false.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public 
class Cpx8
  extends FTLooper
{
  public boolean outputsColorIndexP()
  {return false;}

  public FastQuaternion q2Init()
  {return new FastQuaternion(1.0, 0.0, 0.0, 0.0);}

  public String docString()
  {return " Mandelbrot-like fractal using 8th power in the complex plane";}


  public String formulaString()
  {return "Z(n+1) = Z(n)^8 + C*Z(0) + T";}

  public String q1String()
  {
    return "Z(0)//-/-";
  }

  public String q2String()
  {return "C//-/-";}

  public String q3String()
  {return "T//-/-";}


  public int loop(FastQuaternion  z,
                  FastQuaternion  c,
                  FastQuaternion  t,
                  int  maxIter)
  { 
    int       sequence=1;

    FastQuaternion    nz  = (c.times(z)).plus(t);
    
    double    nr  = z.r;
    double    ni  = z.i;
    
    double    nzr = nz.r;
    double    nzi = nz.i;
    
    double    r2  = nr*nr;
    double    i2  = ni*ni;
    
    while(sequence < maxIter)
      { 
        //
        // r2 is Real squared
        // i2 is Imag squared
        // nr is Real part of Z
        // ni is Imag part of Z
        //
        // Z^8 is computed as (Z^4)^2, with rSec/iSec holding Z^4.
        //
        double    rSec;
        double    iSec;
	  
        // Real part of Z^4, r^4 - 6r^2i^2 + i^4; the next line gives the imaginary part, 4r^3i -
        // 4ri^3. Check with Z = 1+i: r2 = i2 = 1, so rSec = 1 - 6 + 1 = -4 and iSec = 0, matching
        // (1+i)^4 = -4.
        rSec  = r2*r2 - 6.0*r2*i2 + i2*i2;
        iSec  = 4.0*r2*nr*ni - 4.0*i2*nr*ni;
  
        nr    =  rSec*rSec - iSec*iSec  + nzr;
        ni    =  2.0*rSec*iSec + nzi;
 
        r2  = nr*nr;
        i2  = ni*ni;

        // Comparing the squared magnitude against 4 tests |Z| > 2 without a square root.
        if((r2 + i2) > (4.0))
          {return sequence;}
        
        sequence++;
      }
    
    return maxIter;
  }
}

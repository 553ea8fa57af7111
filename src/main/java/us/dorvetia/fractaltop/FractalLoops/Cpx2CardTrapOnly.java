/*
 * Iterates Z(n+1) = Z(n)^2 + C*Z(0) + T in the complex plane. A point is colored by how deeply its
 * orbit falls into a cardioid-shaped trap, and loop is the only method that computes anything.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public 
class Cpx2CardTrapOnly
  extends FTLooper
{
  public String jString()
  {return "-/rmid/imid";}

  public String kString()
  {return "-/hits/size";}

  //
  //  Cardioid trap centered at (c.j, c.k) with size t.k; the trap is
  //  only tested once more than t.j iterations have been done.
  //
  public int loop(FastQuaternion  z0,
                  FastQuaternion  c,
                  FastQuaternion  t,
                  int           l)
  {
    double  dist;
    double  x;
    double  y;
    double  angle;
    double  cl;
    double  pi2 = Math.PI/2.0;

    FastQuaternion  nz = (c.times(z0)).plus(t);

    double  nr  = z0.r;
    double  ni  = z0.i;

    double  nzr = nz.r;
    double  nzi = nz.i;

    double  r2  = nr*nr;
    double  i2  = ni*ni;

    for(int counter=1; counter<l; counter++)
      { 
        double  n;
      
        n   = r2-i2+nzr;
        ni  = 2.0*nr*ni+nzi;
        nr  = n;  
        r2  = nr*nr;
        i2  = ni*ni;  

        if(counter > t.j)
          {
            x = nr-c.j;
            y = ni-c.k;

            if(x == 0.0)
              {
                angle = pi2;
              }
            else if(x > 0)
              {
                angle = Math.atan(y/x);
              }
            else
              {
                // For x < 0 the angle is PI - atan(y/x), so a point straight left of the centre (y
                // = 0) gets angle PI. There cos gives -1 and cl becomes 0, so that side is the
                // cardioid's cusp.
                angle = Math.PI - Math.atan(y/x);
              }

            cl = t.k*(1.0 + Math.cos(angle));

            dist = Math.sqrt(x*x + y*y);

            // Scales depth into 0..l: with l = 100, a point at half the limit radius (dist = cl/2)
            // returns 50, and a point at the centre returns 0.
            if(dist < cl)
              {return (int)(dist*l/cl);}
          }
      }

    return l;
  }

}

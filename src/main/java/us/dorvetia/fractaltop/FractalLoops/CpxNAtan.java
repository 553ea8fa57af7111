/*
 * Runs the same power iteration as CpxN, but an escaping point is colored by the direction of its
 * last step rather than by its iteration count. loop keeps the previous Z in prev. On escape it
 * passes the step from prev to Z, and whether the iteration count is even, to atanIndex. atanIndex
 * maps the step's angle to a palette fraction, which loop scales by 256. main prints atanIndex for
 * sample steps with both parities.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.Complex;
import us.dorvetia.fractaltop.FastQuaternion;

public 
class CpxNAtan
  extends FTLooper
{
  public boolean outputsColorIndexP()
  {return true;}

  public String formulaString()
  {return "Z(n+1) = Z(n)^A + C*Z(0) + T";}

  public FastQuaternion q3Init()
  {return new FastQuaternion(0.0, 0.0, 2.0, 0.0);}

  public String docString()
  {return "This is like CpxN but with an Atan coloring.";}

  public String q1String()
  {
    return "Z(0)//-/-";
  }

  public String q2String()
  {
    return "C//-/-";
  }

  public String q3String()
  {return "T//A/-";}

  public int loop(FastQuaternion  z_Divorced,
                  FastQuaternion  c_Divorced,
                  FastQuaternion  t_Divorced,
                  int  maxIter)
  { 
    //
    //  Convert the args back to "Complex" form
    //
    Complex    z = new Complex(z_Divorced.r, z_Divorced.i);
    Complex    c = new Complex(c_Divorced.r, c_Divorced.i);

    //
    //   seed = T + C*Z(0)
    //
    Complex    seed = new Complex(t_Divorced.r, t_Divorced.i).plus_equal(c.times_equal(z));

    //
    //  Previous value of Z, used for the Atan coloring
    //
    Complex    prev = new Complex(0.0,0.0);

    int       sequence=1;

    //
    //   The exponent is taken from the j field of the
    //   "TRANS" input.
    //
    int    power = (int) t_Divorced.j;

    while(sequence < maxIter)
      { 
        // prev must be saved before z is overwritten, because on escape the step from prev to z
        // gives the color.
        prev.assign_from(z);
        
        z.assign_from(z.toPower(power).plus_equal(seed));

        if(z.magnitude() > 2.0)
          {
            // The fraction from atanIndex is multiplied by 256 and truncated. An even count lands
            // in 0..126 and an odd count in 128..254.
            return (int)( 256*atanIndex(prev.r, prev.i, z.r, z.i, (sequence%2 == 0)));
          }
        sequence++;
      }

    // Depth reached: 255 lies above both ranges that escaping points can produce.
    return 255;
  }

  /**
   * Both differences are taken as absolute values, so the angle is within 0..PI/2 and mirrored
   * steps share a color. The angle is scaled by 0.984375/PI: a 45-degree step gives 0.24609375
   * (index 63), and a vertical step gives 0.4921875 (index 126). An odd iteration adds 0.5, so a
   * vertical step gives index 254.
   */
  static
  double  atanIndex(double  x1, double y1, double x2, double y2, boolean  evenIteration)
  {
    double  angle;
    double   dx = Math.abs(x2 - x1);

    // A purely vertical step has dx = 0, so it is given PI/2 directly instead of dividing by zero.
    if(dx == 0.0)
      {angle = Math.PI/2.0;}
    else
      {angle = Math.atan( Math.abs(y2 - y1)/dx );}

    if(angle < 0.0)
      {angle = Math.PI + angle;}
    
    //
    //   Odd iterations are shifted into the upper half of the palette
    //
    if(evenIteration)
      {return ( (0.75+0.25*0.9375)*(angle/Math.PI) );}
    else
      {return ( (0.75+0.25*0.9375)*(angle/Math.PI) + 0.5 );}
  }


  public static void main(String[] args)
  {
    System.out.println("for (0, 0) - (0, 10) atanIndex = "+atanIndex(0.0,0.0,0.0,10.0, true)+"index = "+ 256.0*atanIndex(0.0,0.0,0.0,10.0, true));
    System.out.println("for (0, 0) - (8.6, 5) atanIndex = "+atanIndex(0.0,0.0,8.6,5.0, true));
    System.out.println("for (0, 0) - (5, 5) atanIndex = "+atanIndex(0.0,0.0,5.0,5.0, true));
    System.out.println("for (0, 0) - (5, 8.6) atanIndex = "+atanIndex(0.0,0.0,5.0,8.6, true));
    System.out.println("for (0, 0) - (10, 0) atanIndex = "+atanIndex(0.0,0.0,10.0,0.0, true)+"index = "+ 256.0*atanIndex(0.0,0.0,10.0,0.0, true));
    System.out.println("for (0, 0) - (-10, 0) atanIndex = "+atanIndex(0.0,0.0,-10.0,0.0, true));
    System.out.println("for (0, 0) - (5, -8.6) atanIndex = "+atanIndex(0.0,0.0, 5.0,-8.6, true));
    System.out.println("for (0, 0) - (-5, 5) atanIndex = "+atanIndex(0.0,0.0, -5.0, 5.0, true));
    System.out.println("for (0, 0) - (8.6, -5) atanIndex = "+atanIndex(0.0,0.0, 8.6, -5.0, true));
    System.out.println("for (0, 0) - (0, -10) atanIndex = "+atanIndex(0.0,0.0, 0.0, -10.0, true));    
    
    System.out.println("break");

    System.out.println("for (0, 0) - (0, 10) atanIndex = "+atanIndex(0.0,0.0,0.0,10.0, false)+"index = "+ 256.0*atanIndex(0.0,0.0,0.0,10.0, false));
    System.out.println("for (0, 0) - (8.6, 5) atanIndex = "+atanIndex(0.0,0.0,8.6,5.0, false));
    System.out.println("for (0, 0) - (5, 5) atanIndex = "+atanIndex(0.0,0.0,5.0,5.0, false));
    System.out.println("for (0, 0) - (5, 8.6) atanIndex = "+atanIndex(0.0,0.0,5.0,8.6, false));
    System.out.println("for (0, 0) - (10, 0) atanIndex = "+atanIndex(0.0,0.0,10.0,0.0, false)+"index = "+ 256.0*atanIndex(0.0,0.0,10.0,0.0, false));
    System.out.println("for (0, 0) - (-10, 0) atanIndex = "+atanIndex(0.0,0.0,-10.0,0.0, false));
    System.out.println("for (0, 0) - (5, -8.6) atanIndex = "+atanIndex(0.0,0.0, 5.0,-8.6, false));
    System.out.println("for (0, 0) - (-5, 5) atanIndex = "+atanIndex(0.0,0.0, -5.0, 5.0, false));
    System.out.println("for (0, 0) - (8.6, -5) atanIndex = "+atanIndex(0.0,0.0, 8.6, -5.0, false));
    System.out.println("for (0, 0) - (0, -10) atanIndex = "+atanIndex(0.0,0.0, 0.0, -10.0, false));    
  }

}

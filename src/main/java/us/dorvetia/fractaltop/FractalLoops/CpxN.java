/*
 * Escape-time loop for Z(n+1) = Z(n)^A + C*Z(0) + T built on the Complex helper. The integer
 * exponent A is read from T.j, which q3Init sets to 2. Only the r and i parts of Z(0), C and T
 * enter the arithmetic. It returns the iteration at which |Z| first exceeds 2, or maxIter.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.Complex;
import us.dorvetia.fractaltop.FastQuaternion;

public 
class CpxN
  extends FTLooper
{
  public boolean outputsColorIndexP()
  {return false;}

  public FastQuaternion q2Init()
  {return new FastQuaternion(1.0, 0.0, 0.0, 0.0);}

  public FastQuaternion q3Init()
  {return new FastQuaternion(0.0, 0.0, 2.0, 0.0);}

  public String docString()
  {return "Center power A=2 at (-0.75,0), higher powers at (0,0).";}

  public String formulaString()
  {return "Z(n+1) = Z(n)^A + C*Z(0) + T";}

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
                  int             maxIter)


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
    //   The exponent is taken from the j field of the
    //   "TRANS" input.
    //
    int    power = (int) t_Divorced.j;
	
    int       sequence=1;

    // The (int) cast truncates A toward zero, so a setting of 2.9 iterates with the square.
    while(sequence < maxIter)
      { 
        z.assign_from(z.toPower(power).plus_equal(seed));

        if(z.magnitude() > 2.0)
          {return sequence;}
        sequence++;
      }
    
    return maxIter;
  }


  /**
   * Prints a single line and does not run loop.
   */
  public static void main(String[] args)
  {
    System.out.println("break");
  }


}

/*
 * Program entry point: passes the command-line arguments to FTCentral's constructor.
 */
package us.dorvetia.fractaltop;

public class FractalTop
{
    public static void main ( String args[] )
    {
        new FTCentral ( args );
    }
    
}

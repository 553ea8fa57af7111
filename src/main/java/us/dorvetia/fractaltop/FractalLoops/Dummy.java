package us.dorvetia.fractaltop.FractalLoops;

/**
 * Holds a native loop declaration only; it is never called from Java.
 */
public class Dummy 
{
	/**
	 * Declared only so the native symbol has a Java home; the signature must match the library.
	 */
	private native int	compiledMandelbrot(String q1Big_r, String q1Big_i, 
					String q2Big_r,	String q2Big_i, int maxloops, int lcm);
}

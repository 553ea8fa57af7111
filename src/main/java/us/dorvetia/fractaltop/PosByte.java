/*
 * Maps signed bytes to unsigned ints and back.
 */
package us.dorvetia.fractaltop;

class PosByte
{
  public static int asInt(byte inByte)
  {
    int a;
    // For example, -1 becomes 255.
    if (inByte < 0) a = inByte + 256;
    else a = inByte;
    return a;
  }

  public static byte asSignedByte(int positiveInt)
  {
    return (byte)positiveInt;
  }
}

package us.dorvetia.fractaltop.GIFDecoderPkg;

/**
 * A GIF colour table: red, green and blue bytes for each entry in turn.
 */
public class RGBxSizeSequence {

	/**
	 * Holds the array it was given, three bytes per entry.
	 */
	public byte[] byteTable;

	public RGBxSizeSequence(byte[] table) {
		byteTable = table;
	}
}

package us.dorvetia.fractaltop;

/**
 * Receives cursor positions in pixel coordinates.
 */
public interface OrbitXYListener
{

	/**
	 * Called when the cursor is at a new location.
	 * 
	 * @param x
	 *            The x coordinate
	 * @param y
	 *            The y coordinate
	 */
	void setXY(int x, int y);
}

/*
 * Receives an orbit computation's alerts, metadata, per-iteration points, and its finish or stop.
 */
package us.dorvetia.fractaltop;

public interface OrbitReporter {
	public void alert(String alertMsg) ;
	public void metaData(String key, String data) ;
	public void data(int iter, BigQuaternion q) ;
	public void finish(int iter) ;
	public void stop() ;
}

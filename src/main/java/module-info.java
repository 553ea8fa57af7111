/**
 * Open module exporting the application and both GIF packages; needs AWT desktop and preferences
 * support.
 */
open module us.dorvetia.fractaltop {
	requires java.desktop;
	requires java.prefs;
	exports us.dorvetia.fractaltop;
	exports us.dorvetia.fractaltop.GIFDecoderPkg;
	exports us.dorvetia.fractaltop.GIFEncoderPkg;
}

package us.dorvetia.fractaltop.GIFDecoderPkg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * Reads a GIF's metadata through the JDK's GIF reader: the application extensions, in which a
 * FrctlTop image carries its spec, and the global colour table.
 */
public class GIFDecoder {

	/**
	 * One native metadata tree per frame read, in file order; findApplication searches them in
	 * that order, so the first frame holding a matching extension wins.
	 */
	private final List<IIOMetadataNode> frames_ = new ArrayList<IIOMetadataNode>();
	private RGBxSizeSequence globalTable_;

	/**
	 * Reads the metadata of the first frame, or of every frame when allFrames is true.
	 */
	public GIFDecoder(InputStream in, boolean allFrames) throws IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(in);
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try {
			reader.setInput(iis);
			// getNumImages(true) reads through the whole stream to count frames; with allFrames
			// false only frame 0 is read and the count is skipped.
			int frames = allFrames ? reader.getNumImages(true) : 1;
			for (int i = 0; i < frames; ++i) {
				IIOMetadata meta = reader.getImageMetadata(i);
				frames_.add((IIOMetadataNode) meta.getAsTree(meta.getNativeMetadataFormatName()));
			}
			// globalTable_ stays null when the stream has no GlobalColorTable node; globalRGBTable
			// then falls back to the first frame.
			IIOMetadata stream = reader.getStreamMetadata();
			IIOMetadataNode global = (IIOMetadataNode) stream.getAsTree(stream.getNativeMetadataFormatName());
			globalTable_ = colorTable(global, "GlobalColorTable");
		} finally {
			// The reader is released and the stream closed even when a read throws.
			reader.dispose();
			iis.close();
		}
	}

	/**
	 * Returns the version in the authentication code of the extension named appName, -2 when
	 * there is no such extension, or -1 when its code is not a number.
	 */
	public int getVersionAuthCode(String appName) {
		IIOMetadataNode app = findApplication(appName);
		if (app == null) {
			return -2;
		}
		try {
			// The encoder writes round(version*10) as three digits, so "051" for version 5.1
			// parses back to 51.
			return Integer.parseInt(app.getAttribute("authenticationCode").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Returns the data of the extension named appName, or null when there is none.
	 */
	public String getApplicationData(String appName) {
		IIOMetadataNode app = findApplication(appName);
		// The user object holds the extension's data bytes, which the encoder wrote as UTF-8 text.
		return app == null ? null : new String((byte[]) app.getUserObject(), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the global colour table, or the first frame's local one when there is none.
	 */
	public RGBxSizeSequence globalRGBTable() {
		// Returns null when there is neither a global table nor a local one on frame 0; the
		// fallback is looked up again on each call.
		return globalTable_ != null || frames_.isEmpty() ? globalTable_
				: colorTable(frames_.get(0), "LocalColorTable");
	}

	/**
	 * Returns the first extension whose applicationID equals appName exactly, or null.
	 */
	private IIOMetadataNode findApplication(String appName) {
		for (IIOMetadataNode frame : frames_) {
			for (Node n = frame.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!n.getNodeName().equals("ApplicationExtensions")) {
					continue;
				}
				for (Node app = n.getFirstChild(); app != null; app = app.getNextSibling()) {
					if (appName.equals(((IIOMetadataNode) app).getAttribute("applicationID"))) {
						return (IIOMetadataNode) app;
					}
				}
			}
		}
		return null;
	}

	private static RGBxSizeSequence colorTable(IIOMetadataNode root, String tableName) {
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals(tableName)) {
				// Three bytes per entry, one entry per child node: a 256-entry table gives 768
				// bytes.
				byte[] table = new byte[3 * n.getChildNodes().getLength()];
				int i = 0;
				for (Node e = n.getFirstChild(); e != null; e = e.getNextSibling()) {
					IIOMetadataNode entry = (IIOMetadataNode) e;
					// The attributes hold 0 to 255 in decimal; the cast keeps the low eight bits,
					// so 200 is stored as -56.
					table[i++] = (byte) Integer.parseInt(entry.getAttribute("red"));
					table[i++] = (byte) Integer.parseInt(entry.getAttribute("green"));
					table[i++] = (byte) Integer.parseInt(entry.getAttribute("blue"));
				}
				return new RGBxSizeSequence(table);
			}
		}
		// null when the tree has no node of that name.
		return null;
	}
}

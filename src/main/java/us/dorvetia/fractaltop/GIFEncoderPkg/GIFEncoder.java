package us.dorvetia.fractaltop.GIFEncoderPkg;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes one indexed image as a GIF89a through the JDK's GIF writer, with an optional comment and
 * an application extension that carries the fractal spec text and the format version.
 */
public class GIFEncoder {

	/** The JDK's native GIF image metadata format. */
	private static final String METADATA_FORMAT = "javax_imageio_gif_image_1.0";

	private final BufferedImage image_;
	private String comment_;

	/**
	 * The indices hold one byte per pixel, row by row, into cm's palette.
	 */
	public GIFEncoder(int width, int height, byte[] indices, IndexColorModel cm) {
		image_ = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
		// indices must hold at least width*height bytes, one palette index per pixel.
		image_.getRaster().setDataElements(0, 0, width, height, indices);
	}

	public void setComment(String comment) {
		comment_ = comment;
	}

	/**
	 * Writes the whole GIF to out, which is left open. The application extension is named
	 * "FrctlTop"; its authentication code is round(version*10) as three digits. globalP is not
	 * used: the writer puts the palette where it chooses.
	 */
	public void JavaQuatWrite(OutputStream out, String specText, boolean globalP, double version)
			throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		// The image's own type keeps cm's palette in the metadata.
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image_), null);
		// Merged into the default metadata, so only the comment and application nodes are added
		// and everything else keeps the writer's defaults.
		IIOMetadataNode root = new IIOMetadataNode(METADATA_FORMAT);
		// No comment extension is written when setComment was never called or was given null.
		if (comment_ != null) {
			IIOMetadataNode comments = new IIOMetadataNode("CommentExtensions");
			IIOMetadataNode comment = new IIOMetadataNode("CommentExtension");
			comment.setAttribute("value", comment_);
			comments.appendChild(comment);
			root.appendChild(comments);
		}
		IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
		IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
		app.setAttribute("applicationID", "FrctlTop");
		// Version 5.1 gives round(51.0) = 51, written "051"; the decoder's getVersionAuthCode
		// reads it back as 51.
		app.setAttribute("authenticationCode", String.format("%03d", Math.round(version * 10)));
		app.setUserObject(specText.getBytes(StandardCharsets.UTF_8));
		apps.appendChild(app);
		root.appendChild(apps);
		// The merge must come before write, which takes the metadata as it stands.
		metadata.mergeTree(METADATA_FORMAT, root);

		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(new IIOImage(image_, null, metadata));
		} finally {
			// Closing ios flushes the buffered GIF bytes to out.
			ios.close();
			writer.dispose();
		}
	}
}

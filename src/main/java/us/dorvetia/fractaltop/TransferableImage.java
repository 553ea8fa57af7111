/*
 * Wraps one image for a data transfer. The flavor list and the support check both name only
 * imageFlavor, and getTransferData hands back the held image for that flavor and throws
 * UnsupportedFlavorException for any other.
 */
package us.dorvetia.fractaltop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Hands a BufferedImage to the clipboard, offered as DataFlavor.imageFlavor only.
 */
public class TransferableImage implements Transferable {

  /**
   * Held as given, with no copy here, so a paste sees the image as it stands at that time.
   */
  private final BufferedImage image_;

  public TransferableImage(BufferedImage image) {
    image_ = image;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    // A new array on each call, so a caller that changes it cannot alter what later calls return.
    return new DataFlavor[] { DataFlavor.imageFlavor };
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return DataFlavor.imageFlavor.equals(flavor);
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (!isDataFlavorSupported(flavor)) {
      throw new UnsupportedFlavorException(flavor);
    }
    return image_;
  }
}

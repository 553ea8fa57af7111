package us.dorvetia.fractaltop;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class with various static utility methods.
 */
class FTIO {
    public static final String commentKey_= "Comment";
	public static final String paramsKey_= "Parameters";
	public static final String colorGuideKey_= "ColorGuide";
    final Frame frame_;

    public FTIO(Frame frame) {
    	frame_= frame;
    }
    
    /**
     * Backs up any existing file before writing. A write error is reported in Messages, and a
     * failed backup does not stop the write.
     */
    public static void writeImageToFile(BufferedImage bufferedImage, String filePath, String format) {
        try {
            // Back up any existing file
            backupExistingFile(filePath);

            // Create a file
            File file = new File(filePath);

            // Write the image to the file
            ImageIO.write(bufferedImage, format, file);

            System.out.println("Image saved successfully.");
        } catch (IOException e) {
            FTCentral.message("FTIO.writeImageToFile ERROR: " + FTCentral.getExceptionSynopsis(e), true);
        }
    }

    /**
     * Returns null when the resource is missing or cannot be decoded. ImageIO.read itself returns
     * null for a stream it has no reader for.
     */
    public static BufferedImage  loadImageFromResource(String resourcePath) {
        try {
            // Use the classloader to get the resource as a stream
            InputStream inputStream = FTIO.class.getResourceAsStream(resourcePath);
            BufferedImage splashImage = null;

            // Check if the stream was found
            if (inputStream != null) {
                    splashImage = ImageIO.read(inputStream);
                    inputStream.close();
                    return splashImage;
            } else {
                FTCentral.message("FTIO.loadImageFromResource - Resource not found: " + resourcePath,false);
            }
        } catch (IOException e) {
        	FTCentral.message("FTIO.loadImageFromResource ERROR: "+FTCentral.getExceptionSynopsis(e),false);
        }
        return null;
    }


    /**
     * Get filename from user via a dialog;
     * @return -- the filename or NULL on failure
     * @param clientOut -- TRUE if the file will be for output to this client; FALSE for
     *      input.
     */
    public String pathFromDialog(boolean clientOut) {
    	FileDialog dialog = null;
		if (clientOut)
			dialog = new FileDialog( frame_, null, FileDialog.LOAD);
		else 
			dialog = new FileDialog( frame_, null, FileDialog.SAVE);
		// get the filename
		try {
			dialog.setVisible(true);
		}
		catch (Throwable t) { 
			return null;
		}
		String dirString = dialog.getDirectory();
		if (dirString==null)
			return null;
		// Adds a separator only when the directory does not already end in one. If the directory
		// is set but the file is null, the result ends in "null".
		String name = dirString + 
				((dirString.charAt(dirString.length()-1) == File.separator.charAt(0)) ?  "" : File.separator) +
				dialog.getFile();
		return name;
    }
    
    /**
     * Get URL from user via a dialog box with no initial content.
     * @return -- the URL string or NULL on failure.
     */
    public String urlStringFromDialog() {
    	final UrlDialog dialog = new UrlDialog ("Enter URL", frame_);
    	try {
			dialog.setVisible(true);
		}
		catch (Throwable t) {
			return null;
		}
		String urlString = dialog.getText();
		return urlString;
    }
    /**
     * Get URL from user via a dialog box with initial content 
     *      supplied by string replacementUrlString.
     * @param replacementUrlString - the replacement URL String
     * @return -- the URL string or NULL on failure.
     */
    public String urlStringFromDialog(String replacementUrlString) {
    	final UrlDialog dialog = new UrlDialog ("Enter URL", frame_);
    	dialog.setText(replacementUrlString);
    	try {
			dialog.setVisible(true);
		}
		catch (Throwable t) {
			return null;
		}
		String urlString = dialog.getText();
		return urlString;
    }

    /**
     * Get an InputStream for the supplied filename or URL. Report errors.
     * @param filename - the filename or URL of the file to read.
     * @param isUrl - if TRUE, the name is a URL; else a filename.
     * @param skipThis -- if TRUE, a filename is only checked for existence and
     *                    NULL is returned instead of a stream.
     * @return - an InputStream or NULL on error.  If it returns something, the stream has been
     * already opened for reading.
     */
    public InputStream toInputStream(String filename, boolean isUrl, boolean skipThis) {
        InputStream stream = null;
        try {
            if (!isUrl) {
                // Filename input.
                File fyl = new File(filename);
                if (!fyl.exists()) throw new IOException("File DOES NOT EXIST - no read done.");
                if (!skipThis)
                    stream = new FileInputStream(filename);
            } else {
                // URL input.
                URI uri = new URI(filename);
                URL url = uri.toURL();
                stream = url.openStream();
            }
        } catch (MalformedURLException e) {
            FTCentral.message("FTIO.toInputStream ERROR: Malformed URL - try again.", true);
        } catch (Throwable t) {
        	FTCentral.message("FTIO.toInputStream ERROR: "+ FTCentral.getExceptionSynopsis(t),false);
        }
        return stream;
    }

    /**
     * Backs up any pre-existing file for a new output file that will be created to save
     * some new info content.
     *
     * Method:
     * * The existing file xyz is renamed to the first backup name xyz.~N~ (N starting
     * at 1) which does not yet exist.
     * * At most 1000 backup versions are allowed; if that is exceeded, or on any other
     * error, no backup is made and the error is reported.
     *
     * @param filename - the filename of the file to write.
     */
    public static void backupExistingFile(String filename) {
        try {
        	File f1 = new File(filename);
        	if (f1.exists()) {
        		File fx;
        		// only 1000 of prior versions allowed
        		int cnt = 1;
        		while ((fx=new File(filename+".~"+cnt+"~")).exists())
        			if (cnt++ > 1000)
        				throw new IOException("Excessive backup versions exist - no write done.");
        		if (!f1.renameTo (new File(filename+".~"+cnt+"~")))
        			throw new IOException(" - rename to backup name failed.");
        	}	
        } catch (Throwable t) {
        	FTCentral.message("Unable to create backup version of "+filename+FTCentral.getExceptionSynopsis(t),true);
        }
    }

    /**
     * Get an OutputStream for the supplied filename or URL.
     * @param filename - the filename or URL of the file to write.
     * @param isUrl - if TRUE, the name is a URL; else a filename.
     * @param skipThis -- if TRUE, a filename is only backed up and NULL is
     *                    returned instead of a stream.
     * @return - an OutputStream or NULL on error.  If it returns something, the stream has been
     * already opened for writing.
     *
     * On write failures, we do not throw.  Instead, we write an error message and return NULL.
     */
    public OutputStream toOutputStream(String filename, boolean isUrl, boolean skipThis) {
        OutputStream stream = null;
        try {
            if (!isUrl) {
                // Filename output.
                File f1 = new File(filename);
                if (f1.exists()) {
                    File fx;
                    // only 1000 of prior versions allowed
                    int cnt = 1;
                    while ((fx=new File(filename+".~"+cnt+"~")).exists())
                        if (cnt++ > 1000)
                            throw new IOException("Excessive backup versions exist - no write done.");
                    f1.renameTo (new File(filename+".~"+cnt+"~"));
                    f1 = new File(filename);
                    if (f1.exists()) throw new IOException("Already Exists or invalid - no write done.");
                }
                if (!skipThis)
                    stream = new FileOutputStream(filename);
            } else {
                // URL output.
                URI uri = new URI(filename);
                URL url = uri.toURL();
                URLConnection urlConnection = url.openConnection();
                // setDoOutput must be set before getOutputStream, or URLConnection rejects output.
                urlConnection.setDoOutput(true);
                // An HTTP request is sent only when its answer is asked for, so closing the
                // stream asks for it; an answer other than 200 is thrown to the writer.
                stream = new FilterOutputStream(urlConnection.getOutputStream()) {
                    private boolean closed_ = false;
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                    }
                    @Override
                    public void close() throws IOException {
                        if (closed_) return;
                        closed_ = true;
                        super.close();
                        if (!(urlConnection instanceof HttpURLConnection)) return;
                        int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK)
                            throw new IOException("Upload failed! HTTP Response Code: " + responseCode);
                    }
                };
            }
        } catch (Throwable t) {
        	FTCentral.message("JQIO.toOutputStream ERROR: "+ FTCentral.getExceptionSynopsis(t),false);
        }
        return stream;
    }

    /**
     * Creates PNG image metadata that holds the comment, parameter and ColorGuide
     * strings as tEXt entries.
     */
    public static IIOMetadata createMetadata(String comment, String params, String colorGuide) throws IIOInvalidTreeException {
        ImageTypeSpecifier imageType = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_ARGB);
        ImageWriter encoder = (ImageWriter)ImageIO.getImageWritersByFormatName("png").next();
        IIOMetadata meta = encoder.getDefaultImageMetadata(imageType, null);

        IIOMetadataNode node;
        IIOMetadataNode textEntry;
        IIOMetadataNode text=new IIOMetadataNode("tEXt");

        // Store the comment
        textEntry=new IIOMetadataNode("tEXtEntry");
        textEntry.setAttribute("keyword", commentKey_);
        textEntry.setAttribute("value", comment);
        text.appendChild(textEntry);
        
        // Store the parameter values
        textEntry=new IIOMetadataNode("tEXtEntry");
        textEntry.setAttribute("keyword", paramsKey_);
        textEntry.setAttribute("value", params);
        text.appendChild(textEntry);
        
        // Store the ColorGuide values
        textEntry=new IIOMetadataNode("tEXtEntry");
        textEntry.setAttribute("keyword", colorGuideKey_);
        textEntry.setAttribute("value", colorGuide);
        text.appendChild(textEntry);
        
        // Set up the full block of above to the PNG format
        node=new IIOMetadataNode("javax_imageio_png_1.0");
        node.appendChild(text);
        meta.mergeTree("javax_imageio_png_1.0", node);
        return meta;
    }

    /**
     * Extracts the comment String value previously written using createMetadata()
     * to any open input Stream.
     * @param stream -- the input stream supplied.
     * @return -- String[3] values with indices:
     *      [0] -- from the comment field.
     *      [1] -- from the parameter field.
     *      [2] -- from the ColorGuide field.
     *                  If no image reader is found, the entire String[] 
     *                  will be NULL. 
     * @throws -- any error that occurs during the reading of the metadata.
     */
    public static String[] getMetadataComment_Parms_ColorsStrings(ImageInputStream stream) throws Exception {
        Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
        if (readers.hasNext()) {
            ImageReader reader = (ImageReader) readers.next();
            reader.setInput(stream);
            IIOMetadata iioMetadata = reader.getImageMetadata(0);
            Node tree = iioMetadata.getAsTree("javax_imageio_png_1.0");
            return new String[] {
            								findTextNodeValue(tree,commentKey_),
            								findTextNodeValue(tree,paramsKey_),
											findTextNodeValue(tree,colorGuideKey_)
                					};
        }
        return null;
    }
    /**
     * Returns the value of the first tEXt entry whose keyword matches, searching only direct tEXt
     * children of the root. Returns null when none matches.
     */
    public static String findTextNodeValue(Node root, String keyword) {
        NodeList l1=root.getChildNodes();
        for (int i=0; i<l1.getLength(); i++) {
            Node child=l1.item(i);
            String name=child.getNodeName();
            if ("tEXt".equals(name)) {
                NodeList l2=child.getChildNodes();
                for (int j=0; j<l2.getLength(); j++) {
                    Node entry=l2.item(j);
                    if (entry.getNodeName().equals("tEXtEntry")) {
                        if (keyword.equals(
                        		entry.getAttributes().getNamedItem("keyword").getNodeValue())
                                ) {
                            return entry.getAttributes().getNamedItem("value").getNodeValue();
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Extracts the file extension as a String, if present; null if no extension.
     * @param file a File object to check.
	 * @return returns the substring of the filename after the last dot, or null
     */
    public static String getFileExtension(File file) {
    	return getFileExtension(file.toPath());
    }
    
    /**
     * Extracts the file extension as a String, if present; null if no extension.
     * @param path a Path object to check.
	 * @return returns the substring of the filename after the last dot, or null
     */
    public static String getFileExtension(Path path) {
        String fileName = path.getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        // A leading dot (".profile") or trailing dot ("a.") gives null. "img.tar.png" gives "png".
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            return fileName.substring(dotIndex + 1);
        }
        return null;
    }

}

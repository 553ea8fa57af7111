/*
 * Shows an orbit-trap image in a resizable window and answers whether a point in the complex plane
 * lands on one of its non-transparent pixels. An image is loaded from the classpath, from disk, by
 * URL or from earlier copies in the application data folder; every loading path ends in
 * handleNewTrapImage, which replaces the image, resets its size and resizes the window. setCenter,
 * setRange and setRotation map the plane onto the image's pixels, and hitP uses that mapping, so
 * these should be called after an image is ready. The class also keeps a 256-entry RGB palette
 * that it can pass to a ColorMapOwner. A mouse release on an indexed image sends the palette index
 * under the cursor to the central controller.
 */
package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class TrapFrame extends JFrame
				    implements TransferCMap
{
	static final int bitsPerByte  = 8;
	static final int indexedColors = 256;
	static final int minWidth  = 100;
	static final int minHeight = 100;
	static int showWidth  = 600;
	static int showHeight = 400;
	static final String trapDirectoryName = "Traps";
    /**
     * Classpath folder for bundled trap images; the leading and trailing slashes matter because
     * names are appended directly and the path is resolved from the classpath root.
     */
    public static final String RESOURCE_DIRECTORY = "/resources/Traps/";  // for images included in the application
	private FTCentral fTCentral_ = null;
	private TrapCanvas canvas_ = null;
	private JPanel     checkPanel_ = null;
	private BufferedImage refresher_ = null;
	private final String defaultTrapPathname_ = RESOURCE_DIRECTORY+"DefaultTrapImage.gif";
	private final TrapFrame self_;
	private int width_ = 0;
	private int height_ = 0;
	/**
	 * Cached half-diagonal; 0.0 marks it stale, and prepDisplayForRefresher resets it whenever a
	 * new image is installed.
	 */
	private double radius_ = 0.0;  // only compute when needed
	/**
	 * Palette channels stored as signed bytes, so values above 127 read back negative and must be
	 * masked or shifted before use.
	 */
	private byte[] pixels_;
	private byte[] reds_;
	private byte[] greens_;
	private byte[] blues_;
	/**
	 * Holds the loaded image's palette, or null when the image is not indexed; a null value turns
	 * off the palette-index lookup on mouse release and makes getColors return null.
	 */
	private IndexColorModel colorModel256_ = null;
	private final byte transparentPixel_ = (byte) 0;
	private final boolean transparentPixelP_ = true;
	private boolean ready_  = false;
	private final boolean colorsIs256p_ = true;
	private String pathname_ = null;
	private final JMenuItem trans0MI_ = null;
	private JMenuItem openPrevMI_ = null;
	private JLayeredPane layeredPane_ = null;
	private final byte colorMapHit_ = 0;
	/**
	 * Pixel coordinates of the image centre, taken from the image size when setCenter is called.
	 */
	private int realCenterPix_ = 0;
	private int imagCenterPix_ = 0;
	private double realCenter_ = 0.0;
	private double imagCenter_ = 0.0;
	/**
	 * Complex-plane units covered by one pixel, set by setRange as range divided by image width.
	 */
	private double rangePerPixel_ = 1.0;
	private double rotation_ = 0.0;
	/**
	 * Rotation matrix coefficients used by hitP only when rotation_ is nonzero.
	 */
	private double real2real_ = 1.0;
	private double imag2real_ = 0.0;
	private double real2imag_ = 0.0;
	private double imag2imag_ = 1.0;
	/**
	 * Initial guess at the frame's padding around the canvas, replaced with a measured value once
	 * the frame is on screen.
	 */
	private Dimension lastCanvasPadding_ = new Dimension(19, 65);

    public TrapFrame(FTCentral fTCentral)
    {
		super("Trap Image");
		self_ = this;
		fTCentral_ = fTCentral;
		setLayout(new BorderLayout(0,0));
		// These placeholder bounds hold only until resizeForDraw sets them to the image size.
		canvas_ = new TrapCanvas();
		canvas_.setBounds(0, 0, 140, 26);
		canvas_.setOpaque(false);  // for use with layeredPane_ below
		layeredPane_ = new JLayeredPane();
		// The checkerboard sits in the lower layer and the non-opaque canvas in the upper one, so
		// transparent pixels of the trap image show the checkerboard.
		checkPanel_ = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				ColorGuideEditor.createCheckerboardImage(g, canvas_.getWidth(), canvas_.getHeight());
			}
		};
		checkPanel_.setOpaque(true);
		layeredPane_.add(checkPanel_, JLayeredPane.DEFAULT_LAYER);
		layeredPane_.add(canvas_, JLayeredPane.PALETTE_LAYER);
		add("Center", new JScrollPane(layeredPane_, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
		addWindowListener(new MyWindowLNR());
		setResizable(true);
		reds_   = new byte[256];
		greens_ = new byte[256];
		blues_  = new byte[256];
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu  = new JMenu("File", true);
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);
		JMenuItem fileMenuItem = new JMenuItem("Open Disk Image...");
		fileMenuItem.addActionListener(new trapFileLNR("TrapFrame->Open Disk Image"));
		fileMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
		fileMenu.add(fileMenuItem);
		fileMenuItem = new JMenuItem("Open Internal Image...");
		fileMenuItem.addActionListener(new trapFileResourceLNR("TrapFrame->Open Internal Image"));
		fileMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK));
		fileMenu.add(fileMenuItem);
		openPrevMI_ = new JMenuItem("Open Previous Image...");
		openPrevMI_.addActionListener(new trapFilePrevLNR("TrapFrame->Open Previous Image"));
		fileMenu.add(openPrevMI_);
		fileMenuItem = new JMenuItem("Save As...");
		fileMenuItem.addActionListener(new saveLNR("TrapFrame->Save As"));
		fileMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
		fileMenuItem.setEnabled(true);
		fileMenu.add(fileMenuItem);
		fileMenu.addSeparator();
		fileMenuItem = new JMenuItem("Close");
		fileMenuItem.addActionListener(new closeLNR("TrapFrame->Close"));
		fileMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK));
		fileMenu.add(fileMenuItem);

		// The bundled default image is tried first; if it cannot be loaded a small generated image
		// is used instead, and pathname_ stays null in that case.
		String intendedPathname = defaultTrapPathname_;
		refresher_ = FTIO.loadImageFromResource(intendedPathname);
		if (refresher_ == null) {
			refresher_ = sampleTrap();
			intendedPathname = "sampleTrap()";
		} else {
			pathname_ = defaultTrapPathname_;
		}
		prepDisplayForRefresher(intendedPathname);
    }

	public boolean readyP()
	{
		return ready_;
	}

	public int width()
	{
		return width_;
	}

	public int height()
	{
		return height_;
	}

	/**
	 * Computed on first use after an image change; for a 300 by 400 image this gives sqrt(90000 +
	 * 160000) / 2 = 250.
	 */
	public double radius()
	{
		if (radius_ == 0.0)
			radius_ = Math.sqrt(width_ * width_ + height_ * height_) / 2.0;
		return radius_;
	}

	public String pathname()
	{
		return pathname_;
	}

	/**
	 * Indices of 256 or more are ignored; a negative index reaches the array and throws. With
	 * repaint false only the arrays change, so a batch of updates can defer rebuilding the colour
	 * model until the last call.
	 */
	public void setColorAtIndex(int index, Color color, boolean repaint)
	{
		if (index < indexedColors)
		{
			reds_[index]   = (byte) color.getRed();
			greens_[index] = (byte) color.getGreen();
			blues_[index]  = (byte) color.getBlue();
			if (repaint)
			{
				updateColorModel();
				repaint();
			}
		}
	}

	/**
	 * Adds 256 to negative bytes to recover the unsigned channel value; for example the byte -1
	 * becomes 255.
	 */
	public Color getColorAt(int index)
	{
		int red   = reds_[index];
		if (red < 0)   red   += indexedColors;
		int green = greens_[index];
		if (green < 0) green += indexedColors;
		int blue  = blues_[index];
		if (blue < 0)  blue  += indexedColors;
		return new Color(red, green, blue);
	}

	@Override
	public void transferColorMapTo(ColorMapOwner cmo)
	{
		// The final argument is true only for the last index, 255.
		for (int ic = 0; ic < reds_.length; ++ic)
			cmo.setIndexAndColor(ic, getColorAt(ic), ic == reds_.length - 1);
	}

	@Override
	public Color[] getColorGuide()
	{
		Color[] colorGuide = new Color[reds_.length];
		// Masking with 0xFF recovers the unsigned value, the same way getColorAt does.
		for (int i = 0; i < reds_.length; i++)
			colorGuide[i] = new Color(reds_[i] & 0xFF, greens_[i] & 0xFF, blues_[i] & 0xFF);
		return colorGuide;
	}

	private void updateColorModel()
	{
		// Rebuilds the indexed model from the three channel arrays, replacing any palette taken
		// from the loaded image.
		colorModel256_ = new IndexColorModel(bitsPerByte, indexedColors, reds_, greens_, blues_);
	}

	private void swapRGBs(int i1, int i2)
	{
		byte red1   = reds_  [i1];
		reds_[i1]   = reds_  [i2];
		reds_[i2]   = red1;
		byte green1 = greens_[i1];
		greens_[i1] = greens_[i2];
		greens_[i2] = green1;
		byte blue1  = blues_ [i1];
		blues_[i1]  = blues_ [i2];
		blues_[i2]  = blue1;
	}
	/**
	 * Open a GIF or PNG trap image.  A directly chosen disk image gets
	 * copied into the application data directory.
	 * @return Whether the image was successfully read
	 */
   public boolean openTrapImage(final String pathname,
								 final boolean takeWithoutDialog)
	{
		BufferedImage image = null;
		boolean doCopyToAppdata = true;
		boolean gifP            = false;
		boolean handleTrapImageCalled = false;
		// A pathname ending in .gif or .png, ignoring case and surrounding spaces, is read
		// directly; anything else, null included, falls through to an interactive prompt.
		gifP     = pathname != null && (pathname.toLowerCase().trim().endsWith(".gif") || pathname.toLowerCase().trim().endsWith(".png"));
		try
		{
			if (!gifP)
			{
				// The flag that records this branch is later passed to handleNewTrapImage, so only
				// an interactively chosen image makes the window visible.
				image = getBufferedImage(takeWithoutDialog);
				if (image == null)
				{
					FTCentral.message("TrapFrame.openGIFImage: No action taken." + (pathname == null ? "" :  "  Invalid file type: "+pathname), false);
					return false;
				}
				handleTrapImageCalled = true;
			}
			else if (pathname.startsWith(RESOURCE_DIRECTORY))
			{
				// A classpath image is already bundled with the application, so it is not copied
				// to the data folder.
				try (InputStream is = getClass().getResourceAsStream(pathname)) {
					if (is != null) image = ImageIO.read(is);
				} catch (Throwable threw) {
					// ignore; image stays null
				}
				pathname_ = pathname;
				doCopyToAppdata = false;
			}
			else
			{
				File gifFile = new File(pathname);
				if (gifFile.exists())
				{
					image = ImageIO.read(gifFile);
					if (image != null)
						pathname_ = pathname;
				}
			}
			if (image == null)
				return false;
			handleNewTrapImage(image, handleTrapImageCalled);
			// Uses pathname_ because each branch that loads an image sets it to the image's
			// source.
			if (doCopyToAppdata)
				copyImageToAppData(pathname_);
			return true;
		}
		catch (Throwable t)
		{
			FTCentral.message("TrapFrame.openGIFImage ERROR: "+FTCentral.getExceptionSynopsis(t), true);
			return false;
		}
	}

	/**
	 * Notifies the controller before replacing the image, then resizes and repaints the display
	 * and repositions the window. makeVisibleP true also shows the window.
	 */
	public void handleNewTrapImage(BufferedImage bimg, boolean makeVisibleP)
	{
		FTCentral.trapImageChanged();
		refresher_ = bimg;
		prepDisplayForRefresher(pathname_);
		repaint();

		FTCentral.setTrapFramePosition();
		if (makeVisibleP)
			setVisible(true);
	}

	private void prepDisplayForRefresher(final String pathnameForLog)
	{
		ColorModel colorModel = null;
		InputStream is = null;
		// Width and height are set to -1 first so a failure here leaves them nonpositive, which
		// makes setRange refuse to compute a scale.
		ready_     = false;
		width_  = -1;
		height_ = -1;
		try
		{
			colorModel = refresher_.getColorModel();
			if (colorModel == null)
				throw new IOException("TrapFrame.prepDisplayForRefresher: ColorModel NOT FOUND: "+pathname_);
			// Only indexed images keep a palette model; other images set it to null.
			if (colorModel instanceof IndexColorModel) {
				colorModel256_ = (IndexColorModel) colorModel;
			} else {
				colorModel256_ = null;
			}
			width_ = refresher_.getWidth();
			height_ = refresher_.getHeight();
			radius_ = 0.0;
			// Sizes the child panels and computes the window size in one step; the layered pane's
			// preferred size lets the scroll pane show scroll bars when the window is capped
			// smaller than the image.
			setSize(resizeForDraw(width_, height_));
			layeredPane_.setPreferredSize(new Dimension(width_, height_));
			repaint();
			ready_ = true;
		} catch (Throwable t) {
			FTCentral.message("TrapFrame.prepDisplayForRefresher ERROR: "+
					FTCentral.getExceptionSynopsis(t), true);
			ready_ = false;
		} finally {
			if (is != null) try {is.close();} catch (Throwable t) {}
		}
	}

	/**
	 * Builds the destination path as the data folder, then the Traps subfolder, then the source's
	 * file name, creating the subfolder if needed. Any failure or a missing data folder returns
	 * null, which tells the caller to skip copying.
	 */
	private String getAppDirectoryPathnameFor(String selectedTrapPathname)
	{
		try
		{
			File appDataDir = Properties.getFTAppDataDirectory();
			if (!appDataDir.exists())
			{
				FTCentral.message("TrapFrame.copyImageToAppData: Trap image not copied to application data directory.  "+
								  "Latter could not be found.",
								  false);
				return null;
			}
			File theTrapsDir = new File(appDataDir.getCanonicalPath() + File.separator + trapDirectoryName);
			if (!theTrapsDir.exists()) theTrapsDir.mkdirs();
			if (!theTrapsDir.exists())
			{
				FTCentral.message("TrapFrame.getAppDirectoryPathnameFor PROBLEM: Unable "+
								  "to create app data directory for storing Traps.",
								  false);
				return null;
			}
			// Only the file name is kept, so images with the same name from different folders map
			// to the same destination.
			String fileName = Paths.get(selectedTrapPathname).getFileName().toString();
			String retval = theTrapsDir.getCanonicalPath() + File.separator + fileName;
			return retval;
		}
		catch (Throwable t)
		{
		}
		return null;
	}

	private void copyImageToAppData(String selectedTrapPathname)
	{
		String appdataPathname = getAppDirectoryPathnameFor(selectedTrapPathname);
		if (appdataPathname == null) return;
		File appdataFile = new File(appdataPathname);
		try
		{
			// An existing file of that name is left in place, so the first copy under a given name
			// is kept.
			if (!appdataFile.exists()) {
				Path dest = appdataFile.toPath();
                Path src  = Paths.get(selectedTrapPathname);
                Files.copy(src, dest);
				FTCentral.message("TrapFrame.copyImageToAppData: Trap image "+selectedTrapPathname+" was copied to "+
								  appdataFile.getCanonicalPath(), false);
			} 
		} catch (Throwable t) {
			FTCentral.message("TrapFrame.copyImageToAppData ERROR: " + FTCentral.getExceptionSynopsis(t), true);
		}
	}

	/**
	 * With the flag true, asks for a URL string and accepts only one ending in .gif; with it
	 * false, opens a file chooser that accepts .gif or .png. A rejected or cancelled choice sets
	 * pathname_ to null and returns null, and read errors are reported and also return null.
	 */
	private BufferedImage getBufferedImage(final boolean takeWithoutDialog)
	{
		BufferedImage bimg = null;
		FTIO ftio = new FTIO(self_);
		try
		{
			if (takeWithoutDialog)
			{
				String urlString = ftio.urlStringFromDialog(pathname_);
				if (urlString == null || !urlString.toLowerCase().trim().endsWith(".gif")) {
					pathname_ = null;
					FTCentral.message("No action taken.  URL is "+(pathname_ == null ? "null" : pathname_), false);
					return null;
				}
				pathname_ = urlString;
				bimg = ImageIO.read(new URI(pathname_).toURL());
			}
			else
			{
				FTFileChooser trapFTFileChooser = new FTFileChooser(self_);
				String    fName = trapFTFileChooser.getReadFilename("gif,png", true);
				if (fName == null || !(fName.toLowerCase().trim().endsWith(".gif") || 
									   fName.toLowerCase().trim().endsWith(".png"))) {
					pathname_ = null;
					FTCentral.message("No action taken.  File is "+(pathname_ == null ? "null" : pathname_), false);
					return null;
				}
				pathname_ = fName;
				bimg = ImageIO.read(new File(pathname_));
			}
		} catch (Throwable threw) {
			FTCentral.message("TrapFrame.getBufferedImage ERROR: "+FTCentral.getExceptionSynopsis(threw), true);
		}
		return bimg;
	}

	/**
	 * Sets both child panels to the image size, then derives the window size from the image size
	 * plus padding, limited to at least 100 by 100 and to 50 pixels less than the screen. For
	 * example a 300 by 200 image with the initial padding of 19 by 65 gives 319 by 265, while a 50
	 * by 20 image gives 69 by 85, which becomes 100 by 100.
	 */
	public Dimension resizeForDraw(final int width, final int height)
	{
		final int borderSize = 2;

		checkPanel_.setBounds(0, 0, width, height);
		checkPanel_.setPreferredSize(new Dimension(width, height));
		canvas_.setBounds(0, 0, width, height);
		canvas_.setPreferredSize(new Dimension(width, height));
		// getLocationOnScreen needs the components to be showing, so padding is measured only
		// while the frame is visible and the last measurement is reused otherwise.
		if (self_.isVisible())
		{
			// deduce the frame's padding around the canvas from their screen positions
			Point self_Loc  = self_.getLocationOnScreen();
			Point canvas_Loc = canvas_.getLocationOnScreen();
			Insets insets = self_.getInsets();
			lastCanvasPadding_ = new Dimension(insets.right + borderSize + (int) (canvas_Loc.getX() - self_Loc.getX()),
					insets.bottom + borderSize + (int) (canvas_Loc.getY() - self_Loc.getY()));
		}
		int sizeX = width  + (int) lastCanvasPadding_.getWidth();
		int sizeY = height + (int) lastCanvasPadding_.getHeight();
		Rectangle graphicsDeviceBounds = FTWindow.getGraphicsDeviceSizeForFrame(self_);
		sizeX = (int) Math.round(Math.min(graphicsDeviceBounds.getWidth()  - 50.0,
					Math.max(minWidth,  sizeX)));
		sizeY = (int) Math.round(Math.min(graphicsDeviceBounds.getHeight() - 50.0,
					Math.max(minHeight, sizeY)));
		Dimension newSize = new Dimension(sizeX, sizeY);
		// A hidden frame is not resized here; the caller receives the size and applies it.
		if (self_.isVisible())
			self_.setSize(newSize);
		canvas_.revalidate();
		return newSize;
	}

	/**
	 * Returns the image palette as ARGB colours, alpha included, sized to the model's map size, or
	 * null when the image has no indexed palette.
	 */
	public Color[] getColors()
	{
		Color[] colors = null;
		if (colorModel256_ != null)
		{
			int mapSize = colorModel256_.getMapSize();
			int[] rgbValues = new int[mapSize];
			colors = new Color[mapSize];
			colorModel256_.getRGBs(rgbValues);
			for (int i = 0; i < mapSize; ++i)
			{
				colors[i] = new Color(rgbValues[i], true);
			}
		}
		return colors;
	}

	/**
	 * Writes the current trap image as a GIF to a path chosen in a dialog; an empty or cancelled
	 * choice writes nothing.
	 */
	private void writeGIF()
	{
		double scale = 2.0;
		FTIO ftio = new FTIO(self_);
		String pathname = null;
		String fName = "";
		String urlString = null;
		pathname = ftio.pathFromDialog(false);
		if (pathname == null || pathname.isEmpty())
			FTCentral.message("Write Trap GIF image - No action taken.", false);
		else
			try
			{
				FTIO.writeImageToFile(refresher_, pathname, "gif");
			}
			catch (Throwable t)
			{
				FTCentral.message("TrapFrame.writeGIF ERROR: "+FTCentral.getExceptionSynopsis(t), true);
			}
	}

	// generate a simple test image
    private BufferedImage sampleTrap()
	{
		// Uses a 4-entry indexed palette: the whole image is filled with entry 0, then three
		// concentric circles of entries 1, 2 and 3 are drawn at the top left.
		int width = 300, height = 300;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
		byte[] reds   = {0,      127, (byte) 0xFF, 0};
		byte[] greens = {0,      127,       0x00,  (byte)0xFF};
		byte[] blues  = {0,        0,       0x7F,  (byte)0xFF};
		byte[] alphas = {0, (byte)0xFF, (byte)0xFF, (byte)0xFF};
		IndexColorModel cm = new IndexColorModel(8, 4, reds, greens, blues, 3);  // 3 = last index is transparent
		image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(reds[0], greens[0], blues[0], alphas[0]));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(reds[1] & 0xFF, greens[1] & 0xFF, blues[1] & 0xFF, alphas[1] & 0xFF));
		g.fillOval(10, 10, 80, 80);
		g.setColor(new Color(reds[2] & 0xFF, greens[2] & 0xFF, blues[2] & 0xFF, 255));
		g.fillOval(30, 30, 40, 40);
		g.setColor(new Color(reds[3] & 0xFF, greens[3] & 0xFF, blues[3] & 0xFF, 255));
		g.fillOval(45, 45, 10, 10);
		g.dispose();
		
		return image;
	}

	/**
	 * Paints the current trap image at its natural size in the top-left corner and reports palette
	 * hits on mouse release.
	 */
	class TrapCanvas extends JPanel
			implements ImageObserver,
					   MouseListener
	{
		private int width_;
		private int height_;
		TrapCanvas()
		{
			addMouseListener(this);
		}

		public void paintComponent(Graphics g)
		{
			g.drawImage(refresher_, 0, 0, this);
		}

		public void mouseClicked(MouseEvent me) {}
		public void mouseEntered(MouseEvent me) {}
		public void mouseExited(MouseEvent me)  {}
		public void mousePressed(MouseEvent me) {}
		public void mouseReleased(MouseEvent me) {
			if (colorModel256_ != null)
			{
				// The palette index is read from the raster, so packed and byte-per-pixel
				// layouts both work. A release outside the image is out of the raster's bounds.
				int indexHit = refresher_.getRaster().getSample(me.getX(), me.getY(), 0);
				fTCentral_.boxCountInColorMapEditor(indexHit);
			}
		}
	}

	/**
	 * The centre pixel is taken from the current image size, so this must be called after the
	 * image is loaded; for a 301 by 200 image it is column 150, row 100.
	 */
	public void setCenter(double realCenter, double imagCenter)
	{
		realCenter_ = realCenter;
		imagCenter_ = imagCenter;
		realCenterPix_ = (int) (width_  / 2.0);
		imagCenterPix_ = (int) (height_ / 2.0);
	}

	/**
	 * Rejects a zero range, an image not yet ready, or a nonpositive width, reporting each failing
	 * condition; otherwise sets the scale. For example a range of 3.0 across a 300 pixel wide
	 * image gives 0.01 per pixel.
	 */
	public boolean setRange(double range)
	{
		boolean retBool = false;
		if (range == 0.0 || !ready_ || width_ <= 0)
		{
			if (range == 0.0)
				FTCentral.message("Error setting range for trap GIF.  Given range is 0.", true);
			if (!ready_)
				FTCentral.message("Error setting range for trap GIF.  Trap GIF not ready.", true);
			if (width_ <= 0)
				FTCentral.message("Error setting range for trap GIF.  Trap GIF width is "+width_, true);
		}
		else
		{
			rangePerPixel_ = range / width_;
			retBool = true;
		}
		return retBool;
	}

	/**
	 * When the angle is 0 the coefficients are left unchanged, but hitP then takes its unrotated
	 * branch, so old values have no effect. At 90 degrees the coefficients are about 0, -1, 1 and
	 * 0.
	 */
	public void setRotation(double degreesNow)
	{
		rotation_ = degreesNow;
		if (degreesNow != 0.0)
		{
			double phi = Math.PI * degreesNow / 180.0;
			real2real_ =  Math.cos(phi);
			imag2real_ = -Math.sin(phi);
			real2imag_ =  Math.sin(phi);
			imag2imag_ =  Math.cos(phi);
		}
	}

	/**
	 * If a trap is hit, return the int color else return null.
	 */
	public Integer hitP(double real, double imag)
	{
		int realHitPix = 0;
		int imagHitPix = 0;
		final int alphaMask = 0xFF000000;

		if (rotation_ == 0.0)
		{
			// The int cast truncates toward zero, so offsets just either side of the centre both
			// round to the centre pixel.
			realHitPix = (int) ( (real - realCenter_) / rangePerPixel_);
			imagHitPix = (int) ( (imagCenter_ - imag) / rangePerPixel_);
		}
		else
		{
			double realShifted = real - realCenter_;
			double imagShifted = imagCenter_ - imag;
			realHitPix = (int) ((realShifted * real2real_ + imagShifted * imag2real_) / rangePerPixel_);
			imagHitPix = (int) ((realShifted * real2imag_ + imagShifted * imag2imag_) / rangePerPixel_);
		}
		realHitPix += realCenterPix_;
		if (realHitPix < 0 || realHitPix >= width_)	return null;
		imagHitPix += imagCenterPix_;
		if (imagHitPix < 0 || imagHitPix >= height_) return null;
		try
		{
			int hitPixel = refresher_.getRGB(realHitPix, imagHitPix);
			// Only the alpha byte is tested; any nonzero alpha counts as a hit and the full ARGB
			// value is returned.
			if ((hitPixel & alphaMask) == 0) return null;
			return hitPixel;
		}
		catch (Throwable t)
		{
			synchronized(this)
			{
			FTCentral.message("Cpx2TrapGIF.hitP ERROR refresher_.wd="+ refresher_.getWidth() + ", width_=" +
				width_ + ", refresher_.ht=" + refresher_.getHeight() + ", height_="+height_, false);
			FTCentral.message("Cpx2TrapGIF.hitP ERROR realHitPix_="+realHitPix+", imagHitPix_="+imagHitPix,false);
			}
		}
		return null;
	}

	/**
	 * Marks the trap window as the controller's target while it is opened, activated or restored,
	 * and clears the flag when it is deactivated, minimised, closing or closed.
	 */
	class MyWindowLNR implements WindowListener
	{
		public void windowOpened(WindowEvent we)
		{
			fTCentral_.setTrapFrameIsTargetP(true);
		}
		public void windowClosing(WindowEvent we)
		{
			// Closing only hides the window, so the frame and its image survive and can be shown
			// again.
			self_.setVisible(false);
			fTCentral_.setTrapFrameIsTargetP(false);
		}
		public void windowClosed(WindowEvent we)
		{
			fTCentral_.setTrapFrameIsTargetP(false);
		}
		public void windowIconified(WindowEvent we)
		{
			fTCentral_.setTrapFrameIsTargetP(false);
		}
		public void windowDeiconified(WindowEvent we)
		{
			fTCentral_.setTrapFrameIsTargetP(true);
		}
		public void windowActivated(WindowEvent we)
		{
			fTCentral_.setTrapFrameIsTargetP(true);
		}
		public void windowDeactivated(WindowEvent we)
		{
			fTCentral_.setTrapFrameIsTargetP(false);
		}
	}

	/**
	 * Lists the file names directly inside a classpath folder, sorted, whether the classes run
	 * from a jar or from a directory. A folder that is not found throws FileNotFoundException.
	 */
	public List<String> listResourceImages(String relativePath)
			throws IOException, URISyntaxException
	{
		URL url = getClass().getResource(relativePath);
		List<String> names = new ArrayList<>();
		if (url == null) {
			throw new FileNotFoundException(relativePath);
		}

		if (url.getProtocol().equals("jar"))
		{
			// A jar URL path has the form file:/path/app.jar!/folder/, so dropping the first five
			// characters removes file: and cutting at ! leaves the jar's own path, which is then
			// URL-decoded.
			String jarPath = url.getPath().substring(5, url.getPath().indexOf("!"));
			String prefix  = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
			try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8")))
			{
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String name = entry.getName(); // e.g. "myfolder/img1.png"
					if (!entry.isDirectory() && name.startsWith(prefix)) {
						// only files directly under the folder (no deeper slash)
						String remainder = name.substring(prefix.length());
						if (!remainder.contains("/")) names.add(remainder); // just the filename
					}
				}
			}
		}
		else if (url.getProtocol().equals("file"))
		{
			// exploded classes directory
			File dir = new File(url.toURI());
			// In a directory layout every entry in the folder is listed, subfolders included, with
			// no type filter.
			String[] fileNames = dir.list();
			if (fileNames != null)
				names.addAll(Arrays.asList(fileNames));
		}

		Collections.sort(names);
		return names;
	}

	public List<String> listPreviousImages(String folderPathname)
			throws IOException, URISyntaxException
	{
		return filesWithTypes(folderPathname, "gif,png");
	}

	/**
	 * Returns the names of regular files in the folder whose extension, ignoring case, is in the
	 * comma list; for example the list gif, PNG matches Ring.GIF and ring.png but not a name
	 * without a dot. The order is whatever the file system returns, and a missing or unreadable
	 * folder gives an empty list.
	 */
	public static ArrayList<String> filesWithTypes(String folderPath, String typeList)
	{
		ArrayList<String> out = new ArrayList<>();
		Set<String> exts = new HashSet<>();
		String[] parts = typeList.split(",");
		for (String t : parts) {
			String clean = t.trim().toLowerCase();
			if (!clean.isEmpty()) exts.add(clean);
		}
		File folder = new File(folderPath);
		File[] arr = folder.listFiles();
		if (arr == null) return out;

		for (File f : arr) {
			if (!f.isFile()) continue;
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			if (dot < 0) continue;
			String ext = name.substring(dot + 1).toLowerCase();
			if (exts.contains(ext)) out.add(name);  // add just the filename
		}
		return out;
	}

	/**
	 * Shows the files as a wrapping grid of 96 by 96 thumbnails in a modal OK/Cancel dialog.
	 * Returns the selected name only when OK is chosen, so Cancel, closing the dialog, or OK with
	 * nothing selected give null.
	 */
	public String showImagePicker(Component parent,
			String folderPrefixToLoadImageWith,
			List<String> files)
	{
		JList<String> list = new JList<>(files.toArray(new String[0]));
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(0);   // unlimited rows = keep wrapping
		list.setFixedCellWidth(120);
		list.setFixedCellHeight(120);
		// Classpath prefixes are joined to the item directly and need a trailing slash; disk
		// folders are joined with the platform separator.
		if (folderPrefixToLoadImageWith.startsWith("/resources"))
			list.setCellRenderer((ListCellRenderer<String>) (jlist, item, idx, selected, focus) -> {
				// scale each icon for consistency
				ImageIcon ico = new ImageIcon(getClass().getResource(folderPrefixToLoadImageWith + item));
				Image scaled = ico.getImage().getScaledInstance(96, 96, Image.SCALE_SMOOTH);
				JLabel cell = new JLabel(item, new ImageIcon(scaled), JLabel.CENTER);
				cell.setHorizontalTextPosition(JLabel.CENTER);
				cell.setVerticalTextPosition(JLabel.BOTTOM);
				cell.setOpaque(true);
				cell.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
				return cell;
			});
		else
			list.setCellRenderer((ListCellRenderer<String>) (jlist, item, idx, selected, focus) -> {
				// scale each icon for consistency
				ImageIcon ico = new ImageIcon(folderPrefixToLoadImageWith+File.separator+item);
				Image scaled = ico.getImage().getScaledInstance(96, 96, Image.SCALE_SMOOTH);
				JLabel cell = new JLabel(item, new ImageIcon(scaled), JLabel.CENTER);
				cell.setHorizontalTextPosition(JLabel.CENTER);
				cell.setVerticalTextPosition(JLabel.BOTTOM);
				cell.setOpaque(true);
				cell.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
				return cell;
			});
		JScrollPane scroller = new JScrollPane(list);
		scroller.setPreferredSize(new Dimension(630, 490));
		JOptionPane pane = new JOptionPane(scroller,
				JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		JDialog dlg = pane.createDialog(parent, "Choose an image");
		dlg.setResizable(true);

		// double-click to accept quickly
		list.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					int idx = list.locationToIndex(e.getPoint());
					if (idx >= 0 && list.getCellBounds(idx, idx).contains(e.getPoint())) {
						list.setSelectedIndex(idx);
						// Setting the option pane's value closes the dialog just as pressing OK
						// does; the bounds check ignores double-clicks on empty space after the
						// last cell.
						pane.setValue(JOptionPane.OK_OPTION);
					}
				}
			}
		});

		dlg.setVisible(true);
		dlg.dispose();

		// After dispose the pane still holds the chosen value: an Integer for a button, or no
		// Integer when the window was closed.
		Object picked = pane.getValue();
		boolean ok = (picked instanceof Integer) && ((Integer) picked) == JOptionPane.OK_OPTION;
		return ok ? list.getSelectedValue() : null;
	}

	/**
	 * The folder and name are joined directly, so the folder must end with a slash. pathname_
	 * changes only after the image decodes, and the loaded image is shown with the window made
	 * visible; any failure is reported and leaves the current image in place.
	 */
	public void loadResourceTrapImage(String folder, String selected)
	{
		if (selected == null) return;
		String fullPath = folder + selected;
		Object imageTypeInIn = null;
		try (InputStream in = getClass().getResourceAsStream(fullPath)) {
			if (in == null) throw new FileNotFoundException("Resource not found: " + fullPath);
			BufferedImage bimg = ImageIO.read(in);
			if (bimg == null) throw new IOException("ImageIO could not decode: " + fullPath);
			pathname_ = fullPath;          // remember the resource path
			handleNewTrapImage(bimg, true);
		} catch (Throwable t) {
			FTCentral.message("TrapFrame.loadResourceTrapImage threw an exception trying to load "+
					fullPath +":\n" + FTCentral.getExceptionSynopsis(t), true);
		}
	}

	class trapFileLNR extends DocuActionListener
	{
		public trapFileLNR(String docuID)
		{
			super(self_, docuID);
		}
		public void leftClickAction()
		{
			fTCentral_.openTrapImage();
		}
	}

	class trapFileResourceLNR extends DocuActionListener
	{
		public trapFileResourceLNR(String docuID)
		{
			super(self_, docuID);
		}

		public void leftClickAction()
		{
			try
			{
				String folder = RESOURCE_DIRECTORY;
				// Lists the bundled images, lets the user pick one, then loads it from the
				// classpath; a cancelled pick only reports a message.
				List<String> rsrcImages = listResourceImages(folder);
				String selected = showImagePicker(self_, folder, rsrcImages);
				if (selected == null)
				{
					FTCentral.message("Trap filename was not selected.", false);
					return;
				}
				loadResourceTrapImage(folder, selected);
			} catch (Throwable t) {
				FTCentral.message("TrapFrame.trapFileResourceLNR threw an exception: "+
						FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class trapFilePrevLNR extends DocuActionListener
	{
		public trapFilePrevLNR(String docuID)
		{
			super(self_, docuID);
		}

		public void leftClickAction()
		{
			try
			{
				// Offers the images that earlier loads copied into the Traps subfolder of the
				// application data folder, stopping with a message if either folder is missing.
				File appDataDir = Properties.getFTAppDataDirectory();
				if (!appDataDir.exists())
					{
						FTCentral.message("TrapFrame.trapFilePrevLNR: App data folder could not be found.", false);
						return;
					}
				String folder = appDataDir.getCanonicalPath()+File.separator+trapDirectoryName;
				if (!(new File(folder)).exists())
					{
						FTCentral.message("TrapFrame.trapFilePrevLNR: Previous trap images folder could not be found.", false);
						return;
					}
				List<String> previousImages = listPreviousImages(folder);
				String selected = showImagePicker(self_, folder, previousImages);
				if (selected == null)
				{
					FTCentral.message("TrapFrame.trapFilePrevLNR: Trap filename was not selected.", false);
					return;
				}
				BufferedImage bimg = null;
				String pathname = folder+File.separator+selected;
				File gifFile = new File(pathname);
				if (gifFile.exists())
					{
						bimg = ImageIO.read(gifFile);
						pathname_ = pathname;
						// An unreadable file is reported and leaves the displayed image unchanged.
						if (bimg == null) {
							FTCentral.message("TrapFrame.trapFilePrevLNR: Problem making BufferedImage for "+
											  pathname, true);
							return;
						}
					}
				handleNewTrapImage(bimg, true);
			} catch (Throwable t) {
				FTCentral.message("TrapFrame.trapFilePrevLNR threw an exception: "+
								  FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class saveLNR extends DocuActionListener
	{
		public saveLNR(String docuID)
		{
			super(self_, docuID);
		}
		public void leftClickAction()
		{
			// Saves the displayed image through the GIF writer with its own path dialog.
			writeGIF();
		}
	}
	class closeLNR extends DocuActionListener
	{
		public closeLNR(String docuID)
		{
			super(self_, docuID);
		}
		public void leftClickAction()
		{
			// Hides rather than disposes, matching what the window's close button does.
			setVisible(false);
		}
	}
}

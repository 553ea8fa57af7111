/*
 * Provides a Swing window for editing a color guide: an array of Colors whose final entry is the
 * non-divergence color and whose other entries form a repeating cycle, drawn as rows of 20 squares
 * in paletteImage_. Mouse gestures, keys and menu items change color_guide_ in one of two ways:
 * setColorGuide replaces the whole array, and changeColors rewrites a span in place. Both push
 * UndoRecords, which runUndo and redoLNR later apply in reverse. Handlers write only the desired
 * cursor and interval fields; while the window has focus, the blink timer repaints the palette
 * every 500 ms, and updateCursors adopts those values as it draws. Multi-click commands push
 * ClickListener objects onto clickListeners_, and left clicks on the palette go to the top one.
 * Guides come in from drawing windows, the trap window, files, pictures and stored lists, and go
 * out to drawing windows, the trap window, files and storage.
 */
package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Node;

import us.dorvetia.fractaltop.ClaudesColorRing.ColorRing;
import us.dorvetia.fractaltop.ClaudesColorRing.ColorRingDialog;
import us.dorvetia.fractaltop.ClaudesColorRing.RgbPalette;

/**
 * Acts as the palette panel's mouse and mouse-motion listener, and as the ColorRingDialog listener
 * that receives palettes from the picture-parameters dialog.
 */
public class ColorGuideEditor
	extends JFrame
    implements MouseListener, MouseMotionListener,
    	ColorRingDialog.Listener
	{
	/**
	 * Set by each constructor call; paletteReady uses it to hand a copy of the guide to
	 * FTCentral.setActiveColorGuide.
	 */
	static FTCentral	fTCentral_		= null;

	/**
	 * Points at the most recently constructed editor. Inner listeners use it as the parent for
	 * dialogs, and createPaletteImage and paintColorIndex pass it as the image observer.
	 */
	public static ColorGuideEditor	editor_ = null;
	
	/**
	 * Chooser used by readLNR and writeLNR; the picture importers use pixFileChooser_ instead.
	 * Both are recreated by each constructor call.
	 */
	private static FTFileChooser fileChooser_ = null;
				
	private static FTFileChooser	pixFileChooser_ = null;

	/**
	 * Key under which Copy Interval to Clipboard stores the interval in guideStorage_. The
	 * clipboard insert and overwrite items read it back, and updateStorageJMenu lists it beside
	 * the named sets.
	 */
	static final String clipboardName_ = "clipboard";
			
	/**
	 * One 22 x 22 checker tile, drawn under each palette square so that transparent colors show as
	 * checkered.
	 */
	BufferedImage checkerboardImage_;
	/**
	 * Toggled by checkerboardLNR; when false, squares are underlaid with PALETTE_NEUTRAL instead
	 * of the checker tile.
	 */
	boolean	showCheckerboardP_	= true;
	
	/**
	 * Checker layer under the non-divergence swatch; checkerboardLNR hides and shows it together
	 * with the palette checkerboard.
	 */
	JPanel	checkPanel_;

	/**
	 * Pre-rendered squares for every cycle color. createPaletteImage rebuilds it whole when the
	 * guide is replaced, and changeColors patches it one square at a time.
	 */
	BufferedImage	paletteImage_;
	 
	/**
	 * Background of the palette panel; drawCurser also paints markers in this color to erase them.
	 */
	static final Color PALETTE_NEUTRAL	= Color.LIGHT_GRAY;
	static final Color DARK_GREEN	= new Color(0,127,0);
	static final Color LIGHT_GREEN	= new Color(127,255,127);
	/**
	 * Outline color for the point box, changed through Settings->Set Point Box Color.
	 */
	Color boxColor_			= DARK_GREEN;
	/**
	 * Negative means no point box. Otherwise paintBox reduces the value modulo the cycle length,
	 * so setBoxIndex accepts any non-negative count.
	 */
	int ptBoxLoopCount_		= -1;

	/**
	 * Fully transparent black, used as the starting value of the single-color clipboard.
	 */
	final Color transparentColor_ = new Color(0,0,0,0);
	
	// The last entry is the non-divergence color; the others form the color cycle.
	Color[] color_guide_;
	/**
	 * Rows of 20 needed for the cycle colors alone, without the non-divergence entry. A 41-entry
	 * guide has 40 cycle colors and 2 rows; a 42-entry guide needs 3. createPaletteImage reads
	 * this value, so it must be updated before that call.
	 */
	int paletteRows_ ;
	/**
	 * Named color lists, each ending with a non-divergence color like the guide itself. Insert and
	 * overwrite commands drop that last entry, while loading a stored set uses it as the new
	 * non-divergence color.
	 */
	HashMap<String,ArrayList<Color>> guideStorage_;
	/**
	 * Items that updateCursors enables or disables together on every palette paint, according to
	 * whether an interval is set.
	 */
	ArrayList<JMenuItem> menuItemsRequiringInterval_;
	/**
	 * Single color copied by the listener the c key arms and pasted by the one v or p arms. It is
	 * separate from the clipboard list kept in guideStorage_.
	 */
	Color colorClipboard_		= transparentColor_;
	
	/**
	 * Stays null until the first From Picture + Params import. After that, plain From Picture
	 * reuses this dialog's parameters and output size.
	 */
	ColorRingDialog crDialog_	= null;
	
	/**
	 * Frame size limits: the width stays at 578, and the height may range from 442 to 742. The
	 * blink timer also resets the width to this value.
	 */
	final int windowWidth_ = 578;
	final int windowHeight_ = 742;
	final int minWindowHeight_ = 442;
	/**
	 * The palette image is made at least this large, so it fills the scroll viewport even when
	 * there are few rows.
	 */
	final int viewportInitialWidth_ = 503;
	final int viewportInitialHeight_ = 628;
	
	// Remembered values of some variables, just to avoid having to re-enter them
	// in dialogs over and over
	float	prevHueAdjust_			= 0f;
	float	prevSaturationAdjust_	= 0f;
	float	prevBrighnessAdjust_	= 0f;
	int		prevTransparencyAdjust_	= 0;
	/**
	 * Counts remembered by the Insert New and Expand By dialogs.
	 */
	int		prevHowMany_			= 10;
	int		prevExpandBy_			= 2;
	
	EditorImageFilter pictureChoosableFileFilter_;
	EditorImageFilter textPngChoosableFileFilter_;
	
	/**
	 * Palette geometry: 20 squares per row, each 22 px wide with a 3 px gap, so squares start
	 * every 25 px after a 3 px margin.
	 */
	private final int colorsPerRow_ = 20;
	private final int colorSquareSize = 22;
	private final int interSquareSize = 3;
	private final int increment = 25;
	/**
	 * Side in pixels of one checker cell, used by createCheckerboardImage.
	 */
	private static final int checkSize_ = 4;
	
// ------------------- Buttons, TextFields, Menus, ...
	private JButton	cancelButton_	= null;
	/**
	 * Row header of the scroll pane; redrawForNewGuide replaces it with a new panel when the row
	 * count changes.
	 */
	private JPanel rowNumbersPanel_;
	private JScrollPane scrollPane_;
	private JPanel palettePanel_;
	/**
	 * Shows the total number of entries, including the non-divergence color.
	 */
	private TextField colorCountText_;
	private TextField rotateText_;
	private JLabel instructions_;
	private JPanel		nonDivColorPanel_;
	private JMenu	importsJMenu_ ;
	private JMenu	exportsJMenu_;
	private JMenu	storageJMenu_;
	private JMenuItem	copyIntToClipboardMI_;
	private JMenuItem	copyIntToNameMI_;
	private JMenuItem	copyAllToNameMI_;
	private JMenuItem	deleteStorageMI_;
	private JMenuItem	undoMI_;
	private JMenuItem	redoMI_;
	private JMenuItem	clearBoxMI_;
	private JMenuItem	overwriteClipAtCurMI_;
	private JMenuItem	insertClipAtCursorMI_;

	
	// trapFrameIO
	private JMenuItem	trapFrameImportMI_;
	private JMenuItem	trapFrameExportMI_;
	
// ------------------- UNDO, REDO & RELATED
	final Stack<UndoRecord>	undoStack_			= new Stack<UndoRecord>();
	final Stack<UndoRecord> redoStack_			= new Stack<UndoRecord>();
	
// ------------------- CLICK LISTENER
	final Stack<ClickListener> clickListeners_ = new Stack<ClickListener>();

// ------------------- CURSORS AND INTERVAL MARKERS
	int cursorPosition_			;				// Position of the cursor. 	
	/**
	 * Handlers set only the desired positions. updateCursors, run from each palette paint, erases
	 * the old marker and copies the desired value into the current one, so a change shows on the
	 * next repaint.
	 */
	int desiredCursorPosition_	;
	
	/**
	 * Flipped at the end of each updateCursors call; the cursor is drawn in one phase and the
	 * interval markers in the other.
	 */
	boolean cursorVisible_		;				// Blinks on and off
	Color cursorColor_			;
	
	/**
	 * Fires every 500 ms while the frame has focus; each tick repaints the palette and refits the
	 * frame height.
	 */
	Timer blinkerTimer_			;

	int intervalStart_, desiredIntervalStart_;	// The interval is from intervalStart_ thru intervalEnd_
	int intervalEnd_, desiredIntervalEnd_;		// Any of these is -1 if there is no Interval.
	/**
	 * Color of the interval start and end markers.
	 */
	Color intervalColor_		;

	/**
	 * Width in pixels of the palette image, equal to the viewport's initial width.
	 */
	final int width_ = 503;
  
 /**
  * Reads the whole file into a string with the platform default charset and parses it. A wrong
  * version prefix or any exception gives null, and the stream is closed in either case.
  */
 static private Color[] readColorGuideFile(File file)
 		{ FileInputStream fis = null;
 		try { fis = new FileInputStream(file);
 			byte[] contents = fis.readAllBytes();
 			String guideString = new String(contents);
 			return parseColorGuideString(guideString);
 			}
 		catch(Throwable t)
 			{ message("ColorGuideEditor.readColorGuideFile Error: ", t);
 			return null;
 			}
 		finally { try { if (fis != null) fis.close(); } catch(Throwable t) {} }
 		}
   
 /**
  * Accepts only version 1; a prefix that is not decimal digits throws NumberFormatException to the
  * caller. The array length is length/8, which for 4 + 8k characters is k, because the prefix's 4
  * characters are lost to integer division. A group starting at offset n lands at index n/8: in a
  * 20-character string, offsets 4 and 12 fill indices 0 and 1.
  */
 static private Color[] parseColorGuideString(String guideString)
 		{ 
 	 	// The guideString consists of:
 		//	4 digits of an integer = version of ColorGuide format. Currently "0001". 
 		//		But requires the 0001 at positions 0-3; otherwise, wrong format.
 		//	Repetitions of 8 hex-digits indicating ARGB for a java.awt.Color. 
 		int version = Integer.parseUnsignedInt(guideString, 0, 4, 10);
 		int len = guideString.length() / 8;
 		if (version == 1)
 			{ Color[] cGuide = new Color[len];
 			for (int n=4; n < guideString.length() - 1; n += 8)
 			  { 	
 				// Parsed as unsigned, so eight hex digits whose top digit is 8 or higher still fit
 				// by wrapping into a negative int; Color(int, true) then takes alpha from the top
 				// byte.
 				int intRgba = Integer.parseUnsignedInt(guideString, n, n+8, 16);
 				Color color = new Color(intRgba, true);
 				cGuide[n/8] = color;
 				}
 			return cGuide;
 			}
 		message("In ColorGuideEditor.parseColorGuideString: Wrong code at beginning of stored color guide String.");
 		return null;
 		}
           
  
    /**
     * Builds the editor in a fixed order: the standard guides go into storage and the new standard
     * becomes the current guide, then come the images, menus, layout and marker state. Any
     * exception is reported and leaves the frame only partly built.
     */
    public ColorGuideEditor(FTCentral caller)
		{ try { 
		  fTCentral_ = caller;
		  	editor_ = this;
			setTitle("Color Set Editor");
			setSize(windowWidth_, windowHeight_);
			setMaximumSize(new Dimension(windowWidth_, windowHeight_));
			setMinimumSize(new Dimension(windowWidth_, minWindowHeight_));
			
			// Produce initial IncColor Guide
			String old_standard			= StandardColorGuides.getOldStandard();
			String new_standard			= StandardColorGuides.getNewStandard();
			String pastelRainbow		= StandardColorGuides.getPastelRainbow();
			String flowerPainting		= StandardColorGuides.getFlowerPainting();
			String UtPhomeStates		= StandardColorGuides.getUtterPikeHome();

			Color[]	old_standard_color_guide = parseColorGuideString(old_standard);
			Color[] new_standard_color_guide = parseColorGuideString(new_standard);
			Color[] pastel_color_guide = parseColorGuideString(pastelRainbow);
			Color[] paintedFlowers_color_guide = parseColorGuideString(flowerPainting);
			Color[] UPHomeStations_color_guide = parseColorGuideString(UtPhomeStates);
	
			guideStorage_ = new HashMap<String,ArrayList<Color>>();
			// Numbered names keep the standard sets in this order once updateStorageJMenu sorts
			// the keys. Each entry holds its own list copy, so edits in the editor leave storage
			// unchanged.
			if (new_standard_color_guide != null) guideStorage_.put("1. New Standard", new ArrayList<Color>(Arrays.asList(new_standard_color_guide)));
			
			if (old_standard_color_guide != null) guideStorage_.put("2. Old Standard", new ArrayList<Color>(Arrays.asList(old_standard_color_guide)));
			
			
			if (paintedFlowers_color_guide != null) guideStorage_.put("3. Painted Flowers", new ArrayList<Color>(Arrays.asList(paintedFlowers_color_guide)));
			
			if (paintedFlowers_color_guide != null) guideStorage_.put("4. UP Home", new ArrayList<Color>(Arrays.asList(UPHomeStations_color_guide)));
			
			
			if (pastel_color_guide != null) guideStorage_.put("5.Pastel Rainbow", new ArrayList<Color>(Arrays.asList(pastel_color_guide)));
			
			// The editor starts from the new standard array; in-place edits change this array, but
			// not the list copy stored under its name.
			color_guide_ = new_standard_color_guide;

			// Ceiling of cycle length / 20, the same rule redrawForNewGuide uses; 61 entries give
			// 60 cycle colors and exactly 3 rows.
			paletteRows_ = (color_guide_.length-1)/20 + (((color_guide_.length-1)%20 == 0)? 0 : 1);
		
			int imageWidth = Math.max(viewportInitialWidth_, width_);
			// At least the viewport height: 3 rows need 78 px, so the image is still 628 px high.
			int imageHeight = Math.max((3+paletteRows_*25), viewportInitialHeight_);
			
			paletteImage_ = createPaletteImage(color_guide_, imageWidth, imageHeight);
			// A single square-sized checker tile, stamped under every palette square.
			checkerboardImage_ = new BufferedImage(22,22,BufferedImage.TYPE_INT_ARGB);
			Graphics checkerG = checkerboardImage_.getGraphics();
			createCheckerboardImage(checkerG, 22,22);
			checkerG.dispose();
			menuItemsRequiringInterval_ = new ArrayList<JMenuItem>(30);
			// ---------------------------------------------
			pictureChoosableFileFilter_ = new EditorImageFilter("png, jpg, gif");
			textPngChoosableFileFilter_ = new EditorImageFilter("text, txt, png, ftr");
			fileChooser_ = new FTFileChooser(this);
			pixFileChooser_ = new FTFileChooser(this, "-pixChooser");
			// ----------------------------------------------

			MyWindowListener mwl = new MyWindowListener();
			addWindowListener(mwl);
			addWindowStateListener(mwl);
			addWindowFocusListener(mwl);
			// Created stopped; MyWindowListener starts it when the frame gains focus.
			blinkerTimer_ = new Timer(500,new BlinkenActionListener());
			blinkerTimer_.stop();
		
			// MAIN MENU BAR
			
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
	
	//  ------------- IMPORTS MENU
		importsJMenu_ = new JMenu("Import Colors", true);

		     JMenuItem importTextCSItem = new JMenuItem("Open Color Set File");
			 importTextCSItem.addActionListener( new readLNR("Import Colors->Open Color Set File"));
			 importsJMenu_.add(importTextCSItem);
			
			JMenuItem importPixItem = new JMenuItem("From Picture");
		 	importPixItem.addActionListener( new guideFromPixLNR("Import Colors->From Picture"));
		 	importsJMenu_.add(importPixItem);
			
			JMenuItem importPixCRItem = new JMenuItem("From Picture + Params");
		 	importPixCRItem.addActionListener( new guideFromPixParamsLNR("Import Colors->From Picture + Params"));
		 	importsJMenu_.add(importPixCRItem);
		 
		importsJMenu_.addSeparator();

		// The trap window's port items stay disabled until addTrapFrameToPortMenus enables them.
		trapFrameImportMI_ = new JMenuItem("Trap Window");
		trapFrameImportMI_.addActionListener(new TrapImportLNR());
		trapFrameImportMI_.setEnabled(false);
		importsJMenu_.add(trapFrameImportMI_);
	
	//  ------------- EXPORTS PORT LIST
	exportsJMenu_ = new JMenu("Export Colors", true);
		
		JMenuItem exportCSItem = new JMenuItem("Write Color Set");
		exportCSItem.addActionListener( new writeLNR("Export Colors->Write Color Set"));
		exportsJMenu_.add(exportCSItem);
		
	exportsJMenu_.addSeparator();

		trapFrameExportMI_ = new JMenuItem("Trap Window");
		trapFrameExportMI_.addActionListener(new TrapExportLNR());
		trapFrameExportMI_.setEnabled(false);
		exportsJMenu_.add(trapFrameExportMI_);
			
	//  ------------- EDIT MENU
		JMenu editMenu = new JMenu("Edit", true);
	 
		// Undo and redo start disabled; pushUndo, pushRedo, the pop methods and clearRedo keep
		// each item's enabled state matched to its stack.
		undoMI_ = new JMenuItem("    Undo");
			undoMI_.addActionListener(new undoLNR("Edit->Undo"));
			undoMI_.setEnabled(false);
		editMenu.add(undoMI_);
	
		redoMI_ = new JMenuItem("    Redo");
			redoMI_.addActionListener(new redoLNR("Edit->Redo"));
			redoMI_.setEnabled(false);
		editMenu.add(redoMI_);
	
		editMenu.addSeparator();
	
		overwriteClipAtCurMI_ = new JMenuItem("    Overwrite Clipboardb at Cursor");
		JMenuItem overwriteNameAtCurMI = new JMenuItem("    Overwrite <name> at Cursor");
		editMenu.add(overwriteClipAtCurMI_);
		editMenu.add(overwriteNameAtCurMI);
		overwriteClipAtCurMI_.addActionListener(new overwriteClipAtCurLNR("Edit->Overwrite Clipboardb at Cursor"));
		overwriteNameAtCurMI.addActionListener(new overwriteNameAtCurLNR("Edit->Overwrite <name> at Cursor"));
	
		insertClipAtCursorMI_ = new JMenuItem("(L) Insert Clipboard at Cursor");
		JMenuItem insertNameAtCurMI = new JMenuItem("(L) Insert <name> at Cursor");
		JMenuItem insertNewAtCurMI = new JMenuItem("(L) Insert New at Cursor");
		editMenu.add(insertClipAtCursorMI_);
		editMenu.add(insertNameAtCurMI);
		editMenu.add(insertNewAtCurMI);
		insertClipAtCursorMI_.addActionListener(new insertClipboardLNR("Edit->Insert Clipboard at Cursor"));
		insertNameAtCurMI.addActionListener(new insertNameLNR("Edit->Insert <name> at Cursor"));
		insertNewAtCurMI.addActionListener(new InsertNewLNR("Edit->Insert New"));

		editMenu.addSeparator();

		JMenuItem moveClickedAtCurMI = new JMenuItem("     Move Clicked to Cursor, Repeats");
		editMenu.add(moveClickedAtCurMI);
		moveClickedAtCurMI.addActionListener(new moveClickedToCurLNR("Edit->Move Clicked to Cursor, Repeats"));
		JMenuItem deleteClickedMI = new JMenuItem("(L) Delete Clicked, Repeats");
		editMenu.add(deleteClickedMI);
		deleteClickedMI.addActionListener(new DeleteClickedLNR("Edit->Delete Clicked, Repeats"));
	
		editMenu.addSeparator();
	
		JMenuItem twoClicksCopyColorItem = new JMenuItem("    2 click Copy Color, Repeats");
		JMenuItem twoClicksSwapMI = new JMenuItem("    2 click Swap Colors");
		JMenuItem twoClicksRotateMI = new JMenuItem("    2 click Rotate");
		JMenuItem reverseAllMI = new JMenuItem("    Reverse All");
		reverseAllMI.addActionListener(new ReverseAllLNR("Edit->Reverse All"));
		twoClicksCopyColorItem.addActionListener(new TwoClickCopyLNR("Edit->2 click Copy Color"));
		twoClicksSwapMI.addActionListener(new TwoClickSwapLNR("Edit->2 click Swap Colors"));
		twoClicksRotateMI.addActionListener(new TwoClickRotateLNR("Edit->2 click Rotate"));
		editMenu.add(twoClicksCopyColorItem);
		editMenu.add(twoClicksSwapMI);
		editMenu.add(twoClicksRotateMI);
		editMenu.add(reverseAllMI);

	
	//  ------------- INTERVAL MENU
	JMenu intervalMenu = new JMenu("Interval", true);
	
	JMenuItem unsetIntItem = new JMenuItem("    Unset Interval");
		 // Items that need an interval are registered in menuItemsRequiringInterval_, so they are
		 // enabled only while an interval exists.
		 menuItemsRequiringInterval_.add(unsetIntItem);
		 unsetIntItem.addActionListener(new unsetIntervalLNR ("Interval->Unset Interval"));
		 intervalMenu.add(unsetIntItem);
	
	JMenuItem setIntItem = new JMenuItem("    2 click Set Interval");
		setIntItem.addActionListener(new setInterval2cLNR("Interval->2 click Set Interval"));
	intervalMenu.add(setIntItem);
	
	JMenuItem setIntAllItem = new JMenuItem("    Set Interval to All");
		setIntAllItem.addActionListener(new setIntervalToAllLNR ("Interval->Set Interval to All"));
	intervalMenu.add(setIntAllItem);
	
	intervalMenu.addSeparator();

	JMenuItem moveIntToCurItem = new JMenuItem("    Move Interval to Cursor");
	 	menuItemsRequiringInterval_.add(moveIntToCurItem);
	 	moveIntToCurItem.addActionListener(new MoveIntToCurLNR ("Interval->Move Interval to Cursor"));
	intervalMenu.add(moveIntToCurItem);

	JMenuItem overWriteCopyAtCurItem = new JMenuItem("    Overwrite Copy at Cursor");
		menuItemsRequiringInterval_.add(overWriteCopyAtCurItem);		
		overWriteCopyAtCurItem.addActionListener(new overwriteAtCurLNR("Interval->Overwrite Copy at Cursor"));
	intervalMenu.add(overWriteCopyAtCurItem);
		
	JMenuItem insertCopyAtCurItem = new JMenuItem("(L) Insert Copy at Cursor");
		menuItemsRequiringInterval_.add(insertCopyAtCurItem);
		insertCopyAtCurItem.addActionListener(new insertIntervalLNR ("Interval->Insert Copy at Cursor"));
	intervalMenu.add(insertCopyAtCurItem);
	
	intervalMenu.addSeparator();

	JMenuItem adjHueItem = new JMenuItem("    Adjust Hue...");
		adjHueItem.addActionListener(new AdjHueLNR("Interval->Adjust Hue..."));
		menuItemsRequiringInterval_.add(adjHueItem);
		intervalMenu.add(adjHueItem);

	JMenuItem adjSaturationItem = new JMenuItem("    Adjust Saturation...");
		adjSaturationItem.addActionListener(new AdjSaturationLNR("Interval->Adjust Saturation..."));
		menuItemsRequiringInterval_.add(adjSaturationItem);
	intervalMenu.add(adjSaturationItem);

	JMenuItem adjBrightnessItem = new JMenuItem("    Adjust Brightness/Value...");
		adjBrightnessItem.addActionListener(new AdjBrightnessLNR("Interval->Adjust Brightness..."));
		menuItemsRequiringInterval_.add(adjBrightnessItem);
	intervalMenu.add(adjBrightnessItem);

	JMenuItem adjTransItem = new JMenuItem("    Adjust Transparency...");
		adjTransItem.addActionListener(new AdjTransparencyLNR("Interval->Adjust Transparency..."));
		menuItemsRequiringInterval_.add(adjTransItem);
	intervalMenu.add(adjTransItem);

	intervalMenu.addSeparator();

	JMenuItem sortHueMI = new JMenuItem("    Sort by Hue");
	JMenuItem sortSatMI = new JMenuItem("    Sort by Saturation");
	JMenuItem sortBriMI = new JMenuItem("    Sort by Brightness");
	intervalMenu.add(sortHueMI);
	intervalMenu.add(sortSatMI);
	intervalMenu.add(sortBriMI);
	menuItemsRequiringInterval_.add(sortHueMI);
	menuItemsRequiringInterval_.add(sortSatMI);
	menuItemsRequiringInterval_.add(sortBriMI);
	sortHueMI.addActionListener(new sortIntervalByHueLNR("Interval->Sort by Hue"));
	sortSatMI.addActionListener(new sortIntervalBySatLNR("Interval->Sort by Saturation"));
	sortBriMI.addActionListener(new sortIntervalByBriLNR("Interval->Sort by Brightness"));

	intervalMenu.addSeparator();

	JMenuItem rampRgbItem = new JMenuItem("    Ramp using RGB");
	JMenuItem rampHsbItem = new JMenuItem("    Ramp using HSB");
	JMenuItem rampLiteItem = new JMenuItem("    Ramp using LongH,SB");
		menuItemsRequiringInterval_.add(rampRgbItem);
		menuItemsRequiringInterval_.add(rampHsbItem);
		menuItemsRequiringInterval_.add(rampLiteItem);
		 rampRgbItem.addActionListener(new rampRgbLNR("Interval->Ramp using RGB"));
		 // The boolean makes the LongH,SB item take the long way round the hue circle; the plain
		 // HSB item takes the short way.
		 rampHsbItem.addActionListener(new rampHsbLNR(false, "Interval->Ramp using HSB"));
		 rampLiteItem.addActionListener(new rampHsbLNR(true, "Interval->Ramp using LongH,SB"));
		 intervalMenu.add(rampRgbItem);
		 intervalMenu.add(rampHsbItem);
		 intervalMenu.add(rampLiteItem);


 	intervalMenu.addSeparator();

	JMenuItem reverseIntervalMI = new JMenuItem("    Reverse");
	JMenuItem randomizeIntervalMI = new JMenuItem("    Randomize");
	JMenuItem expandIntervalMI = new JMenuItem("(L) Expand By...");
	JMenuItem deleteIntervalMI = new JMenuItem("(L) Delete Interval");
	menuItemsRequiringInterval_.add(reverseIntervalMI);
	menuItemsRequiringInterval_.add(randomizeIntervalMI);
	menuItemsRequiringInterval_.add(deleteIntervalMI);
	menuItemsRequiringInterval_.add(expandIntervalMI);
	reverseIntervalMI.addActionListener(new ReverseIntLNR("Interval->Reverse"));
	randomizeIntervalMI.addActionListener(new RandomizeIntLNR("Interval->Randomize"));
	expandIntervalMI.addActionListener(new ExpandIntervalLNR("Interval->Expand By..."));
	deleteIntervalMI.addActionListener(new DeleteIntervalLNR("Interval->Delete Interval"));
	intervalMenu.add(reverseIntervalMI);
	intervalMenu.add(randomizeIntervalMI);
	intervalMenu.add(expandIntervalMI);
	intervalMenu.add(deleteIntervalMI);

	
	//  ------------- SETTINGS MENU
	JMenu settingsMenu = new JMenu("Settings", true);
		 
	 clearBoxMI_ = new JMenuItem("Clear Point Box");
		 clearBoxMI_.addActionListener( new clearBoxLNR("Settings->Clear Point Box"));
	 settingsMenu.add(clearBoxMI_);

	JMenuItem checkerboardMI = new JMenuItem("Toggle Checkerboard");
		 checkerboardMI.addActionListener(new checkerboardLNR("Settings->Toggle Checkerboard"));
	settingsMenu.add(checkerboardMI);
		
	 settingsMenu.addSeparator();
		 
	JMenuItem colorCursorItem = new JMenuItem("Set Cursor Color");
	JMenuItem colorIntervalItem = new JMenuItem("Set Interval Color");
	JMenuItem colorPtBoxItem = new JMenuItem("Set Point Box Color");
		 colorCursorItem.addActionListener(new ColorCursorLNR("Settings->Set Cursor Color"));
		colorIntervalItem.addActionListener(new ColorIntervalLNR("Settings->Set Interval Color"));
		colorPtBoxItem.addActionListener(new ColorPtBoxLNR("Settings->Set Point Box Color"));
	settingsMenu.add(colorCursorItem);
	settingsMenu.add(colorIntervalItem);
	settingsMenu.add(colorPtBoxItem);

	 
	//  ------------- STORAGE MENU
	storageJMenu_ = new JMenu("Storage", true);

	copyIntToClipboardMI_ = new JMenuItem("(I)  Copy Interval to Clipboard");
	copyIntToNameMI_ = new JMenuItem("(I)  Copy Interval to <name>");
	copyAllToNameMI_ = new JMenuItem("     Copy All to <name>");
	deleteStorageMI_ = new JMenuItem("     Delete <name>");
	storageJMenu_.add(copyIntToClipboardMI_);
	storageJMenu_.add(copyIntToNameMI_);
	storageJMenu_.add(copyAllToNameMI_);
	storageJMenu_.add(deleteStorageMI_);

	menuItemsRequiringInterval_.add(copyIntToClipboardMI_);
	menuItemsRequiringInterval_.add(copyIntToNameMI_);

	copyIntToClipboardMI_.addActionListener(new copyIntToClipboardLNR("Storage->Copy Interval to Clipboard"));
	copyIntToNameMI_.addActionListener(new copyIntToNameLNR("Storage->Copy Interval to <name>"));
	copyAllToNameMI_.addActionListener(new copyAllToNameLNR("Storage->Copy All to <name>"));
	deleteStorageMI_.addActionListener(new deleteStorageLNR("Storage->Delete <name>"));
	 
	//  ---- MENU ACCELERATORS 
	final int primary = InputEvent.CTRL_DOWN_MASK;
	// Clipboard overwrite uses this secondary modifier (Meta on macOS, Alt elsewhere), so it can
	// share the V key with insert on Ctrl.
	final int secondary = System.getProperty("os.name").startsWith("Mac") ? 
		InputEvent.META_DOWN_MASK : InputEvent.ALT_DOWN_MASK;

	twoClicksSwapMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, primary));
	setIntAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, primary));
	copyIntToClipboardMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, primary));
	deleteClickedMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.META_DOWN_MASK));
	deleteIntervalMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, primary));
	rampHsbItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, primary));
	setIntItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, primary));
	moveClickedAtCurMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, primary));
	moveIntToCurItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, primary));
	importTextCSItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, primary));
	importPixItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, primary));
	redoMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, primary));
	reverseIntervalMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, primary));
	exportCSItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, primary));
	overwriteClipAtCurMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, secondary));
	insertClipAtCursorMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, primary));
	undoMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, primary));

//  ------------- HELP MENU
		JMenu help = new JMenu("Help", true);
	
		JMenuItem about = new JMenuItem("About Color Editor");
			about.addActionListener( new HelpActionLNR("Help->About Color Editor") );
		help.add(about);
		
		//  ------------- END MENUS
	menuBar.add(importsJMenu_);
	menuBar.add(exportsJMenu_);
	menuBar.add(editMenu);
	menuBar.add(intervalMenu);
	menuBar.add(settingsMenu);
	menuBar.add(storageJMenu_);
	menuBar.add(help);
	
	
	// ---------------------------------------------------------------------------------------
	//    LAYOUT MANAGER
	// ---------------------------------------------------------------------------------------
	setLayout(new BorderLayout(0, 0));
	
	JPanel top = new JPanel();
		getContentPane().add(top, BorderLayout.NORTH);
		// Two rows of four, filled in add order: the first row holds the label and three buttons,
		// the second the non-divergence swatch, the two text fields and the instruction label.
		top.setLayout(new GridLayout(2,4));			// rows, cols

		
		JLabel nonDivLabel = new JLabel("Non-divergence Color");
			nonDivLabel.setHorizontalAlignment(SwingConstants.CENTER);
			nonDivLabel.addMouseListener(new DocuMouseListener("Non-divergence Color"));

			
		top.add(nonDivLabel);
	
		// buttons, row 1, col 2 and col 3
		JButton setCount = new JButton("Resize Color Set");
		setCount.setHorizontalAlignment(SwingConstants.CENTER);
		setCount.addActionListener(  new ColorCountButtonLNR("Button:Resize Color Set") );
		top.add(setCount);
	
		JButton rotateButton = new JButton("Rotate Colors");
		rotateButton.setHorizontalAlignment(SwingConstants.CENTER);
		rotateButton.addActionListener( new RotateButtonLNR("Button:Rotate Colors") );
		top.add(rotateButton);


		// Row 1, Col 4; cancel
		cancelButton_  = new JButton("Cancel action") ;
		cancelButton_.setHorizontalAlignment(SwingConstants.CENTER);
		cancelButton_.addActionListener(new CancelButtonLNR("Button:Cancel action"));
		cancelButton_.setEnabled(false);
		top.add(cancelButton_);
	
		
		// LayeredPanel comprising a checkerboard and a solid color.
		JLayeredPane nonDivLayeredPanel = new JLayeredPane();
		nonDivLayeredPanel.addMouseListener(new nonDivLNR("Non-divergence Color"));
		
	
		
		checkPanel_ = new JPanel()
				{
				@Override
			    protected void paintComponent(Graphics g)
			    	{
			        super.paintComponent(g);
			       createCheckerboardImage(g, this.getWidth(), this.getHeight());
			    	}
				};
				
		checkPanel_.setBounds	(0, 0, 140, 26);
		checkPanel_.setOpaque	(true);
		
		nonDivLayeredPanel.add(checkPanel_, JLayeredPane.DEFAULT_LAYER);

		nonDivColorPanel_ = new JPanel()
				{
				@Override
			    protected void paintComponent(Graphics g)
			    	{
			        super.paintComponent(g);
			        g.setColor ( color_guide_ [color_guide_.length -1] );
			        g.fillRect(0, 0, getWidth(), getHeight());
					}
				};
			nonDivColorPanel_.setBounds (0, 0, 140, 26);
			// Left non-opaque, so its translucent fill blends over the checker layer instead of
			// covering it with a background.
			nonDivColorPanel_.setOpaque(false);
       nonDivLayeredPanel.add(nonDivColorPanel_,JLayeredPane.PALETTE_LAYER);
	   top.add(nonDivLayeredPanel);
		
		// col 2; row 2
		colorCountText_ = new TextField((String.valueOf(color_guide_.length)));
			colorCountText_.addKeyListener(new ColorCountKeyLNR ());
			colorCountText_.addTextListener(new ColorCountTextLNR());
		top.add(colorCountText_);
	
		// col 3; row 2
		rotateText_ = new TextField((String.valueOf(1)));
			rotateText_.addKeyListener(new RotateKeyLNR ());
			rotateText_.addTextListener(new RotateTextLNR());
		top.add(rotateText_);
		
		// col 4; row 2
		instructions_ = new JLabel("-");
		instructions_.setOpaque(true);
			instructions_.setHorizontalAlignment(SwingConstants.CENTER);
		top.add(instructions_);

	
// ------------------------- PALETTE SCROLL PANEL
		palettePanel_ =  new JPanel()
			{
			@Override
		      protected void paintComponent(Graphics g)
	     		{ super.paintComponent(g);
	     		g.setColor(PALETTE_NEUTRAL);
	     		g.fillRect(0,0,this.getWidth(),this.getHeight());
	     		g.setColor(Color.MAGENTA);
	     		 int pnelLen = paletteRows_*25;
	     		 // The full-length line at x 251 lies in the gap between columns 9 and 10. The
	     		 // short lines at 126 and 376 fall between columns 4 and 5 and between 14 and 15,
	     		 // and are drawn on every other row starting with row 0.
	     		 g.drawLine(251, 0, 251, pnelLen);
	     		for (int n1 = 3; n1 < pnelLen; n1 += 50)
	     		  { 
	     			g.drawLine(126, n1, 126, Math.min((n1+22), pnelLen)); 
	     			g.drawLine(376, n1, 376, Math.min((n1+22), pnelLen)); 
	     			}
	     		// The image is drawn at the fixed viewport width and the panel's current height.
	     		if (paletteImage_ != null) g.drawImage(paletteImage_, 0, 0, viewportInitialWidth_, this.getHeight(),this);
	     		paintBox(g);
	     		// updateCursors also flips the blink phase, so successive paints alternate between
	     		// the cursor and the interval markers.
	     		updateCursors(g);
	     		// Takes focus back unless a text field holds it, so the panel's key listener keeps
	     		// receiving the s, d, c, v and p keys.
	     		if (!colorCountText_.hasFocus()
	     			&& !rotateText_.hasFocus()
	     			&& !this.hasFocus() )
	     			this.requestFocusInWindow();
	     		}//paintComponent
			};
			// Transparent gaps in the image let the neutral fill painted beneath show through.
			palettePanel_.setOpaque(false);
			palettePanel_.setBounds(0, 0, paletteImage_.getWidth(), paletteImage_.getHeight());
			palettePanel_.setPreferredSize(new Dimension(paletteImage_.getWidth(), paletteImage_.getHeight()));
			// Mouse events on the panel reach this frame's own MouseListener and
			// MouseMotionListener methods.
			palettePanel_.addMouseListener(this);
			palettePanel_.addMouseMotionListener(this);
			palettePanel_.addKeyListener(new MyKeyListener());
			palettePanel_.setFocusable(true);

				// scroll panel													
		rowNumbersPanel_ = new JPanel();
		rowNumbersPanel_.setBackground(Color.GREEN);			
		rowNumbersPanel_.setPreferredSize(new Dimension(40,paletteImage_.getHeight()));
															
		scrollPane_ = new JScrollPane(	palettePanel_,	JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
															JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane_.setRowHeaderView(rowNumbersPanel_);   
		scrollPane_.setVisible(true);
		getContentPane().add(scrollPane_,BorderLayout.CENTER);
		// With the minimum 628 px image this gives 25 label cells, and only the first paletteRows_
		// of them get numbers.
		labelRows((paletteImage_.getHeight()-3)/25);
		
		
		// Fills the Storage menu with the fixed items and the standard set names.
		updateStorageJMenu();
		
		// The cursor starts at index 0 with no interval. Current and desired values match, so the
		// first paint erases nothing.
		cursorPosition_		= 0;			// Position of the cursor. 	
		desiredCursorPosition_	= 0;
		
		cursorVisible_		= true;			// Blinks on and off
		cursorColor_		= Color.YELLOW;
		
		intervalStart_		= -1; 
		desiredIntervalStart_= -1;			// The interval is from intervalStart_ thru intervalEnd_
		intervalEnd_		= -1; 
		desiredIntervalEnd_	= -1;			// Any of these is -1 if there is no Interval.
		intervalColor_		= Color.CYAN;
		
// Requests focus so keystrokes go to the palette panel.
palettePanel_.requestFocus(false);
		
		} // TRY
		catch(Throwable t)
			{ FTCentral.message("ColorGuideEditor.<init> ERROR: \n    "
					+ FTCentral.getExceptionSynopsis(t), true);
			}
		}
	
	public FTCentral getFTCentral() { return fTCentral_; }
		
		
		// ----------------------------------------------------
	// ----------------------------------------------------
	// ------------------- PALETTE DRAWING
	// ----------------------------------------------------

	// Put numbers to the row panel in col 0, one for each row
	private void labelRows(int highestRow)
		{ rowNumbersPanel_.setLayout(new GridLayout(highestRow, 1));
		// The grid has one cell per row; filled rows show the index of their first color, so the
		// third row reads 40, and the remaining cells stay blank.
		for(int n1 = 0; n1 < highestRow; ++n1)
			{ JLabel newLabel = new JLabel();
			rowNumbersPanel_.add(newLabel);
			if (n1 < paletteRows_)
				{ newLabel.setText(String.valueOf(n1 * 20));
				newLabel.setHorizontalAlignment(JLabel.CENTER);
				}
			}
		}
	
/**
 * Fills the area with 4 px cells that alternate black and white by the parity of column plus row,
 * so the cell at (4, 0) is white and the one at (4, 4) is black.
 */
static public void createCheckerboardImage(Graphics g, int widthPx, int heightPx)
		{
	try { 
		Color[] patchColor = {Color.BLACK, Color.WHITE};
		for(int y1 = 0; y1 < heightPx; y1 += checkSize_)
			{ 
			for(int x1 = 0; x1 < widthPx; x1 += checkSize_)
				{
				g.setColor(patchColor[(y1/checkSize_ + x1/checkSize_) % 2]);
				g.fillRect(x1, y1, checkSize_, checkSize_);
				}
			}
		}
		catch(Throwable t) { message("ColorGuideEditor.createCheckerboardImage Error: ", t); }
		}

		

/**
 * Renders paletteRows_ rows of squares, so paletteRows_ must already match colorArray. Index i
 * goes to column i % 20 and row i / 20, placing index 23 at (78, 28). Returns null after reporting
 * when drawing fails, and disposes the Graphics in every case.
 */
private BufferedImage createPaletteImage(Color[] colorArray, int width_, int height_)
{	
	Graphics g = null;
	try { 
	final int rowBreak = 20;						// Max 20 colors per row
	int lastIndex = colorArray.length -1;
	BufferedImage image1 = new BufferedImage(width_, height_, BufferedImage.TYPE_INT_ARGB);
	g = image1.getGraphics();
	
	// Draw the checkerboard or PALETTE_NEUTRAL under each color, then the color itself.
	for (int rowNum = 0; rowNum < paletteRows_ ; ++rowNum)
		{ int y = 3 + rowNum * 25;					// color square is 22 px plus 3 px border
		for (int colNum = 0; colNum < rowBreak; ++colNum)
			{ int index = rowNum*rowBreak + colNum;
				// Stops before the last entry, the non-divergence color, which appears in its own
				// swatch rather than in the grid.
				if (index >= lastIndex) break;
			int x = 3 + colNum * 25;
			// The underlay is drawn first, so a translucent color blends over the checker tile or
			// the gray.
			if (showCheckerboardP_) g.drawImage(checkerboardImage_, x, y, editor_);
			else { g.setColor(PALETTE_NEUTRAL);
				g.fillRect(x, y, 22, 22);
				}
			g.setColor (colorArray [index]);
			g.fillRect(x, y, 22, 22);	
			}//for colNum
		}// end for rowNum
		
	return image1;
	}
	catch(Throwable t)
		{ message("ColorGuideEditor.createPaletteImage Error: ", t);
		return null;
		}
	finally {if (g != null) g.dispose(); }
	}
	
	
// ------------------- PORT MENUS FOR DRAWING WINDOWS
public void addToPortMenus(FTWindow drawingWindow)
	{
	// Each drawing window gets one numbered entry in both the import and the export menu;
	// removeFromPortsMenus finds them again by that number.
	JMenuItem importItem = new JMenuItemWithNumber(drawingWindow.frameNumber());
	importItem.addActionListener(new ImportLNR(drawingWindow));
	JMenuItem exportItem = new JMenuItemWithNumber(drawingWindow.frameNumber());
	exportItem.addActionListener(new ExportLNR(drawingWindow));
	importsJMenu_.add(importItem);
	exportsJMenu_.add(exportItem);
	}

/**
 * Removes the first item carrying the window number from each port menu, and reports any menu in
 * which none is found.
 */
public void removeFromPortsMenus(int windowNumber)
	{
	ArrayList<JMenu> portMenus = new ArrayList<JMenu>();
	portMenus.add(importsJMenu_);
	portMenus.add(exportsJMenu_);
	for (JMenu menu : portMenus)
		{
		int foundIndex = -1;
		for (int n1 = 0; n1 < menu.getItemCount(); ++n1)
			{ JMenuItem item = menu.getItem(n1);
			if ((item instanceof JMenuItemWithNumber)
					&& (((JMenuItemWithNumber) item).getNumber() == windowNumber))
				{ foundIndex = n1;
				break;
				}
			}
		if (foundIndex >= 0) menu.remove(foundIndex);
		else FTCentral.message("Error in ColorGuideEditor.removeFromPortsMenus - no window " + windowNumber
				+ " found in " + menu.getText(), true);
		}
	}

/**
 * Menu item labeled with a drawing window's number, which removeFromPortsMenus matches against.
 */
public static class JMenuItemWithNumber extends JMenuItem
		{
		final int myWindowsNumber;
			
		public JMenuItemWithNumber(int windowNumber)
			{ super("Drawing Window " + windowNumber);
			this.myWindowsNumber = windowNumber;
			}
		
		public int getNumber() { return myWindowsNumber; }
		}

/**
 * Enables or disables both trap window items together.
 */
public void addTrapFrameToPortMenus(boolean addTrapFrameP)
	{
	trapFrameImportMI_.setEnabled(addTrapFrameP);
	trapFrameExportMI_.setEnabled(addTrapFrameP);
	}

/**
 * Replaces the guide with the trap image's colors as one undoable step that also clears redo.
 */
class TrapImportLNR implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
			{
			try {
				// getColors builds a new array from the trap image's color table, or gives null
				// when the image is not indexed.
				Color[] colorGuide = FTCentral.getTrapFrame_static().getColors();
				if (colorGuide == null) message("The trap image has no color table.");
				else ColorGuideEditor.this.setColorGuide(colorGuide, true /*clear redo*/, true /*record undo*/);
				}
			catch (Throwable t)
				{ message("ColorGuideEditor.TrapImportLNR Error: ", t); }
			}
	}

/**
 * Sends as many leading entries as the trap window accepts, one index at a time. When the whole
 * guide fits, the non-divergence entry is sent like any other color.
 */
class TrapExportLNR implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
			{
			try {
				// The trap window holds 256 colors; only the last one set rebuilds its color model.
				int count = Math.min(color_guide_.length, TrapFrame.indexedColors);
				for (int i = 0; i < count; ++i)
					FTCentral.getTrapFrame_static().setColorAtIndex(i, color_guide_[i], i == count - 1);
				}
			catch (Throwable t)
				{ message("ColorGuideEditor.TrapExportLNR Error: ", t); }
			}
	}
	
/**
 * Imports a drawing window's guide, copying the array first so that in-place edits here act only
 * on the editor's copy.
 */
class ImportLNR implements ActionListener
	{
	final FTWindow myDrawingWindow;
	
	public ImportLNR(FTWindow drawingWindow)
		{ this.myDrawingWindow = drawingWindow; }
	
		@Override
		public void actionPerformed(ActionEvent e)
			{
			try {
				myDrawingWindow.toFront();
				Color[] imported_color_guide = myDrawingWindow.canvas().getColorGuide();
				Color[] colorGuide = Arrays.copyOf(imported_color_guide, imported_color_guide.length);
				ColorGuideEditor.this.setColorGuide(colorGuide, true /*clear redo*/, true /*record undo*/);
				}
			catch (Throwable t)
				{
				FTCentral.message("Error in ImportLNR.actionPerformed - Drawing Window "
						+ ((myDrawingWindow == null)? "NULL" : myDrawingWindow.frameNumber())
						+ "\n    " + FTCentral.getExceptionSynopsis(t), true);
				}
			}
	}

/**
 * Sends the current guide to one drawing window.
 */
class ExportLNR implements ActionListener
	{
	final FTWindow myDrawingWindow_;
	
	public ExportLNR(FTWindow drawingWindow)
		{ this.myDrawingWindow_ = drawingWindow; }
	
		@Override
		public void actionPerformed(ActionEvent e)
			{
			try {
				// The drawing window gets its own copy of the color guide.
				myDrawingWindow_.toFront();
				Color[] colorGuide = Arrays.copyOf(color_guide_, color_guide_.length);
				myDrawingWindow_.canvas().setColorGuide(colorGuide);
				}
			catch (Throwable t)
				{
				FTCentral.message("Error in ExportLNR.actionPerformed - Drawing Window "
						+ ((myDrawingWindow_ == null)? "NULL" : myDrawingWindow_.frameNumber())
						+ "\n    " + FTCentral.getExceptionSynopsis(t), true);
				}
			}
	}

/**
 * Sends the named stored set to the window, or the current guide when no set has that name. Either
 * way the window receives a new array, and a stored set's last entry becomes the window's
 * non-divergence color.
 */
public void exportColorSet(String desiredName, FTWindow drawingWindow)
	{ ArrayList<Color> encClrList = null;
	encClrList = guideStorage_.get(desiredName);
	if (encClrList == null) 
		{
		Color[] encodedColors = Arrays.copyOf(color_guide_, color_guide_.length);
		drawingWindow.canvas().setColorGuide(encodedColors);
		}
	else
		{
		Color[] encodedColors = (Color[]) encClrList.toArray(new Color[0]);
		drawingWindow.canvas().setColorGuide(encodedColors);
		}
	}

// ----------------------------------------------------
// ----------------------------------------------------
// ------------------- SAVING OF STATE FOR UNDO, ETC.
// ----------------------------------------------------
private void setColorGuide(	Color[] colorGuide, 
							boolean clearRedoP, boolean recordUndoP)
	{
	// Replaces the whole guide as one undo step. Fresh edits pass (true, true): redo is cleared
	// and the outgoing guide goes on the undo stack. runUndo passes (false, false), so the
	// outgoing guide goes on the redo stack instead. Redo passes (false, true), which returns it
	// to the undo stack while keeping the rest of the redo history. The record keeps the outgoing
	// array itself, not a copy.
	if (clearRedoP) clearRedo();
	GuideUndoRecord gur = new GuideUndoRecord(color_guide_);
	if (recordUndoP) { pushUndo(gur); }
		else pushRedo(gur);
 	
	// The previous length lets redrawForNewGuide tell whether the row count changed.
	int oldLen = (color_guide_ == null)? 0 : color_guide_.length;
	color_guide_ = colorGuide;
	
	// The marker check must follow the assignment, because it compares the markers against the new
	// length.
	checkMarkerValidity();
	redrawForNewGuide(oldLen);
	
	}
	
/**
 * An interval end may be at most length - 2, the last cycle color, while the cursor may sit on the
 * non-divergence entry at length - 1. Only the desired fields change, so updateCursors applies the
 * reset on the next paint. For example, shrinking 41 entries to 31 drops an interval ending at 35
 * and moves a cursor at 40 to 0.
 */
private void checkMarkerValidity()
	{
	// Drop the interval and cursor when they fall outside the new guide.
	if ((intervalStart_ > color_guide_.length - 2) || (intervalEnd_ > color_guide_.length - 2))
		{
		desiredIntervalStart_ = -1;
		desiredIntervalEnd_ = -1;
		}

	if (cursorPosition_ > color_guide_.length -1) desiredCursorPosition_ = 0;
	}
	
/**
 * Also returns focus to the palette panel, so its keyboard shortcuts keep working after a menu or
 * dialog edit.
 */
private void pushUndo(UndoRecord urec)
	{
	undoStack_.push(urec);
	undoMI_.setEnabled(true);  
	palettePanel_.requestFocus(false);
	}
	
private void pushRedo(UndoRecord urec)
	{
	redoStack_.push(urec);
	redoMI_.setEnabled(true);  
	}
	
/**
 * Stack.pop throws on an empty stack, so callers check first; the menu item's enabled state then
 * follows what remains.
 */
private UndoRecord popUndo()
	{
	UndoRecord result = undoStack_.pop();
	undoMI_.setEnabled(!undoStack_.isEmpty());
	return result;
	}
	
private UndoRecord popRedo()
	{
	UndoRecord result = redoStack_.pop();
	redoMI_.setEnabled(!redoStack_.isEmpty());
	return result;
	}
	
/**
 * Each fresh edit calls this, so a redo is never applied on top of a different state.
 */
private void clearRedo()
	{
	redoStack_.clear();
	redoMI_.setEnabled(false);  
	}
	
// ----------------------------------------------------
// ----------------------------------------------------
// ------------------- UTILITY
// ----------------------------------------------------

// Used to notify user when entry is valid; and when only command is cancel.
private void instruction(String inst)
	{ instructions_.setText(inst);
	// "-" or empty text resets the label and the cancel button to gray and disables cancel. Any
	// other text is shown as a prompt on green, with cancel enabled and pink.
	if ((inst.equals("-")) || inst.isEmpty())
		{
		instructions_.setBackground(Color.LIGHT_GRAY);
		cancelButton_.setBackground(Color.LIGHT_GRAY);
		cancelButton_.setEnabled(false);
		}
		else
			{
			instructions_.setBackground(LIGHT_GREEN);
			cancelButton_.setBackground(Color.PINK);
			cancelButton_.setEnabled(true);
			}
	}
	
/**
 * Column 2, row 1 gives (53, 28): the 3 px margin plus 25 px per square in each direction.
 */
private IntPoint colRow2UpperLeft(int column, int row)
	{ return new IntPoint(3+column*25, 3+row*25);}

/**
 * Converts an AWT point to the integer form.
 */
private int point2ColorIndex(Point pt)
	{ return point2ColorIndex(new IntPoint( (int)pt.getX(), (int)pt.getY() ));}
	
/**
 * Each 25 px cell includes the gap to the left of and above its square, so x from 0 to 24 is
 * column 0, and x beyond the 20th column is clamped to column 19. For example, (130, 60) gives
 * column 5, row 2, index 45. Results below 0 or above the length become -1; callers check the rest
 * against length - 1 themselves.
 */
private int point2ColorIndex(IntPoint pt)
		{ int x = pt.getX(); int y = pt.getY();
		int column = Math.min (x/25, 19);
		int row = y/25;
		int result = row*20 + column;

		if ((result < 0) || (result > color_guide_.length))	 result = -1;
		return result;
		}

/**
 * Inverse of the grid layout: index 45 goes to column 5, row 2, at (128, 53).
 */
private IntPoint colorIndex2UpperLeft(int colorIndex)
	{ int column = colorIndex % 20; int row = colorIndex/20;
	return colRow2UpperLeft(column, row);
	}
	
	
/**
 * Redraws one square with the same underlay-then-color layering as createPaletteImage;
 * changeColors passes the palette image's Graphics here.
 */
private void paintColorIndex(int colorIndex, Graphics g_)
	{
	Graphics g = g_;
	IntPoint upperLeft = colorIndex2UpperLeft(colorIndex);
	int x = upperLeft.getX();
	int y = upperLeft.getY();
	try { 
		if (showCheckerboardP_) g.drawImage(checkerboardImage_, x, y, editor_);
		else { g.setColor(PALETTE_NEUTRAL);
			g.fillRect(x, y, 22, 22);
			}
		g.setColor (color_guide_ [colorIndex]);
		g.fillRect(x, y, 22, 22);	
		}
	catch(Throwable t) { message("ColorGuideEditor.paintIndex Error: ", t); }
	}
	
/**
 * Any non-negative value shows the box around the color at that value modulo the cycle length; -1
 * removes it.
 */
public void setBoxIndex(int colorIndex)
	{ ptBoxLoopCount_ = colorIndex; repaint(); }
	
/**
 * With 40 cycle colors, a count of 95 boxes index 15. Three nested rectangles start 1 px outside
 * the square and grow 1 px outward each. The Clear Point Box item is enabled only while a box
 * shows.
 */
private void paintBox(Graphics g_)
	{ 
	Graphics g = g_;
	
	if (ptBoxLoopCount_ < 0)
		{ clearBoxMI_.setEnabled(false);
		return;
		}
	clearBoxMI_.setEnabled(true);
	int colorIndex = ptBoxLoopCount_%(color_guide_.length -1);

	IntPoint upperLeft = colorIndex2UpperLeft(colorIndex);
	int x = upperLeft.getX() - 1;
	int y = upperLeft.getY() - 1;
	int len = 22 + 1; 
	int thickness = 3;
	try { 
		g.setColor (boxColor_);
		for (int n = 0; n < thickness; ++n)
			g.drawRect(x-n, y-n, len+2*n, len+2*n);	

 		}
	catch(Throwable t) { message("ColorGuideEditor.paintIndex Error: ", t); }
	}

/**
 * Reads len cycle colors starting at startIndex, wrapping past the last cycle color back to 0, so
 * the non-divergence entry is never read in the loop. With 40 cycle colors, start 38 and len 4
 * give indices 38, 39, 0 and 1. The non-divergence color is appended when asked for.
 */
private Color[] getColors(int startIndex, int len, boolean getsNonDivP)
	{ 
	int cycleLen = color_guide_.length - 1;
	Color[] clrList = new Color[len + ((getsNonDivP)? 1 : 0)];
	for (int n1 = 0; n1 < len; ++ n1)
		{
		int index = (n1 + startIndex) % (cycleLen);
		clrList[n1] =  color_guide_[index];
		}
	if (getsNonDivP) clrList[len] =  color_guide_[color_guide_.length -1];
	return clrList;
	}
	
/**
 * The count comes from startIndex and endIndex and wraps when end precedes start, while reading
 * begins at intStartIncl. With 40 cycle colors, start 35 and end 4 give -30 + 40 = 10 colors: 35
 * to 39, then 0 to 4. An end exactly one before the start yields the whole cycle.
 */
private Color[] getColors(int intStartIncl, int startIndex, int endIndex, boolean getsNonDivP)
	{
	int cycleLen = color_guide_.length - 1;
	int len = endIndex - startIndex + 1;
	if (len <= 0) len += color_guide_.length -1;

	Color[] clrList = new Color[len + ((getsNonDivP)? 1 : 0)];
	for (int n1 = 0; n1 < len; ++ n1)
		{
		int index = (n1 + intStartIncl) % (cycleLen);
		clrList[n1] =  color_guide_[index];
		}
	if (getsNonDivP) clrList[len] =  color_guide_[color_guide_.length -1];
	return clrList;
	}
	
/**
 * Returns a new array of the interval's colors, or null when either end lies outside the cycle,
 * which includes the unset value -1.
 */
private Color[] getIntervalColors(boolean getsNonDivP)
	{ if (	(0 <= intervalStart_) && (intervalStart_ < color_guide_.length -1)
			&& (0 <= intervalEnd_) && (intervalEnd_ < color_guide_.length -1)
			)
		{
		return (getColors(intervalStart_, intervalStart_, intervalEnd_,getsNonDivP));
		}
	else return null;
	}
	
/**
 * Writes the colors into the cycle from startIndex, wrapping: start 39 with three colors on a
 * 40-color cycle writes 39, 0 and 1. When saving for undo, it first reads the colors about to be
 * overwritten into a ColorsUndoRecord and clears redo. Each changed square is repainted into
 * paletteImage_, so the image is not rebuilt whole.
 */
private void changeColors(int startIndex, boolean saveForUndoP, Color... clrList)
	{	
	Graphics g = null;
	try { int len = clrList.length;
	int	cycleLen = color_guide_.length -1 ;

	// A start at the non-divergence index changes only that entry, using the first color given.
	if (startIndex == cycleLen)
		{
		changeNonDivColor(saveForUndoP, clrList[0]);
		nonDivColorPanel_.repaint();
		return;
		}
	if (saveForUndoP) 
		{
		Color[] saveColors = getColors (startIndex, len, false);
		pushUndo	(new ColorsUndoRecord ( startIndex, saveColors));
		clearRedo();
		}
	
	g = paletteImage_.getGraphics();
	for (int n1 = 0; n1 < len; ++ n1)
		{
		int index = ((n1 + startIndex) % cycleLen);
		color_guide_[index] = clrList[n1];
		paintColorIndex(index, g);
		}
	palettePanel_.repaint();
	}
	catch(Throwable t) { message("ColorGuideEditor.changeColors Error:", t); }
	finally { if (g != null) g.dispose(); }
	}

/**
 * Does nothing when the color is unchanged, so no empty undo step is recorded. The record stores
 * the index, so undo can tell whether the guide length has changed since.
 */
private void changeNonDivColor(boolean saveForUndoP, Color clr)
	{ Color prevColor = color_guide_[color_guide_.length - 1];
	if (! prevColor.equals(clr))
		{
		if (saveForUndoP) 
			pushUndo (new NonDivUndoRecord(prevColor, color_guide_.length - 1));

		color_guide_[color_guide_.length - 1] = clr;
		nonDivColorPanel_.repaint();
		}
	}

/**
 * Moves each cycle color n to (n + shift) mod cycle length and leaves the non-divergence color in
 * place, as one whole-guide undo step. The shift is normalized into 0 to cycle - 1, so negative
 * amounts rotate backward: with 40 cycle colors, -3 becomes 37 and 43 becomes 3. A zero shift
 * returns without recording anything.
 */
private void rotateColors(int amount)
	{ Color[] next_color_guide;
	int	cycleLen = color_guide_.length -1 ;
	int shift = ((amount % cycleLen) + cycleLen) % cycleLen;
	if (shift == 0) return;

	next_color_guide = new Color[color_guide_.length];
	for( int n1 = 0; n1 < cycleLen; ++n1)
		next_color_guide[(n1 + shift) % cycleLen] = color_guide_[n1];
		
	next_color_guide[cycleLen] = color_guide_[cycleLen];
	
	setColorGuide(next_color_guide, true, true);
	}

/**
 * Builds a guide whose cycle has newLen_ colors and keeps the non-divergence color last. A shorter
 * cycle keeps the leading colors; a longer one is padded with transparent black, so growing a
 * 40-color cycle to 45 copies 40 and adds 5. Returns false, with a message, when the length is
 * unchanged, so callers clear redo only after a real change.
 */
private boolean createNewColorGuide(int newLen_)
	{ // Preserves the non-divergence color, which is passed in as the last entry in color_guide_
	
	int cycleLen = color_guide_.length - 1;
	int newLen = newLen_ + 1;
	Color[] newColGuide = new Color[newLen];

	newColGuide[newLen-1] = color_guide_[cycleLen];

	if (cycleLen == newLen-1) 
		{
		message("Size is unchanged; there's nothing to do.");
		return false;
		}
	
	if (cycleLen > newLen-1)
		System.arraycopy(color_guide_, 0, newColGuide, 0, newLen-1);
	
	else	// New one is longer than old one.
		{
		Color fillColor = new Color(0,0,0,0);
		System.arraycopy(color_guide_, 0, newColGuide, 0, cycleLen);
		for (int n1 = cycleLen; n1 < newLen - 1; ++n1) 
			newColGuide[n1] = fillColor;
		}

	setColorGuide(newColGuide, true, true);
	return true;
	}
	
/**
 * Recomputes the row count and rebuilds the palette image for the new guide, then updates the
 * count field to the new total. The panel size and the row header are redone only when the row
 * count changes, as when going from 41 to 42 entries moves from 2 rows to 3.
 */
private void redrawForNewGuide(int prevLen)
	{ 
	int	lastIndex = color_guide_.length -1 ; 		
	
	// Row count of the previous guide, by the same ceiling rule as paletteRows_.
	int prevRows = (prevLen-1)/20 + ((((prevLen-1)%20 == 0)? 0 : 1));
	paletteRows_ = lastIndex/20 + (((lastIndex%20 == 0)? 0 : 1));
	
	int imageWidth = Math.max(viewportInitialWidth_, width_);
	int imageHeight = Math.max((3+paletteRows_*25), viewportInitialHeight_);
	paletteImage_ = createPaletteImage(color_guide_, imageWidth, imageHeight);
	if (paletteImage_ == null)
		{ messagePopup("An error occurred in ColorGuideEditor.redrawForNewGuide." 
					+ "  Couldn't create a new BufferedImage.");
		return;
		}
		
	// Returns immediately without change, if no change is needed
	changeNonDivColor(false, color_guide_[lastIndex]);
	colorCountText_.setText((String.valueOf(color_guide_.length)));	
	
	if (prevRows != paletteRows_)
		{
	
		palettePanel_.setPreferredSize(new Dimension(imageWidth, imageHeight));
		palettePanel_.setSize(imageWidth, imageHeight)	;				
	
		// A new header panel replaces the old one instead of being relabeled in place.
		rowNumbersPanel_ = new JPanel();
			rowNumbersPanel_.setBackground(Color.GREEN);			
		rowNumbersPanel_.setPreferredSize(new Dimension(40,imageHeight));
			scrollPane_.setRowHeaderView(rowNumbersPanel_);
				labelRows((paletteImage_.getHeight()/25));
		// validate lays out the resized panel before the repaint below.
		editor_.validate();
		}
	editor_.repaint();
	}

		
// ----------------------------------------------------
// ----------------------------------------------------
// ------------------- MOUSE LISTENER
// ----------------------------------------------------	
@Override
public void mouseEntered(MouseEvent arg0) {}

@Override
public void mouseExited(MouseEvent arg0) {}

@Override
public void mouseClicked(MouseEvent arg0) {}

	boolean waitingForDouble_= false;
	int clickCount_ = 0;
	/**
	 * Palette index under the last press, or -1 after a gesture ends; a drag or release pairs it
	 * with the current index to form an interval.
	 */
	int mouseDownColorIndex_ = -1;
	/**
	 * Set while a drag has moved more than 12 px with both ends on cycle colors; mouseReleased
	 * then treats the release as the end of an interval instead of a click.
	 */
	boolean iveBeenDraggedP_ = false;
	MouseEvent singleClickMouseEvent_ = null;
	
	/**
	 * Point of the last press on the palette, or null after a press outside it; the distance from
	 * it decides between a drag and a click.
	 */
	IntPoint mousePressedAnchor_;
	/**
	 * Interval at press time, restored when the release lands on the non-divergence entry while a
	 * click listener waits.
	 */
	int savedIntervalStart_ = -1;
	int savedIntervalEnd_ = -1;


/**
 * Records where a press on a palette square began; presses outside the guide only clear the
 * anchor.
 */
@Override	// mouse clicked, whether single or double
public void mousePressed(MouseEvent e) 

	{	
	int index = point2ColorIndex(e.getPoint());
	if ( (index > color_guide_.length -1 ) || (index < 0))
		{
		mousePressedAnchor_ = null;
		return;
		}
	
	mousePressedAnchor_ = new IntPoint(e);
	savedIntervalStart_ = intervalStart_;
	savedIntervalEnd_ = intervalEnd_;
	mouseDownColorIndex_ = index;
	}

/**
 * Rounded Euclidean distance: (0, 0) to (9, 12) is 15, past the 12 px drag threshold.
 */
private int distance(IntPoint p1, IntPoint p2)
	{ int dx = Math.abs(p1.getX()-p2.getX()); int dy = Math.abs(p1.getY() - p2.getY()); 
	return (int) Math.round( Math.sqrt(dx*dx + dy*dy));
	}

/**
 * Resets the press and drag state once a gesture has been handled.
 */
private void clearMouseVariables()
	{
	savedIntervalStart_ = -1;
	savedIntervalEnd_ = -1;
	mousePressedAnchor_ = null;
	mouseDownColorIndex_ = -1;
	iveBeenDraggedP_ = false;
	}

/**
 * Handles single-click releases. While a click listener waits, a left click goes to it unless the
 * press or the release was on the non-divergence entry. Otherwise, a drag of more than 12 px
 * between two cycle colors sets the interval from the pressed square to the released one (which
 * may run backward and so wrap), and a plain click moves the cursor. The right button edits the
 * clicked cycle color, or describes it with Shift.
 */
@Override
public void mouseReleased(MouseEvent e) 
	{
	// Double and later clicks reset the gesture without acting.
	if (e.getClickCount() != 1) { clearMouseVariables(); return; }

		/* If currently there are ClickListeners on the Stack, it is single-point only
		and no other effect occurs.
		If Button 1 - set Cursor if no IV and no clickListeners.
		if Button 1 && it's within IV, use as the new Cursor */
		
	int index = point2ColorIndex(e.getPoint());
	if ((0 > index) || (index > color_guide_.length -1))
		{ clearMouseVariables(); return; 
		}
	
	boolean clickAtNonDivIndexP = (index== color_guide_.length -1);
	boolean downWasAtNonDivIndexP = (mouseDownColorIndex_ == color_guide_.length -1);
	
	// ClickListeners
	if (e.getButton() == MouseEvent.BUTTON1)
		{ if (!clickListeners_.isEmpty())
			{
			// The click must not be at the nonDiv point.
			if (!clickAtNonDivIndexP && ! downWasAtNonDivIndexP)
				{
				// The listener is popped before it processes the click; one that still needs
				// clicks pushes itself back.
				clickListeners_.pop().processMouseEvent(e, index);
				clearMouseVariables();
				return;
				}
			else 
				{
				// Leaves the listener waiting and restores the interval saved at press time; the
				// mouse variables are not cleared on this path.
				desiredIntervalStart_ 	= savedIntervalStart_;
				desiredIntervalEnd_		= savedIntervalEnd_;
				return;
				}
			}
		else
			{ //  no ClickListeners
			IntPoint upEvtPt = new IntPoint(e);
			// A release more than 12 px from the press after a drag fixes the interval; if either
			// end is off the cycle, only the gesture state is reset.
			int dragDelta = distance(mousePressedAnchor_, upEvtPt);
			boolean endpointsOK_P = (	(0 <= mouseDownColorIndex_) 
										&& (mouseDownColorIndex_ < color_guide_.length -1)
										&& (0 <= index) 
										&& (index < color_guide_.length -1)
										);
		
			// IVE BEEN DRAGGED 
			if (iveBeenDraggedP_ && (dragDelta > 12))
				{
				{ 
				if (endpointsOK_P) 
					{
					desiredIntervalStart_ = mouseDownColorIndex_;
					desiredIntervalEnd_= index;
					}
				clearMouseVariables();
				return;
				}
				}
			//END DRAGGED PROCESSING
			
			if (endpointsOK_P || clickAtNonDivIndexP)
				{ desiredCursorPosition_ = index;
				clearMouseVariables();
				}
			} // NO ClickListeners
		}// MOUSE BUTTON 1
		
		else if (e.getButton() == MouseEvent.BUTTON3)
			{
				if (!clickAtNonDivIndexP)
					{
				Color clr = color_guide_[index];
				if (e.isShiftDown())
					{ 
					// Shift shows the color's numbers; transparency is reported as 255 minus
					// alpha, so an opaque color reads 0.
					float[] hsbVals = new float[3];
					int r = clr.getRed(); int g = clr.getGreen(); int b = clr.getBlue();
					int alpha = clr.getAlpha(); 
					Color.RGBtoHSB(r, g, b, hsbVals);
					JOptionPane.showMessageDialog(this, "Position=" +index
					+ "\nRed=" + r + ", Green=" + g + ", Blue=" + b 
					+ ", Transparency=" + (255 - alpha)
					+ "\nHue=" + hsbVals[0] + ", Saturation=" + hsbVals[1] + ", Brigtness="+ hsbVals[2]); 
					}
					else
						{
						String title = "Choose new value for color " + index;
						// A chosen color that differs from the old one is written as an undoable
						// edit, and redo is cleared.
						Color result = JColorChooser.showDialog( this, title, clr);
						if ((result != null) && (!clr.equals(result)))
							{ changeColors(index, true, result); clearRedo(); }
						}
				}
			} // MOUSE BUTTON 3
		
	}

/**
 * Updates the interval live once a drag passes 12 px between cycle colors, so the markers follow
 * the pointer; starting such a drag abandons any waiting click listener. Moving back within 12 px
 * clears the drag flag, which lets the release count as a click.
 */
@Override
public void mouseDragged(MouseEvent e)
	{
	int dragDelta;
			
	int index = point2ColorIndex(e.getPoint());
	IntPoint ptDrag = new IntPoint(e);
	// A drag can begin without a recorded press on the palette; its first point then becomes the
	// anchor.
	if (mousePressedAnchor_ == null) mousePressedAnchor_ = new IntPoint(e);

	dragDelta = distance (mousePressedAnchor_, ptDrag );
	
	boolean endpointsOK_P = ((0 <= mouseDownColorIndex_) 
			&& (mouseDownColorIndex_ < color_guide_.length -1)
			&&(0 <= index) && (index < color_guide_.length -1));

	if ((dragDelta > 12) && endpointsOK_P) 
		{
		if (!clickListeners_.isEmpty())
			{ clickListeners_.pop(); instruction("-"); 
			}
		iveBeenDraggedP_ = true;
		desiredIntervalStart_ = mouseDownColorIndex_;
		desiredIntervalEnd_ = index;
		}
	else { iveBeenDraggedP_ = false; }
	}

@Override
public void mouseMoved(MouseEvent arg0) {}

// ----------------------------------------------------
// ----------------------------------------------------
// ------------------- ACTION LISTENERS
// ----------------------------------------------------	

// ------------------- BLINKEN: CURSOR AND INTERVAL
	class BlinkenActionListener implements ActionListener
		{
		@Override
		public void actionPerformed(ActionEvent e) 
			{ 
			// Each tick repaints the palette, which flips the blink phase in updateCursors, and
			// then fits the frame around the palette.
			palettePanel_.repaint();

			// The needed height is the palette panel's offset inside the frame plus the image
			// height plus 10 px, capped at the current height, so this can only shrink the frame.
			// An offset of 90 and a 628 px image give 728 in a 742 px frame. The width is forced
			// back to 578.
			int actualHeight;

		// Calculation for proper layout
		actualHeight = Math.min (((int) (palettePanel_.getLocationOnScreen().getY() -	getLocationOnScreen().getY()))
												+ paletteImage_.getHeight()+10, getHeight()); 
		
			if ((getWidth() == windowWidth_) && (getHeight() == actualHeight))
				;
			else setSize (windowWidth_, actualHeight);

			}
		}
	
	/**
	 * Runs the blink timer only while the frame has focus.
	 */
	class MyWindowListener extends WindowAdapter
		{
		@Override
		public void windowGainedFocus(WindowEvent e)
			{ blinkerTimer_.start(); }
		
		@Override
		public void windowLostFocus(WindowEvent e)
			{ blinkerTimer_.stop(); }
		
		@Override public void windowStateChanged(WindowEvent evt)
			{
			int newState = evt.getNewState();
			
			switch(newState)
				{
				case WindowEvent.WINDOW_GAINED_FOCUS :
					{ blinkerTimer_.start(); break; }
				case WindowEvent.WINDOW_LOST_FOCUS :
					{ blinkerTimer_.stop(); break; }
				default :
					break;
				}
			}
		}


	 // ------------------- READING AN IMAGE
class readLNR extends DocuActionListener
		{
		public readLNR(String key)
			{ super(editor_, key); }
		
			@Override
			public void leftClickAction()
				{
				// Loads a guide from a file. .text files hold the version-plus-hex string that
				// readColorGuideFile parses; .png, .ftr and .txt files are opened as images, and
				// the guide comes from the ColorGuide text entry in their PNG metadata. Either
				// success is one undoable step that clears redo.
				try	{ 
					File readFile = fileChooser_.getReadFile("png, gif, ftr, text, txt", true);
					if (readFile != null)
						{ 
						String fileName = readFile.getPath();
						String suff = fileName.toLowerCase();
						// Only ".text" is read as the raw version-plus-hex format; ".txt" goes
						// to the image path, as writeLNR writes it as a PNG.
						if (suff.endsWith(".text"))
							{
							Color[] colorGuide = readColorGuideFile(readFile);
							if (colorGuide != null)	setColorGuide(colorGuide, true, true);
							else message("Incorrect color guide data read from " + fileName + ".");
							return;
							}
						if (!suff.endsWith(".png") && !suff.endsWith(".ftr") && !suff.endsWith(".txt"))
							{
							message( "Only png, ftr, and text (or txt) files are allowed.", true);
							return;
							}
						
						ImageInputStream iis;
						iis = ImageIO.createImageInputStream(new File(fileName));
				
					Iterator<ImageReader> irIter;
					irIter = ImageIO.getImageReaders(iis);
					
					if (irIter.hasNext())
						{
						ImageReader ir = irIter.next();
						ir.setInput(iis);
					
						IIOMetadata im = ir.getImageMetadata(0);
						
						// Reads the metadata in the standard PNG tree format, the same tree
						// createMetadata writes its tEXt entry into.
						Node ptr = im.getAsTree("javax_imageio_png_1.0");
						
						String colorGuideAsString = FTIO.findTextNodeValue(ptr, "ColorGuide");
						
						ir.dispose();
						// The PNG stores the guide in FTCanvas's string format, the same one that a
						// ".text" file holds.
						Color[] colorGuide = FTCanvas.stringAsColorGuide(colorGuideAsString);
						
						// A missing or unparsable entry ends up in the catch below and is reported
						// there.
						if (colorGuide == null)
							throw ( new Exception	("No valid value was recovered for the color guide.")
									);
						else setColorGuide(colorGuide, true, true);
						}	
				
					else message("No reader found.", true);

					iis.flush();
					iis.close();
					} // if (readFile != null)
				else message("No color guide file chosen.");
				}
			catch (Throwable t)
				{ message("ColorGuideEditor.readLNR Error: ", t); }
		
			} // act perf
		} //read png
 

////////////////////////////////////////////////////////
class guideFromPixLNR extends DocuActionListener
		{
		public guideFromPixLNR(String key)
			{ super(editor_, key); }
		
			@Override
			public void leftClickAction()
				{
				// Defaults:
				int colorNum = color_guide_.length;
				ColorRing.Params cgParams;
				
				// Passed to ringFromPixels together with the samples.
				int numSamplesPerAxis = 3;
				
				if (crDialog_ == null) // i.e., this is the first time getColorGuidefrom PIX.. 
					{
					// Then defaults apply
					cgParams = new ColorRing.Params();
					}
				else 
					{
					cgParams = crDialog_.getParams();
					colorNum = crDialog_.getOutputSize();
					}
					
				// Builds a guide from every pixel of the chosen picture through
				// RgbPalette.ringFromPixels, as one undoable step that clears redo.
				try	{ 
					File readFile = pixFileChooser_.getReadFile("png, jpg, jpeg, gif", true);
					if (readFile != null)
						{BufferedImage bufferedImage = file2BufferedImage(readFile);
						// ImageIO.read gives null when no reader fits, and file2BufferedImage has
						// already reported read errors, so this returns quietly.
						if (bufferedImage == null)  return;

					int[] colorValues = collectPixColorData(bufferedImage, numSamplesPerAxis);
	
					int[] colorRing = RgbPalette.ringFromPixels(colorValues, numSamplesPerAxis, colorNum, cgParams);
					Color[] newColorGuide = new Color[colorRing.length];
					for (int i=0; i<colorRing.length; i++)
						newColorGuide[i] = new Color(colorRing[i]);
					setColorGuide(newColorGuide, true, true);
					} // if (readFile != null)
				else message("No file chosen.");
				}
			catch (Throwable t)
				{ 
				FTCentral.message("ColorSetEditor2.guideFromPixLNR Error: "
							+ FTCentral.getExceptionSynopsis(t), true);
				}
			
			}//act perf
			
		}// class guideFromPixLNR 
	
/**
 * Decides whether the next paletteReady call records undo and clears redo (true), or pushes the
 * replaced guide onto the redo stack (false). Each call sets it from its continuePendingP
 * argument, and cancelled resets it to true.
 */
boolean firstColorRingParamEditorUpdateP	= true;

/**
 * Makes a palette from the ColorRingDialog the new guide unless the destination is NONE; for
 * EDITOR_AND_FRACTAL a separate copy also goes to FTCentral. The colors arrive opaque, as in
 * picture import.
 */
@Override
public void paletteReady(int[] colors, 
								ColorRingDialog.Destination destination,
								boolean continuePendingP)
	{
	if (destination == ColorRingDialog.Destination.NONE) return;

	Color[] newColorGuide = new Color[colors.length];
	for (int i=0; i<colors.length; i++)
		newColorGuide[i] = new Color(colors[i]);
	setColorGuide(newColorGuide, firstColorRingParamEditorUpdateP, firstColorRingParamEditorUpdateP);
	firstColorRingParamEditorUpdateP = continuePendingP;
	
	if (destination == ColorRingDialog.Destination.EDITOR_AND_FRACTAL)
		try	{ Color[] cloneColorGuide = Arrays.copyOf(newColorGuide, (color_guide_.length));
			fTCentral_.setActiveColorGuide(cloneColorGuide);
			}
		catch(Throwable t)
			{ FTCentral.message("ColorGuideEditor.paletteReady Error \n    " +
						FTCentral.getExceptionSynopsis(t), true);
			}
	}

/**
 * When asked to remove the dialog's result, resets the flag and runs a single undo.
 */
@Override
public void cancelled(boolean removeRedoP)
	{ if (removeRedoP)
		{
		firstColorRingParamEditorUpdateP = true;
		runUndo();
		}
	}

/**
 * Samples every pixel of a picture and opens a ColorRingDialog on them, with this editor as its
 * listener; results come back through paletteReady and cancelled. The dialog stays in crDialog_
 * for later From Picture imports.
 */
class guideFromPixParamsLNR extends DocuActionListener
	{
	public guideFromPixParamsLNR(String key)
		{ super(editor_, key); }
		
		@Override
		public void leftClickAction()
			{
			try	{ 
			File readFile = pixFileChooser_.getReadFile("png, jpg, jpeg, gif", true);
			if (readFile != null)
				{BufferedImage bufferedImage = file2BufferedImage(readFile);
				if (bufferedImage == null)  return;
			int[] colorValues = collectPixColorData(bufferedImage, 3);
			
			crDialog_ = new ColorRingDialog(editor_, colorValues, editor_);
			FTCentral.setLocationRelativeTo(editor_, crDialog_, false);
			crDialog_.setVisible(true); 
			} // if (readFile != null)
		else message("No file chosen.");
		}
	catch (Throwable t)
		{ FTCentral.message( 
			"ColorSetEditor2.guideFromPixParamsLNR Error: " + FTCentral.getExceptionSynopsis(t),
			true);
		}
		} //act perf
	}// class guideFromPixParamsLNR 

private int[] collectPixColorData(BufferedImage bufferedImage, int every)
	{ // Collects every pixel, column by column; 'every' is not used.
	if (bufferedImage == null)  return null;

	int width = bufferedImage.getWidth();
	int height = bufferedImage.getHeight();
	// Column-major order: pixel (w, h) goes to w * height + h, so in a 3 x 2 image pixel (1, 0)
	// lands at index 2. There is one int per pixel, so memory grows with the picture's size.
	int[] colorValues = new int[width*height];
	for (int w=0; w<width; w++)
		{int colOffset = w*height;
		for (int h=0; h<height; h++)
			{ colorValues[colOffset+h] = bufferedImage.getRGB(w,h);
			}
		}
	return colorValues;
		}
		
//EXPERIMENTAL
private ArrayList<PixColorData> birdsOfAFeather(ArrayList<PixColorData> clrs_, int guideSize,
				float[] weightsHSB)
	{
	// Orders the colors as a greedy chain: starting from the first, each step moves to the nearest
	// unused color by weighted HSB distance. It works on a copy and marks used entries null.
	ArrayList<PixColorData> clrs = new ArrayList(clrs_);
	int numColors = clrs.size();
	ArrayList<PixColorData> newGuide = new ArrayList();
	
	// The sum of the weights bounds the distance. A candidate must be strictly closer than that
	// bound; if none is, the chain stops and null is returned.
	float maxHsbDiff = 0;
	for (int i=0; i< weightsHSB.length; i++) maxHsbDiff += weightsHSB[i];
	
	// Pick a seeker and remove it from the list.
	int seekerIndex = 0;
	PixColorData seeker = clrs.get(seekerIndex);
	newGuide.add(seeker);
	
	while (newGuide.size() < numColors)
		{
		// Remove the seeker i.e., set its position to null.
		clrs.set(seekerIndex, null);
		
		// Find the closest
		float minDiff = maxHsbDiff;
		int clsstInd = -1;
		// The search starts at 1 because index 0 is the first seeker and is already used.
		for (int i=1; i< numColors; i++)
			{ PixColorData candidate = clrs.get(i);
			if (candidate == null) continue;	// i.e., if covered by the seeker.
			
			float hDiff = Math.abs(seeker.hsb[0] - candidate.hsb[0]);
			// Hue wraps around the circle: 0.9 and 0.1 differ by 0.8, which is taken as 0.2.
			if (hDiff > 0.5f) hDiff = 1 - hDiff;
			float totalDiff = (hDiff * weightsHSB[0])
							+ Math.abs((seeker.hsb[1] - candidate.hsb[1])*weightsHSB[1])
							+ Math.abs((seeker.hsb[2] - candidate.hsb[2])*weightsHSB[2]);
			if (totalDiff < minDiff) 
				{ minDiff = totalDiff;
				clsstInd = i;
				}
			} // end for i
		if (clsstInd == -1)
			{ message("ColorGuideEditor.birdsOfAFeather failed to find a neighboring bird for seekerIndex = "
				+ seekerIndex);
			return null;
			}
		seekerIndex = clsstInd;
		seeker = clrs.get(seekerIndex);
		newGuide.add(seeker);
		}
	return newGuide;
	}
	
/**
 * A pixel color with its HSB values and an occurrence count that starts at 1.
 */
static class PixColorData
	{
	public int count = 1;
	public final int rgb;
	public final Color color;
	public final float[] hsb;
	public PixColorData(int rgb, Color color, float[] hsb)
		{ this.rgb = rgb; this.color = color; this.hsb = hsb; }
		public void incCount() { ++count; }
	}

/**
 * Returns null for a null file, for a picture ImageIO has no reader for, or after reporting a read
 * error.
 */
private BufferedImage file2BufferedImage(File file)
	{
	if (file == null)  return null;
	try	{ BufferedImage bufferedImage =  ImageIO.read(file);
		return bufferedImage;
		}
	catch (Throwable t)
		{ message("ColorGuideEditor.file2BufferedImage Error: ", t); return null; }
	}

////////////////////////////////////////////////////////

 // ------------------- SAVING OF COLOR SET INFORMATION
class writeLNR extends DocuActionListener
	{
	public writeLNR(String key)
		{ super(editor_, key); }
		
		@Override
		public void leftClickAction()
			{
		 	// Saves the current guide. A .text name gets the raw version-plus-hex string. A .png
		 	// or .txt name gets a PNG of the palette image that carries the string as a ColorGuide
		 	// text entry, as does any other name after .png is appended; readLNR reads either kind
		 	// back.
		 	try {
			File saveFile = fileChooser_.getSaveFile("png, text, txt", true);
			if (saveFile == null)
				{ message("Write aborted."); return; }

			String suff = saveFile.getPath().toLowerCase();
			if (!suff.endsWith(".text") && !suff.endsWith(".png") && !suff.endsWith(".txt"))
				{
				String fName = saveFile.getPath() + ".png";
				saveFile = new File(fName);
				}
			
			suff = saveFile.getPath().toLowerCase();
			// Serialized by FTCanvas into the string that both file kinds carry.
			String colorGuideAsString = FTCanvas.colorGuideAsString(color_guide_);
		
			if (suff.endsWith(".text"))
				{
				FileWriter fOut = new FileWriter(saveFile.getPath());
		 		BufferedWriter bfOut =  new BufferedWriter(fOut);
		 		bfOut.write(colorGuideAsString);
				bfOut.close();
				}
			else
				{
				IIOMetadata im = createMetadata(colorGuideAsString);
				ImageWriter iw = ImageIO.getImageWritersByFormatName("png").next();
				
				ImageOutputStream outS = new FileImageOutputStream(saveFile);
				iw.setOutput(outS);
				// The palette image is the picture, so the saved file doubles as a preview of the
				// colors.
				IIOImage iioiWrite = new IIOImage(paletteImage_, null, im);
				iw.write(im, iioiWrite, null);
				outS.close();
				iw.dispose();	   
				}
			FTCentral.message("Color set saved to " + saveFile.getPath(), false);
			}
			catch (Throwable t)
				{ message("ColorGuideEditor.writeLNR Error: ", t);
				}
			}	// act perf			   	
		} //class WriteLNR

/**
 * Builds default PNG metadata for an ARGB image and merges in a tEXt chunk whose keyword is
 * ColorGuide and whose value is the guide string.
 */
private static IIOMetadata createMetadata(String metadataString)
			throws IIOInvalidTreeException
	{
	ImageWriter writeP =  ImageIO.getImageWritersByFormatName("png").next();
	IIOMetadata im = writeP.getDefaultImageMetadata(ImageTypeSpecifier
   	.createFromBufferedImageType(BufferedImage.TYPE_INT_ARGB), null);
   
	IIOMetadataNode ftTextTree = new IIOMetadataNode("tEXt");
	IIOMetadataNode ftTextEntry = new IIOMetadataNode("tEXtEntry");
	ftTextEntry.setAttribute("keyword", "ColorGuide");
	ftTextEntry.setAttribute("value", metadataString);
	ftTextTree.appendChild(ftTextEntry);
	IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
	root.appendChild(ftTextTree);
	// mergeTree adds the chunk to the default metadata instead of replacing it.
	im.mergeTree("javax_imageio_png_1.0", root);
	return im;
	}
 
 // ------------------- UNDO, REDO, ETC.
 class undoLNR extends DocuActionListener
	{
	public undoLNR(String key)
		{ super(editor_, key); }
	
	@Override
	public void leftClickAction() { runUndo(); }
	}
	
/**
 * Reverses the top undo record and pushes the state it overwrites onto the redo stack. Whole-guide
 * records go through setColorGuide, and color-span records are written back without creating new
 * undo entries. Non-divergence records swap the color only if the guide length still matches the
 * recorded index.
 */
private void runUndo()
	{
	try	{ if (undoStack_.isEmpty())
			{ message("ColorGuideEditor: no previous state saved."); return; }
	
		UndoRecord urec = popUndo();
		if (urec.getStyle() == UndoRecord.ENTIREgUIDE)
			{ Color[] oldColors = ((GuideUndoRecord) urec).getColorGuide();
			setColorGuide(oldColors, false, false);
			}
		
		else if (urec.getStyle() == UndoRecord.INDEXEDcOLORS) 
			{
			// Chained records are undone together. SwapClickListener pushes an unflagged record
			// and then a flagged one, so this loop pops the flagged record, sees the flag and pops
			// the other as well. The redo copy of the first record popped carries no flag and the
			// copy of the second carries it, so redo takes the pair off in the opposite order,
			// again as one step.
			boolean chained_P = false;
			boolean doNext_P = false;
			do	{ doNext_P =  ((ColorsUndoRecord)urec).continueP();
				int indexOfStart = ((ColorsUndoRecord)urec).getStartIndex();
				Color[] oldColors = ((ColorsUndoRecord)urec).getColors();
				// Reads the current colors over the same span before overwriting them, to build
				// the redo record.
				Color[] saveColors = getColors(indexOfStart, oldColors.length, false);
				pushRedo(new ColorsUndoRecord (indexOfStart, chained_P, saveColors));
				changeColors(indexOfStart, false, oldColors);
				
				if (doNext_P) { urec = popUndo(); chained_P = true; }
				} while (doNext_P);
			} // ColorsUndoRecord
		
		else if (urec.getStyle() == UndoRecord.NONdIVcOLOR) 
			{
			NonDivUndoRecord ndur = ((NonDivUndoRecord)urec);
			Color priorColor = ndur.getColor();
			int colorIndex = ndur.getIndex();
			Color curColor = color_guide_[color_guide_.length - 1];
			int lastIndex = color_guide_.length-1; 
			// If the guide length changed since the record was made, the record is consumed and
			// nothing is restored.
			if (colorIndex != lastIndex)
				message("ColorGuideEditor.undoLNR - ERROR in NonDivUndoRecord: "
								+ "Saved last color index is "
								+ colorIndex + " while current last color index is "
								+ lastIndex);
			else
				{
				NonDivUndoRecord curr = new NonDivUndoRecord(curColor, lastIndex);
				pushRedo(curr);
				color_guide_[lastIndex] = priorColor;
				editor_.repaint();
				}
			}// NONdIVcOLOR
		}// try
		catch(Throwable t)
			{ message("ColorGuideEditor.undoLNR Error: ", t); }
		}
	
/**
 * Mirror of runUndo: each redo record is applied, and the state it replaces goes back on the undo
 * stack without clearing the remaining redo records.
 */
class redoLNR extends DocuActionListener
	{
	public redoLNR(String key)
		{ super(editor_, key); }
	
	@Override
	public void leftClickAction()
		{
		try	{ if (redoStack_.isEmpty())
				{ message("ColorGuideEditor: no redo state saved."); return; }
		
			UndoRecord urec = popRedo();
			if (urec.getStyle() == UndoRecord.ENTIREgUIDE)
				{ Color[] oldColors = ((GuideUndoRecord) urec).getColorGuide();
				setColorGuide(oldColors, false, true);
				}
		
			else if (urec.getStyle() == UndoRecord.INDEXEDcOLORS) 
				{
				boolean chained_P = false;
				boolean doNext_P = false;
				do	{ doNext_P =  ((ColorsUndoRecord)urec).continueP();
					int indexOfStart = ((ColorsUndoRecord)urec).getStartIndex();
					Color[] oldColors = ((ColorsUndoRecord)urec).getColors();
					Color[] saveColors = getColors(indexOfStart, oldColors.length, false);
					pushUndo(new ColorsUndoRecord(indexOfStart, chained_P, saveColors));
					changeColors(indexOfStart, false, oldColors);
					
					if (doNext_P) { urec = popRedo(); chained_P = true; }
					} while (doNext_P);
				}
			else if (urec.getStyle() == UndoRecord.NONdIVcOLOR) 
				{
				NonDivUndoRecord ndur = ((NonDivUndoRecord)urec);
				Color priorColor = ndur.getColor();
				int colorIndex = ndur.getIndex();
				Color curColor = color_guide_[color_guide_.length - 1];
				int lastIndex = color_guide_.length-1; 
				if (colorIndex != lastIndex)
					message("ColorGuideEditor.undoLNR - ERROR in NonDivUndoRecord: "
									+ "Saved last color index is "
									+ colorIndex + " while current last color index is "
									+ lastIndex);
				else
					{
					NonDivUndoRecord curr = new NonDivUndoRecord(curColor, lastIndex);
					pushUndo(curr);
					color_guide_[lastIndex] = priorColor;
					nonDivColorPanel_.repaint();
					}
				}// NONdIVcOLOR
			}// try
			catch(Throwable t)
				{ message("ColorGuideEditor.redoLNR Error: ", t); }
			}
		}
			
// ------------------- INTERVAL AND CLICK LISTENERS
class setInterval2cLNR extends DocuActionListener
	{
	public setInterval2cLNR(String key)
		{ super(editor_, key); }
		
		@Override
		public void leftClickAction()
			{
			try	{ 
			// The listener shows its first prompt as soon as it is built; the next two left clicks
			// on cycle colors become the interval's start and end.
			clickListeners_.push(new setIntervalClickListener());
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.setInterval2cLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
				
			}
		}
	}

 /**
  * Sets the interval from two clicks; an end that comes before the start gives a wrapping
  * interval.
  */
 public  class setIntervalClickListener extends ClickListener
	{ public setIntervalClickListener()
		{
		super(	"Set Interval", 2,
					"Click internal START",
					"Click internal END");
		}
	
	@Override
	boolean processClicks()
		{ desiredIntervalStart_ = indices_[0];
		desiredIntervalEnd_ = indices_[1];
		FTCentral.message(
				"ColorGuideEditor.setIntervalClickListener(1770) desIntSTART <= "
				+ desiredIntervalStart_ + ", desIntEND <= " + desiredIntervalEnd_,
				false);
		// Returning true lets processMouseEvent reset the instruction line.
		return true;
		}
	}
	
	
/**
 * Selects every cycle color, 0 through length - 2, leaving out the non-divergence entry.
 */
class setIntervalToAllLNR extends DocuActionListener
	{
	public setIntervalToAllLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{
		try	{ desiredIntervalStart_ = 0;
			desiredIntervalEnd_ = color_guide_.length -2;
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.setIntervalToAllLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
			}
		}
	}
	
/**
 * Clears the interval; on the next paint updateCursors erases its markers and disables the
 * interval items.
 */
class unsetIntervalLNR extends DocuActionListener
	{
	public unsetIntervalLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{
		try	{ 
			desiredIntervalStart_ = -1;
			desiredIntervalEnd_ = -1;
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.unsetIntervalLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
			}
		}
	}
	
/**
 * Sorts by hue ascending, then brightness descending, then saturation descending, so among equal
 * hues the brighter color comes first. Alpha is ignored.
 */
public static class HueComparator  implements Comparator<Color>
	{ // Returns negative, 0, or positive int if first arg less than, equal to,
	// or greater than the second arg.
	@Override
	public int compare(Color c1, Color c2)
		{ 
		float[] hsbVals1 = Color.RGBtoHSB(	 c1.getRed(), c1.getGreen(), c1.getBlue(), null);
		float[] hsbVals2 = Color.RGBtoHSB(	 c2.getRed(), c2.getGreen(), c2.getBlue(), null);
		if (hsbVals1[0] - hsbVals2[0] < 0) return -1;
		if (hsbVals1[0] - hsbVals2[0] > 0) return 1;
		if (hsbVals1[2] - hsbVals2[2] < 0) return 1;
		if (hsbVals1[2] - hsbVals2[2] > 0) return -1;
		if (hsbVals1[1] - hsbVals2[1] < 0) return 1;
		if (hsbVals1[1] - hsbVals2[1] > 0) return -1;

		return 0;
		}
	}
	
/**
 * Sorts the interval's colors and writes them back from the interval start, wrapping as the
 * interval does, as one undoable span. The menu item is disabled while no interval is set.
 */
class sortIntervalByHueLNR extends DocuActionListener
	{
	public sortIntervalByHueLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{
		try	{ Color[] clrs = getIntervalColors(false);
			Arrays.sort(clrs, new HueComparator());
			changeColors(intervalStart_, true, clrs);
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.sortIntervalByHueLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
			}
		}
	}
	
/**
 * Sorts by saturation, then hue, then brightness, all ascending; alpha is ignored.
 */
public static class SaturationComparator  implements Comparator<Color>
	{ // Returns negative, 0, or positive int if first arg less than, equal to,
	// or greater than the second arg.

	@Override
	public int compare(Color c1, Color c2)
		{ 
		float[] hsbVals1 = Color.RGBtoHSB(	 c1.getRed(), c1.getGreen(), c1.getBlue(), null);
		float[] hsbVals2 = Color.RGBtoHSB(	 c2.getRed(), c2.getGreen(), c2.getBlue(), null);
		if (hsbVals1[1] - hsbVals2[1] < 0) return -1;
		if (hsbVals1[1] - hsbVals2[1] > 0) return 1;

		if (hsbVals1[0] - hsbVals2[0] < 0) return -1;
		if (hsbVals1[0] - hsbVals2[0] > 0) return 1;
		if (hsbVals1[2] - hsbVals2[2] < 0) return -1;
		if (hsbVals1[2] - hsbVals2[2] > 0) return 1;
		return 0;
		}
	}

/**
 * Same as the hue sort, but with SaturationComparator.
 */
class sortIntervalBySatLNR extends DocuActionListener
	{
	public sortIntervalBySatLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ 
		try	{ Color[] clrs = getIntervalColors(false);
			Arrays.sort(clrs, new SaturationComparator());
			changeColors(intervalStart_, true, clrs);
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.sortIntervalBySatLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
				}
		}
	}
	
/**
 * Sorts by brightness, then hue, then saturation, all ascending; alpha is ignored.
 */
public static class BrightnessComparator  implements Comparator<Color>
	{ // Returns negative, 0, or positive int if first arg less than, equal to,
	// or greater than the second arg.
	@Override

	public int compare(Color c1, Color c2)
		{ 
		float[] hsbVals1 = Color.RGBtoHSB(	 c1.getRed(), c1.getGreen(), c1.getBlue(), null);
		float[] hsbVals2 = Color.RGBtoHSB(	 c2.getRed(), c2.getGreen(), c2.getBlue(), null);
		if (hsbVals1[2] - hsbVals2[2] < 0) return -1;
		if (hsbVals1[2] - hsbVals2[2] > 0) return 1;

		if (hsbVals1[0] - hsbVals2[0] < 0) return -1;
		if (hsbVals1[0] - hsbVals2[0] > 0) return 1;
		if (hsbVals1[1] - hsbVals2[1] < 0) return -1;
		if (hsbVals1[1] - hsbVals2[1] > 0) return 1;
		return 0;
		}
	}

/**
 * Same as the hue sort, but with BrightnessComparator.
 */
class sortIntervalByBriLNR extends DocuActionListener
	{
	public sortIntervalByBriLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ 
		try	{ Color[] clrs = getIntervalColors(false);
			Arrays.sort(clrs, new BrightnessComparator());
			changeColors(intervalStart_, true, clrs);
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.sortIntervalByBriLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
				}
		}
	}

/**
 * Copies the interval onto the colors starting at the cursor, wrapping past the cycle end. The
 * interval is read into a new array first, so an overlapping target still receives the original
 * colors. A cursor on the non-divergence entry receives only the first interval color.
 */
class overwriteAtCurLNR extends DocuActionListener
	{
	public overwriteAtCurLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{
		try	{ Color[] clrs = getIntervalColors(false);
			if (clrs != null)
				{ changeColors(cursorPosition_, true, clrs); }
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.overwriteAtCurLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
				}
		}
	}
		
/**
 * Overwrites from the cursor with the clipboard list minus its last entry, the non-divergence
 * color saved with it, so a 6-entry clipboard writes 5 colors. A list of fewer than two entries
 * has nothing to write.
 */
class overwriteClipAtCurLNR extends DocuActionListener
	{
	public overwriteClipAtCurLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ try
			{
			ArrayList<Color> colorAL = guideStorage_.get(clipboardName_);
			if ((colorAL == null) || (colorAL.size() < 2))
				{
				FTCentral.message("ColorGuideEditor.insertClipboardLNR: Clipboard is empty.", false);
				return;
				}
			
			Color[] ary = colorAL.subList(0, (colorAL.size()-1)).toArray(new Color[0]);
				{ changeColors(cursorPosition_, true, ary); 
				}
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.overwriteClipAtCurLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
				}
		}
	}
		
/**
 * Works like the clipboard overwrite, but for a list the user names; a cancelled prompt does
 * nothing.
 */
class overwriteNameAtCurLNR extends DocuActionListener
	{
	public overwriteNameAtCurLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ try
			{  String desiredName =JOptionPane.showInputDialog(editor_, "Enter storage name to insert at cursor.");
			if (desiredName == null) return;
			
			ArrayList<Color> colorAL = guideStorage_.get(desiredName);
			if ((colorAL == null) || (colorAL.size() < 2))
				{
				FTCentral.message("ColorGuideEditor.insertClipboardLNR: No storage item named " + desiredName + ".", false);
				return;
				}
			Color[] ary = colorAL.subList(0, (colorAL.size()-1)).toArray(new Color[0]);
			changeColors(cursorPosition_, true, ary); 
			return;
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.overwriteNameAtCurLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
				}
		}
	}
		
/**
 * Stores the interval plus the current non-divergence color under the clipboard key, replacing any
 * earlier clipboard, and rebuilds the Storage menu.
 */
class copyIntToClipboardLNR extends DocuActionListener
	{
	public copyIntToClipboardLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ try
			{ Color[] colors = getIntervalColors(true); 
			if (colors != null)
				{ guideStorage_.put(clipboardName_, new ArrayList<Color>(Arrays.asList(colors)));
				updateStorageJMenu();
				}
			else 
				{ FTCentral.message("ColorGuideEditor.copyIntToClipboardLNR - There is no interval.", true); }
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.copyIntToClipboardLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
			}
			}
		}
		
/**
 * Stores the interval plus the non-divergence color under a name the user gives; a list already
 * stored under that name is replaced.
 */
class copyIntToNameLNR extends DocuActionListener
	{
	public copyIntToNameLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ try
			{ Color[] colors = getIntervalColors(true); 
			if (colors != null)
				{
				String desiredName =JOptionPane.showInputDialog(editor_, "Enter storage name to STORE the interval.");
				if (desiredName != null) 
					{
					guideStorage_.put(desiredName, new ArrayList<Color>(Arrays.asList(colors)));
					updateStorageJMenu();
					}
				else FTCentral.message("No name chosen for copying interval to storage.", false);
				}
			else 
				{ FTCentral.message("ColorGuideEditor.copyIntToNameLNR - There is no interval.", true); }
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.copyIntToNameLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
			}
			}
		}
	
/**
 * Stores a list copy of the whole guide, non-divergence color included, under a name the user
 * gives.
 */
class copyAllToNameLNR extends DocuActionListener
	{
	public copyAllToNameLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ try
			{ String desiredName =JOptionPane.showInputDialog(editor_, "Enter storage name to STORE this color set.");
			if (desiredName != null) 
				{ guideStorage_.put(desiredName, new ArrayList<Color>(Arrays.asList(color_guide_)));
				updateStorageJMenu(); 
				}
			else FTCentral.message("No name chosen for copying color set to storage.", false);
			}
		catch(Throwable t)
			{ FTCentral.message(
					"ColorGuideEditor.copyAllToNameLNR Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
			}
		}
	}
	
	/**
	 * Removes the named list; a name that is not stored changes nothing except that the menu is
	 * rebuilt.
	 */
	class deleteStorageLNR extends DocuActionListener
		{
		public deleteStorageLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ try
				{ String desiredName =JOptionPane.showInputDialog(editor_, "Enter storage name to STORE this color set.");
				if (desiredName != null) 
					{ guideStorage_.remove(desiredName);
					updateStorageJMenu(); 
					}
				else FTCentral.message("No name chosen for delete storage item.", false);
				}
			catch(Throwable t)
				{ FTCentral.message(
						"ColorGuideEditor.copyAllToNameLNR Error:\n" 
						+ FTCentral.getExceptionSynopsis(t),
						true);
				}
			}
		}
	
/**
 * Inserts a copy of the interval before the cursor, growing the guide, as one undoable step.
 */
class insertIntervalLNR extends DocuActionListener
		{
		public insertIntervalLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ try
				{ Color[] colors = getIntervalColors(false); 
				if (colors != null) insertAtCursor(colors);
				else 
					{ FTCentral.message("ColorGuideEditor.insertIntervalLNR - There is no interval.", true); }
				}
			catch(Throwable t)
				{ FTCentral.message(
						"ColorGuideEditor.insertIntervalLNR Error:\n" 
						+ FTCentral.getExceptionSynopsis(t),
						true);
				}
				}
			}
	
/**
 * Inserts the clipboard list, minus its stored non-divergence entry, before the cursor.
 */
class insertClipboardLNR extends DocuActionListener
		{
		public insertClipboardLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ try
				{
				ArrayList<Color> colorAL = guideStorage_.get(clipboardName_);
				if ((colorAL == null) || (colorAL.size() < 2))
					{
					FTCentral.message("ColorGuideEditor.insertClipboardLNR: Clipboard was empty.", false);
					return;
					}
				
				Color[] ary = colorAL.subList(0, (colorAL.size()-1)).toArray(new Color[0]);
				insertAtCursor(ary);
				}
			catch(Throwable t)
				{ FTCentral.message(
						"ColorGuideEditor.insertClipboardLNR Error:\n" 
						+ FTCentral.getExceptionSynopsis(t),
						true);
				}
				}
			}
	
/**
 * Inserts a named list, minus its last entry, before the cursor.
 */
class insertNameLNR extends DocuActionListener
		{
			
		public insertNameLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ try
				{
				String desiredName =JOptionPane.showInputDialog(editor_, "Enter storage name to insert at cursor.");
				if (desiredName == null) return;
				
				ArrayList<Color> colorAL = guideStorage_.get(desiredName);
				if ((colorAL == null) || (colorAL.size() < 2))
					{
					FTCentral.message("ColorGuideEditor.insertClipboardLNR: No storage item named " + desiredName + ".", false);
					return;
					}
				Color[] ary = colorAL.subList(0, (colorAL.size()-1)).toArray(new Color[0]);
				insertAtCursor(ary);
				return;
				}
			catch(Throwable t)
				{ FTCentral.message(
						"ColorGuideEditor.insertNameLNR Error:\n" 
						+ FTCentral.getExceptionSynopsis(t),
						true);
				return;
				}
				}
			}
	
	/**
	 * Inserts the requested number of transparent black colors before the cursor. Zero or a
	 * negative count inserts nothing, but the value is still remembered for the next prompt.
	 */
	class InsertNewLNR extends DocuActionListener
		{
		 
		public InsertNewLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ try
			{ 
			IntDialog intDialog = new IntDialog(
							"Insert How Many?", editor_, String.valueOf(prevHowMany_));
			if (intDialog.cancelled_P()) return;
				
			prevHowMany_ = intDialog.getValue();

			if (prevHowMany_ > 0)
				{ 
				Color[] colors = new Color[prevHowMany_];
				Arrays.fill(colors, new Color(0,0,0,0));
				insertAtCursor(colors);
				}
			return;
			}
			catch(Throwable t)
				{ FTCentral.message(
						"ColorGuideEditor.insertNameLNR Error:\n" 
						+ FTCentral.getExceptionSynopsis(t),
						true);
				return;
				}
			}
		}
	
/**
 * Replaces the colors strictly between the interval ends with a linear blend of their red, green,
 * blue and alpha, and leaves the two ends unchanged. Going from red 0 to red 100 over a span of 4
 * gives 25, 50 and 75.
 */
class rampRgbLNR extends DocuActionListener
	{
	public rampRgbLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ try
			{ 
			Color startColor = color_guide_[intervalStart_];
			Color endColor_raw = color_guide_[intervalEnd_];
			
			int r_0 = startColor.getRed();
			int g_0 = startColor.getGreen();
			int b_0 = startColor.getBlue();
			int a_0 = startColor.getAlpha();
			
			int r_1 = endColor_raw.getRed() - r_0;	// The difference between the numbers
			int g_1 = endColor_raw.getGreen() - g_0;
			int b_1 = endColor_raw.getBlue() - b_0;
			int a_1 = endColor_raw.getAlpha() - a_0;
			
			// Counts the steps from start to end around the cycle when the interval wraps. With 40
			// cycle colors, start 36 and end 3 give 7 steps, so 6 colors are written, at 37, 38,
			// 39, 0, 1 and 2.
			int span = intervalEnd_ - intervalStart_;
			if (intervalEnd_ < intervalStart_) span += (color_guide_.length-1); 

			Color[] spanColors = new Color[span-1];
			for (int n= 1; n < span; ++n)
				{ float fracOfSpan = ((float)n)/span;
				int r = Math.round(r_1*fracOfSpan) + r_0;
				int g = Math.round(g_1*fracOfSpan) + g_0;
				int b = Math.round(b_1*fracOfSpan) + b_0;
				int a = Math.round(a_1*fracOfSpan) + a_0;
					spanColors[n-1] = new Color(r,g,b,a);
				}
			changeColors(intervalStart_+1, true, spanColors);
			}
		catch(Throwable t)
			{ message("ColorGuideEditor.rampRgbLNR Error: ", t); }
		}
	}
	
/**
 * Blends hue, saturation, brightness and alpha between the interval ends and writes the colors
 * strictly between them. The hue normally goes the short way round the circle; with converseH_p
 * true (the LongH,SB item) it goes the long way.
 */
class rampHsbLNR extends DocuActionListener
	{
	final boolean converseH_p_;
	
	public rampHsbLNR(boolean converseH_p, String key)
		{ super(editor_, key);
		converseH_p_ = converseH_p;
		}
		
	@Override
	public void leftClickAction()
		{ try
			{ 
			Color startColor = color_guide_[intervalStart_];
			Color endColor_raw = color_guide_[intervalEnd_];
			
			boolean changeConv_p = converseH_p_;
			
			int alpha_0 = startColor.getAlpha();		
			int alpha_1 = endColor_raw.getAlpha();		

			float[] hsb0 = null;
			float[] hsb1 = null;
			hsb0 = Color.RGBtoHSB(	 startColor.getRed(), startColor.getGreen(), startColor.getBlue(), hsb0);		
			hsb1 = Color.RGBtoHSB(	 endColor_raw.getRed(), endColor_raw.getGreen(), endColor_raw.getBlue(), hsb1);		
	
			float h0 = hsb0[0];
			float s0 = hsb0[1];
			float b0 = hsb0[2];
			float h_1 = hsb1[0] - h0;
			// A hue difference above one half means the direct path is the long way, so the flag
			// flips. When the flag ends up set, the difference is moved by one full turn: going
			// from 0.9 to 0.1, the difference -0.8 becomes 0.2, so the ramp passes through 1.0 and
			// 0.
			if ((Math.abs(h_1 = hsb1[0] - h0) > 0.5f)) changeConv_p = !changeConv_p;				
				if (changeConv_p)
					{if (h_1 >= 0) h_1 = h_1 -1;
					else h_1 = h_1 + 1;		// note that h_1 is negative
					}
			float s_1 = hsb1[1] - s0;
			float b_1 = hsb1[2] - b0;
			float a_1 = alpha_1 - alpha_0;

			int span = intervalEnd_ - intervalStart_;
			if (intervalEnd_ < intervalStart_) span += (color_guide_.length-1); 

			Color[] spanColors = new Color[span-1];
			for (int n= 1; n < span; ++n)
				{ float fracOfSpan = ((float)n)/span;
				float h = h_1*fracOfSpan + h0;
					// Hues pushed outside 0 to 1 by the shifted difference are wrapped back in;
					// HSBtoRGB itself would also use only the fraction above the floor.
					if (changeConv_p) 
						{if (h > 1f) h = h -1f;
						else if (h < 0) h = h + 1f;
						}
				float s = s_1*fracOfSpan + s0;
				float b = b_1*fracOfSpan + b0;
				// Alpha is blended separately because HSBtoRGB produces an opaque color; the
				// float-to-int cast drops any fraction, so 127.5 becomes 127.
				float alpha = (a_1*fracOfSpan + alpha_0);
				alpha = alpha /255f;
				int rgb = Color.HSBtoRGB(h, s, b);
				Color saturatedColor = new Color(rgb, true);
				spanColors[n-1] = new Color(saturatedColor.getRed(), 
						saturatedColor.getGreen(), saturatedColor.getBlue(), (int) (alpha*255));
				}
			changeColors(intervalStart_+1, true, spanColors);
			}
		catch(Throwable t)
			{ message("ColorGuideEditor.rampHsbLNR(" + converseH_p_ + ") Error: ", t); }
		}
	}
	
/**
 * Arms a repeating delete: each click on a cycle color removes it until the listener is cancelled
 * or a drag replaces it.
 */
class DeleteClickedLNR extends DocuActionListener
		{
		public DeleteClickedLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ try
				{ clickListeners_.push(new  DeleteClickedListener());
				}
			catch(Throwable t)
				{ message("ColorGuideEditor.DeleteClickedLNR Error: ", t); }
			}
		} 

/**
 * Removes the clicked cycle color as a whole-guide undo step, then pushes a fresh listener and
 * returns false, so the new prompt stays and the next click deletes again.
 */
public class DeleteClickedListener extends ClickListener
	{ 
		public DeleteClickedListener()
			{
			super("Delete Clicked",1, "Click color to delete"); 
			}
		
		@Override
		boolean processClicks()
			{
			try {
				Color[] newArray = new Color[color_guide_.length - 1];
				int arrInd = 0;
				for (int n1 = 0; n1 < indices_[0]; ++ n1)
					newArray[arrInd++] = color_guide_[n1];
				for (int n1 = (1 + indices_[0]); n1 < color_guide_.length; ++ n1)
					newArray[arrInd++] = color_guide_[n1];
				
				// Adjust the EndPt of the Intervals, if needed
				if (intervalEnd_ > newArray.length -2)
					intervalEnd_ = newArray.length -2;

				// The interval end has just been pulled back to the new last cycle index (with 41
				// entries becoming 40, an end at 39 becomes 38), so checkMarkerValidity inside
				// this call does not drop the interval.
				setColorGuide(newArray, true, true);
				clickListeners_.push(new DeleteClickedListener());
				return false;
				}
			catch(Throwable t)
				{ message("ColorGuideEditor.DeleteClickedLNR Error: ", t); return true; }
			}
			
		
		} // deleteClickedLNR
			
class DeleteIntervalLNR extends DocuActionListener
	{
	public DeleteIntervalLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ deleteInterval();}
	}
	
/**
 * Removes the interval's colors and clears the interval. When the end precedes the start by more
 * than one, the interval wraps past the cycle end, and only the colors strictly between end and
 * start survive, plus the non-divergence color: with 40 cycle colors, start 35 and end 4 keep 5
 * through 34. Otherwise start through end are cut: start 10 and end 14 on 41 entries leave 36
 * entries, with the cursor at 10.
 */
public void deleteInterval()
	{ try
		{ 
		int numToBeDeleted = intervalEnd_ - intervalStart_ + 1; // If <0, remaining vals are kept.
		int len = color_guide_.length;
		int cursorStart = 0;
		
		ArrayList<Color> newColors = new ArrayList();
	
		if (numToBeDeleted < 0)	// The part between the START and END is Kept.
			{
			for (int n2 = intervalEnd_ + 1; n2 < intervalStart_; ++n2) 
				newColors.add(color_guide_[n2]);
			
			newColors.add(color_guide_[len-1]);	// Keep the non-divergence color last.
			}
		else 
			{ 			// Remove the part of the cycle between START and END, inclusive
			cursorStart = intervalStart_;
			for (int n2 = 0; n2 < intervalStart_; ++n2) 
				newColors.add(color_guide_[n2]);

			for (int n2 = intervalEnd_+1; n2 < color_guide_.length; ++n2) 
				newColors.add(color_guide_[n2]);
			}

		Color[] adjColors = newColors.toArray(new Color [0]);
		setColorGuide(adjColors, true, true);
	
		// Set after setColorGuide, so it overrides any cursor reset made by checkMarkerValidity.
		desiredCursorPosition_ = cursorStart;
	
		desiredIntervalStart_ = -1; desiredIntervalEnd_ = -1;
		}
	catch(Throwable t)
		{message("ColorGuideEditor.DeleteIntervalLNR Error: ", t); }
	}
	
/**
 * Arms a repeating move: each clicked cycle color is moved to the cursor.
 */
class moveClickedToCurLNR extends DocuActionListener
	{
	public moveClickedToCurLNR(String key)
			{ super(editor_, key); }

	@Override
	public void leftClickAction()
		{ try
			{
			clickListeners_.push(new  MoveClickedToCursorClickListener()); 
			}
		catch(Throwable t)
			{ message("ColorGuideEditor.moveClickedToCurLNR Error: ", t); }
		}
	}

/**
 * Moves the clicked color to the cursor position as a whole-guide step, then re-arms for the next
 * click.
 */
public class MoveClickedToCursorClickListener extends ClickListener
	{ 
		public MoveClickedToCursorClickListener()
			{
			super("Move Clicked to Cursor",1, "Click color to move."); 
			}
		
		@Override
		boolean processClicks()
			{// cf.  insertAt(Color[] colors, int position)
			// The copy starts equal to the guide, so a click on the cursor's own index leaves the
			// colors unchanged.
			Color[] newColors = Arrays.copyOf(color_guide_, color_guide_.length); 
		
			int source = indices_[0];
			int n3 = 0;
			// When the source follows the cursor, the color goes in at the cursor and the cursor
			// follows the color it was on, so repeated moves line up in click order: A B C D E F
			// with cursor 2 and source 5 become A B F C D E, and the cursor moves to 3, still on
			// C. When the source precedes the cursor, the color lands just before the cursor's
			// color, whose index stays the same: A B C D E with source 1 and cursor 4 become A C D
			// B E.
			if (cursorPosition_ < indices_[0])
				{ // The inserted point comes earlier in the cycle than the source
				// The center component of the new will be shorter than the center component of the old.
				for (int n1 = 0; n1 < cursorPosition_; ++n1)
					newColors[n3++] = color_guide_[n1];
	
				// Insert the clicked color
				newColors[n3++] = color_guide_[source];	
			
				for (int n2 = (cursorPosition_); n2 < (source); ++n2)
					newColors[n3++] = color_guide_[n2];
				
				// Transfer the remainder, other than the source point.
				for (int n4 = (source+1); n4 < color_guide_.length; ++n4)
					newColors[n3++] = color_guide_[n4];
				// In this case, the cursor just shifted forward one.
				desiredCursorPosition_ = (cursorPosition_ + 1)%(color_guide_.length -1);
				}
		
				
			else if (source < cursorPosition_)
				{ // The inserted point comes later in the cycle than the source
				// The center component of the new will be longer than the
				// center component of the old.
				// Transfer all points up to but not including the source.
				for (int n1 = 0; n1 < source; ++n1)
					newColors[n3++] = color_guide_[n1];
			
				// Transfer the remainder of the points, save for the source.
				for (int n2 = (source + 1); n2 < (cursorPosition_); ++n2)
					newColors[n3++] = color_guide_[n2];
			
				// Insert the clicked color
				newColors[n3++] = color_guide_[source];	

				// Transfer the remainder of the points
				for (int n4 = (cursorPosition_); n4 < color_guide_.length; ++n4)
					newColors[n3++] = color_guide_[n4];
		
				}
			setColorGuide(newColors, true, true);
			clickListeners_.push(new MoveClickedToCursorClickListener());
			return false;
			}
		} // MoveClickedToCursorClickListener
	
/**
 * Moves the interval's colors to the cursor as one whole-guide step. The cases below cover a
 * wrapping interval with the cursor in the uncovered stretch, and a cursor before, inside or after
 * a plain interval; any other arrangement is refused with a message.
 */
class MoveIntToCurLNR extends DocuActionListener
		{
		public MoveIntToCurLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{
			try {
				int len = color_guide_.length;
				ArrayList<Color> clrAL = new ArrayList();
				Color[] insBetween = getIntervalColors(false);

				// Wrapping interval with the cursor in the uncovered stretch: the result begins
				// with the colors from the interval end up to the cursor, followed by the
				// interval, the colors from the cursor up to the interval start, and the
				// non-divergence color. The cycle is thus rotated as well as rearranged.
				if ((intervalEnd_ < cursorPosition_ ) &&(cursorPosition_ < intervalStart_ ))
					{for (int n1 = intervalEnd_+1; n1 < cursorPosition_; ++n1)
						clrAL.add(color_guide_[n1]);
					for (int n1 = 0; n1 < insBetween.length; ++ n1)
						clrAL.add(insBetween[n1]);
					
					for (int n1 = cursorPosition_; n1 < intervalStart_; ++n1)
						clrAL.add(color_guide_[n1]);
					
					clrAL.add(color_guide_[len - 1]); // NonDivergence color at last position it should
					} // if
	
				else if ((cursorPosition_ < intervalStart_ ) && (intervalStart_ <= intervalEnd_))
					{
					// Cursor before the interval: the interval is inserted at the cursor, and the
					// cursor moves past it onto its old color. With cursor 2 and interval 5-6, A B
					// C D E F G become A B F G C D E, with the cursor at 4.
					for (int n1 = 0; n1 < cursorPosition_; ++n1)
					clrAL.add(color_guide_[n1]);
					for (int n1 = 0; n1 < insBetween.length; ++ n1)
						clrAL.add(insBetween[n1]);

					for (int n1 = cursorPosition_; n1 < intervalStart_; ++n1)
						clrAL.add(color_guide_[n1]);
					
					for (int n1 = intervalEnd_+1; n1 < len; ++n1)
						clrAL.add(color_guide_[n1]);
		
					desiredCursorPosition_ = cursorPosition_  + insBetween.length;
					} // if
				
				
				else if ((intervalStart_ < cursorPosition_ ) && (cursorPosition_ < intervalEnd_))
					{
					// Cursor inside the interval: the interval shifts later by cursor minus start,
					// and that many following entries move to its front. With start 5, end 9 and
					// cursor 7, entries 10 and 11 move ahead and the interval now begins at 7. The
					// shift is capped at the number of entries after the interval.
					for (int n1 = 0; n1 < intervalStart_; ++n1)
						clrAL.add(color_guide_[n1]);

					int cursorPastStart = cursorPosition_ - intervalStart_;
					if (cursorPastStart > (len - 1) - intervalEnd_)
						cursorPastStart = ((len - 1) - intervalEnd_);
					
					for (int n2 = (intervalEnd_ + 1); n2 <= (intervalEnd_ + cursorPastStart); ++n2)
						 clrAL.add(color_guide_[n2]);
					
					
					for (int n1 = 0; n1 < insBetween.length; ++ n1)
						clrAL.add(insBetween[n1]);

					for (int n2 = (intervalEnd_ + cursorPastStart + 1) ; n2 < len; ++n2)
						 clrAL.add(color_guide_[n2]);
					} // if

				else if ((intervalStart_ <= intervalEnd_) && (intervalEnd_ < cursorPosition_ ))
					{
					// Cursor after the interval: the interval is lifted out and reinserted just
					// before the cursor's color, which keeps its index.
					for (int n1 = 0; n1 < intervalStart_; ++n1)
						clrAL.add(color_guide_[n1]);

					for (int n1 = intervalEnd_+1; n1 < cursorPosition_; ++n1)
						clrAL.add(color_guide_[n1]);
					
					for (int n1 = 0; n1 < insBetween.length; ++ n1)
						clrAL.add(insBetween[n1]);

		
					for (int n2 = cursorPosition_; n2 < len; ++n2)
						 clrAL.add(color_guide_[n2]);
					} // if
				else 
					{
					message("Sorry, I don't know what you want to do.");
					return;
					}
				
				Color[] colors = clrAL.toArray(new Color[0]);
				setColorGuide(colors, true, true);
				} // try
			catch(Throwable t)
				{ message("ColorGuideEditor.MoveIntToCurLNR Error: ", t); 
				}

			}
		}
	
/**
 * Shuffles the interval's colors by drawing each slot uniformly from the colors not yet placed,
 * then writes them back as one undoable span.
 */
class RandomizeIntLNR extends DocuActionListener
		{
		public RandomizeIntLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ try
				{
				Color[] origColors = getIntervalColors(false);
				ArrayList<Color> ar1 = new ArrayList(Arrays.asList(origColors));
				Color[] randColors = new Color[origColors.length];
				
				for (int n=0; n< origColors.length; ++n)
					{
					int ary1Index = (int) (ar1.size()*Math.random());
					randColors[n] = ar1.get(ary1Index);
					ar1.remove(ary1Index);
					}
				changeColors(intervalStart_, true, randColors);
				}
			catch(Throwable t)
				{ message("ColorGuideEditor.RandomizeIntLNR Error: ", t); }
			}
		}
	
/**
 * Repeats each interval color N times in place and extends the interval end over the copies:
 * interval 3-4 expanded by 3 adds 4 entries, and the end becomes 8. An N of 1 produces the same
 * colors as a new undo step, and zero or less changes nothing.
 */
class ExpandIntervalLNR extends DocuActionListener
		{
		public ExpandIntervalLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ try
				{ 
				IntDialog intDialog = new IntDialog("Insert How Many?",
								editor_, String.valueOf(prevExpandBy_));
				if (intDialog.cancelled_P()) return;
					
				Color[] insertBetween = getIntervalColors(false);
				prevExpandBy_ = intDialog.getValue();

				if (prevExpandBy_ > 0)
					{ int howManyAdded = (prevExpandBy_-1)*insertBetween.length;
					Color[] newColors = new Color[color_guide_.length + howManyAdded]; 
					int newIndex = 0;
					 
					for (int n1 = 0; n1 < intervalStart_; ++n1) 
						newColors[newIndex++] = color_guide_[n1];
					for (int n1 = 0; n1 < insertBetween.length; ++n1)
						{ Color insert = insertBetween[n1];
						for (int n2 = 0; n2 < prevExpandBy_; ++n2)
							newColors[newIndex++] = insert;
						}
					int lastIntervalIndex = (newIndex-1);
					for (int n3 = intervalEnd_+1; n3 < color_guide_.length; ++n3) 
						newColors[newIndex++] = color_guide_[n3];

					setColorGuide(newColors, true, true);
					// Only the end moves; the start still marks the first copy of the first color.
					desiredIntervalEnd_ = lastIntervalIndex;
					}  
				}
			catch(Throwable t)
				{ message("ColorGuideEditor.ExpandIntervalLNR Error: ", t); }
			}
		}
	
/**
 * Maps a color to an integer for partitionColors.
 */
interface ColorToIntConverter { int getValue(Color clr); }
	
/**
 * Applies the converter to each color, in order.
 */
int[] showConverterValue(ColorToIntConverter converter, ArrayList<Color> clrs)
	{ int[] result = new int[clrs.size()];
	for (int n1 = 0; n1 < clrs.size(); ++n1)
		result[n1] = converter.getValue(clrs.get(n1));
	return result;
	}
	
/**
 * Splits colors into bins of equal value width between the smallest and largest converter values,
 * then joins the bins in ascending order, optionally with a transparent gray between neighbors.
 * With values from 0 to 100 and 4 bins, the ceilings are 25, 50, 75 and 100, so a value of 30 goes
 * to the second bin. Order within a bin follows the input.
 */
Color[] partitionColors(Color[] clrAr, int bins, ColorToIntConverter converter, boolean insertSep)
	{ // Apportion the colors among bins by converter value, optionally separated
	// by a transparent gray.
	int minI = Integer.MAX_VALUE; int maxI = 0;
	
	Color clr0 = new Color(127, 127,127, 0);
	
	for (int n1 = 0; n1 < clrAr.length; ++ n1)
		{ 
		int val = converter.getValue(clrAr[n1]);
		if (val < minI) minI = val;
		if (val > maxI) maxI = val;
		}
	
	ArrayList<ArrayList<Color>> clrsList = new ArrayList();
	int[] binCeilings = new int [bins];
	
	int binSpan = (maxI - minI);
	for (int n1 = 0; n1 < bins; ++n1)
		{ clrsList.add(new ArrayList()); 
		binCeilings[n1] = (minI + ((n1+1)*binSpan)/bins);
		}// make color lists for buckets
	
	for (int n1 = 0; n1 < clrAr.length; ++n1)
		{ Color c = clrAr[n1];
		
		int v = converter.getValue(c);
		for (int n2 = 0; n2 < bins; ++n2)
			{int b = n2;
			if (v <= binCeilings[b])
				{ clrsList.get(b).add(c);
				break;
				}
			}
		}// for n1
	
	// The output holds the input count, plus bins - 1 separators when they are requested.
	int num = clrAr.length + ((insertSep)? (bins-1) : 0);
	Color[] newColors = new Color[num];
	
	for (int i = 0, n2 = 0; n2 < bins; ++n2) 
		{ int b = bins - n2 -1;

		ArrayList<Color> lst = clrsList.get(n2);
		for (Color clr : lst) newColors[i++] = clr;
	
		if (insertSep && (n2 < bins-1)) newColors[i++] = clr0;
		}
	return newColors;
	}
	
/**
 * Reverses the interval's order in place, wrapping as the interval does.
 */
class ReverseIntLNR extends DocuActionListener
		{
		public ReverseIntLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ try
				{
				Color[] clrs = getIntervalColors(false);
				Color[] revClrs = new Color[clrs.length];
				
				int cLen = clrs.length-1;
				for (int n=0; n < clrs.length; ++n)
					revClrs[n] = clrs[cLen-n];
				
				changeColors(intervalStart_, true, revClrs);
				}
			catch(Throwable t)
				{ message("ColorGuideEditor.ReverseIntLNR Error: ", t); }
			}
		}
	
/**
 * Reverses the cycle as one whole-guide step while the non-divergence color stays last: A B C D N
 * becomes D C B A N.
 */
class ReverseAllLNR extends DocuActionListener
	{
	public ReverseAllLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ try
			{
			int lst = color_guide_.length -1;
			int	cLst = lst-1;
			Color[] revClrs = new Color[color_guide_.length];
			
			for (int n=0; n < lst; ++n)
				revClrs[cLst-n] = color_guide_[n];
		
			revClrs[color_guide_.length-1] = color_guide_[color_guide_.length-1]; 
			setColorGuide(revClrs, true, true);
			
			}
		catch(Throwable t)
			{ message("ColorGuideEditor.ReverseAllLNR Error: ", t); }
		}
	}
	
class TwoClickRotateLNR extends DocuActionListener
	{
	public TwoClickRotateLNR(String key)
		{ super(editor_, key); }
	
	@Override
	public void leftClickAction()
		{ try
			{ clickListeners_.push(new  TwoClickRotateClickListener());
			}
		catch(Throwable t)
			{ message("ColorGuideEditor.TwoClickRotateLNR Error: ", t); }
		}
	} 
	
/**
 * Arms a repeating two-click copy; the second click may be on the non-divergence entry.
 */
class TwoClickCopyLNR extends DocuActionListener
	{
	public TwoClickCopyLNR(String key)
		{ super(editor_, key); }

	@Override
	public void leftClickAction()
		{ try
			{ clickListeners_.push(new CopyClickListener());
			}
		catch(Throwable t)
			{ message("ColorGuideEditor.TwoClickSwapLNR Error: ", t); }
		}
	}
	
/**
 * Arms a single two-click swap of two cycle colors.
 */
class TwoClickSwapLNR extends DocuActionListener 
	{
	public TwoClickSwapLNR(String key)
		{ super(editor_, key); }

	@Override
	public void leftClickAction()
		{ try
			{ clickListeners_.push(new SwapClickListener());
			}
		catch(Throwable t)
			{ message("ColorGuideEditor.TwoClickSwapLNR Error: ", t); }
		}
	}
	
class clearBoxLNR extends DocuActionListener {
	public clearBoxLNR(String key) { super(editor_, key); }

	@Override
	public void leftClickAction() { setBoxIndex(-1); }
	}
	
/**
 * Switches the underlay between checkerboard and neutral gray for both the swatch and the palette,
 * and rebuilds the palette image so the change reaches every square.
 */
class checkerboardLNR extends DocuActionListener 
	{
	public checkerboardLNR(String key)
		{ super(editor_, key); }
	
	@Override
	public void leftClickAction()
		{
		showCheckerboardP_ = !showCheckerboardP_;
		checkPanel_.setVisible(showCheckerboardP_);
		int imageWidth = Math.max(viewportInitialWidth_, width_);
		int imageHeight = Math.max((3+paletteRows_*25), viewportInitialHeight_);
		
		paletteImage_ = createPaletteImage(color_guide_, imageWidth, imageHeight);
		}
	}

// ----------------------------------------------------
// ----------------------------------------------------
// ------------------- DIALOGS
// ----------------------------------------------------	
	
class AdjHueLNR extends DocuActionListener
		{
		public AdjHueLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()																			
			{ try {
				// Sets or shifts the hue of each interval color and keeps its saturation,
				// brightness and alpha. When hasSign_P is true the entered value is added to each
				// hue; otherwise it replaces the hue.
				DoubleDialog massiDialog = new DoubleDialog(
								"Hue Adjustment (0.0 - 1.0)", 
								editor_, String.valueOf(prevHueAdjust_));
				if (massiDialog.cancelled_P()) return;
				
				prevHueAdjust_ = (float) massiDialog.getValue();
				boolean relative_P = massiDialog.hasSign_P();

				Color[] intervalColors = getIntervalColors(false); 
		
				if (intervalColors != null)
					{ Color[] adjustedColors = new Color[intervalColors.length];
					float[] hue = new float[3];
			
					for (int n1 = 0; n1 < intervalColors.length; ++ n1)
						{ Color color = intervalColors[n1];
						int r = color.getRed(); int g = color.getGreen();
						int b = color.getBlue(); 
						int a = color.getAlpha();

						Color.RGBtoHSB(r, g, b, hue);
						float newHue = (relative_P)?
								hue[0] + prevHueAdjust_
							:
								prevHueAdjust_ ;
						// Keeps only the fractional part and lifts negative values by one, so 0.8
						// + 0.35 becomes 0.15 and 0.1 - 0.3 becomes 0.8.
						newHue = newHue - (int) newHue;
						if (newHue < 0.0) newHue += 1.0;
	
						Color adjusted = Color.getHSBColor(newHue, hue[1], hue[2]);
						// getHSBColor returns an opaque color, so the original alpha is put back.
						adjustedColors[n1] = 
								new Color(adjusted.getRed(), adjusted.getGreen(), adjusted.getBlue(), a);
						}
					changeColors(intervalStart_, true, adjustedColors);
					}// if
			} //  try
		catch(Throwable t)
			{ FTCentral.message ("ColorGuideEditor.AdjHueLNR.leftClickAction Error:\n" 
						+ FTCentral.getExceptionSynopsis(t),
						true);
			}
			}	// act perf	
		} //class AdjHueLNR
	
	class AdjSaturationLNR extends DocuActionListener
		{
		public AdjSaturationLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ try {
			// Multiplies, adds to or replaces each interval color's saturation, chosen by
			// hasTimes_P first and hasSign_P second, then clips the result to 0 to 1: 0.6 times
			// 1.5 gives 0.9, and 0.6 plus 0.5 clips to 1. Hue, brightness and alpha are kept.
			DoubleDialog massiDialog = new DoubleDialog(
						"Saturation Adj. (0.0 - 1.0)",
						editor_,
						String.valueOf(prevSaturationAdjust_), true);
			if (massiDialog.cancelled_P()) return;
				
			prevSaturationAdjust_ = (float) massiDialog.getValue();
			
			boolean relative_P = massiDialog.hasSign_P();
			boolean multiplicative_P = massiDialog.hasTimes_P();
			
			Color[] intervalColors = getIntervalColors(false); 
	
			if (intervalColors != null)
				{ Color[] adjustedColors = new Color[intervalColors.length];
				float[] hsb = new float[3];
		
				for (int n1 = 0; n1 < intervalColors.length; ++ n1)
					{ Color color = intervalColors[n1];
					int r = color.getRed(); int g = color.getGreen();
					int b = color.getBlue(); 
					int alpha = color.getAlpha();

					Color.RGBtoHSB(r, g, b, hsb);
					
					float newSat;
					newSat = (multiplicative_P)?
								hsb[1] * prevSaturationAdjust_
							: 
								(relative_P)?
									hsb[1] + prevSaturationAdjust_
								:
									prevSaturationAdjust_ ;
					if (newSat < 0.0) newSat = 0f;	// clips
					else if (newSat > 1.0) newSat = 1f; // clips

					Color adjusted = Color.getHSBColor(hsb[0], newSat, hsb[2]);
					adjustedColors[n1] = 
						new Color(adjusted.getRed(), adjusted.getGreen(), adjusted.getBlue(),alpha);
					}
				changeColors(intervalStart_, true, adjustedColors);
				}// if
			} //  try
		catch(Throwable t)
			{FTCentral.message ("ColorGuideEditor.AdjSaturationLNR.leftClickAction Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
			}
			}	// act perf

		} //class AdjSaturationLNR
	
	
	class AdjBrightnessLNR extends DocuActionListener
		{
		public AdjBrightnessLNR(String key)
			{ super(editor_, key); }
				
		@Override
		public void leftClickAction()
			{ try {
				// Uses the same three modes as the saturation dialog, applied to brightness and
				// clipped to 0 to 1; hue, saturation and alpha are kept.
				DoubleDialog massiDialog = new DoubleDialog(
							"Brightness Adj. (0.0 - 1.0)",
							editor_,
							String.valueOf(prevBrighnessAdjust_), true);
			if (massiDialog.cancelled_P()) return;
				
			prevBrighnessAdjust_ = (float) massiDialog.getValue();
			
			boolean relative_P = massiDialog.hasSign_P();
			boolean multiplicative_P = massiDialog.hasTimes_P();
			
			Color[] intervalColors = getIntervalColors(false); 
	
			if (intervalColors != null)
				{ Color[] adjustedColors = new Color[intervalColors.length];
				float[] hsb = new float[3];
				
			
				for (int n1 = 0; n1 < intervalColors.length; ++ n1)
					{ Color color = intervalColors[n1];
					int r = color.getRed(); int g = color.getGreen();
					int b = color.getBlue(); 
					int alpha = color.getAlpha();

					Color.RGBtoHSB(r, g, b, hsb);
					
					float newBrightness;
					newBrightness = (multiplicative_P)?
								hsb[2] * prevBrighnessAdjust_
							: 
								(relative_P)?
									hsb[2] + prevBrighnessAdjust_
								:
									prevBrighnessAdjust_ ;
					if (newBrightness < 0.0) newBrightness = 0f;	// clips
					else if (newBrightness > 1.0) newBrightness = 1f; // clips

					Color adjusted = Color.getHSBColor(hsb[0], hsb[1], newBrightness);
					adjustedColors[n1] = 
						new Color(adjusted.getRed(), adjusted.getGreen(), adjusted.getBlue(),alpha);

					}
				changeColors(intervalStart_, true, adjustedColors);
				}// if
			} //  try
		catch(Throwable t)
			{FTCentral.message ("ColorGuideEditor.AdjBrightnessLNR.leftClickAction Error:\n" 
					+ FTCentral.getExceptionSynopsis(t),
					true);
			}
			}	// act perf
		} //class AdjBrightnessLNR

	class AdjTransparencyLNR extends DocuActionListener
		{
		public AdjTransparencyLNR(String key)
			{ super(editor_, key); }
			
			@Override
			public void leftClickAction()
				{ try {
				// The entered value counts transparency, 255 minus alpha. When hasSign_P is true
				// the value is subtracted from each alpha, so alpha 200 and value 50 give 150;
				// otherwise alpha becomes 255 minus the value, so 50 gives 205. Results clip to 0
				// to 255, and the RGB values are kept.
				IntDialog massiDialog = new IntDialog(
								"Transparency (0 - 255)", 
								editor_, String.valueOf(prevTransparencyAdjust_));
				if (massiDialog.cancelled_P()) return;
				
				prevTransparencyAdjust_ = massiDialog.getValue();
				boolean relative_P = massiDialog.hasSign_P();

				Color[] intervalColors = getIntervalColors(false); 
		
				if (intervalColors != null)
					{ Color[] adjustedColors = new Color[intervalColors.length];
					float[] hue = new float[3];
			
					for (int n1 = 0; n1 < intervalColors.length; ++ n1)
						{ Color color = intervalColors[n1];
						int r = color.getRed(); int g = color.getGreen();
						int b = color.getBlue(); 
						int a = color.getAlpha();

						int newAlpha = (relative_P)?
								a - prevTransparencyAdjust_
							:
								255 - prevTransparencyAdjust_ ;
						if (newAlpha < 0) newAlpha = 0;	// clips
						else if (newAlpha > 255) newAlpha = 255;
	
						adjustedColors[n1] = new Color(r, g, b, newAlpha);
						}
					changeColors(intervalStart_, true, adjustedColors);
					}// if
			} //  try
		catch(Throwable t)
			{FTCentral.message ("ColorGuideEditor.AdjTransparencyLNR.leftClickAction Error:\n" 
						+ FTCentral.getExceptionSynopsis(t),
						true);
			}
			}	// act perf
		} //class AdjTransparencyLNR

	/**
	 * The chosen color takes effect the next time updateCursors draws the cursor.
	 */
	class ColorCursorLNR extends DocuActionListener
		{
		public ColorCursorLNR(String key)
			{ super(editor_, key); }
			
			@Override
			public void leftClickAction()
				{
				try { String title = "Choose color for CURSOR.";
				Color choice = JColorChooser.showDialog(
						editor_ , title, cursorColor_);
				if ((choice != null) && (!choice.equals(cursorColor_)))
					cursorColor_ = choice;
				}
				catch(Throwable t)
					{ message("ColorGuideEditor.ColorCursorLNR Error: ", t); }
				}
		}
	
	/**
	 * The chosen color takes effect the next time the interval markers are drawn.
	 */
	class ColorIntervalLNR extends DocuActionListener
		{
		public ColorIntervalLNR(String key)
			{ super(editor_, key); }
			
			@Override
			public void leftClickAction()
				{
				try { String title = "Choose color for INTERVAL.";
				Color choice = JColorChooser.showDialog(
					editor_ , title, intervalColor_);
				if ((choice != null) && (!choice.equals(intervalColor_)))
					intervalColor_ = choice;
				}
				catch(Throwable t)
					{ message("ColorGuideEditor.ColorIntervalLNR Error: ", t); }
				}
		}
	
	/**
	 * The chosen color takes effect the next time paintBox runs.
	 */
	class ColorPtBoxLNR extends DocuActionListener
		{
		public ColorPtBoxLNR(String key)
			{ super(editor_, key); }
			
			@Override
			public void leftClickAction()
				{
				try { String title = "Choose color for POINT BOX.";
				Color choice = JColorChooser.showDialog(
					editor_ , title, boxColor_);
				if ((choice != null) && (!choice.equals(boxColor_)))
					boxColor_ = choice;
				}
				catch(Throwable t)
					{ message("ColorGuideEditor.ColorPtBoxLNR Error: ", t); }
					}
				}

// ----------------------------------------------------
// ----------------------------------------------------
// ------------------- ADDING NEW COLORS
// ----------------------------------------------------	
	
private void insertAtCursor(Color[] colors)
	{
	insertAt(colors, cursorPosition_);
	}
	
/**
 * Inserts the colors before the entry at index as one whole-guide step. The index may be the
 * non-divergence entry, which appends the colors to the cycle. A B C N with X Y inserted at 1
 * becomes A X Y B C N; when called through insertAtCursor, the unchanged cursor index then marks
 * X.
 */
private void insertAt(Color[] colors, int index)
	{
	if ((0 <= index) && (index < color_guide_.length))
		{
		Color[] newColors = new Color[color_guide_.length + colors.length];
		int arrayIndex = 0, n2 = 0;
		for (; n2 < index; ++n2)
			newColors[arrayIndex++] = color_guide_[n2];

		for (int n3 = 0; n3 < colors.length; ++n3) 
			newColors[arrayIndex++] = colors[n3];
	
		for (; n2 < color_guide_.length; ++n2)
			newColors[arrayIndex++] = color_guide_[n2];

		setColorGuide(newColors, true, true);
		}
	else FTCentral.message("ColorGuideEditor.insertAt was given an invalid position: " 
					+index, true);
	}
	
// ----------------------------------------------------------------
// ----------------------------------------------------------------
// ----------------------- LISTENERS FOR UTILITY BUTTONS AND LABELS
// ----------------------------------------------------------------
// ----------------------------------------------------------------
	

class nonDivLNR  extends MouseAdapter
	{
	final String key_;
	
	public nonDivLNR(String key)
		{key_ = key;}
		
	@Override
	public void mouseReleased(MouseEvent arg0)
		{
		// Shift-release shows the swatch's documentation. Otherwise a waiting CopyClickListener
		// takes the swatch as its click, any other waiting listener is left alone, and with no
		// listener waiting a chooser edits the non-divergence color as an undoable step.
		try { 
		if (arg0.isShiftDown())
			{
			String docString = FTCentral.findDocString(key_);
			if ((docString == null) || docString.isEmpty())
				docString = "\"" + key_ + "\" is not documented.";
				
			JOptionPane.showMessageDialog(
					arg0.getComponent(),
					docString
					);
			}
		else
			{
			if (!clickListeners_.isEmpty())
				{ ClickListener clickListener = clickListeners_.peek();
				// The copy listener accepts the non-divergence entry only for its second click; on
				// its first click the index is rejected and the copy abandoned.
				if (clickListener instanceof CopyClickListener)
					{ clickListeners_.pop();
					clickListener.processMouseEvent(arg0, color_guide_.length -1);
					}
				return;
				}
			String title = "Choose new non-divergence color.";
			int nonDivIndex = color_guide_.length -1; // zero-based
			Color intervalAtClick = color_guide_[nonDivIndex];
			Color result = JColorChooser.showDialog(
				editor_ , title, color_guide_ [color_guide_.length -1]);
			
			if ((result != null) && (!intervalAtClick.equals(result)))
				{ changeColors(nonDivIndex, true, result);
				clearRedo();
				}
			}
		}
	catch(Throwable t)
		{ message("ColorGuideEditor.nonDivLNR ERROR: ", t); }
		}
	}
	
/**
 * Reads the total entry count from the field and resizes the cycle to one less, so 31 gives 30
 * cycle colors; redo is cleared only after a real change.
 */
class ColorCountButtonLNR extends DocuActionListener
	{
	public ColorCountButtonLNR(String key)
		{ super(editor_, key); }
		
	@Override
	public void leftClickAction()
		{ String text = colorCountText_.getText();
		try {	int desiredSize = Integer.parseInt(text);
		if (createNewColorGuide(desiredSize -1)) clearRedo();
		}
		catch (Throwable t)
			{ message("Invaled integer for new size."); }
		}
	}
		
/**
 * Colors the field red while its text does not parse as an integer.
 */
public class ColorCountTextLNR implements TextListener
	{
	@Override
	public void textValueChanged(TextEvent arg0)
		{
		String text = colorCountText_.getText();
		try { 
			int val = Integer.parseInt(text);
			colorCountText_.setForeground(Color.BLACK);
			}
		catch (Throwable t)
			{ colorCountText_.setForeground(Color.RED); }
		}
	}
	
/**
 * Enter in the count field applies the size just as the button does.
 */
class ColorCountKeyLNR  extends KeyAdapter
	{
	@Override
	public void keyTyped(KeyEvent arg0)
		{ String text = colorCountText_.getText();
		try {	int desiredSize = Integer.parseInt(text);
		if ((arg0.getKeyChar() == KeyEvent.VK_ENTER)
				&& (createNewColorGuide(desiredSize -1)))
				clearRedo();
		}
		catch (Throwable t)
			{ message("Invaled integer for new size."); }
		}
	}
	
/**
 * Rotates the cycle by the field's value; negative values rotate backward.
 */
class RotateButtonLNR extends DocuActionListener
		{
		public RotateButtonLNR(String key)
			{ super(editor_, key); }
			
		@Override
		public void leftClickAction()
			{ String text = rotateText_.getText();
			try {	int amount = Integer.parseInt(text);
			rotateColors(amount);
			}
			catch (Throwable t)
				{ message("Invaled integer for rotation."); }
			}
		}
	
public class RotateTextLNR implements TextListener
	{
	@Override
	public void textValueChanged(TextEvent arg0)
		{
		String text = rotateText_.getText();
		try { int val = Integer.parseInt(text);
			rotateText_.setForeground(Color.BLACK);
			}
		catch (Throwable t)
			{ rotateText_.setForeground(Color.RED); 
			}
		}
	}
	
/**
 * Enter in the rotate field rotates just as the button does.
 */
class RotateKeyLNR  extends KeyAdapter
	{
	@Override
	public void keyTyped(KeyEvent arg0)
		{ String text = ((TextField) arg0.getSource()).getText();
		try {	int amount = Integer.parseInt(text);
		if (arg0.getKeyChar() == KeyEvent.VK_ENTER) 
			rotateColors(amount);
		}
		catch (Throwable t)
			{ message("Invaled integer for rotation."); }
		}
	}
	
/**
 * Abandons the waiting click listener and clears the prompt; the button is enabled only while a
 * prompt shows.
 */
class CancelButtonLNR extends DocuActionListener
	{
	public CancelButtonLNR(String key)
		{ super(editor_, key); }
		
		@Override
		public void leftClickAction()
			{ try {
			clickListeners_.pop();
			instruction("-");
			}
			catch (Throwable t)
			{ message("ColorGuideEditor.CancelButtonLNR Error: ", t); }
			}
		}
	
// ----------------------------------------------------------------
// ----------------------------------------------------------------
// ----------------------- UTILITY CLASSES
// ----------------------------------------------------------------
// ----------------------------------------------------------------

 static class IntPoint
 	{
 	/**
 	 * Immutable pixel coordinate.
 	 */
 	final int x;
 	final int y;
 	
 	public IntPoint(int x, int y)
 		{ this.x = x; this.y = y; }
 		
 	public IntPoint(MouseEvent mouseEvent)
 		{ this.x = mouseEvent.getX(); this.y = mouseEvent.getY(); }
 		
 	public int getX() { return x; }
 	public int getY() { return y; }
 	
 	@Override
 	public String toString()
 		{ return "(" + x + ", " + y + ")"; }
 	}
 	
 ///////////////////////////////////////////////
 public static class EditorImageFilter extends FileFilter
		{ /* EditorImageFilter accepts all directory names and names of
			files with the specified suffixes.
			The constructor takes a single argument, a string
			which consists of suffixes separated by commas.
			*/
		final ArrayList<String> acceptableSuffix_ = new ArrayList<String>();
		
		/**
		 * Splits on commas and trims each piece, so "png, jpg, gif" yields png, jpg and gif.
		 */
		public EditorImageFilter(String sffx_)
		  { String separator = ",";
		  int bgn = 0;
		  int end = -1;
		  int len = sffx_.length();
		  while ((end = sffx_.indexOf(separator, bgn))  >= 0)
		  	{ 
		  	String sffx = sffx_.substring(bgn, end);
		  	acceptableSuffix_.add(sffx.trim());
		  	bgn = Math.min(end+1, len-1);
		  	}
		  if (bgn < sffx_.length())
		  	{
		  	String sffx = sffx_.substring(bgn, len);
		  	acceptableSuffix_.add(sffx.trim().toLowerCase());
		  	}
		  }
		  
			// Note: Directories must be selectable, else nav is broken.	
	@Override 
	public boolean accept(File file)
			{ if (file.isDirectory()) return true;
			// The match is a plain endsWith on the lowercased name, with no dot required.
			String fName = file.getName().toLowerCase();
			for (String s : acceptableSuffix_)
				{ if (fName.endsWith(s)) return true;
				}
			return false;
			}
			
	@Override 
	public String getDescription()
			{ return contentString(); }
			
	@Override
	public String toString()
		{ return "<FileFilter for " + contentString() + ">"; }
			
	/**
	 * Joins the suffixes with ", " and trims the final separator.
	 */
	private String contentString()
			{ try	{
			StringBuilder sr = new StringBuilder();
			for (String st : acceptableSuffix_)
				sr.append(st).append(", ");
			if (sr.length() > 2) 
				sr.setLength(sr.length() - 2);
			return sr.toString();
			}
			catch (Throwable t)
				{ return "Theoretically impossible Error in ColorGuideEditor.EditorImageFilter.contentString";
			}
			}
		}
	
 /////////////////////////////////////////
 // ---------------------------------------
 
	
	abstract static class UndoRecord
		{
		/**
		 * Record kinds returned by getStyle; runUndo and redo use them to choose how to apply a
		 * record.
		 */
		public static final int INDEXEDcOLORS	= 0; 
		public static final int ENTIREgUIDE		= 1; 
		public static final int NONdIVcOLOR		= 2; 
	
		public abstract int getStyle();
		}

	/**
	 * Colors of one span of the cycle starting at startIndex, copied on construction. doNextP_
	 * tells undo and redo to apply the next record on the same stack as part of the same step.
	 */
	static class ColorsUndoRecord extends UndoRecord
		{
		int startIndex = -1;
		boolean doNextP_ = false;
	
		private Color[] colorList_ = null;
	
		public ColorsUndoRecord(int startIndex, boolean continueP, Color... colors)	
			{ this.startIndex = startIndex;
			this.doNextP_ = continueP;
			colorList_ = Arrays.copyOf(colors, colors.length);
			}
			
		public ColorsUndoRecord(int startIndex, Color... colors)
			{
			this.startIndex = startIndex;
			colorList_ = Arrays.copyOf(colors, colors.length);
			}
		
		@Override
		public int getStyle() { return UndoRecord.INDEXEDcOLORS; }
		
		public boolean continueP() { return doNextP_; }
		public int getStartIndex() { return startIndex; }
		public Color[] getColors() { return colorList_; }
		}

	/**
	 * Holds a whole earlier guide array, which is applied back through setColorGuide.
	 */
	static class GuideUndoRecord extends UndoRecord
		{
		private Color[] color_guide_ = null;
		
		public GuideUndoRecord(Color[] oldGuide_)
			{ this.color_guide_ = oldGuide_; }
		
		@Override
		public int getStyle() { return UndoRecord.ENTIREgUIDE; }
		
		public Color[] getColorGuide() { return this.color_guide_; }
		}
		
	/**
	 * The earlier non-divergence color and the index it held, so that a later change in length can
	 * be detected.
	 */
	static class NonDivUndoRecord extends UndoRecord
		{
		private final Color color_;
		private final int	  index_;
		
		public NonDivUndoRecord(Color color, int index)
			{
			this.color_ = color;
			this.index_ = index;
			}
		
		@Override
		public int getStyle() { return UndoRecord.NONdIVcOLOR; }
		
		public Color getColor() { return color_; }
		
		public int getIndex() { return index_; }
		}
// -----------------------
public abstract class ClickListener
	{
	/**
	 * Clicks received so far; it indexes indices_, colors_ and the prompts.
	 */
	int timesCalled_ = 0;
	final int callsNeeded_;
	final String myName_;
	
	final int[] indices_;			// variable length
	final Color[] colors_;		//variable length
	/**
	 * Default prompts are built from these words, so a listener without prompts can ask for up to
	 * eight clicks.
	 */
	final String[] ordinals_ = 
		{"1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th"};
	final String[] prompts_;
	
	/**
	 * Click numbers, counted from 0, that may land on the non-divergence entry; all other clicks
	 * must be on cycle colors.
	 */
	final ArrayList<Integer> clicksOKwithNonDivIndex_ =  new ArrayList();

	/**
	 * Shows the first prompt as soon as the listener is built, which also enables the cancel
	 * button.
	 */
	public ClickListener(String name, int clicksNeeded, String... prompts)
		{
		callsNeeded_ = clicksNeeded;
		myName_ = name;
		indices_ = new int[callsNeeded_];
		colors_ = new Color[callsNeeded_];
		prompts_ = prompts; 			// May be null
		instruction(((prompts_ != null) && (prompts_.length > timesCalled_))?
					prompts_[timesCalled_] : "Click " + ordinals_[timesCalled_] + " color/index.");   
		}
	
	
	/**
	 * Validates and records one click. If clicks are still needed, it prompts and pushes itself
	 * back on the stack; otherwise it runs processClicks, clears redo, and resets the prompt when
	 * processClicks returns true. The caller has already popped the listener, so an invalid click
	 * is reported and abandons it.
	 */
	void processMouseEvent(MouseEvent e, int colorIndex)
		{
		// The upper bound is length - 1 for clicks allowed on the non-divergence entry, and length
		// - 2 for all others.
		if ((colorIndex < 0) || 
				(colorIndex > color_guide_.length 
							- ((this.clicksOKwithNonDivIndex_.contains(timesCalled_)? 1 : 2))  ) 
						)
			{ message(myName_ + " got invalid color index: " + colorIndex + " - ABORTING.");
			instruction("-");
			return;
			}
		
		indices_[timesCalled_] = colorIndex;
		colors_[timesCalled_] = color_guide_[colorIndex];
		++ timesCalled_;
		
		if (timesCalled_ < callsNeeded_) 
			{
			String	prompt = ((prompts_ != null) && (prompts_.length > timesCalled_))?
					prompts_[timesCalled_] : "Click " + ordinals_[timesCalled_] + " color/index.";  
			
			instruction(prompt);   
			clickListeners_.push(this);
			return;
			}
		// Defaults to true, so the prompt still resets if processClicks throws.
		boolean clearInst = true;
		try {
		clearInst = processClicks();
		clearRedo();
		this.clicksOKwithNonDivIndex_.clear();
		}
		catch (Throwable t)
			{ message(myName_ + " Error: ", t); }
		finally
			{ if (clearInst) instruction("-"); }
		}
		
		/**
		 * Subclass constructors call this before any click arrives.
		 */
		public void addClickNumberOKwithNonDivIndex(Integer num)
			{ clicksOKwithNonDivIndex_.add(num); }
		
		/**
		 * Runs once all clicks are in; returning false keeps the current prompt, as the repeating
		 * listeners that re-arm themselves do.
		 */
		abstract boolean processClicks();
		}// class ClickListener 

/**
 * Copies the first clicked color onto the second. The target's old color is recorded by hand and
 * the write makes no second record. The listener then re-arms so further pairs can be copied; the
 * target may be the non-divergence entry.
 */
public class CopyClickListener extends ClickListener
	{
	public CopyClickListener()
		{ super(	"Copy color", 2,
					"Pick color", "Pick target");
		this.addClickNumberOKwithNonDivIndex(1);
		}
		
	@Override
	boolean processClicks()
		{ 
		ColorsUndoRecord gColors = 
				new ColorsUndoRecord (indices_[1], new Color[] { colors_[1] });
		
		pushUndo(gColors);
		changeColors(indices_[1], false, colors_[0]);
		clickListeners_.push(new CopyClickListener());
		return false;
		}
	}
/**
 * Exchanges two colors as one undo step made of two chained records; runUndo describes the order
 * in which they are applied.
 */
public class SwapClickListener extends ClickListener
	{
	public SwapClickListener()
		{ super(	"Swap colors", 2,
					"Pick 1st color", "Pick 2nd color");
		}
		
	@Override
	boolean processClicks()
		{
		boolean doNext_P = true;
		boolean sglOpP = false;
		ColorsUndoRecord gColors1 = 
				new ColorsUndoRecord (indices_[0], doNext_P, new Color[] { colors_[0] });
		ColorsUndoRecord gColors0 = 
				new ColorsUndoRecord (indices_[1], !doNext_P, new Color[] { colors_[1] });
		
		pushUndo(gColors0); pushUndo(gColors1);
		changeColors(indices_[0], sglOpP, colors_[1]);
		changeColors(indices_[1], sglOpP, colors_[0]);
		return true;
		}
	}

/**
 * Rotates the cycle so the first clicked color lands on the second clicked position: clicking 5
 * then 9 rotates by 4, and 9 then 5 by -4.
 */
public class TwoClickRotateClickListener extends ClickListener
	{ 
	public TwoClickRotateClickListener()
		{ super(	"2 click rotate", 2,
					"Pick a position", "Pick its destination");
		}

		@Override
		boolean processClicks()
			{ 
			int amt = indices_[1] - indices_[0];	// The amount we want to rotate the sequence of colors
			rotateColors(amt);
			return true;
			}
		} 
	
// ----------------------------------------------------------------
// ----------------------------------------------------------------
// ----------------------- KEY STROKE HANDLERS
// ----------------------------------------------------------------
// ----------------------------------------------------------------
  public class MyKeyListener extends KeyAdapter
	{
		@Override
		public void keyTyped(KeyEvent arg0)
			{
			// Handles keys typed on the palette. s stores the whole guide under a name. d without
			// Ctrl asks for a stored name to delete, while d with Alt or Meta arms the repeating
			// delete-click. c arms a one-color copy, and v or p a one-color paste; other keys do
			// nothing.
			char ch = arg0.getKeyChar();
			int mod = arg0.getModifiersEx();
			boolean shift	= (mod & InputEvent.SHIFT_DOWN_MASK) != 0	;
			boolean meta	= (mod & InputEvent.CTRL_DOWN_MASK) != 0	;
			boolean alt		= (mod & InputEvent.ALT_DOWN_MASK) != 0	;
			boolean command = (mod & InputEvent.META_DOWN_MASK) != 0		;
			boolean altGraph = (mod & InputEvent.ALT_GRAPH_DOWN_MASK) != 0	;
			if((ch == 'S') || (ch == 's'))
				{ String desiredName =JOptionPane.showInputDialog(editor_, "Enter storage name to STORE these colors.");
				if (desiredName != null) 
					{ guideStorage_.put(desiredName, new ArrayList<Color>(Arrays.asList(color_guide_)));
					updateStorageJMenu(); 
					}
				return;
				}
			else if (((ch == 'D') || (ch == 'd')) && (!meta))
				{ 
				if ( ((command | alt) == false))
					{ 
					String desiredName =JOptionPane.showInputDialog(editor_, "Enter storage name to Delete.");
					// A blank name is treated as a cancel.
					if ((desiredName != null) && (desiredName.trim().isEmpty())) desiredName = null;
					if (desiredName != null)
						{ if (guideStorage_.get(desiredName) != null)
							{ guideStorage_.remove(desiredName);
							updateStorageJMenu(); 
							}
						else message("No color set with the name " + desiredName + " was found in storage.", true);
						}
					return;
					}
				else
					{ clickListeners_.push(new DeleteClickedListener());
					return;
					}
				}
			else if ((ch == 'C') || (ch == 'c'))
				{ clickListeners_.push(new clipCopyClickListener());
				return;
				}
			else if ((ch == 'V') || (ch == 'v') 
				||   (ch == 'P') || (ch == 'p') )
				{ clickListeners_.push(new clipPasteClickListener());
				return;
				}
			} // keytyped
	
		} // keyListener
	
	/**
	 * Copies one clicked cycle color to colorClipboard_.
	 */
	public class clipCopyClickListener extends ClickListener
		{ 
		public clipCopyClickListener()
			{
			super("Copy to Color Clipboard", 1, "Pick color");
			}
		
		@Override
		boolean processClicks()
			{
			colorClipboard_ = colors_[0];
			return true;
			}
		}
		
	/**
	 * Pastes colorClipboard_ onto one clicked entry, the non-divergence entry included, as an
	 * undoable edit.
	 */
	public class clipPasteClickListener extends ClickListener
		{ 
		public clipPasteClickListener()
			{
			super("Paste from Color Clipboard", 1, "Pick paste location");
			this.addClickNumberOKwithNonDivIndex(0);
			}
		
		@Override
		boolean processClicks()
			{
			changeColors(indices_[0], true, colorClipboard_);
			return true;
			}
		}
	
	
// ----------------------------------------------------------------
// ----------------------------------------------------------------
// ----------------------- STORAGE BUTTONS
// ----------------------------------------------------------------
// ----------------------------------------------------------------


	private class StorageJMenuItem implements ActionListener
		{
		@Override
		public void actionPerformed(ActionEvent arg0)
			{
			// Looks up the set by the item's own label and loads a fresh array of it as one
			// whole-guide step; the stored last entry becomes the non-divergence color.
			JMenuItem jmi = (JMenuItem) arg0.getSource();
			ArrayList<Color> encColor = guideStorage_.get(jmi.getText());
			
			Color[] encodedColors = null;
			if (encColor != null)
				{
				encodedColors = encColor.toArray(new Color[0]);
				setColorGuide(encodedColors, true, true);
				}
			else message("The impossible happened: ColorGuideEditor.StorageJMenuItem didn't find its color set.", true);
			}
		}
	
	/**
	 * Rebuilds the Storage menu: the four fixed items, a separator, then one item per stored name
	 * in Collator order, which keeps the numbered standard sets in their numbered order among
	 * themselves.
	 */
	private void updateStorageJMenu()
		{
		ArrayList<String> keyAL = new ArrayList<String>(guideStorage_.keySet());
		keyAL.sort(Collator.getInstance());
		storageJMenu_.removeAll();
		
		storageJMenu_.add(copyIntToClipboardMI_);
		storageJMenu_.add(copyIntToNameMI_);
		storageJMenu_.add(copyAllToNameMI_);
		storageJMenu_.add(deleteStorageMI_);
		storageJMenu_.addSeparator();
	
		for (String key : keyAL)
			{
			JMenuItem storageItem = new JMenuItem(key);
			storageItem.addActionListener(new StorageJMenuItem());
			storageJMenu_.add(storageItem);
			}
			
		}
	
	
// ----------------------------------------------------------------
// ----------------------------------------------------------------
// ----------------------- DRAWING OF CURSORS AND INTERVAL
// ----------------------------------------------------------------
// ----------------------------------------------------------------
	private void updateCursors(Graphics g_)
		{
		// Erases each old marker before adopting its desired position. The cursor is erased only
		// if it was showing, and the interval markers only in the other phase, because those are
		// the phases in which each is drawn.
		if (cursorPosition_ != desiredCursorPosition_) 
			{ 
			if (cursorVisible_) drawCurser(g_,cursorPosition_, PALETTE_NEUTRAL, true);

			cursorPosition_ = desiredCursorPosition_;
			}
		if (intervalStart_ != desiredIntervalStart_)
			{ 
			if (!cursorVisible_) drawCurser(g_,intervalStart_, PALETTE_NEUTRAL, true);
		
			intervalStart_ = desiredIntervalStart_;
			}
		if (intervalEnd_ != desiredIntervalEnd_)
			{ 
			if (!cursorVisible_) drawCurser(g_,intervalEnd_, PALETTE_NEUTRAL, false);

			intervalEnd_ = desiredIntervalEnd_;
			}
		
		// An interval needs both ends set, and a set interval enables its menu items.
		boolean intervalP = ((intervalStart_ != -1) && (intervalEnd_ != -1));
		
		enableJMenuItemsRequiringInterval(intervalP);
		
		// In the visible phase the cursor is drawn and the interval markers are blanked; the
		// invisible phase does the reverse, so cursor and interval blink alternately.
		if (cursorVisible_)
			{ drawCurser(g_,cursorPosition_, cursorColor_, true);
			if (intervalP)
				{
				if (intervalStart_ != cursorPosition_)
					drawCurser(g_,intervalStart_, PALETTE_NEUTRAL, true);
			
				// The end marker sits in the gap after its square, where a cursor on the next
				// index also draws, so the end marker is not erased in that case; the start marker
				// likewise shares the cursor's spot when both are on the same index.
				if (intervalEnd_ + 1!= cursorPosition_) 
					drawCurser(g_,intervalEnd_, PALETTE_NEUTRAL, false);
				}
			}
		else	// Cursor invisible
			{ drawCurser(g_,cursorPosition_, PALETTE_NEUTRAL, true);

			if (intervalP)
				{
				drawCurser(g_,intervalStart_, intervalColor_, true);
				drawCurser(g_,intervalEnd_, intervalColor_, false);
				} 
			} // cursor invisible

		cursorVisible_ = !this.cursorVisible_;
		
		}

	/**
	 * Also enables the clipboard insert and overwrite items only while the clipboard list holds
	 * something.
	 */
	private void enableJMenuItemsRequiringInterval(boolean itp)
		{
		for (JMenuItem mI : menuItemsRequiringInterval_)
			mI.setEnabled(itp); 

		ArrayList<Color> colorAL = guideStorage_.get(clipboardName_);
		boolean clipboardIsEmpty = ((colorAL == null) || (colorAL.isEmpty())) ;
		overwriteClipAtCurMI_.setEnabled(!clipboardIsEmpty);
		insertClipAtCursorMI_.setEnabled(!clipboardIsEmpty);
		}
		
	/**
	 * Draws one three-pixel-thick marker in clr: a [-shaped bracket in the gap left of a start or
	 * cursor square, a ]-shaped bracket in the gap right of an end square, or, for the
	 * non-divergence entry, a bar down its left edge plus short ticks above and below the first
	 * square. Passing PALETTE_NEUTRAL erases a marker.
	 */
	private void drawCurser(Graphics g_, int pos, Color clr, boolean start)
		{
		
		Graphics g = g_;
		g.setColor(clr);
		
		final int	CURSORlINElEN = 10;
				
		IntPoint upLft = colorIndex2UpperLeft(pos);

		int x = upLft.getX();
		int y = upLft.getY();
	
		int lineTkns = 3;	// line thickness
		if (pos >= color_guide_.length) return; // This shouldn't happen, but it's not fatal.
	
		// Non-divergence cursor and interval
		if (pos == color_guide_.length - 1)					// Non-divergence position
			{int X1 = x; int Y1 = y;
			int y1 = Y1-3;
			
			int x2 = X1 - 3 ;
			int y2 = Y1+25 - 1;
			
			// The ticks go at square 0's fixed position, whatever row the non-divergence entry is
			// on.
			int numVertLines = 3;
			for (int vL = 1; vL < numVertLines + 1; ++ vL)// Lines that extend from the top to the bottom
				g.drawLine(x2 + vL - 1, y1, x2+ vL - 1, y2);
				
			int X1h = 3; int Y1h = 3;
			int x1h = X1h;
			
			int x2h = x1h + CURSORlINElEN;
			
			// Horizontal lines above and below the first color square
			for (int hL = 1; hL < numVertLines + 1; ++hL)
				{g.drawLine(x1h, Y1h - hL, x2h - 3*hL, Y1h - hL);
				g.drawLine(x1h, Y1h + 22 + hL - 1, x2h - 3*hL, Y1h + 22 + hL - 1);
				}
			
			} // if (UPLEFT - n.p.)
		
		else if (start) //  Interval START or CURSOR
			{
			// Each pass draws one pixel further out with a shorter arm: for tkn 1 the top arm runs
			// from x - 1 to x + 7, for tkn 3 from x - 3 to x + 1.
			for (int tkn = 1; tkn < 4; ++tkn)
				{ int x1 = x - tkn;
				int y1 = y -tkn;
			
				int x2 = x + CURSORlINElEN -3*tkn;
				int y2 = y + 22 + tkn - 1; 
			
				g.drawLine(x1, y1, x2, y1); 
				g.drawLine(x1, y1, x1, y2); 
				g.drawLine(x1, y2, x2, y2); 
				}
			}
		
		else 	// Interval END
			{
			// Measures from the next square's left edge, so the bracket falls in the 3 px gap
			// after the end square.
			x += 25;
			for (int tkn = 1; tkn < 4; ++tkn)
				{ int x1 = x -CURSORlINElEN + (lineTkns*tkn -(lineTkns-1));
				int y1 = y  -tkn;
			
				int x2 = x- lineTkns + tkn - 1;
				int y2 = y + 22 + tkn - 1; 
			
				g.drawLine(x1, y1, x2, y1); 
				g.drawLine(x2, y1, x2, y2); 
				g.drawLine(x1, y2, x2, y2); 
				}
			}
		}

// ----------------------------------------------------
// ----------------------------------------------------
// ------------------- HELP
// ----------------------------------------------------


public static class HelpActionLNR implements ActionListener {
	final String key_;

	public HelpActionLNR(String key) { key_ = key; }

	@Override
	public void actionPerformed(ActionEvent e)
	{
	// Shows the documentation FTCentral holds for this menu key, or a not-documented note when
	// there is none.
	String docString = FTCentral.findDocString(key_);
	if (docString == null)
		docString = "\"" + key_ + "\" is not documented.";

	JOptionPane.showMessageDialog(editor_, docString);
}
}

// ----------------------------------------------------------------
// ----------------------------------------------------------------
// ----------------------- MESSAGES
// ----------------------------------------------------------------
// ----------------------------------------------------------------
private static void message(String msg, Throwable thrwbl)
	{
	// Appends the exception synopsis and passes true, as all error reports here do.
	FTCentral.message(msg + FTCentral.getExceptionSynopsis(thrwbl), true);
	}
	
private static void message(String msg)
	{
	// Plain notices pass false.
	FTCentral.message(msg, false);
	}
	
private static void message(String msg, boolean bool)
	{
	FTCentral.message(msg, bool);
	}
	
private void messagePopup(String msg)
	{
	// Shows a modal dialog over this frame directly instead of going through FTCentral.message.
	JOptionPane.showMessageDialog(this, msg);
	}
}

/*
 * Builds and runs one fractal drawing window: a scrollable FTCanvas plus a menu bar whose items
 * dispatch through inner listener classes to this window, its canvas, or the shared FTCentral. The
 * canvas's FractalSpec is the window's working state; importFlags, exportFlags, setRangeOver and
 * setLooper keep the menu check boxes and that spec in step, and setRangeOver, importFlags and
 * setLooper flag a redraw when they change it. Edits made from the Adjust menu and from file loads
 * are handed to FTCentral.setParameters, and draw reads parameters back with parmsToSpec before
 * painting. Saving and loading dispatch on file extension to PNG, raw .ftr, GIF or text writers
 * and readers, locally or by URL. Sequence mode chains draws: autoAdvance writes each drawn frame,
 * steps the SeqSpec, and then redraws, pauses for a resume, or concludes.
 */
package us.dorvetia.fractaltop;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import us.dorvetia.fractaltop.FractalLoops.FTLooper;
import us.dorvetia.fractaltop.GIFDecoderPkg.GIFDecoder;
import us.dorvetia.fractaltop.GIFEncoderPkg.GIFEncoder;

/**
 * One instance per drawing window; per-window menu state and sequence flags live here, while
 * settings such as logging, URL I/O and comment-on-save are read from FTCentral when the menus are
 * built.
 */
public class FTWindow extends JFrame {
	/**
	 * The window title is this prefix followed by the count FTCentral reports at construction
	 * time.
	 */
	static final String titleString_ = "Fractal-Top Drawing Window ";
	/**
	 * Used by getWindowExtraPrecision whenever the user has not entered a positive extra
	 * precision.
	 */
	public static final int DEFAULT_EXTRA_PRECISION_ = 6;
	static final String lastComment_ = "";

	/**
	 * Static, so the last angle typed into the Rotate dialog is shared by every window and
	 * prefilled the next time any of them opens it.
	 */
	static double RotateArbLNR_previousValue_ = 0.0;

	/**
	 * Lower bounds on the frame size applied by resizeForDraw and again by the constructor, so a
	 * small image still leaves room for the full menu bar.
	 */
	final static int minWidth = 500;
	final static int minHeight = 125;

	private FTCentral fTCentral_;
	/**
	 * Alias of this that the inner listener classes pass to their superclass and call through; it
	 * must be assigned before any listener is constructed.
	 */
	private FTWindow self_;
	private FTCanvas canvas_;
	/**
	 * Spec of the next sequence frame, saved when a sequence pauses; startSeqLNR imports it on
	 * resume while seqPaused4ScreenCaptureP_ is set.
	 */
	private FractalSpec savedSequencePauseSpec_;
	/**
	 * Assigned from FTCentral.incFrameCount and used as this window's identity in messages, the
	 * Windows menu and sequence start-window checks.
	 */
	private int myFrameNumber_;

	/**
	 * Every loop check box created by newLoopCheckbox; setLooper walks this list to select exactly
	 * the one whose text matches, since the boxes share no ButtonGroup.
	 */
	private final ArrayList<JCheckBoxMenuItem> loopCheckBoxes_ = new ArrayList<>(35);
	/**
	 * Width/height ratio mirrored between the W/H Ratio dialog, importFlags and exportFlags; it
	 * starts from FTCentral's value.
	 */
	private Dimension hVRatio_ = null;
	/**
	 * True only while a sequence is actively drawing frames; draw refuses to start and the open
	 * menus are disabled while it is set.
	 */
	private boolean seqInProgressP_ = false;
	/**
	 * True when a sequence has stopped between frames and can be resumed; doingSequenceP counts it
	 * as still in a sequence.
	 */
	private boolean seqPausedP_ = false;
	/**
	 * Tells startSeqLNR that resuming must import savedSequencePauseSpec_ instead of restarting
	 * from the sequence start spec.
	 */
	private boolean seqPaused4ScreenCaptureP_ = false;

	/**
	 * True from the start of construction until the first windowActivated; while set, loopLNR
	 * changes the menus only and does not push the loop or its defaults to FTCentral.
	 */
	private boolean initializingWindow_ = false;
	/**
	 * The sequence, orbit and outline dialogs are created on first use and then reused for this
	 * window's lifetime.
	 */
	private SeqDialog seqDialog_ = null;
	private LiveOrbitDialog liveOrbitDialog_ = null;
	private BoxInOtherWindowDialog boxInOtherWindowDialog_ = null;
	private SeqSpec seqSpec_ = null;
	/**
	 * Frame index to jump to on the next sequence advance; -1 means step to the current frame
	 * number plus one, and doNormalAdvance resets it to -1 so an override applies once.
	 */
	private int seqSpecNextFrame_ = -1;
	/**
	 * Set only when ExtraPrecisionLNR receives a positive value; otherwise getWindowExtraPrecision
	 * ignores extraPrecision_ and returns the default.
	 */
	private boolean userSuppliedExtraPrecisionP_ = false;
	private int extraPrecision_ = DEFAULT_EXTRA_PRECISION_;

	/**
	 * amount the canvas is padded from the interior of the frame
	 */
	private Dimension lastCanvasPadding_ = new Dimension(19, 65);

	/**
	 * One chooser per window, so each window remembers its own directory; JoinPanelsLNR reads that
	 * directory.
	 */
	FTFileChooser fileChooser_;

	/**
	 * Bounds of the screen holding this frame, refreshed in resizeForDraw so a window dragged to
	 * another monitor is clamped to that monitor.
	 */
	private Rectangle displayDimensions_;

	//Main menu bar components begin here -----------------------
	private JMenu windowsMenu_;

	private JMenu scanOnMenu_;
	private JMenuItem startDrawMI_;
	private JMenuItem liveOrbitFileMI_;
	private JMenuItem trapMI_;

	private JCheckBoxMenuItem fastMI_;
	private JMenu interpolateColorsMenu_;

	private JCheckBoxMenuItem interpolOFF_;
	private JCheckBoxMenuItem interpolHSB_;
	private JCheckBoxMenuItem interpolRGB_;

	//Q1, Q2 and Q3 select whether the scan ranges over the center,
	//the coefficient or the translation.
	private JCheckBoxMenuItem Q1MI_;
	private JCheckBoxMenuItem Q2MI_;
	private JCheckBoxMenuItem Q3MI_;
	private JMenuItem boxColorInEditorMI_;

	private JMenuItem useCompiledCodeMI_;

	private JMenuItem openFileMI_;
	private JMenuItem openParmMI_;
	private JMenuItem clipBdMI_;

	//Menu items have a status that is independent of similar items of the same
	//name in other windows.  Therefore these groups are kept for each window.
	ButtonGroup interpolateButtonGroup_;
	ButtonGroup QButtonGroup_;

	private JMenuItem LoopLabelMI_;
	private JMenuItem startSeqMI_;
	private JMenuItem saveAsFileMI_;
	private JMenuItem saveParamsFileMI_;
	private JMenuItem saveCountsCSVMI_;
	private JMenuItem seqSetupMI_;

	private JCheckBoxMenuItem loggingMI_;
	private JCheckBoxMenuItem write2URLMI_;
	private JCheckBoxMenuItem userCommentMI_;

	/**
	 * Builds the canvas, menus and accelerators, places the frame, then sizes it for pixWidth by
	 * pixHeight; any failure is only printed, leaving a partly built window.
	 */
	public FTWindow(FTCentral fTCentral, int pixWidth, int pixHeight) {
		super(titleString_ + fTCentral.frameCount());
		try {
			initializingWindow_ = true;
			// The frame number comes from FTCentral's counter so each window gets a distinct
			// number used in menus and messages.
			myFrameNumber_ = fTCentral.incFrameCount();
			fTCentral_ = fTCentral;
			hVRatio_ = fTCentral_.getHVRatio();
			canvas_ = new FTCanvas(fTCentral_, this, myFrameNumber_);
			seqSpec_ = new SeqSpec();
			fileChooser_ = new FTFileChooser(this);

			// Set before any listener below is created, because every DocuActionListener subclass
			// passes self_ to its superclass constructor.
			self_ = this;
			setLayout(new BorderLayout(0, 0));
			// The canvas sits in a scroll pane so an image larger than the clamped frame size can
			// still be viewed by scrolling.
			this.add("Center", new JScrollPane(canvas_, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
			addWindowListener(new MyWindowLNR());
			JMenuBar fTMenuBar;
			setJMenuBar(fTMenuBar = new JMenuBar());

			//File Menu components begin here --------------------------------------------------
			JMenu fileMenu;
			fileMenu = new JMenu("File", true);
			// FileMenuLNR re-evaluates the Save Pixel Counts item each time this menu opens, since
			// counts appear only after a finished draw.
			fileMenu.addMenuListener(new FileMenuLNR());

			JMenuItem newFrameMenuItem;
			fileMenu.add(newFrameMenuItem = new JMenuItem("New Window"));
			newFrameMenuItem.addActionListener(new newFrameLNR("File->New Window"));
			fileMenu.addSeparator();

			fileMenu.add(openFileMI_ = new JMenuItem("Open FT Image..."));
			openFileMI_.addActionListener(new openFileLNR("File->Open FT Image..."));
			fileMenu.add(openParmMI_ = new JMenuItem("Open FT Parms..."));
			openParmMI_.addActionListener(new openParmLNR("File->Open FT Parms..."));

			JMenuItem openLogMI;
			fileMenu.add(openLogMI = new JMenuItem("Open Log Entry..."));
			openLogMI.addActionListener(new openLogLNR("File->Open Log Entry..."));

			JMenuItem openTrapMI;
			fileMenu.add(openTrapMI = new JMenuItem("Open Trap Image..."));
			openTrapMI.addActionListener(new trapFileLNR("File->Open Trap Image..."));

			fileMenu.addSeparator();

			fileMenu.add(saveAsFileMI_ = new JMenuItem("Save Image..."));
			saveAsFileMI_.addActionListener(new saveAsFileLNR("File->Save Image..."));
			saveAsFileMI_.setEnabled(true);

			fileMenu.add(saveParamsFileMI_ = new JMenuItem("Save Params..."));
			saveParamsFileMI_.addActionListener(new saveArgsFLNR("File->Save Params..."));
			saveParamsFileMI_.setEnabled(true);

			fileMenu.add(saveCountsCSVMI_ = new JMenuItem("Save Pixel Counts..."));
			saveCountsCSVMI_.addActionListener(new saveCountsCSVLNR("File->Save Pixel Counts..."));
			saveCountsCSVMI_.setEnabled(true);

			JMenuItem joinPanelsMI;
			fileMenu.add(joinPanelsMI = new JMenuItem("Join Panels..."));
			joinPanelsMI.addActionListener(new JoinPanelsLNR("File->Join Panels..."));
			joinPanelsMI.setEnabled(true);

			fileMenu.addSeparator();

			fileMenu.add(write2URLMI_ = new JCheckBoxMenuItem("Use URL I/O?"));
			write2URLMI_.addMouseListener(new DocuMouseCkBoxMenuItemListener(write2URLMI_, "File->Use URL I/O?"));
			write2URLMI_.addActionListener(new write2URLLNR());
			// The three File check boxes start from FTCentral's current settings so a new window
			// matches the others.
			write2URLMI_.setState(fTCentral_.write2URLP());

			fileMenu.add(loggingMI_ = new JCheckBoxMenuItem("Logging?"));
			loggingMI_.addMouseListener(new DocuMouseCkBoxMenuItemListener(loggingMI_, "Logging?"));
			loggingMI_.addActionListener(new loggingLNR());
			loggingMI_.setState(fTCentral_.loggingP());

			fileMenu.add(userCommentMI_ = new JCheckBoxMenuItem("Comment on Save?"));
			userCommentMI_.addMouseListener(new DocuMouseCkBoxMenuItemListener(userCommentMI_, "File->Comment on Save?"));
			userCommentMI_.addActionListener(new usrComLNR());
			userCommentMI_.setState(fTCentral_.userWantsToAddCOmmentP());

			fileMenu.addSeparator();

			JMenuItem closeWindowMenuItem;
			fileMenu.add(closeWindowMenuItem = new JMenuItem("Close"));
			closeWindowMenuItem.addActionListener(new closeLNR("File->Close"));

			JMenuItem quitFrctlTopMenuItem;
			fileMenu.add(quitFrctlTopMenuItem = new JMenuItem("Quit"));
			quitFrctlTopMenuItem.addActionListener(new quitLNR("File->Quit"));
			quitFrctlTopMenuItem.setEnabled(true);

			//Draw Menu components begin here ------------------------------------------
			JMenu drawMenu;
			drawMenu = new JMenu("Draw", true);

			drawMenu.add(startDrawMI_ = new JMenuItem("Start"));
			startDrawMI_.addActionListener(new startDrawLNR("Draw->Start"));

			JMenuItem pauseDrawMenuItem;
			drawMenu.add(pauseDrawMenuItem = new JMenuItem("Pause"));
			pauseDrawMenuItem.addActionListener(new pauseDrawLNR("Draw->Pause"));

			drawMenu.addSeparator();
			drawMenu.add(liveOrbitFileMI_ = new JMenuItem("Orbit Trace"));
			liveOrbitFileMI_.addActionListener(new LiveOrbitFLNR("Draw->Orbit Trace"));
			// Disabled until setLiveOrbitEnabled turns it on.
			liveOrbitFileMI_.setEnabled(false);

			JMenuItem refreshMenuItem;
			drawMenu.add(refreshMenuItem = new JMenuItem("Erase"));
			refreshMenuItem.addActionListener(new RefreshLNR("Draw->Refresh"));

			drawMenu.addSeparator();

			JMenuItem boxInOtherWindowMenuItem;
			drawMenu.add(boxInOtherWindowMenuItem = new JMenuItem("Outline this in Other Window"));
			boxInOtherWindowMenuItem.addActionListener(new BoxInOtherWindowLNR("Draw->Outline this in Other Window"));

			drawMenu.add(boxColorInEditorMI_ = new JMenuItem("Box color in Editor"));
			boxColorInEditorMI_.addActionListener(new BoxColorInEditorLNR("Settings->Box color in Editor"));

			drawMenu.add(clipBdMI_ = new JMenuItem("Copy"));
			clipBdMI_.addActionListener(new ClipboardCopyLNR("Draw->Copy"));

			//Settings Menu components begin here -----------------------------------
			JMenu settingsMenu;
			settingsMenu = new JMenu("Settings" , true);

			settingsMenu.add(fastMI_ = new JCheckBoxMenuItem("Draw Fast Approximation?"));
			// Checked means a fast draw, which exportFlags turns into hifi_p false; importFlags
			// sets the inverse when a spec is loaded.
			fastMI_.setState(true);
			fastMI_.addActionListener(new DrawFastLNR());
			fastMI_.addMouseListener(new DocuMouseCkBoxMenuItemListener(fastMI_, "Settings->Draw Fast Approximation?"));

			JMenuItem editWHRatioMI;
			settingsMenu.add(editWHRatioMI = new JMenuItem("W/H Ratio..."));
			editWHRatioMI.addActionListener(new HVRatioLNR("Settings->W/H Ratio..."));

			// The submenu's own label shows the current interpolation choice; interpolLNR and
			// importFlags rewrite it.
			settingsMenu.add(interpolateColorsMenu_ = new JMenu("Interpolation OFF", false));

			interpolateButtonGroup_ = new ButtonGroup();

			interpolateColorsMenu_.add(interpolOFF_ = new JCheckBoxMenuItem("OFF"));
			interpolOFF_.addActionListener(new interpolLNR("OFF"));
			interpolOFF_.addMouseListener(new DocuMouseCkBoxMenuItemListener(interpolateButtonGroup_, interpolOFF_, "Settings->interpolOFF"));

			interpolateColorsMenu_.add(interpolHSB_ = new JCheckBoxMenuItem("HSB"));
			interpolHSB_.addActionListener(new interpolLNR("HSB"));
			interpolHSB_.addMouseListener(new DocuMouseCkBoxMenuItemListener(interpolateButtonGroup_, interpolHSB_, "Settings->interpolHSB"));

			interpolateColorsMenu_.add(interpolRGB_ = new JCheckBoxMenuItem("RGB"));
			interpolRGB_.addActionListener(new interpolLNR("RGB"));
			interpolRGB_.addMouseListener(new DocuMouseCkBoxMenuItemListener(interpolateButtonGroup_, interpolRGB_, "Settings->interpolRGB"));

			interpolateButtonGroup_.add(interpolOFF_);
			interpolateButtonGroup_.add(interpolHSB_);
			interpolateButtonGroup_.add(interpolRGB_);
			// Selecting through the group sets the initial choice without firing an ActionEvent,
			// so no listener runs during construction.
			interpolateButtonGroup_.setSelected(interpolOFF_.getModel(), true);

			settingsMenu.addSeparator();

			// Like the interpolation submenu, this label reflects the Q choice and is rewritten by
			// Q_LNR and setRangeOver.
			settingsMenu.add(scanOnMenu_ = new JMenu("Scan On: Q1", true));
			QButtonGroup_ = new ButtonGroup();

			scanOnMenu_.add(Q1MI_ = new JCheckBoxMenuItem("Q1"));
			Q1MI_.addActionListener(new Q_LNR("Q1"));
			Q1MI_.addMouseListener(new DocuMouseCkBoxMenuItemListener(QButtonGroup_, Q1MI_, "Settings->Q1"));

			scanOnMenu_.add(Q2MI_ = new JCheckBoxMenuItem("Q2"));
			Q2MI_.addActionListener(new Q_LNR("Q2"));
			Q2MI_.addMouseListener(new DocuMouseCkBoxMenuItemListener(QButtonGroup_, Q2MI_, "Settings->Q2"));

			scanOnMenu_.add(Q3MI_ = new JCheckBoxMenuItem("Q3"));
			Q3MI_.addActionListener(new Q_LNR("Q3"));
			Q3MI_.addMouseListener(new DocuMouseCkBoxMenuItemListener(QButtonGroup_, Q3MI_, "Settings->Q3"));

			QButtonGroup_.add(Q1MI_);
			QButtonGroup_.add(Q2MI_);
			QButtonGroup_.add(Q3MI_);
			QButtonGroup_.setSelected(Q1MI_.getModel(), true);

			settingsMenu.addSeparator();

			JMenuItem displayArgsMenuItem;
			settingsMenu.add(displayArgsMenuItem = new JMenuItem("Show Arguments"));
			displayArgsMenuItem.addActionListener(new displayParmsLNR("Settings->Show Arguments"));

			// Placeholder text; setCompiledCodeMenuItem replaces it with the canvas's
			// compiled-code status whenever setLooper runs.
			useCompiledCodeMI_ = new JMenuItem("Initial value.");
			useCompiledCodeMI_.addActionListener(new UseCompiledCodeLNR("Settings->Compiled code toggle"));
			settingsMenu.add(useCompiledCodeMI_);

			//Adjust Menu components begin here -----------------------------
			JMenu adjustMenu;
			adjustMenu = new JMenu("Adjust", true);

			JMenuItem enlargeMenuItem;
			adjustMenu.add(enlargeMenuItem = new JMenuItem("Zoom..."));
			enlargeMenuItem.addActionListener(new EnlargeLNR("Adjust->Zoom..."));

			JMenuItem enlrgAgnMenuItem;
			adjustMenu.add(enlrgAgnMenuItem = new JMenuItem("Zoom again"));
			enlrgAgnMenuItem.addActionListener(new EnlrgAgnLNR("Adjust->Zoom again"));

			adjustMenu.addSeparator();

			JMenuItem rightMenuItem;
			adjustMenu.add(rightMenuItem = new JMenuItem("Shift fractal LEFT (pixels)..."));
			rightMenuItem.addActionListener(new RightLNR("Adjust->Shift fractal LEFT (pixels)..."));

			JMenuItem rightAgnMenuItem;
			adjustMenu.add(rightAgnMenuItem = new JMenuItem("Repeat LEFT shift"));
			rightAgnMenuItem.addActionListener(new RightAgnLNR("Adjust->Repeat LEFT shift"));

			JMenuItem downMenuItem;
			adjustMenu.add(downMenuItem = new JMenuItem("Shift fractal UP (pixels)..."));
			downMenuItem.addActionListener(new DownLNR("Adjust->Shift fractal UP (pixels)..."));

			JMenuItem downAgnMenuItem;
			adjustMenu.add(downAgnMenuItem = new JMenuItem("Repeat UP shift"));
			downAgnMenuItem.addActionListener(new DownAgnLNR("Adjust->Repeat UP shift"));

			adjustMenu.addSeparator();

			JMenuItem onWMenuItem;
			adjustMenu.add(onWMenuItem = new JMenuItem("W axis shift..."));
			onWMenuItem.addActionListener(new OnWLNR("Adjust->W axis shift..."));

			JMenuItem onWAgnMenuItem;
			adjustMenu.add(onWAgnMenuItem = new JMenuItem("Repeat W axis shift"));
			onWAgnMenuItem.addActionListener(new OnWAgnLNR("Adjust->Repeat W axis shift"));

			//Axis Menu components begin here -----------------------------
			JMenu axisMenu;
			axisMenu = new JMenu("Axes", true);

			JMenuItem swapHVMenuItem;
			axisMenu.add(swapHVMenuItem = new JMenuItem("H <=> V"));
			swapHVMenuItem.addActionListener(new swapHVLNR("Axis->H <=> V"));

			JMenuItem rotate90LeftMenuItem;
			axisMenu.add(rotate90LeftMenuItem = new JMenuItem("Rot. 90 left"));
			rotate90LeftMenuItem.addActionListener(new Rotate90LLNR("Axis->Rot. 90 left"));

			JMenuItem rotate90RightMenuItem;
			axisMenu.add(rotate90RightMenuItem = new JMenuItem("Rot. 90 right"));
			rotate90RightMenuItem.addActionListener(new Rotate90RLNR("Axis->Rot. 90 right"));

			JMenuItem rotateArbMenuItem;
			axisMenu.add(rotateArbMenuItem = new JMenuItem("Rotate ..."));
			rotateArbMenuItem.addActionListener(new RotateArbLNR("Axis->Rotate ..."));

			axisMenu.addSeparator();

			JMenuItem w2HMenuItem;
			axisMenu.add(w2HMenuItem = new JMenuItem("W => H"));
			w2HMenuItem.addActionListener(new W2HLNR("Axis->W => H"));

			JMenuItem w2VMenuItem;
			axisMenu.add(w2VMenuItem = new JMenuItem("W => V"));
			w2VMenuItem.addActionListener(new W2VLNR("Axis->W => V"));

			axisMenu.addSeparator();

			JMenuItem h2MemHMenuItem;
			axisMenu.add(h2MemHMenuItem = new JMenuItem("H => Mem H"));
			h2MemHMenuItem.addActionListener(new H2MemHLNR("Axis->H => Mem H"));

			JMenuItem v2MemVMenuItem;
			axisMenu.add(v2MemVMenuItem = new JMenuItem("V => Mem V"));
			v2MemVMenuItem.addActionListener(new V2MemVLNR("Axis->V => Mem V"));

			JMenuItem memH2HMenuItem;
			axisMenu.add(memH2HMenuItem = new JMenuItem("Mem H => H"));
			memH2HMenuItem.addActionListener(new MemH2HLNR("Axis->Mem H => H"));

			JMenuItem memV2VMenuItem;
			axisMenu.add(memV2VMenuItem = new JMenuItem("Mem V => V"));
			memV2VMenuItem.addActionListener(new MemV2VLNR("Axis->Mem V => V"));

			axisMenu.addSeparator();

			JMenuItem mouseVMenuItem;
			axisMenu.add(mouseVMenuItem = new JMenuItem("Mouse V-axis"));
			mouseVMenuItem.addActionListener(new mouseV2LNR("Axis->Mouse V-axis"));

			JMenuItem mouseHMenuItem;
			axisMenu.add(mouseHMenuItem = new JMenuItem("Mouse H-axis"));
			mouseHMenuItem.addActionListener(new mouseH2LNR("Axis->Mouse H-axis"));

			//Windows Menu components begin here -----------------------------------------------------
			windowsMenu_ = new JMenu("Windows", true);

			JMenuItem paramsWindowMenuItem;
			windowsMenu_.add(paramsWindowMenuItem = new JMenuItem("Parameters Window"));
			paramsWindowMenuItem.addActionListener(new parmsLNR("Windows->Parameters Window"));

			JMenuItem editColorsMenuItem;
			windowsMenu_.add(editColorsMenuItem = new JMenuItem("Color Set Editor"));
			editColorsMenuItem.addActionListener(new colorsLNR("Windows->Color Set Editor"));

			JMenuItem editMessagesMenuItem;
			windowsMenu_.add(editMessagesMenuItem = new JMenuItem("Messages Window"));
			editMessagesMenuItem.addActionListener(new msgLNR("Windows->Messages Window"));
			windowsMenu_.add(trapMI_ = new JMenuItem("Trap Window"));
			trapMI_.addActionListener(new TrapLNR("Windows->Trap Window"));
			windowsMenu_.addSeparator();

			//Entries for each drawing window are appended by addToWindowsMenu.

			//Sequence Menu components begin here ---------------------------------------------
			JMenu sequenceMenu;
			sequenceMenu = new JMenu("Sequence", true);

			sequenceMenu.add(startSeqMI_ = new JMenuItem("Start"));
			startSeqMI_.addActionListener(new startSeqLNR("Sequence->Start"));
			sequenceMenu.addSeparator();
			sequenceMenu.add(seqSetupMI_ = new JMenuItem("Sequence Setup..."));
			seqSetupMI_.addActionListener(new seqLNR("Sequence->Sequence Setup..."));
			sequenceMenu.addSeparator();

			JCheckBoxMenuItem revPanelsMenuItem;
			sequenceMenu.add(revPanelsMenuItem = new JCheckBoxMenuItem("Reverse order panels."));
			revPanelsMenuItem.addMouseListener(new DocuMouseCkBoxMenuItemListener(revPanelsMenuItem, "Sequence->Reverse order panels."));
			revPanelsMenuItem.addItemListener(new RevPanelsLNR());
			// Leaving the box unchecked changes nothing, so no ItemEvent fires and
			// advancePanelsBackwards_p keeps whatever SeqSpec gave it.
			revPanelsMenuItem.setState(false);

			JCheckBoxMenuItem rowByRowMenuItem;
			sequenceMenu.add(rowByRowMenuItem = new JCheckBoxMenuItem("Row by row."));
			rowByRowMenuItem.addMouseListener(new DocuMouseCkBoxMenuItemListener(rowByRowMenuItem, "Sequence->Row by row."));
			rowByRowMenuItem.addItemListener(new RowByRowLNR());
			// Changing the state from unchecked to checked fires a SELECTED ItemEvent, so
			// RowByRowLNR sets advanceRowByRow_p true on the new SeqSpec here.
			rowByRowMenuItem.setState(true);

			//Loop Menu components begin here -------------------------------------------
			JMenu loopMenu;
			loopMenu = new JMenu("Loop", true);

			// This item's text is the current loop name; setLooper writes it and
			// getCheckBoxValues, docLNR and defaultLNR read it back.
			loopMenu.add(LoopLabelMI_ = new JMenuItem("Name set later"));
			JMenuItem defaultMenuItem;

			loopMenu.add(defaultMenuItem = new JMenuItem("Default Arguments"));
			defaultMenuItem.addActionListener(new defaultLNR("Loop->Default Arguments"));

			JMenuItem loopDocMenuItem;
			loopMenu.add(loopDocMenuItem = new JMenuItem("Loop documentation"));
			loopDocMenuItem.addActionListener(new docLNR("Loop->Loop documentation"));
			loopMenu.addSeparator();

			// Appends the submenus and loop check boxes listed in the LoopMenus.text resource
			// below the fixed items.
			buildLoopMenu(loopMenu);

			//Help Menu components begin here ----------------------------------------
			JMenu helpMenu;
			helpMenu = new JMenu("Help", true);

			JMenuItem introMenuItem;
			helpMenu.add(introMenuItem = new JMenuItem("Quick Start"));
			introMenuItem.addActionListener(new HelpActionLNR("Help->Quick Start"));

			JMenuItem contextHelpMenuItem;
			helpMenu.add(contextHelpMenuItem = new JMenuItem("Context Help"));
			contextHelpMenuItem.addActionListener(new HelpActionLNR("Help->Context Help"));

			JMenuItem mouseHelpMenuItem;
			helpMenu.add(mouseHelpMenuItem = new JMenuItem("Mouse Help"));
			mouseHelpMenuItem.addActionListener(new HelpActionLNR("Help->Mouse Help"));

			JMenuItem trapFractalsMenuItem;
			helpMenu.add(trapFractalsMenuItem = new JMenuItem("Trap Fractals"));
			trapFractalsMenuItem.addActionListener(new HelpActionLNR("Help->Trap Fractals"));

			JMenuItem fractals1MenuItem;
			helpMenu.add(fractals1MenuItem = new JMenuItem("Fractals (1) Complex Plane"));
			fractals1MenuItem.addActionListener(new HelpActionLNR("Help->About Fractals Part 1"));

			JMenuItem fractals2MenuItem;
			helpMenu.add(fractals2MenuItem = new JMenuItem("Fractals (2) Complex Arithmetic"));
			fractals2MenuItem.addActionListener(new HelpActionLNR("Help->About Fractals Part 2"));

			JMenuItem fractals3MenuItem;
			helpMenu.add(fractals3MenuItem = new JMenuItem("Fractals (3) Mandelbrot Defined"));
			fractals3MenuItem.addActionListener(new HelpActionLNR("Help->About Fractals Part 3"));

			JMenuItem helpAboutMenuItem;
			helpMenu.add(helpAboutMenuItem = new JMenuItem("About Fractal Top"));
			helpAboutMenuItem.addActionListener(new HelpActionLNR("Help->About Fractal Top"));
			// Ctrl is the primary accelerator modifier on every platform; the alternate is Meta on
			// macOS and Alt elsewhere, which lets B serve both Sequence Start and Box color in
			// Editor.
			int command = KeyEvent.CTRL_DOWN_MASK;
			int alternateCommand =
					System.getProperty("os.name").startsWith("Mac")
					? KeyEvent.META_DOWN_MASK
							: KeyEvent.ALT_DOWN_MASK;
			seqSetupMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, command));
			startSeqMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, command));
			boxColorInEditorMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, alternateCommand));
			clipBdMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, command));
			startDrawMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, command));
			editColorsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, command));
			contextHelpMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, command));
			editMessagesMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, command));
			newFrameMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, command));
			openFileMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, command));
			pauseDrawMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, command));
			quitFrctlTopMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, command));
			editWHRatioMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, command));
			saveAsFileMI_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, command));
			openTrapMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, command));
			closeWindowMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, command));
			paramsWindowMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, command));
			//Add all completed Menus to the Main Menu Bar
			fTMenuBar.add(fileMenu);
			fTMenuBar.add(drawMenu);
			fTMenuBar.add(settingsMenu);
			fTMenuBar.add(adjustMenu);
			fTMenuBar.add(axisMenu);
			fTMenuBar.add(windowsMenu_);
			fTMenuBar.add(sequenceMenu);
			fTMenuBar.add(loopMenu);
			fTMenuBar.add(helpMenu);
			//End Main Menu bar components -----------------------------
			setEnableSaveMenus(false);
			setEnableSeqStartMenu(false);
			// Needed by the cascade placement below before the frame is shown.
			this.displayDimensions_ = getGraphicsDeviceSizeForFrame(self_);
			final int x = myFrameNumber_ - 1;
			FTWindow aFrame;
			// Later windows are placed relative to the previous frame when it still exists;
			// otherwise, including the first window, a cascade offset is computed from the frame
			// index.
			if (myFrameNumber_ > 1 && (aFrame = fTCentral.getFrame(x)) != null) {
				FTCentral.setLocationRelativeTo(aFrame, this, false);
			} else {
				// Cascade: yd steps 10 pixels per window and wraps at the free height V; each wrap
				// shifts right 30 pixels. Example: V = 600 and x = 61 gives yd = 610 % 600 = 10
				// and xd = 10 * 1 * 3 + 10 = 40.
				float newf = 10;
				int V = displayDimensions_.height - pixHeight;
				int yd = (int) Math.floor(newf * x % V);
				int xd = (int) Math.floor((newf * (int) Math.floor(newf * x / V) * 3 + yd) % (displayDimensions_.width - pixWidth));
				self_.setLocation(xd + displayDimensions_.x, yd + displayDimensions_.y);
			}
			// The first window takes its loop from the parameters window; later windows copy the
			// parameters window's values into their canvas spec instead.
			if (myFrameNumber_ == 1) {
				setLooper(fTCentral_.getParmFrameLooperName());
			} else {
				fTCentral_.parmsToSpec(canvas_.spec());
			}
			setBackground(Color.lightGray);
			// resizeForDraw only resizes a visible frame, so the returned size is applied here
			// explicitly before the window is shown.
			Dimension dim = resizeForDraw(pixWidth, pixHeight);
			setSize((int) Math.max(dim.getWidth(), minWidth), (int) Math.max(dim.getHeight(), minHeight));
		} catch (Throwable err) {
			// Construction errors are printed rather than thrown, so FTCentral still receives a
			// window object even after a failure.
			System.out.println("ERROR: Crash in FTWindow.<constructor>" + FTCentral.getExceptionSynopsis(err));
		}
	}

	/**
	 * Reads lines of the form "level name" or "level Leaf name". A submenu at level N is added to
	 * parents[N-1] and becomes parents[N]; a leaf becomes a loop check box under parents[N-1].
	 */
	private void buildLoopMenu(JMenu loopMenuRoot) {
		Stack<JMenu> parents = new Stack<>();
		parents.push(loopMenuRoot);
		try {
			InputStream is = getClass().getResourceAsStream("/resources/LoopMenus.text");
			if (is == null) {
				System.err.println("buildLoopMenu: could not find /resources/LoopMenus.text");
				return;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			// Blank lines, lines without a space, non-numeric levels and empty names are skipped,
			// so one bad line does not stop the rest of the menu.
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) continue;
				int sep = line.indexOf(' ');
				if (sep < 0) continue;
				int level;
				try {
					level = Integer.parseInt(line.substring(0, sep));
				} catch (NumberFormatException e) {
					System.err.println("buildLoopMenu: skipping malformed line: " + line);
					continue;
				}
				String rest = line.substring(sep + 1).trim();
				if (rest.isEmpty()) continue;
				if (rest.startsWith("Leaf ")) {
					String name = rest.substring(5).trim();
					// A level deeper than the current nesting plus one has no parent and is
					// reported and skipped. Example: after "1 Classic", the stack is [root,
					// Classic], so "2 Leaf X" goes under Classic and "3 Leaf Y" is skipped.
					JMenu parent = (parents.size() >= level) ? parents.get(level - 1) : null;
					if (parent == null) {
						System.err.println("buildLoopMenu: no parent menu for leaf at level " + level + ": " + name);
						continue;
					}
					parent.add(newLoopCheckbox(name));
				} else {
					String name = rest;
					JMenu parent = (parents.size() >= level) ? parents.get(level - 1) : null;
					if (parent == null) {
						System.err.println("buildLoopMenu: no parent menu for submenu at level " + level + ": " + name);
						continue;
					}
					JMenu sub = new JMenu(name);
					parent.add(sub);
					while (parents.size() > level) parents.pop();
					parents.push(sub);
				}
			}
			br.close();
		} catch (IOException e) {
			System.err.println("buildLoopMenu: error reading LoopMenus.text: " + e.getMessage());
		}
	}

	public FTCentral getFTCentral() {
		return fTCentral_;
	}

	/**
	 * Bounds of the screen device on which the frame is shown.
	 */
	public static Rectangle getGraphicsDeviceSizeForFrame(JFrame frame) {
		// Uses the frame's current graphics device, so the bounds follow the monitor the frame is
		// on, including its x and y origin in a multi-screen layout.
		GraphicsDevice device = frame.getGraphicsConfiguration().getDevice();
		Rectangle bounds = device.getDefaultConfiguration().getBounds();
		return bounds;
	}

	public void setLiveOrbitEnabled(boolean liveOrbitEnabled) {
		liveOrbitFileMI_.setEnabled(liveOrbitEnabled);
	}

	/**
	 * Each box records its own loop name for loopLNR and is registered in loopCheckBoxes_ so
	 * setLooper can keep exactly one selected.
	 */
	private JCheckBoxMenuItem newLoopCheckbox(String name) {
		JCheckBoxMenuItem loopMI = new JCheckBoxMenuItem(name);
		loopMI.addItemListener(new loopLNR(name));
		loopMI.addMouseListener(new DocuMouseListener("loop_" + name));
		loopCheckBoxes_.add(loopMI);
		return loopMI;
	}

	public int frameNumber() {
		return myFrameNumber_;
	}

	public FTCanvas canvas() {
		return canvas_;
	}

	public FractalSpec getSpec () {
		return canvas_.spec();
	}

	public void setwrite2URL(boolean turnItOn) {
		write2URLMI_.setState(turnItOn);
	}

	/**
	 * Sets the canvas preferred size to the image size, then returns a frame size equal to the
	 * image plus the frame's padding, at least minWidth by minHeight and at most the screen size
	 * minus 50 in each direction.
	 */
	public Dimension resizeForDraw(int width, int height) {
		final int slop = 2;
		canvas_.setPreferredSize(new Dimension(width, height));
		canvas_.revalidate();
		Insets insets = self_.getInsets();
		// On screen, the padding uses the real canvas offset from the frame corner, covering the
		// menu bar; before display only the insets are known, so the menu bar height is absent
		// from that estimate.
		if (self_.isVisible()) {
			Point windowPt = self_.getLocationOnScreen();
			Point canvasPt = canvas_.getLocationOnScreen();
			this.lastCanvasPadding_ = new Dimension(insets.right + slop + (int) (canvasPt.getX() - windowPt.getX()), 
					insets.bottom + slop + (int) (canvasPt.getY() - windowPt.getY()));
		} else {
			this.lastCanvasPadding_ = new Dimension(insets.right + slop + insets.left, 
					insets.bottom + slop + insets.top);
		}
		// Example: an 800 by 600 image with padding 18 by 38 on a 1920 by 1080 screen gives 818 by
		// 638; a 3000-pixel-wide image is capped at 1870, and the scroll pane covers the rest.
		width += lastCanvasPadding_.getWidth();
		height += lastCanvasPadding_.getHeight();
		this.displayDimensions_ = getGraphicsDeviceSizeForFrame(self_);
		int newFrameWidth = (int) Math.round(Math.min(displayDimensions_.getWidth() - 50, Math.max(minWidth, width)));
		int newFrameHeight = (int) Math.round(Math.min(displayDimensions_.getHeight() - 50, Math.max(minHeight, height)));
		Dimension ret = new Dimension(newFrameWidth, newFrameHeight);
		// A hidden frame is not resized here; callers such as the constructor apply the returned
		// size themselves.
		if (self_.isVisible()) {
			self_.setSize(ret);
		}
		// Revalidating again after the frame resize lets the scroll pane lay out against the new
		// viewport.
		canvas_.revalidate();
		return ret;
	}

	/**
	 * Starts or resumes a draw from the parameters window. If the parameters equal the canvas
	 * spec, the canvas was started before, and no other change needs a redraw, it resumes or
	 * reports it is already complete; otherwise it resizes, imports the new spec and draws from
	 * scratch.
	 */
	public void draw() {
		if (seqInProgressP_) {
			FTCentral.message("There is a sequence in progress.  You must finish or pause it first.", true);
			return;
		}
		if (canvas_.drawing_p()) {
			FTCentral.message("There is an image in progress.  You must finish or pause it first.", true);
			return;
		}
		FractalSpec parmSpec = new FractalSpec();
		boolean validParmP = fTCentral_.parmsToSpec(parmSpec);
		// Nothing is drawn when parmsToSpec reports the parameters window values as invalid.
		if (validParmP) {
			if (parmSpec.equal_p(getSpec()) &&
					canvas_.everStartedP() && !canvas_.get_other_change_requires_redraw_p()) {
				if (canvas().everFinishedP()) {
					FTCentral.message("This image has already been computed.", false); 
					return;
				} else {
					FTCentral.message("Resuming the draw on window " + myFrameNumber_ + ".", false);
				}
			} else {
				// The frame is resized and validated before importParameters so the canvas has its
				// new size when the spec is imported.
				resizeForDraw(parmSpec.pix_width, parmSpec.pix_height);
				validate();
				// The window's extra precision and menu flags are written into the spec before
				// import so the canvas receives them.
				parmSpec.extraPrecision = getWindowExtraPrecision();
				exportFlags(parmSpec);
				String precisionWord = canvas_.importParameters(parmSpec);
				String precisionWord0 = precisionWord;
				setLooper(parmSpec.which);
				// Reports 52 bits when the canvas's precision wording mentions double precision,
				// otherwise the value center.r.getDenominator returns.
				int bitsPrecision = 
						precisionWord0.contains("double precision") ? 52 :  // dependent on the key words returned
							parmSpec.center.r.getDenominator();
				FTCentral.message("Beginning draw on window " + myFrameNumber_ + " using " + precisionWord0 + 
						" (" + bitsPrecision + " bits).", false);
			}
			// A plain draw clears a paused sequence, so the sequence item returns to Start instead
			// of Resume.
			if (seqPausedP_) {
				seqPausedP_ = false; 
				startSeqMI_.setText("Start");
			}
			canvas_.threaded_paint_fractal();
		} else {	
			FTCentral.message("Invalid parameters, please correct and try again.", true);
		}
	}

	/**
	 * Returns true only when both windows have a loop and the loop names match; a mismatch or a
	 * missing loop is reported as a message before returning.
	 */
	public boolean compatibleForZoomP(FTWindow otherWindow) {
		if (looper() != null && otherWindow != null && otherWindow.looper() != null) {
			if (!looper().equals(otherWindow.looper())) {
				FTCentral.message("These windows have diffenert loop functions:" +
						" here: " + looper() + " other: " + otherWindow.looper(), true);
			}
			return looper().equals(otherWindow.looper());
		}
		if (otherWindow == null) {
			FTCentral.message("Second drawing window doesn't exist.", true);
		} else {
			// Names whichever window lacks a loop: this window when its own loop is null,
			// otherwise the other window.
			FTCentral.message("Window " + (looper() == null ? myFrameNumber_ : otherWindow.frameNumber()) +
					" has no loop function.", true);
		}
		return false;
	}

	/**
	 * A paused sequence still counts, so callers treat a resumable sequence as ongoing.
	 */
	public boolean doingSequenceP() {
		return seqInProgressP_ || seqPausedP_;
	}

	public Dimension getHVRatio() {
		return hVRatio_;
	}

	public String getUserComment() {
		// Opens a modal-style text dialog and returns what the user typed, starting from an empty
		// field.
		return new TextDialog("Add Comments", this, "").getText();
	}

	/**
	 * Builds the allowed-extension list for the save dialog: png always, ftr when loop counts
	 * exist, gif only for a finished, uninterpolated image of at most 256 colors; for example
	 * "png, ftr, gif". Any failure yields null, which callers treat as no action.
	 */
	public String getWritePathFromDialog() {
		try {
			boolean offerGifP = canvas().imageHas256ColorsP() && canvas().everFinishedP() && !imageInterpolatedP();
			return getFileChooser().getWriteFilename(
					"png" +
							(canvas_.countsExistP() ? ", ftr" : "") + 
							(offerGifP ? ", gif" : ""),
					true);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Saves the canvas image to pathname, or to a path or URL chosen by dialog when pathname is
	 * null. The extension picks the format: .ftr writes raw loop counts, .gif a GIF when the image
	 * has 256 colors, anything else a PNG. Returns whether the write succeeded.
	 */
	private boolean writeFractal (boolean isURLP, String pathname) {
		try {
			FTIO io = new FTIO(this);
			String userComment = "";
			if (!canvas_.imageExistsP()) {
				FTCentral.message("There is no image.", false);
				return false;
			}
			if (pathname == null) {
				if (isURLP) {
					pathname = io.urlStringFromDialog();
				} else {
					pathname = getWritePathFromDialog();
				}
				if (pathname == null || pathname.isEmpty()) {
					FTCentral.message("Write fractal image - No action taken.", false);
					return false;
				}
			}
			// The existing file at this path is backed up before anything is written over it.
			FTIO.backupExistingFile(pathname);
			if (fTCentral_.userWantsToAddCOmmentP()) {
				userComment = getUserComment();
			}
			FTLooper acceptor = fTCentral_.findLoopObject(canvas_.spec().which);
			if (acceptor != null) {
				// For a loop that accepts a trap GIF, the trap image path is put ahead of the
				// user's comment so the saved file records which trap it used.
				if (acceptor.acceptsTrapGif() && FTCentral.trapPathname() != null) {
					userComment = "\nTrap:" + FTCentral.trapPathname() + "\n" + userComment;
				}
			}
			boolean ret = false;
			if (pathname.toLowerCase().endsWith(".ftr")) {
				if (canvas_.hasLoopCounts()) {
					ret = writePNG_or_FTR(false, isURLP, pathname, userComment);
					if (ret) {
						FTCentral.message("FT Raw file saved as " + pathname + ".", false);
					}
				} else {
					// Raw counts exist only for images drawn here; the message names the kind of
					// file the image came from, using preparation type 3 for PNG and 2 for GIF.
					int prep = canvas_.getTypeOfImagePreparation();
					FTCentral.message("Error: A " + (
							prep == 3 ? "PNG " :
								prep == 2 ? "GIF " :
									"NON-") +
							"file does not contain the loop counts needed to\n" +
							"        create an FT raw data file (.ftr).  Redraw then save.", true);
				}
			} else if (pathname.toLowerCase().endsWith(".gif") && canvas_.imageHas256ColorsP()) {
				ret = writeGIF(isURLP, pathname, userComment, io);
				if (ret) {
					FTCentral.message("GIF file saved as " + pathname + ".", false);
				}
			} else {
				// A name without .png gets it appended and the new name is backed up too. Example:
				// "foo.gif" for an image with more than 256 colors becomes "foo.gif.png".
				if (!pathname.toLowerCase().endsWith(".png")) {
					pathname = pathname + ".png";
					FTIO.backupExistingFile(pathname);
				}
				ret = writePNG_or_FTR(true, isURLP, pathname, userComment);
				if (ret) {
					FTCentral.message("PNG file saved as " + pathname + ".", false);
				}
			}
			return ret;
		} catch (Throwable t) {
			FTCentral.message("FTWindow.resizeForDraw ERROR on stream or encode: " + FTCentral.getExceptionSynopsis(t),
					true);
			return false;
		}
	}

	/**
	 * Writes either the displayed image (imageWriteP true) or the raw counts image as a PNG whose
	 * metadata carries the user comment, the spec text and the color guide. Local writes go
	 * straight to pathname; URL writes go to a temporary file that is then posted to pathname.
	 */
	private boolean writePNG_or_FTR(boolean imageWriteP, boolean isURLP, String pathname, String userComment) {
		File tmpFile = null;
		try {
			String colorGuideAsString = canvas().colorGuideAsString();
			// A null result from the producer means there is no image to write: for the raw case
			// that is the loaded-file situation reported below.
			BufferedImage imageToWrite = imageWriteP ? canvas().fractalProducer_.getImage() : canvas().fractalProducer_.createRawImage();
			if (imageToWrite != null) {
				if (userComment == null) {
					userComment = "";
				}
				IIOMetadata metadata = FTIO.createMetadata(userComment, canvas().spec().toString(1, ""), colorGuideAsString);
				// For URL output the PNG is first written to a temporary file, because the upload
				// below sends a file's bytes.
				tmpFile = isURLP ? File.createTempFile("FT_", ".png") : new File(pathname);
				ImageWriter writer = ImageIO.getImageWritersByFormatName(
						"png").next();
				ImageOutputStream ios = new FileImageOutputStream(tmpFile);
				writer.setOutput(ios);
				writer.write(metadata, new IIOImage(imageToWrite, null, metadata), null);
				ios.close();
				writer.dispose();
				// Only URL writes reach the upload below; every local and failure path has already
				// returned.
				if (!isURLP) {
					return true;
				}
			} else if (!imageWriteP) {
				FTCentral.message("FTWindow.writePNG_or_FTR - Raw data is not available from loaded"
						+ " GIF or PNG files.  No action taken.", true);
				return false;
			} else {
				FTCentral.message("FTWindow.writePNG_or_FTR - ERROR: no image was found for the write operation.  No action taken.", true);
				return false;
			}
		} catch (IOException ioe) {
			FTCentral.message("FTWindow.writePNG_or_FTR - Unable to write image to file: " + 
					(ioe.getMessage() != null ? ioe.getMessage() : ioe.getClass().getName()), true);
			return false;
		}
		try {
			return writePNGFileToURL(pathname, tmpFile);
		} catch (Exception e) {
			FTCentral.message("FTWindow.writePNG_or_FTR - Unable to copy temp image file to URL " + pathname + ": " + 
					(e.getMessage() != null ? e.getMessage() : e.getClass().getName()), true);
			return false;
		}
	}

	/**
	 * Posts the temporary PNG's bytes to the URL with Content-Type image/png, copying in 4096-byte
	 * blocks. Only HTTP 200 counts as success; any other status, including 201 or 204, is reported
	 * and returns false.
	 */
	public boolean writePNGFileToURL(String urlPath, File tempPNGFile) throws IOException, URISyntaxException {
		URI uri = new URI(urlPath);

		URL url = uri.toURL();
		// Open a connection to the server URL
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);

		// Set the Content-Type header for a PNG image
		connection.setRequestProperty("Content-Type", "image/png");

		// Send the PNG image data to the server
		OutputStream outputStream = connection.getOutputStream();
		FileInputStream fileInputStream = new FileInputStream(tempPNGFile);

		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = fileInputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		fileInputStream.close();
		outputStream.close();

		// Get the response from the server
		int responseCode = connection.getResponseCode();
		connection.disconnect();

		if (responseCode == HttpURLConnection.HTTP_OK) {
			return true;
		} else {
			FTCentral.message("Image upload failed! HTTP Response Code: " + responseCode, true);
			return false;
		}
	}

	/**
	 * Writes the canvas as a GIF through the canvas's encoder. For the Mandelbrot and MandelCube
	 * loops the encoder comment gains a line with the coefficient, translation, center and width;
	 * the spec text embedded by JavaQuatWrite keeps the user's original comment.
	 */
	private boolean writeGIF(boolean isURLP, String pathname, String userComment, FTIO io) {
		boolean ret;
		boolean globalP = false;
		try {
			// A null stream means the destination could not be opened and is turned into an
			// IOException so the single handler below reports it.
			try (OutputStream outputStream = io.toOutputStream(pathname, isURLP, false)) {
				if (outputStream == null) {
					throw new IOException("NOT FOUND: " + pathname);
				}
				GIFEncoder encoder = canvas_.createGIFEncoder();
				String newUserComment = userComment;
				// Works on a copy so reading the spec for the comment cannot change the canvas's
				// own spec.
				FractalSpec copy = new FractalSpec(canvas_.spec());
				if (newUserComment == null) {
					newUserComment = "";
				}
				if (copy.which.equals("Mandelbrot") || copy.which.equals("MandelCube")) {
					if (!newUserComment.isEmpty()) {
						newUserComment += "\n";
					}
					newUserComment += copy.which + "[C=(" + copy.coeff.r.toString() + ", " + copy.coeff.i.toString() + ") T=(" +
							copy.trans.r.toString() + ", " + copy.trans.i.toString() + ")] at (" +
							copy.center.r.toString() + ", " + copy.center.i.toString() + ") width=" + copy.range;
				}
				// The encoder comment is set only when there is text, so an image with no user
				// comment and a loop outside the two names gets no comment.
				if (!newUserComment.isEmpty()) {
					encoder.setComment(newUserComment);
				}
				encoder.JavaQuatWrite(outputStream, copy.toString(1, userComment), globalP, copy.version);
			} // closes outputStream
			ret = true;
		} catch (Throwable e) {
			FTCentral.message("FTWindow.writeGIF - Error on stream or encode: " + e, true);
			FTCentral.message(e.getMessage() == null ? e.toString() : 
				e.getMessage(), true);
			ret = false;
		}
		return ret;
	}

	/**
	 * Saves the canvas spec as text, with the user comment when that option is on. A name without
	 * .text or .txt gets .text appended; for example "run1" becomes "run1.text" and "run1.txt"
	 * stays as typed.
	 */
	public void writeParms(boolean isURLP, String pathname) {
		FTIO io = new FTIO(this);
		String userComment = "";
		if (!canvas_.imageExistsP()) {
			FTCentral.message("There is no image for which to save arguments.", false);
			return;
		}
		if (pathname == null) {
			if (isURLP) {
				pathname = io.urlStringFromDialog();
			} else {
				pathname = getFileChooser().getWriteFilename("text, txt", false);
			}
		}
		if (pathname == null || pathname.isEmpty()) {
			FTCentral.message("Write arguments - No action taken.", false);
			return;
		}
		if (!pathname.toLowerCase().endsWith(".text") && !pathname.toLowerCase().endsWith(".txt")) {
			pathname = pathname + ".text";
		}
		if (fTCentral_.userWantsToAddCOmmentP()) {
			userComment = getUserComment();
		}
		try (OutputStream outputStream = io.toOutputStream(
				pathname, isURLP, false)) {
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);
			String rewrite = spec().toString(1, userComment);
			writer.write(rewrite, 0, rewrite.length());
			writer.flush();
			writer.close();
			FTCentral.message("Parameters Saved.", false);
		} catch (Throwable t) {
			FTCentral.message("FTWindow.writeParms - Error: " + FTCentral.getExceptionSynopsis(t), true);
		}
	}

	/**
	 * Writes the canvas's per-pixel counts as CSV to a local file only, adding .csv when missing.
	 * A null CSV from the canvas ends the save with no message.
	 */
	public void writeCountsCSV() {
		FTIO io = new FTIO(this);
		String csv = canvas_.getCountsCSV();
		if (csv == null) {
			return;
		}
		String pathname = getFileChooser().getWriteFilename("csv", false);
		if (pathname == null || pathname.isEmpty()) {
			FTCentral.message("Write counts CSV - No action taken.", false);
			return;
		}
		if (!pathname.toLowerCase().endsWith(".csv")) {
			pathname = pathname + ".csv";
		}
		try (OutputStream outputStream = io.toOutputStream(
				pathname, false, false)) {
			if (outputStream == null) {
				throw new Exception("Unable to create file " + (pathname == null ? "." : pathname));
			}
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);
			writer.write(csv, 0, csv.length());
			writer.flush();
			writer.close();
			FTCentral.message("Counts CSV Saved to " + pathname + ".", false);
		} catch (Throwable t) {
			FTCentral.message("FTWindow.writeCountsCSV - Error: " + FTCentral.getExceptionSynopsis(t), true);
		}
	}

	/**
	 * Reads one argument set from a local file or URL. index -1 reads the first set; other values
	 * select a numbered log entry. The loaded spec updates the menu flags and loop, the scan
	 * target, then the parameters window, in that order.
	 */
	public void readParms (boolean isURLP, int index) {
		InputStream inputStream= null;
		FractalSpec newSpec = null;
		FTIO io = new FTIO(this);
		String filename;
		if (isURLP) {
			filename = io.urlStringFromDialog();
		} else {
			filename = getFileChooser().getReadFilename("text, txt", false);
		}
		if (filename != null && !filename.isEmpty()) {
			try {
				inputStream = io.toInputStream(filename, isURLP, false);
				if (inputStream != null) {
					InputStreamReader rdr = new InputStreamReader(inputStream);
					newSpec = (new FTArgReader()).readArgFile(rdr, index);
					// The cache flag is cleared before copying, so the new spec is treated as
					// needing fresh computation.
					newSpec.cache_is_current = false;
					newSpec = new FractalSpec(newSpec);
					if (index == -1) {
						FTCentral.message("First arg set loaded.", false);
					} else {
						FTCentral.message("Arg set " + index + " loaded.", false);
					}
				}
			} catch (Throwable t) {
				FTCentral.message(t.getMessage() == null ? t.toString() : 
					t.getMessage(), true);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Throwable t) {}
				}
			}
		} else {
			FTCentral.message("No action taken.", false);
			return;
		}
		// A failed read has already been reported, and the menus and parameters stay unchanged.
		if (newSpec == null) {
			return;
		}
		setCheckBoxValues(newSpec);
		importWhatsDrawn(newSpec);
		fTCentral_.setParameters(newSpec);
	}

	/**
	 * Asks for a path or URL and dispatches on its extension, compared case-insensitively, to
	 * loadPNG, loadFTR or loadGIF; any other extension is rejected with a message.
	 */
	public void openImage () {
		boolean isURLP = fTCentral_.write2URLP();
		FTIO io = new FTIO(this);
		String pathname;
		if (isURLP) {
			pathname = io.urlStringFromDialog();
		} else {
			pathname = getFileChooser().getReadFilename("png, ftr, gif" , true);
		}
		if (pathname == null || pathname.isEmpty()) {
			FTCentral.message("No action taken.", false);
			return;
		}
		if (!(pathname.toLowerCase().endsWith(".gif") || pathname.toLowerCase().endsWith(".png") 
				|| pathname.toLowerCase().endsWith(".ftr"))) {
			FTCentral.message("No acceptable file extension given in " + pathname + ".  - .gif, .png, or .ftr is required.", true);
			return;
		}
		if (pathname.toLowerCase().endsWith(".png")) {
			loadPNG(isURLP, pathname); 
		} else if (pathname.toLowerCase().endsWith(".ftr")) {
			loadFTR(isURLP, pathname);
		} else {
			loadGIF(isURLP, pathname);
		}
	}

	/**
	 * Decodes a GIF with all frames, reads its format version from application data under the
	 * first application name and then the second, parses the embedded argument text into a spec,
	 * applies it to the window and parameters, and finally loads the pixels with the GIF's global
	 * color table.
	 */
	public void loadGIF(boolean isURLP, String file) {
		boolean getAllFrames = true;
		GIFDecoder gifdec = null;
		InputStream inputStream= null;
		FractalSpec newSpec = null;
		FTIO io = new FTIO(this);

		try {
			inputStream = io.toInputStream(file, isURLP, false);
			if (inputStream == null) {
				throw new IOException("NOT FOUND: " + file);
			}
			gifdec = new GIFDecoder(inputStream, getAllFrames);
			int formatVersion;
			String appName = "FrctlTop";
			formatVersion = gifdec.getVersionAuthCode(appName);
			// When the first application name yields -2 the second name is tried, and the name
			// that answered is kept for fetching the argument text below.
			if (formatVersion == -2) {
				formatVersion = gifdec.getVersionAuthCode(appName = "JavaQuat");
			}
			// 1 marks a style 1.4 image
			int formatVersionGIFFORM = 1;
			// Version 14 marks a style 1.4 image and keeps the 1.4 flag; 20 and 30 to 59 are newer
			// styles. Example: 35 is reported as "Style 3.5". Any other value rejects the file.
			switch (formatVersion) {
			case 14:
				FTCentral.message("Style 1.4 image read.", false);
				break;
			case 20:
				FTCentral.message("Style 2.0 image read.", false);
				formatVersionGIFFORM = 0;
				break;
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				FTCentral.message("Style " + (formatVersion / 10) + "." + (formatVersion % 10) + " image read.", false);
				formatVersionGIFFORM = 0;
				break;
			default:
				throw new AWTException("Not recognized as a FrctlTop or JavaQuat image.");
			}
			String macroString = gifdec.getApplicationData(appName);
			StringReader rdr = new StringReader(macroString);
			FTArgReader argReader = new FTArgReader();
			newSpec = new FractalSpec(
					argReader.readArgFile(rdr, -1));
			newSpec.cache_is_current = false;
			// Only style 1.4 images have their spec version forced to 1.4; newer ones keep the
			// version parsed from the text.
			if (formatVersionGIFFORM != 0) {
				newSpec.version = 1.4;
			}
		} catch (Throwable t) {
			FTCentral.message(t.getMessage() == null ? t.toString() : 
				t.getMessage(), false);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable t) {}
			}
		}
		// The window, parameters and canvas are updated only after the spec was read and parsed
		// without error.
		if (newSpec == null) {
			return;
		}
		updateWindowFromReadSpec(newSpec);
		importWhatsDrawn(newSpec);
		fTCentral_.setParameters(newSpec);
		// In URL mode the same string is parsed as a URI so the canvas loads the pixels from the
		// network rather than from a file.
		if (isURLP) {
			try {
				URI uri = new URI(file);
				URL url = uri.toURL();
				canvas_.loadGIF(url, newSpec,
						gifdec.globalRGBTable());
			} catch(Throwable t) {
				FTCentral.message(t.getMessage() == null ? t.toString() : 
					t.getMessage(), false);
			}
		} else {
			canvas_.loadGIF(file, newSpec,
					gifdec.globalRGBTable());
		}
		FTCentral.message("Image read: " + file, false);
	}

	/**
	 * The canvas decodes the PNG and returns the spec stored in it; a null spec leaves the window
	 * unchanged.
	 */
	public void loadPNG(boolean isURLP, String file) {
		try {
			FTCentral.message("Reading PNG image: " + file, false);
			FractalSpec newSpec = isURLP ? 
					canvas().loadPNG(new URI(file).toURL()) :
						canvas().loadPNG(file);
			if (newSpec == null) {
				return;
			}
			updateWindowFromReadSpec(newSpec);
			importWhatsDrawn(newSpec);
			fTCentral_.setParameters(newSpec);
			FTCentral.message("Style " + newSpec.version + " image read.", false);
		} catch (MalformedURLException | URISyntaxException e) {
		}
	}

	/**
	 * Same flow as loadPNG, for raw count files, which the canvas turns back into an image and a
	 * spec.
	 */
	public void loadFTR(boolean isURLP, String file) {
		try {
			FTCentral.message("Reading FT raw data: " + file, false);
			FractalSpec newSpec = isURLP ? 
					canvas().loadFTR(new URI(file).toURL()) :
						canvas().loadFTR(file);
			if (newSpec == null) {
				return;
			}
			updateWindowFromReadSpec(newSpec);
			importWhatsDrawn(newSpec);
			fTCentral_.setParameters(newSpec);
			FTCentral.message("Style " + newSpec.version + " data read.", false);
		} catch (MalformedURLException | URISyntaxException e) {
		}
	}

	/**
	 * Copies the loaded spec into the canvas spec first, so the menus, the parameters window and
	 * the frame size are all derived from the canvas's own copy.
	 */
	private void updateWindowFromReadSpec(FractalSpec newSpec) {
		spec().assignFrom(newSpec);
		setCheckBoxValues(spec());
		fTCentral_.setParameters(spec());
		resizeForDraw(spec().pix_width, spec().pix_height);
	}

	/**
	 * The loop name is the canvas spec's which field, so it changes whenever setLooper or a spec
	 * import runs.
	 */
	public String looper() {
		return spec().which;
	}

	public FractalSpec spec() {
		return canvas_.spec();
	}

	public void showDoc (String shortcutString) {
		JOptionPane.showMessageDialog(this, FTCentral.findDocString(shortcutString));
	}

	/////////////////////////////  Listeners  ///////////////////////////////////
	class newFrameLNR extends DocuActionListener {
		public newFrameLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// Asks FTCentral to create another drawing window, passing this window.
			fTCentral_.makeNewFrame(self_);
		}
	}

	class openFileLNR extends DocuActionListener {
		public openFileLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			self_.openImage();
		}
	}

	class openParmLNR extends DocuActionListener {
		public openParmLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// -1 asks readParms for the first argument set in the file.
			self_.readParms(fTCentral_.write2URLP(), -1);
		}
	}

	class openLogLNR extends DocuActionListener {
		public openLogLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// The dialog starts at -1, the first set; a non-numeric entry is reported rather than
			// thrown.
			IntDialog id = new IntDialog("Enter log entry number", self_, "-1");
			if (!id.cancelled_P()) {
				try {
					int newInt = id.getValue();
					self_.readParms(fTCentral_.write2URLP(), newInt);
				} catch (NumberFormatException nfe) {
					FTCentral.message("Error in reading entry number.  " + FTCentral.getExceptionSynopsis(nfe), true);
				}
			}
		}
	}

	class trapFileLNR extends DocuActionListener {
		public trapFileLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			fTCentral_.openTrapImage();
		}
	}

	/**
	 * Saves through writeFractal with a dialog-chosen path, using URL I/O when FTCentral's setting
	 * is on.
	 */
	public void saveImage() {
		writeFractal(fTCentral_.write2URLP(), null);
	}

	class saveAsFileLNR extends DocuActionListener {
		public saveAsFileLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			writeFractal(fTCentral_.write2URLP(), null);
		}
	}

	class loggingLNR implements ActionListener {
		public void actionPerformed(ActionEvent e) { 
			// A shift-modified choice is ignored here, so FTCentral's logging setting is not
			// changed by it.
			if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
				boolean turnItOn = loggingMI_.getState();
				fTCentral_.toggleLogging(turnItOn);
			}
		}
	}

	/**
	 * Changes the check box and the spec only when the state actually differs.
	 */
	public void setLogging(boolean turnItOn) {
		if (loggingMI_.getState() != turnItOn) {
			loggingMI_.setState(turnItOn);
			spec().loggingP_ = turnItOn;
		}
	}

	class write2URLLNR implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
				// Only the active window forwards the change to FTCentral.
				if (self_.isActive()) {
					boolean turnItOn = write2URLMI_.getState();
					fTCentral_.toggleWrite2URLP(turnItOn);
				}
			}
		}
	}

	/**
	 * Called to mirror the URL I/O setting into this window's check box and its canvas spec.
	 */
	public void setWrite2URLP(boolean turnItOn) {
		write2URLMI_.setState(turnItOn);
		spec().ioToURLP_ = turnItOn;
	}

	class usrComLNR implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
				boolean turnItOn = userCommentMI_.getState();
				fTCentral_.toggleUserWantsToAddCommentP(turnItOn);
			}
		}
	}

	/**
	 * Mirrors the comment-on-save setting into this window's check box and canvas spec.
	 */
	public void setUserWantsToAddCommentP(boolean turnItOn) {
		userCommentMI_.setState(turnItOn);
		spec().userWantsToAddComment_ = turnItOn;
	}

	class saveArgsFLNR extends DocuActionListener {
		public saveArgsFLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			writeParms(fTCentral_.write2URLP(), null);
		}
	}

	class JoinPanelsLNR extends DocuActionListener {
		public JoinPanelsLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// Joins the panel files in the chooser's current directory; nothing runs when no
			// directory has been chosen or it no longer exists.
			File readDir = fileChooser_.getDirectory();
			String filename = (readDir != null && readDir.exists()) ? 
					(new PanelJoiner(readDir.toString())).joinFiles() : 
						null;
			if (filename != null) 
				FTCentral.message("Joined panels written to " + filename, true);
		}
	}

	class saveCountsCSVLNR extends DocuActionListener {
		public saveCountsCSVLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			writeCountsCSV();
		}
	}

	class LiveOrbitFLNR extends DocuActionListener {
		public LiveOrbitFLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// The dialog is built once and shown only if the canvas can trace orbits; later clicks
			// show it again, move it to the front and set its depth to ten times the spec depth.
			if (liveOrbitDialog_ == null) {
				liveOrbitDialog_ = new LiveOrbitDialog(self_, fTCentral_);
				liveOrbitDialog_.setVisible(canvas_.canPerformTraceOrbit());
			}
			if (canvas_.canPerformTraceOrbit()) {
				liveOrbitDialog_.setVisible(true);
				liveOrbitDialog_.toFront();
				liveOrbitDialog_.setDepth(getSpec().depth * 10);
			}
		}
	}

	class quitLNR extends DocuActionListener {
		public quitLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			fTCentral_.timeToQuit();
		}
	}

	class closeLNR extends DocuActionListener {
		public closeLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// FTCentral handles removing this window.
			fTCentral_.removeFrame(self_);
		}
	}

	class MyWindowLNR implements WindowListener {
		@Override
		public void windowOpened(WindowEvent e) {
		}
		@Override
		public void windowClosing(WindowEvent e) {
			// With other windows open, the dictionary is saved and this window is removed. For the
			// last window the close operation becomes do-nothing, and JFrame applies that after
			// the listeners run, so the last window stays open.
			if (fTCentral_.activeFrameCount() > 1) {
				Properties.saveDictionary();
				fTCentral_.removeFrame(self_);
			} else {
				self_.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); 
			}
		}
		@Override
		public void windowClosed(WindowEvent e) {
		}
		@Override
		public void windowIconified(WindowEvent e) {
		}
		@Override
		public void windowDeiconified(WindowEvent e) {
		}
		@Override
		public void windowActivated(WindowEvent e) {
			// The first activation is reported as initializing, and the finally block clears the
			// flag so every later activation is reported as normal.
			try {
				fTCentral_.activateMe(self_, initializingWindow_);
			} finally {
				initializingWindow_ = false;
			}
		}
		@Override
		public void windowDeactivated(WindowEvent e) {
		}
	}

	class FileMenuLNR implements MenuListener {
		public void menuSelected(MenuEvent m) {
			// Pixel counts can be saved only after a finished draw that produced counts.
			saveCountsCSVMI_.setEnabled(canvas_.countsExistP() && canvas_.everFinishedP());
		}
		public void menuDeselected(MenuEvent m) {
		}
		public void menuCanceled(MenuEvent m) {
		}
	}

	/**
	 * Adds a numbered item for window f that brings f to the front; removeFromWindowMenu finds it
	 * again by that number.
	 */
	public void addToWindowsMenu(FTWindow f) {
		JMenuItem windowToFront_ = new JMenuItemWithNumber(f.frameNumber());
		windowToFront_.addActionListener(new WindowToFrontLNR(f));
		windowsMenu_.add(windowToFront_);
	}

	/**
	 * Carries the window number so entries can be found without parsing the label text.
	 */
	public static class JMenuItemWithNumber extends JMenuItem {
		final int myWindowsNumber;
		public JMenuItemWithNumber(int windowsNumber) {
			super("Drawing Window " + windowsNumber);
			this.myWindowsNumber = windowsNumber;
		}

		public int getNumber() {
			return myWindowsNumber;
		}
	}

	static class WindowToFrontLNR implements ActionListener {
		final FTWindow myDrawingWindow;

		public WindowToFrontLNR(FTWindow f) {
			this.myDrawingWindow = f;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				myDrawingWindow.toFront();
				// Setting the normal state also restores an iconified window.
				myDrawingWindow.setExtendedState(JFrame.NORMAL); // for deiconify
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.WindowToFrontLNR.actionPerformed - Drawing Window " + 
						((myDrawingWindow == null) ? "NULL" : myDrawingWindow.frameNumber()) + "\n    " +
						FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	/**
	 * Removes the first numbered entry matching frameCount; the fixed items above the separator
	 * are not numbered and are never matched.
	 */
	public void removeFromWindowMenu(int frameCount) {
		int position = -1;
		for (int i = 0; i < windowsMenu_.getItemCount(); i++) {
			JMenuItem mi = windowsMenu_.getItem(i);
			if (mi instanceof JMenuItemWithNumber) {
				if (((JMenuItemWithNumber) mi).getNumber() == frameCount) {
					position = i;
					break;
				}
			}
		}
		if (position >= 0) {
			windowsMenu_.remove(position);
		} else {
			FTCentral.message("Error in FTWindow.removeFromWindowMenu - nothing found", true);
		}
	}

	class parmsLNR extends DocuActionListener {
		public parmsLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.showParmFrameFor(self_);
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.parms.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class msgLNR extends DocuActionListener {
		public msgLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.setMessagesVisible(self_);
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.msgLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class colorsLNR extends DocuActionListener {
		public colorsLNR (String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.showColorGuideEditor(self_);
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.colorsLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class TrapLNR extends DocuActionListener {
		public TrapLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.showTrapFrame();
			} catch (Throwable t) {
				FTCentral.message("Error in Trap.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class startDrawLNR extends DocuActionListener {
		public startDrawLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				self_.draw();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.startDrawLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class pauseDrawLNR extends DocuActionListener {
		public pauseDrawLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				// Stops the drawing and any live orbit trace; the canvas keeps what was drawn so
				// draw can resume it.
				canvas_.stop();
				canvas_.liveTraceStop();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.pauseDrawLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	/**
	 * Turns a running sequence into a paused one and offers Resume; it does nothing when no
	 * sequence is running.
	 */
	public void sequenceEndedWithStop() {
		if (seqInProgressP_){
			seqInProgressP_ = false;
			startSeqMI_.setText("Resume");
			startSeqMI_.setEnabled(true);
			openFileMI_.setEnabled(true);
			openParmMI_.setEnabled(true);
			seqPausedP_ = true;
		}
	}

	class RefreshLNR extends DocuActionListener {
		public RefreshLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				// Clears orbit spots and the drawn polygon, then repaints; the fractal image
				// itself is kept.
				canvas_.clearOrbitSpots();
				canvas_.clearPolygon();
				canvas_.repaint();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.RefreshLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class BoxInOtherWindowLNR extends DocuActionListener {
		public BoxInOtherWindowLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				// The first click only constructs the dialog; later clicks show the same instance
				// again.
				if (boxInOtherWindowDialog_ == null) {
					boxInOtherWindowDialog_ = new BoxInOtherWindowDialog(self_, fTCentral_);
				} else {
					boxInOtherWindowDialog_.setVisible(true);
				}
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.BoxInOtherWindowLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class ClipboardCopyLNR extends DocuActionListener {
		public ClipboardCopyLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			canvas_.copyImageToSystemClipboard();
		}
	}

	class DrawFastLNR implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Only an unshifted choice in the active window is written into the canvas spec and
			// pushed to the parameters window.
			if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
				if (self_.isActive()) {
					exportFlags(canvas_.spec());
					fTCentral_.flagsToParmFrame();
				}
			}
		}
	}

	class interpolLNR implements ActionListener {
		final String which_;

		public interpolLNR(String which) {
			this.which_ = which;
		}

		public void actionPerformed(ActionEvent e) {
			if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
				JCheckBoxMenuItem mi = (JCheckBoxMenuItem)e.getSource();
				// The submenu label changes only for the box that became selected; a deselection
				// event leaves it.
				if (mi.getState()) {
					interpolateColorsMenu_.setText("Interpolation: " + which_);
				}
				if (self_.isActive()) {
					exportFlags(canvas_.spec());
					fTCentral_.flagsToParmFrame();
				}
			}
		}
	}

	class Q_LNR implements ActionListener {
		final String which_;
		public Q_LNR(String which) {
			this.which_ = which;
		}

		public void actionPerformed(ActionEvent e) {
			// Shift-clicks are ignored; otherwise the submenu label follows the selected Q and the
			// active window sends what it draws to the parameters window.
			if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
				JCheckBoxMenuItem mi = (JCheckBoxMenuItem)e.getSource();
				if (mi.getState()) {
					scanOnMenu_.setText("Scan On: " + this.which_);
				}
				if (self_.isActive()) {
					fTCentral_.whatsDrawnToParmFrame(self_);
				}
			}
		}
	}

	class HVRatioLNR extends DocuActionListener {
		public HVRatioLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				RatioDialog rs = new RatioDialog("Width/Height Ratio", self_, hVRatio_);
				// The spec and parameters window are updated only when the dialog returns a
				// different ratio.
				if (!hVRatio_.equals(rs.getDimension())) {
					hVRatio_ = rs.getDimension();
					exportFlags(canvas_.spec());
					fTCentral_.flagsToParmFrame();
				}
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.HVRatioLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class BoxColorInEditorLNR extends DocuActionListener {
		public BoxColorInEditorLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			canvas().setBoxInColorEditor();
		}
	}

	class UseCompiledCodeLNR extends DocuActionListener {
		public UseCompiledCodeLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// The canvas toggles the mode and returns the label to show; the item stays enabled
			// only while compiled code is loaded.
			String usedCompiledColorsMessage = canvas().toggleUseCompiledCode();
			useCompiledCodeMI_.setText(usedCompiledColorsMessage);
			boolean enabled = canvas().compiledCodeLoadedP();
			useCompiledCodeMI_.setEnabled(enabled);
		}
	}

	/**
	 * Returns the user's positive value, or the default when none was given.
	 */
	public int getWindowExtraPrecision() {
		return userSuppliedExtraPrecisionP_ ? 
				extraPrecision_ : 
					DEFAULT_EXTRA_PRECISION_;
	}

	class ExtraPrecisionLNR extends DocuActionListener {
		public ExtraPrecisionLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// A positive value is kept and marked as user supplied. Zero or a negative value
			// stores 0 and clears the flag, so the default applies, with a message when a positive
			// value is dropped. A non-numeric entry restores the old value.
			IntDialog rs0 = new IntDialog("Extra Precision", self_, 
					String.valueOf(extraPrecision_));
			if (!rs0.cancelled_P()) {
				int oldExtraPrecision = extraPrecision_;
				try {
					extraPrecision_ = rs0.getValue();
					if (extraPrecision_ > 0) {
						userSuppliedExtraPrecisionP_ = true;
					} else {
						extraPrecision_ = 0;
						userSuppliedExtraPrecisionP_ = false;
						if (oldExtraPrecision > 0) {
							FTCentral.message("Error in FTWindow.ExtraPrecision:" + 
									" ExtraPrecision changed from " + oldExtraPrecision +
									" to 0", false);
						}
					}
				} catch (NumberFormatException nfe) {
					extraPrecision_ = oldExtraPrecision;
					FTCentral.message("Error in FTWindow.ExtraPrecision: " + nfe, true);
					FTCentral.message(nfe.getMessage() == null ? 
							nfe.toString() : 
								nfe.getMessage(), true);
				}
			}
		}
	}

	/**
	 * Same update as UseCompiledCodeLNR but reads the status without toggling it.
	 */
	public void setCompiledCodeMenuItem() {
		String usedCompiledColorsMessage = canvas().getCompiledCodeStatus();
		useCompiledCodeMI_.setText(usedCompiledColorsMessage);
		boolean enabled = canvas().compiledCodeLoadedP();
		useCompiledCodeMI_.setEnabled(enabled);
	}

	/**
	 * Sends the spec to the parameters window, then sets the menus from it, and reports the canvas
	 * spec's format version.
	 */
	private void assignDisplayedParms(FractalSpec displayParms) {
		fTCentral_.setParameters(displayParms);
		setCheckBoxValues(displayParms);
		FTCentral.message("Format " + canvas_.spec().version, false);
	}

	class displayParmsLNR extends DocuActionListener {
		public displayParmsLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				assignDisplayedParms(canvas_.spec());
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.displayParmsLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	/**
	 * Selects exactly the box whose text equals which. Selecting a new box fires its loopLNR,
	 * which calls back here with the same name; that call finds the box already selected so no
	 * further events fire. A change of name marks the canvas as needing a redraw.
	 */
	public void setLooper(String which) {
		for (JCheckBoxMenuItem mi : loopCheckBoxes_) {
			mi.setSelected(mi.getText().equals(which));
		}
		LoopLabelMI_.setText(which);
		if (!which.equals(spec().which)) canvas_.set_other_change_requires_redraw_p(true);
		spec().which = which;
		setCompiledCodeMenuItem();
	}

	/**
	 * Applies flags and loop from a loaded spec, enables saving, and enables Sequence Start only
	 * when the sequence spec is ready.
	 */
	public void setCheckBoxValues(FractalSpec newSpec) {
		importFlags(newSpec);
		setLooper(newSpec.which);
		setEnableSaveMenus(true);
		setEnableSeqStartMenu(seqSpec_ != null && seqSpec_.readyP(false));
	}

	/**
	 * Values 0, 1 and 2 select Q1, Q2 and Q3 and store rangeOver; any other value leaves menu and
	 * spec unchanged. A real change marks the canvas for redraw.
	 */
	private void setRangeOver(int newOver) {
		int oldOver = spec().rangeOver;
		if (newOver == 0) {
			QButtonGroup_.setSelected(Q1MI_.getModel(), true);
			scanOnMenu_.setText("Scan On: Q1");
			spec().rangeOver = 0;
		} else if (newOver == 1) {
			QButtonGroup_.setSelected(Q2MI_.getModel(), true);
			scanOnMenu_.setText("Scan On: Q2");
			spec().rangeOver = 1;
		} else if (newOver == 2) {
			QButtonGroup_.setSelected(Q3MI_.getModel(), true);
			scanOnMenu_.setText("Scan On: Q3");
			spec().rangeOver = 2;
		}
		if (spec().rangeOver != oldOver) canvas_.set_other_change_requires_redraw_p(true);
	}

	/**
	 * Applies only the scan target and loop from a spec, without the other flags.
	 */
	public void importWhatsDrawn(FractalSpec newSpec) {
		setRangeOver(newSpec.rangeOver);
		setLooper(newSpec.which);
	}

	/**
	 * Resets the scan target to the loop's initial value.
	 */
	private void setLooperDefaults(FTLooper loopObject) {
		this.setRangeOver(loopObject.scanOnInit());
	}

	/**
	 * Fills a spec from the menus, taking the loop name from the label item rather than the canvas
	 * spec.
	 */
	public void getCheckBoxValues(FractalSpec newSpec) {
		exportFlags(newSpec);
		newSpec.which = LoopLabelMI_.getText();
	}

	/**
	 * Copies hifi, W/H ratio and interpolation from newSpec into the menus and the canvas spec. An
	 * interpolation code outside 0 to 2 leaves the current choice. A snapshot taken first decides
	 * whether a redraw is needed.
	 */
	public void importFlags(FractalSpec newSpec) {
		FractalSpec old = new FractalSpec(spec());
		fastMI_.setState(!newSpec.hifi_p);
		spec().hifi_p = newSpec.hifi_p;  
		hVRatio_ = new Dimension(newSpec.wHRatio_);
		spec().wHRatio_ = newSpec.wHRatio_;  
		if (newSpec.interpolateColors == 0) {
			interpolateButtonGroup_.setSelected(interpolOFF_.getModel(), true);
			interpolateColorsMenu_.setText("Interpolation: OFF");
			spec().interpolateColors = 0;
		} else if (newSpec.interpolateColors == 1) {
			interpolateButtonGroup_.setSelected(interpolHSB_.getModel(), true);
			interpolateColorsMenu_.setText("Interpolation: HSB");
			spec().interpolateColors = 1;
		} else if (newSpec.interpolateColors == 2) {
			interpolateButtonGroup_.setSelected(interpolRGB_.getModel(), true);
			interpolateColorsMenu_.setText("Interpolation: RGB");
			spec().interpolateColors = 2;
		}
		if (!old.equal_p(spec())) canvas_.set_other_change_requires_redraw_p(true);
	}

	public void exportFlags (FractalSpec newSpec) {
		FractalSpec old = new FractalSpec(spec());
		// A checked Fast item means hifi_p false.
		newSpec.hifi_p = !fastMI_.getState();
		newSpec.wHRatio_ = new Dimension(hVRatio_);
		newSpec.rangeOver = getRangeOverFromMenu();
		ButtonModel bm = interpolateButtonGroup_.getSelection();
		// With no interpolation button selected, the spec keeps its previous interpolateColors
		// value.
		if (bm == interpolOFF_.getModel()) { 
			newSpec.interpolateColors = 0;
		} else if (bm == interpolHSB_.getModel()) { 
			newSpec.interpolateColors = 1;
		} else if (bm == interpolRGB_.getModel()) { 
			newSpec.interpolateColors = 2;
		}
		// Written into the canvas spec, a change that alters the drawing asks for a redraw.
		if (!old.equal_p(spec())) canvas_.set_other_change_requires_redraw_p(true);
	}

	/**
	 * Maps Q1, Q2 and Q3 to 0, 1 and 2; with nothing selected it returns 0, the Q1 value.
	 */
	private int getRangeOverFromMenu() {
		ButtonModel bm = QButtonGroup_.getSelection();
		if (bm == Q1MI_.getModel()) { 
			return 0;
		} else if (bm == Q2MI_.getModel()) { 
			return 1;
		} else if (bm == Q3MI_.getModel()) { 
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Unlike getRangeOverFromMenu, leaves rangeOver untouched when no Q item is selected; the loop
	 * name comes from the canvas spec.
	 */
	public void exportWhatsDrawn (FractalSpec newSpec) {
		ButtonModel bm = QButtonGroup_.getSelection();
		if (bm == Q1MI_.getModel()) { 
			newSpec.rangeOver = 0;
		} else if (bm == Q2MI_.getModel()) { 
			newSpec.rangeOver = 1;
		} else if (bm == Q3MI_.getModel()) { 
			newSpec.rangeOver = 2;
		}
		newSpec.which = spec().which;
	}

	/**
	 * Save and Copy are enabled or disabled together.
	 */
	public void setEnableSaveMenus(boolean onOff) {
		saveAsFileMI_.setEnabled(onOff);
		clipBdMI_.setEnabled(onOff);
	}

	public void setEnableDrawStartMenu(boolean onOff) {
		startDrawMI_.setEnabled(onOff);
		seqSetupMI_.setEnabled(onOff);
		// Sequence Start is disabled only while it reads Start, so a Stop or Resume item stays
		// available.
		if (!onOff && startSeqMI_.getText().equals("Start")) {
			startSeqMI_.setEnabled(onOff);
		}
	}

	/**
	 * While a sequence runs the item always stays enabled so it can be used to stop. Otherwise it
	 * is disabled unless asked to enable and the sequence spec is ready; the start spec is then
	 * refreshed from the menus and gets its panel fields from valid parameters.
	 */
	public void setEnableSeqStartMenu(boolean onOff) {
		if (!seqInProgressP_) {
			if (!onOff || !seqSpec_.readyP(true)) {
				startSeqMI_.setEnabled(false);
				return;
			}
			getCheckBoxValues(seqSpec_.startSpec());
			FractalSpec newStartSpec = new FractalSpec(seqSpec_.startSpec());
			if (fTCentral_.parmsToSpec(newStartSpec)) {
				seqSpec_.startSpec().panels = newStartSpec.panels;
				seqSpec_.startSpec().panel_x = newStartSpec.panel_x;
				seqSpec_.startSpec().panel_y = newStartSpec.panel_y;
				seqSpec_.enabled_p = true;
			}
		}
		startSeqMI_.setEnabled(true);
	}

	/**
	 * Any running or paused sequence is stopped before the new sequence settings are copied in.
	 */
	public void setSeqSpec(SeqSpec newSpec) {
		stopSequence();
		seqSpec_.assignFrom(newSpec, true, true);
	}

	public void setSeqSpecNextFrame(int nextFrame) {
		seqSpecNextFrame_ = nextFrame;
	}

	/**
	 * Advances a running sequence after a frame; newSpec is the spec of the frame just drawn. With
	 * pause_p set it pauses before every frame. Otherwise a stopped canvas pauses after writing a
	 * finished frame, and a canvas that was not stopped writes the frame and either draws the next
	 * or concludes.
	 */
	public void autoAdvance(FractalSpec newSpec) {
		int debugLevel = 0;
		// Work on a copy so advancing the sequence cannot alter the caller's spec.
		FractalSpec gfsc = new FractalSpec(newSpec); 
		if (seqInProgressP_) {
			if (seqSpec_.pause_p) {
				if (debugLevel != 0) {
					System.out.println("FTWindow.autoAdvance entry: pt1");
				}
				seqInProgressP_ = false;
				openFileMI_.setEnabled(true); 
				openParmMI_.setEnabled(true);
				seqPausedP_ = true; 
				seqPaused4ScreenCaptureP_ = true;
				// The advanced spec is saved for resume and shown in the parameters window; when
				// there is no next frame the sequence item is disabled instead.
				if (seqSpec_.advance(gfsc, seqSpec_.getFrameNumber() + 1)) {
					savedSequencePauseSpec_ = gfsc;
					fTCentral_.setParameters(gfsc);
					startSeqMI_.setText("Resume"); 
					startSeqMI_.setEnabled(true);
				} else {
					startSeqMI_.setText("Start");
					startSeqMI_.setEnabled(false);
				}
			} else {
				// The canvas was stopped: the frame is written only if it completed, and the
				// sequence then pauses on the next frame rather than drawing it.
				if (canvas_.stoppedP()) {
					if (canvas_.everFinishedP()) {
						if (!seqSpec_.pause_p) {
							writeFractal(
									seqSpec_.destinationURLP(), 
									seqSpec_.pathname(newSpec));
						}
						// The next frame is the pending override when one is set, otherwise the
						// current frame number plus one.
						if (seqSpec_.advance(gfsc, 
								seqSpecNextFrame_ > -1 ? 
										seqSpecNextFrame_ :
											seqSpec_.getFrameNumber() + 1)) {
							seqInProgressP_ = false;
							seqPausedP_ = true; 
							fTCentral_.setParameters(gfsc);
							startSeqMI_.setText("Resume"); 
							startSeqMI_.setEnabled(true);
							openFileMI_.setEnabled(true); 
							openParmMI_.setEnabled(true);
							seqPaused4ScreenCaptureP_ = true;
							savedSequencePauseSpec_ = gfsc;
						} else {
							concludeSequence();
						}
					}
				} else {
					// A failed write ends the sequence: it still advances past the frame, drops
					// the start spec and keeps the advanced spec.
					if (!writeFractal(
							seqSpec_.destinationURLP(), 
							seqSpec_.pathname(newSpec))) {
						if (debugLevel != 0) {
							System.out.println("FTWindow.autoAdvance entry: pt2");
						}
						FTCentral.message("Sequence write failed - stopping", true);
						seqInProgressP_ = false;
						openFileMI_.setEnabled(true); 
						openParmMI_.setEnabled(true);
						seqPausedP_ = false; 
						startSeqMI_.setText("Start");
						seqSpec_.advance(gfsc, seqSpec_.getFrameNumber() + 1);
						seqSpec_.setStartSpec(null);
						savedSequencePauseSpec_ = gfsc;
					} else {
						if (seqSpec_.advance(gfsc, 
								seqSpecNextFrame_ > -1 ? 
										seqSpecNextFrame_ :
											seqSpec_.getFrameNumber() + 1)) {
							if (debugLevel != 0) {
								System.out.println("FTWindow.autoAdvance entry: pt3");
							}
							doNormalAdvance(gfsc);
						} else {
							if (debugLevel != 0) {
								System.out.println("FTWindow.autoAdvance entry: pt4");
							}
							concludeSequence();
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the one-shot frame override, then imports the spec into the canvas and parameters
	 * window before drawing, so the draw uses the new frame's values.
	 */
	private void doNormalAdvance(FractalSpec newSpec) {
		seqSpecNextFrame_ = -1;
		canvas_.importParameters(newSpec);
		fTCentral_.setParameters(newSpec);
		canvas_.threaded_paint_fractal();
	}

	/**
	 * Ends the sequence for good: the start spec is dropped and the sequence is disabled, so a new
	 * start spec must be built before the next run.
	 */
	private void concludeSequence() {
		seqInProgressP_ = false;
		openFileMI_.setEnabled(true); 
		openParmMI_.setEnabled(true);
		seqPausedP_ = false; 
		startSeqMI_.setText("Start");
		seqSpec_.setStartSpec(null);
		seqSpec_.enabled_p = false;
		startSeqMI_.setEnabled(false);
	}

	/**
	 * Adjustments start from the parameters window; if its values are invalid, the canvas spec is
	 * used instead and the user is told.
	 */
	private FractalSpec getAdjustBaseSpec() {
		FractalSpec adjustBaseSpec = new FractalSpec();
		if (!fTCentral_.parmsToSpec(adjustBaseSpec)) {
			FTCentral.message("Taking value from image. Parameters window value is invalid.", true);
			adjustBaseSpec.assignFrom(canvas_.spec());
		}
		return adjustBaseSpec;
	}

	/**
	 * Positive zoom divides the range by (100 + zoom)/100 and negative zoom multiplies it by (100
	 * - zoom)/100. Example: 25 turns range 4 into 3.2, -25 turns it into 5, and 0 leaves it
	 * unchanged.
	 */
	public void adjustEnlarge(int zoomAmount) {
		FractalSpec adjustBaseSpec = getAdjustBaseSpec();
		adjustBaseSpec.range = zoomAmount >= 0 ?
				(adjustBaseSpec.range * (double) 100) / 
				(100 + zoomAmount) :
					(adjustBaseSpec.range / 100) * 
					(100 - zoomAmount);
		fTCentral_.setParameters(adjustBaseSpec);
	}

	/**
	 * Converts pixels to spec units as range over (pix_width - 1) and moves along the horizontal
	 * axis vx. Example: range 4 and width 401 give 0.01 per pixel, so 50 pixels move by 0.5.
	 * rangeOver picks whether the center, coefficient or translation moves.
	 */
	public void adjustCenterRight(int moveAmount) {
		FractalSpec adjustBaseSpec = getAdjustBaseSpec();
		double scale = adjustBaseSpec.range / 
				(adjustBaseSpec.pix_width - 1.0);
		BigQuaternion bqOffset = adjustBaseSpec.vx.times_scalar(moveAmount * scale).bigQuaternionValue();
		if (adjustBaseSpec.rangeOver == 0) {
			adjustBaseSpec.center.plus_equal(bqOffset);
		} else if (adjustBaseSpec.rangeOver == 1) {
			adjustBaseSpec.coeff.plus_equal(bqOffset);
		} else if (adjustBaseSpec.rangeOver == 2) {
			adjustBaseSpec.trans.plus_equal(bqOffset);
		}
		fTCentral_.setParameters(adjustBaseSpec);
	}

	/**
	 * Uses the width-based scale on the vertical axis too, so a pixel step is the same size in
	 * both directions; callers pass the negated up amount.
	 */
	public void adjustCenterUp(int moveAmount) {
		FractalSpec adjustBaseSpec = getAdjustBaseSpec();
		double scale = adjustBaseSpec.range / 
				(adjustBaseSpec.pix_width - 1.0);
		BigQuaternion bqOffset = adjustBaseSpec.vy.times_scalar(moveAmount * scale).bigQuaternionValue();
		if (adjustBaseSpec.rangeOver == 0) {
			adjustBaseSpec.center.plus_equal(bqOffset);
		} else if (adjustBaseSpec.rangeOver == 1) {
			adjustBaseSpec.coeff.plus_equal(bqOffset);
		} else if (adjustBaseSpec.rangeOver == 2) {
			adjustBaseSpec.trans.plus_equal(bqOffset);
		}
		fTCentral_.setParameters(adjustBaseSpec);
	}

	/**
	 * Same scaling, along the W axis taken from the parameters window instead of the spec.
	 */
	public void adjustCenterOnW(int wAmount) {
		FractalSpec adjustBaseSpec = getAdjustBaseSpec();
		double scale = adjustBaseSpec.range / 
				(adjustBaseSpec.pix_width - 1.0);
		BigQuaternion bqOffset = fTCentral_.parmsWAxis().times_scalar(wAmount * scale).bigQuaternionValue();
		if (adjustBaseSpec.rangeOver == 0) {
			adjustBaseSpec.center.plus_equal(bqOffset);
		} else if (adjustBaseSpec.rangeOver == 1) {
			adjustBaseSpec.coeff.plus_equal(bqOffset);
		} else if (adjustBaseSpec.rangeOver == 2) {
			adjustBaseSpec.trans.plus_equal(bqOffset);
		}
		fTCentral_.setParameters(adjustBaseSpec);
	}

	/**
	 * Reports the processor count the JVM currently sees.
	 */
	public int numberOfProcessors() { 
		return Runtime.getRuntime().availableProcessors();
	}

	public boolean imageInterpolatedP() {
		return canvas().imageInterpolatedP();
	}

	public FTFileChooser getFileChooser() {
		return fileChooser_;
	}

	class docLNR extends DocuActionListener {
		public docLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				// Looks up the loop named in the label item and shows its documentation; an
				// unknown name shows nothing.
				String newItem = LoopLabelMI_.getText();
				FTLooper loopObject = fTCentral_.findLoopObject(newItem);
				if (loopObject != null) {
					FTCentral.message(loopObject.docString(), true);
				}
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.docLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class defaultLNR extends DocuActionListener {
		public defaultLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				String newItem = LoopLabelMI_.getText();
				FTLooper loopObject = fTCentral_.findLoopObject(newItem);
				if (loopObject != null) {
					// Resets this window's scan target, the parameters window's panel fields and
					// the loop's default parameters, in that order.
					setLooperDefaults(loopObject);
					fTCentral_.setParmFramePanelFields(1,0,0);
					fTCentral_.setLooperDefaults(loopObject);
				}
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.defaultLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class EnlargeLNR extends DocuActionListener {
		public EnlargeLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// The entered percentage is stored in FTCentral first, so Zoom again repeats it, and
			// then applied.
			IntDialog rs0 = new IntDialog("Zoom Percentage", self_, 
					String.valueOf(fTCentral_.enlargePixels()));
			if (!rs0.cancelled_P()) {
				try {
					int newInt = rs0.getValue();
					fTCentral_.setEnlargePixels(newInt);
					adjustEnlarge(fTCentral_.enlargePixels());
				} catch (NumberFormatException nfe) {
					FTCentral.message("Error in FTWindow.EnlargeLNR: " +
							"Illegal percentage entered: " + nfe, true);
					FTCentral.message(nfe.getMessage() == null ? 
							nfe.toString() : 
								nfe.getMessage(), true);
				}
			}
		}
	}

	class EnlrgAgnLNR extends DocuActionListener {
		public EnlrgAgnLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				// Reuses the percentage stored by the last Zoom dialog.
				adjustEnlarge(fTCentral_.enlargePixels());
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.EnlrgAgnL.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class RightLNR extends DocuActionListener {
		public RightLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// The pixel count is stored in FTCentral for Repeat, then applied with
			// adjustCenterRight.
			IntDialog rs0 = new IntDialog("Shift fractal LEFT (pixels)", self_, 
					String.valueOf(fTCentral_.rightPixels()));
			if (!rs0.cancelled_P()) {
				try {
					int newInt = rs0.getValue();
					fTCentral_.setRightPixels(newInt);
					adjustCenterRight(fTCentral_.rightPixels());
				} catch (NumberFormatException nfe) {
					FTCentral.message("Error in FTWindow.RightLNR: " +
							"Illegal # of pixels: " + nfe, true);
					FTCentral.message(nfe.getMessage() == null ? 
							nfe.toString() : 
								nfe.getMessage(), true);
				}
			}
		}
	}

	class RightAgnLNR extends DocuActionListener {
		public RightAgnLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// Repeats the stored shift through FTCentral.
			fTCentral_.adjustCenterRight(fTCentral_.rightPixels());
		}
	}

	class DownLNR extends DocuActionListener {
		public DownLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// Stored as entered and applied negated, so a positive entry calls adjustCenterUp with
			// a negative amount.
			IntDialog rs0 = new IntDialog("Shift fractal UP (pixels)", self_, 
					String.valueOf(fTCentral_.downPixels()));
			if (!rs0.cancelled_P()) {
				try {
					int newInt = rs0.getValue();
					fTCentral_.setDownPixels(newInt);
					adjustCenterUp(-fTCentral_.downPixels());
				} catch (NumberFormatException nfe) {
					FTCentral.message("Error in FTWindow.DownLNR: " +
							"Illegal # of pixels: " + nfe, true);
					FTCentral.message(nfe.getMessage() == null ? 
							nfe.toString() : 
								nfe.getMessage(), true);
				}
			}
		} 
	}

	class DownAgnLNR extends DocuActionListener {
		public DownAgnLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// Repeats the stored shift through FTCentral, negated like DownLNR.
			fTCentral_.adjustCenterUp(-fTCentral_.downPixels());
		}
	}

	class OnWLNR extends DocuActionListener {
		public OnWLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// The stored W pixel count is applied along the parameters window's W axis.
			IntDialog rs0 = new IntDialog("Shift pixels on W", self_, 
					String.valueOf(fTCentral_.onWPixels()));
			if (!rs0.cancelled_P()) {
				try {
					int newInt = rs0.getValue();
					fTCentral_.setOnWPixels(newInt);
					adjustCenterOnW(fTCentral_.onWPixels());
				} catch (NumberFormatException nfe) {
					FTCentral.message("Error in FTWindow.OnWLNR:" +
							" Illegal # of pixels: " + nfe, true);
					FTCentral.message(nfe.getMessage() == null ? 
							nfe.toString() : 
								nfe.getMessage(), true);
				}
			}
		}
	}

	class OnWAgnLNR extends DocuActionListener {
		public OnWAgnLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// Repeats the stored W shift through FTCentral.
			fTCentral_.adjustCenterOnW(fTCentral_.onWPixels());
		}
	}

	class swapHVLNR extends DocuActionListener {
		public swapHVLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.swapHV();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.swapHVLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class Rotate90RLNR extends DocuActionListener {
		public Rotate90RLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.rotate90R();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.Rotate90RLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class RotateArbLNR extends DocuActionListener {
		public RotateArbLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// The angle is read as a double and remembered in the static field before FTCentral
			// rotates by it.
			IntDialog rs0 = new IntDialog("", self_, 
					String.valueOf(RotateArbLNR_previousValue_));
			if (!rs0.cancelled_P()) {
				try {
					RotateArbLNR_previousValue_ = rs0.getDoubleValue();
					fTCentral_.rotateClockwise(RotateArbLNR_previousValue_);
				} catch (Throwable t) {
					FTCentral.message("Error in FTWindow.RotateArbLNR.  " + FTCentral.getExceptionSynopsis(t), true);
				}
			}
		}
	}

	class Rotate90LLNR extends DocuActionListener {
		public Rotate90LLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.rotate90L();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.Rotate90LLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class W2HLNR extends DocuActionListener {
		public W2HLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.w2H();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.W2HLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class W2VLNR extends DocuActionListener {
		public W2VLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.w2V();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.W2VLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class H2MemHLNR extends DocuActionListener {
		public H2MemHLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.h2MemH();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.H2MemHLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class V2MemVLNR extends DocuActionListener {
		public V2MemVLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.v2MemV();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.V2MemVLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class MemH2HLNR extends DocuActionListener {
		public MemH2HLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.memH2H();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.MemH2HLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class MemV2VLNR extends DocuActionListener {
		public MemV2VLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.memV2V();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.MemV2VLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class mouseH2LNR extends DocuActionListener {
		public mouseH2LNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.mouseNewHAxis();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.mouseH2LNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	class mouseV2LNR extends DocuActionListener {
		public mouseV2LNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				fTCentral_.mouseNewVAxis();
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.mouseV2LNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	/**
	 * Fully resets sequence state, disables Sequence Start through setEnableSeqStartMenu and stops
	 * the canvas; the start spec is dropped so the next start rebuilds it.
	 */
	private void stopSequence() {
		seqInProgressP_ = false;
		openFileMI_.setEnabled(true);
		openParmMI_.setEnabled(true);
		seqPausedP_ = false;
		seqPaused4ScreenCaptureP_ = false;
		seqSpec_.setStartSpec(null);
		startSeqMI_.setText("Start");
		setEnableSeqStartMenu(false);
		canvas_.stop();
	}

	class startSeqLNR extends DocuActionListener {
		public startSeqLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			// While a sequence runs the item reads Stop, so choosing it fails this test and falls
			// to stopSequence below. Otherwise the start spec is built from valid parameters if
			// absent, or has its panel fields refreshed before a fresh start.
			if (!seqInProgressP_ && !canvas_.drawing_p()) {
				FractalSpec startSpec = new FractalSpec(spec());
				if (seqSpec_.startSpec() == null) {
					if (!fTCentral_.parmsToSpec(startSpec)) {
						seqSpec_.setStartSpec(null);
						FTCentral.message("Sequence is not properly specified: no start\nspec or valid parameter window values.",
								true);
						return;
					}
					getCheckBoxValues(startSpec);
					seqSpec_.setStartSpec(startSpec);
				} else if (!seqPausedP_ && fTCentral_.parmsToSpec(startSpec)) {
					seqSpec_.startSpec().panels = startSpec.panels;
					seqSpec_.startSpec().panel_x = startSpec.panel_x;
					seqSpec_.startSpec().panel_y = startSpec.panel_y;
				}
				// Nothing is drawn until the sequence spec is complete.
				if (!seqSpec_.readyP(true)) {
					FTCentral.message("Sequence is not properly specified: Sequence spec not ready.", true);
					return;
				}
				// Three resumes: after an advance-pause the saved next-frame spec is imported; a
				// fresh start imports the start spec, shows it, resizes, and resets canvas state;
				// a plain pause just continues.
				if (seqPaused4ScreenCaptureP_) {
					canvas_.importParameters(savedSequencePauseSpec_);
					seqPaused4ScreenCaptureP_ = false;
				} else if (!seqPausedP_) {
					canvas_.importParameters(seqSpec_.startSpec());
					canvas_.setSpecVersionToCurrent();
					assignDisplayedParms(seqSpec_.startSpec());
					int startWindowNumber = seqSpec_.startWindowNumber();
					resizeForDraw(seqSpec_.startSpec().pix_width, seqSpec_.startSpec().pix_height);
					// When this window is not the sequence's start window, its color map is copied
					// from that window, so every frame uses the same colors.
					if (myFrameNumber_ != startWindowNumber) {
						FTWindow startWindow = fTCentral_.getFrame(startWindowNumber);
						canvas_.copyColorMapFrom(startWindow.canvas());
						canvas_.setRefresherImage(null);
						canvas_.setEverStartedP(false);
						canvas_.setEverFinishedP(false);
						canvas_.setFractalSpecForSeqFrameNumber(seqSpec_);
					} else if (seqSpec_.getFrameNumber() != 0) {
						canvas_.setRefresherImage(null);
						canvas_.setEverStartedP(false);
						canvas_.setEverFinishedP(false);
						canvas_.setFractalSpecForSeqFrameNumber(seqSpec_);
					}
				} else {
					FTCentral.message("Continuing from pause in sequence.", false);
				}
				// The open menus are disabled so no file load can replace the spec while the
				// sequence draws.
				seqInProgressP_ = true;
				openFileMI_.setEnabled(false);
				openParmMI_.setEnabled(false);
				seqPausedP_ = false;
				startSeqMI_.setText("Stop");
				canvas_.threaded_paint_fractal();
			} else {
				stopSequence();
				if (seqInProgressP_) {
					FTCentral.message("Another sequence is in progress.", true);
				}
				if (canvas_.drawing_p()) {
					FTCentral.message("This window is currently drawing a fractal.", true);
				}
			}
		}
	}

	class seqLNR extends DocuActionListener {
		public seqLNR(String mouseString) {
			super(self_, mouseString);
		}

		@Override
		public void leftClickAction() {
			try {
				if (seqDialog_ == null) {
					seqDialog_ = new SeqDialog("Sequence Setup", self_, seqSpec_, fTCentral_);
				} else {
					seqDialog_.setDisplay();
				}
				seqDialog_.setLocationRelativeTo(self_.canvas());
				seqDialog_.setVisible(true);
			} catch (Throwable t) {
				FTCentral.message("Error in FTWindow.seqLNR.  " + FTCentral.getExceptionSynopsis(t), true);
			}
		}
	}

	/**
	 * Shows the documentation string for the key; an undocumented key shows it in quotes followed
	 * by "is not documented."
	 */
	public class HelpActionLNR implements ActionListener {
		final String key_;

		public HelpActionLNR(String key) {
			this.key_ = key;
		}

		public void actionPerformed(ActionEvent e) {
			String result = FTCentral.findDocString(key_);
			if (result == null) {
				result = new StringBuilder(20 + key_.length())
						.append('\"').append(key_).append("\" is not documented.").
						toString();
			}
			JOptionPane.showMessageDialog(self_, result);
		}
	}

	class RevPanelsLNR implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Follows the check box state, so SeqSpec reverses panel order only while it is
			// checked.
			if (e.getStateChange() == ItemEvent.DESELECTED) {
				seqSpec_.advancePanelsBackwards_p = false;
			} else if (e.getStateChange() == ItemEvent.SELECTED) {
				seqSpec_.advancePanelsBackwards_p = true;
			}
		}
	}

	class RowByRowLNR implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Follows the check box state; it starts checked, so the SELECTED event from
			// construction already set this true.
			if (e.getStateChange() == ItemEvent.DESELECTED) {
				seqSpec_.advanceRowByRow_p = false;
			} else if (e.getStateChange() == ItemEvent.SELECTED) {
				seqSpec_.advanceRowByRow_p = true;
			}
		}
	}

	class loopLNR implements ItemListener {
		final String loopName_;

		public loopLNR(String loopName) {
			this.loopName_ = loopName;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Only selection matters: it sets the loop, and after initialization it sends the loop
			// to the parameters window and applies the loop's defaults only when the parameters
			// window is unowned or owned by this window.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				setLooper(loopName_);
				if (!initializingWindow_) {
					fTCentral_.setLoooper4ParmFrame(loopName_);
					FTLooper loopObject = fTCentral_.findLoopObject(loopName_);
					Window parmWindow = fTCentral_.getParmsSetBy(); 
					if (loopObject != null && (parmWindow == null || parmWindow == self_)) {
						setLooperDefaults(loopObject);
						fTCentral_.setLooperDefaults(loopObject);
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		// Identifies the window by its frame number, for example "<FTWindow 3>".
		return "<FTWindow " + frameNumber() + ">";
	}

}

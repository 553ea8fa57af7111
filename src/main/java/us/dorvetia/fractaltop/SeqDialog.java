/*
 * Shows a modal dialog that edits a sequence specification for one window. The user picks a
 * sequence kind (zoom or interpolate between two windows, pivot, or one of three shifts), a frame
 * count, a first frame, an after-drawing action, a save path and an image format. Listeners check
 * each field as it is typed: a field turns red when its text won't parse or is out of range, and a
 * good value is written into spec_. setDisplay picks the card shown in labelButtonSwap_ and
 * refills it from spec_. OK checks everything again, disables the spec if anything is invalid,
 * sets the output format and hands spec_ to the owning window. Parse results pass through the
 * shared tempInt_/tempFloat_, so each value must be read before the next parse.
 */
package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class SeqDialog extends Dialog {

    private final String saveImageString_ = "save image and continue. ";
    private final String pauseSeqString_ = "pause for screen capture.";
    private final String zoomString_ = "Zoom";
    private final String pivotString_ = "Pivot";
    private final String shiftString_ = "Shift";
    private final String interpolateString_ = "Interpolate";
    private final String shiftStringQ1_ = "Shift Q1";
    private final String shiftStringQ2_ = "Shift Q2";
    private final String shiftStringQ3_ = "Shift Q3";
    private final String numFramesString_ = "No. of Frames";
    private final String firstFrameString_ = "Start at Frame";
    private final String startWindowString_ = "Start Window #";
    private final String endWindowString_ = "End Window #";
    private final String degreesString_ = "Degrees";
    private final String axisString_ = "Axis";
    private final String incrementHString_ = "Horiz. Increment";	// used for shift
    private final String incrementVString_ = "Vert. Increment";		// used for shift
    private final String incrementWString_ = "W Increment";	// used for shift
    private final String blankString_ = "";
    private final String pivotHString_ = "Pivot -";
    private final String pivotVString_ = "Pivot |";

    /**
     * These labels fill formatSelector_ in the order GIF, PNG, FTR, and OKLNR compares the
     * selected item against them to pick the format.
     */
    private final String FORMATgIF = "GIF when poss.";
    private final String FORMATfTR = "Save as FTR";
    private final String FORMATpNG = "Save as PNG";

    private final TextField pathnameText_;
    private final TextField framesText_;
    private final TextField firstFrameText_;
    private final TextField startWindowText_;
    private final TextField endWindowText_;
    private final TextField degreesText_;
    private final TextField shiftAmtHText_;	// H saved in pixels
    private final TextField shiftAmtVText_; // V saved in pixels
    private final TextField shiftAmtWText_; // W saved in pixels

    private final Choice savePauseButton_;
    private Choice choiceDropDown_ = null;
    private final Label variableLabel_1_;
    private final Label variableLabel_2_;
    private final Label variableLabel_3_;
    private final CardLayout cardLayout2_;
    private final Panel labelButtonSwap_;
    private final Button axisButton_;
    private final Button setNextFrame_;
    private JCheckBox gifOKp_;
    private final JComboBox<String> formatSelector_;

    private final FTCentral fTCentral_;
    private final SeqSpec spec_;
    private final FTWindow fTWindow_;
    /**
     * Scratch results of setTempInt/setTempFloat. They hold a valid value only right after a call
     * that returned true, because every later parse overwrites them.
     */
    private int tempInt_;
    private float tempFloat_;

    /**
     * Both flags are reset and then chosen again from formatSelector_ each time OK is pressed, so
     * these initial values do not decide the saved format.
     */
    private boolean saveAsGIFWhenPossibleP_ = true;
    private boolean saveAsFTR_ = false;

    public SeqDialog(String title, FTWindow p, SeqSpec curr,
	    FTCentral fTCentral) {
	// The dialog is modal, so setVisible(true) blocks the caller until one of the listeners hides
	// the dialog.
	super(p, title, true);
	fTCentral_ = fTCentral;
	Panel topPanel;
	Panel sequencePanel;
	ArrayList<Component> componentList = new ArrayList<>();

	// The dialog edits this new SeqSpec and gives it to the window only in OKLNR. Start and end
	// are both set to the owner's window number, so a zoom begins with start equal to end.
	spec_ = new SeqSpec(curr, true, true);
	spec_.setStartWindowNumber(p.frameNumber());
	spec_.setEndWindowNumber(p.frameNumber());
	fTWindow_ = p;

	spec_.enabled_p = true;

	addWindowListener(new MyWindowListener(this));

	setLayout(new BorderLayout());
	topPanel = new Panel();
	sequencePanel = new Panel();
	add(topPanel, BorderLayout.NORTH);
	add(sequencePanel, BorderLayout.CENTER);

	// The three rows are the save/pause line, the folder label with Browse, and the path text
	// field.
	topPanel.setLayout(new GridLayout(3, 1, 0, 5));

	Panel savePause = new Panel();
	topPanel.add(savePause);

	savePause.setLayout(new BorderLayout(0, 0));

	savePauseButton_ = new Choice();

	savePauseButton_.add(saveImageString_);
	savePauseButton_.add(pauseSeqString_);
	// In AWT, select() fires no ItemEvent, so spec_.pause_p keeps its incoming value until the
	// user changes this choice.
	savePauseButton_.select(0);
	savePauseButton_.addItemListener(new PauseLNR());
	componentList.add(savePauseButton_);
	savePause.add(BorderLayout.EAST, savePauseButton_);

	Label label = new Label("After each drawing ", Label.RIGHT);
	label.addMouseListener(new DocuMouseListener("After each drawing"));
	savePause.add(BorderLayout.CENTER, label);

	formatSelector_ = new JComboBox<>(
		new String[] { FORMATgIF, FORMATpNG, FORMATfTR });
	formatSelector_.addMouseListener(new DocuMouseListener(
		"Sequence Format Selection"));
	savePause.add(BorderLayout.WEST, formatSelector_);
	// Index 1 makes PNG the default format.
	formatSelector_.setSelectedIndex(1);

	componentList.add(label);

	Panel pathnamePanel = new Panel();
	topPanel.add(pathnamePanel);
	pathnamePanel.setLayout(new BorderLayout(0, 0));
	Label pathnameLabel = new Label("Folder/prefix for save",
		Label.LEFT);
	pathnameLabel.addMouseListener(new DocuMouseListener(
		"Folder/prefix for save"));
	componentList.add(pathnameLabel);

	Button browse = new Button("Browse...");
	browse.addActionListener(new BrowseLNR("Browse..."));
	componentList.add(browse);
	pathnamePanel.add(BorderLayout.EAST, browse);

	pathnamePanel.add(BorderLayout.CENTER, pathnameLabel);
	pathnameText_ = new TextField();
	topPanel.add(pathnameText_);
	componentList.add(pathnameText_);

	sequencePanel.setLayout(new GridLayout(5, 1, 0, 5));

	Panel headings = new Panel();
	sequencePanel.add(headings);
	headings.setLayout(new GridLayout(1, 3, 5, 0));
	Label choiceHeading = new Label("Choose", Label.CENTER);
	choiceHeading.addMouseListener(new DocuMouseListener("Choose"));
	Label framesHeading = new Label(numFramesString_,
		Label.CENTER);
	framesHeading.addMouseListener(new DocuMouseListener(
		"No. of Frames"));
	Label firstFrameHeading = new Label(firstFrameString_,
		Label.CENTER);
	firstFrameHeading.addMouseListener(new DocuMouseListener(
		"Start at Frame"));
	headings.add(choiceHeading);
	headings.add(framesHeading);
	headings.add(firstFrameHeading);
	componentList.add(choiceHeading);
	componentList.add(framesHeading);
	componentList.add(firstFrameHeading);

	Panel menu = new Panel();
	sequencePanel.add(menu);
	menu.setLayout(new GridLayout(1, 3, 5, 0));
	choiceDropDown_ = new Choice();
	choiceDropDown_.add(zoomString_);
	choiceDropDown_.add(pivotString_);
	choiceDropDown_.add(interpolateString_);
	choiceDropDown_.add(shiftStringQ1_);
	choiceDropDown_.add(shiftStringQ2_);
	choiceDropDown_.add(shiftStringQ3_);
	// Maps spec_.choice to a menu index: 1 goes to Pivot (1), 3 to Interpolate (2), 2 to 3 +
	// whichShift (Shift Q1..Q3 at 3..5), and any other value to Zoom (0). For example, choice 2
	// with whichShift 1 selects index 4, "Shift Q2". ChoiceLNR does the reverse mapping.
	choiceDropDown_.select(spec_.choice == 1 ? 1 : spec_.choice == 3 ? 2
		: spec_.choice == 2 ? 3 + spec_.whichShift : 0);
	menu.add(choiceDropDown_);
	componentList.add(choiceDropDown_);
	choiceDropDown_.addItemListener(new ChoiceLNR());
	framesText_ = new TextField();
	framesText_.addTextListener(new framesLNR());
	menu.add(framesText_);
	firstFrameText_ = new TextField(String.valueOf(spec_
		.getFrameNumber()));
	firstFrameText_.addTextListener(new firstFrameLNR());
	menu.add(firstFrameText_);
	componentList.add(framesText_);
	componentList.add(firstFrameText_);

	Panel variableLabels = new Panel();
	sequencePanel.add(variableLabels);
	variableLabels.setLayout(new GridLayout(1, 3, 5, 0));
	variableLabel_1_ = new Label(startWindowString_,
		Label.CENTER);
	variableLabel_2_ = new Label(endWindowString_,
		Label.CENTER);
	variableLabel_3_ = new Label(blankString_, Label.CENTER);

	// The number passed here is the label's position, not its text. The text changes with the
	// chosen sequence kind, and DocuVariedMouseListener looks up help from the position and the
	// current menu index.
	variableLabel_1_.addMouseListener(new DocuVariedMouseListener(
		0));
	variableLabel_2_.addMouseListener(new DocuVariedMouseListener(
		1));
	variableLabel_3_.addMouseListener(new DocuVariedMouseListener(
		2));

	variableLabels.add(variableLabel_1_);
	variableLabels.add(variableLabel_2_);
	variableLabels.add(variableLabel_3_);
	componentList.add(variableLabel_1_);
	componentList.add(variableLabel_2_);
	componentList.add(variableLabel_3_);

	// This panel shows one of three cards by name. setupForZoom, setupForPivot and setupForShift
	// each call show() with their card.
	labelButtonSwap_ = new Panel();
	sequencePanel.add(labelButtonSwap_);
	cardLayout2_ = new CardLayout();
	labelButtonSwap_.setLayout(cardLayout2_);

	Panel zoom = new Panel();
	zoom.setLayout(new GridLayout(1, 3, 5, 0));
	startWindowText_ = new TextField();
	startWindowText_.addTextListener(new startWindowLNR());
	// This placeholder 1 is replaced when setDisplay runs setupForZoom.
	startWindowText_.setText(String.valueOf(1));
	componentList.add(startWindowText_);
	zoom.add(startWindowText_);
	endWindowText_ = new TextField();
	endWindowText_.addTextListener(new endWindowLNR());
	endWindowText_.setText(String.valueOf(1));
	componentList.add(endWindowText_);
	zoom.add(endWindowText_);
	// The filler takes the third grid column so the two window fields keep the same width as in
	// the other cards.
	zoom.add(new Box.Filler(new Dimension(50, 10), new Dimension(
		120, 25), new Dimension(300, 100)));

	// Card names are the choice strings. Interpolate reuses the zoom card under zoomString_.
	labelButtonSwap_.add(zoomString_, zoom);

	Panel pivot = new Panel();
	pivot.setLayout(new GridLayout(1, 3, 5, 0));
	degreesText_ = new TextField();
	degreesText_.addTextListener(new degreesLNR());
	// setupForPivot overwrites this 180 with spec_.degrees.
	degreesText_.setText(String.valueOf(180));
	componentList.add(degreesText_);
	pivot.add(degreesText_);
	axisButton_ = new Button(pivotVString_);
	axisButton_.addActionListener(new axisLNR());
	componentList.add(axisButton_);
	pivot.add(axisButton_);
	pivot.add(new Box.Filler(new Dimension(50, 10), new Dimension(
		120, 25), new Dimension(300, 100)));

	labelButtonSwap_.add(pivotString_, pivot);

	Panel shift = new Panel();
	shift.setLayout(new GridLayout(1, 3, 5, 0));

	// The shift fields are meant to hold whole pixel counts. OKLNR parses them as ints and
	// multiplies each by the pixel size.
	shiftAmtHText_ = new TextField("0");
	shiftAmtHText_.addTextListener(new shiftLNR("H"));
	componentList.add(shiftAmtHText_);
	shift.add(shiftAmtHText_);
	shiftAmtVText_ = new TextField("0");
	shiftAmtVText_.addTextListener(new shiftLNR("V"));
	componentList.add(shiftAmtVText_);
	shift.add(shiftAmtVText_);
	shiftAmtWText_ = new TextField("0");
	shiftAmtWText_.addTextListener(new shiftLNR("W"));
	componentList.add(shiftAmtWText_);
	shift.add(shiftAmtWText_);

	labelButtonSwap_.add(shiftString_, shift);

	Panel ocCPanels = new Panel();
	sequencePanel.add(ocCPanels);
	ocCPanels.setLayout(new GridLayout(1, 3, 5, 0));
	Button okButton = new Button("OK");
	componentList.add(okButton);
	okButton.addActionListener(new OKLNR("Seq:OK"));
	Button cancelButton = new Button("CANCEL");
	componentList.add(cancelButton);
	cancelButton.addActionListener(new CancelLNR("Seq:CANCEL"));
	setNextFrame_ = new Button("Set Next Frame");
	setNextFrame_.addMouseListener( new DocuMouseListener("Set Next Frame"));
	componentList.add(setNextFrame_);
	setNextFrame_.addActionListener(new setNextFrameLNR());
	ocCPanels.add(setNextFrame_);
	ocCPanels.add(cancelButton);
	ocCPanels.add(okButton);

	setSize(400, 250);

	String[] standardSwingFonts = {"Courier", "courier",
		"Dialog", "dialog",
		"Times", "times"
	};
	int style = Font.BOLD;
	int size = 10;

	FontSetter dfs;
	dfs = new FontSetter(standardSwingFonts, style, size);
	dfs.setComponentFonts(componentList);

	// This runs last because setDisplay writes into every text field and card built above.
	setDisplay();
    }

    /**
     * Cuts a numeric string to at most pref characters and keeps any exponent intact. Example:
     * "1.23456789E-5" with pref 8 has expStart 10 and a 3-character tail, so start = min(5, 10) =
     * 5, giving "1.234E-5". Without an exponent, "123.456789" with pref 4 gives "123.". Any
     * exception, such as a null string or an exponent tail longer than pref, returns null.
     */
    public String floatStringTrim(String str, int pref) {
	int start = 0;
	int finish;
	try {
	    if (str.indexOf('E') >= 0 || str.indexOf('e') >= 0) {
		int expStart = Math.max(str.indexOf('E'), str
			.indexOf('e'));
		start = Math.min(pref - (str.length() - expStart),
			expStart);
		return str.substring(0, start)
			+ str.substring(expStart, str.length());
	    } else
		finish = Math.min(pref, str.length());
	    return str.substring(start, finish);
	} catch (Throwable t) {
	    return null;
	}
    }

    private int tryForStartFrameNumber(int curr) {
	return fTCentral_.getFrameNumberOrNext(curr);
    }

    /**
     * Relabels the three columns for window numbers and takes the start spec from the start
     * window's canvas. The end window is kept only if fTCentral_ says it is compatible for zoom
     * with the start; otherwise it falls back to the start window. Equal start and end give a null
     * end spec and a red field.
     */
    private void setupForZoom(String label) {
	FTWindow w;
	String str;

	variableLabel_1_.setText(startWindowString_);
	variableLabel_1_.setAlignment(Label.CENTER);
	variableLabel_2_.setText(endWindowString_);
	variableLabel_2_.setAlignment(Label.CENTER);
	variableLabel_3_.setText(blankString_);
	variableLabel_3_.setAlignment(Label.CENTER);

	spec_.setStartWindowNumber(tryForStartFrameNumber(spec_
		.startWindowNumber()));
	w = fTCentral_.getFrame(spec_.startWindowNumber());
	spec_.setStartSpec(w.canvas().spec());

	str = String.valueOf(spec_.startWindowNumber());
	str = floatStringTrim(str, 4);
	startWindowText_.setText(str);

	// Example: start 2 and end 5 stay 2 and 5 if compatible; if not, the end becomes 2 and the
	// else branch below runs.
	spec_
	.setEndWindowNumber(fTCentral_.compatibleForZoomP(spec_
		.startWindowNumber(), spec_
		.endWindowNumber()) ? spec_
			.endWindowNumber() : spec_
			.startWindowNumber());
	if (spec_.startWindowNumber() != spec_.endWindowNumber()) {
	    w = fTCentral_.getFrame(spec_.endWindowNumber());
	    spec_.setEndSpec(w.canvas().spec());
	    endWindowText_.setForeground(Color.black);
	} else {
	    spec_.setEndSpec(null);
	    endWindowText_.setForeground(Color.red);
	}

	// The end text is written before colorEndWindowText because that method parses the text, not
	// spec_. It may set the end spec again, for instance when the frame count is 1.
	cardLayout2_.show(labelButtonSwap_, zoomString_);
	str = String.valueOf(spec_.endWindowNumber());
	str = floatStringTrim(str, 4);
	endWindowText_.setText(str);
	colorEndWindowText();
    }

    /**
     * Pivot starts from this window's canvas spec with no end spec. The start spec's vz is set
     * from fTCentral_.parmsDAxis(), and the degrees and axis label are shown from spec_.
     */
    private void setupForPivot() {
	String str;

	variableLabel_1_.setText(degreesString_);
	variableLabel_1_.setAlignment(Label.CENTER);
	variableLabel_2_.setText(axisString_);
	variableLabel_2_.setAlignment(Label.CENTER);
	variableLabel_3_.setText(blankString_);
	variableLabel_3_.setAlignment(Label.CENTER);

	spec_.setStartSpec(fTWindow_.canvas().spec());
	spec_.setEndSpec(null);
	spec_.startSpec().vz = fTCentral_.parmsDAxis();
	str = String.valueOf(spec_.degrees);
	str = floatStringTrim(str, 12);
	degreesText_.setText(str);
	axisButton_.setLabel(spec_.horizontalPivotP() ? pivotHString_
		: pivotVString_);
	cardLayout2_.show(labelButtonSwap_, pivotString_);
    }

    /**
     * Shift starts from this window's canvas spec with vz from parmsWAxis(). The stored shifts are
     * in spec units and are shown as rounded pixels. Example: range 4.0 over pix_width 800 gives a
     * pixel size of 0.005, so an hShift of 0.1 is shown as 20.
     */
    private void setupForShift() {
	String str;

	variableLabel_1_.setText(incrementHString_);
	variableLabel_1_.setAlignment(Label.CENTER);
	variableLabel_2_.setText(incrementVString_);
	variableLabel_2_.setAlignment(Label.CENTER);
	variableLabel_3_.setText(incrementWString_);
	variableLabel_3_.setAlignment(Label.CENTER);

	spec_.setStartSpec(fTWindow_.canvas().spec());
	spec_.setEndSpec(null);
	spec_.startSpec().vz = fTCentral_.parmsWAxis();

	double pixel_size = fTWindow_.canvas().spec().range
		/ fTWindow_.canvas().spec().pix_width;

	str = String.valueOf((int) (Math.round(spec_.hShift / pixel_size)));
	str = floatStringTrim(str, 17);
	shiftAmtHText_.setText(str);
	shiftAmtHText_.setForeground(Color.black);

	str = String.valueOf((int) (Math.round(spec_.vShift / pixel_size)));
	str = floatStringTrim(str, 17);
	shiftAmtVText_.setText(str);
	shiftAmtVText_.setForeground(Color.black);

	str = String.valueOf((int) (Math.round(spec_.wShift / pixel_size)));
	str = floatStringTrim(str, 17);
	shiftAmtWText_.setText(str);
	shiftAmtWText_.setForeground(Color.black);

	cardLayout2_.show(labelButtonSwap_, shiftString_);
    }

    /**
     * Choices 0 and 3 share the zoom card. Any other unknown choice only reports an error and
     * leaves the current card as it is.
     */
    public void setDisplay() {
	pathnameText_.setText(spec_.destination);
	framesText_.setText(String.valueOf(spec_.frames));

	if (spec_.choice == 0 || spec_.choice == 3)
	    setupForZoom(spec_.choice == 0 ? zoomString_
		    : interpolateString_);
	else if (spec_.choice == 1)
	    setupForPivot();
	else if (spec_.choice == 2)
	    setupForShift();
	else
	    FTCentral.message("Error in choice in SeqDialog.setDisplay", true);

    }

    /**
     * Opens a save FileDialog on f. Returns null if showing it throws or if the user cancels,
     * which leaves the directory null. A separator is added only when the directory lacks a
     * trailing one: "/tmp/" or "/tmp" with "seq" both give "/tmp/seq".
     */
    public static String pathFromDialog(Frame f) {
	String path;
	FileDialog ft = new FileDialog(f, null, FileDialog.SAVE);
	try {
	    ft.setVisible(true);
	} catch (Throwable t) {
	    return null;
	}
	String dir = ft.getDirectory();
	if (dir == null) {
	    return null;
	} else {
	    String separator;
	    String file = ft.getFile();
	    if (dir.charAt(dir.length() - 1) == File.separator
		    .charAt(0))
		separator = "";
	    else
		separator = File.separator;
	    path = dir + separator + file;
	}
	return path;
    }

    /**
     * Returns false on any failure, including empty or null text, and then leaves tempInt_
     * unchanged.
     */
    private boolean setTempInt(String s) {
	try {
	    tempInt_ = Integer.valueOf(s);
	    return true;
	} catch (Throwable t) {
	    return false;
	}
    }

    /**
     * Same contract as setTempInt. Float.valueOf also accepts forms such as "1e3" or "NaN".
     */
    private boolean setTempFloat(String s) {
	try {
	    tempFloat_ = Float.valueOf(s);
	    return true;
	} catch (Throwable t) {
	    return false;
	}
    }

    /**
     * Sets spec_.pause_p from the chosen after-drawing action. True means the sequence pauses for
     * a screen capture instead of saving each image.
     */
    class PauseLNR implements ItemListener {

	public void itemStateChanged(ItemEvent e) {
	    if (savePauseButton_.getSelectedItem().equals(
		    saveImageString_)) {
		spec_.pause_p = false;
		FTCentral.message("SeqDialog$PauseLNR spec_.pause_p = false", false);
	    } else if (savePauseButton_.getSelectedItem().equals(
		    pauseSeqString_)) {
		spec_.pause_p = true;
		FTCentral.message("SeqDialog$PauseLNR spec_.pause_p = true", false);
	    } else {
		System.err
		.println("SeqDialog$PauseLNR received illegal value: "
			+ savePauseButton_.getSelectedItem());
	    }
	}
    }

    /**
     * The chosen path is written to both the text field and spec_. OKLNR reads the text field
     * again anyway, so later edits to the field take precedence.
     */
    class BrowseLNR extends DocuActionListener {
	public BrowseLNR(String id) {
	    super(fTWindow_, id);
	}

	public void leftClickAction() {
	    String path;
	    path = pathFromDialog(fTWindow_);
	    if (path != null) {
		pathnameText_.setText(path);
		spec_.destination = path;
	    }
	}
    }

    /**
     * Every shift item starts with shiftString_, so the startsWith test catches all three and
     * whichShift is then set from the exact item. setDisplay then switches to the matching card.
     */
    class ChoiceLNR implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
	    String item = choiceDropDown_.getSelectedItem();

	    if (item.equals(zoomString_))
		spec_.choice = 0;
	    else if (item.equals(pivotString_))
		spec_.choice = 1;
	    else if (item.equals(interpolateString_))
		spec_.choice = 3;
	    else if (item.startsWith(shiftString_)) {
		spec_.choice = 2;
		if (item.equals(shiftStringQ1_))
		    spec_.whichShift = 0;
		else if (item.equals(shiftStringQ2_))
		    spec_.whichShift = 1;
		else if (item.equals(shiftStringQ3_))
		    spec_.whichShift = 2;
	    } else {
		FTCentral
		.message(
			"Error in choice in SeqDialog$ChoiceLNR.actionPerformed",
			true);
		choiceDropDown_.select(0);
		spec_.choice = 0;
	    }
	    setDisplay();
	}
    }

    /**
     * The end-window color is checked again because a frame count of 1 makes any end window
     * acceptable.
     */
    class framesLNR implements TextListener {
	public void textValueChanged(TextEvent e) {
	    if (setTempInt(framesText_.getText())) {
		framesText_.setForeground(Color.black);
		spec_.frames = tempInt_;
		colorEndWindowText();
	    } else
		framesText_.setForeground(Color.red);
	}
    }

    /**
     * The frame count is parsed first because the second parse overwrites tempInt_. The first
     * frame is accepted only if 0 <= first < frames: with 10 frames, 0 through 9 pass and 10 turns
     * red. If the frame count won't parse, frames stays -1 and every value turns red.
     */
    class firstFrameLNR implements TextListener {
	public void textValueChanged(TextEvent e) {
	    int frames = -1;
	    if (setTempInt(framesText_.getText()))
		frames = tempInt_;

	    if (setTempInt(firstFrameText_.getText()) &&
		    0 <= tempInt_ && tempInt_ < frames) {
		firstFrameText_.setForeground(Color.black);
		spec_.setFrameNumber(tempInt_);
	    } else
		firstFrameText_.setForeground(Color.red);
	}
    }

    /**
     * Acts only for zoom and interpolate. A number naming an existing window becomes the start,
     * with its spec, and the end is checked again. Otherwise the field turns red and spec_ is left
     * unchanged.
     */
    class startWindowLNR implements TextListener {
	public void textValueChanged(TextEvent e) {
	    FTWindow w;
	    int n;
	    if (spec_.choice == 0 || spec_.choice == 3) {
		n = 0;
		if (setTempInt(startWindowText_.getText())) {
		    w = fTCentral_.getFrame(tempInt_);
		    if (w != null) {
			startWindowText_.setForeground(Color.black);
			spec_.setStartWindowNumber(tempInt_);
			spec_.setStartSpec(w.spec());
			colorEndWindowText();
		    } else
			startWindowText_.setForeground(Color.red);
		} else
		    startWindowText_.setForeground(Color.red);
	    }
	}
    }

    class endWindowLNR implements TextListener {
	public void textValueChanged(TextEvent e) {
	    if (spec_.choice == 0 || spec_.choice == 3)
		colorEndWindowText();
	}
    }

    /**
     * The end field turns black if the frame count is 1, or if the end window exists, differs from
     * the start and is zoom-compatible with it. The end spec and number are updated only when the
     * window exists. Example: frames 1 with end "7" and no window 7 turns black but leaves spec_
     * alone. An invalid end turns red and clears the end spec. Exceptions are swallowed, leaving
     * whatever flags were set before them.
     */
    protected void colorEndWindowText() {
	boolean singleFrame_p = false, endFrameOK_p = false;
	FTWindow w = null;
	int endNumber = 1;

	try {
	    if (setTempInt(framesText_.getText())
		    && tempInt_ == 1)
		singleFrame_p = true;
	    if (setTempInt(endWindowText_.getText())) {
		endNumber = tempInt_;
		w = fTCentral_.getFrame(endNumber);
		if (w != null)
		    if (spec_.startWindowNumber() != endNumber) {
			if (fTCentral_.compatibleForZoomP(spec_
				.startWindowNumber(), endNumber))
			    endFrameOK_p = true;
		    }
	    }
	} catch (Throwable t) {
	}

	if (singleFrame_p || endFrameOK_p) {
	    endWindowText_.setForeground(Color.black);
	    if (w != null) {
		spec_.setEndSpec(w.spec());
		spec_.setEndWindowNumber(endNumber);
	    }
	} else {
	    endWindowText_.setForeground(Color.red);
	    spec_.setEndSpec(null);
	}
    }

    class degreesLNR implements TextListener {
	public void textValueChanged(TextEvent e) {
	    if (setTempFloat(degreesText_.getText())) {
		degreesText_.setForeground(Color.black);
		spec_.degrees = tempFloat_;
	    } else
		degreesText_.setForeground(Color.red);
	}
    }

    /**
     * Switches the pivot axis and its button label. If the frame count is 1 or less, it is raised
     * to 90 so the pivot has frames to spread over.
     */
    class axisLNR implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    spec_.setHorizontalPivotP(!spec_.horizontalPivotP());
	    axisButton_.setLabel(spec_.horizontalPivotP() ? pivotHString_
		    : pivotVString_);
	    if (spec_.frames <= 1) {
		spec_.frames = 90;
		framesText_.setText(String.valueOf(spec_.frames));
	    }
	}
    }

    /**
     * Handles one shift field, chosen by axisID_ "H", "V" or "W". A trailing p or P is stripped
     * and the number is multiplied by the pixel size (range / pix_width); without it, the number
     * is stored as is. Example: with a pixel size of 0.005, "20p" stores 0.1. Text that won't
     * parse turns red and stores 0, since outputValue starts at 0.
     */
    class shiftLNR implements TextListener {
	final String axisID_;

	public shiftLNR(String axisID) {
	    axisID_ = axisID;
	}

	public void textValueChanged(TextEvent e) {
	    TextField t = null;
	    String tString;
	    double outputValue = 0;
	    boolean isPercent = false;

	    t = (axisID_.equals("H") ? shiftAmtHText_
		    : (axisID_.equals("V") ? shiftAmtVText_
			    : (axisID_.equals("W") ? shiftAmtWText_
				    : null)));

	    tString = t.getText().trim();

	    if (tString.endsWith("p") || tString.endsWith("P")) {
		tString = tString.substring(0, tString.length() - 1).trim();
		isPercent = true;
	    }

	    double pixel_size = fTWindow_.canvas().spec().range
		    / fTWindow_.canvas().spec().pix_width;
		    boolean ok_p = false;
		    if (setTempFloat(tString)) {
			if (isPercent) {
			    outputValue = pixel_size * tempFloat_;
			} else {
			    // NOTE If it wasn't a percent
			    // value, it also wasn't a pixel
			    // value. We assume a value 
			    // given from the application
			    // is always in the current units.
			    outputValue = tempFloat_;
			}
			t.setForeground(Color.black);
			ok_p = true;
		    } else {
			t.setForeground(Color.red);
			ok_p = false;
		    }

		    if (axisID_.equals("H"))
			spec_.hShift = outputValue;
		    else if (axisID_.equals("V"))
			spec_.vShift = outputValue;
		    else if (axisID_.equals("W"))
			spec_.wShift = outputValue;
		    else {
			FTCentral.message(String.format(
				"shiftLNR.actionPerformed(%s) is illegal.",
				axisID_), true);
		    }

    }

    }

    /**
     * Hides the dialog, sets the format flags from formatSelector_, and then checks the
     * destination. Blank text counts as no path. Having no path is an error only in save mode,
     * since pause mode saves nothing. A path naming an existing directory is rejected because a
     * file name prefix is also needed.
     */
    class OKLNR extends DocuActionListener {
	public OKLNR(String id) {
	    super(fTWindow_, id);
	}

	public void leftClickAction() {
	    setVisible(false);
	    saveAsFTR_ = false;
	    saveAsGIFWhenPossibleP_ = false;

	    final String selected = (String) formatSelector_.getSelectedItem();
	    if (FORMATgIF.equals(selected)) {
		saveAsGIFWhenPossibleP_ = true;
	    } else {
		if (FORMATfTR.equals(selected))
		    saveAsFTR_ = true;
	    }


	    spec_.enabled_p = true;
	    spec_.destination = pathnameText_.getText();
	    if (spec_.destination != null && spec_.destination.trim().isEmpty())
		spec_.destination = null;
	    if (spec_.destination == null) {
		if (savePauseButton_.getSelectedItem().equals(
			saveImageString_)) {
		    spec_.enabled_p = false;
		    FTCentral
		    .message(
			    "Invalid Sequence Specification: No destination path was given.",
			    true);
		}
	    } else if (new File(spec_.destination).isDirectory()) {
		spec_.enabled_p = false;
		FTCentral
		.message(
			"Invalid Sequence Specification: No destination base filename was given.",
			true);
	    }

	    // A pivot needs a degree value that parses and is not zero.
	    if (choiceDropDown_.getSelectedItem().equals(pivotString_)) {
		if (setTempFloat(degreesText_.getText())) {
		    spec_.degrees = tempFloat_;
		    spec_.enabled_p = spec_.enabled_p && (tempFloat_ != 0.0);
		} else
		    spec_.enabled_p = false;
		spec_.setEndSpec(null);
	    } else if (choiceDropDown_.getSelectedItem().startsWith(
		    shiftString_)) {
		String item;
		boolean good_p = true, not_zero_offset_p = false;
		double pixel_size = fTWindow_.canvas().spec().range
			/ fTWindow_.canvas().spec().pix_width;

		item = choiceDropDown_.getSelectedItem();
		if (item.equals(shiftStringQ1_))
		    spec_.whichShift = 0;
		else if (item.equals(shiftStringQ2_))
		    spec_.whichShift = 1;
		else if (item.equals(shiftStringQ3_))
		    spec_.whichShift = 2;

		if (setTempInt(shiftAmtHText_.getText())) {
		    spec_.hShift = tempInt_ * pixel_size;
		    if (tempInt_ != 0)
			not_zero_offset_p = true;
		} else
		    good_p = false;
		if (setTempInt(shiftAmtVText_.getText())) {
		    spec_.vShift = tempInt_ * pixel_size;
		    if (tempInt_ != 0)
			not_zero_offset_p = true;
		} else
		    good_p = false;

		if (setTempInt(shiftAmtWText_.getText())) {
		    spec_.wShift = tempInt_ * pixel_size;
		    if (tempInt_ != 0)
			not_zero_offset_p = true;
		} else
		    good_p = false;

		spec_.enabled_p = spec_.enabled_p && good_p && not_zero_offset_p;
		spec_.setEndSpec(null);
	    } else {
		// For zoom and interpolate, a start spec is always required. With a frame count other than
		// 1, the end spec must also exist, differ from the start and use the same `which`. Each
		// failure posts its own message, then the start spec is cleared and the spec is disabled.
		// A frame count that won't parse disables the spec too.
		if (setTempInt(framesText_.getText())) {
		    if (spec_.startSpec() == null || (tempInt_ != 1)
			    && (spec_.endSpec() == null ||
				    spec_.startSpec().equal_p(spec_
					    .endSpec())
					    || !spec_.startSpec().which.equals(
						    spec_.endSpec().which))) {
			if (spec_.startSpec() == null)
			    FTCentral
			    .message(
				    "Invalid Sequence Specification: There is no starting image.",
				    true);
			if (tempInt_ != 1) {
			    if (spec_.endSpec() == null)
				FTCentral
				.message(
					"Invalid Sequence Specification: There is no ending image.",
					true);
			    else if (spec_.startSpec() != null) {
			    if (spec_
				    .startSpec()
				    .equal_p(spec_
					    .endSpec()))
				FTCentral
				.message(
					"Invalid Sequence Specification: The start and end images are the same.",
					true);
			    if (!spec_.startSpec().which
				    .equals(spec_
					    .endSpec().which))
				FTCentral
				.message(
					"Invalid Sequence Specification: You can't start in fractal "
					+ spec_
					.startSpec().which
					+ " and end in "
					+ spec_
					.endSpec().which
					+ ".",
					true);
			    }
			}
			spec_.setStartSpec(null);
			spec_.enabled_p = false;
		    }
		} else {
		    spec_.setStartSpec(null);
		    spec_.enabled_p = false;
		}
	    }

	    // Unlike firstFrameLNR, no range check is done here.
	    if (setTempInt(firstFrameText_.getText()))
		spec_.setFrameNumber(tempInt_);

	    // Include current panel information with starting
	    // panel view for the seq.
	    if (spec_.startSpec() != null) {
		// parmsToSpec fills a scratch spec. Only its panel count and position are copied, plus its
		// pixel size when there is more than one panel.
		FractalSpec filler = new FractalSpec();
		if (fTCentral_.parmsToSpec(filler)) {
		    FractalSpec temp = spec_.startSpec();
		    temp.panels = filler.panels;
		    temp.panel_x = filler.panel_x;
		    temp.panel_y = filler.panel_y;
		    if (filler.panels > 1) {
			temp.pix_width = filler.pix_width;
			temp.pix_height = filler.pix_height;
		    }
		}
	    }

	    if (spec_.enabled_p) {
		// Formats are reset before being chosen. GIF is used only if the start window's image has
		// a single 256-color palette. If the check throws, GIF stays off.
		spec_.setUseFTR_p(false);
		spec_.setUseGIF_p(false);
		if (saveAsGIFWhenPossibleP_) {
		    try {
			int num = spec_.startWindowNumber();
			boolean single256ColorsPalette;
			FTWindow w = fTCentral_.getFrame(num);
			single256ColorsPalette = w.canvas().imageHas256ColorsP();
			spec_.setUseGIF_p(single256ColorsPalette);
		    } catch (Throwable t) {
			FTCentral
			.message(
				"SeqDialog.OKLNR - unable to set useGIF_p, which may be just fine.",
				false);
		    }
		} else if (saveAsFTR_) {
		    spec_.setUseFTR_p(true);
		}
	    }

	    // The spec is handed over even when disabled, and the window's start-sequence menu is
	    // enabled to match enabled_p.
	    fTWindow_.setSeqSpec(spec_);
	    fTWindow_.setEnableSeqStartMenu(spec_.enabled_p);
	}
    }

    /**
     * Disables the spec, clears its start spec and hides the dialog, without giving spec_ to the
     * window.
     */
    class CancelLNR extends DocuActionListener {
	public CancelLNR(String id) {
	    super(fTWindow_, id);
	}

	public void leftClickAction() {
	    spec_.enabled_p = false;
	    spec_.setStartSpec(null);
	    setVisible(false);
	}
    }

    /**
     * Uses the same 0 <= first < frames rule as firstFrameLNR. frameNum is saved before the frame
     * count is parsed because that parse overwrites tempInt_. On success the window is given the
     * next frame and the dialog hides; otherwise an error message is shown.
     */
    class setNextFrameLNR implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
	    boolean good_p = false;
	    if (setTempInt(firstFrameText_.getText())) {
		int frameNum = tempInt_;
		if (setTempInt(framesText_.getText()) &&
			0 <= frameNum && frameNum < tempInt_) {
		    good_p = true;
		    fTWindow_.setSeqSpecNextFrame(frameNum);
		    setVisible(false);
		}
	    }
	    if (!good_p) {
		FTCentral.message("Invalid next frame number.", true);
	    }
	}
    }

    class MyWindowListener extends WindowAdapter {
	private final Dialog parent_;

	public MyWindowListener(Dialog p) {
	    parent_ = p;
	}

	/**
	 * Set Next Frame is enabled only while the owning window reports that a sequence is running,
	 * checked each time the dialog is activated.
	 */
	@Override
	public void windowActivated(WindowEvent e) {
	    setNextFrame_.setEnabled(fTWindow_.doingSequenceP());
	}

	@Override
	public void windowClosing(WindowEvent evt) {
	    parent_.setVisible(false);
	}
    }

    /**
     * Shows help on shift-click for the three variable labels. The menu index picks the label set:
     * 3 to 5 are shifts, 0 and 2 use window numbers, and 1 is pivot. The third label has help only
     * for shifts. An undocumented label shows a fallback text, and the event is consumed only when
     * a message is shown.
     */
    public class DocuVariedMouseListener extends MouseAdapter {
	final int labelNumber_;

	public DocuVariedMouseListener(int labelNumber) {
	    labelNumber_ = labelNumber;
	}

	@Override
	public void mousePressed(MouseEvent e) {
	    if (e.isShiftDown()) {
		// Context sensitive help
		String label = null;
		int selectedIndex = choiceDropDown_.getSelectedIndex();

		switch (selectedIndex) {
		case 4:
		case 5:
		case 3:
		    switch (labelNumber_) {

		    case 0:
			label = incrementHString_;
			break;
		    case 1:
			label = incrementVString_;
			break;
		    case 2:
			label = incrementWString_;
			break;
		    }
		    break;
		case 2:
		case 0:
		    switch (labelNumber_) {

		    case 0:
			label = startWindowString_;
			break;
		    case 1:
			label = endWindowString_;
			break;
		    }
		    break;
		case 1:
		    switch (labelNumber_) {
		    case 0:
			label = degreesString_;
			break;
		    case 1:
			label = axisString_;
			break;
		    }
		    break;
		}

		if (null != label) {
		    String doc = FTCentral.findDocString(label);

		    if (null == doc || doc.isEmpty())
			doc = "\"" + label + "\" is not documented.";
		    JOptionPane.showMessageDialog(e.getComponent(), doc);
		    e.consume();
		}

	    }
	}
    }
}

/*
 * Builds and runs the Parameters window of a quaternion fractal viewer. A menu bar forwards most
 * actions to the shared FTCentral, and AWT fields hold the image size, depth, the three
 * quaternions Q1 to Q3 and the H, V, D and W axes. Values come in through importFractalSpec,
 * setLooperDefaults and the setters, and go out through exportToSpec and the export methods, which
 * fill a FractalSpec from the fields. The field texts are the state: axis math parses them,
 * computes, and writes the results back as text. D is built from two perpendiculars to H and V
 * plus an angle, and W from two chosen axes plus a second angle, so H and V must be settled before
 * D and W are recomputed.
 */
package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import us.dorvetia.fractaltop.FractalLoops.FTLooper;

/**
 * Each instance is one Parameters window tied to one FTCentral. The inner listener classes are not
 * static, so they read and write this window's fields and flags directly rather than through
 * parameters.
 */
public class ParmFrame extends JFrame {
    final FastQuaternion unitR = new FastQuaternion(1.0, 0.0, 0.0, 0.0);
    final FastQuaternion unitI = new FastQuaternion(0.0, 1.0, 0.0, 0.0);
    final FastQuaternion unitJ = new FastQuaternion(0.0, 0.0, 1.0, 0.0);
    final FastQuaternion unitK = new FastQuaternion(0.0, 0.0, 0.0, 1.0);
    /**
     * Names offered in both W choice lists. getAxis matches them with equals against the selected
     * Choice text, so the strings added to the lists and these constants must stay identical.
     */
    final String strH = "H";
    final String strV = "V";
    final String strD = "D";
    final String strMemH = "MemH";
    final String strMemV = "MemV";
    final String strP1 = "P1";
    final String strP2 = "P2";
    /**
     * Values for visibilityState_. The only transition made is NEVER_VISIBLE to NEWLY_VISIBLE, on
     * the first windowOpened event.
     */
    final int NEVER_VISIBLE = 0;
    final int NEWLY_VISIBLE = 1;
    final int OLDLY_VISIBLE = 2;
    /**
     * Central controller that almost every menu action forwards to. It also supplies loop objects
     * by name and the URL I/O and comment settings that the check boxes start from.
     */
    final FTCentral fTCentral_;
    /**
     * This is the object itself.  It's used to resolve inner classes.
     */
    private final ParmFrame self_;
    /**
     * The two directions perpendicular to H and V that D rotates between. They are final and
     * changed only in place with assign_from, and getAxis hands out these same instances for the
     * P1 and P2 choices, so holders see each new value.
     */
    final FastQuaternion firstPerp_;
    final FastQuaternion secondPerp_;
    /**
     * Axes saved by the H => Mem H and V => Mem V items. A save replaces the object rather than
     * copying into it, so an instance returned earlier by getAxis keeps the old value.
     */
    FastQuaternion memH_;
    FastQuaternion memV_;
    /**
     * Last angles parsed from dText_ and wText_. A failed parse leaves the previous value in place
     * and only turns the text red.
     */
    double dAxisDegrees_ = 0.0;
    double wAxisDegrees_ = 0.0;
    /**
     * Width/height aspect ratio, given to both ratio listeners in the constructor. It is changed
     * only in place with setSize, never reassigned, so every holder of this instance sees each new
     * ratio.
     */
    private final Dimension hVRatio_;
    /**
     * Static, so the last arbitrary rotation angle is shared by every ParmFrame and pre-fills the
     * Rotate dialog in whichever frame opens it next.
     */
    static double RotateArbLNR_previousValue_ = 0.0;
    private final JCheckBoxMenuItem loggingMI_;
    private final JMenuItem saveAsFileMI_;
    private final JMenuItem saveParamsFileMI_;
    private final JMenuItem saveCountsCSVMI_;
    private final JCheckBoxMenuItem userCommentMI_;
    private final JCheckBoxMenuItem write2URLMI_;
    private final JMenuItem trapMI_;
    private final int ppp_ = 1;
    private int visibilityState_ = NEVER_VISIBLE;
    private boolean dAndWUpdating_p_ = false;
    /**
     * Each flag makes the next adjustment event of its scrollbar be skipped and cleared, so an
     * update that starts from the angle text is not fed back into that text by the scrollbar
     * listener.
     */
    private boolean disableDMutualUpdating_p_ = false;
    private boolean disableWMutualUpdating_p_ = false;
    /**
     * Full rank means that, in exact arithmetic, removing the H and V directions leaves at least
     * two of these four vectors nonzero, and removing a third direction too still leaves at least
     * one, which the perpendicular searches rely on.
     */
    final ArrayList<FastQuaternion> basics_ = new ArrayList<>(List.of(
            // any basis for the quaternions will do as long as it is
            // full rank.
            new FastQuaternion(1.0, 0.0, 0.0, 0.0),
            new FastQuaternion(1.0, 1.0, 0.0, 0.0),
            new FastQuaternion(1.0, 1.0, 1.0, 0.0),
            new FastQuaternion(1.0, 1.0, 1.0, 1.0)));
    final Label labelQ1_;
    final Label labelQ2_;
    final Label labelQ3_;
    final Label formula_;
    final LabeledTextField viewLTF;
    final LabeledTextField widthLTF_;
    final LabeledTextField heightLTF_;
    final RatioTextActionListener hRatioLNR_;
    final RatioTextActionListener vRatioLNR_;
    final LabeledTextField depthLTF;
    final LabeledTextField LoopsPerColorLTF;
    final LabeledTextField panelsLTF;
    final LabeledTextField hPanelLTF;
    final LabeledTextField vPanelLTF;
    final BigLabeledTextField Q1R;
    final BigLabeledTextField Q1i;
    final BigLabeledTextField Q1j;
    final BigLabeledTextField Q1k;
    final BigLabeledTextField Q2R;
    final BigLabeledTextField Q2i;
    final BigLabeledTextField Q2j;
    final BigLabeledTextField Q2k;
    final BigLabeledTextField Q3R;
    final BigLabeledTextField Q3i;
    final BigLabeledTextField Q3j;
    final BigLabeledTextField Q3k;
    final LabeledTextField HR;
    final LabeledTextField Hi;
    final LabeledTextField Hj;
    final LabeledTextField Hk;
    final LabeledTextField VR;
    final LabeledTextField Vi;
    final LabeledTextField Vj;
    final LabeledTextField Vk;
    final LabeledTextField DR;
    final LabeledTextField Di;
    final LabeledTextField Dj;
    final LabeledTextField Dk;
    final LabeledTextField WR;
    final LabeledTextField Wi;
    final LabeledTextField Wj;
    final LabeledTextField Wk;
    /**
     * Loop name field. Its Enter key is handled by WatchedText, and the export methods fall back
     * to the spec's own name when the field is empty.
     */
    final TextField looperText_;
    LabeledTextField MHR;
    LabeledTextField MHi;
    LabeledTextField MHj;
    LabeledTextField MHk;
    LabeledTextField MVR;
    LabeledTextField MVi;
    LabeledTextField MVj;
    LabeledTextField MVk;
    /**
     * Scroll bar for d axis rotation.  Each view only modifies one of
     * dScrollbar_ or dText_.  The other is updated to be congruent.
     */
    final Scrollbar dScrollbar_;
    /**
     * Text displaying d axis rotation angle.  Each view only modifies
     * one of dScrollbar_ or dText_.  The other is updated to be congruent.
     */
    final TextField dText_;
    /**
     * Scrollbar and text for the W rotation angle, kept in step the same way as dScrollbar_ and
     * dText_, with disableWMutualUpdating_p_ as the guard.
     */
    final Scrollbar wScrollbar_;
    final TextField wText_;
    /**
     * wLeft_ picks the axis W equals at 0 degrees and wRight_ the one it turns toward at 90
     * degrees. Both list the same seven names in the same order, so index 2 is D, index 5 is P1
     * and index 6 is P2.
     */
    final Choice wLeft_;
    final Choice wRight_;
    JMenu windowsJMenu_ = null;
    JMenu scanOnMenu_ = null;
    /**
     * Checked means fast drawing. exportFlags stores the opposite as hifi_p, and setHifi_p inverts
     * it back when flags are imported.
     */
    private final JCheckBoxMenuItem fastMI_;
    private final JMenu interpolateColorsMenu_;
    private final JCheckBoxMenuItem interpolOFF_;
    private final JCheckBoxMenuItem interpolHSB_;
    private final JCheckBoxMenuItem interpolRGB_;
    private final JCheckBoxMenuItem Q1MI_;
    private final JCheckBoxMenuItem Q2MI_;
    private final JCheckBoxMenuItem Q3MI_;
    /**
     * Make the three interpolation items and the three Scan On items exclusive within each group.
     * The selected ButtonModel is what exportFlags and exportWhatsDrawn compare against to produce
     * the numeric codes.
     */
    final ButtonGroup interpolateButtonGroup_;
    final ButtonGroup QButtonGroup_;

    /**
     * Builds the menus, then four grid rows of fields, then fonts and starting values. The angle
     * and choice listeners are attached before the closing select and setText calls, so those
     * calls can already drive the D and W recomputation.
     */
    public ParmFrame(FTCentral fractalTop) {
        super("Parameters");
        // Collects the components whose font FontSetter sets near the end of the constructor. 45
        // is only the starting capacity.
        ArrayList<Component> componentList = new ArrayList<>(45);
        fTCentral_ = fractalTop;
        self_ = this;
        addWindowListener(new MyWindowLNR());
        JMenuBar menuBar = new JMenuBar();
        super.setJMenuBar(menuBar);
        /* File menu */
        JMenu menu = new JMenu("File", true);
        JMenuItem newFrame = new JMenuItem("New Window");
        newFrame.addActionListener(new newFrameLNR("File->New Window"));
        menu.add(newFrame);
        menu.addSeparator();
        JMenuItem openItem = new JMenuItem("Open FT Image...");
        openItem.addActionListener(new openFileLNR("File->Open FT Image..."));
        menu.add(openItem);
        JMenuItem openParams = new JMenuItem("Open FT Parms...");
        openParams.addActionListener(new openParmLNR("File->Open FT Parms..."));
        menu.add(openParams);
        JMenuItem openLog = new JMenuItem("Open Log Entry...");
        openLog.addActionListener(new openLogLNR("File->Open Log Entry..."));
        menu.add(openLog);
        JMenuItem openTrap = new JMenuItem("Open Trap Image...");
        openTrap.addActionListener(new trapFileLNR("File->Open Trap Image..."));
        menu.add(openTrap);
        menu.addSeparator();
        saveAsFileMI_ = new JMenuItem("Save Image...");
        saveAsFileMI_.addActionListener(new saveAsFileLNR("File->Save Image..."));
        // Image and parameter saves start disabled. setEnableSaveMenus turns them on, and
        // importFlags calls it with whether the active canvas has ever finished a drawing.
        saveAsFileMI_.setEnabled(false);
        menu.add(saveAsFileMI_);
        saveParamsFileMI_ = new JMenuItem("Save Params...");
        saveParamsFileMI_.addActionListener(new saveArgsFLNR("File->Save Params..."));
        saveParamsFileMI_.setEnabled(false);
        menu.add(saveParamsFileMI_);
        saveCountsCSVMI_ = new JMenuItem("Save Pixel Counts...");
        saveCountsCSVMI_.addActionListener(new saveCountsCSVLNR("File->Save Pixel Counts..."));
        saveCountsCSVMI_.setEnabled(true);
        menu.add(saveCountsCSVMI_);
        JMenuItem joinPanelsMI = new JMenuItem("Join Panels...");
        joinPanelsMI.addActionListener(new JoinPanelsLNR("File->Join Panels..."));
        joinPanelsMI.setEnabled(true);
        menu.add(joinPanelsMI);
        menu.addSeparator();
        write2URLMI_ = new JCheckBoxMenuItem("IO to URL?");
        // Each check-box item gets a documentation mouse listener plus its own action listener.
        // The action listeners below ignore shift-modified events.
        write2URLMI_.addMouseListener(
                new DocuMouseCkBoxMenuItemListener(
                        write2URLMI_,
                        "File->Use URL I/O?"));
        write2URLMI_.addActionListener(new write2URLLNR());
        // Starts from FTCentral's current URL I/O setting. setWrite2URLP keeps the box in step
        // when the setting changes elsewhere.
        write2URLMI_.setState(fTCentral_.write2URLP());
        menu.add(write2URLMI_);
        loggingMI_ = new JCheckBoxMenuItem("Logging?");
        loggingMI_.addMouseListener(
                new DocuMouseCkBoxMenuItemListener(
                        loggingMI_,
                        "Logging?"));
        loggingMI_.addActionListener(new loggingLNR());
        loggingMI_.setState(false);
        loggingMI_.setEnabled(true);
        menu.add(loggingMI_);
        userCommentMI_ = new JCheckBoxMenuItem("Comment on Save?");
        userCommentMI_.addMouseListener(
                new DocuMouseCkBoxMenuItemListener(
                        userCommentMI_,
                        "File->Comment on Save?"));
        userCommentMI_.addActionListener(new usrComLNR());
        userCommentMI_.setState(fTCentral_.userWantsToAddCOmmentP());
        userCommentMI_.setEnabled(true);
        menu.add(userCommentMI_);
        menu.addSeparator();
        JMenuItem closeItem = new JMenuItem("Close");
        closeItem.addActionListener(new closeLNR("File->Close"));
        menu.add(closeItem);
        JMenuItem quitItem = new JMenuItem("Quit");
        quitItem.addActionListener(new quitLNR("File->Quit"));
        quitItem.setEnabled(true);
        menu.add(quitItem);
        menuBar.add(menu);
        /* Draw menu */
        menu = new JMenu("Draw", true);
        JMenuItem drawItem = new JMenuItem("Start");
        drawItem.addActionListener(new startDrawLNR("Draw->Start"));
        menu.add(drawItem);
        JMenuItem stopItem = new JMenuItem("Pause");
        stopItem.addActionListener(new stopDrawLNR("Draw->Pause"));
        menu.add(stopItem);
        menuBar.add(menu);
        /* Settings menu */
        menu = new JMenu("Settings", true);
        fastMI_ = new JCheckBoxMenuItem("Draw Fast Approximation?");
        fastMI_.setState(true);
        fastMI_.addActionListener(new DrawFastLNR());
        fastMI_.addMouseListener(
                new DocuMouseCkBoxMenuItemListener(
                        fastMI_,
                        "Settings->Draw Fast Approximation?"));
        menu.add(fastMI_);
        JMenuItem ratioItem = new JMenuItem("W/H Ratio...");
        ratioItem.addActionListener(new HVRatioLNR("Settings->W/H Ratio..."));
        menu.add(ratioItem);
        // The submenu title shows the current interpolation mode. importFlags and interpolLNR
        // rewrite it with an "Interpolation: " prefix.
        interpolateColorsMenu_ = new JMenu("Interpolation OFF", false);
        menu.add(interpolateColorsMenu_);
        interpolateButtonGroup_ = new ButtonGroup();
        interpolOFF_ = new JCheckBoxMenuItem("OFF");
        interpolOFF_.addActionListener(new interpolLNR("OFF"));
        interpolOFF_.addMouseListener(
                new DocuMouseCkBoxMenuItemListener(
                        interpolateButtonGroup_,
                        interpolOFF_,
                        "Settings->interpolOFF"));
        interpolateColorsMenu_.add(interpolOFF_);
        interpolHSB_ = new JCheckBoxMenuItem("HSB");
        interpolHSB_.addActionListener(new interpolLNR("HSB"));
        interpolHSB_.addMouseListener(
                new DocuMouseCkBoxMenuItemListener(
                        interpolateButtonGroup_,
                        interpolHSB_,
                        "Settings->interpolHSB"));
        interpolateColorsMenu_.add(interpolHSB_);
        interpolRGB_ = new JCheckBoxMenuItem("RGB");
        interpolRGB_.addActionListener(new interpolLNR("RGB"));
        interpolRGB_.addMouseListener(
                new DocuMouseCkBoxMenuItemListener(
                        interpolateButtonGroup_,
                        interpolRGB_,
                        "Settings->interpolRGB"));
        interpolateColorsMenu_.add(interpolRGB_);
        interpolateButtonGroup_.add(interpolOFF_);
        interpolateButtonGroup_.add(interpolHSB_);
        interpolateButtonGroup_.add(interpolRGB_);
        // Starts with OFF selected. Selecting through the ButtonGroup does not fire the items'
        // action listeners, so interpolLNR does not run and the title set above stays.
        interpolateButtonGroup_.setSelected(interpolOFF_.getModel(), true);
        menu.addSeparator();
        scanOnMenu_ = new JMenu("Scan On", true);
        menu.add(scanOnMenu_);
        QButtonGroup_ = new ButtonGroup();
        Q1MI_ = new JCheckBoxMenuItem("Q1");
        Q1MI_.addMouseListener(
                new DocuMouseCkBoxMenuItemListener(
                        QButtonGroup_,
                        Q1MI_,
                        "Settings->Q1"));
        // Scan On items use item listeners, not action listeners. Selections made in code through
        // QButtonGroup_, as in setScanOn and the select below, therefore also reach Q_LNR, which
        // sets the title to "Scan On: Q1" here.
        Q1MI_.addItemListener(new Q_LNR("Q1"));
        scanOnMenu_.add(Q1MI_);
        Q2MI_ = new JCheckBoxMenuItem("Q2");
        Q2MI_.addMouseListener(
                new DocuMouseCkBoxMenuItemListener(
                        QButtonGroup_,
                        Q2MI_,
                        "Settings->Q2"));
        Q2MI_.addItemListener(new Q_LNR("Q2"));
        scanOnMenu_.add(Q2MI_);
        Q3MI_ = new JCheckBoxMenuItem("Q3");
        Q3MI_.addMouseListener(
                new DocuMouseCkBoxMenuItemListener(
                        QButtonGroup_,
                        Q3MI_,
                        "Settings->Q3"));
        Q3MI_.addItemListener(new Q_LNR("Q3"));
        scanOnMenu_.add(Q3MI_);
        QButtonGroup_.add(Q1MI_);
        QButtonGroup_.add(Q2MI_);
        QButtonGroup_.add(Q3MI_);
        QButtonGroup_.setSelected(Q1MI_.getModel(), true);
        menu.addSeparator();
        JMenuItem menuItem = new JMenuItem("Show Arguments");
        menuItem.addActionListener(new dsplyParmsLNR("Settings->Show Arguments"));
        menu.add(menuItem);
        menuItem = new JMenuItem("Default Arguments");
        menuItem.addActionListener(new defaultLNR("Loop->Default Arguments"));
        menu.add(menuItem);
        menuItem = new JMenuItem("Loop documentation");
        menuItem.addActionListener(new docLNR("Loop->Loop documentation"));
        menu.add(menuItem);
        menuBar.add(menu);
        /* Adjust menu */
        menu = new JMenu("Adjust", true);
        menuItem = new JMenuItem("Zoom...");
        menuItem.addActionListener(new EnlargeLNR("Adjust->Zoom..."));
        menu.add(menuItem);
        menuItem = new JMenuItem("Zoom again");
        menuItem.addActionListener(new EnlrgAgnLNR("Adjust->Zoom again"));
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem("Shift fractal LEFT (pixels)...");
        menuItem.addActionListener(new RightLNR("Adjust->Shift fractal LEFT (pixels)..."));
        menu.add(menuItem);
        menuItem = new JMenuItem("Repeat LEFT shift");
        menuItem.addActionListener(new RightAgnLNR("Adjust->Repeat LEFT shift"));
        menu.add(menuItem);
        menuItem = new JMenuItem("Shift fractal UP (pixels)...");
        menuItem.addActionListener(new DownLNR("Adjust->Shift fractal UP (pixels)..."));
        menu.add(menuItem);
        menuItem = new JMenuItem("Repeat UP shift");
        menuItem.addActionListener(new DownAgnLNR("Adjust->Repeat UP shift"));
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem("W axis shift...");
        menuItem.addActionListener(new OnWLNR("Adjust->W axis shift..."));
        menu.add(menuItem);
        menuItem = new JMenuItem("Repeat W axis shift");
        menuItem.addActionListener(new OnWAgnLNR("Adjust->Repeat W axis shift"));
        menu.add(menuItem);
        menuBar.add(menu);
        /* Axis menu */
        menu = new JMenu("Axis", true);
        menuItem = new JMenuItem("Normalize Axes");
        menuItem.addActionListener(new normalizeLNR("Axis->Normalize Axes"));
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem("H <=> V");
        menuItem.addActionListener(new swapHVLNR("Axis->H <=> V"));
        menu.add(menuItem);
        menuItem = new JMenuItem("Rot. 90 left");
        menuItem.addActionListener(new Rotate90LLNR("Axis->Rot. 90 left"));
        menu.add(menuItem);
        menuItem = new JMenuItem("Rot. 90 right");
        menuItem.addActionListener(new Rotate90RLNR("Axis->Rot. 90 right"));
        menu.add(menuItem);
        menuItem = new JMenuItem("Rotate ...");
        menuItem.addActionListener(new RotateArbLNR("Axis->Rotate ..."));
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem("W => H");
        menuItem.addActionListener(new W2HLNR("Axis->W => H"));
        menu.add(menuItem);
        menuItem = new JMenuItem("W => V");
        menuItem.addActionListener(new W2VLNR("Axis->W => V"));
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem("H => Mem H");
        menuItem.addActionListener(new H2MemHLNR("Axis->H => Mem H"));
        menu.add(menuItem);
        menuItem = new JMenuItem("V => Mem V");
        menuItem.addActionListener(new V2MemVLNR("Axis->V => Mem V"));
        menu.add(menuItem);
        menuItem = new JMenuItem("Mem H => H");
        menuItem.addActionListener(new MemH2HLNR("Axis->Mem H => H"));
        menu.add(menuItem);
        menuItem = new JMenuItem("Mem V => V");
        menuItem.addActionListener(new MemV2VLNR("Axis->Mem V => V"));
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem("Mouse V-axis");
        menuItem.addActionListener(new mouseV2LNR("Axis->Mouse V-axis"));
        menu.add(menuItem);
        menuItem = new JMenuItem("Mouse H-axis");
        menuItem.addActionListener(new mouseH2LNR("Axis->Mouse H-axis"));
        menu.add(menuItem);
        menuBar.add(menu);
        /* Window menu */
        windowsJMenu_ = new JMenu("Windows", true);
        JMenuItem colorItem = new JMenuItem("Color Set Editor");
        colorItem.addActionListener(new ColorMapLNR("Windows->Color Set Editor"));
        windowsJMenu_.add(colorItem);
        JMenuItem msgItem = new JMenuItem("Message Window");
        msgItem.addActionListener(new MsgLNR("Windows->Message Window"));
        windowsJMenu_.add(msgItem);
        trapMI_ = new JMenuItem("Trap Window");
        trapMI_.addActionListener(new TrapLNR("Windows->Trap Window"));
        windowsJMenu_.add(trapMI_);
        windowsJMenu_.addSeparator();
        menuBar.add(windowsJMenu_);
        // Keyboard shortcuts: Ctrl+D start, Ctrl+E color editor, Ctrl+M messages, Ctrl+N new
        // window, Ctrl+O open image, Ctrl+P pause, Ctrl+R ratio, Ctrl+S save image, Ctrl+T trap
        // image, Ctrl+W close.
        drawItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
                InputEvent.CTRL_DOWN_MASK));
        colorItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
                InputEvent.CTRL_DOWN_MASK));
        msgItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,
                InputEvent.CTRL_DOWN_MASK));
        newFrame.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                InputEvent.CTRL_DOWN_MASK));
        openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                InputEvent.CTRL_DOWN_MASK));
        stopItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                InputEvent.CTRL_DOWN_MASK));
        ratioItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                InputEvent.CTRL_DOWN_MASK));
        saveAsFileMI_.setAccelerator(
                KeyStroke.getKeyStroke(
                        KeyEvent.VK_S,
                        InputEvent.CTRL_DOWN_MASK));
        openTrap.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
                InputEvent.CTRL_DOWN_MASK));
        closeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                InputEvent.CTRL_DOWN_MASK));
        /* end of menus */
        // font names for the parameter components
        String strings[] = new String[6];
        strings[0] = "Courier";
        strings[1] = "courier";
        strings[2] = "Dialog";
        strings[3] = "dialog";
        strings[4] = "Times";
        strings[5] = "times";
        // Four grid rows: sizes and counts; the formula with Q1 to Q3; the loop name with the H, V
        // and D axes; and the D and W angle controls.
        setLayout(new GridLayout(4, 1, 5, 5));
        Panel panel = new Panel();
        super.add(panel);
        panel.setLayout(new GridLayout(2, 1, 0, 0));
        Panel panel1a = new Panel();
        panel.add(panel1a);
        panel1a.setLayout(new GridLayout(1, 4, 0, 0));
        Panel panel1b = new Panel();
        panel.add(panel1b);
        panel1b.setLayout(new GridLayout(1, 4, 0, 0));
        depthLTF = new LabeledTextField("Depth", 0, 2);
        panel1a.add(depthLTF);
        viewLTF = new LabeledTextField("Horiz. View", 1, 2);
        panel1a.add(viewLTF);
        hVRatio_ = new Dimension(-1, -1);  // placeholder until setHVRatio
        hRatioLNR_ = new RatioTextActionListener(hVRatio_, true, true);
        vRatioLNR_ = new RatioTextActionListener(hVRatio_, false, true);
        widthLTF_ = new LabeledTextField("Width in pixels", 0, 2);
        panel1a.add(widthLTF_);
        heightLTF_ = new LabeledTextField("Height in pixels", 0, 2);
        panel1a.add(heightLTF_);
        // Cross-wires the two ratio listeners: the width listener gets the height field and the
        // height listener, and the height listener gets the reverse. setHVRatio relies on this
        // when it disables vRatioLNR_ before writing the height.
        hRatioLNR_.setOthers(heightLTF_, vRatioLNR_);  // mutual
        vRatioLNR_.setOthers(widthLTF_, hRatioLNR_);
        widthLTF_.addTextListener(hRatioLNR_);
        heightLTF_.addTextListener(vRatioLNR_);
        LoopsPerColorLTF = new LabeledTextField("Loops/Color", 1, 2);
        panel1b.add(LoopsPerColorLTF);
        panelsLTF = new LabeledTextField("Panels on a side", 0, 2);
        panel1b.add(panelsLTF);
        // The vertical panel field is added to the row before the horizontal one, so on screen
        // Panel Vert. Coord. comes first.
        hPanelLTF = new LabeledTextField("Panel Horiz. Coord.", 0, 2);
        vPanelLTF = new LabeledTextField("Panel Vert. Coord.", 0, 2);
        panel1b.add(vPanelLTF);
        panel1b.add(hPanelLTF);
        componentList.add(viewLTF);
        componentList.add(widthLTF_);
        componentList.add(heightLTF_);
        componentList.add(depthLTF);
        componentList.add(LoopsPerColorLTF);
        componentList.add(panelsLTF);
        componentList.add(hPanelLTF);
        componentList.add(vPanelLTF);
        panel = new Panel();
        super.add(panel);
        panel.setLayout(new GridLayout(4, 1, 0, 0));
        // Placeholder text until setLoopersLabels writes the formula of the chosen loop.
        formula_ = new Label("*", Label.CENTER);
        formula_.addMouseListener(new DocuMouseListener("Formula"));
        panel.add(formula_);
        Panel q1Panel = new Panel();
        panel.add(q1Panel);
        q1Panel.setLayout(new GridLayout(1, 5, 0, 0));
        Panel q2Panel = new Panel();
        panel.add(q2Panel);
        q2Panel.setLayout(new GridLayout(1, 5, 0, 0));
        Panel q3Panel = new Panel();
        panel.add(q3Panel);
        q3Panel.setLayout(new GridLayout(1, 5, 0, 0));
        // Row labels start as Q1 to Q3 and are replaced by the loop's own row names in
        // setLoopersLabels.
        q1Panel.add(labelQ1_ = new Label("Q1", Label.CENTER));
        q2Panel.add(labelQ2_ = new Label("Q2", Label.CENTER));
        q3Panel.add(labelQ3_ = new Label("Q3", Label.CENTER));
        labelQ1_.addMouseListener(new DocuMouseListener("Z(0)"));
        labelQ2_.addMouseListener(
                new DocuMouseListener("Coefficient"));
        labelQ3_.addMouseListener(
                new DocuMouseListener("Translation"));
        Q1R = new BigLabeledTextField();
        Q1i = new BigLabeledTextField();
        Q1j = new BigLabeledTextField();
        Q1k = new BigLabeledTextField();
        Q2R = new BigLabeledTextField();
        Q2i = new BigLabeledTextField();
        Q2j = new BigLabeledTextField();
        Q2k = new BigLabeledTextField();
        Q3R = new BigLabeledTextField();
        Q3i = new BigLabeledTextField();
        Q3j = new BigLabeledTextField();
        Q3k = new BigLabeledTextField();
        q1Panel.add(Q1R);
        q1Panel.add(Q1i);
        q1Panel.add(Q1j);
        q1Panel.add(Q1k);
        q2Panel.add(Q2R);
        q2Panel.add(Q2i);
        q2Panel.add(Q2j);
        q2Panel.add(Q2k);
        q3Panel.add(Q3R);
        q3Panel.add(Q3i);
        q3Panel.add(Q3j);
        q3Panel.add(Q3k);
        componentList.add(Q1R);
        componentList.add(Q1i);
        componentList.add(Q1j);
        componentList.add(Q1k);
        componentList.add(Q2R);
        componentList.add(Q2i);
        componentList.add(Q2j);
        componentList.add(Q2k);
        componentList.add(Q3R);
        componentList.add(Q3i);
        componentList.add(Q3j);
        componentList.add(Q3k);
        panel = new Panel();
        super.add(panel);
        panel.setLayout(new GridLayout(4, 1, 0, 0));
        Panel loopNamePanel = new Panel();
        panel.add(loopNamePanel);
        loopNamePanel.setLayout(new BorderLayout(0, 3));
        Label loopName;
        loopNamePanel.add(
                "West",
                loopName = new Label("Loop Name", Label.CENTER));
        loopName.addMouseListener(
                new DocuMouseListener("Loop Name"));
        componentList.add(loopName);
        // WatchedText listens to its own Enter key. The id string is what selects the loop-name
        // handling in WatchedText.actionPerformed.
        looperText_ = new WatchedText("Mandelbrot", 40, "looperText_");
        loopNamePanel.add("Center", looperText_);
        componentList.add(looperText_);
        Panel hAxisPanel = new Panel();  // H axis label, r, i, j, k
        panel.add(hAxisPanel);
        hAxisPanel.setLayout(new GridLayout(1, 5, 0, 0));
        Panel vAxisPanel = new Panel();  // V axis label, r, i, j, k
        panel.add(vAxisPanel);
        vAxisPanel.setLayout(new GridLayout(1, 5, 0, 0));
        Panel dAxisPanel = new Panel();  // D axis label, r, i, j, k
        panel.add(dAxisPanel);
        dAxisPanel.setLayout(new GridLayout(1, 5, 0, 0));
        Label hAxisLabel;
        hAxisPanel.add(
                hAxisLabel = new Label("H Axis", Label.CENTER));
        hAxisLabel.addMouseListener(
                new DocuMouseListener("H Axis"));
        componentList.add(hAxisLabel);
        Label vAxisLabel;
        vAxisPanel.add(
                vAxisLabel = new Label("V Axis", Label.CENTER));
        vAxisLabel.addMouseListener(
                new DocuMouseListener("V Axis"));
        componentList.add(vAxisLabel);
        Label dAxisLabel;
        dAxisPanel.add(
                dAxisLabel = new Label("D Axis", Label.CENTER));
        dAxisLabel.addMouseListener(
                new DocuMouseListener("D Axis"));
        componentList.add(dAxisLabel);
        HR = new LabeledTextField("", 1, 3);
        Hi = new LabeledTextField("", 1, 3);
        Hj = new LabeledTextField("", 1, 3);
        Hk = new LabeledTextField("", 1, 3);
        VR = new LabeledTextField("", 1, 3);
        Vi = new LabeledTextField("", 1, 3);
        Vj = new LabeledTextField("", 1, 3);
        Vk = new LabeledTextField("", 1, 3);
        DR = new LabeledTextField("", 1, 3);
        Di = new LabeledTextField("", 1, 3);
        Dj = new LabeledTextField("", 1, 3);
        Dk = new LabeledTextField("", 1, 3);
        hAxisPanel.add(HR);
        hAxisPanel.add(Hi);
        hAxisPanel.add(Hj);
        hAxisPanel.add(Hk);
        vAxisPanel.add(VR);
        vAxisPanel.add(Vi);
        vAxisPanel.add(Vj);
        vAxisPanel.add(Vk);
        dAxisPanel.add(DR);
        dAxisPanel.add(Di);
        dAxisPanel.add(Dj);
        dAxisPanel.add(Dk);
        componentList.add(HR);
        componentList.add(Hi);
        componentList.add(Hj);
        componentList.add(Hk);
        componentList.add(VR);
        componentList.add(Vi);
        componentList.add(Vj);
        componentList.add(Vk);
        componentList.add(DR);
        componentList.add(Di);
        componentList.add(Dj);
        componentList.add(Dk);
        listenToHAndVAxes(true);
        panel = new Panel();  // D and W axis controls
        super.add(panel);
        panel.setLayout(new GridLayout(4, 1, 0, 0));
        Panel setDPanel = new Panel();  // d axis angle
        panel.add(setDPanel);
        setDPanel.setLayout(new BorderLayout(0, 3));
        Label setDAxisLabel;
        setDPanel.add(
                "West",
                setDAxisLabel = new Label(" Set D Axis  ",
                        Label.CENTER));
        setDAxisLabel.addMouseListener(
                new DocuMouseListener("Set D Axis"));
        componentList.add(setDAxisLabel);
        // A maximum of 370 with a visible amount of 10 leaves 0 to 360 as the reachable values,
        // matching the inclusive 0 to 360 range the angle text listeners accept.
        dScrollbar_ = new Scrollbar(Scrollbar.HORIZONTAL,
                0, 10, 0, 370);
        dScrollbar_.addAdjustmentListener(new ScrollLNR());
        // The D angle text and the D scrollbar each have a listener that updates the other.
        dText_ = new WatchedText("0", 3, "dText_");
        dText_.addTextListener(new DTextLNR());
        componentList.add(dText_);
        setDPanel.add("East", dText_);
        setDPanel.add("Center", dScrollbar_);
        Panel wPanel = new Panel();  // w axis coordinates
        panel.add(wPanel);
        wPanel.setLayout(new GridLayout(1, 5, 0, 0));
        Label wLabel;
        wPanel.add(wLabel = new Label("W", Label.CENTER));
        wLabel.addMouseListener(new DocuMouseListener("W"));
        componentList.add(wLabel);
        WR = new LabeledTextField("", 1, 3);
        Wi = new LabeledTextField("", 1, 3);
        Wj = new LabeledTextField("", 1, 3);
        Wk = new LabeledTextField("", 1, 3);
        wPanel.add(WR);
        wPanel.add(Wi);
        wPanel.add(Wj);
        wPanel.add(Wk);
        componentList.add(WR);
        componentList.add(Wi);
        componentList.add(Wj);
        componentList.add(Wk);
        Panel setWPanel = new Panel();  // w axis angle
        panel.add(setWPanel);
        setWPanel.setLayout(new BorderLayout(0, 3));
        Label setWAxisLabel;
        setWPanel.add(
                "West",
                setWAxisLabel = new Label(" Set W Axis  ",
                        Label.CENTER));
        setWAxisLabel.addMouseListener(
                new DocuMouseListener("Set W Axis"));
        componentList.add(setWAxisLabel);
        wScrollbar_ = new Scrollbar(Scrollbar.HORIZONTAL,
                0, 10, 0, 370);
        wScrollbar_.addAdjustmentListener(new WScrollLNR());
        wText_ = new WatchedText("0", 3, "wText_");
        wText_.addTextListener(new WTextLNR());
        componentList.add(wText_);
        setWPanel.add("East", wText_);
        setWPanel.add("Center", wScrollbar_);
        Panel wChoicePanel = new Panel();  // Choice instances
        panel.add(wChoicePanel);
        wChoicePanel.setLayout(new GridLayout(1, 4, 0, 0));
        wLeft_ = new Choice();
        wRight_ = new Choice();
        componentList.add(wLeft_);
        componentList.add(wRight_);
        wLeft_.add(strH);
        wRight_.add(strH);
        wLeft_.add(strV);
        wRight_.add(strV);
        wLeft_.add(strD);
        wRight_.add(strD);
        wLeft_.add(strMemH);
        wRight_.add(strMemH);
        wLeft_.add(strMemV);
        wRight_.add(strMemV);
        wLeft_.add(strP1);
        wRight_.add(strP1);
        wLeft_.add(strP2);
        wRight_.add(strP2);
        // D is selected only for now. The last lines of the constructor move the choices to P1 and
        // P2.
        wLeft_.select(2);
        // One listener serves both lists, and any change in either one recomputes W.
        ChoiceLNR wcLNR = new ChoiceLNR();
        wLeft_.addItemListener(wcLNR);
        wRight_.addItemListener(wcLNR);
        Label wAt0Label;
        wChoicePanel.add(wAt0Label = new Label("W at 0", Label.CENTER));
        wAt0Label.addMouseListener(
                new DocuMouseListener("W at 0"));
        componentList.add(wAt0Label);
        wChoicePanel.add(wLeft_);
        Label wAt90Label;
        wChoicePanel.add(wAt90Label = new Label("W at 90", Label.CENTER));
        wAt90Label.addMouseListener(
                new DocuMouseListener("W at 90"));
        componentList.add(wAt90Label);
        wChoicePanel.add(wRight_);
        // Applies a bold 10-point font, chosen by FontSetter from the name list, to every
        // collected component.
        FontSetter stringFontSetter = new FontSetter(strings, Font.BOLD, 10);
        stringFontSetter.setComponentFonts(componentList);
        // The perpendiculars and the remembered axes start as default FastQuaternions. The
        // perpendiculars are filled by the first orthonormalization.
        firstPerp_ = new FastQuaternion();
        secondPerp_ = new FastQuaternion();
        memH_ = new FastQuaternion();
        memV_ = new FastQuaternion();
        // When a Mandelbrot loop exists, its labels and defaults fill the fields. Otherwise the
        // fields keep their constructed contents.
        FTLooper mandelbrot = fTCentral_.findLoopObject("Mandelbrot");
        if (mandelbrot != null) {
            setLoopersLabels(mandelbrot);
            setLooperDefaults(mandelbrot);
        }
        this.setSize(800, 355);
        this.setResizable(false);
        super.validate();
        // W defaults to turning from P1 at 0 degrees to P2 at 90, and D to the 0-degree angle. The
        // scrollbars are set to match the texts.
        wLeft_.select(5);
        wRight_.select(6);
        wText_.setText("90");
        wScrollbar_.setValue(90);
        dText_.setText("0");
        dScrollbar_.setValue(0);
    }

    /**
     * Appends an item that brings the given drawing window to the front. It lands after the
     * separator, below the fixed window items, and carries the frame number that
     * removeFromWindowMenu searches for.
     */
    public void addToWindowsMenu(FTWindow fractalWindow) {
        MenuItemWithNumber menuItem =
                new MenuItemWithNumber(fractalWindow.frameNumber());
        menuItem.addActionListener(new WindowToFrontLNR(fractalWindow));
        windowsJMenu_.add(menuItem);
    }

    /**
     * Windows menu item that keeps the drawing-window number shown in its label; the number 3, for
     * example, gives "Drawing Window 3".
     */
    public static class MenuItemWithNumber extends JMenuItem {
        final int myWindowsNumber;

        public MenuItemWithNumber(int number) {
            super("Drawing Window " + number);
            myWindowsNumber = number;
        }

        public int getNumber() {
            return myWindowsNumber;
        }
    }

    /**
     * Static, so it holds only the target window. Any Throwable from toFront is reported through
     * FTCentral.message with the frame number, or NULL when no window was given.
     */
    static class WindowToFrontLNR implements ActionListener {
        final FTWindow myDrawingWindow;

        public WindowToFrontLNR(FTWindow windowfractalWindow) {
            myDrawingWindow = windowfractalWindow;
        }

        public void actionPerformed(ActionEvent event) {
            try {
                myDrawingWindow.toFront();
            } catch (Throwable trouble) {
                FTCentral.message("Error on windowToFrontLNR.actionPerformed" +
                        " - Drawing Window " +
                        (myDrawingWindow == null ? "NULL" :
                                myDrawingWindow.frameNumber()), true);
            }
        }
    }

    /**
     * Remove the item that corresponds to myNumber from the menu.
     *
     * @param myNumber - for the MenuItemWithNumber instance to remove.
     */
    public void removeFromWindowMenu(int myNumber) {
        JMenuItem menuItem;
        int itemToDelete = -1;
        int intItem = 0;
        // Linear scan that stops at the first item whose number matches. Separators come back from
        // getItem as null and fail the instanceof test, and the fixed items are plain JMenuItems,
        // so only numbered items can match.
        for (; intItem < windowsJMenu_.getItemCount(); intItem++) {
            menuItem = windowsJMenu_.getItem(intItem);
            if (menuItem instanceof MenuItemWithNumber) {
                if (((MenuItemWithNumber) menuItem).getNumber() == myNumber) {
                    itemToDelete = intItem;
                    break;
                }
            }
        }
        // Removes by the index found above. A number with no item is reported as a message rather
        // than thrown.
        if (itemToDelete >= 0) {
            windowsJMenu_.remove(itemToDelete);
        } else {
            FTCentral.message("Error on ParmFrame.removeFromWindowMenu - nothing found",
                    true);
        }
    }

    /**
     * Returns the raw field text, not the name as translated by FTCentral.
     */
    public String getParmFrameLooperName() {
        return looperText_.getText();
    }

    public void setDAndWUpdating(boolean updatep) {
        dAndWUpdating_p_ = updatep;
    }

    // Currently does nothing.
    private void listenToHAndVAxes(boolean listenp) {
    }

    /**
     * @param hVRatioDimension - the desired aspect ratio for this fractal
     *                         imaging window.
     */
    public void setHVRatio(Dimension hVRatioDimension) {
        // The ratio is stored even when it is off. Only an active ratio with a positive width
        // rewrites the height.
        hVRatio_.setSize(hVRatioDimension);
        if (!RatioDialog.offP(hVRatioDimension)) {
            // Height comes from width / (ratioWidth / ratioHeight). For a 16x9 ratio and 800
            // pixels wide that is 800 / 1.777… = 450. The width field is not changed.
            double lastKeyinWidthInPixels = widthLTF_.intValue();
            if (lastKeyinWidthInPixels > 0.0) {
                double correctedHeightInPixels = lastKeyinWidthInPixels /
                        (hVRatio_.getWidth() / hVRatio_.getHeight());
                // The height listener is disabled before the height is written, because it is
                // wired to the width field in the constructor.
                vRatioLNR_.setDisabled(true);
                heightLTF_.setText(String.valueOf(
                        (int) Math.round(correctedHeightInPixels)));
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change hVRatio_ through the result.
     */
    public Dimension getHVRatio() {
        return new Dimension(hVRatio_);
    }

    public void setPanelFields(int panels, int hPanel, int vPanel) {
        panelsLTF.setText(String.valueOf(panels));
        hPanelLTF.setText(String.valueOf(hPanel));
        vPanelLTF.setText(String.valueOf(vPanel));
    }

    public void setRange(double range) {
        viewLTF.setText(String.valueOf(range));
    }

    /**
     * These three size readers return 0 for an unparsable field instead of throwing.
     */
    public int numberOfPanels() {
        if (panelsLTF.valueOk_p()) {
            return (int) panelsLTF.intValue();
        } else {
            return 0;  // Should be illegal value
        }
    }

    public int pixelsWide() {
        if (widthLTF_.valueOk_p()) {
            return (int) widthLTF_.intValue();
        } else {
            return 0;  // Should be illegal value
        }
    }

    public int pixelsHigh() {
        if (heightLTF_.valueOk_p()) {
            return (int) heightLTF_.intValue();
        } else {
            return 0;  // Should be illegal value
        }
    }

    /**
     * Ignores a zero factor and unparsable V fields. Otherwise it scales V and rewrites only the V
     * fields, leaving D and W as they are.
     */
    public void scaleVAxis(double scaleVAxisFactor_n) {
        if (vAxesOkp() && (scaleVAxisFactor_n != 0.0)) {
            FastQuaternion v = vAxis();
            v.times_scalar_n(scaleVAxisFactor_n);
            displayAsVAxis(v);
        }
    }

    /**
     * Copies the loop's row names and formula into the labels. The values are not touched.
     */
    public void setLoopersLabels(FTLooper looper) {
        labelQ1_.setText(looper.q1String());
        labelQ2_.setText(looper.q2String());
        labelQ3_.setText(looper.q3String());
        formula_.setText(looper.formulaString());
    }

    /**
     * Loads the loop's starting Q1 to Q3, H, V, depth, loops per color, range and scan choice.
     * Width, height, panel fields and the D and W angles are left as they are.
     */
    public void setLooperDefaults(FTLooper looper) {
        FastQuaternion q1 = looper.q1Init();
        Q1R.setValue(q1.r);
        Q1i.setValue(q1.i);
        Q1j.setValue(q1.j);
        Q1k.setValue(q1.k);
        FastQuaternion q2 = looper.q2Init();
        Q2R.setValue(q2.r);
        Q2i.setValue(q2.i);
        Q2j.setValue(q2.j);
        Q2k.setValue(q2.k);
        FastQuaternion q3 = looper.q3Init();
        Q3R.setValue(q3.r);
        Q3i.setValue(q3.i);
        Q3j.setValue(q3.j);
        Q3k.setValue(q3.k);
        FastQuaternion hAxis = looper.hAxisInit();
        HR.setText(String.valueOf(hAxis.r));
        Hi.setText(String.valueOf(hAxis.i));
        Hj.setText(String.valueOf(hAxis.j));
        Hk.setText(String.valueOf(hAxis.k));
        FastQuaternion vAxis = looper.vAxisInit();
        VR.setText(String.valueOf(vAxis.r));
        Vi.setText(String.valueOf(vAxis.i));
        Vj.setText(String.valueOf(vAxis.j));
        Vk.setText(String.valueOf(vAxis.k));
        depthLTF.setText(String.valueOf(looper.depthInit()));
        LoopsPerColorLTF.setText(String.valueOf(looper.loopsPerColorInit()));
        viewLTF.setText(String.valueOf(looper.rangeInit()));
        setScanOn(looper.scanOnInit());
    }

    /**
     * Loads a saved spec into every field, in an order that the derived axes depend on.
     */
    public void importFractalSpec(FractalSpec fractalSpec) {
        fractalSpec.setNecessaryPrecision();
        listenToHAndVAxes(false);
        viewLTF.setText(String.valueOf(fractalSpec.range));
        widthLTF_.setText(String.valueOf(fractalSpec.pix_width));
        heightLTF_.setText(String.valueOf(fractalSpec.pix_height));
        depthLTF.setText(String.valueOf(fractalSpec.depth));
        LoopsPerColorLTF.setText(String.valueOf(fractalSpec.loops_per_color));
        panelsLTF.setText(String.valueOf(fractalSpec.panels));
        hPanelLTF.setText(String.valueOf(fractalSpec.panel_x));
        vPanelLTF.setText(String.valueOf(fractalSpec.panel_y));
        Q1R.setValue(fractalSpec.center.r);
        Q1i.setValue(fractalSpec.center.i);
        Q1j.setValue(fractalSpec.center.j);
        Q1k.setValue(fractalSpec.center.k);
        Q2R.setValue(fractalSpec.coeff.r);
        Q2i.setValue(fractalSpec.coeff.i);
        Q2j.setValue(fractalSpec.coeff.j);
        Q2k.setValue(fractalSpec.coeff.k);
        Q3R.setValue(fractalSpec.trans.r);
        Q3i.setValue(fractalSpec.trans.i);
        Q3j.setValue(fractalSpec.trans.j);
        Q3k.setValue(fractalSpec.trans.k);
        // H and V are written before setFirstAndSecondPerpendiculars, which reads them back from
        // the fields.
        HR.setText(fractalSpec.vx.rToString());
        Hi.setText(fractalSpec.vx.iToString());
        Hj.setText(fractalSpec.vx.jToString());
        Hk.setText(fractalSpec.vx.kToString());
        VR.setText(fractalSpec.vy.rToString());
        Vi.setText(fractalSpec.vy.iToString());
        Vj.setText(fractalSpec.vy.jToString());
        Vk.setText(fractalSpec.vy.kToString());
        // Rebuilds P1 and P2 from the new H and V before D is shown. On the way, its check
        // orthonormalizes H and V through hAndVAxesOkp.
        setFirstAndSecondPerpendiculars();
        // The saved D is displayed here. updateDandWforNewD below recomputes D from the
        // perpendiculars whenever dText_ holds a number, so these values are then replaced.
        DR.setText(fractalSpec.vz.rToString());
        Di.setText(fractalSpec.vz.iToString());
        Dj.setText(fractalSpec.vz.jToString());
        Dk.setText(fractalSpec.vz.kToString());
        // The flags also apply the saved aspect ratio, which may rewrite the height just loaded.
        importFlags(fractalSpec);
        importWhatsDrawn(fractalSpec);
        // Runs last, so D and W are recomputed from the finished H, V and angle fields.
        updateDandWforNewD();
        listenToHAndVAxes(true);
    }

    /**
     * Writes the name into the loop field even when no loop matches it. In that case it returns
     * false and leaves the labels unchanged.
     */
    public boolean importLooper(String loopersName) {
        boolean worked = true;
        looperText_.setText(loopersName);
        FTLooper looper = fTCentral_.findLoopObject(loopersName);
        if (looper != null) {
            setLoopersLabels(looper);
        } else {
            worked = false;
        }
        return worked;
    }

    /**
     * Makes the H and V axes and the two perpendiculars mutually
     * perpendicular and normal, then updates the D and W axes.
     *
     * @return true.
     */
    private boolean orthoNormalizeAxes() {
        // Passes the current H and V field values together with the present perpendiculars to the
        // orthonormalizer. The returned array is read as H, V, first perpendicular and second
        // perpendicular.
        FastQuaternion v[] = // H, V, firstPerp_, secondPerp_
                QuaternionOrthonormalizer.orthonormalize(
                        new FastQuaternion(
                                HR.doubleValue(),
                                Hi.doubleValue(),
                                Hj.doubleValue(),
                                Hk.doubleValue()),
                        new FastQuaternion(
                                VR.doubleValue(),
                                Vi.doubleValue(),
                                Vj.doubleValue(),
                                Vk.doubleValue()),
                        firstPerp_,
                        secondPerp_);
        // H and V go back as text. The perpendiculars are copied into the existing objects, so P1
        // and P2 references handed out by getAxis follow them.
        setHandVAxes(v[0], v[1]);
        firstPerp_.assign_from(v[2]);
        secondPerp_.assign_from(v[3]);
        // D is then rebuilt from the new perpendiculars and the D angle. W is refreshed afterwards
        // even when the D angle text does not parse and the rotation step returned early.
        rotateBetweenPerpendiculars();
        setWDisplay(null);
        return true;
    }

    /**
     * Normalizes the H axis and replaces V by its component
     * perpendicular to H.
     *
     * @return true if no exception occurred.
     */
    private boolean normalizeHandVAxes() {
        try {
            FastQuaternion oldH = new FastQuaternion(HR.doubleValue(), Hi.doubleValue(), Hj.doubleValue(), Hk.doubleValue());
            oldH.normalize_n();
            HR.setText(oldH.rToString());
            Hi.setText(oldH.iToString());
            Hj.setText(oldH.jToString());
            Hk.setText(oldH.kToString());
            FastQuaternion oldV = new FastQuaternion(VR.doubleValue(), Vi.doubleValue(), Vj.doubleValue(), Vk.doubleValue());
            oldV.normalize_n();
            FastQuaternion newV = oldV.orthogonal_component_to(oldH);
            if (newV.magnitude() == 0.0) {
                for (Iterator<FastQuaternion> b = basics_.iterator();
                     b.hasNext(); ) {
                    newV = b.next().orthogonal_component_to(oldH);
                    if (newV.magnitude() != 0.0) {
                        break;
                    }
                }
            }
            VR.setText(newV.rToString());
            Vi.setText(newV.iToString());
            Vj.setText(newV.jToString());
            Vk.setText(newV.kToString());
        } catch (Throwable trouble) {
            return false;
        }
        return true;
    }

    /**
     * && stops at the first invalid field. Only when all fields pass are the axes orthonormalized,
     * which always reports true, so the result is false exactly when some field is invalid.
     */
    private boolean valuesOk_p() {
        boolean valuesOk =
                viewLTF.valueOk_p() &&
                        widthLTF_.valueOk_p() &&
                        heightLTF_.valueOk_p() &&
                        depthLTF.valueOk_p() &&
                        LoopsPerColorLTF.valueOk_p() &&
                        panelsLTF.valueOk_p() &&
                        hPanelLTF.valueOk_p() &&
                        vPanelLTF.valueOk_p() &&
                        Q1R.valueOk_p() &&
                        Q1i.valueOk_p() &&
                        Q1j.valueOk_p() &&
                        Q1k.valueOk_p() &&
                        Q2R.valueOk_p() &&
                        Q2i.valueOk_p() &&
                        Q2j.valueOk_p() &&
                        Q2k.valueOk_p() &&
                        Q3R.valueOk_p() &&
                        Q3i.valueOk_p() &&
                        Q3j.valueOk_p() &&
                        Q3k.valueOk_p() &&
                        HR.valueOk_p() &&
                        Hi.valueOk_p() &&
                        Hj.valueOk_p() &&
                        Hk.valueOk_p() &&
                        VR.valueOk_p() &&
                        Vi.valueOk_p() &&
                        Vj.valueOk_p() &&
                        Vk.valueOk_p() &&
                        DR.valueOk_p() &&
                        Di.valueOk_p() &&
                        Dj.valueOk_p() &&
                        Dk.valueOk_p();
        if (valuesOk) {
            valuesOk = orthoNormalizeAxes();
        }
        return valuesOk;
    }

    /**
     * A passing check also orthonormalizes the axes and recomputes D and W. Callers such as h2MemH
     * and setFirstAndSecondPerpendiculars therefore work with the orthonormalized H and V.
     */
    private boolean hAndVAxesOkp() {
        boolean valuesOk =
                HR.valueOk_p() &&
                        Hi.valueOk_p() &&
                        Hj.valueOk_p() &&
                        Hk.valueOk_p() &&
                        VR.valueOk_p() &&
                        Vi.valueOk_p() &&
                        Vj.valueOk_p() &&
                        Vk.valueOk_p();
        if (valuesOk) {
            valuesOk = orthoNormalizeAxes();
        }
        return valuesOk;
    }

    /**
     * Only checks and changes nothing. getAxis and scaleVAxis can therefore use it without
     * re-entering orthoNormalizeAxes.
     */
    private boolean vAxesOkp() {
        boolean valuesOk =
                VR.valueOk_p() &&
                        Vi.valueOk_p() &&
                        Vj.valueOk_p() &&
                        Vk.valueOk_p();
        return valuesOk;
    }

    /**
     * Applies the flags and then the loop name. importLooper writes the name into the field even
     * when it is unknown.
     */
    public void setCheckBoxValues(FractalSpec checkBoxChoices) {
        importFlags(checkBoxChoices);
        importLooper(checkBoxChoices.which);
    }

    /**
     * The save items follow whether the active canvas has ever finished. Interpolation codes 0, 1
     * and 2 select OFF, HSB and RGB; any other code leaves the current choice and title.
     */
    public void importFlags(FractalSpec fractalSpec) {
        setEnableSaveMenus(fTCentral_.activeCanvasEverFinishedP());
        setHifi_p(fractalSpec.hifi_p);
        // Through setHVRatio this may rewrite the height field.
        setHVRatio(fractalSpec.wHRatio_);
        if (fractalSpec.interpolateColors == 0) {
            // The title is set here because selecting through the ButtonGroup does not fire
            // interpolLNR.
            interpolateButtonGroup_.setSelected(interpolOFF_.getModel(), true);
            interpolateColorsMenu_.setText("Interpolation: OFF");
        } else if (fractalSpec.interpolateColors == 1) {
            interpolateButtonGroup_.setSelected(interpolHSB_.getModel(), true);
            interpolateColorsMenu_.setText("Interpolation: HSB");
        } else if (fractalSpec.interpolateColors == 2) {
            interpolateButtonGroup_.setSelected(interpolRGB_.getModel(), true);
            interpolateColorsMenu_.setText("Interpolation: RGB");
        }
    }

    public void importWhatsDrawn(FractalSpec fractalSpec) {
        setScanOn(fractalSpec.rangeOver);
        importLooper(fractalSpec.which);
    }

    /**
     * Codes 0, 1 and 2 select Q1, Q2 and Q3, and other codes change nothing. The selection also
     * fires Q_LNR, which sets the same title and, when this frame is active, pushes the choice to
     * the active frame.
     */
    private void setScanOn(int which) {
        if (which == 0) {
            QButtonGroup_.setSelected(Q1MI_.getModel(), true);
            scanOnMenu_.setText("Scan On: Q1");
        } else if (which == 1) {
            QButtonGroup_.setSelected(Q2MI_.getModel(), true);
            scanOnMenu_.setText("Scan On: Q2");
        } else if (which == 2) {
            QButtonGroup_.setSelected(Q3MI_.getModel(), true);
            scanOnMenu_.setText("Scan On: Q3");
        }
    }

    /**
     * Reads width and height without validity checks.
     */
    public Dimension exportWH() {
        return new Dimension(widthLTF_.intValue(),
                heightLTF_.intValue());
    }

    /**
     * Exports the flags, then takes the loop name from the field. An empty field is filled from
     * the spec's current name instead, so the two end up agreeing.
     */
    public void getCheckBoxValues(FractalSpec checkBoxChoices) {
        exportFlags(checkBoxChoices);
        String keyInLoop = looperText_.getText();
        // A null or empty field counts as no name.
        if ((keyInLoop != null) && !keyInLoop.isEmpty()) {
            checkBoxChoices.which = keyInLoop;
        } else {
            looperText_.setText(checkBoxChoices.which);
        }
    }

    /**
     * Maps the Scan On selection back to 0, 1 or 2, the inverse of setScanOn. With no match,
     * rangeOver keeps its value. The loop name follows the same fallback as getCheckBoxValues.
     */
    public void exportWhatsDrawn(FractalSpec fractalSpec) {
        ButtonModel scanOnChoice = QButtonGroup_.getSelection();
        if (scanOnChoice == Q1MI_.getModel()) {
            fractalSpec.rangeOver = 0;
        } else if (scanOnChoice == Q2MI_.getModel()) {
            fractalSpec.rangeOver = 1;
        } else if (scanOnChoice == Q3MI_.getModel()) {
            fractalSpec.rangeOver = 2;
        }
        String keyInLoop = looperText_.getText();
        if ((keyInLoop != null) && !keyInLoop.isEmpty()) {
            fractalSpec.which = keyInLoop;
        } else {
            looperText_.setText(fractalSpec.which);
        }
    }

    /**
     * Inverse of importFlags: hifi_p is the negation of the fast item, the ratio is copied, and
     * interpolation is coded 0 for OFF, 1 for HSB and 2 for RGB. With no match the code is left as
     * it was.
     */
    public void exportFlags(FractalSpec fractalSpec) {
        fractalSpec.hifi_p = ! fastMI_.getState();
        fractalSpec.wHRatio_ = new Dimension(hVRatio_);
        ButtonModel interpolateChoice = interpolateButtonGroup_.getSelection();
        if (interpolateChoice == interpolOFF_.getModel()) {
            fractalSpec.interpolateColors = 0;
        } else if (interpolateChoice == interpolHSB_.getModel()) {
            fractalSpec.interpolateColors = 1;
        } else if (interpolateChoice == interpolRGB_.getModel()) {
            fractalSpec.interpolateColors = 2;
        }
    }

    /**
     * Enables the save menu items when a drawn image is available.
     *
     * @param imageAvailablep - true == enable, false == disable.
     */
    public void setEnableSaveMenus(boolean imageAvailablep) {
        saveAsFileMI_.setEnabled(imageAvailablep);
        saveParamsFileMI_.setEnabled(imageAvailablep);
    }

    /**
     * Returns false and changes nothing in the spec when any field is invalid. The validity check
     * itself orthonormalizes H and V and refreshes D and W first, so the axes exported below are
     * the normalized ones.
     */
    public boolean exportToSpec(FractalSpec fractalSpec) {
        if (valuesOk_p()) {
            exportFlags(fractalSpec);
            exportWhatsDrawn(fractalSpec);
            // With an active ratio, the keyed-in area is kept as closely as whole multiples of the
            // ratio allow: sqrt(w·h / (rw·rh)), rounded, times each ratio side. For 800x600 and
            // 16x9 that is 480000 / 144 = 3333.3, sqrt 57.7, rounded to 58, giving 928x522, which
            // is also written back into the fields.
            double factorWH = (double) widthLTF_.intValue() * heightLTF_.intValue();
            if (! RatioDialog.offP(hVRatio_)) {
                double adjustFactor = Math.sqrt(factorWH /  ((float) hVRatio_.width * hVRatio_.height));
                // Rounding happens before the multiply, so the exported sizes are exact multiples
                // of the ratio sides.
                fractalSpec.pix_width = (int) Math.round(adjustFactor) * hVRatio_.width;
                fractalSpec.pix_height = (int) Math.round(adjustFactor) * hVRatio_.height;
                widthLTF_.setText(String.valueOf(fractalSpec.pix_width));
                heightLTF_.setText(String.valueOf(fractalSpec.pix_height));
            } else {
                // With no active ratio, the fields are exported unchanged.
                fractalSpec.pix_width = (int) widthLTF_.intValue();
                fractalSpec.pix_height = (int) heightLTF_.intValue();
            }
            fractalSpec.range = viewLTF.doubleValue();
            fractalSpec.depth = depthLTF.intValue();
            fractalSpec.loops_per_color = LoopsPerColorLTF.doubleValue();
            fractalSpec.panels = panelsLTF.intValue();
            fractalSpec.panel_x = hPanelLTF.intValue();
            fractalSpec.panel_y = vPanelLTF.intValue();
            // Q components are taken with fractionValue, while the axes below use doubleValue.
            fractalSpec.center.setR(Q1R.fractionValue());
            fractalSpec.center.setI(Q1i.fractionValue());
            fractalSpec.center.setJ(Q1j.fractionValue());
            fractalSpec.center.setK(Q1k.fractionValue());
            fractalSpec.coeff.setR(Q2R.fractionValue());
            fractalSpec.coeff.setI(Q2i.fractionValue());
            fractalSpec.coeff.setJ(Q2j.fractionValue());
            fractalSpec.coeff.setK(Q2k.fractionValue());
            fractalSpec.trans.setR(Q3R.fractionValue());
            fractalSpec.trans.setI(Q3i.fractionValue());
            fractalSpec.trans.setJ(Q3j.fractionValue());
            fractalSpec.trans.setK(Q3k.fractionValue());
            fractalSpec.vx.setR(HR.doubleValue());
            fractalSpec.vx.setI(Hi.doubleValue());
            fractalSpec.vx.setJ(Hj.doubleValue());
            fractalSpec.vx.setK(Hk.doubleValue());
            fractalSpec.vy.setR(VR.doubleValue());
            fractalSpec.vy.setI(Vi.doubleValue());
            fractalSpec.vy.setJ(Vj.doubleValue());
            fractalSpec.vy.setK(Vk.doubleValue());
            fractalSpec.vz.setR(DR.doubleValue());
            fractalSpec.vz.setI(Di.doubleValue());
            fractalSpec.vz.setJ(Dj.doubleValue());
            fractalSpec.vz.setK(Dk.doubleValue());
            // Precision is set only after every component has been filled.
            fractalSpec.setNecessaryPrecision();
            return true;
        }
        return false;
    }

    /**
     * Parses the field text afresh on each call and makes no validity check, so callers check the
     * fields first.
     */
    private FastQuaternion hAxis() {
        return new FastQuaternion(HR.doubleValue(), Hi.doubleValue(),
                Hj.doubleValue(), Hk.doubleValue());
    }

    private FastQuaternion vAxis() {
        return new FastQuaternion(VR.doubleValue(), Vi.doubleValue(),
                Vj.doubleValue(), Vk.doubleValue());
    }

    /**
     * Writes a quaternion's components as text. The D and W displays below follow the same pattern
     * without the listen calls.
     */
    private void displayAsHAxis(FastQuaternion quat) {
        listenToHAndVAxes(false);
        HR.setText(String.valueOf(quat.r));
        Hi.setText(String.valueOf(quat.i));
        Hj.setText(String.valueOf(quat.j));
        Hk.setText(String.valueOf(quat.k));
        listenToHAndVAxes(true);
    }

    private void displayAsVAxis(FastQuaternion quat) {
        listenToHAndVAxes(false);
        VR.setText(String.valueOf(quat.r));
        Vi.setText(String.valueOf(quat.i));
        Vj.setText(String.valueOf(quat.j));
        Vk.setText(String.valueOf(quat.k));
        listenToHAndVAxes(true);
    }

    public void setHandVAxes(FastQuaternion hAxisParm,
                             FastQuaternion vAxisParm) {
        listenToHAndVAxes(false);
        HR.setText(String.valueOf(hAxisParm.r));
        Hi.setText(String.valueOf(hAxisParm.i));
        Hj.setText(String.valueOf(hAxisParm.j));
        Hk.setText(String.valueOf(hAxisParm.k));
        VR.setText(String.valueOf(vAxisParm.r));
        Vi.setText(String.valueOf(vAxisParm.i));
        Vj.setText(String.valueOf(vAxisParm.j));
        Vk.setText(String.valueOf(vAxisParm.k));
        listenToHAndVAxes(true);
    }

    /**
     * Recomputes P1 and P2 from the H and V fields. Nothing changes when those fields are invalid.
     */
    private void setFirstAndSecondPerpendiculars() {
        // The check also orthonormalizes H and V. The removals below then give a vector orthogonal
        // to both, since H and V are orthogonal by that point.
        if (hAndVAxesOkp()) {
            FastQuaternion H = hAxis();
            FastQuaternion V = vAxis();
            FastQuaternion PerpBasis1 = null;
            // Takes the first basis vector that stays nonzero after removing its H part and then
            // its V part. With H = i and V = j, the vector (1,0,0,0) is unchanged and becomes P1.
            for (Iterator<FastQuaternion> b =
                 basics_.iterator(); b.hasNext(); ) {
                PerpBasis1 = b.next();
                PerpBasis1 = PerpBasis1.orthogonal_component_to(H).
                        orthogonal_component_to(V);
                if (PerpBasis1.magnitude() != 0.0) {
                    break;
                }
            }
            if (!firstPerp_.equals(PerpBasis1)) {
                boolean worked = true;
            }
            // Copied into the existing object so references held elsewhere follow the new value.
            firstPerp_.assign_from(PerpBasis1);
            FastQuaternion P2Basis = null;
            // P2 is the first vector that stays nonzero after removing P1, V and H. Continuing the
            // example, (1,0,0,0), (1,1,0,0) and (1,1,1,0) all reduce to zero, and (1,1,1,1) leaves
            // (0,0,0,1), so P2 = k.
            for (Iterator<FastQuaternion> b =
                 basics_.iterator(); b.hasNext(); ) {
                FastQuaternion BC = b.next();
                P2Basis = BC.orthogonal_component_to(PerpBasis1).
                        orthogonal_component_to(V).
                        orthogonal_component_to(H);
                if (P2Basis.magnitude() != 0.0) {
                    break;
                }
            }
            if (!secondPerp_.equals(P2Basis)) {
                boolean worked = true;
            }
            secondPerp_.assign_from(P2Basis);
        }
    }

    /**
     * Sets the D axis to firstPerp_ rotated toward secondPerp_ by the
     * D angle.  Does not do normalize and orthogonalize.
     */
    private void rotateBetweenPerpendiculars() {
        // When the D angle does not parse, nothing is displayed and the D fields keep their old
        // values.
        if (setDAxisDegrees()) {
            FastQuaternion DAxis = FastQuaternion.rotate(dAxisDegrees_,
                    firstPerp_,
                    secondPerp_);
            displayAsDAxis(DAxis);
            setWDisplay(null);  // update the W axis.
        }
    }

    /**
     * Read the degree value in dText_ into dAxisDegrees_ and mark dText_
     * red if the value read is not a number.
     *
     * @return true if the entry was a number.
     */
    private boolean setDAxisDegrees() {
        try {
            // Double.valueOf accepts forms such as "45", "45.5" or "1e1". The red colour is
            // cleared only by updateDandWforNewD once a later value lies in range.
            dAxisDegrees_ = Double.valueOf(dText_.getText()).doubleValue();
        } catch (Throwable bad) {
            dText_.setForeground(Color.red);
            return false;
        }
        return true;
    }

    private void displayAsDAxis(FastQuaternion quat) {
        DR.setText(String.valueOf(quat.r));
        Di.setText(String.valueOf(quat.i));
        Dj.setText(String.valueOf(quat.j));
        Dk.setText(String.valueOf(quat.k));
    }

    /**
     * True only when all four D fields parse.
     */
    private boolean dTextOkp() {
        boolean ok =
                DR.valueOk_p() &&
                        Di.valueOk_p() &&
                        Dj.valueOk_p() &&
                        Dk.valueOk_p();
        return ok;
    }

    /**
     * Returns a fresh default FastQuaternion when any D field is invalid, so callers always get a
     * non-null value.
     */
    public FastQuaternion dAxis() {
        if (dTextOkp()) {
            return new FastQuaternion(
                    DR.doubleValue(),
                    Di.doubleValue(),
                    Dj.doubleValue(),
                    Dk.doubleValue());
        } else {
            return new FastQuaternion();
        }
    }

    private void displayAsWAxis(FastQuaternion quat) {
        WR.setText(String.valueOf(quat.r));
        Wi.setText(String.valueOf(quat.i));
        Wj.setText(String.valueOf(quat.j));
        Wk.setText(String.valueOf(quat.k));
    }

    /**
     * Read the degree value in wText_ into wAxisDegrees_ and mark wText_
     * red if the value read is not a number.
     *
     * @return true if the entry was a number.
     */
    private boolean setWAxisDegrees() {
        try {
            wAxisDegrees_ = Double.valueOf(wText_.getText()).doubleValue();
        } catch (Throwable bad) {
            wText_.setForeground(Color.red);
            return false;
        }
        return true;
    }

    private boolean wTextOkp() {
        boolean ok =
                WR.valueOk_p() &&
                        Wi.valueOk_p() &&
                        Wj.valueOk_p() &&
                        Wk.valueOk_p();
        return ok;
    }

    /**
     * Same as dAxis for the W fields. w2H and w2V check wTextOkp first, so they never copy the
     * fallback.
     */
    public FastQuaternion wAxis() {
        if (wTextOkp()) {
            return new FastQuaternion(
                    WR.doubleValue(),
                    Wi.doubleValue(),
                    Wj.doubleValue(),
                    Wk.doubleValue());
        } else {
            return new FastQuaternion();
        }
    }

    /**
     * Returns the axis named by strValue.
     *
     * @param strValue the name of the axis to
     *                 which the W axis is relative.
     * @return the axis, or null if the name is unknown or the axis
     * fields are invalid.
     */
    private FastQuaternion getAxis(String strValue) {
        // Uses the field checks rather than hAndVAxesOkp, because that method runs
        // orthoNormalizeAxes, which calls setWDisplay and so this method again, recursing without
        // end. MemH, MemV, P1 and P2 return the stored instances themselves.
        if (strValue.equals(strH)) { // not ==()
            // Choosing H or V only checks the axis fields; it does not orthonormalize them.
            if (HR.valueOk_p() && Hi.valueOk_p() && Hj.valueOk_p() && Hk.valueOk_p()) {
                return hAxis();
            }
        } else if (strValue.equals(strV)) {
            if (vAxesOkp()) {
                return vAxis();
            }
        } else if (strValue.equals(strD)) {
            if (dTextOkp()) {
                return dAxis();
            }
        } else if (strValue.equals(strMemH)) {
            return memH_;
        } else if (strValue.equals(strMemV)) {
            return memV_;
        } else if (strValue.equals(strP1)) {
            return firstPerp_;
        } else if (strValue.equals(strP2)) {
            return secondPerp_;
        }
        // Unknown names and invalid fields both give null, which setWDisplay treats as nothing to
        // do.
        return null;
    }

    /**
     * Recomputes the W axis from the two selected axes and the angle
     * in wText_.
     *
     * @param strValue name of an axis that changed, or null; nothing
     *                 happens unless it is null or one of the selected axes.
     */
    private void setWDisplay(String strValue) {
        // A null name forces the update. A named axis updates W only when it is selected in either
        // list; for example, setWDisplay("MemV") does nothing while the choices are P1 and P2.
        boolean updateRightO_ = (strValue == null) ||
                strValue.equals(wLeft_.getSelectedItem()) ||
                strValue.equals(wRight_.getSelectedItem());
        if (updateRightO_) {
            FastQuaternion centralAxis =
                    getAxis(wLeft_.getSelectedItem());
            FastQuaternion cleanAxis =
                    getAxis(wRight_.getSelectedItem());
            // W keeps its old value when either axis is unavailable or the W angle does not parse.
            if ((centralAxis != null) && (cleanAxis != null)) {
                if (setWAxisDegrees()) {
                    FastQuaternion WAxis =
                            FastQuaternion.rotate(
                                    wAxisDegrees_, centralAxis, cleanAxis);
                    displayAsWAxis(WAxis);
                }
            }
        }
    }

    /**
     * Closing the window only hides the frame. It is not disposed, so it can be shown again with
     * its field contents.
     */
    class MyWindowLNR implements WindowListener {
        public void windowOpened(WindowEvent event) {
            if (visibilityState_ == NEVER_VISIBLE) {
                visibilityState_ = NEWLY_VISIBLE;
            }
        }

        public void windowClosing(WindowEvent event) {
            self_.setVisible(false);
        }

        public void windowClosed(WindowEvent event) {
        }

        public void windowIconified(WindowEvent event) {
        }

        public void windowDeiconified(WindowEvent event) {
        }

        public void windowActivated(WindowEvent event) {
        }

        public void windowDeactivated(WindowEvent event) {
        }
    } // end of MyWindowLNR inner class

    /**
     * Each DocuActionListener subclass is built with this frame and a documentation string, and
     * overrides leftClickAction. Most of them forward straight to FTCentral.
     */
    class newFrameLNR extends DocuActionListener {
        public newFrameLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.makeNewFrame(null);
        }
    }

    class openFileLNR extends DocuActionListener {
        public openFileLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.openImage();
        }
    }

    class openParmLNR extends DocuActionListener {
        public openParmLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            // The second argument is a log entry number. This item passes -1, while openLogLNR
            // passes the number the user typed.
            fTCentral_.readParms(fTCentral_.write2URLP(), -1);
        }
    }

    class openLogLNR extends DocuActionListener {
        public openLogLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            // The dialog is pre-filled with -1. Cancelling does nothing, and an entry that is not
            // an integer is reported through FTCentral.message instead of being passed on.
            IntDialog logNumberDialog =
                    new IntDialog("Enter log entry number", self_, "-1");
            if (!logNumberDialog.cancelled_P()) {
                try {
                    int logNumber = logNumberDialog.getValue();
                    fTCentral_.readParms(fTCentral_.write2URLP(), logNumber);
                } catch (NumberFormatException nfe) {
                    FTCentral.message("Error in reading entry number.", true);
                    FTCentral.message(nfe.getMessage() == null ?
                            nfe.toString() :
                            nfe.getMessage(), true);
                }
            }
        }
    }

    class trapFileLNR extends DocuActionListener {
        public trapFileLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.openTrapImage();
        }
    }

    class saveAsFileLNR extends DocuActionListener {
        public saveAsFileLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.saveImage();
        }
    }

    class saveArgsFLNR extends DocuActionListener {
        public saveArgsFLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            // The state of the URL I/O check box is passed through as the first argument, as in
            // the open items.
            fTCentral_.writeParms(fTCentral_.write2URLP(), null);
        }
    }

    class saveCountsCSVLNR extends DocuActionListener {
        public saveCountsCSVLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.saveActiveCounts();
        }
    }

    class JoinPanelsLNR extends DocuActionListener {
        public JoinPanelsLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            // Nothing happens when the chooser gives no directory or one that does not exist. A
            // null file name from PanelJoiner produces no message.
            File panelDirectory =
                    new FTFileChooser(self_).getDirectory();
            if ((panelDirectory != null) &&
                    panelDirectory.exists()) {
                String panelFilename =
                        new PanelJoiner(panelDirectory.toString()).joinFiles();
                if (panelFilename != null) {
                    FTCentral.message("Joined panels written to " +
                            panelFilename, true);
                }
            }
        }
    }

    /**
     * Only plain clicks made while this frame is active change logging. Shift-modified events are
     * ignored here.
     */
    class loggingLNR implements ActionListener {
        loggingLNR() {
        }

        public void actionPerformed(ActionEvent event) {
            if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
                if (self_.isActive()) {
                    boolean loggingp = loggingMI_.getState();
                    fTCentral_.toggleLogging(loggingp);
                }
            }
        }
    } // end of loggingLNR

    /**
     * Sets the item only when its state differs. setState on a check-box menu item does not fire
     * its action listener, so loggingLNR does not call back into FTCentral.
     */
    public void setLogging(boolean loggingp) {
        if (loggingMI_.getState() != loggingp) {
            loggingMI_.setState(loggingp);
        }
    }

    /**
     * Unlike loggingLNR, this listener and usrComLNR act whether or not the frame is active.
     */
    class write2URLLNR implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
                boolean write2URLp = write2URLMI_.getState();
                fTCentral_.toggleWrite2URLP(write2URLp);
            }
        }
    } // end of write2URLLNR

    public void setWrite2URLP(boolean p) {
        write2URLMI_.setState(p);
    }

    class usrComLNR implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
                boolean userWantsToAddCommentp = userCommentMI_.getState();
                fTCentral_.toggleUserWantsToAddCommentP(userWantsToAddCommentp);
            }
        }
    } // end of usrComLNR

    public void setUserWantsToAddCommentP(boolean p) {
        userCommentMI_.setState(p);
    }

    class quitLNR extends DocuActionListener {
        public quitLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.timeToQuit();
        }
    }

    class closeLNR extends DocuActionListener {
        public closeLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            self_.setVisible(false);
        }
    }

    class startDrawLNR extends DocuActionListener {
        public startDrawLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            // A fresh spec gets this frame's flags and loop name and is handed to FTCentral before
            // drawing starts. An empty loop field is refilled from the fresh spec's default name.
            FractalSpec fractalSpec = new FractalSpec();
            getCheckBoxValues(fractalSpec);
            fTCentral_.setCheckBoxValues4Frame(fractalSpec);
            fTCentral_.drawActiveCanvas();
        }
    }

    class stopDrawLNR extends DocuActionListener {
        public stopDrawLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.pauseActiveCanvas();
        }
    }

    /**
     * Stores the inverse because the menu item asks about fast drawing, while the spec stores high
     * fidelity.
     */
    private void setHifi_p(boolean hifip) {
        fastMI_.setState(!hifip);
    }

    class DrawFastLNR implements ActionListener {
        DrawFastLNR() {
        }

        public void actionPerformed(ActionEvent event) {
            // Pushes the flags to the active frame only for plain clicks while this frame is
            // active. Otherwise the new check state waits for the next export.
            if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
                if (self_.isActive()) {
                    fTCentral_.flagsToActiveFrame();
                }
            }
        }
    }

    class interpolLNR implements ActionListener {
        final String which_;

        public interpolLNR(String which) {
            which_ = which;
        }

        public void actionPerformed(ActionEvent event) {
            if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
                // Acts only for the newly checked item, and the title takes the mode name given at
                // construction, as in "Interpolation: HSB".
                JCheckBoxMenuItem selectedMI =
                        (JCheckBoxMenuItem) event.getSource();
                boolean selectedp = selectedMI.getState();
                if (selectedp) {
                    interpolateColorsMenu_.setText("Interpolation: " + which_);
                    if (self_.isActive()) {
                        fTCentral_.flagsToActiveFrame();
                    }
                }
            }
        }
    }

    class Q_LNR implements ItemListener {
        final String which_;

        public Q_LNR(String which) {
            which_ = which;
        }

        public void itemStateChanged(ItemEvent event) {
            // Ignores the DESELECTED event from the previously selected item in the group, so one
            // change is handled once.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                scanOnMenu_.setText("Scan On: " + which_);
                if (self_.isActive()) {
                    fTCentral_.whatsDrawnToActiveFrame();
                }
            }
        }
    }

    class HVRatioLNR extends DocuActionListener {
        public HVRatioLNR(String docuText) {
            super(self_, docuText);
        }

        /**
         * The dialog works on a copy. The shared ratio and the active frame change only when the
         * returned dimension differs, and unlike setHVRatio the height field is not adjusted here.
         */
        public void leftClickAction() {
            RatioDialog ratioDialog = new RatioDialog("Width/Height Ratio",
                    self_,
                    new Dimension(hVRatio_));
            if (!hVRatio_.equals(ratioDialog.getDimension())) {
                hVRatio_.setSize(ratioDialog.getDimension());
                fTCentral_.flagsToActiveFrame();  // pass the new ratio on
            }
        }
    }

    class dsplyParmsLNR extends DocuActionListener {
        public dsplyParmsLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.setParameters(null);
        }
    }

    class docLNR extends DocuActionListener {
        public docLNR(String docuText) {
            super(self_, docuText);
        }

        /**
         * Shows the documentation for the loop name as typed. An unknown name shows nothing.
         */
        public void leftClickAction() {
            String loopName = looperText_.getText();
            FTLooper loop = fTCentral_.findLoopObject(loopName);
            if (loop != null) {
                FTCentral.message(loop.docString(), true);
            }
        }
    }

    class defaultLNR extends DocuActionListener {
        public defaultLNR(String docuText) {
            super(self_, docuText);
        }

        /**
         * Resets the panel fields to one panel at 0,0 through FTCentral, then loads the loop's
         * defaults. An unknown loop name changes nothing.
         */
        public void leftClickAction() {
            String loopName = looperText_.getText();
            FTLooper loop = fTCentral_.findLoopObject(loopName);
            if (loop != null) {
                fTCentral_.setParmFramePanelFields(1, 0, 0);
                setLooperDefaults(loop);
            }
        }
    }

    class EnlargeLNR extends DocuActionListener {
        public EnlargeLNR(String docuText) {
            super(self_, docuText);
        }

        /**
         * Pre-filled with the current zoom percentage. The entry is stored in FTCentral and read
         * back for the zoom, so the stored value is the one applied, and Zoom again reuses it.
         */
        public void leftClickAction() {
            IntDialog percentDialog = new IntDialog("Zoom Percentage", self_,
                    String.valueOf(fTCentral_.enlargePixels()));
            if (!percentDialog.cancelled_P()) {
                try {
                    int pixelPercentage = percentDialog.getValue();
                    fTCentral_.setEnlargePixels(pixelPercentage);
                    fTCentral_.adjustEnlarge(fTCentral_.enlargePixels());
                } catch (NumberFormatException nfe) {
                    FTCentral.message("Illegal percentage entered: " + nfe, true);
                    FTCentral.message(nfe.getMessage() == null ?
                            nfe.toString() :
                            nfe.getMessage(), true);
                }
            }
        }
    }

    class EnlrgAgnLNR extends DocuActionListener {
        public EnlrgAgnLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.adjustEnlarge(fTCentral_.enlargePixels());
        }
    }

    class RightLNR extends DocuActionListener {
        public RightLNR(String docuText) {
            super(self_, docuText);
        }

        /**
         * Same pattern as zoom: the typed count is stored, read back and applied, and the repeat
         * item reuses the stored count.
         */
        public void leftClickAction() {
            IntDialog rightDialog = new IntDialog("Shift Center Right (pixels)", self_,
                    String.valueOf(fTCentral_.rightPixels()));
            if (!rightDialog.cancelled_P()) {
                try {
                    int rightPixels = rightDialog.getValue();
                    fTCentral_.setRightPixels(rightPixels);
                    fTCentral_.adjustCenterRight(fTCentral_.rightPixels());
                } catch (NumberFormatException nfe) {
                    FTCentral.message("Illegal # of pixels: " + nfe, true);
                    FTCentral.message(nfe.getMessage() == null ?
                            nfe.toString() :
                            nfe.getMessage(), true);
                }
            }
        }
    }

    class RightAgnLNR extends DocuActionListener {
        public RightAgnLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.adjustCenterRight(fTCentral_.rightPixels());
        }
    }

    class DownLNR extends DocuActionListener {
        public DownLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            IntDialog downDialog = new IntDialog("Shift Center Down (pixels)", self_,
                    String.valueOf(fTCentral_.downPixels()));
            if (!downDialog.cancelled_P()) {
                try {
                    int downPixels = downDialog.getValue();
                    fTCentral_.setDownPixels(downPixels);
                    // The stored down count is negated for adjustCenterUp, so an entry of 20 calls
                    // adjustCenterUp(-20). DownAgnLNR does the same with the stored count.
                    fTCentral_.adjustCenterUp(-fTCentral_.downPixels());
                } catch (NumberFormatException nfe) {
                    FTCentral.message("Illegal # of pixels: " + nfe, true);
                    FTCentral.message(nfe.getMessage() == null ?
                            nfe.toString() :
                            nfe.getMessage(), true);
                }
            }
        }
    }

    class DownAgnLNR extends DocuActionListener {
        public DownAgnLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.adjustCenterUp(-fTCentral_.downPixels());
        }
    }

    class OnWLNR extends DocuActionListener {
        public OnWLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            IntDialog wDialog = new IntDialog("Shift pixels on W", self_,
                    String.valueOf(fTCentral_.onWPixels()));
            if (!wDialog.cancelled_P()) {
                try {
                    int onWPixels = wDialog.getValue();
                    fTCentral_.setOnWPixels(onWPixels);
                    fTCentral_.adjustCenterOnW(fTCentral_.onWPixels());
                } catch (NumberFormatException nfe) {
                    FTCentral.message("Illegal # of pixels: " + nfe, true);
                    FTCentral.message(nfe.getMessage() == null ?
                            nfe.toString() :
                            nfe.getMessage(), true);
                }
            }
        }
    }

    class OnWAgnLNR extends DocuActionListener {
        public OnWAgnLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.adjustCenterOnW(fTCentral_.onWPixels());
        }
    }

    /**
     * Keeps the displayed extent when width and height trade places: view × height / width, so 4.0
     * at 800x600 becomes 4.0 × 600 / 800 = 3.0. It must run while the old width and height are
     * still in the fields.
     */
    void setView4HVReversal() {
        if (viewLTF.valueOk_p() &&
                widthLTF_.valueOk_p() &&
                heightLTF_.valueOk_p()) {
            double origView = viewLTF.doubleValue();
            int origWidth = widthLTF_.intValue();
            int origHeight = heightLTF_.intValue();
            double newView = origView * origHeight / origWidth;
            viewLTF.setText(String.valueOf(newView));
        }
    }

    /**
     * Swaps the H and V axes, and the width and height.
     */
    public void swapHV() {
        // Swaps the field texts directly without parsing, so any text, valid or not, moves
        // unchanged.
        listenToHAndVAxes(false);
        String swap = HR.getText();
        HR.setText(VR.getText());
        VR.setText(swap);
        swap = Hi.getText();
        Hi.setText(Vi.getText());
        Vi.setText(swap);
        swap = Hj.getText();
        Hj.setText(Vj.getText());
        Vj.setText(swap);
        swap = Hk.getText();
        Hk.setText(Vk.getText());
        Vk.setText(swap);
        listenToHAndVAxes(true);
        setView4HVReversal();  // since the width changes
        // Width and height are swapped only after setView4HVReversal has read the old values.
        swap = widthLTF_.getText();
        widthLTF_.setText(heightLTF_.getText());
        heightLTF_.setText(swap);
    }

    /**
     * Negates a number by editing its text: "-2.5" becomes "2.5" and "3" becomes "-3". Text equal
     * to zero, such as "0" or "0.0", and text that does not parse are returned unchanged, so no
     * "-0" is produced.
     */
    String negateNumberString(String value) {
        if (value.charAt(0) == '-') {
            return value.substring(1);
        }
        try {
            double valueDouble = Double.valueOf(value).doubleValue();
            if (valueDouble == 0.0) {
                return value;  // will be "0" or "0.0" etc.
            }
        } catch (Throwable trouble) {
            return value;  // fail-safe
        }
        return "-" + value;
    }

    /**
     * Rotates the H and V axes 90 degrees right.
     */
    public void rotate90R() {
        // A 90-degree turn right: the new H is the old V and the new V is the old H negated. For
        // example, H = i and V = j give H = j and V = -i, the same result as rotateClockwise(90).
        listenToHAndVAxes(false);
        String swap = HR.getText();
        HR.setText(VR.getText());
        VR.setText(negateNumberString(swap));
        swap = Hi.getText();
        Hi.setText(Vi.getText());
        Vi.setText(negateNumberString(swap));
        swap = Hj.getText();
        Hj.setText(Vj.getText());
        Vj.setText(negateNumberString(swap));
        swap = Hk.getText();
        Hk.setText(Vk.getText());
        Vk.setText(negateNumberString(swap));
        listenToHAndVAxes(true);
        setView4HVReversal();
        swap = widthLTF_.getText();
        widthLTF_.setText(heightLTF_.getText());
        heightLTF_.setText(swap);
    }

    /**
     * Rotates the H and V axes clockwise by rotation degrees within
     * their plane.
     */
    public void rotateClockwise(double rotation) {
        // All eight fields are parsed before anything is written, so one bad field leaves all of
        // them unchanged.
        listenToHAndVAxes(false);
        double hr, hi, hj, hk, vr, vi, vj, vk;
        try {
            hr = Double.valueOf(HR.getText()).doubleValue();
            hi = Double.valueOf(Hi.getText()).doubleValue();
            hj = Double.valueOf(Hj.getText()).doubleValue();
            hk = Double.valueOf(Hk.getText()).doubleValue();
            vr = Double.valueOf(VR.getText()).doubleValue();
            vi = Double.valueOf(Vi.getText()).doubleValue();
            vj = Double.valueOf(Vj.getText()).doubleValue();
            vk = Double.valueOf(Vk.getText()).doubleValue();
        } catch (Throwable trouble) {
            listenToHAndVAxes(true);
            FTCentral.message("Error occurred when trying to read H and V axes.",
                    false);
            return;
        }
        // Computes newH = H cos θ + V sin θ and newV = V cos θ − H sin θ. At 90 degrees this gives
        // H = V and V = −H, matching rotate90R apart from rounding of cos(π/2).
        double thetaRads = rotation * Math.PI / 180.0;
        double cosTheta = Math.cos(thetaRads);
        double sinTheta = Math.sin(thetaRads);
        FastQuaternion H = new FastQuaternion(hr, hi, hj, hk);
        FastQuaternion V = new FastQuaternion(vr, vi, vj, vk);
        // The sine terms are taken from copies because H and V themselves are scaled in place on
        // the following lines.
        FastQuaternion vSin =
                new FastQuaternion(V).times_scalar_n(sinTheta);
        FastQuaternion hSin =
                new FastQuaternion(H).times_scalar_n(-sinTheta);
        FastQuaternion newH = H.times_scalar_n(cosTheta).plus_equal(vSin);
        FastQuaternion newV = V.times_scalar_n(cosTheta).plus_equal(hSin);
        HR.setText(String.valueOf(newH.r));
        VR.setText(String.valueOf(newV.r));
        Hi.setText(String.valueOf(newH.i));
        Vi.setText(String.valueOf(newV.i));
        Hj.setText(String.valueOf(newH.j));
        Vj.setText(String.valueOf(newV.j));
        Hk.setText(String.valueOf(newH.k));
        Vk.setText(String.valueOf(newV.k));
        listenToHAndVAxes(true);
    }

    /**
     * Rotates the H and V axes 90 degrees left.
     */
    public void rotate90L() {
        // A 90-degree turn left: the new H is the old V negated and the new V is the old H. For
        // example, H = i and V = j give H = -j and V = i.
        listenToHAndVAxes(false);
        String swap = HR.getText();
        HR.setText(negateNumberString(VR.getText()));
        VR.setText(swap);
        swap = Hi.getText();
        Hi.setText(negateNumberString(Vi.getText()));
        Vi.setText(swap);
        swap = Hj.getText();
        Hj.setText(negateNumberString(Vj.getText()));
        Vj.setText(swap);
        swap = Hk.getText();
        Hk.setText(negateNumberString(Vk.getText()));
        Vk.setText(swap);
        listenToHAndVAxes(true);
        setView4HVReversal();
        swap = widthLTF_.getText();
        widthLTF_.setText(heightLTF_.getText());
        heightLTF_.setText(swap);
    }

    /**
     * Copies W into H, or into V in w2V, as shown, with no orthonormalization. An invalid W field
     * leaves the axis unchanged.
     */
    public void w2H() {
        if (wTextOkp()) {
            displayAsHAxis(wAxis());
        }
    }

    public void w2V() {
        if (wTextOkp()) {
            displayAsVAxis(wAxis());
        }
    }

    /**
     * The check orthonormalizes H and V first, so the remembered axis is the normalized one.
     */
    public void h2MemH() {
        if (hAndVAxesOkp()) {
            memH_ = hAxis();
        }
    }

    public void v2MemV() {
        if (hAndVAxesOkp()) {
            memV_ = vAxis();
            // W is refreshed only when MemV is one of its two chosen axes.
            setWDisplay(strMemV);
        }
    }

    public void memH2H() {
        displayAsHAxis(memH_);  // dunno about the orthonormalization, yet
    }

    public void memV2V() {
        displayAsVAxis(memV_);  // dunno about the orthonormalization, yet
    }

    class normalizeLNR extends DocuActionListener {
        public normalizeLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            // Orthonormalizes H and V, rebuilds D and refreshes W.
            orthoNormalizeAxes();
        }
    }

    class swapHVLNR extends DocuActionListener {
        public swapHVLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            swapHV();
        }
    }

    /**
     * Rotates the axes 90 degrees right.
     */
    class Rotate90RLNR extends DocuActionListener {
        public Rotate90RLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            rotate90R();
        }
    }

    class RotateArbLNR extends DocuActionListener {
        public RotateArbLNR(String docuText) {
            super(self_, docuText);
        }

        /**
         * Accepts a fractional angle through getDoubleValue and keeps it in the static field
         * before FTCentral applies it. Any failure is reported with its synopsis.
         */
        public void leftClickAction() {
            IntDialog rotateDialog = new IntDialog("", self_,
                    String.valueOf(RotateArbLNR_previousValue_));
            if (!rotateDialog.cancelled_P()) {
                try {
                    RotateArbLNR_previousValue_ =
                            rotateDialog.getDoubleValue();
                    fTCentral_.rotateClockwise(RotateArbLNR_previousValue_);
                } catch (Throwable trouble) {
                    FTCentral.message("Error in FTWindow.RotateArbLNR.  " +
                            FTCentral.getExceptionSynopsis(trouble),
                            true);
                }
            }
        }
    }

    /**
     * Rotates the axes 90 degrees left.
     */
    class Rotate90LLNR extends DocuActionListener {
        public Rotate90LLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            rotate90L();
        }
    }

    class W2HLNR extends DocuActionListener {
        public W2HLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            w2H();
        }
    }

    class W2VLNR extends DocuActionListener {
        public W2VLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            w2V();
        }
    }

    class H2MemHLNR extends DocuActionListener {
        public H2MemHLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            h2MemH();
        }
    }

    class V2MemVLNR extends DocuActionListener {
        public V2MemVLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            v2MemV();
        }
    }

    class MemH2HLNR extends DocuActionListener {
        public MemH2HLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            memH2H();
        }
    }

    class MemV2VLNR extends DocuActionListener {
        public MemV2VLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            memV2V();
        }
    }

    class mouseH2LNR extends DocuActionListener {
        public mouseH2LNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.mouseNewHAxis();
        }
    }

    class mouseV2LNR extends DocuActionListener {
        public mouseV2LNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.mouseNewVAxis();
        }
    }

    class ColorMapLNR extends DocuActionListener {
        public ColorMapLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.showColorGuideEditor(null);
        }
    }

    class MsgLNR extends DocuActionListener {
        public MsgLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.setMessagesVisible(self_);
        }
    }

    class TrapLNR extends DocuActionListener {
        public TrapLNR(String docuText) {
            super(self_, docuText);
        }

        public void leftClickAction() {
            fTCentral_.showTrapFrame();
        }
    }

    /**
     * When a text-driven update has set the flag, skips one event and clears the flag. Otherwise
     * it acts only when the event's value equals the scrollbar's current value.
     */
    class ScrollLNR implements AdjustmentListener {
        public void adjustmentValueChanged(AdjustmentEvent event) {
            if (disableDMutualUpdating_p_) {
                disableDMutualUpdating_p_ = false;
                return;
            }
            int degrees = event.getValue();
            if (degrees == dScrollbar_.getValue()) {
                // act only on the scrollbar's current value
                orthoNormalizeAxes();
                // Writing the angle text lets DTextLNR, attached to dText_, recompute D and W from
                // it.
                dText_.setText(String.valueOf(degrees));
            }
        }
    }

    class DTextLNR implements TextListener {
        public void textValueChanged(TextEvent textEvent) {
            updateDandWforNewD();
        }
    }

    /**
     * The flag is set for the duration of this update so that any scrollbar event it causes is
     * skipped instead of feeding back into the text.
     */
    private void updateDandWforNewD() {
        // Accepts 0 to 360 inclusive, and the cast truncates, so 45.7 puts the scrollbar at 45
        // while D is rotated by the 45.7 in the text.
        disableDMutualUpdating_p_ = true;
        orthoNormalizeAxes();
        try {
            double d = Double.parseDouble(dText_.getText());
            if ((0.0 <= d) && (d <= 360.0)) {
                dText_.setForeground(Color.black);
            } else {
                dText_.setForeground(Color.red);
                return;  // bad. exit without changing dScrollbar_
            }
            dScrollbar_.setValue((int) d);
            rotateBetweenPerpendiculars();
        } catch (Throwable anyException) {
            // not a number
            dText_.setForeground(Color.red);
        } finally {
            // Cleared in finally, so the early return and the exception path also leave the flag
            // off.
            disableDMutualUpdating_p_ = false;
        }
    }

    class WScrollLNR implements AdjustmentListener {
        public void adjustmentValueChanged(AdjustmentEvent event) {
            if (disableWMutualUpdating_p_) {
                disableWMutualUpdating_p_ = false;
                return;
            }
            int degrees = event.getValue();
            if (degrees == wScrollbar_.getValue()) {
                // act only on the scrollbar's current value
                orthoNormalizeAxes();
                wText_.setText(String.valueOf(degrees));
            }
        }
    }

    class WTextLNR implements TextListener {
        public void textValueChanged(TextEvent textEvent) {
            // Same steps as updateDandWforNewD, applied to the W angle, except that the flag is
            // not cleared here. It stays set until WScrollLNR skips an event and clears it.
            disableWMutualUpdating_p_ = true;
            orthoNormalizeAxes();
            try {
                double d = Double.parseDouble(wText_.getText());
                if ((0.0 <= d) && (d <= 360.0)) {
                    wText_.setForeground(Color.black);
                } else {
                    wText_.setForeground(Color.red);
                    return;  // bad. exit without changing wScrollbar_
                }
                wScrollbar_.setValue((int) d);
                // Recomputes W from the two chosen axes and the new angle.
                setWDisplay(null);
            } catch (Throwable anyException) {
                // not a number
                wText_.setForeground(Color.red);
            }
        }
    }

    class ChoiceLNR implements ItemListener {
        ChoiceLNR() {
        }

        public void itemStateChanged(ItemEvent event) {
            // A null name makes the recomputation unconditional, whichever list changed.
            setWDisplay(null);
        }
    }

    /**
     * A TextField that acts when the user presses Enter.  Only the
     * loop name field responds.
     */
    class WatchedText extends TextField
            implements ActionListener {
        /**
         * Compared with equals in actionPerformed. Only "looperText_" has any behaviour.
         */
        final String id_;

        /**
         * @param initValue - initial text.
         * @param width     - number of columns.
         * @param fieldID   - identifies which field this is.
         */
        WatchedText(String initValue,
                    int width,
                    String fieldID) {
            super(initValue, width);
            id_ = fieldID;
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Only the loop-name field reacts to Enter. The angle fields are handled by their text
            // listeners.
            if (id_.equals("looperText_")) {
                String rawLoopersName = looperText_.getText();
                // The typed name is translated by FTCentral first. An unknown result turns the
                // text red and stops. A known one turns it black, is handed to FTCentral, and is
                // written back into the field, with its labels, by importLooper.
                String loopersName =
                        fTCentral_.translateLoopName(rawLoopersName);
                FTLooper loop = fTCentral_.findLoopObject(loopersName);
                if (loop == null) {
                    looperText_.setForeground(Color.red);
                    return;
                }
                looperText_.setForeground(Color.black);
                fTCentral_.setLoooper4ParmFrame(loopersName);
                importLooper(loopersName); // update the labels in the display.
            }
        } // end WatchedText.actionPerformed
    } // end WatchedText

}

package us.dorvetia.fractaltop;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.JPopupMenu;

import us.dorvetia.fractaltop.FractalLoops.FTLooper;

/**
 * A class to keep track of FrctlTop bookkeeping.
 */
public class FTCentral extends Frame
{

  // ============= Static variables ===============
  /** Pointer back to the one class instance. */
  private static FTCentral self_;

  /** Name of the Frame, when just starting up. */
  public static final String appName = "FrctlTop";
  public static final String oldAppName = "JavaQuat";

  /** Default pixel dimensions of which frames come into existence. */
  public static final int defaultWidth = 550;
  public static final int defaultHeight = 550;

  // Values to set FTCentral.awaiting.
  private static final int NOTHING = 0;
  private static final int MOUSE_H_AXIS_NEEDS_2_PTS = 3;
  private static final int MOUSE_H_AXIS_NEEDS_1_PT = 4;
  private static final int MOUSE_V_AXIS_NEEDS_2_PTS = 5;
  private static final int MOUSE_V_AXIS_NEEDS_1_PT = 6;

  // Values for last active window indicator.
  public static final int IMAGE_FRAME = 0;
  public static final int PARM_FRAME = 1;
  // FTWindow is 2 but with no code.
  public static final int TRAP_FRAME = 3;
  // ================ End of static variables =================

  // Fully qualified package name.
  public String package_;

  /** Which mouse operation are we performing, if any. */
  private int awaiting_ = NOTHING;

  /** Place to save first mouse click coordinates, if any. */
  private final Dimension firstXY_ = new Dimension(0, 0);

  /** Active list of currently "live" FTWindow objects. */
  private final ArrayList<FTWindow> frameList_ = new ArrayList<>(10);

  /** Frame numbers assigned in sequence. */
  private int frameNumber_ = 1;

  /** At debug time, direct user and program messages here. */
  private static MsgFrame msgFrame_;

  /** Non-static Hash map of one instance of each loop. */
  private final HashMap<String, FTLooper> loopers_ = new HashMap<>(150);

  /** Pointer to currently active window. */
  private FTWindow activeFrame_;

  /** Indicate which Frame last caused FractalSpec to be assigned. */
  private Window parmFrameSetBy_ = null;

  /** Canvas in the current active window. */
  private FTCanvas activeCanvas_ = null;

  /** One instance of the parameter frame. */
  private final ParmFrame parmFrame_;

  /** One instance of the trap frame. */
  private TrapFrame trapFrame_ = null;

  /** Defaults for width and height to include side bars and fit nicely. */
  private int lastWidth_ = 400;
  private int lastHeight_ = 400;

  /** Which displayable window had the focus last. */
  private int lastActiveWindow_ = IMAGE_FRAME;

  /**
   * Which frame had the focus last that draws an image and which code can be
   * selected for ("calculate id" and "use existing code").
   */
  private int lastImageWindow_ = IMAGE_FRAME;

  /**
   * Dialog to edit active color guide (and standard color guide) with.
   */
  private ColorGuideEditor colorGuideEditor_ = null;

  /**
   * Starts out as true and is ignored (but doesn't cause problems) when a
   * looper's defauls are loaded for the PrmFrame.
   */
  private boolean parmFrameNeverInitializedP_ = true;

  /** Logging enabled if true. */
  private boolean logging_ = false;

  /** Write url to log entry if true. */
  private boolean write2URLP_ = false;

  /** User wants to make a comment before each log entry if true. */
  private boolean userWantsToAddCOmmentP_ = false;

  /**
   * When internal boolean logging_ is true then this variable holds the output
   * path for the log entries.
   */
  private String logPathname_ = null;

  /** Serial number on current log entry. */
  private int logEntryNumber_ = 0;

  /** Size offset, set under Calculate menu. */
  private int enlargePixels_;

  /** Rightward offset, set under Calculate menu. */
  private int rightPixels_;

  /** Downward offset, set under Calculate menu. */
  private int downPixels_;

  /** Toward w offset, set under Calculate menu. */
  private int onWPixels_;

  /** Time stamp for use in some calculations. */
  private final Date last_time_;

  /** Start out with none defined. */
  private final int last_color_map_index_ = -1;


  /**
   * Documentation indexed by first line of docs (first line is button text).
   */
  private static final HashMap<String, String> documentation_ = new HashMap<>();

  /** True when we're in the debug mode (terminated from outside of program). */
  private boolean debugP_ = false;

  // =================== Methods ===================== //

  public FTCentral(final String[] args)
  {
    // The static pointer is set first because static helpers reach the instance through it.
    self_ = this;
    final Class thisClass = getClass();
    final Package pkg = thisClass.getPackage();
    package_ = pkg.toString();
    new Properties();
    // Package.toString gives "package name", so the word and the following space are cut off,
    // leaving the name used for loop class lookup.
    if (package_.startsWith("package"))
    {
      package_ = package_.substring("package".length() + 1);
    }
    // The message frame must exist before anything below can call message().
    msgFrame_ = new MsgFrame("Messages", 600, 660);

    // Set up the one parameters frame.
    parmFrame_ = new ParmFrame(FTCentral.this);
    parmFrame_.setVisible(false);

    // Set up the initial active window and canvas and reroute
    // pointers to the one spec object to the new Canvas.
    activeFrame_ = new FTWindow(this, defaultWidth, defaultHeight);
    activeCanvas_ = activeFrame_.canvas();

    activeCanvas_.revalidate();
    // Use spec from active Frame's canvas for consistency.
    setParameters(activeFrame_.canvas().spec());

    // Set default geometry for the active FTWindow.
    final FTLooper flop = findLoopObject(getParmFrameLooperName());
    if (flop != null)
    {
      setLooperDefaults(flop);
      // Pushes the spec back into the canvas as a fresh copy after the defaults are applied.
      parametersToCanvas(activeCanvas_);
    }
    frameList_.add(activeFrame_);
    last_time_ = new Date();

    // Complete setup of parms, active Canvas entries.
    parmFrame_.addToWindowsMenu(activeFrame_);

    // Complete setup of color mapping for currently active Canvas.
    colorGuideEditor_ = new ColorGuideEditor(this);

    // Complete additional setting-up.
    colorGuideEditor_.addToPortMenus(activeFrame_);
    colorGuideEditor_.exportColorSet("New Standard", activeFrame_);

    // Read the built-in documentation.
    readDocumentationFile();

    // The trap frame is built last; static trap helpers dereference it, so they are not usable
    // until construction ends.
    trapFrame_ = new TrapFrame(FTCentral.this);

    // Make the initial FTWindow visible.
    activeFrame_.setVisible(true);

  }

  /**
   * Set whether or not we are in debug mode set from outside of program.
   * 
   * @param x
   *          New setting.
   * 
   * @return The previous settng.
   */
  public boolean setDebugP(final boolean x)
  {
    final boolean value_to_return = debugP_;
    debugP_ = x;
    return value_to_return;
  }

  /**
   * 
   * @return True if we are in the debug mode (terminated from outside of
   *         program).
   */
  public boolean debugP()
  {
    return debugP_;
  }

  /** @return Adjustment on count of pixels set under Calculate Menu. */
  public int enlargePixels()
  {
    return enlargePixels_;
  }

  // Set "Enlarge" value.
  public void setEnlargePixels(final int x)
  {
    enlargePixels_ = x;
  }

  /**
   * 
   * @return Count of pixels adjustment set under Calculate Menu.
   */
  public int rightPixels()
  {
    return rightPixels_;
  }

  // Set "Center right" value.
  public void setRightPixels(final int x)
  {
    rightPixels_ = x;
  }

  /**
   * 
   * @return Count of pixels adjustment set under Calculate Menu.
   */
  public int downPixels()
  {
    return downPixels_;
  }

  // Set "Center down" value.
  public void setDownPixels(final int x)
  {
    downPixels_ = x;
  }

  /**
   * 
   * @return Count of pixels adjustment set under Calculate Menu.
   */
  public int onWPixels()
  {
    return onWPixels_;
  }

  // Set "On w" value.
  public void setOnWPixels(final int x)
  {
    onWPixels_ = x;
  }

  /**
   * Read parameters file to the ParmFrame and maybe re-draw current fractal
   * image.
   * 
   * @param redraw
   *          - Set to true if the user wants the current window to be rewritten.
   * 
   * @param fileNumber
   *          - The in-memory equivalent of what the user selects on a dialog.
   */
  public void readParms(final boolean redraw, final int fileNumber)
  {
    activeFrame_.readParms(redraw, fileNumber);

  } // readParms().

  /**
   * Write parameter file out through the active window.
   * 
   * @param param_only
   *          - Supress CSV output for drawn image if true.
   * 
   * @param optional_filename
   *          - If this string is non-null, don't bring up the save prompt
   *          dialog.
   */
  public void writeParms(final boolean param_only,
      final String optional_filename)
  {
    activeFrame_.writeParms(param_only, optional_filename);

  } // writeParms(String optional_filename).

  /**
   * Output pixel difference count per pass (plus other info) to a CSV file.
   */
  public void saveActiveCounts()
  {
    activeFrame_.writeCountsCSV();

  } // saveActiveCounts().

  /**
   * Implement JQ_getParmFrameLooperName calling through to ParmFrame.
   * 
   * @return The name of the active loop in the ParmFrame object.
   */
  public String getParmFrameLooperName()
  {
    return (parmFrame_.getParmFrameLooperName());
  }

  /**
   * Change the current looper implementation by naming a new one.
   * 
   * @param x
   *          The name of the new FractalLoop class.
   */
  public void setLoooper4ParmFrame(final String x)
  {
    if (parmFrame_ != null && parmFrame_.importLooper(x))
    {
      whatsDrawnToFrame(activeFrame_);
    }
  }

  /**
   * Set the required defaults for a FractalLoop all at once.
   * 
   * @param drawer
   */
  public void setLooperDefaults(final FTLooper drawer)
  {
    parmFrame_.setLooperDefaults(drawer);
  }

  /**
   * Change the state of whether or not log entries will be kept (also must set
   * the flag).
   * 
   * @param turn_it_on
   *          - whether we want logging on.
   * 
   */
  public void toggleLogging(final boolean turn_it_on)
  {
    // Turning logging on first asks for a file; cancelling switches the ParmFrame back off and
    // leaves the state unchanged.
    if (turn_it_on)
    {
      final FTFileChooser fc = new FTFileChooser(activeFrame_);
      logPathname_ = fc.getWriteFilename("text, txt", false);
      // The user possibly cancelled.
      if (logPathname_ == null)
      {
        int p = 0;
        parmFrame_.setLogging(false);
        message("Logging toggled back off.", false);
        return;
      }
      // Just in case the user didn't enter the file extension.
      if (!logPathname_.endsWith(".text") && !logPathname_.endsWith(".txt"))
      {
        logPathname_ = logPathname_ + ".text";
      }
    }
    // Only change all windows if the state has changed.
    if (logging_ != turn_it_on)
    {
      logging_ = turn_it_on;
      parmFrame_.setLogging(logging_);
      for (final FTWindow f : frameList_)
      {
        f.setLogging(logging_);
      }
    }
  }

  /**
   * 
   * @return True if logging is on.
   */
  public boolean loggingP()
  {
    return logging_;
  }

  /**
   * When in the state permitting logging then this method is responsible for
   * writing the log entry the user has pre-built.
   * 
   * @param spec
   *          - Serialized version of fractal specification to write to the log.
   */
  public synchronized void writeToLog(final FractalSpec spec)
  {
    String label = null;
    if (userWantsToAddCOmmentP())
    {
      label = activeFrame_.getUserComment();
    }
    String entry_leader = "";
    // Entries after the first start with two newlines, giving a blank line between entries in the
    // file.
    if (logEntryNumber_ > 0)
    {
      entry_leader = "\n\n";
    }
    // The entry number is used and then incremented, so numbering starts at 0 and an entry that
    // then fails to write still consumes its number.
    final String s = entry_leader + spec.toString(logEntryNumber_++, label);
    try
    {
      // Opens in append mode so earlier entries are kept; a failure is reported to the message
      // frame, not thrown.
      final FileWriter fw = new FileWriter(logPathname_, true);
      final BufferedWriter bw = new BufferedWriter(fw);
      bw.write(s);
      bw.close();
    }
    catch (final IOException ioe)
    {
      message(
          "FTCentral.writeToLog: ERROR: " + getExceptionSynopsis(ioe), true);
    }
  }

  /**
   * Change the state whether or not write-to-url is enabled on all windows.
   * 
   * @param turn_it_on
   */
  public void toggleWrite2URLP(final boolean turn_it_on)
  {
    // Only change all windows if the state has changed.
    if (write2URLP_ != turn_it_on)
    {
      write2URLP_ = turn_it_on;
      parmFrame_.setWrite2URLP(turn_it_on);
      for (final FTWindow f : frameList_)
      {
        f.setWrite2URLP(turn_it_on);
      }
    }
  }

  /**
   * @param x
   *          - Set Write2URL to true when coming back from previous setting.
   */
  public void setWrite2URLP(final boolean x)
  {
    write2URLP_ = x;
  }

  /**
   * @return true if we want to write a URL in a log entry.
   */
  public boolean write2URLP()
  {
    return write2URLP_;
  }

  /**
   * Change state when the user wants to add a comment everytime a log entry is
   * added.
   * 
   * @param turn_it_on
   */
  public void toggleUserWantsToAddCommentP(final boolean turn_it_on)
  {
    // Only change all windows if the state has changed.
    if (userWantsToAddCOmmentP_ != turn_it_on)
    {
      userWantsToAddCOmmentP_ = turn_it_on;
      parmFrame_.setUserWantsToAddCommentP(turn_it_on);
      for (final FTWindow f : frameList_)
      {
        f.setUserWantsToAddCommentP(turn_it_on);
      }
    }
  }

  /**
   * Restore this state when coming back from previous setting.
   * 
   * @param x
   */
  public void setUserWantsToAddCOmmentP(final boolean x)
  {
    userWantsToAddCOmmentP_ = x;
  }

  /**
   * 
   * @return TRUE if user wants to add a comment whenever a log entry is added.
   */
  public boolean userWantsToAddCOmmentP()
  {
    return userWantsToAddCOmmentP_;
  }

  /**
   * Switch h and v dAxis in ParmFrame.
   */
  public void swapHV()
  {
    parmFrame_.swapHV();
  }

  /**
   * Rotate dAxis in the ParmFrame object by 90 degrees clockwise.
   */
  public void rotate90R()
  {
    parmFrame_.rotate90R();
  }

  /**
   * Rotate dAxis in the ParmFrame object by "angle" degrees for each press --
   * clockwise.
   * 
   * @param angle
   *          - Angle to rotate by.
   */
  public void rotateClockwise(final double angle)
  {
    parmFrame_.rotateClockwise(angle);
  }

  /**
   * Rotate dAxis in the ParmFrame object by 90 degrees counter-clockwise.
   */
  public void rotate90L()
  {
    parmFrame_.rotate90L();
  }

  /**
   * Adjust wAxis so it's not much in deviation from hAxis.
   */
  public void w2H()
  {
    parmFrame_.w2H();
  }

  /**
   * Adjust wAxis so it's not much in deviation from vAxis.
   */
  public void w2V()
  {
    parmFrame_.w2V();
  }

  // memH2H and h2MemH follow the same pattern

  /**
   * Adjust hAxis so it comes closes, de facto, to the previous wAxis.
   */
  public void h2MemH()
  {
    parmFrame_.h2MemH();
  }

  /**
   * Adjust vAxis so it comes closes, de facto, to the previous wAxis.
   */
  public void v2MemV()
  {
    parmFrame_.v2MemV();
  }

  /**
   * Adjust wAxis so it comes closes, de facto, to the previous hAxis.
   */
  public void memH2H()
  {
    parmFrame_.memH2H();
  }

  /**
   * Adjust wAxis so it comes closes, de facto, to the previous vAxis.
   */
  public void memV2V()
  {
    parmFrame_.memV2V();
  }

  /**
   * Draw into active canvas.
   */
  public void drawActiveCanvas()
  {
    activeFrame_.draw();
  }

  /**
   * 
   * @return True if the current active Canvas has ever received notice that a
   *         tracker operation finished.
   */
  public boolean activeCanvasEverFinishedP()
  {
    return activeCanvas_.everFinishedP();
  }

  /**
   * Open a previously saved image file into the current window.
   */
  public void openImage()
  {
    activeFrame_.openImage();
  }

  /**
   * Answer user request to save an image to disk.
   */
  public void saveImage()
  {
    activeFrame_.saveImage();
  }

  /**
   * Pause the current "draw" process.
   */
  public void pauseActiveCanvas()
  {
    activeCanvas_.stop();
  }

  /**
   * Set the state of checkboxes from value in FractalSpec for the active
   * window.
   * 
   * @param spec
   *          - One instance of the FractalSpec object.
   */
  public void setCheckBoxValues4Frame(final FractalSpec spec)
  {
    activeFrame_.setCheckBoxValues(spec);
  }

  // The following methods move an image without removing
  // anything from the iteration volume.

  /**
   * Implement Mation menu choice for making the image smaller or larger.
   * 
   * @param amount
   *          Either 1 or -1.
   */
  public void adjustEnlarge(final int amount)
  {
    activeFrame_.adjustEnlarge(amount);

  } // adjustEnlarge(int amount).

  /**
   * Implement Mation menu choice for adjusting the Center-right.
   * 
   * @param amount
   *          Either 1 or -1.
   */
  public void adjustCenterRight(final int amount)
  {
    activeFrame_.adjustCenterRight(amount);

  } // adjustCenterRight(int amount).

  /**
   * Implement Mation menu choice for adjusting the image "upwards".
   * 
   * @param amount
   *          Either 1 or -1.
   */
  public void adjustCenterUp(final int amount)
  {
    activeFrame_.adjustCenterUp(amount);

  } // adjustCenterUp(final int amount).

  /**
   * Implement Mation menu choice for adjusting the image "to the positive w".
   * 
   * @param amount
   *          Either 1 or -1.
   */
  public void adjustCenterOnW(final int amount)
  {
    activeFrame_.adjustCenterOnW(amount);

  } // adjustCenterOnW(final int amount).

  /**
   * Pop-up a file choser that permits you to select an image file.
   */
  public void openTrapImage()
  {
    openTrapImage(null);
  }

  /**
   * Permit user to select or test an image file to be used for orbit traps.
   * 
   * @param test_only
   *          A filename to be tested without presenting the user with a file
   *          chooser.
   * 
   * @return TRUE on success so the calling routine will know whether to set a
   *         checkbox.
   */
  public boolean openTrapImage(final String test_only)
  {
    return trapFrame_.openTrapImage(test_only, write2URLP_);

  } // openTrapImage(String test_only).

  /**
   * If we have a TrapFrame object ready then see to it that the orbit-trap
   * process(es) reflect the new image.
   */
  public static void trapImageChanged()
  {
    // Throws if called before the trap frame exists; the canvas check covers an open before any
    // canvas was set.
    if (self_.trapFrame_.readyP())
    {
      // Maybe an open can happen BEFORE the canvas is instantiated.
      if (self_.activeCanvas_ != null)
      {
        self_.activeCanvas_.set_other_change_requires_redraw_p(true);
      }
    }
  }

  /**
   * Implement user's wish to have the Trap frame position itself relative to
   * the active piece of artwork.
   */
  public static void setTrapFramePosition()
  {
    if (self_.trapFrame_ != null && self_.activeFrame_ != null)
    {
      // Move Trap frame relative to active frame.
      setLocationRelativeTo(self_.activeFrame_, (self_.trapFrame_), false);
    }
  }

  /**
   * When we bring in a spec from the outside we may also set an orbit-trap GIF
   * pathname. This is how we do it.
   * 
   * @param pathname
   */
  public void setSpecTrapPathname(final String pathname)
  {
    if (activeCanvas_ != null)
    {
      activeCanvas_.setSpecTrapPathname(pathname);
    }
  }

  /**
   * After we have a new BufferedImage available then get it to the Trap frame.
   * 
   * @param image
   * @param load_it
   *          Set to true if we want to display this image to the user.
   */
  public void handleNewTrapImage(final BufferedImage image,
      final boolean load_it)
  {
    trapFrame_.handleNewTrapImage(image, load_it);

  }

  /**
   * @return A pointer to the TrapFrame object.
   */
  public static TrapFrame getTrapFrame_static()
  {
    return self_.getTrapFrame();
  }

  /**
   * @return A pointer to the TrapFrame object.
   */
  public TrapFrame getTrapFrame()
  {
    return trapFrame_;
  }

  /**
   * Save the properties dictionary and exit.
   */
  void timeToQuit()
  {
    Properties.saveDictionary();
    System.exit(0);
  }

  /**
   * Get a copy of the list of all the active Frames.
   * 
   * @return ArrayList of live FTWindow objects.
   */
  ArrayList<FTWindow> activeFrames()
  {
    // Returns a new list, so callers can loop over it while windows are added or removed.
    return new ArrayList<>((frameList_));
  }

  /**
   * 
   * @return Number of active Frames.
   */
  int activeFrameCount()
  {
    return frameList_.size();
  }

  /**
   * 
   * @return Number of Frames ever made.
   */
  int frameCount()
  {
    return frameNumber_;
  }

  /**
   * 
   * @param frameNumber
   * @return The FTWindow object for a of a given number, if an active one
   *         exists, "null" otherwise.
   */
  public FTWindow getFrame(final int frameNumber)
  {
    for (int i = 0; i < activeFrameCount(); i++)
    {
      if ((frameList_.get(i).frameNumber()) == frameNumber)
      {
        return frameList_.get(i);
      }
    }
    return null;
  }

  /**
   * Returns frameNumber when a live window has it; otherwise the smallest live number above it,
   * or, when none is higher, the smallest live number. Throws when the list is empty.
   */
  public int getFrameNumberOrNext(final int frameNumber)
  {
    int first = (frameList_.get(0).frameNumber());
    for (int i = 0; i < activeFrameCount(); i++)
    {
      int t = (frameList_.get(i).frameNumber());
      if (t == frameNumber)
      {
        return (frameNumber);
      }
      // Frame number not found yet.  If we're searching UP then use the
      // first value over frameNumber if any.  If not then descend to
      // next lower and restart search for higher.
      if (first > frameNumber)
      {
        if (t < first)
        {
          first = t;
        }
      }
      else
      {
        // While the best candidate is at or below the target, any number above the target or below
        // the candidate replaces it, so the search can move up past the target or down to wrap
        // around.
        if (t < first || t > frameNumber)
        {
          first = t;
        }
      }
    }
    return (first);
  }

  /**
   * 
   * @param frameNumber1
   *          First Frame to compare.
   * @param frameNumber2
   *          Second Frame the be compared.
   * @return True if the two Frames are compatible for a zoom operation.
   */
  public boolean compatibleForZoomP(final int frameNumber1,
      final int frameNumber2)
  {
    final FTWindow first = getFrame(frameNumber1);
    final FTWindow second = getFrame(frameNumber2);
    if (first == null)
    {
      message("There is no window #" + frameNumber1, true);
    }
    if (second == null)
    {
      message("There is no window #" + frameNumber2, true);
    }
    return (first != null && second != null && first
        .compatibleForZoomP(second));
  }

  /**
   * Increments frameNumber_, and returns old value.
   * 
   * @return frameNumber_, prior to incrementing.
   */
  synchronized int incFrameCount()
  {
    // Numbers are handed out once and never reused, starting at 1, even after windows close.
    return (frameNumber_++);
  }

  /**
   * Remove a FTWindow from the list of active Frames.
   * 
   * @param window
   *          - Which window to remove.
   */
  void removeFrame(final FTWindow window)
  {
    // BE CAREFUL TO NEVER EVER REMOVE THE LAST FRAME.
    if (frameList_.size() > 1)
    {
      // Remove the frame from the Windows menus of the ParmFrame, the color
      // guide editor and all remaining Frames.
      frameList_.remove(window);
      parmFrame_.removeFromWindowMenu(window.frameNumber());
      colorGuideEditor_.removeFromPortsMenus(window.frameNumber());
      for (final FTWindow f : frameList_)
      {
        if (f != window)
        {
          f.removeFromWindowMenu(window.frameNumber());
        }
      }
      // The list is already shortened here, so get(0) is a different live window that becomes
      // active and feeds its checkboxes to the ParmFrame.
      if (activeFrame_ == window)
      {
        // Must always have a workable, active Frame.  User cannot kill
        // last remaining Frame, so there must be another Frame to fall to.
        final FractalSpec t = new FractalSpec();
        activeFrame_ = frameList_.get(0);
        activeFrame_.getCheckBoxValues(t);
        parmFrame_.setCheckBoxValues(t);
      }
      window.dispose();
      // Any failure while reactivating is ignored so the close has already finished its removal.
      try {
        activateMe(activeFrame_);
      }
      catch(Throwable tr) {}
    }
  }

  /**
   * Set a color map in the active main Canvas from the one held by a
   * ColorGuideEditor.
   *
   * @param colors
   *          - Colors that represent the current map.
   */
  public void setActiveColorGuide(final Color[] colors)
  {
    if (activeCanvas_ != null)
    {
      activeCanvas_.setColorGuide(colors);
      return;
    }
    message("Attempt to set fractal colors from a picture failed for lack of "
        + "an active Canvas.",
      false);
  }

  /**
   * Open a new FTWindow and configure it from the ParmFrame.
   * 
   * @param preserveResolution
   *          - If non-null, position the new window relative to the active
   *          window; otherwise relative to the ParmFrame.
   */
  void makeNewFrame(final FTWindow preserveResolution)
  {
    final FTWindow currentWindow = activeFrame_;
    final Dimension wh = parmFrame_.exportWH();
    // A zero width or height from the ParmFrame keeps the last used size; the getSize result is
    // not used.
    if (wh.getWidth() * wh.getHeight() == 0)
    {
      currentWindow.getSize();
    }
    else
    {
      lastWidth_ = (int) (wh.getWidth());
      lastHeight_ = (int) (wh.getHeight());
    }
    final FTWindow flop = new FTWindow(this, lastWidth_, lastHeight_);
    // Make this new window completely configured and operational.
    frameList_.add(flop);
    // This calls FTCanvas.importParameters.
    parmsSpecToWindow(flop);
    // All checkboxes and other "on" fields should be the same as is
    // current in the ParmFrame.
    flagsToFrame(flop);
    // Clone the drawn stuff.
    whatsDrawnToFrame(flop);

    // Position new Frame where user probably wants it.
    if (preserveResolution != null)
    {
      setLocationRelativeTo(currentWindow, flop, true);
    }
    else
    {
      setLocationRelativeTo(parmFrame_, flop, true);
    }
    // Duplicate the ColorGuide.
    final Color[] cg = currentWindow.canvas().getColorGuideCopy();
    flop.canvas().setColorGuide(cg);
    flop.setVisible(true);
    // Add the new Frame to the ParmFrame Windows menu.
    parmFrame_.addToWindowsMenu(flop);
    // Add the new Frame to the port menus of the color guide editor.
    colorGuideEditor_.addToPortMenus(flop);
    // Cross-link the Windows menus of the new Frame and all other Frames.
    for (final FTWindow f : frameList_)
    {
      if (f != flop)
      {
        // Add new Frame to each previously existing Frame.
        f.addToWindowsMenu(flop);
        // Add each previously existing Frame to the new one.
        flop.addToWindowsMenu(f);
      }
    }
  } // makeNewFrame()

  /**
   * Add or remove the trap frame in the color set editor's port menus.
   * 
   * @param addP
   */
  public void showTrapFrameInColorSetEditor(final boolean addP)
  {
    colorGuideEditor_.addTrapFrameToPortMenus(addP);
  }

  /**
   * Perform the task of simply outputting a message to the msgFrame_ object
   * (without a time stamp).
   * 
   * @param frag
   *          - Message to put out to user.
   */
  public static void simpleMessage(final String frag)
  {
    msgFrame_.addMessageLn(frag);
  }

  /**
   * Perform the task of outputting a message to the msgFrame_ object.
   * 
   * @param frag
   *          - Message to put out to user.
   * @param raise_to_top
   *          - If true then make the message frame visible AND raise it to the
   *          top.
   */
  public static void message(final String frag, final boolean raise_to_top)
  {
    final String stampify = "(" + DateFormat
        .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date())
        + ") - " + frag;
    msgFrame_.addMessageLn(stampify);
    if (raise_to_top == true)
    {
      if (msgFrame_.isVisible() == false)
      {
        msgFrame_.setVisible(true);
      }
      msgFrame_.toFront();
    }
  } // message(String frag, boolean raise_to_top)

  /**
   * Perform the task of outputting a message to the msgFrame_ object.
   * 
   * @param frag
   *          - Message to put out to user.
   * @param raise_to_top
   *          - If true then make the message frame visible.
   */
  public void messagePlusTime(final String frag, final boolean raise_to_top)
  {
    msgFrame_.addMessageLn(frag);
    final StringBuilder sb = new StringBuilder();
    sb.append("Above message at: ");
    sb.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        .format(new Date())).append("\n");
    if (raise_to_top == true)
    {
      if (msgFrame_.isVisible() == false)
      {
        msgFrame_.setVisible(true);
      }
    }
    msgFrame_.addMessageLn(sb.toString());
  } // messagePlusTime(String frag, boolean raise_to_top)

  /**
   * Temporary routine to expand out an exception for eyeball analysis.
   * 
   * @param e
   *          - Error to be analyzed and displayed.
   */
  public void stackTraceMessage(final Throwable e)
  {
    final StackTraceElement[] e_array = e.getStackTrace();
    msgFrame_.addMessageLn(" ");
    messagePlusTime("---- Error occurred: " + e.getMessage(), true);
    for (int i = 0; i < e_array.length; i++)
    {
      final StackTraceElement sstc = e_array[i];
      msgFrame_.addMessageLn(sstc.toString());
    }
    msgFrame_.addMessageLn("---- End of trace.");
  } // stackTraceMessage(Throwable e).

  /**
   * 
   * @return TRUE if FTCentral.msgFrame_ is currently visible.
   */
  boolean messagesVisible_p()
  {
    return (msgFrame_.isVisible());
  }

  /**
   * Method to position the message Frame and also get it up to the top of the
   * screen.
   * 
   * @param which
   *          - Window to position the message frame relative to.
   */
  public void setMessagesVisible(final Window which)
  {
    if (! msgFrame_.isVisible())
    {
      setLocationRelativeTo(which, msgFrame_, false);
    }
    // Make the target visible.
    msgFrame_.setVisible(true);
    // Raise target to top.
    msgFrame_.toFront();
    msgFrame_.setExtendedState(Frame.NORMAL);
  } // setMessagesVisible()

  /**
   * Provide a sort of thin call-intercept service for loop objects.
   * 
   * BE SURE TO ADD CODE FOR ANY NEW LOOPER HERE.
   * 
   * @param loopName
   *          - The name of the non-translated name of a FractalLoop object.
   * 
   * @return The same name or one that points to the non-translated name of a
   *         FractalLoop object.
   */
  public String translateLoopName(final String loopName)
  {
    // Map legacy loop names onto current class names.
    if (loopName.equals("CpxPower2"))
    {
      return ("Mandelbrot");
    }
    if (loopName.equals("Loop22"))
    {
      return ("Mandelbrot");
    }
    else if (loopName.equals("CpxPower3") || loopName.equals("Mandelcube") ||
             loopName.equals("Loop23"))
    {
      return ("MandelCube");
    }
    else if (loopName.equals("CpxPower4"))
    {
      return ("Loop24");
    }
    else if (loopName.equals("CpxPower5"))
    {
      return ("Loop25");
    }
    else if (loopName.equals("TetPower2"))
    {
      return ("LoopTetra2Qtn");
    }
    else if (loopName.equals("HcxPower2"))
    {
      return ("HcxPower2");
    }
    else if (loopName.equals("LoopTetraNP"))
    {
      return ("LoopTetra1FF");
    }
    else if (loopName.equals("MandelbrotGIFTrap"))
    {
      return ("MandelbrotTrap");
    }
    else if (loopName.equals("MandelcubeGIFTrap"))
    {
      return ("MandelcubeTrap");
    }
    return (loopName);

  } // translateLoopName(loopName).

  /**
   * Locate the loop object that corresponds to an old style iterator function
   * name.
   * 
   * @param name
   *          - The name of the iteration function to look for.
   * 
   * @return FractalLoop object of the named type OR NULL if one cannot be found
   *         for the name requested.
   */
  public FTLooper findLoopObject(final String name)
  {
    Class who;
    FTLooper wru;

    // Translate legacy loop names into current names.
    final String name_x = translateLoopName(name);
    // See if we've had to instantiate this Object before and, if so,
    // no need to do it again.
    if ((wru = loopers_.get(name_x)) != null)
    {
      return (wru);
    }
    try
    {
      wru = null;

      // BE SURE TO ADD CODE TO translateLoopName FOR ANY NEW LOOPER HERE.
      who = Class.forName(package_ + ".FractalLoops." + name_x);

      if (who != null && FTLooper.class.isAssignableFrom(who))
      {
        final Object o = who.getConstructor().newInstance();
        wru = (FTLooper) o;
        loopers_.put(name_x, wru);
      }
      else
      {
        message(
            "Class " + name_x + " does not implement the JQLooper interface.",
            true);
      }
    }
    catch (final InstantiationException ie)
    {
      message("JQCentral.findLoopObject says: \"Error instantiating class "
          + name_x + "\"", true);
    }
    catch (final IllegalAccessException iae)
    {
      message("JQCentral.findLoopObject says: \"Illegal access to class "
          + name_x + "\"", true);
    }
    catch (final ClassNotFoundException cnfe)
    {
      message(
          "JQCentral.findLoopObject says: \"Class " + name_x + " not found.\"",
          true);
    }
    catch (final Throwable t)
    {
      message("JQCentral.findLoopObject ERROR: \""
          + getExceptionSynopsis(t), true);
    }
    // Null when the class is missing, has the wrong type, or cannot be constructed; each case has
    // already shown a message.
    return (wru);

  } // findLoopObject(String name).

  /**
   * Checks "parameters" for a specFrame_ to see if things are right.
   *
   * @return TRUE of FALSE depending on whether internal settings pass muster.
   */
  private boolean checkParameters()
  {
    return (true);

  } // checkParameters().

  /**
   * Put a copy of a canvas's own spec back into that canvas.
   * 
   * @param outgoing
   *          - The victim Canvas.
   */
  public void parametersToCanvas(final FTCanvas outgoing)
  {
    if (checkParameters() == true)
    {
      outgoing.importParameters(new FractalSpec(outgoing.spec()));
    }

  } // parametersToCanvas(FTCanvas outgoing).

  /**
   * Set the frame parameter frame using the caller's specification object.
   * 
   * @param parms
   *          - The specification object to pass to Canvas.
   */
  public void setParameters(final FractalSpec parms)
  {
    setParameters(parms, null);
  }

  /**
   * Set the frame parameter frame using the caller's specification object.
   * 
   * @param parms
   *          - The specification object to pass to Canvas.
   * @param setby
   *          - If this is null then parms are being set by active Canvas by hand
   *          by user.
   */
  public void setParameters(FractalSpec parms, final Window setby)
  {
    // A null spec falls back on the active canvas, so this needs activeCanvas_ set first.
    if (parms == null)
    {
      // Fall back on the active canvas's spec.
      parms = activeCanvas_.spec();
    }
    parms.normalizeAxes();
    parmFrame_.importFractalSpec(parms);

    // A null setby records the parameters as set by hand.
    parmFrameSetBy_ = setby;
    parmFrameNeverInitializedP_ = false;

  } // setParameters(FractalSpec parms, Window setby).

  /**
   * @return Window object that last initialized the ParmFrame.
   */
  public Window getParmsSetBy()
  {
    return (parmFrameSetBy_);
  }

  /**
   * When the parameters are set by user request, reset parmFrameSetBy_ to null.
   */
  public void parmsSetByHand()
  {
    parmFrameSetBy_ = null;
  }

  /**
   * Pick up the parameters from the parameters frame ("my" parameters).
   * 
   * @param outgoing
   *          - The spec object to be filled in.
   * 
   * @return The result of the ParmFrame export.
   */
  public boolean parmsToSpec(final FractalSpec outgoing)
  {
    // The ParmFrame gets a default spec before its first export, so the export never reads
    // uninitialized fields.
    if (parmFrameNeverInitializedP_)
    {
      setParameters(new FractalSpec(true));
    }
    final boolean for_real = parmFrame_.exportToSpec(outgoing);

    // Set a trap pathname right here.
    outgoing.which = translateLoopName(outgoing.which);
    final FTLooper flop = findLoopObject(outgoing.which);
    // When no loop class can be found for the name, findLoopObject returns null and no trap path is set.
    if (flop != null && flop.acceptsTrapGif())
    {
      final String pithy = trapFrame_.pathname();
      // A blank trap path leaves any trap pathname already in the spec unchanged.
      if (pithy != null && ! pithy.trim().isEmpty())
      {
        outgoing.trapPathname = pithy;
      }
    }
    return (for_real);
  }

  /**
   * Pick up the parameters from the given window frame ("my" parameters).
   * 
   * @param sourceWindow
   *          - Source Frame.
   */
  public void windowSpecToParmFrame(final FTWindow sourceWindow)
  {
    final FractalSpec t = new FractalSpec(sourceWindow.canvas().spec());
    parmFrame_.importFractalSpec(t);
  }

  /**
   * Set the given FTCanvas's specification from the notebook (Parm Frame)
   * copy.
   * 
   * @param whichFrame
   */
  public void parmsSpecToWindow(final FTWindow whichFrame)
  {
    final FractalSpec t = new FractalSpec();
    parmFrame_.exportToSpec(t);
    whichFrame.canvas().importParameters(t);

  } // parmsSpecToWindow(FTWindow whichFrame).

  /**
   * Get the flags from the active window to the ParmFrame.
   */
  public void flagsToParmFrame()
  {
    final FractalSpec t = new FractalSpec();
    activeFrame_.exportFlags(t);
    parmFrame_.importFlags(t);
  }

  /**
   * Export flags from the ParmFrame to the active window.
   */
  public void flagsToActiveFrame()
  {
    flagsToFrame(activeFrame_);
  }

  /**
   * Export flags from the ParmFrame to the given window.
   * 
   * @param which_window
   */
  public void flagsToFrame(final FTWindow which_window)
  {
    final FractalSpec t = new FractalSpec();
    parmFrame_.exportFlags(t);
    which_window.importFlags(t);
  }

  /**
   * Copy the "what's drawn" settings from the ParmFrame to a window.
   * 
   * @param which_window
   *          - The Window to update.
   */
  private void whatsDrawnToFrame(final FTWindow which_window)
  {
    final FractalSpec t = new FractalSpec();
    parmFrame_.exportWhatsDrawn(t);
    which_window.importWhatsDrawn(t);
  }

  /**
   * Same as whatsDrawnToFrame(FTWindow) but does it for the active frame.
   */
  public void whatsDrawnToActiveFrame()
  {
    whatsDrawnToFrame(activeFrame_);
  }

  /**
   * Copy the "what's drawn" settings from a window to the ParmFrame.
   * 
   * @param which_window
   *          - Source frame.
   */
  public void whatsDrawnToParmFrame(final FTWindow which_window)
  {
    final FractalSpec t = new FractalSpec();
    which_window.exportWhatsDrawn(t);
    parmFrame_.importWhatsDrawn(t);
  }

  /**
   * @return The d axis held by the ParmFrame.
   */
  public FastQuaternion parmsDAxis()
  {
    return (parmFrame_.dAxis());
  }

  /**
   * @return The w axis held by the ParmFrame.
   */
  public FastQuaternion parmsWAxis()
  {
    return (parmFrame_.wAxis());
  }

  /**
   * Show the parmFrame_ on the screen.
   */
  public void showParmFrameFor(FTWindow whichWindow)
  {
    if (whichWindow == null)
    {
      whichWindow = activeFrame_;
    }
    // The ParmFrame is reloaded only when the window is not the active one or before the first
    // setup; otherwise its current edits are kept.
    if (whichWindow != activeFrame_ || parmFrameNeverInitializedP_)
    {
      final FTCanvas t = whichWindow.canvas();
      if (t == null)
      {
        message("JQCentral.showParmFramdFor: activeCanvas_ == " + "null.",
          true);
        return;
      }
      parmFrame_.importFractalSpec(t.spec());
    }
    if (parmFrame_.isVisible() == false)
    {
      setLocationRelativeTo(whichWindow, parmFrame_, true);
      parmFrame_.setVisible(true);
    }
    parmFrame_.toFront();
    parmFrame_.setExtendedState(Frame.NORMAL);
    // After the first showing, later calls for the active window keep the ParmFrame's own values.
    parmFrameNeverInitializedP_ = false;
  } // showParmFrameFor(FTWindow w)

  /**
   * Move target_frame so it does not occlude source_frame, if possible;
   * otherwise cascade it from source_frame.
   * 
   * @param source_frame
   *          - The frame to go around.
   * @param target_frame
   *          - The frame to NOT have placed on top of source_frame.
   * @param position_below_first
   *          - If TRUE, try to get target_frame to appear below or above
   *          source_frame first, before trying right and left.
   */
  public static void setLocationRelativeTo(final Window source_frame,
      final Window target_frame, final boolean position_below_first)
  {
    final int step = 20;
    // Need this source frame location to determine where
    final Point lips = source_frame.getLocationOnScreen();
    // not to be.
    final Dimension lis = source_frame.getSize();
    final int lisw = lis.width;
    final int lish = lis.height;

    // Need this to know where source_frame cannot be
    final Dimension tis = target_frame.getSize();
    final int tisw = tis.width;
    final int tish = tis.height;

    // Need this to know when things will not fit.
    final Dimension sips = Toolkit.getDefaultToolkit().getScreenSize();

    // Try to place target frame right under the source.
    if (position_below_first)
    {
      // Below first: only if the target's bottom edge ends above the screen bottom; otherwise try
      // placing it above the source.
      if (lips.y + lish + tish < sips.height)
      {
        // it fits just fine under the first frame.
        target_frame.setLocation(lips.x, lips.y + lish);
        return;
      }
      // It fits above the source frame.
      else if (lips.y >= tish)
      {
        target_frame.setLocation(lips.x, lips.y - tish);
        return;
      }
    }

    // If there's room on the right, snug the new window up to the original one.
    if (lips.x + lisw + tisw < sips.width)
    {
      target_frame.setLocation(lips.x + lisw, lips.y);
      return;
    }
    // Place to left.
    else if (lips.x >= tisw)
    {
      target_frame.setLocation(lips.x - tisw, lips.y);
      return;
    }
    // Try below or above as a second choice.
    else if (! position_below_first)
    {
      // it fits just fine under the first frame.
      if (lips.y + lish + tish < sips.height)
      {
        target_frame.setLocation(lips.x, lips.y + lish);
        return;
      }
      // It fits above the source frame.
      else if (lips.y >= tish)
      {
        target_frame.setLocation(lips.x, lips.y - tish);
        return;
      }
    }

    // Cascade: step away from the source frame toward the screen center.
    int nx = lips.x + ((lips.x > (sips.width / 2)) ? - step : step);
    int ny = lips.y + ((lips.y > (sips.height / 2)) ? - step : step);

    // Pulls the target back so it ends at the screen edge, but never to a negative coordinate.
    if (nx + tisw > sips.width)
    {
      nx = Math.max(0, sips.width - tisw);
    }
    if (ny + tish > sips.height)
    {
      ny = Math.max(0, sips.height - tish);
    }
    // When clamping cancelled the step, nudges 20 pixels again so the target never lands exactly
    // on the source corner.
    if (Math.abs(nx - lips.x) < step)
    {
      nx = lips.x + ((lips.x >= step) ? - step : step);
    }
    if (Math.abs(ny - lips.y) < step)
    {
      ny = lips.y + ((lips.y >= step) ? - step : step);
    }
    target_frame.setLocation(nx, ny);

  } // setLocationRelativeTo(Window source_frame, Window target_frame,
    //                      boolean position_below_first).

  /**
   * Method is called when the TrapFrame gains the focus.
   * 
   * @param setit
   */
  public void setTrapFrameIsTargetP(final boolean setit)
  {
    if (setit)
    {
      // The trap frame counts both as the last active window and as the image window that code
      // choices apply to.
      lastActiveWindow_ = lastImageWindow_ = TRAP_FRAME;
    }
    // Fall back on the image frame.
    else
    {
      lastActiveWindow_ = lastImageWindow_ = IMAGE_FRAME;
    }
  }

  /**
   * Method is called when the ParmFrame gains the focus.
   */
  public void activateParmFrame()
  {
    // See if we need to update ParmFrame to be in synch with the active image
    // Frame.
    if (lastActiveWindow_ != PARM_FRAME)
    {
      final FractalSpec t = new FractalSpec();
      activeFrame_.getCheckBoxValues(t);
      parmFrame_.setCheckBoxValues(t);
      lastActiveWindow_ = PARM_FRAME;
    }
  }

  /**
   * As required, make the FTWindow passed in the one visible to the user.
   * 
   * @param whichFrame
   *          - FTWindow object to be raised to the top.
   */
  public void activateMe(final FTWindow whichFrame)
  {
    activateMe(whichFrame, false);
  }

  /**
   * As required, make the FTWindow passed in the one visible to the user.
   * 
   * @param whichWindow
   *          - FTWindow object to be raised to the top.
   * @param showEntireWindow
   *          - True if we resize so user can watch progress.
   */
  public void activateMe(final FTWindow whichWindow,
      final boolean showEntireWindow)
  {
    // Active windows carry a "* " title prefix; taking it from the old window first keeps exactly
    // one window marked. charAt(0) throws on an empty title.
    if (activeFrame_ != null && activeFrame_.getTitle().charAt(0) == '*')
    {
      // Take out the in-use, active window marker.
      activeFrame_.setTitle(activeFrame_.getTitle().substring(2));
    }
    activeFrame_ = whichWindow;
    activeCanvas_ = activeFrame_.canvas();
    final char firstCharOfTitle = activeFrame_.getTitle().charAt(0);
    if (firstCharOfTitle != '*')
    {
      activeFrame_.setTitle("* " + whichWindow.getTitle());
    }

    // Make sure some stuff carries over, especially checkboxes.
    if (showEntireWindow == false)
    {
      flagsToParmFrame();
    }
    // But in this case revert to believing the window has what the user
    // needs to see.
    else
    {
      activeFrame_.resizeForDraw(activeCanvas_.spec().pix_width,
        activeCanvas_.spec().pix_height);
      flagsToActiveFrame();
    }
    // Make this code unmistakably the one in the compiled code menu item.
    activeFrame_.setCompiledCodeMenuItem();

    // Activating any image window resets the focus marker so activateParmFrame resyncs checkboxes
    // on the next ParmFrame focus.
    lastActiveWindow_ = IMAGE_FRAME;
    whichWindow.repaint();
  }

  /**
   *
   * @param newActiveCanvas
   */
  public void setActiveCanvas(final FTCanvas newActiveCanvas)
  {
    activeCanvas_ = newActiveCanvas;
    activeFrame_ = newActiveCanvas.parent();
  }

  /**
   * When an mouse click is detected let it be.
   * 
   * @param whereFrom
   *          - The FTCanvas object that was last clicked on.
   * @param specWhereFrom
   *          - The specification portion of the master Canvas.
   * @param me
   *          - The triggering mouse event.
   * 
   * @return TRUE if the click was used by an axis operation, FALSE otherwise.
   */
  public boolean receivePoint(final FTCanvas whereFrom,
      final FractalSpec specWhereFrom, final MouseEvent me)
  {
    lastImageWindow_ = IMAGE_FRAME;
    // Clicks from a canvas that is not active are ignored and do not move the two-click axis
    // state.
    if (whereFrom != activeCanvas_)
    {
      return (false);
    }

    // We create a new temporary center to use.
    final BigQuaternion newCenter = new BigQuaternion();
    // rangeOver chooses which quaternion the click is centered on: 1 gives coeff, 2 gives trans,
    // and anything else gives center.
    if (specWhereFrom.rangeOver == 1)
    {
      newCenter.assign_from(specWhereFrom.coeff);
    }
    else if (specWhereFrom.rangeOver == 2)
    {
      newCenter.assign_from(specWhereFrom.trans);
    }
    else
    {
      newCenter.assign_from(specWhereFrom.center);
    }

    final double xx = me.getX();
    final double yy = me.getY();

    // Capture first point for possible axis operation.
    if (awaiting_ == MOUSE_H_AXIS_NEEDS_2_PTS)
    {
      firstXY_.setSize(xx, yy);
      awaiting_ = MOUSE_H_AXIS_NEEDS_1_PT;
      return (true);
    }

    // Capture first point for possible axis operation.
    if (awaiting_ == MOUSE_V_AXIS_NEEDS_2_PTS)
    {
      firstXY_.setSize(xx, yy);
      awaiting_ = MOUSE_V_AXIS_NEEDS_1_PT;
      return (true);
    }

    // With no axis operation pending, a click copies the canvas's spec into the ParmFrame and is
    // reported as unused.
    if (awaiting_ == NOTHING)
    {
      // Default is to pass these parameters along to ParmFrame.
      parmFrame_.importFractalSpec(specWhereFrom);
      return (false);
    }

    if (awaiting_ == MOUSE_H_AXIS_NEEDS_1_PT ||
        awaiting_ == MOUSE_V_AXIS_NEEDS_1_PT)
    {
      // Screen y grows downward, so dy is flipped to make upward drags positive.
      final double dx = xx - firstXY_.getWidth();
      final double dy = firstXY_.getHeight() - yy;
      // Two clicks on the same pixel give size 0, so c and s become NaN and the axes fail to
      // normalize; that case ends in the "Problem setting axes" message.
      final double size = Math.sqrt(dx * dx + dy * dy);
      // This process has a new hAxis.
      double c, s;
      if (awaiting_ == MOUSE_H_AXIS_NEEDS_1_PT)
      {
        // For an H axis, (c, s) is the unit direction of the drag measured from the current h
        // axis; e.g. a drag of dx 30, dy 40 gives c 0.6 and s 0.8.
        c = dx / size;
        s = dy / size;
      }
      else
      {
        // For a V axis the drag gives the new v direction, so the pair is turned a quarter turn to
        // get the matching h direction; e.g. dx 30, dy 40 gives c 0.8 and s -0.6.
        c = dy / size;
        s = - dx / size;
      }
      // New hAxis: vx * c plus vy * s.
      final FastQuaternion newHAxis = specWhereFrom.vx.times_scalar(c).plus(
          specWhereFrom.vy.times_scalar(s));
      // New vAxis: vy * c minus vx * s.
      final FastQuaternion newVAxis = specWhereFrom.vy.times_scalar(c).minus(
          specWhereFrom.vx.times_scalar(s));
      // Make sure it's a unit length.
      newHAxis.normalize_n();

      boolean carryOn = false;
      // Only when v can be made unit length and perpendicular to the new h are both axes handed to
      // the ParmFrame; otherwise neither changes.
      if (newVAxis.normalizePerpendicularTo(newHAxis))
      {
        carryOn = true;
      }
      if (carryOn)
      {
        parmFrame_.setHandVAxes(newHAxis, newVAxis);
      }
      else
      {
        message("FTCentral.receivePoint H: Problem setting axes.", true);
      }
      // Either way the two-click operation ends here, so the next click goes back to plain
      // parameter import.
      awaiting_ = NOTHING;
      return (true);
    }

    return (false);
  }

  /**
   * Set the current page panel fields.
   * 
   * @param panels
   *          Total number of panels vertical and horizontal.
   * 
   * @param pixelsWide
   *          - Total number of pixels across panel.
   * 
   * @param pixelsHigh
   *          - Pixels bottom to top of each panel.
   */
  public void setParmFramePanelFields(final int panels, final int pixelsWide,
      final int pixelsHigh)
  {
    parmFrame_.setPanelFields(panels, pixelsWide, pixelsHigh);
  }

  /**
   * Set the range field in the ParmFrame.
   *
   * @param w
   *          - New range.
   */
  public void setParmFrameRange(final double w)
  {
    parmFrame_.setRange(w);
  }

  /**
   * Scale the vAxis in the ParmFrame.
   * 
   * @param vAxisInRange
   *          - The scale factor for the vAxis.
   */
  public void scaleVAxis(final double vAxisInRange)
  {
    parmFrame_.scaleVAxis(vAxisInRange);
  }

  /**
   * Return the field number of "panels".
   * 
   * @return Number of panels across.
   */
  public int parmFramePanels()
  {
    return (parmFrame_.numberOfPanels());
  }

  /**
   * Return pixels across each panel.
   * 
   * @return Pixels across.
   */
  public int parmFramePixelsWide()
  {
    return (parmFrame_.pixelsWide());
  }

  /**
   * Return pixels bottom to top of each panel.
   * 
   * @return Pixels tall.
   */
  public int parmFramePixelsHigh()
  {
    return (parmFrame_.pixelsHigh());
  }

  /**
   * Implement menu option that places a new v axis over the existing one(s).
   */
  public void mouseNewVAxis()
  {
    // New Y axis will be defined by two points.
    awaiting_ = MOUSE_V_AXIS_NEEDS_2_PTS;

  }

  /**
   * Implement menu option that places a new h axis over the existing one(s).
   */
  public void mouseNewHAxis()
  {
    // New X axis will be defined by two points.
    awaiting_ = MOUSE_H_AXIS_NEEDS_2_PTS;

  } // mouseNewHAxis().

  /**
   * Set the (h,v) ratio to be maintained by the ParmFrame "panels" scrollbars.
   * 
   * @param src
   *          - The ratio to be set.
   */
  public void setHVRatio(final Dimension src)
  {
    parmFrame_.setHVRatio(src);
  }

  /**
   * Get the (h,v) ratio to be maintained by the ParmFrame "panels" scrollbars.
   * 
   * @return The ratio.
   */
  public Dimension getHVRatio()
  {
    return (parmFrame_.getHVRatio());
  }

  /**
   * Find the most reasonable Frame for an orbit window based on the Frame
   * passed in.
   * 
   * @param ablec
   *          - The Frame whose FractalSpec object we'll try to match.
   * 
   * @return Frame number of the last Frame of the same fractal with a wider
   *         range, or of ablec itself if there is none.
   */
  public int findOrbitTargetFor(final FTWindow ablec)
  {
    // Pick up comparison inputs from the caller.
    final double xWidth = ablec.getSpec().getRange();
    final String tArchtype = ablec.getSpec().getWhichFractal();

    // Find something that matches the supplied archtype and
    // is at a wider scale.
    FTWindow lastCandidate = ablec;
    for (final FTWindow cpx : frameList_)
    {
      if (cpx.getSpec().getWhichFractal().equals(tArchtype) &&
          cpx.getSpec().getRange() > xWidth)
      {
        lastCandidate = cpx;
      }
    }
    return (lastCandidate.frameNumber());
  }

  /**
   * Set the box index in the color set editor, if it is visible.
   * 
   * @param numberOfBoxes
   *          - Box index to set.
   */
  public void boxCountInColorMapEditor(final int numberOfBoxes)
  {
    if (colorGuideEditor_.isVisible())
    {
      colorGuideEditor_.setBoxIndex(numberOfBoxes);
    }
  }

  /**
   * Show the colorGuideEditor_ on the screen.
   *
   * @param frameNumber
   *          - Window to position the editor relative to. If null then use
   *          the active frame.
   */
  public void showColorGuideEditor(FTWindow frameNumber)
  {
    if (frameNumber == null)
    {
      frameNumber = activeFrame_;
    }
    if (colorGuideEditor_.isVisible() == false)
    {
      setLocationRelativeTo(frameNumber, colorGuideEditor_, false);
      colorGuideEditor_.setVisible(true);
    }
    colorGuideEditor_.toFront();
    colorGuideEditor_.setExtendedState(Frame.NORMAL);
  }

  /**
   * Find the trap frame and show it.
   */
  public void showTrapFrame()
  {
    if (trapFrame_.isVisible() == false)
    {
      setLocationRelativeTo(activeFrame_, trapFrame_, false);
      trapFrame_.setVisible(true);
      trapFrame_.toFront();
    }
    trapFrame_.setExtendedState(Frame.NORMAL);
    trapFrame_.toFront();
    showTrapFrameInColorSetEditor(true);
  }

  /**
   * @return Either the pathname saved in the TrapFrame object or null if there
   *         is no TrapFrame.
   */
  public static String trapPathname()
  {
    return (self_.trapPathname_nonstatic());
  }

  public String trapPathname_nonstatic()
  {
    if (trapFrame_ != null)
    {
      return (trapFrame_.pathname());
    }
    return null;
  }

  /**
   * The object of this method is to produce a one line synopsis of any
   * Throwable based on the one that was thrown by the system/user.
   *
   * @param throwable
   *          - The object that needs to be looked at to detect origin and cause
   *          of an exception.
   *
   * @return String - Excepton name AT method or path coming into errant Class.
   */
  public static String getExceptionSynopsis(final Throwable throwable)
  {
    // Walks to the innermost cause; null input skips the loop and yields the fixed "null exception
    // mistake" text.
    Throwable thro = throwable;
    // Go back in time to the innermost Throwable cause.
    while (thro != null)
    {
      final Throwable t = thro.getCause();
      if (t == null)
      {
        break;
      }
      thro = t;
    }

    String pithy = thro == null ? "null exception mistake" : thro.getClass()
        .getSimpleName();
    try
    {
      if (thro != null)
      {
        pithy += "  " + thro.getMessage();
      }
      // The innermost cause supplies the name and message, but the location comes from the outer
      // throwable's own stack, which is the one actually thrown here.
      final StackTraceElement[] ste = throwable == null ? new StackTraceElement[] {}
          : throwable.getStackTrace();
      String where = null;

      // Takes the first frame inside this package; when none matches, the loop leaves the last
      // frame in place, and an empty stack leaves where null.
      for (final StackTraceElement s : ste)
      {
        where = s.toString();
        if (where.contains("us.dorvetia.fractaltop"))
        {
          break;
        }
      }
      // If something was found then contract the stack trace element
      // to the class name and what follows.
      if (where != null && where.length() > 1)
      {
        final int open_paren = where.indexOf("(");
        // Searches back from just before "(" (or from the end when there is none) for the dot
        // before the method name; e.g. "a.b.Cls.meth(Cls.java:9)" gives the dot before "meth".
        final int start_of_name = where.lastIndexOf(".",
          open_paren == -1 ? where.length() - 1 : open_paren);
        // Second search finds the dot before the class name, so "a.b.Cls.meth(Cls.java:9)" is
        // trimmed to "Cls.meth(Cls.java:9)"; a name with no package leaves the string unchanged.
        final int class_start = where.lastIndexOf(".",
          ((start_of_name >= 1) ? start_of_name - 1 : where.length() - 1));
        // Guards the substring so a leading dot or no dot at all keeps the full element text.
        if (class_start >= 0 && class_start + 1 < where.length())
        {
          where = where.substring(class_start + 1);
        }
      }
      // With no stack frames this appends " AT null".
      pithy += " AT " + where;
    }
    catch (final Exception x)
    {
      // Any failure while trimming the location is dropped, and whatever part of pithy was already
      // built is returned.
      x.getMessage();  // Keep from getting nasty marks on build.
    }
    return (pithy);
  }

  /**
   * Read documentation file from resource stream.
   */
  private void readDocumentationFile()
  {
    final ClassLoader classLoader = this.getClass().getClassLoader();
    try (InputStream inputStream = classLoader.getResourceAsStream(
        "resources/documentation.text"))
    {
      if (inputStream != null)
      {
        final BufferedReader br = new BufferedReader(new InputStreamReader(
            inputStream));
        String line;
        String buttonText = null;
        StringBuilder sb = new StringBuilder();
        // Lines starting with "//" after trimming are skipped, and a line starting with "*" begins
        // a new entry whose key is the rest of that line.
        while ((line = br.readLine()) != null)
        {
          if (line.trim().startsWith("//"))
          {
            continue;
          }
          if (line.startsWith("*"))
          {
            // Text before the first "*" line is dropped; each earlier entry is stored when the
            // next heading appears.
            if (buttonText != null)
            {
              documentation_.put(buttonText, sb.toString());
            }
            buttonText = line.substring(1);
            sb = new StringBuilder();
            continue;
          }
          sb.append(line);
          sb.append("\n");
        }
        // The last entry has no following heading, so it is stored after the loop.
        if (buttonText != null)
        {
          documentation_.put(buttonText, sb.toString());
        }
      }
      else
      {
        message( "FTCentral.readDocumentationFile - File not found!", true);
      }
    }
    catch (final IOException ioe)
    {
      message(
          "FTCentral.readDocumentationFile Error: " + getExceptionSynopsis(ioe), true);
    }
  }

  /**
   * Find documentation for a specific button.
   *
   * @param buttonText
   *          - The text on the button to look up.
   *
   * @return What the documentation file says about this button.
   */
  public static String findDocString(final String buttonText)
  {
    try
    {
      // Unknown button text yields null, not the stub text.
      return (documentation_.get(buttonText));
    }
    catch (final Throwable e)
    {
      // Make sure we return SOMETHING.
    }
    return ("This is a CATCH stub from FTCentral.findDocString.");
  }

  /**
   * Locate a Dialog relative to the currently active Frame.
   *
   * @param whichDialog
   *          - The dialog to be located.
   */
  public static void setLocationRelativeToActiveFrame(final Dialog whichDialog)
  {
    self_.setLocationRelativeToActiveFrameNonStatic(whichDialog);
  }

  /**
   *
   * @param whichDialog
   *          - The dialog to be located.
   */
  public void setLocationRelativeToActiveFrameNonStatic(
      final Dialog whichDialog)
  {
    whichDialog.setLocationRelativeTo(activeFrame_);
  }

  /**
   * Indicate to user that something is happening by activating the hourglass
   * cursor on the window associated with the supplied EventObejct.
   *
   * @param whichObject
   *          - The object from which we want to get the containing window.
   *
   * @param busy_p
   *          - True if we are busy as a result of whichObject, false otherwise.
   * 
   */
  public static void setBusyCursor(final EventObject whichObject,
      final boolean busy_p)
  {
    final Object triggerer = whichObject.getSource();
    Window w;
    // Events whose source is not a Component leave the cursor untouched.
    if (triggerer instanceof Component)
    {
      if ((w = getWindowAncestor((Component) triggerer)) != null)
      {
        w.setCursor(busy_p ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
            : Cursor.getDefaultCursor());
      }
      else
      {
        message("REMOVE ME from FTCentral.setBusyCursor(EventObject, boolean).",
          true);
      }
    }
  }

  /**
   * Walk up the component hierarchy, following popup menu invokers, to the
   * nearest Window.
   *
   * @param whoseParent
   * @return The nearest ancestor of the given component that is a Window
   *         object, else null when an ancestor cannot be found.
   */
  public static Window getWindowAncestor(final Component whoseParent)
  {
    Component whoBeat = whoseParent;
    // Popup menus are not children of their window, so the walk jumps to the invoking component
    // instead of the parent.
    while (whoBeat != null && !(whoBeat instanceof Window))
    {
      if (whoBeat instanceof JPopupMenu)
      {
        whoBeat = ((JPopupMenu) whoBeat).getInvoker();
      }
      else
      {
        whoBeat = whoBeat.getParent();
      }
    }
    return (Window) (whoBeat == null ? null : whoBeat);
  }

  /**
   * Indicate to user that something is happening by activating the hourglass
   * cursor on the supplied Component.
   *
   * @param whichComponent
   *          - The component to get the wait cursor.
   */
  public static void setBusyCursor(final Component whichComponent)
  {
    whichComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  /**
   * Switch back to the default cursor for a specific object.
   *
   * @param whichComponent
   *          - The component from which the wait cursor must disappear.
   */

  public static void setDefaultCursor(final Component whichComponent)
  {
    whichComponent.setCursor(Cursor.getDefaultCursor());
  }
}

/*
 * Builds a non-modal AWT dialog whose seven grid rows collect a target window number, spot
 * diameter, draw delay, three spot colors, an iteration range, a pixel in the parent window and a
 * depth, then passes them to the target canvas's traceTheOrbit. Every numeric field carries a
 * TextIntLNR, so each edit reruns checkUserEntries_disableRun, which paints bad fields red and
 * enables Mark Pixel and RUN only when their inputs are in range. The pixel can be typed, or
 * filled through setXY once Click pix for X,Y registers the dialog with the parent canvas. Color
 * buttons hold the chosen colors in their backgrounds, which RUN reads at launch, and RUN and STOP
 * set the static abort flag through FTLooper.setAbortTrace.
 */
package us.dorvetia.fractaltop;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.colorchooser.DefaultColorSelectionModel;

import us.dorvetia.fractaltop.FractalLoops.FTLooper;

/**
 * This dialog lets the user mark a point in a FTWindow and then view the orbit
 * of that point in a target window, with the extent of
 * information that the user desires.  This dialog is non-modal.
 */
public class LiveOrbitDialog
         extends Dialog
      implements OrbitXYListener  {

   private final int RIGHT = 0;
   private final int UP    = 1;

   // String constants.  This is here to prevent mis-spellings in code.
   private final String targetString_         = "Target Window",
                        diameterString_       = "Spot Diameter",
                        delayString_          = "Draw Delay (sec)",
                        firstColorString_     = "First Spot Color",
                        currentColorString_   = "Current Spot Color",
                        previousColorString_  = "Prev. Spot Color",
                        fromIterationString_  = "From Iteration",
                        toIterationString_    = "To Iteration",
                        pixelXString_         = "Pixel X",
                        pixelYString_         = "Pixel Y",
                        depthString_          = "Depth",
                        attrAnal1_            = "Attractor",
                        attrAnal2_            = "Analysis",
                        attrAnalAll_          = attrAnal1_ + " " + attrAnal2_;

   /**
    * Starting spot colors. The color buttons hold the live choice from then on, and RUN copies the
    * button backgrounds back into these fields before each trace.
    */
   private Color firstColor_      = new Color(255,  87, 51),
                 currentColor_    = new Color(147, 112, 219),
                 previousColor_   = new Color(154, 205, 50);

   
   /**
    * Every field is parsed with getIntValue, so unparsable text becomes -1 and fails the range
    * checks.
    */
   private final TextField targetText_, fromLoopText_, toLoopText_, 
                           pixels_right_, pixels_up_, diameterText_, delayText_,
                           depthText_;

   private final Button first_color_button_, current_color_button_, 
                        past_color_button_, mark_image_button_, runButton_;
   private final JCheckBox attractor_analysis_checkbox_;

   /**
    * Window whose pixel is traced. Its spec supplies the pixel bounds, the default depth and the
    * fractal to iterate.
    */
   private final FTWindow frame_;
   private final FTCentral fTCentral_;

   /* Just for a convenience in a nested class: */
   private final int tempInt_ = 0;
   /**
    * Inner listener classes pass this to their superclass and register it with the canvas.
    */
   private final LiveOrbitDialog self_;

   //----------------------------------------------------------
   public LiveOrbitDialog(FTWindow  parent,
                                  FTCentral fTCentral)
   {
      // The final false makes the dialog non-modal, so the user can still click the windows while
      // it is open.
      super(parent, "Draw Orbit of Window " +parent.frameNumber() +" Point", 
                                                                      false);
      fTCentral_ = fTCentral;

      ArrayList<Component> components = new ArrayList<Component>();

      frame_   = parent;

      addWindowListener(new MyWindowActionListener());
      self_    = this;

      // Initial target window number. The validation below turns it red if no window with that
      // number exists.
      int defaultWindowTarget = fTCentral_.findOrbitTargetFor(frame_);

      // Seven one-row panels: labels and values for target, diameter and delay; color buttons;
      // labels and values for iterations and pixel; depth and analysis labels with the mark
      // buttons; then the run controls.
      setLayout(new GridLayout(7, 1, 0, 5));
            // 7 panels for instructions, labels & values
      Panel 
         user_parmS_1 = new Panel(),
         user_parmS_2 = new Panel(),
         cKey_panel   = new Panel(),
         xyLabel_panelS_1 = new Panel(),
         xyValue_panelS_2 = new Panel(),
         markPixel_panel = new Panel(),
         runPanel = new Panel();

      add(user_parmS_1);
      add(user_parmS_2);
      add(cKey_panel);
      add(xyLabel_panelS_1);
      add(xyValue_panelS_2);
      add(markPixel_panel);
      add(runPanel);

      user_parmS_1.setLayout(new GridLayout(1, 3));
      Label l = new Label(targetString_);
      l.addMouseListener(new DocuMouseListener(targetString_));
      l.setAlignment(Label.CENTER); user_parmS_1.add(l);
      components.add(l);
      l = new Label(diameterString_);
      l.addMouseListener(new DocuMouseListener(diameterString_));
      l.setAlignment(Label.CENTER);
      user_parmS_1.add(l);
      components.add(l);
      l = new Label(delayString_);
      l.addMouseListener(new DocuMouseListener(delayString_));
      l.setAlignment(Label.CENTER);
      user_parmS_1.add(l);
      components.add(l);

      user_parmS_2.setLayout(new GridLayout(1, 3, 2, 0));
      targetText_   = new TextField(String.valueOf(defaultWindowTarget));
      targetText_.addTextListener(new TextIntLNR());
      user_parmS_2.add(targetText_);
      components.add(targetText_);
      // A diameter of 5 lies inside the accepted range of 2 to 20.
      diameterText_ = new TextField("5");
      diameterText_.addTextListener(new TextIntLNR());
      user_parmS_2.add(diameterText_);
      components.add(diameterText_);
      
      // The delay is in seconds, and 0 means spots are drawn without waiting.
      delayText_ = new TextField("0");
      delayText_.addTextListener(new TextIntLNR());
      user_parmS_2.add(delayText_);
      components.add(delayText_);
      
      cKey_panel.setLayout(new GridLayout(1, 4, 2, 0));

      first_color_button_ = new Button(firstColorString_);
      first_color_button_.setBackground(firstColor_);
      first_color_button_.addActionListener(new ChooseColorLNR(firstColorString_));
      cKey_panel.add(first_color_button_);
      components.add(first_color_button_);
      past_color_button_ = new Button(previousColorString_);
      past_color_button_.setBackground(previousColor_);
      past_color_button_.addActionListener(new ChooseColorLNR(previousColorString_));
      cKey_panel.add(past_color_button_);
      components.add(past_color_button_);
      current_color_button_ = new Button(currentColorString_);
      current_color_button_.setBackground(currentColor_);
      current_color_button_.addActionListener(new ChooseColorLNR(currentColorString_));
      cKey_panel.add(current_color_button_);
      components.add(current_color_button_);

      //----------
      xyLabel_panelS_1.setLayout(new GridLayout(1, 4));
      l = new Label(fromIterationString_);
      l.addMouseListener(new DocuMouseListener(fromIterationString_));
      l.setAlignment(Label.CENTER);
      xyLabel_panelS_1.add(l);
      components.add(l);
      l = new Label(toIterationString_);
      l.addMouseListener(new DocuMouseListener(toIterationString_));
      l.setAlignment(Label.CENTER);
      xyLabel_panelS_1.add(l);
      components.add(l);
      l = new Label(pixelXString_);
      l.addMouseListener(new DocuMouseListener(pixelXString_));
      l.setAlignment(Label.CENTER);
      xyLabel_panelS_1.add(l);
      components.add(l);
      l = new Label(pixelYString_);
      l.addMouseListener(new DocuMouseListener(pixelYString_));
      l.setAlignment(Label.CENTER);
      xyLabel_panelS_1.add(l);
      components.add(l);

      xyValue_panelS_2.setLayout(new GridLayout(1, 4, 2, 0));
      // The default range of 1 to 25 passes validation whenever the depth is at least 25.
      fromLoopText_ = new TextField("1");
      fromLoopText_.addTextListener(new TextIntLNR());
      xyValue_panelS_2.add(fromLoopText_);
      components.add(fromLoopText_);
      toLoopText_   = new TextField("25");
      toLoopText_.addTextListener(new TextIntLNR());
      xyValue_panelS_2.add(toLoopText_);
      components.add(toLoopText_);
      // The pixel defaults to the window center. For example, a width of 640 gives 320.
      String valueToSet = String.valueOf(frame_.getSpec().pix_width/2);
      pixels_right_ = new TextField(valueToSet);
      pixels_right_.addTextListener(new TextIntLNR());
      xyValue_panelS_2.add(pixels_right_);
      components.add(pixels_right_);
      valueToSet = String.valueOf(frame_.getSpec().pix_height/2);
      // Pixel Y is counted upward from the bottom row. Mark Pixel and RUN flip it to a canvas row.
      pixels_up_    = new TextField(valueToSet);
      pixels_up_.addTextListener(new TextIntLNR());
      xyValue_panelS_2.add(pixels_up_);
      components.add(pixels_up_);

      //----------------------------------------------------------------
      markPixel_panel.setLayout(new GridLayout(1, 4));
      Label depthLabel = new Label(depthString_);
      depthLabel.addMouseListener(new DocuMouseListener(depthString_));
      depthLabel.setAlignment(Label.CENTER);
      markPixel_panel.add(depthLabel);
      components.add(depthLabel);
      JLabel a_label = new JLabel(attrAnal1_);
      a_label.setHorizontalAlignment(JLabel.CENTER);
      a_label.setVerticalAlignment(JLabel.BOTTOM);
      a_label.setAlignmentX(0.5f);
      a_label.setAlignmentY(1.0f);
      a_label.addMouseListener(new DocuMouseListener(attrAnalAll_));
      markPixel_panel.add(a_label);
      components.add(a_label);

      mark_image_button_ = new Button("Mark Pixel");
      mark_image_button_.addActionListener(new markPtLNR("Mark Pixel"));
      markPixel_panel.add(mark_image_button_);
      components.add(mark_image_button_);

      Button x_y_button  = new Button("Click pix for X,Y");
      x_y_button.addActionListener(new click4XYLNR("Click pix for X,Y"));
      markPixel_panel.add(x_y_button);
      components.add(x_y_button);

      runPanel.setLayout(new GridLayout(1, 4, 2, 0));

      // The default orbit depth is ten times the source window's depth. For example, a spec depth
      // of 50 gives 500.
      int val = frame_.getSpec().depth;
      depthText_   = new TextField(String.valueOf(val * 10));
      depthText_.addTextListener(new TextIntLNR());
      runPanel.add(depthText_);
      components.add(depthText_);
      attractor_analysis_checkbox_
                   = new JCheckBox(attrAnal2_, false);
      attractor_analysis_checkbox_.addMouseListener(
                         new DocuMouseCkBoxListener(attractor_analysis_checkbox_, 
                               attrAnalAll_));
      components.add(attractor_analysis_checkbox_);
      runPanel.add(attractor_analysis_checkbox_);

      Button stopButton  = new Button("STOP");
      stopButton.addActionListener(new CloseLNR("Orbit:STOP"));
      components.add(stopButton);
      runPanel.add(stopButton);

      runButton_  = new Button("RUN");
      runButton_.addActionListener(new runLNR("Orbit:RUN"));
      runPanel.add(runButton_);
      components.add(runButton_);

      setSize(400, 280);

      String[] fontSpecs = {"Courier", "courier", "Dialog", "dialog", 
                                                        "Times", "times"};
      new FontSetter(fontSpecs, Font.BOLD, 12).setComponentFonts(components);

      FTCentral.setLocationRelativeTo(parent, this, true);

      // Runs once before showing so the initial fields are colored and Mark Pixel and RUN start
      // enabled or disabled to match them. Every field it reads has been assigned by this point.
      checkUserEntries_disableRun();
      setVisible(true);
   }
   //----------------------------------------------------------
   @Override
   public void setXY(int xpixel, int ypixel)
   {
      // Called with pixel coordinates, for example by the canvas after click4XYLNR registers this
      // dialog as its OrbitXYListener.
      pixels_right_.setText(String.valueOf(xpixel));
      pixels_up_.setText(String.valueOf(ypixel));
   }
   //----------------------------------------------------------
   public void setDepth(int depth)
   {
      depthText_.setText(String.valueOf(depth));
   }
   //----------------------------------------------------------
   class markPtLNR
        extends DocuActionListener {

     public markPtLNR(String documentKey)
     {
        super(self_, documentKey);
     }
     @Override
     public void leftClickAction()
     {
        // Reads the fields as typed. This does not depend on the button being enabled.
        int rightV, ydown;
        rightV              = getIntValue(pixels_right_);
        ydown               = getIntValue(pixels_up_);

            // flip up to down:
        int ypixel = frame_.getSpec().pix_height - 1 - ydown;

        FTCanvas tCanvas = frame_.canvas();
        // The cross is drawn on the source window, not on the target.
        tCanvas.drawCrossFlag(rightV, ypixel);

     }
  }
  //---------------------------------------------------
  class click4XYLNR
   extends DocuActionListener
   {
      public click4XYLNR(String documentKey)
      {
         super(self_, documentKey);
      }
      @Override
      public void leftClickAction()
      {
         FTCanvas fCanvas = frame_.canvas();
         // Registers the dialog so the canvas can report a clicked pixel back through setXY.
         fCanvas.addOrbitXYListener(self_);
      }
   }
   //----------------------------------------------------------
   class MyWindowActionListener extends WindowAdapter
   {
      @Override
      public void windowClosing(WindowEvent evt)
      {
         // Closing only hides the dialog. It does not set the abort flag the way STOP does.
         try { setVisible(false); }
         catch (Throwable e) { }
      }
   }
   //----------------------------------------------------------------
   int getIntValue(TextField textField)
   {
      // A null or empty string, spaces or a decimal all make Integer.valueOf throw.
      String s = textField.getText();
      try {
         return (Integer.valueOf(s));
      }
      catch (Throwable t) {
         // -1 is below every lower bound checked in this class, so a bad entry always shows red
         // and blocks its button.
         return (-1);
      }
   }
   //----------------------------------------------------------------
   public class TextIntLNR implements TextListener {
      //----------------------------------------------------------------
      @Override
      public void textValueChanged(TextEvent event)
      {
         checkUserEntries_disableRun();
      }
   }
   //--------------------------------------------------------------
   // Checks the two pixel location fields.  Returns true if they
   // are in a usable state - that is, a Mark Image button
   // would work - and then green-lights that button.
   private boolean checkXY_disableMark()
   {
      int something = 1;
      int anotherSomething = 1;
      FractalSpec   fSpec      = frame_.getSpec(); 

      // Pixel X must lie in 0 to pix_width-1 and pixel Y in 0 to pix_height-1. For example, a
      // width of 640 accepts 0 to 639.
      int right      = getIntValue(pixels_right_);
      int up         = getIntValue(pixels_up_);

      boolean okHere = 0 <= right && right < fSpec.pix_width;
      pixels_right_.setForeground(okHere ? Color.black : Color.red );

      okHere         = 0 <= up && up < fSpec.pix_height;
      pixels_up_.setForeground(okHere ? Color.black : Color.red );

      // Mark Pixel is enabled only when both coordinates are inside the window.
      okHere         = okHere && 0 <= right && right < fSpec.pix_width;

      mark_image_button_.setEnabled(okHere);
      return (okHere);
   }
   //----------------------------------------------------
   private void checkUserEntries_disableRun()
   {
      // Also updates Mark Pixel. Its result then combines with the target check to gate RUN.
      boolean okXY_disableMark = checkXY_disableMark();

      int iamtrue = 1;

      FractalSpec   fSpec      = frame_.getSpec(); 

      int targetNo   = getIntValue(targetText_);
      // An unparsed target number arrives here as -1.
      FTWindow     target      = fTCentral_.getFrame(targetNo);
      FractalSpec  targetSpec  = (target == null) ? null : target.getSpec();

      // The target must resolve to a window, and that window's spec must have rangeOver equal to
      // 0.
      boolean okHere = targetSpec != null && targetSpec.rangeOver == 0;
      targetText_.setForeground(okHere ? Color.black : Color.red );
      if (okHere && okXY_disableMark) {
         ;
      }
      else
         okXY_disableMark = false;

      // Repeats the pixel range checks and folds each into the running flag.
      int right      = getIntValue(pixels_right_);

      okHere         = 0 <= right && right < fSpec.pix_width;
      pixels_right_.setForeground(okHere ? Color.black : Color.red );

      if (okHere && okXY_disableMark)
         ;
      else
         okXY_disableMark = false;

      int up         = getIntValue(pixels_up_);

      okHere         = 0 <= up && up < fSpec.pix_height;
      pixels_up_.setForeground(okHere ? Color.black : Color.red );

      if (okHere && okXY_disableMark)
         ;
      else
         okXY_disableMark = false;

      int depth      = getIntValue(depthText_);
      // Depth must be positive. From this point okHere carries depth, target and pixel validity
      // together into okToDraw.
      okHere         = 0 < depth;
      depthText_.setForeground(okHere ? Color.black : Color.red );
      if (okHere && okXY_disableMark) {
         ;;
      }
      else { okHere = false; }

      int from       = getIntValue(fromLoopText_);
      boolean okToDraw = okHere;

      // From must satisfy 0 <= from < depth, and to must satisfy from <= to <= depth. With depth
      // 500, the range 1..25 passes, but to=600 or from=500 turns red.
      okHere         = 0 <= from && from < depth;
      fromLoopText_.setForeground(okHere ? Color.black : Color.red );
      if (okHere) {
         ;
      }
      else { okToDraw = false; }

      int to         = getIntValue(toLoopText_);

      okHere         = from <= to && to <= depth;
      toLoopText_.setForeground(okHere ? Color.black : Color.red );
      if (okHere) {
         ;
      }
      else { okToDraw = false; }

      int diameter   = getIntValue(diameterText_);

      // Diameter is accepted only from 2 to 20 inclusive.
      okHere         = 2 <= diameter && diameter <= 20;
      diameterText_.setForeground(okHere ? Color.black : Color.red );
      if (okHere)
         ;
      else
         okToDraw = false;

      int delay      = getIntValue(delayText_);

      // Delay is in seconds and must be 0 to 299.
      okHere         = 0 <= delay && delay < 300;
      delayText_.setForeground(okHere ? Color.black : Color.red );
      if (okHere)
         ;
      else
         okToDraw = false;

      // RUN is enabled only when every field checked above is valid.
      runButton_.setEnabled(okToDraw);
   }

   /* A listener to open up the colorChooser for any of the
      three color choosers.
    */
   class ChooseColorLNR
         extends DocuActionListener
   {
      /**
       * Set on each click. The OK listener reads this button and chooser_ to store the selection.
       */
      Component myButton_;
      final CCOK_LNR       okLNR_       = new CCOK_LNR();
      final CCCancel_LNR   cancelLNR_   = new CCCancel_LNR();

      JColorChooser chooser_ = null;

      public ChooseColorLNR(String buttonLabel)
      {
         super(frame_, buttonLabel);
      }
      @Override
      public void leftClickAction()
   {
     /* Bring up a Swing JColorChooser dialog
               */
              myButton_ = (Component)e_.getSource();

              boolean modalFlag = true;
              Color color   = myButton_.getBackground();

              // The chooser opens on the button's current color.
              chooser_ = new JColorChooser(new DefaultColorSelectionModel(color));

              final JDialog       dialog;

              // A modal dialog, so setVisible blocks until the user presses OK or Cancel.
              dialog = JColorChooser.createDialog(frame_,
                                                        "Choose spot color",
                                                        modalFlag,
                                                        chooser_,
                                                        okLNR_,
                                                        cancelLNR_);
              dialog.setVisible(true);
         }

        public class CCOK_LNR
               implements ActionListener
   {
                 @Override
                 public void actionPerformed(ActionEvent evt)
             {
            // Set color per JColorChooser returned value
            myButton_.setBackground(chooser_.getColor());
       }
   }

   public static class CCCancel_LNR
               implements ActionListener
   {
      @Override
      public void actionPerformed(ActionEvent evt)
         {
                // Don't need code for now.
                // Color changer's already preserved.
         }
   }
   }

   /**
   * Traces the orbit of the selected pixel in the target window.
   */
  class runLNR extends DocuActionListener {
     public runLNR(String documentKey)
     {
        super(self_, documentKey);
     }
     @Override
     public void leftClickAction()
     {
        // STOP leaves the shared static flag set, so it is cleared before each new trace.
        FTLooper.setAbortTrace(false);
            //
            // Reset the abort flag, then gather selections
            // for place to draw lines and color sequence.
            //
         FractalSpec    fSpec    = frame_.getSpec();
         // The looper is chosen by the source spec's fractal id. Without orbit support the user is
         // told and nothing is drawn.
         FTLooper     looper   = fTCentral_.findLoopObject(fSpec.which);

         if (looper == null  ||  !looper.traceOrbit_p()) {
            FTCentral.message("Looper does not support traceOrbit operation.", 
                                                                      true);
            return;
         }

         // The dialog's own depth field sets the orbit length, independent of the source window's
         // depth.
         int depth = getIntValue(depthText_);

         int right = getIntValue(pixels_right_);
         int up    = getIntValue(pixels_up_);

         // Same bottom-up flip as Mark Pixel. The pixel is converted to a quaternion using the
         // source window's spec, not the target's.
         int ypixel = fSpec.pix_height - 1 - up;
         QtoPixelPoint qPP = new QtoPixelPoint(fSpec);
         BigQuaternion pointQ  = qPP.getQuaternion(right, ypixel);

         // New quaternions are built from the spec values rather than passing the spec's own
         // objects.
         BigQuaternion coeff        = new BigQuaternion(fSpec.coeff),
                       trans        = new BigQuaternion(fSpec.trans);

         int fromLoop = getIntValue(fromLoopText_);
         int toLoop   = getIntValue(toLoopText_);

         int targetNo          = getIntValue(targetText_);
         FTWindow target       = fTCentral_.getFrame(targetNo);
         // If the target number no longer resolves to a window, nothing happens.
         if (target != null) {
            target.setVisible(true);
            target.toFront();

            // Out-of-range values are clamped again here. With depth 500, from=-3 becomes 0, and
            // to=0 means the full depth. A to of 700 becomes 500, and a to below from is raised to
            // from.
            fromLoop    = (fromLoop <= 0)
                                 ? 0 : Math.min(depth, fromLoop);

            int diameter = getIntValue(diameterText_);
            // Seconds are converted to milliseconds for the reporter's wait.
            int delay    = 1000 * getIntValue(delayText_);

            toLoop      = (toLoop <= 0)
                        ? depth : 
                           Math.max(fromLoop, Math.min(depth, toLoop));

            // Picks up any choice made through the color chooser since the last run.
            firstColor_ = first_color_button_.getBackground() ;
            currentColor_ = current_color_button_.getBackground() ;
            previousColor_ = past_color_button_.getBackground() ;

            target.canvas().traceTheOrbit(target, 
                                    fTCentral_,
                                    looper,
                                    pointQ,
                                    coeff,
                                    trans, 
                                    depth,
                                    attractor_analysis_checkbox_.isSelected(),
                                    fromLoop,
                                    toLoop,
                                    diameter,
                                    delay,
                                    firstColor_,
                                    previousColor_,
                                    currentColor_);
         }
     } // end: leftClickAction
  }
  //---------------------------------------------------
  class CloseLNR
   extends DocuActionListener
   {
      public CloseLNR(String documentKey)
      {
         super(self_, documentKey);
      }
      @Override
      public void leftClickAction()
      {
         // Sets the shared abort flag and hides the dialog. A later RUN clears the flag again.
         FTLooper.setAbortTrace(true);
         self_.setVisible(false);
      }
   }
}

/*
 * Receives the orbit of one point from a looper and draws it live on a target window's canvas.
 * metaData records the depth and reacts to an aborted exit, data turns each iterate into a spot
 * through addOrbitSpot, and finish reports how the sequence ended and tells the canvas the trace
 * is over. startReportedP_ is shared by metaData and data so the "Orbit begun" message is posted
 * once. depth_ comes from metaData, so the OrbitDataCollector built in data and the divergence
 * test in finish see it only if the depth item arrived first. stop sets a flag that makes the next
 * data call throw.
 */
package us.dorvetia.fractaltop;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/**
 * This class is the intermediary between the looper computing
 * the orbit and the target window which displays the
 * resulting image.
 */
public class LiveOrbitReporter implements OrbitReporter {

       final FTWindow                target_;
       final FTCentral               fTCentral_;
       final BigQuaternion           pointA_;
       final BigQuaternion           coeff_, trans_;
       final int                     fromIteration_, toIteration_, diameter_;
       final long                    delay_;
       final Color                   firstColor_, prevColor_, currentColor_;
       final FTCanvas                tCanvas_;
       /**
        * Updated as points arrive. firstPoint_ being null marks that no point has been received
        * yet.
        */
       Point                         firstPoint_     = null, 
                                     prevPoint_      = null;
       final FractalSpec             tSpec_;
       /**
        * Stays 0 until a "depth" metadata item arrives.
        */
       int                           depth_          = 0;
       final QtoPixelPoint           converter_;
       final Graphics                grafix_;

       boolean                       startReportedP_;
       final boolean                 analysisP_;
       OrbitDataCollector            dataCollector_  = null;
       boolean                       abortTrace_;
       boolean                       complexPlaneFractalP_;

   //----------------------------------------------------------
   /**
    * Create this OrbitReporter object for the target window.
    */
   public LiveOrbitReporter(FTWindow       target, 
                            FTCentral      fTCentral,
                            BigQuaternion  pointA,
                            BigQuaternion  coeff_in,
                            BigQuaternion  trans_in,
                            boolean        runAnalysis,
                            int            fromIteration,
                            int            toIteration,
                            int            diameter,
                            long           delay,
                            Color          firstColor,
                            Color          prevColor,
                            Color          currentColor,
                            boolean        complexPlaneFractalP)
   {
      target_        = target;
      fTCentral_     = fTCentral;
      pointA_        = pointA;
      coeff_         = coeff_in;
      trans_         = trans_in;
      fromIteration_ = fromIteration;
      toIteration_   = toIteration;
      diameter_      = diameter;
      delay_         = delay;
      firstColor_    = firstColor;
      prevColor_     = prevColor;
      currentColor_  = currentColor;

      complexPlaneFractalP_  = complexPlaneFractalP;
      analysisP_        = runAnalysis;

      tCanvas_       = target_.canvas();
      tSpec_         = tCanvas_.spec();

      converter_     = new QtoPixelPoint(tSpec_);
      // The graphics context is taken once, when the reporter is created.
      grafix_        = tCanvas_.getGraphics();
      startReportedP_ = false;
      abortTrace_    = false;
   }
   //----------------------------------------------------------
   @Override
   public void alert(String message)
   {
      FTCentral.message(message, true);
   }
   //----------------------------------------------------------
   /**
    * getCenter does what it says.   There being only one center
    * here per renderer.
    */
   public BigQuaternion getCenter()
   {
      return (pointA_);
   }
   //----------------------------------------------------------
   /**
    * Records the depth, and stops the live trace when the
    * exit reason reports an abort.
    */
   @Override
   public void metaData(String name, String value)
   {
      // Posts the start message on whichever call arrives first, this one or data.
      if (!startReportedP_) {
         startReportedP_ = true;
         FTCentral.message("TraceOrbit: Orbit begun", false);
      }
      if ("depth".equals(name)) {
         // Integer.parseInt throws if the depth value is not a plain integer.
         depth_   = Integer.parseInt(value);
      }
      else if ("Exit".equals(name) && value != null
                          && value.startsWith("Aborted")) {
         // An Exit value beginning with "Aborted" tells the canvas to stop its live trace.
         tCanvas_.liveTraceStop();
      }
   }

   //----------------------------------------------------------
   /**
    * Reports the iteration number and a point in the orbit of A0.
    * The origin of the complex (quaternion) plane should be the center
    * of the image, but there may not be much image to view yet.<p>
    */
   @Override
   public void data(int iteration, BigQuaternion result) {
      // Throwing is how stop ends a running loop: the next data call unwinds out of the looper.
      if (abortTrace_)
         throw new RuntimeException("User stopped trace.");

      // The copy keeps the stored and drawn point fixed even if the looper later reuses or changes
      // its object.
      result      = new BigQuaternion(result); // Mustn't care if changes on Loop.
      if (!startReportedP_) {
         startReportedP_ = true;
         FTCentral.message("TraceOrbit: Orbit begun", false);
      }
      // The first point received, or any iteration 0, draws a first-color spot and resets the
      // analysis collector with the current depth_.
      if (firstPoint_ == null  || iteration == 0) {
         firstPoint_ = converter_.getPixelPoint(result);
         tCanvas_.addOrbitSpot(new BigQuaternion(result), diameter_, firstColor_, 
                                             delay_ > 0, true);
         tCanvas_.setOrbitColors(firstColor_, prevColor_);
         if (analysisP_)
            dataCollector_ = new OrbitDataCollector(this, depth_, 
                                                      complexPlaneFractalP_);
         else
            dataCollector_ = null;
      }
      else if (fromIteration_ <= iteration  && iteration <= toIteration_) {
         Point newPoint = converter_.getPixelPoint(result);
         tCanvas_.addOrbitSpot(  new BigQuaternion(result), 
                                 diameter_,
                                 currentColor_, delay_ > 0, false);
         prevPoint_ = newPoint;
      }
      // Waits until the deadline on this object's monitor, looping to absorb early wakeups and
      // interrupts. The minimum of 1 ms avoids wait(0), which would wait with no timeout.
      if (delay_ > 0) {
         long threadWait     = System.currentTimeMillis() + delay_,
              now;
         synchronized (this) {
            while ( (now = System.currentTimeMillis() ) < threadWait) {
               try {
                  wait(Math.max(1L, threadWait - now));
               } catch (InterruptedException e) { }
            }
         }
      }
      if (analysisP_ && dataCollector_ != null)
         dataCollector_.add(iteration, result);
   }
   //----------------------------------------------------------
   @Override
   public void finish(int iteration)
   {
      FTCentral.message("TraceOrbit: Orbit terminated"
                                 + " after " + iteration + " iterations.", false);
      // Reaching the full depth counts as non-divergence. For example, with depth 500, finishing
      // at 500 runs the analysis report.
      if (iteration >= depth_) {
         if (analysisP_ && dataCollector_ != null)
            dataCollector_.report();
         FTCentral.message("Sequence finished after " 
                                     + iteration + " steps without divergence.", true);
      }
      else if (!tCanvas_.liveOrbitStoppedByUserP())
         FTCentral.message("Sequence began to diverge after " + iteration + " steps.", true);
      else
         FTCentral.message("Sequence ended by user after " + iteration + " steps.", true);

      // Tells the canvas the trace is over, whichever way it ended.
      tCanvas_.liveTraceEnded();
   }
   //----------------------------------------------------------
   @Override
   public void stop()
   {
      // Takes effect at the next data call rather than immediately.
      abortTrace_ = true;
   }
}

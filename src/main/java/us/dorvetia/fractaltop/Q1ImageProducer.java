/*
 * Renders a fractal image in parallel, row by row, turning each pixel into an iteration count from
 * the selected looper and passing counts and colors to a DrawResults and to the owning canvas.
 * computeLoxEtc derives the top-left point and the per-pixel step quaternions, in both big and
 * fast precision. parallelRun queues row tasks on a thread pool: simple rows evaluate every pixel,
 * and guided rows reuse the counts of finished rows above and below, evaluating pixels only where
 * those neighbours disagree. The tasks share the rowsDone_ flags and the stop_p_ flag, which any
 * task, the canvas or stop() can raise to halt all work. setParameters has to run before drawing,
 * since it is where loop_function is assigned. The class can also encode counts into an ARGB image
 * and decode them back.
 */
package us.dorvetia.fractaltop;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import us.dorvetia.fractaltop.FractalLoops.FTLooper;

class Q1ImageProducer {
  /**
   * Number of palette indices cycled through by getGIFColorIndices; counts that reach the depth
   * get index 255 instead.
   */
  final int NON_BLACKS = 255;
  final FTCanvas parent_;
  ArrayList<ImageConsumer> consumers = new ArrayList();
  final int width;
  final int height;
  /**
   * Raised by pixout, frDrawline or stop(); row tasks and the wait loop in parallelRun poll it,
   * and parallelRun clears it at the start of each run.
   */
  protected boolean stop_p_ = false;
  boolean drawing_p_ = false;
  boolean parameter_change_p_ = false;
  /**
   * One flag per row, set by the worker tasks; guided rows wait on their neighbours' flags, and
   * parallelRun resets it to an empty array once a run has completed.
   */
  boolean[] rowsDone_;
  DrawResults drawResults_;
  /**
   * Multiplied by 1000*60*60 in parallelRun to get the wait limit in milliseconds.
   */
  final int max_hours_per_row_ = 48; //This value is in hours.
  protected FractalSpec spec_;
  /**
   * Pixel (x, y) maps to the point lox_ + (hiy_ - y*incy_) + x*incx_; the Fast fields below hold
   * the same four values in fast precision.
   */
  BigQuaternion lox_;
  BigQuaternion hiy_;
  BigQuaternion incx_;
  BigQuaternion incy_;
  /**
   * Loops per color taken from the spec, raised to 1.0 when the spec gives less.
   */
  double clump;
  FastQuaternion loxFast = null;
  FastQuaternion hiyFast = null;
  FastQuaternion incxFast = null;
  FastQuaternion incyFast = null;
  FastQuaternion centerFast;
  FastQuaternion coeffFast;
  FastQuaternion transFast;
  /**
   * Assigned only by setParameters; drawTheFractal refuses to draw while it is null.
   */
  FTLooper loop_function;

  /**
   * Works on its own copy of the spec. rowsDone_ has not been allocated yet, so a first run in
   * parallelRun replaces both rowsDone_ and drawResults_.
   */
  Q1ImageProducer(FractalSpec params, FTCanvas parent) {
    parent_ = parent;
    spec_ = new FractalSpec(params);
    drawResults_ = new DrawResults(spec_, parent_.getColorGuide(), rowsDone_, parent_);
    width = spec_.pix_width;
    height = spec_.pix_height;
    centerFast = new FastQuaternion(spec_.center);
    coeffFast = new FastQuaternion(spec_.coeff);
    transFast = new FastQuaternion(spec_.trans);
    lox_ = new BigQuaternion();
    hiy_ = new BigQuaternion();
    incx_ = new BigQuaternion();
    incy_ = new BigQuaternion();
    computeLoxEtc();
  }

  /**
   * Seeds the DrawResults from an existing image, clears the stop and change flags, and leaves
   * rowsDone_ as an empty array until parallelRun allocates one row flag per image row.
   */
  Q1ImageProducer(BufferedImage inputImage, FractalSpec params, FTCanvas parent) {
    parent_ = parent;

    spec_ = new FractalSpec(params);
    drawResults_ = new DrawResults(spec_, parent_.getColorGuide(), rowsDone_, inputImage, parent_);

    width = spec_.pix_width;
    height = spec_.pix_height;

    centerFast = new FastQuaternion(spec_.center);
    coeffFast = new FastQuaternion(spec_.coeff);
    transFast = new FastQuaternion(spec_.trans);

    lox_ = new BigQuaternion();
    hiy_ = new BigQuaternion();
    incx_ = new BigQuaternion();
    incy_ = new BigQuaternion();
    loxFast = new FastQuaternion();
    hiyFast = new FastQuaternion();
    incxFast = new FastQuaternion();
    incyFast = new FastQuaternion();

    computeLoxEtc();

    setStopP(false);
    parameter_change_p_ = false;
    rowsDone_ = new boolean[0];
  }
 
  public FractalSpec getSpec() { return spec_; }

  public boolean libLoadedP() {
    return loop_function != null && loop_function.libLoadedP();
  }

  public void set_drawing_p(boolean drawing_p) {
    drawing_p_ = drawing_p;
  }

  public boolean drawing_p() {
    return drawing_p_;
  }

  public void setStopP(boolean p) {
    stop_p_ = p;
  }

  public boolean stoppedP() {
    return stop_p_;
  }

  /**
   * Passes center as the first argument to the looper.
   */
  public int call_loop_function(FastQuaternion center, FastQuaternion coeff, FastQuaternion trans, int depth) {
    return loop_function.loop(center, coeff, trans, depth);
  }

  public int call_big_loop_function(BigQuaternion center, BigQuaternion coeff, BigQuaternion trans, int depth) {
    return loop_function.bigLoop(center, coeff, trans, depth);
  }

  /**
   * Records the count, which yields the pixel's color, and hands the one-pixel span to the canvas;
   * a false reply from the canvas raises stop_p_, so every task quits at its next check.
   */
  void pixout(int x, int y, int loop) {
    Color its_color;
    its_color = drawResults_.setPixel(x, y, loop);
    if (!parent_.keepCurrentDrawLine(x, x, y, its_color)) {
      if(!stop_p_){
        setStopP(true);
      }
    }
  }

  /**
   * Same as pixout for the span x1..x2 painted with one count.
   */
  void frDrawline(int x1, int x2, int y, int loop) {
    Color its_color;
    its_color = drawResults_.setLine(x1, x2, y, loop);
    if (!parent_.keepCurrentDrawLine(x1, x2, y, its_color)) {
      setStopP(true);
    }
  }

  /**
   * The start point is the only argument taken from outside the spec; coeff, trans and depth all
   * come from s.
   */
  int bigLoopCall(BigQuaternion start, FractalSpec s) {
    return loop_function.bigLoop(start, s.coeff, s.trans, s.depth);
  }

  // The center argument is not passed on to the loop.
  int fastLoopCall(FastQuaternion start, FastQuaternion center, FastQuaternion coeff, FastQuaternion trans, int depth) {
    return loop_function.loop(start, coeff, trans, depth);
  }

  /**
   * Evaluates every pixel of the row. The big path is used only when the looper supports it and
   * the canvas asks for high precision. The row's base point is lox + (hiy - row*incy); for row 3
   * that is lox + hiy - 3*incy, and each column x adds x*incx. The method returns early as soon as
   * stop_p_ is set.
   */
  void rowSimple(int row) {
    if (loop_function.bigLoop_p() && parent_.useHighPrecisionP()) {
      BigQuaternion pt;
      BigQuaternion bigIncY = incy_.times_scalar(row);
      pt = lox_.plus(hiy_.minus(bigIncY));
      int x;
      for (x = 0; x < spec_.pix_width; x++) {
        BigQuaternion bigIncX = incx_.times_scalar(x);
        BigQuaternion newPt = pt.plus(bigIncX);
        int count = bigLoopCall(newPt, spec_);
        pixout(x, row, count);
        if (stop_p_) {
          return;
        }
      }
    }
    else {
      FastQuaternion pt;
      FastQuaternion fastIncY = incyFast.times_scalar(row);
      pt = loxFast.plus(hiyFast.minus(fastIncY));
      int x;
      for (x = 0; x < spec_.pix_width; x++) {
        FastQuaternion fastIncX = incxFast.times_scalar(x);
        FastQuaternion newPt = pt.plus(fastIncX);
        int count = fastLoopCall(newPt, centerFast, coeffFast, transFast, spec_.depth);
        pixout(x, row, count);
        if (stop_p_) {
          return;
        }
      }
    }
    // Yields briefly between rows; an interruption here is ignored.
    try {
      Thread.sleep(0, 1);
    }
    catch (Throwable ignored) {
    }
  }

  /**
   * Walks left from x, evaluating and drawing each pixel, until a new count equals the counts
   * above and below in that column or xmin is reached, and returns the last column evaluated. x is
   * incremented first so the first pixel evaluated is x itself. For example, x=10 and xmin=5
   * evaluate 10, 9, 8 and so on, and stop at the first column that agrees or at 5. ptPlus_ is hiy
   * - y*incy.
   */
  int guidedFillLeft(BigQuaternion ptPlus_, int xmin, int x, int y, int above, int below) {
    x++;
    if (loop_function.bigLoop_p() && parent_.useHighPrecisionP()) {
      int newLoop;
      BigQuaternion pt = lox_.plus(ptPlus_);
      BigQuaternion temp = new BigQuaternion();
      do {
        x--;
        temp.assign_from(pt).plus_equal(incx_.times_scalar(x));
        newLoop = bigLoopCall(temp, spec_);
        pixout(x, y, newLoop);
      }
      while (x > xmin && (newLoop != drawResults_.getLoopCount(x, above) || newLoop != drawResults_.getLoopCount(x, below)));
    }
    else {
      int newLoop;
      FastQuaternion temp = new FastQuaternion();
      FastQuaternion pt = new FastQuaternion(loxFast);
      pt.plus_equal(ptPlus_.fastQuaternionValue());
      do {
        x--;
        temp.assign_from(pt).plus_equal(incxFast.times_scalar(x));
        newLoop = fastLoopCall(temp, centerFast, coeffFast, transFast, spec_.depth);
        pixout(x, y, newLoop);
      }
      while (x > xmin && (newLoop != drawResults_.getLoopCount(x, above) || newLoop != drawResults_.getLoopCount(x, below)));
    }
    return x;
  }

  /**
   * True when newLoop matches the rows above and below at x-1, x and x+1; the left test is skipped
   * at x == 0, and the right test is read only when x < xmax-1, so neither neighbour index falls
   * outside 0..xmax-1.
   */
  boolean checkNeighborhood(int newLoop, int x, int up, int down, int xmax) {
    boolean isEdgeP = (x == 0 || (newLoop == drawResults_.getLoopCount(x - 1, up) && newLoop == drawResults_.getLoopCount(x - 1, down)));
    isEdgeP &= (newLoop == drawResults_.getLoopCount(x, up) && newLoop == drawResults_.getLoopCount(x, down));
    if (isEdgeP) {
      isEdgeP &= (x == xmax - 1 || (newLoop == drawResults_.getLoopCount(x + 1, up) && newLoop == drawResults_.getLoopCount(x + 1, down)));
    }
    return isEdgeP;
  }

  /**
   * Evaluates pixels rightward from x until one agrees with its 3-by-2 neighbourhood or endX-1 has
   * been drawn, and returns one past the last column evaluated. When the walk ends at endX-1, it
   * returns endX, which ends the loop in rowFancy.
   */
  int guidedFillRight(BigQuaternion hiyMinus, int x, int y, int above, int below, int endX) {
    int newLoop;
    x--;
    if (loop_function.bigLoop_p() && parent_.useHighPrecisionP()) {
      BigQuaternion pt = lox_.plus(hiyMinus);
      BigQuaternion temp = new BigQuaternion();
      do {
        x++;
        temp.assign_from(pt).plus_equal(incx_.times_scalar(x));
        newLoop = bigLoopCall(temp, spec_);
        pixout(x, y, newLoop);
      }
      while (x < endX - 1 && !checkNeighborhood(newLoop, x, above, below, endX));
    }
    else {
      FastQuaternion temp = new FastQuaternion();
      FastQuaternion pt = new FastQuaternion(loxFast);
      pt.plus_equal(hiyMinus.fastQuaternionValue());
      do {
        x++;
        temp.assign_from(pt).plus_equal(incxFast.times_scalar(x));
        newLoop = fastLoopCall(temp, centerFast, coeffFast, transFast, spec_.depth);
        pixout(x, y, newLoop);
      }
      while (x < endX - 1 && !checkNeighborhood(newLoop, x, above, below, endX));
    }
    x++;
    return x;
  }

  /**
   * Evaluates, draws and returns one pixel; the fast path builds x*incx + lox + hiyMinus in place
   * in temp.
   */
  int singlePoint(BigQuaternion hiyMinus, int x, int y, int above, int below) {
    int newLoop;
    if (loop_function.bigLoop_p() && parent_.useHighPrecisionP()) {
      BigQuaternion temp = lox_.plus(incx_.times_scalar(x));
      newLoop = bigLoopCall(temp.plus(hiyMinus), spec_);
    }
    else {
      FastQuaternion temp = new FastQuaternion();
      temp.assign_from(incxFast).times_scalar_n(x).plus_equal(loxFast).plus_equal(hiyMinus.fastQuaternionValue());
      newLoop = fastLoopCall(temp, centerFast, coeffFast, transFast, spec_.depth);
    }
    pixout(x, y, newLoop);
    return newLoop;
  }

  /**
   * Starting at x, advances while the rows above and below both hold the count found above at x-1,
   * and returns the last column that matched. For example, if both rows hold 5 at columns 4..7 and
   * x=5, endX=10, the walk stops at 8 and returns 7.
   */
  int getRightMax(int up, int down, int x, int endX) {
    int loop = drawResults_.getLoopCount(x - 1, up);
    while (x < endX && (drawResults_.getLoopCount(x, up) == loop && loop == drawResults_.getLoopCount(x, down))) {
      x++;
    }
    x--;
    return x;
  }

  /**
   * Fills columns minX..maxX-1 of row y. It fills right until a pixel agrees with its
   * neighbourhood, finds how far that agreement runs with getRightMax, and fills left from that
   * end back to xmin. The gap x..xmin-1 is then painted with the count above, either directly or
   * after probing a pixel, and otherwise split in two and recursed. It returns false only when
   * stop_p_ is already set on entry.
   */
  boolean rowFancy(int y, int above, int below, int minX, int maxX) {
    if (stop_p_) {
      return false;
    }
    BigQuaternion bigIncY = incy_.times_scalar(y);
    BigQuaternion hiyMinus = hiy_.minus(bigIncY);

    int x = minX;
    while (x < maxX) {
      x = guidedFillRight(hiyMinus, x, y, above, below, maxX);
      // Re-tests the while condition, which now ends the loop.
      if (x >= maxX) {
        continue;
      }
      int xmin = x;
      int xmax = getRightMax(above, below, x, maxX);
      xmin = guidedFillLeft(hiyMinus, xmin, xmax, y, above, below);
      int basic = drawResults_.getLoopCount(x, above);
      if (xmin - x < 3) {
        // A gap narrower than three pixels is painted without probing; for example, x=5 and xmin=7
        // fill columns 5 and 6.
        frDrawline(x, xmin - 1, y, basic);
      }
      else {
        // Both halves are half-open ranges; x=10 and xmin=20 give half=15, and the calls cover
        // 10..14 and 15..19.
        int half = (x + xmin) / 2;
        if (basic == singlePoint(hiyMinus, x, y, above, below)) {
          frDrawline(x, xmin - 1, y, basic);//Since the color is constant, this entails a simple loop to fill in.
        }
        else {
          rowFancy(y, above, below, x, half);
          rowFancy(y, above, below, half, xmin);
        }
      }
      x = xmax;
    }
    return true;
  }

  /**
   * Takes the corner and step points from QtoPixelPoint and puts them, along with center, coeff
   * and trans, over a common denominator before the fast copies are made, so both precisions start
   * from the same values.
   */
  protected void computeLoxEtc(){
    QtoPixelPoint q2p = new QtoPixelPoint(spec_);
    lox_ = q2p.get_lox();
    hiy_ = q2p.get_hiy();
    incx_ = q2p.get_incX();
    incy_ = q2p.get_incY();
    BigQuaternion.setCommonDenominator(lox_, incx_, hiy_, incy_, spec_.center, spec_.coeff, spec_.trans);
    loxFast = lox_.fastQuaternionValue();
    hiyFast = hiy_.fastQuaternionValue();
    incxFast = incx_.fastQuaternionValue();
    incyFast = incy_.fastQuaternionValue();
    clump = spec_.loops_per_color;
    if (clump < 1.0) {
      FTCentral.message("Q2ImagePreducer "
          + "- Setting Loops/color to 1 for this drawing.  That's the minimum value allowed.", true);
      clump = 1.0;
    }
  }

  /**
   * Derives the steps from the spec's vx and vy across the full multi-panel image; both steps
   * divide range by maxIndexX. With pix_width 100 and 2 panels, maxIndexX is 199 and 199/-2
   * truncates to -99, so panel_x=1 gives iindex 1. It also stores the results in the parent spec's
   * cache.
   */
  protected void computeLoxEtc_old(){

    int maxIndexX = (spec_.pix_width * spec_.panels) - 1;
    int maxIndexY = (spec_.pix_height * spec_.panels) - 1;

    BigQuaternion firstCol = spec_.vx.times_scalar(spec_.range/maxIndexX).bigQuaternionValue();
    incx_.assign_from( firstCol );

    BigQuaternion firstRow = spec_.vy.times_scalar(spec_.range/maxIndexX).bigQuaternionValue();
    incy_.assign_from( firstRow );

    int iindex = (maxIndexX/-2) + (spec_.panel_x * spec_.pix_width);
    BigQuaternion vxsinc = incx_.times_scalar(iindex);
    lox_.assign_from(spec_.center.plus(vxsinc));

    int jindex = (maxIndexY/2) - (spec_.panel_y * spec_.pix_height);
    hiy_.assign_from(incy_.times_scalar(jindex));

    parent_.spec().setCache(lox_, hiy_, incx_, incy_);
    parent_.spec().cache_is_current = true;

    BigQuaternion.setCommonDenominator(lox_, incx_, hiy_, incy_, spec_.coeff, spec_.trans);
    loxFast = lox_.fastQuaternionValue();
    hiyFast = hiy_.fastQuaternionValue();
    incxFast = incx_.fastQuaternionValue();
    incyFast = incy_.fastQuaternionValue();

    clump = spec_.loops_per_color;
    if(clump < 1.0){
      FTCentral.message("Q1ImageProducer - clump was " + clump + " "+
          "Setting Loops/color to 1 for this drawing.  That's the minimum value allowed.", true);
      clump = 1.0;
    }
  }

  /**
   * Synchronized, so one draw runs per producer at a time, and so the wait(500) in parallelRun
   * holds this object's monitor. The finally block always clears the drawing flag, and it marks
   * the canvas as started whenever a looper exists.
   */
  protected synchronized void drawTheFractal() {
    try {
      if(loop_function == null){
        FTCentral.message("Q1ImageProducer.drawTheFractal - "
            + "ERROR: The fractal loop " + spec_.which + " cannot be found.", true);
        return;
      }
      if(parent_.everFinishedP()){  // No rerun of a finished fractal.
        set_drawing_p(false);
        return;
      }
      else{
        parallelRun();
      }
    }
    catch (Throwable e) {
      FTCentral.message("Q1ImageProducer.drawTheFractal - "
          + "ERROR: " + FTCentral.getExceptionSynopsis(e), true);
      return;
    }
    finally {
      if(loop_function != null){
        parent_.setEverStartedP(true);
      }
      set_drawing_p(false);
    }
  }

  /**
   * Queues every row that is not yet done, waits until all rows report done, a stop is raised or
   * the time limit passes, then records whether the drawing finished and shuts the pool down.
   */
  private void parallelRun() {
    ThreadPoolExecutor exec = null;

    try {
      // A first run, or a run after a finished drawing, recomputes the geometry and starts with
      // fresh row flags and results; otherwise unfinished rows resume and finished rows are
      // skipped.
      if(!parent_.everStartedP() || parent_.everFinishedP()){
        // Whenever Run happens for the first time
        // or starts again after pausing after having finished a drawing,
        // reset values as if starting from scratch.
        // i.e. a rerun of a new drawing from the beginning.
        computeLoxEtc();
        rowsDone_ = new boolean[height];
        Arrays.fill(rowsDone_, false);
        drawResults_ = new DrawResults(spec_, parent_.getColorGuide(), rowsDone_, parent_);
      }
      parent_.setEverStartedP(true);

      exec = getThreadPoolExecutor(loop_function);

      parameter_change_p_ = false;

      setStopP(false);    // Want to restart interrupted drawing.

      parent_.repaint();

      // The looper is prepared with the spec before any row task can call it.
      loop_function.prepare(spec_);

      if(loop_function.acceptsTrapGif()){ 
        String trapName = FTCentral.trapPathname();
        if(trapName != null){
          parent_.setSpecTrapPathname(trapName);
        }
      }

      // Fill in the rows we're interested in.
      if(spec_.hifi_p){
        // Rows are queued in passes by offset modulo 8, so the image sharpens from coarse to fine;
        // with height 16 the order is 0,8,4,12,2,10,6,14,1,9,3,11,5,13,7,15.
        final int[] offsets = {0,4,2,6,1,3,5,7}; //used to set order rows are drawn in.
        int n = offsets.length;
        for(int j=0; j<n; j++) { //draw them all with simple boring loop --
          for (int y = offsets[j]; y < height; y += n) {
            if (!rowsDone_[y]) {
              exec.execute(new DrawRowSimply(y));
              if(stop_p_){break;}
            }
          }
          if(stop_p_){break;}
        }
      }
      else{
        // odd is 1 when height is even, so the last row is not a multiple of 8 and has no row
        // below it. It is drawn simply; for height 100, row 99 is queued after rows 0..96.
        int odd = (height - 1) % 2;  //want to prioritize the final row for drawing.
        int yStopper1 = 0;
        for (int y = 0; y < height; y += 8) {
          if (!rowsDone_[y]) {
            exec.execute(new DrawRowSimply(y));
          }
          yStopper1 = y;
        }
        if (odd == 1) {
          if (!rowsDone_[height - 1]) {  //draw the bottom row too if need be
            exec.execute(new DrawRowSimply(height - 1));
          }
        }
        //fill in the rest by powers of two, doing fancy stuff for each.
        int y = 4;
        int yStopper2 = yStopper1;
        while (y < yStopper1) {
          if (!rowsDone_[y]) {
            exec.execute(new Draw1RowGuided(y, y - 4, y + 4));
          }
          y += 8;
        }
        if (y < height && !rowsDone_[y]) {
          exec.execute(new DrawRowSimply(y));
          yStopper2 = y;
        }
        y = 2;
        while (y < yStopper2) {
          if (!rowsDone_[y]) {
            exec.execute(new Draw1RowGuided(y, y - 2, y + 2));
          }
          y += 4;
        }
        while (y < height) {
          if (!rowsDone_[y]) {
            exec.execute(new DrawRowSimply(y));
          }
          y += 4;
        }
        // Odd rows are guided by their direct neighbours; the loop stops before height-1, which
        // always has its own simple task.
        for (y = 1; y < height - 1; y += 2) {
          if (!rowsDone_[y]) {
            exec.execute(new Draw1RowGuided(y, y - 1, y + 1));
          }
        }
      }

      // Check all the rows and wait until every row is done before proceeding.
      Calendar now = Calendar.getInstance();
      int row = 0;
      while(row < height){   //wait 'till done
        if (!rowsDone_[row]) {
          long nov = now.getTimeInMillis();
          while (!rowsDone_[row] && !stop_p_ && Calendar.getInstance().getTimeInMillis() < (nov+(1000*60*60*max_hours_per_row_))){
            try {
              wait(500);
            } catch (Throwable ignored) {
            }
          }
          // A row still unfinished here stops every task, leaving the rest of the drawing to a
          // later resume.
          if(!rowsDone_[row]) {
            if(!stop_p_) {
              setStopP(true);
              FTCentral.message("Some row " + row + " isn't going to finish.  It's been 48 minutes.", true);
            }
          }
        }
        row++;
      }
      parent_.setEverFinishedP(true);
      for(row = 0; row < height; row++){
        if(!rowsDone_[row]){
          parent_.setEverFinishedP(false);
          break;
        }
      }

      if(!parent_.everFinishedP()){
        FTCentral.message("Preparing to pause.  Please wait.", false);
      }
    }
    catch (Throwable e) {
      FTCentral.message("Q1ImageProducer.parallelRun Error: " + FTCentral.getExceptionSynopsis(e), true);
    }
    finally{
      // Repeated in finally so the finished state is set even after an exception.
      parent_.setEverFinishedP(true);
      for(int row = 0; row < height; row++){
        if(!rowsDone_[row]){
          parent_.setEverFinishedP(false);
          break;
        }
      }
      // Once everything is drawn the flags are not needed, and stop() then finds an empty array,
      // whose loop leaves its done flag true.
      if(parent_.everFinishedP()){ // then the current rowsDone_ array is useless.
          rowsDone_ = new boolean[0];
      }
      // Lets queued tasks finish but accepts no new ones, then waits up to 60 seconds.
      exec.shutdown();
      try {
        boolean ok = exec.awaitTermination(60, TimeUnit.SECONDS);
        if (!ok) {
          exec.shutdown();
        }
      }
      catch (InterruptedException ie) {
        exec.shutdown();
      }
    }
  }

  public String getCountsCSV(){
    if(drawResults_ == null){
      FTCentral.message("ERROR The DrawResults object was missing.", true);
      return null;
    }
    return drawResults_.getCountsCSV();
  }

  //runnables used --
  class DrawRowSimply implements Runnable {

    private final int row_;
    private boolean record_p_;

    public DrawRowSimply(int row) {
      row_ = row;
    }

    /**
     * The row is flagged only if no stop arrived while it ran, so an interrupted row is queued
     * again on resume.
     */
    @Override
    public void run() {
      try{
        rowSimple(row_);
        if(!stop_p_) {
          rowsDone_[row_] = true;
        }
      }
      catch (Throwable e) {
        FTCentral.message("Q1ImageProducer$DrawRowSimply.run - "
            + "ERROR: " + FTCentral.getExceptionSynopsis(e), true);
      }
    }
  }

  class Draw1RowGuided implements Runnable {

    private final int row_;
    private final int rowAbove_;
    private final int rowBelow_;
    /**
     * Private monitor used only for the timed 500 ms polls.
     */
    private final Object davy_jones_ = new Object();

    public Draw1RowGuided(int row, int rowAbove, int rowBelow) {
      row_ = row;
      rowAbove_ = rowAbove;
      rowBelow_ = rowBelow;
    }

    @Override
    public void run() {
      try {
        if(!stop_p_) {
          // Spins until both guide rows are done, because rowFancy reads their counts.
          while ((!rowsDone_[rowAbove_] || !rowsDone_[rowBelow_]) && !stop_p_) {
            try {
              synchronized (davy_jones_) {
                davy_jones_.wait(500);
              }
            }
            catch (Throwable ignored) {
            }
          }
        }
        if(!stop_p_ && !rowsDone_[row_]) {
          // the following line is the one that does the work --
          boolean rowSuccess = rowFancy(row_, rowAbove_, rowBelow_, 0, spec_.pix_width);
          // Stays false when rowFancy found stop_p_ already set.
          rowsDone_[row_] = rowSuccess;
        }
      }
      catch (Throwable e) {
        FTCentral.message("Q1ImageProducer$Draw1RowGuided.run Error: " + FTCentral.getExceptionSynopsis(e), true);
      }
    }
  }

  /**
   * Fixed pool of one thread per processor; the queue is bounded by pix_height and serves tasks in
   * FIFO order. Idle threads are kept 1 minute in sequence mode and 5 minutes otherwise.
   */
  private ThreadPoolExecutor getThreadPoolExecutor(FTLooper loop){
    int procs = parent_.parent().numberOfProcessors();
    ArrayBlockingQueue<Runnable> which_queue = new ArrayBlockingQueue<Runnable>(spec_.pix_height, true);
    ThreadPoolExecutor exec = new ThreadPoolExecutor(procs,
                                procs,
                                parent_.doingSequenceP()?1:5,
                                TimeUnit.MINUTES,
                                which_queue);
    return exec;
  }

  /**
   * Stores each count as an ARGB pixel, flipping the sign bit when bit 30 is clear. Count 500
   * becomes 0x800001F4, while -1 (0xFFFFFFFF) has bit 30 set and is stored unchanged.
   * setLoopCountsFromFTRImage applies the same test and XOR, which undoes it because bit 30 is
   * never touched.
   */
  public BufferedImage createRawImage(){
    final int FIRSTBIT = 0x40000000; // bit 30
    final int FLIPIT = 0x80000000;   // sign bit

    if(drawResults_ == null){
      return null;
    }
    /*
       Ordinarily, drawResults_ creates and maintains its own image.
       This looks like it just converts drawResults_.loopCounts_[] into a new image.
     */
    BufferedImage outImage = new BufferedImage(spec_.pix_width, spec_.pix_height, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int value = drawResults_.getLoopCount(x, y);
        // Values without bit 30 set get their sign bit flipped.
        if ((value & FIRSTBIT) == 0) {
          value ^= FLIPIT;
        }
        outImage.setRGB(x, y, value);
      }
    }
    return outImage;
  }

  /**
   * Counts are indexed [x][y]; output is row-major. With depth 1000 and 2.0 loops per color, count
   * 600 gives 300 % 255 = 45, and count 1000 gives 255.
   */
  public byte[] getGIFColorIndices(){
    final int[][] results = drawResults_.getLoopCounts();
    int xmax = results.length;
    int ymax = results[0].length;
    byte[] bones = new byte[xmax*ymax];
    for(int y = 0; y < ymax; y++){
      for(int x = 0; x < xmax; x++){
        int count = results[x][y];
        bones[(y*xmax)+x] = count==spec_.depth ? (byte)255: (byte)((int)(count/spec_.loops_per_color)%NON_BLACKS);
      }
    }
    return bones;
  }

  public int getLoopCount(int x, int y){
    return drawResults_.getLoopCount(x, y);
  }

  /**
   * Always raises the stop flag, but clears the drawing flag only when the drawing is finished,
   * every row is done, or it never started.
   */
  public void stop() {
    setStopP(true);
    if(parent_.everFinishedP()){
      set_drawing_p(false);
      return;
    }
    if(parent_.everStartedP() && rowsDone_ != null){
      boolean everything_done_p = true; // true unless proven otherwise.
      for(boolean rdone_p:rowsDone_){
        if(!rdone_p){
          everything_done_p = false;
          break; // No point in continuing, just needed to prove it wasn't true.
        }
      }
      if(everything_done_p){
        set_drawing_p(false);
      }
    }
    else{
      // The screen might be showing a partially finished drawing, leaving parent_everFinishedP false.
      // Since we're going to stop the loop here and now,
      // that drawing is as good as done.
      set_drawing_p(false);
    }
  }

  /**
   * Replaces the spec, its fast copies and the looper, but not the geometry; computeLoxEtc runs
   * again only on the next first or post-finish run in parallelRun.
   */
  public void setParameters(FractalSpec params, boolean parmMod_p) {
    spec_ = new FractalSpec(params);
    centerFast = new FastQuaternion(spec_.center);
    coeffFast = new FastQuaternion(spec_.coeff);
    transFast = new FastQuaternion(spec_.trans);
    parameter_change_p_ = parmMod_p;
    loop_function = parent_.ftCentral().findLoopObject(spec_.which);
  }

  /**
   * Rebuilds fresh results and all-false row flags, then decodes each pixel with the inverse of
   * the createRawImage encoding into the counts array, indexed [x][y], and redraws the image from
   * those counts.
   */
  public BufferedImage setLoopCountsFromFTRImage(BufferedImage inputImage){
    int w = inputImage.getWidth(parent_);
    int h = inputImage.getHeight(parent_);
    int[] pixels = new int[w*h];

    rowsDone_ = new boolean[h];
    Arrays.fill(rowsDone_, false);

    drawResults_ = new DrawResults(spec_, parent_.getColorGuide(), rowsDone_, parent_);

    PixelGrabber pg = new PixelGrabber(inputImage, 0, 0, w, h, pixels, 0, w);

    // Recover the loop counts from the image's RGB values.
    int[][] results = drawResults_.getLoopCounts();
    final int FIRSTBIT = 0x40000000; // bit 30
    final int FLIPIT = 0x80000000;   // sign bit
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int value = inputImage.getRGB(x, y);
        // Values without bit 30 set get their sign bit flipped.
        if ((value & FIRSTBIT) == 0) {
          value ^= FLIPIT;
        }
        results[x][y] = value;
      }
    }
    return drawResults_.refreshImage();
  }

  /**
   * Returns the image kept by the current DrawResults.
   */
  public BufferedImage getImage(){
    return drawResults_.getImage();
  }

  /**
   * Applies a new palette to the stored counts and returns the recolored image.
   */
  public BufferedImage setColorGuideGetImage(Color[] guide){
    return drawResults_.setPaletteGetImage(guide);
  }

}

/*
 * Buffers the latest points of one orbit, then hands them to AttractorFinder and prints the result
 * between banner lines through FTCentral. The constructor fixes a sample size from the orbit
 * depth. add keeps the buffer between that size and one and a half times it. report analyses
 * whatever was added before it, for the centre taken from the parent at construction.
 */
package us.dorvetia.fractaltop;

import java.util.ArrayList;
import java.util.Arrays;

class OrbitDataCollector {
   LiveOrbitReporter parent_ ;
   private final int depth_ ;
   private final static int SAMPLE_SIZE_MIN = 250 ;
   private int sampleSize_ ;
   private ArrayList<PointData> points_ ;
   boolean success_ ;
   final BigQuaternion center_ ;
   boolean complexPlaneFractalP_ ;

   public OrbitDataCollector(LiveOrbitReporter parent, int depth,
                             boolean complexPlaneFractalP) {
      parent_ = parent ;
      depth_ = depth ;
      points_ = new ArrayList<PointData>() ;
      success_ = false ;
      center_ = parent_.getCenter() ;
      complexPlaneFractalP_ = complexPlaneFractalP ;
      // A depth at or below 250 keeps every point. Above that, the size is a tenth of the depth
      // with 250 as the floor: depth 5000 gives 500, depth 1000 gives 250.
      if (depth_ > SAMPLE_SIZE_MIN) {
         sampleSize_ = Math.max(depth/10, SAMPLE_SIZE_MIN) ;
         sampleSize_ = Math.min(sampleSize_, depth_) ;
      }
      else
         sampleSize_ = depth_ ;
   }

   public void add(int iter, BigQuaternion pt) {
      PointData pd = new PointData(iter, pt) ;
      points_.add(pd) ;
      int lengthMax = (int) Math.round(sampleSize_ * 1.5) ;
      // Trimming only past 1.5 times the sample size avoids copying on every add. With a sample of
      // 500, the 751st point cuts the list back to its latest 500.
      if (points_.size() > lengthMax) {
         PointData[] pdArray = new PointData[0] ;
         pdArray = points_.toArray(pdArray) ;
         pdArray = Arrays.copyOfRange(pdArray, points_.size() - sampleSize_,
                    points_.size()) ;
         points_ = new ArrayList<PointData>(Arrays.asList(pdArray)) ;
      }
   }

	public void report() {
		final String border = "\n---------- Beginning Attractor Analysis ----------";
		FTCentral.message(border, false) ;
		FTCentral.simpleMessage("   For point " +
							center_.adjustPrecision(-7).toString()) ;

		// The finder receives the negation of the complex-plane flag.
		AttractorFinder finder = new AttractorFinder(!complexPlaneFractalP_) ;
		PointData[] pdArray = new PointData[0] ;
		pdArray = points_.toArray(pdArray) ;
		AttractorFinder.AttractorResult attractors = finder.findAttractors(pdArray) ;
		FTCentral.message(attractors.toString(), false) ;
		FTCentral.message("------------- End Attractor Analysis -------------",
											true) ;
	}
}

package us.dorvetia.fractaltop;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

// Accumulates points in a running series and tries to determine
// if/what attractor(s) might exist

class OrbitCluster {
    private static final int NONE = -1;

    private static int MAX_SIZE = 10000;
    private static int TRIM_SIZE = 8000;
    private static int CONNECTIVITY_START = 4;
    private static int CONNECTIVITY_MAX = 12;
    private static int SAMPLE_SIZE_MIN = 250;

    private static Fraction zero = new Fraction(Fraction.zero, 0);

    private LiveOrbitReporter parent_;
    private int depth_, sampleSize_;
    private ArrayList<PointData> points_;
    private ArrayList<PDCluster> clusters_;
    private PointData[] pointsArray_;
    private PDIterationDecreasing iterationDecreasing_;
    private PDIterationIncreasing iterationIncreasing_;
    private PDIncreasingSizeComparitor clusterSizeIncreasing_;
    private HashSet<PointData> borderPoints_;
    private int nextClusterNumber_ = 0;
    private PDCluster MULTIPLE_CLUSTERS = null;

    boolean success_;
    BigQuaternion center_;
    OrbitCluster self_;



//--------------------------------------------------------------------------------------------------------------
// --- Constructor ---
//--------------------------------------------------------------------------------------------------------------

    public OrbitCluster(LiveOrbitReporter parent, int depth) {
        parent_ = parent;
        center_ = parent_.getCenter();
        depth_ = depth;
        points_ = new ArrayList<PointData>();
        pointsArray_ = null;
        clusters_ = new ArrayList<PDCluster>();
        iterationDecreasing_ = new PDIterationDecreasing();
        iterationIncreasing_ = new PDIterationIncreasing();
        clusterSizeIncreasing_ = new PDIncreasingSizeComparitor();
        borderPoints_ = new HashSet<PointData>();

        success_ = false;
        self_ = this;

        if (MULTIPLE_CLUSTERS == null)
            MULTIPLE_CLUSTERS = new PDCluster(NONE, null);

        // Worked example: depth 2500 gives ratio 10, log10 ratio 1 and factor 2^1, so the sample
        // is 500. Depth 25000 gives factor 4 and a sample of 1000. Math.exp(log10(ratio) * ln 2)
        // equals 2^log10(ratio).
        if (depth_ > SAMPLE_SIZE_MIN) {
            // Sample size doubles for each tenfold increase of depth_ over SAMPLE_SIZE_MIN
            // (capped at depth_)
            double ratio = ((double) depth_) / ((double) SAMPLE_SIZE_MIN);
            double log10ratio = Math.log10(ratio);
            double log2of10 = Math.log(2.0);
            double multiplyFactor = Math.exp(log10ratio*log2of10);

            sampleSize_ = (int) Math.floor((double) SAMPLE_SIZE_MIN * multiplyFactor);

            // The cap is for tiny ratios only; in practice depth always exceeds the doubled
            // sample.
            if (sampleSize_ > depth_)
                sampleSize_ = depth_;

        } else
            sampleSize_ = depth_;

    } // end of 'OrbitCluster' constructor



//--------------------------------------------------------------------------------------------------------------
// --- add ---
//--------------------------------------------------------------------------------------------------------------

    // Adds another quaternion in the running sequence
    // Does some memory management as well if depth has gotten too big

    public void add(int iter, BigQuaternion quaternion) {
        PointData pointData = new PointData(iter, quaternion);
        points_.add(pointData);

        // Trimming waits until the list holds 1.5 × sampleSize_ points and then keeps only the
        // newest sampleSize_. This avoids copying on every add. With a sample of 500, the copy
        // happens when the 751st point arrives and leaves 500. Callers must add points in
        // increasing iteration order, because "newest" here means the list tail.
        if (points_.size() > (int) Math.round((double) sampleSize_ * 1.5)) {
            PointData[] saved = Arrays.copyOfRange(points_.toArray(new PointData[points_.size()]), points_.size() - sampleSize_, points_.size());
            points_ = new ArrayList<PointData>(Arrays.asList(saved));
        }

    } // end of 'add' method



//--------------------------------------------------------------------------------------------------------------
// --- report ---
//--------------------------------------------------------------------------------------------------------------

    // Write what we think the attractor is and other stuff
    // This is a non-Runnable version - all processing occurs in the calling thread

    public void report() {
        FTCentral.message ("---------- Beginning Attractor Analysis Attempt ----------", false);
        FTCentral.simpleMessage("   For point " + center_.adjustPrecision(-7).toString());

        // The fast path looks for an exact repeat of the newest point after rounding to 7 places.
        // It requires points_ to be non-empty.
        int lastPos = checkForConvergence (points_);
        if (lastPos > 0) {
            // Just find the highest iteration in the set and count backwards until we hit the same point
            // and that's the attractor
            PointData[] ptsByIter = points_.toArray(new PointData[0]);
            Arrays.sort(ptsByIter, new PDIterationDecreasing());
            int highestIter = ptsByIter[0].getIteration();
            // Worked example: the newest point is at iteration 1000 and its first repeat going
            // back is at 997, so the period is 3. The last 3 points of the list are then the whole
            // cycle.
            int period = highestIter - ptsByIter[lastPos].getIteration();

            if (period == 1)
                FTCentral.message("There as 1 attractor in the sequence and it is:", false);
            else
                FTCentral.message("There are " + period + " attractors in the sequence and they are as follows:", false);

            // The lastPos element has the first repeated point
            ptsByIter = Arrays.copyOfRange(points_.toArray(new PointData[0]), points_.size() - period, points_.size());
            Arrays.sort(ptsByIter, new PDByRComparitor());
            for (int i = 0; i < ptsByIter.length; i++) {
                FTCentral.simpleMessage("   " + String.valueOf(i)
                        + ": " + ptsByIter[i].getPoint().adjustPrecision(-7));
            }

            FTCentral.message("--------------- End of Attractor Analysis --------------", true);
            return;
        }

        // We didn't find convergence and repeat so process according to size of the series
        pointsArray_ = points_.toArray(new PointData[0]);
        Arrays.sort (pointsArray_, iterationDecreasing_);

        // The window of newest points starts at a quarter of the series and doubles each pass.
        // havePointsNum records how many points already have neighbours, so each pass only sets
        // neighbours for the newly added, older points. Points are never reprocessed.
        int havePointsNum = 0, examinePointsNum = points_.size()/4;
        Integer periodFound = null;
        while (!success_ && examinePointsNum < points_.size()) {

            // Look for an exact convergence spanning the last examinePointsNum number of points
            // and try to figure out the period if so

            periodFound = setNeighbors_checkForConvergence (havePointsNum, examinePointsNum);
            if (periodFound != null) {
                createNewClustersGivenPeriod (periodFound, examinePointsNum, true);
                success_ = true;
                continue;
            }

            // If we haven't changed examinePointsNum then we are dealing with a set of literally no more
            // that the sample size, so check for a single attractor first
            if (examinePointsNum == points_.size()/4 && checkForSingleAttractor (examinePointsNum))
                success_ = true;

            else {
                // Okay, we MIGHT have at least 2 attractors - use clusterloop to clusterize
                // Loop is controlled by connectivity for how many closest neighbors make a point
                // a candidate for a cluster.

                for (int conn = CONNECTIVITY_START; conn <= CONNECTIVITY_MAX; conn += 4) {
                    // Cluster assignments left over from the previous connectivity level must be
                    // wiped first. Otherwise formClusters would treat the old assignments as fixed
                    // seeds.
                    clusters_.clear();
                    for (int pi = 0; pi < pointsArray_.length; pi++) {
                        PointData pd = pointsArray_[pi];
                        pd.setCluster(null);
                    }

                    formClusters(examinePointsNum, conn);
                    success_ = nonConvergenceAttempt(examinePointsNum);
                    if (success_)
                        break;
                }
            }

            if (!success_) {
                havePointsNum = examinePointsNum;
                examinePointsNum = Math.min(points_.size(), examinePointsNum*2);
            }
        }

        finishReport(success_);

        // A non-null periodFound means an exact repeat was found at some window. The
        // non-convergence warning is printed for every other outcome, including successful
        // clustering.
        if (periodFound != null)
            FTCentral.message ("----------- End of Attractor Analysis Attempt ------------", true);

        else {
            FTCentral.message ("\n    ** We didn't have convergence of the series to the attractor(s) (within current drawing precision).\n" +
                         "    ** If this seems wrong, try increasing Orbit Trace 'Depth' 5X or 10X for more definite result.", false);
            FTCentral.message ("----------- End of Attractor Analysis Attempt ------------", true);
        }

    } // end of 'report' method



//--------------------------------------------------------------------------------------------------------------
// --- check for simple convergenting series to a single point - return position of
// repeated point in the array (NONE if there is none) --- do a little more checking to make sure that we are
// actually finding the beginning of repeating block and not just a long period between re-visits
//--------------------------------------------------------------------------------------------------------------

    private int checkForConvergence (ArrayList<PointData> points) {
        int i, repeatPos = NONE, len = points.size();
        PointData[] ptsByIter = points.toArray(new PointData[0]);
        Arrays.sort (ptsByIter, new PDIterationDecreasing());
        // Requires a non-empty list. NONE (-1) is returned when no confirmed repeat exists, and
        // the caller tests for a value > 0.
        BigQuaternion lastPt = ptsByIter[0].getPoint().adjustPrecision(-7);

        for (i = 1; i < len; i++) {
            BigQuaternion p = ptsByIter[i].getPoint().adjustPrecision(-7);
            if (lastPt.equals(p)) {
                repeatPos = i;
                break;
            }
        }

        if (repeatPos > 0 && repeatPos+1 < len) {
            if (!ptsByIter[1].getPoint().adjustPrecision(-7).
                    equals(ptsByIter[repeatPos+1].getPoint().adjustPrecision(-7)))
                repeatPos = NONE;
        }

        if (repeatPos > 0 && repeatPos+2 < len) {
            if (!ptsByIter[2].getPoint().adjustPrecision(-7).
                    equals(ptsByIter[repeatPos+2].getPoint().adjustPrecision(-7)))
                repeatPos = NONE;
        }

        return repeatPos;
    }



//--------------------------------------------------------------------------------------------------------------
// --- get the period once the sequence has converged ---
//--------------------------------------------------------------------------------------------------------------

    private Integer getPeriodAfterConvergence (PointData ptd, PointData[] closest) {

        ArrayList<PointData> ends = new ArrayList<PointData>();
        ends.add(ptd);
        ends.add(closest[0]);

        for (int i = 1; i < closest.length; i++) {
            if (ptd.getPoint().minus(closest[i].getPoint()).magnitude().compareTo(zero) == 0)
                ends.add(closest[i]);
            else
                break;
        }

        PointData[] arr = ends.toArray(new PointData[0]);
        Arrays.sort(arr, iterationDecreasing_);
        int period = arr[0].getIteration() - arr[1].getIteration();
        return period;

    } // end of 'getPeriodAfterConvergence' method



//--------------------------------------------------------------------------------------------------------------
// --- check for a single attractor ---
// --- Put the last examineLen points into one artificial cluster and report whether it has an attractor;
// if so, that cluster becomes the only one
//--------------------------------------------------------------------------------------------------------------

    private boolean checkForSingleAttractor (int examineLen) {
        boolean allTheSame = true;

        PointData[] closest = Arrays.copyOfRange (points_.toArray(new PointData[0]), points_.size()-examineLen, points_.size());
        PDCluster pdc1 = new PDCluster(0, null);

        for (int pdi = 0; pdi < closest.length; pdi++) {
            PointData pd = closest[pdi];
            pd.setCluster(pdc1);
            pdc1.addMember(pd);
        }

        pdc1.sortMembers();
        pdc1.prepContents();
        allTheSame = pdc1.hasAttractorP();

        if (allTheSame) {
            clusters_.clear();
            clusters_.add(pdc1);
        }

        return allTheSame;
    }



//--------------------------------------------------------------------------------------------------------------
// --- formClusters ---
//--------------------------------------------------------------------------------------------------------------

    // Form clusters without knowing in advance what the exact number of attractors in the series might be
    // We work with what we have, and look for patterns of symmetry to see what the attractors should be
    // presuming that the series is converging to them and the patterns of overlap that we find.
    //
    // Updates in the 'clusters_' ArrayList the PDClusters created
    //
    // The algorithm I use is to consider each point and see if its closest (connectivity) number
    // of neighbors are all in the same cluster or are one of them is not tagged with a cluster number, then
    // the point is included in that cluster.  If, the connectivity number of closest points are in
    // two different clusters, it is a border point and could be a bridge point (if it connects two
    // regions of the same attractor or it can be a border point between two sub-regions of a single
    // attractor.  Such points are collected in borderPoints_ and not assigned to any cluster.
    //
    // The first point that we hit that does not have any cluster assigned we give that cluster an
    // increasing number.  If the next cluster also has no neighbor already assigned we give that cluster
    // the next number, etc.  We test each point to see it needs to be assigned another cluster and
    // then assign all of the neighbors of each point of the same cluster number.
    //
    // All neighbors get the same cluster, and then each of those neighbors have neighbors and those
    // will be assigned until no more neighbors to be assigned.  This is done iteratively rather than
    // recursively - a queue of unassigned neighbors is kept and everything is taken from its head.

    private void formClusters (int examineLen, int connectivity) {
        int limit = pointsArray_.length;
        ArrayDeque<PointData> deque = new ArrayDeque<PointData>();

        PointData[] closest = Arrays.copyOfRange(pointsArray_, 0, examineLen);

        for (int i = 0; i < examineLen; i++) {
            PointData pointData_i = closest[i];

            if (pointData_i.getCluster() == null) {
                // Start a deque of unassigned inter-related neighbors with this point

                deque.add(pointData_i);

                // See what cluster this point should be assigned (if all neighbors are NULL, get a new number,
                // and if all are the same numbers, then continue with that number and if they are not, then
                // flag it as a border and don't assign it to any cluster
                PDCluster clusterNum = pointData_i.getNeighborClusterIfOne(connectivity);

                // MULTIPLE_CLUSTERS is an identity sentinel compared with ==. A point whose
                // nearest neighbours already span two clusters becomes a border point and seeds
                // nothing. It is removed from the deque again so that no later cluster takes it.
                if (clusterNum == MULTIPLE_CLUSTERS) {
                    borderPoints_.add(pointData_i);
                    deque.clear();
                    continue;
                }
                if (clusterNum == null) {
                    clusterNum = new PDCluster(nextClusterNumber_++, null);
                    clusters_.add(clusterNum);
                }

                // Do this iteratively instead of recursively - pop a point from the deque, set the
                // point's cluster number until the deque is empty
                while (!deque.isEmpty()) {
                    PointData pdnext = deque.pop();
                    // A point can be queued more than once through several neighbours, so this
                    // check stops it from being re-assigned.
                    if (pdnext.getCluster() == null)
                        pdnext.setCluster_addNeighborsToDeque(clusterNum, deque, connectivity);
                }

            } // unassigned point

        } // for i < examineLen

    } // end of 'formClusters' method



//--------------------------------------------------------------------------------------------------------------
// --- setNeighbors_checkForConvergence ---
//--------------------------------------------------------------------------------------------------------------

    // Using the last examineLen # of points, find the closest (connectivity) number of neighbors for each
    // and assign as neighbors of that point

    private Integer setNeighbors_checkForConvergence (int havePointsNum, int examinePointsNum) {
        // Both bounds count from the tail. examine covers indices [size − examinePointsNum, size −
        // havePointsNum), which are just the points newly included in the window. all spans the
        // whole window, so that neighbours can be any point in it.
        int i;
        int havePoints = Math.max(0, points_.size()-havePointsNum);
        int examinePoints = Math.max(0, points_.size()-examinePointsNum);
        // At most CONNECTIVITY_MAX (12) neighbours are kept. formClusters reads up to
        // `connectivity` of them, so this must stay ≥ CONNECTIVITY_MAX.
        int closestNum = Math.min(CONNECTIVITY_MAX, points_.size()-1);
        PointData[] examine = Arrays.copyOfRange (points_.toArray(new PointData[0]), examinePoints, havePoints);
        PointData[] all = Arrays.copyOfRange (points_.toArray(new PointData[0]), examinePoints, points_.size());
        Arrays.sort(examine, iterationDecreasing_);

        for (i = 0; i < examine.length; i++) {
            PointData pd = examine[i];

            // Sort by distance from pd (pd itself sorts to the end)
            Comparator<PointData> comparitor = new pDDistComparitor(pd);
            Arrays.sort(all, comparitor);
            // all[0] is the nearest other point, because the base point sorts last. Only the three
            // newest examined points are checked for an exact coincidence, and finding one stops
            // neighbour setup early with a period.
            if (i < 3 && pd.getPoint().minus(all[0].getPoint()).magnitude().compareTo(zero) == 0)
                return getPeriodAfterConvergence(pd, all);

            PointData[] closest = Arrays.copyOfRange(all, 0, closestNum);
            pd.setNeighbors(closest);
        }

        return null;

    } // end of 'setNeighbors_checkForConvergence' method



//--------------------------------------------------------------------------------------------------------------
// --- nonConvergenceAttempt ---
//--------------------------------------------------------------------------------------------------------------

    // We've found neighbors and clusters_ and all we have to go on is patterns in the cluster composition
    // Complications are that the points does not appear on the drawn image (because we may be traversing
    //   areas with zero density) and that all the points in the cluster do not represent small incremental
    //   steps in traversing the area.

    private boolean nonConvergenceAttempt (int examineLen) {
        boolean allSucceed = true;
        boolean tryLimitedClusterSplit = true;
        int prevClusterSplitNum = 0;

        for (PDCluster pdc: clusters_) {
            pdc.sortMembers();
            pdc.prepContents();
            if (pdc.hasAttractorP())
                prevClusterSplitNum = 1;
            else
                prevClusterSplitNum = pdc.maybeSplitCluster(prevClusterSplitNum);

            if (prevClusterSplitNum == 0)
                allSucceed = false;
        }

        if (tryLimitedClusterSplit)
            return allSucceed;

        PDCluster[] clusterArr = clusters_.toArray(new PDCluster[0]);
        Arrays.sort(clusterArr, clusterSizeIncreasing_);

        // What we know entering this point:
        //    All clusters with periods larger that 1 (at this point, we have all periods if we are going to find them)
        //    Smallest period found (size of each cluster often correlates with the period for clusters that do not have correct period found)
        //    Size of the clusters for each period

        int[] clusPeriods = new int[clusterArr.length];
        // Integer.MAX_VALUE means "no period found", matching findPeriodInMembers.
        int maxClusPeriod = Integer.MAX_VALUE;
        Arrays.fill(clusPeriods, maxClusPeriod);
        HashSet<Integer> periods = new HashSet<Integer>();
        HashMap<Integer, Integer> periodSize = new HashMap<Integer, Integer>();
        int smallestPeriod=Integer.MAX_VALUE, smallestClusterSize = 0;

        for (int i = 0; i < clusterArr.length; i++) {
            PDCluster clus_i = clusterArr[i];

            int period = clus_i.findPeriodInMembers();
            clusPeriods[i] = period;
            if (smallestPeriod > clusPeriods[i]) {
                smallestPeriod = clusPeriods[i];
                periods.add(smallestPeriod);
                Integer existingSize = periodSize.get(smallestPeriod);
                int curSize = clusterArr[i].getMembers().values().size(); // Number of unique sequence #s
                if (existingSize == null || existingSize > curSize)
                    periodSize.put(smallestPeriod, curSize);
            }
        }

        if (periods.isEmpty())
            return false;

        Integer[] perArr = periods.toArray(new Integer[0]);
        Arrays.sort(perArr);
        ArrayDeque<Integer> perDeque = new ArrayDeque<Integer>(Arrays.asList(perArr));
        ArrayList<PDCluster> curMisfits;

        // Examine all periods and see which of them will fit all clusters as they are currently formed
        int selectedPeriod = Integer.MAX_VALUE, smallestMisfits = Integer.MAX_VALUE;
        // Candidate periods are tried in ascending order and only a strictly smaller misfit count
        // replaces the choice. On a tie, the smallest period wins.
        while (!perDeque.isEmpty()) {
            int period = perDeque.pop();
            curMisfits = new ArrayList<PDCluster>();

            for (int clusInd = 0; clusInd < clusterArr.length; clusInd++) {
                PDCluster misfitCandidate = clusterArr[clusInd];
                int clusterPeriod = misfitCandidate.getPeriod();
                if (clusterPeriod == Integer.MAX_VALUE) {
                    if (!misfitCandidate.isCompatibleWithPeriod(period, periodSize))
                        curMisfits.add(misfitCandidate);
                }
                else if (clusterPeriod != period && (clusterPeriod <= period || clusterPeriod % period != 0))
                    curMisfits.add(misfitCandidate);
            }

            // We just want the one that creates the least misfits
            if (curMisfits.size() < smallestMisfits) {
                smallestMisfits = curMisfits.size();
                selectedPeriod = period;
            }
        }

        // More than half the clusters misfitting the best period counts as failure.
        if (smallestMisfits > clusterArr.length/2)
            return false;

        return createNewClustersGivenPeriod (selectedPeriod, examineLen, false);

    } // end of 'nonConvergenceAttempt' method



//--------------------------------------------------------------------------------------------------------------
// --- create new clusters based on deduced period and report ---
//--------------------------------------------------------------------------------------------------------------

    private boolean createNewClustersGivenPeriod (int period, int examineLen, boolean isConvergence) {
        PDCluster[] newClusters = new PDCluster[period];
        for (int i = 0; i < period; i++) {
            newClusters[i] = new PDCluster (i, null);
            newClusters[i].setPeriod(period);
            newClusters[i].setFoundFromConvergencePeriodP(isConvergence);
        }

        for (int i = 0; i < examineLen; i++) {
            int clusNum = i % period;
            newClusters[clusNum].addMember(pointsArray_[i]);
        }

        boolean allSucceed = true;
        for (int clusNum = 0; clusNum < period; clusNum++) {
            newClusters[clusNum].sortMembers();
            newClusters[clusNum].prepContents();
            if (!newClusters[clusNum].hasAttractorP())
                allSucceed = false;
        }

        clusters_.clear();
        for (int i = 0; i < period; i++)
            clusters_.add(newClusters[i]);

        return allSucceed;

    } // end of 'createNewClustersGivenPeriod' method



//--------------------------------------------------------------------------------------------------------------
// --- finishReport ---
//--------------------------------------------------------------------------------------------------------------

    // Report on the clusters and their attractors

    private void finishReport (boolean success) {
        // Clusters with an attractor are listed first, ordered by the r component of their
        // attractor. Clusters without one follow in discovery order.
        String clusterWord = (clusters_.size() == 1) ? " cluster" : " clusters.";
        FTCentral.message ("We have " + clusters_.size() + clusterWord + "  Higher resolution source images may reveal finer attractor structure.", false);
        ArrayList<PDCluster> withAttractor, withoutAttractor;
        withAttractor = new ArrayList<PDCluster>();
        withoutAttractor = new ArrayList<PDCluster>();

        // Clusters with an attractor are reported first (sorted by 'r'), then the rest
        for (PDCluster pdc: clusters_) {
            if (pdc.getAttractor() == null)
                withoutAttractor.add(pdc);
            else
                withAttractor.add(pdc);
        }

        PDCluster[] pdcClustWithAtt = withAttractor.toArray(new PDCluster[0]);
        Arrays.sort(pdcClustWithAtt, new ByBestPointRComparitor());
        for (PDCluster pdc: Arrays.asList(pdcClustWithAtt))
            FTCentral.message(pdc.report (""), false);

        for (PDCluster pdc: withoutAttractor)
            FTCentral.message (pdc.report (""), false);

    } // end of 'finishReport' method


//--------------------------------------------------------------------------------------------------------------
// --- angle from one BigQuaternion to another ---
//--------------------------------------------------------------------------------------------------------------

    private double atanBQ (BigQuaternion p1, BigQuaternion p2) {
        Fraction r1 = p1.r, r2 = p2.r, i1 = p1.i, i2 = p2.i;
        Fraction rdiff = r2.subtract(r1), idiff = i2.subtract(i1);
        double slope;
        int rsign = rdiff.compareTo(zero);
        int isign = idiff.compareTo(zero);

        // Return without attempting divide if the slope is infinity
        if (rsign == 0) {
            if (isign == 0)
                return 0;

            if (isign < 0)
                return -Math.PI/2.0;

            return Math.PI/2.0;
        }

        slope = Math.atan(idiff.divide(rdiff).doubleValue());
        if (rsign > 0)
            return slope;

        // Left half-plane: shift by pi to land in the proper quadrant
        if (isign > 0)
            return slope + Math.PI;

        return slope - Math.PI;

    } // end of 'atanBQ' method



//--------------------------------------------------------------------------------------------------------------
// --- angleDelta with signed return value ---
//--------------------------------------------------------------------------------------------------------------

    private double angleDelta (double angle1, double angle2) {
        double delta = angle2 - angle1;
        double pi2 = Math.PI * 2.0;

        if (delta > Math.PI)
            return delta - pi2;

        if (delta < -Math.PI)
            return delta + pi2;

        if (delta == -Math.PI)
            return Math.PI;

        return delta;

    } // end of 'angleDelta' method



//--------------------------------------------------------------------------------------------------------------
// --- PointData: struct for a single point of the series ---
//--------------------------------------------------------------------------------------------------------------

    public class PointData {
        private int iteration_;
        private BigQuaternion point_;
        private PointData[] neighbors_;
        private PDCluster cluster_;
        private int deltaIteration_;
        private Fraction distance_;
        private double angle_;


//--- Constructor ---

        public PointData (int iter, BigQuaternion bqp) {
            iteration_ = iter;
            point_ = bqp;
            neighbors_ = null;
            cluster_ = null;
            deltaIteration_ = 0;
        }


//--- Get Iteration p ---

        public int getIteration() {
            return iteration_;
        }


//--- Get Point p ---

        public BigQuaternion getPoint() {
            return point_;
        }


//--- Get Cluster p ---

        public PDCluster getCluster() {
            return cluster_;
        }


//--- Set Cluster p ---

        public void setCluster (PDCluster cp) {
            cluster_ = cp;
        }


//--- Get neighbor pointData ---

        public PointData getNeighbor (int pos) {
            if (neighbors_ == null || !(pos >= 0 && pos < neighbors_.length))
                return null;

            return neighbors_[pos];
        }


//--- Get neighbors pointData ---

        public PointData[] getNeighbors() {
            return neighbors_;
        }


//--- Set neighbors pointData ---

        public void setNeighbors (PointData[] neighbors) {
            neighbors_ = neighbors;
        }


//--- Get delta iteration ---

        public int getDeltaIteration() {
            return deltaIteration_;
        }


//--- Set delta iteration ---

        public void setDeltaIteration (int del) {
            deltaIteration_ = del;
        }


//--- Component accessors ---

        public double getAngle() {
            return angle_;
        }

        public void setAngle (double angle) {
            angle_ = angle;
        }

        public Fraction getDistance() {
            return distance_;
        }

        public void setDistance (Fraction distance) {
            distance_ = distance;
        }


//--- Get cluster number for first n neighbors only if they belong to the same cluster ---

        public PDCluster getNeighborClusterIfOne (int connectivity) {
            PDCluster clusterNum = null;

            for (int i = 0; i < connectivity; i++) {
                PDCluster neighbor_i_clusterNum = neighbors_[i].getCluster();

                if (neighbor_i_clusterNum != null) {
                    if (clusterNum == null)
                        clusterNum = neighbor_i_clusterNum;

                    else if (neighbor_i_clusterNum != clusterNum)
                        return MULTIPLE_CLUSTERS;
                }
            }

            return clusterNum;
        }


//--- set cluster for a point and add its unclustered neighbors to the deque ---

        public void setCluster_addNeighborsToDeque (PDCluster clusterNum, ArrayDeque<PointData> deque, int connectivity) {
            // The point joins clusterNum even if a neighbour lies in another cluster. Such points
            // are additionally recorded in borderPoints_.
            cluster_ = clusterNum;
            cluster_.addMember(this);

            for (int i = 0; i < connectivity; i++) {
                PointData neighbor_i = neighbors_[i], neighbor_iDeque;
                PDCluster neighbor_i_clusterNum = neighbor_i.getCluster();

                if (neighbor_i_clusterNum == null) {
                    neighbor_iDeque = neighbor_i;
                    deque.add(neighbor_iDeque);
                }
                else if (neighbor_i_clusterNum != cluster_)
                    borderPoints_.add(this);
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("iter:" + this.getIteration() + "  ");
            sb.append("dIter:" + this.getDeltaIteration() + "  ");
            sb.append("clus:" + (this.getCluster() == null ? "None" : this.getCluster().getId()) + "  ");
            sb.append("dist:" + this.getDistance() + "  ");
            sb.append("angle:" + this.getAngle() + "  ");
            if (neighbors_ != null) {
                sb.append("neigh:(" + neighbors_[0].getIteration() + ":"
                        + (neighbors_[0].getCluster() == null? "-" : neighbors_[0].getCluster().getId()));
                for (int i = 1; i < neighbors_.length; i++)
                    sb.append(", " + neighbors_[i].getIteration() + ":"
                            + (neighbors_[i].getCluster() == null ? "-" : neighbors_[i].getCluster().getId()));
                sb.append(")");
            } else
                sb.append("neigh:-");

            return sb.toString();
        }

    } // end of 'PointData' class



//--------------------------------------------------------------------------------------------------------------
// --- PDCluster: struct for a cluster of pointData points ---
// --- A cluster is NOT the same as the number of attractors.
// --- Each occurrence of each attractor will also have associated points and we should also have a sense
// --- of how many times around the circle each region has been iterated before.
//--------------------------------------------------------------------------------------------------------------

    class PDCluster {
        PDCluster parent_; // Parent for sub-clusters
        private int id_;
        private HashMap<Integer, PointData> members_; // The constituent pointData's
        PointData[] sortedIncreasing_;
        PointData[] sortedDecreasing_;
        int period_;
        boolean foundFromConvergencePeriodP_;
        BigQuaternion attractor_;
        double deltaAngle_;
        PDCluster[] subClusters_;
        ByBestPointRComparitor byBestPtRDesc_;

//--- Constructor ---

        public PDCluster (int id, PDCluster parent) {
            parent_ = parent;
            id_ = id;
            members_ = new HashMap<Integer, PointData>();
            sortedIncreasing_ = null;
            sortedDecreasing_ = null;
            period_ = 0;
            foundFromConvergencePeriodP_ = false;
            attractor_ = null;
            deltaAngle_ = 0;
            subClusters_ = null;
            byBestPtRDesc_ = new ByBestPointRComparitor();
        }


//--- String for the subcluster ---

        public String report(String inset) {
            StringBuilder sb = new StringBuilder();

            sb.append(inset);
            sb.append("[");
            sb.append("Cluster:" + id_);
            if (subClusters_ != null) {
                sb.append(" has " + subClusters_.length + " subcluster" + ((subClusters_.length == 1) ? "" : "s") + "]");
                Arrays.sort(subClusters_, byBestPtRDesc_);
                for (PDCluster pdc: Arrays.asList(subClusters_))
                    sb.append("\n" + pdc.report(inset + "   "));
            }
            else {
                sb.append(", converged:" + foundFromConvergencePeriodP_);
                // period_ is 0 when no period was set. The gap between the two newest members is
                // shown instead, which requires at least two members.
                if (period_ == 0)
                    sb.append(", period appears to be " + (sortedDecreasing_[0].getIteration() - sortedDecreasing_[1].getIteration()));
                else
                    sb.append(", period appears to be:" + period_);
                if (attractor_ == null)
                    sb.append(", last point:" + sortedDecreasing_[0].getPoint().toString());
                else
                    sb.append(", attractor:" + ((attractor_ == null) ? "unknown" : attractor_.toString()));

                sb.append("]");
            }

            return sb.toString();
        }


//--- Get Id ---

        public int getId() {
            return id_;
        }

//--- Get cluster size ---

        public int size() {
            return members_.values().size();
        }


//--- Get attractor p ---

        public BigQuaternion getAttractor() {
            return attractor_;
        }


//--- Get Period p ---

        public int getPeriod() {
            return period_;
        }


//--- Set Period p ---

        public void setPeriod (int per) {
            period_ = per;
        }


//--- Set foundFromConvergence p ---

        public void setFoundFromConvergencePeriodP (boolean foundFromConv) {
            foundFromConvergencePeriodP_ = foundFromConv;
        }


//--- Find out how it was determined ---

        public boolean getFoundFromConvergencePeriodP() {
            return foundFromConvergencePeriodP_;
        }


//--- Add pointData to cluster ---

        public void addMember (PointData pd) {
            members_.put(pd.getIteration(), pd);
        }


//--- Get all members ---

        public HashMap<Integer, PointData> getMembers() {
            return members_;
        }


//--- Sort members ---

        public void sortMembers() {
            sortedDecreasing_= members_.values().toArray(new PointData[0]);
            sortedIncreasing_ = members_.values().toArray(new PointData[0]);
            Arrays.sort(sortedDecreasing_, iterationDecreasing_);
            Arrays.sort(sortedIncreasing_, iterationIncreasing_);
        }


//--- Prep contents of the clusters for analysis ---

        public void prepContents() {
            PointData lastPD = sortedIncreasing_[0];
            for (int i = 1; i < sortedIncreasing_.length; i++) {
                PointData pdi = sortedIncreasing_[i];
                lastPD.setDeltaIteration(pdi.getIteration() - lastPD.getIteration());
                lastPD = pdi;
            }

            BigQuaternion lastP = sortedIncreasing_[0].getPoint();
            for (int i = 1; i < sortedIncreasing_.length; i++) {
                PointData pdi = sortedIncreasing_[i];
                BigQuaternion pci = pdi.getPoint();
                pdi.setAngle (atanBQ(lastP, pci));
                pdi.setDistance((pci.minus(lastP)).magnitude());
                lastP = pci;
            }
        }


//--- maybe split the cluster and return count of number of sub-clusters created ---

        private int maybeSplitCluster (int prevClusterSplitOccurred) {

            // The previous cluster already found an attractor
            if (prevClusterSplitOccurred == 1)
                return 1;

            int angleWhenWellInLocalLoop = 1;
            int distWhenWellInLocalLoop;

            double allowedDeltaAngle = 0.00001;   // Variation of the angle of the local loops
            double localLoopAngle = sortedDecreasing_[0].getAngle();

            // Start with vector p closest to point we are checking to take advantage of convergence
            // if they are both in a periodic section of the attractor

            for (int i = 1; i < sortedDecreasing_.length - 1; i++) {
                double angleDiff = angleDelta(sortedDecreasing_[i].getAngle(), localLoopAngle);
                if (Math.abs(angleDiff) < allowedDeltaAngle) {
                    angleWhenWellInLocalLoop = i;
                    break;
                }
            }

            // If period found above, we don't expect other period candidates to work
            // since they would have the same distance from closest point on attractor

            Fraction localLoopDist = sortedDecreasing_[0].getDistance();
            Fraction allowedDeltaDist = new Fraction(localLoopDist.timesScalar(allowedDeltaAngle));

            distWhenWellInLocalLoop = angleWhenWellInLocalLoop;
            // A second, independent estimate from step lengths is made with a relative tolerance
            // (newest step length × 0.00001). A split is attempted only when this estimate agrees
            // with the angle estimate.
            for (int i = 1; i < sortedDecreasing_.length - 1; i++) {
                Fraction distDiff = sortedDecreasing_[i].getDistance().minus(localLoopDist).abs();
                if (distDiff.compareTo(allowedDeltaDist) < 0) {
                    distWhenWellInLocalLoop = i;
                    break;
                }
            }

            int numPeriods = angleWhenWellInLocalLoop;

            // Prelim check for bmods > 1 before trying more expensive check
            if (angleWhenWellInLocalLoop > 1 && angleWhenWellInLocalLoop == distWhenWellInLocalLoop) {
                // A candidate loop count is accepted only if it divides, or is divided by, the
                // count that the previous cluster split into. Zero means there is no earlier split
                // to agree with. The larger of the two counts is then used.
                if (prevClusterSplitOccurred == 0 || prevClusterSplitOccurred % angleWhenWellInLocalLoop == 0 || angleWhenWellInLocalLoop % prevClusterSplitOccurred == 0) {
                    // Now we walk forward checking angles and distances at mod
                    // positions relative to angleWhenWellInLocalLoop.
                    // Since we started at the beginning of first local loop, we might as well
                    // make multiple clusters if each bMod loop works

                    if (prevClusterSplitOccurred > numPeriods)
                        numPeriods = prevClusterSplitOccurred;
                    double[] standardDeltaByBMod = new double[numPeriods];

                    // Each residue class of positions (i mod numPeriods) in newest-first order is
                    // treated as one candidate sub-loop. Its reference angle is seeded from that
                    // class's newest member and then slides forward to the last member checked, so
                    // slow drift is tolerated but a jump larger than allowedDeltaAngle is not.
                    for (int bMod = 0; bMod < numPeriods; bMod++) {
                        standardDeltaByBMod[bMod] = sortedDecreasing_[bMod].getAngle();
                    }

                    // Do the angle check first
                    for (int i = numPeriods; i < sortedDecreasing_.length - 1; i++) {
                        double angleToCheck = sortedDecreasing_[i].getAngle();
                        double diff = angleDelta(angleToCheck, standardDeltaByBMod[i % numPeriods]);
                        if (Math.abs(diff) > allowedDeltaAngle)
                            return 0;
                        else
                            standardDeltaByBMod[i % numPeriods] = angleToCheck;
                    }

                    // Then the distance check
                    Fraction[] standardDistByBMod = new Fraction[numPeriods];

                    for (int bMod = 0; bMod < numPeriods; bMod++) {
                        standardDistByBMod[bMod] = sortedDecreasing_[bMod].getDistance();
                    }

                    for (int i = numPeriods; i < sortedDecreasing_.length - 1; i++) {
                        Fraction distToCheck = sortedDecreasing_[i].getDistance();
                        Fraction diff = distToCheck.minus(standardDistByBMod[i % numPeriods]).abs();
                        if (diff.compareTo(allowedDeltaDist) > allowedDeltaAngle)
                            return 0;
                        else
                            standardDistByBMod[i % numPeriods] = distToCheck;
                    }

                    // Good - 1st loop repeated - create subclusters.
                    subClusters_ = new PDCluster[numPeriods];
                    for (int clus = 0; clus < numPeriods; clus++)
                        subClusters_[clus] = new PDCluster(nextClusterNumber_++, this);

                    // Members are dealt out by position in newest-first order, not by iteration
                    // number. With numPeriods 3, positions 0, 3, 6… go to sub-cluster 0 and
                    // positions 1, 4, 7… go to sub-cluster 1, so the split matches the residue
                    // classes checked above.
                    for (int i = 0; i < sortedDecreasing_.length; i++) {
                        PointData pdi = sortedDecreasing_[i];
                        PDCluster newCluster = subClusters_[i % numPeriods];
                        newCluster.addMember(pdi);
                        pdi.setCluster(newCluster);
                    }

                    // Sort and prep the new subclusters and continue analysis
                    int attractFoundInSubgroup = 0;
                    // Sub-clusters are analysed recursively, and each result is passed to the next
                    // sibling the same way the caller chains top-level clusters. Once one sibling
                    // finds an attractor (1), later siblings return 1 at once without splitting.
                    for (int clus = 0; clus < subClusters_.length; clus++) {
                        PDCluster pdc = subClusters_[clus];
                        pdc.sortMembers();
                        pdc.prepContents();
                        if (pdc.hasAttractorP())
                            attractFoundInSubgroup = 1;
                        else
                            attractFoundInSubgroup = pdc.maybeSplitCluster(attractFoundInSubgroup);
                    }
                }
            }

            // Return protocol: 0 means no usable split, 1 means a preceding cluster already had an
            // attractor, and any other value is the number of sub-loops found. A lone period of 1,
            // or any count for which no split was made, is reported as 0.
            return (numPeriods == 1 || subClusters_ == null) ? 0 : numPeriods;

        } // end of 'maybeSplitCluster' method


//--- Look for a stable attractor as last point of the series or approximate one for loop series ---

        private boolean hasAttractorP() {
            int len = sortedIncreasing_.length;
            if (len < 2) {
                attractor_ = null;
                return false;
            }

            if (sortedDecreasing_[0].getPoint().equals(sortedDecreasing_[1].getPoint())) {
                attractor_ = sortedDecreasing_[0].getPoint();
                return true;
            }

            if (len < 5) {
                attractor_ = null;
                return false;
            }

            // The walk starts at index 1 because index 0 has no step data, and the turn direction
            // comes from the first two steps.
            PointData lastPD = sortedIncreasing_[1];
            PointData curPD = sortedIncreasing_[2];
            deltaAngle_ = angleDelta(lastPD.getAngle(), curPD.getAngle());
            double direction = (deltaAngle_ < 0) ? -1.0 : 1.0;

            for (int i = 2; i < len; i++) {
                curPD = sortedIncreasing_[i];
                Fraction curDist = curPD.getDistance();

                if (curDist.compareTo(zero) == 0) {
                    attractor_ = curPD.getPoint();
                    return true;
                }

                Fraction diff = curPD.getDistance().minus(lastPD.getDistance());
                if (diff.compareTo(zero) > 0) {
                    attractor_ = null;
                    return false;
                }

                deltaAngle_ = angleDelta(lastPD.getAngle(), curPD.getAngle());

                if (deltaAngle_ * direction <= 0) {
                    attractor_ = null;
                    return false;
                }

                lastPD = curPD;
            }

            attractor_ = approximateAttractor(len, deltaAngle_);
            return true;
        }

//--- Get attractor for a series that looks like it represents a stable periodic loop ---
// Entered always with: points from index in increasing iteration order

        private BigQuaternion approximateAttractor(int len, double deltaAngle) {
            if (deltaAngle == 0)
                return sortedDecreasing_[0].getPoint();

            PointData firstPD = sortedDecreasing_[0];
            Fraction firstDist = firstPD.getDistance();
            if (firstDist.compareTo(zero) == 0)
                return sortedDecreasing_[0].getPoint();

            boolean chooseAveragePoint = false;
            double phi = Math.abs(deltaAngle);
            int numLoops = 0;

            // Number of points covering two full turns of angle phi (one turn if there aren't enough points)
            numLoops = (int) Math.round(4.0 * Math.PI / phi);
            if (numLoops > len) {
                numLoops = (int) Math.round(2.0 * Math.PI / phi);
            }

            if (2 <= numLoops && numLoops < len)
                chooseAveragePoint = true;

            if (chooseAveragePoint) {
                // Average the points of the complete loops
                BigQuaternion totalBQ = new BigQuaternion(0, 0, 0, 0, firstPD.getPoint().getDenominator());

                for (int i = 0; i < numLoops; i++)
                    totalBQ.plus_equal(sortedDecreasing_[i].getPoint());

                return totalBQ.times_scalar(1.0/numLoops);
            }

            return sortedDecreasing_[0].getPoint();

        } // end of approximateAttractor


//--- Find period if present in the members ---

        private int findPeriodInMembers() {
            if (sortedDecreasing_.length < 2)
                return Integer.MAX_VALUE;

            int minPeriod = sortedDecreasing_[0].getIteration() - sortedDecreasing_[1].getIteration();
            int size = Math.min(20, sortedDecreasing_.length);

            for (int i = 2; i < size; i++) {
                int diff = sortedDecreasing_[i].getIteration() - sortedDecreasing_[i-1].getIteration();
                if (diff != minPeriod)
                    return Integer.MAX_VALUE;
            }

            period_ = minPeriod;
            return minPeriod;
        }

//--- Check if this cluster is compatible with checkPeriod:
// starting from one of its 4 latest points, every earlier iteration one period apart
// must be a member (no "holes" that would occur if the period were not correct).
// Returns false if the cluster has too few points compared with periodSize for this period.

        private boolean isCompatibleWithPeriod(int checkPeriod, HashMap<Integer, Integer> periodSize) {

            int size = Math.min(20*checkPeriod, sortedDecreasing_.length);
            Integer samplePoints = periodSize.get(checkPeriod);

            if (size < (int) (samplePoints*.8))
                return false;

            // Start off from 4 different places starting at different iterations
            for (int startPnt = 0; startPnt < 4; startPnt++) {
                int checkFromIteration = sortedDecreasing_[startPnt].getIteration();

                // Can't find point matching? Bail
                boolean bailed = false;
                for (int i = 1; i < size; i++) {
                    int iter_i = checkFromIteration - i*checkPeriod;
                    PointData pd_i = members_.get(iter_i);
                    if (pd_i == null) {
                        bailed = true;
                        break;
                    }
                }
                if (!bailed)
                    return true;
            }

            return false;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Cluster: " + id_ + " size:" + members_.size() + " period:" + ((period_ == Integer.MAX_VALUE) ? "-" : period_));
            return sb.toString();
        }

    } // end of 'PDCluster' class



//--------------------------------------------------------------------------------------------------------------
// --- pdbyrcomparitor: compare two points by their 'r' value ---
//--------------------------------------------------------------------------------------------------------------

    class PDByRComparitor implements Comparator<PointData> {
        public int compare (PointData pd1, PointData pd2) {
            return pd1.getPoint().r.compareTo(pd2.getPoint().r);
        }

        public boolean equals(Object o) {
            return this.equals(o);
        }
    }



//--------------------------------------------------------------------------------------------------------------
// --- pdbestptrcomparitor: comparitor for clusters_ based on point's 'r' value, using the attractor
// if present and the last point otherwise ---
//--------------------------------------------------------------------------------------------------------------

    class ByBestPointRComparitor implements Comparator<PDCluster> {
        public int compare (PDCluster pdc1, PDCluster pdc2) {
            // A cluster without an attractor is ordered by its newest point, so sortMembers must
            // have run on it.
            BigQuaternion pt1 = pdc1.getAttractor() != null ? pdc1.getAttractor() : pdc1.sortedDecreasing_[0].getPoint();
            BigQuaternion pt2 = pdc2.getAttractor() != null ? pdc2.getAttractor() : pdc2.sortedDecreasing_[0].getPoint();
            return pt1.r.compareTo(pt2.r);
        }

        public boolean equals(Object o) {
            return this.equals(o);
        }
    }



//--------------------------------------------------------------------------------------------------------------
// --- pddistcomparitor: compare two pPoint distances FROM THE first pPoint given in constructor ---
//--------------------------------------------------------------------------------------------------------------

    class pDDistComparitor implements Comparator<PointData> {
        PointData base_;


//--- constructor ---

        public pDDistComparitor (PointData base) {
            base_ = base;
        }


//--- Compare function ---

        public int compare (PointData pd1, PointData pd2) {
            if (pd1 == base_)
                return (pd2 == base_) ? 0 : 1;

            if (pd2 == base_)
                return -1;

            Fraction m1 = pd1.getPoint().minus(base_.getPoint()).magnitude();
            Fraction m2 = pd2.getPoint().minus(base_.getPoint()).magnitude();
            return m1.compareTo(m2);
        }

        public boolean equals(Object o) {
            return this.equals(o);
        }
    }



//--------------------------------------------------------------------------------------------------------------
// --- pditerationdecreasing: compare two pPoint iterations to sort in decreasing order ---
//--------------------------------------------------------------------------------------------------------------

    static class PDIterationDecreasing implements Comparator<PointData> {
        /**
         * Integer subtraction is fine here because iteration numbers are non-negative and bounded
         * by the series depth.
         */
        public int compare (PointData pd1, PointData pd2) {
            return pd2.getIteration() - pd1.getIteration();
        }

        public boolean equals(Object o) {
            return this.equals(o);
        }
    }



//--------------------------------------------------------------------------------------------------------------
// --- pditerationincreasing: compare two pPoint iterations to sort in increasing order ---
//--------------------------------------------------------------------------------------------------------------

    static class PDIterationIncreasing implements Comparator<PointData> {
        public int compare (PointData pd1, PointData pd2) {
            return pd1.getIteration() - pd2.getIteration();
        }

        public boolean equals(Object o) {
            return this.equals(o);
        }
    }



//--------------------------------------------------------------------------------------------------------------
// --- pdincreasingsizecomparitor: compare two clusters to sort by increasing size ---
//--------------------------------------------------------------------------------------------------------------

    class PDIncreasingSizeComparitor implements Comparator<PDCluster> {
        public int compare (PDCluster pdc1, PDCluster pdc2) {
            return pdc1.size() - pdc2.size();
        }

        public boolean equals(Object o) {
            return this.equals(o);
        }
    }

} // end of 'OrbitCluster' class

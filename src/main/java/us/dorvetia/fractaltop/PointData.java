/*
 * Pairs an iteration count with the quaternion orbit point reached at it; both are set once in the
 * constructor, and toString prints "iter:", the count, two spaces and the point.
 */
package us.dorvetia.fractaltop;

public class PointData {
   private final int iteration_ ;
   private final BigQuaternion point_ ;

   public PointData(int iteration, BigQuaternion point) {
      iteration_ = iteration ;
      point_ = point ;
   }

   public int getIteration() { return iteration_ ; }
   public BigQuaternion getPoint() { return point_ ; }

   public String toString() {
      StringBuilder sb = new StringBuilder() ;
      sb.append("iter:").append(iteration_).append("  ").append(point_.toString()) ;

      return sb.toString() ;
   }
}

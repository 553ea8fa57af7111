/*
 * Converts between pixel positions in one panel of a rendered image and quaternion points, using a
 * private copy of the fractal spec. The first getter or conversion fills four cached values:
 * per-pixel steps incX_ and incY_ along the spec's vx and vy, loX_ as the point at the panel's
 * left column, and hiY_ as the vertical offset of its top row. getQuaternion builds loX_ + hiY_ -
 * y*incY_ + x*incX_, and getPixelPoint projects a point back onto vx and vy.
 */
package us.dorvetia.fractaltop;

import java.awt.Point;
import java.math.BigInteger;

public class QtoPixelPoint {
   private final FractalSpec spec_ ;
   private BigQuaternion loX_ = null ;
   private BigQuaternion hiY_ = null ;
   private BigQuaternion incX_ = null ;
   private BigQuaternion incY_ = null ;

   public QtoPixelPoint(FractalSpec spec) {
      spec_ = new FractalSpec(spec) ;
   }

   public BigQuaternion get_lox() {
      if (null == loX_) compute_loX_hiy() ;
      return loX_ ;
   }
   public BigQuaternion get_hiy() {
      if (null == hiY_) compute_loX_hiy() ;
      return hiY_ ;
   }
   public BigQuaternion get_incX() {
      if (null == incX_) compute_loX_hiy() ;
      return incX_ ;
   }
   public BigQuaternion get_incY() {
      if (null == incY_) compute_loX_hiy() ;
      return incY_ ;
   }

   private void compute_loX_hiy() {
      if (null == loX_) {
         loX_ = new BigQuaternion() ;
         hiY_ = new BigQuaternion() ;
         incX_ = new BigQuaternion() ;
         incY_ = new BigQuaternion() ;

                                        // find location in rectangular space for drawing
         int pixWidth = spec_.pix_width*spec_.panels - 1 ;
         int pixHeight = spec_.pix_height*spec_.panels - 1 ;
         incX_.assign_from(spec_.vx.times_scalar(spec_.range/pixWidth).
                                               bigQuaternionValue()) ;
         incY_.assign_from(spec_.vy.times_scalar(spec_.range/pixWidth).
                                               bigQuaternionValue()) ;
         // Pixel offsets from the image centre to this panel's first column and top row. With 1199
         // and panel_x 1, startX is -599 + 400 = -199, using integer division.
         int startX = -pixWidth/2 + (spec_.panel_x)*spec_.pix_width ;
         int startY = pixHeight/2 - (spec_.panel_y)*spec_.pix_height ;
         // rangeOver picks the spec point the horizontal offset is added to: 0 the centre, 1
         // coeff, anything else trans.
         if (0 == spec_.rangeOver) loX_.assign_from(spec_.center.plus(incX_.times_scalar(startX))) ;
         else if (1 == spec_.rangeOver) loX_.assign_from(spec_.coeff.plus(incX_.times_scalar(startX))) ;
         else loX_.assign_from(spec_.trans.plus(incX_.times_scalar(startX))) ;
         hiY_.assign_from(incY_.times_scalar(startY)) ;

         if (0 == spec_.rangeOver) BigQuaternion.setCommonDenominator(loX_, incX_, hiY_, incY_, spec_.coeff, spec_.trans) ;
         else if (1 == spec_.rangeOver) BigQuaternion.setCommonDenominator(loX_, incX_, hiY_, incY_, spec_.center, spec_.trans) ;
         else BigQuaternion.setCommonDenominator(loX_, incX_, hiY_, incY_, spec_.coeff, spec_.center) ;
      }
   }

   public Point getPixelPoint(BigQuaternion q) {
      if (null == loX_) compute_loX_hiy() ;
      BigQuaternion addends = get_lox().plus(get_hiy()) ;

      BigQuaternion diff = q.minus(addends) ;
      BigQuaternion vxq = new BigQuaternion(spec_.vx) ;
      BigQuaternion vyq = new BigQuaternion(spec_.vy) ;

      // Dividing each projection by the step length turns it into a pixel count. For orthogonal
      // unit vx and vy this recovers the x and y passed to getQuaternion.
      Fraction xFrac = diff.dot(vxq).divide(incX_.magnitude()) ;
      Fraction yFrac = diff.dot(vyq).divide(incY_.magnitude()) ;
      BigInteger bigX = xFrac.bigIntegerValue() ;
      BigInteger bigY = yFrac.bigIntegerValue() ;
                                // Reverse y direction to create coordinates used by Rectangle2D and Rectangle
      Point result = new Point(bigX.intValue(), bigY.intValue() + spec_.pix_height) ;
      // y is negated because getQuaternion subtracts y*incY_, so rows grow downward.
      result = new Point(xFrac.intValue(), -yFrac.intValue()) ;
      return result ;
   }

   public BigQuaternion getQuaternion(int x, int y) {
      if (null == loX_) compute_loX_hiy() ;
                                // Reverse y direction to create coordinates used by Rectangle2D and Rectangle
      BigQuaternion q = get_lox().plus(
                              get_hiy().minus(get_incY().times_scalar(y))).
                                 plus(get_incX().times_scalar(x)) ;
      return q ;
   }
   public BigQuaternion getQuaternion(Point pt) {
      final int x = (int) pt.getX() ;
      final int y = (int) pt.getY() ;
      return getQuaternion(x, y) ;
   }
}

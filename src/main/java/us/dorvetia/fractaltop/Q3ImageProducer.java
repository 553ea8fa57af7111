/*
 * Q1ImageProducer subclass that differs only in the arguments, and their order, that it hands to
 * loop_function.
 */
package us.dorvetia.fractaltop;

import java.awt.image.BufferedImage;

class Q3ImageProducer extends Q1ImageProducer
{

  Q3ImageProducer(FractalSpec spec, FTCanvas c)
  {
    super(spec,c);
  }
  
  Q3ImageProducer(BufferedImage img, FractalSpec spec, FTCanvas c)
  {
    super(img,spec,c);
  }
  
  int bigLoopCall(BigQuaternion z, FractalSpec spec)
  {
    // Here z follows spec.coeff, with no trans.
    return loop_function.bigLoop(spec.center, spec.coeff, z, spec.depth);
  }
 
  int fastLoopCall(FastQuaternion zx,FastQuaternion zy,FastQuaternion zz,FastQuaternion zw, int loopMax)
  {
    // The order is zy, zz, zx; zw is never passed.
    return loop_function.loop((FastQuaternion)zy,(FastQuaternion)zz,(FastQuaternion)zx,loopMax);
  }
  
}

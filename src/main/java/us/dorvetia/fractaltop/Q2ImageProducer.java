/*
 * Q1ImageProducer subclass that only overrides which quaternions and spec fields are handed to
 * loop_function, and in what order.
 */
package us.dorvetia.fractaltop;

import java.awt.image.BufferedImage;

class Q2ImageProducer extends Q1ImageProducer
{

  Q2ImageProducer(FractalSpec spec, FTCanvas c)
  {
    super(spec,c);
  }
  
  Q2ImageProducer(BufferedImage img, FractalSpec spec, FTCanvas c)
  {
    super(img,spec,c);
  }
  
  int bigLoopCall(BigQuaternion z, FractalSpec spec)
  {
    // z goes between center and trans.
    return loop_function.bigLoop(spec.center, z, spec.trans, spec.depth);
  }

  int fastLoopCall(FastQuaternion zx,FastQuaternion zy,FastQuaternion zz,FastQuaternion zw, int loopMax)
  {
    // zy comes before zx; zz is never passed.
    return loop_function.loop((FastQuaternion)zy,(FastQuaternion)zx,(FastQuaternion)zw,loopMax);
  }
 
}

package us.dorvetia.fractaltop;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Per-pixel loop counts, the painted image and a loop-count-to-color cache; loop counts are
 * indexed [x][y] with -1 meaning not yet computed.
 */
class  DrawResults  // object used to contain the completed and in-progress image
  {
   private  FractalSpec           spec_    = null;  // copy of the spec this drawing was made with
   private  final Color    gray_          = Color.LIGHT_GRAY;
   private  final int      grayAsInt_     = Color.LIGHT_GRAY.getRGB();
   private  int            divergentColorsCount_;
   private  Color[]        palette_       = null;
   private  int[][]        loopCounts_    = null;
   private  boolean[]      rowsDone_      = null;
   private  boolean        everFinishedP_ = false;
   private  BufferedImage  image_         = null;
   private HashMap<Integer, Color>  prevCalcColors_  = null;  // lookup by depth (loop count) returns the color.
   private final FTCanvas parent_;


   // The constructor for the case where we have done a drawing.
   // We make a copy of the drawing spec and of the full set of colors.
   public DrawResults(FractalSpec s, Color[] colorSet, boolean[] rowsDone, FTCanvas parent)
      {
        spec_ = new FractalSpec(s);
        palette_  = Arrays.copyOf(colorSet, colorSet.length); 
        parent_  = parent;
        // The last palette entry is kept for non-divergent points, so only the first length-1
        // colors cycle for divergent counts.
        divergentColorsCount_ = palette_.length - 1;
        image_ = new BufferedImage(spec_.pix_width, spec_.pix_height, BufferedImage.TYPE_INT_ARGB);
        loopCounts_ = new int[spec_.pix_width][spec_.pix_height];
        rowsDone_ = rowsDone;
        for (int i = 0; i < spec_.pix_width; i++)
           {Arrays.fill(loopCounts_[i], 0, spec_.pix_height, -1);   // flag: loop count not yet set
            for (int j = 0; j < spec_.pix_height; j++)     
                image_.setRGB(i,j,grayAsInt_);
           }
        prevCalcColors_  = new HashMap<Integer, Color>(spec_.pix_width * spec_.pix_height/4);  // a nice large size, but maybe 1/4 will be used.
        // Seeds the cache so a pixel reaching the full depth gets the non-divergent color without
        // recomputing it.
        prevCalcColors_.put(spec_.depth, getNonDivColor(spec_.depth)); //  each calc color will be checked against what has already been calculated

      }

  
   // This second constructor is when we have an image loaded and a palette guide.

    public DrawResults(FractalSpec s, Color[] colorSet, boolean[] rowsDone, BufferedImage image, FTCanvas parent)
      {spec_ = new FractalSpec(s);
       parent_ = parent;
       image_ = image;
       rowsDone_ = rowsDone;
       int pcc = colorSet.length;
       palette_ = colorSet;
       // For a read GIF each pixel's palette index stands in for its loop count, so refresh and
       // recoloring can still work; otherwise no counts exist.
       if (parent_.isReadGIF_p())
          {
           loopCounts_ = new int[image.getWidth()][image.getHeight()];
           // Keys here are palette indices, so the cache maps index i straight back to
           // palette_[i].
           prevCalcColors_  = new HashMap<Integer, Color>(350);  //  each read color will be cross-referenced against what is already cross-reffed

           for (int i = 0; i < palette_.length; ++i) // insert all of palette_ in guide
              prevCalcColors_.put(i, palette_[i]);   // we don't know what the loop count was.

           fillLoopCounts(image.getWidth(), image.getHeight()); 
           divergentColorsCount_ = palette_.length - 1;
          }
       else  // otherwise no loop counts are available.
          
          {palette_ = null;                 
           divergentColorsCount_ = spec_.colorsCount-1;
           loopCounts_    = null;  // cannot be determined. 
           prevCalcColors_ = null;  // cannot be determined if no count set is given.
          }
      }
       

   private void fillLoopCounts(int width, int height) // use each pixel's palette_ index as its loop count
      {
       HashMap<Integer, Integer> RGB_ColorIndex = new HashMap<Integer, Integer>();
       for (int x = 0; x < width; ++ x)
           for (int y = 0; y < height; ++ y)
               {int color = image_.getRGB(x, y);
                // Caches RGB to index so each distinct color is searched in the palette only once.
                Integer index = RGB_ColorIndex.get(color);  
                if (index == null)
                   {index = findColorInGuide(color);
                    RGB_ColorIndex.put(color, index);
                   }
                loopCounts_[x][y] = index;
               }
      }

   private int findColorInGuide(int color) // find the palette_ index of the given color.
     {
      for (int i = 0; i < palette_.length; ++i)
          if (color == palette_[i].getRGB())
             return i;
      FTCentral.message("DrawResults.findColorInGuide in creating fake loop counts for a loaded GIF image unexpectedly encountered a color not in the current color set: " + color, true);
      return 255;
    }
       


// ============================ Methods that use loopCount, or use or affect the image  =========================

   public BufferedImage refreshImage() // paint the current image from the loop count
       {image_ = new BufferedImage(spec_.pix_width, spec_.pix_height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < spec_.pix_height; y++)
            for (int x = 0; x < spec_.pix_width; x++)
                setPixel(x, y, getLoopCount(x, y)); 
       return image_;
       }       

   public int getLoopCount(int i, int j) // return the loop_count stored in loopCounts_
       {return loopCounts_[i][j];}

   public int[][] getLoopCounts() // return all the loop counts stored in loopCounts_
       {return loopCounts_;}

   public int guide(int i, int j) // return the loop_count stored in loopCounts_
       {return loopCounts_[i][j];}

   
   public void setRowDone(int j)
       {rowsDone_[j] = true;}
   
   public boolean isRowDone(int j) 
       {return rowsDone_[j];}
   
   /**
    * Once every row has been seen done the result is latched, so later calls skip the scan.
    */
   public boolean isFinished()
      {if (everFinishedP_) return true;

       for (int j = 0; j < spec_.pix_height; j++)
           if (!rowsDone_[j]) return false;
       everFinishedP_ = true;
       return true;
      }
   
   public BufferedImage setPaletteGetImage(Color[] colorSet) 
     {palette_ = colorSet; divergentColorsCount_ = palette_.length-1;
      refresh();
      return image_;
     }
    
   public BufferedImage getImage()
       {  
        return image_;
       }	

   
   private Color getNonDivColor(int loopCount) // the color of a non divergent/indeterminate loop count
      {
       // Counts equal to depth or depth+1 are non-divergent and get the last palette color, or
       // black with no palette; any other value here is taken as a raw ARGB color.
       if (loopCount == spec_.depth  ||  loopCount == spec_.depth+1)
          if (palette_ == null)
               return Color.black;
          else return palette_[palette_.length-1];
        else // a non_divergent number other than spec_.depth: treat it as an ARGB value
           return new Color(loopCount, true);
       }
            
    
   public Color setPixel(int i, int j, int loopCount_i)
      {Color rColor; // the chosen color that gets returned for possible line draws in the loop
       loopCounts_[i][j] = loopCount_i;
	
       // Colors are cached by loop count, so each distinct count is computed once per palette.
       rColor = prevCalcColors_.get(loopCount_i);
 
       if (rColor == null)
          {
           // Counts at or above depth, or negative, bypass the palette cycle.
           if (loopCount_i >= spec_.depth || loopCount_i < 0)
              rColor = getNonDivColor(loopCount_i);
	    else {int cindex  = (int) ((double) loopCount_i / (double) spec_.loops_per_color);
                  if (spec_.interpolateColors == 0  ||  spec_.loops_per_color == 1.0)  // 0: no interpolation
                     rColor = palette_[cindex % divergentColorsCount_];
                   else // interpolate wanted
                     {int cycleCount  = Math.max(1, Math.round((float) spec_.loops_per_color));      // loops per spec_.colorSet color cycle.
                      int cycleIndex  = loopCount_i/cycleCount;
                      int colorIndex  = cycleIndex % divergentColorsCount_;
                      int interpolant = loopCount_i % cycleCount;                    // do loops for the interpolation first, then go nxt color
                      if (interpolant == 0)
                          rColor = palette_[colorIndex];                           // pure spec_.colorSet color
                         else
                          {int lowColorIndex   = (cycleIndex + 1) % divergentColorsCount_;
	                   rColor  = interpolate (palette_[colorIndex], palette_[lowColorIndex],(float)interpolant/(float)cycleCount);}
                     }  // end interpolated case
                 }      
           prevCalcColors_.put(loopCount_i, rColor);
          }
 
       image_.setRGB (i, j, rColor.getRGB());
	
       // Finishing the last column of a row marks the row done, so pixels of a row are expected to
       // be written left to right.
       if (i ==  spec_.pix_width-1)
           setRowDone(j);
       return rColor;
      } 
  
   public void setPixel(int i, int j, int loopCount, Color pixelColor)
      {loopCounts_[i][j] = loopCount;
       image_.setRGB (i, j, pixelColor.getRGB());
       if (i ==  spec_.pix_width-1)
           setRowDone(j);
      } 
   
   /**
    * Computes the color once for the first pixel, then paints the whole span i1..i2 inclusive with
    * it.
    */
   public Color setLine(int i1, int i2, int j, int loopCount)
      {Color rColor = setPixel(i1, j, loopCount);     
       for (int i = i1; i <= i2; i++)
           setPixel(i, j, loopCount, rColor);
       return rColor;
      } 

   public void setLine(int i1, int i2, int j, int loopCount, Color lineColor)
      {for (int i = i1; i <= i2; i++)
           setPixel(i, j, loopCount, lineColor);
      } 

 

 
   private void refresh() // produce new image from color guide palette_[], loopCounts_
      {try  {
             // Catches the index error raised when loop counts are missing or incomplete,
             // reporting it instead of failing.
             HashMap<Integer, Color> loopCountColors  = new HashMap<Integer, Color>(spec_.depth/ (Math.max(1, (int) spec_.loops_per_color) * palette_.length)
                                                                                      );  //  each calc color will be cross-referenced against what has already been calculated
             int loopCount, cycleCount, cycleIndex, interpolant, colorIndex, lowColorIndex;
             for (int i = 0; i < spec_.pix_width; i++)
                 for (int j = 0; j < spec_.pix_height; j++)
                     {loopCount = loopCounts_[i][j];
                      Color cColor = loopCountColors.get(loopCount);                      
                      if (cColor == null)
                         {
                          if (loopCount >= spec_.depth || loopCount < 0)
                             cColor = getNonDivColor(loopCount);
                           else {colorIndex         = (int) ((double) loopCount / (double) spec_.loops_per_color);
                                 if (spec_.interpolateColors == 0  ||  spec_.loops_per_color == 1.0)  // 0: no interpolation
                                    cColor = palette_[colorIndex % divergentColorsCount_];
                                  else // interpolate wanted
                                    {cycleCount  = Math.max(1, Math.round((float) spec_.loops_per_color));      // loops per spec_.colorSet color cycle.
                                     cycleIndex  = loopCount/cycleCount;
                                     colorIndex  = cycleIndex % divergentColorsCount_;
                                     interpolant = loopCount % cycleCount;                    // do loops for the interpolation first, then go next color
 
                                     if (interpolant == 0)
                                         cColor = palette_[colorIndex];                           // pure spec_.colorSet color
                                        else
                                         {lowColorIndex = (cycleIndex + 1) % divergentColorsCount_;
                                          cColor = interpolate (palette_[colorIndex], palette_[lowColorIndex],(float)interpolant/(float)cycleCount);
                                         }
                                    } // end interpolated case
                                }      
                          loopCountColors.put(loopCount, cColor);
                         }
                      if (cColor != null)
                         {image_.setRGB (i, j, cColor.getRGB());
                          // Updates the shared cache so later setPixel calls and saves use the new
                          // palette's colors.
                          prevCalcColors_.put(loopCount, cColor);  // in case it has changed colors and the user saves the image
                         }
                     }
	    }
       catch (java.lang.ArrayIndexOutOfBoundsException | java.lang.NullPointerException e)
	     {FTCentral.message("DrawResults.refresh: We don't currently have a count for each pixel. \n  Perhaps you need to finish a drawing or read in a .ftr format picture.", true);
	      return;
	     }
      } 
  
   private Color interpolate(Color lowColor, Color highColor, float fractional)
      {   
       int lowRed  = lowColor.getRed(),  hiRed  = highColor.getRed();
       int lowGreen = lowColor.getGreen(), hiGreen = highColor.getGreen();
       int lowBlue   = lowColor.getBlue(),   hiBlue = highColor.getBlue();

       // Mode 2 blends each RGB channel linearly; e.g. red 100 to 200 at 0.25 gives 125.
       if (spec_.interpolateColors == 2)  // 2: RGB interpolation
          {int redVal    = Math.round((hiRed - lowRed)*fractional) + lowRed;
           int greenVal = Math.round((hiGreen - lowGreen)*fractional) + lowGreen;
           int blueVal  = Math.round((hiBlue - lowBlue)*fractional) + lowBlue;
           return new Color(redVal, greenVal, blueVal);
          }

       // If we are here, HSB interpolation is wanted.  We will first get the HSB values for the colors,
       // then interpolate the HSB values, then get the RGB values.

       float[] hsbValues1 = new float[3], hsbValues2 = new float[3];
       Color.RGBtoHSB(lowRed, lowGreen, lowBlue, hsbValues1);
       Color.RGBtoHSB(hiRed,  hiGreen,  hiBlue, hsbValues2);
       float[] hsbValues = new float[3];  // final out value
	    
       if (spec_.interpolateColors == 1  ||   // 1: HSB, 3: cyclic HSB interpolation
           spec_.interpolateColors == 3)
          {float h1;
           boolean cyclicTintsP = spec_.interpolateColors == 3;

           // Hues lie on a circle in [0,1); when they are more than half apart the cyclic choice
           // flips, so mode 1 takes the short way round and mode 3 the long way.
           boolean cyclicNeededP = Math.abs(hsbValues2[0]-hsbValues1[0]) > .5;
           if (cyclicNeededP) cyclicTintsP = !cyclicTintsP;
           
           // Moves the target hue by one full cycle so plain linear blending crosses the 0/1 seam;
           // e.g. 0.9 to 0.1 blends 0.9 toward 1.1.
           if (cyclicTintsP && hsbValues2[0] - hsbValues1[0] < 0) h1 = hsbValues2[0] + 1;  // interpolate to hue > 1
              else if (cyclicTintsP && hsbValues2[0] - hsbValues1[0] >= 0) h1 = hsbValues2[0] - 1;    // interpolate to hue < 0
              else h1 = hsbValues2[0];
           // will do usual interpolation from the color1 and h1
	  
           float h = (h1 - hsbValues1[0])*fractional + hsbValues1[0];
           // Wraps the blended hue back into [0,1].
           if (cyclicTintsP && h > 1)  // want proper place around "one hue cycle"
              h--;
           else 
               if (cyclicTintsP && h < 0) 
                  h++; 
           hsbValues[0] = h;       
	  
           for (int i = 1; i < 3; i++) 
               hsbValues[i] = (hsbValues2[i] - hsbValues1[i])*fractional + hsbValues1[i]; // regular processing for s, b.
	   }
       else
          FTCentral.message("DrawResults.interpolate found an unexpected spec_.interpolateColors value: " + spec_.interpolateColors, true);

       int rgb = Color.HSBtoRGB(hsbValues[0], hsbValues[1], hsbValues[2]);
       return new Color(rgb);
      }
      
    
                
 
   
   
   // ----------------- CSV for the currently set image---------------------------------------------
   public String getCountsCSV() // Count the frequency of loop counts in the current image. Return the CSV of Loop-count, #pixels, %pixels
       {int minCount = Integer.MAX_VALUE, maxCount=0, nonDivCount=0;
        // Counts at or above depth are tallied together as non-divergent and reported under the
        // depth value.
        int cur_pix_width = loopCounts_.length, cur_pix_height = loopCounts_[0].length, divergeCount = spec_.depth;
        int[] loopCounts;
        for (int xi = 0; xi < cur_pix_width; xi++)
            {loopCounts = loopCounts_[xi];
             for (int yi=0; yi < cur_pix_height; yi++)
                {int pi = loopCounts[yi];
                 if (pi < minCount) minCount = pi;
                 if (pi > maxCount && pi < divergeCount) maxCount = pi;
                }
            }
        int[] counts = new int[maxCount-minCount+1];
        Arrays.fill(counts,0);
        for (int xi = 0; xi < cur_pix_width; xi++)
            {loopCounts = loopCounts_[xi];
             for (int yi=0; yi < cur_pix_height; yi++)
                {int loopCount = loopCounts[yi];
                 if (loopCount < divergeCount)
                    counts[loopCount-minCount] += 1;
                   else nonDivCount++;
                }
            }
        // The total holds only divergent pixels, so the non-divergent line's percentage is
        // relative to that total, not to all pixels.
        long total = 0; 
        for (int i=0; i < counts.length; ++i)
            total += counts[i];
         
        double tot_dbl  = Long.valueOf(total).doubleValue();
        // scale for rounding the frequencies to the number of digits of the total
        double shiftMultiplier = Math.pow( 10.0,Math.ceil( Math.log10(tot_dbl) ));
         
        StringBuilder sb = new StringBuilder();
        for (int i=0; i < counts.length; ++i)
             if (counts[i] > 0) 
                sb.append(i+minCount).append(",").append(counts[i]).append(",").append(adjCountPercentPrecision((double) counts[i] / tot_dbl, shiftMultiplier)
                                                                                      ).append("\n");
        if (nonDivCount > 0) 
           sb.append(divergeCount).append(",").append(nonDivCount).append(",").append(adjCountPercentPrecision((double) nonDivCount/tot_dbl, shiftMultiplier)
                                                                                     ).append("\n");
        return sb.toString();
       }
         
    private double adjCountPercentPrecision(double c, double shiftMult)
        {return ((double) Math.round( c*shiftMult )*100.0)/shiftMult ;
        }; 
             
  }  // ***** end class DrawResults ******

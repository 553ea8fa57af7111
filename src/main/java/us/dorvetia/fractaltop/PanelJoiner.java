/*
 * Joins a directory's tiled panel images into one picture. Panel names look like prefix + "y" +
 * row digits + "-x" + column digits + "." + type, with row and column written with the same number
 * of digits. joinFiles first calls findWorkingPrefixString, which picks one prefix whose joined
 * file prefix.type does not yet exist; it leaves that prefix, the file type and the largest row
 * number in fields. createAnswerFile then reads those fields, places every matching panel into a
 * square grid of (largest row + 1) panels per side, and writes the joined image with the fractal
 * parameters carried over.
 */
package us.dorvetia.fractaltop;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import us.dorvetia.fractaltop.GIFDecoderPkg.GIFDecoder;
import us.dorvetia.fractaltop.GIFEncoderPkg.GIFEncoder;

public class PanelJoiner {
   private final String directoryString_ ;
   private String workingPrefixString_ = null ;
   private String fileTypeString_ = null ;
   private int maxPanelNum_ = -1 ;
   private File resultFile_ ;
   /**
    * Prefixes whose joined file already exists; findWorkingPrefixString skips every later panel
    * with one of these prefixes.
    */
   private final ArrayList<String> prefixesToIgnore = new ArrayList<String>() ;

   public PanelJoiner(String directoryString) {
      directoryString_ = directoryString ;
   }

   /**
    * Success needs both steps. When no prefix is usable and the scan left resultFile_ set, that
    * name is a joined file that already exists, and it is reported.
    */
   public String joinFiles() {    // returns String of resulting filename, or null upon Failure
      if (findWorkingPrefixString()) {
         if (createAnswerFile()) return resultFile_.toString() ;
      }
      else if (null != resultFile_) {
         FTCentral.message(resultFile_ + " already exists.", true) ;
      }
      return null ;
   }

   /**
    * Scans the directory once, in whatever order DirectoryStream yields entries, so which prefix
    * counts as first depends on that order. Only panels of the chosen prefix update maxPanelNum_,
    * and only from their row number. Returns true when a prefix was chosen.
    */
   private boolean findWorkingPrefixString() {
                                                 // find working prefix
      Path directory = (new File(directoryString_)).toPath() ;
      String[] panelMatchComponents ;
      String prefix, fileType, panelNumString ;
      int panelNum ;
      File newFile = null ;
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
         for (Path path : stream) {
            if (Files.isRegularFile(path)) {       // Regular file
               panelMatchComponents = extractAll(path.getFileName().toString()) ;
               if (null == panelMatchComponents) continue ;
               prefix = panelMatchComponents[0] ;
               panelNumString = panelMatchComponents[1] ;
               fileType = panelMatchComponents[3] ;

               if (prefixesToIgnore.contains(prefix)) continue ;

                                                    // create new File for answer, if appropriate file type
               newFile = (new File(directory + File.separator + prefix + "."  +
                                                   fileType)) ;
               if (newFile.exists()) {              // does answer file exist?
                  prefixesToIgnore.add(prefix) ;
                  continue ;
               }
               if (null == workingPrefixString_) {  // this is first good matching file found
                  resultFile_ = newFile ;
                  workingPrefixString_ = prefix ;
                  fileTypeString_ = fileType ;
               }
               else if (!prefix.equals(workingPrefixString_)) continue ;
               panelNum = Integer.parseInt(panelNumString) ;
               if (panelNum > maxPanelNum_) maxPanelNum_ = panelNum ;
            }
         }                 // for loop -- looking for answer and pattern matching files
         // No prefix was chosen. newFile then holds the last candidate built, which can only be
         // one that already existed (a missing one would have been chosen), or null when no panel
         // matched. joinFiles reports it.
         if (null == resultFile_) {
            resultFile_ = newFile ;
            return false ;
         }
         return true ;
      }
      catch (Throwable e) {
         FTCentral.message("Error in PanelJoiner.findWorkingPrefixString.  " +
               FTCentral.getExceptionSynopsis(e), true) ;
         return false ;
      }
   }

   /**
    * Splits a panel name into prefix, row, column and type, or returns null. The greedy (.*) makes
    * the last y<digits>-x<digits> part count, and trailing "-" or "_" are stripped from the
    * prefix. "fern_y02-x13.png" gives fern, 02, 13, png, while "fern_y2-x13.png" is rejected
    * because its row and column lengths differ.
    */
   private String[] extractAll(String input) {
      String matchPattern = "(.*)y(\\d+)-x(\\d+)\\.(\\p{Alnum}+)" ;
      if (input.matches(matchPattern)) {
         String[] rtnArray = new String[4] ;
         rtnArray[0] = input.replaceAll(matchPattern, "$1") ;
         while (rtnArray[0].endsWith("-") || rtnArray[0].endsWith("_"))
               rtnArray[0] = rtnArray[0].substring(0, rtnArray[0].length() - 1) ;

         rtnArray[1] = input.replaceAll(matchPattern, "$2") ;
         rtnArray[2] = input.replaceAll(matchPattern, "$3") ;
         rtnArray[3] = input.replaceAll(matchPattern, "$4") ;
         if (rtnArray[1].length() == rtnArray[2].length()) return rtnArray ;
         else return null ;
      }
      else return null ;
   }

   /**
    * Reads every panel of the chosen prefix and type and copies it into one image sized from the
    * first panel that can be set up. Every panel is taken to have that panel's pixel size. Returns
    * false if nothing was set up or if any read, copy or write fails.
    */
   private boolean createAnswerFile() {
      BufferedImage answerImage = null ;
      int panelSize = 1 ;
      int pix_width = 0 ;
      int pix_height = 0 ;
      String comment = null, colorTable = null ;
      FractalSpec spec = null ;
      int isGif = 0 ;
      IndexColorModel gifIndexColorModel = null ;

                                           // Scan directory looking for matching files
      Path dir = (new File(directoryString_)).toPath() ;
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
         for (Path entry: stream) {
            if (Files.isRegularFile(entry)) {
               String fileName = entry.getFileName().toString() ;
               // Matching needs the panel pattern with the working prefix and file type.
               String[] panelParts = extractAll(fileName) ;
               if (null != panelParts && panelParts[0].equals(workingPrefixString_) &&
                        panelParts[3].equals(fileTypeString_)) {
                                                           // Found a matching filename
                  File imageFile = entry.toFile() ;
                  BufferedImage image = ImageIO.read(imageFile) ;

                  // Setup happens once, from the first usable panel. A GIF that fails the check
                  // below leaves answerImage null, so the next panel tries again.
                  if (null == answerImage) {  // we need to set up our answer image
                     pix_width = image.getWidth() ;
                     pix_height = image.getHeight() ;
                     // Grid side in panels: a largest row of 2 gives 3, so 400x300 panels make a
                     // 1200x900 image.
                     panelSize = maxPanelNum_ + 1 ;
                     String extension = FTIO.getFileExtension(entry).toLowerCase() ;

                     colorTable = null ;
                     // GIFs get an indexed answer image on the first panel's palette and take
                     // their parameters from the GIF application data. Other types copy the first
                     // panel's colour model and read the comment, parameters and colour table from
                     // its image metadata.
                     if ("gif".equals(extension)) {
                        isGif = 1 ;
                        spec = getGifSpec(new FileInputStream(imageFile)) ;

                        ColorModel cmod = image.getColorModel() ;
                        if ((null == spec) ||
                                    (!(cmod instanceof IndexColorModel))) {
                           FTCentral.message("PanelJoiner.createAnswerFile found a GIF without an " +
                                    "IndexColorModel: " + entry, false) ;
                           continue ;
                        }
                        comment = spec.getComment() ;
                        gifIndexColorModel = (IndexColorModel) cmod ;
                        // setRGB on this indexed image maps each copied colour onto the first
                        // panel's palette.
                        BufferedImage img = new BufferedImage(
                           panelSize * pix_width, panelSize * pix_height,
                           BufferedImage.TYPE_BYTE_INDEXED, gifIndexColorModel) ;
                     
                        answerImage = img ;
                     }
                     else {
                        ImageInputStream iImageStr = ImageIO.
                                    createImageInputStream(imageFile) ;
                        ColorModel colorModel = image.getColorModel() ;
                        WritableRaster raster = colorModel.createCompatibleWritableRaster(
                                          panelSize * pix_width, panelSize * pix_height) ;
                        boolean alphaPre = colorModel.isAlphaPremultiplied() ;
                        answerImage = new BufferedImage(colorModel, raster,
                                                       alphaPre, null) ;
                                           // get metadata for first image of the set
                        String[] cmmts_Parms_Colors = FTIO.
                                                 getMetadataComment_Parms_ColorsStrings(iImageStr) ;
                        comment = cmmts_Parms_Colors[0] ;
                        String parmsString = cmmts_Parms_Colors[1] ;
                        colorTable = cmmts_Parms_Colors[2] ;

                        spec = FractalSpec.parseParmsString(parmsString) ;
                     }

                     // Rewrites the spec to describe one panel covering the whole joined image, so
                     // the saved parameters match the new size.
                     if (null != spec) {
                        spec.panels = 1 ;
                        spec.panel_x = 0 ;
                        spec.panel_y = 0 ;
                        spec.pix_width = panelSize * pix_width ;
                        spec.pix_height = panelSize * pix_height ;
                     }
                  }
                                                         // fill in the answer image
                  int answerRow, answerCol ;
                  // Parsed from the full path: the greedy prefix group absorbs the directory, so
                  // the row and column still come from the file name.
                  String[] fromMatchingFilesNames = extractAll(entry.toString()) ;
                  if (null == fromMatchingFilesNames) continue ;
                  // Panel offset in pixels: y01-x02 with 400x300 panels lands at x 800, y 300. A
                  // panel whose row or column lies beyond the grid falls outside answerImage, and
                  // the resulting exception ends the scan with false.
                  answerRow = ((Integer.parseInt(fromMatchingFilesNames[1]))*pix_height) ;
                  answerCol = ((Integer.parseInt(fromMatchingFilesNames[2]))*pix_width) ;
                  drawImage(image, pix_width, pix_height, answerImage, answerCol, answerRow) ;
               }
            }               // if File, not directory
         }                  // for loop through path
      }
      catch (Throwable e) {
         FTCentral.message("Error in PanelJoiner.createAnswerFile(1): " +
               FTCentral.getExceptionSynopsis(e), true) ;
         return false ;
      }
      if (null == answerImage) return false ;

      // GIF output: the indexed raster gives one palette-index byte per pixel, which GIFEncoder
      // writes with the adjusted spec and the extended comment embedded.
      if (1 == isGif) {
         OutputStream answerGIFOSTR = null ;
         try {
            comment = comment + " -Joined Panels- " ;
            int scaledWidth = answerImage.getWidth() ;
            int scaledHeight = answerImage.getHeight() ;
            byte[] imgArray =
                new byte[scaledWidth * scaledHeight] ;
            answerImage.getRaster().getDataElements(0, 0, scaledWidth, scaledHeight, imgArray) ;
            File newGIFFile = new File(dir + File.separator +
                                    workingPrefixString_ + "." + fileTypeString_) ;
            answerGIFOSTR = new FileOutputStream(newGIFFile) ;
            GIFEncoder ge = new GIFEncoder(scaledWidth, scaledHeight, imgArray, gifIndexColorModel) ;
            ge.JavaQuatWrite(answerGIFOSTR, spec.toString(1, comment), false, spec.version) ;
            return true ;
         }
         catch (Throwable e) {
            FTCentral.message("Error in PanelJoiner.createAnswerFile(2 gif): " +
                  FTCentral.getExceptionSynopsis(e), true) ;
            return false ;
         }
         finally {
            try { if (null != answerGIFOSTR) answerGIFOSTR.close() ; } catch (Throwable e) {}
         }
      }

      ImageWriter writer = null ;
      ImageOutputStream ios = null ;
      // Every non-GIF result is encoded by the PNG writer, under the name prefix.type.
      String format = "png" ;

      try {
         // next() throws when no PNG writer is registered, and the catch below turns that into
         // false.
         writer = (ImageWriter) ImageIO.
            getImageWritersByFormatName(format).next() ;
         if (null != writer && null != answerImage) {
                  // prepare to write image
            File newFile = new File(dir + File.separator +
                                    workingPrefixString_ + "." + fileTypeString_) ;
            ios = new FileImageOutputStream(newFile) ;
            writer.setOutput(ios) ;
            // Metadata is written only when both the parameters and a colour table were read from
            // the first panel; otherwise the image is written without it.
            if (null != spec && null != colorTable) {
               IIOMetadata metadata = FTIO.createMetadata(comment, spec.toString(1, ""), colorTable) ;
               IIOImage iioImage = new IIOImage(answerImage, null, metadata) ;
               writer.write(metadata, iioImage, null) ;
            }
            else {
               IIOImage iioImage = new IIOImage(answerImage, null, null) ;
               writer.write(iioImage) ;
            }
            return true ;
         }
         return false ;
      }
      catch (Throwable e) {
         FTCentral.message("Error in PanelJoiner.createAnswerFile(2):  " +
               FTCentral.getExceptionSynopsis(e), true) ;
         return false ;
      }
      finally {
         // The stream is closed and the writer disposed on every path, and errors from either are
         // ignored.
         try { if (null != ios) ios.close() ; } catch (Throwable e) {}
         try { if ( null != writer ) writer.dispose() ; } catch (Throwable e) {}
      }
   }

                                 // copy one panel image into the answer image at the given offset
   private void drawImage(BufferedImage image, int pix_width, int pix_height,
                          BufferedImage answerImage, int answerCol, int answerRow) {
      // Copies pixel by pixel through getRGB and setRGB, which convert between colour models, so a
      // panel and the answer image need not share a pixel layout.
      int imageRow, imageCol ;
      for (imageRow = 0; imageRow < pix_height; imageRow++)
      for (imageCol = 0; imageCol < pix_width; imageCol++) {
         answerImage.setRGB(answerCol+imageCol, answerRow+imageRow,
                      image.getRGB(imageCol, imageRow)) ;
      }
   }

   /**
    * Reads the fractal parameters from a GIF's application data, looking under "FrctlTop" and,
    * when that lookup returns -2, under "JavaQuat". Any error is reported and yields null, which
    * createAnswerFile treats as an unusable panel.
    */
   private FractalSpec getGifSpec(InputStream inStream) {
      FractalSpec spec = null ;
      try {
         GIFDecoder gd = new GIFDecoder(inStream, true) ;
         String appString = "FrctlTop" ;
         int match = -1 ;
         if ((match = gd.getVersionAuthCode(appString)) == -2) {
            appString = "JavaQuat" ;
            match = gd.getVersionAuthCode(appString) ;
         }
         String parms = gd.getApplicationData(appString) ;
         spec = FractalSpec.parseParmsString(parms) ;
      }
      catch (Throwable e) {
         FTCentral.message("Error in PanelJoiner.getGifSpec(2):  " +
               FTCentral.getExceptionSynopsis(e), true) ;
      }
      return spec ;
   }
}

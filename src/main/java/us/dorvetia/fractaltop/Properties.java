/*
 * Keeps program settings in a static map backed by a properties.text file of key,value lines. The
 * file lives in a per-user directory: APPDATA/FractalTop when the APPDATA system property is set,
 * otherwise .FractalTop under the user's home. The constructor picks the directory, creates it if
 * needed and loads the file, so it must run before the static get, set and save methods are used.
 */
package us.dorvetia.fractaltop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class Properties {
   static final String appName_ = "FractalTop" ;
   static final String propertiesFileName = "properties.text" ;
   static final String userHome = System.getProperty("user.home") ;
   static final String appDataDir = System.getProperty("APPDATA") ;
   static File appDataDirectory_ = null ;
   
   static File propertiesFile_ = null ;
   static final HashMap<String, String> dictionary_ = new HashMap<String, String>() ;
   static int changeCount_ = 0 ;
   static final int timeToSave_ = 0 ;
   static final char keyValueSeparator_ = ',' ;
   static boolean directoryExists_ = true ;

   public Properties() {
      String appDataDirectoryName ;
      if (null != appDataDir) {
         appDataDirectoryName = appDataDir + File.separator + appName_ ;
      }
      else {
         appDataDirectoryName = userHome + File.separator + "." + appName_ ;
      }
      appDataDirectory_ = new File(appDataDirectoryName) ;

      // If the directory cannot be created, nothing is loaded and later saves write nothing.
      if (!appDataDirectory_.exists()) directoryExists_ = appDataDirectory_.mkdirs() ;

      if (directoryExists_) {
         String propertiesFileName = appDataDirectoryName + File.separator +
                  Properties.propertiesFileName ;
         propertiesFile_ = new File(propertiesFileName) ;
         String line ;
         String key, value ;
         int index ;

         if (propertiesFile_.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(propertiesFile_))) {
               while ((line = br.readLine()) != null) {
                  // Splits at the first comma, so values may contain commas but keys cannot. Lines
                  // with no comma, or with an empty trimmed key or value, are skipped, and a
                  // repeated key keeps its last value.
                  index = line.indexOf(keyValueSeparator_) ;
                  if (index < 0) continue ;
                  key = line.substring(0, index).trim() ;
                  value = line.substring(index+1).trim() ;
                  if (!key.isEmpty() && !value.isEmpty()) {
                     dictionary_.put(key, value) ;
                  }
               }
            }
            catch (IOException e) {}
         }
      }
   }
   
   static File getFTAppDataDirectory() { return appDataDirectory_ ; }

   public static void setProperty(String key, String value) {
      dictionary_.put(key, value) ;
      // With a threshold of 0, every call saves at once. The counter resets only after a
      // successful save, so a failed save is retried on the next change.
      if (++changeCount_ > timeToSave_) {
         if (saveDictionary()) changeCount_ = 0 ;
      }
   }
   public static String getProperty(String key) {
      return dictionary_.get(key) ;
   }
   /**
    * Rewrites every entry in HashMap order. Returns true when the directory is missing, since
    * nothing had to be written, and false only on an I/O error.
    */
   public synchronized static boolean saveDictionary() {
      if (directoryExists_) {
         try (BufferedWriter propOut = new BufferedWriter(new FileWriter(propertiesFile_))) {
            for (String word : dictionary_.keySet()) {
               propOut.write(word + Properties.keyValueSeparator_ + dictionary_.get(word)) ;
               propOut.newLine() ;
            }
         }
         catch (IOException ex) {
            return false ;
         }
      }
      return true ;
   }
}

package us.dorvetia.fractaltop;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

public class FTFileChooser {
    private final String defaultDirectoryKey="FractalTopDefaultDirectory";
    private String myDefaultDirectoryKey="";
    private JFrame parent=null;
    private JFileChooser dialog=null;
    private JFileChooser dialogWithPreview=null;
    private FTFileFilter fileFilter=null;

    /*
     * Static subclass supplies a file preview in the JFileChooser for files that
     *  are image files.
     */
    static class ImagePreview extends JComponent implements PropertyChangeListener {
        ImageIcon thumbnail = null;
        File file = null;

        public ImagePreview(JFileChooser fc) {
            setPreferredSize(new Dimension(100, 50));
            fc.addPropertyChangeListener(this);
        }

        /**
         * Sets thumbnail to null when no file is selected. Otherwise width is checked first: an
         * image 300x200 becomes 90 wide, with height kept in proportion (60). Only images no wider
         * than 90 are checked against the 50-pixel height limit.
         */
        public void loadImage() {
            if (file == null) {
                thumbnail = null;
                return;
            }

            // first read the image into an icon
            ImageIcon tmpIcon = new ImageIcon(file.getPath());

            // then see if the image is too wide ...
            if (tmpIcon.getIconWidth() > 90) {
                thumbnail = new ImageIcon(tmpIcon.getImage().
                        getScaledInstance(90, -1,
                                Image.SCALE_DEFAULT));
            } else { // no need to miniaturize
                // or see if the image is too high
                if (tmpIcon.getIconHeight() > 50) {
                    thumbnail = new ImageIcon(tmpIcon.getImage().
                            getScaledInstance(-1, 50,
                                    Image.SCALE_DEFAULT));
                } else { // no need to miniaturize
                    thumbnail = tmpIcon;
                }
            }
        }

        /**
         * If the selected file changes, get the new file and repaint.
         */
        public void propertyChange(PropertyChangeEvent e) {
            // Only directory and selected-file changes reset the preview; all other chooser
            // property changes are ignored.
            boolean update = false;
            String prop = e.getPropertyName();

            //If the directory changed, don't show an image.
            if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
                file = null;
                update = true;

                //If a file became selected, find out which one.
            } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
                file = (File) e.getNewValue();
                update = true;
            }

            //Update the preview accordingly.
            if (update) {
                // Clearing the thumbnail first means that, while hidden, the image loads lazily on
                // the next paintComponent rather than here.
                thumbnail = null;
                if (isShowing()) {
                    loadImage();
                    repaint();
                }
            }
        }

        /**
         * Loads the thumbnail lazily when none is cached. It is centered in the component, but
         * never drawn above the top edge, nor closer than 5 pixels to the left edge.
         */
        protected void paintComponent(Graphics g) {
            if (thumbnail == null) {
                loadImage();
            }
            if (thumbnail != null) {
                int x = getWidth() / 2 - thumbnail.getIconWidth() / 2;
                int y = getHeight() / 2 - thumbnail.getIconHeight() / 2;

                if (y < 0) {
                    y = 0;
                }

                if (x < 5) {
                    x = 5; //Left justify.
                }
                thumbnail.paintIcon(this, g, x, y);
            }
        }
    }


    /*
     * Static subclass to add a file extension for acceptance in fileFilter operations.
     */
    public static class FTFileFilter extends FileFilter {
        final ArrayList<String> acceptableSuffix= new ArrayList<String>();
        final String separator=",";

        public FTFileFilter() {
        }

        /**
         * Replaces the suffix list with the comma-separated entries of suffixes, each trimmed and
         * lowercased. Example: " PNG, jpg" gives ["png","jpg"]. Empty entries such as in "a,,b"
         * are kept as "", and an empty suffix accepts every file. A trailing comma adds no entry.
         * A null argument throws.
         */
        public void setSuffixes(String suffixes) {
            final int unknownLoc=-1;
            int index=0;
            int end=suffixes.length();
            acceptableSuffix.clear();
            int loc;
            while ((loc=suffixes.indexOf(separator,index)) >= 0) {
                String suffix=suffixes.substring(index,loc);
                acceptableSuffix.add(suffix.trim().toLowerCase());
                index=loc + 1;
            }
            if (index < suffixes.length()) {
                String suffix=suffixes.substring(index,end);
                acceptableSuffix.add(suffix.trim().toLowerCase());
            }
        }

        @Override
        public boolean accept(File f) {
            if (f.isDirectory())
                return true;
            String lc=f.getName().toLowerCase();
            for (String suffix:acceptableSuffix)
                if (lc.endsWith(suffix))
                    return true;
            return false;
        }

        //The description of this filter
        public String getDescription() {
            return contentString();
        }

        public String toString() {
            return "<FileFilter for " + contentString() + ">";
        }

        /**
         * Joins the suffixes with ", " and drops the final separator; with no suffixes the result
         * is the empty string.
         */
        private String contentString() {
            try {
                StringBuilder sb=new StringBuilder();
                for (String suffix:acceptableSuffix) {
                    sb.append(suffix).append(", ");
                }
                if (sb.length() > 2) {
                    sb.setLength(sb.length() - 2);
                }
                return sb.toString();
            } catch (Throwable t) {
                return "Theoretically impossible Error in ColorGuideEditor.EditorImageFilter.contentString";
            }
        }
    }

    /**
     * Set the internal JFileChooser to show Details view
     * @param jf The JFileChooser to set to Details view.
     */
    private void setToDetailsView(JFileChooser jf) {
        try {
            final String viewTypeDetails = "viewTypeDetails";
            Action a = jf.getActionMap().get(viewTypeDetails);
            if (a != null) {
                a.actionPerformed(null);
            }
        }
        catch (Throwable t) {
            FTCentral.message("Unable to set JFileChooser to 'Details' view.",false);
        }
    }

    /**
     * Constructor.  The user's home directory will be used as the default
     *  directory to start the JFileChooser.
     * @param parent -- the JFrame that will be parent to the FileChooser.
     */
    public FTFileChooser(JFrame parent) {
        this(parent,null);
    }
    /**
     * Constructor
     * @param parent -- the JFrame that will be parent to the FileChooser.
     * @param differentiator -- String used to add some variations for different JFrames
     *                to make them unique directories.
     */
    public FTFileChooser(JFrame parent, String differentiator) {
        this.parent = parent;
        if (differentiator==null || differentiator.trim().isEmpty())
            differentiator = (this.parent instanceof FTWindow
                                ? Integer.valueOf(((FTWindow)this.parent).frameNumber()).toString()
                                : this.parent instanceof ParmFrame
                                ? "_parms"
                                : this.parent instanceof ColorGuideEditor
                                ? "_colorEd"
                                : "");
        myDefaultDirectoryKey= defaultDirectoryKey + differentiator;

        // Create the start Directory
        String defaultDirectory = Properties.getProperty(myDefaultDirectoryKey);
        // Falls back to the environment variables "user.home" and then "HOME". If none of these is
        // set, both choosers keep their own default start directory.
        if (defaultDirectory==null || defaultDirectory.isEmpty())
            defaultDirectory = System.getenv("user.home");
        if (defaultDirectory==null || defaultDirectory.isEmpty())
            defaultDirectory = System.getenv("HOME");
        File startDirectory = null;
        if (defaultDirectory!=null && !defaultDirectory.isEmpty()) {
            try {
                startDirectory = new File(defaultDirectory);
            } catch (Throwable t) {
                FTCentral.message("Error in FTFileChooser.<constructor>: "+ FTCentral.getExceptionSynopsis(t),false);
            }
        }

        // Construct the file filter
        fileFilter= new FTFileFilter();

        // Construct the two types of JFileChooser
        dialogWithPreview = new JFileChooser();
        dialogWithPreview.setAccessory(new ImagePreview(dialogWithPreview));
        dialogWithPreview.addChoosableFileFilter(fileFilter);
        dialogWithPreview.setAcceptAllFileFilterUsed(false);
        dialog = new JFileChooser();
        dialog.addChoosableFileFilter(fileFilter);
        dialog.setAcceptAllFileFilterUsed(false);

        // Set the start directory
        if (startDirectory!=null) {
            dialogWithPreview.setCurrentDirectory(startDirectory.getAbsoluteFile());
            dialog.setCurrentDirectory(startDirectory.getAbsoluteFile());
        }
    }

    /**
     * Get a Directory.
     * @return -- the File object for the directory chosen, or NULL on any failure.
     */
    public File getDirectory() {
        LookAndFeel currentLnF = null;
        try {
            try {
                currentLnF = UIManager.getLookAndFeel();
                File startFile=null;
                String filename = Properties.getProperty(myDefaultDirectoryKey);
                if (filename!=null && !filename.isEmpty()) {
                    startFile = new File(filename);
                    if (!startFile.exists()) startFile=null;
                }
                if (startFile==null)  // use system default
                    startFile=FileSystemView.getFileSystemView().getHomeDirectory();
                JFileChooser chooser = new JFileChooser(startFile);
                chooser.setDialogTitle("Choose a directory");
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Force to the system look and feel
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                SwingUtilities.updateComponentTreeUI(chooser);
                setToDetailsView(chooser);
                // Show
                int returnVal = chooser.showSaveDialog(parent);
                // Restore look and feel
                UIManager.setLookAndFeel(currentLnF);
                SwingUtilities.updateComponentTreeUI(parent);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File retFile = chooser.getSelectedFile();
                    Properties.setProperty(myDefaultDirectoryKey, retFile.getPath());
                    return retFile;
                }
                FTCentral.message("No directory selected.", false);
                return null;
            } catch (Throwable t) {
                FTCentral.message("FTFileChooser.getDirectory ERROR: "+ FTCentral.getExceptionSynopsis(t),true);
                return null;
            }
        } finally {
            try {
                if (UIManager.getLookAndFeel()!=currentLnF) UIManager.setLookAndFeel(currentLnF);
            } catch (Throwable e) { ; }  // nothing to do
        }
    }

    /**
     * Get user's selection of a single file to read.
     * @param acceptableSuffixes -- a list of suffixes which acceptable to the user, separated
     *                  by the separator string (presently ","). All other files are not shown.
     * @param withPreview -- if TRUE, shows a preview of images in the user's file directory 
     *                  candidates.
     * @return -- the selected file name, or NULL on any failure.
     */
    public String getReadFilename(final String acceptableSuffixes, final boolean withPreview) {
        File file=getReadFile(acceptableSuffixes,withPreview);
        return (file==null)?null:file.getPath();
    }
    /**
     * Reuses the preview or plain chooser and starts at the remembered directory if it exists. On
     * approval, stores the chooser's current directory, not the file, as the new default. Clears
     * the selection so the next call does not preselect this file. Returns null on cancel or any
     * error.
     */
    public File getReadFile(final String acceptableSuffixes, final boolean withPreview) {
        LookAndFeel currentLnF = null;
        try {
            try {
                currentLnF = UIManager.getLookAndFeel();
                JFileChooser chooser = withPreview ? dialogWithPreview : dialog;
                // Setup item for the configure dialog.
                fileFilter.setSuffixes(acceptableSuffixes);
                chooser.setDialogTitle("Read file");
                chooser.setDragEnabled(true);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                String defaultDirectory = Properties.getProperty(myDefaultDirectoryKey);
                if (defaultDirectory != null && !defaultDirectory.isEmpty()) {
                    File startDirectory = new File(defaultDirectory);
                    if (startDirectory.exists()) {
                        chooser.setCurrentDirectory(startDirectory.getAbsoluteFile());
                    }
                }
                // Force to the system look and feel
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                SwingUtilities.updateComponentTreeUI(chooser);
                setToDetailsView(chooser);
                // Show
                int returnVal = chooser.showOpenDialog(parent);
                // Restore look and feel
                UIManager.setLookAndFeel(currentLnF);
                SwingUtilities.updateComponentTreeUI(parent);

                if (returnVal!=JFileChooser.APPROVE_OPTION) return null;
                File retFile= chooser.getSelectedFile();
                File retDir= chooser.getCurrentDirectory();
                Properties.setProperty(myDefaultDirectoryKey, retDir.getPath());
                chooser.setSelectedFile(null);
                return retFile;
            } catch (Throwable t) {
                FTCentral.message("Internal ERROR in FTFileChooser.getReadFile: "+ FTCentral.getExceptionSynopsis(t),true);
            }
        } finally {
            try {
                if (UIManager.getLookAndFeel()!=currentLnF) UIManager.setLookAndFeel(currentLnF);
            } catch (Throwable e) { ; }  // nothing to do
        }
        return null;
    }

    /**
     * Get user's selection of a single file to write.
     * @param acceptableSuffixes -- a list of suffixes which acceptable to the user, separated
     *                  by the separator string (presently ","). All other files are not shown.
     * @param withPreview -- if TRUE, shows a preview of images in the user's file directory
     *                  candidates.
     * @return -- the selected file name, or NULL on any failure.
     */
    public String getWriteFilename(final String acceptableSuffixes, final boolean withPreview) {
        File file=getSaveFile(acceptableSuffixes,withPreview);
        return (file==null)?null:file.getPath();
    }
    /**
     * Same flow as getReadFile, but an existing target is first renamed by backupExistingFile.
     * That backup failing is only reported, so the returned file may still exist.
     */
    public File getSaveFile(final String acceptableSuffixes, final boolean withPreview) {
        LookAndFeel currentLnF = null;
        try {
            try {
                currentLnF = UIManager.getLookAndFeel();
                JFileChooser chooser = withPreview ? dialogWithPreview : dialog;
                // Setup item for the configure dialog.
                fileFilter.setSuffixes(acceptableSuffixes);
                chooser.setDialogTitle("Write file");
                chooser.setDragEnabled(false);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                String defaultDirectory = Properties.getProperty(myDefaultDirectoryKey);
                if (defaultDirectory != null && !defaultDirectory.isEmpty()) {
                    File startDirectory = new File(defaultDirectory);
                    if (startDirectory.exists()) {
                        chooser.setCurrentDirectory(startDirectory.getAbsoluteFile());
                    }
                }
                // Force to the system look and feel
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                SwingUtilities.updateComponentTreeUI(chooser);
                setToDetailsView(chooser);
                // Show
                int returnVal = chooser.showSaveDialog(parent);
                // Restore look and feel
                UIManager.setLookAndFeel(currentLnF);
                SwingUtilities.updateComponentTreeUI(parent);

                if (returnVal!=JFileChooser.APPROVE_OPTION) return null;
                File retFile = chooser.getSelectedFile();
                if (retFile.exists()) {
                    backupExistingFile(retFile,parent);
                }
                File retDir = chooser.getCurrentDirectory();
                Properties.setProperty(myDefaultDirectoryKey, retDir.getPath());
                chooser.setSelectedFile(null);
                return retFile;
            } catch (Throwable t) {
                FTCentral.message("Internal ERROR in FTFileChooser.getSaveFile: "+ FTCentral.getExceptionSynopsis(t),true);
            }
        } finally {
            try {
                if (UIManager.getLookAndFeel()!=currentLnF) UIManager.setLookAndFeel(currentLnF);
            } catch (Throwable e) { ; }  // nothing to do
        }
        return null;
    }

    /**
     * Backs up any pre-existing file for a new output file that will be created to save
     * some new info content.
     *
     * Method:
     * * If backup version 250 (xyz.~250~) already exists, no backup is made and an
     * error is reported.
     * * Otherwise, the file is renamed to the backup name one above the highest existing
     * version number, or to version 1 if no version from 1 to 250 exists.
     *
     * @param file -- a File object which will be backed up
     */
    public static void backupExistingFile(File file, JFrame parent) {
        String filename=file.getPath();
        try {
            File fx;
            int max= 250;
            if ((fx=new File(filename+".~"+max+"~")).exists()) {
                // only `max` prior versions allowed
                int cnt=1;
                while ((fx=new File(filename+".~"+cnt+"~")).exists()) {
                    if (cnt++ > max) {
                        throw new IOException("Excessive backup versions exist - no write done.");
                    }
                }
            }
            else {
                // find the highest existing prior version
                int cnt;
                for (cnt=max; cnt>0; cnt--) {
                    // The loop stops at the highest existing version, or at cnt==0 when none
                    // exist.
                    if ((fx=new File(filename+".~"+cnt+"~")).exists()) {
                        break;
                    }
                }
                if (!file.renameTo(new File(filename+".~"+(cnt+1)+"~"))) {
                    throw new IOException(" - rename to backup name failed.");
                }
            }
        } catch (Throwable t) {
            FTCentral.message("Unable to create backup version of "+filename+FTCentral.getExceptionSynopsis(t),true);
        }
    }

}

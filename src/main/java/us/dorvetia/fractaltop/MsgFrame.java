/*
 * Shows a message window that can be hidden and shown again. A read-only AWT TextArea fills the
 * frame and starts with the Java and program version lines. A File menu offers Clear (Ctrl+Z),
 * List Java Environment (Ctrl+E) and Close (Ctrl+W), each handled by an inner listener class.
 * Other code adds text through addMessage and addMessageLn. Both the Close item and the window's
 * close box only hide the frame, so its text is still there when it is shown again.
 */
package us.dorvetia.fractaltop;

import java.awt.BorderLayout;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

class MsgFrame
extends JFrame {
   private final TextArea textArea_ ;
   /**
    * Reference to this frame, used by MyWindowLNR to hide it when the window is closed.
    */
   private final MsgFrame self_ ;
	final static int overflowSubtractionLength = 1000 ;
	/**
	 * Character limit checked by addMessage: once the existing text is longer than this, only its
	 * last maxLength characters are kept before the new message is added.
	 */
	final static int maxLength = 10000 ;

   public MsgFrame(String title, int width, int height) {
      super(title) ;
      setSize(width, height) ;
      self_ = this ;
      this.addWindowListener(new MyWindowLNR()) ;

      // Every menu accelerator below uses the Ctrl key.
      final int modMask = KeyEvent.CTRL_DOWN_MASK ;
      JMenuBar jmb = new JMenuBar() ;
      this.setJMenuBar(jmb) ;
      JMenu fileMenu = new JMenu("File", true) ;
      jmb.add(fileMenu) ;

      JMenuItem clearItem = new JMenuItem("Clear") ;
      clearItem.addActionListener(new clearLNR()) ;
      KeyStroke ctrlZ = KeyStroke.getKeyStroke(KeyEvent.VK_Z, modMask) ;
      clearItem.setAccelerator(ctrlZ) ;
      fileMenu.add(clearItem) ;
		
      JMenuItem listEnvItem = new JMenuItem("List Java Environment") ;
      listEnvItem.addActionListener(new EnvLNR()) ;
      KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E, modMask) ;
      listEnvItem.setAccelerator(ctrlE) ;
      fileMenu.add(listEnvItem) ;

      JMenuItem closeItem = new JMenuItem("Close") ;
      closeItem.addActionListener(new closeLNR()) ;
      KeyStroke ctrlW = KeyStroke.getKeyStroke(KeyEvent.VK_W, modMask) ;
      closeItem.setAccelerator(ctrlW) ;
      fileMenu.add(closeItem) ;

      textArea_ = new TextArea() ;
      textArea_.setEditable(false) ;
      // A zero-gap BorderLayout, so the text area placed in CENTER takes the whole content area.
      setLayout(new java.awt.
               BorderLayout(0,0)) ;
      add(java.awt.BorderLayout.CENTER, textArea_) ;

      String javaVers = System.getProperty("java.version") ;
      String fracTopVers = "5.1.1" ;

      textArea_.append("Java version: " + javaVers + "\n") ;
      textArea_.append("Fractal Top version: " + fracTopVers + "\n") ;
   }

   /**
    * Appends msg with no line break added. The length check looks at the text before msg is added,
    * so the area can exceed maxLength by up to one message. For example, 10500 characters are cut
    * to the last 10000, then a newline and msg follow, and the whole text is replaced.
    */
   void addMessage(String msg) {
			String startingString = textArea_.getText() ;
			int strLen = startingString.length() ;
			if (strLen > maxLength) {
				String trunc = startingString.substring(strLen - maxLength) ;
				startingString = trunc + "\n" + msg ;
				textArea_.setText(startingString) ;
			}
			else textArea_.append(msg) ;
   }
   void addMessageLn(String msg) {
			String startingString = textArea_.getText() + msg ;
			int strLen = startingString.length() ;
			if (strLen > maxLength) {
				String trunc = startingString.substring(strLen - maxLength +
																	 overflowSubtractionLength) ;
				startingString = trunc ;
			}
      textArea_.append(msg + "\n") ;
   }

   /**
    * Empties the whole text area, including the version lines written by the constructor.
    */
   class clearLNR
   implements ActionListener {
      public void actionPerformed(ActionEvent ae) {
         textArea_.setText("") ;
      }
   }

   /**
    * Copies System.getenv() into a TreeMap so the variables are listed sorted by name, one "NAME:
    * value" line each, under a heading and followed by a blank line.
    */
   class EnvLNR
   implements ActionListener {
      public void actionPerformed(ActionEvent ae) {
         Map<String, String> envs = System.getenv() ;
         Map<String, String> sorted = new TreeMap<>(envs) ;
         textArea_.append("\nENVIRONMENT VARIABLES:\n") ;
         for(Map.Entry<String,String> entry : sorted.entrySet()) {
            String tag = entry.getKey() ;
            String value = entry.getValue() ;
            textArea_.append(tag + ":  " + value + "\n") ;
         }
         textArea_.append("\n") ;
      }
   }
   /**
    * Hides the frame without disposing it, so its text stays for the next time it is shown.
    */
   class closeLNR
   implements ActionListener {
      public void actionPerformed(ActionEvent ae) {
         setVisible(false) ;
      }
   }
   class MyWindowLNR
   implements WindowListener {
      public void windowOpened(WindowEvent we) {}
      /**
       * Closing the window hides it, the same as the Close menu item.
       */
      public void windowClosing(WindowEvent we) {
         self_.setVisible(false) ;
      }
      public void windowClosed(WindowEvent we) {}
      public void windowIconified(WindowEvent we) {}
      public void windowDeiconified(WindowEvent we) {}
      public void windowActivated(WindowEvent we) {}
      public void windowDeactivated(WindowEvent we) {}
   }
}

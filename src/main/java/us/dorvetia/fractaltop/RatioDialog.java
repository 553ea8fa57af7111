/*
 * Modal AWT dialog for editing a width-by-height ratio and switching it on or off. The constructor
 * builds a row of two number fields above a row with the toggle, a blank spacer, OK and CANCEL. It
 * then loads the given dimension and shows the dialog, which for a modal dialog blocks until a
 * button hides it. Callers then read the result from getDimension. A ratio counts as off when
 * either component is zero or negative, and offP is the shared test for that.
 */
package us.dorvetia.fractaltop;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.SwingConstants;

public class RatioDialog extends Dialog
{
  private final LabeledTextField                   widthField_;
  private final LabeledTextField                   heightField_;
  /**
   * Static, so it is shared by all instances and overwritten by each loadValues; getDimension
   * returns this same object after a cancel.
   */
  private static Dimension                         oldValue_         = new Dimension(1,1);
  private final Button                             offButton_;
  private                boolean                   enabled_p_        = false;
  private                boolean                   cancelled_p_      = false;
  private final Frame parent_;

  public RatioDialog(String title, Frame parent, Dimension d)
  {
    super(parent,title,true);
    parent_ = parent;
    // Gathers the components that FontSetter restyles further down.
    ArrayList<Component> componentList = new ArrayList<>();
    GridLayout gridLayout = new GridLayout(2,1,0,10);
    setLayout(gridLayout);
    widthField_ = new LabeledTextField("Width",SwingConstants.CENTER,1);
    componentList.add(widthField_);
    heightField_ = new LabeledTextField("Height",SwingConstants.CENTER,1);
    componentList.add(heightField_);
    Panel primePanel = new Panel();
    primePanel.setLayout(new GridLayout(1,2,4,4));
    primePanel.add(widthField_);
    primePanel.add(heightField_);
    Panel panel = new Panel();
    panel.setLayout(new GridLayout(1,4,4,4));
    offButton_ = new Button();
    componentList.add(offButton_);
    offButton_.addActionListener(new OffLNR("Enabled/Disabled"));
    panel.add(offButton_);
    panel.add(new Label());
    Button okButton = new Button("OK");
    componentList.add(okButton);
    okButton.addActionListener(new OKLNR());
    panel.add(okButton);
    Button cancelButton = new Button("CANCEL");
    componentList.add(cancelButton);
    cancelButton.addActionListener(new CancelLNR());
    panel.add(cancelButton);
    add(primePanel);
    add(panel);
    setSize(300,90);
    final String[] fontNames = {"Courier","courier","Dialog","dialog","Times","times"};
    FontSetter fontSetter = new FontSetter(fontNames,Font.BOLD,9);
    fontSetter.setComponentFonts(componentList);
    loadValues(d);
    validate();
    FTCentral.setLocationRelativeToActiveFrame(this);
    setVisible(true);
  }

  /**
   * Cancel returns the dimension passed in. A disabled toggle or an unreadable field returns
   * (-1,-1), which offP treats as off. An entered 0 becomes -1, so it too reads as off.
   */
  public Dimension getDimension()
  {
    if (cancelled_p_)
      return oldValue_;
    if ((! enabled_p_) || (! widthField_.valueOk_p()) || (! heightField_.valueOk_p()))
      return new Dimension(-1,-1);
    int widthVal = widthField_.intValue();
    if (widthVal == 0)
      widthVal = -1;
    int heightVal = heightField_.intValue();
    if (heightVal == 0)
      heightVal = -1;
    return new Dimension(widthVal, heightVal);
  }

  private void loadValues(Dimension dimension)
  {
    oldValue_ = new Dimension(dimension);
    cancelled_p_ = false;
    // Off dimensions keep their magnitudes for display, so (-4,3) opens disabled showing 4 and 3,
    // ready to be re-enabled; a zero component shows as 1.
    enabled_p_ = ! offP(dimension);
    offButton_.setLabel(enabled_p_ ? "Enabled" : "Disabled");
    offButton_.setBackground(enabled_p_ ? Color.green : Color.red);
    // To simplify the following code, pretend dimension has positive values.
    int w = 1;
    if (dimension.width < 0)
      w = -dimension.width;
    else if (dimension.width != 0)
      w = dimension.width;
    int h = 1;
    if (dimension.height < 0)
      h = -dimension.height;
    else
      if (dimension.height != 0) h = dimension.height;
    widthField_.setText(Integer.toString(w));
    heightField_.setText(Integer.toString(h));
  }

  public static boolean offP(Dimension dimension)
  {
    return ((dimension.width <= 0) || (dimension.height <= 0));
  }

  class OffLNR extends DocuActionListener
  {
    public OffLNR(String name)
    {
      super(parent_,name);
    }

    /**
     * Only the flag and the button change; the field contents stay as they are.
     */
    public void leftClickAction()
    {
      enabled_p_ = ! enabled_p_;
      offButton_.setLabel((! enabled_p_) ? "Disabled" : "Enabled");
      offButton_.setBackground(enabled_p_ ? Color.green : Color.red);
    }
  }

  class OKLNR implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      setVisible(false);
    }
  }

  class CancelLNR implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      setVisible(false);
      // Once set, getDimension ignores both the toggle and the fields.
      cancelled_p_ = true;
    }
  }
}

/*
 * Keeps two text fields in the width-to-height proportion of hVRatio_, with one instance per
 * field. asTextListenerP_ selects reacting to every text change or only to the action event.
 * setOthers must link each instance to the opposite field and listener before a positive value
 * arrives.
 */
package us.dorvetia.fractaltop;

import java.awt.Dimension;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.EventObject;

public class RatioTextActionListener implements ActionListener, TextListener
{
  final Dimension              hVRatio_;
  final boolean              isHoriz_;
        LabeledTextField     otherWindow_;
        RatioTextActionListener  reciprocalListener_;
  final boolean              asTextListenerP_;
        boolean              listenerDisabledP_;

  public RatioTextActionListener(Dimension hVRatio, boolean isHoriz, boolean asTextListenerP)
  {
    super();
    hVRatio_ = hVRatio;
    isHoriz_ = isHoriz;
    asTextListenerP_ = asTextListenerP;
    otherWindow_ = null;
    reciprocalListener_ = null;
    listenerDisabledP_ = false;
  }

  public void setOthers(LabeledTextField otherWindow, RatioTextActionListener reciprocalListener)
  {
    otherWindow_ = otherWindow;
    reciprocalListener_ = reciprocalListener;
  }

  public void setDisabled(boolean listenerDisabledP)
  {
    listenerDisabledP_ = listenerDisabledP;
  }

  private int intValue(TextField zap)
  {
    int retval;
    try
    {
      retval = Integer.parseInt(zap.getText());
    }
    catch (Throwable problem)
    {
      // Empty or non-numeric text reads as -1, which the positive check below ignores.
      retval = -1;
    }
    return retval;
  }

  public void actionPerformed(ActionEvent event)
  {
    if (asTextListenerP_)
      return;
    commonFinish(event);
  }

  public void textValueChanged(TextEvent event)
  {
    if (! asTextListenerP_)
      return;
    commonFinish(event);
  }

  private void commonFinish(EventObject event)
  {
    if (listenerDisabledP_)
    {
      // The flag swallows exactly one event and then re-arms the listener.
      listenerDisabledP_ = false;
      return;
    }
    if (RatioDialog.offP(hVRatio_))
      return;
    Object source = event.getSource();
    if (! (source instanceof TextField))
      return;
    TextField triggeredBy = (TextField)source;
    double var = intValue(triggeredBy);
    if (var > 0.0)
    {
      // Dimension returns doubles, so no integer division: with 4x3, width 200 gives height 200 /
      // (4/3) = 150, and height 150 gives width 200.
      final double aspectRatio = hVRatio_.getWidth()/hVRatio_.getHeight();
      double reciprocal = -1.0;
      if (isHoriz_)
        reciprocal = var/aspectRatio;
      else
        reciprocal = var*aspectRatio;
      // A text-listening partner is muted first so the text event from this setText does not
      // recompute this field; an action-listening partner ignores text events.
      reciprocalListener_.setDisabled(reciprocalListener_.asTextListenerP_);
      otherWindow_.setText(String.valueOf((int) Math.round(reciprocal)));
    }
  }
}

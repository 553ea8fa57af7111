/*
 * Non-modal dialog that asks for another window's number and outlines this window's area inside
 * that window. Every edit to the number checks that the window exists, shows the same fractal,
 * varies the same quaternion and covers a larger range; OK is enabled and the text turned black
 * only when all of this holds. OK, or Return in the field, checks again, maps the four pixel
 * corners of this window to quaternions and then to pixels of the target. It pushes two closed
 * rectangles, one just outside the other, onto the target canvas.
 */
package us.dorvetia.fractaltop;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

public class BoxInOtherWindowDialog extends Dialog {

    private final String title_ = "Outline in other window";
    private final String targetString_ = "Target Window";
    private final TextField targetText_;

    private final String applyString_ = "OK";
    private final String cancelString_ = "Cancel";

    private final Button applyButton_;
    
    private final FTWindow parentWindow_;
    private int tempInt_ = 0;
    private final FTCentral fTCentral_;
    /**
     * Lets the inner listener classes refer to the dialog explicitly.
     */
    private final BoxInOtherWindowDialog self_;

    public BoxInOtherWindowDialog (final FTWindow parent_, final FTCentral owner) {
	// The final false makes the dialog non-modal; the title carries the parent's frame number.
	super(parent_,"Outline window "+parent_.frameNumber()+" in other window",false);
	fTCentral_ = owner;
	Panel p;
	final Panel q;
	final RunLNR rl;
	final ArrayList<Component> components = new ArrayList<>();
	parentWindow_ = parent_;
	addWindowListener(new MyWindowActionListener()); // Handles window closing
	self_  = this;
	// Two rows: the label and number field above, and the buttons below with a 5-pixel gap.
	setLayout(new GridLayout(2,1,0,5)); {
	p = new Panel();
	q = new Panel();
	add(p);
	add(q); }

	p.setLayout(new GridLayout(1,2)); {
	final Label something = new Label (targetString_);
	something.setAlignment(Label.CENTER);
	p.add(something);
	components.add(something);
	targetText_  = new TextField();
	p.add(targetText_);
	final WindowNumLNR wn = new WindowNumLNR();
	targetText_.addTextListener(wn);
	rl = new RunLNR();
        components.add(targetText_);
	// Return in the field runs the same action as OK, which checks the target itself.
	targetText_.addActionListener(rl); }

	q.setLayout(new GridLayout(1,2,2,0)); {
	final Button cancel   = new Button(cancelString_);
	cancel.addActionListener(new CancelLNR());
	components.add(cancel);
	q.add(cancel);
	applyButton_  = new Button(applyString_);
	applyButton_.addActionListener(rl);
	q.add(applyButton_);
	components.add(applyButton_); }
	// The dialog shows itself at the end of construction, so creating it is enough to display it.
	setSize(400,90);
	final String[] defaultFonts = {"Courier","courier","Dialog","dialog","Times","times"};
	new FontSetter (defaultFonts,1,12).setComponentFonts(components);
	setVisible(true);
    }

    private boolean setTempInt (final String s){
	try {
	    tempInt_ = Integer.valueOf(s).intValue();
	    return true;
	} catch (final Throwable e){ // Not a valid integer
	    return false; } }
    /**
     * Returns -1 for any text that is not an integer, including empty text.
     */
    int getIntVaule (final TextField tf){
	final String s = tf.getText();
	try {
	    return Integer.valueOf(s).intValue();
	} catch (final Throwable e){
	    return -1; } }
    class MyWindowActionListener extends WindowAdapter {
	@Override
	public void windowClosing (final WindowEvent we){
		// Closing only hides the dialog; nothing here disposes it.
		try {
		setVisible(false); }
		catch (final Throwable th) {
		} }
    }

    /**
     * Uses non-short-circuit & so all three checks run and the message names every failure. For
     * example, with the same fractal and quaternion but a target range no larger than the
     * parent's, only the range text is added.
     */
    private boolean goodWindowValueP( final FTWindow w){
	final boolean good1 = parentWindow_.getSpec().which.equals(w.getSpec().which);
	final boolean good2 = parentWindow_.getSpec().rangeOver==w.getSpec().rangeOver;
	final boolean good3 = parentWindow_.getSpec().range<w.getSpec().range;
	if (!(good1&good2&good3)){
	    FTCentral.message("Invalid target window choice: "+
			      (good1?"":"Different-Fractals ")+
			      (good3?"":"Target window shows no more than than current window.")+
			      (good2?"":"Windows vary diff Quaternians."),true); }
	return (good1&good2&good3); }
    class WindowNumLNR implements TextListener {
	@Override
	public void textValueChanged (final TextEvent arg0) {
		final TextField source = (TextField)arg0.getSource();
		final int i = getIntVaule(source);
		final FTWindow frame = fTCentral_.getFrame(i);
		// A number with no matching window disables OK silently; an existing but unsuitable window
		// also posts a message on each edit.
		boolean happyP = frame!=null;
		if (happyP) happyP = goodWindowValueP(frame);
		if (happyP) {
			applyButton_.setEnabled(true);
			source.setForeground(Color.black);
		} else {
			applyButton_.setEnabled(false);
			source.setForeground(Color.red); } }
    }
    class CancelLNR implements ActionListener { // Called when "Cancel" pushed
	@Override
	public void actionPerformed (final ActionEvent arg0) {
		setVisible(false); }
    }
    class RunLNR implements ActionListener {
	@Override
	public void actionPerformed (final ActionEvent ae) {
		try {
		final int i = getIntVaule(targetText_);
		final FTWindow w2     = fTCentral_.getFrame(i);
		// Checked again because Return in the field reaches here even while OK is disabled.
		if (w2==null || !goodWindowValueP(w2)) return;
		self_.setVisible(false);
		final FractalSpec s1 = parentWindow_.getSpec();
		final QtoPixelPoint ptp1 = new QtoPixelPoint(s1);
		// Corners run clockwise from top-left; for a 640×480 window they are (0,0), (639,0),
		// (639,479), (0,479).
		final BigQuaternion p1 = ptp1.getQuaternion(0,0);
		final BigQuaternion p2 = ptp1.getQuaternion(s1.pix_width-1,0);
		final BigQuaternion p3 = ptp1.getQuaternion(s1.pix_width-1,s1.pix_height-1);
		final BigQuaternion p4 = ptp1.getQuaternion(0,s1.pix_height-1);
		final FractalSpec s2 = w2.getSpec();
		final QtoPixelPoint ptp2 = new QtoPixelPoint(s2);
		// The same quaternion corners are projected into the target window's pixel grid.
		final Point q1 = ptp2.getPixelPoint(p1);
		final Point q2 = ptp2.getPixelPoint(p2);
		final Point q3 = ptp2.getPixelPoint(p3);
		final Point q4 = ptp2.getPixelPoint(p4);
		// The outer rectangle sits one pixel outside each corner, e.g. q1=(100,50) gives
		// q5=(99,49).
		final Point q5 = new Point(q1.x-1,q1.y-1);
		final Point q6 = new Point(q2.x+1,q2.y-1);
		final Point q7 = new Point(q3.x+1,q3.y+1);
		final Point q8 = new Point(q4.x-1,q4.y+1);
		w2.toFront();
		final FTCanvas c = w2.canvas();
		// The target canvas becomes active before any points are pushed onto it.
		fTCentral_.setActiveCanvas(c);
		// Ten points: the inner ring closes back at q1, then steps to q5 and closes the outer ring
		// at q5, making one continuous path.
		c.pushPolygonPoint(q1);
		c.pushPolygonPoint(q2);
		c.pushPolygonPoint(q3);
		c.pushPolygonPoint(q4);
		c.pushPolygonPoint(q1);
		c.pushPolygonPoint(q5);
		c.pushPolygonPoint(q6);
		c.pushPolygonPoint(q7);
		c.pushPolygonPoint(q8);
		c.pushPolygonPoint(q5);
		c.drawPolygonFlag();
		c.repaint(); }
		catch (final Throwable th) {
		    // A failure after the dialog is hidden leaves it hidden; only the throwable's message
		    // is reported.
		    FTCentral.message("Error in BoxInOtherWindowDialog$RunLNR: "+th.getMessage(), true);
		} }
    }
}

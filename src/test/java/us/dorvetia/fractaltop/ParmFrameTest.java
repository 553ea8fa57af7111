/*
 * Checks in the Parameters window that, with wLeft_ set to H and wText_ to 0, the four W fields
 * come to show the same text as the H fields.
 */
package us.dorvetia.fractaltop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.junit.jupiter.api.Test;

class ParmFrameTest {

	@Test
	void wAtZeroDegreesFromTheHAxisIsH() throws Exception {
		FTCentral central = Gui.start();
		Gui.click(central.getFrame(1), "Windows", "Parameters Window");
		Gui.waitFor(() -> Gui.showingWindow(ParmFrame.class) != null);
		ParmFrame parms = Gui.showingWindow(ParmFrame.class);
		// A Choice tells its listeners of a user's pick, not of select().
		Gui.onEdt(() -> {
			parms.wLeft_.select("H");
			for (ItemListener l : parms.wLeft_.getItemListeners()) {
				l.itemStateChanged(new ItemEvent(parms.wLeft_, ItemEvent.ITEM_STATE_CHANGED, "H", ItemEvent.SELECTED));
			}
			parms.wText_.setText("0");
		});
		// The wait is on the first field only, since the fields may update after the text is set;
		// the other three are then compared at once.
		Gui.waitFor(() -> parms.WR.getText().equals(parms.HR.getText()));
		assertEquals(parms.Hi.getText(), parms.Wi.getText());
		assertEquals(parms.Hj.getText(), parms.Wj.getText());
		assertEquals(parms.Hk.getText(), parms.Wk.getText());
	}
}

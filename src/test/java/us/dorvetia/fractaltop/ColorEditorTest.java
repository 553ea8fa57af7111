/*
 * GUI tests that drive a live colour-guide editor through its menus, mouse events and dialogs on
 * the Swing event thread, then wait until the change shows in its colour array. They cover undo
 * and redo of the last colour, that a palette sent to both editor and fractal leaves the drawing a
 * separate array, moving a colour onto its own place, and importing and exporting with the trap
 * window.
 */
package us.dorvetia.fractaltop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import us.dorvetia.fractaltop.ClaudesColorRing.ColorRingDialog;

class ColorEditorTest {

	@Test
	void undoAndRedoOfTheNonDivergenceColour() throws Exception {
		ColorGuideEditor editor = Gui.editor(Gui.start());
		int last = editor.color_guide_.length - 1;
		Color before = editor.color_guide_[last];
		Color chosen = new Color(0x0a14c8);
		JLayeredPane panel = Gui.find(editor.getContentPane(), JLayeredPane.class, p -> Arrays
				.stream(p.getMouseListeners()).anyMatch(l -> l instanceof ColorGuideEditor.nonDivLNR));
		// The release is queued with invokeLater so the test thread stays free to wait for the
		// colour chooser it opens.
		SwingUtilities.invokeLater(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		Gui.waitFor(() -> Gui.showing(JColorChooser.class) != null);
		Gui.onEdt(() -> {
			JColorChooser chooser = Gui.showing(JColorChooser.class);
			chooser.setColor(chosen);
			Gui.find(SwingUtilities.getWindowAncestor(chooser), JButton.class, b -> b.getText().equals("OK")).doClick();
		});
		// Each change lands on the event thread after the click, so the test waits for it before
		// going on.
		Gui.waitFor(() -> chosen.equals(editor.color_guide_[last]));
		Gui.click(editor, "Edit", "    Undo");
		Gui.waitFor(() -> !chosen.equals(editor.color_guide_[last]));
		assertEquals(before, editor.color_guide_[last]);
		Gui.click(editor, "Edit", "    Redo");
		Gui.waitFor(() -> !before.equals(editor.color_guide_[last]));
		assertEquals(chosen, editor.color_guide_[last]);
	}

	@Test
	void colourRingSetLeavesTheDrawingItsOwnCopy() throws Exception {
		FTCentral central = Gui.start();
		ColorGuideEditor editor = Gui.editor(central);
		int[] ring = new int[256];
		// Entries 0 to 254 step hue around the wheel at full saturation and brightness, so entry 0
		// is pure red; entry 255 is set to black below.
		for (int i = 0; i < 255; ++i) {
			ring[i] = Color.HSBtoRGB(i / 255f, 1f, 1f);
		}
		ring[255] = Color.BLACK.getRGB();
		Gui.onEdt(() -> editor.paletteReady(ring, ColorRingDialog.Destination.EDITOR_AND_FRACTAL, false));
		// A snapshot of what frame 1 draws, taken before the editor's array is reordered.
		Color[] drawn = central.getFrame(1).canvas().getColorGuide().clone();
		Gui.click(editor, "Interval", "    Set Interval to All");
		// The editor takes up the new interval at its next repaint.
		Gui.waitFor(() -> editor.intervalEnd_ == 254);
		Gui.click(editor, "Interval", "    Reverse");
		// Reversing all 255 colours moves colour 254 to 0, so colour 0 changing shows the reverse
		// has run and the drawn array must still match the snapshot.
		Gui.waitFor(() -> !editor.color_guide_[0].equals(drawn[0]));
		assertArrayEquals(drawn, central.getFrame(1).canvas().getColorGuide());
	}

	@Test
	void movingTheColourAtTheCursorToTheCursorKeepsTheSet() throws Exception {
		ColorGuideEditor editor = Gui.editor(Gui.start());
		Color[] before = editor.color_guide_.clone();
		Gui.click(editor, "Edit", "     Move Clicked to Cursor, Repeats");
		// The click is only meaningful once the move command has registered its listener.
		Gui.waitFor(() -> !editor.clickListeners_.isEmpty());
		JPanel palette = Gui.find(editor.getContentPane(), JPanel.class,
				p -> Arrays.asList(p.getMouseListeners()).contains(editor));
		// The cursor starts on colour 0, whose square holds (5, 5).
		Gui.onEdt(() -> palette.dispatchEvent(new MouseEvent(palette, MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		// onEdt lets the release be handled before this check, so an unchanged array means the
		// move kept every colour.
		assertArrayEquals(before, editor.color_guide_);
	}

	@Test
	void theTrapWindowPortsTakeAndGiveTheColourSet() throws Exception {
		FTCentral central = Gui.start();
		ColorGuideEditor editor = Gui.editor(central);
		Color[] before = editor.color_guide_.clone();
		Gui.click(central.getFrame(1), "Windows", "Trap Window");
		Gui.click(editor, "Import Colors", "Trap Window");
		Gui.waitFor(() -> !Arrays.equals(before, editor.color_guide_));
		assertArrayEquals(central.getTrapFrame().getColors(), editor.color_guide_);
		Gui.click(editor, "Edit", "    Undo");
		Gui.waitFor(() -> Arrays.equals(before, editor.color_guide_));
		Gui.click(editor, "Export Colors", "Trap Window");
		// Exporting the undone set must give the trap window the editor's first colours again.
		Gui.waitFor(() -> Arrays.equals(before, central.getTrapFrame().getColors()));
	}
}

/*
 * Checks the resources behind two menus: that every checkbox leaf of the Loop menu names a loop
 * that findLoopObject finds, and that a Help item opens a pane with its entry.
 */
package us.dorvetia.fractaltop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ResourcesTest {

	/**
	 * Collects the text of checkbox items at any depth of submenu and skips plain items, so only
	 * loop choices are counted.
	 */
	private static void leaves(JMenu menu, List<String> names) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JCheckBoxMenuItem) {
				names.add(((JCheckBoxMenuItem) c).getText());
			} else if (c instanceof JMenu) {
				leaves((JMenu) c, names);
			}
		}
	}

	@Test
	void everyLoopMenuLeafIsALoop() throws Exception {
		FTCentral central = Gui.start();
		FTWindow window = central.getFrame(1);
		List<String> names = new ArrayList<>();
		Gui.onEdt(() -> leaves(Gui.menu(window, "Loop"), names));
		// Pinning the count at 65 makes a lost or added loop item fail here, as well as a name
		// that finds no loop.
		assertEquals(65, names.size());
		for (String name : names) {
			assertNotNull(central.findLoopObject(name), name);
		}
	}

	@Test
	void helpItemShowsItsEntry() throws Exception {
		FTCentral central = Gui.start();
		Gui.click(central.getFrame(1), "Help", "Mouse Help");
		Gui.waitFor(() -> Gui.showing(JOptionPane.class) != null);
		JOptionPane pane = Gui.showing(JOptionPane.class);
		assertTrue(String.valueOf(pane.getMessage()).contains("Drag a box"), String.valueOf(pane.getMessage()));
		// Disposes of the pane's window so that it does not stay showing into later tests.
		Gui.onEdt(() -> SwingUtilities.getWindowAncestor(pane).dispose());
	}
}

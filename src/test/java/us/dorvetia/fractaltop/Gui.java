package us.dorvetia.fractaltop;

import java.awt.Component;
import java.awt.Container;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Drives the program the way a user does: starts it, clicks menu items, answers file choosers,
 * and reads the Messages window.
 */
final class Gui {

	private Gui() {
	}

	static FTCentral start() throws Exception {
		// MouseEvent's first load takes the toolkit's lock, so it is loaded before any window can
		// send one.
		Class.forName(MouseEvent.class.getName());
		// Windows of an earlier start in this run close first, so that the new one gets the focus.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		// FTCentral is built on the event thread like any Swing component.
		FTCentral central = onEdt(() -> new FTCentral(new String[0]));
		// A window is set up fully when first activated, as a user's click does.
		waitFor(() -> central.getFrame(1).isActive());
		return central;
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		// An exception thrown on the event thread is carried back and rethrown in the calling
		// thread.
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	static void onEdt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/** Clicks menu->item of the frame later on the event thread, as a dialog it opens may block. */
	static void click(JFrame frame, String menu, String item) throws Exception {
		// Menus are looked up on the event thread; null when no item of that text is in the menu
		// or its submenus.
		JMenuItem mi = onEdt(() -> find(menu(frame, menu), item));
		if (mi == null) {
			throw new AssertionError("no menu item " + menu + "->" + item);
		}
		// A disabled item's doClick does nothing, so the click waits until the item is enabled.
		waitFor(mi::isEnabled);
		SwingUtilities.invokeLater(mi::doClick);
	}

	static JMenu menu(JFrame frame, String menu) {
		// Returns the first menu with that text; getMenu gives null for a bar entry that is not a
		// JMenu.
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); ++i) {
			JMenu m = frame.getJMenuBar().getMenu(i);
			if (m != null && m.getText().equals(menu)) {
				return m;
			}
		}
		throw new AssertionError("no menu " + menu);
	}

	/**
	 * Depth first; the first matching item in menu order wins.
	 */
	private static JMenuItem find(JMenu menu, String item) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item)) {
				return (JMenuItem) c;
			}
			if (c instanceof JMenu) {
				JMenuItem found = find((JMenu) c, item);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for a file chooser to show, then chooses the file. */
	static void choose(File file) throws Exception {
		AtomicReference<JFileChooser> chooser = new AtomicReference<>();
		waitFor(() -> {
			chooser.set(showing(JFileChooser.class));
			return chooser.get() != null;
		});
		// The file is set before approveSelection, which acts as pressing the approve button.
		onEdt(() -> {
			chooser.get().setSelectedFile(file);
			chooser.get().approveSelection();
		});
	}

	/** Waits for the URL dialog, then enters the URL as OK does. */
	static void enterUrl(String url) throws Exception {
		waitFor(() -> showingWindow(UrlDialog.class) != null);
		onEdt(() -> {
			UrlDialog dialog = showingWindow(UrlDialog.class);
			dialog.setText(url);
			dialog.setVisible(false);
		});
	}

	static <T extends Window> T showingWindow(Class<T> type) {
		for (Window w : Window.getWindows()) {
			// getWindows also lists hidden and disposed windows, so only a showing one counts.
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		return null;
	}

	/** Opens the Color Set Editor from the first window's Windows menu. */
	static ColorGuideEditor editor(FTCentral central) throws Exception {
		click(central.getFrame(1), "Windows", "Color Set Editor");
		waitFor(() -> showingWindow(ColorGuideEditor.class) != null);
		return showingWindow(ColorGuideEditor.class);
	}

	/** Returns a showing component of that class in any window, or null. */
	static <T extends Component> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			// Windows from earlier starts are disposed and skipped here.
			if (w.isShowing()) {
				T found = find(w, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static <T extends Component> T find(Container root, Class<T> type) {
		return find(root, type, c -> true);
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		// Depth first; a matching container is returned before its children are searched.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String messages() {
		return messageArea().getText();
	}

	static void clearMessages() throws Exception {
		onEdt(() -> messageArea().setText(""));
	}

	/** The newest Messages window's text, as each start of the program makes its own. */
	private static TextArea messageArea() {
		TextArea area = null;
		// null when no Messages window exists, and messages() then throws NullPointerException.
		for (Window w : Window.getWindows()) {
			if (w instanceof MsgFrame) {
				area = find((MsgFrame) w, TextArea.class);
			}
		}
		return area;
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// A 60-second limit; the failure shows the messages to explain what stalled.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; messages:\n" + messages());
			}
			// Polled from the test thread, so the event thread stays free to do the work being
			// waited on.
			Thread.sleep(50);
		}
		// An empty task on the event thread: events queued before the condition held are handled
		// before returning.
		onEdt(() -> { });
	}

	/** Draws the active window from its Draw menu and waits for the image to finish. */
	static void draw(FTWindow window) throws Exception {
		// Cleared first so an "Image finished." from an earlier draw cannot end the wait.
		clearMessages();
		click(window, "Draw", "Start");
		// "already been computed" also ends the wait when nothing changed since the last draw.
		waitFor(() -> messages().contains("Image finished.") || messages().contains("already been computed"));
	}
}

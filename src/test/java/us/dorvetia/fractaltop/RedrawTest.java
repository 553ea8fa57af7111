package us.dorvetia.fractaltop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A change of loop or drawing setting, followed by Draw, draws again. */
class RedrawTest {

	private static void assertRedrawn(FTWindow window) throws Exception {
		Gui.draw(window);
		// No "already been computed" shows a real draw, and "Beginning draw" shows it started.
		assertFalse(Gui.messages().contains("already been computed"), Gui.messages());
		assertTrue(Gui.messages().contains("Beginning draw"), Gui.messages());
	}

	@Test
	void choosingAnotherLoopRedraws() throws Exception {
		FTWindow window = Gui.start().getFrame(1);
		Gui.click(window, "Loop", "Loop22_23");
		Gui.draw(window);
		// Both loops have the same defaults, so only the loop name tells them apart.
		Gui.click(window, "Loop", "Loop22T");
		assertRedrawn(window);
		assertEquals("Loop22T", window.canvas().spec().which);
	}

	@Test
	void changingInterpolationRedraws() throws Exception {
		FTWindow window = Gui.start().getFrame(1);
		Gui.draw(window);
		Gui.click(window, "Settings", "RGB");
		assertRedrawn(window);
		// The RGB setting is stored as interpolateColors 2.
		assertEquals(2, window.canvas().spec().interpolateColors);
	}

	@Test
	void oldTetPower2NameFindsItsLoop() throws Exception {
		FTCentral central = Gui.start();
		// An older loop name must still find its loop class.
		assertEquals("LoopTetra2Qtn", central.findLoopObject("TetPower2").getClass().getSimpleName());
	}
}

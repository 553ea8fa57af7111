/*
 * Tests of the whole program started as a user would start it. One checks the default drawing at
 * its centre and corner. The other saves a GIF from the first window and opens it in a second
 * window, then compares both spec and pixels, which needs the spec carried in the GIF to come back
 * unchanged.
 */
package us.dorvetia.fractaltop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FractalTopTest {

	@TempDir
	Path dir;

	private static int[] pixels(FTWindow window) {
		// Every pixel as an ARGB int, row by row, so that two images compare as plain arrays.
		BufferedImage image = window.canvas().fractalProducer_.getImage();
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	void startDrawsTheDefaultMandelbrotInTheFirstWindow() throws Exception {
		FTCentral central = Gui.start();
		FTWindow window = central.getFrame(1);
		assertEquals("Mandelbrot", window.spec().which);
		Gui.draw(window);
		BufferedImage image = window.canvas().fractalProducer_.getImage();
		// The default view is centred on -0.75, inside the set: black; its corner lies outside.
		assertEquals(0xff000000, image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
		assertNotEquals(0xff000000, image.getRGB(0, 0));
	}

	@Test
	void gifSavedFromTheMenuOpensAgainInANewWindow() throws Exception {
		FTCentral central = Gui.start();
		FTWindow first = central.getFrame(1);
		Gui.draw(first);
		File gif = dir.resolve("x.gif").toFile();
		Gui.click(first, "File", "Save Image...");
		Gui.choose(gif);
		Gui.waitFor(() -> Gui.messages().contains("GIF file saved as"));

		Gui.click(first, "File", "New Window");
		// New Window opens the frame later, so the test polls until frame 2 exists.
		Gui.waitFor(() -> central.getFrame(2) != null);
		FTWindow second = central.getFrame(2);
		Gui.clearMessages();
		Gui.click(second, "File", "Open FT Image...");
		Gui.choose(gif);
		Gui.waitFor(() -> Gui.messages().contains("Image read: "));
		assertTrue(Gui.messages().contains("Style 5.1 image read."), Gui.messages());
		// The spec comes from the GIF's application extension, so equal_p holding shows it
		// round-trips.
		assertTrue(first.spec().equal_p(second.spec()));
		// The second window draws after the read, so its image may still be null just after the
		// message.
		Gui.waitFor(() -> second.canvas().fractalProducer_.getImage() != null);
		assertArrayEquals(pixels(first), pixels(second));
	}
}

package us.dorvetia.fractaltop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The mouse on an image smaller than its window, which centres it with offsets. */
class CanvasMouseTest {

	/**
	 * Dispatched on the event thread so the canvas's listeners run as for a real click; x and y
	 * are canvas coordinates.
	 */
	private static void mouse(FTCanvas canvas, int id, int x, int y) throws Exception {
		Gui.onEdt(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), 0, x, y, 1,
				false, MouseEvent.BUTTON1)));
	}

	private static void drag(FTCanvas canvas, int x0, int y0, int x1, int y1) throws Exception {
		// Points are given from the image's corner; adding the offsets turns them into canvas
		// coordinates. A press and release at one point is a click.
		mouse(canvas, MouseEvent.MOUSE_PRESSED, canvas.h_offset_ + x0, canvas.v_offset_ + y0);
		mouse(canvas, MouseEvent.MOUSE_RELEASED, canvas.h_offset_ + x1, canvas.v_offset_ + y1);
	}

	@Test
	void clicksAndBoxesCountFromTheImageCorner() throws Exception {
		FTCentral central = Gui.start();
		FTWindow window = central.getFrame(1);
		FractalSpec small = new FractalSpec(window.spec());
		small.pix_width = 150;
		small.pix_height = 40;
		Gui.onEdt(() -> central.setParameters(small));
		Gui.draw(window);
		FTCanvas canvas = window.canvas();
		assertTrue(canvas.h_offset_ > 0 && canvas.v_offset_ > 0);

		// Orbit Trace's "Click pix for X,Y" gets y counted up from the bottom row.
		AtomicInteger y = new AtomicInteger(-100);
		canvas.addOrbitXYListener((px, py) -> y.set(py));
		drag(canvas, 10, 20, 10, 20);
		// Row 20 from the top of a 40-row image is row 40 - 1 - 20 = 19 from the bottom.
		assertEquals(19, y.get());

		// A kept box moves when dragged from inside it, keeping its width.
		FractalSpec parms = new FractalSpec();
		// A box from x 20 to 60, centred on pixel column 40.
		drag(canvas, 20, 10, 60, 30);
		central.parmsToSpec(parms);
		double boxRange = parms.range;
		double boxCentre = parms.center.r.doubleValue();
		drag(canvas, 40, 20, 50, 20);
		central.parmsToSpec(parms);
		assertEquals(boxRange, parms.range, 1e-12);
		// Dragging 10 pixels right moves the centre by 10 pixel widths; a pixel is range/(150 - 1)
		// = range/149 across.
		assertEquals(boxCentre + 10 * window.spec().range / 149, parms.center.r.doubleValue(), 1e-9);

		// With a 1:1 ratio a tall box widens to the right of where the drag began.
		FractalSpec square = new FractalSpec();
		square.wHRatio_ = new Dimension(1, 1);
		Gui.onEdt(() -> {
			window.importFlags(square);
			central.flagsToParmFrame();
		});
		drag(canvas, 100, 5, 110, 35);
		central.parmsToSpec(parms);
		// The 30-pixel-tall drag makes a 30-wide box from x 100 to 130, centred on column 115: 75
		// columns right of column 40, where boxCentre was taken.
		assertEquals(boxCentre + 75 * window.spec().range / 149, parms.center.r.doubleValue(), 1e-9);
	}
}

/*
 * Checks, over a 7 by 7 grid of points at depth 20, that LoopTetraNP_G's BigQuaternion loop counts
 * the same escapes as its double loop.
 */
package us.dorvetia.fractaltop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import us.dorvetia.fractaltop.FractalLoops.LoopTetraNP_G;

class LoopsTest {

	@Test
	void exactTetraNPCountsMatchTheFastLoop() {
		LoopTetraNP_G loop = new LoopTetraNP_G();
		FastQuaternion trans = new FastQuaternion(0.5, 0.25, -0.5, 0.25);
		FastQuaternion offset = new FastQuaternion(0, 0, 0, 0);
		// Steps of 0.5 are exact in binary, so each axis reaches 1.5 and gives seven values.
		for (double r = -1.5; r <= 1.5; r += 0.5) {
			for (double i = -1.5; i <= 1.5; i += 0.5) {
				FastQuaternion point = new FastQuaternion(r, i, 0.25, 0);
				// The fast loop stops one test short of depth, so only earlier escapes are compared.
				int fast = loop.loop(point, trans, offset, 20);
				if (fast < 19) {
					assertEquals(fast, loop.bigLoop(new BigQuaternion(point), new BigQuaternion(trans),
							new BigQuaternion(offset), 20), "at " + r + ", " + i);
				}
			}
		}
	}
}

/*
 * Checks MyFace's tracking rules on their own, without Android: when two positions count as one
 * face, when a new sighting is better, and how an unseen face ages.
 */
package cvc.iselabtot;

import static org.junit.Assert.*;

import org.junit.Test;

public class MyFaceTest {

	/**
	 * At equal scale an offset of 49 on either axis matches and 50 does not; with scales 10 and 20
	 * an offset of 99 matches either way round.
	 */
	@Test
	public void positionsMatchWithinFiftyTimesTheScaleRatio() {
		MyFace face = new MyFace(100, 100, 10, 0, 0.5f);
		assertTrue(face.comparePosition(new MyFace(149, 51, 10, 0, 0.5f)));
		assertFalse(face.comparePosition(new MyFace(150, 100, 10, 0, 0.5f)));
		assertFalse(face.comparePosition(new MyFace(100, 50, 10, 0, 0.5f)));
		assertTrue(face.comparePosition(new MyFace(199, 100, 20, 0, 0.5f)));
		assertTrue(new MyFace(199, 100, 5, 0, 0.5f).comparePosition(face));
	}

	@Test
	public void aFaceIsBetterOnlyWhereItMatchesWithHigherConfidence() {
		MyFace face = new MyFace(100, 100, 10, 0, 0.6f);
		assertTrue(face.compare(new MyFace(110, 100, 10, 0, 0.5f)));
		assertFalse(face.compare(new MyFace(110, 100, 10, 0, 0.6f)));
		assertFalse(face.compare(new MyFace(300, 100, 10, 0, 0.1f)));
	}

	@Test
	public void framesRunOutAndConfidenceFades() {
		MyFace face = new MyFace(100, 100, 10, 0, 1);
		for (int i = 0; i < 20; i++) face.updateFrames();
		assertEquals(0, face.nFramesPresent);
		assertEquals(Math.pow(0.95, 20), face.confidence, 1e-5);
	}
}

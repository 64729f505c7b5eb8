/*
 * Checks ParticleEmitter's spawn counts and the slot layout fillPositions writes, plus
 * NoiseGenerator's offset range; Robolectric is needed only for android.graphics.PointF.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticleEmitterTest {

	@Test
	public void spawnTopsUpToBetweenMinAndMaxCount() {
		// Spawn counts are random, so 50 fresh emitters are sampled to catch a count outside 2..5.
		for (int i = 0; i < 50; i++) {
			ParticleEmitter emitter = new ParticleEmitter(2, 5, .1f, .2f, 10, 20);
			emitter.update(0f);
			int count = emitter.getParticleCount();
			assertTrue("count " + count, count >= 2 && count <= 5);
		}
		ParticleEmitter exact = new ParticleEmitter(3, 3, .1f, .2f, 10, 20);
		exact.update(0f);
		assertEquals(3, exact.getParticleCount());
		// Nothing is spawned while minCount are alive; dead particles are replaced.
		exact.update(5f);
		assertEquals(3, exact.getParticleCount());
		// After a large step every particle has died, and the count still returns to 3.
		exact.update(100f);
		assertEquals(3, exact.getParticleCount());
	}

	@Test
	public void fillPositionsMarksEmptySlotsAndStoresOffsets() {
		ParticleEmitter emitter = new ParticleEmitter(0, 0, 0, 0, 1, 1);
		// 0.537 falls in slot 53 of 100 (floor of 53.7) and stores 0.537 - 0.53 = 0.007; 1.5 and
		// -0.2 lie outside 0..1, take no slot, and every other entry stays -1.
		emitter.particles.add(new ParticleEmitter.Particle(0.537f, 0f, 1f));
		emitter.particles.add(new ParticleEmitter.Particle(1.5f, 0f, 1f));
		emitter.particles.add(new ParticleEmitter.Particle(-0.2f, 0f, 1f));
		float[] slots = new float[100];
		emitter.fillPositions(slots);
		assertEquals(0.007f, slots[53], 1e-5);
		for (int i = 0; i < slots.length; i++) {
			if (i != 53) {
				assertEquals(-1f, slots[i], 0f);
			}
		}
	}

	@Test
	public void noiseOffsetStaysWithinStrengthTimesDuration() {
		for (int i = 0; i <= 100; i++) {
			// With 0.5 and 2 the bound is 0.5 × 2 = 1, checked at 101 points of the last argument
			// from 0 to 1 in steps of 0.01.
			PointF offset = NoiseGenerator.computeOffset(0.5f, 2f, i / 100f);
			assertTrue(offset.x >= 0 && offset.x <= 1f);
			assertTrue(offset.y >= 0 && offset.y <= 1f);
		}
	}
}

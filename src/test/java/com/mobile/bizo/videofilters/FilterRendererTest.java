/*
 * Tests FilterRenderer's uniform handling by calling render with generated uniform locations, then
 * reading its private uniform maps through reflection. It checks how the earthquake sliders become
 * a shake offset computed by NoiseGenerator. It checks the inclusive start/end window and the
 * active uniform that render writes from it. It also checks that the copy constructor duplicates
 * the arrays and the particle emitter instead of sharing them with the original.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilterRendererTest {

	/**
	 * Reflection is needed because the maps are private; the unchecked cast relies on the caller
	 * naming the value type that the field actually holds.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Map<String, T> map(FilterRenderer renderer, String field) throws Exception {
		Field f = FilterRenderer.class.getDeclaredField(field);
		f.setAccessible(true);
		return (Map<String, T>) f.get(renderer);
	}

	/**
	 * Sets the time and renders once, so the shake uniforms are recomputed from the current slider
	 * values, then reads the two floats back as a point.
	 */
	private static PointF shakeAfterRender(FilterRenderer renderer, float time) throws Exception {
		renderer.setTime(time);
		// Under the host's fake GL every name has a location, so PARTY's speed must be present.
		renderer.setFloat("param_Speed_50", 50);
		// The location table from createUniformLocations(1) is what render writes through.
		renderer.render(renderer.createUniformLocations(1));
		Map<String, Float> floats = map(renderer, "uniformFloats");
		return new PointF(floats.get("earthquake_shake_x"), floats.get("earthquake_shake_y"));
	}

	@Test
	public void earthquakeSlidersMapToShakeSizeAndSpeed() throws Exception {
		FilterRenderer renderer = new FilterRenderer();
		// Size 100 gives 0.25; intensity 100 shifts k to 1 whatever the speed.
		renderer.setFloat("param_Size_35", 100);
		renderer.setFloat("param_Intensity_50", 100);
		// The expected offset for size 0.25 and k 1 at time 2 comes from the same NoiseGenerator
		// the renderer uses, so only the slider mapping is under test.
		PointF expected = NoiseGenerator.computeOffset(0.25f, 1f, 2f);
		PointF shake = shakeAfterRender(renderer, 2f);
		assertEquals(expected.x, shake.x, 1e-6);
		assertEquals(expected.y, shake.y, 1e-6);

		// Intensity 50 is no offset: speed 0 maps to 0.25, so k follows sin(time * 0.25).
		renderer.setFloat("param_Intensity_50", 50);
		renderer.setFloat("param_Speed_20", 0);
		renderer.setFloat("param_Size_35", 0);
		// With speed 0 the rate is 0.25, so k = 0.5 + sin(2 * 0.25) * 0.5, about 0.7397, and size
		// 0 maps to 0.01.
		float k = (float) (0.5 + Math.sin(2f * 0.25f) * 0.5);
		expected = NoiseGenerator.computeOffset(0.01f, k, 2f);
		shake = shakeAfterRender(renderer, 2f);
		assertEquals(expected.x, shake.x, 1e-6);
		assertEquals(expected.y, shake.y, 1e-6);

		// Intensity 0 keeps k at 0: no shake.
		renderer.setFloat("param_Intensity_50", 0);
		// A k of 0 yields exactly zero offset, hence the zero tolerance.
		shake = shakeAfterRender(renderer, 2f);
		assertEquals(0f, shake.x, 0f);
		assertEquals(0f, shake.y, 0f);
	}

	@Test
	public void activeWindowNeedsBothBoundsAndIncludesThem() throws Exception {
		FilterRenderer renderer = new FilterRenderer();
		// With no bounds set, the renderer is active at any time.
		assertTrue(renderer.isActive(1000f));
		renderer.setStartTime(1f);
		// A start time alone does not restrict the window, since both bounds are needed.
		assertTrue(renderer.isActive(0f));
		renderer.setEndTime(3f);
		// Both ends are included: 1 and 3 pass, while 0.99 and 3.01 fail.
		assertTrue(renderer.isActive(1f));
		assertTrue(renderer.isActive(3f));
		assertFalse(renderer.isActive(3.01f));
		assertFalse(renderer.isActive(0.99f));

		// Time 5 lies outside 1..3, so render must write 0 for active; time 2 then writes 1.
		shakeAfterRender(renderer, 5f);
		assertEquals(0, (int) map(renderer, "uniformInts").get("active"));
		shakeAfterRender(renderer, 2f);
		assertEquals(1, (int) map(renderer, "uniformInts").get("active"));
	}

	@Test
	public void copyHasIndependentArraysAndEmitter() throws Exception {
		FilterRenderer renderer = new FilterRenderer();
		ParticleEmitter emitter = new ParticleEmitter(5, 12, .001f, .01f, 1, 5);
		renderer.setEmitter(emitter);
		renderer.setStartTime(1f);
		renderer.setEndTime(2f);
		// The copy is taken before the original is changed, so any shared array or emitter would
		// show the later changes.
		FilterRenderer copy = new FilterRenderer(renderer);

		// Randomizing the original must leave the copy's arrays at their starting values: randoms
		// all zero, and ditherMat's second entry still 32.
		renderer.randomizeArray("randoms");
		renderer.randomizeArray("ditherMat");
		Map<String, float[]> copied = map(copy, "uniformArrays");
		for (float v : copied.get("randoms")) {
			assertEquals(0f, v, 0f);
		}
		assertEquals(32f, copied.get("ditherMat")[1], 0f);
		assertEquals(1f, copy.getStartTime(), 0f);
		assertEquals(2f, copy.getEndTime(), 0f);

		Field f = FilterRenderer.class.getDeclaredField("emitter");
		f.setAccessible(true);
		ParticleEmitter copiedEmitter = (ParticleEmitter) f.get(copy);
		assertNotSame(emitter, copiedEmitter);
		assertEquals(12, copiedEmitter.getMaxCount());
		// Updating only the original emitter must give it at least 5 particles, while the copied
		// emitter, which kept the max count 12, stays at 0.
		emitter.update(0f);
		assertTrue(emitter.getParticleCount() >= 5);
		assertEquals(0, copiedEmitter.getParticleCount());
	}
}

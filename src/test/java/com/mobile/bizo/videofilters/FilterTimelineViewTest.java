/*
 * Checks how FilterTimelineView picks the frame times shown on its strip. The duration comes from
 * the frames provider; at each zoom scale that duration is split into equal slots, and the middle
 * of every slot is sampled.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterTimelineViewTest {

	@Test
	public void framePositionsSampleTheMiddleOfEachSlotPerScale() {
		Context context = RuntimeEnvironment.getApplication();
		FilterTimelineView view = new FilterTimelineView(context);
		// No provider yet: no duration, so no frames.
		assertTrue(view.getFrameTimestamps(1f).isEmpty());

		// 30000 is the duration in ms handed to the provider, and it is all the timestamp
		// calculation uses here.
		TimelineFramesProvider provider = new TimelineFramesProvider(context, "/none.mp4", 30000, null);
		view.setFramesProvider(provider);
		// {count, first, last} at scales 1, 2 and 4: the middle of each equal slot.
		long[][] expected = {{10, 1500, 28500}, {20, 750, 29250}, {40, 375, 29625}};
		float scale = 1f;
		for (long[] e : expected) {
			List<Long> times = view.getFrameTimestamps(scale);
			assertEquals(e[0], times.size());
			assertEquals(e[1], (long) times.get(0));
			assertEquals(e[2], (long) times.get(times.size() - 1));
			scale *= 2;
		}
		// A fractional scale truncates the count: 12 frames of 2500 ms.
		assertEquals(12, view.getFrameTimestamps(1.25f).size());
		assertEquals(28750L, (long) view.getFrameTimestamps(1.25f).get(11));
		provider.release();
	}
}

/*
 * Tests FilterTimeline's placement rules on a timeline of a given length. insertItem clamps an
 * item to the timeline, splits an existing item in half when the insertion time falls inside it,
 * or trims the new item to the free gap around that time. Throughout, the item list stays ordered
 * by time. splitItem adds a copy of an item with its own parameter map, filling the space up to
 * the next neighbour. replaceItemFilter swaps the filter while keeping the span.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.videofilters.FilterTimeline.FilterTimelineItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilterTimelineTest {

	/**
	 * Times come from arithmetic such as halving, so they are compared with a 1e-4 tolerance.
	 */
	private static void assertSpan(FilterTimelineItem item, float start, float end) {
		assertEquals(start, item.getStartTime(), 1e-4f);
		assertEquals(end, item.getEndTime(), 1e-4f);
	}

	@Test
	public void insertClampsSplitsAHitItemAndTrimsToTheGap() {
		FilterTimeline timeline = new FilterTimeline(10);
		// The start of -2 lies before 0, so insertion clamps it to 0; with no time given, the item
		// otherwise keeps its own span.
		FilterTimelineItem a = new FilterTimelineItem(Filter.SEPIA, -2, 6);
		timeline.insertItem(a, null);
		assertSpan(a, 0, 6);

		// Time 1 lies inside a (0..6): a is halved at 3 and the new item takes the first half.
		FilterTimelineItem b = new FilterTimelineItem(Filter.BLUR, 0, 9);
		// Time 1 is below a's midpoint of 3, so b takes 0..3 and a keeps 3..6; b's own 0..9 span
		// is ignored.
		timeline.insertItem(b, 1f);
		assertSpan(b, 0, 3);
		assertSpan(a, 3, 6);
		// A time at or past the half goes to the second half and follows the target.
		FilterTimelineItem c = new FilterTimelineItem(Filter.RETRO, 3, 6);
		// a now spans 3..6 with midpoint 4.5, and time 5 is past it, so c takes 4.5..6 and is
		// placed after a.
		timeline.insertItem(c, 5f);
		assertSpan(c, 4.5f, 6);
		assertSpan(a, 3, 4.5f);
		assertEquals(Arrays.asList(b, a, c), timeline.getItems());

		// Midpoint 7.5 lies in the gap after c: the item keeps its own span, clipped to the timeline.
		FilterTimelineItem d = new FilterTimelineItem(Filter.INVERT, 5, 14);
		// With no time given, the item's own midpoint (5 + 14) / 2 = 7.5 is used; it falls after
		// c's end at 6, so d starts at 6 and its end of 14 is cut to the length 10.
		timeline.insertItem(d, null);
		assertSpan(d, 6, 10);
		assertEquals(d, timeline.getItems().get(3));

		// Trimmed to the gap between neighbours.
		FilterTimeline gaps = new FilterTimeline(10);
		FilterTimelineItem left = new FilterTimelineItem(Filter.SEPIA, 0, 2);
		FilterTimelineItem right = new FilterTimelineItem(Filter.SEPIA, 7, 10);
		gaps.insertItem(left, null);
		gaps.insertItem(right, null);
		FilterTimelineItem mid = new FilterTimelineItem(Filter.BLUR, 1, 9);
		// Time 5 falls in the gap 2..7, so mid's 1..9 is trimmed to that gap and placed between
		// the two neighbours.
		gaps.insertItem(mid, 5f);
		assertSpan(mid, 2, 7);
		assertEquals(Arrays.asList(left, mid, right), gaps.getItems());
		assertSame(mid, gaps.findItemAt(4));
		// At time 2, left's end and mid's start meet, and the earlier item is returned.
		assertSame(left, gaps.findItemAt(2));
	}

	@Test
	public void splitCopiesAfterTheItemWithItsOwnParams() {
		FilterTimeline timeline = new FilterTimeline(10);
		FilterTimelineItem item = new FilterTimelineItem(Filter.SEPIA, 2, 4);
		// Any one SEPIA parameter is enough to tell the original and the copy apart.
		Filter.ShaderUserParam intensity = item.getParams().keySet().iterator().next();
		item.putParam(intensity, 80f);
		FilterTimelineItem next = new FilterTimelineItem(Filter.BLUR, 5, 7);
		timeline.insertItem(item, null);
		timeline.insertItem(next, null);

		// The copy starts just after the item's end (4 plus 0.0001), runs to next's start at 5,
		// and sits at index 1 between them.
		assertTrue(timeline.splitItem(item));
		FilterTimelineItem copy = timeline.getItems().get(1);
		assertNotSame(item, copy);
		assertEquals(Filter.SEPIA, copy.filter);
		assertSpan(copy, 4.0001f, 5);
		assertEquals(80f, copy.getParams().get(intensity), 0f);
		// Changing the copy must leave the original at 80, which shows the parameter map is not
		// shared.
		copy.putParam(intensity, 10f);
		assertEquals(80f, item.getParams().get(intensity), 0f);

		// An item that is not in the timeline cannot be split, and the list stays at three items.
		assertFalse(timeline.splitItem(new FilterTimelineItem(Filter.SEPIA, 0, 1)));
		assertEquals(3, timeline.getItems().size());
	}

	@Test
	public void replaceKeepsTheSpanAndStartsFromTheNewFiltersParams() {
		FilterTimeline timeline = new FilterTimeline(10);
		FilterTimelineItem item = new FilterTimelineItem(Filter.SEPIA, 2, 4);
		item.putParam(item.getParams().keySet().iterator().next(), 90f);
		timeline.insertItem(item, null);

		FilterTimelineItem replaced = timeline.replaceItemFilter(item, Filter.RETRO);
		assertSame(replaced, timeline.getItems().get(0));
		assertEquals(1, timeline.getItems().size());
		assertEquals(Filter.RETRO, replaced.filter);
		assertSpan(replaced, 2, 4);
		// The old 90 is dropped: the new item starts from RETRO's defaults of 65 and 20.
		assertEquals(Arrays.asList(65f, 20f), Arrays.asList(replaced.getParams().values().toArray()));

		// The old item was replaced, so it is no longer in the timeline and null is returned.
		assertNull(timeline.replaceItemFilter(item, Filter.BLUR));
	}
}

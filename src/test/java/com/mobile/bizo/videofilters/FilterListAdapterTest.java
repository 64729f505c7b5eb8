/*
 * Checks the filter picker adapter. A category narrows the visible list, while the selected filter
 * is remembered even when it is hidden. Each bound row shows a lock for a filter that is not
 * unlocked, and an extra badge while the free trial covers that filter. The trial state is written
 * through FilterUsageManager before the adapter is built, so binding reads it from preferences.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilterListAdapterTest {

	@Test
	public void categoryNarrowsTheGridAndKeepsTheSelection() {
		Context context = RuntimeEnvironment.getApplication();
		FilterListAdapter adapter = new FilterListAdapter(context,
				Arrays.asList(Filter.SEPIA, Filter.PUZZLES, Filter.EARTHQUAKE, Filter.SOUL), Filter.SEPIA);
		assertEquals(4, adapter.getItemCount());
		// SEPIA is first in the input list, so the selection starts at position 0.
		assertEquals(0, adapter.getSelectedPosition());

		adapter.filterByCategory(FilterCategory.GEOMETRY);
		// Only PUZZLES and EARTHQUAKE belong to GEOMETRY here, and they keep the order of the
		// input list.
		assertEquals(Arrays.asList(Filter.PUZZLES, Filter.EARTHQUAKE), adapter.visibleFilters);
		// The selected SEPIA is hidden, not dropped.
		assertEquals(-1, adapter.getSelectedPosition());
		assertEquals(Filter.SEPIA, adapter.getSelectedFilter());

		// Passing null clears the category, which restores all four filters and the selection's
		// position.
		adapter.filterByCategory(null);
		assertEquals(4, adapter.getItemCount());
		assertEquals(0, adapter.getSelectedPosition());
	}

	@Test
	public void lockShowsForLockedFiltersAndBadgeDuringTheTrial() {
		Context context = RuntimeEnvironment.getApplication();
		// Storing the trial version with an update time of now opens the one-week trial window
		// that the badge depends on.
		FilterUsageManager.setNewFiltersVersion(context, Filter.FREE_TRIAL_STATE);
		FilterUsageManager.setNewFiltersVersionUpdate(context, System.currentTimeMillis() / 1000);
		FilterListAdapter adapter = new FilterListAdapter(context,
				Arrays.asList(Filter.SEPIA, Filter.PUZZLES, Filter.EARTHQUAKE), null);
		// Rows follow the input order: SEPIA is free, so it shows neither view; PUZZLES is locked
		// with no trial; EARTHQUAKE is locked but in trial, so it shows both.
		int[][] expected = {{View.GONE, View.GONE}, {View.VISIBLE, View.GONE}, {View.VISIBLE, View.VISIBLE}};
		for (int i = 0; i < expected.length; i++) {
			// A new holder for each row keeps visibility from a previous binding from leaking into
			// the next check.
			FilterListAdapter.FilterViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
			adapter.onBindViewHolder(holder, i);
			assertEquals("lock " + i, expected[i][0], holder.lockView.getVisibility());
			assertEquals("badge " + i, expected[i][1], holder.badgeView.getVisibility());
		}
	}
}

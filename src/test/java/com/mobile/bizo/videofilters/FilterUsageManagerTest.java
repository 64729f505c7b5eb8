/*
 * Tests FilterUsageManager's unlock state, kept in the proStatus preferences that each test block
 * clears. Used filters are stored as an encoded, space-separated list, and a value that does not
 * decode gives an empty set. A filter unlocks through a rating grant, prior use, the newest
 * unexpired promo, or a one-time free-unlock decision based on saved entries in EntryDatabase. The
 * free trial covers the trial filters for one week after the recorded new-filters update.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.mobile.bizo.common.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class FilterUsageManagerTest {
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// This is the same preferences file the manager writes, so the test can inspect and clear
		// raw values.
		prefs = context.getSharedPreferences("proStatus", Context.MODE_PRIVATE);
	}

	@Test
	public void usedFiltersSurviveTheEncodedStore() {
		FilterUsageManager.saveUsedFilter(context, Filter.PARTY);
		FilterUsageManager.saveUsedFilter(context, Filter.EARTHQUAKE);
		// Saving PARTY again adds nothing, so the set keeps two entries.
		FilterUsageManager.saveUsedFilter(context, Filter.PARTY);

		assertEquals(EnumSet.of(Filter.EARTHQUAKE, Filter.PARTY), FilterUsageManager.getUsedFilters(context));
		assertEquals(2, FilterUsageManager.getUsedFilterCount(context));
		// The raw stored value must not contain filter names in plain text.
		String stored = prefs.getString("loremIpsum", "");
		assertFalse(stored, stored.contains("PARTY"));
		// Decoding with the manager's key gives a space-terminated list with EARTHQUAKE before
		// PARTY, even though PARTY was saved first.
		assertEquals("EARTHQUAKE PARTY ", Util.decodeXOR(stored, "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum."));

		// Text that is not the encoded form gives no filters rather than an error.
		prefs.edit().putString("loremIpsum", "not base64 !").commit();
		assertTrue(FilterUsageManager.getUsedFilters(context).isEmpty());
	}

	@Test
	public void eachGrantUnlocksOnlyWhatItCovers() {
		// SOUL is unlocked with no grant and PARTY is not; each block below clears the preferences
		// so grants do not carry over.
		assertTrue(Filter.SOUL.isUnlockedFor(context));
		assertFalse(Filter.PARTY.isUnlockedFor(context));

		FilterUsageManager.setRateUnlockFilter(context, Filter.PARTY);
		assertTrue(Filter.PARTY.isUnlockedFor(context));
		assertFalse(Filter.EARTHQUAKE.isUnlockedFor(context));
		prefs.edit().clear().commit();

		// Using a filter once unlocks that filter only.
		FilterUsageManager.saveUsedFilter(context, Filter.EARTHQUAKE);
		assertTrue(Filter.EARTHQUAKE.isUnlockedFor(context));
		assertFalse(Filter.PARTY.isUnlockedFor(context));
		prefs.edit().clear().commit();

		// Only the newest promo is active, and only until its end time.
		FilterUsageManager.addPromoFilter(context, Filter.EARTHQUAKE, 1);
		// The second promo replaces the first, so only PARTY is unlocked.
		FilterUsageManager.addPromoFilter(context, Filter.PARTY, 1);
		assertTrue(Filter.PARTY.isUnlockedFor(context));
		assertFalse(Filter.EARTHQUAKE.isUnlockedFor(context));
		// An end time one millisecond in the past ends the promo.
		FilterUsageManager.setPromoFilterEndTime(context, System.currentTimeMillis() - 1);
		assertFalse(Filter.PARTY.isUnlockedFor(context));
		prefs.edit().clear().commit();

		// With no saved entry the free unlock is decided once, as locked for good.
		FilterUsageManager.updateFreeUnlock(context);
		// The first call found no saved entry and stored a locked decision, so the entry inserted
		// now does not change the result of the second call.
		EntryDatabase database = ((FiltersApp) context).getEntryDatabase();
		ContentValues values = new ContentValues();
		values.put(EntryDatabase.COLUMN_PATH, "/saved.mp4");
		database.getWritableDatabase().insert(EntryDatabase.TABLE_ENTRIES, null, values);
		FilterUsageManager.updateFreeUnlock(context);
		assertFalse(Filter.PARTY.isUnlockedFor(context));
		// A user who already saved something gets every filter.
		prefs.edit().clear().commit();
		// Clearing the preferences forgets that decision; an entry now exists, so this call grants
		// every filter.
		FilterUsageManager.updateFreeUnlock(context);
		assertTrue(Filter.PARTY.isUnlockedFor(context));
		assertTrue(Filter.EARTHQUAKE.isUnlockedFor(context));
	}

	@Test
	public void freeTrialLastsOneWeekFromTheUpdateForTheTrialFilters() {
		long now = System.currentTimeMillis() / 1000;
		FilterUsageManager.setNewFiltersVersion(context, Filter.FREE_TRIAL_STATE);
		// Times are in seconds, and an update 60 seconds short of a week ago keeps the trial on.
		FilterUsageManager.setNewFiltersVersionUpdate(context, now - Filter.WEEK_SECONDS + 60);
		assertTrue(Filter.EARTHQUAKE.isFreeTrialActive(context));
		// PARTY is not a trial filter, so its trial is not active.
		assertFalse(Filter.PARTY.isFreeTrialActive(context));

		// An update 60 seconds beyond the week ends the trial.
		FilterUsageManager.setNewFiltersVersionUpdate(context, now - Filter.WEEK_SECONDS - 60);
		assertFalse(Filter.EARTHQUAKE.isFreeTrialActive(context));

		FilterUsageManager.setNewFiltersVersionUpdate(context, now);
		// A stored version other than FREE_TRIAL_STATE turns the trial off, even with a fresh
		// update time.
		FilterUsageManager.setNewFiltersVersion(context, Filter.FREE_TRIAL_STATE + 1);
		assertFalse(Filter.EARTHQUAKE.isFreeTrialActive(context));
		// EARTHQUAKE is still listed in FREE_FILTERS, so the version and time alone decided the
		// results above.
		assertTrue(Arrays.asList(Filter.FREE_FILTERS).contains(Filter.EARTHQUAKE));
	}
}

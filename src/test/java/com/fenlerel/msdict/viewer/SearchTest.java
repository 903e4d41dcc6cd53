package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.viewer.download.SampleDictionary;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The search list over the sample dictionary, as the search screen runs it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	/**
	 * Each test opens the sample in its own fresh folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FragmentActivity activity;
	SearchListAdapter adapter;

	@Before
	public void openSample() throws Exception
	{
		activity = Robolectric.setupActivity(FragmentActivity.class);
		SampleDictionary.open(activity, tmp.newFolder());
		adapter = new SearchListAdapter();
		adapter.setActivity(activity);
		adapter.setDictionary("sample");
	}

	/**
	 * This runs on the real clock with a 10 second limit. Each round sleeps 10 ms for background
	 * work, then advances the main looper by 100 ms.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}

	/** The headword rows as the list shows them, once the search is done. */
	List<String> search(int mode, String text) throws InterruptedException
	{
		adapter.setFilterMode(mode);
		adapter.applyFilter(text);
		// The search counts as done once the list has rows, its last row is enabled and the query
		// state has counted words.
		await(() -> adapter.getCount() > 0 && adapter.isEnabled(adapter.getCount() - 1) && adapter.getQueryState().getWordCount() > 0);
		// no ad rows here; set after the looper ran, as an earlier test's activity may still get a late ad callback
		SearchListAdapter.headersEnabled = false;
		List<String> rows = new ArrayList<>();
		FrameLayout parent = new FrameLayout(activity);
		// Only view type 0 rows are headwords.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItemViewType(i) == 0)
				rows.add(((TextView) adapter.getView(i, null, parent).findViewById(R.id.text)).getText().toString());
		return rows;
	}

	@Test
	public void eachFilterModeKeepsItsOwnMatches() throws Exception
	{
		assertEquals(Arrays.asList("cheese"), search(1, "chese"));
		assertEquals(Arrays.asList("horse", "house"), search(1, "hose"));
		// Two entries with the same headword keep a row each.
		assertEquals(Arrays.asList("bank", "bank", "bat", "bath"), search(2, "ba"));
		assertEquals(Arrays.asList("bath"), search(3, "b*th"));
		assertEquals(32, search(3, "*").size());
	}

	@Test
	public void noMatchesShowsItsRowAndAnEmptyQueryEveryHeadword() throws Exception
	{
		assertEquals(32, search(4, "").size());
		assertEquals(Arrays.asList(), search(4, "zz"));
		assertEquals(1, adapter.getCount());
		// Type 5 is the no-matches row, the only row left.
		assertEquals(5, adapter.getItemViewType(0));
		assertTrue(adapter.isNoMatches());
		assertEquals(2, search(4, "ch").size());
	}

	/** With ad rows on, how many rows of the finished search are headwords, ad rows and footers. */
	List<Integer> rowKindsWithAdRows()
	{
		// Ad rows are on only while counting, so later searches in the test list none.
		SearchListAdapter.headersEnabled = true;
		List<Integer> types = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			types.add(adapter.getItemViewType(i));
		SearchListAdapter.headersEnabled = false;
		return Arrays.asList(Collections.frequency(types, 0), Collections.frequency(types, 4), Collections.frequency(types, 1));
	}

	@Test
	public void withAdRowsEveryMatchKeepsItsRowAndAFinishedSearchHasNoFooter() throws Exception
	{
		assertEquals(32, search(4, "").size());
		assertEquals(Arrays.asList(32, 2, 0), rowKindsWithAdRows()); // ad rows after 4 and 30 headwords
		assertEquals(15, search(3, "*e*").size());
		// With 15 matches only the ad row after 4 headwords appears; the next one needs 30.
		assertEquals(Arrays.asList(15, 1, 0), rowKindsWithAdRows());
	}
}

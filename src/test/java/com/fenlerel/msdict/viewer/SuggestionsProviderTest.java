package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.fenlerel.msdict.viewer.download.SampleDictionary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system search's suggestions, as the search box asks the provider for them. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsProviderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aPrefixGivesARowPerMatchingHeadwordWithItsAddress() throws Exception
	{
		// Both sample dictionaries lie whole in the cache, so suggestions come from both
		// directions without a server.
		SampleDictionary.open(RuntimeEnvironment.getApplication(), tmp.newFolder());
		SearchSugguestionsProvider provider = Robolectric.setupContentProvider(SearchSugguestionsProvider.class, "com.fenlerel.msdict.viewer");
		Uri base = Uri.parse("content://com.fenlerel.msdict.viewer/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		assertEquals(SearchManager.SUGGEST_MIME_TYPE, provider.getType(base));
		// A bare suggestion address with no search text gives no cursor at all.
		assertNull(provider.query(base, null, null, null, null));

		// the search box asks as the manifest's searchable.xml tells the framework; the provider waits
		// on the binder thread for the main looper to run its queries
		Application app = RuntimeEnvironment.getApplication();
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(app, app.getPackageManager().getActivityInfo(
				new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA), 0);
		final Cursor[] result = new Cursor[1];
		// getSuggestions blocks until the provider answers. It runs on its own thread so that
		// await can keep idling the main looper the provider's queries need.
		Thread binder = new Thread(() -> result[0] = ((SearchManager) app.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, "h"));
		binder.start();
		SearchTest.await(() -> !binder.isAlive());
		Cursor rows = result[0];
		assertEquals(5, rows.getCount()); // hello, horse and house, then the other direction's Haus and Hund
		rows.moveToFirst();
		// Columns 1 to 3 hold the headword, the dictionary id and the word's address in that
		// dictionary.
		assertEquals("hello", rows.getString(1));
		assertEquals("sample", rows.getString(2));
		// An address has the form "<dictionary id>?idx=<index>".
		assertEquals("sample?idx=19", rows.getString(3));
		rows.moveToPosition(4);
		assertEquals("hund", rows.getString(1));
		assertEquals("sample-de", rows.getString(2));
		assertEquals("sample-de?idx=11", rows.getString(3));
		rows.close();
	}
}

package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.viewer.download.LockedCatalog;
import com.fenlerel.msdict.viewer.download.SampleDictionary;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An article of the sample dictionary and its links. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FragmentActivity activity;

	@Before
	public void openSample() throws Exception
	{
		activity = Robolectric.setupActivity(FragmentActivity.class);
		// Each test opens the sample from its own new folder.
		SampleDictionary.open(activity, tmp.newFolder());
	}

	static String text(ArticleFragment page)
	{
		return page.articleView.getDocView().getTextRange(0, Integer.MAX_VALUE, true);
	}

	@Test
	public void aLinkOpensInPlaceAndALockedDictionaryAsksAnUnpaidUserToBuy() throws Exception
	{
		// The locked dictionary is not owned by an unpaid user, so its links do not open.
		LockedCatalog.install(activity);
		ArticleFragment article = ArticleFragment.newInstance("sample?idx=7");
		// An array lets the anonymous callback change the count.
		final int[] popups = { 0 };
		article.setArticleCallback(new ArticleController.ArticleCallback()
		{
			@Override
			public void onTitleChanged(String title)
			{
			}

			@Override
			public void onPopupRequested()
			{
				popups[0]++;
			}
		});
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, article).commitNow();
		// The article opens in the background; the test waits for its title.
		SearchTest.await(article::hasTitle);

		// The relative link resolves against the current article and opens in place, adding a step
		// to go back to.
		article.articleView.notifyLink("?idx=8", null);
		SearchTest.await(() -> "child".equals(article.controller.getTitle()));
		assertTrue(article.canGoBack());
		article.goBack();
		SearchTest.await(() -> "cheese".equals(article.controller.getTitle()));
		assertFalse(article.canGoBack());

		// A locked link only asks for the popup and leaves the open article as it was.
		article.articleView.notifyLink("msdict:locked?idx=0", null);
		assertEquals(1, popups[0]);
		assertEquals("cheese", article.controller.getTitle());
	}
}

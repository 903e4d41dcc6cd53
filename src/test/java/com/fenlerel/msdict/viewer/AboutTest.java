package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void aboutShowsTheDictionarysTitleInThePaneOrAsADialog() {
        FavoritesTest.Host host = FavoritesTest.host();
        DictionaryManager dm = DictionaryManager.getInstance(host);
        String key = dm.getDictionaries()[0].getPathKey();
        AboutDictionaryFragment about = AboutDictionaryFragment.newInstance(key, false);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, about).commitNow();
        ArticleView page = (ArticleView) about.getView().findViewById(R.id.article);
        assertTrue(page.getDocView().getContent().toString().contains(dm.getDictionaryTitle(0)));

        about = AboutDictionaryFragment.newInstance(key, false);
        about.show(host.getSupportFragmentManager(), "about"); // as MainActivity shows it on a tablet
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(about.getDialog().isShowing());
    }
}

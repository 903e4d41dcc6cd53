package com.fenlerel.msdict.viewer;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/** One article page per address; remembers the page shown. */
public class ArticlePagerAdapter extends FragmentStatePagerAdapter {
    private final List<String> urls;
    private Fragment currentFragment;
    private ArticleFragment.ProgressListener progressListener;

    public ArticlePagerAdapter(FragmentManager fm) {
        // Starts with no pages.
        this(fm, new ArrayList<String>(), null);
    }

    public ArticlePagerAdapter(FragmentManager fm, List<String> urls, ArticleFragment.ProgressListener progressListener) {
        super(fm);
        // The caller's list is kept and read on every call; changes show after
        // notifyDataSetChanged().
        this.urls = urls;
        this.progressListener = progressListener;
    }

    @Override
    public Fragment getItem(int position) {
        // Each new page reports loading to the adapter's listener.
        ArticleFragment fragment = ArticleFragment.newInstance(urls.get(position));
        fragment.setProgressListener(progressListener);
        return fragment;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    /** The address of the page; null for pages a subclass makes otherwise. */
    public String getUrl(int position) {
        // Positions past the list give null rather than throwing.
        return position < urls.size() ? urls.get(position) : null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Null until the pager first shows a page.
        currentFragment = (Fragment) object;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}

package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SearchListAdapter;
import com.fenlerel.msdict.viewer.download.DictionaryManager;

/**
 * The list of search results: the headwords of the dictionary, filtered by the suggestion filter
 * or, for a "*" pattern, the word filter with the query typed. The scope bar (the choice of
 * dictionary) is the view with id scope_bar beside the list in its layout.
 */
public class SearchResultsView extends ListView {

    private Activity activity;
    private SearchListAdapter adapter;
    private float downX;
    private boolean swiping;

    public SearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // The adapter does not exist before initialize, which passes the activity on itself.
        if (adapter != null)
            adapter.setActivity(activity);
    }

    /**
     * Makes the adapter: every headword of the dictionary the language bar names first, filtered by suggestions
     * (filter mode 4).
     */
    public void initialize(Context context) {
        adapter = new SearchListAdapter();
        adapter.setActivity(activity);
        // The activity must be a MainActivity and be set before this call. Its language index
        // picks the dictionary.
        adapter.setDictionary(DictionaryManager.getInstance(context).getDictionaryKey(((MainActivity) activity).getLanguageIndex()));
        adapter.setFilterMode(4);
        setAdapter(adapter);
    }

    @Override
    public SearchListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Filters the list by the text typed: a text with "*" as a pattern (filter mode 3), any other
     * by suggestions (filter mode 4); the adapter's suggestion text is then that text.
     */
    public void setQuery(String text) {
        // Before initialize there is no adapter, and the query is ignored.
        if (adapter != null) {
            // A null text is filtered by suggestions, like any text without "*".
            adapter.setFilterMode(text != null && text.contains("*") ? 3 : 4);
            adapter.applyFilter(text);
        }
    }

    public void setScopeBarVisible(boolean visible) {
        // The search looks only inside the parent, so the scope bar must be a sibling. Without
        // one, nothing changes.
        View parent = (View) getParent();
        View scopeBar = parent != null ? parent.findViewById(R.id.scope_bar) : null;
        if (scopeBar != null)
            scopeBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /** True while (and right after) the finger moved sideways further than a tap allows. */
    public boolean isSwiping() {
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // swiping resets only on a new DOWN, so it stays true after the finger lifts until the
        // next touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            swiping = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            swiping = true;
        }
        // Swipes are only recorded here; ListView still gets every event.
        return super.onTouchEvent(event);
    }
}

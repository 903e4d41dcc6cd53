package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

import java.util.Locale;

/**
 * The toolbar's search field: always expanded, with a camera button (shown once it has a click
 * listener), a keyboard language hint, and the keyboard hidden when a query is submitted.
 */
public class SearchView extends androidx.appcompat.widget.SearchView {

    private final ImageView cameraButton;
    private Activity searchActivity;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.searchViewStyle);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The field shows without a tap on the search icon.
        setIconifiedByDefault(false);
        cameraButton = new ImageView(context);
        cameraButton.setImageResource(R.drawable.ic_card);
        cameraButton.setContentDescription(context.getString(R.string.search_camera));
        // Hidden until setOnCameraClickListener gives it a listener.
        cameraButton.setVisibility(GONE);
        // Appended after the existing children, so the button sits at the end of the row.
        addView(cameraButton);
    }

    /** The activity whose keyboard a submitted query hides. */
    public void setSearchActivity(Activity activity) {
        searchActivity = activity;
    }

    /** Hints the keyboard to the language of the dictionary searched (a language tag such as "en"). */
    public void setLanguage(String language) {
        TextView field = (TextView) findViewById(R.id.search_src_text);
        // setImeHintLocales exists from API level N, and older devices get no hint. A null
        // language leaves the current hint.
        if (language != null && field != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            field.setImeHintLocales(new LocaleList(Locale.forLanguageTag(language)));
    }

    public void setOnCameraClickListener(View.OnClickListener listener) {
        cameraButton.setOnClickListener(listener);
        // A null listener hides the button again.
        cameraButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    /**
     * Shows the text; the query listener hears of it when it changed. Only the keyboard's search
     * key submits: the screens that put their text back (notify) must not open an article.
     */
    @Override
    public void setQuery(CharSequence query, boolean notify) {
        super.setQuery(query, false);
    }

    public void clearText() {
        setQuery("", false);
    }

    @Override
    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        // A null listener is passed through unwrapped, so removing the listener still works.
        super.setOnQueryTextListener(listener == null ? null : new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The keyboard is hidden before the caller handles the submit. Without an activity
                // it stays up.
                if (searchActivity != null)
                    ((InputMethodManager) searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getWindowToken(), 0);
                return listener.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.onQueryTextChange(newText);
            }
        });
    }
}

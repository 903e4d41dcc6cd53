package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Search history, kept as a singleton. Stores the search URIs together with
 * their display text and the index of the selected item.
 * 
 */
public class SearchHistory {
    /**
     * Individual entry in the search history.
     * 
     */
    public class HistoryEntry {
        /**
         * Key into the history: add() compares it with equals, so it must not be null.
         */
        protected String uri;

        /**
         * Display label, kept unique within the history by uniqueName().
         */
        protected String displayText;

        public HistoryEntry(String uri, String displayText) {
            this.uri = uri;
            this.displayText = displayText;
        }

        public String getUri() {
            return uri;
        }

        public String getDisplayText() {
            return displayText;
        }
    }

    /**
     * Filled in by the first getInstance() call; later calls reuse it and do not read the
     * preferences again.
     */
    protected static SearchHistory instance = null;

    List<HistoryEntry> entries;

    /**
     * Index of the entry currently viewed, or -1 when none is; add() resets it to -1.
     */
    int selected;

    public static SearchHistory getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        // Not yet created, create one now
        instance = new SearchHistory();

        // Read it from the preferences, stopping at the first incomplete entry
        SharedPreferences historyPrefs = MSDictApp.getHistoryPrefs(context);
        int size = historyPrefs.getInt("size", 0);
        // Reads from the highest index down to 0. add() inserts at the front, so after loading,
        // index 0 again holds the entry that was saved at index 0.
        while (--size >= 0) {
            String uriString = Integer.toString(size) + "URI";
            String uri = historyPrefs.getString(uriString, null);
            if (uri == null)
                break;

            String displayTextString = Integer.toString(size)
                    + "displayText";
            String displayText = historyPrefs
                    .getString(displayTextString, null);
            if (displayText == null)
                break;

            // add() also deduplicates by URI and renames clashing display texts, so stored entries
            // that collide come back merged or renamed.
            instance.add(uri, displayText);
        }

        return instance;
    }

    public SearchHistory() {
        entries = new ArrayList<HistoryEntry>();
        selected = -1;
    }

    public void setSelected(int index) {
        this.selected = index;
    }

    public void add(String uri, String displayText) {
        // Reorder the ones already existing if present
        int existing = indexOfUri(uri);
        if (existing >= 0) {
            // Re-adding the selected URI leaves the list and the selection unchanged.
            if (existing == selected) {
                // Do not jumble around if already on top being viewed
                return;
            }
            entries.remove(existing);
        }

        // Not selected anymore
        this.selected = -1;

        // Make the display text unique
        displayText = uniqueName(displayText);

        // Create new entry and insert at the front
        HistoryEntry he = new HistoryEntry(uri, displayText);
        // Index 0 is always the newest entry.
        entries.add(0, he);

        // Drop the oldest entries beyond 50 items
        while (entries.size() > 50) {
            entries.remove(entries.size() - 1);
        }
    }

    private String uniqueName(String displayText) {
        int i = 1;
        String displayTextToTry = displayText;
        while (containsDisplayText(displayTextToTry)) {
            // Suffixes are tried in order, e.g. "cat", then "cat(1)", "cat(2)" until one is free.
            // The suffix goes on the original text, so it never grows to "cat(1)(2)".
            displayTextToTry = displayText + "(" + i + ")";
            i++;
        }
        return displayTextToTry;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getUri().equals(uri))
                return i;
        }
        return -1;
    }

    private boolean containsDisplayText(String displayText) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getDisplayText().equals(displayText))
                return true;
        }
        return false;
    }

    public HistoryEntry getEntry(int i) {
        return entries.get(i);
    }

    public int size() {
        return entries.size();
    }

    /**
     * Leaves the selected index as it is.
     */
    public void clear() {
        entries.clear();
    }

    public void removeAt(int index) {
        entries.remove(index);
    }

    public void save(Context context) {
        // Write the entries to the preferences
        SharedPreferences historyPrefs = MSDictApp.getHistoryPrefs(context);
        SharedPreferences.Editor edit = historyPrefs.edit();
        int size = entries.size();
        // Only the count is overwritten. Keys above the new size from an earlier, longer save stay
        // in the preferences but are never read, since loading starts at size - 1.
        edit.putInt("size", entries.size());
        while (--size >= 0) {
            HistoryEntry entry = getEntry(size);
            String uriString = Integer.toString(size) + "URI";
            edit.putString(uriString, entry.getUri());

            String displayTextString = Integer.toString(size)
                    + "displayText";
            edit.putString(displayTextString, entry.getDisplayText());
        }
        // Written synchronously; commit() blocks until the preferences are stored.
        edit.commit();
    }
}

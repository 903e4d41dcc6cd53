/*
 * Handles text that the user selected in another app and sent through the process-text action, and
 * checks whether the first one or two dictionaries contain it before handing off to MainActivity.
 * When a dictionary holds the word, it starts a dictionary-search intent whose data URI points at
 * that dictionary. Otherwise it starts a plain search. Lookups go through the shared
 * DictionaryManager and may change which dictionary it has open. The activity finishes right after
 * starting the hand-off and shows no UI of its own.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.viewer.download.DictionaryManager;

public class ActionProcessTextActivity extends ThemeActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// handle the parameters
		if (getIntent().hasExtra("android.intent.extra.PROCESS_TEXT")) {
			CharSequence selectedText = getIntent().getCharSequenceExtra("android.intent.extra.PROCESS_TEXT");
			if (!TextUtils.isEmpty(selectedText)) 
				lookupText(selectedText.toString());
		}
		finish();
	}

	/**
	 * Returns true only when dictionary i is usable and its word list holds the query. Compressed
	 * dictionaries count as usable only for premium or subscribed users. As a side effect, this
	 * makes dictionary i the open one in the shared manager if it was not already.
	 */
	private boolean tryLookupAt(int i, String query) {
		DictionaryManager man = DictionaryManager.getInstance(this);
		DictionaryInfo di = man.getDictionaries()[i];
		if (!di.isCompressed()
				|| (MSDictApp.isPremium(this) || MSDictApp.isSubscribed(this))) {
			if (!di.getPathKey().equals(man.getSelectedKey())) {
				man.clearLookup();
				man.openDictionary(i);
			}
			if (man.isReady() && man.isWordListAvailable()) {
				return man.containsWord(query);
			}
		}
		return false;
	}

	private void lookupText(String text) {
		DictionaryManager man = DictionaryManager.getInstance(this);
		// Taken before any tryLookupAt call, because those calls can switch the current
		// dictionary; null when none is open yet.
		String curPath = man.getSelectedKey();
		String dictPath = null;
		// With no dictionaries neither branch runs, so dictPath stays null and a plain search
		// starts. With more than two dictionaries, only the first two are checked.
		if (man.getDictionaries().length == 1) {
			if (tryLookupAt(0, text)) {
				dictPath = man.getDictionaries()[0].getPathKey();
			}
		} else if (man.getDictionaries().length > 1) {
			// switched0: dictionary 0 is not the current one, so looking it up switches to it.
			boolean switched0 = !man.getDictionaries()[0].getPathKey().equals(curPath);
			boolean found0 = tryLookupAt(0, text);
			boolean found1 = tryLookupAt(1, text);
			// keep the current dictionary if the word was found in it
			if (curPath != null && (!switched0 && found0 || switched0 && found1)) {
				dictPath = curPath;
			} else {
				if (found0)
					dictPath = man.getDictionaries()[0].getPathKey();
				else if (found1)
					dictPath = man.getDictionaries()[1].getPathKey();
				else {
					dictPath = null;
				}
			}
		}

		if (dictPath != null) {
			startDictionarySearch(dictPath, text);
		} else {
			startSearchActivity(text);
		}
	}
	
	private void startDictionarySearch(String dictionaryId, String text) {
		// do the search
		MutableLocation location = new MutableLocation();
		location.setText(text);
		// EXIST is the same method the preview service uses for its head-word locations.
		location.setMethod(Location.EXIST);

		String uriString = dictionaryId + "?" + location.toString();
		Uri dataUri = Uri.parse(uriString);
		Intent searchIntent = new Intent(
				"com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
				dataUri, this, MainActivity.class);
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		searchIntent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN",
				false);
		startActivity(searchIntent);
	}

	private void startSearchActivity(String text) {
		Intent startMainIntent = new Intent(this, MainActivity.class);
		startMainIntent.setAction(Intent.ACTION_SEARCH);
		startMainIntent.putExtra(SearchManager.QUERY, text);
		startMainIntent.putExtra(
				"com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
		startMainIntent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
		startMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(startMainIntent);
	}

	
}

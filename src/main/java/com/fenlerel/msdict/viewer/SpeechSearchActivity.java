/*
 * Starts the platform speech recognizer in the language of the last opened dictionary. The
 * recognizer delivers its result through a PendingIntent as an ACTION_SEARCH intent to
 * MainActivity. This activity only launches the recognizer and finishes once the recognizer
 * returns.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;

import com.fenlerel.msdict.viewer.download.DictionaryManager;

public class SpeechSearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to "en" when no dictionary has been opened; otherwise the language of the
        // catalog's dictionary named by the stored LastOpenDict value is the recognizer language.
        String lang = "en";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String dictPath = prefs.getString("LastOpenDict", null);

        // A later matching entry overwrites an earlier one, so if several dictionaries share the
        // path key the last one wins. No match keeps "en".
        if (dictPath != null) {
            for (DictionaryInfo info : DictionaryManager.getInstance(this).getDictionaries()) {
                if (info.getPathKey().equals(dictPath)) {
                    lang = info.getLanguage();
                }
            }
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // This flag travels into the recognizer intent, because buildRecognizerIntent copies this
        // intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
        	startActivityForResult(buildRecognizerIntent(intent, lang), 0);
        } catch (ActivityNotFoundException e) {
            Log.w("MSDICT", "Could not find voice search activity");
        }
    }

    /**
     * Copies defaultIntent, keeping its action and flags, and adds the recognizer extras:
     * free-form model, no prompt, the chosen language and a single result. The results
     * PendingIntent targets MainActivity with ACTION_SEARCH, so the recognized phrase arrives
     * there as a search.
     */
    private Intent buildRecognizerIntent(final Intent defaultIntent,
            final String lang) {
        Intent intent = new Intent(SpeechSearchActivity.this,
                MainActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        // FLAG_ONE_SHOT lets the recognizer deliver its results only once; FLAG_MUTABLE lets it add them.
        PendingIntent pendingIntent = PendingIntent.getActivity(SpeechSearchActivity.this,
                0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

        Bundle extras = new Bundle();

        Intent speechIntent = new Intent(defaultIntent);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                (String) null);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                lang);
        // Asking for one result means MainActivity receives a single recognized phrase.
        speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        speechIntent.putExtra("calling_package", getPackageName());
        speechIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT,
                pendingIntent);
        speechIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE,
                extras);
        return speechIntent;
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The activity closes whatever the result code is; the search itself runs in MainActivity
		// through the PendingIntent.
		finish();
	}
}

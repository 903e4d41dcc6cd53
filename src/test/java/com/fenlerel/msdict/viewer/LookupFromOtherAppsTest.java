package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.RemoteViews;

import com.fenlerel.msdict.viewer.wotd.WordOfTheDayTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Text selected in another app (PROCESS_TEXT) and the speech recognizer's result, handed to the running app. */
@RunWith(RobolectricTestRunner.class)
public class LookupFromOtherAppsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app was used before; the user selects text elsewhere and picks the dictionary. */
    private MainActivity processText(String text) {
        ActivityController<MainActivity> main = RunningApp.start();
        main.get().getSearchView().setQuery("apple", false); // its word list was read
        RunningApp.idle();
        // The main activity stays, backgrounded, so the intent the process-text activity starts
        // can be handed to it as a new intent.
        main.pause().stop();
        Robolectric.buildActivity(ActionProcessTextActivity.class,
                new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)).setup();
        // Robolectric only records the activity the process-text screen starts. Handing it to main
        // as a new intent and resuming it plays the system's part.
        main.newIntent(shadowOf(app).getNextStartedActivity()).start().resume();
        RunningApp.idle();
        return main.get();
    }

    @Test
    public void aSelectedHeadwordOpensItsArticle() {
        MainActivity main = processText("cheese");
        assertEquals("cheese", ((ArticlePagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_pane)).getCurrentTitle());
    }

    @Test
    public void aSelectedUnknownWordOpensTheSearch() {
        MainActivity main = processText("zyxwv");
        assertEquals("zyxwv", main.getSearchView().getQuery().toString());
    }

    @Test
    public void anotherAppsPreviewRequestIsAnsweredWithItsOwnResultExtras() throws Exception {
        RunningApp.start();
        // These are the caller's own extras, which must come back unchanged in the reply.
        Bundle own = new Bundle();
        own.putString("request", "first");
        Intent ask = new Intent(Intent.ACTION_SEARCH, null, app, ArticlePreviewService.class).putExtra(SearchManager.QUERY, "cheese")
                .putExtra("com.fenlerel.msdict.preview.extra.DICTIONARY_ID", "sample")
                .putExtra("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("org.example.PREVIEW"), PendingIntent.FLAG_MUTABLE))
                .putExtra("com.fenlerel.msdict.preview.extra.RESULT_BUNDLE", own);
        // The service runs only when built here, since a started service is only recorded.
        Robolectric.buildService(ArticlePreviewService.class, ask).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        WordOfTheDayTest.await(() -> sent.stream().anyMatch(i -> "org.example.PREVIEW".equals(i.getAction())));
        Intent reply = sent.stream().filter(i -> "org.example.PREVIEW".equals(i.getAction())).findFirst().get();
        assertEquals("first", reply.getStringExtra("request"));
        assertTrue(reply.getParcelableExtra("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS") instanceof RemoteViews);
    }

    @Test
    public void theRecognizersResultSearchesTheHeardWord() throws Exception {
        ActivityController<MainActivity> main = RunningApp.start();
        SpeechSearchActivity speech = Robolectric.buildActivity(SpeechSearchActivity.class).setup().get();
        // Robolectric records the recognizer request rather than running a recognizer.
        Intent recognize = shadowOf(speech).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        // the recognizer hands its results on through the PendingIntent, as to a searchable activity
        PendingIntent results = recognize.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        // putStringArrayListExtra takes an ArrayList, so the list is copied into one.
        ArrayList<String> heard = new ArrayList<>(List.of("cheese"));
        results.send(app, 0, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard)
                .putExtra(SearchManager.QUERY, "cheese"));
        // The searchable activity's start is only recorded, so it is delivered to the running
        // MainActivity as the system would.
        main.newIntent(shadowOf(app).getNextStartedActivity());
        RunningApp.idle();
        assertEquals("cheese", main.get().getSearchView().getQuery().toString());
    }

    @Test
    public void theRecognizerListensForTheOpenDictionarysLanguage() {
        // Switching the language opens the German-English dictionary, whose language the
        // recognizer must be asked for.
        RunningApp.start().get().findViewById(R.id.buttonSwitchlanguage).performClick();
        RunningApp.idle();
        SpeechSearchActivity speech = Robolectric.buildActivity(SpeechSearchActivity.class).setup().get();
        Intent recognize = shadowOf(speech).getNextStartedActivityForResult().intent;
        assertEquals("de", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }
}

package com.fenlerel.msdict.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.viewer.BulkNotificationActivity;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.RunningApp;
import com.fenlerel.msdict.viewer.WordOfDayFragment;
import com.fenlerel.msdict.viewer.wotd.WordOfTheDayTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The daily word-of-the-day notice: fired as the job service fires it, and its next slot; a bulk promo reaching the app. */
@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {
    final Context context = RuntimeEnvironment.getApplication();
    final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        // Tests move the default zone, so it is put back for later tests.
        TimeZone.setDefault(zone);
    }

    /**
     * Runs the main looper after the broadcast so work it posted has finished before the test
     * checks.
     */
    void fire(String type) {
        // installed five days ago, as the job service passes it
        new Notificator().onReceive(context, new Intent(context, Notificator.class).setAction(type)
                .putExtra("INSTALL_DAY", BillingManager.getCurrentDayIndex() - 5));
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theFiredNoticePostsTheWordAndItsTapOpensTheWordOfTheDayScreen() throws Exception {
        ActivityController<MainActivity> main = RunningApp.start();
        TextView card = main.get().findViewById(R.id.textWotdTitle);
        // Waits for the card to show its word so the notice is compared against a loaded word.
        WordOfTheDayTest.await(() -> card.getText().length() > 0);
        // The app goes to the background before the notice fires.
        main.pause().stop();
        fire("WOTD");
        WordOfTheDayTest.await(() -> !posted().isEmpty());
        Notification notice = posted().get(0);
        assertEquals("Word of the Day", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String word = notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(card.getText().toString(), word);
        notice.contentIntent.send();
        // The tap reaches the already running activity as a new intent.
        main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).start().resume();
        RunningApp.idle();
        WordOfDayFragment screen = (WordOfDayFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.details_pane);
        WordOfTheDayTest.await(() -> word.equals(screen.getCurrentTitle()));
    }

    @Test
    public void aBulkPromoReachingTheAppInTheBackgroundOpensItsTargetScreen() {
        ActivityController<MainActivity> main = RunningApp.start();
        main.pause();
        main.newIntent(new Intent(context, MainActivity.class).setAction("com.fenlerel.msdict.intent.action.BULK_PROMO")
                .putExtra("bulk_notification_target_screen", "https://example.org/offer"));
        main.resume();
        RunningApp.idle();
        Intent started;
        // Other activities may be started first; they are skipped until the bulk one, or until
        // none are left.
        do started = shadowOf(main.get()).getNextStartedActivity();
        while (started != null && !BulkNotificationActivity.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        assertEquals("https://example.org/offer", started.getStringExtra("bulk_notification_target_screen"));
    }

    @Test
    public void withThePreferenceOffNothingIsPosted() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("word_day", false).commit();
        fire("WOTD");
        // Nothing can be awaited here, so a fixed wait gives background work time to post before
        // the check that nothing was posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted().isEmpty());
    }

    /** Sets the clock's zone so that it is now hour:mm locally; gives the delay of the WOTD job armed then. */
    long nextSlotAt(int hour, String type) {
        long utcHour = System.currentTimeMillis() / 3600000L % 24;
        // Brings hour minus the UTC hour into -12..11. For example, hour 3 at UTC hour 20 gives
        // ((-17 % 24) + 36) % 24 - 12 = 7, and GMT+07:00 puts the local hour at 3.
        long offset = ((hour - utcHour) % 24 + 24 + 12) % 24 - 12;
        // Only whole hours are shifted, so the minutes stay those of UTC. For example, 7 formats
        // as "GMT+07:00" and -5 as "GMT-05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        fire(type);
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The delay is read from the pending job with id 1201.
        return jobs.getPendingJob(1201).getMinLatencyMillis();
    }

    static long until(int days, int hour) {
        // Seconds and milliseconds stay as they are now; only the day, the hour and the minute are
        // set.
        Calendar slot = Calendar.getInstance();
        slot.add(Calendar.DAY_OF_MONTH, days);
        slot.set(Calendar.HOUR_OF_DAY, hour);
        slot.set(Calendar.MINUTE, 0);
        return slot.getTimeInMillis() - System.currentTimeMillis();
    }

    @Test
    public void beforeEightTheSlotIsTodayAtEight() {
        // An action other than WOTD only arms the next slot.
        long delay = nextSlotAt(3, "None");
        assertEquals(until(0, 8), delay, 5000);
    }

    @Test
    public void aSlotMissedSinceAnEarlierNoticeIsCaughtUpHalfAnHourLater() {
        context.getSharedPreferences("preference-notifications", 0).edit()
                .putString("last-wotd-received-on", "2000-0-1").commit();
        assertEquals(30 * 60 * 1000, nextSlotAt(12, "None"), 5000);
    }

    @Test
    public void onceShownTodayTheNextSlotIsTomorrowAtEight() {
        // With the notice turned off, firing posts nothing, yet the slot still moves on to
        // tomorrow.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("word_day", false).commit();
        long delay = nextSlotAt(12, "WOTD");
        assertEquals(until(1, 8), delay, 5000);
    }
}

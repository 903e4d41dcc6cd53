package com.fenlerel.monetization;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromoTrackerTest {

    private static List<String> logged() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DefaultTracker.TAG))
            events.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        return events;
    }

    @Test
    public void eventsReachTheLogAndAnUninstallIsToldOnce() {
        Application app = RuntimeEnvironment.getApplication();
        PromoTracker.logNotificationOpen(app, "com.fenlerel.msdict.intent.action.BUY");
        PromoTracker.logUninstallOnce(app, "office");
        PromoTracker.logUninstallOnce(app, "media");
        PromoTracker.trackCardShown(app, "Audio");
        // The second uninstall logs nothing. Only "office", the first, appears.
        assertEquals("[analytics: Notification_Trial_Open, analytics: Offer_Uninstalled_office, "
                + "event: Card_Audio_Shown]", logged().toString());
    }
}

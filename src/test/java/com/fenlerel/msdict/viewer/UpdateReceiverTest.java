package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fenlerel.config.AppSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

    @Test
    public void anAppUpdateFetchesTheRemoteSettingsAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Only a fresh fetch after the update can carry this value into AppSettings.
        FirebaseRemoteConfig.getInstance().setRemoteValues(
                Collections.singletonMap("commercial_screen_type", "offerApp"));

        // setPackage limits the broadcast to this app, as the system does for MY_PACKAGE_REPLACED.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // The receiver and the fetch callbacks run on the main looper, so idling it delivers both.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("offerApp", AppSettings.getCommercialScreenType());
    }
}

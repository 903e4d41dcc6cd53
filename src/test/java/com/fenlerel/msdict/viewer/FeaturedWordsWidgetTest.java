package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.fenlerel.msdict.viewer.wotd.WordOfTheDayTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget shows the word of the day's article as a bitmap drawn by the preview service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeaturedWordsWidgetTest.ProviderWidgets.class)
public class FeaturedWordsWidgetTest {
    /** Robolectric leaves an update by provider undone: it goes to each of the provider's widgets, as on a device. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWidgets extends ShadowAppWidgetManager {
        /**
         * Sends the provider-wide update on to each of the provider's ids, so that getViewFor(id)
         * returns the views the widget sent for its provider.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void anUpdateAsksThePreviewServiceForTheArticleBitmap() throws Exception {
        RunningApp.start();
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(FeaturedWordsWidget.class, R.layout.app_widget);
        while (shadowOf(app).getNextStartedService() != null) ; // those the start asked for
        new FeaturedWordsWidget().onUpdate(app, manager, new int[] {id});

        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(ArticlePreviewService.class.getName(), asked.getComponent().getClassName());
        // Robolectric only records a started service, so it is built and started here with the
        // intent the widget sent.
        Robolectric.buildService(ArticlePreviewService.class, asked).create().startCommand(0, 1);
        // The image may show some time after the command, so the test waits until it is visible.
        WordOfTheDayTest.await(() -> widgets.getViewFor(id).findViewById(R.id.image).getVisibility() == View.VISIBLE);
        ImageView image = widgets.getViewFor(id).findViewById(R.id.image);
        // A width above zero shows that a drawn bitmap reached the widget, not just a visible
        // view.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }
}

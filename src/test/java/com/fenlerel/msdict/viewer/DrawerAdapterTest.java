package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerAdapterTest {

    private static List<Long> ids(DrawerAdapter adapter) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            ids.add(adapter.getItemId(i));
        return ids;
    }

    @Test
    public void aFreeBuildListsTheUpgradeEntryFirstThenTheScreens() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The theme must be set before the adapter inflates its rows.
        activity.setTheme(R.style.Theme_MSDict_BlueLight);
        DrawerAdapter adapter = new DrawerAdapter(activity);

        List<Long> ids = ids(adapter);
        // Entry 104 is the upgrade entry.
        assertEquals(Long.valueOf(104), ids.get(0));
        assertEquals(ids.subList(1, 3), java.util.Arrays.asList(100L, 101L));
        assertEquals(ids.subList(ids.size() - 3, ids.size()), java.util.Arrays.asList(0L, 502L, 503L));
        TextView title = (TextView) adapter.getView(0, null, null).findViewById(R.id.drawer_title);
        assertEquals(activity.getString(R.string.drawer_get_full), title.getText().toString());

        // Once the user is premium, refresh drops the upgrade entry.
        MSDictApp.setPremium(true, activity);
        adapter.refresh();
        assertFalse(ids(adapter).contains(104L));
    }
}

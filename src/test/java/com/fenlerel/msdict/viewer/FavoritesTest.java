package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.index.TreeNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /** Stands for MainActivity: opens "//bookmarks/<id>" in Favorites and records what else is opened. */
    public static class Host extends FragmentActivity implements MSDictApp.FragmentCallback,
            FavoritesFragment.Listener {
        String url;

        @Override
        public void openUrl(Fragment fragment, String url) {
            // Folder addresses open a new Favorites list in place; any other address is only
            // recorded.
            if (url.startsWith("//bookmarks/"))
                show(FavoritesFragment.newInstance(FavoritesFragment.parseBookmarkId(url)));
            else
                this.url = url;
        }

        @Override
        public boolean onBookmarkSelected(Bookmark bookmark) {
            return false;
        }

        ListView show(Fragment f) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commitNow();
            return (ListView) f.getView().findViewById(android.R.id.list);
        }

        AlertDialog dialog(DialogFragment f) {
            f.show(getSupportFragmentManager(), "dialog");
            // The dialog is created on the looper, so it only exists after idling.
            shadowOf(Looper.getMainLooper()).idle();
            return (AlertDialog) f.getDialog();
        }
    }

    static final String DOG = "//sample?txt=dog";

    @Before
    public void reset() {
        // These statics live across tests in the same run; clearing them starts each test with no
        // bookmarks and no history.
        BookmarkManager.root = null;
        SearchHistory.instance = null;
    }

    static Host host() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderCannotBeCopiedIntoItselfButIntoAnotherAndOpens() {
        Host host = host();
        TreeNode root = BookmarkManager.getBookmarkRoot(host);
        // Folders come out in title order, so after B then A, child 0 is A.
        root.addTitle("B");
        root.addTitle("A");
        root.getChild(0).addTitle("A1");
        root.getChild(0).addEntry("dog", DOG);

        AlertDialog dialog = host.dialog(CopyBookmarkDialog.newInstance(root.getChild(0)));
        Spinner folders = (Spinner) dialog.findViewById(R.id.folder);
        // Only the root and B are offered: A and its subfolder A1 are not.
        assertEquals(2, folders.getCount());
        assertEquals("B", ((TreeNode) folders.getItemAtPosition(1)).getTitle());
        folders.setSelection(1);
        ok(dialog);

        // Dropping the cached root makes the list read the bookmarks again.
        BookmarkManager.root = null;
        ListView list = host.show(new FavoritesFragment());
        // The top level now holds only B, with A inside it.
        assertEquals(1, list.getCount());
        // Opening B goes through openUrl as a folder address, so no url is recorded.
        list.performItemClick(null, 0, 0); // B
        list = (ListView) host.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.list);
        assertEquals("A", row(list, 0));
        assertNull(host.url);
    }

    @Test
    public void aBookmarkGoesIntoThePickedOfTwoFoldersOfOneTitleAndIntoTheTopFolder() {
        Host host = host();
        TreeNode root = BookmarkManager.getBookmarkRoot(host);
        root.addTitle("B");
        root.addTitle("A");
        root.getChild(0).addTitle("B");
        root.getChild(0).addEntry("dog", DOG);

        AlertDialog dialog = host.dialog(CopyBookmarkDialog.newInstance(root.getChild(0).getChild(1)));
        ((Spinner) dialog.findViewById(R.id.folder)).setSelection(3); // root, A, A / B, then B
        ok(dialog);
        // The folder A/B stays empty, so the bookmark went to the top-level B of the same title.
        assertEquals(0, root.getChild(0).getChild(0).getChildCount());
        assertEquals("dog", root.getChild(1).getChild(0).getTitle());

        dialog = host.dialog(CopyBookmarkDialog.newInstance(root.getChild(1).getChild(0)));
        ((Spinner) dialog.findViewById(R.id.folder)).setSelection(0);
        ok(dialog);
        // At the top level, folders A and B come before the entry, which is child 2.
        assertEquals("dog", root.getChild(2).getTitle());
    }

    @Test
    public void nthBookmarkSkipsTheFolders() {
        TreeNode root = BookmarkManager.getBookmarkRoot(host());
        root.addEntry("dog", DOG);
        root.addTitle("A");
        // Folder A is passed over; the one entry is leaf 1.
        assertEquals(DOG, root.getNthLeaf(1).getValue());
    }

    @Test
    public void historyKeepsFiftyNewestWithoutDuplicates() {
        SearchHistory history = new SearchHistory();
        // 60 adds keep the newest 50, w10 to w59; w0 to w9 are dropped.
        for (int i = 0; i < 60; i++)
            history.add("//sample?txt=w" + i, "w" + i);
        // Adding w30 again moves it to the front instead of making a second copy, so the size
        // stays 50 and w10 is still last.
        history.add("//sample?txt=w30", "w30");
        assertEquals(50, history.size());
        assertEquals("w30", history.getEntry(0).getDisplayText());
        assertEquals("w59", history.getEntry(1).getDisplayText());
        assertEquals("w10", history.getEntry(49).getDisplayText());
    }
}

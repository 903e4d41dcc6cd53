/*
 * Shows a table of contents for the installed dictionaries and opens the chosen entry through the
 * host activity. The static indexLoaded flag and indexEntries list are shared by every instance.
 * An instance created while indexLoaded is false starts a chain of IndexLoader requests on the
 * DictionaryManager that loads each dictionary's top-level index one after another. If none fails,
 * the last one marks the index loaded, opens the dictionary at dictIndex and opens the default
 * row. Without a url argument, ContentsAdapter flattens all trees into one list; with one,
 * DictTreeAdapter lists the children of the node named in the url, and each row's item is a url
 * from buildItemUrl.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.PopupManager;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.index.RecordTree;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.location.Url;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.PreviewRequest;
import com.fenlerel.msdict.viewer.text.ArticleFormatter;

import java.util.ArrayList;

public class TocFragment extends DictionaryFragment
{
    /**
     * A url to select once an adapter exists; locateItem stores it when called before onCreate,
     * and refreshAdapter applies and clears it.
     */
    private String pendingLocate = null;
    /**
     * Language index taken from MainActivity on first creation and kept across recreation through
     * the saved state; restoreIndex opens this dictionary after all indexes load.
     */
    private int dictIndex;
    /**
     * Makes restoreIndex open the dictionary at most once per fragment, including across
     * recreation, since it is saved and restored with the state.
     */
    private boolean indexRestored;
    private ListView listView;
    private MenuItemAdapter adapter;

    /**
     * Static, so they outlive a fragment instance: a recreated fragment reuses the loaded trees
     * instead of starting a new load.
     */
    static boolean indexLoaded;
    static ArrayList<IndexEntry> indexEntries;

    public TocFragment() {}

    /**
     * The arguments bundle is attached before the url is put; it is the same object, so the later
     * put still shows up. A null url leaves no "url" key, which makes onCreate choose
     * ContentsAdapter.
     */
    public static TocFragment newInstance(String defaultUrl) {

        TocFragment fragment = new TocFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        if (defaultUrl != null)
            args.putString("url", defaultUrl);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // On a fresh start the language index comes from the activity; on recreation each saved
        // value is read only if its key is present, otherwise the field keeps its default.
        if(savedInstanceState == null) {
            dictIndex = ((MainActivity) getActivity()).getLanguageIndex();
            indexRestored = false;
        } else {
            if(savedInstanceState.containsKey("dictIndex")) {
                dictIndex = savedInstanceState.getInt("dictIndex");
            }
            if(savedInstanceState.containsKey("indexRestored")) {
                indexRestored = savedInstanceState.getBoolean("indexRestored");
            }
        }

        // A load runs only while indexLoaded is false. With no dictionaries the empty list counts
        // as loaded at once; otherwise the chain starts at dictionary 0.
        if (!indexLoaded) {
            indexEntries = new ArrayList<IndexEntry>();
            DictionaryManager dictMan = DictionaryManager.getInstance(this.getActivity());
            if (dictMan.getDictionaries() == null || dictMan.getDictionaries().length == 0)
                indexLoaded = true;
            else
                dictMan.enqueue(new IndexLoader(this.getActivity(), 0));
        }

        String url = null;
        if (this.getArguments() != null)
            url = this.getArguments().getString("url");

        // No url argument gives the flat contents of every dictionary; a url gives the subtree of
        // the node it names.
        if (url == null)
            adapter = new ContentsAdapter();
        else
            adapter = new DictTreeAdapter(url);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Redraws the list each time the fragment becomes visible, picking up entries loaded while
        // it was stopped.
        refreshAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.toc, container, false);
        listView = (ListView)view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                openItem(position);
            }
        });
        // The adapter was made in onCreate, which always runs before onCreateView, so it is never
        // null here.
        listView.setAdapter(adapter);

        View empty = view.findViewById(android.R.id.empty);
        empty.setVisibility(View.INVISIBLE);  // we don't want the spinner
        ((MainActivity)getActivity()).onFragmentReady();

        return view;
    }

    /**
     * Opens the first real row, but only when the view exists, the host (which must implement
     * RefreshPolicy) agrees to refresh, and the list is not empty. With two dictionaries row 0 is
     * the first header, so row 1 is opened.
     */
    void selectDefaultItem()
    {
        if(this.getView() == null)
            return;
        if(!((RefreshPolicy) getActivity()).shouldRefresh(this))
            return;

        if(adapter.getCount() == 0)
            return;

        int position = 0;
        // Only the contents adapter has header rows; a subtree starts at row 0.
        if (adapter instanceof ContentsAdapter && ((ContentsAdapter) adapter).hasMultipleDictionaries())
            position = 1;
        openItem(position);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads rows and restyles the host's action bar each time the fragment resumes.
        refreshAdapter();
        this.refreshMainActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("dictIndex",dictIndex);
        outState.putBoolean("indexRestored",indexRestored);
        super.onSaveInstanceState(outState);
    }

    /**
     * The row is marked selected before the item is checked, so an item that is not a String, such
     * as a header's null, is highlighted but opens nothing. Offline, with no indexing running and
     * a MainActivity host, the download popup is shown instead. Any other case passes the url to
     * the host's openUrl, so a host that is not MainActivity gets openUrl even when offline.
     */
    void openItem(int position)
    {
        adapter.setSelectedPosition(position);

        Object item = adapter.getItem(position);
        if (String.class.isInstance(item))
        {
            String url = (String)item;

            if (!NetworkUtils.isConnected(getActivity())
                    && !MainActivity.isIndexing(getActivity())
                    && getActivity() instanceof MainActivity) {
                PopupManager.PopupType request = PopupManager.getDownloadPopup(getActivity(), true);
                ((MainActivity) getActivity()).showPopup(request, null);

            } else {
                ((MSDictApp.FragmentCallback) getActivity()).openUrl(this, url);
            }

        }
    }

    /**
     * Depth-first in row order: only rows with children are tested, a row's own label is checked
     * before its descendants, and the first match wins. Returns null when no branch row carries
     * the label; label must not be null.
     */
    static RecordTree findNode(RecordTree tree, String label)
    {
        for (int i = 0; i < tree.size(); i++)
        {
            if (tree.hasChildren(i))
            {
                RecordTree subtree = tree.subtree(i);
                if (label.equals(tree.getLabel(i)))
                    return subtree;

                subtree = findNode(subtree, label);
                if (subtree != null)
                    return subtree;
            }
        }
        return null;
    }

    /**
     * Guarded by indexRestored so openDictionary runs once per fragment, even if several load
     * chains complete.
     */
    private void restoreIndex() {
        if(!indexRestored) {
            indexRestored = true;
            DictionaryManager.getInstance(getActivity()).openDictionary(dictIndex);
        }
    }

    /**
     * Does nothing until both the view and the list exist. A DictTreeAdapter retries loadTree
     * because its node may only appear after more indexes load; the list is then redrawn and any
     * locate request held in pendingLocate is applied.
     */
    void refreshAdapter()
    {
        if(this.getView() == null)
            return;
        if(listView == null)
            return;

        if (listView.getAdapter() instanceof DictTreeAdapter)
            ((DictTreeAdapter)listView.getAdapter()).loadTree();

        ((MenuItemAdapter)listView.getAdapter()).notifyDataSetChanged();

        if (pendingLocate != null)
        {
            locateItem(pendingLocate);
            pendingLocate = null;
        }

    }

    @Override
    protected void refreshMainActivity()
    {
        ((MainActivity)getActivity()).resetActionBar();
        ((MainActivity)getActivity()).setDrawerEnabled(true);
        ((MainActivity)getActivity()).setActionBarHeight((int)DisplayUtils.dpToPx(72f));
        ((MainActivity)getActivity()).setTitle(R.string.drawer_contents);
        ((MainActivity)getActivity()).setHomeButtonVisible(true);
        ((MainActivity)getActivity()).getSearchBar().setVisibility(View.GONE);
        ((MainActivity)getActivity()).getBottomBar().setVisibility(View.GONE);
        ((MainActivity)getActivity()).getContentContainer().setVisibility(View.VISIBLE);
    }

    /**
     * The url is the dictionary key, a "?" and a special-type location whose text is the row's
     * label; branch rows use the exact-match method and leaves the HTML method. For example, key
     * "k" and a branch labelled "A" give "k?" followed by the locator string for special type,
     * text "A", exact match.
     */
    String buildItemUrl(String url, RecordTree tree, int position)
    {
        MutableLocation locator = new MutableLocation();
        locator.setType(Location.SPECIAL_TYPE);
        locator.setText(tree.getLabel(position));
        if (tree.hasChildren(position))
            locator.setMethod(Location.EXACT_MATCH);
        else
            locator.setMethod(Location.HTML);
        return url+"?"+locator.toString();
    }

    /**
     * Selects the row whose item equals the url. Before onCreate there is no adapter, so the url
     * waits in pendingLocate, and a null url clears the selection. The scan is linear and uses
     * equals, so header rows with null items never match, and a url not in the list ends at
     * position -1, which also clears the selection.
     */
    public void locateItem(String url)
    {
        if (adapter == null)
        {
            pendingLocate = url;
            return;
        }

        if (url == null)
        {
            adapter.setSelectedPosition(-1);
            return;
        }

        int count = adapter.getCount();
        int position = -1;
        for (int i = 0; i < count; i++)
        {
            if (url.equals(adapter.getItem(i)))
            {
                position = i;
                break;
            }
        }
        adapter.setSelectedPosition(position);
    }

    /**
     * Refresh requests from the base class open the default row.
     */
    @Override
    protected void refresh()
    {
        selectDefaultItem();
    }

    /**
     * One loaded dictionary: its key, the name shown in headers, and its top-level index tree.
     */
    private static class IndexEntry
    {
        IndexEntry(String key, String name, HtmlNode treeRoot)
        {
            this.key = key;
            this.name = name;
            // The root node is wrapped in a RecordTree at once, so the adapters read sizes, labels
            // and children from it.
            this.tree = new RecordTree(treeRoot);
        }

        String key;
        String name;
        RecordTree tree;
    }

    /**
     * Loads the index of one dictionary, then, via onComplete, queues the next. Any error
     * stops the chain, leaving indexLoaded false. A restart gives indexEntries a new list, which
     * stops the old chain.
     */
    private class IndexLoader extends PreviewRequest
    {
        /**
         * Index in getDictionaries() of the dictionary this request loads; onComplete increments
         * it to pick the next one.
         */
        int dictPosition;
        boolean failed = false;
        /**
         * Captures the list current at construction; onComplete compares it with indexEntries to
         * tell whether a newer chain has replaced it.
         */
        final ArrayList<IndexEntry> entries = indexEntries;

        IndexLoader(Context context, int dictPosition)
        {
            // The request path is built from the path key of the dictionary at dictPosition, so
            // dictPosition must be below the length of getDictionaries().
            super(DictionaryManager.getInstance(context).getDictionaries()[dictPosition].getPathKey() + "?special&locate&idx=0");
            this.dictPosition = dictPosition;
        }

        @Override
        public void onNodeLoaded(String entryId, HtmlNode entry, String fragment)
        {
            DictionaryManager dictMan = DictionaryManager.getInstance(getActivity());
            // Title and name come from the manager's current dictionary, not from dictPosition:
            // the entry's key is the one its rows' addresses start with, its name the one shown.
            entries.add(new IndexEntry(dictMan.getDictionaryName(),
                    dictMan.getDictionaryTitle(), entry));
        }

        @Override
        public void onError(Throwable ex)
        {
            // Recorded so onComplete ends the chain; the base class handling still runs.
            failed = true;
            super.onError(ex);
        }

        @Override
        protected Context getContext()
        {
            // Requests resolve their context through the fragment's current activity.
            return TocFragment.this.getActivity();
        }

        @Override
        public void onComplete()
        {
            // Redraws after every dictionary, so rows appear as each index arrives, even when this
            // step failed.
            refreshAdapter();
            if (failed || entries != indexEntries)
            {
                // error occurred, some of the dictionaries were not loaded; or a new chain fills
                // the list now
                return;
            }

            // Advances to the next dictionary; with three dictionaries, the loader at position 2
            // raises it to 3, which equals the length, so loading is marked complete.
            dictPosition++;
            DictionaryManager dictMan = DictionaryManager.getInstance(TocFragment.this.getActivity());
            if (dictPosition >= dictMan.getDictionaries().length)
            {
                indexLoaded = true;
                restoreIndex();
                selectDefaultItem();
            }
            else
            {
                // The next request is queued only after this one completes, so dictionaries load
                // one at a time in array order.
                dictMan.enqueue(new IndexLoader(getContext(), dictPosition));
            }
        }
    }

    /**
     * Flattens every loaded tree into one list. With more than one dictionary each tree is
     * preceded by a header row holding its name; with one there are no headers. View types are 0
     * for a leaf, 1 for a branch and 2 for a header.
     */
    private class ContentsAdapter extends MenuItemAdapter
    {
        @Override
        public int getViewTypeCount()
        {
            return 3;
        }

        boolean hasMultipleDictionaries()
        {
            return indexEntries.size() > 1;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Header rows, type 2, are disabled so they cannot be clicked.
            return getItemViewType(position) != 2;
        }

        public int getCount()
        {
            // For example, two trees of sizes 3 and 2 give 1 + 3 + 1 + 2 = 7 rows, and a single
            // tree of size 3 gives 3.
            int count = 0;
            for (int i = 0; i < indexEntries.size(); i++)
            {
                if (hasMultipleDictionaries())
                    count++;
                count += indexEntries.get(i).tree.size();
            }
            return count;
        }

        /**
         * Walks the trees, subtracting a header and each tree's size until the position falls
         * inside one. With sizes 3 and 2, position 5 becomes 4 after the first header, 1 after the
         * first tree and 0 after the second header, giving the url for row 0 of the second tree.
         * Header rows and positions past the end return null.
         */
        public Object getItem(int position)
        {
            for (int i = 0; i < indexEntries.size(); i++)
            {
                if (hasMultipleDictionaries())
                {
                    if (position == 0)
                        return null; // header
                    position--;
                }
                int cnt = indexEntries.get(i).tree.size();
                if (position < cnt)
                    return buildItemUrl(indexEntries.get(i).key,
                            indexEntries.get(i).tree, position);
                position -= cnt;
            }
            return null;
        }

        /**
         * Uses the same walk as getItem; positions past the end return the ignore type.
         */
        public int getItemViewType(int position)
        {
            for (int i = 0; i < indexEntries.size(); i++)
            {
                if (hasMultipleDictionaries())
                {
                    if (position == 0)
                        return 2; // header
                    position--;
                }
                int cnt = indexEntries.get(i).tree.size();
                if (position < cnt)
                {
                    if (indexEntries.get(i).tree.hasChildren(position))
                        return 1;
                    return 0;
                }
                position -= cnt;
            }
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public boolean isEmpty()
        {
            // Also true while the first index is still loading and nothing has been added yet.
            return indexEntries == null || indexEntries.size() == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Same walk again. A header row shows the dictionary name in bold on a darker
            // background: a fixed grey in the dark theme, a translucent black otherwise. A tree
            // row shows its value and, for a branch, a visible arrow: arrow_full_right in
            // multi-pane or dark theme, the black variant otherwise.
            View v = super.getView(position, convertView, parent);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView name = (TextView) v.findViewById(R.id.text);

            String dictName = null;
            for (int i = 0; i < indexEntries.size(); i++)
            {
                if (hasMultipleDictionaries())
                {
                    if (position == 0)
                    {
                        dictName = indexEntries.get(i).name;
                        name.setTypeface(name.getTypeface(), Typeface.BOLD);
                        if (ThemeActivity.isDarkTheme(getActivity())) {
                            v.setBackgroundColor(getResources().getColor(R.color.color_grey_17));
                        } else {
                            v.setBackgroundColor(Color.argb(48, 0, 0, 0));
                        }
                        break;
                    }
                    position--;
                }
                int cnt = indexEntries.get(i).tree.size();
                if (position < cnt)
                {
                    dictName = indexEntries.get(i).tree.getValue(position);
                    if (indexEntries.get(i).tree.hasChildren(position))
                    {
                        ImageView arrow = (ImageView) v.findViewById(R.id.menu_icon);
                        if(isMultiPane() || ThemeActivity.isDarkTheme(getActivity()))
                            arrow.setImageResource(R.drawable.arrow_full_right);
                        else
                            arrow.setImageResource(R.drawable.arrow_full_right_black);

                        arrow.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                position -= cnt;
            }

            name.setText(ArticleFormatter.format(dictName, MSDictApp.getSymbolTypeface(getActivity())));
            icon.setImageResource(android.R.color.transparent);

            return v;
        }

    }

    /**
     * Lists the children of one named node. The url's authority is the dictionary key and its
     * query a location whose text is the node label; tree stays null until loadTree finds the
     * node.
     */
    private class DictTreeAdapter extends MenuItemAdapter
    {
        String dictId;
        RecordTree tree;
        String nodeLabel;

        DictTreeAdapter(String url)
        {
            Url dictUrl = Url.parse(url);
            dictId = dictUrl.getAuthority();
            Location locator = Location.parse(dictUrl.getQuery());
            nodeLabel = locator.getText();
        }

        @Override
        public int getCount()
        {
            // No rows until loadTree has found the node.
            if (tree == null)
                return 0;
            return tree.size();
        }

        @Override
        public Object getItem(int position)
        {
            return buildItemUrl(dictId, tree, position);
        }


        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Draws a row like ContentsAdapter does, but without headers: the row's tree value as
            // text and, for a branch, the arrow chosen by multi-pane or dark theme.
            View v = super.getView(position, convertView, parent);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView name = (TextView) v.findViewById(R.id.text);
            name.setText(ArticleFormatter.format(tree.getValue(position), MSDictApp.getSymbolTypeface(getActivity())));

            if (tree.hasChildren(position))
            {
                ImageView arrow = (ImageView) v.findViewById(R.id.menu_icon);
                if(isMultiPane() || ThemeActivity.isDarkTheme(getActivity())) {
                    arrow.setImageResource(R.drawable.arrow_full_right);
                }
                else {
                    arrow.setImageResource(R.drawable.arrow_full_right_black);
                }

                arrow.setVisibility(View.VISIBLE);
            }

            icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), android.R.color.transparent));
            return v;
        }

        @Override
        public boolean isEmpty()
        {
            return tree == null || tree.size() == 0;
        }

        /**
         * Searches only while tree is null: the first entry whose key matches dictId, ignoring
         * case, is searched with findNode. If the dictionary or node is not loaded yet, tree stays
         * null and the next refreshAdapter tries again; once found it is kept.
         */
        public void loadTree()
        {
            if (tree == null)
            {
                for (int i = 0; i < indexEntries.size(); i++)
                {
                    IndexEntry entry = indexEntries.get(i);
                    if (entry.key.equalsIgnoreCase(dictId))
                    {
                        tree = findNode(entry.tree, nodeLabel);
                        break;
                    }
                }
            }
            super.notifyDataSetChanged();
        }
    }
}

/*
 * Feeds a list of dictionary headwords for the current query from one of three sources: every word
 * by index when unfiltered (mode -1), the matches of a WordFilter (modes 1 to 3), or a
 * SuggestionFilter's ordered index list (mode 4). When headersEnabled is set, ad banner rows are
 * mixed in. Every row lookup therefore first subtracts the ad rows before it, plus any header row
 * the mode adds, before it reads a word index. getItem turns a row into a url made of the query
 * text, "?" and an HTML location holding that index. The inner SearchQuery reads words through
 * DictionaryManager and queues a SearchTask whenever the manager holds another query; the task's
 * callbacks refresh the list and wake the active filter.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.fenlerel.monetization.NativeAdHolder;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.index.ByteMatcher;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.misc.AdHelper;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.viewer.text.ArticleFormatter;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.PreviewRequest;

public class SearchListAdapter extends DictionaryFragment.MenuItemAdapter implements AdHelper.AdListener
{
  /**
   * Global switch for ad rows; while it is false, isAdPosition always returns false and
   * countHeadersBefore always returns 0, so rows map straight to words.
   */
  public static boolean headersEnabled = false;

  private static final int REGULAR_ROWS_IN_GROUP = 30;
  private static final int FIRST_HEADER_POSITION = 4;

  /**
   * Ad rows sit at row 4 and at each nonzero multiple of 30, e.g. rows 4, 30, 60 and 90.
   */
  public boolean isAdPosition(int position)
  {
    if (!headersEnabled)
      return false;

    if (position == FIRST_HEADER_POSITION)
      return true;
    if (position != 0 && (position % (REGULAR_ROWS_IN_GROUP)) == 0)
      return true;
    return false;
  }

  /**
   * Counts ad rows strictly before position: one per full group of 30, less the one sitting on
   * position itself, plus the row at 4 once position is past it. Example: 65 gives 2 + 1 = 3 (rows
   * 4, 30, 60); 30 gives 1 - 1 + 1 = 1 (only row 4); 4 gives 0.
   */
  public int countHeadersBefore(int position)
  {
	  if (!headersEnabled)
		return 0;

    int count = position / REGULAR_ROWS_IN_GROUP;
    if (position != 0 && (position % (REGULAR_ROWS_IN_GROUP)) == 0)
      --count;
    if (position > FIRST_HEADER_POSITION)
      ++count; // add the first banner
    return count;
  }

  protected Activity																			activity									= null;
  /**
   * Null means there is nothing to list: getCount returns 0 and getTotalSize returns 0.
   */
  SearchQuery                                                                                 query                                      = null;
  WordFilter                                                                                  searchFilter;
  SuggestionFilter                                                                            suggestions;
  /**
   * Set when a finished search left nothing to show; the list then becomes a single no-matches row
   * (count 1, view type 5) until applyFilter clears it.
   */
  public boolean                                                                              noMatches                                  = false;

  public SearchListAdapter()
  {
    // Registers for ad callbacks so the banner rows are redrawn when ads load or are reset.
    AdHelper.getInstance().addListener(this);
  }

  public void setActivity(Activity act)
  {
    this.activity = act;
  }

  public Activity getActivity()
  {
    return activity;
  }

  public void setQuery(String query)
  {
    // The old query is dropped and the word filter cancelled first, so the filter stops reading
    // the old words; a running suggestion search is left alone. A null query leaves the list
    // empty.
    this.query = null;

    if (searchFilter != null)
    {
      searchFilter.cancelFilter();
      searchFilter = null;
    }

    if (query != null)
      this.query = new SearchQuery(query);

    notifyDataSetChanged();
  }

  public String getQuery()
  {
    if (query == null)
      return null;
    return query.getQueryText();
  }

  /** The dictionary the list reads; the query when none was named, as a submitted word goes to it. */
  public void setDictionary(String dictionary)
  {
    setQuery(dictionary);
  }

  /** The dictionary url the rows' locations are relative to; null with no query. */
  public String getBaseUrl()
  {
    return getQuery();
  }

  /** Drops the filters and the query: the list is empty. */
  public void clear()
  {
    // The filters go first because setFilterMode(-1) also cancels a suggestion search, which
    // setQuery leaves running.
    setFilterMode(-1);
    setQuery(null);
  }

  public void setSelection(int position)
  {
    setSelectedPosition(position);
  }

  /** The number of headword rows of the list as filtered (with its ad rows); 0 until it is read. */
  public int getHeadwordCount()
  {
    return getTotalSize();
  }

  public HeadwordCache getHeadwordCache()
  {
    // Returns a view bound to this adapter, not a copy: each getHeadword call reads whichever
    // query is current at that moment.
    return query != null ? new HeadwordCache() : null;
  }

  /** The headwords of the list's dictionary by number, as read so far (null where not yet). */
  public class HeadwordCache
  {
    public String getHeadword(int index)
    {
      return query != null ? query.getWordAt(index) : null;
    }
  }

  public SearchQuery getQueryState()
  {
    return query;
  }

  protected void clearSearchFilter()
  {
    // The field is detached before cancelFilter, so a filterListener callback fired during the
    // cancel finds searchFilter null and does not resume it.
    WordFilter filter = null;
    if (searchFilter != null)
    {
      filter = searchFilter;
      searchFilter = null;
      filter.cancelFilter();
    }

    noMatches = false;
    notifyDataSetChanged();
  }

  public void setFilterMode(int mode)
  {
    // Asking for the current mode returns at once, with no refresh. Modes 1 to 3 drop any
    // suggestion search and reuse an existing WordFilter, only switching its mode. Mode -1 drops
    // both filters, and mode 4 drops the word filter and starts an empty SuggestionFilter. Any
    // other value throws.
    if (getFilterMode() == mode)
      return;

    switch (mode)
    {
      case 1:
      case 2:
      case 3:
      {
        if (suggestions != null)
        {
          suggestions.cancelSearch();
          suggestions = null;
        }

        if (searchFilter == null)
          searchFilter = new WordFilter(query, filterListener, mode);
        else
          searchFilter.setFilterMode(mode);
      }
      break;
      case -1:
      {
        if (suggestions != null)
        {
          suggestions.cancelSearch();
          suggestions = null;
        }

        clearSearchFilter();
      }
      break;
      case 4:
      {
        clearSearchFilter();
        suggestions = new SuggestionFilter(this);
      }
      break;

      default:
        throw new RuntimeException("Unknown filtering mode");
    }
    notifyDataSetChanged();
  }

  public int getFilterMode()
  {
    // Suggestions take precedence: while a SuggestionFilter exists, the mode is 4 whatever the
    // word filter holds.
    if (suggestions != null)
      return 4;
    if (searchFilter != null)
      return searchFilter.getFilterMode();
    return -1;
  }

  public String getFilterQuery()
  {
    return getSearchFilter() != null ? getSearchFilter().getQuery() : null;
  }

  public boolean isNoMatches()
  {
    return noMatches;
  }

  public String getSuggestionText()
  {
    // In mode 4 this is the suggestion query; otherwise it is the word filter's pending text, or
    // null when no filter is active.
    if (suggestions != null)
      return suggestions.getQuery();

    return getSearchFilter() != null ? getSearchFilter().getPendingQuery() : null;
  }

  public void setFilterText(String query)
  {
    if (getSearchFilter() != null)
      getSearchFilter().setQuery(query);
  }

  /**
   * SuggestionFilter's own listener forwards onSearchFinished to this one, so both modes set
   * noMatches here.
   */
  final WordFilter.FilterListener filterListener = new WordFilter.FilterListener()
  {
    @Override
    public void onResultsChanged()
    {
      if (searchFilter != null)
        searchFilter.resumeFilter();
      notifyDataSetChanged();
    }

    @Override
    public void onSearchFinished()
    {
      // A finished search with no word or ad rows (getTotalSize 0) turns the list into the single
      // no-matches row.
      noMatches = getTotalSize() == 0;
      notifyDataSetChanged();
    }
  };

  public WordFilter getSearchFilter()
  {
    return searchFilter;
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    return false;
  }

  @Override
  public boolean isEnabled(int position)
  {
    // While a search still runs, the last row is the searching footer and cannot be clicked; every
    // other row is enabled. The default branch is reached only in modes 1 to 3, where
    // setFilterMode has made searchFilter non-null.
    int fmode = getFilterMode();
    switch (fmode)
    {
      case 4:
        return !suggestions.isBusy() || position + 1 != getCount();

      case -1:
        return true;

      default:
        return !searchFilter.isFilterRunning() || position + 1 != getCount();
    }
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public Object getItem(int position)
  {
    // Maps a row to a word index the same way getView does, then wraps it in an HTML location.
    // Mode -1 example with ads on: row 10 has one ad row before it (row 4), so it maps to index 9.
    int index = -1;

    if (getFilterMode() == 4)
    {
      // In suggestion mode row 0 is the matches header, so later rows drop it before the ad rows
      // are subtracted.
      if (position > 0) 
        position--;

      // subtract the number of headers before this position
      int countHeaders = countHeadersBefore(position);
      position = position - countHeaders;
      
      // Rows past the pinned block also step over the suggestions header that separates pinned
      // from unpinned matches.
      if(suggestions.getPinnedCount() > 0 && position > suggestions.getPinnedCount())
    	  position--;
      index = suggestions.getPosition(position); 
    }
    else if (getFilterMode() != -1)
    {
      // subtract the number of headers before this position
      int countHeaders = countHeadersBefore(position);
      position = position - countHeaders;
      
      index = searchFilter.getMatchIndex(position);
    }
    else
    {
      // subtract the number of headers before this position
      int countHeaders = countHeadersBefore(position);
      position = position - countHeaders;
      
      index = position;
    }

    MutableLocation location = new MutableLocation();
    location.setMethod(Location.HTML);
    location.setIndex(index);
    return getQuery() + "?" + location.toString();
  }

  @Override
  public int getCount()
  {
    // The no-matches row replaces everything else.
    if (noMatches)
      return 1;

    if (query == null)
      return 0;

    if (getFilterMode() == 4)
    {
      // Mode 4 adds a header once there are matches, a second header when unpinned matches follow
      // pinned ones, a busy footer, and the ad rows. Example with ads on: 10 matches, 3 pinned and
      // busy gives 10 + 1 + 1 + 1 + countHeadersBefore(10) = 14.
      int result = suggestions.getMatchCount();
      if (result > 0)
        result++; // + header

      if (suggestions.getPinnedCount() > 0
          && suggestions.getMatchCount() > suggestions.getPinnedCount())
        result++;

      if (suggestions.isBusy())
        result++;

      // add the number of headers
      result += countHeadersBefore(suggestions.getMatchCount());
      return result;
    }
    else if (searchFilter != null)
    {
      int result = searchFilter.getResultCount();
      // A negative result count means the filter has no results yet, so the count falls back to
      // the whole word list.
      if (result >= 0)
      {
        if (searchFilter.isFilterRunning())
          result++; // + searching footer

        // add the number of headers
        result += countHeadersBefore(searchFilter.getResultCount());
      }
      else
      {
        result = query.getWordCount();

        // add the number of headers
        result += countHeadersBefore(result) * 2;
      }
      
      return result;
    }
    else
    {
      // The ad rows are added twice here: with ads on, 100 words give countHeadersBefore(100) = 4
      // and a count of 108.
      int result = query.getWordCount();

      // add the number of headers
      result += countHeadersBefore(result) * 2;
      
      return result;
    }
  }

  /**
   * Counts word and ad rows only, without the header, footer or no-matches rows that getCount
   * adds. filterListener tests it for zero to set noMatches. It returns 0 when there is no query.
   */
  public int getTotalSize()
  {
    if (query != null)
    {
      if (getFilterMode() == 4)
      {
        int result = suggestions.getMatchCount();

        // add the number of headers
        result += countHeadersBefore(result);
        
        return result;
      }
      else if (searchFilter != null && searchFilter.getResultCount() >= 0)
      {
        int result = searchFilter.getResultCount();
        
        // add the number of headers
        result += countHeadersBefore(result);
        
        return result;
      }
      else
      {
        int result = query.getWordCount();

        // add the number of headers
        result += countHeadersBefore(result) * 2;
        
        return result;
      }
    }
    
    return 0;
  }

  @Override
  public int getItemViewType(int position)
  {
    // Types are 0 word, 1 searching footer, 2 matches header, 3 suggestions header, 4 ad banner
    // and 5 no matches, matching the layouts getView inflates.
    if (noMatches)
      return 5;

    if (suggestions != null)
    {
      // With pinned matches, row 0 is the matches header and later rows are shifted past it.
      if (suggestions.getPinnedCount() > 0)
      {
        if (position == 0)
          return 2;

        --position;
      }

      if (suggestions.getMatchCount() > suggestions.getPinnedCount())
      {
        int currNoHeaders = countHeadersBefore(position);
		// The suggestions header comes right after the pinned rows and the ad rows among them,
		// unless an ad row falls there. Example with 2 pinned of 5 matches: row 3 shifts to 2, no
		// ad row precedes it, 2 + 0 == 2, so it is type 3.
		if (!isAdPosition(position) && suggestions.getPinnedCount() + currNoHeaders == position)
          return 3;

        if (position > suggestions.getPinnedCount() + currNoHeaders)
          --position;
      }

      // One past the last match and the ad rows among the matches is the busy footer.
      if (suggestions.getMatchCount() + countHeadersBefore(suggestions.getMatchCount()) == position)
        return 1;
    }
    
    if (isAdPosition(position))
      return 4;

    // The row just past the filter's results and their ad rows is the searching footer.
    if (searchFilter != null && searchFilter.getResultCount() + countHeadersBefore(searchFilter.getResultCount()) == position)
      return 1;
    return 0;
  }

  @Override
  public int getViewTypeCount()
  {
    // Must cover every type from 0 to 5 returned above, because the list recycles rows separately
    // for each type.
    return 6;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    int type = getItemViewType(position);
    if (type == 5)
    {
      // Fixed rows are inflated once and then reused; a recycled convertView has the same type
      // because recycling follows getItemViewType.
      if (convertView == null)
        convertView = View.inflate(parent.getContext(), R.layout.no_matches, null);
      return convertView;
    }
    if (type == 1)
    {
      if (convertView == null)
        convertView = View.inflate(parent.getContext(), R.layout.searching, null);
      return convertView;
    }
    else if (type == 2)
    {
      if (convertView == null)
        convertView = View.inflate(parent.getContext(), R.layout.header_matches, null);
      return convertView;
    }
    else if (type == 3)
    {
      if (convertView == null)
        convertView = View.inflate(parent.getContext(), R.layout.header_suggestions, null);
      return convertView;
    }
    else if (type == 4)
    {
      // A banner is reused only when it is tagged with the current ad key. Otherwise a new banner
      // is built, sized in dp from the list width and the listAdHeight dimension, and tagged with
      // that key.
      Context ctx = parent.getContext();
      String adKey = AdHelper.getInstance().getAdKey(ctx);
      if (convertView != null && convertView.getTag() != null && convertView.getTag().equals(adKey))
        return convertView; // no further processing to be done here

      int width = (int) DisplayUtils.pxToDp(parent.getMeasuredWidth());
      int height = (int) DisplayUtils.pxToDp(getActivity().getResources().getDimension(R.dimen.listAdHeight));
      convertView = AdHelper.getInstance().createBanner(parent.getContext(), width, height);
      convertView.setTag(adKey);
      return convertView;
    }

    convertView = super.getView(position, convertView, parent);
    ImageView img = (ImageView) convertView.findViewById(R.id.icon);
    TextView text = (TextView) convertView.findViewById(R.id.text);
    int index = -1;

    if (getFilterMode() == 4)
    {
      // subtract the number of headers before and including this position
      int countHeaders = countHeadersBefore(position - 1);
      // Same mapping as getItem, with the header row folded into the subtraction: ad rows are
      // counted before position - 1, then one more row is removed.
      position -= 1 + countHeaders;
      
      if (suggestions.getPinnedCount() > 0 && position > suggestions.getPinnedCount())
        position--;
      index = suggestions.getPosition(position);
    }
    else if (getFilterMode() != -1)
    {
      // subtract the number of headers before and including this position
      int countHeaders = countHeadersBefore(position);
      position -= countHeaders;
      
      index = searchFilter.getMatchIndex(position);
    }
    else
    {
      // subtract the number of headers before and including this position
      int countHeaders = countHeadersBefore(position);
      position -= countHeaders;
      
      index = position;
    }

    // A null raw word is not loaded yet; getRawAt has then queued the load, and the task's
    // callbacks refresh the row. Clearing the text keeps a recycled row from showing a stale word.
    String v = query.getRawAt(index);
    if (v != null)
    {
      Spannable content = ArticleFormatter.format(v, MSDictApp.getSymbolTypeface(activity));
      // In the dark theme the whole formatted text gets a white colour span.
      if (ThemeActivity.isDarkTheme(getActivity()))
        content.setSpan(new ForegroundColorSpan(Color.WHITE), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setText(content);
    }
    else
    {
      text.setText(null);
    }

    return convertView;
  }

  @Override
  public boolean isEmpty()
  {
    return getCount() == 0;
  }

  public boolean applyFilter(String filter)
  {
    // Clears noMatches so the list comes back while the new search runs. Returns false in mode -1,
    // where nothing is started.
    if (searchFilter != null)
    {
      noMatches = false;
      searchFilter.startFilter(filter);
      return true;
    }
    else if (suggestions != null)
    {
      noMatches = false;
      suggestions.setQuery(filter);
      return true;
    }

    return false;
  }

  /**
   * The word source that both the adapter and its WordFilter read. It goes through the shared
   * DictionaryManager, which holds one current query at a time, and reloads this query on demand.
   */
  public class SearchQuery implements WordFilter.FilterSource
  {
    SearchTask         queryTask;
    /**
     * The word count, cached once the manager held this query; -1 until then.
     */
    int                cachedCount = -1;
    boolean            pending = false;
    String             queryText;

    public SearchQuery(String query)
    {
      this.queryText = query;
    }

    public String getQueryText()
    {
      return queryText;
    }

    @Override
    public String getRawAt(int index)
    {
      // Returns null while the query loads; a null from the manager forces a reload, so the word
      // turns up on a later refresh.
      if (prepareQuery(false /* lazy */))
        return null;

      String result = DictionaryManager.getInstance(getActivity()).getRawWord(index);
      if (result == null)
        prepareQuery(true /* non-lazy */);
      return result;
    }

    @Override
    public String getWordAt(int index)
    {
      if (prepareQuery(false /* lazy */))
        return null;

      String result = DictionaryManager.getInstance(getActivity()).getWord(index);
      if (result == null)
        prepareQuery(true /* non-lazy */);
      return result;
    }

    @Override
    public int getWordCount()
    {
      if (cachedCount < 0)
      {
        // While the query loads, 0 is returned without caching it, so a later call reads the real
        // count.
        if (prepareQuery(false /* lazy */))
          return 0;

        cachedCount = DictionaryManager.getInstance(getActivity()).getWordCount();
      }

      return cachedCount;
    }

    @Override
    public ByteMatcher getOptions()
    {
      // Read from the manager's current state, not from this query.
      return DictionaryManager.getInstance(getActivity()).getByteMatcher();
    }

    @Override
    public String getSource()
    {
      return DictionaryManager.getInstance(getActivity()).getSelectedKey();
    }

    /**
     * Returns true when the manager is not ready for this query and a task is queued or pending,
     * so callers must not read yet. A lazy call reloads only when the manager's current query
     * differs from the adapter's; a forced call reloads regardless.
     */
    boolean prepareQuery(boolean force)
    {
      DictionaryManager manager = DictionaryManager.getInstance(getActivity());
      String curr = getQuery();

      if (!force && !curr.equals(manager.getCurrentQuery()))
        force = true;
      if (force)
      {
        if (queryTask != null)
        {
          // A task for the same text is already pending, so nothing new is queued.
          if (queryTask.getText().equals(queryText))
            return true;

          // A stale task is replaced, so at most one load per query is queued from here.
          manager.dequeue(queryTask);
        }
        queryTask = new SearchTask(queryText);
        manager.enqueue(queryTask);
        return true;
      }
      return false;
    }

    /**
     * Loads the query into the manager and relays its progress to the list and to the active
     * filter.
     */
    class SearchTask extends PreviewRequest
    {
      boolean failed = false;

      SearchTask(String text)
      {
        super(text);
      }

      @Override
      public void onError(Throwable error)
      {
        // Marks the failure so onComplete skips onQueryFinished, and finishes the word filter so
        // it stops waiting for words.
        failed = true;
        if (getSearchFilter() != null)
          getSearchFilter().finishFilter();
        super.onError(error);
      }

      /**
       * Reports the adapter's current query text, not the text the task was built with;
       * prepareQuery compares it with queryText.
       */
      String getText()
      {
        return getQuery();
      }

      @Override
      protected Context getContext()
      {
        return getActivity();
      }

      @Override
      public void onIndexResolved(int index)
      {
        notifyDataSetChanged();
      }

      @Override
      public void onQueryFinished()
      {
        notifyDataSetChanged();

        WordFilter filter = getSearchFilter();
        if (filter != null)
        {
          // Filters that paused for missing words resume once the query has loaded.
          filter.resumeFilter();
        }
        else if (suggestions != null)
        {
          suggestions.refreshFilter();
        }
      }

      @Override
      public void onComplete()
      {
        // Clears the pending task first, so that reads made from onQueryFinished find the query ready
        // instead of queuing it again.
        queryTask = null;
        // Caching the count here lets the filters resumed next see the full word list.
        if (cachedCount < 0)
          cachedCount = DictionaryManager.getInstance(getContext()).getWordCount();
        if (!failed)
          onQueryFinished();
        // Reset so a later completion of this task is judged on its own.
        failed = false;
        super.onComplete();
      }
    }
  }

  private void notifyDataSetChangedSafely()
  {
    // Refreshes directly while connected, otherwise posts the refresh to the UI thread; does
    // nothing without an activity.
    if (activity != null && NetworkUtils.isConnected(activity))
      notifyDataSetChanged();
    else
      if (activity != null)
        getActivity().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            notifyDataSetChanged();
          }
        });
  }
  
  @Override
  public void onAdLoaded(Context ctx, String screenId, String screenViewSize, Bitmap bmp, int adCount)
  {
    notifyDataSetChangedSafely();
  }

  @Override
  public void onAdsReset(Context ctx)
  {
    // Drops the held native ads before refreshing, so the banner rows are built again.
    NativeAdHolder.getInstance().setInstallAd((NativeAppInstallAd) null);
    NativeAdHolder.getInstance().setContentAd((NativeContentAd) null);
    notifyDataSetChangedSafely();
  }
}

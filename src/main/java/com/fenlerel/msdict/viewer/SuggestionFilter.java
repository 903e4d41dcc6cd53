/*
 * Builds the ordered list of word indices behind suggestion mode, with pinned entries kept at its
 * front. setQuery cancels earlier work and queues a SuggestionTask keyed on the dictionary query
 * and the text. The task pins indices from the links in a loaded HTML list and scans the words
 * after a resolved index for token matches. On completion it starts a WordFilter whose matches are
 * appended unpinned. Each change refreshes the adapter, which maps its rows through getPosition
 * and getPinnedCount.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.index.StringMatcher;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.PreviewRequest;

import java.util.Vector;

public class SuggestionFilter
{
  /**
   * Word indices in display order; the first pinnedCount entries are pinned, and addPosition keeps
   * any index from appearing twice.
   */
  Vector<Integer>	positions	= new Vector<Integer>();
  protected String	query;
  /**
   * The number of WordFilter results already copied into positions.
   */
  protected int		scanIndex;
  protected int		pinnedCount;

  protected SearchListAdapter						adapter;
  protected WordFilter										filter;
  protected PreviewRequest										searchTask;

  protected final WordFilter.FilterListener	filterListener	= new WordFilter.FilterListener()
																{
																  @Override
																  public void onResultsChanged()
																  {
																	// Copies only the results added since the last call,
																	// then schedules the filter again with 100.
																	while (scanIndex < filter.getResultCount())
																	  addPosition(filter.getMatchIndex(scanIndex++), false);

																	adapter.notifyDataSetChanged();

																	if (filter != null)
																	  filter.scheduleFilter(100);
																  }

																  @Override
																  public void onSearchFinished()
																  {
																	// Dropping the filter makes isBusy false, which
																	// removes the footer row; the adapter's own listener
																	// then sets noMatches.
																	filter = null;
																	adapter.notifyDataSetChanged();
																	adapter.filterListener.onSearchFinished();
																  }
																};

  SuggestionFilter(SearchListAdapter adapter)
  {
	this.adapter = adapter;
  }

  public void setQuery(String query)
  {
	cancelSearch();
	this.query = query;

	positions.clear();
	adapter.notifyDataSetChanged();
	pinnedCount = 0;
	// A null query clears the list and queues no task.
	if (this.query != null)
	{
	  searchTask = new SuggestionTask(adapter.getQueryState().getQueryText(),
          this.query);
	  DictionaryManager.getInstance(adapter.getActivity()).enqueue(searchTask);
	}
  }
  
  /**
   * The key is the dictionary query text, "?" and a QUERY location carrying the typed text.
   */
  static String buildCacheKey(String queryText, String text)
  {
    MutableLocation location = new MutableLocation();
    location.setMethod(Location.QUERY);
    location.setText(text);
    return queryText + "?" + location.toString();
  }
  
  protected class SuggestionTask extends PreviewRequest
  {
    
    public SuggestionTask(String queryText, String text)
    {
      super(buildCacheKey(queryText, text));
    }

    @Override
    public void onIndexResolved(int index)
    {
      scanRange(index);
    }

    @Override
    public void onComplete()
    {
      super.onComplete();
      // Only the current task clears the field, so a replaced task finishing late does not clear
      // its successor.
      if (searchTask == this)
	    searchTask = null;
	  adapter.notifyDataSetChanged();
	  int length = query.length();

	  // Queries shorter than two characters get no word filter.
	  if (length < 2)
	    return;

	  scanIndex = 0;
	  // The filter runs in mode 1 when the task found nothing and in mode 2 otherwise.
	  int filterMode = getMatchCount() == 0 ? 1 : 2;
	  filter = new WordFilter(adapter.getQueryState(), filterListener, filterMode);
	  filter.startFilter(query);
    }

    @Override
    public void onNodeLoaded(String category, HtmlNode node, String url)
    {
      addResults(node);
    }

    @Override
    protected Context getContext()
    {
      return adapter != null ? adapter.getActivity() : null;
    }

    @Override
    public void onTextLoaded(String text)
    {
    }
  }

  void scanRange(int pos)
  {
    // Checks up to 1000 words from pos, capped at the word count, and stops at the first word not
    // loaded yet. Example: pos 4500 with 5000 words scans 4500 to 4999.
    final int SCAN_STEP = 1000;
    int to = pos + SCAN_STEP;
    if (to > adapter.getQueryState().getWordCount())
      to = adapter.getQueryState().getWordCount();
    for (int i = pos; i < to; i++)
    {
      String v = adapter.getQueryState().getRawAt(i);
      if (v == null)
        break;

      if (StringMatcher.matchTokens(v, query, adapter.getQueryState().getOptions(), adapter.getQueryState().getSource()))
        addPosition(i, false);
    }

    adapter.notifyDataSetChanged();
  }

  void cancelSearch()
  {
    DictionaryManager.getInstance(adapter.getActivity()).dequeue(searchTask);
    searchTask = null;

    if (filter != null)
    {
      filter.cancelFilter();
      filter = null;
    }
  }

  int getPosition(int index)
  {
    return positions.get(index);
  }

  int getMatchCount()
  {
    return positions.size();
  }

  public String getQuery()
  {
    return query;
  }

  /**
   * Keeps the pinned-first order with no duplicates. A known index is moved to the end of the
   * pinned block when it is now pinned, and is otherwise ignored. A new pinned index goes to the
   * end of the pinned block; a new unpinned one goes last. Example: [7, 3, 9] with 1 pinned and
   * addPosition(9, true) gives [7, 9, 3] with 2 pinned.
   */
  void addPosition(int index, boolean pinned)
  {
    for (int i = 0; i < getMatchCount(); i++)
      if (positions.get(i) == index)
      {
        if (pinned && i >= pinnedCount)
        {
          // pin this element
          positions.remove(i);
          positions.insertElementAt(index, pinnedCount++);
          adapter.notifyDataSetChanged();
        }
        return;
      }
    if (pinned)
      positions.insertElementAt(index, pinnedCount++);
    else
      positions.add(index);
    adapter.notifyDataSetChanged();
  }

  void refreshFilter()
  {
    if (filter != null)
      filter.resumeFilter();
  }

  boolean isBusy()
  {
    // Busy while the task is queued or the filter still runs; the adapter then shows a footer row.
    if (searchTask != null)
      return true;
    return filter != null && filter.isFilterRunning();
  }

  void addResults(HtmlNode node)
  {
    // One wrapper node of type 0 and one of type 8 are stepped into. Each sibling then has a link
    // child whose attribute 1, minus its first character, parses as a Location whose index is
    // pinned.
    if (node.getType() == 0)
      node = node.getFirstChild();

    if (node.getType() == 8)
      node = node.getFirstChild();

    for (HtmlNode li = node; li != null; li = li.getNextSibling())
    {
      HtmlNode link = li.getFirstChild();
      String ref = link.getAttribute(1);
      String location = ref.substring(1);
      Location l = Location.parse(location);
      addPosition(l.getIndex(), true);
    }
  }

  int getPinnedCount()
  {
    return pinnedCount;
  }
}

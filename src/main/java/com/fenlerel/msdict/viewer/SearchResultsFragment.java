/*
 * Shows the search results list inside the main activity and keeps its search text and title
 * padding across recreation. On resume it restores the activity's search bar, title and menu. If
 * the adapter's suggestion text differs from the stored text, it starts that search: through the
 * activity in multi-pane layouts, and locally otherwise. A tapped row's url is opened through the
 * activity's FragmentCallback. refresh opens the first result at once, or waits through a
 * DataSetObserver until the adapter has one.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.fenlerel.config.AppSettings;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SearchView;

public class SearchResultsFragment extends DictionaryFragment {
	private SearchResultsView resultsView;
	private String searchText;
	private int paddingLeft;
	private DataSetObserver adapterObserver;
	/**
	 * Set only when the host activity implements the listener; without it, the no-ads item falls
	 * through to the superclass.
	 */
	private HomeFragment.OnNoAdsListener noAdsListener;

	/**
	 * The requested scope bar state, kept so onCreateView can apply it when the view did not exist
	 * yet.
	 */
	private boolean scopeBarVisible = false;

	/**
	 * Both values travel in the arguments, so they survive recreation of the fragment.
	 */
	public static SearchResultsFragment newInstance(String text, int paddingLeft) {
		SearchResultsFragment fragment = new SearchResultsFragment();

		Bundle args = new Bundle();
		args.putString("searchText", text);
		args.putInt("paddingLeft", paddingLeft);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default left padding, used unless the arguments or the saved state give one.
		paddingLeft = 64;

		// Saved state, when present, replaces the arguments, since the search text may have
		// changed after creation.
		if (savedInstanceState == null) {
			searchText = "";
			Bundle args = getArguments();
			if (args != null) {
				if (args.containsKey("searchText")) {
					searchText = args.getString("searchText");
				}

				if (args.containsKey("paddingLeft")) {
					paddingLeft = args.getInt("paddingLeft", 64);
				}
			}
		} else {
			if (savedInstanceState.containsKey("searchText")) {
				searchText = savedInstanceState.getString("searchText");
			}

			if (savedInstanceState.containsKey("paddingLeft")) {
				paddingLeft = savedInstanceState.getInt("paddingLeft", 64);
			}
		}

		if (getActivity() instanceof HomeFragment.OnNoAdsListener) {
			noAdsListener = (HomeFragment.OnNoAdsListener) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.search_results_fragment, container, false);

		resultsView = (SearchResultsView) rootView
				.findViewById(R.id.search_results);
		// The host must be a MainActivity: it is cast here and told once the list is set up.
		resultsView.setActivity(getActivity());

		resultsView.initialize(getActivity());

		resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openResult(position);
			}
		});
		resultsView.setScopeBarVisible(scopeBarVisible);

		setHasOptionsMenu(true);

		((MainActivity) getActivity()).onFragmentReady();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshMainActivity();

		// Check if the current query was not already performed
		String currentSearchText = resultsView.getAdapter().getSuggestionText();

		// Searches when the adapter's text differs from the stored one; a null adapter text counts
		// as different from any non-null stored text. Example: adapter text null and stored ""
		// runs the search.
		if ((currentSearchText != null && !currentSearchText.equals(searchText))
				|| (currentSearchText == null && searchText != null && !searchText
						.equals(currentSearchText))) {
			// Multi-pane layout: the activity issues the search
			if (DisplayUtils.isMultiPaneLayout(getActivity()))
				((MainActivity) getActivity()).openSearch(searchText);
			else {
				// Single-pane layout: show the scope bar and update the search
				// text here
				setScopeBarVisible(true);
				setSearchText(searchText);
			}

		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("searchText", searchText);
		savedInstanceState.putInt("paddingLeft", paddingLeft);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		View currentFocus = getActivity().getCurrentFocus();
		if (currentFocus != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	@Override
	public void onStop() {
		// Unregisters a waiting first-result observer, so no article opens after the fragment
		// stops.
		if (adapterObserver != null) {
			getAdapter().unregisterDataSetObserver(adapterObserver);
			adapterObserver = null;
		}
		super.onStop();
	}

	public void setSearchText(String searchText) {
		// The text is always stored but only pushed to the list once the view exists; onResume
		// applies it otherwise.
		this.searchText = searchText;

		if (getView() == null) {
			return;
		}

		if (resultsView != null) {
			resultsView.setQuery(searchText);
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Rebuilds the activity's menu so its items follow this fragment's visibility and
		// onPrepareOptionsMenu runs again.
		if (isAdded())
			getActivity().invalidateOptionsMenu();
	}

	public void setScopeBarVisible(boolean scopeBarVisible) {
		this.scopeBarVisible = scopeBarVisible;

		if (getView() == null) {
			return;
		}

		DictionaryInfo[] dictionaries = DictionaryManager.getInstance(
				getActivity()).getDictionaries();

		// The scope bar is shown only when asked for and more than one dictionary is installed.
		// The requested value is still stored for when the view is created.
		final boolean moreThanOneDict = (dictionaries.length > 1);

		this.resultsView.setScopeBarVisible(scopeBarVisible && moreThanOneDict);
	}

	public void updateQuery(String text) {
		if (resultsView == null || resultsView.getAdapter() == null) {
			return;
		}

		// The adapter gets the new text, then the stored searchText, not text, is sent to the list
		// again.
		resultsView.getAdapter().setQuery(text);

		setSearchText(searchText);
	}

	@Override
	protected void refreshMainActivity() {
		((MainActivity) getActivity()).showSearchResults();

		// Show search text field
		((MainActivity) getActivity()).setSearchVisible(true);
		((MainActivity) getActivity()).getSearchView().setVisibility(
				View.VISIBLE);

		// Clear the article title
		((MainActivity) getActivity()).clearArticleTitle();

		// Left padding for the title
		((MainActivity) getActivity())
				.setTitlePaddingLeft((int) DisplayUtils.dpToPx(16.0F));

		// Show menu items
		((MainActivity) getActivity()).setMenuItemsVisible(true);

		// Set the title bar's title
		getActivity().setTitle(MSDictApp.getDictionaryBrand(getActivity()));

		// Set the search text
		SearchView searchView = ((MainActivity) getActivity())
				.getSearchView();
		((MainActivity) getActivity()).setupSearchView(searchView);
		searchView.setQuery(searchText, true);

		((MainActivity) getActivity()).getSearchPanel().setVisibility(
				View.VISIBLE);
	}

	public MenuItemAdapter getAdapter() {
		// Null before the view is created or after it is destroyed, unlike getAdapterOrNull, which
		// only needs resultsView.
		if (getView() == null) {
			return null;
		}

		return resultsView.getAdapter();
	}

	public MenuItemAdapter getAdapterOrNull() {
		if (resultsView != null) {
			return resultsView.getAdapter();
		}

		return null;
	}

	private boolean openFirstResult() {
		MenuItemAdapter adapter = getAdapter();

		// Row 1 is taken as the first result, so at least two rows are needed; in suggestion mode,
		// row 0 is the header.
		if (adapter != null && adapter.getCount() > 1) {
			String path = (String) adapter.getItem(1);
			((MSDictApp.FragmentCallback) getActivity()).openUrl(this,
					path);
			return true;
		}

		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (AppSettings.isPremiumSupported()) {
			inflater.inflate(R.menu.toolbar_home,
					menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two handled items, each of which also logs an analytics event.
		if (item.getItemId() == R.id.menuMoreDictionaries) {
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).openDictionarySearch();
				PromoTracker.logAnalyticsEvent(getActivity(),
						"Search_List_More_Dicts");
			}
		} else if (item.getItemId() == R.id.menuNoAds
				&& noAdsListener != null) {
			noAdsListener.onNoAdsClicked();
			PromoTracker.logAnalyticsEvent(getActivity(),
					"Search_List_No_Ads");
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The no-ads item is removed whenever no offer is available.
		if (!OfferManager.isOfferAvailable(getActivity())) {
			menu.removeItem(R.id.menuNoAds);
		}
	}

	@Override
	protected void refresh() {
		// Opens the first result now if there is one; otherwise a single observer waits for the
		// adapter to change and unregisters itself once a result has opened.
		if (openFirstResult()) {
			return;
		}

		if (adapterObserver != null) {
			return;
		}

		adapterObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				if (openFirstResult() && getAdapter() != null) {
					getAdapter().unregisterDataSetObserver(this);
					adapterObserver = null;
				}
			}

			@Override
			public void onInvalidated() {
				// The reference is dropped without unregistering, so a later refresh can register
				// a new observer.
				adapterObserver = null;
			}
		};
		getAdapter().registerDataSetObserver(adapterObserver);
	}

	private void openResult(int position) {
		// A row released at the end of a swipe is not opened.
		if (resultsView.isSwiping()) {
			return;
		}

		String path = (String) resultsView.getAdapter().getItem(
				position);
		((MSDictApp.FragmentCallback) getActivity()).openUrl(this,
				path);
		PromoTracker.logEvent(getActivity(),
				"Article_Open", "From_List");
	}

	public void refreshResults() {
		getAdapterOrNull().notifyDataSetChanged();
	}
}

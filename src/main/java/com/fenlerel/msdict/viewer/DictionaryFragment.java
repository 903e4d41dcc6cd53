/*
 * Refreshes the fragment's content shortly after it resumes, but only if the host activity's
 * policy allows it, and records which fragment last opened a context menu. onResume posts a
 * delayed task on the fragment's view, onPause cancels it, and subclasses supply refresh(). A
 * nested list adapter tracks a selected row and attaches a click handler to each row's icon.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

public abstract class DictionaryFragment extends AdBannerFragment {	
	/**
	 * Policy for delayed refresh call
	 */
	public interface RefreshPolicy {
		/**
		 * Called to decide whether the fragment can refresh its content when
		 * pausing and resuming
		 */
		boolean shouldRefresh(DictionaryFragment fragment);
	}
	
	/**
	 * Static, so it is shared by every fragment instance; onCreateContextMenu sets it to the id of
	 * the fragment that opened a context menu.
	 */
	static int lastContextMenuId;

	class DelayedRefreshTask implements Runnable {
		@Override
		public void run() {
			// The host activity must implement RefreshPolicy, or this cast throws
			// ClassCastException.
			RefreshPolicy policy = (RefreshPolicy) getActivity();
			if (policy == null) // Should not happen
				return;
			if (policy.shouldRefresh(DictionaryFragment.this))
				refresh();
		}		
	}
	
	/**
	 * There is one task instance per fragment, so removeCallbacks cancels exactly the task this
	 * fragment posted.
	 */
	DelayedRefreshTask refreshTask = new DelayedRefreshTask();	
	
	
	@Override
	public void onResume() {
		super.onResume();
		scheduleRefresh();
	}

	@Override
	public void onPause() {
		// This line needs the view to exist, since unlike scheduleRefresh there is no null check
		// here.
		getView().removeCallbacks(refreshTask);
		super.onPause();
	}

	void scheduleRefresh() {
		if (getView() == null)
			return;
		// Removing the task first keeps at most one refresh pending, so each call made within 200
		// ms starts the delay over.
		getView().removeCallbacks(refreshTask);
		getView().postDelayed(refreshTask, 200);
	}
	
	protected abstract void refresh();
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		lastContextMenuId = getId();
	}
	
	static class MenuItemAdapter extends BaseAdapter implements ListAdapter {
		/**
		 * A value of -1 means no row is selected.
		 */
		int selectedPosition = -1;
		
		void setSelectedPosition(int position) {
			if (selectedPosition == position)
				return;
			selectedPosition = position;
			notifyDataSetChanged();
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new listener is set even on a reused convertView, so a click reports the current
			// position rather than a stale one.
			final View view = convertView != null ? convertView : View.inflate(parent.getContext(), R.layout.icon_text_list_item, null);
			
			ImageView menuIcon = (ImageView)view.findViewById(R.id.menu_icon);
			if (menuIcon != null)
				menuIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onMenuIconClick(position, v);
					}
				});
			
			return view;
		}
		
		/**
		 * Does nothing by itself; subclasses override it to handle icon clicks.
		 */
		public void onMenuIconClick(int position, View v) {			
		}

		private boolean showIcons = false;
		private boolean showTitles = false;
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			// The adapter reports zero rows, so the list shows nothing unless a subclass overrides
			// getCount.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}		
	}
}

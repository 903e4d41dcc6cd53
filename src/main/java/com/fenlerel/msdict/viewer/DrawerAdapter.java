/*
 * Supplies the navigation drawer list. refresh rebuilds the items from the current full-version,
 * subscription and dictionary state. getView draws HeaderItem entries as disabled separators and
 * DrawerMenuItem entries as titled, themed rows. Positions are not fixed, because the upgrade,
 * contents and invite rows are added only under conditions, while each row keeps its numeric id,
 * which getItemId returns and which picks the icon.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {
	
	private List<DrawerItem> items;
	private Context context;
	private int selectedPosition;
	
	private String upgradeLabel;
	
	/**
	 * Uses the given list as it is, without calling refresh; the other constructor builds the
	 * standard menu.
	 */
	public DrawerAdapter(Context context, List<DrawerItem> items) {
		this.items = items;
		this.context = context;
	}
	
	public DrawerAdapter(Context context) {
		this(context, new ArrayList<DrawerItem>());
		
		refresh();
	}
	
	private void addAboutItem() {
		items.add(new DrawerMenuItem(getLabel(R.string.drawer_about), 0, 503));
	}
	
	private void addDictionaryItem(DictionaryManager manager) {
		String data = manager.getDictionaryPath();
		
		// Falls back to a generic label when no dictionary path is known.
		if ( data == null ) {
			data = getLabel(R.string.drawer_dictionary);
		}
		
		items.add(new DrawerMenuItem(data, 0, 101));
	}
	
	private void addFavoritesItem() {
		items.add(new DrawerMenuItem(getLabel(R.string.drawer_favorites), 0, 202));
	}
	
	private void addUpgradeItem(boolean isUpgradeFull, boolean isSub, DictionaryManager dm) {
		boolean showSub = false;
		
		// showSub is set when the second dictionary is compressed and the user is neither premium
		// nor subscribed; with one dictionary or none it stays false.
		if (dm.getDictionaries().length > 1) {
			DictionaryInfo di = dm.getDictionaries()[1];
			showSub = (!(MSDictApp.isPremium(context) || 
					MSDictApp.isSubscribed(context)) && di.isCompressed());
		}

		// The row appears when the app is neither full nor subscribed, when premium billing is in
		// use but refreshPremium returns false, or when showSub holds.
		if ((!(isUpgradeFull || isSub)) || 
				(MSDictApp.usesPremiumBilling(context) && 
					!BillingFacade.refreshPremium(context)) ||
				showSub) {
			
			upgradeLabel = getLabel(R.string.drawer_get_full);
			
			// Each later matching check overwrites the label, so the last true one wins. The
			// order, from highest, is thesaurus, premium billing, premium upgrade offer, premium
			// dictionary, then the full-version default.
			if (dm.isPremiumDictionary()) {
				upgradeLabel = getLabel(R.string.drawer_go_premium);
			}
			
			if (MSDictApp.offersPremiumUpgrade(context)) {
				upgradeLabel =  getLabel(R.string.menu_premium_upgrade);
			}
			
			if (MSDictApp.usesPremiumBilling(context)) {
				upgradeLabel =  getLabel(R.string.drawer_go_premium);
			}
			
			if (MSDictApp.offersThesaurus(context)) {
				upgradeLabel = getLabel(R.string.menu_get_thesaurus_ah);
			}
			
			items.add(new DrawerMenuItem(upgradeLabel, 0, 104));
		}
	}
	
	private void addHelpItem() {
		items.add(new DrawerMenuItem(getLabel(R.string.drawer_help), 0, 502));
	}
	
	private void addHomeItem() {
		items.add(new DrawerMenuItem(getLabel(R.string.drawer_home), 0, 100));
	}
	
	private void addInviteItem() {
		// Added only when a store URL prefix is configured.
		if (AppSettings.getStoreUrlPrefix() != null) {
			items.add(new DrawerMenuItem(getLabel(R.string.invite_friends), 0, 402));
		}
	}
	
	private void addRecentItem() {
		items.add(new DrawerMenuItem(getLabel(R.string.drawer_recent), 0, 201));
	}
	
	private void addSeparator() {
		items.add(new HeaderItem("", 0));
	}
	
	private void addContentsItem(DictionaryManager dm) {
		if (dm.hasContents()) {
			items.add(new DrawerMenuItem(getLabel(R.string.drawer_contents), 0, 102));
		}
	}
	
	private void addWordOfDayItem() {
		items.add(new DrawerMenuItem(getLabel(R.string.drawer_word_day), 0, 301));
	}
	
	private void addSettingsItem() {
		items.add(new DrawerMenuItem(getLabel(R.string.drawer_settings), 0, 501));
	}
	
	public void refresh() {
		DictionaryManager dm = DictionaryManager.getInstance(context);
		boolean isUpgradeFull = MSDictApp.isFullVersion(context);
		boolean isSub = MSDictApp.isSubscribed(context);
		
		// A fresh list replaces the old one. The order of the add calls is the drawer order, with
		// the upgrade row at position 0 when it is present.
		items = new ArrayList<DrawerItem>();
		
		addUpgradeItem(isUpgradeFull, isSub, dm);
		addHomeItem();
		addDictionaryItem(dm);
		addContentsItem(dm);
		addFavoritesItem();
		addRecentItem();
		addSeparator();
		addWordOfDayItem();
		addInviteItem();
		addSettingsItem();
		addSeparator();
		addHelpItem();
		addAboutItem();
		
		notifyDataSetChanged();
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public void setSelectedPosition(int selected) {
		this.selectedPosition = selected;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return ((DrawerItem) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		View itemView;
		
		DrawerItem item = (DrawerItem) this.getItem(position);
		int layout = R.layout.drawer_list_item;
		String title = item.getTitle();
		
		switch (item.getType()) {
		case TYPE_HEADER:
			layout = R.layout.drawer_list_separator;
			break;
		case TYPE_ITEM:
			layout = R.layout.drawer_list_item;
			
			// The upgrade row's title is read from upgradeLabel at draw time.
			if (item.getId() == 104) {
				title = upgradeLabel;
			}
			break;
		}
		
		// A new view is inflated on every call; convertView is not reused.
		itemView = li.inflate(layout, parent, false);
		
		if (item.getType().equals(DrawerItem.ItemType.TYPE_HEADER)) {
			// Separators are disabled so they cannot be focused or clicked.
			itemView.setEnabled(false);
			itemView.setFocusable(false);
			itemView.setClickable(false);
		} else {
			TextView titleView = (TextView) itemView.findViewById(R.id.drawer_title);
			
			TextView goPremium = (TextView) itemView.findViewById(R.id.textGoPremiumOff);
			ImageView drawerItemImage = (ImageView) itemView.findViewById(R.id.drawer_icon);
						
			if (titleView != null) {
				titleView.setText(title);
				
				// The first row is bold: the upgrade row when it was added, otherwise the home
				// row.
				if (position == 0) {
					titleView.setTypeface(null, Typeface.BOLD);
				}
				
				// Colours are set on every row except position 0 while notifications are enabled
				// and no promo notification is pending; in that case the row keeps its layout's
				// default colour.
				if (position != 0 || !DictionaryManager.getInstance(itemView.getContext()).isNotificationsEnabled() || isNotificationPending(position, itemView)) {
					if (position == this.getSelectedPosition()) {
						titleView.setTextColor(ThemeDrawables.getSelectedTextColor((Activity) context));
						if (drawerItemImage != null) {
							drawerItemImage.setSelected(true);
						}
					} else {
						titleView.setTextColor(ThemeDrawables.getTextColor((Activity) context));
						if (drawerItemImage != null) {
							drawerItemImage.setSelected(false);
						}
					}
				}
			}
			
			if (drawerItemImage != null) {
				// The icon is chosen by item id, not by position.
				drawerItemImage.setImageDrawable(ThemeDrawables.getDrawerIcon((Activity) context, item.getId()));
			}
		}
		
		return itemView;
	}
	
	private boolean isNotificationPending(int position, View itemView) {
		return position == 0
			&& DictionaryManager.getInstance(itemView.getContext()).isNotificationsEnabled()
			&& Notificator.shouldShowPromoNotification(itemView.getContext());
	}
	
	public String getLabel(int res) {
		return context.getString(res);
	}
}

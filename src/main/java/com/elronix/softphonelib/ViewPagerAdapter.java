package com.elronix.softphonelib;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * The four main tabs. Each tab shows its list, or its details while the tab's lookup key in
 * SoftPhoneActivity is set: 0 chats (with chat support) or favourites, 1 recents, 2 contacts,
 * 3 users. notifyDataSetChanged rebuilds a tab whose shown fragment no longer matches its key,
 * or whose refresh flag is set.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	// The refresh flags are cleared when the tab they name is rebuilt.
	public static boolean bRefreshContacts = false;
	public static boolean bRefreshFavourites = false;
	public static boolean bRefreshRecents = false;
	public static boolean bRefreshUsers = false;
	/**
	 * Count of unread chats shown in the chat tab title; -1 means unknown.
	 */
	public static long lChats = -1;

	private CharSequence Titles[];
	private int NumbOfTabs;

	public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs) {
		super(fm);
		this.Titles = mTitles;
		this.NumbOfTabs = mNumbOfTabs;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0:
				if (SoftPhoneApplication.bChatSupport)
					return new ChatListFragment();
				if (SoftPhoneActivity.sFavouriteLookupKey == null)
					return new FavouriteListFragment();
				return new FavouriteDetailsFragment();
			case 1:
				if (SoftPhoneActivity.sRecentLookupKey == null)
					return new RecentListFragment();
				return new RecentDetailsFragment();
			case 2:
				if (SoftPhoneActivity.sContactLookupKey == null)
					return new ContactListFragment();
				return new ContactDetailsFragment();
			default:
				if (SoftPhoneActivity.sUsersLookupKey == null)
					return new UsersListFragment();
				return new UsersDetailsFragment();
		}
	}

	/**
	 * POSITION_NONE makes the pager destroy the fragment and ask getItem for a new one at the same
	 * tab.
	 */
	@Override
	public int getItemPosition(Object object) {
		if (object instanceof ChatListFragment || object instanceof FavouriteListFragment
				|| object instanceof FavouriteDetailsFragment) {
			if (bRefreshFavourites) {
				bRefreshFavourites = false;
				return POSITION_NONE;
			}
			if (SoftPhoneApplication.bChatSupport)
				return object instanceof ChatListFragment ? 0 : POSITION_NONE;
			if (object instanceof ChatListFragment
					|| (SoftPhoneActivity.sFavouriteLookupKey == null) != (object instanceof FavouriteListFragment))
				return POSITION_NONE;
			return 0;
		}
		if (object instanceof RecentListFragment || object instanceof RecentDetailsFragment) {
			if (bRefreshRecents) {
				bRefreshRecents = false;
				return POSITION_NONE;
			}
			if ((SoftPhoneActivity.sRecentLookupKey == null) != (object instanceof RecentListFragment))
				return POSITION_NONE;
			return 1;
		}
		if (object instanceof ContactListFragment || object instanceof ContactDetailsFragment) {
			if (bRefreshContacts) {
				bRefreshContacts = false;
				return POSITION_NONE;
			}
			if ((SoftPhoneActivity.sContactLookupKey == null) != (object instanceof ContactListFragment))
				return POSITION_NONE;
			return 2;
		}
		if (bRefreshUsers) {
			bRefreshUsers = false;
			return POSITION_NONE;
		}
		if ((SoftPhoneActivity.sUsersLookupKey == null) != (object instanceof UsersListFragment))
			return POSITION_NONE;
		return 3;
	}

	/**
	 * The pager calls this on every layout pass; SoftPhoneActivity acts only when the tab changed
	 * or a page setup was asked for. A pager in its first layout is told after it: the page setup
	 * may change the data set, and a change during that layout is never shown (the tabs stay
	 * without a page).
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (container.isLaidOut())
			SoftPhoneActivity.setPagerPrimaryPosition(position);
		else
			container.post(() -> SoftPhoneActivity.setPagerPrimaryPosition(position));
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position == 0 && SoftPhoneApplication.bChatSupport && lChats > 0)
			return Titles[position] + " (" + lChats + ")";
		return Titles[position];
	}

	@Override
	public int getCount() {
		return NumbOfTabs;
	}
}

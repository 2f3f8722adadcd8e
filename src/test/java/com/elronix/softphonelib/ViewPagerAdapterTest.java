package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class ViewPagerAdapterTest {

    private ViewPagerAdapter adapter() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        return new ViewPagerAdapter(activity.getSupportFragmentManager(),
                new String[] { "favs", "recents", "contacts", "colleagues" }, 4);
    }

    @After
    public void clearKeys() {
        SoftPhoneActivity.sContactLookupKey = null;
        SoftPhoneApplication.bChatSupport = false;
        ViewPagerAdapter.bRefreshUsers = false;
    }

    /** A tap sets the contacts key: the list page is dropped and the details take its place; back clears it. */
    @Test
    public void contactsTabSwapsListAndDetailsWithTheKey() {
        ViewPagerAdapter a = adapter();
        Object list = a.getItem(2);
        assertTrue(list instanceof ContactListFragment);
        assertEquals(2, a.getItemPosition(list));

        SoftPhoneActivity.sContactLookupKey = "lookup-1";
        assertEquals(PagerAdapter.POSITION_NONE, a.getItemPosition(list));
        Object details = a.getItem(2);
        assertTrue(details instanceof ContactDetailsFragment);
        assertEquals(2, a.getItemPosition(details));

        SoftPhoneActivity.sContactLookupKey = null;
        assertEquals(PagerAdapter.POSITION_NONE, a.getItemPosition(details));
    }

    /** A refresh flag rebuilds its tab once; chat support puts the chat list on tab 0. */
    @Test
    public void refreshFlagIsConsumedAndChatTakesTabZero() {
        ViewPagerAdapter a = adapter();
        Object users = a.getItem(3);
        ViewPagerAdapter.bRefreshUsers = true;
        assertEquals(PagerAdapter.POSITION_NONE, a.getItemPosition(users));
        assertEquals(3, a.getItemPosition(users));

        Object favs = a.getItem(0);
        assertTrue(favs instanceof FavouriteListFragment);
        SoftPhoneApplication.bChatSupport = true;
        assertEquals(PagerAdapter.POSITION_NONE, a.getItemPosition(favs));
        assertTrue(a.getItem(0) instanceof ChatListFragment);
    }
}

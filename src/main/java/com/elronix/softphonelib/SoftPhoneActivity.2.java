package com.elronix.softphonelib;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener,
		View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Posted to mHandler as a plain Runnable. It reloads the list of whichever page is primary
	 * when it fires, so a search typed on one page also reaches the other page.
	 */
	private static class TimerTask5 extends TimerTask {
		@Override
		public void run() {
			if (softphoneActivity != null) {
				if (iPagerPrimaryPosition == 2)
					softphoneActivity.updateContacts(null);
				else if (iPagerPrimaryPosition == 3)
					softphoneActivity.updateUsers(null);
			}
			// Clearing the field lets a later page switch schedule a new refresh. While one is
			// pending, the timerTask5 == null guard keeps a second one from being queued.
			timerTask5 = null;
		}
	}

	public static int iPagerPrimaryPosition = 0;
	private static boolean bRefreshPosition = true;

	public static void setPagerPrimaryPosition(int iAPos) {

		if(SoftPhoneApplication.bLog2)Log.e("SoftPhoneActivity", "setPagerPrimaryPosition " + iAPos + " Refresh " + bRefreshPosition);

		// Does nothing when the same position is reported again, except on the first call.
		// bRefreshPosition starts true and is cleared at the end, so the first call always runs
		// the page setup.
		if ((bRefreshPosition || iPagerPrimaryPosition != iAPos)) {

			if (iPagerPrimaryPosition != iAPos) {
				SoftPhoneApplication.getAppContext().setPrimaryPage(iAPos);
				iPagerPrimaryPosition = iAPos;
			}

			// Set when another page's lookup key was dropped, meaning that page was showing a
			// detail view that must go back to its list.
			boolean bsp;

			NotificationManager mNotificationManager = (NotificationManager) SoftPhoneApplication.getAppContext()
					.getSystemService(NOTIFICATION_SERVICE);

			switch (iPagerPrimaryPosition) {
				case 0: // favourites
					bsp = false;
					if (sRecentLookupKey != null) {
						sRecentLookupKey = null;
						RecentListFragment.bReturn = true;
						bsp = true;
					}
					if (sContactLookupKey != null) {
						sContactLookupKey = null;
						ContactListFragment.bReturn = true;
						bsp = true;
					}
					if (sUsersLookupKey != null) {
						sUsersLookupKey = null;
						UsersListFragment.bReturn = true;
						bsp = true;
					}
					// bUsersChange is only consumed when vAdapter exists. Without an adapter the
					// pending change is kept for a later call.
					if (bsp || SoftphoneDialog.bUsersChange) {
						if (vAdapter != null) {

							SoftphoneDialog.bUsersChange = false;
							ViewPagerAdapter.bRefreshFavourites = true;
							ViewPagerAdapter.bRefreshRecents = true;
							ViewPagerAdapter.bRefreshUsers = true;
							vAdapter.notifyDataSetChanged();
						}
					}
					// Notification 17 is cancelled whenever the favourites page becomes primary.
					mNotificationManager.cancel(17);
					if (bKeyboardOpened) {
						InputMethodManager mImm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);
						// Flag 1 is HIDE_IMPLICIT_ONLY. The search field's window token is then
						// used to force the keyboard closed.
						mImm.toggleSoftInput(0, 1);
						if (mSearchEt != null)
							mImm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
						bKeyboardOpened = false;
					}
					if (bSearchCon || bSearchUse) {
						// softphoneActivity is dereferenced without a check here and in cases 1 to
						// 3, so it must be set before any valid position arrives. requireNonNull
						// throws if the activity has no support action bar.
						softphoneActivity.runOnUiThread(() -> {
							if (myToolbar != null) {
								myToolbar.setTitle(SoftPhoneApplication.sTitle);
								ImageView iv = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
								if (iv != null) {
									if (SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD) {
										if (SoftPhoneApplication.bDND)
											iv.setImageResource(R.drawable.dnd);
										else
											iv.setImageResource(R.drawable.fwd);
										iv.setVisibility(View.VISIBLE);
									} else
										iv.setVisibility(View.GONE);
								}

								Button mButton = (Button) myToolbar.findViewById(R.id.logoXmarks3);
								if (mButton != null) {
									if (SoftPhoneApplication.bChatSupport) {
										mButton.setBackgroundResource(R.drawable.chat_add);
										mButton.setVisibility(View.VISIBLE);
										mButton.setOnClickListener(softphoneActivity);
									} else
										mButton.setVisibility(View.GONE);
								}
							}
							ActionBar ab = softphoneActivity.getSupportActionBar();
							Objects.requireNonNull(ab).setDisplayShowCustomEnabled(false);
						});
						// Cleared at once, while the toolbar reset above may still be queued on
						// the UI thread.
						bSearchCon = bSearchUse = false;
					} else {
						softphoneActivity.runOnUiThread(() -> {
							if (myToolbar != null) {
								Button mButton = (Button) myToolbar.findViewById(R.id.logoXmarks3);
								if (mButton != null) {
									if (SoftPhoneApplication.bChatSupport) {
										mButton.setBackgroundResource(R.drawable.chat_add);
										mButton.setVisibility(View.VISIBLE);
										mButton.setOnClickListener(softphoneActivity);
									} else
										mButton.setVisibility(View.GONE);
								}
							}
							ActionBar ab = softphoneActivity.getSupportActionBar();
							Objects.requireNonNull(ab).setDisplayShowCustomEnabled(false);
						});
					}
					break;

				case 1: // recents
					// Missed calls are only cleared when the device is not locked, or when
					// bUnlocked says the user already unlocked it. Otherwise notification 12
					// stays.
					if (SoftPhoneApplication.softphoneAppDialog != null && SoftPhoneApplication.softphoneAppDialog.iMissedCalls != 0) {
						KeyguardManager myKM = (KeyguardManager) SoftPhoneApplication.getAppContext()
								.getSystemService(KEYGUARD_SERVICE);
						if (myKM.inKeyguardRestrictedInputMode() && !bUnlocked) {
							if (SoftPhoneApplication.bLog)
								Log.e("SoftPhoneActivity", "bClearMissedCalls requires unlock");
						} else {
							mNotificationManager.cancel(12);
							SoftphoneDialog.bClearMissedCalls = true;
						}
					}
					bsp = false;
					// With chat support the favourites page keeps its lookup key and is only
					// refreshed below. Without it, the key is dropped like the others.
					if (!SoftPhoneApplication.bChatSupport && sFavouriteLookupKey != null) {
						sFavouriteLookupKey = null;
						FavouriteListFragment.bReturn = true;
						bsp = true;
					}
					if (sContactLookupKey != null) {
						sContactLookupKey = null;
						ContactListFragment.bReturn = true;
						bsp = true;
					}
					if (sUsersLookupKey != null) {
						sUsersLookupKey = null;
						UsersListFragment.bReturn = true;
						bsp = true;
					}
					if (bsp || SoftphoneDialog.bUsersChange) {
						if (vAdapter != null) {

							SoftphoneDialog.bUsersChange = false;
							if (SoftPhoneApplication.bChatSupport)
								ViewPagerAdapter.bRefreshFavourites = true;
							ViewPagerAdapter.bRefreshRecents = true;
							ViewPagerAdapter.bRefreshUsers = true;
							vAdapter.notifyDataSetChanged();
						}
					}

					if (bKeyboardOpened) {
						InputMethodManager mImm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);
						mImm.toggleSoftInput(0, 1);
						if (mSearchEt != null)
							mImm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
						bKeyboardOpened = false;
					}
					if (bSearchCon || bSearchUse) {
						softphoneActivity.runOnUiThread(() -> {
							if (myToolbar != null) {
								myToolbar.setTitle(SoftPhoneApplication.sTitle);
								ImageView iv = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
								if (iv != null) {
									if (SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD) {
										if (SoftPhoneApplication.bDND)
											iv.setImageResource(R.drawable.dnd);
										else
											iv.setImageResource(R.drawable.fwd);
										iv.setVisibility(View.VISIBLE);
									} else
										iv.setVisibility(View.GONE);
								}

								Button mButton = (Button) myToolbar.findViewById(R.id.logoXmarks3);
								if (mButton != null)
									mButton.setVisibility(View.GONE);
							}
							ActionBar ab = softphoneActivity.getSupportActionBar();
							Objects.requireNonNull(ab).setDisplayShowCustomEnabled(false);
						});
						bSearchCon = bSearchUse = false;
					} else {
						softphoneActivity.runOnUiThread(() -> {
							if (myToolbar != null) {
								Button mButton = (Button) myToolbar.findViewById(R.id.logoXmarks3);
								if (mButton != null)
									mButton.setVisibility(View.GONE);
							}
							ActionBar ab = softphoneActivity.getSupportActionBar();
							Objects.requireNonNull(ab).setDisplayShowCustomEnabled(false);
						});
					}
					// Reloads missed calls once the recents adapter has been emptied.
					if (bRecentAdapterCleared)
						SoftPhoneApplication.bCheckMissedCalls = true;
					break;

				case 2: // contacts
					bsp = false;
					if (!SoftPhoneApplication.bChatSupport && sFavouriteLookupKey != null) {
						sFavouriteLookupKey = null;
						FavouriteListFragment.bReturn = true;
						bsp = true;
					}
					if (sRecentLookupKey != null) {
						sRecentLookupKey = null;
						RecentListFragment.bReturn = true;
						bsp = true;
					}
					if (sUsersLookupKey != null) {
						sUsersLookupKey = null;
						UsersListFragment.bReturn = true;
						bsp = true;
					}
					if (bsp || SoftphoneDialog.bUsersChange) {
						if (vAdapter != null) {

							SoftphoneDialog.bUsersChange = false;
							if (SoftPhoneApplication.bChatSupport)
								ViewPagerAdapter.bRefreshFavourites = true;
							ViewPagerAdapter.bRefreshRecents = true;
							ViewPagerAdapter.bRefreshUsers = true;
							vAdapter.notifyDataSetChanged();
						}
					}
					if (bKeyboardOpened) {
						InputMethodManager mImm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);
						mImm.toggleSoftInput(0, 1);
						if (mSearchEt != null)
							mImm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
						bKeyboardOpened = false;
					}
					// Contacts and users share one custom search view. Switching here frees the
					// users search so case 3 reinstalls its own view.
					bSearchUse = false;
					if (!bSearchCon) {
						softphoneActivity.runOnUiThread(() -> {
							if (myToolbar != null) {
								myToolbar.setTitle("");
								ImageView iv = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
								if (iv != null)
									iv.setVisibility(View.GONE);
								Button mButton = (Button) myToolbar.findViewById(R.id.logoXmarks3);
								if (mButton != null)
									mButton.setVisibility(View.GONE);
							}
							ActionBar ab = softphoneActivity.getSupportActionBar();
							Objects.requireNonNull(ab).setDisplayShowCustomEnabled(true);
							ab.setCustomView(R.layout.search_icon);
							ImageButton mb = (ImageButton) softphoneActivity.findViewById(R.id.btn_search);
							if (mb != null) {
								mb.setOnClickListener(softphoneActivity);
								TextView tv = (TextView) softphoneActivity.findViewById(R.id.etSearch0);
								tv.setOnClickListener(softphoneActivity);
								tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));
								// Set inside the UI runnable and only if btn_search was found. If
								// the layout lacks it, the next visit to this page tries again.
								bSearchCon = true;
							}
						});
					}
					if ((ContactListFragment.mSearchString != null || UsersListFragment.mSearchString != null)
							&& timerTask5 == null) {
						timerTask5 = new TimerTask5();
						if (mHandler != null) {
							mHandler.removeCallbacks(timerTask5);
							// A 500 ms delay lets the pager finish switching before the lists
							// reload with the kept search string.
							mHandler.postDelayed(timerTask5, 500);
						}
					}
					break;

				case 3: // users
					bsp = false;
					if (!SoftPhoneApplication.bChatSupport && sFavouriteLookupKey != null) {
						sFavouriteLookupKey = null;
						FavouriteListFragment.bReturn = true;
						bsp = true;
					}
					if (sRecentLookupKey != null) {
						sRecentLookupKey = null;
						RecentListFragment.bReturn = true;
						bsp = true;
					}
					if (sContactLookupKey != null) {
						sContactLookupKey = null;
						ContactListFragment.bReturn = true;
						bsp = true;
					}
					if (bsp || SoftphoneDialog.bUsersChange) {
						if (vAdapter != null) {

							SoftphoneDialog.bUsersChange = false;
							if (SoftPhoneApplication.bChatSupport)
								ViewPagerAdapter.bRefreshFavourites = true;
							ViewPagerAdapter.bRefreshRecents = true;
							ViewPagerAdapter.bRefreshUsers = true;
							vAdapter.notifyDataSetChanged();
						}
					}
					if (bKeyboardOpened) {
						InputMethodManager mImm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);
						mImm.toggleSoftInput(0, 1);
						if (mSearchEt != null)
							mImm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
						bKeyboardOpened = false;
					}
					bSearchCon = false;
					if (!bSearchUse) {
						softphoneActivity.runOnUiThread(() -> {
							if (myToolbar != null) {
								myToolbar.setTitle("");
								ImageView iv = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
								if (iv != null)
									iv.setVisibility(View.GONE);
								Button mButton = (Button) myToolbar.findViewById(R.id.logoXmarks3);
								if (mButton != null)
									mButton.setVisibility(View.GONE);
							}
							ActionBar ab = softphoneActivity.getSupportActionBar();
							Objects.requireNonNull(ab).setDisplayShowCustomEnabled(true);
							ab.setCustomView(R.layout.search_icon);
							ImageButton mb = (ImageButton) softphoneActivity.findViewById(R.id.btn_search);
							if (mb != null) {
								mb.setOnClickListener(softphoneActivity);
								TextView tv = (TextView) softphoneActivity.findViewById(R.id.etSearch0);
								if (tv != null) {
									tv.setOnClickListener(softphoneActivity);
									tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));
								}
								bSearchUse = true;
							}
						});
					}
					if ((ContactListFragment.mSearchString != null || UsersListFragment.mSearchString != null)
							&& timerTask5 == null) {
						timerTask5 = new TimerTask5();
						if (mHandler != null) {
							mHandler.removeCallbacks(timerTask5);
							mHandler.postDelayed(timerTask5, 500);
						}
					}
					break;

				default:
					// should never happen
					if (SoftPhoneApplication.bLog)
						Log.e("SoftPhoneActivity", "bad tab position " + iAPos + " in setPagerPrimaryPosition");
					break;
			}

			// Cleared only after a valid or invalid position has been handled, so later calls need
			// a real position change.
			bRefreshPosition = false;
		}
	}

	static private TimerTask timerTask5 = null;
	static private EditText mSearchEt = null;
	static private boolean bKeyboardOpened = false;
	public static boolean bSearchCon = false;
	public static boolean bSearchUse = false;
	public static Handler mHandler = null;
	static ViewPagerAdapter vAdapter = null;
	private static final String[] allColumns = {"_id", "name", "number", "authkey"};

	public static ArrayList<grpDevices> grpdevices = null;

	/**
	 * Loads every row of speeddials into the static cache. On an empty table moveToFirst leaves
	 * the cursor after the last row, so the list stays empty.
	 */
	private static void getAllSpeedDials0() {
		if(database == null)
			return;
		speedDials = new ArrayList<>();
		Cursor mCursor = database.query("speeddials",
				allColumns, null, null, null, null, null);

		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			SpeedDial mSpeedDial = cursorToSpeedDial(mCursor);
			speedDials.add(mSpeedDial);
			mCursor.moveToNext();
		}
		// make sure to close the cursor
		mCursor.close();
	}

	/**
	 * Returns "" for any missing piece: no database, index past the cached list, a null entry or a
	 * null authkey. The cache is filled on first use only.
	 */
	public static String getSpeedDialAuthkey(int iIdx) {

		if(database == null)
			return "";
		if(speedDials == null)
			getAllSpeedDials0();
		if(speedDials.size() <= iIdx)
			return "";
		SpeedDial mSpeedDial = speedDials.get(iIdx);
		if (mSpeedDial == null)
			return "";
		String sAuthkey = mSpeedDial.getAuthkey();
		if (sAuthkey == null)
			return "";
		return sAuthkey;
	}

	/**
	 * Drops every bit of provisioned state: WebView SSL choices and cache, session URL,
	 * credentials, speed dials, groups, MSNs and chat data. The next connection then starts
	 * unpaired.
	 */
	public void logout() {

		if (myWebView != null) {
			myWebView.clearSslPreferences();
			myWebView.clearCache(false);
		}
		sessionUrl = null;

		// Inflates the provisioning layout only if it isn't showing already. iLastView must track
		// every setContentView for this check to hold.
		if (iLastView != R.layout.provisioning) {
			setContentView(R.layout.provisioning);
			iLastView = R.layout.provisioning;
		}

		// Must follow setContentView so the pairing views bound are the ones just inflated.
		setPairViewElements();
		clearRecentAdaptor();
		SoftphoneDialog.bReconnectConnection = true;
		SoftphoneDialog.bRetryConnection = true;
		app.setIpAddr1("");
		app.setRegName("");
		app.setRegPin("");
		if (database != null)
			database.delete("speeddials", null, null);
		SoftPhoneApplication.spgidx = null;
		SoftPhoneApplication.bCheckGroups = true;
		// The check flags force groups, settings and missed calls to reload after the next
		// successful pairing.
		SoftPhoneApplication.bCheckSettings = true;
		SoftPhoneApplication.bCheckMissedCalls = true;
		SoftphoneDialog.iLoadVM = -1;
		SoftphoneDialog.sGroupModeNumber = null;
		SoftphoneDialog.sGroupModeIdx = null;
		SoftphoneDialog.sSystemInfo = null;
		SoftPhoneApplication.sMyName = null;
		SoftPhoneApplication.sMyExtn = null;
		// grpdevices must be non-null here, unlike the chat lists below, which are null-checked.
		grpdevices.clear();
		SoftphoneDialog.MSNIdx.clear();
		SoftphoneDialog.MSNName.clear();
		SoftphoneDialog.MSNNumber.clear();
		SoftphoneDialog.MSNDefault = 0;
		if (SoftPhoneApplication.chatMsgs != null)
			SoftPhoneApplication.chatMsgs.clear();
		if (SoftPhoneApplication.newChatMsgs != null)
			SoftPhoneApplication.newChatMsgs.clear();
		if (SoftPhoneApplication.chatConvs != null)
			SoftPhoneApplication.chatConvs.clear();
		SoftPhoneApplication.getAppContext().delete_cache();
		ViewPagerAdapter.lChats = -1;
	}

	/**
	 * Layout resource id last passed to setContentView, -1 before any.
	 */
	public static int iLastView = -1;
	public static String sessionUrl = null;
	public static SoftPhoneActivity softphoneActivity = null;

	public static boolean bUnlocked = false;

	static private SQLiteDatabase database = null;
	public static Toolbar myToolbar = null;


	private SoftPhoneApplication app;
	public static String sUsersLookupKey = null, sContactLookupKey = null, sFavouriteLookupKey = null,
			sRecentLookupKey = null;
	public static boolean bRecentAdapterCleared = true;
	public static ArrayList<SpeedDial> speedDials = null;

	private static WebView myWebView = null;

	/**
	 * Empties the table before inserting, so speeddials holds at most one row and index 0 is the
	 * only one getSpeedDialAuthkey can find.
	 */
	public static void addSpeedDial(String name, String number, String authkey) {
		if(database == null)
			return;
		database.delete("speeddials", null, null);
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("number", number);
		values.put("authkey", authkey);
		database.insert("speeddials", null, values);
	}

	/**
	 * Column indexes 0 to 3 follow the order of allColumns: _id, name, number, authkey.
	 */
	private static SpeedDial cursorToSpeedDial(Cursor cursor) {
		SpeedDial mSpeedDial = new SpeedDial();
		mSpeedDial.setId(cursor.getLong(0));
		mSpeedDial.setName(cursor.getString(1));
		mSpeedDial.setNumber(cursor.getString(2));
		mSpeedDial.setAuthkey(cursor.getString(3));
		return mSpeedDial;
	}
}

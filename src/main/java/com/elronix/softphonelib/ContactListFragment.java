package com.elronix.softphonelib;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

import java.io.InputStream;

/**
 * Lists the phone's contacts by name, optionally filtered by name. A click stores the contact's
 * lookup key, name and photo in statics, where ContactDetailsFragment reads them.
 */
public class ContactListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String CLF = "ConList";

	/**
	 * -1 means no saved position. A click sets it, and the next load restores it once and resets
	 * it.
	 */
	private static int sPosition = -1;
	public static String sName;
	/**
	 * null makes the details view fall back to a generated avatar.
	 */
	public static Bitmap photo = null;
	public static boolean bReturn = false;
	/**
	 * Name filter used by the next onCreateLoader; null means no filter.
	 */
	static String mSearchString = null;

	public static void jumpToName(String search) {
		// The filter is kept only when non-empty and the list view exists; it takes effect when
		// the pager rebuilds this page.
		if (search == null || search.length() == 0 || listView == null) mSearchString = null;
		else mSearchString = search;
	}

	/**
	 * onListItemClick reads by index: 1 is the lookup key, 2 the display name, 3 the full photo
	 * URI.
	 */
	private static final String[] PROJECTION = {
			Contacts._ID, Contacts.LOOKUP_KEY,
			Contacts.DISPLAY_NAME,
			Contacts.PHOTO_URI,
			Contacts.PHOTO_THUMBNAIL_URI };
	private static final String SORT =
			Contacts.DISPLAY_NAME + " ASC";

	private static final String[] FROM = {
			Contacts.DISPLAY_NAME,
			Contacts.PHOTO_THUMBNAIL_URI };

	private static final int[] TO = { R.id.text_name, R.id.contact_thumbnail };

	private TextView noConText1 = null;
	private TextView noConText2 = null;
	private ImageView noConImage;
	// Static so the static jumpToName can check whether a view exists.
	private static ListView listView;

	private SimpleCursorAdapter mAdapter;
	Animation scaleUp;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAdapter = new ExtendedCursorAdapter(getActivity(),R.layout.contacts_list_item, null, FROM, TO, 0);
	}

	@SuppressLint("CutPasteId")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FirebaseCrashlytics.getInstance().setCustomKey("view","consFrag");
		View view = inflater.inflate(R.layout.fav_list_button, container, false);

		Button goto_keypad = (Button) view.findViewById(R.id.keypad1);
		scaleUp = AnimationUtils.loadAnimation(getActivity(),R.anim.zoom_in);
		goto_keypad.startAnimation(scaleUp);
		goto_keypad.setOnClickListener(SoftPhoneActivity.softphoneActivity); // When touched, we want to go back to keypad

		Button go_call = (Button) view.findViewById(R.id.return1);
		if (go_call != null)
		{
			// The return button shows only while another call is on hold.
			if (SoftPhoneActivity.apps != null
					&& SoftPhoneActivity.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, AppStates.ST_HOLD, false))
			{
				if (SoftPhoneActivity.toast1Count > 0)
					SoftPhoneActivity.toast1Count--;
				scaleUp = AnimationUtils.loadAnimation(getActivity(),R.anim.shake);
				go_call.startAnimation(scaleUp);
				go_call.setOnClickListener(SoftPhoneActivity.softphoneActivity);
			}
			else
				go_call.setVisibility(View.GONE);
		}

		listView = (ListView)view.findViewById(android.R.id.list);
		listView.setDividerHeight(0);

		noConImage = (ImageView) view.findViewById(R.id.nofavs);
		noConText1 =(TextView) view.findViewById(R.id.nofavsText1);
		noConText2 =(TextView) view.findViewById(R.id.nofavsText2);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Wraps the term for a substring match, e.g. "ann" matches "Joanna".
		String where = null;
		String[] whereArgs = null;
		if (mSearchString != null)
		{
			where = Contacts.DISPLAY_NAME + " LIKE ?";
			whereArgs = new String[] { "%" + mSearchString + "%" };
		}
		return new CursorLoader(getActivity(), Contacts.CONTENT_URI,
				PROJECTION, where, whereArgs, SORT);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		mAdapter.swapCursor(data);
		// An active search with no hits still shows the empty list rather than the placeholder.
		if (mAdapter.getCount() > 0 || mSearchString != null)
		{
			listView.setVisibility(View.VISIBLE);
			noConImage.setVisibility(View.GONE);
			noConText1.setVisibility(View.GONE);
			noConText2.setVisibility(View.GONE);
		}
		else
		{
			listView.setVisibility(View.GONE);
			noConImage.setVisibility(View.VISIBLE);
			noConText1.setVisibility(View.VISIBLE);
			noConText2.setVisibility(View.VISIBLE);
		}
		if (sPosition != -1)
		{
			listView.setSelection(sPosition);
			sPosition = -1;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mAdapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		sPosition = position;
		Cursor cursor = mAdapter.getCursor();
		// Cleared first, so a null cursor or a failed photo read leaves nothing from an earlier
		// click.
		SoftPhoneActivity.sContactLookupKey = null;
		photo = null;
		if (cursor != null)
		{
			cursor.moveToPosition(position);
			SoftPhoneActivity.sContactLookupKey = cursor.getString(1);
			bReturn = false;
			sName = cursor.getString(2);
			String ph = cursor.getString(3);
			if (ph != null)
			{
				ContentResolver cr = getContext().getContentResolver();
				// Any failure here leaves photo null, and the default avatar is used.
				try
				{
					InputStream inputStream = cr.openInputStream(Uri.parse(ph));
					photo = BitmapFactory.decodeStream(inputStream);
				}
				catch (Exception e)
				{
					if (SoftPhoneApplication.bLog)
						Log.e(CLF, "except after photo\n");
				}
			}
			// 1 also closes the search bar, as the users list does; going back on this page
			// puts it up again.
			SoftPhoneActivity.adapterDataSetChanged(1);
		}
	}
}

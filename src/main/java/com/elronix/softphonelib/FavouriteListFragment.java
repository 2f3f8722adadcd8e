package com.elronix.softphonelib;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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
 * Lists starred contacts and shows an empty-state image and texts when there are none. A click
 * stores the contact's lookup key, name and photo in statics, where FavouriteDetailsFragment reads
 * them.
 */
public class FavouriteListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String FLF = "FavList";

	/**
	 * -1 means no saved position. A click sets it, and the next load restores it once and resets
	 * it.
	 */
	public static int sPosition = -1;
	public static String sName;
	/**
	 * null makes the details view fall back to a generated avatar.
	 */
	public static Bitmap photo = null;	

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

	/**
	 * FROM and TO pair by index: the name goes to text_name and the thumbnail to
	 * contact_thumbnail.
	 */
	private static final String[] FROM = {
			Contacts.DISPLAY_NAME,
			Contacts.PHOTO_THUMBNAIL_URI };

	private static final int[] TO = { R.id.text_name, R.id.contact_thumbnail };

	private TextView noFavText1 = null;
	private TextView noFavText2 = null;

	private ImageView noFavImage;
	// Keep beginning listview selection position between use of any displays other than listview of favourites
	public static boolean bReturn = false;
	// This is a handle to the ListView we need to keep track of when handling no fovs display
	private static ListView listView;

	private SimpleCursorAdapter mAdapter;
    Animation scaleUp;

    // Called only once during the creation of the fragment
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Put a binding to the field of database contacts
        mAdapter = new ExtendedCursorAdapter(getActivity(),R.layout.contacts_list_item, null, FROM, TO, 0);
    }

	@SuppressLint("CutPasteId")
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FirebaseCrashlytics.getInstance().setCustomKey("view","favsFrag");
		View view = inflater.inflate(R.layout.fav_list_button, container, false);
		
		Button goto_keypad = (Button) view.findViewById(R.id.keypad1);
		scaleUp = AnimationUtils.loadAnimation(getActivity(),R.anim.zoom_in);
		goto_keypad.startAnimation(scaleUp);
	
		goto_keypad.setOnClickListener(SoftPhoneActivity.softphoneActivity); // When touched, we want to go back to keypad		
		Button go_call = (Button) view.findViewById(R.id.return1);
		if (go_call != null)
		{
			if (SoftPhoneActivity.apps != null)
			{
				// The return button shows only when GetAnyStates is true. Each time it shows,
				// toast1Count drops by one, but never below zero.
				if (SoftPhoneActivity.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, AppStates.ST_HOLD, false))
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
			else
				go_call.setVisibility(View.GONE);
		}

		// ListFragment needs its ListView to carry the android.R.id.list id in a custom layout.
		listView = (ListView)view.findViewById(android.R.id.list);
		listView.setDividerHeight(0);

		// Save these here for display alternative
		noFavImage = (ImageView) view.findViewById(R.id.nofavs);			
		noFavText1 =(TextView) view.findViewById(R.id.nofavsText1);			
		noFavText2 =(TextView) view.findViewById(R.id.nofavsText2);
		// End of save these here for display alternative
	    return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Always call the super method first
		super.onActivityCreated(savedInstanceState);
	    // Initializes the loader
	    setListAdapter(mAdapter);
	    getLoaderManager().initLoader(0, null, this);
	}
	
	// Called just before the Fragment displays its UI
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
		// This is called when a new Loader needs to be created.  This
		// fragment only has one Loader, so we don't care about the ID.
		Uri baseUri;
		baseUri = ContactsContract.Contacts.CONTENT_URI;

		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the starred contacts being displayed.
		return new CursorLoader(getActivity(), baseUri,
		        PROJECTION, "STARRED='1'", null, SORT);
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
		// This is the data from the database
		mAdapter.swapCursor(data);
		// With no rows, the list is hidden and the empty-state views are shown instead.
		if (mAdapter.getCount() <= 0)
		{
			listView.setVisibility(View.GONE); 
			noFavImage.setVisibility(View.VISIBLE);
			noFavText1.setVisibility(View.VISIBLE);
			noFavText2.setVisibility(View.VISIBLE);
		}
		else
		{
			listView.setVisibility(View.VISIBLE);
			noFavImage.setVisibility(View.GONE);
			noFavText1.setVisibility(View.GONE);
			noFavText2.setVisibility(View.GONE);
		}
		// Return the listView to the entry used last, if one was kept
		if (sPosition != -1)
		{
			listView.setSelection(sPosition);
			sPosition = -1;
		}  
    }

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
    {
		// This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
		mAdapter.swapCursor(null);
    }

	@Override 
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Keep track of which main entry we used
		sPosition = position;
		// Get and use some details for display fields
		l.getAdapter().getItem(position);
		Cursor cursor = mAdapter.getCursor();
		// These are cleared first, so a null cursor or a failed photo read leaves nothing from an
		// earlier click.
		SoftPhoneActivity.sFavouriteLookupKey = null;
		photo = null;
		if (cursor!=null)
		{
			// The adapter is bound to this same cursor, so the list position is also the cursor
			// row.
			cursor.moveToPosition(position);
			cursor.getLong(0);
			SoftPhoneActivity.sFavouriteLookupKey=cursor.getString(1);
			bReturn = false;
			sName = cursor.getString(2);
			String ph = cursor.getString(3);
			// Deal with the photo hopefully
			if (ph != null)
			{
				Uri ud = Uri.parse(ph);
				ContentResolver cr = getContext().getContentResolver();
				// Any failure here leaves photo null, and the default avatar is used.
				try (InputStream inputStream = cr.openInputStream(ud))
				{
					photo = BitmapFactory.decodeStream(inputStream); // URI
				}
				catch (Exception e)
				{
					if (SoftPhoneApplication.bLog)
						Log.e(FLF, "except after photo\n");
				}
			}
			SoftPhoneActivity.adapterDataSetChanged(0);
		}
	}
}

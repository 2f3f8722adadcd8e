/*
 * Loads every data row of one contact from the contacts provider, picks out the contact's name and
 * phone numbers, and lists the numbers so that a tap places a call. onCreateView runs before
 * onActivityCreated and builds the views and the adapter that the loader callbacks later fill.
 * onActivityCreated takes the lookup key from SoftPhoneActivity.sContactLookupKey and starts the
 * loader. onLoadFinished walks each row's columns, sets the name text and adds one "number (type)"
 * string per distinct digit sequence to the list behind the adapter. onItemClick turns a list
 * entry back into a dialable number and hands it to the activity.
 */
package com.elronix.softphonelib;

import Helper.ContactHelper;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

/**
 * This fragment shows the details of a selected contact. It extracts details from the contacts
 * provider, and the results are displayed in a ListView.
 */
public class ContactDetailsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,AdapterView.OnItemClickListener {
	// Defines a string that contains the selection clause
	private static final String SELECTION = Data.LOOKUP_KEY + " = ?";

	/**
	 * Columns are read by position in onLoadFinished: index 0 is _ID, 1 is MIMETYPE, and 2 onward
	 * are DATA1 to DATA15. A MIME type column is therefore always followed directly by that row's
	 * DATA1 value, and reordering this array changes which column the name and phone flags pick
	 * up.
	 */
	private static final String[] PROJECTION =
	{  
	        Data._ID,
	        Data.MIMETYPE,
	        Data.DATA1, 
	        Data.DATA2,
	        Data.DATA3,
	        Data.DATA4,
	        Data.DATA5,
	        Data.DATA6,
	        Data.DATA7,
	        Data.DATA8,
	        Data.DATA9,
	        Data.DATA10,
	        Data.DATA11,
	        Data.DATA12,
	        Data.DATA13,
	        Data.DATA14,
	        Data.DATA15 };
	
	// Rows are sorted by mime type
	private static final String SORT_ORDER = ContactsContract.Data.MIMETYPE;

	/**
	 * Single-slot argument array for SELECTION; onCreateLoader overwrites the slot with mLookupKey
	 * before each query.
	 */
	private String[] mSelectionArgs = { "" };
	/**
	 * Static, so every instance of this fragment shares one avatar view, which onCreateView sets
	 * again each time a view is built.
	 */
	static ImageView avatarImageView;
  	private TextView contactOrNameTextView;
    /**
     * Copied from SoftPhoneActivity.sContactLookupKey in onActivityCreated and used as the query's
     * only selection argument.
     */
    private String mLookupKey;
  	
  	// Array Adaptor for the Contact Name and Details listView
    ArrayAdapter<String> adaptor;
    Animation slideDownAnimation;
    /**
     * Used for two animations: onCreateView loads it for the name text and then reloads it for the
     * list, so afterwards it holds the list's instance.
     */
    Animation sideSlideAnimation;    
    // Defines global variables to these fragments
    final ArrayList<String> list = new ArrayList<String>();
  
    private ListView listView = null;
    
    /**
     * The id of the loader started in onActivityCreated; onCreateLoader returns null for any
     * other id.
     */
    final int DETAILS_QUERY_ID = 0;

    /**
     * Starts the details query only when a lookup key has been set; without one no loader runs and
     * the list stays empty. initLoader reuses an existing loader with the same id, so a recreated
     * view receives the last result instead of a fresh query.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Always call the super method first
        super.onActivityCreated(savedInstanceState);
        if (SoftPhoneActivity.sContactLookupKey != null) {
            mLookupKey = SoftPhoneActivity.sContactLookupKey;
            LoaderManager loaderManager = getLoaderManager();
            loaderManager.initLoader(DETAILS_QUERY_ID, null, this);
        }
    }


    /**
     * Builds the layout, starts the entrance animations, binds the shared list to the adapter and
     * picks the avatar. Because it runs before onActivityCreated, adaptor and
     * contactOrNameTextView already exist when the loader callbacks use them.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Records which screen is showing, so crash reports carry it.
    	FirebaseCrashlytics.getInstance().setCustomKey("view", "consDetail");

        // Stays 0 when ContactListFragment.sName is null, which selects picture0 below unless a
        // photo exists.
        int pic = 0;
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.favourite_details_fragmentf, container, false);

        // Detail Contact Name text view
        contactOrNameTextView = (TextView) v.findViewById(R.id.contactOrNameText);
  		
  		// Apply slide animation to contact details name.
  		sideSlideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
  		contactOrNameTextView.startAnimation(sideSlideAnimation);
	    avatarImageView = (ImageView) v.findViewById(R.id.userOrContactAvatar);
  		
        // Load the animation like this
  		slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        
        // Animate the avatar image
  		avatarImageView.startAnimation(slideDownAnimation);
  		
        // Gets a handle to the ContactDetails ListView
        listView = (ListView) v.findViewById(R.id.detailsListView);
	        
        // Apply slide animation to the list.        
        sideSlideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        listView.startAnimation(sideSlideAnimation);
        
        // Define an ArrayAdapter that maps the contacts name and details
        adaptor = new DetailArrayAdapter(getActivity(),R.layout.details_list_item,list);
        // Sets the adapter for the ListView
        listView.setAdapter(adaptor);

        // The fragment itself handles taps on entries; see onItemClick.
        listView.setOnItemClickListener(this);

        // Use the contact photo, or a picture chosen from the contact name
        if (ContactListFragment.sName != null) {
            pic = ContactHelper.getIntPic(ContactListFragment.sName);
        }
        // A contact photo takes priority. Otherwise the picture index is pic modulo
        // SoftPhoneActivity.rivNum: results 0 to 5 map to picture0 to picture5, and any other
        // result maps to picture6.
        if (ContactListFragment.photo != null) {
            avatarImageView.setImageBitmap(ContactListFragment.photo);
        } else {
            switch (pic%SoftPhoneActivity.rivNum) {
	            case 0: avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0)); break;
	            case 1: avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1)); break;
	            case 2: avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2)); break;
	            case 3: avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3)); break;
	            case 4: avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4)); break;
	            case 5: avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5)); break;
	            default: avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture6));
	        }
        }
        
    	return v;
    }
     
    /**
     * Called by initLoader for DETAILS_QUERY_ID. The list is cleared first so no entries from an
     * earlier contact remain while the new query runs. The query returns every Data row whose
     * LOOKUP_KEY matches, one per data item of the contact, ordered by MIME type.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	list.clear();
    	
        // Choose the proper action
        switch (id) {
        	case DETAILS_QUERY_ID:
            // Sets the selection argument to the Lookup Key
            mSelectionArgs[0] = mLookupKey;
            // Starts the query
            return new CursorLoader(
                    getActivity(),
                    Data.CONTENT_URI,
                    PROJECTION,
                    SELECTION,
                    mSelectionArgs,
                    SORT_ORDER
            );
            
	         // This fragment starts no loader with any other id.
	         default:
	         	return null;
        }     
      }

    /**
     * Rebuilds the list from scratch on each delivery. CursorLoader delivers again when the
     * contacts data changes, so clearing first keeps entries from doubling.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
    	list.clear();
 		
        int id = loader.getId();
        // Process the resulting Cursor here.   
        String type = "";
        // Set to 1 by a phone MIME type column, so the next column read is handled as a number; it
        // returns to 0 once that column has been processed.
        int iPhoneFlag = 0;
        // Declared outside the row loop, so it keeps the first non-empty name across rows and
        // later name rows do not replace it.
        String strName = "";
        switch (id) {
        case (DETAILS_QUERY_ID):
        	
            // Moves to position 0 in the data; an empty result leaves the list empty.
            if (cursor.moveToFirst()) {
                // Set to 1 when a column ends with "name" but not "nickname", as the
                // structured-name MIME type does. The column after it, DATA1 (the full display
                // name), is then taken as the name.
                int iNameFlag = 0;
                do {
                    // Read the columns of the current row until a null column is reached
                    int x = 0;
                    String s;
                    // Walks a row's columns left to right from _ID and stops at the first null
                    // value, so the scan of a row ends at its first empty column.
                    do {
                        s = cursor.getString(x++);
                        	
                        // This branch is checked first, so while the name is still missing, the
                        // column after a name MIME type is never treated as a phone number.
                        if (iNameFlag > 0 && strName.length() == 0) {
                            if (s != null && s.length() > 0) {
                                strName = s;
                                contactOrNameTextView.setText(strName);
                            }
                            iNameFlag--;
                        } else if (iPhoneFlag > 0) {
                            if (s != null) {
                                String typeStr = "";

                                boolean ptFound = false; // phone types
                                // Digits only, used below to detect the same number stored in
                                // another format; for example "01-234" and "01 234" both give
                                // "01234".
                                String sDigits = s.replaceAll("[^0-9]", "");// extract digits from original

                                // The column after the number is DATA2, the phone type code. x
                                // moves past it so the scan continues after the type.
                                type = cursor.getString(x++);
                                // Single-character codes follow the provider's Phone.TYPE values
                                // (1 home, 2 mobile and so on). Code 0 marks a custom type whose
                                // label is read from the next column, DATA3. Its parentheses are
                                // removed so that the suffix's "(" stays the last one in the
                                // entry.
                                if (type != null && type.length() == 1) {
                                    switch (type.charAt(0)) {
                                        case '1':
                                            ptFound = true;
                                            typeStr = " (home)";
                                            break;
                                        case '2':
                                            ptFound = true;
                                            typeStr = " (mobile)";
                                            break;
                                        case '3':
                                            ptFound = true;
                                            typeStr = " (work)";
                                            break;
                                        case '4':
                                            ptFound = true;
                                            typeStr = " (work fax)";
                                            break;
                                        case '5':
                                            ptFound = true;
                                            typeStr = " (home fax)";
                                            break;
                                        case '6':
                                            ptFound = true;
                                            typeStr = " (pager)";
                                            break;
                                        case '7':
                                            ptFound = true;
                                            typeStr = " (other)";
                                            break;
                                        case '8':
                                            ptFound = true;
                                            typeStr = " (callback)";
                                            break;
                                        case '9':
                                            ptFound = true;
                                            typeStr = " (car)";
                                            break;
                                        case '0': // custom type
                                            type = cursor.getString(x++);
                                            if (type != null) {
                                                ptFound = true;
                                                type = type.replace("(", "");
                                                type = type.replace(")", "");
                                                typeStr = " (" + type + ")";
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (type != null && type.length() == 2) { // two digit phone type e.g. 11, 13 etc.
                                    if (type.charAt(0) == '1') {
                                        ptFound = true;
                                        switch (type.charAt(1)) {
                                            case '0':
                                                typeStr = " (company main)";
                                                break;
                                            case '1':
                                                typeStr = " (isdn)";
                                                break;
                                            case '2':
                                                typeStr = " (main)";
                                                break;
                                            case '3':
                                                typeStr = " (other fax)";
                                                break;
                                            case '4':
                                                typeStr = " (radio)";
                                                break;
                                            case '5':
                                                typeStr = " (telex)";
                                                break;
                                            case '6':
                                                typeStr = " (tty ttd)";
                                                break;
                                            case '7':
                                                typeStr = " (work mobile)";
                                                break;
                                            case '8':
                                                typeStr = " (work pager)";
                                                break;
                                            case '9':
                                                typeStr = " (assistant)";
                                                break;
                                            default:
                                                ptFound = false;
                                                break;
                                        }
                                    } else if (type.charAt(0) == '2' && type.charAt(1) == '0') // mms phone
                                    {
                                        ptFound = true;
                                        typeStr = " (mms)";
                                    }
                                }
                                // The existing entries are compared on their digits, without
                                // their type suffix.
                                boolean bFound = false;
                                // check if same digits already exist
                                for (int xx = 0; xx < list.size(); xx++) {
                                    // Every stored entry ends with a " (type)" suffix, so the text
                                    // before its last "(" is the number as shown, and its digits
                                    // are compared with sDigits. For example, a new "01 234"
                                    // compared against an existing "01234 (mobile)" gives "01234"
                                    // both times and is skipped. Each distinct digit sequence
                                    // therefore appears once, carrying the type of its first row.
                                    String sExt = list.get(xx).substring(0, list.get(xx).lastIndexOf("(")).replaceAll("[^0-9]", ""); // check digits only of original
                                    if (sDigits.equals(sExt)) {
                                        bFound = true;
                                        break;
                                    }
                                }
                                if (!bFound) {
                                    if (ptFound)
                                        s = s + typeStr;
                                    else
                                        s = s + " (unknown)";
                                    list.add(s);
                                }
                                // continue scanning from the phone type column
                                s = type;
                            }
                            // Only one number is consumed per phone MIME type; resetting here
                            // stops later columns from being read as numbers.
                            iPhoneFlag = 0;
                        }

                        // The flags are set after the branches above, so they act on the next
                        // column read, not on the current one.
                        if (s != null && s.endsWith("name") && !s.endsWith("nickname"))
                            iNameFlag = 1;
                        if (s != null && s.endsWith("phone_v2"))
                            iPhoneFlag = 1;
                    } while (s != null);
                } while (cursor.moveToNext());
            }
            break;
        }
    	// Tells the ListView to redraw from the rebuilt list, including when the cursor was empty
    	// and the list is now empty.
    	adaptor.notifyDataSetChanged();
    }
    
    /**
     * Nothing is released here: the list keeps its entries after a reset, and this fragment holds
     * no reference to the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        switch (id) {
        case (DETAILS_QUERY_ID):
        break;
        }
    }
    
    // Click on a contact will call that contact.
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Entries have the form "number (type)", so the text before the last "(" is the stored
        // number. Keeping only digits, +, * and # turns "+12 345-6 (mobile)" into "+123456". An
        // entry with none of these characters, or no activity to call from, does nothing.
        if (position < list.size()) {
            String item = list.get(position);
            String number = item.substring(0, item.lastIndexOf("("));
            number = number.replaceAll("[^0-9+*#]", "");
            if (number.length() > 0 && SoftPhoneActivity.softphoneActivity != null) {
                // When MSN support is on, SoftphoneDialog.MSNIdx holds more than one entry and MSN
                // selection is enabled, the number is placed on the keypad screen instead of being
                // dialled at once.
                if (SoftPhoneApplication.bMSNSupport && SoftphoneDialog.MSNIdx.size() > 1 &&
                    SoftPhoneApplication.getAppContext().getSelectMSN()) {
                    SoftPhoneActivity.keypad_number = number;
                    SoftPhoneActivity.softphoneActivity.changeDisplay(R.layout.phone_keypada);
                } else {
                    SoftPhoneActivity.softphoneActivity.makeCall(number);
                }
            }
        }
    }
}

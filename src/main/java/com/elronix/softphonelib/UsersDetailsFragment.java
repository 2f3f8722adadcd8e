/*
 * Shows the user picked in the users list: a name, an avatar, an optional favourite star and a
 * tappable list of that user's numbers. onCreateView builds the views and picks the avatar from
 * the name and number that UsersListFragment stored statically, matching them, while holding a
 * semaphore, against SoftphoneDialog's internal contact lists. onActivityCreated starts a loader
 * only when SoftPhoneActivity.sUsersLookupKey is set. onCreateLoader then queries UsersProvider
 * for rows whose code equals that key, and onLoadFinished fills the shared static number list and
 * the name text. Tapping a number either dials it or hands it to the keypad so a line can be
 * chosen.
 */
package com.elronix.softphonelib;

import Helper.ContactHelper;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

public class UsersDetailsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /*
     * Defines the array to hold values that replace the ?
     */
    private String[] mSelectionArgs = { "" };
    /*
     * Id of the loader that queries the selected user
     */
    final int DETAILS_QUERY_ID = 0;
    /**
     * The single placeholder is filled from mLookupKey in onCreateLoader, so only rows of the
     * selected user come back.
     */
    private static final String SELECTION = "code = ?";
    
    private ListView lv=null;
    private ImageView iv;
    private TextView tv;
    private String mLookupKey;
    
    Animation slideSide;
    Animation slideDown;
    Animation scaleUp;
    
    /**
     * Backs the adapter with one number per loaded row. It is static, so every instance shares it,
     * and it is cleared when a loader is created and again when results arrive, so numbers of a
     * previous user are dropped before new ones are added.
     */
    static final ArrayList<String> list = new ArrayList<String>();
    /**
     * Index of the matching entry in SoftphoneDialog's internal contact lists. It is reset to -1
     * on every onCreateView and stays -1 when no name and extension pair matches; the star button
     * is shown only for a real index.
     */
    public static int iSelectedIdx = -1;
    
    ArrayAdapter<String> adaptor;
    
    // COLUMNS PROJECTION
    String[] PROJECTION=new String[] {
        "_id",
        "code",
        "name",
        "number",
        "photo",
        "type",
        "fav"
    };    
        
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lookup key is set when a user is selected in the list
        if(SoftPhoneActivity.sUsersLookupKey != null) {
            mLookupKey=SoftPhoneActivity.sUsersLookupKey;
            // The loader starts only after onCreateView has run, because onLoadFinished writes to
            // tv and to the adapter created there; with no lookup key no query runs.
            getLoaderManager().initLoader(DETAILS_QUERY_ID, null, this);
        }
    }	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 	
        // Tags crash reports with the screen being shown.
        FirebaseCrashlytics.getInstance().setCustomKey("view", "usersDetail");
	
    	// Inflate the layout for this fragment
        View detailsView = inflater.inflate(R.layout.users_details_fragmentf, container, false);
        
        tv = (TextView) detailsView.findViewById(R.id.contactOrNameText);
        slideSide= AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_side);
        tv.startAnimation(slideSide);
        
        iv = (ImageView) detailsView.findViewById(R.id.userOrContactAvatar);
        slideDown= AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_down);
        iv.startAnimation(slideDown);

        lv = (ListView) detailsView.findViewById(R.id.detailsListView);
        slideSide= AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_side);
        lv.startAnimation(slideSide);
        
        // The adapter wraps the static list directly, so onLoadFinished only has to change the
        // list and call notifyDataSetChanged.
        adaptor = new DetailArrayAdapter(getActivity(),
                 R.layout.details_list_item,
                 list);
        lv.setAdapter(adaptor);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {            	
            	// The bound check covers a click that arrives after a new load has already emptied
            	// the shared list.
            	if (position < list.size()) {
                    String number = list.get(position);
                    // Keeps only digits, plus, star and hash, e.g. "+1 (555) 010-99" becomes
                    // "+155501099"; an entry with none of these becomes empty and the tap is
                    // ignored.
                    number = number.replaceAll("[^0-9+*#]", "");
                    if (number.length()>0
                            && SoftPhoneActivity.softphoneActivity != null) {
                        // With MSN support on, more than one MSN entry and MSN selection enabled,
                        // the number is parked in keypad_number and the keypad layout is shown so
                        // a line can be chosen before dialling; otherwise the call is placed at
                        // once.
                        if (SoftPhoneApplication.bMSNSupport
                                && SoftphoneDialog.MSNIdx.size() > 1
                                && SoftPhoneApplication.getAppContext().getSelectMSN()) {
                            SoftPhoneActivity.keypad_number = number;
                            SoftPhoneActivity.softphoneActivity
                                    .changeDisplay(R.layout.phone_keypada);
                        }
                        else
                            SoftPhoneActivity.softphoneActivity.makeCall(number);
                    }
                }
            }
        });
        
        String listName=UsersListFragment.sName;
        String listNumber=UsersListFragment.sNumber;
        iSelectedIdx=-1;
        int pic_index=0;
        // With no name, pic_index stays 0, which selects the first placeholder picture below.
        if (listName != null) {
            pic_index = ContactHelper.getIntPic(listName);
        }
                
        String profilePic=null;
        String listType="0";
        if (SoftPhoneApplication.bContactPicSupport
            && SoftphoneDialog.internalContactIdx!=null) {
            try {
                // The semaphore guards the internal contact lists during the scan, and the null
                // check is repeated because it only holds once the semaphore is held.
                SoftphoneDialog.contactsem.acquire();
                if (SoftphoneDialog.internalContactIdx!=null) {
                    for (int p = 0; p < SoftphoneDialog.internalContactIdx.size(); p++) {
                        // A contact matches only when both its name and its extension equal the
                        // values picked in the list; the first match supplies the type and the
                        // favourite index.
                        if (SoftphoneDialog.internalContactNames.get(p).equals(listName)
                            && SoftphoneDialog.internalContactExtns.get(p).equals(listNumber)) {
                            listType=SoftphoneDialog.internalContactType.get(p);
                            if (SoftphoneDialog.internalContactPics.get(p).length() > 1) {
                                profilePic = SoftPhoneApplication.getAppContext().getIpAddr1();
                                int first_dot=profilePic.indexOf('.');
                                if (first_dot != -1) {
                                    String tenantDomain=profilePic.substring(0, first_dot);
                                    profilePic = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + tenantDomain + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(p);
                                }
                            }
                            iSelectedIdx=p;
                            break;
                        }
                    }
                }
                SoftphoneDialog.contactsem.release();
            } catch (InterruptedException e) {
                if (SoftPhoneApplication.bLog)
                    Log.e("USER", "Sema exception");
            }
        }
        
        // Types "3", "4" and "5" get a star button and a picture avatar; any other type, including
        // the default "0", gets only the round drawable.
        if(listType.equals("3")) {
        	if(SoftphoneDialog.internalContactFavs.size()>0) {
        		if(iSelectedIdx!=-1) {
                    scaleUp = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.zoom_in);			
        			btn = (Button)detailsView.findViewById(R.id.starButton);
       			    btn.setVisibility(View.VISIBLE);
        			btn.startAnimation(scaleUp);
        			btn.setOnClickListener(SoftPhoneActivity.softphoneActivity);
        			// A favourite flag of "0" shows the unstarred background and any other value
        			// the starred one; clicks go to the activity's shared listener.
        			if(SoftphoneDialog.internalContactFavs.get(iSelectedIdx).equals("0")) 
        				btn.setBackground(getResources().getDrawable(R.drawable.unstarred)); 
        			else 
        				btn.setBackground(getResources().getDrawable(R.drawable.starred));
         		}
        	}
        	
        	if(profilePic == null) {
   	    		// Without a profile photo, a placeholder is chosen by pic_index modulo rivNum:
   	    		// results 0 to 5 pick picture0 to picture5, and anything else, including a
   	    		// negative remainder, falls to picture6. For example, pic_index 9 with rivNum 7
   	    		// gives 2 and so picture2.
   	    		switch(pic_index % SoftPhoneActivity.rivNum) {
   	    		case 0:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0));
   	    			break;
   	    		case 1:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1));
   	    			break;
   	    		case 2:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2));
   	    			break;
   	    		case 3:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3));
   	    			break;
   	    		case 4:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4));
   	    			break;
   	    		case 5:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5));
   	    			break;
   	    		default:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture6));
   	    			break;
   	    		} 
        	}
            else {
                // The built photo URL is loaded asynchronously by Picasso into the avatar.
                Picasso.get().load(profilePic).into(iv);
            }
        }
        else if(listType.equals("4") || listType.equals("5")) {
        	if(SoftphoneDialog.internalContactFavs.size()>0) {
        		if(iSelectedIdx!=-1) {
                    scaleUp = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.zoom_in);			
        			btn = (Button)detailsView.findViewById(R.id.starButton);
       			    btn.setVisibility(View.VISIBLE);
        			btn.startAnimation(scaleUp);
        			btn.setOnClickListener(SoftPhoneActivity.softphoneActivity);
        			if(SoftphoneDialog.internalContactFavs.get(iSelectedIdx).equals("0")) 
        				btn.setBackground(getResources().getDrawable(R.drawable.unstarred)); 
        			else 
        				btn.setBackground(getResources().getDrawable(R.drawable.starred));
         		}
        	}
        	
        	if(profilePic == null) {
   	    		// Same choice as for type "3", but with the "g" variants of the placeholders.
   	    		switch(pic_index % SoftPhoneActivity.rivNum) {
   	    		case 0:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0g));
   	    			break;
   	    		case 1:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1g));
   	    			break;
   	    		case 2:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2g));
   	    			break;
   	    		case 3:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3g));
   	    			break;
   	    		case 4:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4g));
   	    			break;
   	    		case 5:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5g));
   	    			break;
   	    		default:
   	    			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture6g));
   	    			break;
   	    		} 
        	}
            else {
                Picasso.get().load(profilePic).into(iv);
            }
        }
        else {
        	iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.round));
        }
        	
    	return detailsView;
    }    
    
    /**
     * The star button is looked up and shown only for types "3" to "5" with a matched index.
     */
    private Button btn;
    
    // Called once the Loader has finished loading the cursor
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	list.clear();
        switch (loader.getId()) {
            case DETAILS_QUERY_ID:
                /*
                 * Walks through every row returned for the selected user
                 */
                if (cursor.moveToFirst()) {
                    /*
                     * Takes the name and the numbers from the first five columns of each row
                     */
                    do {
                        // column is incremented before the checks, so column 3 means index 2
                        // ("name") was just read and column 4 means index 3 ("number"). Each row
                        // adds its number to the list, and the text ends up with the name from the
                        // last row.
                        int column=0;
                        while (column < 5) {
                            String field = cursor.getString(column);
                            column++;
                            if (column == 3) {
                                tv.setText(field);
                            }
                            else if (column==4) {
                            	list.add(field);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                break;
        }
        // Refreshes the view even when the cursor had no rows, which then shows an empty list.
        adaptor.notifyDataSetChanged();
    }
    
    // Called once the framework destroys the Loader data
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing is released here; the number list keeps its contents until the next load clears
        // it.
        switch (loader.getId()) {
            case DETAILS_QUERY_ID:
                break;
        }   	
    }    

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
    	// Clearing here empties the shared list as soon as a new query starts, before any results
    	// arrive.
    	list.clear();
    	// Choose the proper action
        switch (loaderId) {
            case DETAILS_QUERY_ID:
            	
           	    // mLookupKey is copied from the activity in onActivityCreated before initLoader is
           	    // called, so it is set by the time this runs.
           	    mSelectionArgs[0] = mLookupKey;
                        
            	// Returns a new CursorLoader for querying the Users table
                return new CursorLoader(
                        getActivity(),
                        UsersProvider.CONTENT_URI, 
                        PROJECTION,                          // The columns to return for each row
                        SELECTION,                            // Selection criteria
                        mSelectionArgs,                       // Selection arguments
                        null);
            default:
                return null;
        }    	
    }
}

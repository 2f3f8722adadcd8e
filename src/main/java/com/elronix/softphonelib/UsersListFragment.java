package com.elronix.softphonelib;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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

/**
 * Lists all users, favourites first then by name ignoring case, optionally filtered by name; a
 * click stores the chosen row in statics read by UsersDetailsFragment.
 */
public class UsersListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
	
	// COLUMNS PROJECTION
	private static final String[] PROJECTION=new String[] {
	    "_id",
	    "code",
	    "name",
	    "number",
	    "photo"
    };

    /*
     * Defines the array to hold values that replace the ?
     */
    String[] mSelectionArgs = { "" };
    /**
     * Name filter used by the next onCreateLoader; null means no filter.
     */
    static String mSearchString = null;
    
    /*
     * Defines a string that specifies a sort order
     */
    private static final String SORT = "fav DESC, name COLLATE NOCASE ASC";
    
    /* The columns to be displayed
     * 
     */
    private static final String[] FROM =
        new String[] {
        		"name",
        		"number",
        		"photo"
        };
    /*
     * Defines an array that contains resource ids for the layout views
     * that get the Cursor column contents.
     */
    private static final int[] TO =
        new int[] {
        		R.id.text_name,
        		R.id.text_number,
        		R.id.contact_thumbnail
        };
    
    private SimpleCursorAdapter mAdapter;

	private ImageView nouser = null;
	private TextView nouser1 = null;
	private TextView nouser2 = null;
	
	/**
	 * Row clicked last; restored with setSelection after the next load, then reset to -1.
	 */
	public static int sPosition = -1;
	public static void jumpToName(String search) {
		// The filter is kept only when non-empty and the list view exists; it takes effect on the
		// next loader creation.
		if (search == null || search.length() == 0 || lv == null) mSearchString = null;
		else mSearchString = search;
	}
	public static String sName;
	public static String sNumber;
	public static boolean bReturn = false;
	/**
	 * Static so the static jumpToName can check whether a view exists.
	 */
	private static ListView lv = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        	
	    // For the cursor adapter, specify which columns go into which views
    	mAdapter = new ExtendedCursorAdapter(getActivity(), 
    		R.layout.users_list_item,
        	null,
        	FROM,
        	TO,
        	0);          
        mSelectionArgs = new String[1];
    }    
    
    private Button btn,btn1;
    Animation scaleUp;
    /**
     * These match PROJECTION order (_id, code, name, number); reordering PROJECTION needs these
     * changed too.
     */
    int CONTACT_ID_INDEX = 0;
	int LOOKUP_KEY_INDEX = 1;
	int DISPLAY_NAME_INDEX = 2;
	int DISPLAY_NUMBER_INDEX = 3;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
        FirebaseCrashlytics.getInstance().setCustomKey("view", "usersFrag");
	
        View view = inflater.inflate(R.layout.users_list_button, container, false);
        
        btn = (Button)view.findViewById(R.id.keypad1);		
        if (btn != null) {
            scaleUp = AnimationUtils.loadAnimation(getActivity(),
          		    R.anim.zoom_in);			
            btn.startAnimation(scaleUp);
            btn.setOnClickListener(SoftPhoneActivity.softphoneActivity);
        }

        btn1 = (Button) view.findViewById(R.id.return1);
        if(btn1 != null) {          
            // The return button is shown only while another call is on hold, and hidden with no
            // app state.
            boolean callOnHold = false;
            if(SoftPhoneActivity.apps != null) {
                // ST_HOLD: a call other than the current one is on hold
                callOnHold = SoftPhoneActivity.apps.
                    GetAnyStates(SoftphoneDialog.iCurrentApp,
                                 AppStates.ST_HOLD,
                                 false);
                if(callOnHold) {
                    // The count is decremented but never below 0.
                    if(SoftPhoneActivity.toast1Count > 0)
                        SoftPhoneActivity.toast1Count--;				
                    scaleUp = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.shake);			
                    btn1.startAnimation(scaleUp);
                    btn1.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                }
                else {
                    btn1.setVisibility(View.GONE);
                }
            }
            else {
                btn1.setVisibility(View.GONE);
            }
        }
            
		lv = (ListView) view.findViewById(android.R.id.list);
		lv.setDividerHeight(0);
		lv.setFastScrollEnabled(true);
		lv.setFastScrollAlwaysVisible(true);
		
		nouser = (ImageView) view.findViewById(R.id.nousers);
		nouser1 = (TextView) view.findViewById(R.id.nousersText1);
        nouser2 = (TextView) view.findViewById(R.id.nousersText2);
		
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
        	// Start at -1 so the first scroll event always differs from the stored value.
        	private int itemCurrent = -1;
        	private int scrollCurrent = -1;
    		
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				if(scrollCurrent != scrollState) {
					scrollCurrent = scrollState;
					// While scrolling, the bar shows "." until a row is known, then the first
					// letter of that row's name.
					if(scrollCurrent != SCROLL_STATE_IDLE) {
		        		//showFastBar
		        		TextView fastBar = (TextView) view.findViewById(R.id.alphaText);
						if(fastBar != null) {
							fastBar.setVisibility(View.VISIBLE);
							fastBar.setText(".");
							if(itemCurrent > 0) {
				        		Cursor cursor = mAdapter.getCursor();
				                if (cursor != null) {
				                	cursor.moveToPosition(itemCurrent);
				                	String name = cursor.getString(DISPLAY_NAME_INDEX);
				                	if(name != null && name.length() > 0) {
										fastBar.setVisibility(View.VISIBLE);
						        		fastBar.setText(name.substring(0, 1).toUpperCase());
				                	}
				                }
							}
						}
		        	}
		        	else {
		        		//hideFastBar
		        		TextView fastBar = (TextView) view.findViewById(R.id.alphaText);
						if(fastBar != null) {
							fastBar.setVisibility(View.INVISIBLE);
						}	
		        	}
				}					
			}
			
			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(itemCurrent != firstVisibleItem) {
					itemCurrent = firstVisibleItem;
					// Non-zero means touch scroll or fling, so the letter follows the top row,
					// e.g. "bob" shows "B".
					if(scrollCurrent > 0) {
						//showFastBar
						TextView fastBar = (TextView) view.findViewById(R.id.alphaText);
						if(fastBar != null) {
			        		Cursor cursor = mAdapter.getCursor();
			                if (cursor != null) {
			                	cursor.moveToPosition(itemCurrent);
			                	String name = cursor.getString(DISPLAY_NAME_INDEX);
			                	if(name != null && name.length() > 0) {
				                	fastBar.setVisibility(View.VISIBLE);
				                	fastBar.setText(name.substring(0, 1).toUpperCase());
			                	}
			                }								
						}
					}
				}
			}
		});
        return view;
    }    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        

		// Attach the adapter to the list
		setListAdapter(mAdapter);
		
       /*
        * Initializes the CursorLoader. The loader id
        * is eventually passed to onCreateLoader().
        */
        getLoaderManager().initLoader(0, null, this);
    }    
    
    /*
     * Callback that's invoked when the system has initialized the Loader and
     * is ready to start the query. This usually happens when initLoader() is
     * called. The loaderID argument contains the ID value passed to the
     * initLoader() call.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle arg1) {
        /*
         * Makes search string into pattern and
         * stores it in the selection array
         */
        String where = "";
        if(mSearchString != null) {
        	// Wraps the term for a substring match, e.g. "ann" becomes "%ann%" and matches
        	// "Joanna"; arguments are passed only when the where clause has a placeholder.
        	mSelectionArgs[0] = "%" + mSearchString + "%";
            where="name LIKE ?";		    	    
        }
        else {
        	mSelectionArgs[0] = "";
        }
        return new CursorLoader(
        		getActivity(),
        		UsersProvider.CONTENT_URI,
        		PROJECTION, 
        		where,
        		mSearchString == null ? null : mSelectionArgs,
        		SORT           	            
        );
    };
    
    /*
     * Callback that's invoked when the system has finished querying the table,
     * and is ready to return a cursor containing the results.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
    	// Swaps the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(cursor);
        
        // An active search with no hits still shows the empty list rather than the no-users
        // placeholder.
        if(mAdapter.getCount() > 0 || mSearchString != null) {
            lv.setVisibility(View.VISIBLE);
        	nouser.setVisibility(View.GONE);
        	nouser1.setVisibility(View.GONE);
        	nouser2.setVisibility(View.GONE);        	
        }
        else {
        	lv.setVisibility(View.GONE);
        	nouser.setVisibility(View.VISIBLE);
        	nouser1.setVisibility(View.VISIBLE);
            nouser2.setVisibility(View.VISIBLE);            
        }
        
        if(sPosition != -1) {
        	lv.setSelection(sPosition);
        	sPosition = -1;
        }
    }
    
    /*
     * Invoked when the CursorLoader is being reset. For example, this is
     * called if the data in the provider changes and the Cursor becomes stale.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        /*
         * Clears out the adapter's reference to the Cursor.
         * This prevents memory leaks.
         */
        mAdapter.swapCursor(null);
    }    
    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		sPosition = position;
        Cursor cursor = mAdapter.getCursor();
        // Cleared first so a missing cursor leaves no stale key for the details view.
        SoftPhoneActivity.sUsersLookupKey=null;
        if (cursor != null) {
        	// Gets the user details for the clicked row
            cursor.moveToPosition(position);
            // The "code" column value, matched by UsersDetailsFragment's "code = ?" selection.
            SoftPhoneActivity.sUsersLookupKey = cursor.getString(LOOKUP_KEY_INDEX);
            bReturn = false;
            sName = cursor.getString(DISPLAY_NAME_INDEX);
            sNumber = cursor.getString(DISPLAY_NUMBER_INDEX);
            SoftPhoneActivity.adapterDataSetChanged(1);
        }
	}        
}

/*
 * Shows the provider's contacts of types 3, 4 and 5 in a fast-scrolling list and lets the user
 * either open a chat with one entry or toggle entries into a multi-selection. A CursorLoader
 * queries UsersProvider, filtered by the static mSearchString when it is set, and onLoadFinished
 * hands the cursor to the adapter. Taps and long presses read the row's code column and match it
 * against the parallel lists in SoftphoneDialog, which hold each contact's index, name, extension,
 * type, picture and a "1"/"0" selected flag. refreshSelection flips that flag and swaps the row
 * thumbnail between a selected image and the contact's usual avatar. Other classes reach in
 * through the static fields to set the search text, the action button and the scroll position.
 */
package com.elronix.softphonelib;

import Helper.ContactHelper;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;

import dialog.SoftphoneDialog;

public class SelectionFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected static final String TAG = "SelectionFragment";

    /**
     * When true, a plain tap toggles selection instead of opening a chat.
     */
    public static boolean bInDialog = false;
    /**
     * Read only by onCreateLoader, so a new value applies to the next query the loader builds.
     */
    public static String mSearchString = null;

    private SimpleCursorAdapter mAdapter;
    /**
     * Static so that jumpToName can tell whether a view has been created.
     */
    private static ListView lv = null;
    private ImageView nouser = null;
    private TextView nouser1 = null;
    private TextView nouser2 = null;
    /**
     * Action button set from outside; shown while at least one contact is selected and hidden once
     * none are.
     */
    public static Button bView = null;
    /**
     * Row position saved on tap and restored once after the next load, then reset to -1.
     */
    public static int sPosition = -1;
    public static String sName;
    public static String sNumber;

    /**
     * Stores the search text only when it is non-empty and the list view exists; otherwise clears
     * the filter.
     */
    public static void jumpToName(String searchString) {
        if ((searchString == null) || (searchString.length() == 0) || (lv == null)) {
            mSearchString = null;
        } else {
            mSearchString = searchString;
        }
    }

    /**
     * Columns 0 to 3 are read by the index fields below, so their order must stay in step with
     * those indexes.
     */
    private static final String[] PROJECTION = new String[] {
            "_id", "code", "name", "number", "photo", "type"
    };
    private static final String SORT = "name COLLATE NOCASE ASC";

    /**
     * Binds the name, number and photo columns to the row views in the same order as TO.
     */
    private static final String[] FROM = new String[] { "name", "number", "photo" };
    private static final int[] TO = new int[] { R.id.text_name, R.id.text_number, R.id.contact_thumbnail };
    /**
     * Holds the single LIKE argument for the search query.
     */
    String[] mSelectionArgs;


    /**
     * Positions into PROJECTION: "_id", "code", "name", "number". LOOKUP_KEY_INDEX therefore reads
     * the "code" column, which is what gets compared with SoftphoneDialog.internalContactIdx.
     */
    int CONTACT_ID_INDEX = 0;
    int LOOKUP_KEY_INDEX = 1;
    int DISPLAY_NAME_INDEX = 2;
    int DISPLAY_NUMBER_INDEX = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts without a cursor; onLoadFinished supplies one.
        mAdapter = new ExtendedCursorAdapter(getActivity(), R.layout.users_list_item,
                null, FROM, TO, 0);
        mSelectionArgs = new String[1];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent,
                             Bundle savedInstanceState) {
        if (SoftPhoneApplication.bLog8) {
            Log.e(TAG, "onCreateView");
        }

        FirebaseCrashlytics.getInstance().setCustomKey("view", "selectFrag");

        final View v = inflater.inflate(R.layout.users_list_button, parent, false);

        Button kp =  v.findViewById(R.id.keypad1);

        if (kp != null) {
            kp.setVisibility(View.GONE);          // hidden
        }

        Button rt =  v.findViewById(R.id.return1);

        if (rt != null) {
            rt.setVisibility(View.GONE);          // hidden
        }

        // Stored in the static field as well, which makes jumpToName start accepting search text.
        lv = v.findViewById(android.R.id.list);

        lv.setDividerHeight(0);

        lv.setFastScrollEnabled(true);

        lv.setFastScrollAlwaysVisible(true);

        nouser = v.findViewById(R.id.nousers);
        nouser1 = v.findViewById(R.id.nousersText1);
        nouser2 = v.findViewById(R.id.nousersText2);

        // Shows the first letter of the top visible name in the alphaText overlay while the list
        // is moving and hides it when scrolling stops.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollCurrent = -1;
            private int itemCurrent = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Acts only on real changes of state; scrollCurrent holds the last state seen.
                if (scrollCurrent != scrollState){
                    scrollCurrent = scrollState;

                    if (scrollState != SCROLL_STATE_IDLE) {
                        TextView tvc = (TextView) v.findViewById(R.id.alphaText);

                        if (tvc != null) {
                            tvc.setVisibility(View.VISIBLE);
                            tvc.setText(".");
                            // itemCurrent is -1 until onScroll has run and is 0 at the top, so in
                            // both cases the "." placeholder stays.
                            if (itemCurrent > 0) {
                                Cursor cursor = mAdapter.getCursor();
                                if (cursor != null) {
                                    cursor.moveToPosition(itemCurrent);
                                    String name = cursor.getString(DISPLAY_NAME_INDEX);
                                    tvc.setVisibility(View.VISIBLE);
                                    tvc.setText(name.substring(0,1).toUpperCase());
                                }
                            }
                        }
                    } else {
                        TextView tva = (TextView) v.findViewById(R.id.alphaText);

                        if (tva != null) {
                            tva.setVisibility(View.INVISIBLE);
                        }
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Updates the letter only when the first visible row changes.
                if (itemCurrent != firstVisibleItem) {
                    itemCurrent = firstVisibleItem;
                    // SCROLL_STATE_IDLE is 0, so a positive value means a touch scroll or a fling
                    // is in progress.
                    if (scrollCurrent > 0) {
                        TextView tv = (TextView) v.findViewById(R.id.alphaText);
                        if (tv != null) {
                            Cursor cursor = mAdapter.getCursor();
                            if (cursor != null) {
                                cursor.moveToPosition(itemCurrent);
                                String name = cursor.getString(DISPLAY_NAME_INDEX);
                                tv.setVisibility(View.VISIBLE);
                                tv.setText(name.substring(0,1).toUpperCase());
                            }
                        }
                    }
                }
            }
        });

        // A long press always toggles selection, even when bInDialog is false and nothing is
        // selected yet.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> l, final View view, int position, long id) {
                Cursor cursor = mAdapter.getCursor();
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    final String lookupKey = cursor.getString(LOOKUP_KEY_INDEX);
                    refreshSelection(lookupKey, view);
                }
                // Returning true consumes the long press, so onListItemClick does not also fire
                // for it.
                return true;
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(mAdapter);
        // Loader id 0 with this fragment as the callbacks; if a loader with that id already exists
        // it is reused instead of being rebuilt.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // only entries of type 3, 4 and 5 are listed (4 and 5 are groups)

        String selection;
        // With search text "ann" the argument becomes "%ann%" and the clause becomes name LIKE ?
        // AND (type="3" OR type="4" OR type="5"); the brackets keep the name filter applied to all
        // three types.
        if (mSearchString != null) {
            mSelectionArgs[0] = "%"+mSearchString+"%";
            selection = "name" + " LIKE ?";
            selection = selection.concat(" AND (");
            selection = selection.concat("type"+"=\"3\"");
            selection = selection.concat(" OR ");
            selection = selection.concat("type"+"=\"4\"");
            selection = selection.concat(" OR ");
            selection = selection.concat("type"+"=\"5\")");
        } else {
            // Without a search only the type filter is used, and no selection arguments are
            // passed.
            selection = "type"+"=\"3\"";
            selection = selection.concat(" OR ");
            selection = selection.concat("type"+"=\"4\"");
            selection = selection.concat(" OR ");
            selection = selection.concat("type"+"=\"5\"");
        }

        // Rows come back sorted by name without regard to case, which the first-letter overlay
        // depends on.
        return new CursorLoader(getActivity(), UsersProvider.CONTENT_URI, PROJECTION, selection,
                (mSearchString == null ? null : mSelectionArgs), SORT);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        lv.setVisibility(View.VISIBLE);
        // The empty-list placeholder views are hidden after every load, whatever the row count.
        nouser.setVisibility(View.GONE);
        nouser1.setVisibility(View.GONE);
        nouser2.setVisibility(View.GONE);
        // Restores the row tapped before the list was reloaded, then clears the value so later
        // loads do not jump again.
        if (sPosition != -1) {
            lv.setSelection(sPosition);
            sPosition = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor when the loader resets.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Saved before anything else so the position survives a reload caused by leaving for the
        // chat screen.
        sPosition = position;
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null) {
            cursor.moveToPosition(position);
            final String lookupKey = cursor.getString(LOOKUP_KEY_INDEX);

            sName = cursor.getString(DISPLAY_NAME_INDEX);
            sNumber = cursor.getString(DISPLAY_NUMBER_INDEX);

            // Finds the first selected entry; i equals the list size only when nothing is
            // selected.
            int i = 0;
            while (i < SoftphoneDialog.internalContactIdx.size()
                    && (!SoftphoneDialog.internalContactSelected.get(i).equals("1"))) {
                i += 1;
            }

            // In dialog mode, or while any selection exists, a tap toggles selection; otherwise it
            // tries to open a chat.
            if ( bInDialog){
                refreshSelection(lookupKey, v);
            } else {
                if (i == SoftphoneDialog.internalContactIdx.size()) {
                    for (int idx = 0; idx < SoftphoneDialog.internalContactIdx.size(); idx++) {
                        // The name and extension must both match. Type 3 opens the chat with
                        // selectedAdhoc "1"; types 4 and 5 open it with "0", but only when the
                        // entry's index also appears in SoftPhoneActivity.grpmembers.
                        if (SoftphoneDialog.internalContactNames.get(idx).equals(sName)
                                && SoftphoneDialog.internalContactExtns.get(idx).equals(sNumber)
                                && (SoftphoneDialog.internalContactType.get(idx).equals("3"))) {
                            Intent intent = new Intent(SoftPhoneApplication.getAppContext(), ActivityStyledContacts.class);
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            intent.putExtra("selectedDevIdx", SoftphoneDialog.internalContactIdx.get(idx));
                            intent.putExtra("selectedAdhoc", "1");
                            startActivity(intent);
                            return;
                        } else if (SoftphoneDialog.internalContactNames.get(idx).equals(sName)
                                && SoftphoneDialog.internalContactExtns.get(idx).equals(sNumber)
                                && ((SoftphoneDialog.internalContactType.get(idx).equals("4"))
                                || (SoftphoneDialog.internalContactType.get(idx).equals("5")))) {

                            // Compares the numeric group index with the string index parsed as an
                            // int; Integer.parseInt throws on a non-numeric index.
                            for (int i2 = 0; i2 < SoftPhoneActivity.grpmembers.size(); i2++) {
                                if (SoftPhoneActivity.grpmembers.get(i2).getIdx() == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(idx))) {
                                    Intent intent = new Intent( SoftPhoneApplication.getAppContext(), ActivityStyledContacts.class);
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                    intent.putExtra("selectedDevIdx",SoftphoneDialog.internalContactIdx.get(idx));
                                    intent.putExtra("selectedAdhoc","0");
                                    startActivity(intent);

                                    return;
                                }
                            }
                        }
                    }
                } else {
                    refreshSelection(lookupKey, v);
                }
            }
        }
    }

    /**
     * Toggles the selected flag of the first entry whose index equals lookupKey and redraws the
     * thumbnail inside row view v. If no entry matches, nothing changes.
     */
    void refreshSelection(final String lookupKey, final View v) {
        if (SoftPhoneApplication.bLog8) {
            Log.e(TAG, "refreshSelection " + lookupKey);
        }

        // Types 4 and 5 mark a group, which picks the "g" variant of each image.
        boolean isGroup = false;

        for (int i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++) {
            if (SoftphoneDialog.internalContactIdx.get(i).equals(lookupKey)) {

                if (SoftphoneDialog.internalContactType.get(i).equals("4")
                        || (SoftphoneDialog.internalContactType.get(i).equals("5"))) {
                    isGroup = true;
                }

                // An entry that is already selected is cleared, and its usual avatar is rebuilt
                // from the name shown in the row.
                if (SoftphoneDialog.internalContactSelected.get(i).equals("1")) {
                    //unselect
                    SoftphoneDialog.internalContactSelected.set(i, "0");

                    int iPic = -1;
                    String sPic = null;

                    ImageView cView = (ImageView) v.findViewById(R.id.contact_thumbnail);
                    if (cView != null) {
                        TextView nView = (TextView) v.findViewById(R.id.text_name);
                        if (nView != null) {
                            String customerName = nView.getText().toString();

                            // Picks one of the local blank avatars: for example, a hash of 9 with
                            // rivNum 7 gives index 2.
                            iPic = ContactHelper.getIntPic(customerName) % SoftPhoneActivity.rivNum;

                            try {
                                // The semaphore guards the shared contact lists while they are
                                // scanned; only the first entry whose name matches is used.
                                SoftphoneDialog.contactsem.acquire();
                                if (SoftphoneDialog.internalContactIdx != null) {
                                    for (int iC = 0; iC < SoftphoneDialog.internalContactIdx.size(); iC++) {
                                        if (SoftphoneDialog.internalContactNames.get(iC).equals(customerName)) {
                                            if ((SoftphoneDialog.internalContactType.get(iC).equals("4"))
                                                    || (SoftphoneDialog.internalContactType.get(iC).equals("5"))) {
                                                isGroup = true;
                                            } 
                                            if ((SoftphoneDialog.internalContactType.get(iC).equals("2"))
                                                || (SoftphoneDialog.internalContactType.get(iC).equals("3"))
                                                || (SoftphoneDialog.internalContactType.get(iC).equals("4"))
                                                || (SoftphoneDialog.internalContactType.get(iC).equals("5"))) {
                                                if (SoftPhoneApplication.bContactPicSupport && (SoftphoneDialog.internalContactPics.get(iC).length() > 1)) {
                                                    sPic = SoftPhoneApplication.getAppContext().getIpAddr1();
                                                    int index = sPic.indexOf('.');

                                                    if (index != -1) {
                                                        String petitSection = sPic.substring(0, index);
                                                        sPic = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + petitSection + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(iC);
                                                    }                                                }
                                            } else {
                                                // Other types get no generated avatar, which leads
                                                // below to the round default image.
                                                iPic = -1;
                                            }
                                            break;
                                        }
                                    }
                                }

                                SoftphoneDialog.contactsem.release();
                            } catch (InterruptedException e) {
                                Log.e("EXT", "Sema exception");
                            }

                        }

                        // iPic is -1 when the contact's type is not 2 to 5; that value selects
                        // rivRound.
                        if (iPic != -1) {
                            // With no remote URL, a local blank image is chosen by index. Any
                            // index outside 0 to 6, including a negative remainder other than -1,
                            // falls through default into case 6.
                            if (null == sPic) {
                                //local
                                switch (iPic) {
                                    case 5:
                                        if (isGroup) {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank5g.getDrawable());
                                        } else {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank5.getDrawable());
                                        }
                                        break;
                                    case 4:
                                        if (isGroup) {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank4g.getDrawable());
                                        } else {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank4.getDrawable());
                                        }
                                        break;
                                    case 3:
                                        if (isGroup) {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank3g.getDrawable());
                                        } else {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank3.getDrawable());
                                        }
                                        break;
                                    case 2:
                                        if (isGroup) {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank2g.getDrawable());
                                        } else {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank2.getDrawable());
                                        }
                                        break;
                                    case 1:
                                        if (isGroup) {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank1g.getDrawable());
                                        } else {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank1.getDrawable());
                                        }
                                        break;
                                    case 0:
                                        if (isGroup) {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank0g.getDrawable());
                                        } else {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank0.getDrawable());
                                        }
                                        break;
                                    default:
                                    case 6:
                                        if (isGroup) {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank6g.getDrawable());
                                        } else {
                                            cView.setImageDrawable(SoftPhoneActivity.rivBlank6.getDrawable());
                                        }
                                        break;
                                }
                            } else {
                                // Picasso fetches the image in the background and sets it on the
                                // view once it arrives.
                                Picasso.get().load(sPic).into(cView);
                            }
                        } else {
                            cView.setImageDrawable(SoftPhoneActivity.rivRound.getDrawable());
                        }
                    }

                    // Scans again after clearing; if no selected entry is left, the action button
                    // is hidden.
                    int nSel = 0;

                    while (nSel < SoftphoneDialog.internalContactIdx.size()
                            && (!SoftphoneDialog.internalContactSelected.get(nSel).equals("1"))) {
                        nSel += 1;
                    }

                    if (nSel == SoftphoneDialog.internalContactIdx.size()) {
                        if (bView != null) {
                            bView.setVisibility(View.GONE);
                        }
                    }

                } else {

                    // Marks the entry selected and replaces its thumbnail with the selected image,
                    // using the group variant where it applies.
                    SoftphoneDialog.internalContactSelected.set(i, "1");

                    ImageView cView = (ImageView) v.findViewById(R.id.contact_thumbnail);
                    if (cView != null) {
                        if (isGroup) {
                            cView.setImageDrawable(SoftPhoneActivity.rivBlankSg.getDrawable());
                        } else {
                            cView.setImageDrawable(SoftPhoneActivity.rivBlankS.getDrawable());
                        }
                    }

                    // Any selection makes the action button available.
                    if (bView != null) {
                        bView.setVisibility(View.VISIBLE);
                    }
                }

                // Stops after the first matching index, so duplicate indexes further on are never
                // toggled.
                return;
            }
        }
    }
}

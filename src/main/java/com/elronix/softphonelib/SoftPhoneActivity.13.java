package com.elronix.softphonelib;

import Helper.ContactHelper;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity
        implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static String lastUri = null;
    private static String lastLocalContactName;
    private static String lastNumber = null;
    private static RoundedImageView lastRiv = null;
    public static int iLastDisplay = -1;

    public static ArrayList<RecentCall> recentActivityCalls = null;
    public static ArrayList<RecentCall> recentLoadedCalls;

    public static AppStates apps = null;
    public static boolean bForeground = false;
    public static int rivNum = 6;
    public static RoundedImageView rivBlank0, rivBlank1, rivBlank2, rivBlank3, rivBlank4, rivBlank5, rivBlank6;


    public class RecentCallComparator implements Comparator<RecentCall> {
        @Override
        public int compare(RecentCall obj1, RecentCall obj2) {
            // Sorts newest first, by descending lTime; Long.compare avoids the overflow a
            // subtraction of two longs could produce.
            return Long.compare(obj2.getlTime(), obj1.getlTime());
        }
    }

    /**
     * Fills name, photo uri and thumbnail for one recent call, with a one-entry cache that only
     * avoids the contacts query when the same number is looked up again.
     */
    private void lookupPhoto(RecentCall linea) {
        // This number skips the lookup: it gets the unknown label and the rivBlank6 placeholder.
        if (linea.getNumber().equals("0000000000")) {
            linea.setName(getResources().getString(R.string.unknown_msg));
            linea.setPhoto(null);
            linea.setPhotoThumb(rivBlank6);
        } else {
            // The cache is filled only after a thumbnail loads, so a hit reuses that contact's
            // name, photo and view without a query.
            if (linea.getNumber().equals(lastNumber)) {
                linea.setName(lastLocalContactName);
                linea.setPhoto(lastUri);
                linea.setPhotoThumb(lastRiv);
            } else {
                boolean bDone = false;
                Cursor cursor = context.getContentResolver().query(
                        Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(linea.getNumber())),
                        new String[]{
                                PhoneLookup.DISPLAY_NAME,
                                PhoneLookup._ID,
                                PhoneLookup.PHOTO_URI,
                                PhoneLookup.PHOTO_THUMBNAIL_URI}, null, null, null);
                if (cursor != null) {
                    try {
                        // Only the first matching row is used; the loop always leaves after one
                        // pass.
                        while (cursor.moveToNext()) {
                            int names = cursor
                                    .getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME);
                            String name = cursor.getString(names);
                            if (name != null) {
                                linea.setName(name);
                            } else {
                                // A row without a display name leaves the name as it was and falls
                                // back to a placeholder.
                                break;
                            }
                            int photoCol = cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_URI);
                            String photoUri = cursor.getString(photoCol);
                            // The photo uri is set before the thumbnail check, but the fallback
                            // below resets it to null when no thumbnail was found.
                            linea.setPhoto(photoUri);
                            int photoColName = cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_THUMBNAIL_URI);
                            String uriPhoto = cursor.getString(photoColName);
                            if (uriPhoto != null) {
                                Uri pURI = Uri.parse(uriPhoto);
                                try {
                                    RoundedImageView riv = new RoundedImageView(context);
                                    riv.setImageURI(pURI);
                                    riv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    riv.setCornerRadius(10.0f);
                                    riv.setBorderWidth(0);
                                    riv.setBorderColor(Color.DKGRAY);
                                    riv.mutateBackground(true);
                                    riv.setOval(true);
                                    linea.setPhotoThumb(riv);
                                    // remember this contact for the next lookup of the same number
                                    lastRiv = riv;
                                    lastUri = photoUri;
                                    lastLocalContactName = name;
                                    lastNumber = linea.getNumber();
                                } catch (SecurityException ignored) {
                                } catch (Exception ignored) {
                                }
                                // a found thumbnail uri ends the lookup, even if loading it failed
                                bDone = true;
                            }
                            break;
                        }
                    } finally {
                        if (!bDone) {
                            linea.setPhoto(null);

                            // Placeholders are chosen from the name, so one name always gets the
                            // same avatar. Java's % keeps the sign of the left operand, so -7 % 6
                            // is -1, and negative results land in default (rivBlank6). With rivNum
                            // at 6 the indices 0 to 5 map to rivBlank0 to rivBlank5.
                            int index = (ContactHelper.getIntPic(linea.getName())) % rivNum;
                            switch (index) {
                                case 0:
                                    linea.setPhotoThumb(rivBlank0);
                                    break;
                                case 1:
                                    linea.setPhotoThumb(rivBlank1);
                                    break;
                                case 2:
                                    linea.setPhotoThumb(rivBlank2);
                                    break;
                                case 3:
                                    linea.setPhotoThumb(rivBlank3);
                                    break;
                                case 4:
                                    linea.setPhotoThumb(rivBlank4);
                                    break;
                                case 5:
                                    linea.setPhotoThumb(rivBlank5);
                                    break;
                                default:
                                    linea.setPhotoThumb(rivBlank6);
                                    break;
                            }
                        }
                        cursor.close();
                    }
                }
                // Also reached when the query returns no cursor, in which case the name is
                // whatever the call already held.
                if (!bDone) {
                    linea.setPhoto(null);
                    int index = (ContactHelper.getIntPic(linea.getName())) % rivNum;
                    switch (index) {
                        case 0:
                            linea.setPhotoThumb(rivBlank0);
                            break;
                        case 1:
                            linea.setPhotoThumb(rivBlank1);
                            break;
                        case 2:
                            linea.setPhotoThumb(rivBlank2);
                            break;
                        case 3:
                            linea.setPhotoThumb(rivBlank3);
                            break;
                        case 4:
                            linea.setPhotoThumb(rivBlank4);
                            break;
                        case 5:
                            linea.setPhotoThumb(rivBlank5);
                            break;
                        default:
                            linea.setPhotoThumb(rivBlank6);
                            break;
                    }
                }
            }
        }
    }

    public void updateRecentAdaptor() {
        // Refreshes only while the activity is in the foreground and no chat is active; otherwise
        // the loaded list is left unsorted and without photos.
        if (bForeground && !SoftPhoneApplication.bChatActive) {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "updateRecentAdaptor");
            DBG_LOG("updateRecentAdaptor");
            Collections.sort(recentLoadedCalls, new RecentCallComparator());
            // get the photo for the recent call.
            for (int i = 0; i < recentLoadedCalls.size(); i++) {
                RecentCall linea = recentLoadedCalls.get(i);
                lookupPhoto(linea);
            }
            try {
                SoftphoneDialog.recentsem.acquire();
                // recentActivityCalls is replaced in place under recentsem, so holders of the same
                // list see the new contents.
                recentActivityCalls.clear();
                recentActivityCalls.addAll(recentLoadedCalls);
            } catch (InterruptedException ex) {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Recent exception b");
                DBG_LOG("Recent exception b");
            }
            SoftphoneDialog.recentsem.release();

            // The adapter is touched only on the UI thread.
            runOnUiThread(RecentListFragment::updateAdaptor);

            // Marks the adapter as filled so the next clearRecentAdaptor acts.
            bRecentAdapterCleared = false;
            // The first refresh after loading from the cache hands over to the missed-call check,
            // once.
            if (SoftPhoneApplication.bRecsLoadedFromCache) {
                SoftPhoneApplication.bRecsLoadedFromCache = false;
                SoftPhoneApplication.bCheckMissedCalls = true;
            }
        } else {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "cant updateRecentAdaptor "+bForeground+SoftPhoneApplication.bChatActive);
            DBG_LOG("cant updateRecentAdaptor");
        }
    }

    public static boolean bRecentAdapterCleared = true;

    public void clearRecentAdaptor() {
        // Acts only once after each update, until updateRecentAdaptor runs again.
        if (!bRecentAdapterCleared) {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "clearRecentAdaptor");
            DBG_LOG("clearRecentAdaptor");
            bRecentAdapterCleared = true;
        }
    }

    private Context context;

    public static String linestr2a = "...";
    public static String linestr2b = "";
    public static Handler mHandler;
    public static TimerTask timerTask4;
    private static TimerTask timerTask6;

    public void changeDisplay(int iDispID)
    {
        // -1 resets both line strings before anything else.
        if (iDispID == -1)
        {
            linestr2a = "...";
            linestr2b = "";
        }
        if (SoftPhoneApplication.bScreenBlanker && !SoftphoneDialog.bVoicemailCall) {
            if ((iDispID == R.layout.call_active)||(iDispID == R.layout.call_active_x2)) {
                // The blanker timer starts only on entry into an active-call layout, so a switch
                // between call_active and call_active_x2 does not restart it; it fires after 10 s
                // when coming from call_blank, otherwise after 30 s.
                if (iLastDisplay != R.layout.call_active&&iLastDisplay != R.layout.call_active_x2) {
                    if (mHandler != null) {
                        if (timerTask6 == null) {
                            timerTask6 = new TimerTask6();
                            if (iLastDisplay == R.layout.call_blank)
                                mHandler.postDelayed(timerTask6, 10000);
                            else
                                mHandler.postDelayed(timerTask6, 30000);
                        }
                    }
                }
            } else if ((iDispID != R.layout.call_active)&&(iDispID != R.layout.call_active_x2)) {
                if (mHandler != null) {
                    if (timerTask6!=null) {
                        mHandler.removeCallbacks(timerTask6);
                        timerTask6 = null;
                    }
                }
            }
        } else {
            // With the blanker off or during a voicemail call, any pending blank is cancelled.
            if (mHandler != null) {
                if (timerTask6!=null) {
                    mHandler.removeCallbacks(timerTask6);
                    timerTask6 = null;
                }
            }
        }
        if (iDispID == R.layout.phone_keypada) {
            // The selected MSN number is cleared on the keypad unless it is sticky.
            if (!SoftPhoneApplication.getAppContext().getStickyMSN()) {
                SoftphoneDialog.SelectedUsersMSNPhoneNumber = "-1";
            }
            iLastDisplay = iDispID;
            if (mHandler != null) {if (timerTask4 != null) mHandler.removeCallbacks(timerTask4);}
            // if we are going to dial keypad, then cancel any delayed display changes.
            timerChangeDisplay();
        } else if (mHandler != null) {
            // Without timerTask4 or mHandler, iLastDisplay is left unchanged.
            if (timerTask4 != null) {
                int iDisp = iDispID;
                if ((iDispID==R.layout.call_active)&&(apps!=null))
                {
                    // Two running apps upgrade call_active to the x2 layout, unless any app is in
                    // state 6 or 7.
                    if (apps.GetCount()>1) // two apps running
                    {
                        boolean bMakeX2Display = true;
                        // if either app is in state 6 or 7, dont display x2 display.
                        if (apps.GetAnyStates(-1,6,false)==true)
                            bMakeX2Display = false;
                        else if (apps.GetAnyStates(-1,7,false)==true)
                            bMakeX2Display = false;
                        if (bMakeX2Display)
                            iDisp = R.layout.call_active_x2;
                    }
                }
                // iLastDisplay holds the target before the delayed switch runs.
                iLastDisplay = iDisp;
                // the display change is applied after a short delay.
                mHandler.removeCallbacks(timerTask4);
                // Removing first means rapid calls collapse into one switch, 120 ms after the
                // last.
                mHandler.postDelayed(timerTask4, 120);
            }
        }
    }
}

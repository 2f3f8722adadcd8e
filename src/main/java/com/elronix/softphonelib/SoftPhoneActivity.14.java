package com.elronix.softphonelib;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.PowerManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;
import java.util.Objects;

/**
 * Activity that shows one of several whole-screen layouts, chosen by the static iLastDisplay. Most
 * state here is static, so every instance and the list fragments read and write the same values.
 */
public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    // view change
    public static int iPagerPrimaryPosition = 0;
    /**
     * Lookup key of the entry opened on each pager page. Non-null means that page shows an entry;
     * clearing the key of the front page returns it to its list. Pages map as 0 favourites, 1
     * recents, 2 contacts, 3 users.
     */
    public static String sFavouriteLookupKey = null;
    public static String sRecentLookupKey = null;
    public static String sContactLookupKey = null;
    public static String sUsersLookupKey = null;
    public static boolean bSearchCon = false, bSearchUse = false;

    // states
    public static int iLastDisplay = -1;
    /**
     * Layout id currently inflated. Each case compares against it, so repeated calls rebind
     * elements without inflating again. For calling_waiting it holds that id even when the lowmem
     * variant is shown.
     */
    public static int iLastView = -1;
    private static boolean bRefreshPosition = true;

    public static AppStates apps = null;
    public static int memoryClass = 0;
    /**
     * A memoryClass above this gets the full calling_waiting layout, otherwise
     * calling_waiting_lowmem.
     */
    public static int memoryGifLimit = 148;
    public static SoftPhoneActivity softphoneActivity = null;

    // used to prevent calls when launching
    boolean slidePermission = false;
    /**
     * With slidePermission this tracks one drag on the answer slider; both are reset when the
     * touch ends.
     */
    boolean firstCheck = false;

    // view elements
    SeekBar sb;
    Drawable incomingCallButton;
    ImageView acceptCallTarget;
    ImageView acceptCallHovered;
    ImageView rejectCallHovered;
    ImageView rejectCallTarget;
    ImageView callArrowLeft;
    ImageView callArrowRight;
    Animation fadeLeftAnim;
    Animation fadeRightAnim;

    /**
     * Set by the global layout listener added in the idle display, and cleared once the keyboard
     * has been hidden on leaving it.
     */
    private static boolean bKeyboardOpened = false;
    private static EditText mSearchEt = null;

    static SoftphoneApi softphoneApiDialog = null;

    /**
     * Switches the screen to the layout named by iLastDisplay. View work is posted with
     * runOnUiThread, and the posted code reads the static fields when it runs, not when it is
     * posted, so it can see a later value of iLastDisplay.
     */
    public void timerChangeDisplay() {

        // With more than one entry in apps and neither state check for 6 or 7 true, call_active is
        // rewritten to call_active_x2 in iLastDisplay itself, so later calls keep the two-call
        // layout.
        if(apps != null && iLastDisplay == R.layout.call_active && apps.GetCount() > 1 && !apps.GetAnyStates(-1,6,false) && !apps.GetAnyStates(-1,7,false)) {
            iLastDisplay = R.layout.call_active_x2;
        }

        // Records the requested display in the Crashlytics key "display" so crash reports carry
        // it. Ids not listed are logged by number and keyed as "other".
        if(iLastDisplay == -1) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay IDLE"); DBG_LOG("SM:changeDisplay IDLE"); FirebaseCrashlytics.getInstance().setCustomKey("display", "idle"); }
        else if(iLastDisplay == R.layout.calling_active) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay calling_active"); DBG_LOG("SM:changeDisplay calling_active"); FirebaseCrashlytics.getInstance().setCustomKey("display", "calling_active"); }
        else if(iLastDisplay == R.layout.call_active) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay call_active"); DBG_LOG("SM:changeDisplay call_active"); FirebaseCrashlytics.getInstance().setCustomKey("display", "call_active"); }
        else if(iLastDisplay == R.layout.call_active_x2) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay call_active_x2"); DBG_LOG("SM:changeDisplay call_active_x2"); FirebaseCrashlytics.getInstance().setCustomKey("display", "call_active_x2"); }
        else if(iLastDisplay == R.layout.exiting) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay exiting"); DBG_LOG("SM:changeDisplay exiting"); FirebaseCrashlytics.getInstance().setCustomKey("display", "exiting"); }
        else if(iLastDisplay == R.layout.phone_keypada) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay phone_keypada"); DBG_LOG("SM:changeDisplay phone_keypada"); FirebaseCrashlytics.getInstance().setCustomKey("display", "phone_keypada"); }
        else if(iLastDisplay == R.layout.dialpada) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay dialpada"); DBG_LOG("SM:changeDisplay dialpada"); FirebaseCrashlytics.getInstance().setCustomKey("display", "dialpada"); }
        else if(iLastDisplay == R.layout.inactive) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay inactive"); DBG_LOG("SM:changeDisplay inactive"); FirebaseCrashlytics.getInstance().setCustomKey("display", "inactive"); }
        else if(iLastDisplay == R.layout.calling_waiting) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay calling_waiting"); DBG_LOG("SM:changeDisplay calling_waiting"); FirebaseCrashlytics.getInstance().setCustomKey("display", "calling_waiting"); }
        else if(iLastDisplay == R.layout.call_stats) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay call_stats"); DBG_LOG("SM:changeDisplay call_stats"); FirebaseCrashlytics.getInstance().setCustomKey("display", "call_stats"); }
        else if(iLastDisplay == R.layout.batteryops) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay battery"); DBG_LOG("SM:changeDisplay battery"); FirebaseCrashlytics.getInstance().setCustomKey("display", "batteryops"); }
        else if(iLastDisplay == R.layout.call_blank) { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay blank"); DBG_LOG("SM:changeDisplay blank"); FirebaseCrashlytics.getInstance().setCustomKey("display", "blank"); }
        else { if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)Log.e("SM", "changeDisplay " + iLastDisplay); DBG_LOG("SM:changeDisplay " + iLastDisplay); FirebaseCrashlytics.getInstance().setCustomKey("display", "other"); }

        bRefreshPosition = true;

        switch(iLastDisplay) {

            case R.layout.inactive:

                runOnUiThread(() -> {
                    if(iLastView != R.layout.inactive) {
                        setContentView(R.layout.inactive);
                        iLastView = R.layout.inactive;
                    }
                    setActivateViewElements();
                    doDisplay(true);
                });

                break;

            case R.layout.exiting:

                runOnUiThread(() -> {
                    if(iLastView != R.layout.exiting) {
                        setContentView(R.layout.exiting);
                        iLastView = R.layout.exiting;
                    }
                    doDisplay(true);
                });

                break;

            case R.layout.dialpada:

                runOnUiThread(() -> {
                    if(iLastView != R.layout.dialpada) {
                        setContentView(R.layout.dialpada);
                        iLastView = R.layout.dialpada;
                    }
                    setDialpadViewElements();
                    doDisplay(true);
                });

                break;

            case R.layout.phone_keypada:

                runOnUiThread(() -> {

                    // Hide the soft keyboard before the content view changes; clearing the flag
                    // makes this happen once per opening.
                    if(bKeyboardOpened == true) {
                        InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        if(mSearchEt != null)imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                        bKeyboardOpened = false;
                    }

                    // Only the page currently in front is returned to its list. The favourites key
                    // is kept when chat support is on.
                    if(iPagerPrimaryPosition == 0 && sFavouriteLookupKey != null) {
                        if(!SoftPhoneApplication.bChatSupport) {
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if(vAdapter != null)vAdapter.notifyDataSetChanged();
                        }
                    }
                    else if(iPagerPrimaryPosition == 1 && sRecentLookupKey != null) {
                        sRecentLookupKey = null;
                        RecentListFragment.bReturn = true;
                        if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    }
                    else if(iPagerPrimaryPosition == 2 && sContactLookupKey != null) {
                        sContactLookupKey = null;
                        ContactListFragment.bReturn = true;
                        if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    }
                    else if(iPagerPrimaryPosition == 3 && sUsersLookupKey != null) {
                        sUsersLookupKey = null;
                        UsersListFragment.bReturn = true;
                        if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    }

                    // Leaves search mode by putting the search icon back into the action bar;
                    // requireNonNull throws if the activity has no action bar.
                    if(bSearchCon == true || bSearchUse == true) {
                        softphoneActivity.runOnUiThread(() -> { Objects.requireNonNull(softphoneActivity.getSupportActionBar()).setDisplayShowCustomEnabled(false); softphoneActivity.getSupportActionBar().setCustomView(R.layout.search_icon); });
                        bSearchCon = false;
                        bSearchUse = false;
                    }

                    // forced display update
                    AppStates xapps = apps;
                    // apps is read once into a local, so the null check and the call use the same
                    // reference even if apps is reset meanwhile.
                    if(xapps != null)xapps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);

                    if(iLastView != R.layout.phone_keypada) {

                        // The tone generator is set up only when the keypad is first inflated.
                        // Ringer mode 2 is RINGER_MODE_NORMAL; in any other mode an existing
                        // generator is released.
                        if (SoftphoneDialog.mAudioManager != null) {
                            if (SoftphoneDialog.mAudioManager.getRingerMode() == 2) {
                                // Ring volume is scaled to 0..40, multiplying before dividing to
                                // keep integer precision: 5 of max 7 gives 200 / 7 = 28, where
                                // dividing first would give 0. A zero result creates no generator,
                                // and an existing generator keeps its old volume.
                                int curVolume = SoftphoneDialog.mAudioManager.getStreamVolume(AudioManager.STREAM_RING) * 40;
                                curVolume /= SoftphoneDialog.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                                if (SoftphoneDialog.mToneGen == null && curVolume > 0) {
                                    SoftphoneDialog.mToneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, curVolume);
                                }
                            } else {
                                if (SoftphoneDialog.mToneGen != null) {
                                    SoftphoneDialog.mToneGen.release();
                                    SoftphoneDialog.mToneGen = null;
                                }
                            }
                        }

                        setContentView(R.layout.phone_keypada);
                        iLastView = R.layout.phone_keypada;
                    }
                    setKeypadViewElements();
                    doDisplay(true);
                });

                break;

            // Idle display: all four lists are flagged for refresh before the main keypad layout
            // is bound.
            case -1:

                runOnUiThread(() -> {
                    ViewPagerAdapter.bRefreshContacts = true;
                    ViewPagerAdapter.bRefreshFavourites = true;
                    ViewPagerAdapter.bRefreshRecents = true;
                    ViewPagerAdapter.bRefreshUsers = true;
                    if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    if(iLastView != R.layout.white_main_keypad) {
                        setContentView(R.layout.white_main_keypad);
                        iLastView = R.layout.white_main_keypad;
                    }
                    setMainViewElements(false);
                    doDisplay(true);

                    View mainLayout = findViewById(R.id.mainLayout);
                    if(mainLayout != null) {
                        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                            Rect r = new Rect();
                            mainLayout.getWindowVisibleDisplayFrame(r);
                            int screenHeight = mainLayout.getRootView().getHeight();

                            // r.bottom is the position above soft keypad or device's soft keypad
                            int keypadHeight = screenHeight - r.bottom;

                            // For a root height of 2000 px, a visible bottom at 1200 leaves 800 px
                            // hidden, above the 300 px bound, so the keyboard counts as open; a
                            // 100 px navigation bar stays below it.
                            bKeyboardOpened = keypadHeight > screenHeight * 0.15; // 0.15 ratio is perhaps enough to determine keypad height.
                        });
                    }

                });

                // Runs on the calling thread, so the tone generator can be released before the
                // posted layout change runs.
                if(SoftphoneDialog.mToneGen != null) {
                    SoftphoneDialog.mToneGen.release();
                    SoftphoneDialog.mToneGen = null;
                }

                break;

            // The blank call display binds its elements only when first inflated and does not call
            // doDisplay.
            case R.layout.call_blank:

                runOnUiThread(() -> {
                    if(iLastView != R.layout.call_blank) {
                        setContentView(R.layout.call_blank);
                        iLastView = R.layout.call_blank;

                        setOnCallViewElements(iLastDisplay);
                    }
                });

                break;

            case R.layout.provisioning:

                runOnUiThread(() -> {
                    if(iLastView != R.layout.provisioning) {
                        setContentView(R.layout.provisioning);
                        iLastView = R.layout.provisioning;
                    }
                    setPairViewElements();
                    doDisplay(true);
                });

                break;

            case R.layout.batteryops:

                runOnUiThread(() -> {
                    if(iLastView != R.layout.batteryops) {

                        // Set only on first entry to this screen; nothing here clears it.
                        SoftPhoneApplication.bPauseConnection = true;

                        setContentView(R.layout.batteryops);
                        iLastView = R.layout.batteryops;

                        boolean oemRAM = SoftPhoneApplication.getAppContext().getBattRamChk();
                        boolean oemIgnore = SoftPhoneApplication.getAppContext().getBattIgnoreChk();
                        boolean oemXNotWhitelisted = false;

                        // Above API 28 the whitelist check runs; on older releases
                        // oemXNotWhitelisted stays false, so the first button shows completed.
                        if (Build.VERSION.SDK_INT > 28) {
                            PowerManager myPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                            if (myPowerManager != null) {
                                if (!myPowerManager.isIgnoringBatteryOptimizations(this.getPackageName())) {
                                    oemXNotWhitelisted = true;
                                }
                            }
                        }

                        // A button that still needs action gets the click listener and the blue
                        // "set now" look; a completed one is gray with no listener set here.
                        // oemIgnore marks both as completed. The third button always gets the
                        // listener.
                        Button button1 = (Button) findViewById(R.id.appSelectButton1);
                        if (button1 != null) {
                            if (oemXNotWhitelisted && !oemIgnore) {
                                button1.setOnClickListener(softphoneActivity);
                                button1.setText(getResources().getString(R.string.setnow));
                                button1.setBackground(getResources().getDrawable(R.drawable.layout_bg_blue));
                            } else {
                                button1.setText(getResources().getString(R.string.completed));
                                button1.setBackground(getResources().getDrawable(R.drawable.layout_bg_gray));
                            }
                        }

                        Button button2 = (Button) findViewById(R.id.appSelectButton2);
                        if (button2 != null) {
                            if (oemRAM && !oemIgnore) {
                                button2.setOnClickListener(softphoneActivity);
                                button2.setText(getResources().getString(R.string.setnow));
                                button2.setBackground(getResources().getDrawable(R.drawable.layout_bg_blue));
                            } else {
                                button2.setText(getResources().getString(R.string.completed));
                                button2.setBackground(getResources().getDrawable(R.drawable.layout_bg_gray));
                            }
                        }

                        Button button3 = (Button) findViewById(R.id.appSelectButton3);
                        if (button3 != null)
                            button3.setOnClickListener(softphoneActivity);

                        TextView b3 = (TextView) findViewById(R.id.batteryBody3);
                        if (b3 != null) {
                            // Both body texts take the app name as their format argument.
                            String AppLabel = getResources().getString(R.string.mds_app_name);
                            b3.setText(getResources().getString(R.string.askBattery3, AppLabel));
                        }

                        TextView b5 = (TextView) findViewById(R.id.batteryBody5);
                        if (b5 != null) {
                            String AppLabel = getResources().getString(R.string.mds_app_name);
                            b5.setText(getResources().getString(R.string.askBattery5, AppLabel));
                        }
                    }
                    doDisplay(true);
                });

                break;

            case R.layout.calling_waiting:

                // For the default limit of 148, a memoryClass of 128 gets the lowmem layout and
                // 192 the full one; exactly 148 also gets lowmem.
                if (iLastView != R.layout.calling_waiting) {

                    if (memoryClass > memoryGifLimit)
                        setContentView(R.layout.calling_waiting);
                    else
                        setContentView(R.layout.calling_waiting_lowmem);

                    iLastView = R.layout.calling_waiting;
                }
                break;

            case R.layout.call_stats:

                runOnUiThread(() -> {
                    if(iLastView != R.layout.call_stats) {
                        setContentView(R.layout.call_stats);
                        iLastView = R.layout.call_stats;
                    }
                    doDisplay(true);
                    TextView stats = (TextView)findViewById(R.id.statsText);
                    stats.setMovementMethod(new ScrollingMovementMethod());
                    // Counters are a snapshot taken when this display is shown and do not update
                    // until this method runs again. Without softphoneAppDialog the view keeps the
                    // layout's own text.
                    if(SoftPhoneApplication.softphoneAppDialog != null) {
                        // thread_max is divided by 1000000 with integer division, so 2500000 shows
                        // as 2.
                        stats.setText("Call Stats\n\n" +
                                "rtp rx " + SoftphoneDialog.iRtpRXDPackets + "\n" +
                                "rtp tx " + SoftphoneDialog.iRtpTXDPackets + "\n" +
                                "rtp rx dump " + SoftPhoneApplication.softphoneAppDialog.rtp_dump + "\n" +
                                "rtp rx early " + SoftPhoneApplication.softphoneAppDialog.rtp_early + "\n" +
                                "rtp rx late " + SoftPhoneApplication.softphoneAppDialog.rtp_late + "\n" +
                                "rtp rx skip range " + SoftPhoneApplication.softphoneAppDialog.rtp_skip + "\n" +
                                "rtp rx resync " + SoftPhoneApplication.softphoneAppDialog.rtp_resync + "\n" +
                                "rtp rx buffer full " + SoftPhoneApplication.softphoneAppDialog.rtp_full + "\n" +
                                "rtp rx buffer overwrite " + SoftPhoneApplication.softphoneAppDialog.rtp_ovr + "\n" +
                                "spkr drops " + SoftPhoneApplication.softphoneAppDialog.spkr_drop + "\n" +
                                "sema drops " + SoftPhoneApplication.softphoneAppDialog.sema_drop + "\n" +
                                "dry drops " + SoftPhoneApplication.softphoneAppDialog.dry_drop + "\n" +
                                "jitter plays " + SoftPhoneApplication.softphoneAppDialog.jPlay + "\n" +
                                "jitterlo plays " + SoftPhoneApplication.softphoneAppDialog.jloPlay + "\n" +
                                "thread max " + SoftPhoneApplication.softphoneAppDialog.thread_max/1000000L + "\n");
                    }
                });

                break;

            default:

                // on-call displays (calling_active, call_active, call_active_x2 and others)
                runOnUiThread(() -> {

                    if(bKeyboardOpened == true) {
                        InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        if(mSearchEt != null)imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                        bKeyboardOpened = false;
                    }

                    if(iPagerPrimaryPosition == 0 && sFavouriteLookupKey != null) {
                        if(!SoftPhoneApplication.bChatSupport) {
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if(vAdapter != null)vAdapter.notifyDataSetChanged();
                        }
                    }
                    else if(iPagerPrimaryPosition == 1 && sRecentLookupKey != null) {
                        sRecentLookupKey = null;
                        RecentListFragment.bReturn = true;
                        if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    }
                    else if(iPagerPrimaryPosition == 2 && sContactLookupKey != null) {
                        sContactLookupKey = null;
                        ContactListFragment.bReturn = true;
                        if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    }
                    else if(iPagerPrimaryPosition == 3 && sUsersLookupKey != null) {
                        sUsersLookupKey = null;
                        UsersListFragment.bReturn = true;
                        if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    }

                    // The incoming-call slider is rebuilt on every call with this display: views,
                    // thumb, arrow animations and listener are looked up and set again.
                    if (iLastDisplay == R.layout.calling_active) {

                        if (iLastView != R.layout.calling_active) {
                            setContentView(R.layout.calling_active);
                            iLastView = R.layout.calling_active;
                        }

                        // seek bar stuff

                        acceptCallTarget = findViewById(R.id.answeraim);
                        acceptCallHovered = findViewById(R.id.answeraimHover);

                        rejectCallTarget = findViewById(R.id.rejectaimaim);
                        rejectCallHovered = findViewById(R.id.rejectaimaimHover);

                        callArrowLeft = findViewById(R.id.leftarrow);
                        callArrowRight = findViewById(R.id.rightarrow);

                        incomingCallButton = getResources().getDrawable(R.drawable.seekbarthumb);

                        sb = (SeekBar) findViewById(R.id.myseek);
                        sb.setThumb(incomingCallButton);

                        fadeLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.leftarrowanim);
                        callArrowLeft.startAnimation(fadeLeftAnim);

                        fadeRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rightarrowanim);
                        callArrowRight.startAnimation(fadeRightAnim);

                        SeekBar.OnSeekBarChangeListener mySeekBarListener = new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

                                if (fromUser) {

                                    // first check
                                    if (firstCheck == false) {

                                        // The first user move of a drag must land strictly between
                                        // 40 and 60, near the thumb resting at 50, to allow the
                                        // slide. A drag that starts elsewhere is held at 50 until
                                        // the touch ends.
                                        if (progress > 40 && progress < 60) {
                                            slidePermission = true;
                                            firstCheck = true;

                                            acceptCallTarget.setVisibility(View.VISIBLE);
                                            rejectCallTarget.setVisibility(View.VISIBLE);
                                            callArrowLeft.clearAnimation();
                                            callArrowRight.clearAnimation();
                                            callArrowLeft.setVisibility(View.GONE);
                                            callArrowRight.setVisibility(View.GONE);
                                        } else {
                                            slidePermission = false;
                                            firstCheck = true;
                                            sb.setPressed(false);
                                        }
                                    }

                                    // position
                                    if(slidePermission == false) {
                                        // setProgress from code reports fromUser false, so these
                                        // snaps do not re-enter this logic.
                                        seekBar.setProgress(50);
                                        sb.setPressed(false);
                                    }
                                    else if (progress <= 30) {
                                        incomingCallButton.setAlpha(0);
                                        rejectCallTarget.setVisibility(View.GONE);
                                        rejectCallHovered.setVisibility(View.VISIBLE);

                                        // 10 is below the release threshold of 20, so any drag
                                        // reaching 30 or less rejects on release: drag to 25, snap
                                        // to 10, release sends 18. A snap point at 20 or above
                                        // would make release do nothing.
                                        seekBar.setProgress(10);
                                    } else if (progress >= 70) {
                                        incomingCallButton.setAlpha(0);
                                        acceptCallTarget.setVisibility(View.GONE);
                                        acceptCallHovered.setVisibility(View.VISIBLE);

                                        // 90 is above the release threshold of 80, so any drag
                                        // reaching 70 or more accepts on release with command 16.
                                        seekBar.setProgress(90);
                                    } else {
                                        // Back in the middle band: both targets and the thumb are
                                        // shown again.
                                        acceptCallTarget.setVisibility(View.VISIBLE);
                                        acceptCallHovered.setVisibility(View.GONE);
                                        rejectCallTarget.setVisibility(View.VISIBLE);
                                        rejectCallHovered.setVisibility(View.GONE);
                                        incomingCallButton.setAlpha(255);
                                    }

                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // slid left rejects, slid right accepts
                                if (seekBar.getProgress() < 20)
                                    softphoneApiDialog.doCommand(18);
                                else if (seekBar.getProgress() > 80)
                                    softphoneApiDialog.doCommand(16);

                                // Every release returns the thumb to 50 and resets the gesture
                                // state, whatever command was sent.
                                seekBar.setProgress(50);

                                firstCheck = false;
                                slidePermission = false;
                                acceptCallTarget.setVisibility(View.GONE);
                                rejectCallTarget.setVisibility(View.GONE);
                                callArrowLeft.setVisibility(View.VISIBLE);
                                callArrowRight.setVisibility(View.VISIBLE);

                                fadeLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.leftarrowanim);
                                callArrowLeft.startAnimation(fadeLeftAnim);

                                fadeRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rightarrowanim);
                                callArrowRight.startAnimation(fadeRightAnim);
                            }
                        };

                        sb.setOnSeekBarChangeListener(mySeekBarListener);

                        // end seek bar code
                    }
                    else if (iLastDisplay == R.layout.calling_waiting) {
                        if (iLastView != R.layout.calling_waiting) {

                            if (memoryClass > memoryGifLimit)
                                setContentView(R.layout.calling_waiting);
                            else
                                setContentView(R.layout.calling_waiting_lowmem);

                            iLastView = R.layout.calling_waiting;
                        }
                    }
                    else if (iLastDisplay == R.layout.call_active_x2) {
                        if(iLastView != R.layout.call_active_x2) {
                            setContentView(R.layout.call_active_x2);
                            iLastView = R.layout.call_active_x2;
                        }
                    }
                    else if(iLastView != R.layout.call_active) {
                        setContentView(R.layout.call_active);
                        iLastView = R.layout.call_active;
                    }

                    // Receives the requested display id, which can differ from the inflated
                    // layout, such as an unlisted id shown on call_active.
                    setOnCallViewElements(iLastDisplay);
                    doDisplay(true);
                });

                break;

        }
    }

    static ViewPagerAdapter vAdapter = null;
}

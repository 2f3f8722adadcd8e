package com.elronix.softphonelib;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import dialog.SoftphoneDialog;
import java.util.Objects;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.widget.ProgressBar;
import android.widget.Toast;
import java.nio.ByteBuffer;
import java.io.FileWriter;
import java.io.IOException;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import androidx.core.content.res.ResourcesCompat;
import android.app.Activity;
import android.app.PendingIntent;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.animation.AnimationUtils;
import androidx.core.app.NotificationCompat;
import java.nio.charset.StandardCharsets;
import android.Manifest;
import android.app.Service;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import Helper.CliMenu;
import android.app.ActivityManager;
import android.view.ContextMenu;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView.ScaleType;
import androidx.annotation.NonNull;
import androidx.enterprise.feedback.KeyedAppStatesReporter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import android.app.DownloadManager;
import android.hardware.SensorEvent;
import android.media.ToneGenerator;
import android.os.Environment;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import Helper.ContactHelper;
import android.provider.ContactsContract.PhoneLookup;
import java.util.Collections;
import java.util.Comparator;
import android.media.AudioManager;
import android.text.method.ScrollingMovementMethod;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.List;
import java.util.regex.Pattern;
import androidx.biometric.BiometricManager;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;
import Helper.ChatEdit;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import android.net.ConnectivityManager;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;
import android.webkit.JavascriptInterface;

/**
 * The activity registers itself as gesture, sensor, click, long-click and refresh listener. If one
 * instance is attached to several views, the single onClick and onLongClick methods must tell
 * those views apart.
 */
/**
 * Main softphone screen. It keeps its state in static fields so static helpers such as
 * adapterDataSetChanged can reach the live instance through softphoneActivity, which must be set
 * before they run.
 */
/**
 * Activity that turns key presses into two-byte commands passed to sendApiCommand. Most of its
 * state is static and shared by every instance.
 */
/**
 * Call-screen activity. Its static fields hold display state that doDisplay reads, and that a
 * delayed retry reads again later.
 */
/**
 * Activity that shows the call, dialpad and activation screens, decodes the packed API messages
 * for them and raises the call-waiting notification. Most of its state is static, so it is shared
 * by every instance.
 */
/**
 * Activity that shows one of several whole-screen layouts, chosen by the static iLastDisplay. Most
 * state here is static, so every instance and the list fragments read and write the same values.
 */
/**
 * Main phone screen: routes every button, long press, gesture, sensor and refresh callback. Call
 * state is held in static fields, so the timer tasks and other classes can read it without an
 * instance.
 */
public class SoftPhoneActivity extends AppCompatActivity
        implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {
 	
	private static final String TAG = "SoftPhoneActivity";



    /**
     * softphone api
     */
    /**
     * This holds an inner-class instance, so it also keeps the activity that created it reachable
     * for as long as the field is set.
     */
    static SoftphoneApi softphoneApiDialog = null;

    /**
     * Wraps an action code as a two-byte command message, with 'c' followed by the code.
     */
    /**
     * This is an inner (non-static) class, so each instance needs an enclosing activity and uses
     * that activity's context.
     */
    public class SoftphoneApi {

        /**
         * Wraps one command in a fixed two-byte frame: a constant first byte, then the command
         * code.
         */
        void doCommand(int command) {

            context.getPackageManager();
            if (SoftPhoneApplication.bLog2)
                Log.e(TAG, "doCommand " + command);
            byte[] bytes = new byte[2];
            bytes[0] = 99;
            // The cast keeps only the low 8 bits. 200 becomes the signed byte -56 (bit pattern
            // 0xC8), and 256 wraps to 0, so codes must fit in 0..255 to arrive unchanged.
            bytes[1] = (byte)command;

            sendApiCommand(bytes);
        }
    }

    long lTime0;


    public static Handler mHandler = null;

    /**
     * Indexed by the noWL..callWL constants (0..4). Keep both in the same order, or log text will
     * name the wrong lock type.
     */
    private final String[] wakeString = { "noWL", "partialWL", "fullWL", "ringWL", "callWL" };

    private static SpeedDialHelper dbHelper = null;
    private static SQLiteDatabase database = null;

    /**
     * Projection order fixes the column index in any cursor built from it: "_id" is 0 and
     * "authkey" is 3. Reordering shifts every positional getter.
     */
    private static final String[] allColumns = {
            "_id", "name",
            "number", "authkey" };

    public static ArrayList<RecentCall> recentActivityCalls = null;
    public static ArrayList<RecentCall> recentLoadedCalls = null;
    public static ArrayList<SpeedDial> speedDials = null;
    public static ArrayList<grpDevices> grpdevices = null;
    public static ArrayList<grpMembers> grpmembers = null;

    RequestQueue ReqQueue = null;

    String reqURL = null;
    String reqDom = null;

    String altReqURL = null;
    String altReqPair = null;

    private static int id_settings = 100;
    private static int id_groupsettings = 101;
    private static int id_dnd = 14;
    private static int id_voicemail = 10;
    private static int id_exit = 11;
    private static int id_help = 12;
    private static int id_mydubline = 13;

    private static String lastLocalContactName = null;
    private static RoundedImageView lastRiv = null;

    public static String sRecentLookupKey = null;
	public static String sUsersLookupKey = null;
	public static String sContactLookupKey = null;
	
	public static String sDialStr = null;
    public static String sGenerator = null;
	public static int iStartupVoicemail = 0;

	public static boolean bRecentAdapterCleared = true;
	public static String sessionUrl = null;
	
	public static AppStates apps = null;

    	private static GestureDetector gestureDetector = null;
    	private static boolean bRefreshPosition = true;
	private static EditText mSearchEt = null;
	
	public static boolean bSearchCon = false;
	public static boolean bSearchUse = false;
	public static boolean bNormalExit = false;
	private static boolean bWebView = false;

    public static int memoryClass = 0;
    public static int memoryChatLimit = 190;


    public static Toolbar myToolbar = null;
	private static WebView myWebView = null;

    public static PowerManager.WakeLock wakeWl = null;
    public static PowerManager.WakeLock wake2Wl = null;
    public static int wakeWlType = 0;
    public static int wakeWlCount = 5;

    static PowerManager pm = null;
    public static int toast1Count = 3;
    public static boolean bUnlocked = false;

    public static boolean bSamsung = false;
    public static int iLogCount = 0;

    /**
     * Starting text size of the dialled number. The dynamic size below shrinks from here and is
     * never grown past it.
     */
    static Float dialledDigitOriginalSize;
    /**
     * The chained assignment points both fields at the same Float 34.0. Float is immutable, so
     * assigning a new size to one field leaves the other at 34.0, which lets the original size be
     * restored.
     */
    static Float dialledDigitDynamicSize = dialledDigitOriginalSize = Float.valueOf(34.0F);

    final int CMD_MSG_UPDATE_LCD = 18;
    private SoftPhoneApplication app = null;
        
	public static RoundedImageView rivRound = null;
	public static RoundedImageView rivBlank0 = null;
	public static RoundedImageView rivBlank1 = null;
	public static RoundedImageView rivBlank2 = null;
	public static RoundedImageView rivBlank3 = null;
    public static RoundedImageView rivBlank4 = null;
    public static RoundedImageView rivBlank5 = null;
    public static RoundedImageView rivBlank6 = null;
    public static RoundedImageView rivBlankS = null;

    public static RoundedImageView rivBlank0g = null;
    public static RoundedImageView rivBlank1g = null;
    public static RoundedImageView rivBlank2g = null;
    public static RoundedImageView rivBlank3g = null;
    public static RoundedImageView rivBlank4g = null;
    public static RoundedImageView rivBlank5g = null;
    public static RoundedImageView rivBlank6g = null;
    public static RoundedImageView rivBlankSg = null;

	public static boolean bCheckDelete = false;
	public static boolean bLoudspeaker = false;
    public static boolean bForeground = false;
    public static boolean soundInit = false;
    public static boolean bStartupRecents = false;

	private static boolean bAccountSettingActive = false;


    public static File lfpAct = null;
    public static BufferedWriter recvlogfileAct = null;

    private static TimerTask timerTask3 = null;
    public static TimerTask timerTask4 = null;
    private static TimerTask timerTask5 = null;
    private static TimerTask timerTask6 = null;
    private static TimerTask timerTask7 = null;
    public static TimerTask timerTask8 = null;
    private static TimerTask timerTask9 = null;
    public static TimerTask timerTask11 = null;
    public static TimerTask timerTask12 = null;
    public static TimerTask timerTask20 = null;
    public static TimerTask timerTask21 = null;

    public static boolean bSuppressDNDSettings = false;

    public static int displayHeight = 0;

    /**
     * These values double as indices into wakeString. New lock types need a matching entry there.
     */
    public static final int noWL = 0;
    public static final int partialWL = 1;
    public static final int fullWL = 2;
    public static final int ringWL = 3;
    public static final int callWL = 4;
    public static final int powerWLtime = 5;
    public static final int partialWLtime = 6;
    public static final int fullWLtime = 10;
    public static final int callWLtime = 20;

    private Sensor mProximity;
    private SensorManager mSensorManager;

    /**
     * Activity result request codes. They must stay distinct from each other and from the values
     * below, or results get routed to the wrong handler. androidx activities accept only codes
     * within the lower 16 bits, and every value here is well under that.
     */
    public static final int GET_SETTINGS = 101;
    public static final int DIV_SETTINGS = 103;
    public static final int DNA_SETTINGS = 104;
    static boolean bSetMainViewPager = true;
    static boolean bSetMainViewTabs = true;
    static boolean bSetPairViewElements = true;

    public static final int FAVOURITES_TAB = 0;
    public static final int RECENTS_TAB = 1;
    public static final int CONTACTS_TAB = 2;
    public static final int USERS_TAB = 3;

    public static final int PICK_CONTACT = 100;

    /**
     * Each permission has two codes, 1000 apart (1007 and 2007). This keeps the two request paths
     * for the same permission distinguishable in the result callback.
     */
    public static final int PHONE_REQ1 = 1007;
    public static final int PHONE_REQ2 = 2007;
    public static final int CONTACTS_REQ1 = 1005;
    public static final int CONTACTS_REQ2 = 2005;
    public static final int AUDIO_REQ1 = 1006;
    public static final int AUDIO_REQ2 = 2006;
    public static final int NOTIFY_REQ1 = 1008;
    public static final int NOTIFY_REQ2 = 2008;

    public static final int DOB_SETTINGS = 105;
    public static final int DO_CHAT = 106;
    public static final int CONTACT_DIV = 107;
    public static final int ADV_SETTINGS = 108;
    public static final int BATT_SYSTEM_IGNORE = 109;
    public static final int BATT_RAM_EXCLUDE = 110;

    final int CMD_MSG_UPDATE_LED_CADENCE = 33;

    public static boolean  bSuppressCLISettings = false;
    public static boolean  bSuppressDIVSettings = false;
    public static boolean  bSuppressDIVDestSettings = false;
    public static boolean  bSuppressDNASettings = false;
    public static boolean  bSuppressDNADestSettings = false;
    public static boolean  bSuppressDNATimeSettings = false;
    public static boolean  bSuppressDOBSettings = false;
    public static boolean  bSuppressDOBDestSettings = false;
    public static boolean  bSuppressNSSettings = false;



    ViewPager vPager = null;
    SlidingTabLayout vTabs = null;

    Drawable incomingCallButton;
    ImageView callArrowLeft;
    ImageView callArrowRight;
    ImageView acceptCallTarget;
    ImageView rejectCallTarget;
    ImageView rejectCallHovered;
    ImageView acceptCallHovered;

    Animation fadeLeftAnim;
    Animation fadeRightAnim;
    Animation scaleUp;
    Animation slideSide;

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;


    public AsYouTypeFormatter aytf = null;


    // ST7066 LCD character codes paired with their character code points
    int[][] ST7066_0B_to_UTF8 = new int[][] {
            {129, 252}, {130, 233}, {131, 226}, {132, 228}, {133, 224}, {134, 229},
            {136, 234}, {137, 235}, {138, 232}, {139, 239}, {140, 238}, {141, 236}, {142, 196}, {143, 197},
            {144, 201}, {145, 230}, {146, 198}, {147, 244}, {148, 246}, {149, 242}, {150, 251}, {151, 249},
            {152, 255}, {153, 214}, {154, 220}, {155, 241}, {156, 209}, {160, 225}, {161, 237}, {162, 243},
            {163, 250}, {170, 195}, {171, 227}, {172, 213}, {173, 245}, {174, 216}, {175, 248}, {178, 176},
            {224, 223} };

    public long provServerId = 0L;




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
					mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_CHAT_ID);
					if (bKeyboardOpened) {
						InputMethodManager mImm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);
						// Flag 1 is HIDE_IMPLICIT_ONLY. The search field's window token is then
						// used to force the keyboard closed.
						mImm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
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
							mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);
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
						mImm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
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
						mImm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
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
						mImm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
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



	/**
	 * Loads every row of speeddials into the static cache. On an empty table moveToFirst leaves
	 * the cursor after the last row, so the list stays empty.
	 */
	private static void getAllSpeedDials() {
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
			getAllSpeedDials();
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
		speedDials = null;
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
		// the account's notifications go with it, as on a normal exit
		if (SoftPhoneApplication.softphoneAppDialog != null)
			SoftPhoneApplication.softphoneAppDialog.handleLogout();
	}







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
		speedDials = null;		// read again by getSpeedDialAuthkey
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
    public static CommandBuffer commandBuffer = null;







    public static void adapterDataSetChanged(final int position)
    {
        if (vAdapter != null) {vAdapter.notifyDataSetChanged();}

        // Pages 0 and 1 have no search. Arriving on them closes the keyboard and restores the
        // normal toolbar.
        if ((position == 0) || (position == 1)) {
            if (bKeyboardOpened) {
                InputMethodManager mgr = (InputMethodManager) softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The second argument 1 is HIDE_IMPLICIT_ONLY.
                mgr.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                if (mSearchEt != null) {mgr.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);}
                bKeyboardOpened = false;
            }
            if (bSearchCon || bSearchUse) {
                // Toolbar changes are posted to the UI thread because this may be called from
                // elsewhere. The flags below are cleared immediately, before that runnable runs.
                softphoneActivity.runOnUiThread(() -> {
                    if (myToolbar != null) {
                        myToolbar.setTitle(SoftPhoneApplication.sTitle);
                        ImageView imageView = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                        if (imageView != null) {
                            if (SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD) {
                                if (SoftPhoneApplication.bDND) {imageView.setImageResource(R.drawable.dnd);} else {imageView.setImageResource(R.drawable.fwd);}
                                imageView.setVisibility(View.VISIBLE);
                            } else {imageView.setVisibility(View.GONE);}
                        }
                        Button button = myToolbar.findViewById(R.id.logoXmarks3);
                        if (button != null) {
                            if ((position == 0) && (SoftPhoneApplication.bChatSupport == true))
                            {
                                button.setBackgroundResource(R.drawable.chat_add);
                                button.setVisibility(View.VISIBLE);
                                button.setOnClickListener(softphoneActivity);
                            }
                            else
                            {
                                button.setVisibility(View.GONE);
                            }
                        }
                    }
                    Objects.requireNonNull(softphoneActivity.getSupportActionBar()).setDisplayShowCustomEnabled(false);
                });
                bSearchCon = false;
                bSearchUse = false;
            }
        }
        // This runs for every position. It uses iPagerPrimaryPosition rather than the position
        // argument.
        Button button = myToolbar.findViewById(R.id.logoXmarks3);
        if (button != null)
        {
            if ((iPagerPrimaryPosition == 0) && (SoftPhoneApplication.bChatSupport == true))
            {
                button.setBackgroundResource(R.drawable.chat_add);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(softphoneActivity);
            }
            else
            {
                button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.phone_menu, menu);
        // iIndex follows the position of each item added here, so getItem(iIndex) at the DND check
        // lands on the DND entry. With a name set: 0 name, 1 voicemail, 2 DND. Without one: 0
        // voicemail, 1 DND.
        int iIndex = -1;

        if (SoftPhoneApplication.sMyName != null)
        {
            iIndex++;
            menu.add(0, iIndex, 0,SoftPhoneApplication.sMyName);
            menu.getItem(iIndex).setEnabled(false);
        }

        int iLeaderCount = 0;
        // grpdevices must be non-null here. Any leader moves settings into a submenu with one
        // entry per led group.
        for (int x=0; x<grpdevices.size(); x++) {if (grpdevices.get(x).getLeader() == true) {iLeaderCount++;}}

        iIndex++;
        menu.add(0, id_voicemail, 0, getResources().getString(R.string.voicemail) );

        iIndex++;
        if (SoftPhoneApplication.bDND == false) {
            // When DND is off the label is shown lowercase with only its first letter raised, e.g.
            // "Do Not Disturb" becomes "Do not disturb". When it is on, the label is shown in all
            // caps.
            String sTxt = getResources().getString(R.string.dnd).toLowerCase();
            String capitalized = sTxt.charAt(0) + sTxt.substring(1, sTxt.length());
            if (!Character.isWhitespace(sTxt.charAt(0))) {capitalized = Character.toUpperCase(sTxt.charAt(0)) + sTxt.substring(1, sTxt.length());}
            menu.add(0, id_dnd, 0, capitalized);
        }
        else {
            menu.add(0, id_dnd, 0, getResources().getString(R.string.dnd).toUpperCase());
        }

        // DND cannot be toggled without a PBX connection or while a set/get is pending. Selecting
        // it sets both pending flags, so it stays disabled while they remain set.
        if ((SoftphoneDialog.bPbxSocketConnected != true) || (SoftphoneDialog.bSetDND == true) || (SoftphoneDialog.bGetDND == true)){menu.getItem(iIndex).setEnabled(false);}
        else {menu.getItem(iIndex).setEnabled(true);}

        menu.add(0, id_help, 0, getResources().getString(R.string.help) );

        SubMenu subMenu = null;
        if (iLeaderCount > 0) {
            subMenu = menu.addSubMenu(getResources().getString(R.string.settings));
            if (SoftPhoneApplication.sMyName == null) {subMenu.add(0, id_settings, 0, getResources().getString(R.string.settings));}
            else {subMenu.add(0, id_settings, 0, SoftPhoneApplication.sMyName);}
            int iID = 0;
            // Group ids run 101, 102, … in leader order. The lookup in onOptionsItemSelected
            // relies on this same order and counting.
            for (int x=0; x<grpdevices.size(); x++) {
                if (grpdevices.get(x).getLeader() == true) {
                    subMenu.add(0, id_groupsettings+iID, 0, grpdevices.get(x).getName());
                    iID++;
                }
            }
        }
        else {
            menu.add(0, id_settings, 0, getResources().getString(R.string.settings));
        }

        menu.add(0, id_exit, 0, getResources().getString(R.string.exit_app) );
        return true;
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // 10 is the id passed to showDialog for exit. It is separate from the menu id
        // id_voicemail, which has the same value.
        if (id == 10) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.exit_msg))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.sayYes), (dialog1, id1) -> {
                        bNormalExit = true;
                        // bNormalExit is set before the exit command is queued. timerTask2 then
                        // runs 500 ms later. Removing it first keeps repeated taps from queuing it
                        // twice.
                        sendApiCommand(new byte[]{ (byte)'a', (byte)0x00 });
                        if ((mHandler != null) && (timerTask2 != null)) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 500);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.sayNo), (dialog12, id12) -> dialog12.cancel());
            dialog = builder.create();
        }
        return dialog;
    }

    public void genSettings() {
        Intent intent = new Intent(context,PrefActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, GET_SETTINGS);
    }

    public void divSettings() {
        Intent intent = new Intent(context,DivActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, DIV_SETTINGS);
    }

    public void dnaSettings() {
        Intent intent = new Intent(context,DnaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, DNA_SETTINGS);
    }

    public void dobSettings() {
        Intent intent = new Intent(context,DobActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, DOB_SETTINGS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ProgressBar aBar = null;
        if (item.getItemId() == id_settings) {
            // Clearing the group target makes the settings apply to the user's own account rather
            // than a group.
            SoftphoneDialog.sGroupModeNumber = null;
            SoftphoneDialog.sGroupModeIdx = null;
            SoftPhoneApplication.bCheckSettings = true;
            SoftphoneDialog.lWsSettingsDelay = System.currentTimeMillis();
            SoftphoneDialog.bInSettings = true;
            // Only pages 0–3 have a progress bar. On any other position none is shown.
            switch(iPagerPrimaryPosition) {
                case 0: { aBar = softphoneActivity.findViewById(R.id.progressBar0); break; }
                case 1: { aBar = softphoneActivity.findViewById(R.id.progressBar1); break; }
                case 2: { aBar = softphoneActivity.findViewById(R.id.progressBar2); break; }
                case 3: { aBar = softphoneActivity.findViewById(R.id.progressBar3); break; }
            }
            if (aBar != null) {aBar.setVisibility(View.VISIBLE);}
            // Removing before posting restarts the 300 ms delay, so rapid repeated selections run
            // timerTask11 once.
            if ((mHandler != null) && (timerTask11 != null)) {
                mHandler.removeCallbacks(timerTask11);
                mHandler.postDelayed(timerTask11, 300);
            }
            return true;
        }

        if (item.getItemId() == id_mydubline) {
            // The old WebView is destroyed so the account settings page starts with a new one,
            // without cached SSL choices.
            if (myWebView != null) {
                myWebView.clearSslPreferences();
                myWebView.clearCache(false);
                myWebView.removeAllViews();
                myWebView.destroy();
                myWebView = null;
            }
            SoftphoneDialog.bShowAccountSettingWebpage = true;
            bAccountSettingActive = true;
            return true;
        }

        if (item.getItemId() == id_help) {
            String sUrl = app.getDistributorString("help_url");
            // A missing or empty help URL makes this item do nothing.
            if ((sUrl != null) && (sUrl.length() > 0)) {
                Intent in = new Intent("android.intent.action.VIEW");
                in.setData(Uri.parse(sUrl));
                startActivity(in);
            }
            return true;
        }

        if (item.getItemId() == id_dnd) {
            SoftPhoneApplication.getAppContext().setDND(!SoftPhoneApplication.bDND, true);
            SoftphoneDialog.bSetDND = true;
            SoftphoneDialog.bGetDND = true;
            if (SoftPhoneApplication.bDND) { Toast.makeText(SoftPhoneActivity.this, SoftPhoneApplication.getAppContext().getString(R.string.enabled), Toast.LENGTH_SHORT).show();}
            else { Toast.makeText(SoftPhoneActivity.this, SoftPhoneApplication.getAppContext().getString(R.string.disabled), Toast.LENGTH_SHORT).show();}
            return true;
        }

        if (item.getItemId() == id_exit) {
            showDialog(10, null);
            return true;
        }

        if (item.getItemId() == id_voicemail) {
            makeCall("vm1233");
            return true;
        }

        // Every fixed menu id is below 101, so this branch is reached only for the group entries
        // built in onCreateOptionsMenu. It has to stay after the fixed-id checks, because
        // id_settings (100) sits right next to the group range.
        if (item.getItemId() >= id_groupsettings) {
            int iIndex = item.getItemId()-id_groupsettings;
            // In group mode no device is chosen here, and sGroupModeNumber/sGroupModeIdx keep
            // their current values.
            if (SoftphoneDialog.bDublineGroupMode == true) {
                SoftphoneDialog.bInSettings = true;
                SoftPhoneApplication.bCheckSettings = true;
                SoftphoneDialog.lWsSettingsDelay = System.currentTimeMillis();
                switch (iPagerPrimaryPosition) {
                    case 0: {aBar = softphoneActivity.findViewById(R.id.progressBar0);break;}
                    case 1: {aBar = softphoneActivity.findViewById(R.id.progressBar1);break;}
                    case 2: {aBar = softphoneActivity.findViewById(R.id.progressBar2);break;}
                    case 3: {aBar = softphoneActivity.findViewById(R.id.progressBar3);break;}
                }
                if (aBar != null) {aBar.setVisibility(View.VISIBLE);}
                if ((mHandler != null) && (timerTask11 != null)) {
                    mHandler.removeCallbacks(timerTask11);
                    mHandler.postDelayed(timerTask11, 300);
                }
                return true;
            }
            // Item ids count leaders only, so the rank is mapped back to a list position by
            // walking grpdevices again. With leaders at positions 1 and 4, id 102 gives rank 1 and
            // iTarget 4.
            int iTarget = 0;
            int iTarget1 = 0;
            for (; iTarget<grpdevices.size(); iTarget++) {
                if (grpdevices.get(iTarget).getLeader() == true) {
                    if (iTarget1 == (iIndex)) {break;}
                    iTarget1++;
                }
            }
            // If grpdevices no longer holds that many leaders since the menu was built, nothing is
            // selected.
            if (iTarget == grpdevices.size()){return false;}
            grpDevices grpdevice = grpdevices.get(iTarget);
            SoftphoneDialog.sGroupModeNumber = grpdevice.getNumber();
            SoftphoneDialog.sGroupModeIdx = grpdevice.getIdx();
            SoftPhoneApplication.bCheckSettings = true;
            SoftphoneDialog.lWsSettingsDelay = System.currentTimeMillis();
            SoftphoneDialog.bInSettings = true;
            switch(iPagerPrimaryPosition) {
                case 0: { aBar = softphoneActivity.findViewById(R.id.progressBar0); break; }
                case 1: { aBar = softphoneActivity.findViewById(R.id.progressBar1); break; }
                case 2: { aBar = softphoneActivity.findViewById(R.id.progressBar2); break; }
                case 3: { aBar = softphoneActivity.findViewById(R.id.progressBar3); break; }
            }
            if (aBar != null) {aBar.setVisibility(View.VISIBLE);}
            if ((mHandler != null) && (timerTask11 != null)) {
                mHandler.removeCallbacks(timerTask11);
                mHandler.postDelayed(timerTask11, 300);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateContacts(String s) {
        ContactListFragment.jumpToName(s);
        runOnUiThread(() -> {
            if (vAdapter != null) {
                // The refresh flag tells the adapter which page to rebuild. notifyDataSetChanged
                // is posted to the UI thread.
                ViewPagerAdapter.bRefreshContacts = true;
                vAdapter.notifyDataSetChanged();
            }
        });
    }

    private void updateUsers(String s) {
        UsersListFragment.jumpToName(s);
        runOnUiThread(() -> {
            if (vAdapter != null) {
                ViewPagerAdapter.bRefreshUsers = true;
                vAdapter.notifyDataSetChanged();
            }
        });
    }

    private void openSearchBar() {
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayShowCustomEnabled(true);
        // setCustomView with a layout id inflates a new view on each call, so the field and its
        // watcher are new every time.
        actionBar.setCustomView(R.layout.search_bar);
        View view = actionBar.getCustomView();
        mSearchEt = view.findViewById(R.id.etSearch);
        mSearchEt.addTextChangedListener(new SearchWatcher());
        // Clearing the text after attaching the watcher fires afterTextChanged with an empty
        // query, which resets the list position.
        mSearchEt.setText("");
        mSearchEt.requestFocus();
        ImageButton btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * This swaps the search field for the search icon layout and rewires its listeners. The label
     * depends on which search mode was active.
     */
    private void closeSearchBar() {
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setCustomView(R.layout.search_icon);
        ImageButton btnSearch = softphoneActivity.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(softphoneActivity);
        TextView tvSearch = softphoneActivity.findViewById(R.id.etSearch0);
        tvSearch.setOnClickListener(softphoneActivity);
        if (bSearchUse) {tvSearch.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));}
        else {tvSearch.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));}
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (bKeyboardOpened) {
            mgr.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            if (mSearchEt != null) {mgr.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);}
            bKeyboardOpened = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // gestureDetector must be created before any touch arrives.
        return gestureDetector.onTouchEvent(event);
    }


    public static void setLoudspeaker(boolean bOn) {
        bLoudspeaker = bOn;
    }

    /**
     * The intent is started from the application context, so FLAG_ACTIVITY_NEW_TASK is required.
     * REORDER_TO_FRONT brings back the existing instance. A failure is only logged.
     */
    public void goToFront() {
        if (bForeground == false) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setClass(app, com.elronix.softphonelib.SoftPhoneActivity.class);
            try {app.startActivity(intent);}
            catch (ActivityNotFoundException e) {DBG_LOG("failed to start softphone");}
        }
    }

    void sendApiCommand(byte[] buf)
    {
        // wrap shares the array rather than copying it. With no commandBuffer the command is
        // dropped without any log.
        ByteBuffer bb = ByteBuffer.wrap(buf);
        if ((commandBuffer != null) && (!commandBuffer.writeCommand(bb))) {if (SoftPhoneApplication.bLog){Log.e("TAG", "cmds full");}DBG_LOG("cmds full");}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lTime0 = System.nanoTime();
        // These keys are always consumed. Volume and power are consumed only while ringing, so
        // otherwise they keep their default behaviour.
        boolean keyIsConsumed = (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER: {
                // while ringing these keys silence the ringtone and are consumed
                if (SoftPhoneApplication.bRinging == true) {
                    if (SoftPhoneApplication.softphoneAppDialog.mediaPlayer != null)
                    {
                        try
                        {
                            // mediasem guards mediaPlayer against other users. It is released only
                            // if stop and release complete. An interrupt during acquire leaves the
                            // player untouched.
                            SoftPhoneApplication.softphoneAppDialog.mediasem.acquire();
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer.stop ();
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer.release ();
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer = null;
                            SoftPhoneApplication.softphoneAppDialog.mediasem.release();
                        }
                        catch (InterruptedException e) {if (SoftPhoneApplication.bLog){Log.e("SoftPhoneActivity", "Key1 exception");}}
                    }
                    if (SoftphoneDialog.vibrateManager != null) {SoftphoneDialog.vibrateManager.cancel();}
                    keyIsConsumed = true;
                }
            }
            break;
            case KeyEvent.KEYCODE_F2: {
                // F2 is both consumed and forwarded as API command 39. softphoneApiDialog must be
                // non-null here.
                softphoneApiDialog.doCommand(39);
            }
            break;
        }
        return keyIsConsumed || super.onKeyDown(keyCode, event);
    }














    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bProcessed = false;

        ProgressBar refreshProgressBar = null;

        switch (keyCode) {
            case KeyEvent.KEYCODE_1:
                bProcessed = true;
                softphoneApiDialog.doCommand(1);
                break;
            case KeyEvent.KEYCODE_2:
                bProcessed = true;
                softphoneApiDialog.doCommand(2);
                break;
            case KeyEvent.KEYCODE_3:
                bProcessed = true;
                softphoneApiDialog.doCommand(3);
                break;
            case KeyEvent.KEYCODE_4:
                bProcessed = true;
                softphoneApiDialog.doCommand(4);
                break;
            case KeyEvent.KEYCODE_5:
                bProcessed = true;
                softphoneApiDialog.doCommand(5);
                break;
            case KeyEvent.KEYCODE_6:
                bProcessed = true;
                softphoneApiDialog.doCommand(6);
                break;
            case KeyEvent.KEYCODE_7:
                bProcessed = true;
                softphoneApiDialog.doCommand(7);
                break;
            case KeyEvent.KEYCODE_8:
                bProcessed = true;
                softphoneApiDialog.doCommand(8);
                break;
            case KeyEvent.KEYCODE_9:
                bProcessed = true;
                softphoneApiDialog.doCommand(9);
                break;
            case KeyEvent.KEYCODE_0:
                bProcessed = true;
                // The digit 0 maps to command 10 so that 1 to 9 keep their own values. Star and
                // pound follow as 11 and 12.
                softphoneApiDialog.doCommand(10);
                break;
            case KeyEvent.KEYCODE_STAR:
                bProcessed = true;
                softphoneApiDialog.doCommand(11);
                break;
            case KeyEvent.KEYCODE_POUND:
                bProcessed = true;
                softphoneApiDialog.doCommand(12);
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
                // Consuming these keys keeps the default handler from acting on them.
                bProcessed = true;                          // consumed without a command
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                bProcessed = true;
                softphoneApiDialog.doCommand(14);            // call disconnect
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                bProcessed = true;
                softphoneApiDialog.doCommand(17);            // answer
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                bProcessed = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_POWER:
                // Outside ringing these keys stay unconsumed, so the system volume and power
                // handling still applies.
                if (SoftPhoneApplication.bRinging) {
                    bProcessed = true;                      // only consumed while ringing
                    if (SoftPhoneApplication.softphoneAppDialog.mediaPlayer != null) {
                        try {
                            // The semaphore is held across stop, release and clearing the field so
                            // the player is not used while it is being torn down. If acquire is
                            // interrupted, the player is left running, but vibration is still
                            // cancelled below.
                            SoftPhoneApplication.softphoneAppDialog.mediasem.acquire();
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer.stop();                // stop ringing if up or down is pressed during ringing
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer.release();
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer = null;
                            SoftPhoneApplication.softphoneAppDialog.mediasem.release();
                        } catch (InterruptedException e) {
                            if (SoftPhoneApplication.bLog)
                                Log.e("SoftPhoneActivity", "Key2 exception");
                        }
                    }
                    if (SoftphoneDialog.vibrateManager != null)
                        SoftphoneDialog.vibrateManager.cancel();
                }
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK: {
                // Elapsed time since lTime0, converted from nanoseconds to milliseconds. For
                // example, 300,000,000 ns gives 300 ms, which is over 225 and is sent as a long
                // press (1).
                int timediff = (int) ((System.nanoTime() - lTime0) / 1000000);
                byte[] hookMsg = new byte[2];
                // Hook messages use 'b' as the type byte. The second byte is 1 for a long press
                // and 0 for a short one.
                hookMsg[0] = 'b';
                if (timediff > 225)                         // long press
                    hookMsg[1] = (byte) 1;
                else
                    hookMsg[1] = (byte) 0;
                sendApiCommand(hookMsg);
                bProcessed = true;
            }
            break;
            case KeyEvent.KEYCODE_BACK:                    //back key
                bProcessed = true;

                // On the keypad, stats and waiting screens, back resets the display and tells the
                // current page's fragment to return. The adapter is then notified to rebuild its
                // pages.
                if (iLastDisplay == R.layout.phone_keypada || iLastDisplay == R.layout.call_stats
                        || iLastDisplay == R.layout.calling_waiting) {
                    changeDisplay(-1);

                    if (iPagerPrimaryPosition == 0) {
                        if (SoftPhoneApplication.bChatSupport) {
                            ChatListFragment.bReturn = true;
                            if (vAdapter != null)
                                vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                        } else {
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if (vAdapter != null)
                                vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                        }
                    } else if (iPagerPrimaryPosition == 1) {
                        sRecentLookupKey = null;
                        RecentListFragment.bReturn = true;
                        if (vAdapter != null)
                            vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                    } else if (iPagerPrimaryPosition == 2) {
                        bRefreshPosition = true;
                        sContactLookupKey = null;
                        ContactListFragment.bReturn = true;
                        if (vAdapter != null)
                            vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                    } else if (iPagerPrimaryPosition == 3) {
                        sUsersLookupKey = null;
                        bRefreshPosition = true;
                        UsersListFragment.bReturn = true;
                        if (vAdapter != null)
                            vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                    }
                } else if (iPagerPrimaryPosition == 0 && sFavouriteLookupKey != null) {
                    if (!SoftPhoneApplication.bChatSupport) {
                        // return without key code being sent
                        sFavouriteLookupKey = null;
                        FavouriteListFragment.bReturn = true;
                        if (vAdapter != null)
                            vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                    }
                } else if (iPagerPrimaryPosition == 1 && sRecentLookupKey != null) {
                    // return without key code being sent
                    sRecentLookupKey = null;
                    RecentListFragment.bReturn = true;
                    if (vAdapter != null)
                        vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                } else if (iPagerPrimaryPosition == 2 && sContactLookupKey != null) {
                    // return without key code being sent
                    sContactLookupKey = null;
                    bRefreshPosition = true;
                    ContactListFragment.bReturn = true;
                    if (vAdapter != null)
                        vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                } else if (iPagerPrimaryPosition == 3 && sUsersLookupKey != null) {
                    // return without key code being sent
                    sUsersLookupKey = null;
                    bRefreshPosition = true;
                    UsersListFragment.bReturn = true;
                    if (vAdapter != null)
                        vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                } else if (iLastDisplay == R.layout.dialpada) {
                    changeDisplay(R.layout.call_active);
                } else if (!bAccountSettingActive) {
                    if (iLastDisplay == R.layout.calling_waiting) {
                        changeDisplay(-1);
                        if (softphoneApiDialog != null)
                            softphoneApiDialog.doCommand(18);
                    }
                    // While a connection exists the task is only moved to the background.
                    // Otherwise exit is deferred by 500 ms through timerTask2.
                    if (iConnectionState != 0)
                        moveTaskToBack(true);
                    else        // just exit activity
                    {
                        bNormalExit = true;
                        // removeCallbacks comes before postDelayed so that repeated back presses
                        // keep a single pending exit task instead of queuing several.
                        if ((mHandler != null) && (timerTask2 != null)) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 500);                // wait one half second
                        }
                    }
                }

                // This runs after the branch chain above, not instead of it. The web view steps
                // back through its history first, and account settings close only when there is
                // nothing left to go back to.
                if (bAccountSettingActive) {
                    if (myWebView != null) {
                        if (myWebView.canGoBack())
                            myWebView.goBack();
                        else {
                            bAccountSettingActive = false;
                            changeDisplay(-1);
                        }
                    } else {
                        bAccountSettingActive = false;
                        changeDisplay(-1);
                    }
                }


                // The settings and voicemail checks run on every back press, whatever branch was
                // taken above.
                if (SoftphoneDialog.bInSettings)
                {
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "back from settings");

                    SoftphoneDialog.bInSettings = false;

                    if (iLastDisplay == R.layout.calling_waiting)
                        changeDisplay(-1);

                    // Only pager positions 0 to 3 have a progress bar. Any other position leaves
                    // it null, and hiding is skipped.
                    switch (iPagerPrimaryPosition) {
                        case 0:
                            refreshProgressBar = softphoneActivity.findViewById(R.id.progressBar0);
                            break;
                        case 1:
                            refreshProgressBar = softphoneActivity.findViewById(R.id.progressBar1);
                            break;
                        case 2:
                            refreshProgressBar = softphoneActivity.findViewById(R.id.progressBar2);
                            break;
                        case 3:
                            refreshProgressBar = softphoneActivity.findViewById(R.id.progressBar3);
                            break;
                    }

                    if (refreshProgressBar != null) {
                        refreshProgressBar.setVisibility(View.GONE);
                    }
                    if ((mHandler != null) && (timerTask11 != null))
                        mHandler.removeCallbacks(timerTask11);
                }

                if (SoftphoneDialog.bVoicemailRequest) {
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "return from VM request");
                    SoftphoneDialog.bVoicemailRequest = false;

                    if (iLastDisplay == R.layout.calling_waiting)
                        changeDisplay(-1);
                }
                break;
        }

        // Returning true marks the key as consumed. Unconsumed keys fall through to the default
        // activity handling.
        if (bProcessed)
            return (true);

        return super.onKeyUp(keyCode, event);
    }

    /**
     * dialplan sends the proposed outgoing dial string to the display module
     */
    public boolean giveDisplay(String str2, int whichlinestr) {
        if (whichlinestr == 2)// front panel info
        {
            int state=0;

            if (apps != null) {
                state = apps.GetState(SoftphoneDialog.iCurrentApp);                    // determine current Dialog state
                // In state 6 the dial pad text is frozen, so the update is refused.
                if (state == AppStates.ST_ALERTING_OFFERED) {
                    return false;    // don't allow dial pad changes
                }
            }

            if (timerTask20 == null)                        // don't allow programmatic changes
            {
                String linestr2 = str2.trim();

                if (SoftPhoneApplication.getAppContext().getXtraCli() && (iLastDisplay == R.layout.calling_active)) {
                    // With extra CLI on the calling screen, state 7 text longer than one character
                    // goes only to linestr2b. It leaves linestr2a unchanged and sends no command.
                    if ((state == AppStates.ST_ALERTING_RINGING) && (linestr2.length() > 1)) {        // extra caller info

                        linestr2b = linestr2;

                        if (SoftPhoneApplication.bLog)
                            Log.e("SoftPhoneActivity", "xCLG update " + linestr2b);
                        DBG_LOG("xCLG update " + linestr2b);
                        return true;
                    }
                }

                if (!linestr2.contentEquals(linestr2a))                // don't allow change of line2 if no actual change
                {
                    boolean timerexists = linestr2a.contains(":");

                    linestr2a = linestr2;

                    // Text containing ':' is treated as a call timer. It is stored in linestr2a
                    // but never sent with command 107, and the method still returns true.
                    if (linestr2.contains(":"))// don't want to display the call timer
                    {
                        if (SoftPhoneApplication.bScreenBlanker && (!SoftphoneDialog.bVoicemailCall))                    // reset the screen timer (we got a call timer ":" update)
                        {
                            if (timerTask6 != null) {
                                // Only the first call timer update re-arms the screen blanker.
                                // Later ticks arrive every second and must not keep pushing it
                                // back. The delay is 10 s on the active call screen and 20 s
                                // otherwise.
                                if (!timerexists) {                //is first time that we have had a "call timer"
                                    mHandler.removeCallbacks(timerTask6);
                                    timerTask6 = new TimerTask6();

                                    if (iLastDisplay == R.layout.call_active)
                                        mHandler.postDelayed(timerTask6, 10000);    // 10 seconds
                                    else
                                        mHandler.postDelayed(timerTask6, 20000);    // 20 seconds
                                }
                            }
                        }
                        return true;
                    }
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "CLG update " + linestr2a);

                    DBG_LOG("CLG update " + linestr2a);

                    softphoneApiDialog.doCommand(107);

                    return true;
                }
            }
        }
        return false;
    }


    public void DBG_LOG(String str) {
        if (str == null)
            return;
        // The log file name is chosen once, from registration_debug at the first call. Later
        // changes to that flag do not switch files, because lfpAct is static.
        if (lfpAct == null) {
            if (SoftPhoneApplication.registration_debug != 0)
                lfpAct = new File(context.getFilesDir(), "debugact.log");
            else
                lfpAct = new File(context.getFilesDir(), "softact.log");
        }
        if (recvlogfileAct == null)    // first time open file
        {
            try {
                // The file is opened in append mode, so earlier runs' entries are kept. If opening
                // fails, the writer stays null and the open is retried on the next call.
                recvlogfileAct = new BufferedWriter(new FileWriter(lfpAct, true));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        try {
            // The shared counter is incremented before the write, so a failed write still uses up
            // a number.
            SoftPhoneApplication.iLog++;
            recvlogfileAct.write(SoftPhoneApplication.iLog + ": " + str + "\n");
            // Flushing every line puts each entry in the file at once instead of leaving it in the
            // buffer.
            recvlogfileAct.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When true, the reconnecting strings replace the party name and status lines, and the photo
     * code still runs.
     */
    public static boolean bShowReconnecting = false;
	/**
	 * Layout id of the screen shown last. -1 matches no layout id, so every layout check below
	 * fails until a screen has been set.
	 */
    /**
     * -1 means no display or layout has been recorded yet; the layout checks compare against these
     * to avoid setting the same content view twice.
     */
    // states
	/**
	 * -1 means no layout has been selected yet.
	 */
    /**
     * Layout id of the last screen shown. -1 means none yet. Only R.layout.calling_active changes
     * how lineb is built.
     */
    public static int iLastDisplay = -1;
    /**
     * Set when linea had zero width at fit time. The next doDisplay shrinks linea to fit before
     * anything else.
     */
    static boolean btv5a;
    /**
     * Same as btv5a, for linec. Only a zero-width linec sets it, and doDisplay never clears it.
     */
    static boolean btv5b;
    /**
     * Same as btv5a, for lineb. While btv5a or btv6a is set, a doDisplay(true) skips the full
     * redraw.
     */
    static boolean btv6a;
    /**
     * Status text for lineb in states 5 and 3. It is trimmed before display.
     */
    public static String linestr2a = "...";
    /**
     * Extra calling_active text. It is used only when longer than one character.
     */
    public static String linestr2b = "";
    /**
     * Reposted on mHandler 300 ms after a line is found not yet laid out, so doDisplay can run
     * again.
     */
    public static TimerTask timerTask1;

    /**
     * Fills the call screen. all=false refreshes only lineb. all=true redraws every line and both
     * photos, unless a deferred fit is pending. Every path ends in appsDisplayUpdate.
     */
    public void doDisplay(boolean all) {

        if (SoftPhoneApplication.bLog2) {
            Log.e("SoftPhoneActivity", "doDisplay " + all);
        }

        float px;

        // Base text size by screen class: small 24, large 48, xlarge 60, anything else 32.
        // setTextSize takes these as sp.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            px = 24;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            px = 48;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            px = 60;
        } else {
            px = 32;
        }
        // Secondary size is three quarters of px: 32 gives 24, 24 gives 18, 48 gives 36, 60 gives
        // 45.
        float pxC = px - (px / 4);

        // Lines flagged on an earlier pass (view not yet laid out) are shrunk to fit now
        TextView linea = null;
        if (btv5a) {
            linea = findViewById(R.id.linea);
            float cpx;

            // Shrinking restarts from px rather than the view's current size. Each step is 1 and
            // is taken only while the text is wider than the view. Twelve steps at most, so 32
            // bottoms out at 20.
            if (linea != null) {
                String str = linea.getText().toString();
                int cx = linea.getWidth();
                cpx = px;
                float cstrwidth = linea.getPaint().measureText(str);

                // A width of 0 means the view is not laid out, and measuring against it would
                // shrink to the floor. Such views are left alone.
                if (cx != 0) {
                    for (int i = 0; i < 12; i++) {
                        if (cstrwidth > cx) {
                            cpx = cpx - 1;
                            linea.setTextSize(cpx);
                            cstrwidth = linea.getPaint().measureText(str);
                        }
                    }
                }
            }
        }

        TextView linec = null;
        if (btv5b) {
            linec = findViewById(R.id.linec);
            float cpx;

            if (linec != null) {
                String str = linec.getText().toString();
                int cx = linec.getWidth();
                cpx = pxC;
                float cstrwidth = linec.getPaint().measureText(str);

                if (cx != 0) {
                    for (int i = 0; i < 12; i++) {
                        if (cstrwidth > cx) {
                            cpx = cpx - 1;
                            linec.setTextSize(cpx);
                            cstrwidth = linec.getPaint().measureText(str);
                        }
                    }
                }
            }
        }

        TextView lineb = null;
        if (btv6a) {
            lineb = (TextView) findViewById(R.id.lineb);
            if (lineb != null) {
                String str = lineb.getText().toString();
                int cx = lineb.getWidth();
                float cpx = px;
                float cstrwidth = lineb.getPaint().measureText(str);

                if (cx != 0) {
                    // lineb gets ten steps, not twelve: 32 stops at 22, 24 stops at 14.
                    for (int i = 0; i < 10; i++) {
                        if (cstrwidth > cx) {
                            cpx = cpx - 1;
                            lineb.setTextSize(cpx);
                            cstrwidth = lineb.getPaint().measureText(str);
                        }
                    }
                }
            }
        }

        if (!all) {
            if (lineb == null)
                lineb = (TextView) findViewById(R.id.lineb);

            if (lineb != null) {
                // apps must already be set when doDisplay runs, because GetState is called on it
                // directly. States 9 and 0 show cleared, or transferred if the call was
                // transferred.
                if (SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_FAIL_BUSY
                        || SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_NULL_IDLE) {
                    if (!SoftPhoneActivity.apps.GetTransferred(SoftphoneDialog.iCurrentApp)) {
                        lineb.setText(app.getString(R.string.cleared));
                    } else {
                        lineb.setText(app.getString(R.string.transferred));
                    }
                } else if (iLastDisplay == R.layout.calling_active) {
                    String infra = "";
                    if (SoftPhoneApplication.calledName != null && SoftPhoneApplication.calledNumber != null) {
                        // Dialling our own extension shows plain "calling". Otherwise the via
                        // label gets the name when it is over two characters, else the number when
                        // it is over two characters, else no suffix.
                        if (!SoftPhoneApplication.calledNumber.equals(SoftPhoneApplication.sMyExtn)) {
                            infra = infra + getResources().getString(R.string.callingvia);
                            if (SoftPhoneApplication.calledName.length() > 2) {
                                infra = infra + " " + SoftPhoneApplication.calledName;
                            } else if (SoftPhoneApplication.calledNumber.length() > 2) {
                                infra = infra + " " + SoftPhoneApplication.calledNumber;
                            }
                        } else {
                            infra = infra + getResources().getString(R.string.calling);
                        }

                        if (SoftPhoneActivity.linestr2b.length() > 1)
                            infra = infra + "\n" + SoftPhoneActivity.linestr2b;
                    } else if (SoftPhoneActivity.linestr2b.length() > 1) {
                        infra = SoftPhoneActivity.linestr2b;
                    } else
                        infra = infra + getResources().getString(R.string.calling);

                    lineb.setText(infra);

                    if (SoftPhoneActivity.apps != null) {
                        check_formatting(SoftPhoneActivity.apps.GetNumber(SoftphoneDialog.iCurrentApp));
                    }
                } else {
                    // States 5 and 3 show linestr2a, but only outside a conference. Every other
                    // state clears lineb.
                    if ((SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_CONNECTED
                            || SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_INITIATED_DIALLING)
                            && !SoftPhoneActivity.apps.GetConfer(SoftphoneDialog.iCurrentApp)) {
                        if (bShowReconnecting) {
                            lineb.setText(app.getString(R.string.reconnecting2));
                        } else {
                            String str = SoftPhoneActivity.linestr2a.trim();
                            lineb.setText(str);
                            int cx = lineb.getWidth();
                            float cpx3 = px;
                            float cstrwidth3 = lineb.getPaint().measureText(str);
                            if (cx != 0) {
                                for (int i = 0; i < 10; i++) {
                                    if (cstrwidth3 > cx) {
                                        cpx3 = cpx3 - 1;
                                        lineb.setTextSize(cpx3);
                                        cstrwidth3 = lineb.getPaint().measureText(str);
                                    }
                                }
                            } else {
                                // Not laid out yet: retry shortly
                                SoftPhoneActivity.btv6a = true;
                                // Removing before posting keeps at most one retry of timerTask1
                                // pending, however many lines ask for one.
                                if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask1 != null) {
                                    SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask1);
                                    SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask1, 300);
                                }
                            }
                        }
                    } else {
                        lineb.setText("");
                    }
                }
            }
        }

        if (all) {
            // A pending deferred fit means the lines already hold their text. Only the fit above
            // runs, and the else branch clears btv5a and btv6a.
            if (!btv5a && !btv6a) {
                String s1 = null;
                String s2 = null;
                if (SoftPhoneActivity.apps != null) {
                    s1 = SoftPhoneActivity.apps.GetName(SoftphoneDialog.iCurrentApp);
                    // Falls back to the number when the contact has no name. With apps null, s1
                    // and s2 stay null and the lines show empty.
                    if (s1 == null)
                        s1 = SoftPhoneActivity.apps.GetNumber(SoftphoneDialog.iCurrentApp);

                    // s2 is the party returned for state 11. -1 means there is none, and linec
                    // then stays empty.
                    int i = SoftPhoneActivity.apps.GetAppInState(SoftphoneDialog.iCurrentApp, AppStates.ST_HOLD, false);
                    if (i != -1) {
                        s2 = SoftPhoneActivity.apps.GetName(i);
                        if (s2 == null)
                            s2 = SoftPhoneActivity.apps.GetNumber(i);
                    }
                }

                if (linea == null)
                    linea = (TextView) findViewById(R.id.linea);
                if (linea != null) {
                    // Priority for linea: reconnecting, then the conference label, then the name
                    // or number.
                    if (bShowReconnecting) {
                        linea.setText(app.getString(R.string.reconnecting1));
                    } else if (SoftPhoneActivity.apps.GetConfer(SoftphoneDialog.iCurrentApp)) {
                        linea.setText(app.getString(R.string.conferred));
                    } else {
                        if (s1 != null) {
                            linea.setText(s1);
                        } else {
                            linea.setText("");
                        }
                    }

                    String str = linea.getText().toString();
                    // Resets to px before fitting, so a size shrunk for earlier text does not
                    // carry over to new text.
                    linea.setTextSize(px);
                    int cx = linea.getWidth();
                    float cpx = px;
                    float cstrwidth = linea.getPaint().measureText(str);
                    if (cx != 0) {
                        for (int i = 0; i < 12; i++) {
                            if (cstrwidth > cx) {
                                cpx = cpx - 1;
                                linea.setTextSize(cpx);
                                cstrwidth = linea.getPaint().measureText(str);
                            }
                        }
                    } else {
                        // Not laid out yet. The flag makes the retry fit linea, and it also blocks
                        // the full redraw on that retry.
                        SoftPhoneActivity.btv5a = true;
                        if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask1 != null) {
                            SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask1);
                            SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask1, 300);
                        }
                    }
                }


                if (linec == null)
                    linec = (TextView) findViewById(R.id.linec);
                if (linec != null) {
                    if (bShowReconnecting) {
                        // While reconnecting, linec is blanked even if a second party exists.
                        linec.setText("");
                    } else if (s2 != null) {
                        linec.setText(s2);
                    } else {
                        linec.setText("");
                    }

                    String str = linec.getText().toString();
                    linec.setTextSize(pxC);
                    int cx = linec.getWidth();
                    float cpx = pxC;
                    float cstrwidth = linec.getPaint().measureText(str);
                    if (cx != 0) {
                        for (int i = 0; i < 12; i++) {
                            if (cstrwidth > cx) {
                                cpx = cpx - 1;
                                linec.setTextSize(cpx);
                                cstrwidth = linec.getPaint().measureText(str);
                            }
                        }
                    } else {
                        SoftPhoneActivity.btv5b = true;
                        if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask1 != null) {
                            SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask1);
                            SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask1, 300);
                        }
                    }
                }


                if (lineb == null)
                    lineb = (TextView) findViewById(R.id.lineb);
                if (lineb != null) {
                    // Same lineb rules as the all=false branch above. Keep the two in step.
                    if (SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_FAIL_BUSY
                            || SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_NULL_IDLE) {
                        if (!SoftPhoneActivity.apps.GetTransferred(SoftphoneDialog.iCurrentApp)) {
                            lineb.setText(app.getString(R.string.cleared));
                        } else {
                            lineb.setText(app.getString(R.string.transferred));
                        }
                    } else if (iLastDisplay == R.layout.calling_active) {
                        String infra = "";
                        if (SoftPhoneApplication.calledName != null && SoftPhoneApplication.calledNumber != null) {

                            if (!SoftPhoneApplication.calledNumber.equals(SoftPhoneApplication.sMyExtn)) {
                                infra = infra + getResources().getString(R.string.callingvia);
                                if (SoftPhoneApplication.calledName.length() > 2) {
                                    infra = infra + " " + SoftPhoneApplication.calledName;
                                } else if (SoftPhoneApplication.calledNumber.length() > 2) {
                                    infra = infra + " " + SoftPhoneApplication.calledNumber;
                                }
                            } else {
                                infra = infra + getResources().getString(R.string.calling);
                            }

                            if (SoftPhoneActivity.linestr2b.length() > 1)
                                infra = infra + "\n" + SoftPhoneActivity.linestr2b;
                        } else if (SoftPhoneActivity.linestr2b.length() > 1) {
                            infra = SoftPhoneActivity.linestr2b;
                        } else
                            infra = infra + getResources().getString(R.string.calling);

                        lineb.setText(infra);
                        if (SoftPhoneActivity.apps != null) {
                            check_formatting(SoftPhoneActivity.apps.GetNumber(SoftphoneDialog.iCurrentApp));
                        }
                    } else {
                        if ((SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_CONNECTED
                                || SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_INITIATED_DIALLING)
                                && !SoftPhoneActivity.apps.GetConfer(SoftphoneDialog.iCurrentApp)) {
                            if (bShowReconnecting) {
                                lineb.setText(app.getString(R.string.reconnecting2));
                            } else {
                                String str = SoftPhoneActivity.linestr2a.trim();
                                lineb.setText(str);
                                int cx = lineb.getWidth();
                                float cpx2 = px;
                                float cstrwidth2 = lineb.getPaint().measureText(str);
                                if (cx != 0) {
                                    for (int i = 0; i < 10; i++) {
                                        if (cstrwidth2 > cx) {
                                            cpx2 = cpx2 - 1;
                                            lineb.setTextSize(cpx2);
                                            cstrwidth2 = lineb.getPaint().measureText(str);
                                        }
                                    }
                                } else {
                                    SoftPhoneActivity.btv6a = true;
                                    if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask1 != null) {
                                        SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask1);
                                        SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask1, 300);
                                    }
                                }
                            }
                        } else {
                            lineb.setText("");
                        }
                    }
                }

                TextView lined = (TextView) findViewById(R.id.lined);
                // Only layouts containing lined hit this. Outside reconnecting, lineb is forced to
                // pxC here, which overrides the fit just done above.
                if (lined != null) {
                    if (bShowReconnecting) {
                        lined.setText("...");
                    } else {
                        lined.setText(app.getString(R.string.on_hold));
                        if (lineb != null) {
                            lineb.setTextSize(pxC);
                        }
                    }
                }

                ImageView basea = (ImageView) findViewById(R.id.basea);
                ImageView basec = (ImageView) findViewById(R.id.basec);
                // basea without basec is the single-party layout. Voicemail and conference icons
                // appear only here, and take precedence over the contact photo.
                if (basea != null && basec == null) {
                    if (SoftphoneDialog.bVoicemailCall) {
                        basea.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.voicemail_oncall, null));
                    } else if (SoftPhoneActivity.apps.GetConfer(SoftphoneDialog.iCurrentApp)) {
                        basea.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.merge2, null));
                    } else {
                        // Without a photo URI the profile thumbnail is chosen from the display
                        // name. If s1 is null, basea keeps its previous image.
                        String thurl = SoftPhoneActivity.apps.GetPhotoThumbURI(SoftphoneDialog.iCurrentApp);
                        if (thurl != null) {
                            Uri myUri = Uri.parse(thurl);
                            // The photo is loaded into basea first so its drawable can be taken.
                            // That drawable is then passed through RoundedImageView and set back
                            // on basea.
                            basea.setImageURI(myUri);

                            // Wrap the contact photo in a round, bordered image
                            RoundedImageView view = new RoundedImageView(SoftPhoneApplication.getAppContext());

                            Drawable drawable = basea.getDrawable();

                            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            view.setCornerRadius(10f);
                            view.setBorderWidth(1f);
                            view.setBorderColor(Color.DKGRAY);
                            view.mutateBackground(true);
                            view.setImageDrawable(drawable);
                            view.setOval(true);

                            Drawable d = view.getDrawable();

                            basea.setImageDrawable(d);
                        } else {
                            if (s1 != null) {
                                basea.setImageBitmap(BitmapFactory.decodeResource(getResources(), getProfileThumb(s1)));
                            }
                        }
                    }
                    // Screens under 1200 px tall cap the photo at 140x140. Smaller photos keep
                    // their size.
                    if ((SoftPhoneActivity.displayHeight) < 1200) {
                        if (basea.getLayoutParams().height > 140) {
                            basea.getLayoutParams().height = 140;
                            basea.getLayoutParams().width = 140;
                        }
                    }
                } else {
                    // Two-photo layout. basea never shows the voicemail or conference icon here,
                    // only the photo or thumbnail.
                    if (basea != null) {
                        String thurl = SoftPhoneActivity.apps.GetPhotoThumbURI(SoftphoneDialog.iCurrentApp);
                        if (thurl != null) {
                            Uri myUri = Uri.parse(thurl);
                            basea.setImageURI(myUri);

                            RoundedImageView view = new RoundedImageView(SoftPhoneApplication.getAppContext());

                            Drawable drawable = basea.getDrawable();

                            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            view.setCornerRadius(10f);
                            view.setBorderWidth(1f);
                            view.setBorderColor(Color.DKGRAY);
                            view.mutateBackground(true);
                            view.setImageDrawable(drawable);
                            view.setOval(true);

                            Drawable d = view.getDrawable();

                            basea.setImageDrawable(d);
                        } else {
                            if (s1 != null) {
                                basea.setImageBitmap(BitmapFactory.decodeResource(getResources(), getProfileThumb(s1)));
                            }
                        }
                    }
                    if (basec != null) {
                        // Index of the state-11 party, as for s2. It stays -1 when apps is null or
                        // no such party exists.
                        int i = -1;
                        if (SoftPhoneActivity.apps != null) {
                            i = SoftPhoneActivity.apps.GetAppInState(SoftphoneDialog.iCurrentApp, AppStates.ST_HOLD, false);
                        }
                        String thurl = null;
                        if (SoftPhoneActivity.apps != null) {
                            thurl = SoftPhoneActivity.apps.GetPhotoThumbURI(i);
                        }
                        if (thurl != null) {
                            Uri myUri = Uri.parse(thurl);
                            basec.setImageURI(myUri);

                            RoundedImageView view = new RoundedImageView(SoftPhoneApplication.getAppContext());

                            Drawable drawable = basec.getDrawable();

                            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            view.setCornerRadius(10f);
                            view.setBorderWidth(1f);
                            view.setBorderColor(Color.DKGRAY);
                            view.mutateBackground(true);
                            view.setImageDrawable(drawable);
                            view.setOval(true);

                            Drawable d = view.getDrawable();

                            basec.setImageDrawable(d);
                        } else {
                            if (s2 != null) {
                                // If there is no second party name, basec keeps its previous
                                // image.
                                basec.setImageBitmap(BitmapFactory.decodeResource(getResources(), getProfileThumb(s2)));
                            }
                        }
                    }
                }

                appsDisplayUpdate();
            } else {
                SoftPhoneActivity.btv5a = false;
                SoftPhoneActivity.btv6a = false;
                appsDisplayUpdate();
            }
        } else {
            // A lineb-only refresh also drops pending fit flags for linea and lineb. Any retry
            // then does a full redraw.
            SoftPhoneActivity.btv5a = false;
            SoftPhoneActivity.btv6a = false;
            appsDisplayUpdate();
        }
    }





	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		Cursor cursor;
		
		if (SoftPhoneApplication.bLog2) Log.e("SoftPhoneActivity","onActivityResult reqCode "+reqCode);
		
		switch (reqCode) {
		case PICK_CONTACT:
			if ((resultCode == Activity.RESULT_OK) && (data != null)) {    //See what the user selected in the contactlist
				Uri contactData = data.getData();
				if (contactData != null) {    //Get the phone number and type of the picked contact
					cursor = getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.TYPE}, null, null, null);
					try {
						if ((cursor != null) && (cursor.moveToFirst())) {
							dialStr(cursor.getString(0));
						} 
					} finally {
						if (cursor != null) cursor.close();
					}
				}
			}	    	
			break;

		case BATT_SYSTEM_IGNORE:	// battery optimisation request
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				if (powerManager != null) {
					if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {	//app is whitelisted
						Button button = findViewById(R.id.appSelectButton1);
						if (button != null) {
							button.setText(R.string.completed);
							button.setBackgroundColor(getResources().getColor(R.color.button_gray));
						}
						if (!SoftPhoneApplication.getAppContext().getBattRamChk()) {
							changeDisplay(-1);
						}
					}
				}
			} else {
				changeDisplay(-1);
			}
			break;

		case BATT_RAM_EXCLUDE:
			Button button = findViewById(R.id.appSelectButton2);
			if (button != null) {
				button.setText(R.string.completed);
				Drawable back = getResources().getDrawable(R.drawable.layout_bg_gray);
				button.setBackground(back);
			}
			
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				if (powerManager != null) {
					if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {	//app is whitelisted
						if (!SoftPhoneApplication.getAppContext().getBattRamChk()) {
							changeDisplay(-1);
						}
					}
				}
			} else {
				changeDisplay(-1);
			}
			break;
		}
	}

	/**
	 * Walks a buffer that may hold several messages back to back. Each message starts with a type
	 * byte and a second byte. The second byte is a state code for types 3 and 5, and a length for
	 * the others. Any unknown type or bad length drops the rest of the buffer. Example: bytes
	 * {3,7,5,0} with apiMsgLen 4 clear bShowReconnecting, step 2, call goToFront, step 2, then
	 * stop at apiMsgLen 0.
	 */
	public void receiveApiMsg(byte[] apiMsgBuff, int apiMsgLen)	{
	//NOTE at this point an API buffer may have more than one message packed in
		boolean bDisp = true,
				bRepaint = false;
		int i = 0,
			iLen;
		
		// The i + 1 bound keeps the second-byte read inside the array even if apiMsgLen overstates
		// the data.
		while ((apiMsgLen > 0) && (i + 1 < apiMsgBuff.length)) {
			switch(apiMsgBuff[i])	{
			case 3:	//INVALID_DOMAIN_RESP, BAD_LOGIN_RESP, INVALID_DOMAIN_RESP2
				if ((apiMsgBuff[i+1] == 0) || (apiMsgBuff[i+1] == 3))	{
					bShowReconnecting = true;
					bRepaint = true;
				}
				else {
					if (apiMsgBuff[i+1] == 7) {	//AUTHENTICATION_COMPLETE_IND	
						bShowReconnecting = false;
						bRepaint = true;
					}
				}
				iLen = 2;
				break;
				
			case 4:	//FAIL_DOMAIN_RESP, BAD_SIP_RESP ignore these
				// The length byte counts only the payload, so the 2 header bytes are added. Bytes
				// are signed, so a length of 128 or more becomes negative and fails the length check
				// below.
				iLen = apiMsgBuff[i+1] + 2;
				break;
				
			case 5:	//GOTOFRONT_RESP
				goToFront();
				iLen = 2;
				break;
				
			case CMD_MSG_UPDATE_LCD:	//CLASSNAMRESP
				// Here the length byte counts the whole message. Bytes i+2 and i+3 are header and
				// the text starts at i+4, so anything under 4 is rejected before the text is read.
				iLen = apiMsgBuff[i+1];
				if ((iLen < 4) || (iLen > apiMsgLen) || (i + iLen > apiMsgBuff.length)) {
					if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity","Reset apiMsg buff len "+iLen);
					DBG_LOG("Reset apiMsg buff len "+iLen);
					apiMsgLen = 0;
					continue;
				}
				if ((iLastDisplay == R.layout.call_active) || (iLastDisplay == R.layout.call_active_x2)) {
					if (SoftPhoneApplication.bSoftActFocus) {
						// bDisp false makes the repaint call doDisplay(false), because giveDisplay
						// has already taken the text.
						bRepaint = giveDisplay(convertToUtf8(apiMsgBuff, i+4, iLen-4), apiMsgBuff[i+2]);
						bDisp = false;
					}
				}
				else if (iLastDisplay == R.layout.calling_active) {
					bRepaint = giveDisplay(convertToUtf8(apiMsgBuff, i+4, iLen-4), apiMsgBuff[i+2]);
					bDisp = false;
				}
				break;

			case CMD_MSG_UPDATE_LED_CADENCE:	//STATUS_IND 
				// Length covers the whole element, type and length bytes included, so values under
				// 2 are rejected below.
				iLen = apiMsgBuff[i+1];	//for a change of API, messages usually follow the 'ELEM TYPE, ELEM LEN, ELEM DATA' pattern
				break;
	
			default:
				if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity","Reset apiMsg buff "+apiMsgBuff[i]);	//problem else
				DBG_LOG("Reset apiMsg buff "+apiMsgBuff[i]);
				apiMsgLen = 0;
				continue;
			}
			
			// This guard runs for every kept type. Without it a zero length would loop forever,
			// and an overlong length would read past the end of the buffer.
			if ((iLen < 2) || (iLen > apiMsgLen) || (i + iLen > apiMsgBuff.length)) {
				if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity","Reset apiMsg buff len "+iLen);
				DBG_LOG("Reset apiMsg buff len "+iLen);
				apiMsgLen = 0;
				continue;
			}

			i += iLen;
			apiMsgLen -= iLen;
		}

		// A repaint is posted to the UI thread only when something changed and the screen is
		// neither inactive nor exiting.
		if ((iLastDisplay != R.layout.inactive) && (iLastDisplay != R.layout.exiting) && bRepaint)	{
			if (bDisp) {
				runOnUiThread(new Runnable() {public void run() {doDisplay(true);}});
			} else {
				runOnUiThread(new Runnable() {public void run() {doDisplay(false);}});
			}
		}
	}

	public void setVolControlStream (int vCS) {
		this.setVolumeControlStream(vCS);
	}


	/**
	 * Rewrites the bytes in place inside the caller's buffer, then decodes them as Latin-1. Bytes
	 * 128 and up are looked up in ST7066_0B_to_UTF8 as {from, to} pairs, and those with no pair
	 * are kept as they are. The table must be set before any such byte arrives, or the lookup
	 * throws. Byte 6 becomes 171. Other bytes under 128 pass through unchanged.
	 */
	private String convertToUtf8(byte[] instr, int index, int length)	{
		int tempByte, i, j;
		
		for (i = 0; i < length; i++) {	//map display controller characters to Latin-1
			tempByte = instr[index+i];	
			if (tempByte < 0) {
				// Turns the signed byte back into 0..255 so it can match the table's first column.
				tempByte += 256;
				for(j = 0;j < ST7066_0B_to_UTF8.length;j++)	{
					if (tempByte == ST7066_0B_to_UTF8[j][0])	{
						instr[index+i] = (byte)(ST7066_0B_to_UTF8[j][1] - 256);
						break;
					}
				}
			}
			else	{
				if (tempByte == 6) {instr[index+i] = (byte)171;}
			}
		}

		return(new String(instr,index,length,StandardCharsets.ISO_8859_1));
	}

    /**
     * Binds the buttons of the call screen named by cState. calling_active binds none, and
     * call_blank binds only the unblank button. Any other layout gets the single-call set. Each
     * button is null-checked because its id may be missing from the current layout. apps must be
     * non-null whenever the pause, swap or unconfer buttons exist.
     */
    private void setOnCallViewElements(int cState) {
    	if (SoftPhoneApplication.bLog3) {
    		if (cState == R.layout.calling_active) {
    			Log.e("SoftPhoneActivity","setOnCallViewElements calling_active");
    		}
    		else if (cState == R.layout.call_active) {
    			Log.e("SoftPhoneActivity","setOnCallViewElements call_active");
    		}
			else if (cState == R.layout.call_active_x2) {
				Log.e("SoftPhoneActivity","setOnCallViewElements call_active_x2");
			}
    		else
    		{
   			if (cState == R.layout.call_blank) {
    				Log.e("SoftPhoneActivity","setOnCallViewElements call_blank");
    			}
   			else {
   				Log.e("SoftPhoneActivity","setOnCallViewElements NOT call/calling state");
   			}
    		}
    	}

    	Button speaker1Button = null,
    		   mute1Button = null,
    		   pauseButton = null,
    		   keypadButton = null,
    		   swapButton = null,
    		   transferButton = null,
    		   confButton = null,
    		   unconferButton = null,
    		   hangupButton = null,
    		   unblankButton = null;

    	if (cState == R.layout.call_active_x2) {
    		speaker1Button = findViewById(R.id.speaker1);
    		mute1Button = findViewById(R.id.mute1);
    		keypadButton = findViewById(R.id.keypad2);
			swapButton = findViewById(R.id.swap);
			transferButton = findViewById(R.id.transfer);
			confButton = findViewById(R.id.confer);
			hangupButton = findViewById(R.id.hangup);
		}
    	else if (cState == R.layout.call_blank) {
    		unblankButton = findViewById(R.id.unblanker);
		}
		else if (cState != R.layout.calling_active) {
    		speaker1Button = findViewById(R.id.speaker1);
    		mute1Button = findViewById(R.id.mute1);
    		keypadButton = findViewById(R.id.keypad2);
    		pauseButton = findViewById(R.id.pause);
    		unconferButton = findViewById(R.id.unconfer);
    		hangupButton = findViewById(R.id.hangup);
		}

    	if (speaker1Button != null) {
			// Priority: Bluetooth in use, then loudspeaker, then Bluetooth available but idle,
			// then plain speaker off. The block at the end of appsDisplayUpdate repeats this order
			// and must stay in step with it.
			if (SoftPhoneApplication.bBlueAclConnected)
			{
				if (SoftPhoneApplication.bBlueActive)
				{
					speaker1Button.setBackgroundResource(R.drawable.blue_pressed);
				}
				else
				{
					if (bLoudspeaker)
					{
						speaker1Button.setBackgroundResource(R.drawable.speaker_pressed);
					}
					else
					{
						speaker1Button.setBackgroundResource(R.drawable.blue_unpressed);
					}
				}
			} else {
				if (bLoudspeaker) {
					speaker1Button.setBackgroundResource(R.drawable.speaker_pressed);
				} else {
					speaker1Button.setBackgroundResource(R.drawable.speaker_unpressed);
				}
			}

            speaker1Button.setOnClickListener(this);
    	}
    	
    	if (mute1Button != null) {
            mute1Button.setOnClickListener(this);
            // bMuteN false selects the mute_act image, and true selects the pressed one.
            if (!SoftphoneDialog.bMuteN) {
				mute1Button.setBackgroundResource(R.drawable.mute_act_2x);
			} else {
				mute1Button.setBackgroundResource(R.drawable.mute_pressed_2x);
			}
    	}
    	
    	if (keypadButton != null) {
            keypadButton.setOnClickListener(this);
    	}
    	
    	if (pauseButton != null) {
    		TextView pauseText1;
    		
    		pauseText1 = findViewById(R.id.pauseText);
    		
    		// The pause button is reused as "add call". It is hidden for a voicemail call, during
    		// a conference, or when GetAllStates fails. The pauseText view is assumed to exist
    		// whenever the pause button does.
    		if ((apps.GetAllStates(SoftphoneDialog.iCurrentApp, AppStates.ST_NULL_IDLE)) && !SoftphoneDialog.bVoicemailCall)	{	//not an announcement line
				if (apps.GetConfer(SoftphoneDialog.iCurrentApp)) {
					pauseButton.setVisibility(View.GONE);
					pauseText1.setVisibility(View.GONE);					
				}	else {
					pauseButton.setVisibility(View.VISIBLE);
					pauseText1.setVisibility(View.VISIBLE);
					pauseButton.setOnClickListener(this);
					pauseButton.setBackgroundResource(R.drawable.add);
					pauseText1.setText(SoftPhoneApplication.getAppContext().getString(R.string.add_call));
				}
    		} else {
				pauseButton.setVisibility(View.GONE);
				pauseText1.setVisibility(View.GONE);
			}
    	}

		if (swapButton != null) {
			TextView swapText = findViewById(R.id.swapText);

			if (!apps.GetAllStates(SoftphoneDialog.iCurrentApp, AppStates.ST_NULL_IDLE)) {
				swapButton.setOnClickListener(this);
				swapButton.setBackgroundResource(R.drawable.swap);
			} else {
				swapButton.setVisibility(View.GONE);
				swapText.setVisibility(View.GONE);
			}
		}

		if (transferButton != null) {
			TextView transText = findViewById(R.id.transferText);

			transferButton.setOnClickListener(this);
			transferButton.setBackgroundResource(R.drawable.transfer);
			transText.setText(SoftPhoneApplication.getAppContext().getString(R.string.tran_call));
		}

		if (confButton != null) {
			TextView confText = findViewById(R.id.conferText);

			confButton.setOnClickListener(this);
			confButton.setBackgroundResource(R.drawable.merge);
			confText.setText(SoftPhoneApplication.getAppContext().getString(R.string.conf_call));
		}

		if (unconferButton != null) {	//config for 'unconfer' button
    		TextView unconfText = findViewById(R.id.unconferText);

    		if (apps.GetConfer(SoftphoneDialog.iCurrentApp)) {
    			unconferButton.setOnClickListener(this);
    			unconferButton.setBackgroundResource(R.drawable.unmerge);
    			unconfText.setText(SoftPhoneApplication.getAppContext().getString(R.string.unconf_call));
    		} else {
    			unconferButton.setVisibility(View.GONE);
    			unconfText.setVisibility(View.GONE);
    		}
    	}

		if (hangupButton != null) {
			scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
			hangupButton.startAnimation(scaleUp);

			hangupButton.setOnClickListener(this);
		}

		if (unblankButton != null) {
			scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
			unblankButton.startAnimation(scaleUp);

			unblankButton.setOnClickListener(this);
		}
    }

	/**
	 * Every id here must exist in the current layout, since the casts are not null-checked. Each
	 * button loads its own copy of the animation.
	 */
	private void setDialpadViewElements() {
		((Button)findViewById(R.id.ddigit1)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigit1)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigit2)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigit2)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigit3)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigit3)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigit4)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigit4)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigit5)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigit5)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigit6)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigit6)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigit7)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigit7)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigit8)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigit8)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigit9)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigit9)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigit0)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigit0)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigits)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigits)).startAnimation(slideSide);
		((Button)findViewById(R.id.ddigith)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.ddigith)).startAnimation(slideSide);

		((Button)findViewById(R.id.hangup1)).setOnClickListener(this);
		scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
		((Button)findViewById(R.id.hangup1)).startAnimation(scaleUp);

		((Button)findViewById(R.id.keypad4)).setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
		((Button)findViewById(R.id.keypad4)).startAnimation(slideSide);
	}

	private void setActivateViewElements() {
		((Button)findViewById(R.id.activateButton)).setOnClickListener(this);
	}

	/**
    	* Refreshes call toasts, the call waiting notification and the speaker button
    	* when the display status has changed
   	 */
	private void appsDisplayUpdate() {
		Button b;
		NotificationManager mNotificationManager;

		// Only state 11 clears the display-update flag here; a waiting call is told first.
		if ((apps != null) && apps.GetDisplayUpdate(SoftphoneDialog.iCurrentApp)) {	//display updated ?
			if (apps.GetAnyStates(SoftphoneDialog.iCurrentApp, AppStates.ST_HOLD, false) && !apps.GetAnyStates(-1, AppStates.ST_ALERTING_OFFERED, false)) {
				apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, false);

				int heldApp;
				String myNum;
				heldApp = apps.GetAppearance(AppStates.ST_HOLD);
				if (heldApp != -1) {
					myNum=apps.GetNumber(heldApp);

					// The toast shows only before any screen has been set and while toast1Count is
					// positive. The count is not changed here.
					if ((myNum != null) && (iLastDisplay == -1) && (toast1Count > 0)) {
						Toast.makeText(this,getResources().getString(R.string.press_retrieve) + " " + myNum, Toast.LENGTH_SHORT).show();
					}
				}
			} else if (apps.GetAnyStates(SoftphoneDialog.iCurrentApp, AppStates.ST_ALERTING_OFFERED, false)) {
				String myNum;
				int pos;

				// Looks for an app in state 6 with the false flag first and falls back to true.
				pos = apps.GetAppInState(-1, AppStates.ST_ALERTING_OFFERED, false);

				if (pos == -1) pos = apps.GetAppInState(-1, AppStates.ST_ALERTING_OFFERED, true);

				if (pos != -1) {
					// SetAlerted makes this branch run once per pending call. The else branch
					// further down resets it through GetAlerted(-1).
					if (apps.GetAlerted(pos) == -1 ) {	//not alerted to this pending call yet
						apps.SetAlerted(pos,true);
						myNum=apps.GetNumber(pos);
						if (iLastDisplay == R.layout.call_active) {
							if (myNum != null) {
								if (myNum.length() == 0) {
									Toast.makeText(this, SoftPhoneApplication.getAppContext().getString(R.string.incoming2), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(this, SoftPhoneApplication.getAppContext().getString(R.string.incoming) + " " + myNum, Toast.LENGTH_SHORT).show();

									// The waiting-call notification is raised only on the
									// call_active screen with a known number. An empty number gets
									// just a toast.
									mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									if (mNotificationManager != null) {

										String chan_id = "NOTIFICATION_WAITING_ID";
										String title = SoftPhoneApplication.getAppContext().getDistributorString("app_name");
										Intent intent;
										Intent declineIntent;
										PendingIntent pendingIntent;
										PendingIntent pendIntAnswer;
										PendingIntent pendIntDecline;
										PendingIntent pendIntIgnore;
										String nots = SoftPhoneApplication.getAppContext().getString(R.string.incoming) + " " + myNum;

										NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
												.setContentTitle(title);

										mBuilder.setSmallIcon(R.drawable.ringing_call);
										mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.dubline_icon));

										mBuilder.setContentText(nots);
										mBuilder.setAutoCancel(true);
										mBuilder.setChannelId(chan_id);

										intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
												Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
												Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("MDS_Incom", "Ignore");
										intent.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);
										// FLAG_IMMUTABLE exists only from API 23 (M), hence the
										// version split. All four PendingIntents share request
										// code 14 and FLAG_UPDATE_CURRENT. They stay separate only
										// because their actions differ: VIEW, "Positive",
										// "Negative" and none. Extras do not set them apart.
										pendingIntent =
												((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
														PendingIntent.getActivity(this, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
														PendingIntent.getActivity(this, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT)
												);
										mBuilder.setContentIntent(pendingIntent);

										intent = new Intent(this, SoftPhoneActivity.class);
										intent.putExtra("MDS_Incom", "Positive");
										intent.setAction("Positive");
										pendIntAnswer =
												(
														(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
																PendingIntent.getActivity(this, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
																PendingIntent.getActivity(this, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT)
												);

										declineIntent = new Intent(this, SoftPhoneActivity.class);
										declineIntent.putExtra("MDS_Incom", "Negative");
										declineIntent.setAction("Negative");
										pendIntDecline =
												((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
														PendingIntent.getActivity(this, 14, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
														PendingIntent.getActivity(this, 14, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT)
												);

										intent = new Intent(this, SoftPhoneActivity.class);
										intent.putExtra("MDS_Incom", "Ignore");
										declineIntent.setAction("Ignore");
										pendIntIgnore =
												(
														(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
																PendingIntent.getActivity(this, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
																PendingIntent.getActivity(this, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT)
												);


										mBuilder.addAction(R.drawable.answer_icon, getApplicationContext().getString(R.string.answer), pendIntAnswer);
										mBuilder.addAction(R.drawable.decline_icon, getApplicationContext().getString(R.string.decline), pendIntDecline);
										mBuilder.addAction(R.drawable.ignore_icon, getApplicationContext().getString(R.string.ignore), pendIntIgnore);

										// Id 14 is the same id that cancel(14) below uses to take
										// this notification down.
										mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_WAIT_ID, mBuilder.build());
									}
								}
							}
						}
					}
				}
			} else {
				// No waiting or pending call matched, so any notification raised for an alerted
				// app is withdrawn.
				int pos = apps.GetAlerted(-1);

				if (pos != -1) {	//notification to clear
					apps.SetAlerted(pos,false);
					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					if (mNotificationManager != null) {
						mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_WAIT_ID);
					}
				}

				// Once a hold change is seen with every app in state 0, all four tabs are flagged
				// for refresh and the pager adapter is told its data changed.
				if (apps.GetAllStates(-1, AppStates.ST_NULL_IDLE)) {
					if (SoftphoneDialog.bHoldChange) {
						SoftphoneDialog.bHoldChange=false;
						if (vAdapter !=null) { 
							ViewPagerAdapter.bRefreshContacts=true; 
							ViewPagerAdapter.bRefreshFavourites=true; 
							ViewPagerAdapter.bRefreshRecents=true; 
							ViewPagerAdapter.bRefreshUsers=true; 
							vAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	    // Runs on every call, not only when the display flag was set, so the speaker image follows
	    // Bluetooth and loudspeaker changes.
	    if (iLastDisplay == R.layout.call_active)	{
		    if (SoftPhoneApplication.bBlueAclConnected)	{
			    b = findViewById(R.id.speaker1);
			    if (b != null) {
			    	if (SoftPhoneApplication.bBlueActive) {
			    		b.setBackgroundResource(R.drawable.blue_pressed);
			    	} else {
					if (bLoudspeaker) {
			   			b.setBackgroundResource(R.drawable.speaker_pressed);
			   		} else {
			   			b.setBackgroundResource(R.drawable.blue_unpressed);
			   	    }
			    	}
			    }
		    } else {
			   b = findViewById(R.id.speaker1);
			   if (b != null) {
		   			if (bLoudspeaker) {
			   			b.setBackgroundResource(R.drawable.speaker_pressed);
			   		} else {
			   			b.setBackgroundResource(R.drawable.speaker_unpressed);
			   		}
			   }
	    	}		    
	    }
	}



    private void setPairViewElements()
    {
        EditText pairText = (EditText) findViewById(R.id.pairText);
        if (pairText == null)
        {
            bSetPairViewElements = false;
            return;
        }
        bSetPairViewElements = true;
        if (Locale.getDefault().getDisplayLanguage().startsWith("Eng") == false)
        {
            pairText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        }
        pairText.setOnTouchListener (new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                pairText.setHint("");
                return false;
            }
        });
        pairText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                pairText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
                if (
                                (actionId == EditorInfo.IME_ACTION_DONE) ||
                                (actionId == EditorInfo.IME_ACTION_GO)
                   )
                {
                    if (pairText.getText().length() == 6)
                    {
                        if (pairText.getText().toString().contains("MDSmds"))
                        {
                            if (iLastView != R.layout.provisioning2)
                            {
                                setContentView(R.layout.provisioning2);
                                iLastView = R.layout.provisioning2;
                            }
                            setPair2ViewElements();
                            return false;
                        }
                        String pairCode = pairText.getText().toString().toUpperCase();
                        String pairCode3 = pairCode.substring(0, 3);
                        InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        imm.hideSoftInputFromWindow(pairText.getWindowToken(), 0);
                        if (SYS_GetServerIdFromProvCode(pairCode3) != 0)
                        {
                            provServerId = 999;
                        }
                        if (ReqQueue == null)
                        {
                            ReqQueue = Volley.newRequestQueue(SoftPhoneApplication.getAppContext());
                        }
                        if (SoftPhoneApplication.myRestrictionsMgr != null)
                        {
                            RestrictionsManager restrictionsManager = SoftPhoneApplication.myRestrictionsMgr;
                            Bundle restrictions = restrictionsManager.getApplicationRestrictions();
                            SoftPhoneApplication.prov_domain = restrictions.getString("prov_name_server");
                        }
                        if ((SoftPhoneApplication.prov_domain == null) || (SoftPhoneApplication.prov_domain.length() == 0))
                        {
                            SoftPhoneApplication.prov_domain = "pbx-provider.example";
                        }

                        reqURL = "https://prov" + provServerId + "." + SoftPhoneApplication.prov_domain + "?provcode=" + pairCode;

                        altReqURL = "https://prov" + provServerId + "." + SoftPhoneApplication.prov_domain + "?provcode=" + pairCode;
                        altReqPair = pairCode;
                        StringRequest stringReq = new StringRequest(Request.Method.GET, reqURL, SoftPhoneActivity.this::stringRequestResponse, SoftPhoneActivity.this::stringRequestError)
                        {
                            @Override
                            public Map<String, String> getHeaders()
                            {
                                Map<String, String> headers = new HashMap<String, String>();
                                headers.put("User-agent", "mdssmartphoneapp");
                                return headers;
                            }
                        };
                        // Add the request to the RequestQueue.
                        ReqQueue.add(stringReq);
                    }
                }
                else
                {
                    if (actionId != 0)
                    {
                        if (SoftPhoneApplication.bLog)
                        {
                            Log.e("SoftPhoneActivity", "Invalid EditorActionId " + actionId);
                        }
                        DBG_LOG("Invalid EditorActionId " + actionId);
                    }
                }
                return false;
            }
        });
    }

    void stringRequestResponse(String resp)
    {
        reqURL = null;
        altReqURL = null;
        altReqPair = null;
        String serverUrl;
        String regName;
        String regPin;
        try
        {
            JSONObject respObj = new JSONObject(resp);
            serverUrl = respObj.getString("serverUrl");
            regName = respObj.getString("regName");
            regPin = respObj.getString("regPin");
            if (app != null)
            {
                SoftPhoneApplication.bCheckGroups = true;
                SoftPhoneApplication.bCheckSettings = true;
                app.setIpAddr1(serverUrl);
                app.setRegName(regName);
                app.setRegPin(regPin);
                app.setPbxName2("");
                iConnectionState = 4;
                if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQ1);
                } else
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQ1);
                    } else
                    {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                        {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQ1);
                        } else
                        {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                            {
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                                {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_REQ1);
                                } else
                                {
                                    iConnectionState = 5;
                                    changeDisplay(-1);
                                    if (SoftPhoneApplication.telephonyManager != null)
                                    {
                                        switch (SoftPhoneApplication.telephonyManager.getCallState())
                                        {
                                            case TelephonyManager.CALL_STATE_IDLE:
                                                SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                                break;

                                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                                SoftPhoneApplication.callState = SoftPhoneApplication.GSM_OFF_HOOK;
                                                break;

                                            case TelephonyManager.CALL_STATE_RINGING:
                                                SoftPhoneApplication.callState = SoftPhoneApplication.GSM_RINGING;
                                                break;

                                            default:
                                                SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                                break;
                                        }
                                        SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                                        if (SoftPhoneApplication.softphoneAppDialog != null)
                                        {
                                            SoftPhoneApplication.softphoneAppDialog.handletimein();
                                        }
                                    }
                                }
                            } else
                            {
                                iConnectionState = 5;
                                changeDisplay(-1);
                                if (SoftPhoneApplication.telephonyManager != null)
                                {
                                    switch (SoftPhoneApplication.telephonyManager.getCallState())
                                    {
                                        case TelephonyManager.CALL_STATE_IDLE:
                                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                            break;

                                        case TelephonyManager.CALL_STATE_OFFHOOK:
                                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_OFF_HOOK;
                                            break;

                                        case TelephonyManager.CALL_STATE_RINGING:
                                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_RINGING;
                                            break;

                                        default:
                                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                            break;
                                    }
                                    SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                                    if (SoftPhoneApplication.softphoneAppDialog != null)
                                    {
                                        SoftPhoneApplication.softphoneAppDialog.handletimein();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            if (SoftPhoneApplication.bLog)
            {
                Log.e("SoftPhoneActivity", "json exception " + ex);
            }
            DBG_LOG("json exception " + ex);
        }
    }

    public void stringRequestError(VolleyError error)
    {
        iLogCount++;
        String toastStr = null;
        if (error.getMessage() != null)
        {
            if (altReqURL == null)
            {
                toastStr = "Pairing Failed - please check your pairing code & try again.";
                if (error.getMessage().contains("SSLHandshakeException"))
                {
                    toastStr = "Pairing Failed - please check with your service supplier.";
                }
                if (iLogCount >= 3)
                {
                    toastStr = toastStr.concat("\n\n" + error.getMessage());
                    if (reqDom != null)
                    {
                        toastStr = toastStr.concat("\n\n" + "(" + reqDom + ")\n");
                        reqDom = null;
                    }
                }
            }
        }
        else
        {
            toastStr = "Pairing Failed - please check your pairing code & try again.";
            if (iLogCount >= 3)
            {
                toastStr = toastStr.concat("\n\n" + "UNKNOWN ERROR for url\n" + "(" + reqURL + ")");
            }

            altReqURL = null;
            altReqPair = null;
        }
        reqURL = null;
        if (altReqURL != null)
        {
            // Retry with the domain taken from the certificate's subjectAltNames
            if (error.getMessage().lastIndexOf("subjectAltNames") != -1)
            {
                int pos1 = error.getMessage().indexOf('[', error.getMessage().lastIndexOf("subjectAltNames"));
                int pos2 = error.getMessage().indexOf(']', pos1);
                if ((pos1 != -1) && (pos2 != -1))
                {
                    int pos3 = error.getMessage().indexOf('.', pos1);
                    // Now we get the text from the DOT until a comma or a closing square bracket
                    int pos4 = pos3 + 1;
                    while (pos4  <= pos2)
                    {
                        if ((error.getMessage().charAt(pos4) == ',') || (error.getMessage().charAt(pos4) == ']'))
                        {
                            pos4--;
                            break;
                        }
                        pos4++;
                    }
                    if ((pos4 != pos2) && (pos4 > pos3))
                    {
                        reqURL = "https://prov" + provServerId + error.getMessage().substring(pos3, pos4 + 1) + "?provcode=" + altReqPair;
                        reqDom = error.getMessage().substring(pos3, pos4 + 1);
                    }
                }
            }

            if (reqURL != null)
            {
                StringRequest stringReq = new StringRequest(Request.Method.GET, reqURL, SoftPhoneActivity.this::stringRequestResponse, SoftPhoneActivity.this::stringRequestError)
                {
                    @Override
                    public Map<String, String> getHeaders()
                    {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("User-agent", "mdssmartphoneapp");
                        return headers;
                    }
                };
                altReqURL = null;
                altReqPair = null;
                // Add the request to the RequestQueue.
                ReqQueue.add(stringReq);
                // return here
                return;
            }
            toastStr = "Pairing Failed - please check your pairing code & try again.";
            if (error.getMessage().contains("SSLHandshakeException"))
            {
                toastStr = "Pairing Failed - please check your network connection and/or firewall & try again.";
            }
            if (iLogCount >= 3)
            {
                toastStr = toastStr.concat("\n\n" + error.getMessage());
                if (reqDom != null)
                {
                    toastStr = toastStr.concat("\n\n" + "(" + reqDom + ")\n");
                    reqDom = null;
                }
            }
            altReqURL = null;
            altReqPair = null;
        }
        if (toastStr != null)
        {
            Toast toastErr = Toast.makeText(this, toastStr, Toast.LENGTH_LONG);
            toastErr.show();
        }

        logout();
    }

    private void setPair2ViewElements()
    {
        EditText pairPbx = (EditText) findViewById(R.id.pairPbx);
        if (SoftPhoneApplication.getAppContext().getPbxName2().length() > 0)
        {
            pairPbx.setText(SoftPhoneApplication.getAppContext().getPbxName2());
        }
        pairPbx.setOnTouchListener (new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                pairPbx.setHint("");
                return false;
            }
        });
        EditText pairPwd = (EditText) findViewById(R.id.pairPwd);
        pairPwd.setOnTouchListener (new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                pairPwd.setHint("");
                return false;
            }
        });
        EditText pairURL = (EditText) findViewById(R.id.pairURL);
        if (SoftPhoneApplication.getAppContext().getIpAddr2().length() > 0)
        {
            pairURL.setText(SoftPhoneApplication.getAppContext().getIpAddr2());
        }
        pairURL.setOnTouchListener (new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                pairURL.setHint("");
                return false;
            }
        });
        EditText pairName = (EditText) findViewById(R.id.pairName);
        if (SoftPhoneApplication.getAppContext().getRegName2().length() > 0)
        {
            pairName.setText(SoftPhoneApplication.getAppContext().getRegName2());
        }
        pairName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pairName.setHint("");
            }
        });
        pairPbx.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                String pairURL2 = pairURL.getText().toString().trim();
                SoftPhoneApplication.getAppContext().setIpAddr2(pairURL2);
                String pairName2 = pairName.getText().toString().trim();
                SoftPhoneApplication.getAppContext().setRegName2(pairName2);
                String pairPwd2 = pairPwd.getText().toString().trim();
                String pairPbx2 = pairPbx.getText().toString().trim();
                if (pairURL.getText().length() >= 10)
                {
                    if (pairName.getText().length() >= 4)
                    {
                        if (pairPwd.getText().length() >= 4)
                        {
                            if (
                                    (actionId == EditorInfo.IME_ACTION_DONE) ||
                                            (actionId == EditorInfo.IME_ACTION_GO)
                            )
                            {
                                if (app != null)
                                {
                                    SoftPhoneApplication.bCheckGroups = true;
                                    SoftPhoneApplication.bCheckSettings = true;
                                    app.setIpAddr1(pairURL2);
                                    app.setRegName(pairName2);
                                    app.setRegPin(pairPwd2);
                                    if (pairPbx2.length() > 1)
                                    {
                                        app.setPbxName2(pairPbx2);
                                    }
                                    else
                                    {
                                        app.setPbxName2("");
                                    }
                                    iConnectionState = 4;
                                    if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                                    {
                                        ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQ1);
                                    }
                                    else
                                    {
                                        if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                                        {
                                            ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQ1);

                                        }
                                        else
                                        {
                                            if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                                            {
                                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQ1);
                                            }
                                            else
                                            {
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                                                {
                                                    if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                                                    {
                                                        ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_REQ1);
                                                    }
                                                    else
                                                    {
                                                        iConnectionState = 5;
                                                        changeDisplay(-1);
                                                        if (SoftPhoneApplication.telephonyManager != null)
                                                        {
                                                            switch (SoftPhoneApplication.telephonyManager.getCallState())
                                                            {
                                                                case TelephonyManager.CALL_STATE_IDLE:
                                                                    SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                                                    break;

                                                                case TelephonyManager.CALL_STATE_OFFHOOK:
                                                                    SoftPhoneApplication.callState = SoftPhoneApplication.GSM_OFF_HOOK;
                                                                    break;

                                                                case TelephonyManager.CALL_STATE_RINGING:
                                                                    SoftPhoneApplication.callState = SoftPhoneApplication.GSM_RINGING;
                                                                    break;

                                                                default:
                                                                    SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                                                    break;
                                                            }
                                                            SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                                                            if (SoftPhoneApplication.softphoneAppDialog != null)
                                                            {
                                                                SoftPhoneApplication.softphoneAppDialog.handletimein();
                                                            }
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    iConnectionState = 5;
                                                    changeDisplay(-1);
                                                    if (SoftPhoneApplication.telephonyManager != null)
                                                    {
                                                        switch (SoftPhoneApplication.telephonyManager.getCallState())
                                                        {
                                                            case TelephonyManager.CALL_STATE_IDLE:
                                                                SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                                                break;

                                                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                                                SoftPhoneApplication.callState = SoftPhoneApplication.GSM_OFF_HOOK;
                                                                break;

                                                            case TelephonyManager.CALL_STATE_RINGING:
                                                                SoftPhoneApplication.callState = SoftPhoneApplication.GSM_RINGING;
                                                                break;

                                                            default:
                                                                SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                                                break;
                                                        }
                                                        SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                                                        if (SoftPhoneApplication.softphoneAppDialog != null)
                                                        {
                                                            SoftPhoneApplication.softphoneAppDialog.handletimein();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
                return true;
            }
        });
    }

    private void requestdublineURLs()
    {
        if (ReqQueue == null)
        {
            ReqQueue = Volley.newRequestQueue(SoftPhoneApplication.getAppContext());
        }

        reqURL = "https://endpoint.voip-provider.example/?env=";
        reqURL = reqURL.concat("live&os=android&v=");
        reqURL = reqURL.concat(Integer.toString(vcode));
        StringRequest stringReq = new StringRequest(Request.Method.GET, reqURL, SoftPhoneActivity.this::dublineRequestResponse, SoftPhoneActivity.this::dublineRequestError)
        {
        };
        // Add the request to the RequestQueue.
        ReqQueue.add(stringReq);
    }

    void dublineRequestResponse(String resp)
    {
        if (app != null)
        {
            if (SoftPhoneApplication.bLog2)
            {
                Log.e("SoftPhoneActivity", "Resp: " + resp);
            }
            DBG_LOG("Resp: " + resp);
            // Stays non-zero only when every URL below is present and valid
            int allUrlsValid = 0;
            int pos1 = resp.lastIndexOf("<setupUrl>");
            int pos2 = resp.lastIndexOf("</setupUrl>");
            if ((pos1 != -1) && (pos2 != -1))
            {
                pos1 += "<setupUrl>".length();
                String url = resp.substring(pos1, pos2);
                if (url.length() >= 12)
                {
                    url = url.replace("http:", "https:");
                    if (url.endsWith("/"))
                    {
                        url = url.substring(0, url.length() - 1);
                    }
                    if (SoftPhoneApplication.bLog2)
                    {
                        Log.e("SoftPhoneActivity", "url: " + url);
                    }
                    app.setSetupUrl(url);
                    allUrlsValid = 1;
                }
            }
            pos1 = resp.lastIndexOf("<baseUrl>");
            pos2 = resp.lastIndexOf("</baseUrl>");
            if ((pos1 != -1) && (pos2 != -1))
            {
                pos1 += "<baseUrl>".length();
                String url = resp.substring(pos1, pos2);
                if (url.length() >= 12)
                {
                    url = url.replace("http:", "https:");
                    if (url.endsWith("/"))
                    {
                        url = url.substring(0, url.length() - 1);
                    }
                    if (SoftPhoneApplication.bLog2)
                    {
                        Log.e("SoftPhoneActivity", "url: " + url);
                    }
                    app.setBaseUrl(url);
                }
                else
                {
                    allUrlsValid = 0;
                }
            }
            else
            {
                allUrlsValid = 0;
            }
            pos1 = resp.lastIndexOf("<settingsUrl>");
            pos2 = resp.lastIndexOf("</settingsUrl>");
            if ((pos1 != -1) && (pos2 != -1))
            {
                pos1 += "<settingsUrl>".length();
                String url = resp.substring(pos1, pos2);
                if (url.length() >= 12)
                {
                    url = url.replace("http:", "https:");
                    if (url.endsWith("/"))
                    {
                        url = url.substring(0, url.length() - 1);
                    }
                    if (SoftPhoneApplication.bLog2)
                    {
                        Log.e("SoftPhoneActivity", "url: " + url);
                    }
                    app.setSettingsUrl(url);
                }
                else
                {
                    allUrlsValid = 0;
                }
            }
            else
            {
                allUrlsValid = 0;
            }
            pos1 = resp.lastIndexOf("<authSessionUrl>");
            pos2 = resp.lastIndexOf("</authSessionUrl>");
            if ((pos1 != -1) && (pos2 != -1))
            {
                pos1 += "<authSessionUrl>".length();
                String url = resp.substring(pos1, pos2);
                if (url.length() >= 12)
                {
                    url = url.replace("http:", "https:");
                    if (url.endsWith("/"))
                    {
                        url = url.substring(0, url.length() - 1);
                    }
                    if (SoftPhoneApplication.bLog2)
                    {
                        Log.e("SoftPhoneActivity", "url: " + url);
                    }
                    app.setAuthSessionUrl(url);
                }
                else
                {
                    allUrlsValid = 0;
                }
            }
            else
            {
                allUrlsValid = 0;
            }
            pos1 = resp.lastIndexOf("<authUserRegistrationUrl>");
            pos2 = resp.lastIndexOf("</authUserRegistrationUrl>");
            if ((pos1 != -1) && (pos2 != -1))
            {
                pos1 += "<authUserRegistrationUrl>".length();
                String url = resp.substring(pos1, pos2);
                if (url.length() >= 12)
                {
                    url = url.replace("http:", "https:");
                    if (url.endsWith("/"))
                    {
                        url = url.substring(0, url.length() - 1);
                    }
                    if (SoftPhoneApplication.bLog2)
                    {
                        Log.e("SoftPhoneActivity", "url: " + url);
                    }
                    app.setAuthUserUrl(url);
                }
                else
                {
                    allUrlsValid = 0;
                }
            }
            else
            {
                allUrlsValid = 0;
            }
            if (allUrlsValid == 0)
            {
                app.setSetupUrl("");
                app.setBaseUrl("");
                app.setSettingsUrl("");
                app.setAuthSessionUrl("");
                app.setAuthUserUrl("");
            }
            if (bWebView)
            {
                refreshWebView();
            }
        }
    }

    public void dublineRequestError(VolleyError error)
    {
        if (SoftPhoneApplication.bLog)
        {
            Log.e("SoftPhoneActivity", "dublineRequestError: " + error.getMessage());
        }
        DBG_LOG("dublineRequestError: " + error.getMessage());
        app.setSetupUrl("");
        app.setBaseUrl("");
        app.setSettingsUrl("");
        app.setAuthSessionUrl("");
        app.setAuthUserUrl("");
        if (bWebView)
        {
            refreshWebView();
        }
    }

    // viewpager
    static ViewPagerAdapter vAdapter;

    /**
     * Set by other code to pre-fill the keypad; it is consumed by setKeypadViewElements.
     */
    public static String keypad_number = "";




    /*********************** Keypad *******************************/
    Animation slideDown;

    /**
     * Binds the toolbar, keypad buttons and call button, and moves any pending keypad_number into
     * the field.
     */
    private void setKeypadViewElements(){
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        if (myToolbar != null){
            myToolbar.setTitle(SoftPhoneApplication.sTitle);
            ImageView logo = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
            if (logo != null) {
                if (SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD){
                    if (SoftPhoneApplication.bDND)
                        logo.setImageResource(R.drawable.dnd);
                    else
                        logo.setImageResource(R.drawable.fwd);
                    logo.setVisibility(View.VISIBLE);
                } else {
                    logo.setVisibility(View.GONE);
                }
            }

            Button b;
            b = (Button) myToolbar.findViewById(R.id.logoXmarks3);
            if (b != null) {
                // The add chat button is shown only on tab 0 with chat support. Its clicks go to
                // the static softphoneActivity, so they are handled by whichever instance is
                // stored there.
                if (iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport) {
                    b.setBackgroundResource(R.drawable.chat_add);
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(softphoneActivity);
                } else {
                    b.setVisibility(View.GONE);
                }
            }
        } else {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "myToolbar null in setKeypadViewElements");
            DBG_LOG("myToolbar null in setKeypadViewElements");
        }

        EditText phonenumberS;
        Button b;
        // process views
        phonenumberS = (EditText) findViewById(R.id.linenum);
        if (phonenumberS != null) {
            // Digits come from the on screen keypad buttons, so the system keyboard is kept from
            // opening on focus.
            phonenumberS.setShowSoftInputOnFocus(false);
            slideDown = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
            phonenumberS.startAnimation(slideDown);
        }


        // Only backspace, 1 and 0 also get long press handling; the other keys react to plain
        // clicks only.
        b = (Button) findViewById(R.id.backspace);
        b.setOnClickListener(this);
        b.setOnLongClickListener(this);
        // A new Animation is loaded for each button, so each view runs its own instance.
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit1);
        b.setOnClickListener(this);
        b.setOnLongClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit2);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit3);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit4);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit5);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit6);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit7);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit8);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit9);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit0);
        b.setOnClickListener(this);
        b.setOnLongClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digits);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digith);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        Button makecallbutton = (Button) findViewById(R.id.makecallButton);
        TextView makecalltext = (TextView) findViewById(R.id.makecallText);
        if (makecalltext != null){
            // The label is cleared first, so a stale number never stays shown when the chooser is
            // not offered.
            makecalltext.setText("");
        }
        makecallbutton.setOnClickListener(this);

        // internal extensions (types 3, 4, 5) are dialled without choosing an outgoing number
        boolean isInternalExtn = false;
        // keypad_number holds a number waiting to be placed in the keypad field. It is cleared
        // only once the field exists, so otherwise it stays pending for the next call.
        if (keypad_number.length() > 0){
            for (int i=0; i<SoftphoneDialog.internalContactIdx.size(); i++){
                // Contact types are compared as strings; only "3", "4" and "5" count as internal.
                if (SoftphoneDialog.internalContactExtns.get(i).equals(keypad_number) && (SoftphoneDialog.internalContactType.get(i).equals("3") || SoftphoneDialog.internalContactType.get(i).equals("4") || SoftphoneDialog.internalContactType.get(i).equals("5"))){
                    isInternalExtn = true;
                    break;
                }
            }
            phonenumberS = (EditText) findViewById(R.id.linenum);
            if (phonenumberS != null) {
                phonenumberS.setText(keypad_number);
                keypad_number = "";
            }
        }
        // The outgoing number chooser is offered only when multiple numbers are supported, more
        // than one is configured, the target is not an internal extension, and selection is
        // enabled.
        if (SoftPhoneApplication.bMSNSupport && SoftphoneDialog.MSNIdx.size()>1 && !isInternalExtn && SoftPhoneApplication.getAppContext().getSelectMSN()){
            makecallbutton.setBackground(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.seekbarthumbmsn));
            // "-1" means no outgoing number has been picked. In that case the label shows the
            // default entry's name and number, but only when there are at most 10 numbers;
            // otherwise it stays empty after the reset above.
            if(!SoftphoneDialog.SelectedUsersMSNPhoneNumber.equals("-1") && makecalltext != null){
                makecalltext.setText(SoftphoneDialog.SelectedUsersMSNPhoneNumber);
            } else if (SoftphoneDialog.MSNNumber.size() <= 10){
                for (int i = 0; i < SoftphoneDialog.MSNNumber.size(); i++) {
                    if (SoftphoneDialog.MSNDefault == i) {
                        makecalltext.setText(SoftphoneDialog.MSNName.get(i) + " (" + SoftphoneDialog.MSNNumber.get(i) + ")");
                        break;
                    }
                }
            }
            // The context menu is registered, opened and unregistered right away, so it appears
            // only from this long press and is not left attached to the button.
            makecallbutton.setOnLongClickListener(v -> {
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
                return true;
            });
        }
        scaleUp = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoom_in);
        makecallbutton.startAnimation(scaleUp);

        Button buttontobind = (Button) findViewById(R.id.keypad3);
        buttontobind.setOnClickListener(this);
        scaleUp = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoom_in);
        buttontobind.startAnimation(scaleUp);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Without multiple number support the menu stays empty and only a notice is shown.
        if(!SoftPhoneApplication.bMSNSupport){
            Toast.makeText(this, "Multiple Numbers is not supported", Toast.LENGTH_LONG).show();
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }

        super.onCreateContextMenu(menu, v, menuInfo);

        CliMenu.CreateMenu(menu,  getMenuInflater(), context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The chosen menu item's title is stored as the outgoing number before the keypad is
        // checked, so it is kept even when nothing is dialled.
        SoftphoneDialog.SelectedUsersMSNPhoneNumber = item.getTitle().toString();
        EditText linenum  = (EditText) findViewById(R.id.linenum);
        // The choice is saved, and recent numbers are stored, only when the keypad field holds a
        // number.
        if(linenum!=null && !linenum.getText().toString().equals("")) {
            CliMenu.SaveOutgoingCLI(SoftphoneDialog.SelectedUsersMSNPhoneNumber, this);
            CliMenu.SetSelectedOutgoingCLI(item,super.onContextItemSelected(item));
            if(!SoftphoneDialog.RecentOutgoingClis.isEmpty()){
                CliMenu.SaveRecentCLI(SoftphoneDialog.RecentOutgoingClis,this);
            }
            return super.onContextItemSelected(item);
        }
        else{
            Log.e("SoftPhoneActivity", "Empty  Or Null Phone Number To Call ");
            Toast.makeText(context,"Empty Phone Number", Toast.LENGTH_SHORT).show();
            return super.onContextItemSelected(item);
        }
    }


    /************************* end keypad ******************************/

    private void setMainViewElements(boolean autorestart)
    {
        // The first tab is "CHAT" when chat is supported and favourites otherwise. Both arrays
        // hold 4 titles, matching Numboftabs.
        String Titles[] = null;
        if (SoftPhoneApplication.bChatSupport) {
            Titles = new String[] {"CHAT",getResources().getString(R.string.recents),getResources().getString(R.string.contacts), getResources().getString(R.string.colleagues)};
        } else {
            Titles = new String[]{getResources().getString(R.string.favs), getResources().getString(R.string.recents), getResources().getString(R.string.contacts), getResources().getString(R.string.colleagues)};
        }
        int Numboftabs = 4;
        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity", "setMainViewElements");

        // hide search if present
        if ((bSearchCon)||(bSearchUse)) {
            if (softphoneActivity != null) {
                if (softphoneActivity.getSupportActionBar() != null)
                    Objects.requireNonNull(softphoneActivity.getSupportActionBar()).setDisplayShowCustomEnabled(false);
            }
        }
        bSearchCon = false;
        bSearchUse = false;

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        if (!(myToolbar == null))
        {
            setSupportActionBar(myToolbar);
            myToolbar.setTitle(SoftPhoneApplication.sTitle);
            setTitle(SoftPhoneApplication.sTitle);
            ImageView logo = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
            if (logo != null) {
                if (SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD){
                    if (SoftPhoneApplication.bDND)
                        logo.setImageResource(R.drawable.dnd);
                    else
                        logo.setImageResource(R.drawable.fwd);
                    logo.setVisibility(View.VISIBLE);
                } else {
                    logo.setVisibility(View.GONE);
                }

            }

            Button b;
            b = (Button) myToolbar.findViewById(R.id.logoXmarks3);
            if (b != null) {
                if (iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport) {
                    b.setBackgroundResource(R.drawable.chat_add);
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(softphoneActivity);
                } else {
                    b.setVisibility(View.GONE);
                }
            }
        } else {
            Log.e("SoftPhoneActivity", "myToolbar null in setMainViewElements");
            // The restart happens only when the caller asks for it; otherwise setup continues
            // without a toolbar.
            if (autorestart)
                restartAppImmediate();
        }

        // The adapter is static and built only once, so the tab titles and tab count from the
        // first build stay in use until vAdapter is set back to null, even if chat support
        // changes.
        if (vAdapter == null) {
            // Creating The ViewPagerAdapter and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
            vAdapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs);
        }
        // Assigning ViewPager View and setting the adapter
        vPager = (ViewPager) findViewById(R.id.pager);
        // bSetMainViewPager and bSetMainViewTabs record whether binding succeeded. An early return
        // here leaves the tabs unbound.
        if (vPager == null) {
            if (autorestart)
                restartAppImmediate();
            bSetMainViewPager = false;
            return;
        } else {
            bSetMainViewPager = true;
        }
        vPager.setAdapter(vAdapter);
        // iPagerPrimaryPosition is static, so the last selected tab is restored when the activity
        // is rebuilt.
        vPager.setCurrentItem(iPagerPrimaryPosition);

        // Assiging the Sliding Tab Layout View
        vTabs = (SlidingTabLayout) findViewById(R.id.sTabs);
        if (vTabs == null) {
            if (autorestart)
                restartAppImmediate();
            bSetMainViewTabs = false;
            return;
        } else {
            bSetMainViewTabs = true;
        }
        vTabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

        // Setting the ViewPager For the SlidingTabsLayout
        vTabs.setViewPager(vPager);

        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity", "iPagerPrimaryPosition " + iPagerPrimaryPosition);
        try {
            EditText ET = (EditText) findViewById(R.id.linenum);
            if (ET != null)
                ET.setShowSoftInputOnFocus(false);
        } catch (Exception ez) {
            Log.e("SoftPhoneActivity", "setMainViewElements Exception " + ez.getMessage());
            ez.printStackTrace();
        }
        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity", "exit setMainViewElements");
    }

    /**
     * Restarts the whole app: pause 200 ms, finish this activity, start a fresh instance in a new
     * task with this instance's data and extras (a link or a notification's answer), then end the
     * process with exit(0). Every static field here is reset by the process
     * exit. The new task flag is needed because the start goes through the stored context rather
     * than the activity itself.
     */
    private void restartAppImmediate()
    {
        try {   
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // restart the app in a new task, then end this process
            finish();
            Intent i = new Intent(this.context,
                    SoftPhoneActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(getIntent().getData()).putExtras(getIntent());
            this.context.startActivity(i);
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "Exception " + e);

        }
    }

    /**
     * Only rebuilds the tab strip; the adapter and the pager position are left as they are.
     */
    private void updateMainViewElements() {
        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity", "updateMainViewElements");

        vTabs = (SlidingTabLayout) findViewById(R.id.sTabs);
        if (vTabs != null) {
            vTabs.rePopulateTabStrip();
        }

        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity", "exit updateMainViewElements");
    }

    /**
     * Matches running services by fully qualified class name. Integer.MAX_VALUE places no limit on
     * how many entries are returned.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Timer tasks are static so that the handler and later instances reach the same task objects
     * when removing or reposting them.
     */
    private static TimerTask timerTask2 = null;



    /**
     * Default version code, used when the package manager returns no package info.
     */
    private static int vcode = 3333;










	/**
	 * Retries every 500 ms until the phone service starts and both the dialog and the activity
	 * exist. The activity is handed to the dialog on every attempt.
	 */
    /**
     * Starts the phone service and binds the dialog to the current activity, then reschedules
     * itself every 500 ms until the service call succeeds and both the dialog and the activity are
     * present. It reads only static fields, so it does not hold a reference to any activity
     * instance.
     */
    private static class TimerTask9 extends TimerTask {
        public void run() {

            // The dialog is bound before the service is started so that a service which starts
            // immediately already finds the activity.
            if (SoftPhoneApplication.softphoneAppDialog != null && softphoneActivity != null) {
                SoftPhoneApplication.softphoneAppDialog.setDialogActivity(softphoneActivity);
            }

            boolean bService = SoftPhoneApplication.getAppContext().startPhoneService();

            if (!bService || SoftPhoneApplication.softphoneAppDialog == null || softphoneActivity == null) {
                if (mHandler != null && timerTask9 != null) {
                    // Removing before posting keeps at most one pending copy of this task on the
                    // handler.
                    mHandler.removeCallbacks(timerTask9);
                    mHandler.postDelayed(timerTask9, 500);
                }
            }
        }
    }

    /**
     * Posted on mHandler, which is created on the main thread, so the layout change runs there.
     */
    private class TimerTask7 extends TimerTask {
        public void run() {
            changeDisplay(R.layout.exiting);
        }
    }

    /**
     * Forces timerChangeDisplay onto the UI thread whichever thread runs the task.
     */
    private class TimerTask4 extends TimerTask {
        public void run() {
            SoftPhoneActivity.this.runOnUiThread(() -> timerChangeDisplay());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "onCreate");

        // The application context is kept so that later uses do not hold on to this activity.
        context = getApplicationContext();

        pm = (PowerManager) context.getSystemService(POWER_SERVICE);

        SoftPhoneApplication.myRestrictionsMgr = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        SoftPhoneApplication.reporter = KeyedAppStatesReporter.create(context);

        // These lists are static and outlive the activity, so they are only created when missing;
        // recreating the activity must not drop their contents.
        if (recentLoadedCalls == null) {
            recentLoadedCalls = new ArrayList<RecentCall>();
        }

        if (recentActivityCalls == null) {
            recentActivityCalls = new ArrayList<RecentCall>();
        }

        if (grpdevices == null) {
            grpdevices = new ArrayList<grpDevices>();
        }

        if (grpmembers == null) {
            grpmembers = new ArrayList<grpMembers>();
        }

        if (apps == null) {
            apps = new AppStates();
        }

        if (SoftPhoneApplication.missedCalls == null) {
            SoftPhoneApplication.missedCalls = new ArrayList<>();
        }

        if (SoftPhoneApplication.outgoingCalls == null) {
            SoftPhoneApplication.outgoingCalls = new ArrayList<>();
        }

        if (SoftPhoneApplication.incomingCalls == null) {
            SoftPhoneApplication.incomingCalls = new ArrayList<>();
        }

        if (SoftPhoneApplication.chatMsgs == null) {
            SoftPhoneApplication.chatMsgs = new ArrayList<>();
        }

        if (SoftPhoneApplication.newChatMsgs == null) {
            SoftPhoneApplication.newChatMsgs = new ArrayList<>();
        }

        if (SoftPhoneApplication.chatConvs == null) {
            SoftPhoneApplication.chatConvs = new ArrayList<>();
        }

        if (SoftPhoneApplication.fChatConvs == null) {
            SoftPhoneApplication.fChatConvs = new ArrayList<>();
        }

        Intent intent = getIntent();
        // The launch intent goes through the same path as later intents, before any layout is
        // chosen.
        onNewIntent(intent);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));

        // FLAG_TURN_SCREEN_ON is added only above API 23 (M).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        memoryClass = activityManager.getMemoryClass();

        DBG_LOG("memoryClass: " + memoryClass + "M");
        if (SoftPhoneApplication.bLog) Log.e("onCreate", "memoryClass: " + memoryClass + "M");

        app = SoftPhoneApplication.getAppContext();

        // The static reference always points to the newest instance; timer tasks and the dialog
        // reach the activity through it. A later instance that finds none (the last one closed,
        // and with it the phone service that only the first one starts) restarts the app.
        if (iInstances > 0 && softphoneActivity == null)
            restartAppImmediate();
        softphoneActivity = SoftPhoneActivity.this;
        SoftPhoneApplication.setAppActivity(softphoneActivity);

        if (iInstances > 0) {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "iInstances " + iInstances);
            DBG_LOG("iInstances " + iInstances);
        }

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // The activity is locked to portrait before the display height is read, so the stored
        // height matches that orientation.
        softphoneActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        displayHeight = getSystemService(WindowManager.class).getDefaultDisplay().getHeight();

        if (Build.MANUFACTURER.equals("samsung")) {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Samsung Device");

            DBG_LOG("Samsung Device");

            bSamsung = true;
        }

        // A non-empty first IP address means the device is provisioned, and the state becomes 4.
        // When it is empty, the keyguard is broken and every wake lock still held is released.
        String ipAddr1 = SoftPhoneApplication.getAppContext().getIpAddr1();
        if (ipAddr1 != null && ipAddr1.length() != 0) {
            iConnectionState = 4;
        }
        else {
            breakKeyguard(noWL);

            if (SoftPhoneApplication.powerWl != null) {
                // Releasing a reference-counted wake lock that is no longer held throws a
                // RuntimeException, so each release is wrapped and the field is cleared either
                // way.
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                    DBG_LOG("Release powerup wakelock exception");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerWl timer 3");
                DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");
                DBG_LOG("Release powerWl timer 3");
            }

            if (wakeWl != null) {
                try {
                    wakeWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakeWl wakelock exception");
                    DBG_LOG("Release wakeWl wakelock exception");
                }
                wakeWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakeWl timer 3");
                DBG_LOG("Release wakeWl timer 3");
            }

            if (wake2Wl != null) {
                try {
                    wake2Wl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wake2Wl wakelock exception");
                    DBG_LOG("Release wake2Wl wakelock exception");
                }
                wake2Wl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wake2Wl timer 3");
                DBG_LOG("Release wake2Wl timer 3");
            }
        }

        // Only one permission is requested per pass, in the order contacts, microphone, phone
        // state, notifications. The state moves to 5 only when all of them are already granted, so
        // a denied permission leaves the state at 4.
        if (iConnectionState == 4) {
            if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        CONTACTS_REQ1);

            } else if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        AUDIO_REQ1);

            } else if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        PHONE_REQ1);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFY_REQ1);

            } else {
                iConnectionState = 5;

                if (SoftPhoneApplication.telephonyManager != null) {
                    // Maps the platform call state to the app's codes: 0 idle, 1 off-hook, 2
                    // ringing. Any value not listed is treated as idle.
                    switch (SoftPhoneApplication.telephonyManager.getCallState()) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_OFF_HOOK;
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_RINGING;
                            break;
                        default:
                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                            break;
                    }

                    SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                }
            }
        }

        if (iConnectionState == 5) {
            if (iLastView != R.layout.white_main_keypad) {
                softphoneActivity.setContentView(R.layout.white_main_keypad);
                iLastView = R.layout.white_main_keypad;
            }
        }
        else if (iConnectionState == 4) {
            // Above 148 MB of memory class the full waiting layout is used; at or below it the
            // low-memory variant. For example, 192 selects calling_waiting and 128 selects
            // calling_waiting_lowmem. iLastView records calling_waiting for both, so the two
            // variants are never told apart when a later call compares against it.
            if (iLastView != R.layout.calling_waiting) {
                if (memoryClass > memoryGifLimit)
                    softphoneActivity.setContentView(R.layout.calling_waiting);
                else
                    softphoneActivity.setContentView(R.layout.calling_waiting_lowmem);
                iLastView = R.layout.calling_waiting;
            }
            // iLastDisplay is set even when the view was already showing, so it always reflects
            // the waiting screen in state 4.
            iLastDisplay = R.layout.calling_waiting;
        }

        // %c formats the current time in the locale's full date and time form; it is used only for
        // the log.
        Time date = new Time(Time.getCurrentTimezone());
        date.setToNow();
        String dateTime = date.format("%c");

        DBG_LOG("onCreate Act  " + dateTime);
        if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "onCreate Act  " + dateTime);

        DBG_LOG("android " + Build.VERSION.RELEASE);
        DBG_LOG("android sdk " + Build.VERSION.SDK_INT);
        DBG_LOG("brand " + Build.MANUFACTURER);
        DBG_LOG("model " + Build.MODEL);
        DBG_LOG("dev " + Build.DEVICE);

        PackageManager pman = context.getPackageManager();
        PackageInfo pInfo;
        try {
            // If the package info cannot be read, vcode keeps its default of 3333.
            pInfo = pman.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pInfo != null) {
                vcode = pInfo.versionCode;
            }

            DBG_LOG("softphone version " + vcode + " vname " + pInfo.versionName);
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "softphone version " + vcode + " vname " + pInfo.versionName);

            app.setAppVersion(pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            DBG_LOG("softphone NameNotFoundException");
        }

        if (! bWebView) {
            if (iConnectionState == 3) {
                iConnectionState = 4;
            }
        }

        boolean bChatSupport = SoftPhoneApplication.getAppContext().getChatSupport();
        SoftPhoneApplication.bChatSupport = bChatSupport;

        if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "ChatSupport " + bChatSupport);
        DBG_LOG("ChatSupport " + bChatSupport);

        // The saved primary page is restored only when startup goes neither to recents nor to a
        // chat, so that those startup targets keep their own page.
        if (! bStartupRecents && SoftPhoneApplication.iStartupChat == 0) {
            iPagerPrimaryPosition = SoftPhoneApplication.getAppContext().getPrimaryPage();
        }

        // Connection states 2 and 4 leave the layout as it is, 0 shows provisioning with its
        // pairing elements, and every other state builds the main view.
        if (! bWebView) {
            if (iConnectionState == 2 || iConnectionState == 4) {
            } else if (iConnectionState == 0) {
                if (iLastView != R.layout.provisioning) {
                    softphoneActivity.setContentView(R.layout.provisioning);
                    iLastView = R.layout.provisioning;
                }
                setPairViewElements();
            } else {
                setMainViewElements(false);

                if (iConnectionState == 5) {
                    // In state 5 the waiting screen replaces the keypad when wake lock type 2 is
                    // active or a number is waiting to be dialled.
                    if (wakeWlType == fullWL || sDialStr != null) {
                        if (iLastView != R.layout.calling_waiting) {
                            if (memoryClass > memoryGifLimit)
                                softphoneActivity.setContentView(R.layout.calling_waiting);
                            else
                                softphoneActivity.setContentView(R.layout.calling_waiting_lowmem);
                            iLastView = R.layout.calling_waiting;
                        }
                        iLastDisplay = R.layout.calling_waiting;
                    }
                }
            }
        }

        // Created before the early return so that every instance has a gesture detector, not only
        // the first.
        gestureDetector = new GestureDetector(this);

        // A second or later instance stops here; it still gets its layout, view elements and
        // gesture detector from the steps above, but reuses the static handler, timer tasks and
        // database left by the first one.
        if (iInstances > 0) {
            DBG_LOG("iInstances " + iInstances);
            return;
        }

        softphoneApiDialog = new SoftphoneApi();

        if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "softphoneApiDialog init");
        DBG_LOG("softphoneApiDialog init");

        // True when the service is already running on the first instance, or when registration
        // debugging is on. That path releases the power-up wake lock and schedules the exiting
        // layout. Otherwise the activity stays, may show over the lock screen and starts the
        // service.
        boolean bCallingActivity = false;

        if (iInstances == 0 && isMyServiceRunning(SoftPhoneService.class))
            bCallingActivity = true;

        if (SoftPhoneApplication.registration_debug != 0)
            bCallingActivity = true;

        if (bCallingActivity == false)
        {
            // Only an activity launched while the power-up wake lock is held is shown over a
            // locked keyguard; the wake lock itself is left held on this path.
            if (SoftPhoneApplication.powerWl != null) {
                Window win = getWindow();

                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (myKM.isKeyguardLocked()) {
                    win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            }
        }
        else {
            if (SoftPhoneApplication.powerWl != null) {
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerup wakelock exception Act");
                    DBG_LOG("Release powerup wakelock exception Act");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerWl Act");
                DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");
                DBG_LOG("Release powerWl Act");
            }

            timerTask7 = new TimerTask7();
        }

        bLoudspeaker = false;
        mHandler = new Handler();
        timerTask1 = new TimerTask1();
        timerTask2 = new TimerTask2();
        timerTask4 = new TimerTask4();
        timerTask8 = new TimerTask8();
        timerTask9 = new TimerTask9();
        timerTask11 = new TimerTask11();
        timerTask12 = new TimerTask12();
        // iInstances is static, so once it is above zero every later onCreate in the process
        // returns at the early exit above, before the handler, the timer tasks, the command
        // buffer, the database and the biometric prompt are set up again.
        iInstances++;

        commandBuffer = new CommandBuffer();

        if (SoftPhoneApplication.softphoneAppDialog != null) {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "SET dialog in onCreate Act");
            DBG_LOG("SET dialog in onCreate Act");
            SoftPhoneApplication.softphoneAppDialog.setDialogActivity(softphoneActivity);
        }
        else {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "dialog null in onCreate Act");
            DBG_LOG("dialog null in onCreate Act");
        }

        // On the exiting path, TimerTask7 swaps to the exiting layout after 500 ms and TimerTask2
        // runs after 8 s. On the other path only TimerTask9 is scheduled, to start the service.
        if (bCallingActivity) {
            // Each post is preceded by a remove so that a repeated onCreate cannot queue duplicate
            // runs of the same task.
            if (mHandler != null && timerTask2 != null) {
                mHandler.removeCallbacks(timerTask2);
                mHandler.postDelayed(timerTask2, 8000);
            }

            if (mHandler != null && timerTask7 != null) {
                mHandler.removeCallbacks(timerTask7);
                mHandler.postDelayed(timerTask7, 500);
            }
        }
        else {
            if (mHandler != null && timerTask9 != null) {
                mHandler.removeCallbacks(timerTask9);
                mHandler.postDelayed(timerTask9, 500);
            }
        }

        // The placeholder avatars are static and built once per process with the application
        // context, so they can outlive this activity. The loop covers indices 0 to rivNum
        // inclusive, seven images for rivNum = 6; index 6 and any higher index fall to the default
        // case, which builds rivBlank6 again.
        if (rivBlank0 == null) {
            for (int i=0;i <= rivNum; i++) {
                switch (i) {
                    case 0:
                        Drawable d0 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile0, null);
                        rivBlank0 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank0.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank0.setCornerRadius(10);
                        rivBlank0.setBorderWidth(0.0F);
                        rivBlank0.setBorderColor(Color.DKGRAY);
                        rivBlank0.mutateBackground(true);
                        rivBlank0.setImageDrawable(d0);
                        rivBlank0.setOval(true);

                        Drawable dg0 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile0g, null);
                        rivBlank0g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank0g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank0g.setCornerRadius(10);
                        rivBlank0g.setBorderWidth(0.0F);
                        rivBlank0g.setBorderColor(Color.DKGRAY);
                        rivBlank0g.mutateBackground(true);
                        rivBlank0g.setImageDrawable(dg0);
                        rivBlank0g.setOval(true);
                        break;
                    case 1:
                        Drawable d1 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile1, null);
                        rivBlank1 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank1.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank1.setCornerRadius(10);
                        rivBlank1.setBorderWidth(0.0F);
                        rivBlank1.setBorderColor(Color.DKGRAY);
                        rivBlank1.mutateBackground(true);
                        rivBlank1.setImageDrawable(d1);
                        rivBlank1.setOval(true);

                        Drawable dg1 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile1g, null);
                        rivBlank1g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank1g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank1g.setCornerRadius(10);
                        rivBlank1g.setBorderWidth(0.0F);
                        rivBlank1g.setBorderColor(Color.DKGRAY);
                        rivBlank1g.mutateBackground(true);
                        rivBlank1g.setImageDrawable(dg1);
                        rivBlank1g.setOval(true);
                        break;
                    case 2:
                        Drawable d2 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile2, null);
                        rivBlank2 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank2.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank2.setCornerRadius(10);
                        rivBlank2.setBorderWidth(0.0F);
                        rivBlank2.setBorderColor(Color.DKGRAY);
                        rivBlank2.mutateBackground(true);
                        rivBlank2.setImageDrawable(d2);
                        rivBlank2.setOval(true);

                        Drawable dg2 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile2g, null);
                        rivBlank2g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank2g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank2g.setCornerRadius(10);
                        rivBlank2g.setBorderWidth(0.0F);
                        rivBlank2g.setBorderColor(Color.DKGRAY);
                        rivBlank2g.mutateBackground(true);
                        rivBlank2g.setImageDrawable(dg2);
                        rivBlank2g.setOval(true);
                        break;
                    case 3:
                        Drawable d3 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile3, null);
                        rivBlank3 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank3.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank3.setCornerRadius(10);
                        rivBlank3.setBorderWidth(0.0F);
                        rivBlank3.setBorderColor(Color.DKGRAY);
                        rivBlank3.mutateBackground(true);
                        rivBlank3.setImageDrawable(d3);
                        rivBlank3.setOval(true);

                        Drawable dg3 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile3g, null);
                        rivBlank3g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank3g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank3g.setCornerRadius(10);
                        rivBlank3g.setBorderWidth(0.0F);
                        rivBlank3g.setBorderColor(Color.DKGRAY);
                        rivBlank3g.mutateBackground(true);
                        rivBlank3g.setImageDrawable(dg3);
                        rivBlank3g.setOval(true);
                        break;
                    case 4:
                        Drawable d4 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile4, null);
                        rivBlank4 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank4.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank4.setCornerRadius(10);
                        rivBlank4.setBorderWidth(0.0F);
                        rivBlank4.setBorderColor(Color.DKGRAY);
                        rivBlank4.mutateBackground(true);
                        rivBlank4.setImageDrawable(d4);
                        rivBlank4.setOval(true);

                        Drawable dg4 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile4g, null);
                        rivBlank4g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank4g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank4g.setCornerRadius(10);
                        rivBlank4g.setBorderWidth(0.0F);
                        rivBlank4g.setBorderColor(Color.DKGRAY);
                        rivBlank4g.mutateBackground(true);
                        rivBlank4g.setImageDrawable(dg4);
                        rivBlank4g.setOval(true);
                        break;
                    case 5:
                        Drawable d5 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile5, null);
                        rivBlank5 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank5.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank5.setCornerRadius(10);
                        rivBlank5.setBorderWidth(0.0F);
                        rivBlank5.setBorderColor(Color.DKGRAY);
                        rivBlank5.mutateBackground(true);
                        rivBlank5.setImageDrawable(d5);
                        rivBlank5.setOval(true);

                        Drawable dg5 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile5g, null);
                        rivBlank5g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank5g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank5g.setCornerRadius(10);
                        rivBlank5g.setBorderWidth(0.0F);
                        rivBlank5g.setBorderColor(Color.DKGRAY);
                        rivBlank5g.mutateBackground(true);
                        rivBlank5g.setImageDrawable(dg5);
                        rivBlank5g.setOval(true);
                        break;
                    default:
                        Drawable d6 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile6, null);
                        rivBlank6 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank6.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank6.setCornerRadius(10);
                        rivBlank6.setBorderWidth(0.0F);
                        rivBlank6.setBorderColor(Color.DKGRAY);
                        rivBlank6.mutateBackground(true);
                        rivBlank6.setImageDrawable(d6);
                        rivBlank6.setOval(true);

                        Drawable dg6 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile6g, null);
                        rivBlank6g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank6g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank6g.setCornerRadius(10);
                        rivBlank6g.setBorderWidth(0.0F);
                        rivBlank6g.setBorderColor(Color.DKGRAY);
                        rivBlank6g.mutateBackground(true);
                        rivBlank6g.setImageDrawable(dg6);
                        rivBlank6g.setOval(true);
                        break;
                }
            }

            Drawable r = ResourcesCompat.getDrawable(getResources(), R.drawable.round, null);
            rivRound = new RoundedImageView(SoftPhoneApplication.getAppContext());
            rivRound.setScaleType(ScaleType.CENTER_CROP);
            rivRound.setCornerRadius(10);
            rivRound.setBorderWidth(0.0F);
            rivRound.setBorderColor(Color.DKGRAY);
            rivRound.mutateBackground(true);
            rivRound.setImageDrawable(r);
            rivRound.setOval(true);

            Drawable s = ResourcesCompat.getDrawable(getResources(), R.drawable.profiles, null);
            rivBlankS = new RoundedImageView(SoftPhoneApplication.getAppContext());
            rivBlankS.setScaleType(ScaleType.CENTER_CROP);
            rivBlankS.setCornerRadius(10);
            rivBlankS.setBorderWidth(0.0F);
            rivBlankS.setBorderColor(Color.DKGRAY);
            rivBlankS.mutateBackground(true);
            rivBlankS.setImageDrawable(s);
            rivBlankS.setOval(true);

            Drawable sg = ResourcesCompat.getDrawable(getResources(), R.drawable.profilesg, null);
            rivBlankSg = new RoundedImageView(SoftPhoneApplication.getAppContext());
            rivBlankSg.setScaleType(ScaleType.CENTER_CROP);
            rivBlankSg.setCornerRadius(10);
            rivBlankSg.setBorderWidth(0.0F);
            rivBlankSg.setBorderColor(Color.DKGRAY);
            rivBlankSg.mutateBackground(true);
            rivBlankSg.setImageDrawable(sg);
            rivBlankSg.setOval(true);
        }

        dbHelper = new SpeedDialHelper(this.context);
        database = dbHelper.getWritableDatabase();

        if (! bWebView) {
            if (iConnectionState == 2 || iConnectionState == 4) {
            }
            else {
                // The listener is only attached when the main layout is present; state 2 and 4
                // layouts are skipped.
                final View mainLayout = findViewById(R.id.mainLayout);

                if (mainLayout != null) {
                    mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                        Rect r = new Rect();
                        mainLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = mainLayout.getRootView().getHeight();

                        // The soft keyboard counts as open when the hidden part of the window is
                        // more than 15% of the root height. For example, a root of 2000 px with a
                        // visible bottom of 1400 px hides 600 px, which is more than 300 px.
                        int keypadHeight = screenHeight - r.bottom;

                        bKeyboardOpened = keypadHeight > screenHeight * 0.15;
                    });
                }
            }
        }

        // The formatter follows the country of the default locale. If creating it fails, aytf
        // stays null and callers must allow for that.
        if (this.aytf == null) {
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                this.aytf = phoneUtil.getAsYouTypeFormatter(Locale.getDefault().getCountry());
            } catch (Throwable th) {
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "ayft fail");
                DBG_LOG("ayft fail");
            }
        }

        // Callbacks run on the main executor, so the toasts and the bUnlocked update happen on the
        // UI thread.
        executor = ContextCompat.getMainExecutor(this);

        biometricPrompt = new BiometricPrompt(SoftPhoneActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.authenErr) + ": " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.authenSuccess), Toast.LENGTH_SHORT).show();

                // Only a successful authentication sets the static unlock flag; errors and failed
                // attempts show a toast and leave it unchanged.
                bUnlocked = true;
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.authenFail), Toast.LENGTH_SHORT).show();
            }
        });
    }











    /**
     * Number of instances that have reached full initialization in this process.
     */
    private static int iInstances = 0;

	/**
	 * Number of drawables getProfileThumb spreads numbers over, profile0 to profile5.
	 */
    /**
     * Highest avatar index built in onCreate; indices 0 to rivNum are created.
     */
    public static int rivNum = 6;





    /**
     * This holds the current instance for static tasks and the JavaScript interface.
     */
    /**
     * The permission handler uses this static instance to find views and to act as their click
     * listener, so it must be set before any result arrives.
     */
    public static SoftPhoneActivity softphoneActivity = null;

    /**
     * Pull-to-refresh only raises flags for other code to act on; the spinner is cleared on a
     * fixed 2000 ms delay, not when the data actually arrives.
     */
    @Override
    public void onRefresh() {
        // Page 1 refreshes missed calls and page 0 refreshes chats, but page 0 does so only when
        // chat support is on. Any other page leaves the spinner running.
        if (iPagerPrimaryPosition == RECENTS_TAB) { // missed calls page
            // indicate we need to refresh the data
            SoftPhoneApplication.bCheckMissedCalls = true;
            // Stop Refresh Animation
            new Handler().postDelayed(() -> {
                // The lookup can return null when the current content view has no such layout, so
                // the null check guards the posted callback.
                SwipeRefreshLayout pullmissedcalls = findViewById(R.id.swiperefresh);
                if (pullmissedcalls != null)
                    pullmissedcalls.setRefreshing(false);
            }, 2000);
        } else if (iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport) { // refresh Conversation Dialogs
            // Resetting the member counter to 0 together with both load flags makes the chat list
            // reload from scratch.
            SoftphoneDialog.bLoadChatCount = true;
            SoftphoneDialog.bLoadChat = true;
            SoftphoneDialog.iLoadChatMembers = 0;
            // Stop Refresh Animation
            new Handler().postDelayed(() -> {
                SwipeRefreshLayout pullchats = findViewById(R.id.swiperefresh2);
                if (pullchats != null)
                    pullchats.setRefreshing(false);
            }, 2000);
        }
    }


    /**
     * Permissions are requested in a fixed chain: contacts, then audio, then phone state, then
     * notifications on API 33+. Codes 100x mark a first request and 200x mark the repeat after a
     * denial without rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (SoftPhoneApplication.bLog) {
            switch (requestCode) {
                case CONTACTS_REQ1:
                    DBG_LOG("perm CONTACTS_REQ1");
                    Log.e("SoftPhoneActivity","perm CONTACTS_REQ1");
                    break;
                case AUDIO_REQ1:
                    DBG_LOG("perm AUDIO_REQ1");
                    Log.e("SoftPhoneActivity","perm AUDIO_REQ1");
                    break;
                case PHONE_REQ1:
                    DBG_LOG("perm PHONE_REQ1");
                    Log.e("SoftPhoneActivity","perm PHONE_REQ1");
                    break;
                case NOTIFY_REQ1: //Android 13
                    DBG_LOG("perm NOTIFY_REQ1");
                    Log.e("SoftPhoneActivity","perm NOTIFY_REQ1");
                    break;
                case CONTACTS_REQ2:
                    DBG_LOG("perm CONTACTS_REQ2");
                    Log.e("SoftPhoneActivity","perm CONTACTS_REQ2");
                    break;
                case AUDIO_REQ2:
                    DBG_LOG("perm AUDIO_REQ2");
                    Log.e("SoftPhoneActivity","perm AUDIO_REQ2");
                    break;
                case PHONE_REQ2:
                    DBG_LOG("perm PHONE_REQ2");
                    Log.e("SoftPhoneActivity","perm PHONE_REQ2");
                    break;
                case NOTIFY_REQ2:
                    DBG_LOG("perm NOTIFY_REQ2");
                    Log.e("SoftPhoneActivity","perm NOTIFY_REQ2");
                    break;
                default:
                    DBG_LOG("perm Unknown "+requestCode);
                    Log.e("SoftPhoneActivity","perm Unknown "+requestCode);
                    break;
            }
        }
        // Every grant checks the rest of the chain in the same order, so the keypad appears only
        // once all of them are held, whichever step granted last.
        switch (requestCode) {
            case CONTACTS_REQ1:
            case CONTACTS_REQ2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The chain continues with the first permission still missing, not strictly
                    // the next one, so steps already granted are skipped.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQ1);
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQ1);
                    } else if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // POST_NOTIFICATIONS is requested only on API 33 and up, so on older
                        // devices the chain ends after phone state.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_REQ1);
                    } else {
                        // State 5 is set only on the path where every permission in the chain is
                        // held.
                        iConnectionState = 5;
                        if (iLastView != R.layout.white_main_keypad) {
                            setContentView(R.layout.white_main_keypad);
                            iLastView = R.layout.white_main_keypad;
                        }
                        setMainViewElements(false);
                    }
                    return;
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // now, you have two options
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        //denied
                        if (iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        // This relies on the permissions layout just set containing exitButton.
                        Button exit = softphoneActivity.findViewById(R.id.exitButton);
                        exit.setOnClickListener(softphoneActivity);
                        // Removing the callback before posting keeps only one pending run of
                        // timerTask2; the posting is skipped if either the handler or the task is
                        // null.
                        if (mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    //set to never ask again
                    if (requestCode == CONTACTS_REQ1) {
                        // A denial with no rationale on the first request is asked once more under
                        // the 200x code. If that is denied too, the code drops through to the
                        // settings screen.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQ2);
                        return;
                    }
                }
                // Reaching this break means a 200x denial, or an empty grantResults from a
                // cancelled request. Both end on the settings screen below.
                break;
            case AUDIO_REQ1:
            case AUDIO_REQ2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQ1);
                    } else if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_REQ1);
                    } else {
                        iConnectionState = 5;
                        if (iLastView != R.layout.white_main_keypad) {
                            setContentView(R.layout.white_main_keypad);
                            iLastView = R.layout.white_main_keypad;
                        }
                        setMainViewElements(false);
                    }
                    return;
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // now, you have two options
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        //denied
                        if (iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        Button exit = softphoneActivity.findViewById(R.id.exitButton);
                        exit.setOnClickListener(softphoneActivity);
                        if (mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    //set to never ask again
                    if (requestCode == AUDIO_REQ1) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQ2);
                        return;
                    }
                }
                break;
            case PHONE_REQ1:
            case PHONE_REQ2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_REQ1);
                    } else {
                        iConnectionState = 5;
                        if (iLastView != R.layout.white_main_keypad) {
                            setContentView(R.layout.white_main_keypad);
                            iLastView = R.layout.white_main_keypad;
                        }
                        setMainViewElements(false);
                    }
                    return;
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // now, you have two options
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {

                        //denied
                        if (iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        Button exit = softphoneActivity.findViewById(R.id.exitButton);
                        exit.setOnClickListener(softphoneActivity);
                        if (mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    //set to never ask again
                    if (requestCode == PHONE_REQ1) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQ2);
                        return;
                    }
                }
                break;
            case NOTIFY_REQ1:
            case NOTIFY_REQ2:
                // Notifications are the last link, so a grant here goes straight to the keypad.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        iConnectionState = 5;
                        if (iLastView != R.layout.white_main_keypad) {
                            setContentView(R.layout.white_main_keypad);
                            iLastView = R.layout.white_main_keypad;
                        }
                        setMainViewElements(false);
                        return;
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // now, you have two options
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {

                        //denied
                        if (iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        Button exit = softphoneActivity.findViewById(R.id.exitButton);
                        exit.setOnClickListener(softphoneActivity);
                        if (mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    //set to never ask again
                    if (requestCode == NOTIFY_REQ1) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_REQ2);
                        return;
                    }
                }
                break;
            // An unknown request code skips the screens and reruns timerTask2 after only 500 ms.
            default:
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity","Invalid Permission Code in onRequestPermissionsResult");
                DBG_LOG("Invalid Permission Code in onRequestPermissionsResult");
                if (mHandler != null && timerTask2 != null) {
                    mHandler.removeCallbacks(timerTask2);
                    mHandler.postDelayed(timerTask2, 500);
                }
                return;
        }
        // permission refused for good: send the user to the settings
        if (iLastView != R.layout.permissions2) {
            // Here the permission can no longer be requested from the app, so this layout offers a
            // button for the settings screen.
            setContentView(R.layout.permissions2);
            iLastView = R.layout.permissions2;
        }
        Button settingsButton = softphoneActivity.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(softphoneActivity);
        if (mHandler != null && timerTask2 != null) {
            mHandler.removeCallbacks(timerTask2);
            mHandler.postDelayed(timerTask2, 30000);
        }
    }





    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }
        String uri = intent.getDataString();

        if (uri != null) {
            SoftPhoneApplication.bPingedAlive = true;

            if (uri.startsWith("dublineapp")) {
                sessionUrl = uri.replace("dublineapp:/", SoftPhoneApplication.getAppContext().getBaseUrl());
                refreshWebView();

            } else if (uri.startsWith("tel")) {
                sDialStr = uri.replace("tel:", "");

            } else if (uri.startsWith("dubline:")) {
                sDialStr = uri.replace("dubline://", "");
            }
        }

        Bundle extras = intent.getExtras();

        if (extras != null) {

            if (extras.containsKey("MDS_MCNotif")) {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Firebase MC");
                DBG_LOG("Firebase MC");

                if (apps != null) {
                    if (apps.GetAllStates(-1, AppStates.ST_NULL_IDLE)) {
                        bStartupRecents = true;
                    }
                } else {
                    bStartupRecents = true;
                }
            } else if (extras.containsKey("MDS_VMNotif")) {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Firebase VM");
                DBG_LOG("Firebase VM");

                if (apps != null) {
                    if (apps.GetAllStates(-1, AppStates.ST_NULL_IDLE)) {
                        SoftPhoneApplication.bCheckGroups = true;
                        iStartupVoicemail = 10;
                    }
                } else {
                    SoftPhoneApplication.bCheckGroups = true;
                    iStartupVoicemail = 10;
                }
            } else if (extras.containsKey("MDS_CHATNotif")) {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Firebase CHAT");
                DBG_LOG("Firebase CHAT");

                if (SoftPhoneApplication.bChatSupport) {
                    if (apps != null) {
                        if (apps.GetAllStates(-1, AppStates.ST_NULL_IDLE)) {
                            SoftPhoneApplication.iStartupChat = 20;
                            SoftphoneDialog.bLoadChatCount = true;
                            SoftphoneDialog.bLoadChat = true;
                        }
                    } else {
                        SoftPhoneApplication.iStartupChat = 20;
                        SoftphoneDialog.bLoadChatCount = true;
                        SoftphoneDialog.bLoadChat = true;
                    }
                }

            } else if (extras.containsKey("MDS_Firebase")) {

                String strMsg = intent.getStringExtra("MDS_Firebase");

                Time nowTime = new Time(Time.getCurrentTimezone());
                nowTime.setToNow();
                String timeString = nowTime.format("%c");

                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Firebase " + timeString + "  " + strMsg);
                DBG_LOG("Firebase " + timeString + "  " + strMsg);

                if (strMsg.contains("packet=mdspatch")) {

                    if (strMsg.contains("cause=1") || strMsg.contains("cause=5")) {
                        wakeWl_acquire(fullWL);

                    } else if (strMsg.contains("cause=4")) {
                        wakeWl_acquire(partialWL);

                        if (SoftPhoneApplication.bStartupAnswer || SoftPhoneApplication.bStartupDecline) {
                            if (SoftPhoneApplication.bLog)
                                Log.e("SoftPhoneActivity", "Clear startup flags from Intent");
                            DBG_LOG("Clear startup flags from Intent");
                            SoftPhoneApplication.bStartupAnswer = false;
                            SoftPhoneApplication.bStartupDecline = false;
                            changeDisplay(-1);

                        } else if (iLastDisplay == R.layout.calling_waiting) {
                            if (apps != null) {
                                if ((wakeWlType == fullWL) && (apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_NULL_IDLE) && (wakeWlCount > 3)) {
                                    wakeWlCount = 3;
                                }
                                if (apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_NULL_IDLE) {
                                    changeDisplay(-1);
                                }
                            } else {
                                if ((wakeWlType == fullWL) && (wakeWlCount > 3)) {
                                    wakeWlCount = 3;
                                }
                                changeDisplay(-1);
                            }
                        }

                    } else if (strMsg.contains("cause=")) {
                        wakeWl_acquire(partialWL);
                    }
                }

            } else if (extras.containsKey("MDS_Prefs")) {

                LogoutDialog logoutDialog = new LogoutDialog();

                Bundle args = new Bundle();
                args.putString("title", getResources().getString(R.string.logout_msg));
                logoutDialog.setArguments(args);
                logoutDialog.initialise(this);
                logoutDialog.show(getFragmentManager(), "tag");

            } else if (extras.containsKey("MDS_Incom")) {

                String strMsg = intent.getStringExtra("MDS_Incom");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Firebase Incom " + strMsg);
                DBG_LOG("Firebase Incom " + strMsg);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(SoftPhoneApplication.NOTIFICATION_WAIT_ID);
                }

                int iCallPosition = -1;
                if (apps != null)
                    iCallPosition = apps.GetAlerted(-1);

                if (strMsg.contains("Positive")) {
                    // Answer the call
                    if (softphoneApiDialog != null)
                        softphoneApiDialog.doCommand(104);

                } else if (strMsg.contains("Negative")) {
                    // Decline the call
                    if (softphoneApiDialog != null)
                        softphoneApiDialog.doCommand(105);

                } else if (strMsg.contains("Ignore")) {
                    // Become a Queued call
                    if (iCallPosition != -1) {
                        apps.SetQueued(iCallPosition, true);
                        apps.SetAlerted(iCallPosition, false);
                    }
                }

            } else if (extras.containsKey("MDS_IncomFire")) {

                String strMsg = intent.getStringExtra("MDS_IncomFire");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Firebase IncomFire " + strMsg);
                DBG_LOG("Firebase IncomFire " + strMsg);

                if (strMsg.contains("Positive")) {
                    // Answer the call

                    if (!SoftPhoneApplication.bNotifComplete) {
                        SoftPhoneApplication.bStartupAnswer = true;

                        if (softphoneApiDialog != null) {
                            if ((apps != null) && (apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_ALERTING_RINGING)) {
                                SoftPhoneApplication.bStartupAnswer = false;
                                softphoneApiDialog.doCommand(16);
                            }
                        }

                        changeDisplay(R.layout.calling_waiting);
                    }

                    if (SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5) Log.e("FIRE", "CANCEL notif2");
                        DBG_LOG("CANCEL notif2");

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
                        }

                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;

                } else if (strMsg.contains("Negative")) {
                    // Decline the call

                    if (!SoftPhoneApplication.bNotifComplete) {
                        SoftPhoneApplication.bStartupDecline = true;

                        if (softphoneApiDialog != null) {
                            if ((apps != null) && (apps.GetState(SoftphoneDialog.iCurrentApp) == AppStates.ST_ALERTING_RINGING)) {
                                softphoneApiDialog.doCommand(18);
                                SoftPhoneApplication.bStartupDecline = false;
                            }
                        }

                        changeDisplay(R.layout.calling_waiting);
                    }

                    if (SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5) Log.e("FIRE", "CANCEL notif3");
                        DBG_LOG("CANCEL notif3");

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
                        }

                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;

                } else if (strMsg.contains("Logfiles")) {

                    if (SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5) Log.e("FIRE", "CANCEL notif8");
                        DBG_LOG("CANCEL notif8");

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
                        }

                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;

                    if (SoftPhoneApplication.bRinging && (softphoneApiDialog != null)) {
                        softphoneApiDialog.doCommand(119);
                        if (SoftPhoneApplication.bLog)
                            Log.e("FIRE", "bRinging SET restart ringing A");
                        DBG_LOG("bRinging SET restart ringing A");
                    }

                    Toast.makeText(this, SoftPhoneApplication.getAppContext().getString(R.string.updated), Toast.LENGTH_LONG).show();

                } else {

                    if (SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5) Log.e("FIRE", "CANCEL notif6");
                        DBG_LOG("CANCEL notif6");

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
                        }

                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;

                    if (SoftPhoneApplication.bRinging && (softphoneApiDialog != null)) {
                        softphoneApiDialog.doCommand(119);
                        if (SoftPhoneApplication.bLog)
                            Log.e("FIRE", "bRinging SET restart ringing B");
                        DBG_LOG("bRinging SET restart ringing B");
                    }

                    if (!strMsg.contains("Ignore")) {

                        if (SoftPhoneApplication.gsmCallState() != 0) {
                            if (iLastDisplay == R.layout.calling_waiting) {
                                changeDisplay(-1);
                            }
                            Toast.makeText(this, SoftPhoneApplication.getAppContext().getString(R.string.waiting3), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                wakeWl_acquire(fullWL);
            }
        }
    }


    public void wakeWl_acquire(final int type) {

        switch (type) {

            default:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire invalid value");
                DBG_LOG("wakeWl_acquire invalid value");
                break;
            case noWL:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire noWL");
                DBG_LOG("wakeWl_acquire noWL");
                break;
            case partialWL:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire partialWL");
                DBG_LOG("wakeWl_acquire partialWL");
                break;
            case fullWL:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire full");
                DBG_LOG("wakeWl_acquire full");
                break;
            case ringWL:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire ringWL");
                DBG_LOG("wakeWl_acquire ringWL");
                break;
            case callWL:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire callWL");
                DBG_LOG("wakeWl_acquire callWL");
                break;
        }

        PowerManager.WakeLock oldWl = null;

        if (SoftPhoneApplication.powerWl != null) {

            try {
                SoftPhoneApplication.powerWl.release();
            } catch (Throwable e) {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                DBG_LOG("Release powerup wakelock exception");
            }
            SoftPhoneApplication.powerWl = null;
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
                Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                Log.e("SoftPhoneActivity", "Release powerWl");
            }
            DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");
            DBG_LOG("Release powerWl");
        }

        if ((wakeWl != null) && (wakeWlType == type)) {

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3){
                Log.e("SoftPhoneActivity", "Already have wakelock " + wakeString[wakeWlType]);
            }
            DBG_LOG("Already have wakelock " + wakeString[wakeWlType]);

            switch (type) {

                default:
                    if (SoftPhoneApplication.bLog){
                        Log.e("SoftPhoneActivity", "Error: invalid wakelock type " + type);
                    }
                    break;
                case partialWL:
                    wakeWlCount = 6;
                    breakKeyguard(partialWL);
                    break;
                case fullWL:
                    wakeWlCount = 10;
                    breakKeyguard(fullWL);
                    break;
                case ringWL:
                    wakeWlCount = 0;
                    breakKeyguard(ringWL);
                    break;
                case callWL:
                    wakeWlCount = 0;
                    breakKeyguard(callWL);
                    break;
            }
            return;
        }

        if (wakeWl != null && wakeWlType < type && wakeWlType < callWL) {

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
                Log.e("SoftPhoneActivity", "Release wrong wakelock " + wakeString[wakeWlType]);
            }
            DBG_LOG("Release wrong wakelock " + wakeString[wakeWlType]);

            oldWl = wakeWl;
            wakeWl = null;
        }

        if (wakeWl == null) {

            switch (type) {

                default:
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "Error:: invalid wakelock type " + type);
                    DBG_LOG("Error:: invalid wakelock type " + type);
                    return;
                case partialWL:
                    breakKeyguard(partialWL);
                    wakeWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:part");
                    wakeWl.acquire(120000);
                    wakeWlType = partialWL;
                    wakeWlCount = 6;
                    break;
                case fullWL:
                    breakKeyguard(fullWL);
                    wakeWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "amiba:full");
                    wakeWl.acquire(120000);
                    wakeWlType = fullWL;
                    wakeWlCount = 10;
                    break;
                case ringWL:
                    breakKeyguard(ringWL);
                    wakeWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "amiba:wake1");
                    wakeWl.acquire(120000);
                    wakeWlType = ringWL;
                    wakeWlCount = 0;
                    break;
                case callWL:
                    breakKeyguard(callWL);
                    if (wake2Wl == null) {
                        wake2Wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:wake2");
                        wake2Wl.acquire();
                    }
                    wakeWl = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "amiba:wake1");
                    wakeWl.acquire();
                    wakeWlType = callWL;
                    wakeWlCount = 0;
                    break;
            }

        } else {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "Wakelock already set type " + wakeString[wakeWlType]);
            DBG_LOG("Wakelock already set type " + wakeString[wakeWlType]);
        }

        if (oldWl != null) {

            if (oldWl == wakeWl) {
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "NO WL RELEASE");
                DBG_LOG("NO WL RELEASE");

            } else {
                try {
                    oldWl.release();
                } catch (Throwable e) {
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "Release old wakelock exception");
                    DBG_LOG("Release old wakelock exception");
                }
            }
        }
    }
    @Override
    public void onStart() {

        super.onStart();

        Time nowTime = new Time(Time.getCurrentTimezone());
        nowTime.setToNow();
        String timeString = nowTime.format("%c");
        DBG_LOG("onStart Act " + timeString + "  " + bSetMainViewPager + bSetMainViewTabs + bSetPairViewElements);
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
            Log.e("SoftPhoneActivity", "onStart Act " + timeString + "  " + bSetMainViewPager + bSetMainViewTabs + bSetPairViewElements);

        if (!bSetMainViewPager || !bSetMainViewTabs) {
            setMainViewElements(true);
        }
        if (!bSetPairViewElements) {
            setPairViewElements();
        }
        if (SoftPhoneApplication.softphoneAppDialog != null) {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "SET dialog in onStart Act");
            DBG_LOG("SET dialog in onStart Act");
            SoftPhoneApplication.softphoneAppDialog.setDialogActivity(this);
            SoftPhoneApplication.softphoneAppDialog.handleStart();
        } else {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "dialog null in onStart Act");
            DBG_LOG("dialog null in onStart Act");
        }
    }

    @Override
    public void onRestart() {

        super.onRestart();

        if (SoftPhoneApplication.softphoneAppDialog != null && SoftPhoneApplication.softphoneAppDialog.handletimein())
            if(SoftPhoneApplication.bChatSupport)
                SoftphoneDialog.bLoadChat = true;

        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e("SoftPhoneActivity", "onRestart Act");
        DBG_LOG("onRestart Act");
        if (SoftPhoneApplication.softphoneAppDialog != null) {
            SoftPhoneApplication.softphoneAppDialog.handleRestart();
        } else {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "dialog null in onRestart");
            DBG_LOG("dialog null in onRestart");
        }
    }





    private Context context = null;










    @Override
    public void onStop() {

        if (SoftPhoneApplication.softphoneAppDialog != null) {
            SoftPhoneApplication.softphoneAppDialog.handleStop();
        }

        super.onStop();
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow(); // get the current time
        String formatted = t.format("%c");
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
            Log.e("SoftPhoneActivity", "onStop Act " + formatted);
        }
        DBG_LOG("onStop Act " + formatted);
    }

    @Override
    public void onPause() {
        if (SoftPhoneApplication.softphoneAppDialog != null) {
            SoftPhoneApplication.softphoneAppDialog.handlePause();
        }
        super.onPause();
        mSensorManager.unregisterListener(this);
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow(); // get the current time
        String formatted = t.format("%c");
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
            Log.e("SoftPhoneActivity", "onPause Act " + formatted);
        }
        DBG_LOG("onPause Act " + formatted);
        bForeground = false;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3){
            Log.e("SoftPhoneActivity", "onResume Act");
        }
        DBG_LOG("onResume Act");

        bForeground = true;

        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);


        if (SoftPhoneApplication.softphoneAppDialog != null) {
            SoftPhoneApplication.softphoneAppDialog.handleResume();
        }

        runOnUiThread(() -> { doDisplay(true);});

        if (iStartupVoicemail != 0) {
            changeDisplay(R.layout.calling_waiting);
            if (mHandler != null && timerTask8 != null) {
                mHandler.removeCallbacks(timerTask8);
                mHandler.postDelayed(timerTask8, 1000);
            }
        } else if (bStartupRecents) {
            if (vPager != null) {
                vPager.setCurrentItem(RECENTS_TAB);
                iPagerPrimaryPosition = RECENTS_TAB;
                SoftPhoneApplication.getAppContext().setPrimaryPage(RECENTS_TAB);
                bStartupRecents = false;
                SoftphoneDialog.bClearMissedCalls = true;
            }
        } else {
            if (SoftPhoneApplication.iStartupChat != 0) {
                if (vPager != null) {
                    vPager.setCurrentItem(0);
                    iPagerPrimaryPosition = 0;
                    SoftPhoneApplication.getAppContext().setPrimaryPage(0);
                    ProgressBar myProgress = null;
                    switch (iPagerPrimaryPosition) {
                        case 0: {
                            myProgress = softphoneActivity.findViewById(R.id.progressBar0);

                            break;
                        }
                        case 1: {
                            myProgress = softphoneActivity.findViewById(R.id.progressBar1);

                            break;
                        }
                        case 2: {
                            myProgress = softphoneActivity.findViewById(R.id.progressBar2);

                            break;
                        }
                        case 3: {
                            myProgress = softphoneActivity.findViewById(R.id.progressBar3);

                            break;
                        }
                    }
                    if (myProgress != null) {
                        myProgress.setVisibility(View.VISIBLE);
                    }

                    if (mHandler != null && timerTask8 != null) {
                        mHandler.removeCallbacks(timerTask8);
                        mHandler.postDelayed(timerTask8, 1000);
                    }
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow(); // get the current time
        String formatted = t.format("%c");

        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
            Log.e("SoftPhoneActivity", "onDestroy Act "+formatted);
        }
        DBG_LOG("onDestroy Act "+formatted);

        if (SoftPhoneApplication.softphoneAppDialog != null) {
            SoftPhoneApplication.softphoneAppDialog.handleDestroy();
        }

        dbHelper.close();
        SoftPhoneApplication.getAppContext().stopPhoneService();

        if (myWebView != null) {
            myWebView.clearSslPreferences();
            myWebView.clearCache(false);
            myWebView.removeAllViews();
            myWebView.destroy();
            myWebView = null;
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(SoftPhoneApplication.NOTIFICATION_REG_IDQ);
        if (bNormalExit) {
            notificationManager.cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);
            notificationManager.cancel(SoftPhoneApplication.NOTIFICATION_VM_ID);
            notificationManager.cancel(SoftPhoneApplication.NOTIFICATION_CHAT_ID);
        }

        softphoneActivity = null;
        myToolbar = null;
        myWebView = null;
        mSearchEt = null;
        SoftPhoneApplication.setAppActivity(null);

        super.onDestroy();
        finish();
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
         if (event.values[0] == 0) {
            if (mHandler != null) {
                if (timerTask6 != null) {
                    mHandler.removeCallbacks(timerTask6);
                    timerTask6 = null;
                }
            }
        } else {
            if (SoftPhoneActivity.iLastDisplay == R.layout.call_blank) {
                changeDisplay(R.layout.call_active);
            } else {
                // Manage screen blanking on proximity

                if (SoftPhoneApplication.bScreenBlanker && SoftphoneDialog.bVoicemailCall == false) {
                    if (SoftPhoneActivity.iLastDisplay == R.layout.call_active || SoftPhoneActivity.iLastDisplay == R.layout.call_active_x2) {
                        mHandler.removeCallbacks(timerTask6);
                        timerTask6 = new TimerTask6();

                        if (SoftPhoneActivity.iLastDisplay == R.layout.call_active) {
                            mHandler.postDelayed(timerTask6, 10000);
                        } else {
                            mHandler.postDelayed(timerTask6, 20000);
                        }
                    }
                }
            }
        }
    }

    private void refreshWebView() {
        if (iLastView != R.layout.mf_webview) {
            setContentView(R.layout.mf_webview);
            iLastView = R.layout.mf_webview;
        }

        myWebView = (WebView) this.findViewById(R.id.mf_webview);

        if (myWebView == null) {
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "findViewById mf_webview returned null");
            }
            DBG_LOG("findViewById mf_webview returned null");
            return;
        }

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setDomStorageEnabled(true);
        myWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (view == null || url == null)
                    return false;
                else {
                    Uri uri = Uri.parse(url);
                    if (uri == null) {
                        return false;
                    }

                    // Only banking app links and the provider's redirect host are handed to other apps
                    if (!uri.getScheme().equals("bunq")
                            && !uri.getScheme().equals("nl-asnbank-ideal")
                            && !uri.getScheme().equals("intent")
                            && !uri.getScheme().equals("nl-regiobank-ideal")
                            && !uri.getScheme().equals("nl-snsbank-ideal")
                            && !uri.getScheme().equals("triodosmobilebanking")
                            && !uri.getScheme().equals("nl.rabobank.ideal")
                            && !uri.getScheme().equals("knab-app")
                            && !uri.getScheme().equals("shb-nlpriv")
                            && !uri.getScheme().equals("moneyougonl")
                            && !uri.getScheme().equals("nl.rabobank.ideal")
                            && !uri.getScheme().equals("com.ing.mobile")
                            && !uri.getScheme().equals("ideal-ing-nl")
                            && !uri.getScheme().equals("nl.abnamro.ideal")
                            && !(("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
                                    && "r.voipprovider.example".equals(uri.getHost()))) {

                        return false;
                    } else {
                        if(myWebView != null) {
                            myWebView.clearSslPreferences();
                            myWebView.clearCache(false);
                        }

                        if (uri.getScheme().equals("intent")) {
                            uri = Uri.parse(url.replace("intent://", "https://"));
                        }
                        try
                        {
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                            return true;

                        } catch (Exception e) {
                            DBG_LOG("Invalid Banking App/url "+uri.getScheme());

                            if (SoftPhoneApplication.bLog) {
                                Log.e("SoftPhoneActivity", "Invalid Banking App/url " + uri.getScheme());
                            }
                            return false;
                        }
                    }
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {

                myWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }


        });


        myWebView.setDownloadListener( (url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                //Let the media scanner index the file
                request.allowScanningByMediaScanner();
                //Make downloads visible
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setMimeType("application/pdf"); //MIME type
                request.setVisibleInDownloadsUi(true); //show in download app


                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                request.setTitle(fileName);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                DownloadManager dManager = (DownloadManager)
                        getSystemService(DOWNLOAD_SERVICE);
// start download process
                dManager.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading File",
                        Toast.LENGTH_LONG).show();
            }catch (SecurityException se){
                Toast.makeText(getApplicationContext(), "Please grant the storage permission !",
                        Toast.LENGTH_LONG).show();
            }
        });

        if (sessionUrl != null) {
            String tempurl = sessionUrl;
            sessionUrl = null;
            iConnectionState = 2;
            myWebView.loadUrl(tempurl);
        } else {
            myWebView.loadUrl(SoftPhoneApplication.getAppContext().getSetupUrl());
        }
    }

    public void reloadWebView(String url) {
        sessionUrl = url;
        runOnUiThread(() -> {
            if (myWebView != null) {
                myWebView.loadUrl(sessionUrl);
            }

        });

    }

    public void reloadAccountSettingsView(String url) {
        sessionUrl = url;
        runOnUiThread(() -> {
            if (myWebView == null) {
                refreshWebView();
            }
            if (myWebView != null) {
                myWebView.loadUrl(sessionUrl);
            }

        });

    }






    private void handleDigit(CharSequence digits)
    {
        if (SoftphoneDialog.mToneGen != null) {
            char ch = digits.charAt(0);
            switch (ch) {
                case '0':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_0, 60);
                    break;
                case '1':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_1, 60);
                    break;
                case '2':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_2, 60);
                    break;
                case '3':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_3, 60);
                    break;
                case '4':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_4, 60);
                    break;
                case '5':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_5, 60);
                    break;
                case '6':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_6, 60);
                    break;
                case '7':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_7, 60);
                    break;
                case '8':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_8, 60);
                    break;
                case '9':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_9, 60);
                    break;
                case '*':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_S, 60);
                    break;
                case '#':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_P, 60);
                    break;
                case 'A':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_A, 60);
                    break;
                case 'B':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_B, 60);
                    break;
                case 'C':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_C, 60);
                    break;
                case 'D':
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_D, 60);
                    break;
                default:
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 60);
                    break;

            }

        }
        final EditText  etext = findViewById(R.id.linenum);
        if (etext == null) {
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "etext null");
            }
            return;
        }

        String filtered = etext.getText().toString().replaceAll("[^0-9*#+]","");
        if (filtered.length() >= 20) {
            return;
        }

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            dialledDigitOriginalSize = 25.5f;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            dialledDigitOriginalSize = 34.0f;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            dialledDigitOriginalSize = 51.0f;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            dialledDigitOriginalSize = 68.0f;
        }
        dialledDigitDynamicSize = dialledDigitOriginalSize;

        etext.append(digits);
        String dialledNumber = etext.getText().toString().replaceAll("[ ]", "");

        String formattedDialledNumber = check_formatting(dialledNumber);

        etext.setText(formattedDialledNumber);

        int dialledNumberLength = formattedDialledNumber.length();
        if (dialledNumberLength == 0) {
            etext.setTextSize(dialledDigitDynamicSize = dialledDigitOriginalSize);
        }

        float f = etext.getPaint().measureText(formattedDialledNumber);
        int fieldWidth = etext.getWidth();

        // shrink the text until the number fits the field
        while (f > fieldWidth) {
            etext.setTextSize(--dialledDigitDynamicSize);
            f = etext.getPaint().measureText(formattedDialledNumber);
        }

        if (dialledNumberLength > 2) {

            String searchString = formattedDialledNumber;

            // define the basic information to retrieve from the PhoneLookup table
            String[] projection = {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                    ContactsContract.PhoneLookup.PHOTO_URI
            };

            // encode the phone number and build the filter URI
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(searchString));

            // query time
            Cursor c = context.getContentResolver().query(contactUri, projection, null, null, null);
            try {
                while (c != null && c.moveToNext()) {
                    // Always use the PhoneLookup DISPLAY_NAME
                    String displayName = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String photoThumbUri = c.getString(c.getColumnIndexOrThrow((ContactsContract.Data.PHOTO_THUMBNAIL_URI)));
                    String photoUri = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.PHOTO_URI));

                    if (apps == null) {
                        continue;
                    }
                    if (displayName != null) {
                        apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, searchString, displayName);
                    }
                    apps.SetPhoto(SoftphoneDialog.iCurrentApp, photoUri);
                    apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, photoThumbUri);
                    break;
                }
            } catch (Exception e) {
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", "excep after photo thumb");
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

    }


    private static String lastUri = null;
    private static String lastNumber = null;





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
                            int nameCol = cursor
                                    .getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME);
                            String name = cursor.getString(nameCol);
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
                            int thumbCol = cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_THUMBNAIL_URI);
                            String thumbUri = cursor.getString(thumbCol);
                            if (thumbUri != null) {
                                Uri pURI = Uri.parse(thumbUri);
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
                SoftphoneDialog.recentsem.release();
            } catch (InterruptedException ex) {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Recent exception b");
                DBG_LOG("Recent exception b");
            }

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


    public void clearRecentAdaptor() {
        // Acts only once after each update, until updateRecentAdaptor runs again.
        if (!bRecentAdapterCleared) {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "clearRecentAdaptor");
            DBG_LOG("clearRecentAdaptor");
            bRecentAdapterCleared = true;
        }
    }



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
                        if (apps.GetAnyStates(-1,AppStates.ST_ALERTING_OFFERED,false)==true)
                            bMakeX2Display = false;
                        else if (apps.GetAnyStates(-1,AppStates.ST_ALERTING_RINGING,false)==true)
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

    // view change
    public static int iPagerPrimaryPosition = 0;
    /**
     * Lookup key of the entry opened on each pager page. Non-null means that page shows an entry;
     * clearing the key of the front page returns it to its list. Pages map as 0 favourites, 1
     * recents, 2 contacts, 3 users.
     */
    public static String sFavouriteLookupKey = null;

	/**
	 * Layout resource id last passed to setContentView, -1 before any.
	 */
    /**
     * This holds the layout resource id of the current content view, with -1 before any is set.
     * Comparing against it keeps the same layout from being inflated again.
     */
    /**
     * Layout id currently inflated. Each case compares against it, so repeated calls rebind
     * elements without inflating again. For calling_waiting it holds that id even when the lowmem
     * variant is shown.
     */
    public static int iLastView = -1;

    /**
     * Memory class threshold in megabytes; only devices above it get the full waiting layout.
     */
    /**
     * A memoryClass above this gets the full calling_waiting layout, otherwise
     * calling_waiting_lowmem.
     */
    public static int memoryGifLimit = 148;

    // used to prevent calls when launching
    boolean slidePermission = false;
    /**
     * With slidePermission this tracks one drag on the answer slider; both are reset when the
     * touch ends.
     */
    boolean firstCheck = false;

    // view elements
    SeekBar sb;

    /**
     * Set by the global layout listener added in the idle display, and cleared once the keyboard
     * has been hidden on leaving it.
     */
    private static boolean bKeyboardOpened = false;


    /**
     * Switches the screen to the layout named by iLastDisplay. View work is posted with
     * runOnUiThread, and the posted code reads the static fields when it runs, not when it is
     * posted, so it can see a later value of iLastDisplay.
     */
    public void timerChangeDisplay() {

        // With more than one entry in apps and neither state check for 6 or 7 true, call_active is
        // rewritten to call_active_x2 in iLastDisplay itself, so later calls keep the two-call
        // layout.
        if(apps != null && iLastDisplay == R.layout.call_active && apps.GetCount() > 1 && !apps.GetAnyStates(-1,AppStates.ST_ALERTING_OFFERED,false) && !apps.GetAnyStates(-1,AppStates.ST_ALERTING_RINGING,false)) {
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
                    if(iPagerPrimaryPosition == FAVOURITES_TAB && sFavouriteLookupKey != null) {
                        if(!SoftPhoneApplication.bChatSupport) {
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if(vAdapter != null)vAdapter.notifyDataSetChanged();
                        }
                    }
                    else if(iPagerPrimaryPosition == RECENTS_TAB && sRecentLookupKey != null) {
                        sRecentLookupKey = null;
                        RecentListFragment.bReturn = true;
                        if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    }
                    else if(iPagerPrimaryPosition == CONTACTS_TAB && sContactLookupKey != null) {
                        sContactLookupKey = null;
                        ContactListFragment.bReturn = true;
                        if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    }
                    else if(iPagerPrimaryPosition == USERS_TAB && sUsersLookupKey != null) {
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
                        // In any other ringer mode than normal an existing generator is
                        // released.
                        if (SoftphoneDialog.mAudioManager != null) {
                            if (SoftphoneDialog.mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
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

                    if(iPagerPrimaryPosition == FAVOURITES_TAB && sFavouriteLookupKey != null) {
                        if(!SoftPhoneApplication.bChatSupport) {
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if(vAdapter != null)vAdapter.notifyDataSetChanged();
                        }
                    }
                    else if(iPagerPrimaryPosition == RECENTS_TAB && sRecentLookupKey != null) {
                        sRecentLookupKey = null;
                        RecentListFragment.bReturn = true;
                        if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    }
                    else if(iPagerPrimaryPosition == CONTACTS_TAB && sContactLookupKey != null) {
                        sContactLookupKey = null;
                        ContactListFragment.bReturn = true;
                        if(vAdapter != null)vAdapter.notifyDataSetChanged();
                    }
                    else if(iPagerPrimaryPosition == USERS_TAB && sUsersLookupKey != null) {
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




	// Works out what a dialled string means (contact lookup, emergency numbers, hidden service
	// codes, debug toggles, voicemail and line access codes), then sends the digits to the phone
	// API and updates the call appearance.
	public boolean makeCall(String s) {

		// Returns false when the string is handled on the device (emergency hand-off, service or
		// debug code) or when the PBX socket is down. Returns true when digits were sent, when the
		// voicemail picker is shown, or when fewer than two characters were given.
		if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "makeCall " + s);
		DBG_LOG("makeCall " + s);

		String sToDial;
		String sToDisplay;
		String sName = null;

		// Cleared on every call so a voicemail flag left by an earlier call does not label this
		// one.
		SoftphoneDialog.bVoicemailCall = false;

		// The raw input is recorded even when it turns out to be a service code.
		sToDial = SoftphoneDialog.sLastDialled = s;

		if(sToDial.length() >= 2 ) {
			String sPhoto = null;
			String sPhotoThumb = null;

			// The contact lookup uses the raw string, before any prefixes are added. A match fills
			// the current appearance, or the blank one when none is active.
			Cursor c = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sToDial)), new String[]{ ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.PHOTO_URI }, null, null, null);
			try
			{
				if (c != null && c.moveToNext())
				{
					sName  	  		= c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
					sPhotoThumb     = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
					sPhoto     		= c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
					if (apps != null)
					{
						if (SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY)
						{
							apps.SetState(SoftphoneDialog.appearance_BLANK, AppStates.ST_NULL_IDLE);
							apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, sToDial, sName);
							apps.SetPhoto(SoftphoneDialog.appearance_BLANK, sPhoto);
							apps.SetPhotoThumb(SoftphoneDialog.appearance_BLANK, sPhotoThumb);
						} else
						{
							apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, sToDial, sName);
							apps.SetPhoto(SoftphoneDialog.iCurrentApp, sPhoto);
							apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, sPhotoThumb);
						}
					}
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}

			// check for hidden system functions
			int i;
			boolean bInternal = false;
			if(SoftphoneDialog.internalContactNames != null) {
				// Indexes internalContactExtns and internalContactType by the length of
				// internalContactIdx, so the three lists must stay the same length and order.
				for (i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++) {
					if (SoftphoneDialog.internalContactExtns.get(i).equals(sToDial)) {

						if (SoftphoneDialog.internalContactType.get(i).equals("3") || SoftphoneDialog.internalContactType.get(i).equals("4") || SoftphoneDialog.internalContactType.get(i).equals("5")) {
							bInternal = true;
							break;
						}
					}
				}
			}
			// Internal contacts of type 3, 4 or 5 skip every special code, number rewrite and
			// prefix below, and are dialled exactly as typed.
			if(!bInternal) {
				if ((sToDial.length() == 3) && (sToDial.startsWith("112")) ||
						(sToDial.length() == 3) && (sToDial.startsWith("999")) ||
						(sToDial.length() == 3) && (sToDial.startsWith("911"))) {

					// ACTION_DIAL only opens the system dialer with the number filled in; the user
					// still places the call there. Nothing is sent to the PBX.
					String tel = "tel:" + sToDial.trim();
					Intent dial = new Intent(Intent.ACTION_DIAL);
					dial.setData(Uri.parse(tel));
					startActivity(dial);


					return false;
				}

				// Logs a breadcrumb to Crashlytics and then throws an unchecked exception, so the
				// breadcrumb is attached to a crash report.
				if ((sToDial.length() == 8) && (sToDial.startsWith("*#0000*#"))) {
					Toast.makeText(this, "It's life, Jim, but not as we know it!", Toast.LENGTH_SHORT).show();
					FirebaseCrashlytics.getInstance().log("It's life, Jim, but not as we know it!");
					throw new RuntimeException("It's life, Jim, but not as we know it!");
				}


				if ((sToDial.length() == 5) && (sToDial.startsWith("*#0*#"))) {
					Toast.makeText(this, "Default Settings", Toast.LENGTH_SHORT).show();
					SoftPhoneApplication.getAppContext().setRingTone(SoftPhoneApplication.ringUriPath);
					SoftPhoneApplication.getAppContext().setEncrypt(true);
					SoftPhoneApplication.getAppContext().setSwapMode(0);
					SoftPhoneApplication.getAppContext().setLoggingPref();
					// Command 94 is sent only when the runtime flag actually changes, so repeating
					// a code does not resend it.
					if (SoftPhoneApplication.bIsEncrypt == false) {
						SoftPhoneApplication.bIsEncrypt = true;
						softphoneApiDialog.doCommand(94);
					}
					SoftPhoneApplication.getAppContext().delete_cache();
					SoftPhoneApplication.chatMsgs.clear();
					SoftPhoneApplication.newChatMsgs.clear();
					SoftPhoneApplication.chatConvs.clear();
					SoftPhoneApplication.bCheckGroups = true;
					SoftPhoneApplication.bCheckMissedCalls = true;
					SoftphoneDialog.iLoadVM = -1;
					if (SoftPhoneApplication.bChatSupport) {
						ViewPagerAdapter.lChats = -1;
						SoftphoneDialog.bLoadChatCount = true;
						SoftphoneDialog.bLoadChat = true;
						SoftphoneDialog.iLoadChatMembers = 0;
					}

					return false;
				}

				if ((sToDial.length() == 6) && (sToDial.startsWith("*#10*#"))) {
					Toast.makeText(this, "Encryption Disabled", Toast.LENGTH_SHORT).show();
					SoftPhoneApplication.getAppContext().setEncrypt(false);
					if (SoftPhoneApplication.bIsEncrypt == true) {
						SoftPhoneApplication.bIsEncrypt = false;
						softphoneApiDialog.doCommand(94);
					}
					return false;
				}
				if ((sToDial.length() == 6) && (sToDial.startsWith("*#11*#"))) {
					Toast.makeText(this, "Encryption Enabled (default)", Toast.LENGTH_SHORT).show();
					SoftPhoneApplication.getAppContext().setEncrypt(true);
					if (SoftPhoneApplication.bIsEncrypt == false) {
						SoftPhoneApplication.bIsEncrypt = true;
						softphoneApiDialog.doCommand(94);
					}
					return false;
				}

				// The audio mode is read from the fourth character. For example, "*#22*#" gives
				// mode 2. A non-digit such as "*#2A*#" or an out-of-range "*#25*#" falls back to
				// 0.
				if ((sToDial.length() == 6) && (sToDial.startsWith("*#2")) && (sToDial.endsWith("*#"))) {
					int iMode = 0;
					try {
						iMode = Integer.parseInt(sToDial.substring(3, 4));
					} catch (NumberFormatException e) {
						// Error, does not contain a number
					}
					if ((iMode > 0) && (iMode < 4)) {
						Toast.makeText(this, "Audio Mode " + iMode, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, "Audio Mode default", Toast.LENGTH_LONG).show();
						iMode = 0;
					}

					SoftPhoneApplication.getAppContext().setSwapMode(iMode);
					return false;
				}

				if ((sToDial.length() == 4) && (sToDial.startsWith("*#*#"))) {
					String sTxt = "*#0*#. Default Settings";
					sTxt += "\n*#10*#. Disable Encryption";
					if (!SoftPhoneApplication.getAppContext().getEncrypt()) sTxt += " *";
					sTxt += "\n*#11*#. Enable Encryption";
					if (SoftPhoneApplication.getAppContext().getEncrypt()) sTxt += " *";
					sTxt += "\n*#2X*#. Audio Mode (spkr/mic/both) (" + SoftPhoneApplication.getAppContext().getSwapMode() + ")";
					Toast.makeText(this, sTxt, Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#0#"))) {
					SoftPhoneApplication.bLog = true;
					SoftPhoneApplication.bLog1 = false;
					SoftPhoneApplication.bLog2 = false;
					SoftPhoneApplication.bLog3 = false;
					SoftPhoneApplication.bLog4 = false;
					SoftPhoneApplication.bLog5 = false;
					SoftPhoneApplication.bLog8 = false;
					SoftPhoneApplication.bRtpLog = true;
					SoftPhoneApplication.bRtpLog1 = false;
					SoftPhoneApplication.bRtpLog2 = false;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "Debug enabled", Toast.LENGTH_SHORT).show();
					return false;
				}
				if ((sToDial.length() == 4) && (sToDial.startsWith("#00#"))) {
					SoftPhoneApplication.bLog = false;
					SoftPhoneApplication.bLog1 = false;
					SoftPhoneApplication.bLog2 = false;
					SoftPhoneApplication.bLog3 = false;
					SoftPhoneApplication.bLog4 = false;
					SoftPhoneApplication.bLog5 = false;
					SoftPhoneApplication.bLog8 = false;
					SoftPhoneApplication.bRtpLog = false;
					SoftPhoneApplication.bRtpLog1 = false;
					SoftPhoneApplication.bRtpLog2 = false;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "ALL Debug disabled", Toast.LENGTH_SHORT).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#1#"))) { // RTP call stats
					SoftPhoneApplication.bLog = true;
					SoftPhoneApplication.bLog1 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "RTP call stats enabled", Toast.LENGTH_LONG).show();
					return false;
				}
				if ((sToDial.length() == 3) && (sToDial.startsWith("#2#"))) { // Extra debug
					SoftPhoneApplication.bLog2 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "Extra Debug enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#3#"))) { // State machine debug
					SoftPhoneApplication.bLog3 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "StateMachine debug enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#4#"))) { // Websockets debug
					SoftPhoneApplication.bLog4 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "Websockets debug enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#5#"))) { // Firebase debug
					SoftPhoneApplication.bLog5 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "Firebase debug enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#6#"))) { // RTP packet capture
					SoftPhoneApplication.bRtpLog = true;
					SoftPhoneApplication.bRtpLog1 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "RTP debug enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#7#"))) { // RTP bitmap capture
					SoftPhoneApplication.bRtpLog2 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "RTP bitmap enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#8#"))) { // Chat
					SoftPhoneApplication.bLog8 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "Chat enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#9#"))) { // Bluetooth
					SoftPhoneApplication.bRtpLog = false;
					SoftPhoneApplication.bRtpLog1 = false;
					SoftPhoneApplication.bRtpLog2 = false;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "BT enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("###"))) { // List debug codes
					String sMsg = "";
					// From API 31, text toasts show at most two lines, so the list is split into
					// two-line toasts.
					if (Build.VERSION.SDK_INT >= 31) {
						Toast.makeText(this, "1. RTP Stats\n2. Extra", Toast.LENGTH_SHORT).show();
						Toast.makeText(this, "3. SM\n4. WS", Toast.LENGTH_SHORT).show();
						Toast.makeText(this, "5. Fire\n6. RTP Pkt", Toast.LENGTH_SHORT).show();
						Toast.makeText(this, "7. RTP Map\n8. Chat", Toast.LENGTH_SHORT).show();
						Toast.makeText(this, "9. BT", Toast.LENGTH_SHORT).show();
					} else {
						sMsg = "1. RTP Stats\n2. Extra";
						sMsg += "\n3. SM\n4. WS";
						sMsg += "\n5. Fire\n6. RTP Pkt";
						sMsg += "\n7. RTP Map\n8. Chat";
						sMsg += "\n9. BT";
						Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
					}
					apps.PrintStates(true);
					return false;
				}

				if ((sToDial.length() == 5) && (sToDial.startsWith("#637#"))) {
					String sTxt;
					if (Build.VERSION.SDK_INT >= 31) {
						sTxt = "url: " + SoftPhoneApplication.getAppContext().getIpAddr1();
						sTxt += "\nreg: " + SoftPhoneApplication.getAppContext().getRegName();
						Toast.makeText(this, sTxt, Toast.LENGTH_SHORT).show();
						sTxt = "ver: " + SoftphoneDialog.sSystemInfo;
						sTxt += "\nmem: " + memoryClass + "M";
						Toast.makeText(this, sTxt, Toast.LENGTH_SHORT).show();
					}
					else
					{
						sTxt = "url: " + SoftPhoneApplication.getAppContext().getIpAddr1();
						sTxt += "\nreg: " + SoftPhoneApplication.getAppContext().getRegName();
						sTxt += "\nver: " + SoftphoneDialog.sSystemInfo;
						sTxt += "\nmem: " + memoryClass + "M";
						Toast.makeText(this, sTxt, Toast.LENGTH_LONG).show();
					}
					return false;
				}

				// Must be tested before the general five-character "#12" branch below. That branch
				// also sends the log but then goes on to dial the string.
				if ((sToDial.length() == 5) && (sToDial.startsWith("#127#"))) {
					SoftphoneDialog.bSendLog = true;
					softphoneApiDialog.doCommand(117);
					Toast.makeText(this, "Logfile sent", Toast.LENGTH_SHORT).show();
					return false;
				}
				boolean bMakeCall = false;
				// Any other five-character "#12.." code resets logging to the basic level, sends
				// the log, and still dials the digits as typed.
				if ((sToDial.length() == 5) && (sToDial.startsWith("#12"))) {
					SoftPhoneApplication.bLog3 = false;
					SoftPhoneApplication.bLog2 = false;
					SoftPhoneApplication.bLog1 = false;
					SoftPhoneApplication.bLog = true;
					SoftPhoneApplication.bRtpLog1 = false;
					SoftphoneDialog.bSendLog = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					softphoneApiDialog.doCommand(117);
					Toast.makeText(this, "Logfile sent", Toast.LENGTH_SHORT).show();
					bMakeCall = true;
				}
				else if((sToDial.length() == 3) && (sToDial.startsWith("*99")))
				{
					bMakeCall = true;
					SoftphoneDialog.bVoicemailCall = true;

				}
				else if((sToDial.length() == 7) && (sToDial.startsWith("#99#")))
				{
					bMakeCall = true;
					SoftphoneDialog.bVoicemailCall = true;
				}
				else
				{
					bMakeCall =  (sToDial.length() == 6) && (sToDial.startsWith("vm1233"));
					if(bMakeCall) {
						// In group mode, voicemail always goes to the group mailbox as "#99#" plus
						// the group number.
						if(SoftphoneDialog.bDublineGroupMode)
						{
							SoftphoneDialog.bVoicemailCall = true;
							if (SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY)
							{
								apps.SetState(SoftphoneDialog.appearance_BLANK, AppStates.ST_NULL_IDLE);
								apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, "#99#" +SoftphoneDialog.sGroupModeNumber, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							}
							else
							{
								apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "#99#" +SoftphoneDialog.sGroupModeNumber, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							}

							sToDial = "#99#" + SoftphoneDialog.sGroupModeNumber;
							directDialStr(sToDial);
							return true;
						}
						// With no known group leaders there is nothing to choose from, so the
						// user's own mailbox is dialled directly.
						if ((grpdevices == null) || (grpDevices.getNumLeaders() == 0)) {

							SoftphoneDialog.bVoicemailCall = true;
							if (SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY) {
								apps.SetState(SoftphoneDialog.appearance_BLANK, AppStates.ST_NULL_IDLE);
								apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, "*99", SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							} else {
								apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "*99", SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							}

							sToDial = "*99";
							directDialStr(sToDial);
							return true;
						}
						// check VM for all group leaders
						SoftphoneDialog.bVoicemailRequest = true;
						List<String> items = new ArrayList<String>();
						// Row 0 of the picker is always the user's own mailbox. Each later row is
						// one leader, in grpdevices order.
						if (SoftPhoneApplication.iMyNewVM == 0) {
							items.add(SoftPhoneApplication.sMyName);
						} else {
							items.add(SoftPhoneApplication.sMyName + "  -  " + SoftPhoneApplication.getAppContext().getString(R.string.text_new) + "(" + SoftPhoneApplication.iMyNewVM + ")");
						}

						for (i = 0; i < grpdevices.size(); i++) {
							grpDevices dev;
							dev = grpdevices.get(i);
							if (dev.getLeader()) {
								if (dev.getNewVM() == 0) {
									items.add(dev.getName());
								} else {
									String itm = dev.getName() + "  -  " + SoftPhoneApplication.getAppContext().getString(R.string.text_new) + "(" + dev.getNewVM() + ")";
									items.add(itm);
								}
							}
						}
						String[] types = new String[items.size()];
						items.toArray(types);

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.vOption));
						builder.setItems(types, (dialog, which) -> {

							if (which == 0) {
								SoftphoneDialog.bVoicemailCall = true;
								if (SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY) {
									apps.SetState(SoftphoneDialog.appearance_BLANK, AppStates.ST_NULL_IDLE);
									apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, "*99", SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
								} else {
									apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "*99", SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
								}

								String sVmDial = "*99";
								directDialStr(sVmDial);
								return;
							}

							int iDev = 0;
							int j = 1;
							// Maps the picked row back to a grpdevices index by counting leaders
							// only. For example, with leaders at indices 2 and 5, row 2 gives iDev
							// 5. This relies on grpdevices holding the same leaders in the same
							// order as when the rows were built.
							for (iDev = 0; iDev < grpdevices.size(); iDev++) {
								grpDevices dev;
								dev = grpdevices.get(iDev);
								if (dev.getLeader()) {
									if (j == which)
										break;
									j++;
								}
							}

							grpDevices dev;
							dev = grpdevices.get(iDev);
							SoftphoneDialog.bVoicemailCall = true;
							if (SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY) {
								apps.SetState(SoftphoneDialog.appearance_BLANK, AppStates.ST_NULL_IDLE);
								apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, "#99#" + dev.getNumber(), SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							} else {
								apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "#99#" + dev.getNumber(), SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							}


							String sVmDial = "#99#" + dev.getNumber();
							directDialStr(sVmDial);

						});

						builder.show();
						// The call is placed later from the click handler through directDialStr,
						// so the appearance update at the end of this method is skipped here.
						return true;
					}
					// Four-character strings starting with 6 or 7 are dialled as typed. Otherwise,
					// only strings starting with * or #, optionally after the line access code,
					// are dialled as typed.
					bMakeCall = (sToDial.length() == 4);
					if(bMakeCall && sToDial.startsWith("1233"))
					{
						bMakeCall = true;
					}
					if ((bMakeCall) && ((sToDial.startsWith("6")) || sToDial.startsWith("7")))
					{
						bMakeCall = true;
					} else {
						String lineAccess = SoftPhoneApplication.getAppContext().getLineAccessCode();
						bMakeCall = sToDial.startsWith(lineAccess + "*") || sToDial.startsWith("*") || sToDial.startsWith(lineAccess + "#") || sToDial.startsWith("#");
					}
				}


				if(!bMakeCall)
				{
					// add line access code if external call & using incoming dial plan and not explicitly selected external group number
					if(SoftphoneDialog.internalContactNames.isEmpty() && (sToDial.length() <= 4))
					{
						bMakeCall = true;
					}
				}
				if(!bMakeCall) {
					// Converts to the national form. For example, with international code "00",
					// country code "44" and national code "0", "+441234" becomes "00441234" and
					// then "01234". replaceFirst treats its first argument as a regular
					// expression, which matches literally while the codes are digits.
					if (sToDial.charAt(0) == '+')
						sToDial = s.replaceFirst(Pattern.quote("+"), app.getInternationalCode());

					if(sToDial.startsWith(app.getInternationalCode() + app.getCountryCode()))
					{
						sToDial = sToDial.replaceFirst(app.getInternationalCode() + app.getCountryCode(), app.getNationalCode());
					}

					String msnIdx = "-1";
					// An MSN is selected only when the stored value has the "Name (Number)" form
					// built from the MSN lists. The match adds the "*3*<idx>#" prefix.
					if(!SoftphoneDialog.SelectedUsersMSNPhoneNumber.equals("-1") && (SoftphoneDialog.SelectedUsersMSNPhoneNumber.contains(" (")))
					{
						for(int ii = 0; ii < SoftphoneDialog.MSNIdx.size(); ii++) {
							if(SoftphoneDialog.SelectedUsersMSNPhoneNumber.equals(SoftphoneDialog.MSNName.get(ii) + " (" + SoftphoneDialog.MSNNumber.get(ii) + ")")) {
								msnIdx = SoftphoneDialog.MSNIdx.get(ii);
								break;
							}
						}
						if(msnIdx != "-1")
						{
							sToDial = "*3*" + msnIdx + "#" + sToDial;
						}
						// Unless MSN selection is sticky, the choice applies to this one call
						// only.
						if(!SoftPhoneApplication.getAppContext().getStickyMSN())
							SoftphoneDialog.SelectedUsersMSNPhoneNumber = "-1";
					}


					// The line access code is added only when implicit dialling is off and no MSN
					// prefix was added.
					if (!SoftPhoneApplication.getAppContext().getImplicitDial() && msnIdx.equals("-1")) {
						String lineAccess = SoftPhoneApplication.getAppContext().getLineAccessCode();
						sToDial = lineAccess + sToDial;
					}
				}
			}


			// Checked after the special codes, so those still work without a PBX connection. Only
			// real dialling needs the socket.
			if (SoftphoneDialog.bPbxSocketConnected == false) {
				Toast.makeText(this, getResources().getString(R.string.no_wifi), Toast.LENGTH_LONG).show();
				return false;
			}

			if (SoftPhoneApplication.bLog)
				Log.e("SoftPhoneActivity", "makeCall " + sToDial);
			DBG_LOG("makeCall " + sToDial);
			// send each digit as a keypad command, then dial
			for (i = 0; i < sToDial.length(); i += 1) {
				final char ch = sToDial.charAt(i);
				switch (ch) {
					case '0':
						softphoneApiDialog.doCommand(10);

						break;
					case '1':
						softphoneApiDialog.doCommand(1);
						break;
					case '2':
						softphoneApiDialog.doCommand(2);
						break;
					case '3':
						softphoneApiDialog.doCommand(3);
						break;
					case '4':
						softphoneApiDialog.doCommand(4);
						break;
					case '5':
						softphoneApiDialog.doCommand(5);
						break;
					case '6':
						softphoneApiDialog.doCommand(6);
						break;
					case '7':
						softphoneApiDialog.doCommand(7);
						break;
					case '8':
						softphoneApiDialog.doCommand(8);
						break;
					case '9':
						softphoneApiDialog.doCommand(9);
						break;
					case '*':
						softphoneApiDialog.doCommand(11);
						break;
					case '#':
						softphoneApiDialog.doCommand(12);
						break;


				}
			}

			softphoneApiDialog.doCommand(16);
		}

		// Rebuilt from the original input, so the display shows what the user typed rather than
		// the access code or MSN prefix that was dialled. For example, "0 12-34" shows as "01234".
		// Input shorter than two characters skips the block above entirely and only updates the
		// appearance.
		sToDial = s.replaceAll("[^0-9*#+]", "");
		// When the contact name is just the number itself, it is formatted the same way as the
		// displayed number.
		if ((sName != null) && (sName.contentEquals(sToDial))) {

			sName = check_formatting(sToDial);
		}
		sToDisplay = check_formatting(sToDial);

		if(SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY)
		{
			apps.SetState(SoftphoneDialog.appearance_BLANK, AppStates.ST_NULL_IDLE);
			if(sName != null)
				apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, sToDisplay, sName);
			else
			{
				if(SoftphoneDialog.bVoicemailCall)
					apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, sToDisplay, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				else
					apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, sToDisplay, null);
			}
		}
		else
		{
			if(sName != null)
				apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, sToDisplay, sName);
			else
			{
				if(SoftphoneDialog.bVoicemailCall)
					apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, sToDisplay, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				else
					apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, sToDisplay, null);
			}
		}
		return true;

	}






    
    


    /**
     * Dispatches all button clicks by view id. Ids with no branch are only logged.
     */
    public void onClick(View v)
    {
        // ***********************************************************
        // Buttons
        // ***********************************************************

        int id = v.getId();

        if (id == R.id.backspace)
        {
            if (SoftphoneDialog.mToneGen != null)
                SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE, 60);

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2)
                Log.e("SoftPhoneActivity", "got backspace");
            EditText etext = (EditText)findViewById(R.id.linenum);
            if (etext != null)
            {
                // Spaces are dropped first, so a field holding only the placeholder " " counts as
                // empty.
                String str = etext.getText().toString().replaceAll("[ ]","");

                if (str.length() > 0)
                {
                    // Only dialable characters survive (0-9, *, # and +). Only then is the last
                    // one removed and the rest reformatted.
                    str = str.replaceAll("[^0-9*#+]","");

                    if (str.length() > 0)
                    {
                        str = str.substring(0, str.length() - 1);
                        str = check_formatting(str);

                        etext.setText(str);
                    }
                }

                // The rest of this branch runs only when 3 or more characters remain. It re-reads
                // the formatted text shown in the field, not the stripped digits.
                if (str != null && str.length() > 2)
                {
                    str = etext.getText().toString();
                    int etext_size = etext.getWidth();
                    float text_size = etext.getPaint().measureText(str);

                    // The text can only grow back while it is below the starting size. The loop
                    // steps up one unit at a time until the text is as wide as the field, then
                    // backs off one and caps at the original. Example: at 30 the loop tries 31,
                    // 32, 33; the text fills the field at 33, so it settles at 32. A result of 35
                    // would be capped to 34.
                    if (dialledDigitDynamicSize < dialledDigitOriginalSize)    // only attempt if smaller than starting size
                    {
                        while(text_size < etext_size)
                        {
                            dialledDigitDynamicSize += 1;
                            etext.setTextSize(dialledDigitDynamicSize);

                            text_size = etext.getPaint().measureText(str);
                        }
                        dialledDigitDynamicSize -= 1;
                        if (dialledDigitDynamicSize > dialledDigitOriginalSize)
                            dialledDigitDynamicSize = dialledDigitOriginalSize;
                        etext.setTextSize(dialledDigitDynamicSize);
                    }

                    // Looks the shown number up in the phone's contacts. Every matching row
                    // overwrites the photo, thumbnail and name of the current app entry, so the
                    // last row wins. A row with no name keeps the earlier name.
                    Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(str)), new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.PHOTO_URI}, null, null, null);

                    try
                    {
                        if (cursor != null)
                        {
                            while (cursor.moveToNext())
                            {
                                String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                                String photo_thumb = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                                String photo = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));

                                if (apps != null)
                                {
                                    apps.SetPhoto(SoftphoneDialog.iCurrentApp, photo);
                                    apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, photo_thumb);
                                    if (name != null)
                                    {
                                        apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, str, name);
                                    }
                                }
                            }
                        }
                    }
                    finally
                    {
                        // The cursor is closed in finally so it is released even if a column
                        // lookup throws.
                        if (cursor != null)
                            cursor.close();
                    }
                }

                if (str == null)
                {
                    etext.setText(" ");
                }
            }
        }
        else if (id == R.id.digit1)
        {
            handleDigit("1");
        }
        else if (id == R.id.digit2)
        {
            handleDigit("2");
        }
        else if (id == R.id.digit3)
        {
            handleDigit("3");
        }
        else if (id == R.id.digit4)
        {
            handleDigit("4");
        }
        else if (id == R.id.digit5)
        {
            handleDigit("5");
        }
        else if (id == R.id.digit6)
        {
            handleDigit("6");
        }
        else if (id == R.id.digit7)
        {
            handleDigit("7");
        }
        else if (id == R.id.digit8)
        {
            handleDigit("8");
        }
        else if (id == R.id.digit9)
        {
            handleDigit("9");
        }
        else if (id == R.id.digit0)
        {
            handleDigit("0");
        }
        else if (id == R.id.digits)
        {
            handleDigit("*");
        }
        else if (id == R.id.digith)
        {
            handleDigit("#");
        }
        else if (id == R.id.ddigit1)
        {
            // Keypad keys during a call map to commands 1-9 for digits 1-9, then 10 for 0, 11 for
            // * and 12 for #.
            softphoneApiDialog.doCommand(1);
        }
        else if (id == R.id.ddigit2)
        {
            softphoneApiDialog.doCommand(2);
        }
        else if (id == R.id.ddigit3)
        {
            softphoneApiDialog.doCommand(3);
        }
        else if (id == R.id.ddigit4)
        {
            softphoneApiDialog.doCommand(4);
        }
        else if (id == R.id.ddigit5)
        {
            softphoneApiDialog.doCommand(5);
        }
        else if (id == R.id.ddigit6)
        {
            softphoneApiDialog.doCommand(6);
        }
        else if (id == R.id.ddigit7)
        {
            softphoneApiDialog.doCommand(7);
        }
        else if (id == R.id.ddigit8)
        {
            softphoneApiDialog.doCommand(8);
        }
        else if (id == R.id.ddigit9)
        {
            softphoneApiDialog.doCommand(9);
        }
        else if (id == R.id.ddigit0)
        {
            softphoneApiDialog.doCommand(10);
        }
        else if (id == R.id.ddigits)
        {
            softphoneApiDialog.doCommand(11);
        }
        else if (id == R.id.ddigith)
        {
            softphoneApiDialog.doCommand(12);
        }
        else if (id == R.id.makecallButton)
        {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "id.makecallButton");
            DBG_LOG("id.makecallButton");
            if (SoftphoneDialog.mToneGen != null)
                SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 60);

            EditText etext = (EditText)findViewById(R.id.linenum);
            if (etext == null)
            {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "etext null id.makecallButton");
            }
            else
            {
                String str = etext.getText().toString().replaceAll("[ ]","");
                // Call button with an empty field does not dial. It fills the field with the
                // number of the first recent call of type 1, skipping "0000000000". A second press
                // then dials it.
                if (str.length() == 0)
                {
                    try
                    {
                        // The recents list is read under recentsem, which guards
                        // recentActivityCalls.
                        SoftphoneDialog.recentsem.acquire();

                        if (recentActivityCalls != null)
                        {
                            for (int i = 0; i < recentActivityCalls.size(); i++)
                            {
                                RecentCall rc = recentActivityCalls.get(i);
                                if (rc.getType() == 1)
                                {
                                    String number = rc.getNumber();
                                    if (!number.equals("0000000000"))
                                    {
                                        etext.setText(number);
                                        break;
                                    }
                                }
                            }
                        }
                        SoftphoneDialog.recentsem.release();
                    }
                    catch (InterruptedException e)
                    {
                        if (SoftPhoneApplication.bLog)
                            Log.e("SoftPhoneActivity", "Recent exception");
                        DBG_LOG("Recent exception");
                    }
                }
                else
                {
                    // If the call cannot be placed, the default display is shown again.
                    if (!makeCall(str))
                        changeDisplay(-1);
                }
            }
        }
        else if (id == R.id.speaker1)
        {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "speaker1 " + SoftphoneDialog.bAllow96);
            DBG_LOG("speaker1 " + SoftphoneDialog.bAllow96);
            // While bAllow96 is false the speaker button does nothing.
            if (!SoftphoneDialog.bAllow96)
            {
            }
            else
            {
                // With a Bluetooth link up, the user picks a route. The dialog index follows the
                // items order: 0 handset, 1 loudspeaker, 2 Bluetooth.
                if (SoftPhoneApplication.bBlueAclConnected)
                {
                    String items[] = {SoftPhoneApplication.getAppContext().getString(R.string.handset), SoftPhoneApplication.getAppContext().getString(R.string.lspeaker), "Bluetooth"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(SoftPhoneActivity.softphoneActivity);
                    builder.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.selectAudio));

                    builder.setItems(items, (dialog, item) ->
                    {
                        // The button is looked up when a route is chosen, so the icon follows the
                        // current layout.
                        Button okButton = (Button)findViewById(R.id.speaker1);

                        if (SoftPhoneApplication.bLog)
                            Log.e("SoftPhoneActivity", "onClick " + item + " " + bLoudspeaker + " " + SoftPhoneApplication.bBlueEnabled);
                        DBG_LOG("onClick " + item + " " + bLoudspeaker + " " + SoftPhoneApplication.bBlueEnabled);

                        switch (item)
                        {
                            case 0:     // handset
                            {
                                // Commands are sent only to leave a route that is active. Choosing
                                // handset when already on handset sends nothing.
                                if (bLoudspeaker)
                                    softphoneApiDialog.doCommand(95);
                                if (SoftPhoneApplication.bBlueActive)
                                    softphoneApiDialog.doCommand(121);

                                if (okButton != null)
                                {
                                    // With Bluetooth still connected, the handset choice shows the
                                    // unpressed Bluetooth icon rather than the speaker icon.
                                    if (SoftPhoneApplication.bBlueAclConnected)
                                        okButton.setBackgroundResource(R.drawable.blue_unpressed);
                                    else
                                        okButton.setBackgroundResource(R.drawable.speaker_unpressed);
                                }

                                break;
                            }

                            case 1:     // speaker on
                            {
                                if (!bLoudspeaker)
                                {
                                    softphoneApiDialog.doCommand(96);

                                    if (okButton != null)
                                    {
                                        if (SoftPhoneApplication.bBlueAclConnected)
                                            okButton.setBackgroundResource(R.drawable.speaker_pressed);
                                        else
                                            okButton.setBackgroundResource(R.drawable.speaker_pressed);
                                    }
                                }

                                break;
                            }

                            case 2:     // bluetooth
                            {
                                if (SoftPhoneApplication.bBlueAclConnected)
                                {
                                    // Command 120 is sent only when Bluetooth is not already
                                    // active, so repeating the choice is a no-op.
                                    if (!SoftPhoneApplication.bBlueActive)
                                    {
                                        softphoneApiDialog.doCommand(120);

                                        if (okButton != null)
                                            okButton.setBackgroundResource(R.drawable.blue_pressed);
                                    }
                                }
                                else
                                {
                                    if (okButton != null)
                                    {
                                        if (!bLoudspeaker)
                                            okButton.setBackgroundResource(R.drawable.speaker_unpressed);
                                        else
                                            okButton.setBackgroundResource(R.drawable.speaker_pressed);
                                    }
                                }

                                break;
                            }
                        }
                    });
                    builder.show();
                }
                else
                {
                    // Without Bluetooth the button is a plain toggle: 95 when bLoudspeaker is set,
                    // 96 otherwise. The flag itself is not changed here.
                    Button okButton = (Button)findViewById(R.id.speaker1);
                    if (bLoudspeaker)
                    {
                        softphoneApiDialog.doCommand(95);

                        if (okButton != null)
                            okButton.setBackgroundResource(R.drawable.speaker_unpressed);
                    }
                    else
                    {
                        softphoneApiDialog.doCommand(96);

                        if (okButton != null)
                            okButton.setBackgroundResource(R.drawable.speaker_pressed);
                    }
                }
            }
        }
        else if (id == R.id.mute1)
        {
            Button okButton = (Button)findViewById(R.id.mute1);
            // Mute flips bMuteN only when the button is found, so the flag and the icon stay in
            // step.
            if (!SoftphoneDialog.bMuteN)
            {
                if (okButton != null)
                {
                    okButton.setBackgroundResource(R.drawable.mute_pressed_2x);
                    SoftphoneDialog.bMuteN = true;
                }
            }
            else
            {
                if (okButton != null)
                {
                    okButton.setBackgroundResource(R.drawable.mute_act_2x);
                    SoftphoneDialog.bMuteN = false;
                }
            }
        }
        else if (id == R.id.pause)
        {
            boolean bDeviceSecured = false;
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            // Before API 22 isDeviceLocked is unavailable, so the device is treated as secured.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                bDeviceSecured = keyguardManager.isDeviceLocked();
            else
                bDeviceSecured = true;

            //******************************************************************
            // Check status if device is locked and needs to be unlocked
            //******************************************************************

            if (keyguardManager.inKeyguardRestrictedInputMode() && bDeviceSecured && !bUnlocked)
            {
                // On a locked, secured device that has not been unlocked in this session, the hold
                // command is not sent. The user is asked to authenticate instead. biometricPrompt
                // must already exist before this click can arrive.
                int authenticators;

                // Android 9 and 10 additionally accept weak biometrics. DEVICE_CREDENTIAL allows the
                // PIN, pattern or password fallback. With it allowed, the prompt must not set a
                // negative button.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                    authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_WEAK;
                else
                    authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

                promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_explain))
                        .setSubtitle("")
                        .setAllowedAuthenticators(authenticators)
                        .build();

                biometricPrompt.authenticate(promptInfo);
            }
            else
            {
                Button okButton = (Button)findViewById(R.id.pause);
                if (okButton != null)
                {
                    okButton.setBackgroundResource(R.drawable.add_pressed);
                }
                softphoneApiDialog.doCommand(100);
            }
        }
        else if (id == R.id.return1)
        {
            softphoneApiDialog.doCommand(100);
        }
        else if (id == R.id.swap)
        {
            // The order is kept: 106 first, then 100 twice.
            softphoneApiDialog.doCommand(106);
            softphoneApiDialog.doCommand(100);
            softphoneApiDialog.doCommand(100);
        }
        else if (id == R.id.transfer)
        {
            softphoneApiDialog.doCommand(102);
            // Requires apps to be set. It is dereferenced without a check.
            SoftPhoneActivity.apps.SetTransferred(SoftphoneDialog.iCurrentApp, true);
        }
        else if (id == R.id.confer)
        {
            // Conference and unconference send the same command 103.
            softphoneApiDialog.doCommand(103);
        }
        else if (id == R.id.unconfer)
        {
            softphoneApiDialog.doCommand(103);
        }
        else if (id == R.id.btn_search)
        {
            openSearchBar();
        }
        else if (id == R.id.etSearch0)
        {
            openSearchBar();
        }
        else if (id == R.id.btn_back)
        {
            closeSearchBar();

            // Leaving search reloads the page under the pager with no filter: position 2 reloads
            // contacts, position 3 reloads users.
            if (SoftPhoneActivity.iPagerPrimaryPosition == CONTACTS_TAB)
                updateContacts(null);
            else if (SoftPhoneActivity.iPagerPrimaryPosition == USERS_TAB)
                updateUsers(null);
        }
        else if (id == R.id.keypad1)
        {
            changeDisplay(R.layout.phone_keypada);
        }
        else if (id == R.id.keypad2)
        {
            changeDisplay(R.layout.dialpada);
        }
        else if (id == R.id.keypad3)
        {
            changeDisplay(-1);
        }
        else if (id == R.id.keypad4)
        {
            changeDisplay(R.layout.call_active);
        }
        else if (id == R.id.hangup || id == R.id.hangup1)
        {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "id.hangup1");
            DBG_LOG("id.hangup1");
            softphoneApiDialog.doCommand(18);

            // Reconnect is scheduled 3 s after hangup, and only if neither stage is pending.
            // Repeated hangup presses therefore do not stack tasks.
            if (timerTask20 == null && timerTask21 == null)
            {
                timerTask20 = new TimerTask20();

                if (mHandler != null)
                {
                    // The TimerTask is posted to the Handler as a Runnable. Removing it first
                    // prevents a second copy from being queued.
                    mHandler.removeCallbacks(timerTask20);
                    mHandler.postDelayed(timerTask20, 3000L);
                }
            }
        }
        else if (id == R.id.activateButton)
        {
            changeDisplay(-1);
            softphoneApiDialog.doCommand(15);
            //******************************************************************
            // set up to retrieve missed calls later
            //******************************************************************
            SoftPhoneApplication.bCheckMissedCalls = true;
            
            //******************************************************************
            // set up to retrieve chats load later
            //******************************************************************
            if (SoftPhoneApplication.bChatSupport == true)
            {
                SoftphoneDialog.bLoadChat = true;
            }
            //******************************************************************
            // reset voicemail loading
            //******************************************************************
            SoftphoneDialog.iLoadVM = -1;            
        }
        else if (id == R.id.exitButton)
        {
            // Exit only takes effect if timerTask2 exists, run 100 ms later.
            if (mHandler != null && timerTask2 != null)
            {
                mHandler.removeCallbacks(timerTask2);
                mHandler.postDelayed(timerTask2, 100);
            }
        }
        else if (id == R.id.settingsButton)
        {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName()));
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK is set because the intent is started through the stored context rather than
            // the activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            if (mHandler != null && timerTask2 != null)
            {
                mHandler.removeCallbacks(timerTask2);
                // Settings open first. timerTask2 then runs after 1 s.
                mHandler.postDelayed(timerTask2, 1000);
            }
        }

        else if (id == R.id.appSelectButton1)
        {
            try
            {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // Request codes 109 and 110 tell the two results apart in onActivityResult. Launch
                // failures, such as no handler or an absent package, are only logged.
                startActivityForResult(intent, BATT_SYSTEM_IGNORE);
            }
            catch (Exception ex)
            {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Exception " + ex);
            }
        }

        else if (id == R.id.appSelectButton2)
        {
            try
            {
                // The RAM check flag is cleared before the launch, so it stays cleared even if the
                // launch throws.
                SoftPhoneApplication.getAppContext().setBattRamChk(false);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.samsung.android.lool");

                startActivityForResult(intent, BATT_RAM_EXCLUDE);
            }
            catch (Exception ex)
            {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Exception " + ex);
            }
        }

        else if (id == R.id.appSelectButton3)
        {
            // Records that the battery prompt was dismissed and lets the connection resume.
            SoftPhoneApplication.getAppContext().setBattIgnoreChk(true);
            SoftPhoneApplication.bPauseConnection = false;
            changeDisplay(-1);
        }

        //******************************************************************
        // takes the chat list view to a searchable list of contacts to
        // add to chat
        //******************************************************************

        else if (id == R.id.logoXmarks3)
        {
            //******************************************************************
            // loading server chats, callid obtained and decode in progress
            //******************************************************************
            if (SoftphoneDialog.bLoadChat || SoftphoneDialog.iLoadChatMembers != -1 || SoftphoneDialog.bSendChat || SoftphoneDialog.internalContactIdx == null || SoftphoneDialog.internalContactIdx.size() <= 0)
            {
                Toast.makeText(this, getResources().getString(R.string.pleasewait), Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent intent = new Intent(this, ActivityStyledContacts.class);
                startActivity(intent);
            }
        }

        //******************************************************************
        // adds or removes star from the internal contact
        //******************************************************************

        else if (id == R.id.starButton)
        {
            // -1 means no user is selected. Favourites are stored as the strings "0" and "1".
            if (UsersDetailsFragment.iSelectedIdx != -1)
            {
                // Searching from v also matches v itself when it carries this id.
                Button starBut = (Button) v.findViewById(R.id.starButton);
                if (starBut != null)
                {
                    if (SoftphoneDialog.internalContactFavs.get(UsersDetailsFragment.iSelectedIdx).equals("0"))
                    {
                        SoftphoneDialog.internalContactFavs.set(UsersDetailsFragment.iSelectedIdx, "1");
                        starBut.setBackground(getResources().getDrawable(R.drawable.starred));
                    }
                    else
                    {
                        SoftphoneDialog.internalContactFavs.set(UsersDetailsFragment.iSelectedIdx, "0");
                        starBut.setBackground(getResources().getDrawable(R.drawable.unstarred));
                    }
                    // Marks favourites as changed so the new state is picked up later.
                    SoftphoneDialog.bInternalChangeFavs = true;
                }
            }
        }

        else if (id == R.id.unblanker)
        {
            // Only acts while the blank call screen is shown. Cancelling timerTask6 stops it from
            // firing after the active screen returns.
            if (iLastDisplay == R.layout.call_blank)
            {
                if (timerTask6 != null)
                {
                    mHandler.removeCallbacks(timerTask6);
                    timerTask6 = null;
                }
                changeDisplay(R.layout.call_active);
            }
        }
        else
        {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "Unhandled Button Press");
            DBG_LOG("Unhandled Button Press");
        }
    }

    /**
     * Second stage after hangup: starts reconnecting and schedules the third stage 5 s later.
     */
    private class TimerTask20 extends TimerTask
    {
        public void run()
        {
            // Cleared first so a later hangup can schedule this stage again.
            timerTask20 = null;
            bShowReconnecting = true;
            SoftphoneDialog.bRetryConnection = true;

            // prevent overlapping iterations

            if (timerTask21 == null)
            {
                timerTask21 = new TimerTask21();

                if (mHandler != null)
                {
                    mHandler.removeCallbacks(timerTask21);
                    mHandler.postDelayed(timerTask21, 5000L);
                }
            }

            // refresh the display on the UI thread

            SoftPhoneActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    doDisplay(true);
                }
            });
        }
    }

    /**
     * Long press handling. Returning true consumes the event so the click handler is not also run.
     * Returning false leaves other views to normal handling.
     */
    public boolean onLongClick(View v)
    {
        int id = v.getId();

        if (id == R.id.digit0)
        {
            handleDigit("+");
        }
        else if (id == R.id.digit1)
        {
            // Long press on 1 dials the literal "vm1233".
            makeCall("vm1233");
        }
        else if (id == R.id.backspace)
        {
            if (SoftPhoneApplication.bLog2)
                Log.e("SoftPhoneActivity", "got long backspace");

            if (SoftphoneDialog.mToneGen != null)
                SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE, 60);

            EditText etext = (EditText)findViewById(R.id.linenum);
            if (etext != null && etext.getText().length() > 0)
            {
                // Reset to a single space, not "". Readers strip spaces, so this counts as empty.
                etext.setText(" ");
            }
        }
        else
            return false;

        return true;
    }








    public void dialStr(String str) {

        // Everything except digits, '*', '#' and '+' is dropped. An input with none of these sends
        // nothing, not even the final dial command.
        String phoneNumber = str.replaceAll("[^0-9*#+]", "");

        char s;
        int iLen = phoneNumber.length();

        if (iLen > 0) {

            if (phoneNumber.charAt(0)=='+') {
                // '+' is a regex metacharacter, hence the quoted pattern. With international code
                // "00", country code "49" and national code "0", "+49 30 123" becomes "004930123"
                // here and "030123" below.
                phoneNumber = phoneNumber.replaceFirst(Pattern.quote("+"), app.getInternationalCode());
            }

            if (phoneNumber.startsWith(app.getInternationalCode()+app.getCountryCode())) {
                phoneNumber = phoneNumber.replaceFirst(app.getInternationalCode()+app.getCountryCode(), app.getNationalCode());
            }

            // The line access code is added after the prefix rewriting, so it never takes part in
            // the prefix match.
            if (!SoftPhoneApplication.getAppContext().getImplicitDial()) {
                phoneNumber = SoftPhoneApplication.getAppContext().getLineAccessCode()+phoneNumber;
            }

            for (int i = 0; i < phoneNumber.length(); i++) {
                s = phoneNumber.charAt(i);

                // Digits map to commands 1..9, '0' to 10, '*' to 11 and '#' to 12. A '+' left
                // inside the number matches no case and is skipped.
                switch (s) {
                    case '1':
                        softphoneApiDialog.doCommand(1);
                        break;
                    case '2':
                        softphoneApiDialog.doCommand(2);
                        break;
                    case '3':
                        softphoneApiDialog.doCommand(3);
                        break;
                    case '4':
                        softphoneApiDialog.doCommand(4);
                        break;
                    case '5':
                        softphoneApiDialog.doCommand(5);
                        break;
                    case '6':
                        softphoneApiDialog.doCommand(6);
                        break;
                    case '7':
                        softphoneApiDialog.doCommand(7);
                        break;
                    case '8':
                        softphoneApiDialog.doCommand(8);
                        break;
                    case '9':
                        softphoneApiDialog.doCommand(9);
                        break;
                    case '0':
                        softphoneApiDialog.doCommand(10);
                        break;
                    case '*':
                        softphoneApiDialog.doCommand(11);
                        break;
                    case '#':
                        softphoneApiDialog.doCommand(12);
                        break;

                }

            }
            softphoneApiDialog.doCommand(16); // autoDial - direct dial
        }
    }

    /**
     * Sends the digits as given, with no international, national or access code rewriting, and
     * skips any '+'. softphoneApiDialog has to be set before this is called.
     */
    static void directDialStr(String str) {

        String phoneNumber = str.replaceAll("[^0-9*#+]", "");

        char s;
        int iLen = phoneNumber.length();

        if (iLen > 0) {

            for (int i = 0; i < phoneNumber.length(); i++) {
                s = phoneNumber.charAt(i);

                switch (s) {
                    case '1':
                        softphoneApiDialog.doCommand(1);
                        break;
                    case '2':
                        softphoneApiDialog.doCommand(2);
                        break;
                    case '3':
                        softphoneApiDialog.doCommand(3);
                        break;
                    case '4':
                        softphoneApiDialog.doCommand(4);
                        break;
                    case '5':
                        softphoneApiDialog.doCommand(5);
                        break;
                    case '6':
                        softphoneApiDialog.doCommand(6);
                        break;
                    case '7':
                        softphoneApiDialog.doCommand(7);
                        break;
                    case '8':
                        softphoneApiDialog.doCommand(8);
                        break;
                    case '9':
                        softphoneApiDialog.doCommand(9);
                        break;
                    case '0':
                        softphoneApiDialog.doCommand(10);
                        break;
                    case '*':
                        softphoneApiDialog.doCommand(11);
                        break;
                    case '#':
                        softphoneApiDialog.doCommand(12);
                        break;

                }

            }

            softphoneApiDialog.doCommand(16); // autoDial - direct dial

        }
    }


	@Override
	public void onWindowFocusChanged(boolean bSoftActFocus) {
		super.onWindowFocusChanged(bSoftActFocus);

		SoftPhoneApplication.bSoftActFocus = bSoftActFocus;

		Time dnow = new Time(Time.getCurrentTimezone());
		dnow.setToNow();
		String sNow = dnow.format("%c");

		DBG_LOG("onWindowFocusChanged  " + sNow + " " + String.valueOf (bSoftActFocus));

		if (SoftPhoneApplication.bLog) {
			Log.e("SoftPhoneActivity", "onWindowFocusChanged  " + sNow + " " + String.valueOf (bSoftActFocus));
		}

		if (bSoftActFocus) {

			SoftPhoneApplication.bFocusAlive = true;
    		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (nm != null) {
				if(SoftPhoneApplication.bNotifIncomfire) {
	                    
					if (SoftPhoneApplication.bLog5) {
						Log.e("FIRE", "CANCEL notif4");
					}

					// Notification 15 is cancelled only while the incoming call flag is set. If
					// the call is still ringing, ringing is restarted now that the activity is
					// visible. Notification 16 is cancelled on every focus gain.
					nm.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
					SoftPhoneApplication.bNotifIncomfire = false;;
                    
                    if (SoftPhoneApplication.bRinging) {
						if (SoftPhoneActivity.softphoneApiDialog != null) {
							SoftPhoneActivity.softphoneApiDialog.doCommand(119); // CMD_RESTART_RINGING
						}

                        if (SoftPhoneApplication.bLog) {
                            Log.e("FIRE", "bRinging SET restart ringing C");
                        }
                        DBG_LOG("bRinging SET restart ringing C");
                    }
				}
				nm.cancel(SoftPhoneApplication.NOTIFICATION_RESTART_ID);
			}

			// Returning from settings only clears the flag; the keypad text is kept.
			if (SoftphoneDialog.bInSettings) {
				SoftphoneDialog.bInSettings = false;
				if (SoftPhoneApplication.bLog) {
					Log.e("SoftPhoneActivity", "return from settings");
				}
			} else {
				if (iLastDisplay == R.layout.phone_keypada) {
					TextView tv = (TextView) findViewById(R.id.makecallText);
					if (tv!=null) {
						tv.setText("");

                        if (SoftPhoneApplication.bMSNSupport) {
                            if ((SoftphoneDialog.MSNIdx.size() > 1) && SoftPhoneApplication.getAppContext().getSelectMSN()) {
                                // "-1" marks that no MSN was chosen from contacts. The default MSN
                                // is then shown only when there are at most 10 entries.
                                if (!SoftphoneDialog.SelectedUsersMSNPhoneNumber.equals("-1")) { // contacts select MSN
                                    tv.setText(SoftphoneDialog.SelectedUsersMSNPhoneNumber);
                                } else {
                                    if (SoftphoneDialog.MSNNumber.size() <= 10) {
                                        for (int i = 0; i < SoftphoneDialog.MSNNumber.size(); i++) {
                                            if (SoftphoneDialog.MSNDefault == i) {
                                                tv.setText(SoftphoneDialog.MSNName.get(i) + " (" + SoftphoneDialog.MSNNumber.get(i) + ")");
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
					}
				}
			}

			if (SoftphoneDialog.bVoicemailRequest) {
				if (SoftPhoneApplication.bLog) {
					Log.e("SoftPhoneActivity", "return from VM request");
				}
			}

			if (SoftPhoneApplication.bChatSupport) {
				if (SoftPhoneApplication.bChatActive) { // App chat in focus
					SoftPhoneApplication.bChatActive = false;
					SoftphoneDialog.bRefreshChatList = true;
					SoftphoneDialog.bLoadChatCount = true;
					SoftphoneDialog.bLoadChat = true;  // fetch & refresh window
					SoftphoneDialog.iLoadConvId = 0;   // all convos
					ChatEdit.ResetCurrentConvId();
					if (SoftPhoneApplication.bLog) {
						Log.e("SoftPhoneActivity", "return from chat");
					}
				}
			}

			if (mHandler != null) {
				if (timerTask1 != null) { // attach regular status poll timer
					// Removing before posting keeps at most one pending status poll, however often
					// focus returns.
					mHandler.removeCallbacks(timerTask1);
					mHandler.postDelayed(timerTask1, 1000);
				}
			}

			SoftphoneDialog.iHeartBeatCount = 15;
			SoftphoneDialog.bHeartBeatLock = false;

			checkBattery();

			if (SoftPhoneApplication.bRinging) {
				if (apps != null) {
					String sApp = apps.GetNumber(SoftphoneDialog.iCurrentApp);
					if (apps.GetName(SoftphoneDialog.iCurrentApp) != null ) {
						sApp = sApp.concat(" (" + apps.GetName(SoftphoneDialog.iCurrentApp) + ")");
					}
					SoftPhoneApplication.getAppContext().showRingNotification(sApp);

				}
			}


			// A blank call screen is replaced by the active call layout when focus returns.
			if (iLastDisplay == R.layout.call_blank) {
				changeDisplay(R.layout.call_active);
				// At most one timerTask6 is pending: any old one is removed first, and none is
				// posted during a voicemail call.
				if (timerTask6 != null) {
					mHandler.removeCallbacks(timerTask6);
					timerTask6 = null;
				}
				if (!SoftphoneDialog.bVoicemailCall) {
					timerTask6 = new TimerTask6();
					mHandler.postDelayed(timerTask6, 10000);
				}
			} else {

				if (iLastDisplay == R.layout.call_active ||
						iLastDisplay == R.layout.call_active_x2) {
					if (timerTask6 != null) {
						mHandler.removeCallbacks(timerTask6);
						timerTask6 = null;
					}
					if (!SoftphoneDialog.bVoicemailCall) {
						timerTask6 = new TimerTask6();
						if (iLastDisplay == R.layout.call_active) {
							mHandler.postDelayed(timerTask6, 10000);
						} else {
							mHandler.postDelayed(timerTask6, 20000);
						}
					}
				}

			}

		} else {
			// Losing focus stops both timers. timerTask6 is dropped so the next focus gain creates
			// a fresh one.
			if (mHandler != null) {
				if (timerTask1 != null) {
					mHandler.removeCallbacks(timerTask1);
				}
				if (timerTask6 != null) {
					mHandler.removeCallbacks(timerTask6);
					timerTask6 = null;
				}
			}
		}

		// The dialog is pointed at this activity on both focus gain and loss, but handleStart runs
		// only on gain.
		if (SoftPhoneApplication.softphoneAppDialog != null) {
			SoftPhoneApplication.softphoneAppDialog.setDialogActivity(this);

			if (bSoftActFocus) {
				SoftPhoneApplication.softphoneAppDialog.handleStart();
			}

		}



	}

	/**
	 * nWl 2 and 3 wake the screen and keep it on. 4 keeps it on without waking it. Any other value
	 * clears all four flags. The keyguard flags change only while the keyguard is locked.
	 */
	public void breakKeyguard(int nWl) {
		    switch (nWl) {
		    case noWL:
		        if (SoftPhoneApplication.bLog) {
		            Log.e("SoftPhoneActivity", "breakKeyguard noWL");
		        }
		        DBG_LOG("breakKeyguard noWL");
		        break;
			case partialWL:
		        if (SoftPhoneApplication.bLog) {
					Log.e("SoftPhoneActivity", "breakKeyguard partialWL");
				}
				DBG_LOG("breakKeyguard partialWL");
				break;
		    case fullWL:
		        if (SoftPhoneApplication.bLog) {
		            Log.e("SoftPhoneActivity", "breakKeyguard full");
		        }
		        DBG_LOG("breakKeyguard full");
		        break;
		    case ringWL:
		        if (SoftPhoneApplication.bLog) {
		            Log.e("SoftPhoneActivity", "breakKeyguard ringWL");
		        }
		        DBG_LOG("breakKeyguard ringWL");
		        break;
            case callWL:
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", "breakKeyguard callWL");
                }
                DBG_LOG("breakKeyguard callWL");
                break;
		    default:
		        if (SoftPhoneApplication.bLog) {
		            Log.e("SoftPhoneActivity", "breakKeyguard invalid value " + nWl);
		        }
		        DBG_LOG("breakKeyguard invalid value " + nWl);
		    }

			if ((nWl == fullWL) || (nWl == ringWL)) {
                // runOnUiThread lets callers off the UI thread change the window flags.
                runOnUiThread(() -> {
                    Window window = getWindow();
                    KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (km.isKeyguardLocked()) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    }
                    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                });
			} else {
                if (nWl == callWL) {
                    runOnUiThread(() -> {

                        Window window = getWindow();
                        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                        if (km.isKeyguardLocked()) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                        }
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    });
                } else {
                    runOnUiThread(() -> {
                        Window window = getWindow();
                        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                        if (km.isKeyguardLocked()) {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                        }
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    });
                }
			}

    }


    /**
     * Decodes a provisioning code into provServerId. Returns 0 on success, or -1 when the code is
     * shorter than two characters or holds a character outside b32_enc. On failure provServerId
     * keeps its previous value.
     */
    public int SYS_GetServerIdFromProvCode(String provCode_ServerId)
    {

        int iRet = 0;
        int iByteLen = 0;
        int ePtr = 0;
        int x = 0;

        iByteLen = provCode_ServerId.length();

        if (iByteLen < 2) {

            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "GetServer: Invalid len - must be at least 2");
            }

            iRet = -1;    // invalid S/N length

        } else {

            val = 0;

            // The first character is only the key seed and adds nothing to the value. For "AB", A
            // gives seed 0, then B (1) XOR key 4 gives 5, so provServerId becomes 5.
            iRet = SYS_b32_decode(provCode_ServerId.charAt(ePtr++));    // get first num
            if (iRet != 0) {
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", "GetServer: invalid char in provCode_ServerId");
                }
            }else {

                rnum = tempVal;    // first char is our seed value

                // ePtr already points past the seed, so this reads characters 1..iByteLen-1; x is
                // both the digit position and the key offset.
                for (x = 0; x < iByteLen - 1; x++) { // decode text to integer num
                    iRet = SYS_b32_decode(provCode_ServerId.charAt(ePtr++));
                    if (iRet != 0) {
                        if (SoftPhoneApplication.bLog) {
                            Log.e("SoftPhoneActivity", "GetServer: invalid char in provCode_ServerId");
                        }
                        // Returning here leaves val partly summed; only the success path copies it
                        // to provServerId.
                        return (iRet);
                    }

                    // The key (rnum + x + 4) % 32 is taken before the XOR because % binds tighter
                    // than ^. Both operands are below 32, so the result stays a digit in 0..31.
                    tempVal = (rnum + x + 4 ) % 32 ^ tempVal;
                    // Digits are least significant first: the first payload character counts 1,
                    // the second 32, the third 1024, and so on.
                    val = val +
                            tempVal *
                            (long) Math.pow(32, x);
                }

                provServerId = val;

            }

        }

        return (iRet);
    }

    /**
     * The result goes through the field tempVal, not the return value: tempVal is the index on a
     * match and 0 otherwise, and 0 or -1 is returned as the status. Matching is case sensitive, so
     * lowercase letters fail.
     */
    int SYS_b32_decode(char cVal) {

        int i;

        tempVal = 0;
        for(i = 0; i < 32; i++) {
            if(cVal == b32_enc[i]) {
                tempVal = i;
                return(0);
            }
        }

        if(SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneActivity", "SYS_b32_decode: Invalid char " + cVal);
        }

        return(-1);

    }

    /**
     * The array index is the digit value, so reordering entries changes every decoded id. The
     * table has no I, O, 0 or 1.
     */
    static char b32_enc[] = {
        /* 0 */ 'A', /* 1 */ 'B', /* 2 */ 'C', /* 3 */ 'D',
        /* 4 */ 'E', /* 5 */ 'F', /* 6 */ 'G', /* 7 */ 'H',
        /* 8 */ 'J', /* 9 */ 'K', /* a */ 'L', /* b */ 'M',
        /* c */ 'N', /* d */ 'P', /* e */ 'Q', /* f */ 'R',
        /* 10  */ 'S', /* 11  */ 'T', /* 12  */ 'U', /* 13  */
        'V', /* 14	*/ 'W', /* 15	*/ 'X', /* 16 */ 'Y',
        /* 17  */ 'Z', /* 18  */ '2', /* 19  */ '3',
        /* 1a  */ '4', /* 1b  */ '5',/* 1c  */ '6', /* 1d  */
        '7', /* 1e  */ '8', /* 1f */ '9'
    };

    /**
     * Scratch state shared by SYS_GetServerIdFromProvCode and SYS_b32_decode; each decode
     * overwrites it.
     */
    public long val, tempVal, rnum;

    /**
     * Picks a profile drawable from a number derived from sNumber: 14 gives 14 % 6 = 2, so
     * profile2.
     */
    int getProfileThumb(String sNumber) {
        int iProfileNum = 0;
        int iProfileName = R.drawable.profile0;

        try {

            iProfileNum = ContactHelper.getIntPic(sNumber);

            // Java's % keeps the sign, so a negative number lands in the default case and gets
            // profile6. So does any value of 6 or more if rivNum is raised.
            iProfileNum = iProfileNum % rivNum;

            switch (iProfileNum) {
                case 0:
                    iProfileName = R.drawable.profile0;
                    break;
                case 1:
                    iProfileName = R.drawable.profile1;
                    break;
                case 2:
                    iProfileName = R.drawable.profile2;
                    break;
                case 3:
                    iProfileName = R.drawable.profile3;
                    break;
                case 4:
                    iProfileName = R.drawable.profile4;
                    break;
                case 5:
                    iProfileName = R.drawable.profile5;
                    break;
                default:
                    iProfileName = R.drawable.profile6;
                    break;

            }

        } catch (Exception e) {
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "exce after photob");
            }
            // Any exception falls back to profile1, not profile0.
            return R.drawable.profile1;
        }


        return iProfileName;
    }


    /**
     * Returns null for null input or when no dialable characters remain. Otherwise it returns the
     * formatted number, left unbracketed when parsing fails.
     */
    public String check_formatting(String str){

    	String out = null;

    	if (str==null) {
    	    return null;
        }

    	if (aytf!=null) {
    	    // The formatter keeps state between calls, so it is cleared before the digits are fed
    	    // in. The last inputDigit result is the complete formatted string.
    	    aytf.clear();
    	    String phoneNumber = str.replaceAll("[^0-9*#+]", "");
    	    out = "";
    	    if (phoneNumber.length()==0) {
                return null;
            }
    	    for(int i = 0; i < phoneNumber.length(); i++) {
                out = aytf.inputDigit(phoneNumber.charAt(i));
    	    }

    	} else {
    	    out = str;
        }

    	try {
    	    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			PhoneNumberOfflineGeocoder geocoder = PhoneNumberOfflineGeocoder.getInstance();
            Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(out, Locale.getDefault().getCountry());

            if (!(phoneUtil.getNumberType(parsedNumber) == PhoneNumberUtil.PhoneNumberType.UNKNOWN)) {
				CharSequence description = geocoder.getDescriptionForValidNumber(parsedNumber, Locale.getDefault());
				Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
			} else {
				// short local number: retry with national and area prefix
				if (out.length()>4 && out.length()<9) {
					Phonenumber.PhoneNumber parsedLocalNumber = phoneUtil.parse(SoftphoneDialog.sNational + SoftphoneDialog.sArea + out , Locale.getDefault().getCountry());
					if (!(phoneUtil.getNumberType(parsedLocalNumber) == PhoneNumberUtil.PhoneNumberType.UNKNOWN)) {
						CharSequence description = geocoder.getDescriptionForValidNumber(parsedLocalNumber, Locale.getDefault());
						Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
					}
				}
			}
    	     // Brackets the group after the country code. For "+49 30 1234" the first group holds
    	     // "49", so the spaces around "30" become "(" and ")", giving "+49(30)1234".
    	     if (parsedNumber.hasCountryCode()&&parsedNumber.hasNationalNumber()) {
    	        String countryCode = String.valueOf(parsedNumber.getCountryCode());
    	        int sci0 = out.indexOf(' ');
    	        int sci1 = -1; int sci2 = -1;
    	        if (sci0!=-1) {
                   sci1 = out.indexOf(' ', sci0+1);
                }
    	        if (sci1!=-1) {
    	             sci2 = out.indexOf(' ',sci1+1);
    	        }
    	        String firstGroup = "";
    	        String secondGroup = "";
                if (sci0!=-1) {
    	            firstGroup = firstGroup + out.substring(0,sci0);
    	            if (sci1!=-1) {
                       secondGroup = secondGroup + out.substring(sci0+1, sci1);
                    }
    	        }
                // cci: position of the opening bracket, cce: position of the closing bracket
                int cci;
                int cce;
                // contains is a substring test, so a group such as "0049" also matches country
                // code 49.
                if (firstGroup.contains(countryCode)) {
                    cci = sci0;
                    cce = sci1;
                } else if (secondGroup.contains(countryCode)) {
                    cci = sci1;
                    cce = sci2;
                } else {
                    // When no group holds the country code, the first group is bracketed, so "030
                    // 1234" becomes "(030)1234". With no space at all nothing changes.
                    cci = 0;
                    cce = sci0;
                }
                if (cci!=-1 && cce!=-1) {
                    out = out.substring(0,cce)+")"+out.substring(cce+1);
                    if (cci==0) {
                        out = "("+out;
                    } else {
                        out = out.substring(0,cci)+"(" + out.substring(cci+1);
                    }
                }

            }
    	} catch(NumberParseException e) {
    	}

    	return(out);

    }

	public void restartStream() {

        if (SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneActivity", "restartStream");
        }
        DBG_LOG("restartStream");

        if (SoftPhoneActivity.softphoneApiDialog != null) {
            // 118 is sent only when the command channel exists; otherwise the call does nothing.
            SoftPhoneActivity.softphoneApiDialog.doCommand(118); // CMD_RESTART_STREAMS
        }
    }

    public void restartApp() {

        if (SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneActivity", "Restart App Dialog");
        }
        DBG_LOG("Restart App Dialog");

		// The cache is deleted before the dialog is shown, whatever the user then chooses.
		SoftPhoneApplication.getAppContext().delete_cache();

        String askbhead = app.getString(R.string.apprestart);
        String askb = app.getString(R.string.askrestart);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(askb);
    	builder.setTitle(askbhead);

		builder.setPositiveButton("OK", (di, i) -> {
            try {
                try {
                    // This runs on the UI thread and blocks it for one second.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                finish();
                Intent i1 = new Intent(context, SoftPhoneActivity.class);
                // NEW_TASK allows startActivity from a context that is not an activity.
                i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i1);
                // The relaunch is requested before the process exits. The exit ends the whole
                // process, not just this activity.
                Runtime.getRuntime().exit(0);
            } catch (Exception e) {
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", "Exception " + e);
                }
            }
        });

        AlertDialog sdg = builder.create();
        sdg.show();

    }



	/**
	 * Long.compare avoids the overflow that subtracting two timestamps could cause.
	 */
	public class RecentCallComparator implements Comparator<RecentCall> {
        @Override
        public int compare(RecentCall lhs, RecentCall rhs) {
            // newest call first
            return Long.compare(rhs.getlTime(), lhs.getlTime());
        }
    }

	public void stopApp() {
        if (app.bLog || app.bLog3)
            Log.e("SoftPhoneActivity", "stopApp");
        DBG_LOG("stopApp");
        // Only the first call schedules. Repeated calls while timerTask3 is set neither restart
        // the 5 second delay nor take another wake lock. If mHandler is null the task is still
        // stored, so nothing runs until unStopApp clears it.
        if (timerTask3 == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (app.powerWl == null) {
                app.powerWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:power");
                // The 120000 ms (2 minute) timeout covers the 5000 ms delay with margin, and the
                // lock lapses on its own if unStopApp never runs.
                app.powerWl.acquire(120000);
            }

            timerTask3 = new TimerTask3();
            if (mHandler != null) {
                mHandler.removeCallbacks(timerTask3);
                mHandler.postDelayed(timerTask3, 5000);
                if (app.bLog || app.bLog3)
					Log.e("SoftPhoneActivity", "timer3");
				DBG_LOG("timer3");
            }
        }
    }

    public void unStopApp() {
        if (app.bLog || app.bLog3)
            Log.e("SoftPhoneActivity", "unStopApp");
        DBG_LOG("unStopApp");
        if (mHandler != null) {
            if (timerTask3 != null)
                mHandler.removeCallbacks(timerTask3);
        }
        // Clearing the reference lets the next stopApp schedule again.
        timerTask3 = null;
        if (app.powerWl != null) {
            // Release throws if the timed lock has already expired, hence the catch. The field is
            // cleared either way.
            try {
				app.powerWl.release();
            } catch (Throwable th) {
				if (app.bLog)
					Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
				DBG_LOG("Release powerup wakelock exception");
            }
			app.powerWl = null;
        }
	}

    @Override
    public boolean onDown(@NonNull MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, @NonNull MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onLongPress(@NonNull MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(@NonNull MotionEvent arg0, @NonNull MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(@NonNull MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(@NonNull MotionEvent arg0) {
        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

	public void checkBattery() {
	    // Runs only on API 29 and above, which also covers isBackgroundRestricted needing API 28.
	    if (Build.VERSION.SDK_INT <= 28)
	        return;
	    // Nothing is checked unless iConnectionState is 5. It is tested again after GetAllStates.
	    if (iConnectionState != 5) {
	        return;
	    }
		PowerManager pM = (PowerManager) getSystemService(POWER_SERVICE);
		if (pM != null) {
	        // With the ignore flag set, optimisation is not checked and a paused connection
	        // resumes.
	        if (SoftPhoneActivity.this.app.getAppContext().getBattIgnoreChk()) {
	            if (SoftPhoneActivity.this.app.bPauseConnection) {
	                SoftPhoneActivity.this.app.bPauseConnection = false;
	                changeDisplay(-1);
	            }
	        } else if (!pM.isIgnoringBatteryOptimizations(getPackageName())
					|| SoftPhoneActivity.this.app.getAppContext().getBattRamChk()) {
				// Returning here skips the restriction checks and leaves the counter unchanged
				// while the battery screen is shown.
				if (app.bLog) Log.e("BATT", "Battery Optimisation");
				DBG_LOG("Battery Optimisation");
				changeDisplay(R.layout.batteryops);
				return;
			} else if (SoftPhoneActivity.this.app.bPauseConnection) {
	            SoftPhoneActivity.this.app.bPauseConnection = false;
	            changeDisplay(-1);
	        }
	    }
		if (apps != null) {
			if (!apps.GetAllStates(-1, AppStates.ST_NULL_IDLE)) {
			    return;
			}
		}

	    if (iConnectionState != 5) {
	        return;
	    }
	    int iResCounter = SoftPhoneActivity.this.app.getAppContext().getResCounter();

	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    if (manager != null) {
			if (!SoftPhoneActivity.this.app.getAppContext().getBattIgnoreChk()
					&& manager.isBackgroundRestricted()) {
				if (app.bLog) Log.e("BATT", "BATT - BackgroundRestricted");
				DBG_LOG("BATT - BackgroundRestricted");

	            AlertDialog.Builder builder = new AlertDialog.Builder(SoftPhoneActivity.this);
				String yes = app.getString(R.string.sayYes);
				String no = app.getString(R.string.sayNo);
				builder.setMessage(app.getString(R.string.askBackground));
				builder.setTitle(app.getString(R.string.Background));
				builder.setPositiveButton(yes, (dialogInterface, i) -> {
					try {
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.parse("package:" + getPackageName());
						intent.setData(uri);
						startActivityForResult(intent, 0);
					} catch (Exception e) {
						if (app.bLog) Log.e("SoftPhoneActivity", "Exception " + e);
					}
				});
				builder.setNegativeButton(no, (dialogInterface, i) -> {
				});
				builder.create().show();
	        } else if (!SoftPhoneActivity.this.app.getAppContext().getBattIgnoreChk()
					&& checkBackgroundDataRestricted()) {
				Log.e("BATT", "BATT - checkBackgroundRestricted");
				DBG_LOG("BATT - checkBackgroundRestricted");
				// only ask once every 20 checks
	            if ((iResCounter % 20) == 10) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SoftPhoneActivity.this);
					String yes = app.getString(R.string.sayYes);
					String no = app.getString(R.string.sayNo);
					builder.setMessage(app.getString(R.string.askBackgroundData));
					builder.setTitle(app.getString(R.string.BackgroundData));
					builder.setPositiveButton(yes, (dialogInterface, i) -> {
						try {
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
							Uri uri = Uri.parse("package:" + getPackageName());
							intent.setData(uri);
							startActivityForResult(intent, 0);
						} catch (Exception e) {
							if (app.bLog) Log.e("SoftPhoneActivity", "Exception " + e);
						}
					});
					builder.setNegativeButton(no, (dialogInterface, i) -> {
					});
					builder.create().show();
	            }
	        } else if (SoftPhoneApplication.gsmSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				if (app.softphoneAppDialog != null)
					app.softphoneAppDialog.DBG_LOG("SIMCARD missing");
				// The missing SIM notice uses the same counter, so it also shows only at counts
				// 10, 30, 50 and so on.
				if ((iResCounter % 20) == 10) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SoftPhoneActivity.this);
					builder.setMessage(app.getString(R.string.askSimcard));
					builder.setTitle(app.getString(R.string.Simcard));
					builder.setPositiveButton("OK", (dialogInterface, i) -> {
					});
					builder.create().show();

				}
			}
			// The counter wraps from 999 to 1. With the modulo-20 test the dialogs below appear at
			// counts 10, 30, ... 990, and after the wrap the next one is again at 10. The counter
			// only advances when the ActivityManager is available.
			if (++iResCounter == 1000)
				iResCounter = 1;
			SoftPhoneActivity.this.app.getAppContext().setResCounter(iResCounter);
		}
	}

	/**
	 * Polls every 500 ms. iStartupVoicemail counts the remaining attempts, takes priority over
	 * startup chat and cancels it. Each repost removes any pending copy first, so the task is
	 * never queued twice.
	 */
	private class TimerTask8 extends TimerTask {
		public void run() {
			if (iStartupVoicemail > 0) {
				SoftPhoneApplication.iStartupChat = 0;
			    // Waits while the PBX socket is down or groups are still being checked.
			    if (!(SoftphoneDialog.bPbxSocketConnected && !SoftPhoneApplication.bCheckGroups)) {
					if (--iStartupVoicemail > 0) {
						if (mHandler != null) {
							if (timerTask8 != null) {
								mHandler.removeCallbacks(timerTask8);
								mHandler.postDelayed(timerTask8, 500);
							}
						}
					} else if (iLastDisplay != -1) {
						// When attempts run out without a connection, no call is made. Instead the
						// display is reset and timerTask4 runs after 120 ms.
						iLastDisplay = -1;
						if (mHandler != null) {
							if (timerTask4 != null) {
								mHandler.removeCallbacks(timerTask4);
								mHandler.postDelayed(timerTask4, 120);
							}
						}
					}
					return;
				}
				// Zeroed before the call so a later run does not dial again.
				iStartupVoicemail = 0;
                runOnUiThread(() -> makeCall("vm1233"));
				return;
			}
			// Chat startup waits until the socket is connected, chat is supported and no chat or
			// member load is pending. Then only the spinner of the current pager page (0 to 3) is
			// hidden, and other positions have no spinner.
			if (SoftPhoneApplication.iStartupChat > 0) {
				if (SoftphoneDialog.bPbxSocketConnected && SoftPhoneApplication.bChatSupport
						&& !SoftphoneDialog.bLoadChat && SoftphoneDialog.iLoadChatMembers == -1) {
					SoftPhoneApplication.iStartupChat = 0;
					runOnUiThread(() -> {
                        ProgressBar progressBar = null;
                        switch (iPagerPrimaryPosition) {
                            case 0:
                                progressBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
                                break;
                            case 1:
                                progressBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
                                break;
                            case 2:
                                progressBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
                                break;
                            case 3:
                                progressBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
                                break;
                            default:
                                break;
                        }
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    });
					return;
				} else {
					ProgressBar progressBar = null;
					// Each run uses one attempt and keeps the spinner visible. At zero the spinner
					// is hidden and the display reset, as on success.
					if (--SoftPhoneApplication.iStartupChat > 0) {
						switch (iPagerPrimaryPosition) {
							case 0:
								progressBar = softphoneActivity.findViewById(R.id.progressBar0);
								break;
							case 1:
								progressBar = softphoneActivity.findViewById(R.id.progressBar1);
								break;
							case 2:
								progressBar = softphoneActivity.findViewById(R.id.progressBar2);
								break;
							case 3:
								progressBar = softphoneActivity.findViewById(R.id.progressBar3);
								break;
							default:
								break;
						}
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
						if (mHandler != null) {
							if (timerTask8 != null) {
								mHandler.removeCallbacks(timerTask8);
								mHandler.postDelayed(timerTask8, 500);
							}
						}
					} else {
						if (iLastDisplay != -1) {
							iLastDisplay = -1;
							if (mHandler != null) {
								if (timerTask4 != null) {
									mHandler.removeCallbacks(timerTask4);
									mHandler.postDelayed(timerTask4, 120);
								}
							}
						}

						switch (iPagerPrimaryPosition) {
							case 0:
								progressBar = softphoneActivity.findViewById(R.id.progressBar0);
								break;
							case 1:
								progressBar = softphoneActivity.findViewById(R.id.progressBar1);
								break;
							case 2:
								progressBar = softphoneActivity.findViewById(R.id.progressBar2);
								break;
							case 3:
								progressBar = softphoneActivity.findViewById(R.id.progressBar3);
								break;
							default:
								break;
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				}
			}
		}
	}


	private class TimerTask12 extends TimerTask {
		public void run () {
			runOnUiThread(() -> {
				int iVerify;
				if (apps != null) {
					boolean bUpdate = false;
					// Drains every pending verification. The app in use during an active call
					// keeps its state.
					while ((iVerify = apps.CheckVerify()) != -1) {
						if (app.bLog || app.bLog3) Log.e("SoftPhoneActivity", "CheckVerify app " + iVerify);
						DBG_LOG("CheckVerify app " + iVerify);
						if (!SoftphoneDialog.bCallActive ||
								iVerify != SoftphoneDialog.iCurrentApp) {
							apps.SetState(iVerify, AppStates.ST_NULL_IDLE);
							bUpdate = true;
						}
					}
					// Only when a state changed is the display refreshed, skipping the keypad
					// layout, and timerTask1 rescheduled in 500 ms.
					if (bUpdate) {
						boolean bAllIdle = apps.GetAllStates(-1, AppStates.ST_NULL_IDLE);
						if (bAllIdle && iLastDisplay != -1) {
							apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);

							if (iLastDisplay != R.layout.phone_keypada)
								changeDisplay(-1);
						}
						if (mHandler != null) {
							if (timerTask1 != null) {
								mHandler.removeCallbacks(timerTask1);
								mHandler.postDelayed(timerTask1, 500);
							}
						}
					}
				}
			});
		}
	}


	/**
	 * Runs only to null timerTask21, whose presence is the state.
	 */
	private static class TimerTask21 extends TimerTask {
		public void run() {
			timerTask21 = null;
		}
	}

	public boolean checkBackgroundDataRestricted() {
	    ConnectivityManager _manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (_manager == null)
	        return false;
        // The API 24 test short-circuits, so getRestrictBackgroundStatus is never called where it
        // does not exist. A missing service also gives false.
        return (Build.VERSION.SDK_INT >= 24)
				&& (_manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

	public void flagChatActivity(long lChat) {
		if (app.bLog || app.bLog8) Log.e("SoftPhoneActivity", "flagChatActivity chatAct " + SoftPhoneApplication.bChatActive + " lChat " + lChat + " msgStart " + SoftPhoneApplication.bMsgStart);
		DBG_LOG("flagChatActivity chatAct " + SoftPhoneApplication.bChatActive + " lChat " + lChat +
			" msgStart " + SoftPhoneApplication.bMsgStart);
		// With the chat screen open, notification 17 is cancelled. If messaging has started, the
		// existing chat activity is brought to the front instead of stacking a new one.
		if (SoftPhoneApplication.bChatActive) {
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mNM != null)
                mNM.cancel(SoftPhoneApplication.NOTIFICATION_CHAT_ID);

            if (SoftPhoneApplication.bMsgStart) {
                Intent intent = new Intent(app.getAppContext(), ActivityStyledMessages.class);
                intent.setAction(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
            }
		} else {
			softphoneActivity.runOnUiThread(() -> {
				// -1 leaves the stored chat count alone. The main view is only refreshed when it
				// is showing and the count changed.
				if (lChat != -1 && ViewPagerAdapter.lChats != lChat) {
					ViewPagerAdapter.lChats = lChat;
					if (iLastView == R.layout.white_main_keypad)
						updateMainViewElements();
				}
                ChatListFragment.updateAdaptor();
			});
        }
    }

	public void flagChatTyping(int convId, String text) {
		if (app.bLog8) {
			Log.e("SoftPhoneActivity", "flagChatTyping " + convId + " " + text);
			DBG_LOG("flagChatTyping " + convId + " " + text);
		}
		if (SoftPhoneApplication.bChatActive) {
            Intent intent = new Intent(app.getAppContext(), ActivityStyledMessages.class);
            intent.setAction(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("selectedConvId", convId);
			// Concatenation turns a null text into the string "null".
			intent.putExtra("selectedText", "" + text);
			startActivity(intent);
        }
    }

    public void flagChatConvId(int convId) {
        if (app.bLog || app.bLog8) Log.e("SoftPhoneActivity", "flagChatConvId " + convId);
		DBG_LOG("flagChatConvId " + convId);
		if (SoftPhoneApplication.bChatActive) {
            if (SoftPhoneApplication.bMsgStart) {
                Intent intent = new Intent(app.getAppContext(), ActivityStyledMessages.class);
                intent.setAction(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("updatedConvId", convId);
                startActivity(intent);
            }
        }
    }



    // Current State
    /**
     * 1 means a generator was read, 4 means "app-action" was seen, and 5 means all permissions
     * were granted after that.
     */
    public static  int         iConnectionState = 0;





    class MyJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            String   str;
            String[] lines;

            // With no session URL yet, the page is read for the generator. Once the URL is set, it
            // is scanned line by line for the "app-action" marker.
            if (sessionUrl == null) {
                // Take the generator from the content of the "data" div
                int i = html.indexOf("id=\"data\">");
                if (i != -1) {
                    str = html;
                    // The marker `id="data">` is 10 characters long, so this moves i to the first
                    // character of the div's content.
                    i += 10;
                    int j = str.indexOf("</div>", i);

                    // The content must be longer than 20 characters, or no generator is taken and
                    // the state stays as it was. For example, if the marker starts at 100, the
                    // content starts at 110 and the closing div must sit past 130.
                    if ((j != -1) && (j > (i + 20))) {
                        sGenerator = html.substring(i, j);
                        iConnectionState = 1;
                    }
                }
            }
            else {
                str = html;
                lines = str.split("\\n");

                // The loop does not stop at the first match, so every line that contains
                // "app-action" repeats the whole block.
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].contains("app-action") && (app != null)) {
                        SoftPhoneApplication.bCheckGroups = true;
                        SoftPhoneApplication.bCheckSettings = true;
                        app.setIpAddr1(SoftphoneDialog.sUrl);
                        app.setRegName(SoftphoneDialog.sUser);
                        app.setRegPin(SoftphoneDialog.sPin);
                        app.setPbxName2("");
                        bWebView = false;
                        // State 4 is set before the permission checks and stays 4 while any
                        // request is outstanding. Only the branch where every permission is
                        // already granted moves it to 5.
                        iConnectionState = 4;
                        // Permissions are asked for one at a time, in a fixed order: contacts,
                        // microphone, phone state, then notifications. Each request code (1005 to
                        // 1008) is handed back with the result, which tells which permission was
                        // answered.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity,
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    CONTACTS_REQ1);
                        }
                        else
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    AUDIO_REQ1);
                        }
                        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    PHONE_REQ1);
                        }
                        else
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity,
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    NOTIFY_REQ1);
                        }
                        else {
                            iConnectionState = 5;
                            changeDisplay(-1);
                            // Call and SIM state are copied, and handletimein runs, only when a
                            // telephony manager exists.
                            if (SoftPhoneApplication.telephonyManager != null) {
                                // Map the telephony state: off-hook -> 1, ringing -> 2, otherwise 0
                                switch (SoftPhoneApplication.telephonyManager.getCallState()) {
                                    case TelephonyManager.CALL_STATE_IDLE:
                                        SoftPhoneApplication.callState = 0;
                                        break;
                                    case TelephonyManager.CALL_STATE_OFFHOOK:
                                        SoftPhoneApplication.callState = 1;
                                        break;
                                    case TelephonyManager.CALL_STATE_RINGING:
                                        SoftPhoneApplication.callState = 2;
                                        break;
                                    default:
                                        SoftPhoneApplication.callState = 0;
                                        break;
                                }
                                SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                                if (SoftPhoneApplication.softphoneAppDialog != null) SoftPhoneApplication.softphoneAppDialog.handletimein();
                            }
                        }
                    }
                }
            }
        }
    }

    private class SearchWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable mSearch) {
            String search = mSearch.toString();
            // Search text filters contacts on page 2 and users on page 3, and is ignored on every
            // other page.
            if (iPagerPrimaryPosition == CONTACTS_TAB)
            {
                updateContacts(search);
            }
            else
            if (iPagerPrimaryPosition == USERS_TAB)
            {
                updateUsers(search);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    }

    private class TimerTask1 extends TimerTask {

        @Override
        public void run() {

            // run may be called off the UI thread, so views are touched only through
            // runOnUiThread.
            runOnUiThread(() -> {
                doDisplay(true);

                // The users-change flag is cleared only once the adapter exists. Until then the
                // task re-posts itself every 500 ms.
                if (SoftphoneDialog.bUsersChange) {
                    if (vAdapter != null) {
                        SoftphoneDialog.bUsersChange = false;
                        ViewPagerAdapter.bRefreshUsers = true;
                        vAdapter.notifyDataSetChanged();
                    } else if (mHandler != null && timerTask1 != null) {
                        // Removing any pending copy first keeps at most one post of this task
                        // queued.
                        mHandler.removeCallbacks(timerTask1);
                        mHandler.postDelayed(timerTask1, 500);
                    }
                }

            });
        }
    }


    private class TimerTask11 extends TimerTask {

        @Override
        public void run() {

            runOnUiThread(() -> {
                // The heartbeat count is reset to 15 and the heartbeat lock released before
                // settings are opened.
                SoftphoneDialog.iHeartBeatCount = 15;
                SoftphoneDialog.bHeartBeatLock  = false;

                if (SoftPhoneApplication.bCheckSettings || SoftPhoneApplication.bCheckGroups) {
                    // Settings or groups still being checked, try again shortly
                    if ((mHandler != null) && (timerTask11 != null)) {
                        // Removing any pending copy first keeps a single retry queued, 300 ms
                        // apart, until both checks finish.
                        mHandler.removeCallbacks(timerTask11);
                        mHandler.postDelayed(timerTask11, 300);
                    }
                } else {
                    ProgressBar progress = null;
                    // Only pager pages 0 to 3 have a progress bar. Any other page hides nothing.
                    switch (iPagerPrimaryPosition) {
                        case 0:
                            progress = softphoneActivity.findViewById(R.id.progressBar0);
                            break;
                        case 1:
                            progress = softphoneActivity.findViewById(R.id.progressBar1);
                            break;
                        case 2:
                            progress = softphoneActivity.findViewById(R.id.progressBar2);
                            break;
                        case 3:
                            progress = softphoneActivity.findViewById(R.id.progressBar3);
                            break;
                    }
                    if (progress != null) progress.setVisibility(View.GONE);
                    // A null group mode number opens the plain preferences screen, otherwise the
                    // group one. Both use request code 101.
                    if (SoftphoneDialog.sGroupModeNumber == null) {
                        Intent intent = new Intent(context, PrefActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, GET_SETTINGS);
                    } else {
                        Intent intent = new Intent(context, GrpPrefActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, GET_SETTINGS);
                    }
                }
            });
        }
    }

    private class TimerTask2 extends TimerTask {

        @Override
        public void run() {

            // The steps run in a fixed order: release the keyguard, release the three wake locks,
            // stop the phone service, then finish the activity.
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e("SoftPhoneActivity", "TIMER2");
            breakKeyguard(noWL);
            if (SoftPhoneApplication.powerWl != null) {
                // A failed release is caught so the remaining locks are still released. The
                // reference is cleared either way, so a later pass will not release it again.
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                    DBG_LOG("Release powerup wakelock exception");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", Build.MANUFACTURER +" (" + Build.MODEL + ")");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerWl timer 2");
                DBG_LOG(Build.MANUFACTURER +" (" + Build.MODEL + ")");
                DBG_LOG("Release powerWl timer 2");
            }
            if (wakeWl != null) {
                try {
                    wakeWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock exception");
                    DBG_LOG("Release wakelock exception");
                }
                wakeWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock timer 2");
                DBG_LOG("Release wakelock timer 2");
            }
            if (wake2Wl != null) {
                try {
                    wake2Wl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock2 exception");
                    DBG_LOG("Release wakelock2 exception");
                }
                wake2Wl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock2 timer 2");
                DBG_LOG("Release wakelock2 timer 2");
            }
            SoftPhoneApplication.getAppContext().stopPhoneService();
            finish();
        }
    }

    private class TimerTask3 extends TimerTask {

        @Override
        public void run() {
            // Any of these guards aborts the timeout with the wake locks still held: ringing, a
            // failed state check, a focused screen or an active call.
            if (SoftPhoneApplication.bRinging) {
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "TIMER3 fail bRing");
                DBG_LOG("TIMER3 fail bRing");
                return;
            }
            if ((apps != null) && (!apps.GetAllStates(-1, AppStates.ST_NULL_IDLE))) {
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "TIMER3 fail state");
                DBG_LOG("TIMER3 fail state");
                return;
            }
            if (SoftPhoneApplication.bSoftActFocus || SoftPhoneApplication.bMessagesFocus
                    || SoftPhoneApplication.bContactsFocus || SoftPhoneApplication.bDetailsFocus
                    || SoftPhoneApplication.bPrefsFocus || SoftPhoneApplication.bDivFocus
                    || SoftphoneDialog.bCallActive) {
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "TIMER3 fail focus");
                DBG_LOG("TIMER3 fail focus");
                return;
            }
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e("SoftPhoneActivity", "TIMER3");
            DBG_LOG("TIMER3");

            // The dialog is told about the timeout before the keyguard and wake locks are
            // released.
            if (SoftPhoneApplication.softphoneAppDialog != null) SoftPhoneApplication.softphoneAppDialog.handletimeout();

            breakKeyguard(noWL);
            if (SoftPhoneApplication.powerWl != null) {
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                    DBG_LOG("Release powerup wakelock exception");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", Build.MANUFACTURER +" (" + Build.MODEL + ")");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerWl timer 2");
                DBG_LOG(Build.MANUFACTURER +" (" + Build.MODEL + ")");
                DBG_LOG("Release powerWl timer 2");
            }
            if (wakeWl != null) {
                try {
                    wakeWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock exception");
                    DBG_LOG("Release wakelock exception");
                }
                wakeWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock timer 2");
                DBG_LOG("Release wakelock timer 2");
            }
            if (wake2Wl != null) {
                try {
                    wake2Wl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock2 exception");
                    DBG_LOG("Release wakelock2 exception");
                }
                wake2Wl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock2 timer 2");
                DBG_LOG("Release wakelock2 timer 2");
            }
        }
    }

	/**
	 * Posted to mHandler as a plain Runnable. It reloads the list of whichever page is primary
	 * when it fires, so a search typed on one page also reaches the other page.
	 */
    /**
     * This class is static, so it reaches the activity only through the static softphoneActivity
     * reference, and does nothing if that is null.
     */
    private static class TimerTask5 extends TimerTask {

        @Override
        public void run() {

            if (softphoneActivity != null) {
                if (iPagerPrimaryPosition == CONTACTS_TAB)
                {
                    // A null search text is passed to refresh the list without a filter.
                    softphoneActivity.updateContacts(null);
                }
                else
                if (iPagerPrimaryPosition == USERS_TAB)
                {
                    softphoneActivity.updateUsers(null);
                }
            }
            // The field is cleared once the task has run, so a new one can be scheduled.
            timerTask5 = null;
        }
    }

    private class TimerTask6 extends TimerTask {

        @Override
        public void run() {
            // The task drops its own pending post and reference first. A new instance is created
            // only when the chain continues.
            if (timerTask6 != null) {
                mHandler.removeCallbacks(timerTask6);
                timerTask6 = null;
            }
            // A voicemail call stops the chain. So does any layout other than the active or blank
            // call screens.
            if (SoftphoneDialog.bVoicemailCall) return;
            if (iLastDisplay == R.layout.call_active || iLastDisplay == R.layout.call_active_x2) {
                // Blank the call screen and keep checking every 10 seconds
                changeDisplay(R.layout.call_blank);
                // While the call screen shows, it is blanked, and a fresh task checks again 10
                // seconds later.
                timerTask6 = new TimerTask6();
                mHandler.postDelayed(timerTask6, 10000);
            }
            else
            if (iLastDisplay == R.layout.call_blank) {
                // On the blank screen, only the unblanker button is dimmed and no further check is
                // scheduled.
                if (softphoneActivity != null) {
                    softphoneActivity.runOnUiThread(() -> {
                        Button h = (Button) findViewById(R.id.unblanker);
                        if (h != null) h.setBackground(getResources().getDrawable(R.drawable.point_icon_dim));
                    });
                }
            }
        }
    }

}
/* class SoftPhoneActivity */

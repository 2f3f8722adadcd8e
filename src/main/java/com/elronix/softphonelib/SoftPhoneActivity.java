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

/**
 * The activity registers itself as gesture, sensor, click, long-click and refresh listener. If one
 * instance is attached to several views, the single onClick and onLongClick methods must tell
 * those views apart.
 */
public class SoftPhoneActivity extends AppCompatActivity
        implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {
 	
	private static final String TAG = "SoftPhoneActivity";

	private static boolean bKeyboardOpened = false;

    private static int vcode = 3333;

    /**
     * This holds an inner-class instance, so it also keeps the activity that created it reachable
     * for as long as the field is set.
     */
    static SoftphoneApi softphoneApiDialog = null;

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

    public static String linestr2a = "...";
    public static String linestr2b = "";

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

    private static String lastUri = null, lastNumber = null;
    private static String lastLocalContactName = null;
    private static RoundedImageView lastRiv = null;

    public static String sRecentLookupKey = null;
	public static String sFavouriteLookupKey = null;
	public static String sUsersLookupKey = null;
	public static String sContactLookupKey = null;
	
	public static String sDialStr = null;
    public static String sGenerator = null;
    public static int iConnectionState = 0;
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
    public static int memoryGifLimit = 148;
    public static int memoryChatLimit = 190;

    public static SoftPhoneActivity softphoneActivity = null;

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

    public static int iPagerPrimaryPosition = 0;
	public static boolean bCheckDelete = false;
	public static boolean bLoudspeaker = false;
    public static boolean bForeground = false;
    public static boolean soundInit = false;
    public static boolean bStartupRecents = false;
    public static boolean bShowReconnecting = false;

	private static boolean bAccountSettingActive = false;

    public static int iLastDisplay = -1;
    public static int iLastView = -1;

    private static int iInstances = 0;
    public static File lfpAct = null;
    public static BufferedWriter recvlogfileAct = null;

    public static TimerTask timerTask1 = null;
    private static TimerTask timerTask2 = null;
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

    public static CommandBuffer commandBuffer;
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
    static boolean btv5a;
    static boolean btv5b;
    static boolean btv6a;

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
    public static String keypad_number = "";
    static char[] b32_enc = new char[]
            {
                    'A','B','C','D','E','F','G','H',
                    'J','K','L','M','N','P','Q','R',
                    'S','T','U','V','W','X','Y','Z',
                    '2','3','4','5','6','7','8','9'
            };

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

    public static int rivNum = 6;

    static ViewPagerAdapter vAdapter = null;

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
    Animation slideDown;

    SeekBar sb;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;

    private Context context;

    public AsYouTypeFormatter aytf = null;

    boolean slidePermission = false;
    boolean firstCheck = false;

    // ST7066 LCD character codes paired with their character code points
    int[][] ST7066_0B_to_UTF8 = new int[][] {
            {129, 252}, {130, 233}, {131, 226}, {132, 228}, {133, 224}, {134, 229},
            {136, 234}, {137, 235}, {138, 232}, {139, 239}, {140, 238}, {141, 236}, {142, 196}, {143, 197},
            {144, 201}, {145, 230}, {146, 198}, {147, 244}, {148, 246}, {149, 242}, {150, 251}, {151, 249},
            {152, 255}, {153, 214}, {154, 220}, {155, 241}, {156, 209}, {160, 225}, {161, 237}, {162, 243},
            {163, 250}, {170, 195}, {171, 227}, {172, 213}, {173, 245}, {174, 216}, {175, 248}, {178, 176},
            {224, 223} };

    public long val = 0L;
    public long tempVal = 0L;
    public long rnum = 0L;
    public long provServerId = 0L;

}

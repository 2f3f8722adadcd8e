package com.elronix.softphonelib;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import dialog.SoftphoneDialog;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity
                implements GestureDetector.OnGestureListener, SensorEventListener,
                View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static int iLastDisplay = -1;
    public static int iLastView = -1;

    public static AppStates apps = null;
    public static Handler mHandler = null;
    public static int iConnectionState = 0;

    public static boolean bStartupRecents = false;
    public static SoftPhoneActivity softphoneActivity = null;
    public static boolean bNormalExit = false;
    public static int iStartupVoicemail = 0;
    public static String sessionUrl = null;
    public static int iPagerPrimaryPosition;

    private Context context = null;
    public static Toolbar myToolbar = null;

    private static WebView myWebView = null;

    ViewPager vPager = null;

    public static TimerTask timerTask8 = null;
    private static TimerTask timerTask6 = null;

    private SensorManager mSensorManager;
    private Sensor mProximity;


    private static EditText mSearchEt = null;

    static Float dialledDigitOriginalSize = 34.0f;
    static Float dialledDigitDynamicSize = dialledDigitOriginalSize;

    private static SpeedDialHelper dbHelper = null;

    public static boolean bForeground = false;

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
                vPager.setCurrentItem(1);
                iPagerPrimaryPosition = 1;
                SoftPhoneApplication.getAppContext().setPrimaryPage(1);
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
        notificationManager.cancel(11);
        if (bNormalExit) {
            notificationManager.cancel(12);
            notificationManager.cancel(13);
            notificationManager.cancel(17);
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
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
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
            String formatted = SoftPhoneApplication.getAppContext().getSetupUrl();
            myWebView.loadUrl(formatted);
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
                    SoftphoneDialog.mToneGen.startTone(94, 60);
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
        int measuredTextSize = etext.getWidth();

        // shrink the text until the number fits the field
        while (f > measuredTextSize) {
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

}

package com.elronix.softphonelib;

import android.Manifest;
import android.app.Service;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SoftPhoneActivity extends AppCompatActivity implements
        GestureDetector.OnGestureListener,
        SensorEventListener,
        View.OnClickListener,
        View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener
{
    static boolean bSetPairViewElements = true;
    private static boolean bWebView = false;
    public static int iLastView = -1;
    private static int vcode = 3333;
    public static int iConnectionState = 0;
    public static SoftPhoneActivity softphoneActivity = null;
    public static int iLogCount = 0;
    private SoftPhoneApplication app;

    RequestQueue ReqQueue;

    String reqURL;
    String reqDom;
    String altReqURL;
    String altReqPair;
    public long provServerId;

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
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1005);
                } else
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1006);
                    } else
                    {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                        {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1007);
                        } else
                        {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                            {
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                                {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1008);
                                } else
                                {
                                    iConnectionState = 5;
                                    changeDisplay(-1);
                                    if (SoftPhoneApplication.telephonyManager != null)
                                    {
                                        switch (SoftPhoneApplication.telephonyManager.getCallState())
                                        {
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
                                        ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_CONTACTS}, 1005);
                                    }
                                    else
                                    {
                                        if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                                        {
                                            ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 1006);

                                        }
                                        else
                                        {
                                            if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                                            {
                                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1007);
                                            }
                                            else
                                            {
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                                                {
                                                    if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                                                    {
                                                        ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1008);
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
            int pos0 = 0;
            int pos1 = resp.lastIndexOf("<setupUrl>");
            int pos2 = resp.lastIndexOf("</setupUrl>");
            if ((pos1 != -1) && (pos2 != -1))
            {
                pos1 += "<setupUrl>".length();
                String pausResp = resp.substring(pos1, pos2);
                if (pausResp.length() >= 12)
                {
                    pausResp = pausResp.replace("http:", "https:");
                    if (pausResp.endsWith("/"))
                    {
                        pausResp = pausResp.substring(0, pausResp.length() - 1);
                    }
                    if (SoftPhoneApplication.bLog2)
                    {
                        Log.e("SoftPhoneActivity", "url: " + pausResp);
                    }
                    app.setSetupUrl(pausResp);
                    pos0 = 1;
                }
            }
            pos1 = resp.lastIndexOf("<baseUrl>");
            pos2 = resp.lastIndexOf("</baseUrl>");
            if ((pos1 != -1) && (pos2 != -1))
            {
                pos1 += "<baseUrl>".length();
                String pausResp = resp.substring(pos1, pos2);
                if (pausResp.length() >= 12)
                {
                    pausResp = pausResp.replace("http:", "https:");
                    if (pausResp.endsWith("/"))
                    {
                        pausResp = pausResp.substring(0, pausResp.length() - 1);
                    }
                    if (SoftPhoneApplication.bLog2)
                    {
                        Log.e("SoftPhoneActivity", "url: " + pausResp);
                    }
                    app.setBaseUrl(pausResp);
                }
                else
                {
                    pos0 = 0;
                }
            }
            else
            {
                pos0 = 0;
            }
            pos1 = resp.lastIndexOf("<settingsUrl>");
            pos2 = resp.lastIndexOf("</settingsUrl>");
            if ((pos1 != -1) && (pos2 != -1))
            {
                pos1 += "<settingsUrl>".length();
                String pausResp = resp.substring(pos1, pos2);
                if (pausResp.length() >= 12)
                {
                    pausResp = pausResp.replace("http:", "https:");
                    if (pausResp.endsWith("/"))
                    {
                        pausResp = pausResp.substring(0, pausResp.length() - 1);
                    }
                    if (SoftPhoneApplication.bLog2)
                    {
                        Log.e("SoftPhoneActivity", "url: " + pausResp);
                    }
                    app.setSettingsUrl(pausResp);
                }
                else
                {
                    pos0 = 0;
                }
            }
            else
            {
                pos0 = 0;
            }
            pos1 = resp.lastIndexOf("<authSessionUrl>");
            pos2 = resp.lastIndexOf("</authSessionUrl>");
            if ((pos1 != -1) && (pos2 != -1))
            {
                pos1 += "<authSessionUrl>".length();
                String pausResp = resp.substring(pos1, pos2);
                if (pausResp.length() >= 12)
                {
                    pausResp = pausResp.replace("http:", "https:");
                    if (pausResp.endsWith("/"))
                    {
                        pausResp = pausResp.substring(0, pausResp.length() - 1);
                    }
                    if (SoftPhoneApplication.bLog2)
                    {
                        Log.e("SoftPhoneActivity", "url: " + pausResp);
                    }
                    app.setAuthSessionUrl(pausResp);
                }
                else
                {
                    pos0 = 0;
                }
            }
            else
            {
                pos0 = 0;
            }
            pos1 = resp.lastIndexOf("<authUserRegistrationUrl>");
            pos2 = resp.lastIndexOf("</authUserRegistrationUrl>");
            if ((pos1 != -1) && (pos2 != -1))
            {
                pos1 += "<authUserRegistrationUrl>".length();
                String pausResp = resp.substring(pos1, pos2);
                if (pausResp.length() >= 12)
                {
                    pausResp = pausResp.replace("http:", "https:");
                    if (pausResp.endsWith("/"))
                    {
                        pausResp = pausResp.substring(0, pausResp.length() - 1);
                    }
                    if (SoftPhoneApplication.bLog2)
                    {
                        Log.e("SoftPhoneActivity", "url: " + pausResp);
                    }
                    app.setAuthUserUrl(pausResp);
                }
                else
                {
                    pos0 = 0;
                }
            }
            else
            {
                pos0 = 0;
            }
            if (pos0 == 0)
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
}

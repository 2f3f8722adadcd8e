package com.elronix.softphonelib;

import Helper.ChatEdit;
import Helper.ContactHelper;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import dialog.SoftphoneDialog;
import java.util.Locale;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener,View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {
	public static AppStates apps = null;
	/**
	 * -1 means no layout has been selected yet.
	 */
	public static int iLastDisplay = -1;    // remember which display layout is selected
	private Context context;

	public static Handler mHandler;
	public static TimerTask timerTask1;
	private static TimerTask timerTask6;

	private SoftPhoneApplication app;

	/**
	 * Number of drawables getProfileThumb spreads numbers over, profile0 to profile5.
	 */
	public static int rivNum = 6;

    static SoftphoneApi softphoneApiDialog;

    public AsYouTypeFormatter aytf = null;


    public class SoftphoneApi {

        /**
         * Each command goes out as a two byte frame: marker 99, then the command code. Codes must
         * therefore fit in a signed byte, up to 127.
         */
        void doCommand(int command) {

            context.getPackageManager();
            if (SoftPhoneApplication.bLog2) {
                Log.e("SoftPhoneActivity", "doCommand " + command);
            }

            final byte[] aExCmd = new byte[2];
            aExCmd[0] = (byte) 99; // signal command !
            aExCmd[1] = (byte) command;

            sendApiCommand(aExCmd);
        }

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
					nm.cancel(15);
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
				nm.cancel(16);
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
                                                tv.setText((String) SoftphoneDialog.MSNName.get(i) + " (" + (String) SoftphoneDialog.MSNNumber.get(i) + ")");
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
						iLastDisplay == R.layout.call_active) {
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
		    case 0:
		        if (SoftPhoneApplication.bLog) {
		            Log.e("SoftPhoneActivity", "breakKeyguard noWL");
		        }
		        DBG_LOG("breakKeyguard noWL");
		        break;
			case 1:
		        if (SoftPhoneApplication.bLog) {
					Log.e("SoftPhoneActivity", "breakKeyguard partialWL");
				}
				DBG_LOG("breakKeyguard partialWL");
				break;
		    case 2:
		        if (SoftPhoneApplication.bLog) {
		            Log.e("SoftPhoneActivity", "breakKeyguard full");
		        }
		        DBG_LOG("breakKeyguard full");
		        break;
		    case 3:
		        if (SoftPhoneApplication.bLog) {
		            Log.e("SoftPhoneActivity", "breakKeyguard ringWL");
		        }
		        DBG_LOG("breakKeyguard ringWL");
		        break;
            case 4:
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

			if ((nWl == 2) || (nWl == 3)) {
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
                if (nWl == 4) {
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
    public long provServerId;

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
    	    PhoneNumberUtil x = PhoneNumberUtil.getInstance();
			PhoneNumberOfflineGeocoder geocoder = PhoneNumberOfflineGeocoder.getInstance();
            Phonenumber.PhoneNumber y = x.parse(out, Locale.getDefault().getCountry());

            if (!(x.getNumberType(y) == PhoneNumberUtil.PhoneNumberType.UNKNOWN)) {
				CharSequence description = geocoder.getDescriptionForValidNumber(y, Locale.getDefault());
				Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
			} else {
				// short local number: retry with national and area prefix
				if (out.length()>4 && out.length()<9) {
					Phonenumber.PhoneNumber yLocal = x.parse(SoftphoneDialog.sNational + SoftphoneDialog.sArea + out , Locale.getDefault().getCountry());
					if (!(x.getNumberType(yLocal) == PhoneNumberUtil.PhoneNumberType.UNKNOWN)) {
						CharSequence description = geocoder.getDescriptionForValidNumber(yLocal, Locale.getDefault());
						Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
					}
				}
			}
    	     // Brackets the group after the country code. For "+49 30 1234" the first group holds
    	     // "49", so the spaces around "30" become "(" and ")", giving "+49(30)1234".
    	     if (y.hasCountryCode()&&y.hasNationalNumber()) {
    	        String countryCode = String.valueOf(y.getCountryCode());
    	        int sci0 = out.indexOf(' ');
    	        int sci1 = -1; int sci2 = -1;
    	        if (sci0!=-1) {
                   sci1 = out.indexOf(' ', sci0+1);
                }
    	        if (sci1!=-1) {
    	             sci2 = out.indexOf(' ',sci1+1);
    	        }
    	        String ah = "";
    	        String ye = "";
                if (sci0!=-1) {
    	            ah = ah + out.substring(0,sci0);
    	            if (sci1!=-1) {
                       ye = ye + out.substring(sci0+1, sci1);
                    }
    	        }
                // cci: position of the opening bracket, cce: position of the closing bracket
                int cci;
                int cce;
                // contains is a substring test, so a group such as "0049" also matches country
                // code 49.
                if (ah.contains(countryCode)) {
                    cci = sci0;
                    cce = sci1;
                } else if (ye.contains(countryCode)) {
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


}

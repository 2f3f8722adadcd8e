package com.elronix.softphonelib;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.nio.charset.StandardCharsets;

/**
 * Activity that shows the call, dialpad and activation screens, decodes the packed API messages
 * for them and raises the call-waiting notification. Most of its state is static, so it is shared
 * by every instance.
 */
public class SoftPhoneActivity extends AppCompatActivity
		implements GestureDetector.OnGestureListener,SensorEventListener,View.OnClickListener,View.OnLongClickListener,SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Layout id of the screen shown last. -1 matches no layout id, so every layout check below
	 * fails until a screen has been set.
	 */
	public static int iLastDisplay = -1;
	public static boolean bLoudspeaker = false,
                    	  bShowReconnecting;

	static ViewPagerAdapter vAdapter;

	public static AppStates apps = null;

	public static int toast1Count = 3;

	Animation scaleUp;
	Animation slideSide;

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		Cursor cursor;
		
		if (SoftPhoneApplication.bLog2) Log.e("SoftPhoneActivity","onActivityResult reqCode "+reqCode);
		
		switch (reqCode) {
		case 100:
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

		case 109:	// battery optimisation request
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

		case 110:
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
				// are signed, so a length of 128 or more becomes negative and fails the check at
				// 179.
				iLen = apiMsgBuff[i+1] + 2;
				break;
				
			case 5:	//GOTOFRONT_RESP
				goToFront();
				iLen = 2;
				break;
				
			case 18:	//CLASSNAMRESP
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

			case 33:	//STATUS_IND 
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

	int ST7066_0B_to_UTF8[][];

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
    		if ((apps.GetAllStates(SoftphoneDialog.iCurrentApp, 0)) && !SoftphoneDialog.bVoicemailCall)	{	//not an announcement line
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

			if (!apps.GetAllStates(SoftphoneDialog.iCurrentApp, 0)) {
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

		// Only state 11 clears the display-update flag here.
		if ((apps != null) && apps.GetDisplayUpdate(SoftphoneDialog.iCurrentApp)) {	//display updated ?
			if (apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 11, false)) {
				apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, false);

				int pager;
				String myNum;
				pager = apps.GetAppearance(11);
				if (pager != -1) {
					myNum=apps.GetNumber(pager);

					// The toast shows only before any screen has been set and while toast1Count is
					// positive. The count is not changed here.
					if ((myNum != null) && (iLastDisplay == -1) && (toast1Count > 0)) {
						Toast.makeText(this,getResources().getString(R.string.press_retrieve) + " " + myNum, Toast.LENGTH_SHORT).show();
					}
				}
			} else if (apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 6, false)) {
				String myNum;
				int pos;

				// Looks for an app in state 6 with the false flag first and falls back to true.
				pos = apps.GetAppInState(-1, 6, false);

				if (pos == -1) pos = apps.GetAppInState(-1, 6, true);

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
										mNotificationManager.notify(14, mBuilder.build());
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
						mNotificationManager.cancel(14);
					}
				}

				// Once a hold change is seen with every app in state 0, all four tabs are flagged
				// for refresh and the pager adapter is told its data changed.
				if (apps.GetAllStates(-1, 0)) {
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
}

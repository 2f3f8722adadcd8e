package com.elronix.softphonelib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import dialog.SoftphoneDialog;
import java.util.Comparator;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener,
		SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener
{
	public static int iPagerPrimaryPosition = 0;
	public static int iLastDisplay = -1;
    public static int iLastView = -1;
    private Context context;
    private SoftPhoneApplication app;
	public static Handler mHandler;
	public static TimerTask timerTask1 = null;
	private static TimerTask timerTask3 = null;
	public static TimerTask timerTask4 = null;
	public static TimerTask timerTask8 = null;
	private static TimerTask timerTask9 = null;
	public static TimerTask timerTask20 = null;
	public static TimerTask timerTask21 = null;
	public static int iConnectionState = 0;
    public static AppStates apps = null;
    public static SoftPhoneActivity softphoneActivity = null;
    public static int iStartupVoicemail = 0;
    public static boolean bShowReconnecting;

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
			if (!apps.GetAllStates(-1, 0)) {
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
							String BACK = "android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS";
							intent.setAction(BACK);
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

	/**
	 * Retries every 500 ms until the phone service starts and both the dialog and the activity
	 * exist. The activity is handed to the dialog on every attempt.
	 */
	private static class TimerTask9 extends TimerTask {
		public void run() {
			if (SoftPhoneApplication.softphoneAppDialog != null) {
				if (softphoneActivity != null)
					SoftPhoneApplication.softphoneAppDialog.setDialogActivity(softphoneActivity);
			}
			if (!SoftPhoneApplication.getAppContext().startPhoneService()
					|| SoftPhoneApplication.softphoneAppDialog == null
					|| softphoneActivity == null) {
				if (mHandler != null) {
					if (timerTask9 != null) {
						mHandler.removeCallbacks(timerTask9);
						mHandler.postDelayed(timerTask9, 500);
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
							apps.SetState(iVerify, 0);
							bUpdate = true;
						}
					}
					// Only when a state changed is the display refreshed, skipping the keypad
					// layout, and timerTask1 rescheduled in 500 ms.
					if (bUpdate) {
						boolean iSent = apps.GetAllStates(-1, 0);
						if (iSent && iLastDisplay != -1) {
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

	private class TimerTask20 extends TimerTask {
		public void run() {

			// Cleared first so a new reconnect task can be created while this one runs.
			timerTask20 = null;

			bShowReconnecting = true;
			SoftphoneDialog.bRetryConnection = true;

			// timerTask21 only clears its own field after 5 s, so a non-null value marks the 5
			// seconds after a reconnect. A second reconnect inside that window does not restart
			// it.
			if (timerTask21 == null) {
				timerTask21 = new TimerTask21();
				if (mHandler != null) {
					mHandler.removeCallbacks(timerTask21);
					mHandler.postDelayed(timerTask21, 5000);
				}
			}
			runOnUiThread(() -> doDisplay(true));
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
                mNM.cancel(17);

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

	public class SoftphoneApi {
		void doCommand(int iCommand)
		{
			context.getPackageManager();
			if (app.bLog2) Log.e("SoftPhoneActivity", "doCommand " + iCommand);
			byte[] bArray = new byte[2];
			int i = 0;
			bArray[i++] = 'c';
			// The cast keeps only the low 8 bits, so commands above 255 wrap, e.g. 300 is sent as
			// 44. The frame is always two bytes: 'c' then the command.
			bArray[i++] = (byte) iCommand;
			sendApiCommand(bArray);
		}
	}
}

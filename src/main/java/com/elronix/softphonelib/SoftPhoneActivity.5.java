package com.elronix.softphonelib;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.TimerTask;

/**
 * Call-screen activity. Its static fields hold display state that doDisplay reads, and that a
 * delayed retry reads again later.
 */
public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener,
        SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * When true, the reconnecting strings replace the party name and status lines, and the photo
     * code still runs.
     */
    public static boolean bShowReconnecting = false;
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
    public static int displayHeight;
    /**
     * Status text for lineb in states 5 and 3. It is trimmed before display.
     */
    public static String linestr2a = "...";
    /**
     * Extra calling_active text. It is used only when longer than one character.
     */
    public static String linestr2b = "";
    public static Handler mHandler;
    /**
     * Reposted on mHandler 300 ms after a line is found not yet laid out, so doDisplay can run
     * again.
     */
    public static TimerTask timerTask1;
    public static AppStates apps = null;
    private SoftPhoneApplication app;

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
                if (SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 9
                        || SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 0) {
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
                    if ((SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 5
                            || SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 3)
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
                    int i = SoftPhoneActivity.apps.GetAppInState(SoftphoneDialog.iCurrentApp, 11, false);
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
                    if (SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 9
                            || SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 0) {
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
                        if ((SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 5
                                || SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 3)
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
                            i = SoftPhoneActivity.apps.GetAppInState(SoftphoneDialog.iCurrentApp, 11, false);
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
}

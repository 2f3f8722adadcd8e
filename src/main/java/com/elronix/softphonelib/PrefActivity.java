/*
 * Builds the settings screen from R.xml.preferences and fills each row's summary from values held
 * by SoftPhoneApplication and static PBX state in SoftphoneDialog. Rows that depend on the PBX
 * (CLI, DND, dna_time and the three diversions) are disabled while
 * SoftphoneDialog.bPbxSocketConnected is false. When it is true, the diversion rows, along with
 * the ringtone, logout and advanced rows, send clicks to onPreferenceClick, which opens the
 * ringtone picker or another activity. onWindowFocusChanged redraws the summaries each time the
 * screen regains focus and sets the shared heartbeat fields. onActivityResult stores a picked
 * ringtone and refreshes its row.
 */
package com.elronix.softphonelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import dialog.SoftphoneDialog;

public class PrefActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    private static final String TAG = "PREF";
    /**
     * Taken from the application in onCreate. onWindowFocusChanged skips its summary refresh while
     * this is still null. Ringtone summaries read the key "ringTonePref" from it and fall back to
     * SoftPhoneApplication.ringUriPath.
     */
    private SharedPreferences spref = null;
    /**
     * onActivityResult acts only on results with this request code, so the DIV, DNA and DOB
     * settings results started below are not handled there.
     */
    private static final int GET_RINGTONE_REQ = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call. Each lookup below is
        // null-checked, so a key missing from the XML is simply skipped.
        addPreferencesFromResource(R.xml.preferences);
        spref = SoftPhoneApplication.getAppContext().getPrefs();
        Preference pref;

        SwitchPreference cliPref = (SwitchPreference) findPreference("CLI");
        if (cliPref != null) {
            // When connected, the enabled state from the XML is left unchanged; only a missing PBX
            // connection greys the switch out.
            if (!SoftphoneDialog.bPbxSocketConnected)
                cliPref.setEnabled(false);
        }

        SwitchPreference dndPref = (SwitchPreference) findPreference("DND");
        if (dndPref != null) {
            if (!SoftphoneDialog.bPbxSocketConnected)
                dndPref.setEnabled(false);
        }

        Preference dnaPref = findPreference("dna_time");
        if (dnaPref != null) {
            if (SoftphoneDialog.bPbxSocketConnected) {
                // Appends the second ring destination only when one is set. For example, time 20
                // with destination 201 gives "20s ▶ 201", and an empty destination gives "20s".
                if (SoftPhoneApplication.getAppContext().getRingDest2().length() > 0)
                    dnaPref.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s ▶ "+SoftPhoneApplication.getAppContext().getRingDest2());
                else
                    dnaPref.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s");
            }
            else {
                dnaPref.setEnabled(false);
            }
        }

        Preference divertPref = findPreference("forward_all");
        if (divertPref != null) {
            if (SoftphoneDialog.bPbxSocketConnected) {
                // A click listener is attached only while connected; a disabled row gets none.
                divertPref.setOnPreferenceClickListener(this);

                // A setting of "0" shows the localized "disabled" text. Any other value shows the
                // destination after an arrow, for example "▶ 200".
                if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0"))
                    divertPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                else
                    divertPref.setSummary("▶ " + SoftPhoneApplication.getAppContext().getDIVDest());
            }
            else {
                divertPref.setEnabled(false);
            }
        }

        divertPref = findPreference("forward_noans");
        if (divertPref != null) {
            if (SoftphoneDialog.bPbxSocketConnected) {
                divertPref.setOnPreferenceClickListener(this);

                // The no-answer diversion also shows the no-answer time, for example "20s ▶ 301".
                if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0"))
                    divertPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                else
                    divertPref.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s ▶ "+SoftPhoneApplication.getAppContext().getDNADest());
            }
            else {
                divertPref.setEnabled(false);
            }
        }

        divertPref = findPreference("forward_busy");
        if (divertPref != null) {
            if (SoftphoneDialog.bPbxSocketConnected) {
                divertPref.setOnPreferenceClickListener(this);

                if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0"))
                    divertPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                else
                    divertPref.setSummary("▶ " + SoftPhoneApplication.getAppContext().getDOBDest());
            }
            else {
                divertPref.setEnabled(false);
            }
        }

        pref = findPreference("ringToneKey");
        if (pref != null) {
            // The stored URI string is turned into a readable title by getRingToneTitle.
            pref.setSummary(getRingToneTitle(spref.getString("ringTonePref", SoftPhoneApplication.ringUriPath)));
            pref.setOnPreferenceClickListener(this);
        }

        pref = findPreference("extn_setting");
        if (pref != null) {
            // The user block appears only when both extension and name are non-null; otherwise the
            // row shows the app version instead.
            if (SoftPhoneApplication.sMyExtn != null && SoftPhoneApplication.sMyName != null) {
                pref.setSummary(getResources().getString(R.string.user_number) + ": " + SoftPhoneApplication.sMyExtn+"\n"+
                        getResources().getString(R.string.user_name) + ": " + SoftPhoneApplication.sMyName + "\n\n" +
                        getResources().getString(R.string.system_name) + ": " + SoftphoneDialog.sSystemInfo );
            }
            else {
                // Concatenating with "" turns the version value into a String for setSummary.
                String version = "" + SoftPhoneApplication.getAppContext().getAppVersion();
                pref.setSummary(version);
            }
        }

        // The group row is enabled only when the device list exists and is non-empty; otherwise it
        // keeps the state set in the XML.
        if (SoftPhoneActivity.grpdevices != null)
        if (SoftPhoneActivity.grpdevices.size() != 0) {
            pref = findPreference("group_setting");
            if (pref != null) {
                pref.setEnabled(true);
                String groupstr = "";
                grpDevices dev;

                for (int i = 0; i < SoftPhoneActivity.grpdevices.size(); i++) {
                    dev = SoftPhoneActivity.grpdevices.get(i);
                    // Each device adds one line, and a leader gets a leading asterisk. For
                    // example, leader 500 named Sales gives "    *Grp: 500  [Sales]\n".
                    if (dev.getLeader())
                        groupstr = groupstr.concat("    *Grp: " + dev.getNumber() + "  [" + dev.getName() + "]\n");
                    else
                        groupstr = groupstr.concat("    Grp: " + dev.getNumber() + "  [" + dev.getName() + "]\n");
                }
                pref.setSummary(groupstr);
            }
        }

        pref = findPreference("logOut");
        if (pref != null)
            pref.setOnPreferenceClickListener(this);

        pref = findPreference("advanced");
        if (pref != null)
            pref.setOnPreferenceClickListener(this);

        // Entries come from the parallel lists NSIdx (values) and NSName (labels), so NSName must
        // hold at least as many items as NSIdx. The summary shows the label whose value equals
        // getNS(), or stays empty if none matches.
        ListPreference list = (ListPreference) findPreference("ns_setting");
        if (list != null) {
            if (SoftphoneDialog.NSIdx.size() == 0)
                list.setEnabled(false);
            else {
                String[] nsName = new String[SoftphoneDialog.NSIdx.size()];
                String[] nsIdx  = new String[SoftphoneDialog.NSIdx.size()];
                String   nsname = "";
                String   nsvalue = SoftPhoneApplication.getAppContext().getNS();

                for (int i = 0; i < SoftphoneDialog.NSIdx.size(); i++) {
                    nsName[i] = SoftphoneDialog.NSName.get(i);
                    nsIdx[i] = SoftphoneDialog.NSIdx.get(i);
                    if (SoftphoneDialog.NSIdx.get(i).equals(nsvalue))
                        nsname = SoftphoneDialog.NSName.get(i);
                }
                list.setEntries(nsName);
                list.setEntryValues(nsIdx);
                list.setSummary(nsname);
            }
        }

        Window window = getWindow();

        // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Setting FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and clearing the translucent flag are both
        // needed for setStatusBarColor to have an effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // finally change the color
        window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));

        // Applies only from API 24 upward.
        if (Build.VERSION.SDK_INT > 23) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Logs only when either debug flag is set.
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
            Log.e(TAG, "onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Publishes this screen's focus state as an application-wide flag.
        SoftPhoneApplication.bPrefsFocus = hasFocus;

        /* Refresh the summaries when the screen regains focus */
        if (hasFocus && spref != null) {
            Preference dnaPref = findPreference("dna_time");
            if (dnaPref != null) {
                if (SoftPhoneApplication.getAppContext().getRingDest2().length() > 0)
                    dnaPref.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s ▶ "+SoftPhoneApplication.getAppContext().getRingDest2());
                else
                    dnaPref.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s");

                // The cast assumes "dna_time" is an EditTextPreference. Its field is set to
                // numeric input each time focus returns.
                EditTextPreference mytextPref = (EditTextPreference) dnaPref;
                EditText textfield = mytextPref.getEditText();
                textfield.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            Preference divertPref = findPreference("forward_all");
            if (divertPref != null) {
                if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0"))
                    divertPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                else
                    divertPref.setSummary("▶ " + SoftPhoneApplication.getAppContext().getDIVDest());
            }

            divertPref = findPreference("forward_noans");
            if (divertPref != null) {
                if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0"))
                    divertPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                else
                    divertPref.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s ▶ "+SoftPhoneApplication.getAppContext().getDNADest());
            }

            divertPref = findPreference("forward_busy");
            if (divertPref != null) {
                if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0"))
                    divertPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                else
                    divertPref.setSummary("▶ " + SoftPhoneApplication.getAppContext().getDOBDest());
            }

            Preference rTonePref = findPreference("ringToneKey");

            if (rTonePref != null) {
                rTonePref.setSummary(getRingToneTitle(spref.getString("ringTonePref", SoftPhoneApplication.ringUriPath)));
            }
        }

        // Focus gain and focus loss write opposite pairs to the shared heartbeat fields: 15 and
        // unlocked while shown, 3 and locked while hidden. Only a focus gain while disconnected
        // also sets bRetryConnection and bPingedAlive.
        if (hasFocus) {
            SoftphoneDialog.iHeartBeatCount = 15;
            SoftphoneDialog.bHeartBeatLock = false;

            if (!SoftphoneDialog.bPbxSocketConnected) {
                SoftphoneDialog.bRetryConnection = true;
                SoftPhoneApplication.bPingedAlive = true;
            }
        }
        else {
            SoftphoneDialog.iHeartBeatCount = 3;
            SoftphoneDialog.bHeartBeatLock = true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A picker result with a null picked URI means Silent was chosen; the else branch below
        // handles that case.
        if (resultCode == RESULT_OK && requestCode == GET_RINGTONE_REQ) {
            Uri uri = intent
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String cur_ring_uri = SoftPhoneApplication.getAppContext().getRingTone();

            if (uri != null) {
                String uriString = uri.toString();

                // Picking the ringtone already stored returns early, with no store and no
                // reset_Ringtones call.
                if (uriString.equals(cur_ring_uri))
                    return;

                // The parsed default URI is compared by value, so the default is always stored as
                // the exact ringUriPath string that getRingToneTitle recognises.
                if (uri.equals(Uri.parse(SoftPhoneApplication.ringUriPath)))
                    SoftPhoneApplication.getAppContext().setRingTone(SoftPhoneApplication.ringUriPath);
                else
                    SoftPhoneApplication.getAppContext().setRingTone(uriString);

                Preference rTonePref = findPreference("ringToneKey");

                if (rTonePref != null) {
                    rTonePref.setSummary(getRingToneTitle(spref.getString("ringTonePref", SoftPhoneApplication.ringUriPath)));
                }
                // The ringtones are reset after every change that is actually stored.
                SoftPhoneApplication.getAppContext().reset_Ringtones();
            } else {
                // Silent clears the stored ringtone to "" and shows "none" only if something was
                // stored; an already-empty value changes nothing.
                if (cur_ring_uri.length() != 0) {
                    SoftPhoneApplication.getAppContext().setRingTone("");
                    Preference rTonePref = findPreference("ringToneKey");
                    if (rTonePref != null)
                        rTonePref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.none));
                    SoftPhoneApplication.getAppContext().reset_Ringtones();
                }
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Don't respond to clicks while there is no app dialog
        if (SoftPhoneApplication.softphoneAppDialog == null) {
            return false;
        }

        // Preference "ringToneKey" is the row displaying ring tone
        if (preference.getKey().compareTo("ringToneKey") == 0) {
            //  Here, show Ring Tone dialog
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

            // The current ringtone is preselected in the picker only when one is stored; "" is the
            // value kept for silent.
            if (!SoftPhoneApplication.getAppContext().getRingTone().equals("")) {
                Uri uri = Uri.parse(SoftPhoneApplication.getAppContext().getRingTone());
                intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                        true);
                intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        uri);
            }

            // The picker's Default entry maps to the app's own ringUriPath, which onActivityResult
            // and getRingToneTitle both test for.
            intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    Uri.parse(SoftPhoneApplication.ringUriPath));

            startActivityForResult(intent, GET_RINGTONE_REQ);
            return true;

        } else if (preference.getKey().compareTo("logOut") == 0) {
            // Only a toast is shown here; the logout request below is still sent.
            if (SoftPhoneApplication.registration_debug != 0) {
                Toast.makeText(this, "Warning! You cannot logout with this debug version",
                        Toast.LENGTH_LONG).show();
            }

            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities stacked above an existing
            // SoftPhoneActivity, including this one, and delivers the "MDS_Prefs" extra with value
            // "logout" to it.
            Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("MDS_Prefs", "logout");
            startActivity(intent);
        } else if (preference.getKey().compareTo("advanced") == 0) {
            Intent intent = new Intent(getApplicationContext(), AdvActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (preference.getKey().compareTo("forward_all") == 0) {
            Intent intent = new Intent(getApplicationContext(), DivActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The diversion screens are started for a result with SoftPhoneActivity's request
            // codes. Their summaries here are refreshed by onWindowFocusChanged when this screen
            // comes back to the front.
            startActivityForResult(intent, SoftPhoneActivity.DIV_SETTINGS);
        } else if (preference.getKey().compareTo("forward_noans") == 0) {
            Intent intent = new Intent(getApplicationContext(), DnaActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, SoftPhoneActivity.DNA_SETTINGS);
            return true;
        } else if (preference.getKey().compareTo("forward_busy") == 0) {
            Intent intent = new Intent(getApplicationContext(), DobActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, SoftPhoneActivity.DOB_SETTINGS);
            return true;
        }

        // Reached for unmatched keys and after the logout, advanced and forward_all branches,
        // which reach this same return.
        return false;
    }

    /**
     * Resolves a stored ringtone URI string into display text. A URI that RingtoneManager cannot
     * resolve, or an empty string, gives "none". The app's default URI gives the defRingTone
     * label, and anything else gives the ringtone's own title.
     */
    private String getRingToneTitle(String rRingToneString) {

        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(rRingToneString));
        if (ringtone == null) {
            return SoftPhoneApplication.getAppContext().getResources().getString(R.string.none);

        } else {
            if (rRingToneString.length() > 0) {
                if (rRingToneString.equals(SoftPhoneApplication.ringUriPath))
                    return getResources().getString(R.string.defRingTone);
                else
                    return ringtone.getTitle(this);
            } else {
                return SoftPhoneApplication.getAppContext().getResources().getString(R.string.none);
            }
        }
    }

}

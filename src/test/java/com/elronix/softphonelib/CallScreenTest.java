package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.Sensor;
import android.os.Build;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import dialog.SoftphoneDialog;

/** Jobs 33 and 35 and the blanker: the call screen during a call with 202 through the PBX stand-in. */
@RunWith(AppTestRunner.class)
public class CallScreenTest extends AppTestBase {
    {
        fewerFrames = false;    // the blanker needs every frame
    }


    void proximity(float cm) {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[]{cm}).build());
        idle(200);
    }

    /** The call screen blanks after its time; the unblank button and the proximity sensor bring it back. */
    @Test
    public void blankerAndProximity() throws Exception {
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        connectedTo202();
        idle(31000);
        assertEquals(R.layout.call_blank, SoftPhoneActivity.iLastView);
        click(R.id.unblanker);
        assertEquals(R.layout.call_active, SoftPhoneActivity.iLastDisplay);
        proximity(0);                 // at the ear: no blanking
        idle(31000);
        assertEquals(R.layout.call_active, SoftPhoneActivity.iLastDisplay);
        proximity(5);                 // away again: blanks 10 s later
        idle(10500);
        assertEquals(R.layout.call_blank, SoftPhoneActivity.iLastDisplay);
        proximity(5);
        assertEquals(R.layout.call_active, SoftPhoneActivity.iLastDisplay);
    }

    /** Job 33: hold on a locked, secured phone asks for biometrics; error and failure leave it locked, success unlocks. */
    @Test
    public void biometricUnlockBeforeHold() throws Exception {
        connectedTo202();
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        shadowOf(km).setinRestrictedInputMode(true);
        shadowOf(km).setIsDeviceLocked(true);
        shadowOf(km).setIsDeviceSecure(true);
        shadowOf(km).setKeyguardLocked(true);
        click(R.id.pause);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle(100);
        assertEquals(app.getString(R.string.authenFail), toast());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        idle(100);
        assertEquals(app.getString(R.string.authenErr) + ": Too many attempts", toast());
        assertFalse(SoftPhoneActivity.bUnlocked);
        click(R.id.pause);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(100);
        assertEquals(app.getString(R.string.authenSuccess), toast());
        assertTrue(SoftPhoneActivity.bUnlocked);
        assertFalse(pbx.log.toString().contains("< HOLD"));
        click(R.id.pause);
        waitFor("held", () -> pbx.log.toString().contains("< HOLD 1"));
    }

    /** On Android 10 strong biometrics with the device credential is refused by the library; weak ones are asked for. */
    @Test
    public void android10PromptAllowsWeakBiometrics() throws Exception {
        connectedTo202();
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        shadowOf(km).setinRestrictedInputMode(true);
        shadowOf(km).setIsDeviceLocked(true);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            click(R.id.pause);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertFalse(pbx.log.toString().contains("< HOLD"));
    }

    /** Job 35: with #1# typed on the keypad, a call's statistics show when it ends; Back returns. */
    @Test
    public void callStatistics() throws Exception {
        registered();
        dial("#1#");
        dial("202");
        waitFor("connected", () -> SoftphoneDialog.iRtpTXDPackets > 0 && act.findViewById(R.id.hangup) != null);
        click(R.id.hangup);
        waitFor("statistics", () -> SoftPhoneActivity.iLastView == R.layout.call_stats);
        String t = ((TextView) act.findViewById(R.id.statsText)).getText().toString();
        assertTrue(t, t.contains("rtp tx " + SoftphoneDialog.iRtpTXDPackets + "\n"));
        act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(200);
        assertEquals(-1, SoftPhoneActivity.iLastDisplay);
    }
}

package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.SeekBar;

import com.elronix.softphonelib.R;
import com.elronix.softphonelib.RecentCall;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elronix.softphonelib.AppTestBase;
import com.elronix.softphonelib.AppTestRunner;


@RunWith(AppTestRunner.class)
public class CallsTest extends AppTestBase
{
	void slide(int progress)
	{
		SeekBar sb = act.findViewById(R.id.myseek);
		SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
		l.onProgressChanged(sb, 50, true);
		l.onProgressChanged(sb, progress, true);
		l.onStopTrackingTouch(sb);
	}

	/** Keypad: an empty field takes the last outgoing number, the call button dials it. */
	@Test
	public void dialFromKeypadWithRedial() throws Exception
	{
		registered();
		waitFor("recents", () -> SoftPhoneActivity.recentActivityCalls != null && !SoftPhoneActivity.recentActivityCalls.isEmpty());
		String last = null;
		for (RecentCall rc : SoftPhoneActivity.recentActivityCalls) if (last == null && rc.getType() == 1) last = rc.getNumber();
		click(R.id.keypad1);
		click(R.id.makecallButton);
		click(R.id.makecallButton);
		waitFor("ringing out", () -> state(1) == 3 && SoftphoneDialog.iCurrentApp == 1);
		assertTrue(pbxGot("DIAL " + last));
		waitFor("answered", () -> state(1) == 5 && SoftphoneDialog.bCallActive);
		assertEquals(R.layout.call_active, SoftPhoneActivity.iLastDisplay);
	}

	/** A tel: link handed to the app is dialled once registered. */
	@Test
	public void telLinkIsDialled() throws Exception
	{
		registered();
		ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:203")));
		waitFor("dialled", () -> pbxGot("DIAL 203") && state(1) == 3);
	}

	/** The hang-up button releases the call and the phone goes back to idle. */
	@Test
	public void hangUp() throws Exception
	{
		connectedTo202();
		click(R.id.hangup);
		waitFor("idle", () -> state(1) == 0 && SoftPhoneActivity.iLastDisplay == -1);
		assertTrue(pbxGot("HANGUP 1"));
		assertFalse(SoftphoneDialog.bCallActive);
		waitFor("the recents with the call", () -> SoftPhoneActivity.recentActivityCalls.stream()
				.anyMatch(rc -> rc.getType() == 1 && rc.getNumber().equals("202")));
	}

	/** The PBX rings the app: the ringing screen, answered with the slider. */
	@Test
	public void incomingAnsweredWithSlider() throws Exception
	{
		registered();
		pbx.console("ring 0612345678 Dave Doe");
		waitFor("ringing", () -> state(1) == 7 && SoftPhoneActivity.iLastDisplay == R.layout.calling_active);
		assertTrue(SoftPhoneApplication.bRinging);
		for (int i = 0; i < 6; i++) idle(50);
		slide(95);
		waitFor("answered", () -> state(1) == 5 && SoftPhoneActivity.iLastDisplay == R.layout.call_active);
		assertFalse(SoftPhoneApplication.bRinging);
		assertEquals("Dave Doe", SoftPhoneActivity.apps.GetName(1));
	}

	/** Sliding left declines the incoming call. */
	@Test
	public void incomingDeclined() throws Exception
	{
		registered();
		pbx.console("ring 0612345678");
		waitFor("ringing", () -> SoftPhoneActivity.iLastDisplay == R.layout.calling_active);
		for (int i = 0; i < 6; i++) idle(50);
		slide(5);
		waitFor("declined", () -> state(1) == 0 && SoftPhoneActivity.iLastDisplay == -1);
		assertFalse(SoftPhoneApplication.bRinging);
	}

	/** Hold puts the call on hold and leaves the call screen; the return button takes it back. */
	@Test
	public void holdAndRetrieve() throws Exception
	{
		connectedTo202();
		click(R.id.pause);
		waitFor("held", () -> state(1) == 11 && SoftPhoneActivity.iLastDisplay == -1);
		assertEquals(SoftphoneDialog.appearance_EMPTY, SoftphoneDialog.iCurrentApp);
		click(R.id.return1);
		waitFor("retrieved", () -> state(1) == 5 && SoftPhoneActivity.iLastDisplay == R.layout.call_active);
	}

	/** Add a second call, swap, conference, split and transfer on the two-call screen. */
	@Test
	public void secondCallSwapConferenceSplitTransfer() throws Exception
	{
		connectedTo202();
		click(R.id.pause);
		waitFor("held", () -> state(1) == 11);
		dial("555");
		waitFor("two calls", () -> state(2) == 5 && SoftPhoneActivity.iLastDisplay == R.layout.call_active_x2);

		click(R.id.swap);
		waitFor("swapped", () -> state(1) == 5 && state(2) == 11 && SoftphoneDialog.iCurrentApp == 1);

		click(R.id.confer);
		waitFor("conference", () -> state(2) == 5 && SoftPhoneActivity.apps.GetConfer(1));
		click(R.id.confer);
		waitFor("split", () -> state(2) == 11 && !SoftPhoneActivity.apps.GetConfer(1) && SoftphoneDialog.iCurrentApp == 1);

		click(R.id.transfer);
		waitFor("transferred", () -> state(1) == 0 && state(2) == 0 && SoftPhoneActivity.iLastDisplay == -1);
		assertTrue(pbxGot("TRANSFER 1 2"));
	}

	/** A call during a call waits; Answer on notification 14 takes it (the first is held), Decline
	 *  refuses the next. */
	@Test
	public void callWaitingAnsweredThenDeclined() throws Exception
	{
		connectedTo202();
		pbx.console("ring 0611111111");
		waitFor("waiting", () -> state(2) == 6);
		waitingCall(0);		// Answer
		waitFor("answered", () -> state(2) == 5 && state(1) == 11 && SoftphoneDialog.iCurrentApp == 2);
		pbx.console("ring 0622222222");
		waitFor("waiting", () -> state(3) == 6);
		waitingCall(1);		// Decline
		waitFor("declined", () -> state(3) == 0 && state(2) == 5);
	}

	/** Answer on notification 14 after the app's process ended (the app restarted with it) opens the main screen. */
	@Test
	public void waitingCallAnswerInANewProcess()
	{
		shadowOf(app).grantPermissions(PERMS);
		act = org.robolectric.Robolectric.buildActivity(SoftPhoneActivity.class, new Intent(app, SoftPhoneActivity.class)
				.setAction("Positive").putExtra("MDS_Incom", "Positive")).setup().get();
		assertEquals(R.layout.white_main_keypad, SoftPhoneActivity.iLastView);
	}

	/** Taps the action of notification 14, which tells of the waiting call. */
	void waitingCall(int action) throws Exception
	{
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		waitFor("waiting call told", () -> shadowOf(nm).getNotification(14) != null);
		ctl.newIntent(shadowOf(shadowOf(nm).getNotification(14).actions[action].actionIntent).getSavedIntent());
	}

	/** A key pressed while a second call rings out is not dialled later. A call waiting while two
	 *  are up is told (notification 14); ignored there, it rings once the others end and the slider
	 *  answers it; notification 18 follows the call on screen. */
	@Test
	public void secondCallKeysAndIgnoredWaitingCall() throws Exception
	{
		connectedTo202();
		click(R.id.pause);
		waitFor("held", () -> state(1) == 11);
		pbx.answerDelayMs = 5000;
		dial("555");
		waitFor("ringing out", () -> state(2) == 3);
		click(R.id.keypad2);
		click(R.id.ddigit9);
		Thread.sleep(100);	// a moment later the far end gives up
		idle(50);
		pbx.console("hangup 2");
		waitFor("second call gone", () -> state(2) == 0 && SoftPhoneActivity.iLastDisplay == -1);
		pbx.answerDelayMs = 300;
		dial("204");
		waitFor("two calls", () -> state(2) == 5 && SoftPhoneActivity.iLastDisplay == R.layout.call_active_x2);
		assertTrue(pbxGot("DIAL 204"));

		pbx.console("ring 0611111111");
		waitingCall(2);		// Ignore
		pbx.console("hangup 2");
		waitFor("rings", () -> state(3) == 7 && SoftPhoneActivity.iLastDisplay == R.layout.calling_active);
		for (int i = 0; i < 6; i++) idle(50);
		slide(95);
		waitFor("answered", () -> state(3) == 5 && state(1) == 11);
		String shown = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().endsWith("ActiveCallService")) shown = i.getStringExtra("contentText");
		assertEquals("0611111111", shown);
	}

	/** Digits on the in-call keypad go to the PBX as DTMF. */
	@Test
	public void dtmf() throws Exception
	{
		connectedTo202();
		click(R.id.keypad2);
		click(R.id.ddigit5);
		click(R.id.ddigith);
		waitFor("dtmf", () -> pbxGot("DTMF 1 5") && pbxGot("DTMF 1 #"));
	}

	/** The speaker button routes the call to the loudspeaker and back. */
	@Test
	public void loudspeaker() throws Exception
	{
		connectedTo202();
		AudioManager am = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		pressSpeakerUntil(true);
		waitFor("speaker on", () -> SoftPhoneActivity.bLoudspeaker && am.isSpeakerphoneOn());
		pressSpeakerUntil(false);
		waitFor("speaker off", () -> !SoftPhoneActivity.bLoudspeaker && !am.isSpeakerphoneOn());
	}

	/** The button does nothing while the streams (re)start, so a person presses it again. */
	void pressSpeakerUntil(boolean on) throws Exception
	{
		for (int i = 0; i < 5 && SoftPhoneActivity.bLoudspeaker != on; i++)
		{
			waitFor("streams", () -> SoftphoneDialog.bAllow96);
			click(R.id.speaker1);
			idle(300);
		}
	}
}

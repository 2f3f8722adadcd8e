package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elronix.softphonelib.R;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elronix.softphonelib.AppTestBase;
import com.elronix.softphonelib.AppTestRunner;

@RunWith(AppTestRunner.class)
public class RegisterTest extends AppTestBase
{
	/** From the app's start the engine logs in with the settings and shows itself registered. */
	@Test
	public void registersFromTheStart() throws Exception
	{
		registered();
		assertEquals("201", SoftPhoneApplication.sMyExtn);
		assertEquals("12", SoftPhoneApplication.spgidx);
		assertEquals("Alice Archer", SoftPhoneApplication.sMyName);
		assertFalse(SoftPhoneActivity.bShowReconnecting);
	}

	/** The link is lost: notification 11 while down; the login after it gives the key it had,
	 *  and the call on screen that the PBX no longer has ends. */
	@Test
	public void reconnectIdlesCallsThePbxDropped() throws Exception
	{
		connectedTo202();
		String key = pbx.log.toString().replaceAll("(?s).*?> OK \\S+ \\S+ \\S+ (\\S+) .*", "$1");

		pbx.console("drop forget");
		waitFor("down", () -> !SoftphoneDialog.bPbxSocketConnected && SoftPhoneActivity.bShowReconnecting);
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		waitFor("notification 11", () -> shadowOf(nm).getNotification(11) != null);

		ctl.pause().resume();		// back in the app, it connects again
		registered();
		waitFor("dropped call idle", () -> state(1) == 0 && SoftPhoneActivity.iLastDisplay == -1);
		waitFor("notification 11 gone", () -> shadowOf(nm).getNotification(11) == null);
		assertTrue(pbxGot("LOGIN alice 1234 " + key));
	}

	/** After a reconnect the directory loads again; the keypad's Back then returns to the tabs
	 *  with their page. */
	@Test
	public void keypadBackAfterReconnectShowsThePage() throws Exception
	{
		registered();
		waitFor("directory", () -> pbxLines(l -> l.contains("Erin Evans")) == 2);
		pbx.console("drop");
		waitFor("down", () -> !SoftphoneDialog.bPbxSocketConnected);
		ctl.pause().resume();		// back in the app, it connects again
		waitFor("directory again", () -> pbxLines(l -> l.contains("Erin Evans")) == 3);
		click(R.id.keypad1);
		click(R.id.keypad3);
		assertNotNull("the page", act.findViewById(R.id.keypad1));
	}

	/** Left in the background with no call, the app times out to the inactive screen; back in
	 *  front, Activate returns to the tabs and asks for the missed calls again. */
	@Test
	public void inactiveScreenAfterTheIdleTimeOut() throws Exception
	{
		registered();
		ctl.pause().windowFocusChanged(false).stop();
		idle(5500);
		ctl.restart().resume().windowFocusChanged(true);
		idle(300);
		assertEquals(R.layout.inactive, SoftPhoneActivity.iLastView);
		int asked = pbx.log.toString().split("ajaxReqID\":1101").length;
		act.findViewById(R.id.activateButton).performClick();
		waitFor("tabs", () -> SoftPhoneActivity.iLastDisplay == -1);
		waitFor("missed calls asked", () -> pbx.log.toString().split("ajaxReqID\":1101").length > asked);
	}
}

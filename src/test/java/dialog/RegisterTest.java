package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elronix.softphonelib.AppTestRunner;

@RunWith(AppTestRunner.class)
public class RegisterTest extends EngineTestBase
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

	/** The link is lost: notification 11 while down; after the reconnect the call the PBX
	 *  no longer has goes idle. */
	@Test
	public void reconnectIdlesCallsThePbxDropped() throws Exception
	{
		registered();
		cmd(2);
		cmd(16);
		waitFor("answered", () -> state(1) == 5);
		cmd(100);
		waitFor("held", () -> state(1) == 11);

		pbx.console("drop forget");
		waitFor("down", () -> !SoftphoneDialog.bPbxSocketConnected && SoftPhoneActivity.bShowReconnecting);
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		waitFor("notification 11", () -> shadowOf(nm).getNotification(11) != null);

		SoftphoneDialog.bRetryConnection = true;
		registered();
		waitFor("dropped call idle", () -> state(1) == 0);
		waitFor("notification 11 gone", () -> shadowOf(nm).getNotification(11) == null);
	}
}

package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elronix.softphonelib.R;
import com.elronix.softphonelib.SoftPhoneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elronix.softphonelib.AppTestBase;
import com.elronix.softphonelib.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account's pin is wrong at the start. */
@RunWith(AppTestRunner.class)
public class RefusedTest extends AppTestBase
{
	@Before
	public void wrongPin() throws Exception
	{
		app.prefs.edit().putString("regpin", "9999").commit();
		start();
	}

	NotificationManager nm()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A refused login shows "reconnecting" and notification 11 until the right pin is set. */
	@Test
	public void wrongPinShowsNotRegisteredUntilFixed() throws Exception
	{
		waitFor("refused", () -> pbx.log.contains("> ERR bad login") && SoftPhoneActivity.bShowReconnecting);
		waitFor("notification 11", () -> shadowOf(nm()).getNotification(11) != null);
		assertEquals(app.getString(R.string.no_reg), shadowOf(shadowOf(nm()).getNotification(11)).getContentTitle().toString());

		app.prefs.edit().putString("regpin", "1234").commit();
		ctl.pause().resume();		// back in the app, it connects again
		registered();
		waitFor("shown registered", () -> !SoftPhoneActivity.bShowReconnecting);
		assertNull(shadowOf(nm()).getNotification(11));
	}

	/** A tel: link while the phone is not registered gives the no_wifi toast, nothing is dialled. */
	@Test
	public void telLinkWhileNotRegisteredShowsNoWifi() throws Exception
	{
		waitFor("refused", () -> pbx.log.contains("> ERR bad login"));
		ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:203")));
		waitFor("toast", () -> app.getString(R.string.no_wifi).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(SoftPhoneActivity.sDialStr == null);
	}
}

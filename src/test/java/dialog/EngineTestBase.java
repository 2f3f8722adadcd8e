package dialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.elronix.softphonelib.FreshStatics;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pbx.PbxStandIn;

/**
 * Starts the PBX stand-in on loopback and the app as it starts itself: the activity, whose timer
 * asks for the phone service, and that service with the intent the app sent.
 */
public abstract class EngineTestBase
{
	PbxStandIn pbx;
	SoftPhoneActivity act;
	ActivityController<SoftPhoneActivity> actCtl;
	ServiceController<SoftPhoneService> svc;
	SoftPhoneApplication app;

	@Before
	public void startAppAndPbx() throws Exception
	{
		FreshStatics.keep();
		// the port is fixed: wait while another run on this machine holds it
		for (int i = 0; pbx == null; i++)
		{
			try
			{
				pbx = PbxStandIn.start(SoftphoneDialog.PBX_PORT, "stubs/pbx/accounts.txt");
			}
			catch (java.net.BindException e)
			{
				if (i == 600) throw e;
				Thread.sleep(100);
			}
		}
		pbx.answerDelayMs = 300;
		pbxLog = pbx.log;
		// the call screens animate without end: fewer frames per idled millisecond
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
		app = SoftPhoneApplication.getAppContext();
		app.prefs.edit().putString("ipaddrs1", "127.0.0.1").putString("regname", "alice")
				.putString("regpin", pin()).putBoolean("Encrypt", false).commit();
		SoftPhoneApplication.bIsEncrypt = false;
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
		shadowOf((android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(app.getPackageName(), true);
		actCtl = Robolectric.buildActivity(SoftPhoneActivity.class).setup();
		act = actCtl.get();
		act.onWindowFocusChanged(true);	// the window gets focus: the battery check lets the connection go
		// the activity's start timer asks for the service
		Intent started = null;
		for (int i = 0; i < 40 && started == null; i++)
		{
			idle(100);
			started = shadowOf(app).getNextStartedService();
		}
		assertNotNull("the app starts its phone service", started);
		svc = Robolectric.buildService(SoftPhoneService.class, started).create().startCommand(0, 1);
		// the start timer comes back every 500 ms until the engine exists, then binds the activity
		for (int i = 0; i < 12; i++) idle(50);
	}

	String pin()
	{
		return "1234";
	}

	@After
	public void stopAppAndPbx() throws Exception
	{
		if (svc != null) svc.destroy();
		pbx.stop();
		FreshStatics.restore();
	}


	static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs the main looper until the condition holds, for at most 10 s of real time.
	 */
	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
		{
			idle(50);
			Thread.sleep(10);
		}
		if (!cond.getAsBoolean())
			what += ": app 1 in state " + SoftPhoneActivity.apps.GetState(1) + ", screen " + SoftPhoneActivity.iLastDisplay
					+ ", last from/to the PBX " + pbxLog.subList(Math.max(0, pbxLog.size() - 6), pbxLog.size());
		assertTrue(what, cond.getAsBoolean());
	}
	static java.util.List<String> pbxLog;	// for the failure message

	void registered() throws InterruptedException
	{
		waitFor("registered", () -> SoftphoneDialog.bPbxSocketConnected);
	}

	/** Dials 202 through the engine (digits then 16) and waits until the far end answers. */
	void connectedTo202() throws Exception
	{
		registered();
		cmd(2); cmd(10); cmd(2); cmd(16);
		waitFor("connected", () -> state(1) == 5 && SoftPhoneActivity.iLastDisplay == com.elronix.softphonelib.R.layout.call_active);
	}

	void cmd(int code)
	{
		SoftPhoneActivity.commandBuffer.writeCommand(java.nio.ByteBuffer.wrap(new byte[]{'c', (byte) code}));
	}

	/** A view of the tab's page now shown (its list or details fragment). */
	<T extends android.view.View> T page(Class<?> shown, int id)
	{
		for (androidx.fragment.app.Fragment f : act.getSupportFragmentManager().getFragments())
			if (shown.isInstance(f) && f.getView() != null) return f.getView().findViewById(id);
		return null;
	}

	int state(int app)
	{
		return SoftPhoneActivity.apps.GetState(app);
	}

	boolean pbxGot(String line)
	{
		return pbx.log.contains("< " + line);
	}
}

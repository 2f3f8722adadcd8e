package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import contacts.ContactsProviderStandIn;
import dialog.SoftphoneDialog;

/**
 * The phone's contacts (stubs/contacts/contacts.txt through the contacts provider stand-in) in the
 * provisioned app. Dialling stops at the digits the app hands the engine.
 */
@RunWith(AppTestRunner.class)
public class PhoneContactsTest {

	static Map<Field, Object> initial = null;
	static final Class<?>[] RESET = { SoftPhoneActivity.class, SoftPhoneApplication.class, SoftphoneDialog.class,
			ContactListFragment.class, FavouriteListFragment.class, ViewPagerAdapter.class };
	SoftPhoneActivity act;
	org.robolectric.android.controller.ActivityController<SoftPhoneActivity> ctl;

	@Before
	public void keepStatics() throws Exception {
		if (initial == null) {
			initial = new HashMap<Field, Object>();
			for (Class<?> c : RESET)
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.isSynthetic()) {
						f.setAccessible(true);
						initial.put(f, f.get(null));
					}
		}
	}

	/** The device with its contacts provider, the app provisioned and its permissions granted. */
	void launch() {
		SoftPhoneActivity.recentLoadedCalls = null;
		SoftPhoneActivity.recentActivityCalls = null;
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
		app.prefs.edit().putString("ipaddrs1", "127.0.0.1").putString("regname", "alice").putString("regpin", "1234").commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
		act = (ctl = Robolectric.buildActivity(SoftPhoneActivity.class).setup()).get();
		idle();
		// what the engine reports once registered
		SoftphoneDialog.bPbxSocketConnected = true;
	}

	@After
	public void reset() throws Exception {
		// the lists' loaders query on threads of their own: ended with the activity, so no late
		// result reaches the next test
		if (ctl != null) ctl.pause().stop().destroy();
		for (Map.Entry<Field, Object> e : initial.entrySet())
			e.getKey().set(null, e.getValue());
	}

	/** The pool the lists' CursorLoaders query on (real threads; results come back through the main looper). */
	static final java.util.concurrent.ThreadPoolExecutor LOADS = org.robolectric.util.ReflectionHelpers.getStaticField(
			org.robolectric.util.ReflectionHelpers.loadClass(PhoneContactsTest.class.getClassLoader(),
					"androidx.loader.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < 500 && (LOADS.getActiveCount() > 0 || !LOADS.getQueue().isEmpty()); i++) {
			java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void tab(int i) {
		ViewGroup strip = (ViewGroup) ((ViewGroup) act.findViewById(R.id.sTabs)).getChildAt(0);
		strip.getChildAt(i).performClick();
		idle();
	}

	/** The view of the shown fragment of that class. */
	View page(Class<? extends Fragment> cls) {
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f) && f.getView() != null)
				return f.getView();
		throw new AssertionError(cls.getSimpleName() + " not shown");
	}

	static List<String> rows(ListView lv, int textId) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			l.add(((TextView) (textId == 0 ? v : v.findViewById(textId))).getText().toString());
		}
		return l;
	}

	static void tap(ListView lv, int pos) {
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
		idle();
	}

	/** The keys written to the engine: digits, then "!" for dial. */
	static String dialled() {
		StringBuilder s = new StringBuilder();
		byte[] f;
		while ((f = SoftPhoneActivity.commandBuffer.readCommand()) != null)
			if (f[0] == 'c')
				s.append(f[1] == 16 ? "!" : f[1] == 10 ? "0" : f[1] < 10 ? "" + f[1] : "?");
		return s.toString();
	}

	/** Contacts tab: all contacts by name, search "ann", details with typed numbers, a tap dials. */
	@Test
	public void contactsListSearchDetailsAndDial() {
		launch();
		tab(2);
		ListView list = page(ContactListFragment.class).findViewById(android.R.id.list);
		assertEquals(List.of("Ann Baker", "Carl Dekker", "Dirk Visser", "Joanna Smit"), rows(list, R.id.text_name));

		act.findViewById(R.id.btn_search).performClick();
		((TextView) act.findViewById(R.id.etSearch)).setText("ann");
		idle();
		list = page(ContactListFragment.class).findViewById(android.R.id.list);
		assertEquals(List.of("Ann Baker", "Joanna Smit"), rows(list, R.id.text_name));

		tap(list, 0);
		assertNotNull("photo read from the contact's photo uri", ContactListFragment.photo);
		View details = page(ContactDetailsFragment.class);
		assertEquals("Ann Baker", ((TextView) details.findViewById(R.id.contactOrNameText)).getText().toString());
		ListView numbers = details.findViewById(R.id.detailsListView);
		assertEquals(List.of("+31 6 1234 5678 (mobile)", "020 555 0101 (Desk 2)"), rows(numbers, 0));

		dialled();
		tap(numbers, 0);
		assertEquals("0612345678!", dialled());
	}

	/** Favourites tab (chat off): the starred contacts, details with the number, a tap dials. */
	@Test
	public void favouritesListDetailsAndDial() {
		launch();
		tab(0);
		ListView list = page(FavouriteListFragment.class).findViewById(android.R.id.list);
		assertEquals(List.of("Ann Baker", "Dirk Visser"), rows(list, R.id.text_name));

		tap(list, 1);
		assertNotNull("photo read from the contact's photo uri", FavouriteListFragment.photo);
		View details = page(FavouriteDetailsFragment.class);
		assertEquals("Dirk Visser", ((TextView) details.findViewById(R.id.contactOrNameText)).getText().toString());
		ListView numbers = details.findViewById(R.id.detailsListView);
		assertEquals(List.of("030 222 3344 (home)"), rows(numbers, 0));

		dialled();
		tap(numbers, 0);
		assertEquals("0302223344!", dialled());
	}

	/** No starred contact: the favourites list gives way to the image and its two texts. */
	@Test
	public void noFavouritesShowsTheEmptyState() throws Exception {
		java.io.File data = java.io.File.createTempFile("contacts", ".txt");
		java.nio.file.Files.writeString(data.toPath(), "contact|eve|0|-|Eve Ernst\nphone|eve|2|0611111111\n");
		System.setProperty("contacts.data", data.getPath());
		try {
			launch();
		} finally {
			System.clearProperty("contacts.data");
			data.delete();
		}
		tab(0);
		View page = page(FavouriteListFragment.class);
		assertEquals(View.GONE, page.findViewById(android.R.id.list).getVisibility());
		for (int id : new int[] { R.id.nofavs, R.id.nofavsText1, R.id.nofavsText2 })
			assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
	}

	/** A recent call as the engine hands it over, then the recents refreshed. */
	void recentCall(String number) {
		SoftPhoneActivity.recentLoadedCalls.add(new RecentCall(number, number, "10:00", 1000, 2, null));
		act.updateRecentAdaptor();
		idle();
	}

	/** Dialling a contact's number gives the call its name and photo; recents show them too. */
	@Test
	public void dialledContactAndRecentsGetNameAndPhoto() {
		launch();
		act.findViewById(R.id.keypad1).performClick();
		idle();
		for (int id : new int[] { R.id.digit0, R.id.digit6, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4,
				R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8 })
			act.findViewById(id).performClick();
		dialled();
		act.findViewById(R.id.makecallButton).performClick();
		idle();
		assertEquals("0612345678!", dialled());
		int call = SoftphoneDialog.appearance_BLANK;
		assertEquals("Ann Baker", SoftPhoneActivity.apps.GetName(call));
		assertEquals("content://com.android.contacts/display_photo/1", SoftPhoneActivity.apps.GetPhotoURI(call));
		assertEquals("content://com.android.contacts/contacts/1/photo", SoftPhoneActivity.apps.GetPhotoThumbURI(call));

		recentCall("0612345678");
		act.findViewById(R.id.keypad3).performClick();
		idle();
		tab(1);
		ListView list = page(RecentListFragment.class).findViewById(android.R.id.list);
		assertEquals(List.of("Ann Baker"), rows(list, R.id.recent_name));
		assertEquals("content://com.android.contacts/display_photo/1", SoftPhoneActivity.recentActivityCalls.get(0).getPhoto());
	}

	/** Recent details: "add contact" opens the device's insert screen, "copy number" the clipboard. */
	@Test
	public void recentDetailsAddContactAndCopyNumber() {
		launch();
		recentCall("0302223344");
		tab(1);
		tap(page(RecentListFragment.class).findViewById(android.R.id.list), 0);
		ListView rows = page(RecentDetailsFragment.class).findViewById(R.id.detailsListView);

		tap(rows, 1);
		android.content.Intent insert = shadowOf(act).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
		assertEquals("0302223344", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("Dirk Visser", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));

		tap(rows, 3);
		android.content.ClipboardManager clip = act.getSystemService(android.content.ClipboardManager.class);
		assertEquals("0302223344", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied to clipboard", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	ListView contactNumbers(int row) {
		tab(2);
		tap(page(ContactListFragment.class).findViewById(android.R.id.list), row);
		dialled();
		return page(ContactDetailsFragment.class).findViewById(R.id.detailsListView);
	}

	/** A number with no digits in it is listed but a tap dials nothing. */
	@Test
	public void numberWithoutDigitsIsNotDialled() {
		launch();
		ListView numbers = contactNumbers(1);
		assertEquals(List.of("010 444 1234 (work)", "reception (other)"), rows(numbers, 0));
		tap(numbers, 1);
		assertEquals("", dialled());
	}

	/** With caller IDs to choose from, a tap puts the number on the keypad instead of dialling. */
	@Test
	public void callerIdChoiceFillsTheKeypad() {
		launch();
		SoftPhoneApplication.bMSNSupport = true;
		SoftphoneDialog.MSNIdx = new ArrayList<String>(List.of("1", "2"));
		tap(contactNumbers(0), 0);
		assertEquals("", dialled());
		assertEquals(R.layout.phone_keypada, SoftPhoneActivity.iLastDisplay);
		assertEquals("+31612345678", ((TextView) act.findViewById(R.id.linenum)).getText().toString().replaceAll("[^0-9+]", ""));
	}
}

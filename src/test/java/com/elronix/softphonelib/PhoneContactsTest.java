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

	@Before
	public void launch() throws Exception {
		if (initial == null) {
			initial = new HashMap<Field, Object>();
			for (Class<?> c : RESET)
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.isSynthetic()) {
						f.setAccessible(true);
						initial.put(f, f.get(null));
					}
		}
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
		app.prefs.edit().putString("ipaddrs1", "127.0.0.1").putString("regname", "alice").putString("regpin", "1234").commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
		act = Robolectric.buildActivity(SoftPhoneActivity.class).setup().get();
		idle();
		// what the engine reports once registered
		SoftphoneDialog.bPbxSocketConnected = true;
	}

	@After
	public void reset() throws Exception {
		for (Map.Entry<Field, Object> e : initial.entrySet())
			e.getKey().set(null, e.getValue());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
}

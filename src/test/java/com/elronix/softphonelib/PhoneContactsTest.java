package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import contacts.ContactsProviderStandIn;
import dialog.SoftphoneDialog;

/**
 * The phone's contacts (stubs/contacts/contacts.txt through the contacts provider stand-in) in the
 * provisioned app; registered with the PBX stand-in where a number is dialled (the account has
 * two caller IDs, so a tapped number goes to the keypad first).
 */
@RunWith(AppTestRunner.class)
public class PhoneContactsTest extends AppTestBase {

	/** The device with its contacts provider, then the app, registered or not. */
	void device(boolean registered) throws Exception {
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		if (registered) registered();
		else launch(true);
		idle();
	}

	@After
	public void endLoaders() {
		// the lists' loaders query on threads of their own: ended with the activity, so no late
		// result reaches the next test
		if (ctl != null) ctl.pause().stop().destroy();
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

	@Override
	protected void tab(int i) {
		super.tab(i);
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

	/** Contacts tab: all contacts by name, search "ann", details with typed numbers; a tap puts the
	 *  number on the keypad, whose call button dials it. */
	@Test
	public void contactsListSearchDetailsAndDial() throws Exception {
		device(true);
		waitFor("caller IDs", () -> SoftphoneDialog.MSNIdx.size() == 2);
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

		tap(numbers, 0);
		assertEquals(R.layout.phone_keypada, SoftPhoneActivity.iLastDisplay);
		assertEquals("+31612345678", ((TextView) act.findViewById(R.id.linenum)).getText().toString().replaceAll("[^0-9+]", ""));
		click(R.id.makecallButton);
		waitFor("dialled", () -> pbxGot("DIAL 0612345678"));
	}

	/** Favourites tab (chat off): the starred contacts, details with the number; a tap calls it,
	 *  which not registered gives the no-network notice. */
	@Test
	public void favouritesListDetailsAndDial() throws Exception {
		device(false);
		tab(0);
		ListView list = page(FavouriteListFragment.class).findViewById(android.R.id.list);
		assertEquals(List.of("Ann Baker", "Dirk Visser"), rows(list, R.id.text_name));

		tap(list, 1);
		assertNotNull("photo read from the contact's photo uri", FavouriteListFragment.photo);
		View details = page(FavouriteDetailsFragment.class);
		assertEquals("Dirk Visser", ((TextView) details.findViewById(R.id.contactOrNameText)).getText().toString());
		ListView numbers = details.findViewById(R.id.detailsListView);
		assertEquals(List.of("030 222 3344 (home)"), rows(numbers, 0));

		tap(numbers, 0);
		assertEquals(app.getString(R.string.no_wifi), toast());
	}

	/** No starred contact: the favourites list gives way to the image and its two texts. */
	@Test
	public void noFavouritesShowsTheEmptyState() throws Exception {
		java.io.File data = java.io.File.createTempFile("contacts", ".txt");
		java.nio.file.Files.writeString(data.toPath(), "contact|eve|0|-|Eve Ernst\nphone|eve|2|0611111111\n");
		System.setProperty("contacts.data", data.getPath());
		try {
			device(false);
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

	/** Dialling a contact's number gives the call its name and photo; the recents show them too. */
	@Test
	public void dialledContactAndRecentsGetNameAndPhoto() throws Exception {
		device(true);
		click(R.id.keypad1);
		for (int id : new int[] { R.id.digit0, R.id.digit6, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4,
				R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8 })
			act.findViewById(id).performClick();
		click(R.id.makecallButton);
		waitFor("connected", () -> pbxGot("DIAL 0612345678") && state(1) == 5 && act.findViewById(R.id.hangup) != null);
		assertEquals("Ann Baker", SoftPhoneActivity.apps.GetName(1));
		assertEquals("content://com.android.contacts/display_photo/1", SoftPhoneActivity.apps.GetPhotoURI(1));
		assertEquals("content://com.android.contacts/contacts/1/photo", SoftPhoneActivity.apps.GetPhotoThumbURI(1));

		click(R.id.hangup);
		waitFor("the recents with the call", () -> state(1) == 0 && SoftPhoneActivity.recentActivityCalls.size() == 4);
		tab(1);
		ListView list = page(RecentListFragment.class).findViewById(android.R.id.list);
		assertEquals("Ann Baker", rows(list, R.id.recent_name).get(0));
		assertEquals("content://com.android.contacts/display_photo/1", SoftPhoneActivity.recentActivityCalls.get(0).getPhoto());
	}

	/** Recent details: "add contact" opens the device's insert screen, "copy number" the clipboard. */
	@Test
	public void recentDetailsAddContactAndCopyNumber() throws Exception {
		device(true);
		waitFor("recents", () -> SoftPhoneActivity.recentActivityCalls.size() == 3);
		tab(1);
		tap(page(RecentListFragment.class).findViewById(android.R.id.list), 1);		// 0612345678, Ann's
		ListView rows = page(RecentDetailsFragment.class).findViewById(R.id.detailsListView);

		tap(rows, 1);
		android.content.Intent insert = nextStarted();
		assertEquals(android.content.Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
		assertEquals("0612345678", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("Ann Baker", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));

		tap(rows, 3);
		android.content.ClipboardManager clip = act.getSystemService(android.content.ClipboardManager.class);
		assertEquals("0612345678", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied to clipboard", toast());
	}

	ListView contactNumbers(int row) {
		tab(2);
		tap(page(ContactListFragment.class).findViewById(android.R.id.list), row);
		return page(ContactDetailsFragment.class).findViewById(R.id.detailsListView);
	}

	/** A number with no digits in it is listed but a tap calls nothing (no notice either). */
	@Test
	public void numberWithoutDigitsIsNotDialled() throws Exception {
		device(false);
		ListView numbers = contactNumbers(1);
		assertEquals(List.of("010 444 1234 (work)", "reception (other)"), rows(numbers, 0));
		tap(numbers, 1);
		assertEquals(null, toast());
	}
}

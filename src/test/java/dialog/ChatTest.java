package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elronix.softphonelib.AppTestBase;
import com.elronix.softphonelib.AppTestRunner;
import com.elronix.softphonelib.ChatConv;
import com.elronix.softphonelib.ChatMsg;
import com.elronix.softphonelib.R;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.UsersDetailsFragment;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.fixtures.DialogsFixtures;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Dialog;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledDetails;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(AppTestRunner.class)
public class ChatTest extends AppTestBase
{
	/** A start before found chat at the PBX: the setting is on, and the chat tab shown. */
	@Rule
	public TestRule chatOn = (base, d) -> new Statement()
	{
		@Override
		public void evaluate() throws Throwable
		{
			SoftPhoneApplication.getAppContext().getPrefs().edit()
					.putBoolean("chatsupport", !d.getMethodName().equals("firstRegisterTurnsChatOn")).putInt("primarypage", 0).commit();
			base.evaluate();
		}
	};

	void chatsLoaded() throws Exception
	{
		registered();
		waitFor("chats loaded", () -> SoftPhoneApplication.sChatIdx != null && !SoftphoneDialog.bLoadChat
				&& SoftphoneDialog.iLoadChatMembers == -1 && SoftPhoneApplication.chatConvs.size() == 2);
	}

	Intent started(Class<?> c) throws InterruptedException
	{
		return started(c, null);
	}

	/** The next start of that screen (with that extra), skipping others. */
	Intent started(Class<?> c, String extra) throws InterruptedException
	{
		Intent[] i = {null};
		waitFor(c.getSimpleName() + " started", () -> {
			Intent n = shadowOf(app).getNextStartedActivity();
			if (n != null && n.getComponent() != null && n.getComponent().getClassName().equals(c.getName())
					&& (extra == null || n.hasExtra(extra))) i[0] = n;
			return i[0] != null;
		});
		return i[0];
	}

	/** A tap on the conversation in the list; its messages load and the screen shows them. */
	ActivityController<ActivityStyledMessages> open(String name) throws InterruptedException
	{
		ArrayList<Dialog> d = DialogsFixtures.getDialogs();
		int pos = 0;
		while (!d.get(pos).getDialogName().equals(name)) pos++;
		RecyclerView list = act.findViewById(R.id.dialogsList);
		layout(list);
		list.findViewHolderForAdapterPosition(pos).itemView.performClick();
		ctl.pause().stop();	// the conversation comes in front
		ActivityController<ActivityStyledMessages> m = Robolectric.buildActivity(ActivityStyledMessages.class, started(ActivityStyledMessages.class)).setup();
		shownAgain(m);
		return m;
	}

	/** When a load came after the screen, the engine's flagChatActivity shows the messages again. */
	void shownAgain(ActivityController<ActivityStyledMessages> m) throws InterruptedException
	{
		waitFor("loaded", () -> !SoftphoneDialog.bLoadChat);
		Intent again = null;
		for (Intent n; (n = shadowOf(app).getNextStartedActivity()) != null; )
			if (n.getComponent() != null && n.getComponent().getClassName().equals(ActivityStyledMessages.class.getName()) && n.getExtras() == null)
				again = n;
		if (again != null) m.newIntent(again);
	}

	static void layout(View rv)
	{
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 1920);
	}

	static View row(RecyclerView rv, String text)
	{
		layout(rv);
		for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
		{
			ViewGroup r = (ViewGroup) ((ViewGroup) rv.findViewHolderForAdapterPosition(i).itemView).getChildAt(1);
			if (((TextView) ((ViewGroup) r.getChildAt(1)).getChildAt(0)).getText().toString().equals(text)) return r;
		}
		return null;
	}

	/** Registering with a PBX that has chat turns chat on; the tabs change with a restart. The
	 *  prompt dismissed, a colleague's details show the star button. */
	@Test
	public void firstRegisterTurnsChatOn() throws Exception
	{
		registered();
		waitFor("chat on", () -> app.getChatSupport() && SoftPhoneApplication.sChatIdx != null);
		android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("restart asked", prompt);
		prompt.onBackPressed();
		waitFor("directory again", () -> pbxLines(x -> x.startsWith("> JSON {\"contacts\"")) == 6);
		colleague("Bob Baker");
		assertEquals(View.VISIBLE, page(UsersDetailsFragment.class, R.id.starButton).getVisibility());
	}

	/** Job 43: the list with last messages and unread counts; a member writes while the app is in
	 *  the background: the count grows and notification 17 comes. */
	@Test
	public void chatListAndNewMessageNotification() throws Exception
	{
		chatsLoaded();
		ArrayList<Dialog> d = DialogsFixtures.getDialogs();
		assertEquals("Project team", d.get(0).getDialogName());
		assertEquals(2, d.get(0).getUnreadCount());
		assertEquals("Bob Baker", d.get(1).getDialogName());
		assertEquals("Are you free at three?", d.get(1).getLastMessage().getText());
		assertEquals(1, d.get(1).getUnreadCount());
		ViewPager pager = act.findViewById(R.id.pager);
		waitFor("unread in the tab", () -> "CHAT (3)".equals(String.valueOf(pager.getAdapter().getPageTitle(0))));
		RecyclerView list = act.findViewById(R.id.dialogsList);
		assertEquals(2, list.getAdapter().getItemCount());

		ctl.pause();
		pbx.console("chat 2 14 Lunch at one? C:\\\\new");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification 17", () -> shadowOf(nm).getNotification(17) != null);
		assertEquals("4 chats", shadowOf(shadowOf(nm).getNotification(17)).getContentText().toString());
		waitFor("in the list", () -> DialogsFixtures.getDialogs().get(0).getLastMessage().getText().equals("Lunch at one? C:\\new"));
	}

	/** Job 44: a conversation opened loads its messages and marks them read at the PBX; a message
	 *  typed is reported as typing, sent and shown; deleted at once, it goes under the id the PBX gave. */
	@Test
	public void conversationReadAndSend() throws Exception
	{
		chatsLoaded();
		ActivityController<ActivityStyledMessages> m = open("Bob Baker");
		RecyclerView ml = m.get().findViewById(R.id.messagesList);
		assertEquals(3, ml.getAdapter().getItemCount());
		waitFor("read at the PBX", () -> pbxGotJson("\"msgIds\":[3]}},\"ajaxReqID\":1408"));

		ViewGroup input = m.get().findViewById(R.id.input);
		((EditText) input.getChildAt(2)).setText("See you then");
		waitFor("typing sent", () -> pbxGotJson("\"converseId\":[1]}},\"ajaxReqID\":1402"));
		input.getChildAt(1).performClick();
		assertEquals(4, ml.getAdapter().getItemCount());
		// the screen is asked again only after the PBX's reply (the start shows each ask at once)
		waitFor("sent", () -> {
			boolean sent = SoftPhoneApplication.chatMsgs.get(0).getMsg().equals("See you then");
			if (!sent) shadowOf(app).clearNextStartedActivities();
			return sent;
		});
		shownAgain(m);
		int id = SoftPhoneApplication.chatMsgs.get(0).getMsgId();
		assertTrue(pbxGotJson("\"text\":\"See you then\"}},\"ajaxReqID\":1401"));
		waitFor("typing stopped", () -> pbxGotJson("\"converseId\":[1]}},\"ajaxReqID\":1403"));
		row(ml, "See you then").performLongClick();
		m.get().findViewById(R.id.delmsg1).performClick();
		waitFor("deleted", () -> pbxGotJson("\"msgIds\":[" + id + "]}},\"ajaxReqID\":1407"));
	}

	/** Job 44: a long conversation shows its last 50 messages; scrolled up to the oldest, the
	 *  ones before come. */
	@Test
	public void olderMessagesOnScrollingUp() throws Exception
	{
		chatsLoaded();
		for (int i = 1; i <= 50; i++) pbx.console("chat 1 13 Line " + i);
		ActivityController<ActivityStyledMessages> m = open("Bob Baker");
		RecyclerView ml = m.get().findViewById(R.id.messagesList);
		assertTrue(ml.getAdapter().getItemCount() < 53);
		layout(ml);
		ml.scrollBy(0, -100000);
		assertEquals(1, SoftphoneDialog.iLoadOffset);
		shownAgain(m);
		assertEquals(53, ml.getAdapter().getItemCount());
	}

	/** Job 44: another member's typing shows in the conversation; of the messages selected and
	 *  deleted, the PBX deletes only the user's own. */
	@Test
	public void typingShownAndOnlyOwnMessagesDeleted() throws Exception
	{
		chatsLoaded();
		ActivityController<ActivityStyledMessages> m = open("Bob Baker");
		RecyclerView ml = m.get().findViewById(R.id.messagesList);
		pbx.console("typing 1 13");
		m.newIntent(started(ActivityStyledMessages.class, "selectedText"));
		assertNotNull(row(ml, "Bob Baker ..."));

		row(ml, "Hi Bob, how are you?").performLongClick();
		row(ml, "Hello Alice").performClick();
		m.get().findViewById(R.id.delmsg1).performClick();
		waitFor("deleted", () -> msg(2).getMsgStatus() == 2);
		assertTrue(pbxGotJson("\"msgIds\":[2,1]}},\"ajaxReqID\":1407"));
		assertEquals(1, msg(1).getMsgStatus());
	}

	static ChatMsg msg(int id)
	{
		for (ChatMsg m : SoftPhoneApplication.chatMsgs) if (m.getMsgId() == id) return m;
		return null;
	}

	/** The new-chat screen, opened with the chat tab's "+", with the colleagues listed. */
	ActivityController<ActivityStyledContacts> newChat() throws Exception
	{
		chatsLoaded();
		act.findViewById(R.id.logoXmarks3).performClick();
		ActivityController<ActivityStyledContacts> c = Robolectric.buildActivity(ActivityStyledContacts.class, started(ActivityStyledContacts.class)).setup();
		ctl.pause().stop();
		waitFor("colleagues listed", () -> colleagues(c).getCount() > 2);
		return c;
	}

	static ListView colleagues(ActivityController<ActivityStyledContacts> c)
	{
		return ((androidx.fragment.app.ListFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container_view)).getListView();
	}

	/** Job 45: a colleague picked for a new chat; the first message makes the conversation at the
	 *  PBX, and its number comes to the open conversation. */
	@Test
	public void newChatWithAColleague() throws Exception
	{
		ActivityController<ActivityStyledContacts> c = newChat();
		int pos = pos(colleagues(c), "Carol Clark");
		colleagues(c).performItemClick(null, pos, pos);
		c.newIntent(started(ActivityStyledContacts.class, "selectedDevIdx"));
		assertTrue(c.get().isFinishing());
		ctl.restart().resume();
		ActivityController<ActivityStyledMessages> m = Robolectric.buildActivity(ActivityStyledMessages.class, started(ActivityStyledMessages.class)).setup();
		ViewGroup input = m.get().findViewById(R.id.input);
		((EditText) input.getChildAt(2)).setText("Hello Carol");
		idle(100);
		input.getChildAt(1).performClick();
		Intent made = started(ActivityStyledMessages.class, "updatedConvId");
		assertEquals(3, made.getIntExtra("updatedConvId", -1));
		m.newIntent(made);
		assertTrue(pbxGotJson("\"members\":[{\"dev\":\"D_12\",\"admin\":\"1\"},{\"dev\":\"D_14\",\"admin\":\"0\"}],\"text\":\"Hello Carol\"}},\"ajaxReqID\":1406"));
		assertEquals("Carol Clark", conv(3).getTName());
	}

	/** Job 45: colleagues picked for a group chat (a long press, then a tap); in its details
	 *  the one ticked is its admin, and one removed after the tick is no member. */
	@Test
	public void newGroupChatGetsTheAdminTicked() throws Exception
	{
		ActivityController<ActivityStyledContacts> c = newChat();
		ListView l = colleagues(c);
		int bob = pos(l, "Bob Baker"), dave = pos(l, "Dave Dunn");
		layout(l);
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(bob), bob, bob);
		l.performItemClick(l.getChildAt(dave), dave, dave);
		c.get().findViewById(R.id.newmsgbutton).performClick();
		ctl.restart().resume();		// the chat list opens the new chat's details
		ActivityController<ActivityStyledDetails> d = Robolectric.buildActivity(ActivityStyledDetails.class, started(ActivityStyledDetails.class)).setup();
		RecyclerView rows = d.get().findViewById(R.id.cardRow);
		layout(rows);
		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.admin_checkbox).performClick();
		rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteChatMemberButton).performClick();
		layout(rows);
		d.get().findViewById(R.id.btn_okay).performClick();
		assertTrue(d.get().isFinishing());
		assertEquals("1", Helper.ChatEdit.GetCurrentAdmins());
		assertEquals("D_13", Helper.ChatEdit.GetCurrentDevs());
	}

	/** Job 46: the details screen brought back in a new process, before the chats: Back closes it. */
	@Test
	public void detailsInANewProcessClosedWithBack()
	{
		ActivityController<ActivityStyledDetails> d = Robolectric.buildActivity(ActivityStyledDetails.class).setup();
		d.get().onBackPressed();
		assertTrue(d.get().isFinishing());
	}

	static ChatConv conv(int id)
	{
		for (ChatConv c : SoftPhoneApplication.chatConvs) if (c.getConvId() == id) return c;
		return null;
	}

	ActivityController<ActivityStyledDetails> details() throws InterruptedException
	{
		ActivityController<ActivityStyledMessages> m = open("Project team");
		m.get().findViewById(R.id.btn_edit).performClick();
		return Robolectric.buildActivity(ActivityStyledDetails.class, started(ActivityStyledDetails.class)).setup();
	}

	/** Job 46: an admin renames the group chat; the change goes to the PBX. */
	@Test
	public void adminRenamesGroupChat() throws Exception
	{
		chatsLoaded();
		ActivityController<ActivityStyledDetails> d = details();
		((EditText) d.get().findViewById(R.id.chatNameList)).setText("Planning team");
		d.get().findViewById(R.id.btn_okay).performClick();
		assertTrue(d.get().isFinishing());
		waitFor("sent", () -> pbxGotJson("\"name\":\"Planning team\",\"description\":\"Weekly planning\",\"number\":\"300\""));
		assertFalse(conv(2).getUpdate());
		assertEquals("D_12, D_13, D_14", conv(2).getMembers());
	}

	/** Job 46: the group picture button opens the picker; the picture picked shows on it. */
	@Test
	public void groupPicturePicked() throws Exception
	{
		chatsLoaded();
		ActivityController<ActivityStyledDetails> d = details();
		android.widget.ImageButton b = d.get().findViewById(R.id.btn_upload_chat_image);
		b.performClick();
		Intent pick = shadowOf(d.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(d.get()).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(new java.io.File("stubs/contacts/ann.png"))));
		waitFor("picture shown", () -> b.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) b.getDrawable()).getBitmap().getWidth() == 32);
	}

	/** Job 46: no name, or no admin left: refused with the reason, nothing sent. */
	@Test
	public void detailsNeedANameAndAnAdmin() throws Exception
	{
		chatsLoaded();
		ActivityController<ActivityStyledDetails> d = details();
		EditText name = d.get().findViewById(R.id.chatNameList);
		name.setText("");
		d.get().findViewById(R.id.btn_okay).performClick();
		assertEquals(app.getString(R.string.name_error), ShadowToast.getTextOfLatestToast());

		name.setText("Team");
		RecyclerView rows = d.get().findViewById(R.id.cardRow);
		layout(rows);
		((CheckBox) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.admin_checkbox)).setChecked(false);
		d.get().findViewById(R.id.btn_okay).performClick();
		assertEquals(app.getString(R.string.admin_error), ShadowToast.getTextOfLatestToast());
		assertFalse(d.get().isFinishing());
		idle(200);
		assertFalse(pbxGotJson("1409"));
	}
}

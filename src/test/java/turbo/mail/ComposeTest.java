/*
 * Exercises the compose screen against the test server: new mail, replies, forwards and resends,
 * drafts, shared intents, the address picker with its suggestions, and the four attachment
 * sources. Each test signs in, reaches EmailComposeActivity through the intent the previous screen
 * started, fills fields with setText, presses send and then reads the server's folders to see what
 * arrived where. Robolectric only records started activities, so the helpers build each next
 * screen from getNextStartedActivity and hand picker results back with receiveResult.
 * MediaStoreImages serves the picture index to the image explorer and the camera path, and can
 * hold its queries on a latch to act as a scan still running.
 */
package turbo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import turbo.mail.util.Utils;

/** Writing mail: new, reply, forward, drafts, shares, recipients and attachments, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ComposeTest.RealTabHost.class, ComposeTest.RealTabSpec.class })
public class ComposeTest extends ServerTestBase {

	// Seeded accounts; their passwords are admin123 and user123.
	private static final String ADMIN = "admin@turbo.example", USER = "user@turbo.example";

	/**
	 * Robolectric's own TabHost shadow keeps tabs in a list of its own and finds the TabWidget only
	 * in an activity's content; the picker's TabHost lives in a dialog. These run the platform's code.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void newMailFromMailListReachesRecipientInboxAndSendFolder() throws Exception {
		MainActivity main = signIn(ADMIN, "admin123");
		EmailComposeActivity eca = composeFromMailList(main);
		// The To field keeps its trailing comma as typed, and the received mail's to shows it
		// unchanged.
		type(eca, R.id.email_compose_to, USER + ",");
		type(eca, R.id.email_compose_cc, "\"Alice Green\" <alice@turbo.example>");
		type(eca, R.id.email_compose_bcc, "boss@other.example");
		type(eca, R.id.email_compose_subject, "Team lunch");
		type(eca, R.id.email_compose_message_content, "Noon at the canteen.");
		send(eca);

		JSONObject got = find(server.mails(USER, "new"), "Team lunch");
		assertEquals("0", got.getString("flag"));
		assertEquals("\"Administrator\" <admin@turbo.example>", got.getString("from"));
		assertEquals(USER + ",", got.getString("to"));
		assertEquals("\"Alice Green\" <alice@turbo.example>", got.getString("cc"));
		// Bcc is blank on the recipient's copy but kept on the sender's copy in the send folder.
		assertEquals("", got.getString("bcc"));
		// Spaces in the body reach the sent content as &nbsp;.
		assertTrue(got.getString("content").contains("Noon&nbsp;at&nbsp;the&nbsp;canteen."));
		assertEquals("boss@other.example", find(server.mails(ADMIN, "send"), "Team lunch").getString("bcc"));

		// Clearing the stored password and current account first keeps signIn from reusing the
		// admin session.
		signInAgain(USER, "user123");
		// The grid intent of the first MainActivity now opens USER's inbox, where the new mail has
		// to appear.
		ListView list = mailList(Robolectric.buildActivity(SlidingMenuActivity.class, tapGridItem(main, "new")).setup().get());
		waitFor(() -> rows(list, R.id.subject).contains("Team lunch"));
	}

	@Test
	public void writeMailFromContactDetailsSendsToThatContact() throws Exception {
		MainActivity main = signIn(USER, "user123");
		PersonalAddressListActivity pal = Robolectric.buildActivity(PersonalAddressListActivity.class, tapGridItem(main, "personal"))
				.setup().get();
		ListView contacts = (ListView) pal.findViewById(R.id.address_list);
		waitFor(() -> rows(contacts, R.id.contact_name).contains("Administrator"));
		// The row is clicked with a null view; only its position, looked up by the contact's name,
		// matters here.
		contacts.performItemClick(null, rows(contacts, R.id.contact_name).indexOf("Administrator"), 0);
		ContactDetailActivity cda = Robolectric.buildActivity(ContactDetailActivity.class, shadowOf(pal).getNextStartedActivity())
				.setup().get();
		cda.findViewById(R.id.sendmail).performClick();
		// Starting from a contact's details fills To with that address alone, with no trailing
		// comma.
		EmailComposeActivity eca = compose(shadowOf(cda).getNextStartedActivity());
		assertEquals(ADMIN, text(eca, R.id.email_compose_to));
		type(eca, R.id.email_compose_subject, "Password question");
		send(eca);
		assertEquals(ADMIN, find(server.mails(ADMIN, "new"), "Password question").getString("to"));
	}

	@Test
	public void mailWithoutRecipientIsRefusedWithEnterToAddress() throws Exception {
		EmailComposeActivity eca = composeFromMailList(signIn(ADMIN, "admin123"));
		type(eca, R.id.email_compose_subject, "Nobody");
		// The button is pressed directly, because send() would wait for a success toast that never
		// comes.
		eca.findViewById(R.id.email_compose_btnCompose).performClick();
		String hint = eca.getString(R.string.entertoaddress);
		// Waits for the entertoaddress toast with the progress dialog closed; the screen stays
		// open and the send folder still holds only its one seeded mail.
		waitFor(() -> hint.equals(ShadowToast.getTextOfLatestToast()) && !Utils.customDialog.isShowing());
		assertFalse(eca.isFinishing());
		assertEquals(1, server.mails(ADMIN, "send").size());
	}

	@Test
	public void pickerTabsAddChosenAddressesAndTypingSuggestsCachedOnes() throws Exception {
		MainActivity main = signIn(ADMIN, "admin123");
		EmailComposeActivity eca = composeFromMailList(main);
		tap(eca.findViewById(R.id.email_compose_add_to));
		Dialog picker = ShadowDialog.getLatestDialog();
		TabHost tabs = (TabHost) picker.findViewById(android.R.id.tabhost);
		ListView common = (ListView) picker.findViewById(R.id.email_address_choose_list);
		String alice = "\"Alice Green\" <alice@turbo.example>";
		// The common tab starts with a single address.
		waitFor(() -> pickerRows(common).equals(List.of(alice))); // the sent mails' contacts, at first open
		pickerTap(common, alice);
		picker.findViewById(R.id.email_address_choose_list_chooseBtn).performClick();
		// A chosen address is written into the field followed by a comma.
		assertEquals(alice + ",", text(eca, R.id.email_compose_to));

		tap(eca.findViewById(R.id.email_compose_add_cc));
		// Tab 1 opens the personal lists, whose first level has two entries: the common list and
		// the personal list.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		ListView personal = (ListView) picker.findViewById(R.id.email_address_choose_personalcontact);
		assertEquals(List.of(eca.getString(R.string.commonaddresslist), eca.getString(R.string.personaladdresslist)), pickerRows(personal));
		pickerTap(personal, eca.getString(R.string.personaladdresslist));
		waitFor(() -> pickerRows(personal).contains("\"Peter Brown\" <peter@partner.example>"));
		// The Colleagues group opens to its subgroup and its one contact, in that order.
		pickerTap(personal, "Colleagues");
		waitFor(() -> pickerRows(personal).equals(List.of("Project team", "\"Bob Stone\" <bob@turbo.example>")));
		pickerTap(personal, "\"Bob Stone\" <bob@turbo.example>");
		picker.findViewById(R.id.email_address_choose_list_chooseBtn).performClick();
		assertEquals("\"Bob Stone\" <bob@turbo.example>,", text(eca, R.id.email_compose_cc));

		tap(eca.findViewById(R.id.email_compose_add_bcc));
		// Tab 2 lists the companies; opening one shows its general address, its departments and
		// then its people.
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		ListView enterprise = (ListView) picker.findViewById(R.id.email_address_choose_enterprisecontact);
		waitFor(() -> pickerRows(enterprise).equals(List.of("Turbo Example Ltd", "Partner Co")));
		pickerTap(enterprise, "Turbo Example Ltd");
		waitFor(() -> pickerRows(enterprise).equals(List.of("all@turbo.example", "Sales", "Support", "\"Administrator\" <admin@turbo.example>")));
		pickerTap(enterprise, "all@turbo.example");
		picker.findViewById(R.id.email_address_choose_list_chooseBtn).performClick();
		assertEquals("all@turbo.example,", text(eca, R.id.email_compose_bcc));

		// a new compose suggests from the addresses the picker cached; one picked twice is refused
		EmailComposeActivity next = composeFromMailList(main);
		MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) next.findViewById(R.id.email_compose_to);
		to.requestFocus();
		// Typing "pet" suggests Peter Brown, who was only listed in the picker and never picked,
		// so the suggestions come from addresses the picker loaded.
		assertEquals(List.of("\"Peter Brown\" <peter@partner.example>"), suggest(to, "pet"));
		pickSuggestion(to, 0);
		String once = "\"Peter Brown\" <peter@partner.example>, ";
		// A picked suggestion is written followed by a comma and a space.
		assertEquals(once, text(next, R.id.email_compose_to));
		assertEquals(List.of("\"Peter Brown\" <peter@partner.example>"), suggest(to, "peter"));
		pickSuggestion(to, 0);
		assertEquals(next.getString(R.string.repeataddress), ShadowToast.getTextOfLatestToast());
		assertEquals(once.trim(), text(next, R.id.email_compose_to));
	}

	@Test
	public void replyAndReplyAllFillRecipientsAndQuoteAndSendWithOriginalId() throws Exception {
		EmailViewActivity eva = openMail(signIn(ADMIN, "admin123"), "Inbox", "Quarterly report");
		eva.findViewById(R.id.email_view_bottomBtn_reply).performClick();
		// A reply goes to the original sender, and its subject gets "Re:" with no space.
		EmailComposeActivity reply = compose(shadowOf(eva).getNextStartedActivity());
		assertEquals("\"Alice Green\" <alice@turbo.example>", text(reply, R.id.email_compose_to));
		assertEquals("Re:Quarterly report", text(reply, R.id.email_compose_subject));
		// The quoted original is read from the last loadDataWithBaseURL call on the email_original
		// WebView.
		String quote = shadowOf((WebView) reply.findViewById(R.id.email_original)).getLastLoadDataWithBaseURL().data;
		assertTrue(quote, quote.contains("Subject: Quarterly report<br>") && quote.contains("the quarterly report is attached."));
		type(reply, R.id.email_compose_message_content, "Thanks");
		send(reply);
		JSONObject sent = find(server.mails(ADMIN, "send"), "Re:Quarterly report");
		// The reply is sent with the original's id m1001 in message_id_org and sendtype reply.
		assertEquals("m1001", sent.getString("message_id_org"));
		assertEquals("reply", sent.getString("sendtype"));
		// The quote is compared only from its "Subject:" line onwards.
		assertTrue(sent.getString("content").contains(quote.substring(quote.indexOf("Subject:"))));

		eva.findViewById(R.id.email_view_bottomBtn_replyAll).performClick();
		EmailComposeActivity all = compose(shadowOf(eva).getNextStartedActivity());
		assertEquals("\"Alice Green\" <alice@turbo.example>", text(all, R.id.email_compose_to));
		// Reply all puts the other addressees into Cc, joined by commas without spaces.
		assertEquals(USER + "," + ADMIN, text(all, R.id.email_compose_cc));
		type(all, R.id.email_compose_message_content, "www.turbo.example or www.turbo.example");
		send(all);
		assertEquals("m1001", server.lastSent().get("message_id_org"));
		String link = "<a href='www.turbo.example' target='_blank'>www.turbo.example</a>";
		// Each bare www address in the body becomes a link opening in a new window; both copies
		// are converted, and the space between them becomes &nbsp;.
		assertTrue(server.lastSent().get("htmlbody"), server.lastSent().get("htmlbody").contains(link + "&nbsp;or&nbsp;" + link));
		assertEquals("Re:Quarterly report", find(server.mails(USER, "new"), "Re:Quarterly report").getString("subject"));
	}

	@Test
	public void forwardAndResendCarryTheOriginalsAttachments() throws Exception {
		MainActivity main = signIn(ADMIN, "admin123");
		EmailViewActivity eva = openMail(main, "Inbox", "Quarterly report");
		eva.findViewById(R.id.email_view_bottomBtn_forward).performClick();
		// The forward screen is started some time after the click, so the test waits for it before
		// taking the intent.
		waitFor(() -> shadowOf(eva).peekNextStartedActivity() != null);
		EmailComposeActivity fwd = compose(shadowOf(eva).getNextStartedActivity());
		// A forward starts with To empty and carries the original's attachment.
		assertEquals("", text(fwd, R.id.email_compose_to));
		assertEquals("Fwd:Quarterly report", text(fwd, R.id.email_compose_subject));
		assertEquals(List.of("report.txt"), attachments(fwd));
		String quote = shadowOf((WebView) fwd.findViewById(R.id.email_original)).getLastLoadDataWithBaseURL().data;
		assertTrue(quote, quote.contains("Subject: Quarterly report<br>"));
		type(fwd, R.id.email_compose_to, USER);
		send(fwd);
		JSONObject got = find(server.mails(USER, "new"), "Fwd:Quarterly report");
		assertEquals("report.txt", got.getJSONArray("attachments").getJSONObject(0).getString("FileName"));
		// The attachment's content arrives unchanged in the recipient's copy.
		assertEquals("Quarter 1\nSales: 120\nCosts: 80\n", got.getJSONArray("attachments").getJSONObject(0).getString("text"));

		EmailViewActivity sent = openMail(main, "Sent", "Fwd:Quarterly report");
		// Resending from the Sent folder keeps To and the subject, and quotes the sent mail
		// itself, so the quoted subject already carries "Fwd:".
		sent.findViewById(R.id.email_view_bottomBtn_reSend).performClick();
		waitFor(() -> shadowOf(sent).peekNextStartedActivity() != null);
		EmailComposeActivity again = compose(shadowOf(sent).getNextStartedActivity());
		assertEquals(USER, text(again, R.id.email_compose_to));
		assertEquals("Fwd:Quarterly report", text(again, R.id.email_compose_subject));
		assertEquals(List.of("report.txt"), attachments(again));
		quote = shadowOf((WebView) again.findViewById(R.id.email_original)).getLastLoadDataWithBaseURL().data;
		assertTrue(quote, quote.contains("Subject: Fwd:Quarterly report<br>"));
		send(again);
		// Two copies, one attachment each, have to arrive: the forward and the resend.
		assertEquals(2, server.mails(USER, "new").stream().filter(m -> m.optString("subject").equals("Fwd:Quarterly report")
				&& m.optJSONArray("attachments").length() == 1).count());
	}

	@Test
	public void draftSavedOnBackReopensFromDraftListAndIsSent() throws Exception {
		MainActivity main = signIn(ADMIN, "admin123");
		// Two text files under external storage for the picker to offer.
		files("Documents/plan.txt", "Week 1: design\n", "Documents/notes.txt", "Remember the milk\n");
		EmailComposeActivity eca = composeFromMailList(main);
		type(eca, R.id.email_compose_to, USER);
		type(eca, R.id.email_compose_bcc, "boss@other.example");
		type(eca, R.id.email_compose_subject, "Minutes");
		pickFiles(eca, "Documents", "plan.txt", "notes.txt");
		assertEquals(List.of("plan.txt", "notes.txt"), attachments(eca));
		// A full back press, key down then key up, is dispatched so that the screen's back
		// handling runs.
		eca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		eca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(eca.getString(R.string.compose_back_hint), shadowOf(ask).getMessage().toString());
		assertFalse(eca.isFinishing()); // compose stays under the question
		// The neutral button saves the draft; the save toast and the closing screen are awaited
		// together.
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		String saved = eca.getString(R.string.email_compose_savedraft_success);
		waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()) && eca.isFinishing());
		JSONObject draft = find(server.mails(ADMIN, "draft"), "Minutes");
		assertEquals("boss@other.example", draft.getString("bcc"));
		// The server's draft keeps Bcc and both attachments.
		assertEquals(2, draft.getJSONArray("attachments").length());

		ActivityController<SlidingMenuActivity> screen = Robolectric.buildActivity(SlidingMenuActivity.class, tapGridItem(main, "new")).setup();
		SlidingMenuActivity mail = screen.get();
		ListView folders = (ListView) mail.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		// The Drafts folder is picked from the menu list by its title's position.
		folders.performItemClick(null, rows(folders, R.id.main_list_item_title).indexOf("Drafts"), 0);
		// Idling runs the folder switch the click queued before the list is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView drafts = mailList(mail);
		waitFor(() -> rows(drafts, R.id.subject).contains("Minutes"));
		// Waits past the app's double-click guard before tapping, as tap() does.
		Thread.sleep(850);
		drafts.performItemClick(null, rows(drafts, R.id.subject).indexOf("Minutes"), 0);
		EmailComposeActivity edit = compose(shadowOf(mail).getNextStartedActivity());
		// A draft reopens under the editdraft title with all its fields and attachments restored.
		assertEquals(eca.getString(R.string.email_compose_editdraft), text(edit, R.id.compose_title));
		assertEquals(USER, text(edit, R.id.email_compose_to));
		assertEquals("boss@other.example", text(edit, R.id.email_compose_bcc));
		assertEquals("Minutes", text(edit, R.id.email_compose_subject));
		assertEquals(List.of("plan.txt", "notes.txt"), attachments(edit));
		removeAttachment(edit, "notes.txt");
		send(edit);
		JSONArray files = find(server.mails(USER, "new"), "Minutes").getJSONArray("attachments");
		assertEquals(1, files.length());
		assertEquals("Week 1: design\n", files.getJSONObject(0).getString("text"));
		// Sending the draft removes it from the server's drafts, and the sent copy keeps its Bcc.
		assertTrue(server.mails(ADMIN, "draft").stream().noneMatch(m -> m.optString("subject").equals("Minutes")));
		assertEquals("boss@other.example", find(server.mails(ADMIN, "send"), "Minutes").getString("bcc"));
		screen.pause().resume(); // back from compose, the sent draft leaves the drafts list and the cache
		assertFalse(rows(drafts, R.id.subject).contains("Minutes"));
		// The draft's id is also gone from the local message store.
		assertNull(app().dbservice.getMessageById(draft.getString("id")));
	}

	@Test
	public void sharedTextAndFileOpenComposeFilledIn() throws Exception {
		MainActivity main = signIn(ADMIN, "admin123");
		// A shared text sent to MainActivity is passed on to compose, with the subject and text
		// filled in.
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "A link")
				.putExtra(Intent.EXTRA_TEXT, "http://www.example.com/");
		MainActivity shared = Robolectric.buildActivity(MainActivity.class, text).setup().get();
		EmailComposeActivity eca = compose(shadowOf(shared).getNextStartedActivity());
		assertEquals("A link", text(eca, R.id.email_compose_subject));
		assertEquals("http://www.example.com/", text(eca, R.id.email_compose_message_content));

		File file = files("Download/list.txt", "eggs\nbread\n").get(0);
		Intent stream = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		shared = Robolectric.buildActivity(MainActivity.class, stream).setup().get();
		EmailComposeActivity attached = compose(shadowOf(shared).getNextStartedActivity());
		assertEquals(List.of("list.txt"), attachments(attached));
		type(attached, R.id.email_compose_to, USER);
		type(attached, R.id.email_compose_subject, "Shopping");
		send(attached);
		assertEquals("eggs\nbread\n", find(server.mails(USER, "new"), "Shopping").getJSONArray("attachments").getJSONObject(0).getString("text"));
	}

	@Test
	public void fileExplorerBrowsesFoldersAndPickedFileIsUploadedAndReceived() throws Exception {
		MainActivity main = signIn(ADMIN, "admin123");
		files("Documents/plan.txt", "Week 1: design\n", "Documents/photo.bin", "not offered");
		EmailComposeActivity eca = composeFromMailList(main);
		Intent pick = chooseAttach(eca, 0);
		FileExploreActivity fea = Robolectric.buildActivity(FileExploreActivity.class, pick).setup().get();
		ListView list = (ListView) fea.findViewById(R.id.listView);
		assertTrue(rows(list, R.id.fileName).contains("Documents"));
		fea.findViewById(R.id.custom_submit_btn).performClick(); // nothing chosen yet
		assertEquals(fea.getString(R.string.nonSelectFileAlert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickRow(list, R.id.fileName, "Documents");
		// Inside Documents only plan.txt is listed, after the back entry; photo.bin is left out.
		assertEquals(List.of(fea.getString(R.string.back), "plan.txt"), rows(list, R.id.fileName));
		clickRow(list, R.id.fileName, fea.getString(R.string.back));
		assertTrue(rows(list, R.id.fileName).contains("Documents"));
		clickRow(list, R.id.fileName, "Documents");
		clickRow(list, R.id.fileName, "plan.txt");
		fea.findViewById(R.id.custom_submit_btn).performClick();
		// The explorer's result is handed back to compose as if it had returned to it.
		shadowOf(eca).receiveResult(pick, shadowOf(fea).getResultCode(), shadowOf(fea).getResultIntent());
		assertEquals(List.of("plan.txt"), attachments(eca));
		type(eca, R.id.email_compose_to, USER);
		type(eca, R.id.email_compose_subject, "Plan");
		send(eca);
		assertEquals("Week 1: design\n", find(server.mails(USER, "new"), "Plan").getJSONArray("attachments").getJSONObject(0).getString("text"));
		// A local file goes up in the send request under selectFileName.
		assertEquals("plan.txt", server.lastSent().get("selectFileName"));
	}

	@Test
	public void imageExplorerFoldersGridAndThumbnailsGivePicturesToSend() throws Exception {
		MediaStoreImages media = Robolectric.buildContentProvider(MediaStoreImages.class).create(MediaStore.AUTHORITY).get();
		MainActivity main = signIn(ADMIN, "admin123");
		// 55 camera pictures plus the 2 trip pictures below make the 57 that the full grid has to
		// show.
		for (int i = 0; i < 55; i++) {
			media.add(picture("DCIM/Camera/IMG_" + (100 + i) + ".jpg"));
		}
		media.add(picture("Pictures/Trip/beach.jpg"));
		media.add(picture("Pictures/Trip/hill.jpg"));
		EmailComposeActivity eca = composeFromMailList(main);
		Intent pick = chooseAttach(eca, 3);
		// The hold is set before the explorer is built, so its first query blocks in the provider
		// until countDown.
		media.hold = new CountDownLatch(1);
		ImageExploreActivity iea = Robolectric.buildActivity(ImageExploreActivity.class, pick).setup().get();
		View bar = iea.findViewById(R.id.image_explore_bottom_rl);
		bar.performClick(); // before the scan has ended: nothing to show yet
		media.hold.countDown();
		GridView grid = (GridView) iea.findViewById(R.id.image_explore);
		waitFor(() -> grid.getAdapter().getCount() == 57);
		assertEquals(iea.getString(R.string.image_explore_total, 57), text(iea, R.id.image_explore_total_count));
		ImageView thumb = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_explore_item_iv_thumbnail);
		// The thumbnail has to load at the source picture's 40-pixel width.
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 40);

		bar.performClick();
		// Opening the folder popup dims the window to an alpha of 0.3; choosing a folder restores
		// it to 1.0.
		assertEquals(0.3f, iea.getWindow().getAttributes().alpha, 0.001f);
		ListView dirs = popupList(R.id.image_folder_list_dir);
		// The folder list shows each folder by name with its picture count, in the order they were
		// added.
		assertEquals(List.of("Camera | " + iea.getString(R.string.image_explore_total, 55), "Trip | " + iea.getString(R.string.image_explore_total, 2)),
				rows(dirs, R.id.id_dir_item_name, R.id.id_dir_item_count));
		// Measuring and laying out the grid at 480x800 gives scrollListBy something to scroll.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		dirs.performItemClick(null, 1, 1);
		grid.scrollListBy(400); // the grid scrolled while the chosen folder loads
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Trip", text(iea, R.id.image_explore_choose_dir));
		assertEquals(1.0f, iea.getWindow().getAttributes().alpha, 0.001f);
		for (int i = 0; i < 2; i++) {
			// Clicking each thumbnail selects both trip pictures.
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.image_explore_item_iv_thumbnail).performClick();
		}
		iea.findViewById(R.id.custom_submit_btn).performClick();
		shadowOf(eca).receiveResult(pick, shadowOf(iea).getResultCode(), shadowOf(iea).getResultIntent());
		// The names are compared sorted, so the order of the explorer's result does not matter.
		assertEquals(List.of("beach.jpg", "hill.jpg"), attachments(eca).stream().sorted().toList());
		removeAttachment(eca, "beach.jpg");
		type(eca, R.id.email_compose_to, USER);
		type(eca, R.id.email_compose_subject, "Holiday");
		send(eca);
		JSONArray files = find(server.mails(USER, "new"), "Holiday").getJSONArray("attachments");
		assertEquals(1, files.length());
		assertEquals("hill.jpg", files.getJSONObject(0).getString("FileName"));
	}

	@Test
	public void cameraPhotoIsAttachedButACancelledOneIsNot() throws Exception {
		MediaStoreImages media = Robolectric.buildContentProvider(MediaStoreImages.class).create(MediaStore.AUTHORITY).get();
		EmailComposeActivity eca = composeFromMailList(signIn(ADMIN, "admin123"));
		Intent cancelled = chooseAttach(eca, 2);
		// Item 2 starts the camera; a cancelled result adds no attachment.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cancelled.getAction());
		shadowOf(eca).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(), attachments(eca));

		Intent capture = chooseAttach(eca, 2);
		// The capture intent's output Uri is resolved through the provider to the file registered
		// by its call(); the test writes bytes there in the camera's place.
		File photo = media.file(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
		// The camera's thumbnail extra comes with the result, but the attachment is named after
		// the output file.
		Intent result = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(eca).receiveResult(capture, Activity.RESULT_OK, result);
		assertEquals(List.of(photo.getName()), attachments(eca));
		type(eca, R.id.email_compose_to, USER);
		type(eca, R.id.email_compose_subject, "Snapshot");
		send(eca);
		assertEquals(photo.getName(), find(server.mails(USER, "new"), "Snapshot").getJSONArray("attachments").getJSONObject(0).getString("FileName"));
	}

	@Test
	public void netDiskFilesPickedGoIntoSendmailAndRemovedOnesDoNot() throws Exception {
		// the net disk's data comes with its own area: this checks the picker's result up to the request
		EmailComposeActivity eca = composeFromMailList(signIn(ADMIN, "admin123"));
		Intent first = chooseAttach(eca, 1);
		assertEquals(NetDiskListActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(eca.getString(R.string.netdisk_attach), first.getStringExtra("title"));
		shadowOf(eca).receiveResult(first, Activity.RESULT_OK,
				new Intent().putExtra("filename", "plan.txt").putExtra("netdisk_id", ADMIN + "//docs/nd2"));
		Intent second = chooseAttach(eca, 1);
		shadowOf(eca).receiveResult(second, Activity.RESULT_OK,
				new Intent().putExtra("filename", "readme.txt").putExtra("netdisk_id", ADMIN + "//nd1"));
		assertEquals(List.of("plan.txt", "readme.txt"), attachments(eca));
		removeAttachment(eca, "plan.txt");
		type(eca, R.id.email_compose_to, USER);
		type(eca, R.id.email_compose_subject, "From the disk");
		eca.findViewById(R.id.email_compose_btnCompose).performClick();
		waitFor(() -> server.lastSent() != null && !Utils.customDialog.isShowing());
		Map<String, String> sent = server.lastSent();
		// Only the kept net disk file is sent: netdisk_num counts them and netdisk_id0 names the
		// first. With no local file chosen, selectFileName is absent.
		assertEquals("1", sent.get("netdisk_num"));
		assertEquals(ADMIN + "//nd1", sent.get("netdisk_id0"));
		assertNull(sent.get("netdisk_id1"));
		assertNull(sent.get("selectFileName"));
	}

	@Test
	public void failedUploadKeepsComposeOpenAndSendsNothing() throws Exception {
		MainActivity main = signIn(ADMIN, "admin123");
		// A file of 1,100,000 bytes, whose upload the test expects to fail.
		files("Documents/big.zip", "x".repeat(1100000));
		EmailComposeActivity eca = composeFromMailList(main);
		pickFiles(eca, "Documents", "big.zip");
		type(eca, R.id.email_compose_to, USER);
		type(eca, R.id.email_compose_subject, "Too big");
		eca.findViewById(R.id.email_compose_btnCompose).performClick();
		String failed = eca.getString(R.string.uploadfail);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(eca.isFinishing());
		// After the failed upload no send request reaches the server and the recipient gets
		// nothing.
		assertNull(server.lastSent());
		assertTrue(server.mails(USER, "new").stream().noneMatch(m -> m.optString("subject").equals("Too big")));
	}

	// ---- steps ----

	/** Opens the mail list from the grid and presses its compose button. */
	private EmailComposeActivity composeFromMailList(MainActivity main) {
		// Each call builds a new mail list screen from the grid, so every compose starts from a
		// fresh one.
		SlidingMenuActivity mail = Robolectric.buildActivity(SlidingMenuActivity.class, tapGridItem(main, "new")).setup().get();
		mail.findViewById(R.id.main_button_compose).performClick();
		return compose(shadowOf(mail).getNextStartedActivity());
	}

	private static EmailComposeActivity compose(Intent intent) {
		// Checks that the started intent targets compose before building it.
		assertEquals(EmailComposeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(EmailComposeActivity.class, intent).setup().get();
	}

	/** The mail list shown as the sliding menu activity's content. */
	private static ListView mailList(SlidingMenuActivity mail) {
		return (ListView) mail.findViewById(R.id.content_frame).findViewById(android.R.id.list);
	}

	/** Opens a folder's mail from the mail list, as a tap on its row does. */
	private EmailViewActivity openMail(MainActivity main, String folder, String subject) throws Exception {
		Intent intent = tapGridItem(main, "new");
		SlidingMenuActivity mail = Robolectric.buildActivity(SlidingMenuActivity.class, intent).setup().get();
		// The list opens on Inbox; any other folder is chosen from the menu by its title.
		if (!folder.equals("Inbox")) {
			ListView folders = (ListView) mail.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
			folders.performItemClick(null, rows(folders, R.id.main_list_item_title).indexOf(folder), 0);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		ListView list = mailList(mail);
		waitFor(() -> rows(list, R.id.subject).contains(subject));
		// Waits past the double-click guard before tapping the row.
		Thread.sleep(850);
		list.performItemClick(null, rows(list, R.id.subject).indexOf(subject), 0);
		EmailViewActivity eva = Robolectric.buildActivity(EmailViewActivity.class, shadowOf(mail).getNextStartedActivity()).setup().get();
		// Waits for the viewer's progress dialog to close, so its content has loaded.
		waitFor(() -> !Utils.customDialog.isShowing());
		return eva;
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits past the app's double-click guard, then clicks. */
	private static void tap(View view) throws InterruptedException {
		Thread.sleep(850);
		view.performClick();
	}

	/** Presses send and waits for the "sent" toast and the screen to close. */
	private static void send(EmailComposeActivity eca) {
		eca.findViewById(R.id.email_compose_btnCompose).performClick();
		String sent = eca.getString(R.string.email_compose_sendemail_success);
		// Both conditions are required: the success toast alone could come from an earlier send in
		// the same test.
		waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()) && eca.isFinishing());
	}

	/** Chooses an entry of the attach dialog (0 files, 1 net disk, 2 camera, 3 pictures); returns the intent it starts. */
	private static Intent chooseAttach(EmailComposeActivity eca, int which) throws InterruptedException {
		tap(eca.findViewById(R.id.email_compose_btnaddAttachment));
		// The dialog's list item is clicked by position, with no row view.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
		return shadowOf(eca).getNextStartedActivity();
	}

	/** Picks files of one folder in FileExploreActivity and hands its result to compose. */
	private static void pickFiles(EmailComposeActivity eca, String folder, String... names) throws InterruptedException {
		Intent pick = chooseAttach(eca, 0);
		FileExploreActivity fea = Robolectric.buildActivity(FileExploreActivity.class, pick).setup().get();
		ListView list = (ListView) fea.findViewById(R.id.listView);
		clickRow(list, R.id.fileName, folder);
		View row = null;
		for (String name : names) { // one row, recycled from file to file as a scrolled list does
			int i = rows(list, R.id.fileName).indexOf(name);
			// The previous row is passed back as the view to recycle, so the adapter has to rebind
			// it for each file.
			row = list.getAdapter().getView(i, row, list);
			list.performItemClick(row, i, i);
		}
		fea.findViewById(R.id.custom_submit_btn).performClick();
		shadowOf(eca).receiveResult(pick, shadowOf(fea).getResultCode(), shadowOf(fea).getResultIntent());
	}

	private static void clickRow(ListView list, int textId, String label) {
		int i = rows(list, textId).indexOf(label);
		// On failure the message lists the rows that were found.
		assertTrue(label + " in " + rows(list, textId), i >= 0);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The names of the attachment rows compose shows. */
	private static List<String> attachments(EmailComposeActivity eca) {
		// Reads the names from the attachment rows in the container, in display order.
		ViewGroup container = (ViewGroup) eca.findViewById(R.id.emailcompose_attach_container);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			out.add(((TextView) container.getChildAt(i).findViewById(R.id.emailcompose_attach)).getText().toString());
		}
		return out;
	}

	private static void removeAttachment(EmailComposeActivity eca, String name) {
		ViewGroup container = (ViewGroup) eca.findViewById(R.id.emailcompose_attach_container);
		// The row is found by its name's position; the check afterwards proves the delete button
		// removed it.
		container.getChildAt(attachments(eca).indexOf(name)).findViewById(R.id.emailcompose_del).performClick();
		assertFalse(attachments(eca).contains(name));
	}

	/**
	 * Types into a recipient field and returns the suggestions once the filter has run, showing
	 * them as the field does in a shown window (Robolectric reports the window as not visible, so
	 * the field leaves that to us).
	 */
	private static List<String> suggest(MultiAutoCompleteTextView field, String typed) {
		// Appending keeps what the field already holds, such as an earlier recipient.
		field.append(typed);
		String token = typed.toLowerCase();
		waitFor(() -> field.getAdapter().getCount() > 0 && ((String) field.getAdapter().getItem(0)).toLowerCase().contains(token));
		field.showDropDown();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < field.getAdapter().getCount(); i++) {
			out.add((String) field.getAdapter().getItem(i));
		}
		return out;
	}

	/** Taps a row of the field's suggestion list. */
	private static void pickSuggestion(MultiAutoCompleteTextView field, int i) {
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		// The drop-down is found among the window manager's root views as the list that holds the
		// field's own adapter.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			ListView list = listWithAdapter(root, field.getAdapter());
			if (list != null) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// Fails when no shown list uses the field's adapter.
		throw new AssertionError("no suggestions showing");
	}

	private static ListView listWithAdapter(View view, Object adapter) {
		// The adapter is compared by identity, so only the field's own drop-down matches.
		if (view instanceof ListView && ((ListView) view).getAdapter() == adapter) {
			return (ListView) view;
		}
		// The loop condition also checks the type, so a view that is not a group has no children
		// visited.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = listWithAdapter(((ViewGroup) view).getChildAt(i), adapter);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The picker's rows as shown. */
	private static List<String> pickerRows(ListView list) {
		return rows(list, R.id.email_address_choose_list_item_emailaddress);
	}

	/** Taps a picker row (its own click listener: check, or open a folder). */
	private static void pickerTap(ListView list, String label) {
		int i = pickerRows(list).indexOf(label);
		assertTrue(label + " in " + pickerRows(list), i >= 0);
		// The row view itself is clicked rather than the list item, because picker rows carry
		// their own click listener.
		list.getAdapter().getView(i, null, list).performClick();
	}

	/** The list in a popup window the activity shows. */
	private static ListView popupList(int id) {
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			// The first root view that contains the id is taken as the popup.
			if (root.findViewById(id) != null) {
				return (ListView) root.findViewById(id);
			}
		}
		throw new AssertionError("no popup showing");
	}

	/** Writes files under external storage (path, content pairs); returns them. */
	private static List<File> files(String... pathsAndTexts) throws Exception {
		List<File> out = new ArrayList<File>();
		// Arguments come in path, content pairs; an odd count runs past the end of the array.
		for (int i = 0; i < pathsAndTexts.length; i += 2) {
			File f = new File(Environment.getExternalStorageDirectory(), pathsAndTexts[i]);
			// mkdirs leaves existing folders alone, so files can share a folder.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			out.add(f);
		}
		return out;
	}

	/** A picture file under external storage. */
	private static File picture(String path) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Each picture is a 40x30 PNG whatever its file name says; the thumbnail check expects
			// that width.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Signs out as the exit button leaves it (password forgotten) and signs in with another account. */
	private MainActivity signInAgain(String user, String pwd) throws Exception {
		// Empties the stored password and the current account, as the exit button leaves them.
		app().getSharedPreferences(app().PREFERENCES, Context.MODE_PRIVATE).edit().putString("password", "").commit();
		app().currentLoginAccount = "";
		return signIn(user, pwd);
	}

	private static JSONObject find(List<JSONObject> mails, String subject) {
		for (JSONObject m : mails) {
			if (m.optString("subject").equals(subject)) {
				return m;
			}
		}
		// The error lists every mail searched, to show what was there.
		throw new AssertionError("no mail " + subject + " in " + mails);
	}

	/** The device's picture index as the pickers query it: images with _id, _data and _display_name; no thumbnails. */
	public static class MediaStoreImages extends ContentProviderBase {
		/**
		 * Picture files in the order added; the image at index i has id i + 1.
		 */
		final List<File> images = new ArrayList<File>();
		/** While set, a query waits for it (a scan still running). */
		volatile CountDownLatch hold;

		synchronized void add(File f) {
			images.add(f);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The volatile field is read once, so a hold cleared by another thread between the
			// check and the wait cannot cause a NullPointerException.
			CountDownLatch h = hold;
			if (h != null) {
				try {
					h.await();
				} catch (InterruptedException e) {
					// An interrupted wait is rethrown unchecked, because query cannot throw
					// InterruptedException.
					throw new RuntimeException(e);
				}
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "_display_name" });
			// Any Uri other than the images table, thumbnails included, gets an empty cursor with
			// the same columns.
			if (!uri.toString().contains("/images/media")) {
				return c;
			}
			// Locks against add and file, since queries can run on another thread while the test
			// adds pictures.
			synchronized (this) {
				for (int i = 0; i < images.size(); i++) {
					String path = images.get(i).getAbsolutePath();
					// With no selection every image is returned; with one, only the image whose
					// path equals its first argument, because the selection text itself is never
					// parsed.
					if (selection == null || path.equals(args[0])) {
						// Ids start at 1, so the third image added has id 3.
						c.addRow(new Object[] { i + 1, path, images.get(i).getName() });
					}
				}
			}
			return c;
		}

		/** MediaStore.scanFile, as starting the camera with a file:// output asks for: the file gets an index entry. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every method name is treated as a scan: the file named by arg is added to the index.
			add(new File(arg));
			Bundle out = new Bundle();
			// The returned Uri's id is the new size, which matches the 1-based ids: with no
			// pictures before, the scanned file gets id 1.
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size()));
			return out;
		}

		/** The file an index entry names. */
		synchronized File file(Uri uri) {
			// Turns the Uri's id back into a list index: id 1 is index 0.
			return images.get((int) ContentUris.parseId(uri) - 1);
		}
	}
}

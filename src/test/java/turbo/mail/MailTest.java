/*
 * Robolectric tests that drive the mail feature from the main grid against the test server,
 * checking folder lists, the viewer, attachments, deleting and search. Each test signs in through
 * openMail, which taps the grid and builds the mail screen from the intent that tap records. Later
 * screens are built the same way: a tap records an intent, and the test builds the next activity
 * from it, since nothing here starts activities by itself. The fields main, mailScreen and network
 * carry state between helpers, so openMail must run before any helper that reads main or
 * mailScreen. setOnline(false) must come before setOnline(true).
 */
package turbo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Mail: folders, folder lists, reading, attachments, deleting and searching, from the main grid. */
@RunWith(RobolectricTestRunner.class)
public class MailTest extends ServerTestBase {

	/**
	 * Serves as the sign-in name, as the server account key for deliver and mail lookups, and as
	 * the expected To text.
	 */
	private static final String ADMIN = "admin@turbo.example";
	/**
	 * Set by openMail; openMailScreen and the unread-count wait read it, so signing in must come
	 * first.
	 */
	private MainActivity main;
	/**
	 * Controller of the current mail screen; read pauses it, and tests resume it after the viewer
	 * so the list reflects what the viewer changed.
	 */
	private ActivityController<SlidingMenuActivity> mailScreen;

	// ---- steps ----

	/** Signs in as admin and opens the mail screen from the grid's mail item; waits for the inbox. */
	private SlidingMenuActivity openMail() throws Exception {
		main = signIn(ADMIN, "admin123");
		GridView grid = (GridView) main.findViewById(R.id.main_list);
		// Waits until the grid's adapter holds more than one item before its first item is tapped.
		waitFor(() -> grid.getAdapter().getCount() > 1);
		SlidingMenuActivity mail = openMailScreen();
		// An empty subject list means the inbox rows have not arrived yet.
		waitFor(() -> !subjects(mail).isEmpty());
		return mail;
	}

	/** Taps the grid's mail item and starts the mail screen with the intent it sends. */
	private SlidingMenuActivity openMailScreen() {
		GridView grid = (GridView) main.findViewById(R.id.main_list);
		// Clicks position 0 with no view and id 0; the first grid item is the one expected to open
		// mail.
		grid.performItemClick(null, 0, 0);
		// Takes the recorded intent off the shadow's queue, so a later call sees only intents
		// started after this one.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SlidingMenuActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume with the grid's intent, as a
		// real launch would.
		mailScreen = Robolectric.buildActivity(SlidingMenuActivity.class, intent).setup();
		return mailScreen.get();
	}

	private static EmailListFragment list(SlidingMenuActivity mail) {
		// The cast fails if the screen's content is not the mail list fragment.
		return (EmailListFragment) mail.mContent;
	}

	private static ListView listView(SlidingMenuActivity mail) {
		return list(mail).getListView();
	}

	/** The subjects the folder list shows, top to bottom. */
	private static List<String> subjects(SlidingMenuActivity mail) {
		return subjects(listView(mail));
	}

	/** The subjects a mail list shows, top to bottom (without its footer). */
	private static List<String> subjects(ListView lv) {
		// When the list has a footer, its adapter is wrapped in a HeaderViewListAdapter;
		// unwrapping it keeps the footer row out of the result.
		ListAdapter adapter = lv.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter();
		List<String> out = new ArrayList<String>();
		// A null adapter yields an empty list, which openMail's wait treats as not yet loaded.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each row is built fresh from the adapter, so this works before any layout pass has
			// put rows on screen.
			out.add(((TextView) adapter.getView(i, null, lv).findViewById(R.id.subject)).getText().toString());
		}
		return out;
	}

	/** Puts count read mails "Offer 1".."Offer n" into the admin's inbox, older than the others. */
	private void deliverOffers(int count) throws Exception {
		// Offer i is dated 2024-12-i, padded by %02d (Offer 5 is 2024-12-05), so the offers sort
		// after the seeded 2025 mails; 21 offers plus the three seeded mails make 24 inbox rows.
		for (int i = 1; i <= count; i++) {
			server.deliver(ADMIN, "new", new JSONObject().put("from", "\"Shop\" <shop@shop.example>").put("to", ADMIN)
					.put("subject", "Offer " + i).put("content", "<p>Offer " + i + "</p>")
					.put("date", String.format("2024-12-%02d 10:00:00", i)).put("flag", "1"));
		}
	}

	private static View row(ListView lv, int position) {
		// Builds the row with no view to reuse, so its look comes straight from the adapter's
		// current data.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** The folder menu: folder name → unread count shown. */
	private static Map<String, String> folderMenu() {
		ListView lv = EmailFolderFragment.instance.getListView();
		// LinkedHashMap keeps menu order, which the toString comparisons such as {Unread=2,
		// Inbox=2, ...} depend on; a repeated folder name would keep only its last count.
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = row(lv, i);
			out.put(((TextView) row.findViewById(R.id.main_list_item_title)).getText().toString(),
					((TextView) row.findViewById(R.id.newmsgcount)).getText().toString());
		}
		return out;
	}

	/** Opens the folder menu and picks the folder shown as desc. */
	private static void pickFolder(SlidingMenuActivity mail, String desc) {
		// The folder button must open the sliding menu before a row of it can be picked.
		mail.findViewById(R.id.show_folder).performClick();
		assertTrue(mail.getSlidingMenu().isMenuShowing());
		ListView lv = EmailFolderFragment.instance.getListView();
		// The position is the index of desc among the menu's names, in menu order.
		int position = new ArrayList<String>(folderMenu().keySet()).indexOf(desc);
		lv.performItemClick(row(lv, position), position, position);
	}

	/** Taps a row of the mail list (after the double-click guard) and returns the intent it started. */
	private static Intent tapRow(Activity activity, ListView lv, int position) throws Exception {
		// A real sleep, so each tap adds 850 ms of wall time to the test.
		Thread.sleep(850);
		lv.performItemClick(row(lv, position), position, position);
		// Null when the tap started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens the mail of a row in the viewer, as the tap on it does; waits for its body. */
	private ActivityController<EmailViewActivity> read(SlidingMenuActivity mail, int position) throws Exception {
		Intent intent = tapRow(mail, listView(mail), position);
		assertEquals(EmailViewActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing mirrors the mail screen going behind the viewer; resume later brings it back.
		mailScreen.pause();
		return view(intent);
	}

	private static ActivityController<EmailViewActivity> view(Intent intent) {
		ActivityController<EmailViewActivity> viewer = Robolectric.buildActivity(EmailViewActivity.class, intent).setup();
		// The viewer is ready once it has passed HTML to its WebView.
		waitFor(() -> body(viewer.get()) != null);
		return viewer;
	}

	/** The HTML the viewer's WebView shows, or null before it loads. */
	private static String body(EmailViewActivity viewer) {
		WebView web = (WebView) viewer.findViewById(R.id.email_view_content);
		// The shadow records the last loadDataWithBaseURL call; data is the HTML passed to it.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Scrolls a list to its last row and lets it come to rest there. */
	private static void scrollToEnd(ListView lv) {
		// Gives the list a fixed 480 by 800 size and lays it out so that scrolling and visible
		// positions mean something under Robolectric.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		// Scrolls 400 px at a time, for at most 100 steps, until the last row shows; getCount
		// includes the footer, so the footer itself must come into view.
		for (int i = 0; i < 100 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) {
			lv.scrollListBy(400);
		}
		// The private method is called by reflection to report a touch-scroll and then idle, so
		// the list's scroll listener sees a scroll that came to rest at the end.
		ReflectionHelpers.callInstanceMethod(AbsListView.class, lv, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
		ReflectionHelpers.callInstanceMethod(AbsListView.class, lv, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
	}

	private static boolean isBold(ListView lv, int position) {
		TextView subject = (TextView) row(lv, position).findViewById(R.id.subject);
		// A null typeface counts as not bold; otherwise the BOLD bit of the style decides.
		return subject.getTypeface() != null && (subject.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	/**
	 * Holds the network that setOnline(false) took away; calling setOnline(true) first restores
	 * null, which leaves the app offline.
	 */
	private NetworkInfo network;

	/** Takes the network away, or gives back the one taken. */
	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online) {
			network = cm.getActiveNetworkInfo();
		}
		// A null active network is how the app sees being offline.
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	// ---- jobs ----

	@Test
	public void mailItemOpensInboxWithFolderMenu() throws Exception {
		// The seeded inbox lists newest first, and the folder menu shows the signed-in account.
		SlidingMenuActivity mail = openMail();
		assertEquals(Arrays.asList("Lunch on Friday", "Quarterly report", "Welcome"), subjects(mail));
		assertEquals(ADMIN, ((TextView) EmailFolderFragment.instance.getView().findViewById(R.id.curren_loginname)).getText().toString());
		// Folders with nothing unread show an empty count; Unread and Inbox both count the two
		// unread inbox mails.
		assertEquals("{Unread=2, Inbox=2, Sent=, Drafts=, Trash=}", folderMenu().toString());

		pickFolder(mail, "Sent");
		// Picking a folder loads its mails, closes the menu and puts the folder's name in the
		// title bar.
		waitFor(() -> subjects(mail).equals(Arrays.asList("Re: Quarterly report")));
		assertFalse(mail.getSlidingMenu().isMenuShowing());
		assertEquals("Sent", text(mail, R.id.left_text));
	}

	@Test
	public void readingAnUnreadMailShowsItAndMarksItRead() throws Exception {
		SlidingMenuActivity mail = openMail();
		// Row 1, the unread mail m1001, shows its subject in bold.
		assertTrue(isBold(listView(mail), 1));
		EmailViewActivity viewer = read(mail, 1).get();

		assertTrue(body(viewer).contains("the quarterly report is attached."));
		assertEquals("Quarterly report", text(viewer, R.id.left_text));
		assertEquals("Quarterly report", text(viewer, R.id.email_view_subject));
		assertEquals("\"Alice Green\" <alice@turbo.example>", text(viewer, R.id.email_view_from));
		assertEquals(ADMIN, text(viewer, R.id.email_view_to));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.cc_row).getVisibility());
		assertEquals("user@turbo.example", text(viewer, R.id.email_view_cc));
		assertEquals("2025-03-10 09:30:00", text(viewer, R.id.email_view_date));
		ViewGroup attachments = (ViewGroup) viewer.findViewById(R.id.email_view_attachment_container);
		assertEquals("report.txt", ((TextView) attachments.getChildAt(0)).getText().toString());

		// The grid's unread count drops from 2 to 1 once the mail is read, and the server's flag
		// for it becomes 1.
		waitFor(() -> "1".equals(main.newcounts));
		assertEquals("1", server.mail(ADMIN, "new", "m1001").getString("flag"));
		assertEquals("{Unread=1, Inbox=1, Sent=, Drafts=, Trash=}", folderMenu().toString());
		// Resuming the mail screen redraws the row, which is no longer bold.
		mailScreen.resume();
		assertFalse(isBold(listView(mail), 1));
	}

	@Test
	public void aPlainMailShowsEscapedWithItsLineBreaks() throws Exception {
		// A text/plain mail whose content holds characters that are special in HTML and a line
		// break.
		server.deliver(ADMIN, "new", new JSONObject().put("from", "\"Bob Stone\" <bob@turbo.example>").put("to", ADMIN)
				.put("subject", "Hut").put("content", "Meet <at> the hut & bring tea\nBob").put("contentType", "text/plain").put("flag", "0"));
		SlidingMenuActivity mail = openMail();
		EmailViewActivity viewer = read(mail, subjects(mail).indexOf("Hut")).get();
		// The viewer escapes <, > and & and turns the newline into <br/>.
		waitFor(() -> body(viewer).contains("Meet &lt;at&gt; the hut &amp; bring tea<br/>Bob"));
	}

	@Test
	public void relativeImagesPointAtTheServerAndOthersStayAsWritten() throws Exception {
		// One image has a relative src and one a data URI.
		server.deliver(ADMIN, "new", new JSONObject().put("from", "bob@turbo.example").put("to", ADMIN).put("subject", "Logo")
				.put("content", "<p><img src=\"logo.png\"><img src='data:image/gif;base64,R0lG'></p>").put("flag", "1"));
		SlidingMenuActivity mail = openMail();
		EmailViewActivity viewer = read(mail, subjects(mail).indexOf("Logo")).get();
		String url = app().getRequestServerUrl();
		// Only the relative src gains the server URL and a slash in front; the data URI is left as
		// written.
		waitFor(() -> body(viewer).contains("<p><img src=\"" + url + "/logo.png\"><img src='data:image/gif;base64,R0lG'></p>"));
	}

	@Test
	public void forwardOfflineCarriesThisMailsAttachmentsAfterAnotherMailWasRead() throws Exception {
		// Reads the report (with attachment), then Welcome (without), then forwards the report
		// while offline.
		SlidingMenuActivity mail = openMail();
		EmailViewActivity report = read(mail, 1).get();
		mailScreen.resume();
		// The second viewer is taken through its whole lifecycle before the forward.
		read(mail, 2).pause().stop().destroy(); // Welcome, without attachments
		setOnline(false);
		report.findViewById(R.id.email_view_bottomBtn_forward).performClick();
		Intent forward = shadowOf(report).getNextStartedActivity();
		// The forward intent still counts one attachment, named in al_filename1, taken from the
		// report rather than the last mail read.
		assertEquals(1, forward.getIntExtra("al_num", 0));
		assertEquals("report.txt", forward.getStringExtra("al_filename1"));
	}

	@Test
	public void folderListShowsCachedRowsThenTheServersAndPagesAtTheEnd() throws Exception {
		// 21 offers plus the three seeded mails make 24 inbox mails, more than the first page of
		// 20.
		deliverOffers(21);
		SlidingMenuActivity mail = openMail();
		ListView lv = listView(mail);
		assertEquals(20, subjects(mail).size());
		assertEquals(Arrays.asList("Lunch on Friday", "Quarterly report", "Welcome", "Offer 21"), subjects(mail).subList(0, 4));
		assertTrue(isBold(lv, 0));
		assertFalse(isBold(lv, 2));
		// While more mails remain, the list carries one footer row.
		assertEquals(1, lv.getFooterViewsCount());
		scrollToEnd(lv);
		// Coming to rest at the end loads the remaining 4 rows, drops the footer and leaves all 24
		// in the local cache.
		waitFor(() -> subjects(mail).size() == 24);
		assertEquals("Offer 1", subjects(mail).get(23));
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals(24, app().dbservice.getMessageInMbtypeCount("new"));

		// offline the mail screen shows the cached rows; online a folder shows the server's too
		mailScreen.pause().stop().destroy();
		// Offline, a mail delivered to the server cannot reach the reopened mail screen.
		setOnline(false);
		server.deliver(ADMIN, "new", new JSONObject().put("from", "bob@turbo.example").put("to", ADMIN).put("subject", "Late news")
				.put("date", "2025-03-12 08:00:00").put("flag", "1"));
		SlidingMenuActivity again = openMailScreen();
		// Reopened offline, the screen shows the first 20 cached rows, still led by Lunch on
		// Friday.
		assertEquals(20, subjects(again).size());
		assertEquals("Lunch on Friday", subjects(again).get(0));
		setOnline(true);
		pickFolder(again, "Inbox");
		// Back online, picking Inbox fetches from the server, and Late news, dated 2025-03-12,
		// comes first.
		waitFor(() -> subjects(again).get(0).equals("Late news"));
	}

	@Test
	public void folderListControlsOpenSearchComposeAndTheDraftEditor() throws Exception {
		SlidingMenuActivity mail = openMail();
		mail.findViewById(R.id.email_list_search).performClick();
		Intent search = shadowOf(mail).getNextStartedActivity();
		assertEquals(SearchEmailActivity.class.getName(), search.getComponent().getClassName());
		// Search is opened for the current folder, the inbox, named "new".
		assertEquals("new", search.getStringExtra("folder"));
		mail.findViewById(R.id.main_button_compose).performClick();
		Intent compose = shadowOf(mail).getNextStartedActivity();
		assertEquals(EmailComposeActivity.class.getName(), compose.getComponent().getClassName());
		// Compose from the list starts with no extras at all.
		assertNull(compose.getExtras());

		pickFolder(mail, "Drafts");
		waitFor(() -> subjects(mail).equals(Arrays.asList("Meeting notes")));
		// A draft row opens the composer with isDraft set, not the viewer.
		Intent draft = tapRow(mail, listView(mail), 0);
		assertEquals(EmailComposeActivity.class.getName(), draft.getComponent().getClassName());
		assertTrue(draft.getBooleanExtra("isDraft", false));
		EmailComposeActivity editor = Robolectric.buildActivity(EmailComposeActivity.class, draft).setup().get();
		assertEquals("Edit draft", text(editor, R.id.compose_title));
		assertEquals("Meeting notes", text(editor, R.id.email_compose_subject));
		assertEquals("bob@turbo.example", text(editor, R.id.email_compose_to));
		assertEquals("user@turbo.example", text(editor, R.id.email_compose_cc));
	}

	@Test
	public void attachmentIsSavedUnderTheMailsFolderAndOpened() throws Exception {
		// The shadow MIME map starts empty; without this mapping the open intent would not carry
		// text/plain.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		SlidingMenuActivity mail = openMail();
		EmailViewActivity viewer = read(mail, 1).get();
		View attachment = ((ViewGroup) viewer.findViewById(R.id.email_view_attachment_container)).getChildAt(0);
		// Attachments are saved under TMAndroid, then the account's local name, then the mail id,
		// then the file name.
		File file = new File(Environment.getExternalStorageDirectory(), "TMAndroid/admin/m1001/report.txt");

		// The first touch downloads the file, reporting start and finish in toasts, and then opens
		// it.
		touch(attachment);
		assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());
		waitFor(() -> "Download finished".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Quarter 1\nSales: 120\nCosts: 80\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertOpens(viewer, file);

		// A second touch finds the file already saved and opens it without downloading.
		touch(attachment);
		assertEquals("The file already exists", ShadowToast.getTextOfLatestToast());
		assertOpens(viewer, file);

		// With the saved file gone and the server mail stripped of its attachments, the download
		// fails and leaves no file behind.
		file.delete();
		server.mail(ADMIN, "new", "m1001").remove("attachments");
		touch(attachment);
		waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(file.exists());
	}

	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up at point (1,1) with the same times, sent as raw touch events rather than a
		// click.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static void assertOpens(Activity activity, File file) {
		// The attachment opens as a view intent on the file's URI with the MIME type taken from
		// its extension.
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(file), open.getData());
		assertEquals("text/plain", open.getType());
	}

	@Test
	public void deletingOutsideTheTrashMovesTheMailToTheTrash() throws Exception {
		SlidingMenuActivity mail = openMail();
		// Row 2 is Welcome, m1003, which is in the inbox, not the trash.
		EmailViewActivity viewer = read(mail, 2).get();
		assertEquals("Move this mail to Deleted?", confirmDelete(viewer));
		waitFor(viewer::isFinishing);
		// On the server the mail moves from "new" to "del", and it leaves the local cache.
		assertNull(server.mail(ADMIN, "new", "m1003"));
		assertNotNull(server.mail(ADMIN, "del", "m1003"));
		assertNull(app().dbservice.getMessageById("m1003"));
		mailScreen.resume();
		assertEquals(Arrays.asList("Lunch on Friday", "Quarterly report"), subjects(mail));
		pickFolder(mail, "Trash");
		// The trash then lists Welcome ahead of the mail that was already there.
		waitFor(() -> subjects(mail).equals(Arrays.asList("Welcome", "Spring offers")));
	}

	@Test
	public void deletingInTheTrashDeletesTheMailForGood() throws Exception {
		SlidingMenuActivity mail = openMail();
		// The trash starts with a single mail, m1006.
		pickFolder(mail, "Trash");
		waitFor(() -> subjects(mail).equals(Arrays.asList("Spring offers")));
		EmailViewActivity viewer = read(mail, 0).get();
		assertEquals("Delete this mail permanently?", confirmDelete(viewer));
		waitFor(viewer::isFinishing);
		// Deleting from the trash empties the server's "del" folder and the cache.
		assertEquals(0, server.mails(ADMIN, "del").size());
		assertNull(app().dbservice.getMessageById("m1006"));
		mailScreen.resume();
		assertEquals(0, subjects(mail).size());
	}

	@Test
	public void deletingOfflineDeletesOnlyTheCachedMail() throws Exception {
		SlidingMenuActivity mail = openMail();
		setOnline(false);
		// Offline, the viewer shows the cached body of m1003.
		EmailViewActivity viewer = read(mail, 2).get();
		assertTrue(body(viewer).contains("Welcome to the mail service."));
		confirmDelete(viewer);
		// Offline delete finishes at once, with a toast, and removes only the cached copy; the
		// server still has the mail.
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());
		assertNull(app().dbservice.getMessageById("m1003"));
		assertNotNull(server.mail(ADMIN, "new", "m1003"));
		mailScreen.resume();
		assertEquals(Arrays.asList("Lunch on Friday", "Quarterly report"), subjects(mail));
	}

	/** Presses the viewer's delete button and confirms; returns the question asked. */
	private static String confirmDelete(EmailViewActivity viewer) {
		viewer.findViewById(R.id.email_view_bottomBtn_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String question = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's queued work, so what the positive button posted takes effect
		// before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return question;
	}

	@Test
	public void aMailGoneFromTheServerLeavesTheListWhenOpened() throws Exception {
		SlidingMenuActivity mail = openMail();
		// Edits the server's stored inbox directly, as if another client changed it.
		JSONArray inbox = server.data().getJSONObject("accounts").getJSONObject(ADMIN).getJSONObject("folders").getJSONArray("new");
		// Index 1 of the server's folder array holds m1002, the mail shown at row 0.
		inbox.remove(1); // m1002, deleted by another client
		server.deliver(ADMIN, "new", new JSONObject().put("from", "bob@turbo.example").put("to", ADMIN).put("subject", "Late news")
				.put("date", "2025-03-12 08:00:00").put("flag", "1"));
		Intent intent = tapRow(mail, listView(mail), 0);
		mailScreen.pause();
		// The viewer finds m1002 gone on the server, shows a toast, drops the mail from the cache
		// and finishes.
		EmailViewActivity viewer = Robolectric.buildActivity(EmailViewActivity.class, intent).setup().get();
		waitFor(viewer::isFinishing);
		assertEquals("This mail has been deleted", ShadowToast.getTextOfLatestToast());
		assertNull(app().dbservice.getMessageById("m1002"));
		// The list then shows the server's current inbox, Late news first.
		waitFor(() -> subjects(mail).equals(Arrays.asList("Late news", "Quarterly report", "Welcome")));
	}

	@Test
	public void searchShowsLocalRowsThenTheServersAndOpensThem() throws Exception {
		SlidingMenuActivity mail = openMail();
		SearchEmailActivity search = openSearch(mail);
		ListView lv = (ListView) search.findViewById(R.id.search_email_list);
		// With no condition, search lists the mails of every folder, drafts and trash included.
		waitFor(() -> subjects(lv).size() == 5);
		assertEquals(Arrays.asList("Lunch on Friday", "Quarterly report", "Welcome", "Meeting notes", "Spring offers"), subjects(lv));

		((EditText) search.findViewById(R.id.search_condition)).setText("meeting");
		search.findViewById(R.id.save).performClick();
		// The condition "meeting" narrows the results to the draft Meeting notes.
		waitFor(() -> subjects(lv).equals(Arrays.asList("Meeting notes")));
		EmailViewActivity viewer = view(tapRow(search, lv, 0)).get();
		assertTrue(body(viewer).contains("Draft of the meeting notes."));
		assertEquals("Meeting notes", text(viewer, R.id.left_text));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.cc_row).getVisibility());
		assertEquals("user@turbo.example", text(viewer, R.id.email_view_cc));
		// Opening a search result caches the mail under its own folder type, "draft".
		assertEquals("draft", app().dbservice.getMessageById("m1005").getMbtype());
	}

	@Test
	public void searchPagesThroughTheCachedMailsWithItsFooter() throws Exception {
		deliverOffers(21);
		SlidingMenuActivity mail = openMail();
		// Scrolling the mail list first puts all 24 inbox mails into the cache.
		scrollToEnd(listView(mail));
		waitFor(() -> subjects(mail).size() == 24);
		SearchEmailActivity search = openSearch(mail);
		ListView lv = (ListView) search.findViewById(R.id.search_email_list);
		// Search shows cached mails 20 at a time, with a footer while more remain.
		assertEquals(20, subjects(lv).size());
		assertEquals(1, lv.getFooterViewsCount());
		scrollToEnd(lv);
		assertEquals(24, subjects(lv).size());
		assertEquals("Offer 1", subjects(lv).get(23));
		scrollToEnd(lv);
		// Coming to rest at the end a second time removes the footer once all 24 are shown.
		assertEquals(0, lv.getFooterViewsCount());
		settle();
		int asked = server.requests("searchMail");
		scrollToEnd(lv); // all shown: no more searching
		settle();
		// Once everything is shown, a further scroll to the end sends no new searchMail request.
		assertEquals(asked, server.requests("searchMail"));
	}

	private static SearchEmailActivity openSearch(SlidingMenuActivity mail) {
		mail.findViewById(R.id.email_list_search).performClick();
		// Builds the search screen from the intent its button recorded.
		return Robolectric.buildActivity(SearchEmailActivity.class, shadowOf(mail).getNextStartedActivity()).setup().get();
	}
}

/*
 * Exercises the bulletin, net-disk and bookmark screens through Robolectric, each reached from the
 * main grid after signing in as admin, and checks both the rows shown and the records left in the
 * server data of ServerTestBase. Robolectric only records started activities, so started builds
 * each requested screen from its intent, and the tests move from screen to screen that way. texts
 * reads rows through the adapter, so it also sees rows that are off screen. dragToEnd and
 * longPress send real touch events and advance the main looper's clock between them, while
 * clickRow first sleeps past the lists' repeated-tap guard. find reads server records back by key.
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
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import turbo.mail.entity.NetDisk;

/** Bulletins, net disk (browser and picker) and bookmarks, from the main grid against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfficeTest extends ServerTestBase {

	// ---- jobs ----

	@Test
	public void bulletinTypesListsPagesAndAttachment() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		Activity types = open(main, "bulletin");
		ListView typeList = (ListView) types.findViewById(R.id.bulletintype_list);
		// Three types: All plus the two named categories.
		waitFor(() -> typeList.getAdapter().getCount() == 3);
		List<String> names = texts(typeList, R.id.netdisk_name);
		assertEquals("All", names.get(0));
		assertTrue(names.containsAll(Arrays.asList("Company news", "Notices")));

		clickRow(typeList, names.indexOf("All"));
		Activity all = started(types);
		ListView allList = (ListView) all.findViewById(R.id.bulletin_list);
		// The first page holds 20 bulletins; dragging to the end loads the rest, 25 in all.
		waitFor(() -> texts(allList, R.id.bulletin_subject).size() == 20);
		dragToEnd(allList);
		waitFor(() -> texts(allList, R.id.bulletin_subject).size() == 25);
		assertEquals("Welcome to the team", texts(allList, R.id.bulletin_subject).get(24));

		clickRow(typeList, names.indexOf("Company news"));
		Activity news = started(types);
		ListView newsList = (ListView) news.findViewById(R.id.bulletin_list);
		waitFor(() -> texts(newsList, R.id.bulletin_subject).size() == 3);
		// The list row shows the subject followed by bracketed text, while the view screen shows
		// the subject alone.
		assertEquals(Arrays.asList("New office opens【Moving in April】", "Quarter results", "Welcome to the team"),
				texts(newsList, R.id.bulletin_subject));
		// A fresh row view for the first bulletin shows the attachment icon.
		assertEquals(View.VISIBLE, newsList.getAdapter().getView(0, null, newsList).findViewById(R.id.bulletin_attachIcon).getVisibility());

		clickRow(newsList, 0);
		// The view screen is requested only later, so the test waits for the request.
		waitFor(() -> shadowOf(news).peekNextStartedActivity() != null);
		Activity view = started(news);
		assertEquals("New office opens", text(view, R.id.bulletin_view_subject));
		assertEquals("Company news", text(view, R.id.bulletin_view_subtypename));
		assertEquals("Administrator", text(view, R.id.bulletin_view_publisher));
		// Opening a bulletin appends the reader's address to its readby array on the server.
		JSONArray readby = bulletin("bn1").getJSONArray("readby");
		assertEquals("admin@turbo.example", readby.getString(readby.length() - 1));
		LinearLayout attachments = (LinearLayout) view.findViewById(R.id.bulletin_view_attachment_container);
		assertEquals(1, attachments.getChildCount());
		TextView attachment = (TextView) attachments.getChildAt(0);
		assertEquals("floor plan.txt", attachment.getText().toString());
		// Sends real touch events rather than a click call.
		tap(attachment);
		// The attachment is downloaded and opened with the text the server holds for it.
		assertOpened(view, "floor plan.txt", bulletin("bn1").getJSONArray("attachments").getJSONObject(0).getString("text"));
	}

	@Test
	public void bulletinCategoryScrolledAgainShowsItsCachedRowsOnlineAndOffline() throws Exception {
		JSONArray items = server.data().getJSONObject("bulletins").getJSONArray("items");
		// Adds 20 notices of subtype 2, so the category has 42 and loads in pages of 20, 40 and
		// 42.
		for (int i = 1; i <= 20; i++) { // older than the 22 notices of the data
			items.put(new JSONObject().put("id", "old" + i).put("subject", "Old notice " + i).put("subtype", "2")
					.put("date", String.format("2024-01-%02d 12:00:00", i)));
		}
		MainActivity main = signIn("admin@turbo.example", "admin123");
		Activity types = open(main, "bulletin");
		ListView typeList = (ListView) types.findViewById(R.id.bulletintype_list);
		waitFor(() -> typeList.getAdapter().getCount() == 3);
		int notices = texts(typeList, R.id.netdisk_name).indexOf("Notices");
		clickRow(typeList, notices);
		ListView first = (ListView) started(types).findViewById(R.id.bulletin_list);
		waitFor(() -> texts(first, R.id.bulletin_subject).size() == 20);
		dragToEnd(first);
		// The second page arrives from the server on the first visit, and is cached.
		waitFor(() -> texts(first, R.id.bulletin_subject).size() == 40);

		clickRow(typeList, notices);
		ListView again = (ListView) started(types).findViewById(R.id.bulletin_list);
		settle();
		// The second page is asserted at once, with no wait, since it comes from the cache.
		dragToEnd(again); // the second page, from the cache
		assertEquals(40, texts(again, R.id.bulletin_subject).size());
		dragToEnd(again); // the third, from the server
		// Past the cached rows a third page is fetched, adding the last 2.
		waitFor(() -> texts(again, R.id.bulletin_subject).size() == 42);

		clickRow(typeList, notices);
		ListView third = (ListView) started(types).findViewById(R.id.bulletin_list);
		// The footer shows that more rows can be loaded after the first 20.
		waitFor(() -> texts(third, R.id.bulletin_subject).size() == 20 && third.getFooterViewsCount() == 1);
		settle();
		offline(main);
		dragToEnd(third);
		// Offline, the cached second page still shows, and nothing is added beyond it.
		assertEquals(40, texts(third, R.id.bulletin_subject).size());
	}

	@Test
	public void netDiskFoldersFilesBackAndDownload() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		Activity disk = open(main, "netdisk");
		ListView list = (ListView) disk.findViewById(R.id.listviewinnosearch);
		// The root level shows a single entry, "My disk"; each tap opens one folder deeper.
		waitFor(() -> texts(list, R.id.netdisk_name).equals(Arrays.asList("My disk")));
		clickRow(list, 0);
		waitFor(() -> texts(list, R.id.netdisk_name).equals(Arrays.asList("Documents", "Photos", "readme.txt")));
		clickRow(list, 0);
		waitFor(() -> texts(list, R.id.netdisk_name).equals(Arrays.asList("Reports", "plan.txt", "budget.xls")));
		NetDisk plan = (NetDisk) list.getAdapter().getItem(1);
		JSONObject stored = server.data().getJSONObject("netdisk").getJSONObject("personal").getJSONArray("files").getJSONObject(1);
		// The listed length is the UTF-8 byte count of the stored text, written as a string.
		assertEquals(String.valueOf(stored.getString("text").getBytes(StandardCharsets.UTF_8).length), plan.getLength());
		assertEquals(stored.getString("modifytime"), plan.getModifytime());

		// Going back shows the parent folder again at once, without a wait.
		disk.findViewById(R.id.returnback).performClick();
		assertEquals(Arrays.asList("Documents", "Photos", "readme.txt"), texts(list, R.id.netdisk_name));
		clickRow(list, 2);
		// Tapping a file downloads it and opens it instead of opening a folder.
		assertOpened(disk, "readme.txt", "Files of the team.\n");
		disk.findViewById(R.id.returnback).performClick();
		assertEquals(Arrays.asList("My disk"), texts(list, R.id.netdisk_name));
	}

	@Test
	public void netDiskPickerReturnsThePickedFile() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		// The intent EmailComposeActivity starts for a net-disk attachment.
		Intent pick = new Intent(main, NetDiskListActivity.class).putExtra("title", main.getString(R.string.netdisk_attach));
		Activity picker = Robolectric.buildActivity(NetDiskListActivity.class, pick).setup().get();
		assertEquals(main.getString(R.string.netdisk_attach), text(picker, R.id.left_text));
		ListView list = (ListView) picker.findViewById(R.id.listviewinnosearch);
		waitFor(() -> list.getAdapter().getCount() == 1);
		clickRow(list, 0);
		waitFor(() -> texts(list, R.id.netdisk_name).contains("Documents"));
		clickRow(list, texts(list, R.id.netdisk_name).indexOf("Documents"));
		waitFor(() -> texts(list, R.id.netdisk_name).contains("plan.txt"));
		clickRow(list, texts(list, R.id.netdisk_name).indexOf("plan.txt"));
		// Picking a file finishes the picker with RESULT_OK instead of opening the file.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("plan.txt", result.getStringExtra("filename"));
		// The id is the string the picker returns for plan.txt in the server data.
		assertEquals("admin@turbo.example//docs/nd2", result.getStringExtra("netdisk_id"));
		// The picker starts no viewer for the file.
		assertNull(shadowOf(picker).getNextStartedActivity());
	}

	@Test
	public void bookmarkFoldersBackAndOpenInBrowser() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		Activity marks = open(main, "bookmark");
		ListView list = (ListView) marks.findViewById(R.id.listviewinnosearch);
		// The root row shows straight away, without a wait.
		assertEquals(Arrays.asList(marks.getString(R.string.mybookmark)), texts(list, R.id.name));
		clickRow(list, 0);
		waitFor(() -> texts(list, R.id.name).equals(Arrays.asList("Work", "News", "Search")));
		clickRow(list, 0);
		waitFor(() -> texts(list, R.id.name).equals(Arrays.asList("Tools", "Intranet")));
		marks.findViewById(R.id.returnback).performClick();
		assertEquals(Arrays.asList("Work", "News", "Search"), texts(list, R.id.name));
		// Row 2, Search, is a bookmark, so tapping it starts a VIEW intent for its address.
		clickRow(list, 2);
		Intent browse = shadowOf(marks).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://search.example/start"), browse.getData());
		// A second back press returns to the root row.
		marks.findViewById(R.id.returnback).performClick();
		assertEquals(Arrays.asList(marks.getString(R.string.mybookmark)), texts(list, R.id.name));
	}

	@Test
	public void addFolderAndBookmarkInTheShownFolder() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		Activity marks = open(main, "bookmark");
		ListView list = (ListView) marks.findViewById(R.id.listviewinnosearch);
		clickRow(list, 0);
		waitFor(() -> texts(list, R.id.name).contains("Work"));
		clickRow(list, texts(list, R.id.name).indexOf("Work"));
		waitFor(() -> texts(list, R.id.name).equals(Arrays.asList("Tools", "Intranet")));

		// Row 0 of the add menu asks for a folder name in a dialog whose view is an EditText.
		addMenu(marks, 0);
		AlertDialog folderDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(folderDialog).getView()).setText("Projects");
		folderDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new folder appears in the shown folder, between Tools and Intranet.
		waitFor(() -> texts(list, R.id.name).equals(Arrays.asList("Tools", "Projects", "Intranet")));
		JSONObject folder = find(bookmarks("folders"), "foldername", "Projects");
		// Both the folder here and the bookmark below carry "2", the id of the shown Work folder
		// in the server data.
		assertEquals("2", folder.getString("pid"));

		addMenu(marks, 1);
		Activity edit = started(marks);
		// Saving with no name shows the name hint and keeps the editor open.
		edit.findViewById(R.id.save).performClick();
		assertEquals(edit.getString(R.string.bookmark_name_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.bookmark_name_editText)).setText("Wiki");
		((EditText) edit.findViewById(R.id.bookmark_url_editText)).setText("http://wiki.example/");
		edit.findViewById(R.id.save).performClick();
		waitFor(() -> edit.isFinishing() && texts(list, R.id.name).contains("Wiki"));
		// The new bookmark is listed last.
		assertEquals(Arrays.asList("Tools", "Projects", "Intranet", "Wiki"), texts(list, R.id.name));
		JSONObject wiki = find(bookmarks("items"), "name", "Wiki");
		assertEquals("2", wiki.getString("folderid"));
		assertEquals("http://wiki.example/", wiki.getString("content"));
	}

	@Test
	public void longPressDeletesBookmarkAndFolder() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		Activity marks = open(main, "bookmark");
		ListView list = (ListView) marks.findViewById(R.id.listviewinnosearch);
		clickRow(list, 0);
		waitFor(() -> texts(list, R.id.name).equals(Arrays.asList("Work", "News", "Search")));

		// A long press on the Search bookmark opens the delete dialog titled with its name, and
		// starts no activity.
		longPress(list, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Search", shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(marks).getNextStartedActivity());
		shadowOf(dialog).clickOnItem(0);
		waitFor(() -> texts(list, R.id.name).equals(Arrays.asList("Work", "News")));
		// Search is stored on the server as item b1.
		assertNull(find(bookmarks("items"), "id", "b1"));

		longPress(list, 1);
		AlertDialog folderDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(folderDialog).getTitle().toString());
		shadowOf(folderDialog).clickOnItem(0);
		waitFor(() -> texts(list, R.id.name).equals(Arrays.asList("Work")));
		// Deleting the News folder removes its folder record and the bookmarks filed under it.
		assertNull(find(bookmarks("folders"), "folderid", "4"));
		assertNull(find(bookmarks("items"), "folderid", "4"));
	}

	// ---- steps ----

	/** Taps the main grid's item of that id and starts the screen it asks for. */
	private static Activity open(MainActivity main, String id) throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.main_list);
		// The grid's items may arrive later, so it waits until the id is present.
		waitFor(() -> position(grid, id) >= 0);
		int pos = position(grid, id);
		// Passes a fresh item view with the position used as its id.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		return started(main);
	}

	private static int position(GridView grid, String id) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each grid item is a Map whose "id" entry names the screen; -1 means no item matches.
			if (id.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("id"))) {
				return i;
			}
		}
		return -1;
	}

	/** Starts the activity the given one asked for last. */
	private static Activity started(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", next);
		// The class comes from the intent's component, so any requested activity can be built;
		// setup runs it through create, start, resume and visible.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The texts of one view id over the rows the list's adapter shows (footers have none). */
	private static List<String> texts(ListView list, int textId) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		View row = null;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Rows are recycled as the list does: inflating each one anew is slow here.
			boolean item = adapter.getItemViewType(i) >= 0;
			// Only item rows are passed on for reuse, so a footer view is never handed to the row
			// adapter.
			View v = adapter.getView(i, item ? row : null, list);
			TextView t = (TextView) v.findViewById(textId);
			// Rows without that view, such as footers, add nothing.
			if (t != null) {
				out.add(t.getText().toString());
			}
			if (item) {
				row = v;
			}
		}
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A tap on a row; the lists ignore a second tap within 800 ms, so it waits that long first. */
	private static void clickRow(ListView list, int pos) throws InterruptedException {
		Thread.sleep(850);
		ListAdapter adapter = list.getAdapter();
		// Uses the adapter's own item id, as a real click would.
		list.performItemClick(adapter.getView(pos, null, list), pos, adapter.getItemId(pos));
	}

	private static MotionEvent event(long down, long at, int action, float x, float y) {
		return MotionEvent.obtain(down, at, action, x, y, 0);
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, 1));
		// Down and up 50 ms apart at the same point make a tap.
		v.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, 1, 1));
	}

	private static void layout(ListView list) {
		// Advances the paused main looper 100 ms so queued layout passes and frames run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Drags the list slowly up until its end shows, then lifts the finger. */
	private static void dragToEnd(ListView list) {
		layout(list);
		// Starts 5 px above the bottom edge.
		float x = list.getWidth() / 2f, y = list.getHeight() - 5;
		long down = SystemClock.uptimeMillis(), t = down;
		list.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_DOWN, x, y));
		// at least one move: a list already showing its end is pulled past it
		for (int i = 0; i == 0 || i < 40 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			t += 1000;
			y -= list.getHeight() / 3f;
			list.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_MOVE, x, y));
			layout(list);
		}
		// The drag must have brought the last row, a footer included, into view.
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		list.dispatchTouchEvent(event(down, t + 1000, MotionEvent.ACTION_UP, x, y));
		// lets a spring-back from pulling past the end finish, which then reports the idle state
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Holds a finger on a row past the long-press time, then lifts it. */
	private static void longPress(ListView list, int pos) {
		layout(list);
		// Child views are counted from the first visible row, so position 5 with first visible 3
		// is child 2.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, x, y));
		// Holds 200 ms past the long-press timeout so the press counts as long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		list.dispatchTouchEvent(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the title's add button and picks a row of its menu: 0 new folder, 1 new bookmark. */
	private static void addMenu(Activity marks, int row) {
		marks.findViewById(R.id.add).performClick();
		// The add button shows a popup window, read here from the application's shadow.
		PopupWindow popup = shadowOf(marks.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView items = (ListView) popup.getContentView().findViewById(R.id.popup_items);
		items.performItemClick(items.getAdapter().getView(row, null, items), row, row);
	}

	/** Waits for the download to finish and the file to be opened (VIEW) with the given content. */
	private static void assertOpened(Activity a, String name, String content) throws Exception {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The VIEW intent points at the downloaded file, so its name and bytes can be checked.
		File file = new File(open.getData().getPath());
		assertEquals(name, file.getName());
		assertEquals(content, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private static void offline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app reports that it is offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private JSONObject bulletin(String id) throws Exception {
		return find(server.data().getJSONObject("bulletins").getJSONArray("items"), "id", id);
	}

	private JSONArray bookmarks(String key) throws Exception {
		return server.data().getJSONObject("bookmarks").getJSONObject("admin@turbo.example").getJSONArray(key);
	}

	private static JSONObject find(JSONArray a, String key, String value) throws Exception {
		for (int i = 0; i < a.length(); i++) {
			// optString yields an empty string for a missing key, so a record without that key
			// never matches a non-empty value; the first match is returned, and null when none
			// matches.
			if (a.getJSONObject(i).optString(key).equals(value)) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}
}

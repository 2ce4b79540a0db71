/*
 * Drives the notes screens through Robolectric, signed in as admin, and checks paging, the cached
 * first view, adding and editing a typed note, and long-press deletion, both online and with the
 * network switched off. openNotes, noteRows and scrollToEnd are shared by the tests, and openNotes
 * also stores the signed-in MainActivity in main so a test can open the notes again. Effects on
 * the server are read back from the admin's organizer notes array through serverNotes.
 */
package turbo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import turbo.mail.service.DBService;

@RunWith(RobolectricTestRunner.class)
public class NoteTest extends ServerTestBase {

	private static final String ADMIN = "admin@turbo.example";
	/**
	 * Set by openNotes, so it is only valid after that call; the first test reuses it to open the
	 * notes a second time.
	 */
	private MainActivity main;

	private JSONArray serverNotes() throws Exception {
		// org.json hands back the contained array itself, so reading it shows what the server data
		// currently holds, and put calls on its objects change that data.
		return server.data().getJSONObject("organizer").getJSONObject(ADMIN).getJSONArray("notes");
	}

	/** The rows as shown: type | content (spaces the editor stored as &nbsp; read as spaces). */
	private static List<String> noteRows(NoteActivity notes) {
		// The base helper reads the type and content views of each row; the assertions show them
		// joined as "type | content".
		List<String> rows = rows((ListView) notes.findViewById(R.id.note_list), R.id.note_type, R.id.note_content);
		// Turns U+00A0 into plain spaces, so a note saved as
		// "Plants&nbsp;for&nbsp;the&nbsp;office" compares equal to "Plants for the office".
		rows.replaceAll(row -> row.replace('\u00a0', ' '));
		return rows;
	}

	/** Signs in as admin, opens the notes from the grid and waits for the server's first page. */
	private NoteActivity openNotes() throws Exception {
		main = signIn(ADMIN, "admin123");
		Intent intent = tapGridItem(main, "note");
		NoteActivity notes = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
		// The first server page holds 10 notes, so ten rows mean that page has been applied.
		waitFor(() -> noteRows(notes).size() == 10);
		return notes;
	}

	/** Lays the whole list out on screen and lets the scrolling come to rest there, as a fling to the end does. */
	private static void scrollToEnd(ListView list) {
		// An exact 20000 px height gives every loaded row room on screen, so the last row counts
		// as visible.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		// No real fling happens here, so the list's own listener is read from its private field
		// and called directly.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		// Reporting the idle state is what makes the screen check the end and load the next page,
		// as the waits that follow expect.
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void notesShowCacheFirstThenServerPagesOnScroll() throws Exception {
		NoteActivity notes = openNotes();
		ListView list = (ListView) notes.findViewById(R.id.note_list);
		// The newest note comes first: the suffix counts down from 25, so row 20 shows 5 at the
		// end of the test's paging.
		assertEquals("Personal | Book the car service. (25)", noteRows(notes).get(0));
		// Each call loads one more page: 10, then 20, then the last 5 of 25.
		scrollToEnd(list);
		waitFor(() -> noteRows(notes).size() == 20);
		scrollToEnd(list);
		waitFor(() -> noteRows(notes).size() == 25);
		assertEquals("Personal | Book the car service. (5)", noteRows(notes).get(20));
		scrollToEnd(list);
		// With all 25 notes loaded there is no footer left to ask for more.
		assertEquals(0, list.getFooterViewsCount());
		notes.finish();

		// the next visit shows the cached notes at once, then the server's first page over them
		serverNotes().getJSONObject(24).put("type", "Errands");
		Intent intent = tapGridItem(main, "note");
		// Only create() runs here, so the rows seen come from the local cache before any server
		// reply; the cache shows 20 rows, not all 25.
		ActivityController<NoteActivity> again = Robolectric.buildActivity(NoteActivity.class, intent).create();
		List<String> cached = noteRows(again.get());
		assertEquals(20, cached.size());
		assertEquals("Personal | Book the car service. (25)", cached.get(0));
		again.start().resume().visible();
		// After start and resume the server's first page replaces the cached top row with the
		// changed type.
		waitFor(() -> noteRows(again.get()).get(0).equals("Errands | Book the car service. (25)"));
	}

	@Test
	public void addAndEditNoteWithTypeAndOfflineMessage() throws Exception {
		NoteActivity notes = openNotes();
		notes.findViewById(R.id.add).performClick();
		// Robolectric records the started intent without launching it, so the editor is built from
		// that intent here.
		EditNoteActivity add = Robolectric.buildActivity(EditNoteActivity.class, shadowOf(notes).getNextStartedActivity()).setup().get();
		pickType(add, "Ideas");
		((EditText) add.findViewById(R.id.etcontent)).setText("Plants for the office");
		add.findViewById(R.id.save).performClick();
		// The new note is shown on top once the editor has finished.
		waitFor(() -> add.isFinishing() && noteRows(notes).get(0).equals("Ideas | Plants for the office"));
		// A new note is appended as the last element of the server's array.
		JSONObject saved = serverNotes().getJSONObject(serverNotes().length() - 1);
		assertEquals("Ideas", saved.getString("type"));
		// The content is stored as HTML with the spaces written as &nbsp; inside a body element.
		assertTrue(saved.getString("content").contains("<body>Plants&nbsp;for&nbsp;the&nbsp;office</body>"));
		assertEquals("Note saved", ShadowToast.getTextOfLatestToast());

		// edit: tap the row, change its type
		Thread.sleep(900);
		ListView list = (ListView) notes.findViewById(R.id.note_list);
		// Lays the list out so that row 0 has a child view to click.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Editing is started for a result, unlike adding.
		IntentForResult started = shadowOf(notes).getNextStartedActivityForResult();
		EditNoteActivity edit = Robolectric.buildActivity(EditNoteActivity.class, started.intent).setup().get();
		// The editor opens with the note's current type filled in.
		assertEquals("Ideas", ((EditText) edit.findViewById(R.id.note_type)).getText().toString());
		pickType(edit, "Work");
		edit.findViewById(R.id.save).performClick();
		waitFor(() -> edit.isFinishing());
		// saved still refers to the server's object, so the changed type shows up in it directly.
		assertEquals("Work", saved.getString("type"));
		assertTrue(saved.getString("content").contains("<body>Plants&nbsp;for&nbsp;the&nbsp;office</body>"));
		// Robolectric does not deliver results by itself: the editor's result code and intent are
		// passed back here, and only then does the list refresh row 0.
		shadowOf(notes).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(() -> noteRows(notes).get(0).equals("Work | Plants for the office"));

		// offline: the no-network message, nothing sent
		notes.findViewById(R.id.add).performClick();
		EditNoteActivity offline = Robolectric.buildActivity(EditNoteActivity.class, shadowOf(notes).getNextStartedActivity()).setup().get();
		((EditText) offline.findViewById(R.id.etcontent)).setText("Not sent");
		// A null active network is what the app reads as being offline.
		shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		offline.findViewById(R.id.save).performClick();
		// Runs the main-thread work the save posted, including the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(offline.getString(R.string.tm_no_network), ShadowToast.getTextOfLatestToast());
		assertFalse(offline.isFinishing());
		// 25 seeded notes plus the one added online make 26, so the offline save sent nothing.
		assertEquals(26, serverNotes().length());
	}

	/** Opens the type picker once the server's types are in, and taps that type. */
	private static void pickType(EditNoteActivity editor, String type) {
		// The editor writes the server's types to this file, so its existence means the picker
		// will list them.
		waitFor(() -> editor.getFileStreamPath("notetypelist.txt").exists());
		editor.findViewById(R.id.select_notetype).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		// Clicks every item whose text matches; if none match, the assertion below fails.
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(type)) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		assertEquals(type, ((EditText) editor.findViewById(R.id.note_type)).getText().toString());
	}

	@Test
	public void longPressDeletesNoteWithoutOpeningEditor() throws Exception {
		NoteActivity notes = openNotes();
		ListView list = (ListView) notes.findViewById(R.id.note_list);
		// Waits past the repeated-tap guard and runs pending layout so the first row is on screen.
		Thread.sleep(900);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		// Row 0 on screen is the adapter row at the first visible position.
		String note = noteRows(notes).get(list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Keeps the finger down past the tap and long-press timeouts, plus 100 ms, so the list's
		// long-press check fires before the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();

		// A long press must not start the editor as a tap would.
		assertNull(shadowOf(notes).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title is the row's type, the text before " | ".
		assertEquals(note.substring(0, note.indexOf(" | ")), shadowOf(dialog).getTitle().toString());
		assertEquals("Delete", shadowOf(dialog).getItems()[0].toString());
		shadowOf(dialog).clickOnItem(0);
		// One row is removed from the 10 on screen and one note from the 25 on the server.
		waitFor(() -> noteRows(notes).size() == 9);
		assertFalse(noteRows(notes).contains(note));
		assertEquals("Note deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(24, serverNotes().length());
		// Every dialog shown along the way has been dismissed after the delete.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}

		// offline: the no-network message; the note stays on screen and in the cache
		shadowOf((ConnectivityManager) notes.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String kept = noteRows(notes).get(0);
		// The number of notes in the local database, read before the offline delete is tried.
		int cached = new DBService(notes).getNoteCount();
		// Calls the long-click listener directly instead of sending touch events.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(notes.getString(R.string.tm_no_network), ShadowToast.getTextOfLatestToast());
		assertEquals(kept, noteRows(notes).get(0));
		// The offline delete leaves the cached notes as they were.
		assertEquals(cached, new DBService(notes).getNoteCount());
	}
}

package turbo.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Starts the app's tests from the stand-in server's data, and signs in through the login dialog. */
public abstract class ServerTestBase {

	/**
	 * Tests edit server.data(), as SignInTest does when it adds a domain and an account, so
	 * startServer resets the server before every test.
	 */
	protected StandInServer server;

	@Before
	public void startServer() throws InterruptedException {
		server = StandInServer.start();
		server.reset();
		// a click of the previous test may still count against Utils.isFastDoubleClick
		pauseBeforeClick();
	}

	/** Lets the requests started so far finish here: a late reply would reach a later screen, or the next test's app, through Utils' statics. */
	@After
	public void settle() throws InterruptedException {
		// The cast lets settle read the pool's active count and queue, which the Executor type
		// doesn't offer.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// After 20 s the loop gives up without failing, unlike waitFor.
		long end = System.currentTimeMillis() + 20000;
		// Do-while, so the looper is idled at least once even when no task is running.
		do {
			// Idling first lets finished tasks post their results, which may start further
			// requests that the loop then waits for.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle())
				&& System.currentTimeMillis() < end);
	}

	protected static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while background requests finish. */
	protected static void waitFor(BooleanSupplier condition) {
		// Same 20 s limit as settle, but here running out fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The condition is checked right after idling, so one that already holds returns
			// without a sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Wrapped so that waitFor declares no checked exception and can be called from
				// anywhere.
				throw new RuntimeException(e);
			}
		}
	}

	/** Types the account and password into the login dialog and presses its login button. */
	protected static Dialog enterLogin(String user, String pwd) {
		return enterLogin(ShadowDialog.getLatestDialog(), user, pwd);
	}

	/** Types the account and password into the given login dialog and presses its login button. */
	protected static Dialog enterLogin(Dialog dialog, String user, String pwd) {
		((EditText) dialog.findViewById(R.id.tm_login_username_editText)).setText(user);
		((EditText) dialog.findViewById(R.id.tm_login_password_editText)).setText(pwd);
		dialog.findViewById(R.id.tm_id_loginBtn).performClick();
		return dialog;
	}

	/** Starts the app and signs in from its login dialog; returns once rights and folders are in. */
	protected MainActivity signIn(String user, String pwd) throws Exception {
		MainActivity main = (MainActivity) AppLauncher.launch();
		pauseBeforeClick();
		final Dialog dialog = enterLogin(user, pwd);
		// Sign-in is done only when all three hold: the dialog is closed, the rights file is
		// written and the "new" folder is in the DB.
		waitFor(() -> !dialog.isShowing() && main.getFileStreamPath("rightlist.txt").exists()
				&& app().dbservice.getMessageFolderByFolderName("new") != null);
		// Requests the sign-in still has running finish here, not inside the test's own steps.
		settle();
		return main;
	}

	/** Taps the main grid's item with that id (once the rights have shown it) and returns the intent it starts. */
	protected static Intent tapGridItem(MainActivity main, String id) {
		GridView grid = (GridView) main.findViewById(R.id.main_list);
		waitFor(() -> gridPosition(grid, id) >= 0);
		// Without a measure and layout the grid has no child views, and getChildAt would give
		// null.
		grid.measure(480, 800);
		grid.layout(0, 0, 480, 800);
		int position = gridPosition(grid, id);
		// The position is passed as both the position and the id of the click.
		grid.performItemClick(grid.getChildAt(position), position, position);
		// Null if the click started no activity.
		return shadowOf(main).getNextStartedActivity();
	}

	private static int gridPosition(GridView grid, String id) {
		// A grid with no adapter yet counts as not found, so waitFor keeps polling.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			if (id.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("id"))) {
				return i;
			}
		}
		return -1;
	}

	/** The list's rows as the adapter draws them: the texts of those views joined by " | " (footers left out). */
	protected static List<String> rows(ListView list, int... textIds) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Rows without the first text view, such as footers, are skipped. textIds must hold at
			// least one id.
			if (row.findViewById(textIds[0]) == null) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (int id : textIds) {
				// " | " goes only between texts, e.g. "Bob | Hello".
				sb.append(sb.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
			}
			out.add(sb.toString());
		}
		return out;
	}

	/** What a restart of the app's process forgets: the session and the signed-in account (prefs and DB stay). */
	protected static void restartProcess() {
		// Set to "" rather than null.
		app().SESSIONID = "";
		app().currentLoginAccount = "";
		app().SERVER_URL_UPDATESESSION = "";
	}

	/** Waits out Utils.isFastDoubleClick's 800 ms, so the next click counts. */
	protected static void pauseBeforeClick() throws InterruptedException {
		// 800 ms plus a 50 ms margin.
		Thread.sleep(850);
	}

	/** What the tests' device content providers share: no type, insert, delete or update unless a provider answers it. */
	public abstract static class ContentProviderBase extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Each of these answers "nothing done" until a subclass overrides it.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}

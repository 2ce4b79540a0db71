package turbo.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Starts the app's tests from the stand-in server's data, and signs in through the login dialog. */
public abstract class ServerTestBase {

	protected StandInServer server;

	@Before
	public void startServer() {
		server = StandInServer.start();
		server.reset();
	}

	protected static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while background requests finish. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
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
		final Dialog dialog = enterLogin(user, pwd);
		waitFor(() -> !dialog.isShowing() && main.getFileStreamPath("rightlist.txt").exists()
				&& app().dbservice.getMessageFolderByFolderName("new") != null);
		return main;
	}

	/** What a restart of the app's process forgets: the session and the signed-in account (prefs and DB stay). */
	protected static void restartProcess() {
		app().SESSIONID = "";
		app().currentLoginAccount = "";
		app().SERVER_URL_UPDATESESSION = "";
	}

	/** Waits out Utils.isFastDoubleClick's 800 ms, so the next click counts. */
	protected static void pauseBeforeClick() throws InterruptedException {
		Thread.sleep(850);
	}
}

/*
 * Drives the app's sign-in through its login dialog against the test server: the first sign-in
 * with grid, badge and company name, empty and wrong input, automatic sign-in at the next start,
 * offline sign-in, per-domain server lookup, and the inbox badge's count and margin.
 * restartProcess clears only the session and account, so a relaunch still sees the saved prefs and
 * database.
 */
package turbo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import turbo.mail.ui.LoginDialog;
import turbo.mail.ui.NumView;
import turbo.mail.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTestBase {

	private static final String USER = "user@turbo.example";

	@Test
	public void signInShowsAllowedModulesBadgeAndCompany() throws Exception {
		MainActivity main = signIn(USER, "user123");
		GridView grid = (GridView) main.findViewById(R.id.main_list);
		// The grid fills once the rights arrive; this account's rights allow three modules, listed
		// in this order.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals("[new, personal, schedule]", gridIds(grid));
		assertEquals("Turbo Example Ltd", ((TextView) main.findViewById(R.id.left_text)).getText().toString());
		// The inbox's new count, 1 here, is held in newcounts and drawn as the first item's badge.
		assertEquals("1", main.newcounts);
		assertEquals("1", badge(grid));
		assertTrue(app().SESSIONID.length() > 0);
	}

	@Test
	public void emptyFieldsAlertAndWrongPasswordCanBeRetried() throws Exception {
		AppLauncher.launch();
		Dialog login = ShadowDialog.getLatestDialog();
		enterLogin(login, "", "user123");
		// An empty field is caught before any request, and the alert shows that field's hint.
		assertEquals(app().getString(R.string.tm_login_username_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Each retry first waits out the fast-double-click window, or the press would be dropped.
		pauseBeforeClick();
		enterLogin(login, USER, "");
		assertEquals(app().getString(R.string.tm_login_password_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		pauseBeforeClick();
		enterLogin(login, USER, "wrong");
		// The server's refusal comes back as a toast, the dialog stays open, and no session is
		// counted for the account.
		waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(login.isShowing());
		assertEquals(0, server.sessions(USER));
		pauseBeforeClick();
		enterLogin(login, USER, "user123");
		waitFor(() -> !login.isShowing() && app().SESSIONID.length() > 0);
		assertEquals(USER, server.accountOf(app().SESSIONID));
	}

	@Test
	public void savedPasswordSignsInAtStartWithOneLogin() throws Exception {
		signIn(USER, "user123");
		restartProcess();
		MainActivity main = (MainActivity) AppLauncher.launch();
		// The relaunch signs in from the saved password alone; the pause and idle let any further
		// login arrive before exactly two sessions are required, one from signIn and one from this
		// start.
		waitFor(() -> server.sessions(USER) >= 2 && USER.equals(server.accountOf(app().SESSIONID)));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, server.sessions(USER));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof LoginDialog && d.isShowing());
		}
		assertEquals("Turbo Example Ltd", ((TextView) main.findViewById(R.id.left_text)).getText().toString());
	}

	@Test
	public void untickedAutoLoginShowsTheLoginDialogAtNextStart() throws Exception {
		AppLauncher.launch();
		Dialog login = ShadowDialog.getLatestDialog();
		// A click unticks the auto-login box.
		login.findViewById(R.id.tm_login_autoLogin_checkBox).performClick();
		enterLogin(login, USER, "user123");
		waitFor(() -> !login.isShowing() && app().SESSIONID.length() > 0);
		settle();
		restartProcess();
		AppLauncher.launch();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		assertFalse(((CheckBox) again.findViewById(R.id.tm_login_autoLogin_checkBox)).isChecked());
		// Only the first sign-in made a session, since the second start waits at the dialog.
		assertEquals(1, server.sessions(USER));
	}

	@Test
	public void offlineSignInChecksTheCachedAccount() throws Exception {
		signIn(USER, "user123");
		restartProcess();
		// With no active network, the password is checked against the account cached by the
		// earlier sign-in, without a request, so each result shows at once.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = (MainActivity) AppLauncher.launch();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		enterLogin(login, USER, "wrong");
		assertEquals(app().getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isShowing());
		enterLogin(login, USER, "user123");
		assertFalse(login.isShowing());
		assertEquals(USER, app().currentLoginAccount);
		GridView grid = (GridView) main.findViewById(R.id.main_list);
		// The grid and badge come from what the earlier sign-in cached.
		assertEquals("[new, personal, schedule]", gridIds(grid));
		assertEquals("1", badge(grid));
	}

	@Test
	public void anotherAccountSignsInAtItsOwnServer() throws Exception {
		JSONObject domains = server.data().getJSONObject("domains"), accounts = server.data().getJSONObject("accounts");
		domains.put("branch.example", new JSONObject().put("serverurl", "http://update.example:8080").put("companyname", "Branch Ltd"));
		// The new account is a copy of USER's record under a domain with its own serverurl, so the
		// same password works there.
		accounts.put("bob@branch.example", new JSONObject(accounts.getJSONObject(USER).toString()));
		AppLauncher.launch();
		// A failed try for USER comes first, so USER's domain has already been looked up before
		// the other account signs in.
		Dialog login = enterLogin(USER, "wrong");
		waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
		pauseBeforeClick();
		enterLogin(login, "bob@branch.example", "user123");
		waitFor(() -> !login.isShowing() && app().SESSIONID.length() > 0);
		// The request URL is built from the new domain's serverurl, so the lookup was done again
		// for the new account.
		assertEquals("http://update.example:8080/tmw/1", app().getRequestServerUrl());
	}

	@Test
	public void centerReplyWithoutServerEndsTheSignIn() throws Exception {
		server.data().getJSONObject("domains").getJSONObject("turbo.example").remove("serverurl");
		AppLauncher.launch();
		Dialog login = enterLogin(USER, "user123");
		// Taken right after the click, the latest dialog is the progress dialog the sign-in
		// opened.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> app().getString(R.string.tm_getserverurl_fail_hint).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		assertTrue(login.isShowing());
	}

	@Test
	public void badgeMarginStaysFixedWhenTheCountChanges() {
		NumView num = new NumView(app());
		num.setLayoutParams(new FrameLayout.LayoutParams(20, 20));
		num.setTextByCustom("5");
		// Setting a count twice still leaves an 8dp right margin, so each call sets the margin
		// afresh rather than adding to it; a three-digit count takes no margin.
		num.setTextByCustom("7");
		assertEquals(Utils.dipToPixels(app(), 8), ((FrameLayout.LayoutParams) num.getLayoutParams()).rightMargin);
		num.setTextByCustom("123");
		assertEquals(0, ((FrameLayout.LayoutParams) num.getLayoutParams()).rightMargin);
	}

	@Test
	public void refreshButtonUpdatesTheInboxBadge() throws Exception {
		MainActivity main = signIn(USER, "user123");
		// One new mail is put into the account's inbox on the server, raising the count from 1 to
		// 2.
		server.deliver(USER, "new", new JSONObject().put("from", "\"Bob Stone\" <bob@turbo.example>").put("to", USER)
				.put("subject", "Hello").put("content", "<p>Hi</p>").put("flag", "0"));
		pauseBeforeClick();
		main.findViewById(R.id.main_button_refresh).performClick();
		waitFor(() -> "2".equals(main.newcounts));
		assertEquals("2", badge((GridView) main.findViewById(R.id.main_list)));
		assertEquals(2, app().dbservice.getMessageFolderByFolderName("new").getNewmsg());
	}

	/**
	 * Joins the grid items' "id" values in adapter order, in List.toString's bracketed,
	 * comma-separated form.
	 */
	private static String gridIds(GridView grid) {
		List<Object> ids = new ArrayList<Object>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((Map<?, ?>) grid.getAdapter().getItem(i)).get("id"));
		}
		return ids.toString();
	}

	/** The inbox badge as drawn on the grid's first item. */
	private static String badge(GridView grid) {
		// Measuring and laying out the grid makes it create its item views, without which
		// getChildAt(0) has nothing; a hidden badge reads as "".
		grid.measure(480, 800);
		grid.layout(0, 0, 480, 800);
		NumView num = (NumView) grid.getChildAt(0).findViewById(R.id.tab_imageview_num);
		return num.isShown() ? num.getText().toString() : "";
	}
}

/*
 * Launches the app without the test server and checks that the main activity comes up with a login
 * dialog showing, holding the account and password fields and the login button.
 */
package turbo.mail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherIntentShowsLoginDialog() throws Exception {
		assertTrue(AppLauncher.launch() instanceof MainActivity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.tm_login_username_editText));
		assertNotNull(dialog.findViewById(R.id.tm_login_password_editText));
		assertNotNull(dialog.findViewById(R.id.tm_id_loginBtn));
	}
}

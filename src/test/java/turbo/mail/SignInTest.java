package turbo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import turbo.mail.ui.NumView;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTestBase {

	@Test
	public void signInShowsAllowedModulesBadgeAndCompany() throws Exception {
		MainActivity main = signIn("user@turbo.example", "user123");
		GridView grid = (GridView) main.findViewById(R.id.main_list);
		waitFor(() -> grid.getAdapter().getCount() == 3);
		List<Object> ids = new ArrayList<Object>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((Map<?, ?>) grid.getAdapter().getItem(i)).get("id"));
		}
		assertEquals("[new, personal, schedule]", ids.toString());
		assertEquals("Turbo Example Ltd", ((TextView) main.findViewById(R.id.left_text)).getText().toString());
		assertEquals("1", main.newcounts);
		grid.measure(480, 800);
		grid.layout(0, 0, 480, 800);
		assertEquals("1", ((NumView) grid.getChildAt(0).findViewById(R.id.tab_imageview_num)).getText().toString());
		assertTrue(app().SESSIONID.length() > 0);
	}
}

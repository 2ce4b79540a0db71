/*
 * Robolectric tests that sign in, open the personal or enterprise address book from the main
 * screen's grid, and check each list by reading the contact_name text of every row through the
 * labels and click helpers. Between visits the tests edit server.data() JSON to change what the
 * server answers. Holding server's monitor, as the inline comments state, keeps replies back, so
 * the screens show only what they had cached; drainRequests then lets the queued requests finish.
 * PhoneContacts records what ContactDetailActivity writes to the phone's contacts provider, so the
 * saved rows can be checked.
 */
package turbo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import turbo.mail.util.Utils;

/** Personal and enterprise address books and the contact details, against the stand-in's books. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest extends ServerTestBase {

	/**
	 * At the root, folders are listed before contacts; returnback inside a folder goes up a level
	 * rather than closing the screen.
	 */
	@Test
	public void personalBookOpensFolderGoesUpSearchesAndOpensContact() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		PersonalAddressListActivity pal = open(main, "personal");
		ListView list = (ListView) pal.findViewById(R.id.address_list);
		waitFor(() -> labels(list).equals("[Colleagues, Family, Alice Green, Peter Brown]"));
		click(list, "Colleagues");
		waitFor(() -> labels(list).equals("[Project team, Bob Stone]"));
		pal.findViewById(R.id.returnback).performClick();
		// Asserted without waiting, so the root rows must already be held when going up.
		assertEquals("[Colleagues, Family, Alice Green, Peter Brown]", labels(list));
		EditText search = (EditText) pal.findViewById(R.id.personal_condition);
		// Bob Stone is only inside Colleagues, so the search covers more than the root's own rows;
		// "partner.example" shows that it also matches email text.
		search.setText("bob");
		assertEquals("[Bob Stone]", labels(list));
		search.setText("partner.example");
		assertEquals("[Peter Brown]", labels(list));
		// Cancel clears the search and brings back the rows of the level being shown.
		pal.findViewById(R.id.personal_cancel).performClick();
		assertEquals("[Colleagues, Family, Alice Green, Peter Brown]", labels(list));
		click(list, "Alice Green");
		Intent detail = shadowOf(pal).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("alice@turbo.example", detail.getStringExtra("email"));
		pal.findViewById(R.id.returnback).performClick();
		// At the root, returnback finishes the screen.
		assertTrue(pal.isFinishing());
	}

	/**
	 * The first visit fills the cache; the second checks that cached rows show at once and that
	 * the fresh reply for the open folder is not replaced by an older root reply.
	 */
	@Test
	public void personalBookShowsCacheFirstAndLateRootReplyKeepsOpenedFolder() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		PersonalAddressListActivity first = open(main, "personal");
		ListView list1 = (ListView) first.findViewById(R.id.address_list);
		waitFor(() -> labels(list1).contains("Family"));
		click(list1, "Family");
		// Waiting for the dialog to close lets the Family contacts be stored before the screen is
		// finished.
		waitFor(() -> labels(list1).equals("[Mum]") && !Utils.customDialog.isShowing());
		first.finish();
		// Dad is added under the folder whose full id is /2/; the later assertions expect him
		// under Family.
		server.data().getJSONObject("addressbooks").getJSONObject("admin@turbo.example").getJSONArray("contacts")
				.put(new JSONObject().put("id", "a106").put("parentfullid", "/2/").put("Name", "Dad").put("EmailAddress", "dad@home.example"));

		PersonalAddressListActivity pal;
		ListView list;
		synchronized (server) { // the stand-in answers nothing while held: only the cache shows
			pal = open(main, "personal");
			list = (ListView) pal.findViewById(R.id.address_list);
			// Asserted at once while replies are held back, so these rows can only come from the
			// first visit's cache.
			assertEquals("[Colleagues, Family, Alice Green, Peter Brown]", labels(list));
			click(list, "Family");
			assertEquals("[Mum]", labels(list));
		}
		// Once server is released, the Family reply arrives and adds Dad.
		waitFor(() -> labels(list).equals("[Mum, Dad]"));
		drainRequests(); // the root's contacts, asked for before the folder was opened, come last
		// The late root reply must leave the opened folder's rows as they are.
		assertEquals("[Mum, Dad]", labels(list));
		pal.findViewById(R.id.returnback).performClick();
		assertEquals("[Colleagues, Family, Alice Green, Peter Brown]", labels(list));
	}

	/**
	 * Checks that error replies for deleted folders still close the loading dialog.
	 */
	@Test
	public void personalFoldersDeletedOnServerStillCloseTheLoadingDialog() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		PersonalAddressListActivity pal = open(main, "personal");
		ListView list = (ListView) pal.findViewById(R.id.address_list);
		waitFor(() -> labels(list).equals("[Colleagues, Family, Alice Green, Peter Brown]") && !Utils.customDialog.isShowing());
		// deleted elsewhere: the stand-in answers their folder and contact requests with an error, and no list
		server.data().getJSONObject("addressbooks").getJSONObject("admin@turbo.example").put("folders", new JSONArray());
		click(list, "Family"); // no sub-folders: its contacts only
		// Passes only once the error reply has closed the dialog.
		waitFor(() -> !Utils.customDialog.isShowing());
		pal.findViewById(R.id.returnback).performClick();
		click(list, "Colleagues"); // its sub-folders, then its contacts
		waitFor(() -> !Utils.customDialog.isShowing());
	}

	@Test
	public void enterpriseBookBrowsesDepartmentsGoesUpSearchesAndOpensPerson() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		EnterpriseAddressListActivity eal = open(main, "enterprise");
		ListView list = (ListView) eal.findViewById(R.id.address_list);
		waitFor(() -> labels(list).equals("[Turbo Example Ltd, Partner Co]"));
		click(list, "Turbo Example Ltd");
		// Below a company, departments come first and then the company's own people, such as
		// Administrator.
		waitFor(() -> labels(list).equals("[Sales, Support, Administrator]"));
		click(list, "Support");
		waitFor(() -> labels(list).equals("[Bob Stone, Carol White]") && !Utils.customDialog.isShowing());
		eal.findViewById(R.id.returnback).performClick();
		assertEquals("[Sales, Support, Administrator]", labels(list));
		click(list, "Support"); // a department without sub-folders shows its cached people at once
		assertEquals("[Bob Stone, Carol White]", labels(list));
		// The cached people are shown, but a request still runs, and its dialog must close before
		// the test goes on.
		waitFor(() -> !Utils.customDialog.isShowing());
		eal.findViewById(R.id.returnback).performClick();
		click(list, "Sales");
		waitFor(() -> labels(list).equals("[Export, Alice Green, Dave Black]"));
		// The enterprise screen uses the same search and cancel ids as the personal book.
		EditText search = (EditText) eal.findViewById(R.id.personal_condition);
		// "dave@" can only match the email text, not the name.
		search.setText("dave@");
		assertEquals("[Dave Black]", labels(list));
		// An empty search brings back the rows of the current department.
		search.setText("");
		assertEquals("[Export, Alice Green, Dave Black]", labels(list));
		eal.findViewById(R.id.returnback).performClick();
		// Two steps up: from Sales to its company, then to the list of companies.
		eal.findViewById(R.id.returnback).performClick();
		assertEquals("[Turbo Example Ltd, Partner Co]", labels(list));
		search.setText("nobody");
		assertEquals("[]", labels(list));
		// Cancel at the top only clears the search; the screen stays open.
		eal.findViewById(R.id.personal_cancel).performClick();
		assertEquals("[Turbo Example Ltd, Partner Co]", labels(list));
		assertFalse(eal.isFinishing());
		search.setText("carol"); // from the top, all people cached so far
		assertEquals("[Carol White]", labels(list));
		click(list, "Carol White");
		Intent detail = shadowOf(eal).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("carol@turbo.example", detail.getStringExtra("email"));
		// The department extra is the one the person was found in, even when found by search from
		// the top.
		assertEquals("Support", detail.getStringExtra("department"));
	}

	@Test
	public void enterpriseDepartmentAnsweredAfterTheScreenIsClosed() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		// Built through a controller so the screen can be paused, stopped and destroyed while its
		// request is still waiting.
		ActivityController<EnterpriseAddressListActivity> screen = Robolectric
				.buildActivity(EnterpriseAddressListActivity.class, tapGridItem(main, "enterprise")).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.address_list);
		waitFor(() -> labels(list).equals("[Turbo Example Ltd, Partner Co]"));
		click(list, "Turbo Example Ltd");
		waitFor(() -> labels(list).equals("[Sales, Support, Administrator]") && !Utils.customDialog.isShowing());
		// While server is held, the Support request cannot be answered before the screen is
		// destroyed.
		synchronized (server) {
			click(list, "Support"); // asks for its people
			screen.pause().stop().destroy();
		}
		drainRequests(); // the reply reaches the closed screen, which drops it without a crash
	}

	@Test
	public void enterprisePickerReturnsChosenNameAndEmail() throws Exception {
		signIn("admin@turbo.example", "admin123");
		// as ScheduleDetailActivity's share button starts it
		Intent intent = new Intent(app(), EnterpriseAddressListActivity.class).putExtra("openType", 1);
		EnterpriseAddressListActivity eal = Robolectric.buildActivity(EnterpriseAddressListActivity.class, intent).setup().get();
		ListView list = (ListView) eal.findViewById(R.id.address_list);
		waitFor(() -> labels(list).contains("Partner Co"));
		click(list, "Partner Co");
		// An entry without a name is labelled by its email address.
		waitFor(() -> labels(list).equals("[Paula Partner, noname@other.example]"));
		click(list, "Paula Partner");
		assertTrue(eal.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(eal).getResultCode());
		assertEquals("Paula Partner", shadowOf(eal).getResultIntent().getStringExtra("name"));
		assertEquals("partner@other.example", shadowOf(eal).getResultIntent().getStringExtra("email"));
	}

	@Test
	public void contactDetailsShowFieldsWriteMailCallAndSaveToPhone() throws Exception {
		// Registered under the contacts authority, so ContactDetailActivity's inserts and queries
		// reach this provider.
		PhoneContacts phone = Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
		MainActivity main = signIn("admin@turbo.example", "admin123");
		PersonalAddressListActivity pal = open(main, "personal");
		ListView list = (ListView) pal.findViewById(R.id.address_list);
		waitFor(() -> labels(list).contains("Alice Green"));
		click(list, "Alice Green");
		ContactDetailActivity cda = Robolectric.buildActivity(ContactDetailActivity.class, shadowOf(pal).getNextStartedActivity())
				.setup().get();
		// The order of these ids matches the order of the values in the expected string below.
		int[] ids = { R.id.contact_detail_name, R.id.contact_detail_email, R.id.contact_detail_mobile_numberid,
				R.id.contact_detail_telephone_numberid, R.id.contact_detail_postalcodeid, R.id.contact_detail_countryid,
				R.id.contact_detail_provinceid, R.id.contact_detail_cityid, R.id.contact_detail_organizationid,
				R.id.contact_detail_departmentid, R.id.contact_detail_employmentid, R.id.contact_detail_address };
		List<String> shown = new ArrayList<String>();
		for (int id : ids) {
			shown.add(((TextView) cda.findViewById(id)).getText().toString());
		}
		assertEquals("[Alice Green, alice@turbo.example, 5550101, 010-5550100, 10001, Examplia, North, Springfield, "
				+ "Turbo Example Ltd, Sales, Manager, 1 Main Street]", shown.toString());

		cda.findViewById(R.id.sendmail).performClick();
		Intent compose = shadowOf(cda).getNextStartedActivity();
		assertEquals(EmailComposeActivity.class.getName(), compose.getComponent().getClassName());
		EmailComposeActivity eca = Robolectric.buildActivity(EmailComposeActivity.class, compose).setup().get();
		assertEquals("alice@turbo.example", ((TextView) eca.findViewById(R.id.email_compose_to)).getText().toString());

		cda.findViewById(R.id.call).performClick();
		Intent call = shadowOf(cda).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call uses the mobile number, not the telephone number.
		assertEquals("tel:5550101", call.getDataString());

		cda.findViewById(R.id.addcontact).performClick();
		String saved = cda.getString(R.string.syncsuccess);
		waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
		// Name, phone and email rows are each saved once, listed in that kind order.
		assertEquals("[Alice Green, 5550101, alice@turbo.example]", phone.data(StructuredName.CONTENT_ITEM_TYPE,
				Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE).toString());
		// The second save finds the name through query, so it is refused and no second raw contact
		// is made.
		cda.findViewById(R.id.addcontact).performClick();
		String exists = cda.getString(R.string.contactisexist);
		waitFor(() -> exists.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, phone.rawContacts);
	}

	/**
	 * The settings update empties the cached enterprise book, so the next visit fetches the
	 * renamed company and department.
	 */
	@Test
	public void updatingEnterpriseBookFromSettingsReloadsItOnNextVisit() throws Exception {
		MainActivity main = signIn("admin@turbo.example", "admin123");
		EnterpriseAddressListActivity first = open(main, "enterprise");
		ListView list1 = (ListView) first.findViewById(R.id.address_list);
		waitFor(() -> labels(list1).equals("[Turbo Example Ltd, Partner Co]"));
		click(list1, "Turbo Example Ltd");
		waitFor(() -> labels(list1).equals("[Sales, Support, Administrator]"));
		first.finish();
		JSONObject turbo = server.data().getJSONArray("enterprises").getJSONObject(0);
		turbo.getJSONArray("departments").getJSONObject(0).put("Name", "Sales and Marketing");
		server.data().getJSONArray("enterprises").getJSONObject(1).put("Name", "Partner Company");

		main.findViewById(R.id.main_button_setting).performClick();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		settings.findViewById(R.id.updateorgaddressbook).performClick();
		assertEquals(settings.getString(R.string.email_list_operate_success), ShadowToast.getTextOfLatestToast());
		// The settings update leaves the local enterprise table empty.
		assertTrue(app().dbservice.getEnterprise().isEmpty());

		EnterpriseAddressListActivity eal = open(main, "enterprise");
		ListView list = (ListView) eal.findViewById(R.id.address_list);
		waitFor(() -> labels(list).equals("[Turbo Example Ltd, Partner Company]"));
		click(list, "Turbo Example Ltd");
		waitFor(() -> labels(list).equals("[Sales and Marketing, Support, Administrator]"));
	}

	// ---- steps ----

	/** Clicks the main screen's grid item and starts the activity it asks for. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(MainActivity main, String item) throws Exception {
		// Waits for the grid to be filled, then matches each item's map by its "id" value and
		// builds whatever activity the click started.
		GridView grid = (GridView) main.findViewById(R.id.main_list);
		waitFor(() -> grid.getAdapter().getCount() > 1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (item.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("id"))) {
				grid.performItemClick(null, i, i);
				Intent intent = shadowOf(main).getNextStartedActivity();
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				// The unchecked cast to T holds only if the caller expects the class that the item
				// starts.
				return (T) Robolectric.buildActivity(cls, intent).setup().get();
			}
		}
		throw new AssertionError("no grid item " + item);
	}

	/** The row texts the list shows. */
	private static String labels(ListView list) {
		// getView with a null convertView builds a fresh row for each position, so every entry is
		// read even without layout or scrolling.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contact_name)).getText().toString());
		}
		return out.toString();
	}

	/**
	 * Clicks the first row whose label matches, passing a null view as the row; a missing label
	 * fails with the rows shown.
	 */
	private static void click(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contact_name)).getText().toString().equals(label)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + label + " in " + labels(list));
	}

	/** Waits until the requests queued so far (they run one after another) have been answered. */
	private static void drainRequests() {
		// A marker task on the serial executor runs only after every task queued before it; idling
		// the main looper then delivers the results those tasks posted.
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's contacts provider as far as ContactDetailActivity uses it: raw contacts, data rows, contact names. */
	public static class PhoneContacts extends ContentProviderBase {
		/**
		 * rows keeps every data row inserted, in order; rawContacts counts raw-contact inserts.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		int rawContacts;

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			// Raw contacts get ids 1, 2, …; every other insert is stored, and its id is the new
			// row count.
			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
				return ContentUris.withAppendedId(uri, ++rawContacts);
			}
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the uri, projection and selection: any query returns every saved name, one
			// row each, e.g. one row "Alice Green" after the first save.
			MatrixCursor names = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME });
			for (String name : data(StructuredName.CONTENT_ITEM_TYPE)) {
				names.addRow(new Object[] { name });
			}
			return names;
		}

		/** The data1 values (name, number, address) of the rows of these kinds, in that order. */
		synchronized List<String> data(String... kinds) {
			List<String> out = new ArrayList<String>();
			for (String kind : kinds) {
				for (ContentValues v : rows) {
					if (kind.equals(v.getAsString(ContactsContract.Data.MIMETYPE))) {
						out.add(v.getAsString(ContactsContract.Data.DATA1));
					}
				}
			}
			return out;
		}
	}
}

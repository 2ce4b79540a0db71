/*
 * Shows one contact's details, received as intent string extras, and offers three actions on them:
 * writing a mail to the address, calling the mobile number, and copying the contact into the
 * device address book. onCreate fills the text views and wires the buttons. The send-mail and call
 * buttons get listeners only when their value is non-empty; otherwise disableButton greys them
 * out. The add button passes a TAddress built from name, mobile and email to
 * addContactToAddressBook. That method runs searchContact and a batched provider insert on a
 * background task and reports the outcome in a toast.
 */
package turbo.mail;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import turbo.mail.entity.TAddress;
import turbo.mail.util.Utils;

public class ContactDetailActivity extends CommonActivity
{
	
	/**
	 * Color matrix for ColorMatrixColorFilter, read as 4 rows of 5. The red, green and blue output
	 * rows carry the same weights (0.308, 0.609, 0.082) over the input R, G and B, so all three
	 * outputs come out equal. The fourth row copies alpha unchanged.
	 */
	public static final float BT_SELECTED[] = new float[] {0.308f, 0.609f, 0.082f, 0, 0, 0.308f, 0.609f, 0.082f, 0,
        0, 0.308f, 0.609f, 0.082f, 0, 0, 0, 0, 0, 1f, 0};
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set. setFeatureInt afterwards installs the custom title layout, whose left_text and
		// returnback views are looked up next.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.contact_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_test_title);
		TextView tvtitle = (TextView) findViewById(R.id.left_text);
		tvtitle.setText(R.string.contact_detail);
		TextView returnBack = (TextView) findViewById(R.id.returnback);
		if (returnBack != null)
		{
			returnBack.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ContactDetailActivity.this.finish();
				}
			});
		}
		
		
		// Each extra is read as a string and is null when the caller did not send it. setText
		// below shows null as empty text, while the button and TAddress code check for null
		// explicitly.
		Intent intent = getIntent();
		
		String username = intent.getStringExtra("name");
		final String email = intent.getStringExtra("email");
		final String mobile = intent.getStringExtra("mobile");
		String telephone = intent.getStringExtra("telephone");
		String postalcode = intent.getStringExtra("postalcode");
		String country = intent.getStringExtra("country");
		String province = intent.getStringExtra("province");
		String city = intent.getStringExtra("city");
		String organization = intent.getStringExtra("organization");
		String department = intent.getStringExtra("department");
		String employment = intent.getStringExtra("employment");
		String address = intent.getStringExtra("address");
		
		
		TextView contact_detail_name = (TextView) findViewById(R.id.contact_detail_name);
		contact_detail_name.setText(username);
		TextView contact_detail_email = (TextView) findViewById(R.id.contact_detail_email);
		contact_detail_email.setText(email);
		
		TextView tvsendmail = (TextView) findViewById(R.id.sendmail);
		// Only a non-null, non-empty address enables sending; otherwise the view gets no listener
		// and is greyed out.
		if(email != null && email.length()>0)
		{
			tvsendmail.setClickable(true);
			tvsendmail.setFocusable(true);
			tvsendmail.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The address goes in the fromExtra extra, alongside empty subject and content
					// strings.
					Intent intent = new Intent(ContactDetailActivity.this, EmailComposeActivity.class);
					intent.putExtra("fromExtra", email);
					intent.putExtra("subject", "");
					intent.putExtra("content", "");
					ContactDetailActivity.this.startActivity(intent);
					ContactDetailActivity.this.overridePendingTransition(R.anim.scale_enter,
							R.anim.non_animation);
				}
			});
		}
		else
		{
			disableButton(tvsendmail);
		}
	
		TextView contact_detail_mobile = (TextView) findViewById(R.id.contact_detail_mobile_numberid);
		contact_detail_mobile.setText(mobile);
		
		TextView tvcall = (TextView) findViewById(R.id.call);
		if(mobile != null && mobile.length()>0)
		{
			tvcall.setClickable(true);
			tvcall.setFocusable(true);
			tvcall.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// ACTION_CALL places the call directly rather than opening the dialer. The
					// number is simply appended, so mobile "12345" gives the URI tel:12345.
					Uri uri = Uri.parse("tel:"+mobile);
					Intent it = new Intent(Intent.ACTION_CALL, uri);
					ContactDetailActivity.this.startActivity(it);
				}
			});
		}
		else
		{
			disableButton(tvcall);
		}
		
		// Only non-null extras are copied in, so a missing value leaves the TAddress default. The
		// object is final so that the add-button listener can capture it.
		final TAddress tAddress = new TAddress();
		
		if (username != null) {
			tAddress.setName(username);
		}
		if (mobile != null) {
			tAddress.setMobile(mobile);
		}
		if (email != null) {
			tAddress.setEmailAddress(email);
		}
	
		TextView btnAdd = (TextView) findViewById(R.id.addcontact);
		if (btnAdd != null) {
			btnAdd.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					addContactToAddressBook(tAddress);
					
				}
			});
		}
	
		
		TextView contact_detail_telephone = (TextView) findViewById(R.id.contact_detail_telephone_numberid);
		contact_detail_telephone.setText(telephone);
		
		TextView contact_detail_postalcode = (TextView) findViewById(R.id.contact_detail_postalcodeid);
		contact_detail_postalcode.setText(postalcode);
		
		TextView contact_detail_country = (TextView) findViewById(R.id.contact_detail_countryid);
		contact_detail_country.setText(country);
		
		TextView contact_detail_province = (TextView) findViewById(R.id.contact_detail_provinceid);
		contact_detail_province.setText(province);
		
		TextView contact_detail_city = (TextView) findViewById(R.id.contact_detail_cityid);
		contact_detail_city.setText(city);
		
		TextView contact_detail_organization = (TextView) findViewById(R.id.contact_detail_organizationid);
		contact_detail_organization.setText(organization);
		
		TextView contact_detail_department = (TextView) findViewById(R.id.contact_detail_departmentid);
		contact_detail_department.setText(department);
		
		TextView contact_detail_employment = (TextView) findViewById(R.id.contact_detail_employmentid);
		contact_detail_employment.setText(employment);
		
		TextView contact_detail_address = (TextView) findViewById(R.id.contact_detail_address);
		contact_detail_address.setText(address);
		
		setTitle(username);
	}

	/**
	 * Greys out a view that has no action, and ignores a null view. Clickable is turned off. If
	 * there is a background, mutate() gives this view its own drawable state, so the filter does
	 * not spread to other views sharing that drawable. Any earlier filter is cleared before
	 * BT_SELECTED is applied.
	 */
	private void disableButton(TextView view) {
		if (view != null) {
			view.setClickable(false);
			Drawable ground = view.getBackground();
			if (ground != null) {
				ground.mutate();
				ground.clearColorFilter();
				// grey out the background to show the button is disabled
				ground.setColorFilter(new ColorMatrixColorFilter(
						BT_SELECTED));
			}
		}
	}
	
	/**
	 * Reports whether any contact on the device has a display name exactly equal to the TAddress
	 * name. It scans every row of the contacts provider and does not stop at the first match. The
	 * comparison is case-sensitive, so a name differing only in case or spacing counts as new. It
	 * is called from doInBackground, off the UI thread.
	 */
	private boolean searchContact(TAddress tAddress)
	{
		boolean found = false;
		ContentResolver resolver = this.getContentResolver();
		Uri uri = Uri.parse("content://com.android.contacts/contacts");
		Cursor cursor = resolver.query(uri, null, null, null, null);
		while (cursor.moveToNext())
		{
			String displayname = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			if (tAddress.getName().equals(displayname))
			{
				found =  true;
			}
		}
		cursor.close();
		return found;
	}
	
	/**
	 * Runs the duplicate check and the insert on an AsyncTask. A cancelable progress dialog is
	 * shown first, and doInBackground returns "success", "existed" or null. onPostExecute
	 * dismisses the dialog and maps that string to a toast.
	 */
	private void addContactToAddressBook(final TAddress tAddress)
	{
		new AsyncTask<String, Integer, String>()
		{
			ProgressDialog dialog = null;

			@Override
			protected void onPreExecute()
			{
				dialog = new ProgressDialog(ContactDetailActivity.this);
				dialog.setTitle(R.string.synccontact);
				dialog.setMessage(getResources().getString(
						R.string.email_view_showoperation_progress_text));
				dialog.setCancelable(true);
				dialog.show();
				
			}

			@Override
			protected String doInBackground(String... params)
			{
				String s = null;
				try
				{
					boolean existContact = searchContact(tAddress);
					if(!existContact)
					{
						// The raw-contact insert is operation 0 in the batch. The three data rows
						// reference index 0 through withValueBackReference, so each receives the
						// raw contact id that the first insert produces.
						int rawContactInsertIndex = 0;
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

						// A null account type and name create the raw contact without any account,
						// so it is stored only on the device.
						ops.add(ContentProviderOperation
								.newInsert(ContactsContract.RawContacts.CONTENT_URI)
								    .withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE, null)
								    .withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME, null)
								.build());

						ops.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(
										ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
										tAddress.getName()).build());
						//Mobile
						ops.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(
										ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.Phone.NUMBER,
										tAddress.getMobile())
								.withValue(
										ContactsContract.CommonDataKinds.Phone.TYPE,
										ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
								.withValue(
										ContactsContract.CommonDataKinds.Phone.LABEL,"")
								.build());

						ops.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(
										ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.Email.DATA,
										tAddress.getEmailAddress())
								.withValue(
										ContactsContract.CommonDataKinds.Email.TYPE,
										ContactsContract.CommonDataKinds.Email.TYPE_WORK)
										.build());
						ContentResolver resolver = ContactDetailActivity.this.getContentResolver();
						ContentProviderResult[] results = resolver.applyBatch(
								ContactsContract.AUTHORITY, ops);
	                    // applyBatch returns one result per operation, so a completed batch of
	                    // four inserts has length 4 and counts as success. Failures surface as the
	                    // exceptions caught below and leave s null.
	                    if(results.length > 0)
	                    {
	                    	s = "success";
	                    }
					}
					else
					{
						s = "existed";
					}
					
				}
				catch (RemoteException e)
				{
					// Both exception paths log the error and leave s null, which onPostExecute
					// reports as a failed sync.
					Utils.init().writeLogToDevice(ContactDetailActivity.this.myApplication.SESSIONID,Utils.LOG_LEV_ERROR,
							12280, e);
					e.printStackTrace();
				}
				catch (OperationApplicationException e)
				{
					Utils.init().writeLogToDevice(ContactDetailActivity.this.myApplication.SESSIONID,Utils.LOG_LEV_ERROR,
							12283, e);
					e.printStackTrace();
				}
				return s;
			}
			
			@Override
            protected void onPostExecute(String result)
            {
				// Runs on the UI thread, so it can touch the dialog and the toast. Each branch
				// replaces mtoast's text, and the same toast is shown once at the end.
				dialog.dismiss();
				if(result != null)
                {
					if(result.equals("success"))
					{
					   Utils.init().writeLogToDevice(ContactDetailActivity.this.myApplication.SESSIONID,Utils.LOG_LEV_MESSAGE,
							12294, "Success to add " + tAddress.getName() + "to local address book");
					   mtoast.setText(R.string.syncsuccess);
					}
					else if(result.equals("existed"))
					{
						mtoast.setText(R.string.contactisexist);
					}
                }
				else
				{
					// Reached when result is null: no results or an exception in doInBackground.
					mtoast.setText(R.string.syncfailed);
				}
				mtoast.show();
            }
						
		}.execute();
		
	}

}

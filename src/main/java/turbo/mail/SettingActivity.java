/*
 * Builds the settings screen, which shows the logged-in account, the crash-report choice, how long
 * mail is kept and the app version, and wires each row to an action. The shared preferences and
 * the current account come from the base activity. The keep-time choice is saved as the
 * "selectedindex" preference and read again on exit to prune stored messages. Sending a log runs
 * getLogList to list the user's day logs, then sendLog reads the chosen file and posts it through
 * RequestTask, whose callback closes the progress dialog and shows the outcome in a toast.
 */
package turbo.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.service.PushService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

public class SettingActivity extends CommonActivity {

	/**
	 * Labels for the keep-time choices, indexed by the stored "selectedindex" value.
	 */
	private String [] arrTimeSlot = null;
	/**
	 * Created in onCreate and set to null in onDestroy; the click handlers check it before
	 * touching the database.
	 */
	private DBService dbService = null;
	/**
	 * Held as a field so the asynchronous RequestTask callback can dismiss the dialog that sendLog
	 * opened.
	 */
	private ProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android needs the custom title feature requested before setContentView, and its layout
		// set with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_test_title);

		dbService = new DBService(this);

		TextView tvtitle = (TextView) this.findViewById(R.id.left_text);
		if(tvtitle != null)
		{
			tvtitle.setText(getResources().getString(R.string.setting));
		}

		TextView returnBack = (TextView)findViewById(R.id.returnback);
		if(returnBack != null)
		{
			returnBack.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		TextView tvUseraccount = (TextView)findViewById(R.id.username);
		if(tvUseraccount != null)
		{
			// A null account is shown as empty text.
			tvUseraccount.setText(myApplication.currentLoginAccount==null?"":myApplication.currentLoginAccount);
		}

		TextView tvSendReport = (TextView) this.findViewById(R.id.isalwayssendreport);
		if(tvSendReport != null && settings != null)
		{	
			// Without a stored value the plain crash-report label is shown.
			boolean ret = settings.getBoolean("isalways_sendreport", false);
			tvSendReport.setText(ret? getResources().getString(R.string.crashsendreportalways)
					: getResources().getString(R.string.crashsendreport));
		}

		arrTimeSlot = getResources().getStringArray(R.array.keepemail_dialog_items);

		RelativeLayout btnSendLog = (RelativeLayout) this.findViewById(R.id.btnsendlog);
		if(btnSendLog != null)
		{
			btnSendLog.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// getLogList returns null when there is no usable account, no log folder or an
					// unparsable name, so the tap then does nothing.
					final String [] arrLog = getLogList();
					
					if(arrLog != null && arrLog.length > 0)
					{
						AlertDialog.Builder logDialog = new AlertDialog.Builder(SettingActivity.this)
						.setTitle(R.string.sendlog)
						.setItems(arrLog, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which indexes the same array the dialog lists, so the chosen
								// file name goes straight to sendLog.
								sendLog(arrLog[which]);
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.tm_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				 
						logDialog.create().show();
					} 
				}
			});
		}

		Button btnExit = (Button) this.findViewById(R.id.btnexit);
		if(btnExit != null)
		{
			btnExit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(settings != null)
					{
						SharedPreferences.Editor editor = settings.edit();
						if(editor != null) {
							// commit writes synchronously, so the cleared password is stored
							// before the process is killed further down.
							editor.putString("password", "").commit();
						}
						if(dbService != null)
						{
							int selectedindex = settings.getInt("selectedindex", 0);
							int expireDays = 0;
							// Maps the stored choice to an age in days: 0 gives 7, 1 gives 30, 2
							// gives 90 and 3 gives 180; any other index deletes nothing.
							switch (selectedindex)
							{
							case 0:
								expireDays = 7;
								dbService.deleteMessageBysometime(expireDays);
								break;
								case 1:
									expireDays = 30;			
									dbService.deleteMessageBysometime(expireDays);
									break;
								case 2:
									expireDays = 90;				
									dbService.deleteMessageBysometime(expireDays);
									break;
								case 3:
									expireDays = 180;										
									dbService.deleteMessageBysometime(expireDays);
									break;
							}
							
						}
						myApplication.currentLoginAccount = "";
					}
					// Stops the push service before the process ends.
					Intent bootupService = new Intent(SettingActivity.this, PushService.class);
					bootupService.setAction("android.intent.action.PUSHSERVICE");
					stopService(bootupService);

					// Brings up the home screen, then ends this process outright, so any state
					// held in memory is dropped.
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			});
		}

		final TextView tvKeepTime = (TextView) this.findViewById(R.id.keeptime);
		if(tvKeepTime != null && arrTimeSlot != null && settings != null)
		{
			// Shows the label of the saved choice, or of the first choice when none is saved.
			tvKeepTime.setText(arrTimeSlot[settings.getInt("selectedindex", 0)]);
		}
		
		RelativeLayout keepEmailTime = (RelativeLayout)this.findViewById(R.id.thetimekeepon);
		if (keepEmailTime != null && settings != null)
		{
			keepEmailTime.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The dialog preselects the saved index. A new pick is saved at once, but old
					// messages are only pruned on exit.
					AlertDialog.Builder alertdialog = new AlertDialog.Builder(SettingActivity.this)
					.setTitle(R.string.thetimekeepon)
					.setSingleChoiceItems(R.array.keepemail_dialog_items, settings.getInt("selectedindex", 0), 
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which) { 
									if(tvKeepTime != null && arrTimeSlot != null )
									{
										String item = arrTimeSlot[which];
										if(item != null)
											tvKeepTime.setText(item);
									}
									SharedPreferences.Editor editor = settings.edit();
									editor.putInt("selectedindex", which);

									editor.commit();
 
									dialog.dismiss();
								}
							})

					.setNegativeButton(R.string.tm_cancel,new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss(); 
						}
					});

					alertdialog.create().show();
				}
			});
		}
		
		RelativeLayout updateOrg = (RelativeLayout) this.findViewById(R.id.updateorgaddressbook);
		if(updateOrg != null)
		{
			updateOrg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) { 
					if(dbService != null)
					{
						// Clears the stored enterprise address data and its folders. The toast
						// reports success without checking a result.
						dbService.deleteEnterprise();
						dbService.deleteEnterpriseAddressFolder();
					}
					if(mtoast != null)
					{
						mtoast.setText(R.string.email_list_operate_success);
						mtoast.show();
					} 
				}
			});
		}

		PackageInfo packageinfo = null;

		try
		{
			PackageManager packagemanager = getPackageManager();
			packageinfo = packagemanager.getPackageInfo(getPackageName(), 0);
		}catch(NameNotFoundException e)
		{
			e.printStackTrace();
		}

		TextView tvVersion = (TextView) this.findViewById(R.id.version);
		if(tvVersion != null && packageinfo!=null)
		{
			// The label joins the app name, the package version name and a fixed suffix. Nothing
			// is shown if the package lookup fails.
			tvVersion.setText(getResources().getString(R.string.app_name)+packageinfo.versionName+"(201502031000)");
		}
		 
	}
	
	/**
	 * Returns the names of the current user's day logs, sorted oldest first, or null when no list
	 * can be built.
	 */
	private String[] getLogList()
	{
		String [] arrLog = null;
		try
		{
			// indexOf("@") > 0 needs at least one character before the "@"; for "user@host" the
			// folder name is "user".
			if(myApplication.currentLoginAccount != null &&
					!myApplication.currentLoginAccount.equals("") &&
					myApplication.currentLoginAccount.indexOf("@")>0)
			{
				String currentuser = myApplication.currentLoginAccount.
						substring(0, myApplication.currentLoginAccount.indexOf("@"));
				if(currentuser != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

					// Logs are read from TMAndroid/<user>/log/ on external storage.
					File logPath = new File(Environment.getExternalStorageDirectory()+"/"+"TMAndroid/"+currentuser+"/log/");
					if(logPath != null && logPath.exists())
					{
						// only the day logs, named yyyy-MM-dd.log, are offered
						File[] files = logPath.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return name.matches("\\d{4}-\\d{2}-\\d{2}\\.log");
							}
						});

						if(files != null)
						{
							String [] logArr = new String[files.length] ;
							arrLog = new String[files.length];

							for(int k = 0;k < files.length; k++)
							{
								File logFile = files[k];
								String logFileName = logFile.getName();

								// DateFormat.parse(String) reads the date at the start of the name
								// and ignores the trailing ".log". A name that does not parse
								// throws ParseException, which ends the whole listing with null.
								long fileDate = sdf.parse(logFileName).getTime();

								// Dates are kept as millisecond strings so they can be compared as
								// numbers.
								logArr[k] = fileDate+"" ;
							}

							// Sort the log dates in ascending order
							for (int i = 0; i < logArr.length; i++) {
								// Each later entry smaller than position i is swapped into it; for
								// example [300, 100] becomes [100, 300] on the pair i=0, j=1.
								for(int j=i+1; j <logArr.length ; j++ ){  
									if(Long.parseLong(logArr[i])>Long.parseLong(logArr[j])){   
										long temp =  Long.parseLong(logArr[i]);   
										logArr[i] = logArr[j];  
										logArr[j] = temp + "" ;
									} 
								} 
							}


							for (int i = 0; i < logArr.length; i++) {
								// The sorted times are formatted back into yyyy-MM-dd and ".log"
								// is added again, which rebuilds the file names in date order.
								arrLog[i] = sdf.format(new Date(Long.parseLong(logArr[i])))+".log";
							}
							return arrLog;
						}
					}
				}
			}
		}catch(ParseException e)
		{
			e.printStackTrace();
		}
		return arrLog;
	}
	
	/**
	 * Sends one day log, named as listed by getLogList, as a crash report of type "log" for the
	 * logged-in user.
	 */
	private void sendLog(String log)
	{
		// With no network a toast says so and nothing is sent.
		if(!checkNetwork() && mtoast!=null)
		{
			mtoast.setText(R.string.tm_no_network);
			mtoast.show();
		}
		else
		{
			progressDialog = ProgressDialog.show(SettingActivity.this,  getResources().getString(R.string.sendlog), 
					getResources().getString(R.string.email_compose_send_progress_text));
			// Cancelable, so the user can close the dialog with back while the request is still
			// running.
			progressDialog.setCancelable(true); 

			String url = "https://bugreport.example:8080/CRM/bugAction_crashReport.action?producttype=feiyou_android";
			HashMap<String, String> params = new HashMap<String, String>();
			if(myApplication.currentLoginAccount != null &&
					!myApplication.currentLoginAccount.equals("") &&
					myApplication.currentLoginAccount.indexOf("@")>0)
			{
				String currentuser = myApplication.currentLoginAccount.
						substring(0, myApplication.currentLoginAccount.indexOf("@"));
				if(currentuser != null && log != null) {


					// Reads the chosen log by the relative path <user>/log/<name>; the post goes
					// ahead without "crashdesc" if nothing is read.
					String result = Utils.readStringFromFile(new StringBuffer().append(currentuser)
							.append("/log/").append(log).toString());
					String versionName = "";
					PackageManager pm = getPackageManager();
					PackageInfo pi;
					try {
						// The package lookup sits inside the try, so a NameNotFoundException skips
						// the request altogether.
						pi = pm.getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES);
						if( pi != null )	versionName = pi.versionName;

						// Describes the device as "Android-" followed by the model, a space and
						// the OS release.
						String ostype = "Android-" + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE;

						// The form fields are the report type, the log text, the reporter name
						// from preferences, the version and the device description.
						params.put("crashtype", "log");
						if(result != null)
							params.put("crashdesc", result);
						if(settings != null)
							params.put("reportor", settings.getString("username", ""));
						if(versionName!=null)
							params.put("productversion", versionName+"(201502031000)");
						if(ostype != null)
							params.put("ostype", ostype);
						// RequestTask sends the fields to the report URL and passes the response
						// text to the callback below.
						new RequestTask(myApplication, url, null,params, new UIcallback() {

							@Override
							public void callback(String result) {
								try
								{
									if(result != null)
									{
										// A response starting with "Error" counts as a failure; it
										// is written to the device log and a failure toast is
										// shown.
										if(result.startsWith("Error") && mtoast != null)
										{
											Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 16326, result);
											if(progressDialog != null)
											{
												progressDialog.dismiss();
											}
											mtoast.setText(R.string.send_fail);
											mtoast.show();
										} 
										else
										{
											// Any other response is parsed as JSON, and only a
											// "message" field equal to "success" counts as a sent
											// log.
											JSONObject jsonobj = new JSONObject(result);
											if(jsonobj != null && jsonobj.getString("message").equals("success") && mtoast != null)
											{
												mtoast.setText(R.string.sendsuccess);
												Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE,
														16336, "Success to send log. the log is "+log);
											}
											else
											{
												mtoast.setText(R.string.send_fail);
											} 
											if(progressDialog != null)
											{
												progressDialog.dismiss();
											}

											mtoast.show();
										}
									}
								}
								catch(JSONException ex)
								{
									// Reached when the response is not valid JSON or has no
									// "message" field; it is logged as a failure and the dialog is
									// closed.
									Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 16346, ex);
									ex.printStackTrace();
									if(progressDialog != null)
									{
										progressDialog.dismiss();
									}
									if(mtoast != null)
									{
										mtoast.setText(R.string.send_fail);
										mtoast.show();
									}
								}
							}
						}).execute();
					}catch (NameNotFoundException ex) {
						ex.printStackTrace();
					}

				}

			}
		}
	}
	 
	@Override
	protected void onDestroy() {
		// Later clicks that still arrive find no service and skip the database work.
		dbService = null;
		super.onDestroy(); 
	} 

	@Override
	public void finish() {
		super.finish();
		// Every close of this screen, including the back label, plays the same exit animation.
		overridePendingTransition(R.anim.non_animation, R.anim.scale_exit);
	}


}

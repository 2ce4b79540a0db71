/*
 * Polls the mail server on the "updatesession" broadcast and turns each reply into folder counts,
 * notifications and stored messages; the "checkNewVersion" broadcast instead runs a version check
 * and may post an upgrade notice. The path for mail is onReceive, then performRequest, whose
 * callback updates the "new" and unread folders and calls showNewMailNotification once per new
 * message. That method posts the notice and starts getMsgContent, whose reply is passed to
 * showmsg, which inserts a TMessage only when none exists under that id. m_context, myApplication
 * and dbService are set in onReceive before any request starts, and the async callbacks read them
 * later, so onReceive must run first.
 */
package turbo.mail.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.EmailApproveActivity;
import turbo.mail.EmailViewActivity;
import turbo.mail.MyApplication;
import turbo.mail.R;
import turbo.mail.entity.MessageFolder;
import turbo.mail.entity.TMessage;
import turbo.mail.network.RequestTask;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

/**
 * Receives the "updatesession" and "checkNewVersion" broadcasts and turns server replies into
 * notifications and local message records. The t* fields carry one message from the poll loop into
 * its notification, so each new message in a batch overwrites them; the later async requests keep
 * their own message id and content.
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Each notification kind has a fixed id, so a later notify of the same kind replaces the
	 * earlier one; with three new messages in one batch, only the last message's notice stays
	 * visible.
	 */
	private static int identifyNewMsgNotify=1;
	private static int identifyNewApproveMsgNotify=2;
	private static int identifyNewVersionNotify=3;
	/**
	 * Fetched again in each show method before use.
	 */
	private NotificationManager notificationManager = null;
	private AsyncTask<Object, Void, String> execute = null;
	private MyApplication  myApplication=null;
	private Context m_context = null;
	private String tfrom="";
	private String tdate="";
	private String tsubject="";
	private String tmailname="";
	private String tmailflag="";
	private String tcontent=null;
	/**
	 * Created anew on each broadcast and read by the callbacks of the requests started from that
	 * broadcast.
	 */
	private DBService dbService = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Must be set first, because the Utils calls, resource lookups and callbacks all use this
		// context.
		this.m_context = context;

		this.myApplication = (MyApplication) this.m_context
				.getApplicationContext();
		
		// Must exist before performRequest, whose callback skips all message handling when it is
		// null.
		dbService=new DBService(this.m_context);

		Date data = new Date(System.currentTimeMillis());

		// A null intent ends the broadcast with nothing done.
		if(intent == null || data == null) return;
		if("updatesession".equals(intent.getAction())){
			// Any exception here is swallowed, so a failed poll leaves no trace.
			try {
				// Without a network connection, no request or login is attempted.
				if(Utils.init(this.myApplication, context).checkNetwork()){
					// With a known session-update URL the server is polled; otherwise a stored
					// login account leads to a fresh login; with neither, nothing happens.
					if(this.myApplication.SERVER_URL_UPDATESESSION!=null && this.myApplication.SERVER_URL_UPDATESESSION.length()>0){
						performRequest(this.myApplication.SERVER_URL_UPDATESESSION);
					}else{
						if(this.myApplication.currentLoginAccount !=null && this.myApplication.currentLoginAccount.length()>0){
							this.myApplication.commonlogin();
						}
					}
				}
			} catch (Exception e) {
			}
			
		}else if("checkNewVersion".equals(intent.getAction())){
			try {
				if(Utils.init(this.myApplication, context).checkNetwork()){
					// Any non-null result from the check is treated as a newer version and
					// triggers the upgrade notice; null posts nothing.
					new Utils().new CheckVersionTask(){
						protected void onPostExecute(String result) {
							if (result != null) {
								showNewVersionNotification();
							}
						}
					}.execute();
				}
			} catch (Exception e) {
			}
			
		}
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	// 获取最新邮件
	private void performRequest(String url) {

		// A null URL ends the poll before any request is made.
		if (url == null)
			return;

		System.out.println("获取新邮件：url" + url);

		// Stays empty, so the GET carries only what the URL itself holds.
		HashMap<String, String> params = new HashMap<String, String>();

		new RequestTask(this.myApplication, url, "GET", params,
				new UIcallback() {
					@Override
					public void callback(String result) {

						try {
							if (result != null) {
								// Replies starting with "Error" are logged as failures and never
								// parsed.
								if (result.startsWith("Error")) {
									Utils.init().writeLogToDevice(
											myApplication.SESSIONID,
											Utils.LOG_LEV_ERROR,
											1779,
											"Fail to get newmsg-" + result);
								} else {
									JSONObject jsonObject = new JSONObject(result);
									// A reply without ret_code is ignored; 0 means results follow,
									// 2 restarts the push service, and any other value does
									// nothing.
									if(jsonObject !=null && !jsonObject.isNull("ret_code")){
										int ret_code= jsonObject.getInt("ret_code");
										if(ret_code==0){
											// getJSONArray throws when ret_objs is missing, and
											// the catch below drops the whole reply silently.
											JSONArray jsonArray = jsonObject.getJSONArray("ret_objs");
											
											if(jsonArray !=null && dbService != null){

												// An empty result only writes a log entry; the loop
												// below then runs zero times.
												if(jsonArray.length()<=0){
													
													Utils.init().writeLogToDevice(
															myApplication.SESSIONID,
															Utils.LOG_LEV_MESSAGE,
															1791,
															"Check for new mail, no new mail...");
												}
												
												Log.i("info_jsonArray", jsonArray.toString());
												
												// Each element is dispatched on ret_type
												// ("foldermsgs", "newmsgs" or "needapprovemsgs");
												// other types are skipped, and a missing ret_type
												// throws and abandons the remaining elements.
												for (int i = 0; i < jsonArray.length(); i++) {
													
													JSONObject jsonmsg = jsonArray.getJSONObject(i);
													
													MessageFolder messageFolder=null;
													
													if(jsonmsg.getString("ret_type").equals("foldermsgs")){
														
														JSONArray folders = jsonmsg.getJSONArray("folders");
														if(folders !=null && folders.length()>0){
															for(int k=0;k<folders.length();k++){
																JSONObject folder = folders.getJSONObject(k);
																if(folder !=null){
																	String foldername = folder.getString("foldername");
																	if(foldername!=null){
																		// Only the "new" folder entry is used; its server
																		// count is written as an absolute value to both the
																		// local "new" folder and the unread folder named by
																		// the resource string.
																		if(foldername.equals("new")){
																																							
																			messageFolder = dbService.getMessageFolderByFolderName("new");
																			if(messageFolder !=null && !folder.isNull("newmsgs")){
																				Utils.init(myApplication, m_context).updateFolderNewCount(messageFolder, folder.getInt("newmsgs"));
																			}
																			messageFolder = dbService.getMessageFolderByFolderName(m_context.getResources().getString(R.string.unreadmail_folder_name));
																			if(messageFolder !=null && !folder.isNull("newmsgs")){
																				Utils.init(myApplication, m_context).updateFolderNewCount(messageFolder, folder.getInt("newmsgs"));
																			}
																		}
																	}
																}
															}
														}
													}else if(jsonmsg.getString("ret_type").equals("newmsgs")){
														
														JSONArray  messages = jsonmsg.getJSONArray("messages");
														int len = messages.length();
														for (int j = 0; j < len; j++) {
															JSONObject message = messages.getJSONObject(j);

															messageFolder = dbService
																	.getMessageFolderByFolderName("new");
															if (messageFolder != null) {
																// Unlike the foldermsgs case, this adds one per
																// message, reading the folder again for each one,
																// instead of taking a total from the server.
																int newmsgcount = messageFolder.getNewmsg() + 1;
																Utils.init(
																		myApplication,
																		m_context)
																		.updateFolderNewCount(messageFolder,newmsgcount);
															}

															messageFolder = dbService
																	.getMessageFolderByFolderName(m_context.getResources().getString(R.string.unreadmail_folder_name));
															if (messageFolder != null) {
																int newmsgcount = messageFolder.getNewmsg() + 1;
																Utils.init(
																		myApplication,
																		m_context)
																		.updateFolderNewCount(messageFolder,newmsgcount);
															}
															
															// getString throws when a field is absent, so one
															// malformed message ends processing of the rest of
															// the batch.
															tfrom = message.getString("From");
															tdate = message.getString("MessageDate");
															tsubject = message.getString("Subject");
															
															Utils.init().writeLogToDevice(
																	myApplication.SESSIONID,
																	Utils.LOG_LEV_MESSAGE,
																	17105,
																	"Success to receive new email. From:"+tfrom+" Subject:"+tsubject);
															
															tmailname = message.getString("MailFileName");
															tmailflag = message.getString("MailFlag");
															
															if (tmailname != null) {
																showNewMailNotification();
															}
														}
													}else if(jsonmsg.getString("ret_type").equals("needapprovemsgs")){
														// Only whether the count is positive matters; the
														// notice shows fixed text and not the number.
														int needapprovemsgs = jsonmsg.getInt("needapprovemsgs");
														if(needapprovemsgs>0){
															showNewApproveMsgNotification();
														}
													}
												}
											}
										}else if(ret_code==2){
											// restart the push service
											Intent service = new Intent(m_context, PushService.class);
											// The same action BootupReceiver sends after boot, so
											// PushService takes the same path it takes at startup.
											service.setAction("android.intent.action.BOOTUPSERVICE");
											m_context.startService(service);
										}
									}
								}
							}
						} catch (JSONException e) {
						}

					}
				}).execute();

	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT means intents that match apart from their extras
	 * share one PendingIntent, and the newest extras replace the old ones; tapping an older
	 * new-mail notice therefore opens the most recent message.
	 */
	private PendingIntent getNotificationActivityPendingIntent(Intent intent) {
	    return PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getNotificationServicePendingIntent(Intent intent) {
	    return PendingIntent.getService(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	// 显示新邮件提醒
	private void showNewMailNotification() {

		try {

			// 创建一个NotificationManager的引用
			this.notificationManager = (NotificationManager) this.m_context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// 定义Notification的各种属性
			String ticker=this.m_context.getResources().getString(R.string.newmsg_hint)+"\r\n"+this.tfrom+"\r\n"+this.tsubject;
			// The notification shows the time it was posted, not the message date, which goes into
			// the content text.
			long when = Calendar.getInstance().getTimeInMillis();
			
			// 创建一个Notification
			
			NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this.m_context);
			
			notifyBuilder.setSmallIcon(R.drawable.notification);
			notifyBuilder.setTicker(ticker);
			notifyBuilder.setWhen(when);
			notifyBuilder.setLights(Color.GREEN, 300, 1000);
			// Only sound is taken from the defaults; the light pattern set above stays in force.
			notifyBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
			
			Intent intent = new Intent(this.m_context, EmailViewActivity.class);
			
			if(this.tmailname!=null){
				intent.putExtra("msgid", this.tmailname);
			}
			// mbtype is always "new", matching the folder the poll counted the message into.
			intent.putExtra("mbtype", "new");
			intent.putExtra("isnotification", true);
			if(this.tmailflag!=null){
				intent.putExtra("flag", this.tmailflag);
			}
			
			notifyBuilder.setContentTitle(this.tfrom);
			notifyBuilder.setContentText(this.tsubject+"\r\n"+this.tdate);
			notifyBuilder.setAutoCancel(true);

			// On API 18 and later the matching PendingIntent is cancelled first, so the next call
			// builds a new one instead of updating the existing one, and notices still holding the
			// old one no longer open anything.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				this.getNotificationActivityPendingIntent(intent).cancel();
			}				
			
			notifyBuilder.setContentIntent(this.getNotificationActivityPendingIntent(intent));
			System.out.println("打开notification");
			
			// 把Notification传递给NotificationManager
			notificationManager.notify(identifyNewMsgNotify, notifyBuilder.getNotification());

			// The body is fetched only after the notification has been posted; that fetch runs
			// asynchronously and may finish after a later message has overwritten the t* fields,
			// which is why it takes the message name as an argument.
			if(this.tmailname!=null)
				this.getMsgContent("new",this.tmailname);

		} catch (Exception e) {
			// Any failure is only printed; the notification and the content fetch are both
			// skipped.
			e.printStackTrace();
		}
	}

	/**
	 * Posts one fixed-text notice leading to EmailApproveActivity, whatever the number of messages
	 * waiting.
	 */
	private void showNewApproveMsgNotification(){
		try {
			// 创建一个NotificationManager的引用
			this.notificationManager = (NotificationManager) this.m_context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			String ticker=this.m_context.getResources().getString(R.string.newapprovemsg_hint);
			long when = Calendar.getInstance().getTimeInMillis();
			String title=this.m_context.getResources().getString(R.string.newapprovemsg_title);
			String content=this.m_context.getResources().getString(R.string.newapprovemsg_content);
			NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this.m_context);
			
			notifyBuilder.setSmallIcon(R.drawable.notification);
			notifyBuilder.setTicker(ticker);
			notifyBuilder.setWhen(when);
			notifyBuilder.setContentTitle(title);
			notifyBuilder.setContentText(content);
			notifyBuilder.setAutoCancel(true);
			notifyBuilder.setLights(Color.GREEN, 300, 1000);
			notifyBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
			
			// Carries only the isnotification flag, so the activity cannot tell which messages
			// triggered the notice.
			Intent intent = new Intent(this.m_context,EmailApproveActivity.class);
			intent.putExtra("isnotification", true);
			
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				this.getNotificationActivityPendingIntent(intent).cancel();
			}	
			
			notifyBuilder.setContentIntent(getNotificationActivityPendingIntent(intent));
			System.out.println("打开notification");
			
			// 把Notification传递给NotificationManager
			notificationManager.notify(identifyNewApproveMsgNotify, notifyBuilder.getNotification());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void showNewVersionNotification(){
		try {
			// 创建一个NotificationManager的引用
			this.notificationManager = (NotificationManager) this.m_context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this.m_context);
			
			notifyBuilder.setSmallIcon(R.drawable.notification);
			
			notifyBuilder.setTicker(this.m_context.getResources().getString(R.string.upgrade));
			notifyBuilder.setWhen(Calendar.getInstance().getTimeInMillis());
			notifyBuilder.setContentTitle(this.m_context.getResources().getString(R.string.upgrade));
			notifyBuilder.setContentText(this.m_context.getResources().getString(R.string.newversion_hint));
			notifyBuilder.setAutoCancel(true);
			notifyBuilder.setLights(Color.GREEN, 300, 1000);
			notifyBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
			
			// Tapping opens the configured update URL in whatever app handles ACTION_VIEW for it.
			Intent	mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.myApplication.UPDATE_VERSION_URL));  
			// Needed because this intent is not started from an activity of this app.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				this.getNotificationActivityPendingIntent(mIntent).cancel();
			}	
			notifyBuilder.setContentIntent(this.getNotificationActivityPendingIntent(mIntent));
			
			// 把Notification传递给NotificationManager
			notificationManager.notify(identifyNewVersionNotify, notifyBuilder.getNotification());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Requests the message's details and stores them, with the body fetched earlier, as a new
	 * local record.
	 */
	private void showmsg(final String mbtype,final String msgid,final String content) {
		String url = this.myApplication.getRequestServerUrl()
				+ "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "showmsg");
		if(mbtype!=null)
			params.put("mbtype", mbtype);
		
		// setread=false is always sent, and the message id and session id are added as parameters.
		params.put("setread", "false");
		if(msgid!=null)
			params.put("msgid", msgid);
		
		params.put("sessionid", this.myApplication.SESSIONID);

		// Passes null as the method, leaving the choice of method to RequestTask.
		new RequestTask(this.myApplication, url, null, params,
				new UIcallback() {
					@Override
					public void callback(String result) {
						try {
							if (result != null) {
								if (!result.startsWith("Error")) {
									JSONObject jsonObject = new JSONObject(result);
									if(jsonObject !=null && !jsonObject.isNull("ret_code")){
										// Only ret_code 0 leads to a record; any other code, or an
										// "Error" reply, stores nothing.
										int ret_code = jsonObject.getInt("ret_code");
										if (ret_code == 0) {
											//调用脚本为showmsg时有以下response
											JSONObject jso = jsonObject.getJSONObject("message");
											if (jso != null) {
												// A message already stored under that id is never
												// overwritten.
												if(dbService.getMessageById(msgid)==null){
													
													TMessage tMessage=new TMessage();
													
													tMessage.setId(msgid);
													// Subject, sender, recipients and cc go through
													// htmlConverttext, while the body is stored as
													// received and marked text/html.
													tMessage.setSubject(Utils.htmlConverttext(jso.getString("subject")));
													tMessage.setTfrom(Utils.htmlConverttext(jso.getString("from")));
													if(!jso.isNull("msgTid"))
														tMessage.setMsgtid(jso.getString("msgTid"));
													// Stored as "new" whatever mbtype was requested.
													tMessage.setMbtype("new");
													tMessage.setTto(Utils.htmlConverttext(jso.getString("to")));
													tMessage.setCc(Utils.htmlConverttext(jso.getString("cc")));
													
													if(content!=null)
														tMessage.setContent(content);
													
													tMessage.setContenttype("text/html");
													tMessage.setReadFlag(jso.getString("mailFlag"));
													
													// If the timestamp cannot be converted, the record
													// is inserted without a message date.
													String datetime=Utils.getDateString(jso.getString("timestamp"));
													if(datetime!=null)
														tMessage.setMessagedate(datetime);
													
													tMessage.setAttachString(jso.getString("attach"));

													// Any JSON field missing above throws before this
													// point, so a partial record is never inserted.
													dbService.insertMessage(tMessage);
												}
											}
										}
									}
								}
							}
						} catch (Exception e) {
							// Exceptions are only printed, and the record for that message is
							// never created.
							e.printStackTrace();
						}
					}
				}).execute();

	}
	
	
	private void getMsgContent(final String mbtype,final String msgid) {

		String url = this.myApplication.getRequestServerUrl()
				+ "/mailmain?";
		
		// mbtype is fixed to "new" in the query string; the parameter is only passed on to
		// showmsg.
		url = url + "type=msgcontent&mbtype=" + "new" + "&msgid="
				+ msgid;

		// The session id is sent both in the query string and again in params.
		url = url + "&sessionid=" + this.myApplication.SESSIONID;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", this.myApplication.SESSIONID);

		new RequestTask(this.myApplication, url, "GET", params,
				new UIcallback() {
					@Override
					public void callback(String result) {
						if (result != null) {
							if (!result.startsWith("Error")) {

								// The body is handed to showmsg so that the record inserted
								// from the showmsg reply can include it; if this request fails,
								// showmsg is never called.
								showmsg(mbtype,msgid,result);
							}
						}
					}
				}).execute();
	}
	
}

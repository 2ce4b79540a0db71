/*
 * Holds the mail client's process-wide state: the database service, private preferences, session
 * strings and the ordered list of mail server URLs, and drives login around them. showLoginView
 * builds a login dialog for the asking activity through registerLoginView, or reuses the one it
 * has, and may skip the dialog entirely by auto-logging in. The login button checks the fields
 * and, with a network, calls getServerURL, which asks the center server for the account's server
 * list and hands it to login; login rebuilds mServerUrls and passes a copy to
 * Utils.performRequest. Without a network, offlinelogin checks the typed password against the
 * stored Account instead, and commonlogin replays a request with the stored account's credentials.
 */
package turbo.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.Account;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.LoginDialog;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

public class MyApplication extends Application{
	/**
	 * Created in onCreate, so it is null before then; the login paths test it before use.
	 */
	public DBService dbservice=null;
	/**
	 * Private preferences opened in onCreate; the code here reads and writes the keys "username",
	 * "password" and "autologin".
	 */
	public SharedPreferences settings = null;
	/**
	 * These widget fields point into the most recently inflated login view and are replaced each
	 * time registerLoginView runs.
	 */
	private EditText useraccountEditText=null;	
	private EditText passwordEditText=null;	
	private CheckBox autoLoginCheckBox=null;
	private Dialog loginDialog=null;
	private View loginView = null;
	private Button loginBtn=null;
	
	public final String LOGTAG="TMAndroid";
	public final String publishtime="(201502031000)";
	/**
	 * The volatile fields are written and read across threads, and volatile makes each write
	 * visible to other threads.
	 */
	public volatile String SESSIONID = "";
	public volatile String currentLoginAccount = "";
	public volatile String LoadMoreSize="20";
	private final boolean bDebug=false;
	private final String DEBUGGER_SERVER_URL = "";

	/**
	 * Ordered list with no duplicates, filled only through addServerUrl; login swaps in a new
	 * list, and getServerUrls hands out copies.
	 */
	private volatile List<String> mServerUrls=new ArrayList<String>();
	/**
	 * Changed only through setRequestServerUrl, which ignores null or blank values.
	 */
	private volatile String mRequestServerUrl=null;
	public final String SERVER_URL_AJAX =  "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";		//默认到登录断请求AJAX交互方式服务器
	public final String SERVER_URL_UPLOAD =  "/mailmain?gzipjson=true&safelogin=true"; 	//默认到登录断进行上传交互服务器
	public final String TMCenterServer_URL = "https://center.example:9335/webmain";
	public volatile String SERVER_URL_UPDATESESSION = "";	
	
	/**
	 * Read once in onCreate, so changing it later does not change which preferences file settings
	 * uses.
	 */
	public volatile String PREFERENCES = "TMAndroid.Preferences";
	public volatile String UPDATE_VERSION_URL = "";
	public volatile String UPDATE_VERSION = "";

	//main menu titles
	public volatile String TM_MAIN_MENU_ADDRESS_TITLE = "";
	public volatile String TM_MAIN_MENU_ENTERPRISE_ADDRESS_TITLE = "";
	public volatile String TM_MAIN_MENU_COMMON_CONTACT_TITLE = "";
	public volatile String TM_MAIN_MENU_USER_GROUP_TITLE = "";
	public volatile String TM_MAIN_MENU_PUBLIC_ADDRESS_TITLE = "";
	public volatile String TM_MAIN_MENU_BULLETIN_TITLE = "";
	
	/**
	 * The activity the current login view was built for; showLoginView compares against it to
	 * decide whether to rebuild the view.
	 */
	private Activity currentActivity=null;
	/** 检查网络 */
	public boolean checkNetwork()  
    {  
        // Returns true only when there is an active network that reports itself available; a null
        // NetworkInfo means no connection and gives false.
        ConnectivityManager cwjManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = cwjManager.getActiveNetworkInfo();  
        if (info != null && info.isAvailable()) {  
           return true;  
        } else {  
          return false;  
        }  

    } 
	
	@Override
	public void onCreate() {
		
			// The crash handler is registered before the database service and preferences are set
			// up.
			LinstenErrorHandler crashHandler = LinstenErrorHandler.getInstance();
			// 注册crashHandler
			crashHandler.init(getApplicationContext());
			
		dbservice = new DBService(this);
		settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
    //register customer login view, event listener
    //for re-use customer login view
  	private void registerLoginView(final Activity activity){
  		// The layout is inflated with no parent, and the view is then handed to LoginDialog, which
  		// is bound to this activity.
  		LayoutInflater mInflater = (LayoutInflater) getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
  		
  		// Recorded before building, so a later showLoginView from the same activity reuses this
  		// dialog.
  		currentActivity=activity;
  		loginView = (ViewGroup) mInflater
			      .inflate(R.layout.login, null);
  		
  		loginDialog = new LoginDialog(activity, R.style.XTheme, loginView);
		
  		useraccountEditText = (EditText) loginView.findViewById(R.id.tm_login_username_editText);
  		
  		passwordEditText = (EditText)loginView.findViewById(R.id.tm_login_password_editText); 
  		autoLoginCheckBox = (CheckBox)loginView.findViewById(R.id.tm_login_autoLogin_checkBox);
  		if (autoLoginCheckBox != null) {
  			// Each toggle swaps the checkbox drawable and writes "autologin" straight away, so the
  			// choice survives even if login is never pressed.
  			autoLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  				  @Override
  				  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {					  
  					  if (isChecked) {
  						autoLoginCheckBox.setButtonDrawable(R.drawable.btncheck);
  					  } else {
  						autoLoginCheckBox.setButtonDrawable(R.drawable.btnuncheck);
  					  }								
  					  settings.edit().putBoolean("autologin", isChecked).commit();
  					}				  
  			  });
  			// The listener is attached first, so when the stored value (default true) differs from
  			// the box's current state the drawable is updated too.
  			autoLoginCheckBox.setChecked(settings.getBoolean("autologin", true));
  		}
  		
  		//add OnClickListener in here for reuse  
  		loginBtn = (Button) loginView.findViewById(R.id.tm_id_loginBtn);
  		if (loginBtn != null) {
  			loginBtn.setOnClickListener(new Button.OnClickListener(){
  				 @Override
  		       public void onClick(View v) {
  					// Every press is logged, even when the network check or the double-click guard
  					// then drops it.
  					Utils.init().writeLogToDevice(MyApplication.this.SESSIONID,Utils.LOG_LEV_MESSAGE,33163,"It is Manual login.............");
  					if (checkNetwork()) {
	  					// Rapid repeat presses are ignored, so a second lookup is not started
	  					// while one is running.
	  					if (!Utils.isFastDoubleClick()) {
	  		                 try{
	  							// An empty username or password shows an alert whose OK button
	  							// also hides the Utils login dialog; no request is made.
	  							if(useraccountEditText.getText().toString().equals("")){
	  								new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.tm_login_fail_hint)).setMessage(getResources().getString(R.string.tm_login_username_hint)).setPositiveButton(getResources().getString(R.string.tm_ensure), 
	  		  		            		new DialogInterface.OnClickListener() {
	  		  		  				@Override
	  		  		  				public void onClick(DialogInterface dialog, int which) {
	  		  		  					dialog.dismiss();
	  		  		  					Utils.init(MyApplication.this,activity).hideLoginDialog();	
	  		  		  				}
	  		  		            }).create().show();
	  							}else if(passwordEditText.getText().toString().equals("")){
	  								new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.tm_login_fail_hint)).setMessage(getResources().getString(R.string.tm_login_password_hint)).setPositiveButton(getResources().getString(R.string.tm_ensure), 
	  		  		            		new DialogInterface.OnClickListener() {
	  		  		  				@Override
	  		  		  				public void onClick(DialogInterface dialog, int which) {
	  		  		  					dialog.dismiss();
	  		  		  					Utils.init(MyApplication.this,activity).hideLoginDialog();	
	  		  		  				}
	  		  		            }).create().show();
	  							}	
	  		  					else{
	  		  						// The Utils login dialog is shown before the asynchronous
	  		  						// lookup; the error paths of the callback hide it again.
	  		  						Utils.init(MyApplication.this,activity).showLoginDialog();
	  		  						getServerURL(activity,useraccountEditText.getText().toString(),passwordEditText.getText().toString());
	  		  					}
	  							} catch (Exception e) {
	  								e.printStackTrace();
	  							}	
	  					}
  					}
  					else {						        	
  						// With no network the user gets a toast, and the typed credentials are
  						// checked against the local database instead.
  						Toast.makeText(activity, R.string.tm_login_no_network, Toast.LENGTH_SHORT).show();
  						offlinelogin(activity);
  					}
  		       }      
  			});
  		}		

  	}

  private void offlinelogin(Activity activity)
  {
			try{
				// Unlike the online path, both fields are trimmed here, so input made only of
				// spaces counts as empty.
				if(useraccountEditText.getText().toString().trim().equals("") || passwordEditText.getText().toString().trim().equals("")){
					Toast.makeText(activity, R.string.tm_login_username_hint, Toast.LENGTH_SHORT).show();
				}
				else{
					if (MyApplication.this.dbservice != null) {						
						Account account = MyApplication.this.dbservice.getAccountbyName(useraccountEditText.getText().toString().trim());
						if(account != null){
							// Compares the typed password with the one stored for the account; a
							// mismatch shows login_error, and an unknown name shows the validation
							// hint.
							if(account.getPwd().equals(passwordEditText.getText().toString().trim())){
								String domain= account.getDomain();
								
								// The server URL is looked up by the stored account's domain;
								// because the setter ignores null or blank, an unknown domain
								// leaves the previous URL in place.
								MyApplication.this.setRequestServerUrl(MyApplication.this.dbservice.getServerUrlByDomain(domain));								
								currentLoginAccount = account.getName();
								// Offline login ends here: it sets the current account and closes
								// the dialog, with no network request.
								hideLoginView();
							}else{
								Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT).show();
								
							}
						}else{
							Toast.makeText(activity, R.string.tm_validation_hint, Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();	
			}
  }
    
	public void getServerURL(final Activity activity,final String useraccount,final String pword)
	{	
		if(activity != null){
			
			// Kept so that login, which has no activity parameter, can pass the same activity to
			// Utils.
			if(currentActivity != activity){
				currentActivity = activity;
			}
	
			// Does nothing at all when the network is down or either credential is empty, so
			// callers get no callback in that case.
			if(checkNetwork() && useraccount != null && pword != null && useraccount.length()>=1 && pword.length()>=1)
			{
				String url = TMCenterServer_URL;
				String account = useraccount;
				HashMap<String, String> param=new HashMap<String, String>();
				param.put("type", "getserverurl");
				
				if (account != null){
					param.put("account", account);
				}
				
				//add app version for the center account lookup
			    PackageManager pm = getPackageManager();
			    PackageInfo pi;
				try {
					// Adds the app's versionName to the query; if the package lookup fails, "ver"
					// is simply left out.
					pi = pm.getPackageInfo(getPackageName(),PackageManager.GET_ACTIVITIES);
					if(pi != null){
						param.put("ver", pi.versionName);					
					}					
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				param.put("buildtime", publishtime);
				param.put("os", "android "+Build.VERSION.RELEASE);
				
				// RequestTask calls back with the response text; a result starting with "Error"
				// means the request failed, and anything else is parsed as JSON.
				RequestTask task=new RequestTask(this,url,null,param,new UIcallback(){
					public void  callback(String result){
					try {
						if(result!=null)
						{
							if(result.startsWith("Error")){
								Utils.init(MyApplication.this,activity).hideLoginDialog();
								String dataHint=getResources().getString(R.string.tm_getserverurl_fail_hint);
								
								String domain=useraccount.substring(useraccount.indexOf("@")+1);
								
								final String serverUrl=dbservice.getServerUrlByDomain(domain);
								// When the database knows a server for this domain, the alert
								// offers to log in with it, and its text adds that URL through
								// String.format.
								if(serverUrl.length()>0){
									String appendHint=getResources().getString(R.string.tm_getserverurl_fail_hint2);
									dataHint+="\n"+String.format(appendHint, serverUrl);
									
									new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.tm_login_fail_hint)).setMessage(dataHint).setPositiveButton
									(getResources().getString(R.string.tm_yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String companyname = getResources().getString(R.string.app_name);				
											login(useraccount,pword,serverUrl,companyname);	
											dialog.dismiss();
										}
								  }).setNegativeButton(R.string.tm_no, new DialogInterface.OnClickListener() {
									  
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
								  }).create().show();	
								}else{
									new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.tm_login_fail_hint)).setMessage(dataHint).setPositiveButton
									(getResources().getString(R.string.tm_ensure), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
								}      	              	            
							}else{
								// ret_code 0 carries "serverurl", and optionally "companyname",
								// which replaces the app name as the title; any other code shows
								// "ret_desc" to the user.
								JSONObject jsonObject = new JSONObject(result);
								if(jsonObject!=null && !jsonObject.isNull("ret_code")){
									int ret_code = jsonObject.getInt("ret_code");
									if(ret_code==0) {
										String serverurl = jsonObject.getString("serverurl");	//此处获取TMserver
										Utils.init().writeLogToDevice("0",Utils.LOG_LEV_MESSAGE,11284,"Success to get serverurl:" + serverurl);	
										String companyname = getResources().getString(R.string.app_name);
										if (!jsonObject.isNull("companyname"))
										{
										  companyname = jsonObject.getString("companyname");
										}
										login(useraccount,pword,serverurl,companyname);		
									}
									else
									{
									new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.tm_login_fail_hint)).setMessage(jsonObject.getString("ret_desc")).setPositiveButton(getResources().getString(R.string.tm_ensure), 
						            		new DialogInterface.OnClickListener() {
						  				@Override
						  				public void onClick(DialogInterface dialog, int which) {
						  					dialog.dismiss();
						  					Utils.init(MyApplication.this,MyApplication.this).hideLoginDialog();	
						  				}
						            }).create().show();
									}
								}
							}							
						}
					} catch (JSONException e) {
						//回调函数中出错需要写到sd卡上
						Utils.init().writeLogToDevice("0",Utils.LOG_LEV_ERROR,11314,e);
						// A malformed response is logged, the Utils login dialog is hidden, and a
						// short failure toast is shown.
						e.printStackTrace();
						Utils.init(MyApplication.this,activity).hideLoginDialog();
						Toast.makeText(activity, R.string.tm_getserverurl_fail_hint, Toast.LENGTH_SHORT).show();
					}}});
				// The request runs asynchronously; everything after the lookup happens in the
				// callback above.
				task.execute();
			}
		}
	}//end getServerURL

    public void login(final String useraccount,final String pword,String serverurl,String companyname)
		{	
			// The username is saved before the request, so showLoginView pre-fills it next time
			// whatever the outcome.
			settings.edit().putString("username",useraccount).commit();
			Utils.init().writeLogToDevice("0",Utils.LOG_LEV_MESSAGE,11284,"Success to get serverurl:" + serverurl);	
			
			// The main screen's title changes only when that screen exists and the company name is
			// non-empty.
			if(MainActivity.instance!=null && MainActivity.instance.tvtitle!=null && companyname!=null && true!=companyname.equals("")){
				MainActivity.instance.tvtitle.setText(companyname);
			}
			if (serverurl!=null){
				String domain = useraccount.substring(useraccount.indexOf("@")+1);
				// the servers of an account signed in before don't come first for this one
				mServerUrls = new ArrayList<String>();
				// Several servers come joined by ';': "a;;b;a" splits to a, "", b, a, and
				// addServerUrl drops the blank and the repeat, giving [a, b] in order.
				if(serverurl.indexOf(";")>=0){
				    String[] serverurlArr = serverurl.split(";");				    				    
				    for(String url : serverurlArr){
				    	addServerUrl(url);
				    }
				}else{
					addServerUrl(serverurl);
				}		
				
				// performRequest gets a copy of the list, so later changes to mServerUrls do not
				// alter the one it is working through; the last flag is false here and true in
				// commonlogin.
				Utils.init(MyApplication.this,currentActivity).performRequest(getServerUrls(),useraccount,pword,false);
		
			}
}	  	  	

	public void showLoginView(final Activity activity) {
		// The dialog is rebuilt the first time and whenever a different activity asks, because the
		// dialog is tied to the activity it was built for.
		if (loginDialog == null || currentActivity !=activity){
			registerLoginView(activity);
		}		
		
		useraccountEditText.setText(settings.getString("username", null));
		// Auto-login needs the box checked and a stored password; with a known account and a
		// network it starts the lookup and returns without showing the dialog.
		if (autoLoginCheckBox.isChecked()&&!settings.getString("password","").equals("")){			
			try {
				if (checkNetwork()) {
					if (dbservice != null) {
						Account account = dbservice.getAccountbyName(useraccountEditText.getText().toString());
						if (account != null) {
							getServerURL(activity,account.getName(),settings.getString("password", ""));
							return ;
						} else {
							
							//if not auto login, show login dialog.
							passwordEditText.setText("");
						}
					}
				}else{
					//if not auto login, show login dialog.
					passwordEditText.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}						
		}	
		// Guards against showing an already visible dialog a second time.
		if (!loginDialog.isShowing()){
			loginDialog.show();
		}
	}
	
	public void hideLoginView() {		
		if (loginDialog != null) {
			loginDialog.dismiss();
		}
	}

    public String getRequestServerUrl() {
		return mRequestServerUrl;
	}

	/**
	 * Stores the trimmed value, so " host " becomes "host"; null, empty or space-only input is
	 * ignored and the old value is kept.
	 */
	public synchronized void setRequestServerUrl(String requestServerUrl) {
		if(requestServerUrl!=null && requestServerUrl.trim().length()>0){
			this.mRequestServerUrl = requestServerUrl.trim();
		}
	}
	
	/**
	 * Returns a snapshot, so callers can iterate over it while addServerUrl or login change the
	 * live list.
	 */
	public List<String> getServerUrls() {
		List<String> cpyServerUrls= new ArrayList<String>();
		cpyServerUrls.addAll(mServerUrls);
		return cpyServerUrls;
	}

	/**
	 * Blank URLs are ignored; the list is created under the lock if it is null, then the URL is
	 * appended only if not already present, so the first-seen order is kept.
	 */
	public void addServerUrl(String serverUrl) {
		if(serverUrl!=null && serverUrl.trim().length()>0){
			if(mServerUrls==null){
				synchronized(this){
					if(mServerUrls==null){
						mServerUrls=new ArrayList<String>();
					}					
				}
			}
			synchronized(this){
				if(!mServerUrls.contains(serverUrl)){
					mServerUrls.add(mServerUrls.size(), serverUrl);//Add the url to the end of the list
				}
			}
		}
	}
	
	/**
	 * Uses the stored username and stored password with the server for the account's domain;
	 * unlike login it does not clear mServerUrls, so that URL is appended to the servers already
	 * listed.
	 */
	public void commonlogin(){
		
		if(dbservice!=null && settings!=null){
			   Account account = dbservice.getAccountbyName(settings.getString("username",""));
			   if(account!=null){
				  String domain=account.getDomain();
				  
				  addServerUrl(dbservice.getServerUrlByDomain(domain));
				  Utils.init(MyApplication.this,MyApplication.this).performRequest(getServerUrls(),account.getName(),account.getPwd(),true);
			   }
			}
	}
}

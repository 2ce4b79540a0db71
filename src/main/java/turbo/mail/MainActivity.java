package turbo.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.MessageFolder;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.NumView;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;
import turbo.mail.viewholder.MainGridViewHolder;

public class MainActivity extends CommonActivity {
	
	private static ArrayList<Map<String, Object>> list = null;
	
	public static MainActivity instance = null;
	
	private GridView gvmailList = null;
	
	public SharedPreferences settings = null;

	private DBService dbService = null; //数据库服务
	
	public String newcounts = "0";

	private GridViewBaseAdapter gridViewAdapter = null;
	
	private File file = null; // 本地错误日志文件
	
	public TextView tvtitle = null;//顶部标题栏

	public int deviceWidth = 0; // 手机宽度
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.login_title);
        instance = this;
        deviceWidth = getWindowManager().getDefaultDisplay().getWidth()/2+25;
        settings = getSharedPreferences(myApplication.PREFERENCES, Context.MODE_PRIVATE);
        dbService = new DBService(this);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	file = new File(Environment.getExternalStorageDirectory()+"/TMAndroid/crash.log" );
            if ((file != null) && file.exists() && settings != null && checkNetwork()) {
            	if (settings.getBoolean("isalways_sendreport", false) == false) {
                	new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.crashdatafoundtitle)
                    .setMessage(R.string.crashdatafounddescription)
                    .setPositiveButton(R.string.crashsendreport, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	sendErrorReport(file);
                        	dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.crashdontsendreport, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if ( (file != null) && file.exists() ){
								file.delete();
							}
							dialog.dismiss();
						}       	
                    })
                    .setNeutralButton(R.string.crashsendreportalways, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (settings != null) {
								SharedPreferences.Editor editor = settings.edit();
								editor.putBoolean("isalways_sendreport", true);
								editor.commit();
							}
							sendErrorReport(file);
                        	dialog.dismiss();
						}       	
                    })
                    .create()
                    .show();
            	}else {
            		sendErrorReport(file);
            	}
            }
        }
		tvtitle = (TextView)findViewById(R.id.left_text);
		list = new ArrayList<Map<String, Object>>();
		getData();
		
		// 绑定数据
		gridViewAdapter = new GridViewBaseAdapter(this, list, R.layout.gridview_item, new String[] { "title", "icon" },
				new int[] { R.id.tab_textview_title, R.id.tab_imageview_icon });
		Intent intent = getIntent();
		if (myApplication.SESSIONID == null || myApplication.SESSIONID.equals("")) {
			if (settings != null) {
				Utils.init(myApplication, MainActivity.this).writeLogToDevice(
						myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE, 33163, "It is auto login.............");
			}
		} else {
			// 带数据类型的外部意图转到写邮件界面
			if (intent != null && intent.getType() != null && intent.getType().length() > 0) {
				intent.setClass(this, EmailComposeActivity.class);
				startActivity(intent);
			}
		}
		gvmailList = (GridView)findViewById(R.id.main_list);
		if (gvmailList != null && gridViewAdapter != null) {
			gvmailList.setAdapter(gridViewAdapter);
			gvmailList.setTextFilterEnabled(true);
			gvmailList.setOnItemClickListener(itemClickListener);			
		}
    	setNewMessageCount(null);
    	if (tvtitle != null) {
    		tvtitle.setText(R.string.app_name);
    	}
    	Button btnsetting = (Button)findViewById(R.id.main_button_setting);
    	if (btnsetting != null) {
    		btnsetting.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent it = new Intent(MainActivity.this, SettingActivity.class);
					startActivity(it);
					overridePendingTransition(R.anim.scale_enter, R.anim.non_animation);
				}
			});
    	}
    	ImageView refreshBtn = (ImageView) findViewById(R.id.main_button_refresh);
    	if(refreshBtn != null) { 
    		refreshBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						if (checkNetwork()) {
							Utils.init(myApplication, MainActivity.this).showCustomDialog(R.string.loading);
							Utils.init(myApplication, MainActivity.this).loadFolderRequest();
						}else {
							if (mtoast != null) {
								mtoast.show();
							}
						}           		
					}else {
						Log.v("clicktime", System.currentTimeMillis()+"");
					}
				}
			});
    	}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		if (myApplication.currentLoginAccount != null && myApplication.currentLoginAccount.length() >= 1) {
			myApplication.hideLoginView();
		} else {
			myApplication.showLoginView(MainActivity.this);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gvmailList != null) {
			gvmailList = null;
		}
	    if (gridViewAdapter != null) {
	      gridViewAdapter = null;
	    }
	    if (list != null) {
	    	list = null;
		}
		if (dbService != null) {
			dbService = null;
		}
		Log.v("MainActivity", "onDestroy");
	}
		
	/*
	 * 发送错误日志的方法
	 */
	  private void sendErrorReport(final File file)  {
		  try {
		        String url = "https://bugreport.crashcollector.example:8080/CRM/bugAction_crashReport.action?producttype=feiyou_android";
			    HashMap<String, String> params = new HashMap<String, String>();
			    String result=Utils.readStringFromFile("crash.log");
			    String versionName = "";
			    PackageManager pm = getPackageManager();
			    PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			    if (pi != null) {
			    	versionName = pi.versionName;
			    }	
			    String ostype = "Android-"+Build.MODEL +" " + Build.VERSION.RELEASE;
			    params.put("crashtype", "");
			    if (result != null) {
			    	params.put("crashdesc", result);
			    }
			    if (settings != null) {
			    	params.put("reportor", settings.getString("username", ""));
			    }
			    if (versionName != null) {
			    	params.put("productversion", versionName+"(201502031000)");
			    }
			    if (ostype != null) {
			    	params.put("ostype", ostype);
			    }
			    new RequestTask(myApplication, url, null, params, new UIcallback(){
					@Override
					public void callback(String result) {
							try {
								if (result != null && !result.startsWith("Error")) {
									JSONObject jsonobj = new JSONObject(result);
									if ((jsonobj != null) && (jsonobj.getString("message").equals("success"))) { 
										Log.v("CrashHandler", "Send the wrong report successful");
									} else {
										Log.v("CrashHandler", "Send the wrong report failure");
									}
									if ( (file != null) && file.exists() ){
										file.delete();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
										
				}}).execute();
			  	} catch (PackageManager.NameNotFoundException e) {
			  		e.printStackTrace();
			  	} catch (SecurityException e) {
			  		e.printStackTrace();
			  	} 	
		 }

	// 配置发生改变时回调
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// 监听GridView条目点击事件
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final HashMap itemMap = (HashMap) parent.getItemAtPosition(position);
			final String itemid = (String) itemMap.get("id");
			String title = (String) itemMap.get("title");
			if (itemid.equals("new")) {
				Intent intent = new Intent(MainActivity.this, SlidingMenuActivity.class);
				intent.putExtra("mbtype", itemid);
				intent.putExtra("title", title);
				startActivity(intent);
			} else if (itemid.equals("personal")) {
				Intent intent = new Intent(MainActivity.this, PersonalAddressListActivity.class);
				startActivity(intent);
			} else if (itemid.equals("enterprise")) {
				Intent intent = new Intent(MainActivity.this, EnterpriseAddressListActivity.class);
				startActivity(intent);
			} else if (itemid.equals("officeMail")) {
			} else if (itemid.equals("bulletin")) {
				Intent intent = new Intent(MainActivity.this, BulletinTypeListActivity.class);
				startActivity(intent);
			} else if (itemid.equals("bookmark")) {
				Intent intent = new Intent(MainActivity.this, BookMarkListActivity.class);
				startActivity(intent);
				
			}else if (itemid.equals("netdisk")) {
				Intent intent = new Intent(MainActivity.this, NetDiskListActivity.class);
				startActivity(intent);
				
			}else if (itemid.equals("note")) {
				Intent intent = new Intent(MainActivity.this, NoteActivity.class);
				startActivity(intent);
				
			}else if (itemid.equals("schedule")) {
				Intent intent = new Intent(MainActivity.this, ScheduleActivity.class);
				startActivity(intent);
	
			}else if(itemid.equals("approve")) {
				Intent intent = new Intent(MainActivity.this,EmailApproveActivity.class);
				startActivity(intent);
			}
		}

	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("MainActivity", "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent MyIntent = new Intent(Intent.ACTION_MAIN);
			MyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MyIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(MyIntent);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void getData() {
		Map<String, Object> map = new HashMap<String, Object>();
		if (map != null && list != null) {
			boolean disable_personaladdressbook = false;
			boolean wm_enable_org = false;
			boolean disable_bulletin = false;
			boolean enable_bookmark = false;
			boolean fm_enable = false;
			boolean disable_note = false;
			boolean enable_scheduler = false;
			boolean hasapprovebox = false;
			list.clear();

			map.put("id", "new");
			map.put("title", getResources().getString(R.string.tm_main_menu_mail));

			map.put("icon", R.drawable.receiveemail);
			list.add(map);

			try {
				InputStream inuptStream = openFileInput("rightlist.txt");
				if (inuptStream != null) {
					InputStreamReader inputReader = new InputStreamReader(inuptStream);
					BufferedReader buffReader = new BufferedReader(inputReader);
					String line = "";
					while ((line = buffReader.readLine()) != null) {
						if (line.equals("account_disable_personaladdressbook")) {
							disable_personaladdressbook = true;
						}
						if (line.equals("WM_ENABLE_ORG")) {
							wm_enable_org = true;
						}
						if (line.equals("account_disable_bulletin")) {
							disable_bulletin = true;
						}
						if (line.equals("account_enable_bookmark")) {
							enable_bookmark = true;
						}
						if (line.equals("account_fm_enable")) {
							fm_enable = true;
						}
						if (line.equals("account_disable_note")) {
							disable_note = true;
						}
						if (line.equals("account_enable_scheduler")) {
							enable_scheduler = true;
						}
						if(line.equals("hasapprovebox")) {
							hasapprovebox = true;
						}
					}
					inuptStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (!disable_personaladdressbook) {
				map = new HashMap<String, Object>();
				map.put("id", "personal");
				if ("".equals(myApplication.TM_MAIN_MENU_ADDRESS_TITLE)) {
					map.put("title", getResources().getString(R.string.tm_main_menu_address));
				} else {
					map.put("title", myApplication.TM_MAIN_MENU_ADDRESS_TITLE);
				}
				map.put("icon", R.drawable.personal_address);
				list.add(map);
			}

			if (wm_enable_org) {
				map = new HashMap<String, Object>();
				map.put("id", "enterprise");
				if ("".equals(myApplication.TM_MAIN_MENU_ENTERPRISE_ADDRESS_TITLE)) {
					map.put("title", getResources().getString(R.string.tm_main_menu_enterprise_address));
				} else {
					map.put("title", myApplication.TM_MAIN_MENU_ENTERPRISE_ADDRESS_TITLE);
				}
				map.put("icon", R.drawable.company_address);
				list.add(map);
			}

			if (!disable_bulletin) {
				map = new HashMap<String, Object>();
				map.put("id", "bulletin");
				if ("".equals(myApplication.TM_MAIN_MENU_BULLETIN_TITLE)) {
					map.put("title", getResources().getString(R.string.bulletin));
				} else {
					map.put("title", myApplication.TM_MAIN_MENU_BULLETIN_TITLE);
				}
				map.put("icon", R.drawable.bulletin);
				list.add(map);
			}

			if (enable_bookmark) {
				 map = new HashMap<String, Object>();
				 map.put("id", "bookmark");
				 map.put("title",getResources().getString(R.string.bookmark));
				 map.put("icon", R.drawable.bookmark);
				 list.add(map);
				 }

				 if (fm_enable) {
				 map = new HashMap<String, Object>();
				 map.put("id", "netdisk");
				 map.put("title",getResources().getString(R.string.netdisk));
				 map.put("icon", R.drawable.netdisk);
				 list.add(map);
				 }

				 if(!disable_note) {
				 map = new HashMap<String, Object>();
				 map.put("id", "note");
				 map.put("title",getResources().getString(R.string.note));
				 map.put("icon", R.drawable.notes);
				 list.add(map);
				 }

		      if(enable_scheduler) {
			      map = new HashMap<String, Object>();
			      map.put("id", "schedule");
			      map.put("title",getResources().getString(R.string.schedule));
			      map.put("icon", R.drawable.schedule);
			      list.add(map);
		      }
			if (hasapprovebox) {
				map = new HashMap<String, Object>();
				map.put("id", "approve");
				map.put("title", getResources().getString(R.string.mail_approve));
				map.put("icon", R.drawable.approve);
				list.add(map);
			}
			if ((gvmailList != null) && (gvmailList.getAdapter() != null)) {
				((GridViewBaseAdapter) gvmailList.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	// 更新新邮件数量
	public void setNewMessageCount(String newmsgcount) {
		MessageFolder messagefolder = null;
		if (newmsgcount != null) {
			newcounts = newmsgcount;
		} else if (dbService != null) {
			messagefolder = dbService.getMessageFolderByFolderName("new");
			if (messagefolder != null) {
				newcounts = String.valueOf(messagefolder.getNewmsg());
			}
		}
		if ((gvmailList != null) && (gvmailList.getAdapter() != null)) {
			((GridViewBaseAdapter) gvmailList.getAdapter()).notifyDataSetChanged();
		}
	}
	
	class GridViewBaseAdapter extends SimpleAdapter {
		private LayoutInflater mInflater = null;

		public GridViewBaseAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MainGridViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.gridview_item, null);
				holder = new MainGridViewHolder(MainActivity.this);
				holder.setLabel((TextView) convertView.findViewById(R.id.tab_textview_title));
				holder.setIcon((ImageView) convertView.findViewById(R.id.tab_imageview_icon));
				holder.setNum((NumView) convertView.findViewById(R.id.tab_imageview_num));
				convertView.setTag(holder);
			} else {
				holder = (MainGridViewHolder) convertView.getTag();
			}	
			convertView.setBackgroundResource(R.drawable.index_selector);// 设置条目背景
			Map<String, Object> map = (Map<String, Object>) getItem(position);
			if (map != null) {
				if (holder.getNum() != null) {
					holder.getNum().setVisibility(View.INVISIBLE);
				}
				holder.getLabel().setText(map.get("title").toString());
				holder.getIcon().setImageResource((Integer) map.get("icon"));
				if ((position == 0) && (map.get("id").equals("new")) && (!newcounts.equals("0"))) {
					holder.getNum().setText(newcounts);
					holder.getNum().setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
	}
}

/*
 * Shows one calendar schedule entry and lets the user add it, edit it, delete it and choose who it
 * is shared with. onCreate copies the launching intent's extras into plain fields and attaches
 * TextWatchers so that typed text flows back into those fields. It then picks which button bar is
 * visible from openType, isCreator, isOwner and the letters in rightDetail. The time, reminder and
 * contact pickers are started with startActivityForResult, and onActivityResult writes their
 * answers into the same fields. Submit and delete build a parameter map for performenceRequest,
 * which posts it to the server and finishes with RESULT_OK when the reply reports success. Share
 * recipients are {email, name, permissions} arrays in scheduleShareList, and the adapter rows,
 * their checkbox listeners and the submit handler all work on those same array objects.
 */
package turbo.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

/**
 * The class implements OnCheckedChangeListener so the select-all box can be routed to
 * onCheckedChanged at the bottom of the class; each row's boxes use ShareItemOnCheckChangeListener
 * instead.
 */
public class ScheduleDetailActivity extends CommonActivity implements OnCheckedChangeListener{
	/**
	 * Read from the "openType" extra. SHOWDETAIL opens read-only, and its submit sends
	 * "updateSchedule". ADD opens editable, and its submit sends "addSchedule".
	 */
	public static final int OPEN_TYPE_SHOWDETAIL = 0;
	public static final int OPEN_TYPE_ADD = 1;
	
	/**
	 * Screen states, written by the edit, cancel, submit and delete handlers.
	 */
	private static final int NOW_DETAIL = 0;
	private static final int NOW_ADD = 1;
	private static final int NOW_EDIT = 2;
	private static final int NOW_SUBMIT = 3;
	private static final int NOW_DELETE = 4;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to decide
	 * which field the returned extras update.
	 */
	private static final int SELECT_START_TIME = 1;
	private static final int SELECT_END_TIME = 2;
	private static final int SELECT_NOTFY_TYPE = 3;
	private static final int SELECT_SHARE = 4;
	
	/**
	 * Epoch milliseconds. Utils.getDateLong formats them both for the labels and for the values
	 * sent to the server.
	 */
	private long endTime;
	private long startTime;
	private TextView scheduleEndTime;
	private LinearLayout scheduleEndTimeLL;
	private TextView scheduleStartTime;
	private LinearLayout scheduleStartTimeLL;
	private Button returnBackBtn;
	private Button editBtn;
	private Button delBtn;
	private Button cancleBtn;
	private Button submitBtn;
	private FrameLayout editComposebarFl;
	private FrameLayout submitComposebarFl;
	private LinearLayout scheduleTipLL;
	private TextView scheduleTipTv;
	
	private EditText scheduleTitleEt;
	private EditText scheduleLocationEt;
	private EditText scheduleContentEt;
	
	//分享对象
	private LinearLayout scheduleShareLL;
	private ListView scheduleShareListView;
	private List<String []> scheduleShareList;
	//记录 分享对象 listview中被选中的项
	private List<String []> scheduleShareItemSelectList = new ArrayList<String[]>();
	private ArrayAdapter<String []> scheduleShareListAdapter;
	/**
	 * getView appends each row's delete-selection box on every call, so a recycled CheckBox can
	 * appear here more than once; the select-all box sets every entry.
	 */
	private List<CheckBox> scheduletAllShareItemCbs;
	private Button scheduleShareDelBtn;
	private Button scheduleShareAddBtn;
	private CheckBox scheduleShareListAllCheckCb;
	
	private int NOW_STATU = NOW_DETAIL;
	private int openType = OPEN_TYPE_SHOWDETAIL;
	/**
	 * Kept non-null by initValueFromIntent, so setText and params.put never receive null from
	 * these fields.
	 */
	private String id = "";
	private String subject = "";
	private String location = "";
	private String content = "";
	//此值对应keshareuser 格式为 [email]|权限;[email]|权限
	private String share = "";
	//此值对应keshareusernames  格式为 [name]|权限;[name]|权限
	private String shareUserName = "";
	private String eventId = "";
	/**
	 * Repeat code compared in setRepeatType against integers parsed from string resources; any
	 * other value adds no repeat text.
	 */
	private int repeatType = 0;
	/**
	 * The sign gives the reminder direction and the magnitude the amount. Submit sends notifyTime
	 * <= 0 as the "before" type, so -15 goes out as the before string with time "15".
	 */
	private int notifyTime = 0;
	private String notifyType = "";
	/**
	 * Permission inputs. rightDetail is searched for the letters "w" and "d", and a null or empty
	 * value is handled like creator or owner rights.
	 */
	private boolean isCreator = false;
	private boolean isOwner = false;
	private String rightDetail = null;
	
	/**
	 * Copies every extra into its field and turns missing strings into "" except rightDetail,
	 * whose null the permission checks accept. It must run before the views are filled, because
	 * onCreate uses these fields to set their text.
	 */
	private void initValueFromIntent(Intent intent){
		
		openType = intent.getIntExtra("openType", OPEN_TYPE_SHOWDETAIL);
		
		id = intent.getStringExtra("id");
		id = (id ==null? "" : id);
		
		subject = intent.getStringExtra("subject");
		subject = (subject ==null? "" : subject);
		
		location = intent.getStringExtra("location");
		location = (location ==null? "" : location);
		
		content = intent.getStringExtra("content");
		content = (content ==null? "" : content);
		
		// Each missing time falls back to a fresh new Date(), so when both extras are absent the
		// two defaults are read at slightly different moments.
		startTime = intent.getLongExtra("startTime", (new Date()).getTime());
		
		endTime = intent.getLongExtra("endTime", (new Date()).getTime());
		
		share = intent.getStringExtra("share");
		share = (share ==null? "" : share);
		
		
		shareUserName = intent.getStringExtra("shareName");
		shareUserName = (shareUserName ==null? "" : shareUserName);
		
		eventId = intent.getStringExtra("eventId");
		eventId = (eventId ==null? "" : eventId);
		
		repeatType = intent.getIntExtra("repeatType", 0);
		
		notifyTime = intent.getIntExtra("notifyTime", 0);
		
		notifyType = intent.getStringExtra("notifyType");
		notifyType = (notifyType ==null? "" : notifyType);
		
		isCreator = intent.getBooleanExtra("isCreator", false);
		
		isOwner = intent.getBooleanExtra("isOwner", false);
		rightDetail = intent.getStringExtra("rightDetail");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView, and setFeatureInt can only
		// install the custom title layout after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.scheduledetail);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_schedule_detail_title);
        
        TextView tvtitle = (TextView) findViewById(R.id.left_text);
        if (tvtitle != null)
        	tvtitle.setText(getResources().getString(R.string.schedule_detail));
        
        returnBackBtn = (Button)findViewById(R.id.returnback);
        if (returnBackBtn != null)
        	returnBackBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ScheduleDetailActivity.this.finish();
				}
			});

        // The edit bar holds edit and delete for viewing, and the submit bar holds cancel and
        // submit for editing; the handlers show one and hide the other.
        editComposebarFl = (FrameLayout)findViewById(R.id.schedule_detail_edit_composebar);
        submitComposebarFl = (FrameLayout)findViewById(R.id.schedule_detail_submit_composebar);
        
        editBtn = (Button)findViewById(R.id.schedule_detail_edit_btn);
        if (editBtn != null)
        	editBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Entering edit mode hides the back button, so the user leaves through the
					// submit bar's cancel or submit.
					NOW_STATU = NOW_EDIT;
					if (returnBackBtn != null) returnBackBtn.setVisibility(View.GONE);
					if (editComposebarFl != null) editComposebarFl.setVisibility(View.GONE);
					if (submitComposebarFl != null) submitComposebarFl.setVisibility(View.VISIBLE);
					//创建者、拥有者或未指定权限时可以分享
					if( (isCreator || isOwner) || rightDetail == null || rightDetail.length() < 1){
						if (scheduleShareLL != null) scheduleShareLL.setVisibility(View.VISIBLE);
					}else{
						if (scheduleShareLL != null) scheduleShareLL.setVisibility(View.GONE);
					}
					enableEdit(true);
				}
			});
        
        delBtn = (Button)findViewById(R.id.schedule_detail_del_btn);
        if (delBtn != null)
        	delBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					(new AlertDialog.Builder(ScheduleDetailActivity.this))
		            .setTitle(R.string.schedule_detail_del_ensure_hint)
		            .setMessage(R.string.schedule_detail_del_ensure_hint)
		            .setPositiveButton(R.string.tm_ensure, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	
		                	// The local row is deleted before the server is asked, and it stays
		                	// deleted whatever the server answers.
		                	NOW_STATU = NOW_DELETE;
		                	//先本地删除
		                	DBService dbservice = new DBService(ScheduleDetailActivity.this);
		                	dbservice.deleteScheduleById(id);
		                	//在服务器记录删除
		                	Map<String, String> params = new HashMap<String, String>();
		                	params.put("type", "delSchedule");
							params.put("id", id);
		                	// On a successful reply the activity finishes with RESULT_OK;
		                	// otherwise it stays open and shows a failure toast.
		                	performenceRequest(params);
		                }
		            })
		            .setNegativeButton(R.string.tm_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	dialog.dismiss();
		                }
		            })
		            .create().show();
				}
			});
        
        cancleBtn = (Button)findViewById(R.id.schedule_detail_cancle_btn);
        submitBtn = (Button)findViewById(R.id.schedule_detail_submit_btn);
        if (submitBtn != null)
        	submitBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					(new AlertDialog.Builder(ScheduleDetailActivity.this))
		            .setTitle(R.string.schedule_detail_submit_ensure_hint)
		            .setMessage(R.string.schedule_detail_submit_ensure_hint)
		            .setPositiveButton(R.string.tm_ensure, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	
		                	//向服务器端发送事件
		                	NOW_STATU = NOW_SUBMIT;
		                	Map<String, String> params = new HashMap<String, String>();
		                	// Any openType other than the two constants leaves "type" out of the
		                	// request.
		                	switch(openType){
		                	case OPEN_TYPE_SHOWDETAIL:
		                		params.put("type", "updateSchedule");
		                		break;
		                	case OPEN_TYPE_ADD:
		                		params.put("type", "addSchedule");
		                		break;
		                	}
		                	
		                	// These values are current without reading the EditTexts, because each
		                	// TextWatcher copies the full text into its field after every change.
		                	params.put("subject", subject);
		                	params.put("id", id);
		                	params.put("location", location);
		                	params.put("content", content);
		                	params.put("startTime", Utils.getDateLong(startTime));
		                	params.put("endTime", Utils.getDateLong(endTime));
		                	params.put("eventId", eventId);
		                	params.put("notifyType", notifyType);
		                	// notifyTime 0 also counts as "before" here, while setNotifyTime shows
		                	// no reminder text for 0.
		                	params.put("remindType", notifyTime <= 0 ? getResources().getString(R.string.schedule_remind_type_before):getResources().getString(R.string.schedule_remind_type_after) );
		                	params.put("time", Math.abs(notifyTime)+"" );
		                	params.put("repeatType", repeatType+"" );
		                	//计算出share和shareUserName
		                	StringBuilder shareBuilder = new StringBuilder();
		                	StringBuilder shareNameBuilder = new StringBuilder();
		                	// Each item with non-null permissions adds "email|perms;" and
		                	// "name|perms;" in the same order, so the two strings stay parallel,
		                	// as initScheduleShareList expects.
		                	if(scheduleShareList != null){
		                		for(String[] strs:scheduleShareList){//strs[1]是用户姓名，str[0]是 email
		                			if(strs[2] != null ){
		                				// Single-pass cleanup: ",r,,w," becomes ",r,w,", the
		                				// leading comma is cut to give "r,w,", then the trailing
		                				// one to give "r,w". An item whose permissions are "" is
		                				// sent as "email|;".
		                				strs[2] = strs[2].replace(",,", ","); //去除共享权限中的多余的 ,
		                				if(strs[2].indexOf(",")==0) strs[2]=strs[2].substring(1);
		                				int str2LastIndex = strs[2].length()-1;
		                				if(str2LastIndex >= 0 && strs[2].lastIndexOf(",")==str2LastIndex)  strs[2]=strs[2].substring(0, str2LastIndex);
		                				// strs[2] has been rewritten inside the shared array, so
		                				// the list item now holds the cleaned "r,w" form.
		                				shareBuilder.append(strs[0]).append("|").append(strs[2]).append(";");//格式为：email|权限;
		                				shareNameBuilder.append(strs[1]).append("|").append(strs[2]).append(";");
		                			}
		                		}
		                		//去除最后一个分号
		                		int shareLastIndex = shareBuilder.lastIndexOf(";");
		                		int shareNameLastIndex = shareNameBuilder.lastIndexOf(";");
		                		if((shareLastIndex)>0 && shareLastIndex == shareBuilder.length()-1)
		                			shareBuilder.deleteCharAt(shareLastIndex);

		                		if((shareNameLastIndex)>0 && shareNameLastIndex == shareNameBuilder.length()-1)
		                			shareNameBuilder.deleteCharAt(shareNameLastIndex);
		                	}
		                	// Both fields are overwritten with the rebuilt strings; with no items
		                	// they become "".
		                	share = shareBuilder.toString();
		                	shareUserName = shareNameBuilder.toString();
		                	params.put("share", share);
		                	params.put("shareName", shareUserName);

		                	performenceRequest(params);
		                }
		            })
		            .setNegativeButton(R.string.tm_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	dialog.dismiss();
		                }
		            })
		            .create().show();
				}

			});
        
        // The intent is read after the button listeners are attached but before any view is
        // filled, because the text, times, tip and share list below all use these fields.
        Intent intent = getIntent();
        initValueFromIntent(intent);
        
        scheduleTitleEt = (EditText)findViewById(R.id.schedule_title);
        if (scheduleTitleEt != null){
        	scheduleTitleEt.setText(subject);
        	// setText runs before the watcher is added, so only the user's edits, not the initial
        	// fill, pass through afterTextChanged.
        	scheduleTitleEt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					subject = s.toString();
				}
			});
        }
        
        scheduleLocationEt = (EditText)findViewById(R.id.schedule_place);
        if (scheduleLocationEt != null){
        	scheduleLocationEt.setText(location);
        	scheduleLocationEt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					location = s.toString();
				}
			});
        }
        
        scheduleContentEt = (EditText)findViewById(R.id.schedule_content);
        if (scheduleContentEt != null){
        	scheduleContentEt.setText(content);
        	scheduleContentEt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					content = s.toString();
				}
			});
        }
        scheduleStartTimeLL = (LinearLayout)findViewById(R.id.schedule_starttime_ll);
        if(scheduleStartTimeLL != null){
        	scheduleStartTimeLL.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Intent i = new Intent(ScheduleDetailActivity.this, DateSelectorDialog.class);//使用日期控件  不用时间选择控件
					i.putExtra("selectType", "time");
					// The current start time is passed so the picker opens on it; the chosen value
					// comes back under SELECT_START_TIME.
					i.putExtra("time", startTime);
					startActivityForResult(i, SELECT_START_TIME);
				}
			});
        }
        
        scheduleStartTime = (TextView)findViewById(R.id.schedule_starttime);
        if (scheduleStartTime != null){
        	scheduleStartTime.setText(Utils.getDateLong(startTime));
        }
        
        scheduleEndTimeLL = (LinearLayout)findViewById(R.id.schedule_endtime_ll);
        if (scheduleEndTimeLL != null){
        	scheduleEndTimeLL.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ScheduleDetailActivity.this, DateSelectorDialog.class);//使用日期控件  不用时间选择控件
					i.putExtra("selectType", "time");
					i.putExtra("time", endTime);
					startActivityForResult(i, SELECT_END_TIME);
				}
			});
        }
        scheduleEndTime = (TextView)findViewById(R.id.schedule_endtime);
        if (scheduleEndTime != null){
        	scheduleEndTime.setText(Utils.getDateLong(endTime));
        }
        scheduleTipLL = (LinearLayout)findViewById(R.id.schedule_tip_ll);
        if (scheduleTipLL != null){
        	scheduleTipLL.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The picker receives all three reminder values and onActivityResult reads all
					// three back, so it always returns a complete set.
					Intent i = new Intent(ScheduleDetailActivity.this, ScheduleNotifySelectorDialog.class);
					i.putExtra("notifyTime", notifyTime);
					i.putExtra("notifyType", notifyType);
					i.putExtra("repeatType", repeatType);
					startActivityForResult(i, SELECT_NOTFY_TYPE);
				}
			});
        }
        scheduleTipTv = (TextView)findViewById(R.id.schedule_tip);
        // Called only after scheduleTipTv is found and the intent fields are loaded, because the
        // text is built from repeatType, notifyTime and notifyType.
        setScheduleTipTvValue();

        
        //分享相关的对象绑定
        scheduletAllShareItemCbs = new ArrayList<CheckBox>();
        scheduleShareLL = (LinearLayout)findViewById(R.id.schedule_share_ll);
        // Hidden by default. The openType switch below or the edit button shows it when sharing is
        // allowed.
        if (scheduleShareLL != null) scheduleShareLL.setVisibility(View.GONE);
        
        scheduleShareListView = (ListView)findViewById(R.id.schedule_share_list);

        // initScheduleShareList creates the list when it is null, so the adapter is built even
        // when nothing is shared.
        initScheduleShareList();
        if(scheduleShareList != null){
        	scheduleShareListAdapter = new ScheduleShareListAdapter(scheduleShareList);
        	scheduleShareListAdapter.getCount();
        	scheduleShareListView.setAdapter(scheduleShareListAdapter);
        }
        
        scheduleShareListAllCheckCb = (CheckBox)findViewById(R.id.schedule_share_list_all_check_cb);
        // The activity itself handles the select-all box; see onCheckedChanged.
        if(scheduleShareListAllCheckCb != null)
        	scheduleShareListAllCheckCb.setOnCheckedChangeListener(this);
        
        scheduleShareAddBtn = (Button)findViewById(R.id.schedule_share_list_add_btn);
        if (scheduleShareAddBtn != null)
        	scheduleShareAddBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The contact list returns the picked person's "name" and "email" extras,
					// handled under SELECT_SHARE.
					Intent intent = new Intent(ScheduleDetailActivity.this, EnterpriseAddressListActivity.class);
					intent.putExtra("openType", EnterpriseAddressListActivity.OPEN_FOR_OTHER_COMPONENT);
					startActivityForResult(intent, SELECT_SHARE);
				}
			});
        
        scheduleShareDelBtn = (Button)findViewById(R.id.schedule_share_list_del_btn);
        if (scheduleShareDelBtn != null)
        	scheduleShareDelBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
						
					// Each selected array is removed by identity from scheduleShareList, and the
					// list view is refreshed after every removal.
					if (scheduleShareItemSelectList != null)
						for(String[] strs:scheduleShareItemSelectList){
							System.out.println(strs[0]+","+strs[1]+","+strs[2]);
							if(scheduleShareList != null){
								scheduleShareList.remove(strs);
								if(scheduleShareListAdapter!=null)
									scheduleShareListAdapter.notifyDataSetChanged();
							}
						}
				}
			});

        //根据传过来的参数改变editcompost和submitcompost的显示
        switch(openType){
        // Add mode starts in editing with the share section visible; cancel simply closes the
        // screen with no result set.
        case OPEN_TYPE_ADD:
        	if (editComposebarFl != null) editComposebarFl.setVisibility(View.GONE);
        	if (submitComposebarFl != null) submitComposebarFl.setVisibility(View.VISIBLE);
        	if (cancleBtn != null) cancleBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ScheduleDetailActivity.this.finish();
				}
			});
        	if (scheduleShareLL != null) scheduleShareLL.setVisibility(View.VISIBLE);
        	enableEdit(true);
        	break;
        // Detail mode starts read-only. Example: rightDetail "rw" shows edit and hides delete,
        // "rd" shows only delete, and "r" hides the whole bar.
        case OPEN_TYPE_SHOWDETAIL:
        	if (scheduleShareLL != null) scheduleShareLL.setVisibility(View.GONE);
        	// Creator, owner or an empty rightDetail show the bar with edit and delete left as the
        	// layout defines them.
        	if (isCreator || isOwner ||(rightDetail == null) || (rightDetail.length() <1)){
        		if (editComposebarFl != null) editComposebarFl.setVisibility(View.VISIBLE);
        	}else{
        		boolean hasW_right = rightDetail.contains("w");
        		boolean hasD_right = rightDetail.contains("d");
        		if(hasW_right && hasD_right){
        			if (editComposebarFl != null) editComposebarFl.setVisibility(View.VISIBLE);
        			if (editBtn != null) editBtn.setVisibility(View.VISIBLE);
        			if (delBtn != null) delBtn.setVisibility(View.VISIBLE);
        		}else if(hasW_right && !hasD_right){
        			if (editComposebarFl != null) editComposebarFl.setVisibility(View.VISIBLE);
        			if (editBtn != null) editBtn.setVisibility(View.VISIBLE);
        			if (delBtn != null) delBtn.setVisibility(View.GONE);
        		}else if(!hasW_right && hasD_right){
        			if (editComposebarFl != null) editComposebarFl.setVisibility(View.VISIBLE);
        			if (editBtn != null) editBtn.setVisibility(View.GONE);
        			if (delBtn != null) delBtn.setVisibility(View.VISIBLE);
        		}else{//既无写权限也无删权限
        			if (editComposebarFl != null) editComposebarFl.setVisibility(View.GONE);
        		}
        	}
        	// Cancel returns to view mode without closing. Text typed before cancel stays in the
        	// fields and boxes, because the watchers have already copied it.
        	if (cancleBtn != null) cancleBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NOW_STATU = NOW_DETAIL;
					if (returnBackBtn != null) returnBackBtn.setVisibility(View.VISIBLE);
					if (editComposebarFl != null) editComposebarFl.setVisibility(View.VISIBLE);
					if (submitComposebarFl != null) submitComposebarFl.setVisibility(View.GONE);
					if (scheduleShareLL != null) scheduleShareLL.setVisibility(View.GONE);
					enableEdit(false);
				}
			});
        	enableEdit(false);
        	break;
        default:
        }

        
        // Any progress dialog shown through Utils is dismissed once the screen is set up.
        Utils.init(myApplication, this).hideCustomDialog();

	}
	
	/**
	 * Rebuilds the share items from the two parallel strings: item i takes its email from share
	 * and its name and permissions from shareUserName. It returns with an empty list when either
	 * string is empty.
	 */
	private void initScheduleShareList(){
		//解析share和shareuserName并放进scheduleShareList里 , 注意分隔符包含正则语法，需要转译
		
		if(scheduleShareList == null) scheduleShareList = new ArrayList<String[]>();
		if(share == null ||share.length()<=0 || shareUserName == null || shareUserName.length() <=0) return;
		
        //[email]|权限;[email]|权限
		String [] shares = share.split("\\;");
		// ';' is not a regex metacharacter, so both splits break on the same separator.
		String [] shareUserNames = shareUserName.split(";");
		
		for(int i=0;i< shares.length;i++){ //两个列表必须顺序相同，否则对不起来
			// Only the email part of share is used; the permission text after its '|' is ignored
			// in favour of the copy in shareUserName.
			String []emailAndPermissions = shares[i].split("\\|");
			// -1 keeps the empty permission of "name|", saved for a person with no box checked.
			String []nameAndPermissions = shareUserNames[i].split("\\|", -1);
			// The item layout is {email, name, permissions}, the same order used by the adapter
			// and by submit. "r,w" is kept as ",r,,w,", the tokens the permission boxes add and strip.
			String []newScheuleShareItem = {emailAndPermissions[0],nameAndPermissions[0], nameAndPermissions[1].replace(",", "").replaceAll("(.)", ",$1,")}; //[email] [name] [rwd]
			scheduleShareList.add(newScheuleShareItem);
		}
		
		// The adapter is still null on the first call from onCreate, which builds it afterwards.
		if(scheduleShareListAdapter!=null)
			scheduleShareListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 向服务器发送请求
	 * 
	 * @param params
	 */
	private void performenceRequest(Map<String, String> params) {
		// A loading dialog covers the screen until the callback hides it.
		Utils.init(myApplication, this).showCustomDialog(R.string.loading);
		
		// The server URL plus a fixed query string. The session id is added to the same map, so
		// the caller's map is changed.
		String url = myApplication.getRequestServerUrl()
				+ "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		if (myApplication.SESSIONID != null)
			params.put("sessionid", myApplication.SESSIONID);
		RequestTask request = new RequestTask(myApplication, url, null, params,
				new UIcallback() {

					@Override
					public void callback(String data) {
						// A null reply only hides the dialog. A reply starting with "Error", or
						// one whose "success" is false, shows the failure toast; a parse error is
						// caught and printed.
						try {
								if (data != null) {
									if (data.startsWith("Error") && mtoast != null){
										Utils.init(myApplication, ScheduleDetailActivity.this).hideCustomDialog();
										mtoast.setText(R.string.schedule_operation_fail);
										mtoast.show();
									}else{
										JSONObject jsonObject = new JSONObject(data);
										// On success the launching activity receives RESULT_OK
										// with an empty intent, and this screen closes.
										if(jsonObject.getBoolean("success")){
											Utils.init(myApplication, ScheduleDetailActivity.this).hideCustomDialog();
											mtoast.setText(R.string.schedule_operation_success);
											mtoast.show();
											Intent intent = new Intent();
											ScheduleDetailActivity.this.setResult(RESULT_OK, intent);
											ScheduleDetailActivity.this.finish();
										}else{
											Utils.init(myApplication, ScheduleDetailActivity.this).hideCustomDialog();
											mtoast.setText(R.string.schedule_operation_fail);
											mtoast.show();
										}
									}
								}
								Utils.init(myApplication, ScheduleDetailActivity.this).hideCustomDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});

		request.execute();
		
		return;
	}
	
	
	/**
	 * 设置下面的几个 编辑框是否可以编辑
	 */
	private void enableEdit(boolean isEnable){
		if (scheduleTitleEt != null){
			scheduleTitleEt.setEnabled(isEnable);
			if(isEnable)
				Utils.setCursorToLast(scheduleTitleEt);
		}
		if (scheduleLocationEt != null){
			scheduleLocationEt.setEnabled(isEnable);
			if(isEnable)
				Utils.setCursorToLast(scheduleLocationEt);
		}
		if (scheduleContentEt != null){
			scheduleContentEt.setEnabled(isEnable);
			if(isEnable)
				Utils.setCursorToLast(scheduleContentEt);
		}
		
		if(scheduleStartTimeLL != null){
			scheduleStartTimeLL.setClickable(isEnable);
			if(isEnable)
				scheduleStartTimeLL.setBackground(getResources().getDrawable(R.drawable.showdetail_normal_selector));
			else
				scheduleStartTimeLL.setBackground(getResources().getDrawable(R.drawable.showdetail_normal));
		}
		
		if(scheduleEndTimeLL != null){
			scheduleEndTimeLL.setClickable(isEnable);
			if(isEnable)
				scheduleEndTimeLL.setBackground(getResources().getDrawable(R.drawable.showdetail_bottom_selector));
			else
				scheduleEndTimeLL.setBackground(getResources().getDrawable(R.drawable.showdetail_bottom));
		}
		
		if (scheduleTipLL != null){
			scheduleTipLL.setClickable(isEnable);
			if(isEnable)
				scheduleTipLL.setBackground(getResources().getDrawable(R.drawable.showdetail_single_selector));
			else
				scheduleTipLL.setBackground(getResources().getDrawable(R.drawable.showdetail_singgle));
		}
	}
	
	/**
	 * Builds "repeat notify type" with one space after each of the first two parts, cuts the last
	 * character and appends tipinlast. With nothing set, sb is two spaces, so the tip becomes one
	 * space plus tipinlast; with a notify type, the cut removes the trailing comma.
	 */
	private void setScheduleTipTvValue(){
		if (scheduleTipTv != null){
			StringBuffer sb = new StringBuffer();
			//先处理repeatType
			setRepeatType(sb);
			sb.append(" ");
			//处理提醒事件
			setNotifyTime(sb);
			sb.append(" ");
			//处理提醒方式
			setNotifyType(sb);
			
			if(sb.toString().length()>0)
				scheduleTipTv.setText(sb.toString().substring(0, sb.toString().length()-1)+getResources().getString(R.string.tipinlast));
		}
		
		return;
	}

	/**
	 * Repeat codes live as numeric string resources and are parsed on every call. Integer.parseInt
	 * throws if a resource is not a number.
	 */
	private void setRepeatType(StringBuffer sb) {
		if(repeatType ==  Integer.parseInt(getResources().getString(R.string.schedule_repeat_type_norepeat))){
			sb.append("");
		}else if(repeatType ==  Integer.parseInt(getResources().getString(R.string.schedule_repeat_type_everyday))){
			sb.append(getResources().getString(R.string.schedule_repeat_type_everyday_hint));
		}else if(repeatType ==  Integer.parseInt(getResources().getString(R.string.schedule_repeat_type_everyWorkingDay))){
			sb.append(getResources().getString(R.string.schedule_repeat_type_everyWorkingDay_hint));
		}else if(repeatType ==  Integer.parseInt(getResources().getString(R.string.schedule_repeat_type_everyWeek))){
			sb.append(getResources().getString(R.string.schedule_repeat_type_everyWeek_hint));
		}else if(repeatType ==  Integer.parseInt(getResources().getString(R.string.schedule_repeat_type_everyMonth))){
			sb.append(getResources().getString(R.string.schedule_repeat_type_everyMonth_hint));
		}else if(repeatType ==  Integer.parseInt(getResources().getString(R.string.schedule_repeat_type_everyYear))){
			sb.append(getResources().getString(R.string.schedule_repeat_type_everyYear_hint));
		}
	}

	/**
	 * Example: -10 appends the before hint, "10" and the unit; 25 appends the after hint, "25" and
	 * the unit.
	 */
	private void setNotifyTime(StringBuffer sb) {
		if(notifyTime == 0){
			sb.append("");
		}else if(notifyTime > 0){
			sb.append(getResources().getString(R.string.schedule_remind_type_after_hint));
			sb.append(Math.abs(notifyTime));
			sb.append(getResources().getString(R.string.schedule_notifytime_unit));
		}else{
			sb.append(getResources().getString(R.string.schedule_remind_type_before_hint));
			sb.append(Math.abs(notifyTime));
			sb.append(getResources().getString(R.string.schedule_notifytime_unit));
		}
	}

	/**
	 * Each hint is added when its code occurs anywhere in notifyType, and always in sms, email,
	 * im, fy order, each followed by ','.
	 */
	private void setNotifyType(StringBuffer sb) {
		if(!"".equals(notifyType)){
			sb.append(getResources().getString(R.string.tipinfirst));
			//此处notifyType为空或者 子串
			if(notifyType.indexOf(getResources().getString(R.string.schedule_notify_type_sms))>=0){
				sb.append(getResources().getString(R.string.schedule_notify_type_sms_hint)).append(",");
			}
			if(notifyType.indexOf(getResources().getString(R.string.schedule_notify_type_email))>=0){
				sb.append(getResources().getString(R.string.schedule_notify_type_email_hint)).append(",");
			}
			if(notifyType.indexOf(getResources().getString(R.string.schedule_notify_type_im))>=0){
				sb.append(getResources().getString(R.string.schedule_notify_type_im_hint)).append(",");
			}
			if(notifyType.indexOf(getResources().getString(R.string.schedule_notify_type_fy))>=0){
				sb.append(getResources().getString(R.string.schedule_notify_type_fy_hint)).append(",");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picker results are ignored, so the current values stay.
		if (resultCode == RESULT_OK){
			// A calendar of its own, cleared so seconds are 0: CalendarWidget.calendar holds the
			// month the calendar shows.
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			if (requestCode == SELECT_START_TIME){
				// Month is passed straight to Calendar.MONTH, so the selector's value must follow
				// that same convention.
				calendar.set(Calendar.YEAR, data.getIntExtra("year", 1900));
				calendar.set(Calendar.MONTH, data.getIntExtra("month", 1));
				calendar.set(Calendar.DATE, data.getIntExtra("day", 1));
				calendar.set(Calendar.HOUR_OF_DAY, data.getIntExtra("hour", 0));
				calendar.set(Calendar.MINUTE, data.getIntExtra("minute", 0));
				startTime = calendar.getTimeInMillis();
				String strDate = Utils.getDateLong(startTime);
				if (scheduleStartTime != null){
					scheduleStartTime.setText(strDate);
				}
			} else if (requestCode == SELECT_END_TIME){
				calendar.set(Calendar.YEAR, data.getIntExtra("year", 1900));
				calendar.set(Calendar.MONTH, data.getIntExtra("month", 1));
				calendar.set(Calendar.DATE, data.getIntExtra("day", 1));
				calendar.set(Calendar.HOUR_OF_DAY, data.getIntExtra("hour", 0));
				calendar.set(Calendar.MINUTE, data.getIntExtra("minute", 0));
				endTime = calendar.getTimeInMillis();
				String strDate = Utils.getDateLong(endTime);
				if (scheduleEndTime != null){
					scheduleEndTime.setText(strDate);
				}
			} else if (requestCode == SELECT_NOTFY_TYPE){
				repeatType = data.getIntExtra("repeatType", 0);
				notifyTime = data.getIntExtra("notifyTime", 0);
				notifyType = data.getStringExtra("notifyType");
				setScheduleTipTvValue();
			} else if(requestCode== SELECT_SHARE){
				String name = data.getStringExtra("name");
				String email = data.getStringExtra("email");
				//第三项为权限，新加入时为空
				String []newShareItem = {email,name,""};
				if(scheduleShareList != null){
					scheduleShareList.add(newShareItem);
					if(scheduleShareListAdapter!=null)
						scheduleShareListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Rows are inflated and filled in the overridden getView, and each one is bound to the same
	 * array stored in scheduleShareList.
	 */
	private class ScheduleShareListAdapter extends ArrayAdapter<String []>{
		
		public ScheduleShareListAdapter(List<String []> data) {
			super(ScheduleDetailActivity.this, R.layout.schedule_share_list_item, R.id.schedule_share_list_item_name_tv, data);
		}

		/**
		 * Caches the row's view lookups in the row's tag so a recycled row skips findViewById.
		 */
		private class ShareListViewHolder{
			CheckBox shareItemCb;// 删除用 选择框
			CheckBox shareItemRCb;// 设置用  读
			CheckBox shareItemDCb;// 设置用  删
			CheckBox shareItemWCb;// 设置用  写
			TextView emailTv;
			TextView nameTv;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShareListViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.schedule_share_list_item, null);
				viewHolder = new ShareListViewHolder();
				viewHolder.shareItemCb = (CheckBox) convertView.findViewById(R.id.schedule_share_list_item_cb);
				viewHolder.shareItemRCb = (CheckBox) convertView.findViewById(R.id.schedule_share_list_item_r_cb);
				viewHolder.shareItemDCb = (CheckBox) convertView.findViewById(R.id.schedule_share_list_item_d_cb);
				viewHolder.shareItemWCb = (CheckBox) convertView.findViewById(R.id.schedule_share_list_item_w_cb);
				viewHolder.emailTv = (TextView) convertView.findViewById(R.id.schedule_share_list_item_email_tv);
				viewHolder.nameTv = (TextView) convertView.findViewById(R.id.schedule_share_list_item_name_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ShareListViewHolder)(convertView.getTag());
				// A reused row still holds its last item's listener; setChecked below must not reach it.
				viewHolder.shareItemCb.setOnCheckedChangeListener(null);
				viewHolder.shareItemRCb.setOnCheckedChangeListener(null);
				viewHolder.shareItemDCb.setOnCheckedChangeListener(null);
				viewHolder.shareItemWCb.setOnCheckedChangeListener(null);
			}
			//初始化全选按钮绑定的复选框
			if(scheduletAllShareItemCbs == null)
				scheduletAllShareItemCbs = new ArrayList<CheckBox>();
			scheduletAllShareItemCbs.add(viewHolder.shareItemCb);
			
			// values is the live list item, so changes made through the listeners reach the submit
			// code without copying.
			String values[] = getItem(position);
			viewHolder.nameTv.setText(values[1]);
			// The email is shown with a leading comma so it reads as a continuation after the
			// name.
			viewHolder.emailTv.setText(","+values[0]);
			// Permissions are in the ",r,,w," form; a single-letter contains check works for
			// either that form or "r,w".
			String permission = values[2].toLowerCase();
			
			//注意，和上面的 checkedchangelistener不同的是这个的引入 参数
			ShareItemOnCheckChangeListener onCheckChangeListener = new ShareItemOnCheckChangeListener(values);
			 if(permission.contains("r")){
				 viewHolder.shareItemRCb.setChecked(true);
			 }else{
				 viewHolder.shareItemRCb.setChecked(false);
			 }
			 viewHolder.shareItemRCb.setOnCheckedChangeListener(onCheckChangeListener);
			 
			 
			 if(permission.contains("d")){
				 viewHolder.shareItemDCb.setChecked(true);
			 }else{
				 viewHolder.shareItemDCb.setChecked(false);
			 }
			 viewHolder.shareItemDCb.setOnCheckedChangeListener(onCheckChangeListener);
			 
			 if(permission.contains("w")){
				 viewHolder.shareItemWCb.setChecked(true);
			 }else{
				 viewHolder.shareItemWCb.setChecked(false);
			 }
			 viewHolder.shareItemWCb.setOnCheckedChangeListener(onCheckChangeListener);
			 
			 // The delete-selection box shows whether this row's item is picked for deletion.
			 viewHolder.shareItemCb.setChecked(scheduleShareItemSelectList.contains(values));
			 viewHolder.shareItemCb.setOnCheckedChangeListener(onCheckChangeListener);
			return convertView;
		}
		
		/**
		 * Edits permissions in place as ",x," tokens. Example: from "", checking r gives ",r,",
		 * checking w gives ",r,,w,", and unchecking r leaves ",w,", which submit cleans to "w".
		 */
		private class ShareItemOnCheckChangeListener implements OnCheckedChangeListener{
			String []values = null;// [email , name, 权限]
			
			public ShareItemOnCheckChangeListener(String []values){
				this.values = values;
			}
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The boxes are told apart by resource id because one listener instance serves all
				// four boxes of a row.
				switch(buttonView.getId()){
				case R.id.schedule_share_list_item_cb://记录被选中项
					if(isChecked)
						scheduleShareItemSelectList.add(values);
					else 
						scheduleShareItemSelectList.remove(values);
					break;
				case R.id.schedule_share_list_item_r_cb:
					if(isChecked){
						values[2] += ",r,";
					}else {
						values[2] = values[2].replace(",r,", "");
					}
					break;
				case R.id.schedule_share_list_item_w_cb:
					if(isChecked){
						values[2] += ",w,";
					}else {
						values[2] = values[2].replace(",w,", "");
					}
					break;
				case R.id.schedule_share_list_item_d_cb:
					if(isChecked){
						values[2] += ",d,";
					}else {
						values[2] = values[2].replace(",d,", "");
					}
					break;
				}
				
				scheduleShareList.get(0);
			}
			
		}
	}

	/**
	 * Only the select-all case does anything. Setting each collected row box fires that row's own
	 * listener, which adds its item to or removes it from scheduleShareItemSelectList.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		// Row delete boxes are given ShareItemOnCheckChangeListener in getView, so this case does
		// not change the selection.
		case R.id.schedule_share_list_item_cb:
			buttonView.getParent();
			break;
		case R.id.schedule_share_list_all_check_cb:
			if(scheduletAllShareItemCbs != null){
				for(CheckBox cb:scheduletAllShareItemCbs){
					cb.setChecked(isChecked);
				}
			}
			break;
		}
		
	}
	
}

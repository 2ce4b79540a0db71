/*
 * Lets the user write, reply to, forward, resend or edit a draft of an email, then posts it to the
 * server's mailmain endpoint as a sendmail or savedraft request. onCreate prefills the fields from
 * the launching intent, which may carry a source message, a draft, or content shared from another
 * app. It collects attachments from four places: local files, the camera, a network-disk picker,
 * and the source message's server-side attachments. A full-screen chooser dialog holds three tabs:
 * common contacts, personal address book and enterprise address book. All three tabs share one row
 * list and one adapter, and each tab reload clears that list and refills it from DBService.
 * RequestTask callbacks fetch contacts from the server, write them to the database and then reload
 * the list from it. Send and draft-save read the same attachment lists, and when local files are
 * pending they first call uploadfile with a callback that issues the request.
 */
package turbo.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.AddressBookSearch;
import turbo.mail.entity.AddressFolder;
import turbo.mail.entity.Attachment;
import turbo.mail.entity.CommonContact;
import turbo.mail.entity.EnterpriseAddress;
import turbo.mail.entity.EnterpriseAddressFolder;
import turbo.mail.entity.TAddress;
import turbo.mail.entity.TMessage;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.ImageLoader;
import turbo.mail.util.MyArrayAdapter;
import turbo.mail.util.Utils;

public class EmailComposeActivity extends CommonActivity implements OnFocusChangeListener, OnItemClickListener {
	/**
	 * Request codes passed to startActivityForResult from the attach menu; onActivityResult picks
	 * its branch by matching these values.
	 */
	private static final int MYDOCUMENT = 1;									// 选择文档按钮点击
	private static final int TAKEPICTURECODE = 2;								// 拍照操作返回
	private static final int MYPICTURE = 3;										// 选择图片按钮点击
	private static final int NETDISK_ATTACHMENT = 5;							// 附加网盘文档
	/**
	 * Set in onCreate; the send and draft callbacks pass it to Utils.init to hide the progress
	 * dialog.
	 */
	public static EmailComposeActivity instance = null;							// 当前Activity实例
	/**
	 * The tab icons and arrTitle are read by index 0 to 2 when the chooser tabs are added, so
	 * entry i of each array must match the i-th tab added in onCreate.
	 */
	private static int[] arrIcon = new int[] { R.drawable.contacts,				// 通讯录标签图标
								 	    R.drawable.compose_person,				// 个人地址标签图标
								 	    R.drawable.compose_org};				// 企业地址标签图标
	private static int[] arrTitle = new int[] { R.string.commoncontact,			// 通讯录标签名称
		                                 R.string.personaladdresslist,			// 个人地址标签名称
		                                 R.string.enterprise_address };			// 企业地址标签名称	
	/**
	 * Static recipient text, captured when a recipient field gains focus and after the chooser
	 * writes into a field; onItemClick checks a picked suggestion against it to detect a repeat.
	 */
	private static String originalValue = null;					// 文本框原始值
	/**
	 * Id of the recipient field that last gained focus; onItemClick uses it to choose which field
	 * to restore after a repeated pick.
	 */
	private static int currViewId = 0;										// 当前获得焦点控件的Id
    private MultiAutoCompleteTextView to=null;									// 收件人地址框
    private MultiAutoCompleteTextView cc=null;									//抄送人地址框
	private TextView addCc = null;
	private MultiAutoCompleteTextView bcc=null;									//密送人地址框
	private LinearLayout bcc_wrapper=null;
	private TextView tvCC = null;
	/**
	 * Target of the chooser's choose button: "to" and "cc" pick those fields, and any other value
	 * falls through to bcc. Each add button sets it before showing the dialog.
	 */
	private String contactType = "to";
	/**
	 * Body of the source message or of shared EXTRA_TEXT; buildhtmlcontent appends it after the
	 * quoted header lines.
	 */
	private String contentString="";
    private EditText subject=null;												//标题
    private EditText content=null;												//邮件内容
    private TextView tvtitle=null;												// 主页标题
    private Resources res=null;													//资源
    private TabHost tabHost = null;
	private LocalActivityManager mLocalActivityManager = null;
    /**
     * Folder id currently listed in the enterprise tab; getenterprisecontactsfromdb overwrites it,
     * and a folder click sets it before loading.
     */
    private String fullid="";
    /**
     * Personal-tab position: empty or null means the two-entry index is shown, and "/" means the
     * root of one of the two books.
     */
    private String personal_fullid="";
    /**
     * Address type of the personal folder being browsed; back navigation reloads that folder with
     * this type.
     */
    private String  curr_addresstype = "";
    /**
     * Active chooser tab: "commoncontact", "personaladdressbook" or "enterpriseaddressbook". The
     * back button and showListEmailAddressDialog branch on it.
     */
    private String tabType = "commoncontact";
	/**
	 * Sent as the "start" paging offset of getorglist; nothing in this class changes it, so each
	 * request asks from offset 0.
	 */
	private int startnum = 0;  
	private ListView emailAddressListView = null;
	private ListView personalConcactListView = null;
	private ListView enterpriseConcactListView = null;
	/**
	 * A single adapter over emailAddressListViewData, set on all three tab lists, so loading any
	 * tab rewrites the rows every tab shows.
	 */
	private EmailAddressBaseAdapter simpleAdapter = null;
	/**
	 * Chooser rows as string maps. "checked" is "true" or "false" for selectable common contacts
	 * and "" for folders and book entries; "hasChilds" decides the icon and whether a click opens
	 * a folder.
	 */
	private ArrayList<Map<String, String>> emailAddressListViewData = null;
	private Dialog listEmailAddressDialog = null;
	/**
	 * Names of local attachments, kept in step with selectedAttachFiles; send and draft join them
	 * with ':' into selectFileName.
	 */
	private List<String> filenames = new ArrayList<String>();
	/**
	 * Local Attachment objects that uploadfile sends before a send or draft request.
	 */
	private List<Attachment> selectedAttachFiles = new ArrayList<Attachment>();
	/**
	 * Its head entry is the JSONArray of server-side attachments built in onCreate;
	 * removeServerAttachment, sendEmail and saveDraft all read getFirst().
	 */
	private LinkedList<Object> attachlist = new LinkedList<Object>();
	private DBService dbservice = null;
	private String addresstype = "";
	private LinearLayout attachment_container = null; 
	
	/**
	 * Thread id of the source message; sent as msgtid only when non-empty.
	 */
	private String msgtid="";
	/**
	 * Compose mode from the intent, such as "reply", "forward" or "reSend", or empty. It is sent
	 * as sendtype and decides how many subject characters buildhtmlcontent skips.
	 */
	private String sendtype="";
	/**
	 * Id of the source message or draft, null for a new mail; sent as message_id_org on send and
	 * as msgid on a draft save.
	 */
	private String message_id_org="";
	/**
	 * Stack of parent folder ids pushed when a folder row is opened and popped by the chooser's
	 * back button; every tab switch clears it.
	 */
	private ArrayList<String>  parentlist = new ArrayList<String>();
	/**
	 * HTML of the quoted original, or of the draft body, shown in the WebView and appended after
	 * the user's text on send and on draft save.
	 */
	private String emailoriginal="";
	/**
	 * Group address of the enterprise folder being opened; when non-empty,
	 * getenterprisecontactsfromdb lists it first as a "group" row.
	 */
	private String emailAddress_x = "";
	/**
	 * Parallel to netdiskidlist: index k of each list describes the same disk file, so
	 * removeServerAttachment removes both at one index.
	 */
	private ArrayList<String> netdiskidlist = new ArrayList<String>();
	private ArrayList<String> netdisknamelist = new ArrayList<String>();		// 与netdiskidlist对应的文件名
	private AddressBookSearchAdapter adapter = null;
	/**
	 * Suggestion source for the three recipient fields, filled from every email stored locally.
	 */
	private List<String> emailList = null;
	/**
	 * When true, the source message is rebuilt from intent extras instead of being loaded from the
	 * database by id.
	 */
	private boolean isLoadMailFromIntent = false;
	/**
	 * File the camera app is told to write to; onActivityResult reads it back for TAKEPICTURECODE.
	 */
	private String mTakePhotoPath = "";
	
	
    /**
     * Builds the screen in a fixed order: login check, attach menu, recipient fields, prefill from
     * the intent, send button, and last the chooser dialog. The add buttons show
     * listEmailAddressDialog, which is only created at the end of this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no logged-in account the login screen is requested, but the setup below still runs.
        if (myApplication.currentLoginAccount==null || myApplication.currentLoginAccount.length() < 1)
        {
        	myApplication.showLoginView(this);
        }
		Log.e("EmailComposeActivity", MainActivity.instance + "");
        res=this.getResources();
        setContentView(R.layout.email_compose);
        // Assigned before any request is issued, since callbacks hide the progress dialog through
        // instance.
        instance = this;
        
        tvtitle= (TextView) findViewById(R.id.compose_title);
        if (tvtitle!=null)
        {
        	tvtitle.setText(R.string.email_compose_title);
        }
        dbservice = new DBService(this);
        TextView cancel = (TextView)findViewById(R.id.compost_cancel);
        if (cancel!=null)
        {
        	cancel.setOnClickListener(new OnClickListener(){
        	
			@Override
			public void onClick(View v) {

				// HintDialog offers leave, save draft or stay; when To, Cc, subject and body are
				// all empty it finishes without asking.
				HintDialog(getResources().getString(R.string.compose_exit_hint), getResources().getString(R.string.tm_yes), getResources().getString(R.string.email_compose_save_progress_topic), getResources().getString(R.string.tm_no));
				
			}
});
        }
        // TabHost.setup needs a LocalActivityManager; dispatchCreate hands it the saved state so
        // the tab host can be set up below.
        mLocalActivityManager = new LocalActivityManager(this, false);
		mLocalActivityManager.dispatchCreate(savedInstanceState);
		emailList = new ArrayList<String>();
		emailAddressListViewData = new ArrayList<Map<String, String>>();
		// Binds a row's "address" value into the item text view; the adapter's own getView sets
		// the icon, checkmark and click handling.
		simpleAdapter = new EmailAddressBaseAdapter(this, emailAddressListViewData, R.layout.email_address_choose_list_item, new String[]{ "address" }, new int[] { R.id.email_address_choose_list_item_emailaddress });
		
        // Fills the shared rows with common contacts so the first tab has data before the dialog
        // is opened.
        getContactsfromdb(); //从本地数据库读取用户通讯录
        
        TextView attachment = (TextView) findViewById(R.id.email_compose_btnaddAttachment);
        if (attachment!=null)
        {
        	attachment.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Ignores a second tap within the debounce window so a second menu does not
					// open.
					if (Utils.isFastDoubleClick()) return;
					new AlertDialog.Builder(EmailComposeActivity.this)
					.setTitle(R.string.operation)
				    .setItems(R.array.attach_dialog_items, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	// Toggles the soft keyboard with HIDE_NOT_ALWAYS before
					            	// another screen is opened.
					            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					                imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
        		                    // which is the tapped position in attach_dialog_items: 0 opens
        		                    // FileExploreActivity, 1 NetDiskListActivity, 2 the camera and
        		                    // 3 ImageExploreActivity.
        		                    if(which==0)
                                                            {  // 打开我的文档按钮
                                                                Intent intent = new Intent(EmailComposeActivity.this, FileExploreActivity.class);
                                                                // Names already attached are passed as a String
                                                                // array in the filenames extra.
                                                                if (filenames!=null)
            					                {
            		                                String[] arrFilename = new String[filenames.size()];
            		                                for(int i = 0; i < arrFilename.length; i++){
            		                                	arrFilename[i] = filenames.get(i);
            		                                }
            		                                intent.putExtra("filenames", arrFilename); 
            					                }   
                                                                startActivityForResult(intent,  MYDOCUMENT); 
                                                            }
                                                     else if(which==1)
                                                            { 	
                                                            	Intent intent = new Intent(EmailComposeActivity.this, NetDiskListActivity.class);
                                                            	intent.putExtra("title", getResources().getString(R.string.netdisk_attach));
                                                            	startActivityForResult(intent,  NETDISK_ATTACHMENT); 
                                                            }
                                                     else if (which==2)
                                                            { 	
                                                                        // The camera is started only when external storage
                                                                        // is mounted; otherwise this choice does nothing.
                                                                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                                                                        {
                                                                            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE"); 
                                                                            // Random suffix from 10000 to 99999: Math.random()
                                                                            // times 89999 plus 10000, rounded. For example, 0.5
                                                                            // gives 54999.5, which rounds to 55000, so the file
                                                                            // is IMG_55000.jpg.
                                                                            String picName="IMG_"+(int)Math.round(Math.random()*(99999-10000)+10000)+".jpg";
                                                                            mTakePhotoPath = Environment.getExternalStorageDirectory()+"/TMAndroid/takephoto/"+picName;
                                                                            File out = new File(mTakePhotoPath);
                                                                            // Creates the folder chain first so the camera app
                                                                            // can write the file named in EXTRA_OUTPUT.
                                                                            out.getParentFile().mkdirs();
                                                                            Uri uri = Uri.fromFile(out); 
                                                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); 
                                                                            startActivityForResult(intent,  TAKEPICTURECODE);
                                                                        }
                                                            }
                                                    else if (which==3)
                                                            {    Intent intent = new Intent(EmailComposeActivity.this, ImageExploreActivity.class);                             
						                                    startActivityForResult(intent,  MYPICTURE);	
						                            } 
                            }
				    }).create().show();
				}
				
        	});
        }
        // Row container shared by both addattachview overloads; rows are added and removed here.
        attachment_container = (LinearLayout)findViewById(R.id.emailcompose_attach_container);
        subject=(EditText) findViewById(R.id.email_compose_subject);
       if (subject!=null)
       {
    	   subject.setOnFocusChangeListener(this);
       }
       
        content=(EditText) findViewById(R.id.email_compose_message_content);
        if (content!=null)
        {
        	content.setOnFocusChangeListener(this);
        }
        // Shows emailoriginal; the white background and UTF-8 default apply to the HTML loaded at
        // the end of the intent handling.
        WebView wvemailoriginal = (WebView)findViewById(R.id.email_original);
        wvemailoriginal.setBackgroundColor(0xFFFFFFFF);
        wvemailoriginal.getSettings().setLoadWithOverviewMode(true);  
        wvemailoriginal.getSettings().setDefaultTextEncodingName("utf-8");
        // Must run before the adapter below is built so emailList already holds the stored
        // addresses.
        setMultiAutoCompleteTextViewData();
        to = (MultiAutoCompleteTextView) findViewById(R.id.email_compose_to);
        adapter= new AddressBookSearchAdapter(EmailComposeActivity.this, emailList);
        if (to!=null)
        {	
        	// Seeds the duplicate check with the field's starting text.
        	originalValue = to.getText().toString().trim();
        	to.setAdapter(adapter);
        	// CommaTokenizer treats commas as separators, so each chosen suggestion is completed
        	// as its own comma-separated token.
        	to.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        	to.setOnFocusChangeListener(this);
        	to.setOnItemClickListener(this);
        }
		cc = (MultiAutoCompleteTextView) findViewById(R.id.email_compose_cc);
		tvCC = (TextView)findViewById(R.id.tv_compose_cc);
		bcc = (MultiAutoCompleteTextView) findViewById(R.id.email_compose_bcc);
		bcc_wrapper = (LinearLayout)findViewById(R.id.email_compose_bcc_wrapper);
		if (cc != null)
		{
			cc.setAdapter(adapter);
			cc.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        	cc.setOnFocusChangeListener(this);
        	cc.setOnItemClickListener(this);
		}
        if (bcc != null)
        {
        	bcc.setAdapter(adapter);
        	bcc.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        	bcc.setOnFocusChangeListener(this);
        	bcc.setOnItemClickListener(this);
        }
        TextView addTo = (TextView)findViewById(R.id.email_compose_add_to);
        if (addTo != null)
        {
        	addTo.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v)
				{
					if (Utils.isFastDoubleClick()) return;
					// The choose button reads contactType on click, so this decides which field
					// receives the checked rows.
					contactType = "to";
					showListEmailAddressDialog();
				}
        		
        	});
        }
        addCc = (TextView)findViewById(R.id.email_compose_add_cc);
        if (addCc != null)
        {
        	addCc.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v)
				{
					if (Utils.isFastDoubleClick()) return;
					contactType = "cc";
					showListEmailAddressDialog();
				}
        		
        	});
        }
        TextView addBcc = (TextView)findViewById(R.id.email_compose_add_bcc);
        if (addBcc != null)
        {
        	addBcc.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v)
				{
					if (Utils.isFastDoubleClick()) return;
					contactType = "bcc";
					showListEmailAddressDialog();
				}
        		
        	});
        }
        Intent intent = getIntent();
        if (intent !=null)
        {
        	
            // The subject comes from the intent extra rather than from the message object,
            // converted from HTML to text; a missing extra becomes "".
            String subjectString=Utils.htmlConverttext(intent.getStringExtra("subject"));
            if (subjectString==null)
            {
            	subjectString="";
            }
            intent.getStringExtra("attachArr");
            // isDraft makes Cc come from the ccstring extra and selects the draft-editing branch
            // below.
            boolean isDraft = intent.getBooleanExtra("isDraft", false);
            sendtype =  intent.getStringExtra("sendtype");
            if (sendtype == null)
            {
            	sendtype = "";
            }
            message_id_org = intent.getStringExtra("message_id_org");
            
            this.isLoadMailFromIntent = intent.getBooleanExtra("isLoadMailFromIntent", false);
            Log.i("EmailComposeActivity sendtype", String.valueOf(sendtype));
            Log.i("EmailComposeActivity message_id_org", message_id_org + "");
            // A source id means a reply, forward, draft or resend; without one, only the fromExtra
            // extra prefills To.
            if (message_id_org!=null)
            {
            	TMessage tmessage = null;
            	// Loaded from the database by id unless isLoadMailFromIntent is set. In that case
            	// each field is copied from extras, and the attachments arrive as a Serializable
            	// list.
            	if (!this.isLoadMailFromIntent)
            	{
            		tmessage = dbservice.getMessageById(message_id_org);
            	}
            	else
            	{
            		tmessage = new TMessage();
	            	tmessage.setId(intent.getStringExtra("id"));
	            	tmessage.setMsgtid(intent.getStringExtra("msgtid"));
	            	tmessage.setMbtype(intent.getStringExtra("mbtype"));
	            	tmessage.setTfrom(intent.getStringExtra("tfrom"));
	            	tmessage.setTto(intent.getStringExtra("tto"));
	            	tmessage.setCc(intent.getStringExtra("cc"));
	            	tmessage.setBcc(intent.getStringExtra("bcc"));
	            	tmessage.setSubject(intent.getStringExtra("subject"));
	            	tmessage.setContent(intent.getStringExtra("content"));
	            	tmessage.setContenttype(intent.getStringExtra("contenttype"));
	            	tmessage.setContentencode(intent.getStringExtra("contentencode"));
	            	tmessage.setSize(intent.getStringExtra("size"));
	            	tmessage.setMessagedate(intent.getStringExtra("messagedate"));
	            	tmessage.setReadFlag(intent.getStringExtra("readFlag"));
	            	tmessage.setHasattach(intent.getStringExtra("hasattach"));
	            	tmessage.setAttachString(intent.getStringExtra("attachString"));
	            	tmessage.setAttachments((ArrayList<Attachment>)intent.getSerializableExtra("attachments"));
            	}
            	Log.i("EmailComposeActivity message_id_org", tmessage + "");
            	if (tmessage!=null)
            	{
            		msgtid = tmessage.getMsgtid();
            		String fromString=tmessage.getTfrom();
	                if (fromString==null)
	                {
	                	fromString="";
	                }
	                // fromExtra becomes To for a reply. A null sender also hides the original-mail
	                // view, and a forward blanks it so To starts empty.
	                String fromExtra = tmessage.getTfrom();
	                Log.v("fromExtra", fromExtra + "");
	                if (fromExtra==null )
	                {
	                	if (wvemailoriginal!=null)
	                	{
	                		wvemailoriginal.setVisibility(View.GONE);
	                	}
                		fromExtra = "";
	                }
	                if (sendtype!=null && sendtype.equals("forward") )
	                {
	                	fromExtra = "";
	                }
	                String toStr = tmessage.getTto();
	                if (toStr==null)
	                {
	                	toStr = "";
	                }
	                String ccString= tmessage.getCc();
	                Log.i("EmailComposeActivity cc1", ccString + "");
	                // For drafts the Cc text is replaced by the ccstring extra, even when that
	                // extra is absent, in which case the next check turns it into "".
	                if (isDraft)
	                {
	                	ccString = intent.getStringExtra("ccstring");
	                }
	                if (ccString==null)
	                {
	                	ccString = "";
	                }
	                
	                String bccString = tmessage.getBcc();
	                if (bccString==null)
	                {
	                	bccString = "";
	                }
	                String dateString = tmessage.getMessagedate();
	                if (dateString==null)
	                {
	                	dateString="";
	                }
	                
	                // contenttype is read from the intent even when the message came from the
	                // database. Only a non-null, non-HTML type runs the body through Utils.filter.
	                String contenttype = intent.getStringExtra("contenttype");
	                contentString = tmessage.getContent();
	                if (contentString==null)
	                {
	                	contentString="";
	                }
	                if (contenttype !=null && !contenttype.equals("text/html"))
	                {
	                	contentString = Utils.filter(contentString);
	                }
	                // Reply: the body gets focus and To is the original sender. For replyall, the
	                // original To list is merged into Cc and a non-empty Bcc is shown.
	                if (sendtype.equals("reply"))
	                {
	                	String replyType = intent.getStringExtra("replytype");
	                	content.requestFocus();
	                	content.setBackgroundColor( 0xffffffff );
	                	// The body is capped at one third of the display height; for example, a
	                	// 1280 px tall display gives a maximum of 426 px.
	                	content.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight() / 3);
	                	if (to!=null)
	                	{
	                		to.setText(fromExtra);
	                	}
	                	if (replyType!=null)
	                	{
	                		// The cc and bcc strings were already defaulted to "", so in practice
	                		// this condition hinges on replytype and on the three views existing.
	                		if (replyType.equals("replyall") && cc!=null && ccString!=null && bcc!=null && bccString!=null)
	                		{
	                			if (tvCC != null){
	                				tvCC.setText(R.string.email_view_cc);
	                			}
	                			if (addCc != null)
	                			{
	                				addCc.setVisibility(View.VISIBLE);
	                			}
	                			if ("".equals(ccString)){
                					ccString = toStr;
                				}
                				else
                				{
                					ccString = ccString + "," + toStr;
                				}
                				Log.i("EmailComposeActivity cc2", ccString);
	                			cc.setText(ccString);
	                			if (!bccString.equals(""))
	                			{
	                				if (bcc_wrapper != null)
	                				{
	                					bcc_wrapper.setVisibility(View.VISIBLE);
	                				}
	                				bcc.setText(bccString);
	                			}
	                			
	                		}
	                	}
	                	if (subject!=null)
		                {
	                		if (subjectString!=null)
	                		{
		                		subject.setText(subjectString);
	                		}
		                }
	                	// buildhtmlcontent skips the first 3 subject characters for a reply and 4
	                	// for a forward; length > 3 keeps both substring calls within range.
	                	if (subjectString!=null && subjectString.length()>3)
		                {
	                		buildhtmlcontent(fromString, toStr, ccString, dateString, subjectString);
		                }
	                }
	            	else if (sendtype.equals("forward"))
	                {
	            		// Forward: To is cleared, the subject is kept, the quoted header is built,
	            		// and the original's server attachments are copied from the 1-based extras
	            		// al_filenameN, al_filealiasN and al_filesizeN.
	            		content.setBackgroundColor( 0xffffffff );
	            		content.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight() / 3);
			            int al_num=intent.getIntExtra("al_num", 0);
	                            	
	                	// All keys go into one JSONObject, and ja.put adds that same object once
	                	// per attachment. For al_num 3, ja has 3 entries that all point to one
	                	// object holding keys 1 to 3, and sendEmail pairs entry j with key j+1.
	                	JSONObject jsonObj = new JSONObject();
			            JSONArray ja = new JSONArray();
			            if (al_num > 0)
			            {
			            	try {
								jsonObj.put("al_num", al_num);
							
				            	for (int i=0;i<al_num;i++)
				            	{
				            		String attachname = intent.getStringExtra("al_filename"+(i+1));
				            		if (attachname!=null)
				            		{
				            			// Shows a name-only row; its delete button later removes
				            			// the matching key through removeServerAttachment.
				            			addattachview(attachname);
				            			jsonObj.put("al_filename"+(i+1), attachname);
				            		}
				            		String realFileName = intent.getStringExtra("al_filealias"+(i+1));
				            		if (realFileName!=null)
				            		{
				            			jsonObj.put("al_filealias"+(i+1), intent.getStringExtra("al_filealias"+(i+1)));			
				            		}
				            		String fileSize = intent.getStringExtra("al_filesize"+(i+1));
				            		if (fileSize!=null)
				            		{
				            			jsonObj.put("al_filesize"+(i+1), intent.getStringExtra("al_filesize"+(i+1)));		
				            		}
				            		ja.put(jsonObj);
				            	}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            	 // Stored at the head of attachlist, which is where sending, draft
			            	 // saving and removal read it.
			            	 attachlist.addFirst(ja);
			            }
	                	
	                	to.setText("");
	                	if (subjectString!=null)
		                {
		                	subject.setText(subjectString);
		                }
	                	if (subjectString!=null && subjectString.length()>3)
		                {
	                		buildhtmlcontent(fromString, toStr, ccString, dateString, subjectString);
		                }
	               
	                }
	                else if (isDraft)
	                {
	                	// Draft editing: the recipients, subject and server attachments are
	                	// restored, and the title switches to the draft label. The draft body
	                	// becomes emailoriginal without a quoted header.
	                	content.requestFocus();
	                	content.setBackgroundColor( 0xffffffff );
	                	content.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight() / 3);
	                	if (tvtitle!=null)
	                	{
	                		tvtitle.setText(this.getResources().getString(R.string.email_compose_editdraft));
	                	}
	                	int al_num=intent.getIntExtra("al_num", 0);
	                    
	                	JSONObject jsonObj = new JSONObject();
			            JSONArray ja = new JSONArray();
			            if (al_num > 0)
			            {
			            	try {
								jsonObj.put("al_num", al_num);
							
				            	for (int i=0;i<al_num;i++)
				            	{
				            		String attachname = intent.getStringExtra("al_filename"+(i+1));
				            		if (attachname!=null)
				            		{
				            			addattachview(attachname);
				            			jsonObj.put("al_filename"+(i+1), attachname);
				            		}
				            		String realFileName = intent.getStringExtra("al_filealias"+(i+1));
				            		if (realFileName!=null)
				            		{
				            			jsonObj.put("al_filealias"+(i+1), intent.getStringExtra("al_filealias"+(i+1)));			
				            		}
				            		String fileSize = intent.getStringExtra("al_filesize"+(i+1));
				            		if (fileSize!=null)
				            		{
				            			jsonObj.put("al_filesize"+(i+1), intent.getStringExtra("al_filesize"+(i+1)));		
				            		}
				            		ja.put(jsonObj);
				            	}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            	 attachlist.addFirst(ja);
			            }
	                	
	                	if (toStr!=null)
	                	{
	                		to.setText(toStr);
	                	}
	                	if (subjectString!=null)
		                {
		                	subject.setText(subjectString);
		                }
	                	// A non-empty Cc expands the Cc and Bcc area and switches its label, the
	                	// same as focusing the Cc field would.
	                	if (!ccString.equals(""))
		                {
	                		// showcc
	                		if (tvCC != null){
	                			tvCC.setText(R.string.email_view_cc);
	                		}
	                		if (addCc != null)
	                		{
	                			addCc.setVisibility(View.VISIBLE);
	                		}
	                		if (bcc_wrapper != null)
	                		{
	                			bcc_wrapper.setVisibility(View.VISIBLE);
	                		}
		                	cc.setText(ccString);
		                }
	                	if (!bccString.equals("") && bcc_wrapper != null)
	                	{
	                		bcc_wrapper.setVisibility(View.VISIBLE);
	                	}
	                	// Bcc text is set even when empty; the wrapper stays hidden unless the
	                	// text is non-empty.
	                	bcc.setText(bccString);

	                	Log.v("contentString", contentString + "");
	                	if (contentString!=null)
	                	{
		                	
		                	// The draft HTML itself becomes emailoriginal, so it is shown in the
		                	// WebView and appended again after the user's text on send.
		                	emailoriginal = contentString;
	                	}
	                }
	                else if ("reSend".equals(sendtype))//重发
	                {
	                	// reSend: the same attachment copying as forward, but To and Cc from the
	                	// original are kept, and the quoted header is rebuilt with the subject
	                	// unshortened.
	                	content.setBackgroundColor( 0xffffffff );
	                	content.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight() / 3);
			            int al_num=intent.getIntExtra("al_num", 0);
			            JSONObject jsonObj = new JSONObject();
			            JSONArray ja = new JSONArray();
			            if (al_num > 0)
			            {
			            	try {
								jsonObj.put("al_num", al_num);
							
				            	for (int i=0;i<al_num;i++)
				            	{
				            		String attachname = intent.getStringExtra("al_filename"+(i+1));
				            		if (attachname!=null)
				            		{
				            			addattachview(attachname);
				            			jsonObj.put("al_filename"+(i+1), attachname);
				            		}
				            		String realFileName = intent.getStringExtra("al_filealias"+(i+1));
				            		if (realFileName!=null)
				            		{
				            			jsonObj.put("al_filealias"+(i+1), intent.getStringExtra("al_filealias"+(i+1)));			
				            		}
				            		String fileSize = intent.getStringExtra("al_filesize"+(i+1));
				            		if (fileSize!=null)
				            		{
				            			jsonObj.put("al_filesize"+(i+1), intent.getStringExtra("al_filesize"+(i+1)));		
				            		}
				            		ja.put(jsonObj);
				            	}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            	 attachlist.addFirst(ja);
			            }
	                	if (toStr!=null)
	                	{
	                		to.setText(toStr);
	                	}
	                	if (subjectString!=null)
		                {
		                	subject.setText(subjectString);
		                }
	                	if (!ccString.equals(""))
		                {
	                		if (tvCC != null){
	                			tvCC.setText(R.string.email_view_cc);
	                		}
	                		if (addCc != null)
	                		{
	                			addCc.setVisibility(View.VISIBLE);
	                		}
	                		if (bcc_wrapper != null)
	                		{
	                			bcc_wrapper.setVisibility(View.VISIBLE);
	                		}
	                		
		                	cc.setText(ccString);
		                }
	                	if (subjectString!=null)
		                {
		                	subject.setText(subjectString);
		                }
	                	if (subjectString!=null && subjectString.length()>3)
		                {
	                		buildhtmlcontent(fromString, toStr, ccString, dateString, subjectString);
		                }
	                }
            	}
        	} 
        	else
        	{
        		// With no source message, To is prefilled from the fromExtra extra; a missing
        		// extra sets the field empty.
        		if (to!=null)
        		{
        			to.setText(intent.getStringExtra("fromExtra"));
        		}
        	} 

        	// 处理其他应用分享过来的内容和附件
        	if (intent != null
					&& android.content.Intent.ACTION_SEND.equals(intent
							.getAction())) {
				// Share from another app: the EXTRA_STREAM file becomes an attachment, and
				// EXTRA_TEXT and EXTRA_SUBJECT replace the body and subject set above.
				Bundle bundle = intent.getExtras();
				String mimeType = intent.getType();
				Log.e("actionIntent mimeType", mimeType);
				Uri fileUri = (Uri) bundle
						.get(android.content.Intent.EXTRA_STREAM); // 得到数据的Uri（即文件的路径URI）
				String filePath = "";
				if (fileUri != null) {
					ContentResolver cr = this.getContentResolver();
					if (fileUri.getScheme().compareTo("content") == 0) { // 后缀是content
						Cursor cursor = null;
						try {
							cursor = cr.query(fileUri, new String[] {
									MediaStore.Images.ImageColumns.DATA,
									MediaStore.Images.ImageColumns._ID, }, // 查询获取数据
									null, null, null);
							// moveToFirst is false for an empty result, and the path then stays
							// empty; the finally block closes the cursor either way.
							if ((cursor != null) && (cursor.moveToFirst())) {
								filePath = cursor.getString(cursor
										.getColumnIndex(MediaStore.Images.ImageColumns.DATA)); // 得到要打开文件的路径
							}
						} finally {
							if (cursor != null) {
								cursor.close(); // 关闭游标
							}
						}
					} else if (fileUri.getScheme().compareTo("file") == 0) // 后缀是file
					{
						try {
							filePath = URLDecoder
									.decode(fileUri.toString(), "UTF-8"); // 直接利用URL解码来得到路径
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						filePath = filePath.replace("file://", "");
					}
					File file = new File(filePath);

					// A path that resolves inside this app's own data directory is not attached.
					if (!isInAppDataDir(file))
					{
					// Construct an attachment
					Attachment attachmentTemp = new Attachment();
					attachmentTemp.setFile(file);

					// Try fix thumbnail path
					if (mimeType.startsWith("image/"))
					{
						// Images get the system thumbnail path when one exists; addattachview
						// otherwise falls back to a temp-directory path.
						String thumbnailImagePath = Utils.getThumbnailPathInSystem(cr, filePath , null);
						if (thumbnailImagePath != null) {
							attachmentTemp.setThumbnailImagePath(thumbnailImagePath);
						}
					}

					// Add attachment

					addattachview(attachmentTemp);
					// Kept in both lists so the upload and the selectFileName parameter see the
					// same file.
					selectedAttachFiles.add(attachmentTemp);
	                filenames.add(attachmentTemp.getFileName());
					}
				
				}
				// content 		
				contentString = bundle.getString(android.content.Intent.EXTRA_TEXT);
				if (contentString==null)
			    {
			    	contentString = "";
			    }    	
				// subject		
				subjectString = bundle.getString(android.content.Intent.EXTRA_SUBJECT);
				if (subjectString==null)
				{
					subjectString="";
				}
				// Shared text and subject overwrite whatever the intent branches above put into
				// the body and subject.
				content.setBackgroundColor( 0xffffffff );
				content.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight() / 3);
				content.setText(contentString);
				subject.setText(subjectString);
			}

        	Log.v("emailoriginal", emailoriginal + "");
            // Loads emailoriginal with a null base URL; for a new mail it is "", and the view
            // shows nothing.
            wvemailoriginal.loadDataWithBaseURL(null, emailoriginal,"text/html", "utf-8", "");
            // Dismisses the shared custom progress dialog through Utils.init.
            Utils.init(myApplication, this).hideCustomDialog();
         
        }
        Button composeBtn = (Button)findViewById(R.id.email_compose_btnCompose);
        composeBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The toast only warns; sendEmail itself returns early when checkNetwork fails.
				if (!checkNetwork())
				{
					if (mtoast!=null)
					{
						mtoast.show();
					}
				}
				TMessage tMessage = new TMessage();
				tMessage.setTto(to.getText().toString().trim());
				tMessage.setCc(cc.getText().toString().trim());
				tMessage.setBcc(bcc.getText().toString().trim());
				tMessage.setSubject(subject.getText().toString());
				
				if (contentString!=null)
				{
					content.setText(content.getText().toString());
				}
				String etcontent = content.getText().toString();
				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'></head>");
				sb.append("<body>");
				// Text containing a newline or space goes through Utils.filter before being
				// wrapped in HTML; other text is inserted as typed.
				if(etcontent.contains("\n")|| etcontent.contains(" ")){etcontent = Utils.filter(etcontent);}
				// The user's text, two line breaks, then the quoted original, all inside one HTML
				// body that is sent as htmlbody.
				sb.append(etcontent+"<br><br>"+emailoriginal);

				sb.append("</body></html>");
			    tMessage.setContent(sb.toString());
				
				// Passes the shared filenames list; sendEmail uploads selectedAttachFiles first
				// when there are any.
				sendEmail(tMessage, filenames);
		
			}
        	
        });
        	
        // Inflated once; its TabHost later becomes the content view of listEmailAddressDialog, and
        // the three lists inside it receive the shared adapter.
        View alerView = LayoutInflater.from(this).inflate(R.layout.email_address_choose_list_alert, null);	
        emailAddressListView = (ListView)alerView.findViewById(R.id.email_address_choose_list);
        personalConcactListView = (ListView)alerView.findViewById(R.id.email_address_choose_personalcontact);
        enterpriseConcactListView = (ListView)alerView.findViewById(R.id.email_address_choose_enterprisecontact);
        Button cancelChooseBtn = (Button)alerView.findViewById(R.id.email_address_choose_list_cancelBtn);
        cancelChooseBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				hideListEmailAddressDialog();	
			}
        	
        });

        Button backBtn = (Button)alerView.findViewById(R.id.email_address_choose_list_backBtn);
		if (backBtn !=null)
		{
			backBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Common tab: back closes the dialog. Personal tab: back steps up a folder,
					// goes from a book root ("/") to the index, and closes from the index.
					// Enterprise tab: back closes at "/" and otherwise pops a parent.
					if(tabType.equals("commoncontact"))
					{
						hideListEmailAddressDialog();
					}else if(tabType.equals("personaladdressbook"))
					{
						if(personal_fullid!=null && !personal_fullid.equals("")){
							// Both book roots in the index carry fullid "/", so going back from a
							// root reloads the two-entry index.
							if(personal_fullid.equals("/")){
								personal_fullid = null;
								getpersonalcontactsindex();
							}else{
								Log.v("parentlist", parentlist + "");
								if(parentlist!=null && parentlist.size() > 0){
									Log.v("parentlist", parentlist.toString());
									if(parentlist.size() == 0){
										getpersonalcontactsindex();
									}else if(parentlist.size() > 0){
										// Pops the most recent parent id and reloads it from the
										// database with the address type of the folder being left.
										personal_fullid = parentlist.get(parentlist.size()-1);
										Log.v("return addresstype", curr_addresstype + "------------");
										getpersonalcontactsfromdb(personal_fullid, curr_addresstype);	
										parentlist.remove(parentlist.size()-1);
									}
								}
							}
						}else
						{
							hideListEmailAddressDialog();
						}
					}else if(tabType.equals("enterpriseaddressbook")){
						// Clears the group row so the parent listing does not show the child
						// folder's group address.
						emailAddress_x = "";
						if(fullid != null && fullid.equals("/")){
							hideListEmailAddressDialog();
						}else{
							if(parentlist != null && parentlist.size() > 0){
								Log.v("parentlist", parentlist.toString());
								if(parentlist.size() == 0){
									getenterprisecontactsfromdb("/");
								}else if(parentlist.size() > 0){
									// Pops the last parent; getenterprisecontactsfromdb sets
									// fullid again to the same value.
									fullid = parentlist.get(parentlist.size()-1);
									getenterprisecontactsfromdb(fullid);
									parentlist.remove(parentlist.size()-1);
								}
							} 
						}
					}
				}
			});
		}
		
        Button sureBtn = (Button)alerView.findViewById(R.id.email_address_choose_list_chooseBtn);
        // contactType is read when the button is tapped, not here, so the target is whatever the
        // last add button set.
        if (sureBtn != null && contactType != null)
        {
        	sureBtn.setOnClickListener(new View.OnClickListener()
        	{

				@Override
				public void onClick(View v)
				{
					if (contactType.equals("to"))
					{
						setContactsByType(to);
					}
					else if (contactType.equals("cc"))
					{
						setContactsByType(cc);
					}
					else
					{
						setContactsByType(bcc);
					}
					// Closes the dialog after writing the rows; their checked flags stay set until
					// the list is rebuilt.
					hideListEmailAddressDialog();
				}
        		
        	});
        }
        
        // All three tab lists share simpleAdapter, so they show the same rows; only the visible
        // tab is seen.
        if (this.simpleAdapter != null)
        {
	        emailAddressListView.setAdapter(this.simpleAdapter);
	        personalConcactListView.setAdapter(this.simpleAdapter);
	        enterpriseConcactListView.setAdapter(this.simpleAdapter);
        }
		try
		{
			if (tabHost == null)
			{
				// Tabs are added in the order of arrIcon and arrTitle; their ids are matched again
				// in onTabChanged.
				tabHost = (TabHost) alerView.findViewById(android.R.id.tabhost);
				tabHost.setup(mLocalActivityManager);
				tabHost.bringToFront();

				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				tabHost.addTab(tabHost.newTabSpec("commonContact").setContent(R.id.email_address_choose_list).setIndicator(Utils.init(myApplication, this).getTabIndicator(arrIcon[0], res.getString(arrTitle[0]))));
				
				// A non-empty configured title in myApplication replaces the default label of the
				// personal and enterprise tabs.
				tabHost.addTab(tabHost.newTabSpec("personalAddressBook").setContent(R.id.email_address_choose_personalcontact).setIndicator(Utils.init(myApplication, this).getTabIndicator(arrIcon[1], "".equals(myApplication.TM_MAIN_MENU_ADDRESS_TITLE)?res.getString(arrTitle[1]):myApplication.TM_MAIN_MENU_ADDRESS_TITLE)));
				
					tabHost.addTab(tabHost.newTabSpec("enterpriseAddressBook").setContent(R.id.email_address_choose_enterprisecontact).setIndicator(Utils.init(myApplication, this).getTabIndicator(arrIcon[2], "".equals(myApplication.TM_MAIN_MENU_ENTERPRISE_ADDRESS_TITLE)?res.getString(arrTitle[2]):myApplication.TM_MAIN_MENU_ENTERPRISE_ADDRESS_TITLE)));

				// All tab backgrounds are reset first, then tab 0 is marked as selected.
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
				{
					tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.bottom_bg);
				}

				tabHost.setCurrentTab(0);
				tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_bottom_bg);
				
				changeTabTitle(tabHost.getTabWidget().getChildAt(0), true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
         // Full-screen dialog whose content is the TabHost; showListEmailAddressDialog and
         // hideListEmailAddressDialog only show and dismiss it.
         listEmailAddressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
         if (listEmailAddressDialog!=null)
         {
        	 listEmailAddressDialog.setContentView(tabHost);
         }
		         
		// On each tab switch, styles are reset, parentlist is cleared, and the tab reloads: common
		// from the database and server, personal as the index, enterprise from the "/" rows plus
		// the server's enterprise list.
		tabHost.setOnTabChangedListener(new OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId)
			{
				for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
				{
					tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.bottom_bg);
					changeTabTitle(tabHost.getTabWidget().getChildAt(i), false);
				}
				
				changeTabTitle(tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()), true);
				tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.tab_bottom_bg);
				if (parentlist != null)
				{
					parentlist.clear();	
				}
				
				if (tabId.equals("commonContact")){
					tabType = "commoncontact";
					getContactsfromdb();
					syncCommonContacts();
				}else if(tabId.equals("personalAddressBook")){
					tabType = "personaladdressbook";
					personal_fullid = "";
					getpersonalcontactsindex();
				}else if (tabId.equals("enterpriseAddressBook"))
				{
					tabType = "enterpriseaddressbook";
					emailAddress_x = "";
					getenterprisecontactsfromdb("/");
					getEnterpriseList();
				}
			}
			});
    }
    
    /**
     * Canonical paths resolve ".." and symlinks before comparing. With data dir /data/data/app,
     * "/data/data/app/files/x" is inside, while "/data/data/app2/x" is not, because of the
     * separator check. An IOException counts as inside, so that file is not attached.
     */
    private boolean isInAppDataDir(File file)
    {
    	try
    	{
    		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
    		String path = file.getCanonicalPath();
    		return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    	}
    	catch (IOException e)
    	{
    		return true;
    	}
    }
    
    /**
     * 设置Tab标签样式
     * 
     * @param view
     * @param isSelected
     */
    private void changeTabTitle(View view, boolean isSelected)
    {
    	if (view!=null)
    	{
    		// Rows without a tab_title view are left unchanged; the selected tab gets white text
    		// and the others black.
    		TextView tabTitle = (TextView)view.findViewById(R.id.tab_title);
			if (tabTitle != null)
			{
				tabTitle.setTextColor(isSelected ? Color.WHITE : Color.BLACK);
			}
    	}
    }
    
    /**
     * Adds every locally stored email to emailList and returns that same list; an empty or null
     * result from the database leaves it as it was.
     */
    private List<String> setMultiAutoCompleteTextViewData()
    {
    	if (dbservice!=null)
		{
			List<String> emails = dbservice.listAllEmailsInLocal();
			if (emails!=null && emails.size()>0)
			{
				emailList.addAll(emails);
			}
		}
    	
    	return emailList;
    }
          
          
      /**
       * Appends each checked row's address to the field's text, skipping any address already
       * contained in it. The new text is stored in originalValue so the suggestion duplicate check
       * sees it.
       */
      private void setContactsByType(MultiAutoCompleteTextView view)
      {
    	  int len = emailAddressListViewData.size();
    	  StringBuffer emails = new StringBuffer();
    	  String content = "";
    	  String result = "";
    	  for (int i = 0; i < len; i++)
    	  {
    		  Map<String, String> map = emailAddressListViewData.get(i);
    		  // Re-read each pass but unchanged inside the loop, since the field is only set after
    		  // it.
    		  content = view.getText().toString().trim();
    		  if (map!=null)
    		  {
	    		  String checked = map.get("checked");
	    		  String address = map.get("address");
	    		  
	    		  address=address.toString().trim();
	    		  if (address.indexOf("(")>=0 && address.indexOf(")")>0){
					   address = "\""+address.substring(address.indexOf(")")+1).trim();
				   }
				   
					// An address containing "[...]" keeps everything from "[" onward; for example,
					// '"Team" [grp]' becomes '[grp]'.
					if(address.indexOf("[")>=0 && address.indexOf("]")>0){
						address = address.substring(address.indexOf("[")).trim();
					}
	    		  
	    		  // Rows that carry an "email" key, set when the stored email already had angle
	    		  // brackets, use that raw value instead of the formatted address.
	    		  if (address.indexOf("<")>=0 && address.indexOf(">")>0)
	    		  {
	    			  String email = map.get("email");
	    			  if(email!=null && !email.equals(""))
	    				  address = email;
	    		  }
	    		  // The duplicate test is a plain substring check, so an address that appears
	    		  // inside a longer one already in the field is also skipped.
	    		  if (checked!=null && checked.equals("true") && address!=null && (content==null||content.equals("")||!content.contains(address)))
	    		  {
	    			  result += address +",";
	    		  }
    		  }
    	  }
    	  
    	  if (!content.equals("") && content.lastIndexOf(",")==-1)
    	  {
    		  content += ",";
    	  }
    	  
    	  emails.append(content);
		  emails.append(result);
		  
		  originalValue = emails.toString();
		  
    	  view.setText(emails);
    	  // Moves the caret to the end of the new text.
    	  view.setSelection(originalValue.length());
      }
          
      
      /**
       * Rebuilds emailoriginal as the quoted original: a separator line, then From, To, Cc, Date
       * and Subject lines for non-empty values, then contentString. The address lines pass through
       * Utils.filter; the date and subject do not.
       */
      private void buildhtmlcontent(String fromString, String toStr , String ccString, String dateString, String subjectString){
    	  
              StringBuffer sb = new StringBuffer();
              
              // The viewport meta sizes the page to the device width for the WebView; break-all
              // wraps long unbroken strings.
              sb.append("<html><head><meta name='viewport' content='target-densitydpi=medium-dpi,width=device-width,height=device-height,initial-scale=1.0,minimum-scale=1.0' />");
			  sb.append("</head><body style='word-break:break-all'>");
			  
              sb.append("<br>----"+res.getString(R.string.mailcontent)+"----<br>");
			  if (fromString!=null && !fromString.equals("")){
				  sb.append("From: "+Utils.filter(fromString));
				 
			  }
			  
			  if (toStr!=null && !toStr.equals("")){
				  sb.append("<br>To: "+Utils.filter(toStr));
			  }
			  
			  if (ccString!=null && !ccString.equals("")){
				  sb.append("<br>Cc:"+Utils.filter(ccString));
			  }
			  if (dateString!=null && !dateString.equals("")){
				  sb.append("<br>Date: "+dateString);
			  }
			  if (subjectString!=null && !subjectString.equals("")){
				  // Skips 3 characters for a reply, 4 for a forward and none otherwise; a forward
				  // subject "Fw: Report" becomes "Report".
				  sb.append("<br>Subject: "+subjectString.substring(sendtype.equals("reply") ? 3 : sendtype.equals("forward") ? 4 : 0)+"<br><br>");
			  }

			  if (contentString != null){
			  sb.append(contentString);
			  }
			  sb.append("</body></html>");
			  
			  // Overwrites any earlier value, so for a reply or forward the quoted header replaces
			  // an empty original.
			  emailoriginal = sb.toString();
			  
          }
          
	/**
	 * 注销资源
	 */
	@Override
	protected void onDestroy()
	{
		System.out.println("EmailCompose on destroy");
		super.onDestroy();
		// References are dropped and lists cleared after super.onDestroy. Several request
		// callbacks check dbservice for null, so a late callback skips its database writes.
		if (emailAddressListView != null)
		{
			emailAddressListView = null;	
		}
		if (personalConcactListView != null)
		{
			personalConcactListView = null;
		}
			
		if (simpleAdapter != null)
		{
			simpleAdapter = null;
		}
		if (emailAddressListViewData != null)
		{
			emailAddressListViewData.clear();
			emailAddressListViewData = null;
		}
		if (enterpriseConcactListView != null)
		{
			enterpriseConcactListView = null;
		}
		if (filenames != null)
		{
			filenames.clear();
			filenames = null;
		}
		if (netdiskidlist != null)
		{
			netdiskidlist.clear();
			netdiskidlist = null;
		}
		if (attachlist != null)
		{
			attachlist.clear();
			attachlist = null;
		}
		if (dbservice != null)
		{
			dbservice = null;
		}
		if (listEmailAddressDialog != null)
		{
			listEmailAddressDialog = null;
		}
		if (emailList != null)
		{
			emailList.clear();
			emailList = null;
		}
		if (adapter != null)
		{
			adapter.clear();
			adapter = null;
		}
		Log.v("MainActivity", "onDestroy");
	}


	// 关闭时使用退出动画
    @Override
	public void finish()
	{
		// The exit animation is set right after finish so it replaces the default transition.
		super.finish();
		overridePendingTransition(R.anim.non_animation, R.anim.scale_exit);
	}
	/**
	 * Row for an attachment known only by name: a network-disk file or a source-message
	 * attachment. The icon comes from Utils.showofficefile, the tag holds the name, and delete
	 * passes that name to removeServerAttachment.
	 */
	private void addattachview(String filename)
	{
		if (filename==null || filename.equals(""))
		{
			return;
		}
		final View attachview =getLayoutInflater().inflate(R.layout.attach_container, null);
		if (attachment_container!=null && attachview!=null)
		{
			TextView tvattach = (TextView)attachview.findViewById(R.id.emailcompose_attach);
			// Caps the name width at half the display width plus 65 px; for example, a 720 px wide
			// display gives 425 px.
			tvattach.setMaxWidth(this.getWindowManager().getDefaultDisplay().getWidth()/2 + 65);
			tvattach.setText(filename);
			
			ImageView ivAttachmentImage = (ImageView)attachview.findViewById(R.id.emailcompose_attach_thumbnail);	
            ivAttachmentImage.setImageResource(Utils.showofficefile(filename));
			
			
			ImageView ivremoveattach = (ImageView)attachview.findViewById(R.id.emailcompose_del);
			
			if (ivremoveattach!=null)
			{
				ivremoveattach.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Log.v("click_btndel", "click_btndel");
						if (attachment_container!=null && attachview!=null)
						{
							attachment_container.removeView(attachview);
							removeServerAttachment((String)attachview.getTag());
						}
						
					}   	
				});
			}
			// The tag is read back by the delete button, so it must be the same name the removal
			// lookup expects.
			attachview.setTag(filename);
			attachment_container.addView(attachview);
		}
		
	}

	/**
	 * 去掉只有名称的附件（网盘文件或原邮件附件），发送和保存草稿时不再带上
	 */
	private void removeServerAttachment(String filename)
	{
		// Network-disk names are checked first, and the first match is removed from both parallel
		// lists. Otherwise the matching al_filenameN key is removed from the shared attachment
		// object, so sendEmail and saveDraft skip index N.
		int k = netdisknamelist.indexOf(filename);
		if (k >= 0)
		{
			netdisknamelist.remove(k);
			netdiskidlist.remove(k);
			return;
		}
		if (attachlist.size() > 0)
		{
			JSONObject jsonObj = ((JSONArray)attachlist.getFirst()).optJSONObject(0);
			// optInt gives 0 when al_num is missing, so the loop then does not run.
			for (int i = 1; jsonObj != null && i <= jsonObj.optInt("al_num"); i++)
			{
				if (filename.equals(jsonObj.optString("al_filename"+i)))
				{
					// Only the name key is removed; the alias and size keys stay, but senders skip
					// any index whose name is null.
					jsonObj.remove("al_filename"+i);
					break;
				}
			}
		}
	}

	/**
	 * Row for a local file: the default type icon, a 32x32 thumbnail for images, the name and the
	 * size. The tag holds the Attachment, and delete removes it from both filenames and
	 * selectedAttachFiles.
	 */
	private void addattachview(Attachment attachment)
	{
		String filename = attachment.getFileName();
		if (filename == null || filename.equals("")) { return; }
		final View attachview = getLayoutInflater().inflate(R.layout.attach_container, null);
		if (attachment_container!=null && attachview != null)
		{
			ImageView ivThumbnail = (ImageView)attachview.findViewById(R.id.emailcompose_attach_thumbnail);
			ivThumbnail.setImageResource(attachment.getDefaultImageResId());
			if (attachment.isImage())
			{
				String thumbnailImagePath = attachment.getThumbnailImagePath();
				if (thumbnailImagePath ==null || thumbnailImagePath.length() < 1)
				{
					// With no thumbnail path, one is made in the temp directory: photo.jpg gives
					// "<tmp>/.thumbnail_photo.jpg".
					String defaultThumbnailImagePath = Utils.getTmpDirectory() + "/.thumbnail_" + attachment.getFileName();
					attachment.setThumbnailImagePath(defaultThumbnailImagePath);
				}
				Bitmap bitmap = ImageLoader.getInstance().loadThumbnail(this.getContentResolver(), attachment, 32, 32);
				ivThumbnail.setImageBitmap(bitmap);
			}

			TextView tvattach = (TextView)attachview.findViewById(R.id.emailcompose_attach);
			tvattach.setMaxWidth(this.getWindowManager().getDefaultDisplay().getWidth()/2 + 65);
			tvattach.setText(filename);
			
			TextView tvattachSize = (TextView)attachview.findViewById(R.id.emailcompose_attach_size);
			tvattachSize.setText(attachment.getFileSizeStr());
			
			ImageView ivremoveattach = (ImageView)attachview.findViewById(R.id.emailcompose_del);

			if (ivremoveattach!=null)
			{
				ivremoveattach.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Log.v("click_btndel", "click_btndel");
						if (attachment_container!=null && attachview!=null)
						{
							attachment_container.removeView(attachview);
							// List.remove(Object) removes the first equal name, so with two files
							// of the same name only one entry goes.
							filenames.remove(((Attachment)(attachview.getTag())).getFileName());
							selectedAttachFiles.remove(attachview.getTag());
						}
						
					}   	
				});
			}
			attachview.setTag(attachment);
			attachment_container.addView(attachview);
		}
		
	}

	/**
	 * Shows the chooser; on the common tab it also starts a server refresh, which reloads the rows
	 * when it completes.
	 */
	private void showListEmailAddressDialog()
	{
		if (listEmailAddressDialog != null)
		{
			listEmailAddressDialog.show();
			if (tabType.equals("commoncontact"))
			{
				syncCommonContacts();
			}
		}	
	}
	
	private void hideListEmailAddressDialog()
	{
		if (listEmailAddressDialog != null)
		{
			listEmailAddressDialog.dismiss();
		}	
	}
	
	/**
	 * Posts getUserCommonContacts ordered by time. Each contact is split into insert or update by
	 * whether its email exists locally, and unknown emails are added to the search table. Each
	 * batch is written in one transaction, then the list is reloaded.
	 */
	public void syncCommonContacts()
	{
		if (!checkNetwork()) return;
    	String url = myApplication.getRequestServerUrl() +"/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type","getUserCommonContacts");
		params.put("orderby","time");
		if (myApplication.SESSIONID != null)
		{
			params.put("sessionid", myApplication.SESSIONID);
		}
		RequestTask readTask = new RequestTask(myApplication,url,null,params,new UIcallback()
		{
    		@Override
    		public void callback(String result)
    		{
    			try
    			{
    				  if ((result!=null))
    				  {
    					  // A result starting with "Error" shows the connection toast and writes
    					  // nothing.
    					  if(result.startsWith("Error") && mtoast!=null)
    					  {
    						  mtoast.setText(R.string.connect_error);
    						  mtoast.show();  
    					  }
    					  else
    					  {
	    					  JSONObject jsonObject = new JSONObject(result);
	    					  if (jsonObject !=null)
	    					  {
	    						  JSONArray contactsArray = jsonObject.getJSONArray("contacts");
	        		    		  if (contactsArray!=null && dbservice!=null){
	        		    			  List<CommonContact> contact_insert_list=new ArrayList<CommonContact>();
	        		    			  List<CommonContact> contact_update_list=new ArrayList<CommonContact>();
	        		    			  List<AddressBookSearch> addressBookSearchList = new ArrayList<AddressBookSearch>();
	        		    			  for (int i=0;i<contactsArray.length();i++){
	        		    				  JSONObject messageJSON = contactsArray.getJSONObject(i);
	        		    				  if (messageJSON!=null)
	        		    				  {
	        			                        CommonContact contact =new CommonContact();
	        			                        contact.setEmail(messageJSON.getString("email"));
	        			                        contact.setName(messageJSON.getString("name"));
	        			                        contact.setContact_time(messageJSON.getString("contact_time"));
	        			                        contact.setNumber(messageJSON.getString("number"));

	        			                        // Lookup by email decides insert or update; a
	        			                        // missing key in any contact throws and drops the
	        			                        // whole sync, because the catch is outside the loop.
	        			                        CommonContact  dcontact= dbservice.getContactByEmail(messageJSON.getString("email"));

	        			                        if (dcontact == null){
	        			                              contact_insert_list.add(contact);
	        			                        }else{
	        			                              contact_update_list.add(contact);
	        			                        }
	        			                        AddressBookSearch abs = new AddressBookSearch();
	        			                        abs.setName(messageJSON.getString("name"));
	        			                        abs.setEmail(messageJSON.getString("email"));
	        								  AddressBookSearch  addressSearch = dbservice.getAddressBookSearchByEmail(messageJSON.getString("email"));
	        			                        if (addressSearch == null){
	        			                              addressBookSearchList.add(abs);
	        			                        }
	        		    				  }
	        		    			  }

	        		    			  if (contact_insert_list!=null && contact_insert_list.size()>0)
	        		    				  dbservice.insertCommonConcactWithTransaction(contact_insert_list);
	        		    			  if (contact_update_list!=null && contact_update_list.size()>0)
	        		    				  dbservice.updateCommonConcactWithTransaction(contact_update_list);
	        		    			  if (addressBookSearchList!=null && addressBookSearchList.size()>0)
	        		    				  dbservice.insertAddressBookSearchWithTransaction(addressBookSearchList);
	        		    		  }
	        		    		  // Reloads the rows from the database so the new contacts show,
	        		    		  // replacing any checked state on this tab.
	        		    		  getContactsfromdb();
	    					  }
    					  }
    				  }
    				
    			} 
		    	catch (Exception ex)
		    	{
		    		ex.printStackTrace();
		    	}

    		}
        	
        });
        readTask.execute();
	}

	/**
	 * Three-button confirm: positive finishes, neutral saves a draft (uploading local files
	 * first), negative only dismisses. It is shown only when To, Cc, subject or body has text, so
	 * Bcc alone does not count.
	 */
	private void HintDialog(String message,  String positive, String savedraft, String negitive)
	{
		Dialog dialog = new AlertDialog.Builder(EmailComposeActivity.this).setMessage(message)
        .setTitle(res.getString(R.string.compose_warm_hint))
        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EmailComposeActivity.this.finish();	
			}   
		
       })
        .setNeutralButton(savedraft, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 实现保存草稿
				if (!checkNetwork())
				{
					// Without network the toast is shown; saveDraft itself returns early.
					if (mtoast!=null)
					{
						mtoast.show();
					}
				}
				TMessage tMessage = new TMessage();
				tMessage.setTto(to.getText().toString());
				tMessage.setCc(cc.getText().toString().trim());
				tMessage.setBcc(bcc.getText().toString().trim());
				tMessage.setSubject(subject.getText().toString());
				
				if (contentString!=null)
				{
					content.setText(content.getText().toString());
				}
				String etcontent = content.getText().toString();
				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'></head>");
				sb.append("<body>");
				if(etcontent.contains("\n")|| etcontent.contains(" ")){etcontent = Utils.filter(etcontent);}
				sb.append(etcontent+"<br><br>"+emailoriginal);

				sb.append("</body></html>");
			    tMessage.setContent(sb.toString());
				// A final copy is needed because the upload callback is an anonymous class.
				final TMessage draft = tMessage;
				// Local files are uploaded first; saveDraft runs from the callback once uploadfile
				// calls it.
				if (selectedAttachFiles.size() > 0)
				{
					uploadfile(selectedAttachFiles, new UploadfileCallback(){

						@Override
						public void callback() {
							saveDraft(draft, filenames);
						}
					});
				}
				else
				{
					saveDraft(tMessage, filenames);
				}
			}
		})
        .setNegativeButton(negitive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
 	    })
       .create();
		
		if ((to!=null && !to.getText().toString().equals(""))
				|| (cc !=null && !cc.getText().toString().equals(""))
                || (subject !=null && !subject.getText().toString().equals(""))
                || (content !=null && !content.getText().toString().equals("")))
		{
			dialog.show();
		}
		else
		{
			finish();
		}
	} 
	
    /**
     * Handles three results: picked local files or images, a camera photo, and a network-disk
     * file. Cancelled results and null data for the pickers are ignored.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null && (requestCode== MYDOCUMENT || requestCode == MYPICTURE)&& resultCode == Activity.RESULT_OK)
		{
			// The picker returns a Parcelable list under "serializableAttachments"; contains()
			// relies on Attachment equality, so a repeat pick is not added twice.
			List<Attachment> selectedFiles = data.getParcelableArrayListExtra("serializableAttachments");
			if (selectedFiles != null)
			{
				for (Attachment selectedFile : selectedFiles)
				{
					// If file isn't in list, add it
					if (!selectedAttachFiles.contains(selectedFile))
					{
						selectedAttachFiles.add(selectedFile);
						filenames.add(selectedFile.getFileName());
						addattachview(selectedFile);
					}
				}
				selectedFiles.clear();
			}
		}
		else if (requestCode == TAKEPICTURECODE && resultCode == Activity.RESULT_OK)
		{
			// The photo file at mTakePhotoPath becomes an attachment. It takes the system
			// thumbnail path when one exists, otherwise the temp-directory path, for which a 56x56
			// thumbnail is loaded.
			if (mTakePhotoPath != null && mTakePhotoPath.length() > 0 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File imageFile = new File(mTakePhotoPath);
				Attachment attachment = new Attachment();
				attachment.setFile(imageFile);
				
				String defaultThumbnailPath = Utils.getTmpDirectory() + "/.thumbnail_" + imageFile.getName();
				String thumbnailImagePath = Utils.getThumbnailPathInSystem(getContentResolver(), imageFile.getAbsolutePath() , null);
				if (thumbnailImagePath == null)
				{
					attachment.setThumbnailImagePath(defaultThumbnailPath);
					Bitmap tmp = ImageLoader.getInstance().loadThumbnail(getContentResolver(), attachment, 56, 56);
					if (tmp != null)
					{
						// The bitmap is not displayed here and is recycled at once; addattachview
						// loads its own 32x32 thumbnail.
						tmp.recycle();
					}
				}
				else
				{
					attachment.setThumbnailImagePath(thumbnailImagePath);
				}
				selectedAttachFiles.add(attachment);
				filenames.add(attachment.getFileName());
				addattachview(attachment);
			}
         
        }
        else if (data!=null && requestCode== NETDISK_ATTACHMENT && resultCode == Activity.RESULT_OK)
        {
          // A disk pick adds a row by name; the id and the name go to the same index of the two
          // parallel lists.
          String filename = data.getStringExtra("filename");					
          addattachview(filename);		      

		      String netdiskid = data.getStringExtra("netdisk_id");
		      if (netdiskid!=null && netdiskidlist!=null)
		      {
		    	  netdiskidlist.add(netdiskid);
		    	  netdisknamelist.add(filename);
		      }

        }
	}
    
    /**
     * Rebuilds the shared rows from local common contacts and skips contacts with an empty email.
     * A "checked" value of "false" makes each row a toggle in the adapter's click handler.
     */
    private void getContactsfromdb()
    {
    	if (dbservice!=null)
    	{
	    	List<CommonContact> contacts = dbservice.listAllCommonContacts();
	    	if (contacts!=null)
	    	{
	    		emailAddressListViewData.clear();
	    		for (int i=0;i<contacts.size(); i++)
	    		{
	    			if (contacts.get(i).getEmail().length() > 0)
	    			{
		    			HashMap<String,String> map = new HashMap<String, String>();
		    			
		    			String name = contacts.get(i).getName().toString().trim();		    			
		    			String email= contacts.get(i).getEmail().toString().trim();
		    			String emailAddress = getAddressName(name,email);
		    			map.put("address", emailAddress);
						// The raw email is kept when it already holds angle brackets, so
						// setContactsByType can use it as typed.
						if(email != null && email.indexOf("<")>=0 && email.indexOf(">")>0){
				    		map.put("email", email);
				    	}
		    
		    			map.put("checked", "false");
		    			map.put("hasChilds", "");
		    			emailAddressListViewData.add(map);
	    			}
	    		}
	    		simpleAdapter.notifyDataSetChanged();
	    	}
    	}
    }
    
	/**
	 * Shows the two book entries, public and personal, with fullid "/" and checked "". A click on
	 * either opens it as a folder of that type.
	 */
	private void getpersonalcontactsindex()
	{
		if (parentlist != null)
		{
			parentlist.clear();	
		}
		
		if (emailAddressListViewData != null)
		{
			emailAddressListViewData.clear();
			
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("addresstype","public");
			map.put("address",getResources().getString(R.string.commonaddresslist));
			map.put("hasChilds", "true");
			map.put("fullid", "/");
			map.put("parentfullid", "/");
			map.put("checked", ""); 
			emailAddressListViewData.add(map);
			
			
			HashMap<String,String> map1 = new HashMap<String, String>();
			map1.put("addresstype","personal");
			map1.put("address",getResources().getString(R.string.personaladdresslist));
			map1.put("hasChilds", "true");
			map1.put("fullid", "/");
			map1.put("parentfullid", "/");
			map1.put("checked", ""); 
			emailAddressListViewData.add(map1);
			
			if (personalConcactListView.getAdapter()!=null)
			{
				((EmailAddressBaseAdapter)personalConcactListView.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	private String getAddressName(String alias, String address)
	{
		String strAddress = "";
		if(alias !=null && address !=null){
            if(!alias.startsWith("\""))
                alias = "\""+alias;
            if(!alias.endsWith("\""))
                alias = alias+"\"";
            //构造成标准格式
			strAddress = alias+" <"+address+">";
            if(address.indexOf("[")>=0 && address.indexOf("]")>0){
                strAddress = alias+" "+address;
            }
            //如果address中已经有 <> 就用之前的格式
            if((address.indexOf("<")>=0 && address.indexOf(">")>0) || address.indexOf("\"")>=0){
                strAddress = address;
            }
            //去掉最后的；
            if (strAddress.endsWith(";"))
            {
            	strAddress = strAddress.substring(0, strAddress.length() - 1);
            }
        }
		
		return strAddress;
	}

	/**
	 * Lists folders, then addresses, under parentfullid for the given type; both null checks
	 * return without touching the rows.
	 */
	private void getpersonalcontactsfromdb(String parentfullid,String foldertype)
	{
		if(parentfullid==null||foldertype==null){
			return;
		}
		if (emailAddressListViewData != null && dbservice != null){  
			emailAddressListViewData.clear();
			List<AddressFolder> addressfolders = dbservice.getAddressFolderByParentfullidandFoldertype(parentfullid, foldertype);
			if(addressfolders!=null){
				for(int i=0;i<addressfolders.size();i++){
					AddressFolder folder = addressfolders.get(i);
					HashMap<String,String> map = new HashMap<String, String>();
					map.put("addresstype", foldertype);
					map.put("address", folder.getFoldername());
					map.put("hasChilds", folder.getHasChildNodes());
					map.put("fullid", folder.getFullid());
					map.put("parentfullid", folder.getParentfullid());
					map.put("checked", ""); 
					emailAddressListViewData.add(map);
				}
			}
			
			List<TAddress>  addresses = dbservice.listAddressByParentfullidAndAddresstype(parentfullid, foldertype);
			if(addresses!=null){
				for(int j=0;j<addresses.size();j++){
					TAddress address = addresses.get(j);
					String alias = address.getName().toString().trim();
					String email = address.getEmailAddress().toString().trim();
					HashMap<String,String> addressmap = new HashMap<String, String>();
					String strName = getAddressName(alias,email);
					// Address rows get addresstype "" and checked "", which the click handler
					// turns into checked "true" rather than a toggle.
					addressmap.put("addresstype", "");
					addressmap.put("address", strName);
					if(email != null && email.indexOf("<")>=0 && email.indexOf(">")>0){
				    	addressmap.put("email", email);
				    }
					addressmap.put("hasChilds", "");
					addressmap.put("fullid", address.getFullid());
					addressmap.put("checked", "");
					emailAddressListViewData.add(addressmap);
				}
			}
			// Notifies through the personal list's adapter, which is the shared simpleAdapter.
			if (personalConcactListView.getAdapter()!=null)
  		    {
  		      ((EmailAddressBaseAdapter)personalConcactListView.getAdapter()).notifyDataSetChanged();
  		    }
		}
	}	


	/**
	 * Shows the loading dialog and fetches the child folders of a personal folder, inserting or
	 * updating each by fullid. It then calls syncPersonalAddress for the same folder, which
	 * reloads the rows and hides the dialog.
	 */
	public void getpersonalchildnode(final String folderid,final String addresstype)
	{
		Utils.init(myApplication, EmailComposeActivity.this).showCustomDialog(R.string.loading);
		if (!checkNetwork())
		{
			Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
		}
    	String url = myApplication.getRequestServerUrl() +"/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type","getChildNode");
		params.put("curfoldertype", "personal");
		if(folderid!=null){
			params.put("folderid", folderid);
		}
		if(addresstype!=null){
			params.put("foldertype",addresstype);
		}	
		params.put("sessionid", myApplication.SESSIONID);
		RequestTask readTask = new RequestTask(myApplication,url,null,params,new UIcallback()
		{
			@Override
			public void callback(String result)
			{
				try
				{
					if ((result != null))
					{
						if(result.startsWith("Error") && mtoast!=null)
						{
							mtoast.setText(R.string.connect_error);
							mtoast.show();  
							Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
						}
						else
						{
    						JSONObject jsonObject = new JSONObject(result);
    						
    						if (jsonObject != null)
    						{
    							// A ret_code of 2 ends the chain here with the loading dialog
    							// hidden.
    							if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 2 )
    							{
    								Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
    							}
    							else
    							{
	        		    		  JSONArray folderListArray = jsonObject.getJSONArray("treeNodes");
	        		    		  
	        		    		  if (folderListArray!=null)
	        		    		  {
	        		    			  for (int i=0;i<folderListArray.length();i++)
	        		    			  {
		        		    				JSONObject folderJSON = folderListArray.getJSONObject(i);
		        		    				AddressFolder addressFolder = new AddressFolder();
		        		    				addressFolder.setCurfoldertype("personal");
		        		    				addressFolder.setDataType(folderJSON.getString("dataType"));
		        		    				addressFolder.setFoldername(folderJSON.getString("foldername"));
		        		    				addressFolder.setFoldertype(folderJSON.getString("foldertype"));
		        		    				addressFolder.setFullid(folderJSON.getString("fullid"));
		        		    				addressFolder.setFullname(folderJSON.getString("fullname"));
		        		    				addressFolder.setHasChildNodes(folderJSON.getString("hasChildNodes"));
		        		    				addressFolder.setParentfullid(folderJSON.getString("parentfullid"));
		        		    				
		        		    				if( dbservice != null)
		        		    				{
		        		    					AddressFolder addressfolder = dbservice.getAddressFolderByFullid(folderJSON.getString("fullid"));
		        		    					if(addressfolder==null){
		        		    						dbservice.insertAddressFolder(addressFolder);
		        		    					}else{
		        		    						dbservice.updateAddressFolder(addressFolder);
		        		    					}
		        		    				}
	        		    			  }
	        		    			  Log.v("node endtime", Calendar.getInstance().getTime().toLocaleString());
	        		    			  // Addresses are fetched only after the folders are stored,
	        		    			  // so the final reload sees both.
	        		    			  syncPersonalAddress(folderid,addresstype);
	        		    		  }
    							}
    						}
						}
					}
				} catch (JSONException e) {				
					Log.i("MainActivity", "syncPersonalAddressHandler-"+e.getMessage());

				}
			}
			
		});
		readTask.execute();
	}
	
	/**
	 * Fetches the addresses of a personal folder, sorts them into insert or update by id, and adds
	 * unknown emails to the search table. It then reloads that folder from the database and hides
	 * the loading dialog.
	 */
	public void syncPersonalAddress(final String folderid,final String addresstype)
	{
		if (!checkNetwork())
		{
			Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
		}
    	String url = myApplication.getRequestServerUrl() +"/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type","getaddresslist");
		params.put("curfoldertype", "personal");
		if(folderid!=null){
			params.put("folderid", folderid);
		}
		if(addresstype!=null){
			params.put("foldertype",addresstype);
		}	
		params.put("sessionid", myApplication.SESSIONID);
		RequestTask readTask = new RequestTask(myApplication,url,null,params,new UIcallback()
		{
			@Override
			public void callback(String result)
			{
				try
				{
					if ((result != null))
					{
						if(result.startsWith("Error") && mtoast!=null)
						{
							mtoast.setText(R.string.connect_error);
							mtoast.show();  
							Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
						}
						else
						{
    						JSONObject jsonObject = new JSONObject(result);
    						if (jsonObject != null)
    						{
    							if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 2 )
    							{
    								Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
    							}
    							else
    							{								
	        		    		  JSONArray addressListArray = jsonObject.getJSONArray("addresslist");
	
	        		    		  if (addressListArray!=null && dbservice != null)
	        		    		  {
	        		    			  List<TAddress>  address_update_list=new ArrayList<TAddress>();
	        		    			  List<TAddress>  address_insert_list=new ArrayList<TAddress>();
	        		    			  List<AddressBookSearch> addressBookSearchList= new ArrayList<AddressBookSearch>();
	        		    			  Log.v("child starttime", Calendar.getInstance().getTime().toLocaleString());
	        		    			  	for (int i=0;i<addressListArray.length();i++)
	        		    			  	{
		        		    				JSONObject addressJSON= addressListArray.getJSONObject(i);
	        			                    if (addressJSON!=null)
	        			                    {
		        			                    TAddress address =new TAddress();
		        			                    address.setAddress(addressJSON.getString("Address"));
		        			                    address.setCity(addressJSON.getString("City"));
		        			                    address.setCountry(addressJSON.getString("Country"));
		        			                    address.setDepartment(addressJSON.getString("Department"));
		        			                    address.setEmailAddress(addressJSON.getString("EmailAddress"));
		        			                    address.setEmailAddressAndName(addressJSON.getString("EmailAddress_x"));
		        			                    address.setEmployment(addressJSON.getString("Employment"));
		        			                    address.setFirstName(addressJSON.getString("First_name"));
		        			                    address.setJid(addressJSON.getString("Jid"));
		        			                    address.setLastName(addressJSON.getString("Last_name"));
		        			                    address.setMobile(addressJSON.getString("Mobile"));
		        			                    address.setName(addressJSON.getString("Name"));
		        			                    address.setOrganization(addressJSON.getString("Organization"));
		        			                    address.setPostalcode(addressJSON.getString("Postalcode"));
		        			                    address.setStateProvince(addressJSON.getString("State_province"));
		        			                    address.setTelephone(addressJSON.getString("Telephone"));	
		        			                    address.setFullid(addressJSON.getString("fullid"));
		        			                    address.setParentfullid(addressJSON.getString("parentfullid"));
		        			                    // The type is taken from curr_addresstype, not from
		        			                    // the addresstype argument sent in the request.
		        			                    address.setAddresstype(curr_addresstype);
		        			                    address.setId(addressJSON.getString("id"));
		        			                    TAddress addr =  dbservice.getAddressById(addressJSON.getString("id"));
		        			                    if (addr==null){
		        			                          address_insert_list.add(address);
		        			                    }else{
		        			                          address_update_list.add(address);
		        			                    }
		        			                    AddressBookSearch abs = new AddressBookSearch();
		        			                    abs.setName(addressJSON.getString("Name"));
		        			                    abs.setEmail(addressJSON.getString("EmailAddress"));
		        			                    AddressBookSearch addressSearch = dbservice.getAddressBookSearchByEmail(addressJSON.getString("EmailAddress"));
		        			                    if (addressSearch == null){
		        			                          addressBookSearchList.add(abs);
		        			                     }
	        			                    }
	        		    				 }
		        		    			  if(address_insert_list!=null&&address_insert_list.size()>0){
		        		    				  dbservice.insertAddressWithTransaction(address_insert_list);
		        		    			 }
		        		    			 if(address_update_list!=null&&address_update_list.size()>0){
		        		    				  dbservice.updateAddressWithTransaction(address_update_list);
		        		    			 }
		        		    			  if (addressBookSearchList!=null && addressBookSearchList.size()>0)
						                    {
						                        dbservice.insertAddressBookSearchWithTransaction(addressBookSearchList);
						                    }
	        		    			  // Reloaded with the request's folder id and type, so the
	        		    			  // rows show what was just stored.
	        		    			  getpersonalcontactsfromdb(folderid,addresstype);
	        		    		  }
	        		    		  Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
    							}
    						}
						}
					}
				} catch (JSONException e) {				
					Log.i("PersonalAddressListActivity", "syncPersonalAddressHandler-"+e.getMessage());
				}

			}
			
		});
		readTask.execute();
	}

	/**
	 * Stores a nested folder tree. It upserts the addressList by id, then inserts each folder in
	 * folderList that is absent by fullid, and recurses into that folder's JSON. Each level must
	 * carry both arrays, since a missing key throws and the catch ends the whole walk.
	 */
	public void insertSyncPersonAddress(JSONObject jsonObject)
	{
		try
		{
			JSONArray folderListArray = jsonObject.getJSONArray("folderList");
        	JSONArray addressListArray = jsonObject.getJSONArray("addressList");
        	if(addressListArray!=null&&addressListArray.length()>0){

	        	for (int i=0;i<addressListArray.length();i++)
	        	{
					JSONObject addressJSON = addressListArray.getJSONObject(i);
					TAddress address = new TAddress();
					address.setAddress(addressJSON.getString("Address"));
					address.setCity(addressJSON.getString("City"));
					address.setCountry(addressJSON.getString("Country"));
					address.setDepartment(addressJSON.getString("Department"));
					address.setEmailAddress(addressJSON.getString("EmailAddress"));
					address.setEmailAddressAndName(addressJSON.getString("EmailAddress_x"));
					address.setEmployment(addressJSON.getString("Employment"));
					address.setFirstName(addressJSON.getString("First_name"));
					address.setJid(addressJSON.getString("Jid"));
					address.setLastName(addressJSON.getString("Last_name"));
					address.setMobile(addressJSON.getString("Mobile"));
					address.setName(addressJSON.getString("Name"));
					address.setOrganization(addressJSON.getString("Organization"));
					address.setPostalcode(addressJSON.getString("Postalcode"));
					address.setStateProvince(addressJSON.getString("State_province"));
					address.setTelephone(addressJSON.getString("Telephone"));	
					address.setFullid(addressJSON.getString("fullid"));
					address.setParentfullid(addressJSON.getString("parentfullid"));
					address.setId(addressJSON.getString("id"));

					if( dbservice != null)
    				{
    					TAddress addr = dbservice.getAddressById(addressJSON.getString("id"));
    					if(addr==null){
    						dbservice.insertAddress(address);
    					}else{
    						dbservice.updateAddress(address);
    					}
	        		}
	        	}
        	}
        	if(folderListArray!=null&&folderListArray.length()>0){

	        	for (int i=0;i<folderListArray.length();i++)
				{
					JSONObject folderJSON = folderListArray.getJSONObject(i);
					AddressFolder addressFolder = new AddressFolder();
					addressFolder.setCurfoldertype("personal");
					addressFolder.setDataType(folderJSON.getString("dataType"));
					addressFolder.setFoldername(folderJSON.getString("foldername"));
					addressFolder.setFoldertype(folderJSON.getString("foldertype"));
					addressFolder.setFullid(folderJSON.getString("fullid"));
					addressFolder.setFullname(folderJSON.getString("fullname"));
					addressFolder.setHasChildNodes(folderJSON.getString("hasChildNodes"));
					addressFolder.setParentfullid(folderJSON.getString("parentfullid"));
					
					if( dbservice != null)
    				{
						AddressFolder addressfolder = dbservice.getAddressFolderByFullid(folderJSON.getString("fullid"));
						// Folders already present are left unchanged; only addresses are updated.
						if(addressfolder==null){
							dbservice.insertAddressFolder(addressFolder);
						}
    				}
					
					// 递归处理子文件夹
					insertSyncPersonAddress(folderJSON);

				}
        	} 
			
		} catch (Exception ex)
		{
		    Log.v("insertSyncPersonAddress", ex.getMessage());
		}
	}
	
	/**
	 * Fetches the sub-departments of an enterprise folder and upserts each by fullid, then calls
	 * getOrgList for the same department to fetch its members.
	 */
	private void getTreeOrgFolder(final String departmentid, final String enterpriseid)
	{
		Utils.init(myApplication, EmailComposeActivity.this).showCustomDialog(R.string.loading);
		if (!checkNetwork())
		{
			Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
		} else
		{
			String url = myApplication.getRequestServerUrl() +"/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", "getTreeOrgFolder");
			if(enterpriseid!=null){
				params.put("enterpriseid", enterpriseid);
			}
			if(departmentid!=null){
				params.put("departmentid", departmentid);
			}	
			params.put("sessionid", myApplication.SESSIONID);
			RequestTask task = new RequestTask(myApplication, url, null, params, new UIcallback()
			{
				@Override
				public void callback(String result)
				{
					try
					{
						if ((result != null))
						{
							if (result.startsWith("Error") && mtoast != null)
							{
								mtoast.setText(R.string.connect_error);
								mtoast.show();
								Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
							} else
							{
								JSONObject jsonObject = new JSONObject(result);

								if (jsonObject != null)
								{
									if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 2)
									{
										Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
									} else
									{
										JSONArray jsonArray = jsonObject.getJSONArray("folderlist");
										if (jsonArray != null)
										{
											for (int i = 0; i < jsonArray.length(); i++)
											{
												JSONObject folderJSON = jsonArray.getJSONObject(i);
												
												EnterpriseAddressFolder enterpriseAddressFolder = new EnterpriseAddressFolder();
												enterpriseAddressFolder.setEnterpriseid(folderJSON.getString("enterpriseid"));
												enterpriseAddressFolder.setParentfullid(folderJSON.getString("parentfullid"));
												enterpriseAddressFolder.setFullid(folderJSON.getString("fullid"));
												enterpriseAddressFolder.setHasChildNodes(folderJSON.getString("hasChildNodes"));
												enterpriseAddressFolder.setName(folderJSON.getString("Name"));
												enterpriseAddressFolder.setEmailAddress(folderJSON.getString("EmailAddress_x"));
												
												if (dbservice != null)
												{
													EnterpriseAddressFolder addressfolder = dbservice.getEnterpriseAddressFolderByFullId(folderJSON.getString("fullid"));
			        		    					if(addressfolder==null){
			        		    						dbservice.insertEnterpriseAddressFolder(enterpriseAddressFolder);
			        		    					}else{
			        		    						dbservice.updateEnterpriseAddressFolder(enterpriseAddressFolder);
			        		    					}
												}

											}
											// Runs only after the folder list is stored, so the
											// reload in getOrgList lists both folders and people.
											getOrgList(departmentid,enterpriseid);
										}
									}
								}
							}
						}
					} catch (JSONException e)
					{
						Log.v("TMAndroid", "EmailComposeActivity", e);
					}
				}
			});
			task.execute();
		}
	}
	
	/**
	 * Fetches one page of members of a department: start is startnum and limit is
	 * myApplication.LoadMoreSize. Each member is upserted by email and unknown emails go to the
	 * search table, then the folder in fullid is reloaded.
	 */
	private void getOrgList(final String departmentid, final String enterpriseid)
	{
		if (!checkNetwork())
		{
			Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
		} else
		{
			String url = myApplication.getRequestServerUrl() +"/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", "getorglist");
			
			if(enterpriseid!=null){
				params.put("enterpriseid", enterpriseid);
			}
			if(departmentid!=null){
				params.put("departmentid", departmentid);
			}	
			params.put("start", String.valueOf(startnum));
			params.put("limit", myApplication.LoadMoreSize);
			params.put("sessionid", myApplication.SESSIONID);
			RequestTask task = new RequestTask(myApplication, url, null, params, new UIcallback()
			{
				@Override
				public void callback(String result)
				{
					try
					{
						if ((result != null))
						{
							if (result.startsWith("Error") && mtoast != null)
							{
								mtoast.setText(R.string.connect_error);
								mtoast.show();
								Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
							} else
							{
								JSONObject jsonObject = new JSONObject(result);

								if (jsonObject != null)
								{
									if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 2)
									{
										Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
									} else
									{
										JSONArray jsonArray = jsonObject.getJSONArray("ou");
										if (jsonArray != null)
										{
											List<AddressBookSearch> addressBookSearchList= new ArrayList<AddressBookSearch>();
											for (int i = 0; i < jsonArray.length(); i++)
											{
												JSONObject addressJSON = jsonArray.getJSONObject(i);
												if (addressJSON!=null)
												{
													EnterpriseAddress enterpriseAddress= new EnterpriseAddress();
													enterpriseAddress.setEmail(addressJSON.getString("email"));
													enterpriseAddress.setEnterpriseid(addressJSON.getString("strEnterpriseId"));
													enterpriseAddress.setFullid(addressJSON.getString("departmentFullId"));
													enterpriseAddress.setName(addressJSON.getString("name"));
													enterpriseAddress.setFirstname(addressJSON.getString("first_name"));
													enterpriseAddress.setLastname(addressJSON.getString("last_name"));
													enterpriseAddress.setMobile(addressJSON.getString("mobile"));
													enterpriseAddress.setTelephone(addressJSON.getString("telephone"));
													enterpriseAddress.setPostalcode(addressJSON.getString("postalcode"));
													enterpriseAddress.setCountry(addressJSON.getString("country"));
													enterpriseAddress.setProvince(addressJSON.getString("state_province"));
													enterpriseAddress.setCity(addressJSON.getString("city"));
													enterpriseAddress.setOrganization(addressJSON.getString("organization"));
													enterpriseAddress.setDepartment(addressJSON.getString("department"));
													enterpriseAddress.setEmployment(addressJSON.getString("employment"));
													enterpriseAddress.setAddress(addressJSON.getString("address"));
													if( dbservice != null)
													{
														// Members are matched by email, so two entries
														// sharing an email update one record.
														EnterpriseAddress addr =  dbservice.getEnterpriseAddressByEmail(addressJSON.getString("email"));
						    		    				if(addr == null){
						    		    					dbservice.insertEnterpriseAddress(enterpriseAddress);
						    		    				}else{
						    		    					dbservice.updateEnterpriseAddress(enterpriseAddress);
						    		    				}
					        		    			}
						                    AddressBookSearch abs = new AddressBookSearch();
						                    abs.setName(addressJSON.getString("name"));
						                    abs.setEmail(addressJSON.getString("email"));
						                    AddressBookSearch addressSearch = dbservice.getAddressBookSearchByEmail(addressJSON.getString("email"));
						                    if (addressSearch == null){
						                        addressBookSearchList.add(abs);
						                    }
												}
											}
											if (addressBookSearchList!=null && addressBookSearchList.size()>0)
						                    {
						                        dbservice.insertAddressBookSearchWithTransaction(addressBookSearchList);
						                    }
											// Reloads fullid, which a back press or another click
											// may have changed since the request was made.
											getenterprisecontactsfromdb(fullid);
										}
										Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
									}
								}
							}
						}
					} catch (JSONException e)
					{
						Log.v("TMAndroid", "EmailComposeActivity", e);
					}
				}
			});
			task.execute();
		}
	}
	
	/**
	 * Sets fullid to parentfullid, then lists an optional group row, the sub-folders with
	 * addresstype "enterprise", and the members formatted by getAddressName.
	 */
	private void getenterprisecontactsfromdb(String parentfullid)
	{
		if(emailAddressListViewData!=null&&dbservice!=null&&parentfullid!=null){
			fullid = parentfullid;
			emailAddressListViewData.clear();
			List<EnterpriseAddressFolder> addressfolders = dbservice.getEnterpriseAddressFolderByParentFullId(parentfullid);
			HashMap<String,String> map1 = new HashMap<String, String>();

			// The group row has addresstype "" and checked "", so a click marks it checked like a
			// contact; hasChilds "group" picks its icon.
			if(!emailAddress_x.equals("")){
				map1.put("fullid", "");
				map1.put("addresstype","");
				map1.put("address",emailAddress_x);
				map1.put("hasChilds", "group");
				map1.put("checked", ""); 
				emailAddressListViewData.add(map1);
				
			}
			
        	if(addressfolders!=null&&addressfolders.size()>0){
	        	for(int i=0;i<addressfolders.size();i++){
					EnterpriseAddressFolder folder = addressfolders.get(i);
					HashMap<String,String> map = new HashMap<String, String>();
					map.put("addresstype", "enterprise");
					map.put("emailaddress", folder.getEmailAddress());
					map.put("address", folder.getName());
					map.put("fullid", folder.getFullid());	
					map.put("parentfullid", folder.getParentfullid());
					map.put("enterpriseid", folder.getEnterpriseid());
					map.put("hasChilds", folder.getHasChildNodes());
					map.put("checked", "");
					emailAddressListViewData.add(map);
				}
        	}
        	// Members come from the local database only; getOrgList fills it from the server.
        	List<EnterpriseAddress> addresses = dbservice.getEnterpriseAddressByFolderFullid(parentfullid);
        	if(addresses!=null&&addresses.size()>0){
	        	for(int j=0;j<addresses.size();j++){
					EnterpriseAddress address = addresses.get(j);
					HashMap<String,String> addressmap = new HashMap<String, String>();
					String alias = address.getName().toString().trim();
					String email = address.getEmail().toString().trim();
					String emailAddress = getAddressName(alias,email);
					addressmap.put("fullid", address.getFullid());
					addressmap.put("addresstype", "");
					addressmap.put("address", emailAddress);
					if(email != null && email.indexOf("<")>=0 && email.indexOf(">")>0){
			    		addressmap.put("email", email);
			    	}
					addressmap.put("hasChilds", "");
					addressmap.put("checked", "");
					emailAddressListViewData.add(addressmap);
				}
        	}
        	if (enterpriseConcactListView.getAdapter()!=null)
		      {
		      	((EmailAddressBaseAdapter)enterpriseConcactListView.getAdapter()).notifyDataSetChanged();
		      }
			}
	}

	/**
	 * Fetches the enterprises visible to the user and upserts each as a folder by fullid, then
	 * reloads the "/" listing so they show as top-level rows.
	 */
	private void getEnterpriseList()
	{
		if (!checkNetwork()) return;
		String url = myApplication.getRequestServerUrl() +"/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "getEnterpriseList");
		params.put("sessionid", myApplication.SESSIONID);
		params.put("manageable", "false");
		RequestTask task = new RequestTask(myApplication, url, null, params, new UIcallback()
		{
			@Override
			public void callback(String result)
			{
				try
				{
					if ((result != null))
					{
						if (result.startsWith("Error") && mtoast != null)
						{
							mtoast.setText(R.string.connect_error);
							mtoast.show();
						} else
						{
							JSONObject jsonObject = new JSONObject(result);

							if (jsonObject != null)
							{
								// Proceeds when ret_code is absent or anything other than 2.
								if (jsonObject.isNull("ret_code") || jsonObject.getInt("ret_code") != 2 )
								{
								  JSONArray jsonArray  =jsonObject.getJSONArray("enterpriseList");
		  		    		  if(jsonArray!=null&&jsonArray.length()>0){
		    		    			  for (int i=0;i<jsonArray.length();i++){
		    		    				JSONObject addressJSON = jsonArray.getJSONObject(i);
		    		    				Log.i("TMAndroid", addressJSON.toString());
		    		    				EnterpriseAddressFolder enterpriseAddressFolder = new EnterpriseAddressFolder();
		    		    				enterpriseAddressFolder.setEnterpriseid(addressJSON.getString("enterpriseid"));
		    		    				enterpriseAddressFolder.setParentfullid(addressJSON.getString("parentfullid"));
		    		    				enterpriseAddressFolder.setFullid(addressJSON.getString("fullid"));
		    		    				enterpriseAddressFolder.setHasChildNodes(addressJSON.getString("hasChildNodes"));
		    		    				enterpriseAddressFolder.setName(addressJSON.getString("Name"));
		    		    				enterpriseAddressFolder.setEmailAddress(addressJSON.getString("EmailAddress"));
		    		    				if(dbservice!=null)
		    		    				{
		    		    					EnterpriseAddressFolder addressfolder = dbservice.getEnterpriseAddressFolderByFullId(addressJSON.getString("fullid"));
		        		    					if(addressfolder==null){
		        		    						dbservice.insertEnterpriseAddressFolder(enterpriseAddressFolder);
		        		    					}else{
		        		    						
		        		    						dbservice.updateEnterpriseAddressFolder(enterpriseAddressFolder);
		        		    					}
		    		    				}

		    		    			  }
		  		    		  }
		  		    		  Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
		  		    		  getenterprisecontactsfromdb("/");
								}
								
							}
						}
					}
				} catch (JSONException e)
				{
					Log.v("TMAndroid", "EmailComposeActivity", e);
				}
			}
		});
		task.execute();
	}
	
	/**
	 * 发送邮件
	 * @param tmessage
	 * @param filenames
	 */
	public void sendEmail(final TMessage tmessage, final List<String> filenames)
	{
		// Without network nothing is sent and no message is shown here.
		if (!checkNetwork())
		{
			return;
		}
		final String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		final HashMap<String, String> params = new HashMap<String, String>();
		String tto = tmessage.getTto();
		String tCc = tmessage.getCc();
		String tBcc = tmessage.getBcc();
		String tsubject = tmessage.getSubject();
		String tcontent = tmessage.getContent();
		params.put("type", "sendmail");
		
		// The sendtype and message_id_org parameters tie a reply or forward to its source message.
		if (sendtype!=null)
		{
			params.put("sendtype", sendtype);
		}
		if (message_id_org!=null)
		{
			params.put("message_id_org", message_id_org);
		}
		if (msgtid!=null && !msgtid.equals(""))
		{
			params.put("msgtid", msgtid);
		}
		params.put("supportflash", "true");
		if (tto!=null)
		{
			params.put("to", tto);
		}
		if (tCc!=null)
		{
			params.put("cc", tCc);
		}
		if (tBcc!=null)
		{
			params.put("bcc", tBcc);
		}
		// The presence check is on the subject field, but the value sent is the subject stored in
		// the message.
		if(subject!=null)
		{
			params.put("subject", tsubject);
		}
		if (tcontent!=null)
		{
			params.put("htmlbody", tcontent);
		}
		params.put("uploadall", "true");
		// 添加网盘附件
		if (netdiskidlist!=null && netdiskidlist.size()>0)
		{
			// Disk files are numbered from 0, netdisk_id0 up to netdisk_id(n-1), with netdisk_num
			// set to n.
			params.put("netdisk_num", String.valueOf(netdiskidlist.size()));
			for (int k = 0; k < netdiskidlist.size(); k++){
				params.put("netdisk_id"+k, netdiskidlist.get(k));
			}
		}
		// Local files are uploaded first; the request is built and sent from the upload callback.
		if (selectedAttachFiles.size() > 0)
		{
			uploadfile(selectedAttachFiles, new UploadfileCallback(){

				@Override
				public void callback() {
					
					sendEmail(filenames, url, params);
				}
				
			});
		}
		else
		{
			sendEmail(filenames, url, params);
		}
	}
	
	/**
	 * Adds the local names and the surviving server attachments to the request, shows the send
	 * progress dialog, and posts it. On success it deletes the local draft copy, when the source
	 * was one, and closes the screen.
	 */
	private void sendEmail(List<String> attachFileNames ,String requestUrl, HashMap<String, String> requestParams)
	{
		if (attachFileNames.size()>0)
		{
			// Names are joined with ':'; ["a.txt", "b.png"] gives "a.txt:b.png".
			String temp = "";
			for (int i = 0; i < attachFileNames.size(); i++){
				temp += attachFileNames.get(i)+":";
			}
			if (temp.length()>0)
			{
				temp = temp.substring(0, temp.length()-1);
			}
			requestParams.put("selectFileName", temp);
		}

		try {
			//添加服务端存储的附件
            if (attachlist!=null && attachlist.size()>0)
            {
    			JSONArray ja = (JSONArray)attachlist.getFirst();
    			if (ja!=null && ja.length()>0)
    			{
	            	// Renumbers the surviving server attachments from 1. With three where #2 was
	            	// removed, keys 1 and 3 are sent as 1 and 2, and al_num ends at 2.
	            	int n = 0;
	            	for( int j=0 ;j<ja.length();j++) {
	                    JSONObject jsonObj = ja.getJSONObject(j);
	                    if (jsonObj.isNull("al_filename"+(j+1))) continue;	// 已被移除
	                    n++;
	                    requestParams.put("al_filename"+n,  jsonObj.getString("al_filename"+(j+1)));	
	                    requestParams.put("al_filealias"+n,   jsonObj.getString("al_filealias"+(j+1)));	
	                    requestParams.put("al_filesize"+n,   jsonObj.getString("al_filesize"+(j+1)));
	                    // Written on each kept entry, so the last write holds the final count; if
	                    // none remain, al_num is not sent.
	                    requestParams.put("al_num",String.valueOf(n));		  
	            	}
    			}
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParams.put("savesend", "true");
		requestParams.put("sessionid", myApplication.SESSIONID);
		Utils.init(myApplication, EmailComposeActivity.this).showCustomDialog(R.string.email_compose_send_progress_text);
		Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR,32127, "发送邮件请求url："+requestUrl);
		Log.e(getClass().getName(),"发送邮件请求url："+requestUrl);
		RequestTask task = new RequestTask(myApplication,requestUrl,null,requestParams,new UIcallback()
		{
			@Override
			public void callback(String result)
			{
				try
				{
					if ((result!=null))
					{
						// An "Error" result logs the failure, hides the progress dialog, and shows
						// the connection and send-failed toasts in turn.
						if(result.startsWith("Error") && mtoast!=null)
						{
						    Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR,321771, "发送邮件失败,发件人:"+myApplication.currentLoginAccount+"  收件人:"+to.getText().toString().trim()+"  主题:"+subject.getText().toString());
							mtoast.setText(R.string.connect_error);
							mtoast.show();  
							Utils.init(myApplication, EmailComposeActivity.instance).hideCustomDialog();
							if (mtoast != null)
							{
								mtoast.setText(R.string.send_fail);	
								mtoast.show();  
							}
							
						}
						else
						{
    						JSONObject jsonObject=new JSONObject(result);

    						if (jsonObject != null)
    						{
    							if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 2 )
    							{
    								Utils.init(myApplication, EmailComposeActivity.instance).hideCustomDialog();
    							}
							    else
							    {
							    	// Any success value other than "true" is reported with the
							    	// entertoaddress message.
							    	if (jsonObject.getString("success").equals("true"))
								    {
								    	Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE,321796, "成功发送邮件,发件人:"+myApplication.currentLoginAccount+"  收件人:"+to.getText().toString().trim()+"  主题:"+subject.getText().toString());
										if(mtoast!=null)
										{
											mtoast.setText(R.string.email_compose_sendemail_success);	
											mtoast.show();  
										}
										// a sent draft leaves the drafts folder, as on the server
										TMessage draft = dbservice.getMessageById(message_id_org);
										if (draft != null && "draft".equals(draft.getMbtype()))
										{
											dbservice.deleteMessageById(message_id_org);
											EmailListFragment.deleteCurrentViewMessageFlag = true;
										}
			                             // The screen closes only on success, so failures leave
			                             // the typed mail in place.
			                             EmailComposeActivity.this.finish();
							        }
									else if(mtoast!=null)
									{
										mtoast.setText(R.string.entertoaddress);	
										mtoast.show();  
									}
							        Utils.init(myApplication, EmailComposeActivity.this).hideCustomDialog();
							    }
    						}
						}
					}
				}
				catch (JSONException e)
				{
					Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR,321815, e);
				}
			}
			
		});
         task.execute();
    }
          
	/**
     * 保存草稿
     * @param tmessage
     * @param filenames
     */
	public void saveDraft(final TMessage tmessage, List<String> filenames)
	{
		// Builds a savedraft request like sendEmail but with mbtype "draft" and message_id_org as
		// msgid. Success broadcasts UPDATENEWCOUNTS, shows a toast and closes the screen.
		if (!checkNetwork()) return;
		String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		Utils.init(myApplication, EmailComposeActivity.this).showCustomDialog(R.string.email_compose_save_progress_text);
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("type", "savedraft");
    	if (message_id_org!=null)
		{
			params.put("msgid", message_id_org);
		}
		
        final String tto = tmessage.getTto();
        String tCc = tmessage.getCc();
        String tBcc = tmessage.getBcc();
        final String subject = tmessage.getSubject();
        
        String curmbtype = "draft";
        params.put("mbtype", curmbtype);
        String htmlbody = tmessage.getContent();
        
        if (tto!=null)
		{
			params.put("to", tto);
		}
		if (tCc!=null)
		{
			params.put("cc", tCc);
		}
		if (tBcc!=null)
		{
			params.put("bcc", tBcc);
		}
		if(subject!=null)
		{
			params.put("subject", subject);
		}
		if (htmlbody!=null)
		{
			params.put("htmlbody", htmlbody);
		}
		

		// 添加网盘附件
		if (netdiskidlist!=null && netdiskidlist.size()>0)
		{
			params.put("netdisk_num", String.valueOf(netdiskidlist.size()));
			for (int k = 0; k < netdiskidlist.size(); k++)
			{
				params.put("netdisk_id"+k, netdiskidlist.get(k));
			}
		}
		
		if (filenames!=null && filenames.size()>0)
		{
			String temp = "";
			for (int i = 0; i < filenames.size(); i++){
				temp += filenames.get(i)+":";
			}
			if (temp.length()>0)
			{
				temp = temp.substring(0, temp.length()-1);
			}
			params.put("selectFileName", temp);
		}
		   
		try {
			// The same renumbering as in sendEmail: removed server attachments are skipped and the
			// rest are numbered from 1.
			if (attachlist!=null && attachlist.size()>0){
				JSONArray ja = (JSONArray)attachlist.getFirst();
				if (ja!=null && ja.length()>0){
					int n = 0;
					for( int j=0 ;j<ja.length();j++) {
				        JSONObject jsonObj = ja.getJSONObject(j);
				        if (jsonObj.isNull("al_filename"+(j+1))) continue;	// 已被移除
				        n++;
				        params.put("al_filename"+n,  jsonObj.getString("al_filename"+(j+1)));	
				        params.put("al_filealias"+n,   jsonObj.getString("al_filealias"+(j+1)));	
				        params.put("al_filesize"+n,   jsonObj.getString("al_filesize"+(j+1)));
				        params.put("al_num",String.valueOf(n));		  
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("savesend", "true");
		params.put("supportflash", "true");
    	
    	params.put("sessionid", myApplication.SESSIONID);
    	RequestTask task = new RequestTask(myApplication,url,null,params,new UIcallback()
		{
			@Override
			public void callback(String result)
			{
				 try {
					if ((result!=null))
					{
						// An "Error" result logs, hides the dialog and shows both the connection
						// toast and a long failure toast.
						if(result.startsWith("Error") && mtoast!=null)
						{
							Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR,321906, "保存草稿失败,发件人:"+myApplication.currentLoginAccount+"  收件人:"+tto+"  主题:"+subject);
							mtoast.setText(R.string.connect_error);
							mtoast.show(); 
							Utils.init(myApplication, EmailComposeActivity.instance).hideCustomDialog();
							Toast.makeText(EmailComposeActivity.this, getResources().getString(R.string.email_compose_savedraft_fail), Toast.LENGTH_LONG).show();
						}
						else
						{
    						JSONObject jsonObject = new JSONObject(result);
    						if (jsonObject != null)
    						{
    							if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 2 )
    							{
    								Utils.init(myApplication, EmailComposeActivity.instance).hideCustomDialog();
    							}
    							else
    							{
		      		    		if (jsonObject.getString("success").equals("true"))
		      		    		{
		      		    			Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE,321929, "成功保存草稿,发件人:"+myApplication.currentLoginAccount+"  收件人:"+tto+"  主题:"+subject);
		      		    			// The broadcast is sent only after a successful save.
		      		    			Intent intent = new Intent("android.intent.action.UPDATENEWCOUNTS");
		      		    			sendBroadcast(intent);	
		      		    			if (mtoast!=null)
									{
		      		    				mtoast.setText(R.string.email_compose_savedraft_success);	
										mtoast.show();  
									}          	
		      		    			
		      		    			EmailComposeActivity.this.finish();
		      		    		}
		      		    		else
		      		    		{
		      		    			if (mtoast!=null)
									{
		      		    				mtoast.setText(R.string.email_compose_savedraft_fail);	
										mtoast.show();  
									}   
		      		    		}
		      		         Utils.init(myApplication, EmailComposeActivity.instance).hideCustomDialog();
    							}
    						}
						}
					}
				
				} catch (JSONException e) {
					Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR,321950, e);
				}
			}
		});
		task.execute();
	}
	
    /**
     * For a logged-in user, Back opens the leave, save or stay dialog on the first press and
     * swallows repeats; otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (myApplication.currentLoginAccount!=null && myApplication.currentLoginAccount.length()>0)
    	{
    		if (keyCode == KeyEvent.KEYCODE_BACK)
    	    {
    	       if (event.getRepeatCount() == 0)
    	       {
    	    	   HintDialog(getResources().getString(R.string.compose_back_hint), getResources().getString(R.string.tm_ensure), getResources().getString(R.string.email_compose_save_progress_topic), getResources().getString(R.string.tm_cancel));
    	       }
    	       return true;
    	   }
    	     return super.onKeyDown(keyCode, event);
    	}
    	return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Acts only on gaining focus and only when the Cc and Bcc views and the add-Cc button
		// exist.
		if (cc!=null && bcc!=null && addCc!=null && hasFocus)
		{
			if (v.getId() == R.id.email_compose_to || v.getId() == R.id.email_compose_cc || v.getId() == R.id.email_compose_bcc)
			{
				MultiAutoCompleteTextView view = ((MultiAutoCompleteTextView)v);
				if (view != null)
				{
					// Records the focused field's text and id for the duplicate check in
					// onItemClick.
					originalValue = view.getText().toString().trim();
					currViewId = view.getId();
				}
			}
			// While both Cc and Bcc are empty, focusing Cc expands the area, and focusing any
			// field other than Bcc collapses it back to the combined label.
			if (cc.getText().toString().trim().equals("") && bcc.getText().toString().trim().equals(""))
			{
				if (v.getId() == R.id.email_compose_cc)
				{
					if (tvCC != null){
	        			tvCC.setText(R.string.email_view_cc);
	        		}
					addCc.setVisibility(View.VISIBLE);
					bcc_wrapper.setVisibility(View.VISIBLE);
				}
				else if(v.getId() != R.id.email_compose_bcc)
				{
					bcc_wrapper.setVisibility(View.GONE);
					addCc.setVisibility(View.GONE);
					if (tvCC != null){
	        			tvCC.setText(R.string.email_compose_cc_and_bcc);
	        		}
				}
			}
		}
	}
	
	/**
	 * Suggestion list for the recipient fields over emailList; rows are reused through ViewHolder.
	 */
	class AddressBookSearchAdapter extends MyArrayAdapter<String>{
		private LayoutInflater mInflater = null;
		public AddressBookSearchAdapter(Context context, List<String> list)
		{
			super(context, R.layout.addressbooksearch_item, R.id.searchitem, list);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder;
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.addressbooksearch_item, null);	
				viewholder = new ViewHolder();
				viewholder.addressTextView= (TextView) convertView.findViewById(R.id.searchitem);
				convertView.setTag(viewholder);
			}
			else
			{
				viewholder= (ViewHolder)convertView.getTag();			  
			}
		 	
			// Each reused row has its height, background and text size set again.
			convertView.setMinimumHeight(35);

    		convertView.setBackgroundResource(R.drawable.item_selector);
    		
    		String emailAddress = getItem(position);
    		if (emailAddress != null)
    		{
				viewholder.addressTextView.setTextSize(15);
				viewholder.addressTextView.setText(emailAddress);
			} 
			return convertView;
		}
		
	}

	/**
	 * Runs after a suggestion is completed into a field. If the text from before the pick already
	 * contained it, the old text is restored and a toast is shown. originalValue then takes the
	 * field's current text.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view!=null)
		{
			TextView tvEmail = (TextView) view;
			String email = tvEmail.getText().toString().trim();
			if (email != null && originalValue != null && mtoast != null)
			{
				mtoast.setText(R.string.repeataddress);
				// currViewId decides the field; an id other than To or Cc counts as Bcc.
				if (currViewId == R.id.email_compose_to)
				{
					if(originalValue.contains(email)){
						mtoast.show();
						to.setText(originalValue);
						to.setSelection(originalValue.length());
					}
					originalValue = to.getText().toString().trim();
				}
				else if(currViewId == R.id.email_compose_cc)
				{
					if(originalValue.contains(email)){
						mtoast.show();
						cc.setText(originalValue);
					}
					originalValue = cc.getText().toString().trim();
				}
				else
				{
					if(originalValue.contains(email)){
						mtoast.show();
						bcc.setText(originalValue);
					}
					originalValue = bcc.getText().toString().trim();
				}
			}
		}
	}
	
	/*
	 * ListView适配器
	 */
	class EmailAddressBaseAdapter extends SimpleAdapter{
		/**
		 * Rows come from emailAddressListViewData; getView replaces SimpleAdapter's binding with
		 * the icon, checkmark and click handling.
		 */
		private LayoutInflater mInflater = null;
		
		public EmailAddressBaseAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		}
		@Override
        public View getView(int position, View convertView, ViewGroup parent){
			
			ViewHolder viewholder;
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.email_address_choose_list_item, null);	
				viewholder = new ViewHolder();
				viewholder.iv_contact = (ImageView)convertView.findViewById(R.id.header);
				viewholder.addressTextView= (TextView) convertView.findViewById(R.id.email_address_choose_list_item_emailaddress);
				viewholder.checkedImage = (ImageView)convertView.findViewById(R.id.email_address_choose_list_item_checkedImage);
				convertView.setTag(viewholder);
			}
			else
			{
				viewholder= (ViewHolder)convertView.getTag();			  
			}
			
			final  ViewHolder holder= viewholder;
			final Map<String, String> map = (Map<String, String>)getItem(position);
			if (map!=null)
			{
				// Icon by hasChilds: "" is a contact, "group" is a group address, and any other
				// value is a folder.
				final String strhaschildnode = map.get("hasChilds");
				Log.v("strhaschildnode", strhaschildnode==null?"strhaschildnode is null":strhaschildnode);
				if(strhaschildnode!=null){
					
					if (strhaschildnode.equals(""))
					{
						holder.iv_contact.setBackgroundResource(R.drawable.personal_contact);
					}
					else if(strhaschildnode.equals("group"))
					{
						holder.iv_contact.setBackgroundResource(R.drawable.sendtogroup);
					}
					else
					{
						holder.iv_contact.setBackgroundResource(R.drawable.org_contact);
					}
				}
				
				String checkedString = map.get("checked");
				if (checkedString!=null && checkedString.equals("true")){
					holder.checkedImage.setVisibility(View.VISIBLE);
				}else{
					holder.checkedImage.setVisibility(View.INVISIBLE);
				}
				
				convertView.setClickable(true);
				convertView.setFocusable(true);	
				convertView.setBackgroundResource(R.drawable.item_selector);
				// The click cycles "true" to "false" and "false" to "true". Any other value, "" or
				// null, is a folder, book entry or address-book contact and takes the navigation
				// branch.
				convertView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						String checkedString = map.get("checked");
						if (checkedString==null){checkedString = "";}
						if (checkedString!=null && checkedString.equals("true"))
						{
							map.put("checked", "false");
							holder.checkedImage.setVisibility(View.INVISIBLE);
							
						}
						else if (checkedString!=null && checkedString.equals("false"))
						{
							map.put("checked", "true");
							holder.checkedImage.setVisibility(View.VISIBLE);
						}
						else
						{
							// 点击的是文件夹或地址簿节点
							fullid = map.get("fullid");
							addresstype = map.get("addresstype");
							Log.v("map haschild", "haschild:"+map.get("hasChilds") + "");
							// Rows with children move the personal position and push their parent
							// id for the back button.
							if (!map.get("hasChilds").equals(""))
							{
								personal_fullid = map.get("fullid");
								curr_addresstype = map.get("addresstype");
							}
                            final String parentfullid = map.get("parentfullid");
							if(fullid!=null&&strhaschildnode!=null&&addresstype!=null){
								if (parentlist != null && parentfullid != null)
								{
								if (!map.get("hasChilds").equals(""))
								{
									parentlist.add(parentfullid);
									Log.v("parentlist", parentlist + "");
								}
								}
								// Personal: cached rows are shown, then refreshed from the server.
								// Public: only the server chain runs and reloads at its end.
								// Enterprise: cached rows are shown, then folders or members are
								// fetched. Empty type: the row is a contact and is marked checked.
								if(addresstype.equals("personal")){
									
									getpersonalcontactsfromdb(fullid,addresstype);	
									getpersonalchildnode(fullid,addresstype);	
									holder.checkedImage.setVisibility(View.INVISIBLE);
								}else if(addresstype.equals("public")){
									getpersonalchildnode(fullid,addresstype);
									holder.checkedImage.setVisibility(View.INVISIBLE);
								}else if(addresstype.equals("enterprise")&&strhaschildnode!=null){
									emailAddress_x = map.get("emailaddress");
									getenterprisecontactsfromdb(fullid);
									// A folder with children fetches sub-departments first, and
									// that chain then fetches members; a leaf fetches members
									// directly.
									if (strhaschildnode.equals("true"))
									{
										getTreeOrgFolder(fullid, map.get("enterpriseid"));
									}
									else
									{
										Utils.init(myApplication, EmailComposeActivity.this).showCustomDialog(R.string.loading);
										getOrgList(fullid, map.get("enterpriseid"));
									}
									holder.checkedImage.setVisibility(View.INVISIBLE);
								}
								else if(addresstype.equals(""))
								{
									map.put("checked", "true");
									holder.checkedImage.setVisibility(View.VISIBLE);
								}
							}
						}
						
					}
			    	
			    });
				// Text is set on every bind, since reused rows keep the previous item's text.
				holder.addressTextView.setText(map.get("address").toString());
				holder.addressTextView.setTextColor(Color.BLACK);
			}
			return convertView;
		}
	}
	
	/**
	 * Holder shared by both adapters; AddressBookSearchAdapter fills only addressTextView.
	 */
	static class ViewHolder
	{
		ImageView iv_contact = null;
		TextView addressTextView = null;
		ImageView checkedImage = null;
	}

}

/*
 * Displays a single mail message and runs the actions offered on it. onCreate picks the message
 * source: an approval row from DBService, a cached row refreshed through Utils.getMsgContent, or a
 * TMessage built from intent extras. It then calls setupMessage, which copies the message into the
 * string fields, binds the header views and, once hasLoadContent is true, fills the WebView body
 * and the attachment links. The bottom-bar buttons build EmailComposeActivity intents from those
 * same fields. Approve, reject, forward-with-attachments, delete and mark-as-read send RequestTask
 * calls to the server's mailmain endpoint, then update DBService rows, folder counts and toasts
 * from the ret_code in the JSON reply.
 */
package turbo.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.Approve;
import turbo.mail.entity.MessageFolder;
import turbo.mail.entity.TMessage;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.AlwaysMarqueeTextView;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

/**
 * Activity for one message, built on CommonActivity, which supplies myApplication, mtoast,
 * checkNetwork and fileDownload as used here; almost all state lives in the fields below and is
 * refreshed by setupMessage.
 */
public class EmailViewActivity extends CommonActivity {

    /**
     * Set to the most recently created instance in onCreate; the delete button's confirmation
     * dialog uses it as its context.
     */
    public static EmailViewActivity instance = null;

    /**
     * Approval state of the shown message: -3 means awaiting approval (mail flag "0" or "1"), 2
     * approved, 3 rejected. It stays 0 for ordinary mail; only -3 lets the approve-more button
     * offer approve and reject.
     */
    public int currMailFlag = 0;

    /**
     * Looked up lazily in setupContentView and released in onDestroy.
     */
    private WebView contentWebView = null;
    /**
     * JSON array text describing attachments; each element is read for FileName, RealFileName and
     * Size.
     */
    private String attachString = "";
    /**
     * Message id from the "msgid" extra; it keys every DB lookup, server request and attachment
     * URL in this class.
     */
    private String currentMessageId = "";
    /**
     * Resources fetched in onCreate, read later for the delete-failure toast.
     */
    private Resources res = null;
    private String realFileName = "";

    /**
     * Message fields copied from tMessage by setupMessage, with null replaced by "" so later
     * equals calls and string concatenation never see null.
     */
    private String from = "";
    private String subject = "";
    private String content = "";
    private String date = "";
    private String to = "";
    private String cc = "";
    private String contentEncode = "";
    private String contentType = "";
    /**
     * Mailbox type from the "mbtype" extra; "approve", "send" and "del" each change the bottom
     * bar, the delete request or the confirmation text.
     */
    private String mbtype = "";
    private String msgtid = "";

    /**
     * Set to null in onDestroy, so network callbacks that arrive after the activity closes check
     * it before touching the database.
     */
    private DBService dbService = null;

    /**
     * The two alternative bottom bars; showBottomBar makes exactly one of them visible depending
     * on whether the mailbox is "approve".
     */
    private LinearLayout email_bottom = null;
    private LinearLayout approve_bottom = null;
    private TableRow trApprove = null;
    private TextView tvApproveStatu = null;
    private TableLayout emailViewTable = null;

    /**
     * True when the message came entirely from intent extras; compose intents then reuse
     * getIntent() so the original extras travel along to EmailComposeActivity.
     */
    private boolean isLoadMailFromIntent = false;

    private TMessage tMessage = null;

    /**
     * Becomes true once the body is available; until then setupMessage shows a loading dialog
     * instead of rendering content or attachments, and skips the notification read-mark.
     */
    private boolean hasLoadContent = false;

    /**
     * Rebuilds the whole screen from tMessage. It runs once from onCreate and again from the
     * getMsgContent callback, which is why it first empties the attachment container, so a second
     * pass does not duplicate the links.
     */
    private void setupMessage(){
        LinearLayout attachment_container = (LinearLayout) findViewById(R.id.email_view_attachment_container);
        if (attachment_container != null) {
            attachment_container.removeAllViews();
        }

        // With a null tMessage the fields keep their previous values, "" on the first call, and
        // only the binding below runs.
        if (tMessage != null) {
            msgtid = tMessage.getMsgtid();
            if (msgtid == null) {
                msgtid = "";
            }

            from = tMessage.getTfrom();
            if (from == null) {
                from = "";
            }

            date = tMessage.getMessagedate();
            if (date == null) {
                date = "";
            }
            // The subject goes through Utils.htmlConverttext before the null check, so a null
            // result also falls back to "".
            subject = Utils.htmlConverttext(tMessage.getSubject());
            if (subject == null) {
                subject = "";
            }
            content = tMessage.getContent();
            tMessage.getId();
            if (content == null) {
                content = "";
            }
            cc = tMessage.getCc();
            if (cc == null) {
                cc = "";
            }

            contentType = tMessage.getContenttype();
            if (contentType == null) {
                contentType = "";
            }
            contentEncode = tMessage.getContentencode();
            if (contentEncode == null) {
                contentEncode = "";
            }
            attachString = tMessage.getAttachString();
            if (attachString == null) {
                attachString = "";
            }
            to = tMessage.getTto();
            if (to == null) {
                to = "";
            }

            // Approval messages are read whole from the database, so the content counts as loaded
            // at once. The cast to Approve relies on tMessage having come from
            // getApproveMessageById in onCreate.
            if ("approve".equals(mbtype)) {
                hasLoadContent = true;
                tvApproveStatu = (TextView) findViewById(R.id.approve_statu);
                showBottomBar(approve_bottom, email_bottom);

                trApprove.setVisibility(View.VISIBLE);
                Approve approveMessage = (Approve) tMessage;

                if (tvApproveStatu != null) {
                    tvApproveStatu.getPaint().setFakeBoldText(true);
                    // Flags "0" and "1" both mean pending; any flag value other than "0" to "3"
                    // leaves currMailFlag and the status label unchanged.
                    if (approveMessage.getMailFlag().equals("0") || approveMessage.getMailFlag().equals("1")) {
                        currMailFlag = -3;
                        tvApproveStatu.setText(R.string.notapprove);
                        tvApproveStatu.setTextColor(Color.RED);
                    } else if (approveMessage.getMailFlag().equals("2")) {
                        currMailFlag = 2;
                        tvApproveStatu.setText(R.string.approved);
                        // Approved is drawn in opaque dark green (red 0, green 102, blue 0),
                        // rejected and pending in red.
                        tvApproveStatu.setTextColor(Color.argb(255, 0, 102, 0));
                    } else if (approveMessage.getMailFlag().equals("3")) {
                        currMailFlag = 3;
                        tvApproveStatu.setText(R.string.rejected);
                        tvApproveStatu.setTextColor(Color.RED);
                    }
                }
            } else {
                // Ordinary mailboxes show the mail bar and hide the approval row. The "send"
                // mailbox offers resend only, and every other mailbox offers reply and reply-all
                // instead.
                showBottomBar(email_bottom, approve_bottom);
                trApprove.setVisibility(View.GONE);
                if ("send".equals(mbtype)) {
                    LinearLayout LlReSend = (LinearLayout) findViewById(R.id.email_bottome_ll_reSend);
                    if (LlReSend != null) {
                        LlReSend.setVisibility(View.VISIBLE);
                    }

                    LinearLayout LlReply = (LinearLayout) findViewById(R.id.email_bottome_ll_reply);
                    if (LlReply != null) {
                        LlReply.setVisibility(View.GONE);
                    }

                    LinearLayout LlReplyAll = (LinearLayout) findViewById(R.id.email_bottome_ll_replyAll);
                    if (LlReplyAll != null) {
                        LlReplyAll.setVisibility(View.GONE);
                    }

                } else {
                    LinearLayout LlReSend = (LinearLayout) findViewById(R.id.email_bottome_ll_reSend);
                    if (LlReSend != null) {
                        LlReSend.setVisibility(View.GONE);
                    }

                    LinearLayout LlReply = (LinearLayout) findViewById(R.id.email_bottome_ll_reply);
                    if (LlReply != null) {
                        LlReply.setVisibility(View.VISIBLE);
                    }

                    LinearLayout LlReplyAll = (LinearLayout) findViewById(R.id.email_bottome_ll_replyAll);
                    if (LlReplyAll != null) {
                        LlReplyAll.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
        // A launch from a notification marks the mail read on the server, but only once content is
        // loaded. In the network path this therefore happens on the second setupMessage call, made
        // from the getMsgContent callback.
        boolean notificationFlag = getIntent().getBooleanExtra("isnotification", false);
        if (notificationFlag && hasLoadContent)
        {
            marksEmailAsRead();
        }

        /** Data Binding */
        TextView tfrom = (TextView) findViewById(R.id.email_view_from);
        if (tfrom != null) {
            tfrom.setText(from);
        }

        TextView tvDate = (TextView) findViewById(R.id.email_view_date);
        if (tvDate != null) {
            tvDate.setText(date);
        }

        TextView tvSubject = (TextView) findViewById(R.id.email_view_subject);
        if (tvSubject != null) {
            // An empty subject shows a placeholder string in the header, while the title bar below
            // gets the raw, possibly empty, subject.
            tvSubject.setText(subject.equals("") ? getResources().getString(R.string.email_list_subject_null) : subject);
        }

        TextView tvtitle = (TextView) findViewById(R.id.left_text);
        if (tvtitle != null) {
            tvtitle.setText(subject);
        }


        TextView tvTo = (TextView) findViewById(R.id.email_view_to);
        if (tvTo != null) {
            tvTo.setText(to);
        }

        // cc is at least "" after the copy above, so the row is hidden exactly when the message
        // has no cc text.
        if (cc != null && cc.equals("") && findViewById(R.id.cc_row) != null) {
            findViewById(R.id.cc_row).setVisibility(View.GONE);
        } else {
            if (findViewById(R.id.cc_row) != null) {
                findViewById(R.id.cc_row).setVisibility(View.VISIBLE);
            }
            TextView tcc = (TextView) findViewById(R.id.email_view_cc);
            if (tcc != null) {
                tcc.setText(cc);
            }
        }

        // content is non-null here because of the "" defaults, so hasLoadContent alone picks
        // between rendering the body and showing the loading dialog.
        if (content != null && hasLoadContent) {
            setupContentView();
            setupAttachment();
            Utils.init(myApplication, this).hideCustomDialog();
        } else {
        	Utils.init(myApplication, this).showCustomDialog(R.string.loading);
        }
    }

	/**
	 * Wraps the body in a minimal HTML page whose viewport fits the device width and whose body
	 * style lets long words break. It rewrites relative image and background URLs, then loads the
	 * page into the WebView.
	 */
	private void setupContentView() {

        if (contentWebView == null) {
            contentWebView = (WebView) findViewById(R.id.email_view_content);
        }
        if (contentWebView != null) {
            contentWebView.setBackgroundColor(Color.WHITE);
            contentWebView.requestFocus(View.FOCUS_DOWN);
            WebSettings webSettings = contentWebView.getSettings();
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            // On-screen zoom buttons are shown only when the device lacks multitouch.
            // setDisplayZoomControls is called only above HONEYCOMB, since that WebSettings method
            // exists only from API 11.
            boolean supportMultiTouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                contentWebView.getSettings().setDisplayZoomControls(!supportMultiTouch);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("<html><head><meta name='viewport' content='target-densitydpi=medium-dpi,width=device-width,height=device-height,initial-scale=1.0,minimum-scale=1.0' /></head><body style='word-break:break-all'>");
            String summary;
            if (content == null) {
                summary = "";
            } else {
                summary = content;
            }
            Log.v("emailViewActivity content", content);
            // Any content type other than exactly "text/html", including "", is passed through
            // Utils.filter before being placed in the page.
            if (!contentType.equals("text/html")) {
                summary = Utils.filter(summary);
            }

            // Prefix relative src/background URLs with the server address; the value ends at its
            // closing quote, or unquoted at a space or the tag's end, and one with a scheme stays
            Pattern p = Pattern.compile("(?i)(background|src)=(\"[^\"]*\"|'[^']*'|[^\\s>]*)");
            // The matcher keeps scanning the original text while summary is rewritten, and
            // String.replace changes every identical occurrence of a match at once. For example,
            // src=img/a.png becomes src="<server>/img/a.png", while src="cid:x1" is left as it is
            // because "cid:" looks like a scheme.
            Matcher m = p.matcher(summary);
            int imgNum = m.groupCount();
            Log.i("EmailViewActivity", "has img ["+imgNum+"]");
            String imgLabel;
            String imgAttr;
            String value;
            while (m.find()) {
                imgLabel = m.group();
                imgAttr = m.group(1);
                value = m.group(2);
                // Removes at most one quote character from each end, so both quoted and unquoted
                // attribute values end up as the bare URL.
                if (value.startsWith("\"") || value.startsWith("'")) {
                    value = value.substring(1);
                }
                if (value.endsWith("\"") || value.endsWith("'")) {
                    value = value.substring(0, value.length() - 1);
                }
                // A scheme is a letter followed by letters, digits, "+", "." or "-" and then a
                // colon; the (?s) flag lets the check pass even if the value contains line breaks.
                if (!value.matches("(?is)[a-z][a-z0-9+.-]*:.*")) {
                    StringBuilder newImgLabelSb = new StringBuilder(imgAttr);
                    newImgLabelSb.append("=\"");
                    newImgLabelSb.append(myApplication.getRequestServerUrl());
                    newImgLabelSb.append("/");
                    newImgLabelSb.append(value);
                    newImgLabelSb.append("\"");
                    summary = summary.replace(imgLabel, newImgLabelSb.toString());
                }
            }

            sb.append(summary);

            sb.append("</body></html>");
            if (sb != null) {
                // No base URL is given, so only the absolute URLs produced above can resolve to
                // the server.
                contentWebView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", "");
            }
        }
    }

	/**
	 * For each element of the attachment JSON it adds a clickable, scrolling, blue italic name
	 * plus a 2-pixel divider view. An empty array hides the attachment section, while an empty or
	 * null string leaves the section untouched. A parse error is only printed, keeping any views
	 * added before the bad element.
	 */
	private void setupAttachment() {

        LinearLayout attachment_container = (LinearLayout) findViewById(R.id.email_view_attachment_container);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Divider view spanning the container width, 2 pixels high.
        ViewGroup.LayoutParams layoutParamsLine = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
        
        if (attachString != null && !"".equals(attachString) && attachment_container != null) {
        	Log.i(getClass().getName(), "attachString : "+attachString);
            try {
                JSONArray attachs = new JSONArray(attachString);
                if (attachs != null && attachs.length() > 0) {
                    for (int i = 0; i < attachs.length(); i++) {
                        final JSONObject attach = attachs.getJSONObject(i);
                        final AlwaysMarqueeTextView attachView = new AlwaysMarqueeTextView(this);

                        attachView.setLayoutParams(layoutParams);
                        attachView.setText(attach.getString("FileName"));
                        attachView.setSingleLine(true);
                        attachView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        // A repeat limit of -1 makes the marquee scroll without end.
                        attachView.setMarqueeRepeatLimit(-1);
                        attachView.setTextSize(16);
                        attachView.setTypeface(null, Typeface.ITALIC);
                        attachView.setTextColor(Color.BLUE);
                        attachView.setClickable(true);
                        attachView.setFocusable(true);
                        // FileName is shown to the user and passed to the download; RealFileName
                        // identifies the file on the server.
                        final String fileName = attach.getString("FileName");
                        final String fileHash = attach.getString("RealFileName");
                        // Press gives visual feedback (red, bold, larger text), cancel restores
                        // the normal look, and release restores it and starts the download.
                        // Returning false leaves the event to the view's own handling as well.
                        attachView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    attachView.setTextColor(Color.RED);
                                    attachView.setTypeface(null, Typeface.BOLD_ITALIC);
                                    attachView.setTextSize(18);
                                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    attachView.setTextColor(Color.BLUE);
                                    attachView.setTypeface(null, Typeface.ITALIC);
                                    attachView.setTextSize(16);
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    attachView.setTextColor(Color.BLUE);
                                    attachView.setTypeface(null, Typeface.ITALIC);
                                    attachView.setTextSize(16);
                                    // The server file name is placed both in the URL path and in
                                    // the filenamehash parameter, together with the mailbox type,
                                    // message id and session id.
                                    String url = myApplication.getRequestServerUrl() + "/viewfile/" + fileHash + "?type=gf&mbid=0&mbtype=" + mbtype + "&msgid=" + currentMessageId + "&sessionid=" + myApplication.SESSIONID
                                            + "&filenamehash=" + fileHash;
                                    // The session id is cut from the URL before logging it.
                                    Log.i(getClass().getName(), "url is : "+url.replace("&sessionid=" + myApplication.SESSIONID, ""));
                                    Log.i(getClass().getName(), "fileName is : "+fileName);
                                    fileDownload(url, fileName, currentMessageId);
                                }
                                return false;
                            }
                        });

                        attachment_container.addView(attachView);
                        View lineView = new View(this);
                        lineView.setLayoutParams(layoutParamsLine);
                        attachment_container.addView(lineView);
                    }
                } else {
                    // A parsed but empty array hides both the attachment label and the container.
                    if (findViewById(R.id.attachment) != null) {
                        findViewById(R.id.attachment).setVisibility(View.GONE);
                    }
                    attachment_container.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Window features must be requested before setContentView, and setFeatureInt applies the
	 * custom title layout after it. The bar and approval-row lookups must also come before the
	 * first setupMessage call, which uses them.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.email_view);
        
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_test_title);

        TextView tvBack = (TextView) findViewById(R.id.returnback);

        if (tvBack != null) {
            tvBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }

            });
        }
        email_bottom = (LinearLayout) findViewById(R.id.email_bottom);
        approve_bottom = (LinearLayout) findViewById(R.id.approve_bottom);
        trApprove = (TableRow) findViewById(R.id.approve_row);
        
        TextView tvtitle = (TextView) findViewById(R.id.left_text);
        if (tvtitle != null) {
			// Limits the title text to half the screen width.
			tvtitle.setMaxWidth(this.getWindowManager().getDefaultDisplay().getWidth() / 2);
        }
        instance = this;

        dbService = new DBService(this);

        Intent intent = getIntent();
        isLoadMailFromIntent = intent.getBooleanExtra("isLoadMailFromIntent", false);
        currentMessageId = intent.getStringExtra("msgid");

        mbtype = intent.getStringExtra("mbtype");

        // Three sources: approval mail comes from the approval table only; other mail shows the
        // cached row and, when Utils reports a network, is refetched; a launch flagged
        // isLoadMailFromIntent builds the message from extras.
        if (!isLoadMailFromIntent) {
        	if ("approve".equals(mbtype)) {
        		tMessage = dbService.getApproveMessageById(currentMessageId);
        	} else {
        		tMessage = dbService.getMessageById(currentMessageId);
        		
        		if (Utils.init(myApplication, this).checkNetwork()) {
	        		// The fetch is asynchronous, so setupMessage below first draws the cached
	        		// header with the loading dialog, and this callback redraws once content is in
	        		// the database.
	        		Utils.init(myApplication, this).getMsgContent(mbtype, currentMessageId, new Utils.GetMsgContentCallBack() {
						
						@Override
						public void callback(String retCode) {
							// Code "0" re-reads the row the fetch stored, marks content as loaded
							// and redraws the screen.
							if ("0".equals(retCode)) {
								tMessage = dbService.getMessageById(currentMessageId);
								hasLoadContent = true;
								setupMessage();
							} else if ("1".equals(retCode)) {
								dbService.deleteMessageById(currentMessageId);
								finish();
								if (SlidingMenuActivity.instance != null && SlidingMenuActivity.instance.mContent != null && SlidingMenuActivity.instance.mContent instanceof EmailListFragment) {
									EmailListFragment elf = (EmailListFragment) SlidingMenuActivity.instance.mContent;
									elf.onRefresh();
								}
								mtoast.setText(R.string.email_view_mail_has_been_deleted);
								mtoast.show();
							} else if ("9996".equals(retCode)) {
								finish();
								if (SlidingMenuActivity.instance != null && SlidingMenuActivity.instance.mContent != null && SlidingMenuActivity.instance.mContent instanceof EmailListFragment) {
									EmailListFragment elf = (EmailListFragment) SlidingMenuActivity.instance.mContent;
									elf.onRefresh();
								}
								mtoast.setText(R.string.email_view_connect_to_server_fail);
								mtoast.show();
							} else if ("9997".equals(retCode)) {
								finish();
								if (SlidingMenuActivity.instance != null && SlidingMenuActivity.instance.mContent != null && SlidingMenuActivity.instance.mContent instanceof EmailListFragment) {
									EmailListFragment elf = (EmailListFragment) SlidingMenuActivity.instance.mContent;
									elf.onRefresh();
								}
								mtoast.setText(R.string.email_view_server_isiniting);
								mtoast.show();
							} else if ("9998".equals(retCode)) {
								finish();
								if (SlidingMenuActivity.instance != null && SlidingMenuActivity.instance.mContent != null && SlidingMenuActivity.instance.mContent instanceof EmailListFragment) {
									EmailListFragment elf = (EmailListFragment) SlidingMenuActivity.instance.mContent;
									elf.onRefresh();
								}
								mtoast.setText(R.string.email_view_getmsg_timeout);
								mtoast.show();
							} else if ("9999".equals(retCode)) {
								mtoast.setText(R.string.email_view_set_mail_exception);
								mtoast.show();
							}
							Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();
						}
					});
        		} else {
        			// Without a network the cached body is shown as is and a notice dialog
        			// explains that it could not be refreshed; setupMessage reads the content from
        			// tMessage again.
        			content = tMessage == null ? "" : tMessage.getContent();
        			hasLoadContent = true;
        			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
	        		alertBuilder.setTitle(R.string.email_view_network_tip)
	        				.setMessage(R.string.email_view_nonetwork)
	        		        .setPositiveButton(R.string.tm_ensure, new DialogInterface.OnClickListener() {
							 
	        		            @Override
								public void onClick(DialogInterface dialog, int which) {
	        		            	dialog.dismiss();
	        		            }
	        		        }).create().show();
        		}
        	}
        } else {
            // Every field is copied from extras of the same names; missing extras become null and
            // are turned into "" by setupMessage.
            tMessage = new TMessage();
            tMessage.setId(currentMessageId);
            tMessage.setMbtype(mbtype);

            tMessage.setMsgtid(intent.getStringExtra("msgtid"));
            tMessage.setTfrom(intent.getStringExtra("tfrom"));
            tMessage.setMessagedate(intent.getStringExtra("messagedate"));
            tMessage.setSubject(Utils.htmlConverttext(intent.getStringExtra("subject")));
            tMessage.setContent(intent.getStringExtra("content"));
            tMessage.setCc(intent.getStringExtra("cc"));
            tMessage.setContenttype(intent.getStringExtra("contenttype"));
            tMessage.setContentencode(intent.getStringExtra("contentencode"));
            tMessage.setAttachString(intent.getStringExtra("attachString"));
            tMessage.setTto(intent.getStringExtra("tto"));
            tMessage.setReadFlag(intent.getStringExtra("readFlag"));
        }
        
        setupMessage();

        // The approval menu opens only while the mail is pending; otherwise a toast says it has
        // already been handled.
        TextView tvApproveMore = (TextView) findViewById(R.id.approve_more);
        if (tvApproveMore != null) {
            tvApproveMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currMailFlag == -3) {
                        new AlertDialog.Builder(EmailViewActivity.this).setTitle(R.string.mail_approve).setItems(R.array.approve_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 of the approve_items array approves and item 1 rejects.
                                if (which == 0) {
                                    approve();
                                } else if (which == 1) {
                                    reject();
                                }
                            }
                        }).create().show();
                    } else if (mtoast != null) {
                        mtoast.setText(R.string.approvedtip);
                        mtoast.show();
                    }
                }
            });
        }

        // Resend: when checkNetwork() returns false the compose screen gets the local attachment
        // list directly; otherwise fwdAttachment asks the server for the attachment list first.
        TextView tvReSend = (TextView) findViewById(R.id.email_view_bottomBtn_reSend);
        if (tvReSend != null) {
            tvReSend.setOnClickListener(new View.OnClickListener() {

				@Override
                public void onClick(View v) {
                	if (!checkNetwork()) {
                		if (!isLoadMailFromIntent) {
                    		Intent intent = new Intent(EmailViewActivity.this, EmailComposeActivity.class);
                    		intent.putExtra("message_id_org", currentMessageId);
                    		intent.putExtra("sendtype", "reSend");
                    		intent.putExtra("subject", subject);
                    		// Attachment extras are numbered from 1. For two attachments the
                    		// intent gets al_filename1, al_filealias1, al_filesize1, the same keys
                    		// ending in 2, and al_num = 2. An empty array adds none of these, not
                    		// even al_num.
                    		if (attachString != null) {
            					try {
            							JSONArray ja = new JSONArray(attachString);
            							if (ja != null && ja.length() > 0) {
            								for (int i = 0; i < ja.length(); i++) {
            									JSONObject attachobj = ja.getJSONObject(i);
            									intent.putExtra("al_filename" + (i + 1), attachobj.getString("FileName"));
            									intent.putExtra("al_filealias" + (i + 1), attachobj.getString("RealFileName"));
            									intent.putExtra("al_filesize" + (i + 1), attachobj.getString("Size"));
            				                    }
            								intent.putExtra("al_num", ja.length());
            							}
            					}
            					catch (JSONException e) {
            						e.printStackTrace();
            					} 
                    		}
                    		startActivity(intent);
	                	} else {
	                    	// Reusing the launch intent keeps all of its message extras; setClass
	                    	// retargets it to the compose screen.
	                    	Intent intent = getIntent();
	                    	intent.setClass(EmailViewActivity.this, EmailComposeActivity.class);
	                    	intent.putExtra("message_id_org", currentMessageId);
	                		intent.putExtra("sendtype", "reSend");
	                		intent.putExtra("subject", subject);
	                		if (attachString != null) {
		    					try {
		    							JSONArray ja = new JSONArray(attachString);
		    							if (ja != null && ja.length() > 0) {
		    								for (int i = 0; i < ja.length(); i++) {
		    									JSONObject attachobj = ja.getJSONObject(i);
		    									intent.putExtra("al_filename" + (i + 1), attachobj.getString("FileName"));
		    									intent.putExtra("al_filealias" + (i + 1), attachobj.getString("RealFileName"));
		    									intent.putExtra("al_filesize" + (i + 1), attachobj.getString("Size"));
		    				                    }
		    								intent.putExtra("al_num", ja.length());
		    							}
		    					}
		    					catch (JSONException e) {
		    						e.printStackTrace();
		    					} 
	                		}
	                    	startActivity(intent);
	                	}
						// Runs after either branch so the compose screen always opens with the
						// same animation.
						overridePendingTransition(R.anim.scale_enter, R.anim.non_animation);
                	} else {
                		fwdAttachment("composedraft");
                	}
                }
            });
        }
        TextView tvReply = (TextView) findViewById(R.id.email_view_bottomBtn_reply);
        if (tvReply != null) {
            tvReply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();
                	if (!isLoadMailFromIntent) {
                		Intent intent = new Intent(EmailViewActivity.this, EmailComposeActivity.class);
                		intent.putExtra("message_id_org", currentMessageId);
                		intent.putExtra("sendtype", "reply");
                		intent.putExtra("replytype", "reply");
                		// The reply subject is "Re:" with no space before the subject text.
                		intent.putExtra("subject", "Re:" + subject);
                		startActivity(intent);
                	} else {
                		Intent intent = getIntent();
                		intent.setClass(EmailViewActivity.this, EmailComposeActivity.class);
                		intent.putExtra("message_id_org", currentMessageId);
                		intent.putExtra("sendtype", "reply");
                		intent.putExtra("replytype", "reply");
                		intent.putExtra("subject", "Re:" + subject);
                		startActivity(intent);
                	}
					overridePendingTransition(R.anim.scale_enter, R.anim.non_animation);
                }
            });
        }
        TextView tvReplyAll = (TextView) findViewById(R.id.email_view_bottomBtn_replyAll);
        if (tvReplyAll != null) {
            tvReplyAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	// Reply-all shows a progress dialog before opening the compose screen, unlike
                	// reply, which hides it.
                	Utils.init(myApplication, EmailViewActivity.this).showCustomDialog(R.string.email_view_showoperation_progress_text);
                	if (!isLoadMailFromIntent) {
                		Intent intent = new Intent(EmailViewActivity.this, EmailComposeActivity.class);
                		intent.putExtra("message_id_org", currentMessageId);
                		intent.putExtra("sendtype", "reply");
                		intent.putExtra("replytype", "replyall");
                		intent.putExtra("subject", "Re:" + subject);
                		startActivity(intent);
                	} else {
                		Intent intent = getIntent();
                		intent.setClass(EmailViewActivity.this, EmailComposeActivity.class);
                		intent.putExtra("message_id_org", currentMessageId);
                		intent.putExtra("sendtype", "reply");
                		intent.putExtra("replytype", "replyall");
                		intent.putExtra("subject", "Re:" + subject);
                		startActivity(intent);
                	}
					overridePendingTransition(R.anim.scale_enter, R.anim.non_animation);
                }
            });
        }
        // Forward follows the resend logic with sendtype "forward" and a "Fwd:" subject prefix.
        TextView tvForward = (TextView) findViewById(R.id.email_view_bottomBtn_forward);
        if (tvForward != null) {
            tvForward.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	if (!checkNetwork()) {
                		if (!isLoadMailFromIntent) {
                    		Intent intent = new Intent(EmailViewActivity.this, EmailComposeActivity.class);
                    		intent.putExtra("message_id_org", currentMessageId);
                    		intent.putExtra("sendtype", "forward");
                    		intent.putExtra("subject", "Fwd:" + subject);
                			if (attachString != null) {
            					try {
            							JSONArray ja = new JSONArray(attachString);
            							if (ja != null && ja.length() > 0) {
            				                for (int i = 0; i < ja.length(); i++) {
            				                    JSONObject attachobj = ja.getJSONObject(i);
            				                    intent.putExtra("al_filename" + (i + 1), attachobj.getString("FileName"));
            				                    intent.putExtra("al_filealias" + (i + 1), attachobj.getString("RealFileName"));
            				                    intent.putExtra("al_filesize" + (i + 1), attachobj.getString("Size"));
            				                }
            				                intent.putExtra("al_num", ja.length());
            							}
            					}
            					catch (JSONException e) {
            						e.printStackTrace();
            					} 
            				}
                    		startActivity(intent);
                		} else {
                			Intent intent = getIntent();
                    		intent.setClass(EmailViewActivity.this, EmailComposeActivity.class);
                    		intent.putExtra("message_id_org", currentMessageId);
                    		intent.putExtra("sendtype", "forward");
                    		intent.putExtra("subject", "Fwd:" + subject);
                			if (attachString != null) {
            					try {
            							JSONArray ja = new JSONArray(attachString);
            							if (ja != null && ja.length() > 0) {
            				                for (int i = 0; i < ja.length(); i++) {
            				                    JSONObject attachobj = ja.getJSONObject(i);
            				                    intent.putExtra("al_filename" + (i + 1), attachobj.getString("FileName"));
            				                    intent.putExtra("al_filealias" + (i + 1), attachobj.getString("RealFileName"));
            				                    intent.putExtra("al_filesize" + (i + 1), attachobj.getString("Size"));
            				                }
            				                intent.putExtra("al_num", ja.length());
            							}
            					}
            					catch (JSONException e) {
            						e.printStackTrace();
            					} 
                			}
                    		startActivity(intent);
                    	}
						overridePendingTransition(R.anim.scale_enter, R.anim.non_animation);
                	} else {
                		fwdAttachment("forward");
                	}
                }

            });
        }
        // Asks for confirmation first; the message text depends on whether the mail is already in
        // the "del" mailbox, where deletion is permanent, or will be moved there.
        TextView tvDelete = (TextView) findViewById(R.id.email_view_bottomBtn_delete);
        if (tvDelete != null) {
            tvDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(instance);
                    alertBuilder.setTitle(R.string.email_view_delete_comfirm_title).setPositiveButton(R.string.tm_ensure, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteEmail(mbtype, currentMessageId);
                        }
                    }).setNegativeButton(R.string.tm_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!"del".equals(mbtype)) {
                        alertBuilder.setMessage(R.string.email_view_moveto_delete_comfirm_msg);
                    } else {
                        alertBuilder.setMessage(R.string.email_view_forerver_delete_comfirm_msg);
                    }
                    alertBuilder.create().show();
                }
            });
        }

        // A draft launch is closed again as soon as setup finishes.
        boolean isDraft = intent.getBooleanExtra("isdraft", false);
        if (isDraft) {
            finish();
        }
    }

    /**
     * Sends an approve request for currentMessageId. On ret_code 0 it shows the approved label,
     * stores flag "2" locally, sets EmailApproveActivity.changeApproveStatuFlag and shows the
     * server's ret_desc. Code 2 only hides the dialog.
     */
    private void approve() {
    	Utils.init(myApplication, this).showCustomDialog(R.string.email_view_showoperation_progress_text);
        String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "approve");
        if (currentMessageId != null) {
            params.put("msgid", currentMessageId);
        }
        params.put("sessionid", myApplication.SESSIONID);
        new RequestTask(myApplication, url, null, params, new UIcallback() {
            @Override
            public void callback(String result) {
                try {
                    if (result != null) {
                        // A result beginning with "Error" is treated as a connection failure;
                        // anything else must parse as JSON, or the exception is logged.
                        if (result.startsWith("Error") && mtoast != null) {
                            mtoast.setText(R.string.connect_error);
                            mtoast.show();
                            Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                                
                        } else {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject != null && !jsonObject.isNull("ret_code")) {
                                int ret_code = jsonObject.getInt("ret_code");
                                if (ret_code == 2) {
                                    Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                                    
                                } else {
                                    if (ret_code == 0) {
                                        if (mtoast != null) {
                                            EmailApproveActivity.changeApproveStatuFlag = true;
                                            if (tvApproveStatu != null) {
                                                tvApproveStatu.setText(R.string.approved);
                                                tvApproveStatu.setTextColor(Color.argb(255, 0, 102, 0));
                                            }
                                            if (dbService != null) {
                                                dbService.updateApproveMessageReadStatusById(currentMessageId, "2");
                                            }
                                            mtoast.setText(jsonObject.getString("ret_desc"));
                                            mtoast.show();
                                        }
                                    }
                                    Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                                    
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.v("TMAndroid", "EmailViewActivity approve", e);
                }
            }
        }).execute();
    }

    /**
     * Shows a dialog with a reason field. Confirming sends an approvereject request with the
     * original mail attached, a subject prefixed by the rejectapprove string, the typed reason as
     * the body and the sender as recipient. On ret_code 0 it shows the rejected label and stores
     * flag "3" locally.
     */
    private void reject() {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rejectView = factory.inflate(R.layout.rejectview,  null);
        final EditText etRejectReason = (EditText) rejectView.findViewById(R.id.etrejectreason);
        new AlertDialog.Builder(this).setTitle(R.string.rejectapprove).setView(rejectView).setPositiveButton(R.string.approve_reject, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.init(myApplication, EmailViewActivity.this).showCustomDialog(R.string.email_view_showoperation_progress_text);
                String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("type", "approvereject");
                if (subject != null) {
                    params.put("subject", getResources().getString(R.string.rejectapprove) + ":" + subject);
                }
                if (currentMessageId != null) {
                    params.put("msgid", currentMessageId);
                }
                params.put("attachOrgMail", "true");
                if (etRejectReason != null) {
                    params.put("htmlbody", etRejectReason.getText().toString());
                }
                if (from != null) {
                    params.put("to", from);
                }
                params.put("sessionid", myApplication.SESSIONID);
                new RequestTask(myApplication, url, null, params, new UIcallback() {
                    @Override
                    public void callback(String result) {
                        try {
                            if (result != null) {
                                if (result.startsWith("Error") && mtoast != null) {
                                    mtoast.setText(R.string.connect_error);
                                    mtoast.show();
                                    Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                                        
                                } else {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject != null && !jsonObject.isNull("ret_code")) {
                                        int ret_code = jsonObject.getInt("ret_code");
                                        if (ret_code == 2) {
                                            Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                                            
                                        } else {
                                            if (ret_code == 0) {
                                                if (mtoast != null) {
                                                    EmailApproveActivity.changeApproveStatuFlag = true;
                                                    if (tvApproveStatu != null) {
                                                        tvApproveStatu.setText(R.string.rejected);
                                                    }
                                                    if (dbService != null) {
                                                        dbService.updateApproveMessageReadStatusById(currentMessageId, "3");
                                                    }
                                                }
                                            }

                                            Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                                            
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.v("TMAndroid", "EmailViewActivity reject", e);
                        }
                    }
                }).execute();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Hides the WebView and destroys it only after the zoom-controls timeout. A final local keeps
     * the reference for the delayed runnable because the field is cleared at once.
     */
    @Override
    protected void onDestroy() {
        // Clearing this makes callbacks that arrive later skip their database updates.
        dbService = null;
        if (contentWebView != null) {
            contentWebView.setVisibility(View.GONE);
            long timeout = ViewConfiguration.getZoomControlsTimeout();
            final WebView webView = contentWebView;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.destroy();
                }
            }, timeout);
            contentWebView = null;
        }
        Utils.init(myApplication, this).hideCustomDialog();        
        Log.v("EmailViewActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true without adding items, so the menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Shows bar1 and hides bar2; if either is null nothing changes.
     */
    private void showBottomBar(LinearLayout bar1, LinearLayout bar2) {
        if (bar1 != null && bar2 != null) {
            bar1.setVisibility(View.VISIBLE);
            bar2.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the message in editor form from the server, subtype "composedraft" for resend or
     * "forward". It reads the attachment list from message.attchments, whose elements use the
     * lowercase keys fileName, realFileName and fileSize, and opens the compose screen with the
     * same numbered extras as the local path.
     */
    private void fwdAttachment(final String type) {
    	Utils.init(myApplication, this).showCustomDialog(R.string.email_view_showoperation_progress_text);
        String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "getMessageForEditor");
        params.put("subtype", type);
        if (mbtype != null) {
            params.put("mbtype", mbtype);
        }
        if (currentMessageId != null) {
            params.put("msgid", currentMessageId);
        }
        params.put("mbid", "0");

        params.put("formatreturn", "false");

        params.put("sessionid", myApplication.SESSIONID);

        new RequestTask(myApplication, url, null, params, new UIcallback() {
            @Override
            public void callback(String result) {
                try {
                    if (result != null) {
                        if (result.startsWith("Error") && mtoast != null) {
                            mtoast.setText(R.string.connect_error);
                            mtoast.show();
                            Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                                
                        } else {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject != null && !jsonObject.isNull("ret_code")) {
                                int ret_code = jsonObject.getInt("ret_code");
                                if (ret_code == 2) {
                                    Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                        
                                } else {
                                    if (ret_code == 0) {
                                    	if (!isLoadMailFromIntent) {
                                    		Intent intent = new Intent(EmailViewActivity.this, EmailComposeActivity.class);
                                    		JSONObject messageObj = jsonObject.getJSONObject("message");
                                    		// A missing message or attchments key throws
                                    		// JSONException, which the catch below logs, and no
                                    		// compose screen is opened.
                                    		JSONArray ja = (JSONArray) messageObj.get("attchments");
                                    		if (ja != null && ja.length() > 0) {
                        			            for (int i = 0; i < ja.length(); i++) {
                        			                JSONObject attachobj = ja.getJSONObject(i);
                        			                intent.putExtra("al_filename" + (i + 1), attachobj.getString("fileName"));
                        			                intent.putExtra("al_filealias" + (i + 1), attachobj.getString("realFileName"));
                        			                intent.putExtra("al_filesize" + (i + 1), attachobj.getString("fileSize"));
                        			            }
                        			            intent.putExtra("al_num", ja.length());
                        					}
                                        	intent.putExtra("message_id_org", currentMessageId);
                                        	// "composedraft" gives sendtype "reSend" with the
                                        	// plain subject; any other type gives "forward" with
                                        	// "Fwd:" prepended.
                                        	if ("composedraft".equals(type)) {
                                        		intent.putExtra("sendtype", "reSend");
                                        		intent.putExtra("subject", subject);
                                        	} else {
                                        		intent.putExtra("sendtype", "forward");
                                        		intent.putExtra("subject", "Fwd:" + subject);
                                        	}
                        			        startActivity(intent);
                        			        
                                    	} else {
                                    		Intent intent = getIntent();
                                    		intent.setClass(EmailViewActivity.this, EmailComposeActivity.class);
                                    		JSONObject messageObj = jsonObject.getJSONObject("message");
                                    		JSONArray ja = (JSONArray) messageObj.get("attchments");
                                    		if (ja != null && ja.length() > 0) {
                        			            for (int i = 0; i < ja.length(); i++) {
                        			                JSONObject attachobj = ja.getJSONObject(i);
                        			                intent.putExtra("al_filename" + (i + 1), attachobj.getString("fileName"));
                        			                intent.putExtra("al_filealias" + (i + 1), attachobj.getString("realFileName"));
                        			                intent.putExtra("al_filesize" + (i + 1), attachobj.getString("fileSize"));
                        			            }
                        			            intent.putExtra("al_num", ja.length());
                        					}
                                	    	intent.putExtra("message_id_org", currentMessageId);
                                    		if ("composedraft".equals(type)) {
                                        		intent.putExtra("sendtype", "reSend");
                                        		intent.putExtra("subject", subject);
                                        	} else {
                                        		intent.putExtra("sendtype", "forward");
                                        		intent.putExtra("subject", "Fwd:" + subject);
                                        	}
                                    		startActivity(intent);
                                    	}
										overridePendingTransition(R.anim.scale_enter, R.anim.non_animation);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.v("TMAndroid", "EmailViewActivity markAsReadHandler", e);
                }
            }
        }).execute();
    }

    /**
     * When checkNetwork() returns false the row is removed locally and the screen closes.
     * Otherwise, mail outside "del" is moved to "del" using msgid, and mail already in "del" is
     * deleted for good using msgids.
     */
    private void deleteEmail(String mbtype, String msgid) {
        if (!checkNetwork() && dbService != null) {
            dbService.deleteMessageById(msgid);
            EmailListFragment.deleteCurrentViewMessageFlag = true;
            if (mtoast != null) {
                mtoast.setText(R.string.email_list_delete_success);
                mtoast.show();
            }

            finish();
        } else {
        	Utils.init(myApplication, this).showCustomDialog(R.string.email_view_delete_progress_text);
            String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
            HashMap<String, String> params = new HashMap<String, String>();

            if (mbtype != null) {
                params.put("mbtype", mbtype);
            }

            System.out.println(">>>>>>>>>>>>>mbtype:[" + mbtype + "]<<<<<<<<<<");

            if (!"del".equals(mbtype)) {
                params.put("type", "movemsg");
                params.put("moveto", "del");
                if (msgid != null) {
                    params.put("msgid", msgid);
                }
            } else {
                params.put("type", "delmsg");
                if (msgid != null) {
                    params.put("msgids", msgid);
                }
            }
            params.put("sessionid", myApplication.SESSIONID);

            new RequestTask(myApplication, url, null, params, new UIcallback() {
                @Override
                public void callback(String result) {
                    try {
                        if (result != null) {
                            if (result.startsWith("Error") && mtoast != null) {
                                // Records the failure with the recipient and subject in the device
                                // log before the toast.
                                Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 14485, "Fail to delete email. To:" + to+" Subject:"+subject);
                                mtoast.setText(R.string.connect_error);
                                mtoast.show();
                                Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                                    
                            } else {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject != null && !jsonObject.isNull("ret_code")) {
                                    int ret_code = jsonObject.getInt("ret_code");
                                    if (ret_code == 2) {
                                        Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                                        
                                        return;
                                    } else {
                                        // Success deletes the local row and sets
                                        // EmailListFragment.deleteCurrentViewMessageFlag before
                                        // closing. A non-zero code, or a zero code after onDestroy
                                        // has cleared dbService, shows the failure toast.
                                        if (ret_code == 0 && dbService != null) {
                                       		Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE, 14504, "Success to delete email. To:" + to+" Subject:"+subject);
                                       		dbService.deleteMessageById(msgid);
                                       		EmailListFragment.deleteCurrentViewMessageFlag = true;
                                       		finish();
                                        } else {
                                            Toast.makeText(EmailViewActivity.this, res.getString(R.string.email_view_delete_fail), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    Utils.init(myApplication, EmailViewActivity.this).hideCustomDialog();                                    
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.v("TMAndroid", "EmailViewActivity handle remove message", e);
                    }
                }
            }).execute();
        }
    }
    
    /**
     * Sends a FLAG_READ status change for currentMessageId in mailbox "new". On ret_code 0 it
     * stores read flag "1" and lowers the new-mail count by one in both the "new" folder and the
     * unread folder, for example from 5 to 4. setupMessage calls it for notification launches.
     */
    public void marksEmailAsRead(){
        String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "setMailItemStatus");
        params.put("mbtype", "new");
        if (currentMessageId != null) {
            params.put("msgids", currentMessageId);
        }
        params.put("flag", "FLAG_READ");
        // The session id is added only when set.
        if (myApplication.SESSIONID != null) {
            params.put("sessionid", myApplication.SESSIONID);
        }
        new RequestTask(myApplication, url, null, params, new UIcallback() {
            @Override
            public void callback(String result) {
            	if (result != null) {
	            	try {
	                        if (result.startsWith("Error") && mtoast != null) {
	                            Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 14539, "Mark email as read failed,email id is " + currentMessageId);
	                            mtoast.setText(R.string.connect_error);
	                            mtoast.show();
	                        } else {
	                            JSONObject jsonObject = new JSONObject(result);
	                            if (jsonObject != null && !jsonObject.isNull("ret_code")) {
	                                int ret_code = jsonObject.getInt("ret_code");
	                                if (ret_code == 0) {
	                                    Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE, 14550, "Mark email as read successfully,email id is " + currentMessageId);
	                                    if (currentMessageId != null && dbService != null) {
	                                        dbService.updateMessageReadStatusById(currentMessageId, "1");
	                                        MessageFolder messageFolder = dbService.getMessageFolderByFolderName("new");
	                                        if (messageFolder != null) {
	                                            int newmsgcount = messageFolder.getNewmsg() - 1;
	                                            Utils.init(myApplication, EmailViewActivity.this).updateFolderNewCount(messageFolder, newmsgcount);
	                                        }
	                                        // The unread folder is looked up by its localized
	                                        // resource name, so it is found only if it was stored
	                                        // under that same string.
	                                        messageFolder = dbService.getMessageFolderByFolderName(getResources().getString(R.string.unreadmail_folder_name));
	                                        if (messageFolder != null) {
	                                            int newmsgcount = messageFolder.getNewmsg() - 1;
	                                            Utils.init(myApplication, EmailViewActivity.this).updateFolderNewCount(messageFolder, newmsgcount);
	                                        }
	                                    }
	                                }
	                            }
	                        }
	            	} catch (JSONException e) {
                        Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 14565, e);
	            	}
            	}
            }
        }).execute();
    }
    

}

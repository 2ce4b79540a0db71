/*
 * Shows one bulletin, read from the local database by the id in the msgid extra. onCreate copies
 * the stored fields into the string fields and writes them into the header views. It then renders
 * the HTML body in a WebView and builds one tappable row per attachment from the stored JSON list.
 * Releasing a touch on an attachment builds a viewfile URL and hands it to fileDownload. The
 * fields start as empty strings, so when no bulletin is found the views stay blank and the
 * attachment section is hidden.
 */
package turbo.mail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.Bulletin;
import turbo.mail.service.DBService;
import turbo.mail.ui.AlwaysMarqueeTextView;
import turbo.mail.util.Utils;

public class BulletinViewActivity extends CommonActivity {

	private String bulletin_publisher="";			//通知人
	private String bulletin_subject="";			//标题
	private String bulletin_subtitle="";			//副标题
	private String bulletin_subtypename="";		//类型
	private String bulletin_sentTime="";			//时间
	private String bulletin_readnum="";			//阅读次数
	private String bulletin_attachlist="";		//附件列表
	private String bulletin_content="";			//内容
	
	/**
	 * Taken from the msgid extra. It is null when the extra is absent, and attachment taps then
	 * build no download URL.
	 */
	private String bulletinid="";
	
	private WebView contentWebView = null;
	
	private DBService dbservice = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.bulletin_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_test_title);
		TextView returnback = (TextView) findViewById(R.id.returnback);
		if (returnback != null){
			returnback.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		TextView tvtitle = (TextView) findViewById(R.id.left_text);
		
		Intent intent = getIntent();
		bulletinid = intent.getStringExtra("msgid");
		
		dbservice = new DBService(this);
		if (dbservice != null){
			Bulletin bulletin = dbservice.getBulletinById(bulletinid);
			if (bulletin != null){
				bulletin_subject = bulletin.getSubject();
				bulletin_subtitle = bulletin.getSubtitle();
				bulletin_subtypename = bulletin.getSubtypename();
				bulletin_publisher = bulletin.getPublisher();
				bulletin_sentTime = bulletin.getCreatedate();
				bulletin_readnum = bulletin.getReadnum();
				bulletin_attachlist = bulletin.getAttachlist();
				bulletin_content = bulletin.getContent();
			}
		}

		if (tvtitle != null){
			// Caps the title at half the display width, for example 360 px on a 720 px wide
			// display.
			tvtitle.setMaxWidth(getWindowManager().getDefaultDisplay().getWidth()/2);
			tvtitle.setText(bulletin_subject);
		}
		
		TextView tsubject = (TextView) findViewById(R.id.bulletin_view_subject);
		if (tsubject != null){
			if (bulletin_subject != null){
				tsubject.setText(bulletin_subject);
			}
		}
		
		TextView tsubtitle = (TextView) findViewById(R.id.bulletin_view_subtitle);
		if (tsubtitle != null){
			if (bulletin_subtitle != null){
				// An empty subtitle hides its whole row instead of showing a blank line.
				if (bulletin_subtitle.equals("")){
					findViewById(R.id.subtitle_row).setVisibility(View.GONE);
				} else {
					tsubtitle.setText(bulletin_subtitle);
				}
			}
		}
		
		TextView tsubtypename = (TextView) findViewById(R.id.bulletin_view_subtypename);
		if (tsubtypename != null){
			if (bulletin_subtypename != null){
				tsubtypename.setText(bulletin_subtypename);
			}
		}
		
		TextView tpublisher = (TextView) findViewById(R.id.bulletin_view_publisher);
		if (tpublisher != null){
			if (bulletin_publisher != null){
				tpublisher.setText(bulletin_publisher);
			}
		}
		
		TextView tsendTime = (TextView) findViewById(R.id.bulletin_view_senttime);
		if (tsendTime != null){
			if (bulletin_sentTime != null){
				tsendTime.setText(bulletin_sentTime);
			}
		}
		
		TextView treadnum = (TextView) findViewById(R.id.bulletin_view_readnum);
		if (treadnum != null){
			if (bulletin_readnum != null){
				treadnum.setText(bulletin_readnum);
			}
		}
		
		contentWebView = (WebView) findViewById(R.id.bulletin_view_content);
		if (contentWebView != null){
			contentWebView.setBackgroundColor(0xffffffff);
			contentWebView.getSettings().setJavaScriptEnabled(true);
			// The default font size comes from the small text dimension, converted to pixels.
			contentWebView.getSettings().setDefaultFontSize(getResources().getDimensionPixelSize(R.dimen.TextSizeSmall));
			contentWebView.getSettings().setSupportZoom(true);
			contentWebView.getSettings().setBuiltInZoomControls(true);
			contentWebView.getSettings().setLoadWithOverviewMode(true);
			contentWebView.getSettings().setDefaultTextEncodingName("utf-8");
			if (bulletin_content != null){
				StringBuilder sb = new StringBuilder();
				// Wraps the stored fragment in a page whose viewport meta fits it to the device
				// width and whose body style breaks long words so they wrap.
				sb.append("<html><head><meta name='viewport' content='target-densitydpi=device-dpi,width=device-width,initial-scale=1.0' /></head><body style='word-break:break-all'>");
				sb.append(bulletin_content);
				sb.append("</body></html>");
				// Empty content loads nothing, so the WebView stays blank.
				if (sb != null && !bulletin_content.equals("")){
					contentWebView.loadDataWithBaseURL("", sb.toString(), "text/html", "utf-8", "");
				}
			}
		}
		// Dismisses the custom dialog held by Utils once the content has been set up.
		Utils.init(myApplication, BulletinViewActivity.this).hideCustomDialog();
		
		
		LinearLayout attachment_container = (LinearLayout) findViewById(R.id.bulletin_view_attachment_container);
		if (bulletin_attachlist != null && attachment_container != null){
			final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			try {
				// An empty attachment string is parsed as an empty array, which takes the branch
				// below that hides the attachment label and container.
				JSONArray ja = new JSONArray(bulletin_attachlist.equals("") ? "[]" : bulletin_attachlist);
				if (ja != null){
					int len = ja.length();
					if (len > 0){
						for(int i=0; i<len; i++){
							// A missing FileName or RealFileName_encode key throws JSONException,
							// caught outside the loop. The remaining attachments are then not
							// added, while rows already added stay.
							JSONObject attach = ja.getJSONObject(i);
							final AlwaysMarqueeTextView attachView = new AlwaysMarqueeTextView(this);
							attachView.setLayoutParams(layoutParams);
							if (attach != null){
								attachView.setText(attach.getString("FileName"));
								attachView.setSingleLine(true);
								attachView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
								// A limit of -1 repeats the marquee without end.
								attachView.setMarqueeRepeatLimit(-1);
								attachView.setTextSize(16);
								attachView.setTypeface(null, Typeface.ITALIC);
								attachView.setTextColor(0xff0000ff);
								attachView.setClickable(true);
								attachView.setFocusable(true);
								final String fileName = attach.getString("FileName");
								final String realFilename_encode = attach.getString("RealFileName_encode");
								// A press enlarges and recolours the name as feedback. Cancel and
								// release restore the normal style, and only a release starts the
								// download.
								attachView.setOnTouchListener(new View.OnTouchListener() {
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_DOWN){
											attachView.setTextColor(Color.RED);
											attachView.setTypeface(null, Typeface.BOLD_ITALIC); 
											attachView.setTextSize(18);
										} else if (event.getAction() == MotionEvent.ACTION_CANCEL){
											attachView.setTextColor(0xff0000ff);
											attachView.setTypeface(null, Typeface.ITALIC);
											attachView.setTextSize(16);
										} else if (event.getAction() == MotionEvent.ACTION_UP){
											attachView.setTextColor(0xff0000ff);
											attachView.setTypeface(null, Typeface.ITALIC);
											attachView.setTextSize(16);
											try {
												String strFileNameMD5 = "";
												if (fileName != null){
													// The URL path carries the MD5 of the display name's
													// UTF-8 bytes. The query carries the bulletin id,
													// the session id and the encoded real file name.
													strFileNameMD5 = Utils.toMd5(fileName.getBytes("utf-8"));
												}
												
												if (bulletinid != null){
													String url = myApplication.getRequestServerUrl() + "/viewfile/" + strFileNameMD5 + "?type=gf_bulletin&id=" + bulletinid + "&sessionid=" + myApplication.SESSIONID + "&filename=" + realFilename_encode;
													fileDownload(url,fileName,null);
												}	
											}catch(Exception e){
												e.printStackTrace();
											}
										}
										// Returns false so the touch is not consumed and the
										// view's own click and focus handling still receive it.
										return false;
									}
								});
							}
							attachment_container.addView(attachView);
						}
					} else {
						TextView tvattach = (TextView) findViewById(R.id.attachment);
						if (tvattach != null){
							tvattach.setVisibility(View.GONE);
						}
						if (attachment_container != null){
							attachment_container.setVisibility(View.GONE);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Only logs the teardown; no fields are cleared here.
		Log.v("BulletinViewActivity","onDestroy");
	}
}

package turbo.mail;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.Approve;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

public class EmailApproveActivity extends CommonActivity implements OnItemClickListener {

	private static int[] arrTitle = { R.string.approve_all,
			R.string.notapprove, R.string.approved, R.string.approve_reject };// 标签按钮名称
	public static boolean changeApproveStatuFlag = false; // 是否批准了邮件标志

	private ListView allApproveMessageListView = null;
	private ListView approveListView = null;

	private TabHost tabHost = null;
	private LocalActivityManager mLocalActivityManager = null;
	private DBService dbService = null;

	private String currMailFlag = "-3"; // 获取批准邮件的标志，-1为全部，-3为未批准，2为已批准，3为已拒绝
	private ArrayList<Approve> approveMessageList = null; // 显示批准邮件数据列表

	private ApproveMessageListAdapter approveMessageListAdapter = null;
	private Approve currentApproveMessage = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.email_approve_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.login_title);
		dbService = new DBService(this);

		TextView tvTitle = (TextView) findViewById(R.id.left_text);
		if (tvTitle != null) {
			tvTitle.setText(R.string.mail_approve);
		}
		Button btnHome = (Button) findViewById(R.id.approve_home);
		if (btnHome != null) {
			btnHome.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		approveMessageList = new ArrayList<Approve>();

		allApproveMessageListView = (ListView) findViewById(R.id.allapprovemessagelist);
		allApproveMessageListView.setOnItemClickListener(this);
		approveListView = (ListView) findViewById(R.id.approvelist);
		approveListView.setOnItemClickListener(this);
		System.out.println("先加载缓存数据");
		setApproveMessagesViewData();
		System.out.println("更新缓存数据与列表");
		getWholeApproveMailList();

		approveMessageListAdapter = new ApproveMessageListAdapter(
				approveMessageList, EmailApproveActivity.this);
		allApproveMessageListView.setAdapter(approveMessageListAdapter);
		approveListView.setAdapter(approveMessageListAdapter);
		
		mLocalActivityManager = new LocalActivityManager(this, false);
		mLocalActivityManager.dispatchCreate(savedInstanceState);

		if (tabHost == null) {
			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup(mLocalActivityManager);
			tabHost.bringToFront();

			tabHost.addTab(tabHost
					.newTabSpec("all")
					.setContent(R.id.allapprovemessagelist)
					.setIndicator(
							getTabIndicator(getResources().getString(
									arrTitle[0]))));
			tabHost.addTab(tabHost
					.newTabSpec("notapprove")
					.setContent(R.id.approvelist)
					.setIndicator(
							getTabIndicator(getResources().getString(
									arrTitle[1]))));
			tabHost.addTab(tabHost
					.newTabSpec("approved")
					.setContent(R.id.approvelist)
					.setIndicator(
							getTabIndicator(getResources().getString(
									arrTitle[2]))));
			tabHost.addTab(tabHost
					.newTabSpec("reject")
					.setContent(R.id.approvelist)
					.setIndicator(
							getTabIndicator(getResources().getString(
									arrTitle[3]))));

			TabWidget tabWidget = tabHost.getTabWidget();
			for (int i = 0; i < tabWidget.getChildCount(); i++)
				tabWidget.getChildAt(i).setBackgroundResource(
						R.drawable.bottom_bg); // 设置默认的Tabs背景图

			tabHost.setCurrentTabByTag("notapprove");// 默认显示未批准的TAB
			tabWidget.getChildAt(tabHost.getCurrentTab()).setBackgroundResource(
					R.drawable.tab_bottom_bg); // 设置当前选中的选项卡背景

			changeTabTitle(tabWidget.getChildAt(tabHost.getCurrentTab()), true);

			tabHost.setOnTabChangedListener(new OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					// 点击tab时，修改背景
					// 先把所有的tab设置为原来的背景，然后设置被选中的tab的背景
					for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
						tabHost.getTabWidget()
								.getChildAt(i)
								.setBackgroundResource(
										R.drawable.bottom_bg);
						changeTabTitle(tabHost.getTabWidget().getChildAt(i),
								false);
					}

					changeTabTitle(tabHost.getTabWidget().getChildAt(
							tabHost.getCurrentTab()), true);
					tabHost.getTabWidget()
							.getChildAt(tabHost.getCurrentTab())
							.setBackgroundResource(
									R.drawable.tab_bottom_bg);
					if (tabId.equals("all")) {
						currMailFlag = "-1";
					} else if (tabId.equals("notapprove")) {
						currMailFlag = "-3";
					} else if (tabId.equals("approved")) {
						currMailFlag = "2";
					} else if (tabId.equals("reject")) {
						currMailFlag = "3";
					}
					setApproveMessagesViewData();
					getWholeApproveMailList();
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (changeApproveStatuFlag) {
			if ((approveMessageList != null)) {
				if (currentApproveMessage != null) {
					changeApproveStatuFlag = false;
					if ("-1".equals(currMailFlag)) {
						setApproveMessagesViewData(); // the "all" tab keeps the row, with its new status
					} else {
						approveMessageList.remove(currentApproveMessage);
						notifydatasetchanged();
					}
				}
			}
		}
	}
	
	private void changeTabTitle(View view, boolean isSelected) {
		if (view != null) {
			TextView tabTitle = (TextView) view.findViewById(R.id.tab_title);
			if (tabTitle != null) {
				tabTitle.setTextColor(isSelected ? Color.WHITE : Color.BLACK);
			}
		}
	}

	public View getTabIndicator(String resource) {
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.tab_item, null);

		TextView tabtitle = (TextView) view.findViewById(R.id.tab_title);
		if (resource != null) {
			tabtitle.setText(resource);
			tabtitle.setTextColor(Color.BLACK);
		}
		tabtitle.setGravity(android.view.Gravity.CENTER_HORIZONTAL
				| android.view.Gravity.BOTTOM);
		return view;
	}

	private void getWholeApproveMailList() {
		String msgid = "";
		String url = this.myApplication.getRequestServerUrl()
				+ "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "getwholemaillist");
		params.put("flag", this.currMailFlag);
		params.put("mbtype", "approve");
		if (msgid != null) {
			params.put("msgid", msgid);
		}
		params.put("start", "0");
		params.put("limit", "100");
		if (myApplication.SESSIONID != null) {
			params.put("sessionid", myApplication.SESSIONID);
		}
		new RequestTask(myApplication, url, null, params, new UIcallback() {
			@Override
			public void callback(String result) {
				if (result != null && !result.startsWith("Error")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject != null) {
							Log.v("approvelist jsonObject",
									jsonObject.toString());
							Utils.init().writeLogToDevice(
									myApplication.SESSIONID,
									Utils.LOG_LEV_MESSAGE, 58166,
									jsonObject.toString());
							if (!jsonObject.isNull("ret_code")) {
								int ret_code = jsonObject.getInt("ret_code");
								if (ret_code == 0) {
									JSONArray jsonArray = jsonObject
											.getJSONArray("maillist");
									if (jsonArray != null
											&& jsonArray.length() > 0) {
										if (dbService != null) {
											ArrayList<Approve> insertApproveMessage_list = new ArrayList<Approve>();
											ArrayList<Approve> updateApproveMessage_list = new ArrayList<Approve>();
											JSONObject messageJSON = null;
											Approve approveMessage = null;
											int len = jsonArray.length();
											for (int i = 0; i < len; i++) {
												messageJSON = jsonArray
														.getJSONObject(i);
												if (messageJSON != null) {
													approveMessage = new Approve();
													approveMessage
															.setSubject(messageJSON
																	.getString("Subject"));
													approveMessage
															.setTfrom(messageJSON
																	.getString("From"));
													approveMessage
															.setId(messageJSON
																	.getString("MailFileName"));
													if (!messageJSON
															.isNull("MsgTid")) {
														approveMessage
																.setMsgtid(messageJSON
																		.getString("MsgTid"));
													}
													approveMessage
															.setHasattach(messageJSON
																	.getString("HasAttach"));
													approveMessage
															.setMbtype(messageJSON
																	.getString("Mbtype"));
													approveMessage
															.setTto(messageJSON
																	.getString("To"));
													approveMessage
															.setCc(messageJSON
																	.getString("Cc"));
													approveMessage
															.setBcc(messageJSON
																	.getString("Bcc"));
													approveMessage
															.setContent(messageJSON
																	.getString("Content"));
													approveMessage
															.setContenttype(messageJSON
																	.getString("ContentType"));
													approveMessage
															.setContentencode(messageJSON
																	.getString("ContentEncode"));
													approveMessage
															.setSize(messageJSON
																	.getString("Size"));
													approveMessage
															.setMailFlag(messageJSON
																	.getString("MailFlag"));
													String datetime = Utils.getDateString(messageJSON.getString("MessageDate_long"));
													if(datetime != null){
														approveMessage.setMessagedate(datetime);
													}
													String approveDate = messageJSON.getString("ApproveDate_long");
													if (approveDate != null && approveDate.length() > 0) {
														approveDate = Utils.getDateString(approveDate);
													} else {
														approveDate = "";
													}
													if (approveDate != null) {
														approveMessage.setApproveDate(approveDate);
													}
													approveMessage
															.setAttachString(messageJSON
																	.getString("Attach"));
													if (dbService
															.getApproveMessageById(messageJSON
																	.getString("MailFileName")) == null) {
														insertApproveMessage_list
																.add(approveMessage);
													} else {
														updateApproveMessage_list
																.add(approveMessage);
													}
												}
											}
											if (insertApproveMessage_list != null
													&& insertApproveMessage_list
															.size() > 0) {
												dbService
														.insertApproveMessageWithTransaction(insertApproveMessage_list);
											}
											if (updateApproveMessage_list != null
													&& updateApproveMessage_list
															.size() > 0) {
												dbService
														.updateApproveMessageWithTransaction(updateApproveMessage_list);
											}
										}
									}
									// 先更新数据库，然后获取本地数据，最后显示到列表中
									setApproveMessagesViewData();
								}
							}
						}
					} catch (JSONException e) {
						Utils.init().writeLogToDevice(myApplication.SESSIONID,
								Utils.LOG_LEV_ERROR, 58222, e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}).execute();
	}

	private void setApproveMessagesViewData() {
		if (dbService != null && approveMessageList != null) {
			approveMessageList.clear();
			List<Approve> approveMessages = dbService
					.listApproveMessageWithMailFlag(this.currMailFlag,
							String.valueOf(approveMessageList.size()),
							myApplication.LoadMoreSize); // 根据条件获取批准邮件信息
			if (approveMessages != null && approveMessages.size() > 0) {
				Utils.init().writeLogToDevice(myApplication.SESSIONID,
						Utils.LOG_LEV_DEBUG, 58237,
						"count: " + approveMessages.size());
				approveMessageList.addAll(approveMessages);
			}
			notifydatasetchanged();
		}
	}

	private void notifydatasetchanged() {
		if (approveMessageListAdapter != null) {
			approveMessageListAdapter.notifyDataSetChanged();
		}
	}

	public void marksEmailAsRead(String mbtype, final String msgids) {
		if (!this.checkNetwork() && mtoast != null) {
			mtoast.show();
		} else {
			String url = this.myApplication.getRequestServerUrl()
					+ "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
			HashMap<String, String> post = new HashMap<String, String>();
			post.put("type", "setMailItemStatus");
			if (mbtype != null) {
				post.put("mbtype", mbtype);
			}
			if (msgids != null) {
				post.put("msgids", msgids);
			}
			post.put("flag", "FLAG_READ");
			if (myApplication.SESSIONID != null) {
				post.put("sessionid", myApplication.SESSIONID);
			}
			new RequestTask(myApplication, url, null, post, new UIcallback() {
				@Override
				public void callback(String result) {
					if (result != null) {
						try {
							if (result.startsWith("Error") && mtoast != null) {
								Utils.init().writeLogToDevice(
										myApplication.SESSIONID,
										Utils.LOG_LEV_ERROR,
										58326,
										"Mark approveMessage as read failed,email id is "
												+ msgids);
								mtoast.setText(R.string.connect_error);
								mtoast.show();
								return;
							}
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject != null
									&& !jsonObject.isNull("ret_code")) {
								int ret_code = jsonObject.getInt("ret_code");
								if (ret_code == 0) {
									Utils.init()
											.writeLogToDevice(
													myApplication.SESSIONID,
													Utils.LOG_LEV_MESSAGE,
													58335,
													"Mark approveMessage as read successfully,email id is "
															+ msgids);
									if (msgids != null) {
										dbService
												.updateApproveMessageReadStatusById(
														msgids, "1");
									}
								}
							}
						} catch (JSONException e) {
							Utils.init().writeLogToDevice(
									myApplication.SESSIONID,
									Utils.LOG_LEV_ERROR, 58344, e);
							Log.v("TMAndroid",
									"EmailApproveActivity "
											+ "markAsReadHandler", e);
						}
					}
					notifydatasetchanged();
				}
			}).execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (approveMessageList != null) {
			Approve approveMessage = approveMessageList.get(position);
			if (approveMessage != null) {
				currentApproveMessage = approveMessage;
				Utils.init(myApplication, EmailApproveActivity.this).showCustomDialog(R.string.loading);
				Intent intent = new Intent(EmailApproveActivity.this,
						EmailViewActivity.class); // 邮件查看
				intent.putExtra("msgid", approveMessage.getId() == null ? ""
						: approveMessage.getId());
				intent.putExtra("mbtype",
						approveMessage.getMbtype() == null ? "" : approveMessage
								.getMbtype());
				intent.putExtra("flag", "1"); // 批准邮件查看
				if (approveMessage.getMailFlag().equals("0")) {
					marksEmailAsRead(approveMessage.getMbtype(),
							approveMessage.getId());
					approveMessage.setMailFlag("1");
				}
				startActivity(intent);
			}
		}
	}

	class ApproveMessageListAdapter extends ArrayAdapter<Approve> {

		private LayoutInflater mInflater = null;

		public ApproveMessageListAdapter(ArrayList<Approve> list,
				Context context) {
			super(context, R.layout.approve_list_item, R.id.approve_subject, list);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.approve_list_item,
						null);
				holder = new ViewHolder();
				holder.from = (TextView) convertView
						.findViewById(R.id.approve_from);
				holder.date = (TextView) convertView
						.findViewById(R.id.approve_date);
				holder.subject = (TextView) convertView
						.findViewById(R.id.approve_subject);
				holder.attach = (ImageView) convertView
						.findViewById(R.id.approve_attachIcon);
				holder.statu = (TextView) convertView
						.findViewById(R.id.approve_statu);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Approve approve = this.getItem(position);
			if (approve != null) {
				convertView.setBackgroundResource(R.drawable.item_selector);
				holder.from.setText(approve.getTfrom());
				holder.date.setText(approve.getMessagedate());
				holder.subject.setMaxWidth(getWindowManager().getDefaultDisplay().getWidth() - 125);
				holder.subject.setText(approve.getSubject());
				if (approve.getHasattach() != null
						&& approve.getHasattach().equals("true")) {
					holder.attach.setVisibility(View.VISIBLE);
				} else {
					holder.attach.setVisibility(View.GONE);
				}

				if (approve.getMailFlag() != null
						&& approve.getMailFlag().equals("0")) {
					holder.statu.setVisibility(View.GONE);
					holder.subject.getPaint().setFakeBoldText(true);
					holder.from.getPaint().setFakeBoldText(true);
					holder.date.getPaint().setFakeBoldText(true);
				} else {
					holder.subject.setTypeface(null, Typeface.NORMAL);
					holder.subject.setTextColor(Color.BLACK);
					holder.from.setTypeface(null, Typeface.NORMAL);
					holder.from.setTextColor(Color.BLACK);
					holder.date.setTypeface(null, Typeface.NORMAL);
					holder.date.setTextColor(Color.BLACK);
					if (approve.getMailFlag().equals("1")) {
						holder.statu.setVisibility(View.GONE);
					} else if (approve.getMailFlag().equals("2")) {
						holder.statu.setVisibility(View.VISIBLE);
						holder.statu.getPaint().setFakeBoldText(true);
						holder.statu.setTextColor(Color.argb(255, 0, 102, 0));
						holder.statu.setText(R.string.approved);
					} else if (approve.getMailFlag().equals("3")) {
						holder.statu.setVisibility(View.VISIBLE);
						holder.statu.getPaint().setFakeBoldText(true);
						holder.statu.setTextColor(Color.RED);
						holder.statu.setText(R.string.rejected);
					}
				}
			}
			return convertView;
		}
	}

	static class ViewHolder {
		TextView subject = null;
		TextView from = null;
		TextView date = null;
		ImageView attach = null;
		TextView statu = null;
	}
}

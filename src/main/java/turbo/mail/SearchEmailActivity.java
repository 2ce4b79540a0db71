/*
 * Searches the user's mail by a typed condition and lists the matches, loading further pages as
 * the list is scrolled to its footer. Each query goes through DBService.listMessageInFuzzy with
 * the condition wrapped in % signs and appends to messageList, which is the list
 * SearchEmailAdapter draws. When the local page comes back short, a searchMail request is also
 * posted, and any new hits are stored in the database and appended. The flags isLoadFirstPage and
 * isSearchInLocal are set by the search button and the scroll listener before findEmailListInFuzzy
 * runs, and they decide whether the list is cleared and whether the server is asked. Tapping a row
 * opens EmailViewActivity, and getMsgContent followed by showmsg fetch a message's body and
 * details and open the same screen with them filled in.
 */
package turbo.mail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.MessageFolder;
import turbo.mail.entity.TMessage;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

public class SearchEmailActivity extends CommonActivity
		implements OnItemClickListener {

	/**
	 * Set to the most recently created instance in onCreate.
	 */
	public static SearchEmailActivity instance = null;
	private ListView lvEmailList = null;
	private SearchEmailAdapter adapter = null;
	/**
	 * Shared with the adapter, so appending here and calling notifyDataSetChanged shows new rows;
	 * its size is also the offset for the next local page and the server "start" parameter.
	 */
	private ArrayList<TMessage> messageList = null;
	private DBService dbService = null;
	/**
	 * When false, findEmailListInFuzzy clears messageList before querying, so a search starts at
	 * offset 0. The scroll listener sets it true so the next page is appended, and the search
	 * button sets it back to false.
	 */
	private boolean isLoadFirstPage = false;
	private View footview = null;
	/**
	 * Last submitted search text; it starts empty, so the first query in onCreate uses the pattern
	 * "%%".
	 */
	private String condition = "";
	/**
	 * True when the first local page for the current condition came back full, which stops
	 * findEmailListInFuzzy from asking the server. For example, with LoadMoreSize "20", 20 local
	 * rows set it true and 7 rows set it false. It starts false, so the load in onCreate also
	 * queries the server.
	 */
	private boolean isSearchInLocal = false;
	/**
	 * Body text fetched by getMsgContent and read by showmsg's callback when it fills the message
	 * passed to the viewer.
	 */
	private String mContent = null;
	private String searchFolder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title has to be requested before setContentView, and its layout is supplied
		// afterwards through setFeatureInt. The bookmark-editing title layout provides the cancel,
		// title and save views that are rebound below as this screen's controls.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.search_email_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.edit_bookmark_title);
		instance = this;
		dbService = new DBService(this);
		// Inflated once so the same footer view can be added here and later removed by the scroll
		// listener.
		footview = getLayoutInflater().inflate(
				R.layout.email_list_footerview, null);
		searchFolder = getIntent().getStringExtra("folder");

		Button btnCancel = (Button) findViewById(R.id.cancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}

			});
		}
		TextView tvtitle = (TextView) findViewById(R.id.left_text);
		if (tvtitle != null) {
			tvtitle.setText(getResources().getString(R.string.searchemail));
		}

		lvEmailList = (ListView) findViewById(R.id.search_email_list);

		messageList = new ArrayList<TMessage>();

		// Initial load: condition is empty, isLoadFirstPage is false and isSearchInLocal is false,
		// so the list is cleared, filled from the database and the server is queried as well.
		findEmailListInFuzzy(condition);
		if (messageList != null) {
			adapter = new SearchEmailAdapter(messageList);
		}
		if (lvEmailList != null && adapter != null) {
			// The footer is added before setAdapter and is marked not selectable, so it sits after
			// the last message and list positions stay equal to messageList indexes.
			lvEmailList.addFooterView(footview, null, false);
			lvEmailList.setOnItemClickListener(this);
			lvEmailList.setAdapter(adapter);
			lvEmailList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// getCount includes the footer, so this fires only when scrolling stops with
					// the footer on screen.
					if (view.getLastVisiblePosition() == view.getCount() - 1
							&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						isLoadFirstPage = true;
						if (dbService != null) {
							// Counts every local match by passing offset 0 and size -1, the same
							// argument positions findEmailListInFuzzy uses for offset and page
							// size. Server hits are inserted into the database, so they count too.
							// For example, 45 matches with 45 listed removes the footer and stops
							// paging.
							int cachecount = dbService.listMessageInFuzzy("%" + condition + "%", "0", "-1").size();
							if (cachecount <= messageList.size()) {
								lvEmailList.removeFooterView(footview);
								return;
							}
						}
						// isLoadFirstPage is now true, so this appends the page that starts at
						// offset messageList.size().
						findEmailListInFuzzy(condition);

					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
		}

		TextView returnBack = (TextView) findViewById(R.id.returnback);
		if (returnBack != null) {
			returnBack.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}

			});
		}

		final EditText etCondition = (EditText) findViewById(R.id.search_condition);

		final Button btnClear = (Button) findViewById(R.id.search_cancel);
		if (btnClear != null) {
			// Hidden until the field has text; the text watcher and the search button both keep it
			// in step with the field's contents.
			btnClear.setVisibility(View.INVISIBLE);
			btnClear.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (etCondition != null) {
						etCondition.setText("");
					}

				}

			});
		}

		if (etCondition != null) {
			etCondition.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (s != null) {
						if (btnClear != null) {
							if (!s.toString().equals("")) {
								btnClear.setVisibility(View.VISIBLE);
							} else {
								btnClear.setVisibility(View.INVISIBLE);
							}
						}

					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}

		// The title layout's save button is relabelled and used as the search button.
		Button btnSearch = (Button) findViewById(R.id.save);
		if (btnSearch != null && etCondition != null) {
			btnSearch.setText(getResources().getString(R.string.search));
			btnSearch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					condition = etCondition.getText().toString();
					if (condition != null && btnClear != null) {
						// A new search replaces the list rather than appending to it.
						isLoadFirstPage = false;
						if (!condition.equals("")) {
							btnClear.setVisibility(View.VISIBLE);
						} else {
							btnClear.setVisibility(View.INVISIBLE);
						}
						if (dbService != null && messageList != null) {

							// Probes the first local page only to set isSearchInLocal.
							// findEmailListInFuzzy then runs the same query again and adds its
							// rows.
							List<TMessage> messages = dbService
									.listMessageInFuzzy("%" + condition + "%",
											"0", myApplication.LoadMoreSize);
							if (messages != null) {
								if (messages.size() >= Integer
										.parseInt(myApplication.LoadMoreSize)) {
									isSearchInLocal = true;

								} else {
									isSearchInLocal = false;
								}
							} else {
								isSearchInLocal = false;
							}
							findEmailListInFuzzy(condition);
						}
					}
				}

			});
		}

		RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
		if (bottomBar != null) {
			bottomBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Runs for every finish, including the cancel and return buttons, so this exit animation
		// is applied each time the screen closes.
		overridePendingTransition(R.anim.non_animation, R.anim.scale_exit);
	}

	/**
	 * Adds the next local page of fuzzy matches for condition and refreshes the list, and asks the
	 * server only when isSearchInLocal is false. The caller sets both flags first, so the order of
	 * those assignments and this call matters.
	 */
	private void findEmailListInFuzzy(String condition) {
		if (condition != null) {
			if (dbService != null && messageList != null) {
				if (!isLoadFirstPage) {

					messageList.clear();
				}
				// The offset is taken after the optional clear. It is "0" for a new search and,
				// for example, "20" for the second page when LoadMoreSize is "20".
				List<TMessage> messages = dbService.listMessageInFuzzy("%"
						+ condition + "%",
						messageList.size() + "", myApplication.LoadMoreSize);

				if (messages != null) {
					if (messages.size() > 0) {

						messageList.addAll(messages);
					}

					if (!isSearchInLocal) {
						// 若在本地未搜到足够的邮件,则在服务器中查找
						searchEmailFromServer(condition);
					}
				}

				// Refreshes with the local rows now; server results arrive later in
				// searchEmailFromServer's callback, which refreshes again.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	// 从服务器中搜索邮件
	private void searchEmailFromServer(String condition) {
		// Posts a searchMail request and, in the callback on the UI side, turns each hit into a
		// TMessage, stores new ones and appends them to the list.
		String requestUrl = myApplication.getRequestServerUrl()
				+ "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "searchMail");
		if (condition != null) {
			params.put("curquery", condition);
		}

		params.put("subtype", "pagesearch");
		// The offset sent is the number of rows already listed, local ones included, and it is
		// left out for an empty list.
		if (messageList != null && messageList.size() != 0) {
			params.put("start", String.valueOf(messageList.size()));
		}

		if (myApplication.SESSIONID != null) {
			params.put("sessionid", myApplication.SESSIONID);
		}

		RequestTask task = new RequestTask(myApplication, requestUrl, null,
				params, new UIcallback() {

					@Override
					public void callback(String result) {
						try {

							// A response starting with "Error" is treated as failure and ignored,
							// leaving the list unchanged.
							if (result != null && !result.startsWith("Error")) {

								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject != null) {
									JSONArray jsonArray = null;

									if (jsonObject.has("msg")) {
										jsonArray = jsonObject
												.getJSONArray("msg");
									}else{
										jsonArray = null;
									}

									if (jsonArray != null) {

										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject jso = jsonArray
													.getJSONObject(i);

											TMessage tMessage = new TMessage();

											// Html.fromHtml turns the subject's markup and
											// entities into plain text before it is stored.
											String subject = Html.fromHtml(
													jso.getString("subject"))
													.toString();
											if (subject != null) {
												tMessage.setSubject(subject);
											}

											tMessage.setTfrom(Utils
													.htmlConverttext(jso
															.getString("from")));
											// The server's msgid carries the mailbox type and the
											// id joined by "@@"; the first part becomes mbtype and
											// the second the message id.
											String[] msgidInfo = jso.getString(
													"msgid").split("@@");
											String mbtype = msgidInfo[0];
											String msgID = msgidInfo[1];
											tMessage.setMbtype(mbtype);
											tMessage.setId(msgID);
											tMessage.setTto(Utils
													.htmlConverttext(jso
															.getString("to")));
											try {
												String date = null;

												if (jso.has("date")) {
													date = jso
															.getString("date");
												}else{
													date = null;
												}
												if (date != null) {
													tMessage.setMessagedate(date);
												}
											} catch (Exception e) {
												tMessage.setMessagedate(jso
														.getString("date"));
											}

											tMessage.setContenttype("text/plain");
											// Only messages not yet in the database are inserted
											// and appended. Hits that are already stored were
											// already listed by the local query, so this keeps
											// rows from being added twice.
											if (dbService
													.getMessageById(tMessage
															.getId()) == null) {
												dbService
														.insertMessage(tMessage);
												messageList.add(tMessage);
											}
										}
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}

								}
							}
						} catch (JSONException e) {
							// A malformed response is logged and the list keeps what it already
							// had.
							e.printStackTrace();
						}
					}

				});

		task.execute();
	}

	/**
	 * Fetches the raw message body with a GET request, stores it in mContent and only then calls
	 * showmsg, so the body is available when showmsg builds the message for the viewer.
	 */
	private void getMsgContent(final String mbtype, final String msgid) {
		String requestUrl = myApplication.getRequestServerUrl()
				+ "/mailmain?type=msgcontent&mbtype="
				+ mbtype
				+ "&msgid="
				+ msgid
				+ "&sessionid="
				+ myApplication.SESSIONID;
		RequestTask task = new RequestTask(myApplication, requestUrl, "GET",
				null, new UIcallback() {

					@Override
					public void callback(String result) {
						if (result != null && !result.startsWith("Error")) {
							mContent = result;
							showmsg(mbtype, msgid);
						}
					}

				});

		task.execute();
	}

	/**
	 * Posts a showmsg request and, when ret_code is 0, opens EmailViewActivity with the full
	 * message passed in extras. When ret_code is 1, it shows the server's ret_desc text instead.
	 */
	private void showmsg(final String mbtype, final String msgid) {
		String requestUrl = myApplication.getRequestServerUrl()
				+ "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "showmsg");
		if (mbtype != null) {
			params.put("mbtype", mbtype);
		}

		if (msgid != null) {
			params.put("msgid", msgid);
		}

		params.put("sessionid", myApplication.SESSIONID);

		RequestTask task = new RequestTask(myApplication, requestUrl, null,
				params, new UIcallback() {

					@Override
					public void callback(String result) {
						try {
							if (result != null) {
								// An error reply only closes the progress dialog shown through
								// Utils.
								if (result.startsWith("Error")) {
									Utils.init(myApplication,
											SearchEmailActivity.this)
											.hideCustomDialog();
								} else {
									JSONObject jsonObject = new JSONObject(
											result);
									if (jsonObject != null
											&& !jsonObject
													.isNull("ret_code")) {
										int ret_code = jsonObject
												.getInt("ret_code");
										if (ret_code == 0) {
											JSONObject jso = jsonObject
													.getJSONObject("message");
											if (jso != null && dbService!=null) {
												TMessage messageCache = null;
												boolean isLoadMailFromIntent = true;
												// A cached row with non-empty content is passed on
												// as it is; otherwise the fields are filled from the
												// server reply, with the body taken from mContent.
												messageCache = dbService
														.getMessageById(msgid);
												if (messageCache == null) {
													messageCache = new TMessage();
												}
												if (messageCache == null
														|| messageCache
																.getContent() == null
														|| "".equals(messageCache
																.getContent())) {
													messageCache.setId(msgid);
													messageCache.setSubject(jso
															.getString("subject"));
													messageCache
															.setTfrom(Utils.htmlConverttext(jso
																	.getString("from")));
													if (!jso.isNull("msgTid")) {
														messageCache
																.setMsgtid(jso
																		.getString("msgTid"));
													}

													// Messages opened this way are tagged with mailbox
													// type "new" rather than the type passed in.
													messageCache
															.setMbtype("new");
													messageCache
															.setTto(Utils.htmlConverttext(jso
																	.getString("to")));
													messageCache
															.setCc(Utils.htmlConverttext(jso
																	.getString("cc")));

													if (mContent != null) {
														messageCache
																.setContent(mContent);
													}
													messageCache
															.setContenttype("text/html");
													messageCache
															.setReadFlag(jso
																	.getString("mailFlag"));
													String messagedate = Utils
															.getDateString(jso
																	.getString("timestamp"));
													if (messagedate != null) {
														messageCache.setMessagedate(messagedate);
													}messageCache.setAttachString(jso
															.getString("attach"));
												}

												// Every field goes into the extras, with
												// isLoadMailFromIntent true, so the viewer can show
												// the message from the intent.
												Intent intent = new Intent(
														SearchEmailActivity.this,
														EmailViewActivity.class);
												intent.putExtra("msgid", msgid);
												intent.putExtra(
														"isLoadMailFromIntent",
														isLoadMailFromIntent);
												intent.putExtra("id",
														messageCache.getId());
												intent.putExtra("msgtid",
														messageCache.getMsgtid());
												intent.putExtra("mbtype",
														messageCache.getMbtype());
												intent.putExtra("tfrom",
														messageCache.getTfrom());
												intent.putExtra("tto",
														messageCache.getTto());
												intent.putExtra("cc",
														messageCache.getCc());
												intent.putExtra("bcc",
														messageCache.getBcc());
												intent.putExtra("subject",
														messageCache
																.getSubject());
												intent.putExtra("content",
														messageCache
																.getContent());
												intent.putExtra("contenttype",
														messageCache
																.getContenttype());
												intent.putExtra(
														"contentencode",
														messageCache
																.getContenttype());
												intent.putExtra("size",
														messageCache.getSize());
												intent.putExtra(
														"messagedate",
														messageCache
																.getMessagedate());
												intent.putExtra("readFlag",
														messageCache
																.getReadFlag());
												intent.putExtra("hasattach",
														messageCache
																.getHasattach());
												intent.putExtra("attachments",
														messageCache
																.getAttachments());
												intent.putExtra(
														"attachString",
														messageCache
																.getAttachString());
												startActivity(intent);
											}
										} else if (ret_code == 1) {
											// The dialog is closed and the description shown only
											// when mtoast exists.
											if (mtoast != null) {
												Utils.init(myApplication,
														SearchEmailActivity.this)
														.hideCustomDialog();
												mtoast.setText(jsonObject
														.getString("ret_desc"));
												mtoast.show();
												return;
											}

										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
		task.execute();
	}

	/**
	 * Opens the tapped message, passing only msgid and mbtype with isLoadMailFromIntent false. The
	 * tap is skipped when Utils.isFastDoubleClick() returns true, and position indexes messageList
	 * directly because the footer is never clickable.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (messageList != null && !Utils.isFastDoubleClick()) {
			TMessage messageCache = messageList.get(position);
			if (messageCache != null && dbService != null
					&& messageCache.getId() != null) {
				dbService.getMessageById(messageCache.getId());
				Intent intent = new Intent(SearchEmailActivity.this,
						EmailViewActivity.class);
				intent.putExtra("msgid",
						messageCache.getId() == null ? "" : messageCache
								.getId());
				intent.putExtra("mbtype",
						messageCache.getMbtype() == null ? "" : messageCache
								.getMbtype());
				intent.putExtra("isLoadMailFromIntent", false);
				startActivity(intent);
			}
		}

	}

	/**
	 * Backed directly by messageList, so rows appear as soon as the activity appends and notifies.
	 */
	class SearchEmailAdapter extends ArrayAdapter<TMessage> {
		private LayoutInflater mInflater = null;

		public SearchEmailAdapter(List<TMessage> list) {
			super(SearchEmailActivity.this, R.layout.serach_email_list_item,
					R.id.subject, list);
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is no recycled view; otherwise the child views cached
			// in the tag are reused.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.serach_email_list_item, null);

				holder = new ViewHolder();

				holder.subject = (TextView) convertView
						.findViewById(R.id.subject);
				holder.from = (TextView) convertView.findViewById(R.id.from);

				holder.date = (TextView) convertView.findViewById(R.id.date);

				holder.selected_checkbox = (CheckBox) convertView
						.findViewById(R.id.selected_checkbox);

				holder.folderDesc = (TextView) convertView
						.findViewById(R.id.folderdesc);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TMessage model = getItem(position);
			if (model != null) {
				convertView.setBackgroundResource(R.drawable.item_selector);
				// The selection checkbox from the shared row layout is hidden because this list
				// has no multi-select.
				holder.selected_checkbox.setVisibility(View.GONE);
				// An empty subject or sender is shown as a placeholder string from resources.
				holder.subject
						.setText(model.getSubject().equals("") ? getResources()
								.getString(R.string.email_list_subject_null)
								: model.getSubject());

				holder.from
						.setText(model.getTfrom().equals("") ? getResources()
								.getString(R.string.email_list_from_null)
								: model.getTfrom());

				holder.date.setText(model.getMessagedate());

				// A read flag of "0" draws the row in bold; any other value, including null, draws
				// it in normal black text.
				if (model.getReadFlag() != null
						&& model.getReadFlag().equals("0")) {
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
				}

				// Each row looks up its folder by the message's mbtype and shows that folder's
				// description, or nothing if no folder matches.
				MessageFolder messageFolder = dbService
						.getMessageFolderByFolderName(model.getMbtype());
				if (messageFolder != null) {
					holder.folderDesc.setText(messageFolder.getFolderdesc());
				} else {
					holder.folderDesc.setText("");
				}

			}
			return convertView;
		}

	}

	/**
	 * Holds a row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	static class ViewHolder {
		TextView subject = null;
		TextView from = null;

		TextView date = null;

		TextView folderDesc = null;

		CheckBox selected_checkbox = null;

		boolean readFlag = false;
	}

}

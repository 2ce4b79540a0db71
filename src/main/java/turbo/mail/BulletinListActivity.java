/*
 * Shows the bulletins of one subtype, or of type "0" when the given id is empty, in a paged list.
 * Rows are always read from the local database into one shared list that backs the adapter. Server
 * pages are fetched by RequestTask; each callback inserts or updates the rows in the database and
 * then re-reads them into the list. Scrolling to the bottom pages in more rows, from the database
 * first and from the server when the database runs out. Tapping a row fetches its detail into the
 * database and opens BulletinViewActivity.
 */
package turbo.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.Bulletin;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

public class BulletinListActivity extends CommonActivity implements AdapterView.OnItemClickListener {
	/**
	 * Points at the most recently created instance, set in onCreate.
	 */
	public static BulletinListActivity instance = null;

	private ListView bulletinView = null;
	private TextView tvtitle = null;
	/**
	 * Holds the "id" extra; an empty value switches every query to type "0" instead of a subtype
	 * lookup.
	 */
	private String bulletin_type_search = "";
	/**
	 * The same list object is handed to the adapter, so rows are added to it in place and
	 * notifyDataSetChanged is enough to redraw.
	 */
	private ArrayList<Bulletin> bulletinList = null;
	private BulletinListAdapter bulletinListAdapter = null;
	/**
	 * Server page number sent with each request; starts at 1 and is recomputed from the list size
	 * when scrolling needs more rows.
	 */
	private int page = 1;
	private DBService dbService = null;
	/**
	 * Loading row at the end of the list; it is added only when online and removed once no more
	 * rows can be shown.
	 */
	private View footview = null;
	/**
	 * While false, setBulletinViewData clears the list and reloads from offset 0. The first bottom
	 * scroll sets it to true, and from then on each load appends after the rows already shown.
	 */
	private boolean isLoadFirstPage = false;
	// 消息总数
	private int totalMsg = 0;
	/**
	 * Also written to the device log next to the newest bulletin.
	 */
	private String bulletinTypeName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.bulletin_list);
		// The database service must exist before setBulletinViewData or loadBulletinList run
		// below.
		instance = this;
		dbService = new DBService(this);
		bulletinList = new ArrayList<Bulletin>();
		tvtitle = (TextView) findViewById(R.id.folder);
		Button btnShowFolder = (Button) findViewById(R.id.show_folder);
		if (btnShowFolder != null) {
			btnShowFolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
		Intent intent = getIntent();
		bulletinTypeName = intent.getStringExtra("name");
		bulletin_type_search = intent.getStringExtra("id");
		if (tvtitle != null && bulletinTypeName != null) {
			tvtitle.setText(bulletinTypeName);
		}
		Button btnHome = (Button) findViewById(R.id.bulletin_home);
		if (btnHome != null) {
			btnHome.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_OK);
					finish();
				}
			});
		}
		bulletinView = (ListView) findViewById(R.id.bulletin_list);
		footview = getLayoutInflater().inflate(R.layout.email_list_footerview, null);
		if (bulletinView != null) {
			// Offline the footer is never added, so the later removal checks also test
			// getFooterViewsCount.
			if (checkNetwork() && footview != null) {
				bulletinView.addFooterView(footview);
			}
			// Cached rows go into the list before the adapter is created, so they show at once,
			// and the server request then refreshes them.
			if (bulletin_type_search != null) {
				// 先从本地加载数据
				setBulletinViewData(bulletin_type_search);
			}
			// 开启线程获取服务器数据
			loadBulletinList();
			bulletinListAdapter = new BulletinListAdapter(bulletinList);
			bulletinView.setAdapter(bulletinListAdapter);
			bulletinView.setItemsCanFocus(true);
			bulletinView.setOnItemClickListener(this);
			bulletinView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// getCount includes the footer, so this fires when the last row, footer
					// included, is visible and scrolling has stopped.
					if ((view.getLastVisiblePosition() == view.getCount() - 1) && (scrollState == SCROLL_STATE_IDLE)) { //用户是否滑到底部
						if (bulletinList != null) {
							// Switched before any load so that this and every later load appends
							// instead of clearing.
							isLoadFirstPage = true;
							if (!checkNetwork() && // 没有网络获取数据库中的数据
									dbService != null) {
								// Offline, the number of cached rows is the limit; once the list
								// holds them all, the footer goes and nothing is loaded.
								int cachecount = bulletin_type_search.equals("") ? dbService.getBulletinInTypeCount("0") : dbService.getBulletinInSubtypeCount(bulletin_type_search);
								if (cachecount <= bulletinList.size() && bulletinView.getFooterViewsCount() > 0) {
									bulletinView.removeFooterView(footview);
									return;
								}
							} else {
								// Online, the server's total is the limit. It stays 0 until the
								// first response arrives, so a bottom scroll before then removes
								// the footer.
								if (totalMsg <= bulletinList.size() && bulletinView.getFooterViewsCount() > 0) {
									bulletinView.removeFooterView(footview);
									return;
								}
							}
							// Probes the database for a page starting at the current list size;
							// setBulletinViewData repeats the same query when the probe finds
							// rows.
							List<Bulletin> bulletins = null;
							if (bulletin_type_search.equals("")) {
								bulletins = dbService.getBulletinListByTypeAndLimit("0", String.valueOf(bulletinList.size()), myApplication.LoadMoreSize);
							} else {
								bulletins = dbService.getBulletinListBySubtypeAndLimit(bulletin_type_search, String.valueOf(bulletinList.size()),
										myApplication.LoadMoreSize);
							}
							if (bulletins != null && bulletins.size() > 0) {
								setBulletinViewData(bulletin_type_search);
							} else {
								// The database has nothing past the shown rows, so the server page
								// that holds the next row is requested. The callback stores it and then
								// appends it from the database.
								if (bulletinList.size() < totalMsg) {
									// 在网络状态下从网络获取数据
									page = bulletinList.size() / Integer.parseInt(myApplication.LoadMoreSize) + 1;
									// Example: with LoadMoreSize "20" and 45 rows shown, page = 45
									// / 20 + 1 = 3, covering rows 41 to 60. Rows 41 to 45 come
									// back again, but they are matched by id and updated, not
									// inserted twice.
									loadBulletinList();
								}
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});
		}
	}

	@Override
	protected void onDestroy() {

		// The fields are nulled so that a RequestTask callback arriving after destruction fails
		// its null checks and skips the database and list work.
		super.onDestroy();
		if (bulletinView != null) {
			bulletinView = null;
		}
		if (bulletinListAdapter != null) {
			bulletinListAdapter = null;
		}
		if (bulletinList != null) {
			bulletinList.clear();
			bulletinList = null;
		}
		if (dbService != null) {
			dbService = null;
		}
		Log.v("BulletinListActivity", "onDestroy");
	}

	private void notifydatasetchanged() {

		if (bulletinListAdapter != null) {
			bulletinListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 分页从本地数据库加载公告列表
	 * 
	 * @param subtype
	 */
	private void setBulletinViewData(String subtype) {

		// Offset is the current list size and the limit is LoadMoreSize. Example: after clearing,
		// the offset is "0"; with 20 rows already shown in append mode, it is "20".
		if (subtype != null && dbService != null && bulletinList != null) {
			if (!isLoadFirstPage) {
				bulletinList.clear();
			}
			List<Bulletin> bulletins = null;
			if (subtype.equals("")) {
				bulletins = dbService.getBulletinListByTypeAndLimit("0", String.valueOf(bulletinList.size()), myApplication.LoadMoreSize);
			} else {
				bulletins = dbService.getBulletinListBySubtypeAndLimit(subtype, String.valueOf(bulletinList.size()), myApplication.LoadMoreSize);
			}
			if (bulletins != null && bulletins.size() > 0) {
				// Only a first-page load logs the newest bulletin, so appending pages does not log
				// again.
				if (bulletins.get(0) != null && !isLoadFirstPage) {
					Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE, 10198,
							"The newest bulletin:" + bulletins.get(0).getSubject() + " -- BulletinType:" + bulletinTypeName + " -- Publishtime:" + bulletins.get(0).getPublishtime());
				}
				bulletinList.addAll(bulletins);
			}
			// Called even when the query returns nothing, so a cleared list still redraws as
			// empty.
			notifydatasetchanged();
		}
	}

	/**
	 * 加载列表
	 */
	public void loadBulletinList() {

		// Offline, the database alone supplies rows. If fewer are cached than one page holds, a
		// single read shows them all, so the footer is removed before reading.
		if (!checkNetwork() && dbService != null) {
			int cachecount = bulletin_type_search.equals("") ? dbService.getBulletinInTypeCount("0") : dbService.getBulletinInSubtypeCount(bulletin_type_search);
			if (cachecount < Integer.parseInt(myApplication.LoadMoreSize) && bulletinView != null && footview != null
					&& bulletinView.getFooterViewsCount() > 0 && bulletinView.getAdapter() != null)
				bulletinView.removeFooterView(footview);
			setBulletinViewData(bulletin_type_search);
		} else {
			/***** 开启线程从服务器获取数据 ****/
			String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
			// Request parameters: the subtype filter, the page number, the page size and the
			// session id. Null values are left out.
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("type", "getBulletin");
			if (bulletin_type_search != null) {
				parameters.put("bulletin_type_search", bulletin_type_search);
			}
			parameters.put("page", String.valueOf(page));
			if (myApplication.LoadMoreSize != null) {
				parameters.put("perpage", myApplication.LoadMoreSize);
			}
			if (myApplication.SESSIONID != null) {
				parameters.put("sessionid", myApplication.SESSIONID);
			}
			new RequestTask(myApplication, url, null, parameters, new UIcallback() {
				public void callback(String result) {

					try {
						if (result != null) {
							// Server errors come back as a string beginning with "Error". A toast
							// reports them and the loading dialog is hidden.
							if (result.startsWith("Error") && mtoast != null) {
								mtoast.setText(R.string.connect_error);
								mtoast.show();
								Utils.init(myApplication, BulletinListActivity.this).hideCustomDialog();
							} else {
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject != null) {
									JSONArray jsonArray = jsonObject.getJSONArray("items");
									if (jsonArray != null && dbService != null) {
										List<Bulletin> bulletin_insert_list = new ArrayList<Bulletin>();
										List<Bulletin> bulletin_update_list = new ArrayList<Bulletin>();
										// Total count kept for the scroll handler's stop check.
										totalMsg = jsonObject.getInt("total"); // 获取消息总数
										// Example: a total of 12 with LoadMoreSize "20" fits on
										// one page, so the footer is removed right away.
										if (totalMsg < Integer.parseInt(myApplication.LoadMoreSize)) {
											if (bulletinView != null && footview != null && bulletinView.getFooterViewsCount() > 0)
												bulletinView.removeFooterView(footview);
										}
										// getString throws JSONException when a key is missing.
										// The catch below then ends the callback before anything
										// is stored, because the inserts and updates run only
										// after this loop.
										for (int i = 0, len = jsonArray.length(); i < len; i++) {
											JSONObject bulletinJSON = jsonArray.getJSONObject(i);
											if (bulletinJSON != null) {
												Bulletin bulletin = new Bulletin();
												bulletin.setId(bulletinJSON.getString("id"));
												bulletin.setSubject(bulletinJSON.getString("subject"));
												bulletin.setSubtitle(bulletinJSON.getString("subtitle"));
												bulletin.setCreatedate(bulletinJSON.getString("createdate"));
												bulletin.setCreatedatelong(bulletinJSON.getString("createdate_long"));
												bulletin.setFilesize(bulletinJSON.getString("filesize"));
												bulletin.setFilesizeshow(bulletinJSON.getString("filesizeShow"));
												bulletin.setAttach(bulletinJSON.getString("attach"));
												bulletin.setIsNew(bulletinJSON.getString("isnew"));
												bulletin.setIstop(bulletinJSON.getString("istop"));
												bulletin.setPublisher(bulletinJSON.getString("publisher"));
												String publishtime = bulletinJSON.getString("publishtime");
												if (publishtime != null) {
													publishtime = Utils.getDateString(publishtime);
													bulletin.setPublishtime(publishtime);
												}
												bulletin.setReadnum(bulletinJSON.getString("readnum"));
												bulletin.setSender(bulletinJSON.getString("sender"));
												bulletin.setSubtype(bulletinJSON.getString("subtype"));
												bulletin.setSubtypename(bulletinJSON.getString("subtypename"));
												bulletin.setType(bulletinJSON.getString("type"));
												bulletin.setTypeStr(bulletinJSON.getString("typeStr"));
												// Detail fields are blank in the list response;
												// showBulletin later fills the attachment list and
												// content through updateBulletinAttachesAndContent.
												bulletin.setAttachlist("");
												bulletin.setContent("");
												bulletin.setModifytime("");
												bulletin.setToptime("");
												// Rows are split by whether their id already exists
												// locally, so a page fetched again updates rows
												// instead of adding duplicates.
												Bulletin dbBulletin = dbService.getBulletinById(bulletinJSON.getString("id"));
												if (dbBulletin == null) {
													bulletin_insert_list.add(bulletin);
												} else {
													bulletin_update_list.add(bulletin);
												}
											}
										}
										if (bulletin_insert_list != null && bulletin_insert_list.size() > 0) {
											dbService.insertBulletinWithTransaction(bulletin_insert_list);
										}
										if (bulletin_update_list != null && bulletin_update_list.size() > 0) {
											dbService.updateBulletinWithTransaction(bulletin_update_list);
										}
										// Re-reads from the database. In first-page mode this
										// clears the list and reloads from offset 0. In append
										// mode it adds the rows that follow those already shown.
										setBulletinViewData(bulletin_type_search);
									}
								}
							}
						}
					} catch (JSONException e) {
						Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 10310, e);
						Log.v("TMAndroid", "EmailListActivity loadMorehandler", e);
					}
				}
			}).execute();
		}
	}

	/**
	 * 
	 * @param msgid
	 *            公告的标识
	 */
	private void showBulletin(final String msgid) {

		// Offline, the detail opens straight from whatever the database holds.
		if (!checkNetwork()) {
			showBulletinDetail(msgid);
		} else {
			String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("type", "getBulletinDetail");
			parameters.put("id", msgid);
			parameters.put("sessionid", myApplication.SESSIONID);
			new RequestTask(myApplication, url, null, parameters, new UIcallback() {
				@Override
				public void callback(String result) {

					try {
						if (result != null) {
							if (result.startsWith("Error") && mtoast != null) {
								mtoast.setText(R.string.connect_error);
								mtoast.show();
								Utils.init(myApplication, BulletinListActivity.this).hideCustomDialog();
							} else {
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject != null && !jsonObject.isNull("ret_code")) {
									int ret_code = jsonObject.getInt("ret_code");
									// ret_code 2 only hides the dialog, and the detail screen is
									// not opened.
									if (ret_code == 2) {
										Utils.init(myApplication, BulletinListActivity.this).hideCustomDialog();
										return;
									} else if (ret_code == 0) {
										JSONObject bulletinJSON = jsonObject.getJSONObject("bulletin");
										if (bulletinJSON != null) {
											JSONArray attaches = bulletinJSON.getJSONArray("attachlist");
											String content = bulletinJSON.getString("content");
											Bulletin bulletin = new Bulletin();
											bulletin.setId(msgid);
											if (attaches != null) {
												bulletin.setAttachlist(attaches.toString());
											}
											if (content != null) {
												bulletin.setContent(content);
											}
											if (dbService != null && dbService.getBulletinById(msgid) != null) {
												dbService.updateBulletinAttachesAndContent(bulletin);
											}
										}
									}
								}
								// Reached for ret_code 0, for any other code and when ret_code is
								// absent, so the detail screen opens in each of these cases.
								showBulletinDetail(msgid);
							}
						}
					} catch (JSONException e) {
						Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 10380, e);
						Log.v("TMAndroid", "BulletinListActivity", e);
						// Hides the loading dialog that onItemClick showed when the detail
						// response cannot be parsed.
						Utils.init(myApplication, BulletinListActivity.this).hideCustomDialog();
					}
				}
			}).execute();
		}
	}

	private void showBulletinDetail(final String msgid) {

		// Only the id is passed; BulletinViewActivity receives the bulletin through the "msgid"
		// extra.
		Intent intent = new Intent(this, BulletinViewActivity.class);
		intent.putExtra("msgid", msgid);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

		// The footer is the last row, so every other position indexes bulletinList directly; taps
		// on the footer are ignored by its view id.
		if (view != null && view.getId() != R.id.footview && bulletinList != null) {
			if (Utils.isFastDoubleClick()) {
				return;
			}
			Bulletin model = bulletinList.get(position);
			if (model != null) {
				// The dialog stays up until a callback in showBulletin hides it or the detail
				// screen opens.
				Utils.init(myApplication, BulletinListActivity.this).showCustomDialog(R.string.loading);
				showBulletin(model.getId());
			}
		}
	}

	/**
	 * 自定义listadapter，优化listview加载
	 * 
	 */
	class BulletinListAdapter extends ArrayAdapter<Bulletin> {

		private LayoutInflater mInflater = null;

		/**
		 * The layout and text view ids satisfy the ArrayAdapter constructor; getView below
		 * inflates and fills rows itself.
		 */
		public BulletinListAdapter(ArrayList<Bulletin> list) {

			super(BulletinListActivity.this, R.layout.bulletin_list_item, R.id.bulletin_subject, list);
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bulletin_list_item, null);
				holder = new ViewHolder();
				holder.bulletin_subject = (TextView) convertView.findViewById(R.id.bulletin_subject);
				holder.bulletin_publisher = (TextView) convertView.findViewById(R.id.bulletin_publisher);
				holder.bulletin_sentTime = (TextView) convertView.findViewById(R.id.bulletin_senttime);
				holder.bulletin_attach = (ImageView) convertView.findViewById(R.id.bulletin_attachIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Bulletin model = getItem(position);
			if (model != null) {
				convertView.setBackgroundResource(R.drawable.item_selector);
				holder.bulletin_publisher.setText(model.getPublisher());
				holder.bulletin_sentTime.setText(model.getCreatedate());
				// A non-empty subtitle is appended in 【】 brackets, so "Notice" with subtitle "HR"
				// reads "Notice【HR】".
				String subtitle = "";
				if (model.getSubtitle() != null && !model.getSubtitle().equals("")) {
					subtitle = "【" + model.getSubtitle() + "】";
				}
				holder.bulletin_subject.setText(model.getSubject() + subtitle);
				// The attach field is parsed as a count, and any value above 0 shows the icon.
				// INVISIBLE keeps the icon's space, so the row layout stays the same either way.
				if (Integer.parseInt(model.getAttach()) > 0) {
					holder.bulletin_attach.setVisibility(View.VISIBLE);
				} else {
					holder.bulletin_attach.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip the lookups.
	 */
	static class ViewHolder {

		TextView bulletin_subject = null;
		TextView bulletin_publisher = null;
		TextView bulletin_sentTime = null;
		ImageView bulletin_attach = null;
	}
}

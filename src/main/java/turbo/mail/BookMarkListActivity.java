/*
 * Shows the user's bookmark tree as one browsable list whose rows are folders (BookMarkFolder) and
 * bookmarks (BookMark), starting from a single synthetic root folder with id "1". Tapping a folder
 * pushes its parent id onto parentidList and at once redraws from the local DBService tables. When
 * checkNetwork() allows it, getBookmarkChildNode stores the server's child folders and then chains
 * to getBookmarkList, which stores the folder's bookmarks and redraws from the database again.
 * curfolderid, curparentid and parentidList together record where the user is, and the back button
 * walks them in reverse. Long-press deletes an entry, and the add popup creates a folder here or
 * opens EditBookmarkActivity.
 */
package turbo.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.BookMark;
import turbo.mail.entity.BookMarkBase;
import turbo.mail.entity.BookMarkFolder;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

public class BookMarkListActivity extends CommonActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener

{
	/**
	 * Set to the newest instance in onCreate, so code outside the activity can reach it, for
	 * example to call refresh.
	 */
	public static BookMarkListActivity instance = null;
	private ListView bookMarkListView = null;
	/**
	 * Backing list for bookMarksAdapter, which holds the same reference; it is cleared and
	 * refilled in place and never replaced, so notifyDataSetChanged is enough to redraw.
	 */
	private ArrayList<BookMarkBase> bookMarkListViewData = null;
	private BookMarkListAdapter bookMarksAdapter = null;
	/**
	 * Id of the folder on screen; null or "" means the root index is shown, and "1" is the
	 * synthetic root folder.
	 */
	private String curfolderid = "";
	/**
	 * Parent id of the folder on screen; the back button reopens it as the next folder up.
	 */
	private String curparentid = "";
	/**
	 * Stack of parent ids, pushed on every folder entry in onItemClick and popped by the back
	 * button.
	 */
	private ArrayList<String> parentidList = new ArrayList<String>();
	private ListView editBookMarkView = null;
	/**
	 * Rows of the add popup, filled by getPopupViewData.
	 */
	private ArrayList<Map<String, String>> list = null;
	private PopupWindow popupWindow = null;
	private Button btnAdd = null;
	private TextView tvtitle = null;
	private DBService dbService = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.common_list);
		// The custom title layout supplies left_text, returnback, gohome and add, so every lookup
		// below is null-checked.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.bookmark_title);
		instance = this;
		dbService = new DBService(this);
		tvtitle = (TextView) this.findViewById(R.id.left_text);
		if (tvtitle != null)
		{
			tvtitle.setText(R.string.bookmark);
		}
		bookMarkListView = (ListView) this.findViewById(R.id.listviewinnosearch);
		bookMarkListViewData = new ArrayList<BookMarkBase>();
		btnAdd = (Button) this.findViewById(R.id.add);
		// Runs before the adapter exists, so its notify is skipped; the root row still appears
		// because the adapter is later built on this same list.
		getBookMarkIndex();
		initPopupWindow();
		TextView returnback = (TextView) findViewById(R.id.returnback);
		if (returnback != null)
		{
			returnback.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Back navigation trace. Root index, tap folder "1": stack ["1"], current "1".
					// Tap child "7" with pid "1": stack ["1","1"], current "7", parent "1". Back
					// pops to ["1"] and shows folder "1" with parent "1". Back at "1" resets to
					// the root index, and back there finishes the activity.
					if (curfolderid != null && !curfolderid.equals(""))
					{
						if (animation != null)
						{
							bookMarkListView.startAnimation(animation);
						}
						if (curfolderid.equals("1"))
						{
							curfolderid = null;
							getBookMarkIndex();
						}
						else
						{
							if (curparentid != null && parentidList != null && parentidList.size() > 0)
							{
								// Drops the entry pushed when the current folder was entered; the
								// new top becomes the parent of the folder being reopened
								// (curparentid).
								parentidList.remove(parentidList.size() - 1);
								int parentidindex = parentidList.size() - 1;
								if (parentidindex >= 0)
								{
									setBookMarkListViewData(curparentid, parentidList.get(parentidindex));
								}
							}
						}
					}
					else
					{
						finish();
					}
				}
			});
		}
		Button btnHome = (Button) findViewById(R.id.gohome);
		if (btnHome != null)
		{
			btnHome.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
				}
			});
		}
		if (btnAdd != null)
		{
			btnAdd.setText(getResources().getString(R.string.bookmark_add));
			btnAdd.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					// The add button toggles the popup below itself; the button is hidden at the
					// root index and shown once a folder is entered.
					if (popupWindow != null)
					{
						if (popupWindow.isShowing())
						{
							popupWindow.dismiss();
						}
						else
						{
							popupWindow.showAsDropDown(btnAdd);
						}
					}
				}

			});
		}
		bookMarksAdapter = new BookMarkListAdapter(this, bookMarkListViewData);
		if (bookMarksAdapter != null)
		{
			bookMarkListView.setAdapter(bookMarksAdapter);
		}
		// Both listeners are this activity; onItemLongClick returns true, so a long press does not
		// also fire onItemClick.
		bookMarkListView.setOnItemClickListener(this);
		bookMarkListView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onDestroy()
	{
		// Drops the references held for the list, popup and database helper once the activity is
		// destroyed.
		super.onDestroy();
		if (bookMarkListView != null)
		{
			bookMarkListView = null;
		}
		if (bookMarkListViewData != null)
		{
			bookMarkListViewData = null;
		}
		if (bookMarksAdapter != null)
		{
			bookMarksAdapter = null;
		}
		if (parentidList != null)
		{
			parentidList = null;
		}
		if (list != null)
		{
			list = null;
		}
		if (popupWindow != null)
		{
			popupWindow = null;
		}
		if (dbService != null)
		{
			dbService = null;
		}
		Log.v("BookMarkListActivity", "onDestroy");
	}

	/** 初始化 Popwindow */
	private void initPopupWindow()
	{
		// Builds the add popup; its row order must match getPopupViewData, since position 0 means
		// new folder and any other position means new bookmark.
		View myView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.popupwindow, null);
		// 实例化对象
		popupWindow = new PopupWindow(myView);
		popupWindow.setFocusable(true);
		editBookMarkView = (ListView) myView.findViewById(R.id.popup_items);
		editBookMarkView.setAdapter(new SimpleAdapter(this, getPopupViewData(),
				R.layout.popupwindow_list_item, new String[] { "popup_item" }, new int[] { R.id.tv_list_item }));
		editBookMarkView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (popupWindow != null)
				{
					// Asks for a folder name and creates it under the current folder via
					// addBookmarkNode; an empty name is rejected there.
					if (position == 0)// 新建目录
					{
						final EditText booknode = new EditText(BookMarkListActivity.this);
						if (booknode != null)
						{
							new AlertDialog.Builder(BookMarkListActivity.this).setTitle(
									getResources().getString(R.string.fillindirectory)).setView(booknode)
									.setPositiveButton(R.string.tm_ensure, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											addBookmarkNode(curfolderid, booknode.getText().toString());
										}
									}).setNegativeButton(R.string.tm_cancel, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									}).create().show();
						}
					}
					else
					// 添加书签
					{
						Intent it = new Intent(BookMarkListActivity.this, EditBookmarkActivity.class);
						it.putExtra("type", "addBookmark");
						it.putExtra("subtype", "add");
						it.putExtra("id", "");
						it.putExtra("curfolderid", curfolderid);
						it.putExtra("folderid", curparentid);
						it.putExtra("name", "");
						it.putExtra("url", "http://");
						startActivity(it);
					}
					// Dismissed after either choice; a new-folder dialog stays open on its own.
					popupWindow.dismiss();
				}
			}
		});
		// 自适应listview高度
		editBookMarkView.measure(0, 0);
		popupWindow.setWidth(editBookMarkView.getMeasuredWidth());
		popupWindow.setHeight((editBookMarkView.getMeasuredHeight() + 10) * 3);
		// 设置背景
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popupwindow_bg));
		// 外部ontouch
		popupWindow.setOutsideTouchable(true);
	}

	/**
	 * Two rows, in the order the popup click handler expects: add directory at index 0, then add
	 * bookmark.
	 */
	private ArrayList<Map<String, String>> getPopupViewData()
	{
		list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("popup_item", getResources().getString(R.string.adddirectory));
		list.add(map);
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("popup_item", getResources().getString(R.string.addbookmark));
		list.add(map1);
		return list;
	}

	/**
	 * Resets the screen to the root index: the add button is hidden, the parent stack is emptied
	 * and the only row is the synthetic folder "1" (pid "1"). That folder has hasChildNodes
	 * "true", so tapping it fetches its child folders. curfolderid is not reset here; the back
	 * handler sets it to null first.
	 */
	public void getBookMarkIndex()
	{
		if (btnAdd != null)
		{
			btnAdd.setVisibility(View.GONE);
		}
		if (bookMarkListViewData != null)
		{
			bookMarkListViewData.clear();
			if (parentidList != null)
			{
				parentidList.clear();
			}
			BookMarkFolder bookMarkFolder = new BookMarkFolder();
			bookMarkFolder.setFolderid("1");
			bookMarkFolder.setPid("1");
			bookMarkFolder.setFoldername(getResources().getString(R.string.mybookmark));
			bookMarkFolder.setHasChildNodes("true");
			bookMarkListViewData.add(bookMarkFolder);
			if (bookMarksAdapter != null)
			{
				bookMarksAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * First step of the online load for a folder. It shows the loading dialog and requests the
	 * folder's child nodes. Each returned node is upserted into the local folder table by folderid
	 * (inserted if absent, otherwise updated), then getBookmarkList is chained, which hides the
	 * dialog and redraws. A missing key makes getString throw JSONException, which ends the whole
	 * batch and is only logged.
	 */
	private void getBookmarkChildNode(final String id, final String parentid)
	{
		Log.v("getBookmarkChildNode>>parentid", parentid);
		if (id != null && parentid != null)
		{
			curfolderid = id;
			String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
			Utils.init(myApplication, BookMarkListActivity.this).showCustomDialog(R.string.loading);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", "getBookmarkChildNode");
			if (id != null)
			{
				params.put("folderid", id);
			}
			params.put("sessionid", myApplication.SESSIONID);
			new RequestTask(myApplication, url, null, params, new UIcallback()
			{
				public void callback(String result)
				{
					try
					{
						if (result == null)
						{
							return;
						}
						else if (result.startsWith("Error") && BookMarkListActivity.this.mtoast != null)
						{
							BookMarkListActivity.this.mtoast.setText(R.string.connect_error);
							BookMarkListActivity.this.mtoast.show();
							Utils.init(myApplication, BookMarkListActivity.this).hideCustomDialog();
							return;
						}
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject == null)
						{
							return;
						}
						// ret_code 2 stops processing; only the dialog is hidden and the list
						// keeps whatever the database already showed.
						if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 2)
						{
							Utils.init(myApplication, BookMarkListActivity.this).hideCustomDialog();
							return;
						}
						JSONArray jsonArray = jsonObject.getJSONArray("treeNodes");
						if (jsonArray != null)
						{
							JSONObject bookmarkchildnodeJSON = null;
							BookMarkFolder bookmarkfolder = null;
							String folderid = "";
							String foldername = "";
							String hasChildNodes = "";
							String moveflag = "";
							String pid = "";
							for (int i = 0; i < jsonArray.length(); i++)
							{
								bookmarkchildnodeJSON = jsonArray.getJSONObject(i);
								bookmarkfolder = new BookMarkFolder();
								folderid = bookmarkchildnodeJSON.getString("folderid");
								foldername = bookmarkchildnodeJSON.getString("foldername");
								hasChildNodes = bookmarkchildnodeJSON.getString("hasChildNodes");
								moveflag = bookmarkchildnodeJSON.getString("moveflag");
								pid = bookmarkchildnodeJSON.getString("pid");
								if (folderid != null)
								{
									bookmarkfolder.setFolderid(folderid);
								}
								if (foldername != null)
								{
									bookmarkfolder.setFoldername(foldername);
								}
								if (hasChildNodes != null)
								{
									bookmarkfolder.setHasChildNodes(hasChildNodes);
								}
								if (moveflag != null)
								{
									bookmarkfolder.setMoveflag(moveflag);
								}
								if (pid != null)
								{
									bookmarkfolder.setPid(pid);
								}
								if (folderid != null && dbService != null)
								{
									if (dbService.getBookMarkFolderByFolderid(folderid) == null)
									{
										dbService.insertBookMarkFolder(bookmarkfolder);
									}
									else
									{
										dbService.updateBookMarkFolder(bookmarkfolder);
									}
								}
							}
							// Bookmarks are loaded only after every child folder has been written,
							// so the redraw in getBookmarkList sees both.
							getBookmarkList(id, parentid);
						}
					}
					catch (JSONException e)
					{
						Log.v("TMAndroid", "BookMarkListActivity", e);
					}
				}
			}).execute();
		}
	}

	/**
	 * Fetches the bookmarks of folder id and sorts each into an insert or update batch, depending
	 * on whether getBookMarkById already finds it. Every bookmark is tagged with the requested
	 * folder id, not a value from the reply. Both batches are written with transactions, then the
	 * dialog is hidden and the list is rebuilt from the database. Callers show the loading dialog;
	 * this method only hides it.
	 */
	private void getBookmarkList(final String id, final String parentid)
	{
		if (id != null && parentid != null)
		{
			// Recorded before the request, so the back button and refresh act on this folder even
			// while the reply is pending.
			curfolderid = id;
			curparentid = parentid;
			String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", "getBookmarkList");
			if (id != null)
			{
				params.put("id", id);
			}
			params.put("sessionid", myApplication.SESSIONID);
			new RequestTask(myApplication, url, null, params, new UIcallback()
			{
				public void callback(String result)
				{
					try
					{
						if (result == null)
						{
							return;
						}
						else if (result.startsWith("Error") && BookMarkListActivity.this.mtoast != null)
						{
							BookMarkListActivity.this.mtoast.setText(R.string.connect_error);
							BookMarkListActivity.this.mtoast.show();
							Utils.init(myApplication, BookMarkListActivity.this).hideCustomDialog();
							return;
						}
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject == null)
						{
							return;
						}
						if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 2)
						{
							Utils.init(myApplication, BookMarkListActivity.this).hideCustomDialog();
							return;
						}
						JSONArray jsonArray = jsonObject.getJSONArray("files");
						if (jsonArray != null)
						{
							if (dbService != null)
							{
								JSONObject bookmarkJSON = null;
								// Batched so each kind of write is one transaction rather than one
								// per bookmark.
								ArrayList<BookMark> insertbookmark_list = new ArrayList<BookMark>();
								ArrayList<BookMark> updatebookmark_list = new ArrayList<BookMark>();
								BookMark bookmark = null;
								String bookmarkid = "";
								String name = "";
								String createdate = "";
								String content = "";
								for (int i = 0; i < jsonArray.length(); i++)
								{
									bookmarkJSON = jsonArray.getJSONObject(i);
									bookmark = new BookMark();
									bookmarkid = bookmarkJSON.getString("id");
									name = bookmarkJSON.getString("name");
									createdate = bookmarkJSON.getString("createdate");
									content = bookmarkJSON.getString("content");
									if (bookmarkid != null)
									{
										bookmark.setId(bookmarkid);
										bookmark.setFolderid(id);
									}
									if (createdate != null)
									{
										bookmark.setCreatedate(createdate);
									}
									if (name != null)
									{
										bookmark.setName(name);
									}
									if (content != null)
									{
										bookmark.setContent(content);
									}
									if (bookmarkid != null)
									{
										if (dbService.getBookMarkById(bookmarkid) == null)
										{
											insertbookmark_list.add(bookmark);
										}
										else
										{
											updatebookmark_list.add(bookmark);
										}
									}
								}
								if (insertbookmark_list != null && insertbookmark_list.size() > 0)
								{
									dbService.insertBookMarkWithTransaction(insertbookmark_list);
								}
								if (updatebookmark_list != null && updatebookmark_list.size() > 0)
								{
									dbService.updateBookMarkWithTransaction(updatebookmark_list);
								}
								Utils.init(myApplication, BookMarkListActivity.this).hideCustomDialog();
								setBookMarkListViewData(id, parentid);
							}
						}
					}
					catch (JSONException e)
					{
						Log.v("TMAndroid", "BookMarkListActivity", e);
					}
				}
			}).execute();
		}
	}

	/**
	 * Asks the server to create folder name under folder id. An empty name only shows a hint toast
	 * when the toast exists. A null or empty id moves curfolderid to "1", so a successful create
	 * refreshes the root folder. On reply, ret_code 2 ends silently and 0 refreshes the current
	 * folder. Codes 0, 1 and any other code then show ret_desc, or the generic success text when
	 * ret_desc is absent.
	 */
	private void addBookmarkNode(String id, String name)
	{
		String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "addBookmarkNode");
		if (name != null)
		{
			if (name.equals("") && mtoast != null)
			{
				mtoast.setText(R.string.bookmarknode_name_hint);
				mtoast.show();
				return;
			}
			params.put("name", name);
		}
		if (id == null || id.equals(""))
		{
			curfolderid = "1";
		}
		if (id != null)
		{
			params.put("id", id);
		}
		params.put("sessionid", myApplication.SESSIONID);
		new RequestTask(myApplication, url, null, params, new UIcallback()
		{
			public void callback(String result)
			{
				try
				{
					if (result == null)
					{
						return;
					}
					else if (result.startsWith("Error"))
					{
						return;
					}
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject == null)
					{
						return;
					}
					else if (jsonObject.isNull("ret_code"))
					{
						return;
					}
					int ret_code = jsonObject.getInt("ret_code");
					switch (ret_code)
					{
					case 1:
						break;
					case 2:
						return;
					case 0:
						refresh(curfolderid, curparentid);
						break;
					default:
					}
					if (jsonObject.isNull("ret_desc"))
					{
						Toast.makeText(BookMarkListActivity.this, R.string.addbookmarksuccess, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(BookMarkListActivity.this, jsonObject.getString("ret_desc"), Toast.LENGTH_SHORT)
								.show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}).execute();
	}

	/**
	 * Rebuilds the visible list purely from the local database: child folders of folderid first,
	 * then bookmarks in folderid. It is used for offline browsing, for the instant redraw before a
	 * server refresh, and after a refresh finishes. The current ids change only when the folder
	 * query returns a list.
	 */
	private void setBookMarkListViewData(String folderid, String pid)
	{
		if (folderid != null && pid != null && bookMarkListViewData != null && dbService != null)
		{
			bookMarkListViewData.clear();
			List<BookMarkFolder> bookmarkfolders = dbService.getBookMarkFolderListByParentfolderid(folderid);
			if (bookmarkfolders != null)
			{
				curfolderid = folderid;
				curparentid = pid;
				bookMarkListViewData.addAll(bookmarkfolders);
			}
			List<BookMark> bookmarks = dbService.getBookMarkListByFolderid(folderid);
			if (bookmarks != null && bookmarks.size() > 0)
			{
				bookMarkListViewData.addAll(bookmarks);
			}
			if (bookMarksAdapter != null)
			{
				bookMarksAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Public entry that reloads a folder from the server; both ids must be non-null, and an empty
	 * string is accepted.
	 */
	public void refresh(String id, String parentid)
	{
		if (id != null && parentid != null)
		{
			getBookmarkChildNode(id, parentid);
		}
	}

	/**
	 * Removes a bookmark (type deleteBookmark, key ids) or a folder (any other type, key id). The
	 * local row is deleted before the request is sent, so local deletion does not wait for the
	 * server reply. The root folder "1" is refused up front when the toast exists. On ret_code 0
	 * the server's ret_desc is shown and the entry is removed from the on-screen list.
	 */
	private void delBookMark(HashMap<String, String> params, final BookMarkBase bookMarkBase)
	{
		String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		String id = null;
		String folderid = null;
		if (params != null && params.get("type") != null)
		{
			if (params.get("ids") != null)
			{
				id = params.get("ids");
			}
			if (params.get("id") != null)
			{
				folderid = params.get("id");
			}
			if (params.get("type").equals("deleteBookmark"))
			{
				if (dbService != null && id != null)
					dbService.deleteBookMarkByid(id);
			}
			else
			{
				if (folderid != null && folderid.equals("1") && mtoast != null)
				{
					mtoast.setText(R.string.cannotdelthenode);
					mtoast.show();
					return;
				}
				// Writes back the folder id read above, so the request carries exactly the id that
				// was deleted locally.
				params.put("id", folderid);
				if (dbService != null)
				{
					dbService.deleteBookMarkFolderByFolderid(folderid);
				}
			}
			params.put("sessionid", myApplication.SESSIONID);
			new RequestTask(myApplication, url, null, params, new UIcallback()
			{
				public void callback(String result)
				{
					if (result != null)
					{
						try
						{
							if (result.startsWith("Error") && BookMarkListActivity.this.mtoast != null)
							{
								BookMarkListActivity.this.mtoast.setText(R.string.connect_error);
								BookMarkListActivity.this.mtoast.show();
								return;
							}
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject == null)
							{
								return;
							}
							else if (jsonObject.isNull("ret_code"))
							{
								return;
							}
							int ret_code = jsonObject.getInt("ret_code");
							switch (ret_code)
							{
							case 1:
								break;
							case 2:
								break;
							case 0:
								if (mtoast != null)
								{
									mtoast.setText(jsonObject.getString("ret_desc"));
									mtoast.show();
								}
								if (bookMarkListViewData != null)
								{
									// Removes by object identity, which works because bookMarkBase
									// is the instance taken from this list on long-press.
									bookMarkListViewData.remove(bookMarkBase);
								}
								if (bookMarksAdapter != null)
								{
									bookMarksAdapter.notifyDataSetChanged();
								}
								break;
							default:
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}).execute();
		}
	}

	/**
	 * Builds the delete request for the pressed row and shows a dialog of R.array.del items;
	 * choosing any item runs delBookMark, since which is not checked.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (bookMarkListViewData != null)
		{
			final HashMap<String, String> params = new HashMap<String, String>();
			String title = "";
			final BookMarkBase bookMarkBase = bookMarkListViewData.get(position);
			if (bookMarkBase instanceof BookMark)
			{
				BookMark bookMark = (BookMark) bookMarkBase;
				title = bookMark.getName();
				params.put("type", "deleteBookmark");
				if (bookMark.getId() != null)
				{
					params.put("ids", bookMark.getId());
				}
			}
			else
			{
				BookMarkFolder folder = (BookMarkFolder) bookMarkBase;
				title = folder.getFoldername();
				params.put("type", "deleteBookmarkNode");
				if (folder.getFolderid() != null)
				{
					params.put("id", folder.getFolderid());
				}
			}
			new AlertDialog.Builder(BookMarkListActivity.this).setTitle(title).setItems(R.array.del,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							delBookMark(params, bookMarkBase);
						}
					}).create().show();
		}
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (bookMarkListViewData != null)
		{
			BookMarkBase bookMarkBase = bookMarkListViewData.get(position);
			if (bookMarkBase == null)
			{
				return;
			}
			if (bookMarkBase instanceof BookMark)
			{
				BookMark bookMark = (BookMark) bookMarkBase;
				String content = bookMark.getContent();
				if (content != null)
				{
					if (!content.trim().startsWith("http://") && !content.trim().startsWith("https://"))
					{
						content = "http://" + content;
					}
					Uri uri = Uri.parse(content);
					if (uri != null)
					{
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
				}
			}
			else
			{
				// Enters a folder: its parent id is pushed for the back button, the add button
				// appears and cached contents are drawn at once. When checkNetwork() reports true,
				// a server refresh follows: child folders then bookmarks if hasChildNodes is
				// "true", otherwise bookmarks alone.
				BookMarkFolder folder = (BookMarkFolder) bookMarkBase;
				String parentfolderid = folder.getPid();
				String folderid = folder.getFolderid();
				if (parentfolderid != null && folderid != null)
				{
					if (parentidList != null)
					{
						parentidList.add(parentfolderid);
					}
					if (btnAdd != null)
					{
						btnAdd.setVisibility(View.VISIBLE);
					}
					if (!checkNetwork())
					{
						curfolderid = folderid;
						curparentid = parentfolderid;
						Log.v("curfolderid", curfolderid);
						setBookMarkListViewData(folderid, parentfolderid);
					}
					else
					{
						setBookMarkListViewData(folderid, parentfolderid);
						String hasChildNodes = folder.getHasChildNodes();
						if (hasChildNodes != null)
						{
							if (hasChildNodes.equals("true"))
							{
								getBookmarkChildNode(folderid, parentfolderid);
							}
							else
							{
								// getBookmarkList does not show the loading dialog itself, unlike
								// getBookmarkChildNode, so it is shown here before that direct
								// call.
								Utils.init(myApplication, BookMarkListActivity.this).showCustomDialog(R.string.loading);
								getBookmarkList(folderid, parentfolderid);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Renders the shared BookMarkBase list, reusing rows through ViewHolder and picking the icon
	 * and label by the runtime type of each item.
	 */
	class BookMarkListAdapter extends ArrayAdapter<BookMarkBase>
	{
		private LayoutInflater mInflater = null;

		public BookMarkListAdapter(Context context, ArrayList<BookMarkBase> list)
		{
			// The item layout and text view id are passed to ArrayAdapter, but getView below
			// inflates and fills rows itself.
			super(context, R.layout.bookmark_list_item, R.id.name, list);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Inflates and looks up child views only for a new row; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.bookmark_list_item, null);
				holder = new ViewHolder();
				holder.tvbookmarkname = (TextView) convertView.findViewById(R.id.name);
				holder.ivbookmark = (ImageView) convertView.findViewById(R.id.bookmark_image);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			BookMarkBase bookMarkBase = this.getItem(position);
			convertView.setBackgroundResource(R.drawable.item_selector);
			if (bookMarkBase != null)
			{
				String name = "";
				if (bookMarkBase instanceof BookMark)
				{
					BookMark bookMark = (BookMark) bookMarkBase;
					holder.ivbookmark.setBackgroundResource(R.drawable.file);
					name = bookMark.getName();
				}
				else
				{
					BookMarkFolder folder = (BookMarkFolder) bookMarkBase;
					holder.ivbookmark.setBackgroundResource(R.drawable.bookmarkfolder);
					name = folder.getFoldername();
				}
				holder.tvbookmarkname.setText(name);
			}
			return convertView;
		}
	}

	/**
	 * Caches the icon and name views of one inflated row so getView skips findViewById on recycled
	 * rows.
	 */
	static class ViewHolder
	{
		ImageView ivbookmark = null;
		TextView tvbookmarkname = null;
	}
}

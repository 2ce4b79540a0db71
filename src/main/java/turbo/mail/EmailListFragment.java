/*
 * Lists the mails of one folder from the local message table and keeps that table in step with the
 * server. setMessagesViewData fills messageList with the first cached page. getMailListFromServer
 * then fetches a server page, inserts new mails, updates known ones and refills the list from the
 * cache up to the end of that page. Scrolling onto the footer loads the next server page, or the
 * next cached page once the server has sent a short page or the device is offline. isLoading and
 * hasMoreOnServer carry the paging state between calls, while currentViewMessage and the static
 * delete flag bring the outcome of an opened mail back in onResume.
 */
package turbo.mail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import turbo.mail.ui.slidingmenu.SlidingActivityBase;
import turbo.mail.util.Utils;

/**
 * Mail list of one folder, shown as the content of SlidingMenuActivity. Cached mails are shown
 * first, then the folder is fetched from the server page by page (getwholemaillist) and stored in
 * message_table; scrolling to the end loads the next page.
 */
public class EmailListFragment extends ListFragment implements OnScrollListener
{
	/**
	 * Set by EmailViewActivity when it deleted the mail opened from this list; the list drops that
	 * mail when it shows again.
	 */
	public static boolean deleteCurrentViewMessageFlag = false;
	
	private MyApplication myApplication = null;
	private DBService dbService = null;
	private String foldername = "new"; // folder (mbtype) listed, may be the virtual unread folder
	private String folderdesc = "";
	private boolean isLoadFromServer = true; // fetch the folder from the server when opened
	private ArrayList<TMessage> messageList = null;
	private EmailListAdapter adapter = null;
	private View footview = null;
	private boolean isLoading = false; // a server page is being fetched
	private boolean hasMoreOnServer = true; // the last server page was full
	private TMessage currentViewMessage = null; // mail opened in EmailViewActivity
	
	public EmailListFragment()
	{
	}
	
	/**
	 * The values travel in the arguments bundle rather than in fields, so they survive when the
	 * system recreates the fragment through the empty constructor; onCreate reads them back.
	 */
	public EmailListFragment(String foldername, String folderdesc, boolean isLoadFromServer)
	{
		Bundle args = new Bundle();
		args.putString("foldername", foldername);
		args.putString("folderdesc", folderdesc);
		args.putBoolean("isLoadFromServer", isLoadFromServer);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myApplication = (MyApplication) getActivity().getApplicationContext();
		dbService = new DBService(getActivity());
		Bundle args = getArguments();
		if (args != null)
		{
			// A missing folder name keeps the default "new", so requests and cache reads always
			// have an mbtype.
			if (args.getString("foldername") != null)
			{
				foldername = args.getString("foldername");
			}
			folderdesc = args.getString("folderdesc");
			isLoadFromServer = args.getBoolean("isLoadFromServer", true);
		}
		messageList = new ArrayList<TMessage>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.email_list, null);
		footview = inflater.inflate(R.layout.email_list_footerview, null);
		
		View searchBar = view.findViewById(R.id.email_list_search);
		if (searchBar != null)
		{
			searchBar.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(getActivity(), SearchEmailActivity.class);
					intent.putExtra("folder", foldername);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.scale_enter, R.anim.non_animation);
				}
			});
		}
		View btnHome = view.findViewById(R.id.main_button_home);
		if (btnHome != null)
		{
			btnHome.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getActivity().finish();
				}
			});
		}
		View btnFolder = view.findViewById(R.id.show_folder);
		if (btnFolder != null)
		{
			btnFolder.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (getActivity() instanceof SlidingActivityBase)
					{
						((SlidingActivityBase) getActivity()).toggle();
					}
				}
			});
		}
		View btnCompose = view.findViewById(R.id.main_button_compose);
		if (btnCompose != null)
		{
			btnCompose.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(getActivity(), EmailComposeActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.scale_enter, R.anim.non_animation);
				}
			});
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		TextView tvtitle = (TextView) getActivity().findViewById(R.id.left_text);
		if (tvtitle != null && folderdesc != null)
		{
			tvtitle.setText(folderdesc);
		}
		
		ListView lv = getListView();
		// The footer is added before setListAdapter, an order that ListView requires on older
		// platforms. It is added as not selectable, so it acts only as the load-more marker that
		// onScrollStateChanged looks for.
		lv.addFooterView(footview, null, false);
		adapter = new EmailListAdapter(messageList);
		setListAdapter(adapter);
		lv.setOnScrollListener(this);
		
		// 先加载缓存数据
		setMessagesViewData(Integer.parseInt(myApplication.LoadMoreSize));
		// Online, and with server loading asked for, the first server page (start 0) follows the
		// cached one. Otherwise, fewer cached mails than one page means nothing more can be
		// loaded; for example, 12 mails with a page size of 20 removes the footer at once.
		if (isLoadFromServer && myApplication.checkNetwork())
		{
			getMailListFromServer(0);
		}
		else if (messageList.size() < Integer.parseInt(myApplication.LoadMoreSize))
		{
			removeFooter();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Set only when a mail was opened from this list, so returning from other screens redraws
		// nothing.
		if (currentViewMessage != null)
		{
			if (deleteCurrentViewMessageFlag)
			{
				// the viewer deleted the mail opened from here
				deleteCurrentViewMessageFlag = false;
				messageList.remove(currentViewMessage);
			}
			else
			{
				// the viewer may have marked it read
				TMessage message = dbService.getMessageById(currentViewMessage.getId());
				if (message != null)
				{
					currentViewMessage.setReadFlag(message.getReadFlag());
				}
			}
			currentViewMessage = null;
			notifydatasetchanged();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (messageList != null)
		{
			// onDestroy empties the list and nulls dbService, so server replies that arrive later
			// see dbService == null and stop before writing.
			messageList.clear();
		}
		adapter = null;
		dbService = null;
	}
	
	/**
	 * Reloads the list: the first cached page at once, then the first server page when online.
	 */
	public void onRefresh()
	{
		if (dbService == null || getView() == null)
		{
			return;
		}
		// A refresh starts paging over: the server is again assumed to have more, and a footer
		// removed at the end of an earlier run is put back.
		hasMoreOnServer = true;
		if (footview != null && getListView().getFooterViewsCount() == 0)
		{
			getListView().addFooterView(footview, null, false);
		}
		setMessagesViewData(Integer.parseInt(myApplication.LoadMoreSize));
		if (myApplication.checkNetwork())
		{
			getMailListFromServer(0);
		}
		else if (messageList.size() < Integer.parseInt(myApplication.LoadMoreSize))
		{
			removeFooter();
		}
	}
	
	private boolean isUnreadFolder()
	{
		// The virtual unread folder is recognised by the name in a string resource; requests for
		// it go to its source folder with the unread flag.
		return foldername.equals(getResources().getString(R.string.unreadmail_folder_name));
	}

	/**
	 * Shows the first count cached mails of the folder, newest first.
	 */
	private void setMessagesViewData(int count)
	{
		if (dbService != null && messageList != null)
		{
			messageList.clear();
			// Reads from offset 0, so the list is rebuilt rather than appended. After a server
			// page at start 20 with page size 20, this reads up to 40 rows.
			List<TMessage> messages = dbService.listMessageWithMbtypeAndLimit(foldername, "0", String.valueOf(count));
			if (messages != null && messages.size() > 0)
			{
				messageList.addAll(messages);
			}
			notifydatasetchanged();
		}
	}
	
	/**
	 * Appends the next page of cached mails (used offline or once the server has no more).
	 */
	private void loadMoreFromCache()
	{
		if (dbService != null && messageList != null)
		{
			int pageSize = Integer.parseInt(myApplication.LoadMoreSize);
			// When the folder's cached count is no larger than the number shown, nothing is left
			// to append. The unread folder skips this count check and relies on the short-page
			// test below.
			if (!isUnreadFolder() && dbService.getMessageInMbtypeCount(foldername) <= messageList.size())
			{
				removeFooter();
				return;
			}
			// The offset is the number of mails already shown; for example, 40 shown with page
			// size 20 reads the next 20 rows after them.
			List<TMessage> messages = dbService.listMessageWithMbtypeAndLimit(foldername, String.valueOf(messageList.size()), myApplication.LoadMoreSize);
			if (messages != null && messages.size() > 0)
			{
				messageList.addAll(messages);
			}
			// A page that is missing or shorter than the page size means the cache is exhausted.
			if (messages == null || messages.size() < pageSize)
			{
				removeFooter();
			}
			notifydatasetchanged();
		}
	}
	
	/**
	 * Fetches one page of the folder from the server, stores it in message_table and shows the
	 * cached list again up to the end of that page.
	 * Request: type=getwholemaillist, mbtype=folder (for the unread folder its source folder),
	 * flag ("-1" all mails; for the unread folder the unread flag "0"), msgid="", start, limit,
	 * sessionid. Reply: ret_code (0 = ok) and maillist[] of Subject, From, MailFileName,
	 * MsgTid (optional), HasAttach, Mbtype, To, Cc, Bcc, Content, ContentType, ContentEncode, Size,
	 * MailFlag ("0" unread), MessageDate_long (epoch ms), Attach (JSON array text).
	 */
	private void getMailListFromServer(final int start)
	{
		// Blocks a second request while a page is in flight, for example after repeated scroll
		// stops at the end of the list; the callback clears the flag.
		if (isLoading)
		{
			return;
		}
		isLoading = true;
		final int limit = Integer.parseInt(myApplication.LoadMoreSize);
		String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "getwholemaillist");
		if (isUnreadFolder())
		{
			params.put("mbtype", getResources().getString(R.string.unreadmail_folder_data_from));
			params.put("flag", getResources().getString(R.string.unreadmail_folder_unread_flag));
		}
		else
		{
			params.put("mbtype", foldername);
			params.put("flag", "-1");
		}
		params.put("msgid", "");
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));
		if (myApplication.SESSIONID != null)
		{
			params.put("sessionid", myApplication.SESSIONID);
		}
		new RequestTask(myApplication, url, null, params, new UIcallback()
		{
			@Override
			public void callback(String result)
			{
				// Cleared before anything else, so every reply, including errors, allows the next
				// load.
				isLoading = false;
				if (dbService == null)
				{
					return;
				}
				if (result != null && !result.startsWith("Error"))
				{
					try
					{
						JSONObject jsonObject = new JSONObject(result);
						Log.v("maillist jsonObject", jsonObject.toString());
						if (!jsonObject.isNull("ret_code"))
						{
							int ret_code = jsonObject.getInt("ret_code");
							if (ret_code == 0)
							{
								JSONArray jsonArray = jsonObject.getJSONArray("maillist");
								ArrayList<TMessage> insertMessage_list = new ArrayList<TMessage>();
								ArrayList<TMessage> updateMessage_list = new ArrayList<TMessage>();
								int len = jsonArray.length();
								for (int i = 0; i < len; i++)
								{
									JSONObject messageJSON = jsonArray.getJSONObject(i);
									if (messageJSON != null)
									{
										TMessage message = new TMessage();
										message.setSubject(messageJSON.getString("Subject"));
										message.setTfrom(messageJSON.getString("From"));
										message.setId(messageJSON.getString("MailFileName"));
										if (!messageJSON.isNull("MsgTid"))
										{
											message.setMsgtid(messageJSON.getString("MsgTid"));
										}
										message.setHasattach(messageJSON.getString("HasAttach"));
										message.setMbtype(messageJSON.getString("Mbtype"));
										message.setTto(messageJSON.getString("To"));
										message.setCc(messageJSON.getString("Cc"));
										message.setBcc(messageJSON.getString("Bcc"));
										message.setContent(messageJSON.getString("Content"));
										message.setContenttype(messageJSON.getString("ContentType"));
										message.setContentencode(messageJSON.getString("ContentEncode"));
										message.setSize(messageJSON.getString("Size"));
										message.setReadFlag(messageJSON.getString("MailFlag"));
										String datetime = Utils.getDateString(messageJSON.getString("MessageDate_long"));
										if (datetime != null)
										{
											message.setMessagedate(datetime);
										}
										message.setAttachString(messageJSON.getString("Attach"));
										// Mails are split by whether their MailFileName id is
										// already stored, so a page fetched twice updates rows
										// instead of adding duplicates; each group is written in
										// one transaction.
										if (dbService.getMessageById(message.getId()) == null)
										{
											insertMessage_list.add(message);
										}
										else
										{
											updateMessage_list.add(message);
										}
									}
								}
								if (insertMessage_list.size() > 0)
								{
									dbService.insertMessageWithTransaction(insertMessage_list);
								}
								if (updateMessage_list.size() > 0)
								{
									dbService.updateMessageWithTransaction(updateMessage_list);
								}
								// A page shorter than limit is the server's last, for example 7
								// mails for a limit of 20; after that, scrolling pages through the
								// cache.
								if (len < limit)
								{
									hasMoreOnServer = false;
								}
								// 先更新数据库，然后获取本地数据，最后显示到列表中
								setMessagesViewData(start + limit);
								if (!hasMoreOnServer)
								{
									removeFooter();
								}
							}
						}
					}
					catch (JSONException e)
					{
						// The numeric code tags this failure in the device log; the list keeps
						// what it showed before.
						Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 58410, e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}).execute();
	}
	
	private void removeFooter()
	{
		// The footer may already be gone, or the view destroyed, and getListView needs the
		// fragment's view, so both are checked first.
		if (getView() != null && footview != null && getListView().getFooterViewsCount() > 0)
		{
			getListView().removeFooterView(footview);
		}
	}
	
	private void notifydatasetchanged()
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// the footer row is the last one: reaching it while idle loads the next page
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1
				&& getListView().getFooterViewsCount() > 0 && !isLoading)
		{
			// Server paging starts at the current list size, so 40 shown mails request start 40.
			// Offline, or after the last server page, the cache supplies the rest.
			if (hasMoreOnServer && myApplication.checkNetwork())
			{
				getMailListFromServer(messageList.size());
			}
			else
			{
				loadMoreFromCache();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
		// Positions outside messageList, such as the footer row, and fast double taps are ignored.
		if (messageList == null || position < 0 || position >= messageList.size() || Utils.isFastDoubleClick())
		{
			return;
		}
		TMessage message = messageList.get(position);
		// Remembered so that onResume can drop the mail or refresh its read flag when the viewer
		// returns.
		currentViewMessage = message;
		if ("draft".equals(message.getMbtype()))
		{
			// a draft opens in the editor
			Intent intent = new Intent(getActivity(), EmailComposeActivity.class);
			intent.putExtra("isDraft", true);
			intent.putExtra("message_id_org", message.getId());
			intent.putExtra("subject", message.getSubject());
			intent.putExtra("ccstring", message.getCc());
			intent.putExtra("contenttype", message.getContenttype());
			String attachString = message.getAttachString();
			if (attachString != null && attachString.length() > 0)
			{
				try
				{
					// Each attachment becomes numbered extras starting at 1; for example, two
					// entries give al_filename1, al_filename2 and al_num 2. Unparseable attachment
					// text leaves these out, and the editor still opens.
					JSONArray ja = new JSONArray(attachString);
					if (ja.length() > 0)
					{
						for (int i = 0; i < ja.length(); i++)
						{
							JSONObject attachobj = ja.getJSONObject(i);
							intent.putExtra("al_filename" + (i + 1), attachobj.getString("FileName"));
							intent.putExtra("al_filealias" + (i + 1), attachobj.getString("RealFileName"));
							intent.putExtra("al_filesize" + (i + 1), attachobj.getString("Size"));
						}
						intent.putExtra("al_num", ja.length());
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.scale_enter, R.anim.non_animation);
		}
		else
		{
			Intent intent = new Intent(getActivity(), EmailViewActivity.class);
			intent.putExtra("msgid", message.getId() == null ? "" : message.getId());
			intent.putExtra("mbtype", message.getMbtype() == null ? "" : message.getMbtype());
			intent.putExtra("isLoadMailFromIntent", false);
			// Only unread mails are marked, and only when online; the request runs while the
			// viewer starts.
			if ("0".equals(message.getReadFlag()) && myApplication.checkNetwork())
			{
				marksEmailAsRead(message);
			}
			startActivity(intent);
		}
	}
	
	/**
	 * Marks an unread mail opened from the list as read on the server (setMailItemStatus,
	 * FLAG_READ), then in message_table, and lowers the unread counts of its folder (and of the
	 * virtual unread folder for the inbox), which also updates MainActivity's badge and the
	 * folder menu.
	 */
	private void marksEmailAsRead(final TMessage message)
	{
		String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "setMailItemStatus");
		params.put("mbtype", message.getMbtype());
		params.put("msgids", message.getId());
		params.put("flag", "FLAG_READ");
		if (myApplication.SESSIONID != null)
		{
			params.put("sessionid", myApplication.SESSIONID);
		}
		new RequestTask(myApplication, url, null, params, new UIcallback()
		{
			@Override
			public void callback(String result)
			{
				// A null activity means the fragment is detached, and getResources below would
				// fail.
				if (result == null || result.startsWith("Error") || dbService == null || getActivity() == null)
				{
					return;
				}
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 0)
					{
						dbService.updateMessageReadStatusById(message.getId(), "1");
						message.setReadFlag("1");
						// The first entry is the mail's own folder. The second is the virtual
						// unread folder when the mail lies in its source folder, or null, which
						// the loop skips. Each folder found has its new count lowered by one, so 5
						// becomes 4.
						String[] folders = { message.getMbtype(),
								message.getMbtype().equals(getResources().getString(R.string.unreadmail_folder_data_from))
										? getResources().getString(R.string.unreadmail_folder_name) : null };
						for (String folder : folders)
						{
							MessageFolder messageFolder = folder == null ? null : dbService.getMessageFolderByFolderName(folder);
							if (messageFolder != null)
							{
								Utils.init().updateFolderNewCount(messageFolder, messageFolder.getNewmsg() - 1);
							}
						}
						notifydatasetchanged();
					}
				}
				catch (JSONException e)
				{
					Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 58411, e.getMessage());
				}
			}
		}).execute();
	}
	
	class EmailListAdapter extends ArrayAdapter<TMessage>
	{
		private LayoutInflater mInflater = null;

		public EmailListAdapter(List<TMessage> list)
		{
			// R.id.subject is the text field ArrayAdapter would fill by default; getView below
			// fills every field itself.
			super(getActivity(), R.layout.email_list_item, R.id.subject, list);
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.email_list_item, null);
				holder = new ViewHolder();
				holder.subject = (TextView) convertView.findViewById(R.id.subject);
				holder.from = (TextView) convertView.findViewById(R.id.from);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.attach = (ImageView) convertView.findViewById(R.id.attachIcon);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			TMessage model = getItem(position);
			if (model != null)
			{
				convertView.setBackgroundResource(R.drawable.item_selector);
				holder.subject.setText(model.getSubject() == null || model.getSubject().equals("")
						? getResources().getString(R.string.email_list_subject_null) : model.getSubject());
				holder.from.setText(model.getTfrom() == null || model.getTfrom().equals("")
						? getResources().getString(R.string.email_list_from_null) : model.getTfrom());
				holder.date.setText(model.getMessagedate());
				if (model.getHasattach() != null && model.getHasattach().equals("true"))
				{
					holder.attach.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.attach.setVisibility(View.GONE);
				}
				// 未读邮件加粗显示
				if (model.getReadFlag() != null && model.getReadFlag().equals("0"))
				{
					holder.subject.setTypeface(null, Typeface.BOLD);
					holder.subject.getPaint().setFakeBoldText(true);
					holder.from.setTypeface(null, Typeface.BOLD);
					holder.from.getPaint().setFakeBoldText(true);
					holder.date.setTypeface(null, Typeface.BOLD);
					holder.date.getPaint().setFakeBoldText(true);
				}
				else
				{
					// A recycled row may have shown an unread mail, so the normal style is set
					// explicitly; without this, the bold text would carry over.
					holder.subject.setTypeface(null, Typeface.NORMAL);
					holder.subject.setTextColor(Color.BLACK);
					holder.from.setTypeface(null, Typeface.NORMAL);
					holder.from.setTextColor(Color.BLACK);
					holder.date.setTypeface(null, Typeface.NORMAL);
					holder.date.setTextColor(Color.BLACK);
				}
			}
			return convertView;
		}
	}

	/**
	 * Kept in each row's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder
	{
		TextView subject = null;
		TextView from = null;
		TextView date = null;
		ImageView attach = null;
	}
}

package turbo.mail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import turbo.mail.entity.MessageFolder;
import turbo.mail.service.DBService;

public class EmailFolderFragment extends ListFragment
{
	public static List<Map<String, Object>> listFolderData = null;
	public static EmailFolderFragment instance = null;
	
	private DBService dbService = null;
	private SimpleAdapter adapter = null;
	private MyApplication myApplication = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myApplication = (MyApplication) getActivity().getApplicationContext();
		instance = this;
		dbService = new DBService(getActivity());
		listFolderData = new ArrayList<Map<String, Object>>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.email_folder_list, null);
		if (view != null)
		{
			TextView tvtitle = (TextView) view.findViewById(R.id.curren_loginname);
			if(tvtitle != null)
			{
				tvtitle.setText(myApplication.currentLoginAccount);
			}
		}
		
		initListFolderData();

		adapter = new SimpleAdapter(getActivity(), listFolderData, R.layout.main_list_item, 
				new String[]{"folderdesc", "icon", "count"}, 
				new int[]{R.id.main_list_item_title, R.id.main_list_item_icon, R.id.newmsgcount});
		setListAdapter(adapter);
		return view;
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
		Map<String, Object> map = listFolderData.get(position);
		Fragment newContent = new EmailListFragment((String) map.get("foldername"),(String) map.get("folderdesc"),true);
		if (newContent != null)
		{
			switchFragment(newContent);
		}
	}
	
	private void switchFragment(Fragment fragment)
	{
		if (getActivity() == null)
		{
			return;
		}

		if (getActivity() instanceof SlidingMenuActivity)
		{
			SlidingMenuActivity activity = (SlidingMenuActivity) getActivity();
			activity.switchContent(fragment);
		}	
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (instance == this)
		{
			instance = null;
		}
		if(listFolderData != null)
		{
			listFolderData.clear();
			listFolderData = null;
		}
		
		if(dbService != null)
		{
			dbService = null;
		}
		if(adapter != null)
		{
			adapter = null;
		}
	}
	
	public void initListFolderData()
	{
		if (dbService != null)
		{
			List<MessageFolder> messageFolders = dbService.listMessageFolder();
			if (messageFolders != null && messageFolders.size() > 0)
			{
				if (listFolderData != null)
				{
					listFolderData.clear();
				}
				
				for (int i = 0; i < messageFolders.size(); i++)
				{
					MessageFolder messageFolder = messageFolders.get(i);
					if(messageFolder != null)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						String newcount = String.valueOf(messageFolder.getNewmsg());
						if (map != null)
						{
							map.put("foldername", messageFolder.getFoldername());
							map.put("folderdesc", messageFolder.getFolderdesc());
							map.put("count", newcount.equals("0") ? "" : newcount);
							if (messageFolder.getFoldername().equals(getResources().getString(R.string.unreadmail_folder_name)))
							{
								map.put("icon", R.drawable.unreadmail_icon);
							}
							else if (messageFolder.getFoldername().equals("new"))
							{
								map.put("icon", R.drawable.receiver);
							}
							else if (messageFolder.getFoldername().equals("draft"))
							{
								map.put("icon", R.drawable.draft);
							}
							else if (messageFolder.getFoldername().equals("send"))
							{
								map.put("icon", R.drawable.send);
							}
							else if (messageFolder.getFoldername().equals("del"))
							{
								map.put("icon", R.drawable.del);
							}
							else if (messageFolder.getFoldername().equals("exception"))
							{
								map.put("icon", R.drawable.exception);
							}
							else if (messageFolder.getFoldername().equals("spam"))
							{
								map.put("icon", R.drawable.spam);
							}
							else if (messageFolder.getFoldername().equals("virus"))
							{
								map.put("icon", R.drawable.virus);
							}
							else
							{
								map.put("icon", R.drawable.folder);
							}
							listFolderData.add(map);
						}
					}
				}
			}
		}
	}
	
	public void refreshFolderNewCount()
	{
		initListFolderData();
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
}

/*
 * Shows the list of bulletin categories, first from the local database and then refreshed from the
 * server. onCreate fills bulletinTypeList from DBService, starts getBulletinTypeList, and binds an
 * adapter to that same list object. Later reloads therefore clear and refill the list in place and
 * then notify the adapter. With a network, the server reply is merged into the database, together
 * with a local "all" entry that has an empty id, and the list is reloaded from the database.
 * Tapping a row opens BulletinListActivity for that category, and a RESULT_OK back from it closes
 * this screen too.
 */
package turbo.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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

import turbo.mail.entity.BulletinType;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

public class BulletinTypeListActivity extends CommonActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Request code for BulletinListActivity; onActivityResult checks for it.
	 */
	private static final int BACKTOHOME = 2;
	
	private ListView bulletinTypeListView = null;
	
	/**
	 * Backing list shared with bulletinTypeAdapter. It is cleared and refilled in place rather
	 * than reassigned while the screen is alive, so positions in onItemClick line up with the rows
	 * shown.
	 */
	private ArrayList<BulletinType> bulletinTypeList = null;
	
	private BulletinTypeAdapter bulletinTypeAdapter = null;
	
	private DBService dbService = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.bulletintype_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_test_title);
		TextView returnback = (TextView) findViewById(R.id.returnback);
		if (returnback != null){
			returnback.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					finish();
				}
			});
		}
		TextView tvtitle = (TextView) findViewById(R.id.left_text);
		if (tvtitle != null){
			// An empty configured title falls back to the bulletin string resource.
			if ("".equals(myApplication.TM_MAIN_MENU_BULLETIN_TITLE)){
				tvtitle.setText(getResources().getString(R.string.bulletin));
			} else {
				tvtitle.setText(myApplication.TM_MAIN_MENU_BULLETIN_TITLE);
			}
		}
		dbService = new DBService(this);
		
		bulletinTypeListView = (ListView) findViewById(R.id.bulletintype_list);
		bulletinTypeList = new ArrayList<BulletinType>();
		
		// Runs before the adapter exists, so its notifyDataSetChanged is skipped here; the adapter
		// built below reads the list that is already filled.
		setBulletinTypeViewData();
		getBulletinTypeList();
    
		// The adapter wraps bulletinTypeList itself, which is why reloads must change that list
		// instead of assigning a new one.
		bulletinTypeAdapter = new BulletinTypeAdapter(this, bulletinTypeList);
		if (bulletinTypeListView != null && bulletinTypeAdapter != null){
			bulletinTypeListView.setOnItemClickListener(this);
			bulletinTypeListView.setAdapter(bulletinTypeAdapter);
		}
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// References are dropped and the list is emptied after teardown. A server callback
		// arriving later then finds dbService null, skips the merge, and its reload does nothing.
		if (bulletinTypeListView != null){
			bulletinTypeListView = null;
		}
		if(bulletinTypeAdapter != null){
			bulletinTypeAdapter = null;
		}
		if (bulletinTypeList != null){
			bulletinTypeList.clear();
			bulletinTypeList = null;
		}
		if (dbService != null){
			dbService = null;
		}
	}
	
	/**
	 * Reloads bulletinTypeList from the database and refreshes the adapter when one exists. The
	 * list is cleared first, so a null or empty database result leaves an empty list rather than
	 * stale rows.
	 */
	private void setBulletinTypeViewData(){
		if (bulletinTypeList != null){
			bulletinTypeList.clear();
		}
		if (dbService != null){
			List<BulletinType> bulletintypes = dbService.getBulletinTypeList();
			if (bulletintypes != null && bulletintypes.size() > 0){
				bulletinTypeList.addAll(bulletintypes);
				Log.v("bulletinTypeList.size", bulletinTypeList.size() +"");
			}
			if(bulletinTypeAdapter !=null){
				bulletinTypeAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public void getBulletinTypeList(){
		// When offline, the screen only reloads the cached database rows and sends no request.
		if (!checkNetwork()){
			setBulletinTypeViewData();
		} else {
			String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", "getBulletinType");
			// The session id is sent only when one is set; the reply is handled in the callback
			// below.
			if (myApplication.SESSIONID != null){
				params.put("sessionid", myApplication.SESSIONID);
			}
			RequestTask task = new RequestTask(
					myApplication, 
					url,
					null,
					params, 
					new UIcallback(){

						public void callback(String result) {
							try {
								if (result != null){
									// An Error reply shows the connection toast only when mtoast
									// exists. Otherwise the text reaches the JSON parser, which
									// throws, and the exception is caught below.
									if (result.startsWith("Error") && mtoast != null){
										mtoast.setText(R.string.connect_error);
										mtoast.show();
									} else {
										JSONObject jsonObject = new JSONObject(result);
										if (jsonObject != null){
											// getJSONArray throws JSONException when the reply has
											// no items array, which skips both the merge and the
											// reload.
											JSONArray jsonArray = jsonObject.getJSONArray("items");
											if (jsonArray != null){
												if (dbService != null){
													//insert into db begin
													List<BulletinType> bulletintype_insert_list = new ArrayList<BulletinType>();
													
													List<BulletinType> bulletintype_update_list = new ArrayList<BulletinType>();
													
													// A synthetic category with an empty id and the
													// localized all label is stored once, on the first
													// merge that finds no row with id "".
													BulletinType bulletinall = new BulletinType();
													bulletinall.setId("");
													bulletinall.setName(getResources().getString(R.string.all));
													if (dbService.getBulletinTypeById("") == null){
														bulletintype_insert_list.add(bulletinall);
													}
													
													// Walks the array from last to first, so new rows
													// are queued in reverse server order after the all
													// entry. For items [A, B] on a first run, the insert
													// list is [all, B, A].
													for (int i=jsonArray.length()-1; i>=0; i--){
														JSONObject jso = jsonArray.getJSONObject(i);
														
														BulletinType bulletintype = new BulletinType();
														
														// getString throws when id or name is missing, which
														// abandons the whole merge before anything is
														// written, because the writes happen only after the
														// loop.
														String bulletintypeid = jso.getString("id");
														String bulletintypename = jso.getString("name");
														if (bulletintypeid != null){
															bulletintype.setId(bulletintypeid);
														}
														if (bulletintypename != null){
															bulletintype.setName(bulletintypename);
														}
														
														// An id not yet in the database is queued for
														// insert; a stored id, or a null id, is queued for
														// update.
														if (bulletintypeid != null && dbService.getBulletinTypeById(bulletintypeid) == null){
															bulletintype_insert_list.add(bulletintype);
														} else {
															bulletintype_update_list.add(bulletintype);
														}
													}

													// Each write goes through DBService's transactional
													// method and runs only for a non-empty list.
													if (bulletintype_insert_list != null && bulletintype_insert_list.size() > 0){
														dbService.insertBulletinTypeWithTransaction(bulletintype_insert_list);
													}
													if (bulletintype_update_list != null && bulletintype_update_list.size() > 0){
														dbService.updateBulletinTypeWithTransaction(bulletintype_update_list);
													}
												}
											}
											// Reloads from the database so the display reflects
											// the merged rows rather than the raw reply.
											setBulletinTypeViewData();
										}
									}
								}
							} catch(JSONException e){
								e.printStackTrace();
							}
						}
				}
			);
			task.execute();
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A click is skipped when Utils.isFastDoubleClick returns true.
		if (bulletinTypeList != null && !Utils.isFastDoubleClick()){
			BulletinType bulletinType = bulletinTypeList.get(position);
			if (bulletinType != null){
				String bulletinTypeId = bulletinType.getId();
				String bulletinTypeName = bulletinType.getName();
				// Passes the category id and name as extras; the all entry sends an empty id.
				Intent intent = new Intent(BulletinTypeListActivity.this, BulletinListActivity.class);
				if (bulletinTypeId != null){
					intent.putExtra("id", bulletinTypeId);
				}
				if (bulletinTypeName != null){
					intent.putExtra("name", bulletinTypeName);
				}
				startActivityForResult(intent,BACKTOHOME);
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// When BulletinListActivity returns RESULT_OK, this screen finishes as well; any other
		// result keeps it open.
		if (requestCode == BACKTOHOME){
			if (resultCode == RESULT_OK){
				finish();
			}
		}
	}
	
	/**
	 * Row adapter that reuses the netdisk list row layout to show a folder icon and the category
	 * name.
	 */
	class BulletinTypeAdapter extends ArrayAdapter<BulletinType>{
		private LayoutInflater mInflater = null;
		public BulletinTypeAdapter(Context context, ArrayList<BulletinType> list){
			super(context, R.layout.netdisk_list_item, R.id.netdisk_name, list);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			
			// The first use of a row inflates it and caches its two child views in a ViewHolder
			// tag. Recycled rows reuse the cached views instead of looking them up again.
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.netdisk_list_item, null);
				holder = new ViewHolder();
				holder.tvBulletinTypeName = (TextView) convertView.findViewById(R.id.netdisk_name);
				holder.ivBulletinType = (ImageView) convertView.findViewById(R.id.netdisk_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BulletinType bulletinType = this.getItem(position);
			if (bulletinType != null){
				convertView.setBackgroundResource(R.drawable.item_selector);
				holder.ivBulletinType.setBackgroundResource(R.drawable.folder);
				String bulletinTypeName = bulletinType.getName();
				if (bulletinTypeName != null){
					holder.tvBulletinTypeName.setText(bulletinTypeName);
				}
			}  
			return convertView;
		}
	}
	
	static class ViewHolder {
		ImageView ivBulletinType = null;
		TextView tvBulletinTypeName = null;
	}
}

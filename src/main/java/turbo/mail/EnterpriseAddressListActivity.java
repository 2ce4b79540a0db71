/*
 * Shows an enterprise address book as a drill-down list. The top level lists enterprises. Tapping
 * a folder opens its subfolders and people. Tapping a person either opens a detail screen or hands
 * that person's fields back to the caller. Each level is first filled from the local database by
 * setEnterprise or setAddressListViewData and then refreshed from the server: loadEnterpriseList
 * stores enterprises, while loadFolderRequest stores subfolders and chains into
 * loadAddressRequest, which stores people and repaints. The field fullid holds the folder on
 * screen and parentList is a stack of parent ids used by Back; both are shared by the listeners,
 * the network callbacks and the search box.
 */
package turbo.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.AddressBase;
import turbo.mail.entity.AddressBookSearch;
import turbo.mail.entity.EnterpriseAddress;
import turbo.mail.entity.EnterpriseAddressFolder;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

/**
 * 企业地址本列表
 */
public class EnterpriseAddressListActivity extends CommonActivity implements OnItemClickListener{
		
	/** 打开本类的类型：0：首页进入；1：编辑信件页面添加联系人 */
	public static final int OPEN_FOR_HOME = 0;
	/**
	 * In this mode a tapped person is not opened in ContactDetailActivity; the person's fields go
	 * back to the caller through setResult and the activity finishes.
	 */
	public static final int OPEN_FOR_OTHER_COMPONENT = 1;
	private ListView addressListView = null;
	private EnterpriseAddressListListAdapter addressListAdapter = null;
	/**
	 * Backing list of the adapter, mixing EnterpriseAddressFolder and EnterpriseAddress items. It
	 * is always cleared and refilled in place, because the adapter keeps this same reference;
	 * replacing the object would leave the adapter showing the old list.
	 */
	private ArrayList<AddressBase> addressListViewData = null;
	/**
	 * Folder currently shown. "" means the enterprise level before any navigation. It is written
	 * by setAddressListViewData and folder taps, and read by Back, the search watcher and the
	 * network callbacks when they repaint.
	 */
	private String fullid = "";
	/**
	 * Back finishes when fullid is "/", and the search treats "/" like "" and lists enterprises.
	 */
	private String rootid = "/";//企业地址本根节点
	/**
	 * Stack of parent ids. Each folder tap pushes the tapped folder's parentfullid, and Back pops
	 * the last one into fullid. Example: tapping a folder with parent /1 and then one with parent
	 * /1/3 leaves [/1, /1/3]; one Back shows /1/3, a second shows /1.
	 */
	private ArrayList<String> parentList = new ArrayList<String>();
	private DBService dbService = null;
	/**
	 * Read from the "openType" intent extra in onCreate; decides what a tap on a person does.
	 */
	private int openType = OPEN_FOR_HOME;
	
	/**
	 * Fills the list from the database before the adapter exists, which setEnterprise allows
	 * through its null check on the adapter, then starts the server load. That load returns
	 * asynchronously, so by the time its callback repaints, the adapter has been created and
	 * attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
        //设置带有图标的标题
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
 		// setContentView comes after requestWindowFeature, which Android requires to be called
 		// before content is set; setFeatureInt then applies the custom title layout.
 		setContentView(R.layout.address_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_test_title);
 		TextView tvtitle = (TextView)findViewById(R.id.left_text);
 		dbService = new DBService(this); 
 		addressListView = (ListView)findViewById(R.id.address_list);
 		addressListViewData = new ArrayList<AddressBase>();
 		openType = this.getIntent().getIntExtra("openType", OPEN_FOR_HOME);
 		//先加载数据库数据
 		setEnterprise();
 		//同时加载服务器企业列表
 		loadEnterpriseList();
 		// The adapter wraps addressListViewData itself, so later clear and addAll calls plus a
 		// notify are enough to repaint.
 		addressListAdapter = new EnterpriseAddressListListAdapter(addressListViewData);
 		addressListView.setAdapter(addressListAdapter);
 		addressListView.setItemsCanFocus(true);
 		
 		addressListView.setOnItemClickListener(this);
 		addressListView.setTextFilterEnabled(true);	
 		//返回按钮
 		TextView returnBack = (TextView)findViewById(R.id.returnback);
 		if(returnBack != null) {
 			returnBack.setOnClickListener(new Button.OnClickListener(){
 				public void onClick(View v) {
 					// At the enterprise level nothing has been pushed, so an empty stack finishes
 					// the screen, as does being at "/".
 					if(fullid!=null && (fullid.equals("/") || parentList.size() < 1)) { //返回到HOME
 						finish();
 					} else if(parentList!=null && parentList.size() > 0) { //返回到上级
 						//动画
						if(null != animation) addressListView.startAnimation(animation);
						Log.v("parentList", parentList.toString());
 	 					// The popped parent id becomes the folder to show.
 	 					if(parentList.size() > 0) fullid = parentList.remove(parentList.size()-1);
 	 					//取得本地数据库
 						if(dbService.getEnterpriseAddressFolderByFullId(fullid)!=null ||
 								dbService.getEnterpriseAddressFolderByParentFullId(fullid).size() > 0 ){
 							// The popped id is shown as a folder when the database knows it as a
 							// folder or has folders under it. Otherwise the enterprises are
 							// listed, and fullid keeps the popped value.
 							setAddressListViewData(fullid);
 						} else {
 							setEnterprise();
 						}
 	 				} // if..				
 				}});//onclick
 		}
 		//退出
 		Button btnHome = (Button)findViewById(R.id.address_list_home);
 		if(btnHome != null) {
 			btnHome.setOnClickListener(new Button.OnClickListener(){
 				public void onClick(View v) {
 					finish();
 				}
 			});
 		}
 		//搜索输入框
 		final EditText etCondition = (EditText)findViewById(R.id.personal_condition);
 		//清除按钮
 		final Button btnClear = (Button)findViewById(R.id.personal_cancel);
 		if(btnClear != null) {
 			// Hidden until text is typed; onTextChanged toggles it from then on.
 			btnClear.setVisibility(View.INVISIBLE);
 			btnClear.setOnClickListener(new Button.OnClickListener(){
 				public void onClick(View v) {
 					if(etCondition != null) {
 						// Setting "" fires onTextChanged, which hides this button and restores the
 						// unfiltered folder view.
 						etCondition.setText("");
 					}
 				}
 			});
 		}
     	//输入框按键监听
     	if(etCondition != null) {
     		etCondition.addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {
				}
 
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
 
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Each change runs a database query through findAddressListInFuzzy within the
					// folder held in fullid at that moment.
					if(s != null && btnClear != null) {
				 		//显示还是隐藏删除按钮
				 		if(!s.toString().equals("")) {
				 			btnClear.setVisibility(View.VISIBLE);
				 		} else {
				 			btnClear.setVisibility(View.INVISIBLE);
				 		}
				 		//模糊查找企业地址本
				 		findAddressListInFuzzy(fullid, s.toString());
				 	}					
				}	
     		});
     	}
        if(tvtitle != null) tvtitle.setText(R.string.tm_main_menu_enterprise_address);		
	}
	


	/**
	 * Drops references so later work stops. Callbacks of requests still running after this point
	 * meet null fields, and the null checks on dbService and addressListViewData make them skip
	 * their database and list work.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(addressListView != null) {
			addressListView = null;
		}
		if(addressListViewData != null) {
			addressListViewData.clear();
			addressListViewData = null;
		}
		if(parentList != null) {
			parentList.clear();
			parentList = null;
		}
		if(dbService != null) {
			dbService = null;
		}
		Log.v("EnterpriseAddressListActivity", "onDestroy");
	}

	

	/**
	 * 加载企业列表
	 */
	public void loadEnterpriseList() {
		// The loading dialog is shown before the network check, so every early return and every
		// callback branch must hide it. A JSONException thrown in the callback skips the hide
		// calls, so the catch hides it.
		Utils.init(myApplication,EnterpriseAddressListActivity.this).showCustomDialog(R.string.loading);
		if (!super.checkNetwork()) {
			Utils.init(myApplication, this).hideCustomDialog();
			return;
		}
		//联网
		String url = myApplication.getRequestServerUrl()
				+ "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		Log.e("EnerpriseAddressListActiivty.loadEnterpriseList.url",url+"?type=getEnterpriseList"+
				"&manageable=false");
		// The fixed flags travel in the URL query, and these params carry the request type and the
		// session.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "getEnterpriseList");
		params.put("sessionid", myApplication.SESSIONID);
		params.put("manageable", "false");
		new RequestTask(myApplication, url, null, params,
			new UIcallback() {

				public void callback(String result) {
					try {
						if(null != result) {
							// A result starting with "Error" goes on to the JSON parse when mtoast
							// is null, and the catch hides the dialog.
							if(result.startsWith("Error") && mtoast != null) {
								mtoast.setText(R.string.connect_error);
								mtoast.show();
								Utils.init(myApplication, EnterpriseAddressListActivity.this).hideCustomDialog();
							} else {
								JSONObject jsonObject = new JSONObject(result);
								if(null != jsonObject) {
									// ret_code 2 only hides the dialog, so the list stays as
									// loaded from the database in onCreate.
									if (!jsonObject.isNull("ret_code")
											&& jsonObject.getInt("ret_code") == 2) {
										Utils.init(myApplication, EnterpriseAddressListActivity.this).hideCustomDialog();
									} else {
										// getJSONArray throws JSONException when "enterpriseList"
										// is missing, which lands in the catch below.
										JSONArray jsonArray = jsonObject.getJSONArray("enterpriseList");
										if(null != jsonArray) {
											for(int i=0;i<jsonArray.length();i++) {
												JSONObject objectJson = jsonArray.getJSONObject(i);
												if(null != objectJson) {
													EnterpriseAddressFolder enterpriseAddressFolder = new EnterpriseAddressFolder();
													enterpriseAddressFolder.setEnterpriseid(objectJson.getString("enterpriseid"));
													enterpriseAddressFolder.setParentfullid(objectJson.getString("parentfullid"));
													enterpriseAddressFolder.setFullid(objectJson.getString("fullid"));
													enterpriseAddressFolder.setHasChildNodes(objectJson.getString("hasChildNodes"));
													enterpriseAddressFolder.setName(objectJson.getString("Name"));	
													// Only enterprises whose fullid is not yet stored
													// are inserted; rows already stored are left as they
													// are.
													if(dbService != null && dbService.getEnterpriseByFullId(objectJson.getString("fullid"))==null){
														dbService.insertEnterprise(enterpriseAddressFolder);
													}
												} 									
											} // for
											Utils.init(myApplication, EnterpriseAddressListActivity.this).hideCustomDialog();
											// Repaints from the database, so the list shows stored
											// rows plus any just inserted.
											setEnterprise();
										}
									}								
								}					
							}
						}
					} catch (JSONException e) {
						//写入日志
						Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 53238, e.getMessage());
						Log.i("EnterpriseAddressListActivity", "loadEnterpriseList-"+e.getMessage());
						Utils.init(myApplication, EnterpriseAddressListActivity.this).hideCustomDialog();
						// On a parse failure the list still falls back to what the database holds.
						setEnterprise();
					}
				}
			}).execute();	
	}
	
	/**
	 * 同步文件夹，然后同步企业地址
	 * @param enterpriseid
	 * @param departmentid
	 */
	public void loadFolderRequest(String enterpriseid,String departmentid) {
		// Shows cached children of fullid at once. onItemClick sets fullid to the tapped folder
		// just before calling here, so the cache for that folder is what appears.
		setAddressListViewData(fullid);	
		// The loading dialog appears only when nothing is cached; with cached rows the refresh
		// runs without it.
		if(addressListViewData.size()<1) Utils.init(myApplication,EnterpriseAddressListActivity.this).showCustomDialog(R.string.loading);
		if (!super.checkNetwork()) {
			Utils.init(myApplication, this).hideCustomDialog();
			return;
		}
		String url = myApplication.getRequestServerUrl()
				+ "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();	
		params.put("type", "getTreeOrgFolder");
		// departmentid is the tapped folder's fullid, passed in by onItemClick.
		if(enterpriseid != null) params.put("enterpriseid", enterpriseid);
		if(departmentid != null) params.put("departmentid", departmentid);
		params.put("sessionid", myApplication.SESSIONID);
		new RequestTask(myApplication, url, null, params,
		new UIcallback() {

			public void callback(String result) {
				try {
					if(null != result) {	
						if(result.startsWith("Error") && mtoast != null) {
							mtoast.setText(R.string.connect_error);
							mtoast.show();
							Utils.init(myApplication, EnterpriseAddressListActivity.this).hideCustomDialog();
						} else {
							JSONObject jsonObject = new JSONObject(result);
							if (null != jsonObject) {
								if (!jsonObject.isNull("ret_code")
										&& jsonObject.getInt("ret_code") == 2) {
									// On ret_code 2 the chain stops here and people are not
									// fetched.
									Utils.init(myApplication, EnterpriseAddressListActivity.this).hideCustomDialog();
								} else {
									JSONArray jsonArray = jsonObject
											.getJSONArray("folderlist");
									if (null != jsonArray) {
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject objectJson = jsonArray
													.getJSONObject(i);

											EnterpriseAddressFolder enterpriseAddressFolder = new EnterpriseAddressFolder();
											enterpriseAddressFolder.setEnterpriseid(objectJson.getString("enterpriseid"));
											enterpriseAddressFolder.setParentfullid(objectJson.getString("parentfullid"));
											enterpriseAddressFolder.setFullid(objectJson.getString("fullid"));
											enterpriseAddressFolder.setHasChildNodes(objectJson.getString("hasChildNodes"));
											enterpriseAddressFolder.setName(objectJson.getString("Name"));
											// Folders are inserted only when their fullid is not
											// yet stored.
											if (dbService != null
													&& dbService.getEnterpriseAddressFolderByFullId(objectJson.getString("fullid")
														) == null) {
												dbService.insertEnterpriseAddressFolder(enterpriseAddressFolder);
											}
										}
										//继续同步企业地址
										loadAddressRequest(enterpriseid, departmentid);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 53309, e.getMessage());
					Log.i("EnterpriseAddressListActivity", "loadFolderRequest-"+e.getMessage());
					// A parse failure on folders still goes on to fetch people.
					loadAddressRequest(enterpriseid, departmentid);
				}
			}
		}).execute();	
	}
	
	/**
	 * 同步企业地址
	 * @param enterpriseid
	 * @param departmentid
	 */
	public void loadAddressRequest(String enterpriseid,String departmentid) {
		// The dialog is hidden here whether or not a caller showed it.
		if (!super.checkNetwork()) {
			Utils.init(myApplication, this).hideCustomDialog();
			return;
		}
		String url = myApplication.getRequestServerUrl()
				+ "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();	
		// The response carries people in the "ou" array.
		params.put("type", "getorglist");
		if(enterpriseid != null) params.put("enterpriseid", enterpriseid);
		if(departmentid != null) params.put("departmentid", departmentid);
		params.put("sessionid", myApplication.SESSIONID);
		new RequestTask(myApplication, url, null, params,
		new UIcallback() {

			public void callback(String result) {
				try {
					if(null != result) {	
						if(result.startsWith("Error") && mtoast != null) {
							mtoast.setText(R.string.connect_error);
							mtoast.show();
							Utils.init(myApplication, EnterpriseAddressListActivity.this).hideCustomDialog();
						} else {
							JSONObject jsonObject = new JSONObject(result);
							if (null != jsonObject) {
								if (!jsonObject.isNull("ret_code")
										&& jsonObject.getInt("ret_code") == 2) {
									Utils.init(myApplication, EnterpriseAddressListActivity.this).hideCustomDialog();
								} else {
									JSONArray jsonArray = jsonObject
											.getJSONArray("ou");
									
									if (null != jsonArray) {
										//批量 插入需要的数据列表
										List<AddressBookSearch> addressBookSearchList = new ArrayList<AddressBookSearch>();							
										
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject objectJson = jsonArray
													.getJSONObject(i);
											
											if(null != objectJson) {
												//将企业地址本插入数据库
												EnterpriseAddress enterpriseAddress = new EnterpriseAddress();
												enterpriseAddress.setEmail(objectJson.getString("email"));
												enterpriseAddress.setEnterpriseid(objectJson.getString("strEnterpriseId"));
												enterpriseAddress.setFullid(objectJson.getString("departmentFullId"));
												enterpriseAddress.setName(objectJson.getString("name"));
												enterpriseAddress.setFirstname(objectJson.getString("first_name"));
												enterpriseAddress.setLastname(objectJson.getString("last_name"));
												enterpriseAddress.setMobile(objectJson.getString("mobile"));
												enterpriseAddress.setTelephone(objectJson.getString("telephone"));
												enterpriseAddress.setPostalcode(objectJson.getString("postalcode"));
												enterpriseAddress.setCountry(objectJson.getString("country"));
												enterpriseAddress.setProvince(objectJson.getString("state_province"));
												enterpriseAddress.setCity(objectJson.getString("city"));
												enterpriseAddress.setOrganization(objectJson.getString("organization"));
												enterpriseAddress.setDepartment(objectJson.getString("department"));
												enterpriseAddress.setEmployment(objectJson.getString("employment"));
												enterpriseAddress.setAddress(objectJson.getString("address"));
												//已存在则更新，否则插入
												if(dbService != null) {
													// People are matched by email: an email already
													// stored is updated with these fields, otherwise a
													// row is inserted.
													if(dbService.getEnterpriseAddressByEmail(objectJson.getString("email"))== null) {
														dbService.insertEnterpriseAddress(enterpriseAddress);
													} else {
														dbService.updateEnterpriseAddress(enterpriseAddress);
													}
												}
												// Only the last entry of the array is logged,
												// together with its "curDepName".
												if(i == jsonArray.length()-1){
													Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_MESSAGE, 53391, "The last person in "+objectJson.getString("curDepName")+" is "+objectJson.getString("name"));
												}
												//将Email和Name插入联系人模糊搜索数据库
												AddressBookSearch abs = new AddressBookSearch();
												abs.setName(objectJson.getString("name"));
												abs.setEmail(objectJson.getString("email"));
												// Search rows are collected only for emails not yet
												// in the search table. The check reads the database
												// alone, so an email repeated within one response is
												// added to the batch once per repeat.
												if(dbService != null && dbService.getAddressBookSearchByEmail(objectJson.getString("email"))== null) {
													addressBookSearchList.add(abs);
												}
											}										
										}//for
										
										// The collected rows go in with one transactional call
										// after the loop instead of one insert per person.
										if(null != addressBookSearchList && addressBookSearchList.size() > 0)
											dbService.insertAddressBookSearchWithTransaction(addressBookSearchList);
										
										Utils.init(myApplication, EnterpriseAddressListActivity.this).hideCustomDialog();
										//先将数据显示
										setAddressListViewData(fullid);	
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					Utils.init().writeLogToDevice(myApplication.SESSIONID, Utils.LOG_LEV_ERROR, 53408, e.getMessage());
					Log.i("EnterpriseAddressListActivity", "loadAddressRequest-"+e.getMessage());
					Utils.init(myApplication, EnterpriseAddressListActivity.this).hideCustomDialog();
					// On a parse failure the list shows whatever the database holds for fullid.
					setAddressListViewData(fullid);
				}
			}
		}).execute();	
	}
	
	/**
	 * 更新listviewData数据，直接读取数据库	
	 */
	private void setEnterprise() { 
		// Replaces the list with the stored enterprises. It does nothing after onDestroy has
		// nulled the fields, and it skips the notify while the adapter is still null in onCreate.
		if(addressListViewData != null
				&& dbService != null) {			
			addressListViewData.clear();
			addressListViewData.addAll(dbService.getEnterprise());
			if(addressListAdapter !=null) addressListAdapter.notifyDataSetInvalidated();
		}
	}
	
	
	/**
	 * 更新listviewData数据，直接读取数据库
	 */
	private void setAddressListViewData(String folderFullid) {
		// Setting fullid here is a side effect that Back, search and later callbacks rely on.
		// Folders are added before people, so they appear at the top.
		fullid = folderFullid;
		if(addressListViewData != null
				&& dbService != null) {			
			addressListViewData.clear();
			addressListViewData.addAll(dbService.getEnterpriseAddressFolderByParentFullId(folderFullid));
			addressListViewData.addAll(dbService.getEnterpriseAddressByFolderFullid(folderFullid));
			if(addressListAdapter !=null) addressListAdapter.notifyDataSetInvalidated();
		}
	}
	
	/**
	 * 
	 * 功能描述：根据用户的编码(fullid)和邮箱关键字查询数据库并更新ListView数据， 用于输入时的提示操作
	 * <br>
	 * @param folderfullid
	 * @param value
	 */
	private void findAddressListInFuzzy(String folderfullid, String value) {
			
		// A null folder id or query leaves the list untouched.
		if (folderfullid == null || value == null)
			return;
		
		if (addressListViewData == null
				|| dbService == null)
			return; 
		
		// Cleared up front. On the enterprise-level path below, setEnterprise clears and refills
		// it again.
		this.addressListViewData.clear();
		List<EnterpriseAddress> enterpriseAddress = null;
		// An empty query shows the current folder's direct subfolders and people, or the enterprises
		// on the top level ("" at start, "/" after Back). A non-empty
		// query appends "%" to the folder id so every person in any subfolder whose fullid starts
		// with it matches, and it shows no folders. Example: fullid "/1/3" matches "/1/3" and
		// "/1/3/7" with the pattern "/1/3%".
		if(value.equals("")) {
			if(folderfullid.equals("") || folderfullid.equals(rootid)) { setEnterprise(); return; }
			//先放文件夹
			addressListViewData.addAll(dbService.getEnterpriseAddressFolderByParentFullId(folderfullid));
			//取得企业地址本 的fullid下的用户	
			enterpriseAddress = dbService.getEnterpriseAddressInFuzzy(folderfullid,
					"%" + value + "%");
		} else {
			//取得企业地址本 的fullid的下级所有用户	
			enterpriseAddress = dbService.getEnterpriseAddressInFuzzy(folderfullid+"%",
					"%" + value + "%");
		}
		
		
	 	// A null result leaves only the folders added above, or an empty list for a non-empty
	 	// query.
	 	if (enterpriseAddress != null)
	 		this.addressListViewData.addAll(enterpriseAddress);
		if(null != addressListAdapter) this.addressListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * position indexes addressListViewData directly, because the adapter wraps that same list.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		//点击展开类地址
		if(addressListViewData != null) {
			AddressBase addressBase = addressListViewData.get(position);
			if(null != addressBase) {
				if(addressBase instanceof EnterpriseAddress) {
     				EnterpriseAddress ab = (EnterpriseAddress)addressBase;
 					Intent intent = null;
 					// A bare Intent is enough when it only carries the result back to the caller;
 					// otherwise it targets ContactDetailActivity.
 					if(openType == OPEN_FOR_OTHER_COMPONENT) intent = new Intent();
 					else intent = new Intent(EnterpriseAddressListActivity.this,ContactDetailActivity.class);
 					intent.putExtra("name", ab.getName());
 					intent.putExtra("email", ab.getEmail());
 					intent.putExtra("firstname", ab.getFirstname());
 					intent.putExtra("lastname", ab.getLastname());
 					intent.putExtra("mobile", ab.getMobile());
 					intent.putExtra("telephone", ab.getTelephone());
 					intent.putExtra("postalcode", ab.getPostalcode());
 					intent.putExtra("country", ab.getCountry());
 					intent.putExtra("province", ab.getProvince());		
 					intent.putExtra("city", ab.getCity());
 					intent.putExtra("organization", ab.getOrganization());
 					intent.putExtra("department", ab.getDepartment());
 					intent.putExtra("employment", ab.getEmployment());
 					intent.putExtra("address", ab.getAddress());	
 					// The caller gets RESULT_OK with the same extras that the detail screen would
 					// receive.
 					if(openType == OPEN_FOR_OTHER_COMPONENT) {
 						setResult(RESULT_OK,intent);
 						finish();
 					} else startActivity(intent);
 				} else {  
 					// Any item that is not an EnterpriseAddress is treated as a folder.
 					EnterpriseAddressFolder abf = (EnterpriseAddressFolder)addressBase;
 	 				if(abf!= null) {
 	 					String enterpriseid = abf.getEnterpriseid();	 			
 	 					fullid = abf.getFullid();
 	 					String parentfullid = abf.getParentfullid();
 	 					// The parent is pushed before loading, so Back returns to the level the
 	 					// tap came from.
 	 					if(parentList != null && parentfullid != null) parentList.add(parentfullid);
 	 					//有子节点先同步文件夹，否则直接同步地址
 	 					if(fullid != null && enterpriseid != null) {
 	 						// A folder whose hasChildNodes is "true" fetches subfolders and then
 	 						// people. Any other value shows the cache and fetches people only.
 	 						if(abf.getHasChildNodes().equals("true"))loadFolderRequest(enterpriseid, fullid);
 	 						else {
 	 							setAddressListViewData(fullid);
 	 							// Here the dialog is shown even when cached rows exist, unlike in
 	 							// loadFolderRequest.
 	 							Utils.init(myApplication,EnterpriseAddressListActivity.this).showCustomDialog(R.string.loading);
 	 							loadAddressRequest(enterpriseid, fullid);
 	 						}
 	 					}
 	 				}	
 				} // if..
			}
		}
	}
	
	/**
	 * Renders both item kinds with one row layout: a person icon for people and a company icon for
	 * folders.
	 */
	class EnterpriseAddressListListAdapter extends ArrayAdapter<AddressBase> {
		
		private LayoutInflater mInflater = null;
		
		/**
		 * The layout and text view ids are passed to ArrayAdapter, but getView below inflates and
		 * binds rows itself.
		 */
		public EnterpriseAddressListListAdapter(ArrayList<AddressBase> data) {
			//每个子项目的显示布局是contact_list_item.xml，显示内容分别对应到label,icon
			super(EnterpriseAddressListActivity.this, R.layout.contact_list_item, R.id.contact_name,data);
			//初始化inflater
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Reuses convertView when Android passes one and reads its cached child views from the
		 * tag, so findViewById runs only for newly inflated rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {		
				
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.contact_list_item, null);					
				holder = new ViewHolder();
				holder.label = (TextView)convertView.findViewById(R.id.contact_name);
				holder.icon = (ImageView)convertView.findViewById(R.id.contact_image);
				convertView.setTag(holder);			
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			AddressBase ab = this.getItem(position);
			if(null != ab) {
				// setMinimumHeight takes pixels, so rows are at least 35 px tall.
				convertView.setMinimumHeight(35);	
				convertView.setBackgroundResource(R.drawable.item_selector);
				if(ab instanceof EnterpriseAddress){
					EnterpriseAddress address = (EnterpriseAddress) ab;
					holder.label.setText(address.getName());
					//当这个名字为空则用邮箱地址作为空姓名的替代
					if(address.getName().trim().length()<1) {
						holder.label.setText(address.getEmail());
					}
					holder.icon.setImageResource(R.drawable.personal);
				} else {
					EnterpriseAddressFolder folder = (EnterpriseAddressFolder) ab;
					holder.label.setText(folder.getName());
					holder.icon.setImageResource(R.drawable.company_address_loosen);
				}
			}
			
			return convertView;
		}

	}
	
	/**
	 * Caches a row's label and icon views in the row's tag for reuse in getView.
	 */
	static class ViewHolder{		
		TextView label = null;
		ImageView icon = null;
	}
}

/*
 * Shows the personal address book as a folder tree, with cached folders and contacts drawn from
 * the local database first and then refreshed from the mail server. getpersonalchildnode fetches
 * and stores the child folders of a folder, then chains into syncPersonalAddress, which stores
 * that folder's contacts and redraws the list for childid. Tapping a folder pushes its parent onto
 * parentList and descends, tapping a contact opens its details, and the back label pops the stack.
 * The search box re-queries the database for the folder shown. All redraws refill the single list
 * that backs the adapter.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import turbo.mail.entity.AddressBase;
import turbo.mail.entity.AddressBookSearch;
import turbo.mail.entity.AddressFolder;
import turbo.mail.entity.TAddress;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.ui.UIcallback;
import turbo.mail.util.Utils;

/**
 * Rows are AddressBase items, either AddressFolder or TAddress, and onItemClick and the adapter
 * branch on that type.
 */
public class PersonalAddressListActivity extends CommonActivity implements AdapterView.OnItemClickListener {

	private ListView addressListView = null;
	/**
	 * Shared with the adapter, which wraps this same list, so every redraw clears and refills it
	 * in place and then calls notifyDataSetChanged instead of building a new adapter.
	 */
	private ArrayList<AddressBase> addressListViewData = new ArrayList<AddressBase>();

	// 存放某一个node节点信息
	private String childid = "/";
	private PersonalAddressListListAdapter addressListAdapter = null;

	private DBService dbService = null;
	/**
	 * An empty value means the root is shown, and the back label then finishes the activity.
	 * setAddressListViewData resets it to empty whenever "/" is drawn.
	 */
	private String mParentFullid = "";
	/**
	 * Stack of parent fullids, pushed in onItemClick on each folder tap and popped by the back
	 * label.
	 */
	private ArrayList<String> parentList = new ArrayList<String>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt must
		// come after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.address_list); // 从外部文件载入UI
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_test_title);

		dbService = new DBService(this);

		TextView tvtitle = (TextView) findViewById(R.id.left_text);
		addressListView = (ListView) findViewById(R.id.address_list);
		// Draws whatever is cached for the root before the network answers. dbService must already
		// exist, or nothing is loaded. The adapter is still null here, so no notify happens, and
		// the adapter built below picks up the filled list.
		setAddressListViewData(childid);

		getpersonalchildnode(childid);

		// Wraps the same ArrayList instance, so later clear/addAll calls plus notifyDataSetChanged
		// redraw the rows.
		addressListAdapter = new PersonalAddressListListAdapter(addressListViewData);

		if (addressListView != null) { // 绑定适配器
			addressListView.setAdapter(addressListAdapter); // 把数据加到了适配器上面
			addressListView.setItemsCanFocus(true); // 列表获取焦点
			addressListView.setOnItemClickListener(this);
			addressListView.setTextFilterEnabled(true); // 可以进行过滤
		}

		TextView returnback = (TextView) findViewById(R.id.returnback);
		if (returnback != null) {

			returnback.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Trace: tap folder A under "/", so parentList is ["/"] and mParentFullid is
					// "/". Back takes the "/" branch, draws the root and sets mParentFullid to "",
					// so the next back finishes. Tap A, then B inside A: parentList is ["/","A"]
					// and mParentFullid is "A". Back pops "A" and draws A, leaving ["/"]. The next
					// back takes "/" from the stack and draws the root.
					if (mParentFullid == null || mParentFullid.equals("")) {
						finish();
					} else {
						// The animation is only played when the inherited animation field is set.
						if (animation != null) {
							addressListView.startAnimation(animation);
						}
						if (mParentFullid.equals("/")) {
							childid = mParentFullid;
							setAddressListViewData(mParentFullid);
						} else if (parentList != null
								&& parentList.size() > 0) {

							// 取出最后一个相关数据
							mParentFullid = parentList.get(parentList
									.size() - 1);
							childid = mParentFullid;
							setAddressListViewData(mParentFullid);
							if (mParentFullid.equals("/")) {
								parentList.clear();
							} else {
								// 删除最后一个数据
								parentList.remove(parentList.size() - 1);
							}
						}

					}

				}
			});
		}

		Button btnHome = (Button) findViewById(R.id.address_list_home);
		if (btnHome != null) {
			btnHome.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Leaves the screen at any depth, without walking back through parentList.
					finish();
				}
			});

		}

		final EditText etCondition = (EditText) findViewById(R.id.personal_condition);
		final Button btnClear = (Button) findViewById(R.id.personal_cancel);
		if (btnClear != null) {
			// Hidden until there is text. onTextChanged shows it for non-empty input and hides it
			// again when the text is emptied.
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

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (s != null && btnClear != null) {
						if (!s.toString().equals("")) {
							btnClear.setVisibility(View.VISIBLE);
						} else {
							btnClear.setVisibility(View.INVISIBLE);
						}

						// Every keystroke re-queries the database within the folder currently
						// shown. Clearing the text restores that folder's normal view of folders
						// plus contacts.
						findAddressListInFuzzy(childid, s.toString());
					}
				}

				public void afterTextChanged(Editable s) {

				}
			});
		}

		if (tvtitle != null) {
			tvtitle.setText(R.string.tm_main_menu_address);
		}
	}
	
	/**
	 * Fields are nulled so that network callbacks arriving after destruction find dbService and
	 * the list null, and then skip database writes and list redraws.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (addressListView != null) {
			addressListView = null;
		}

		if (addressListViewData != null) {
			addressListViewData = null;
		}

		if (addressListAdapter != null) {
			addressListAdapter = null;
		}

		if (dbService != null) {
			dbService = null;
		}

		Log.v("PersonalAddressListActivity", "onDestroy");

	}
	
	/**
	 * Shows the loading dialog and requests the child folders of folderid. Each folder is upserted
	 * by fullid, and then the contacts of the same folderid are fetched. The dialog is hidden here
	 * only on no network, an error toast or ret_code 2. Otherwise syncPersonalAddress is left to
	 * hide it.
	 */
	public void getpersonalchildnode(String folderid) {
		Utils.init(myApplication, this).showCustomDialog(R.string.loading);
		if (!checkNetwork()) {
			Utils.init(myApplication, this).hideCustomDialog();
		} else {
			Log.v("node starttime",  Calendar.getInstance().getTime().toLocaleString());
			// The same endpoint serves both folder and contact requests, and the "type" parameter
			// selects the operation.
			String request_url = myApplication.getRequestServerUrl() +"/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			
			paramsMap.put("type", "getChildNode");
			paramsMap.put("curfoldertype", "personal");
			// With a null folderid the parameter is omitted and the server receives no folder.
			if (folderid != null) {
				paramsMap.put("folderid", folderid);
			}

			paramsMap.put("foldertype", "personal");
			paramsMap.put("sessionid", myApplication.SESSIONID);
			
			RequestTask task = new RequestTask(myApplication, request_url,
					null, paramsMap, new UIcallback() {

						@Override
						public void callback(String result) {
							try {
								if (result != null) {
									// A response starting with "Error" shows a toast only when
									// mtoast exists; without it, the text falls through to JSON
									// parsing and throws; the catch below logs it and goes on
									// to the contact sync.
									if (result.startsWith("Error") && mtoast != null) {
										mtoast.setText(R.string.connect_error);
										mtoast.show();
										Utils.init(myApplication, PersonalAddressListActivity.this).hideCustomDialog();
									} else {
										JSONObject jsonObject = new JSONObject(
												result);
										// A ret_code of 2 hides the dialog and stops, so no
										// contact sync runs for this folder.
										if (jsonObject != null) {

											// 检查ret_code的值
											if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 2) {
												Utils.init(myApplication, PersonalAddressListActivity.this).hideCustomDialog();
											} else {
												// getJSONArray throws if "treeNodes" is absent,
												// which lands in the catch below. The contacts are
												// still synced in that case.
												JSONArray folderListArray = jsonObject.getJSONArray("treeNodes");
												if (folderListArray != null) {
													for (int i = 0; i < folderListArray.length(); i++) {
														JSONObject folderJSON = folderListArray.getJSONObject(i);

														AddressFolder addressFolder = new AddressFolder();

														addressFolder.setCurfoldertype("personal");
														addressFolder.setDataType(folderJSON.getString("dataType"));
														addressFolder.setFoldername(folderJSON.getString("foldername"));
														addressFolder.setFoldertype(folderJSON.getString("foldertype"));
														addressFolder.setFullid(folderJSON.getString("fullid"));
														addressFolder.setFullname(folderJSON.getString("fullname"));
														addressFolder.setHasChildNodes(folderJSON.getString("hasChildNodes"));
														addressFolder.setParentfullid(folderJSON.getString("parentfullid"));

														if (dbService != null) {
															// Upserts by fullid, using a lookup followed by
															// insert or update. A fullid that repeats in one
															// response is inserted once and then updated.
															if (dbService.getAddressFolderByFullid(folderJSON.getString("fullid")) == null) {
																dbService.insertAddressFolder(addressFolder);
															} else {
																dbService.updateAddressFolder(addressFolder);
															}
														}

													}
													// Runs only after every folder in the response is
													// stored, and the loading dialog is still showing at
													// this point.
													syncPersonalAddress(folderid);
													
												}
											}
										}
								}
								}
							} catch (JSONException e) {
								Log.i("PersonalAddressListActivity", "syncPersonalAddressHandler-"+ e.getMessage());
								// A malformed folder response does not block the contact sync for
								// the same folder.
								syncPersonalAddress(folderid);
							}

						}
					});
			task.execute();
		}
	}
	
	/**
	 * Fetches the contacts of folderid, stores them, and redraws the folder now shown. Every field is read
	 * with getString, so a single contact that lacks a key aborts the whole batch before anything
	 * is written.
	 */
	public void syncPersonalAddress(String folderid) {
		
		// Only hides the loading dialog and never shows it. Callers show it first, as
		// getpersonalchildnode and onItemClick do.
		if (!checkNetwork()) {
			Utils.init(myApplication, this).hideCustomDialog();
		} else {
			String request_url = myApplication.getRequestServerUrl() +"/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
			HashMap<String, String> paramsMap = new HashMap<String, String>();

			paramsMap.put("type", "getaddresslist");
			paramsMap.put("curfoldertype", "personal");
			if (folderid != null) {
				paramsMap.put("folderid", folderid);
			}

			paramsMap.put("foldertype", "personal");
			paramsMap.put("sessionid", myApplication.SESSIONID);
			RequestTask task = new RequestTask(myApplication, request_url, null, paramsMap, new UIcallback() {

						@Override
						public void callback(String result) {
							try {
								if (result != null) {
									if (result.startsWith("Error") && mtoast != null) {
										mtoast.setText(R.string.connect_error);
										mtoast.show();
										Utils.init(myApplication, PersonalAddressListActivity.this)
												.hideCustomDialog();
									} else {
										JSONObject jsonObject = new JSONObject(result);
										
										// A ret_code of 2 hides the dialog without redrawing the
										// list.
										if (jsonObject != null) {

											// 检查ret_code的值
											if (!jsonObject.isNull("ret_code") && jsonObject.getInt("ret_code") == 2) {
												Utils.init(myApplication,
														PersonalAddressListActivity.this).hideCustomDialog();
											} else {
												JSONArray addressListArray = jsonObject.getJSONArray("addresslist");
												if (addressListArray != null && dbService != null) {
													List<TAddress> address_update_list = new ArrayList<TAddress>();
													List<TAddress> address_insert_list = new ArrayList<TAddress>();
													List<AddressBookSearch> addressBookSearchList = new ArrayList<AddressBookSearch>();
													for (int i = 0; i < addressListArray.length(); i++) {
														JSONObject addressJSON = addressListArray.getJSONObject(i);
														if (addressJSON != null) {
															TAddress address = new TAddress();
															address.setAddress(addressJSON.getString("Address"));
															address.setCity(addressJSON.getString("City"));
															address.setCountry(addressJSON.getString("Country"));
															address.setDepartment(addressJSON.getString("Department"));
															address.setEmailAddress(addressJSON.getString("EmailAddress"));
															address.setEmailAddressAndName(addressJSON.getString("EmailAddress_x"));
															address.setEmployment(addressJSON.getString("Employment"));
															address.setFirstName(addressJSON.getString("First_name"));
															address.setJid(addressJSON.getString("Jid"));
															address.setLastName(addressJSON.getString("Last_name"));
															address.setMobile(addressJSON.getString("Mobile"));
															address.setName(addressJSON.getString("Name"));
															address.setOrganization(addressJSON.getString("Organization"));
															address.setPostalcode(addressJSON.getString("Postalcode"));
															address.setStateProvince(addressJSON.getString("State_province"));
															address.setTelephone(addressJSON.getString("Telephone"));
															address.setFullid(addressJSON.getString("fullid"));
															address.setParentfullid(addressJSON.getString("parentfullid"));
															// 暂时没有值放入fullname这个字段
															address.setAddresstype("personal");
															address.setId(addressJSON.getString("id"));

															// Every lookup happens before any write, so an id
															// that is new to the database and appears twice in
															// one response is queued twice for insert.
															if (dbService.getAddressById(addressJSON.getString("id")) == null) {
																address_insert_list.add(address);
															} else {
																address_update_list.add(address);
															}

															// One search entry is kept per email, added only
															// when the database has none for that address yet.
															// The same check-before-write order applies within a
															// batch.
															AddressBookSearch abs = new AddressBookSearch();
															abs.setName(addressJSON.getString("Name"));
															abs.setEmail(addressJSON.getString("EmailAddress"));
															if (dbService.getAddressBookSearchByEmail(addressJSON.getString("EmailAddress")) == null) {
																addressBookSearchList.add(abs);
															}

														}
													}

													// Each of the three lists is written in one batch
													// call, and empty lists are skipped.
													if (address_insert_list != null && address_insert_list.size() > 0) {
														dbService.insertAddressWithTransaction(address_insert_list);
													}
													if (address_update_list != null && address_update_list.size() > 0) {
														dbService.updateAddressWithTransaction(address_update_list);
													}

													if (addressBookSearchList != null && addressBookSearchList.size() > 0) {
														dbService.insertAddressBookSearchWithTransaction(addressBookSearchList);
													}

													Utils.init(myApplication,
															PersonalAddressListActivity.this).hideCustomDialog();
													// 异步处理完毕，更新view数据

													setAddressListViewData(childid);

												}
											}

										}
									}
								}
							} catch (JSONException e) {
								Log.i("PersonalAddressListActivity", "syncPersonalAddressHandler-"
										+ e.getMessage());
								Utils.init(myApplication, PersonalAddressListActivity.this).hideCustomDialog();
								// On a parse failure the dialog is still hidden and the cached
								// data for the current folder is redrawn.
								setAddressListViewData(childid);
							}
						}
					});
			task.execute();
		}
	}
	

	/**
	 * Empty text lists the folders of parentFullid, then the contacts queried with "%%" and the
	 * parent id unchanged. Non-empty text, for example "ab" in "/x", queries with "%ab%" and "/x%"
	 * and lists no folders. Null arguments leave the list untouched.
	 */
	private void findAddressListInFuzzy(String parentFullid, String strCondition) {
		if (parentFullid != null && strCondition != null) {
			if (addressListViewData != null && dbService != null) {
				addressListViewData.clear();
				List<TAddress> tAddresses = null;
				if(strCondition.equals("")){
					addressListViewData.addAll(dbService.getAddressFolderByParentfullidandFoldertype(parentFullid, "personal"));
					tAddresses = dbService.listAddressInFuzzy("%" + strCondition + "%",parentFullid);
				}else{
					tAddresses = dbService.listAddressInFuzzy("%" + strCondition + "%",parentFullid + "%");
				}

				if (tAddresses != null) {
					addressListViewData.addAll(tAddresses);
				}
				if (addressListAdapter != null) {
					addressListAdapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Rebuilds the list from the database only, with the folders of parentFullid first and then
	 * its personal contacts. Passing "/" also marks the root as shown by clearing mParentFullid.
	 */
	private void setAddressListViewData(String parentFullid) {
		
		if(parentFullid != null){
			if(parentFullid.equals("/")){
				mParentFullid = "";
			}
		}
		
		if(addressListViewData != null && dbService != null){
			addressListViewData.clear();
			// Folders are added before contacts, so they always appear above them in the list.
			List<AddressFolder> folders = dbService.getAddressFolderByParentfullidandFoldertype(parentFullid,"personal");
			if (folders != null && folders.size() > 0) {
				addressListViewData.addAll(folders);
			}
			
			List<TAddress> tAddresses = dbService.listAddressByParentfullidAndAddresstype(
					parentFullid, "personal");
			if (tAddresses != null && tAddresses.size() > 0) {
				addressListViewData.addAll(tAddresses);
			}
			if (addressListAdapter != null) {
				addressListAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * position is used directly as an index into addressListViewData, because the list view has no
	 * header rows.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		if (addressListViewData != null) {
			AddressBase addressBase = addressListViewData.get(position);
			if (addressBase != null) {
				if (addressBase instanceof TAddress) {
					TAddress address = (TAddress) addressBase;

					// Copies the contact's fields into string extras for ContactDetailActivity,
					// and the database is not re-read here.
					Intent intent = new Intent(PersonalAddressListActivity.this,
							ContactDetailActivity.class);
					intent.putExtra("id", address.getId());
					intent.putExtra("name", address.getName());
					intent.putExtra("email", address.getEmailAddress());
					intent.putExtra("firstname", address.getFirstName());
					intent.putExtra("lastname", address.getLastName());
					intent.putExtra("mobile", address.getMobile());
					intent.putExtra("telephone", address.getTelephone());
					intent.putExtra("postalcode", address.getPostalcode());
					intent.putExtra("country", address.getCountry());
					intent.putExtra("province", address.getStateProvince());
					intent.putExtra("city", address.getCity());
					intent.putExtra("organization", address.getOrganization());
					intent.putExtra("department", address.getDepartment());
					intent.putExtra("employment", address.getEmployment());
					intent.putExtra("address", address.getAddress());
					startActivity(intent);
					
				} else {
					// Any row that is not a TAddress is treated as an AddressFolder.
					AddressFolder addressFolder = (AddressFolder) addressBase;
					String haschildnode = addressFolder.getHasChildNodes();
					// The tapped folder becomes the current one, and its parent is remembered so
					// the back label can return.
					childid = addressFolder.getFullid();
					mParentFullid = addressFolder.getParentfullid();

					// 放进容器，添加父节点
					parentList.add(mParentFullid);

					if (childid != null) {
						// Shows the cached contents immediately, then refreshes them. A folder
						// flagged "true" for child nodes refetches its subfolders, which in turn
						// syncs its contacts. Any other folder syncs contacts only, so the loading
						// dialog has to be shown here first.
						setAddressListViewData(childid);

						if (haschildnode != null && haschildnode.equals("true")) {
							getpersonalchildnode(childid);
						} else {
							Utils.init(myApplication, PersonalAddressListActivity.this).showCustomDialog(R.string.loading);
							syncPersonalAddress(childid);
						}

					}
				}
			}
		}
		
	}

	/**
	 * ArrayAdapter over the shared row list, inflating contact_list_item and choosing the label
	 * and icon by row type.
	 */
	class PersonalAddressListListAdapter extends ArrayAdapter<AddressBase> {
		private LayoutInflater mInflater = null;

		public PersonalAddressListListAdapter(ArrayList<AddressBase> list) {
			super(PersonalAddressListActivity.this, R.layout.contact_list_item,
					R.id.contact_name, list);
			mInflater = (LayoutInflater) PersonalAddressListActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Row views are recycled. A new row caches its label and icon in a ViewHolder tag, and
			// a recycled row reads them back instead of calling findViewById again.
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.contact_list_item, null);
				holder = new ViewHolder();

				holder.label = (TextView) convertView
						.findViewById(R.id.contact_name);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.contact_image);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AddressBase addressBase = getItem(position);
			if (addressBase != null) {
				// The selector background and both views are set on every bind, so a recycled row
				// never keeps a previous item's state.
				convertView.setBackgroundResource(R.drawable.item_selector);
				if (addressBase instanceof TAddress) {
					TAddress address = (TAddress) addressBase;
					holder.label.setText(address.getName());
					holder.icon.setImageResource(R.drawable.personal);
				} else {
					AddressFolder addressFolder = (AddressFolder) addressBase;
					holder.label.setText(addressFolder.getFoldername());
					holder.icon.setImageResource(R.drawable.company_address_loosen);

				}
			}

			return convertView;
		}

	}

	/**
	 * Holds the two child views of one row, attached to that row as its tag.
	 */
	static class ViewHolder {
		TextView label = null;
		ImageView icon = null;
	}
}

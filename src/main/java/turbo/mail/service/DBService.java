package turbo.mail.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import turbo.mail.MyApplication;
import turbo.mail.db.TMSQLiteOpenHelper;
import turbo.mail.entity.EnterpriseAddress;
import turbo.mail.entity.EnterpriseAddressFolder;

/**
 * 数据库服务类
 * 提供数据库相关操作
 * 
 */
public class DBService {
	/**
	 * Every method opens a database from this helper and closes it before returning, so no
	 * connection is held between calls.
	 */
	private  TMSQLiteOpenHelper helper = null;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ss");
	private  DBService(){
		
	}
	private  MyApplication myApplication = null;
	/**
	 * The context's application object must be a MyApplication, otherwise the cast throws
	 * ClassCastException during construction.
	 */
	public  DBService(Context context){
		helper = new TMSQLiteOpenHelper(context);
		myApplication = (MyApplication) (context.getApplicationContext());
	}

	/**
	 * 企业地址簿相关数据库操作 添加企业地址簿
	 * 
	 */
	public void insertEnterpriseAddress(EnterpriseAddress enterpriseAddress) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		// A null entity is ignored silently, so callers cannot tell whether a row was written;
		// insert results, including a failed insert, are not reported either.
		if (enterpriseAddress != null && db != null) {
			values.put("fullid", enterpriseAddress.getFullid());
			values.put("enterpriseid", enterpriseAddress.getEnterpriseid());
			values.put("name", enterpriseAddress.getName());
			values.put("email", enterpriseAddress.getEmail());
			values.put("firstname", enterpriseAddress.getFirstname());
			values.put("lastname", enterpriseAddress.getLastname());
			values.put("mobile", enterpriseAddress.getMobile());
			values.put("telephone", enterpriseAddress.getTelephone());
			values.put("postalcode", enterpriseAddress.getPostalcode());
			values.put("country", enterpriseAddress.getCountry());
			values.put("stateProvince", enterpriseAddress.getProvince());
			values.put("city", enterpriseAddress.getCity());
			values.put("organization", enterpriseAddress.getOrganization());
			values.put("department", enterpriseAddress.getDepartment());
			values.put("employment", enterpriseAddress.getEmployment());
			values.put("address", enterpriseAddress.getAddress());
			
			// No uniqueness check is done here, so inserting the same contact twice leaves two
			// rows, which the email lookup then resolves to the last one.
			db.insert("enterpriseaddress_table", null, values);
			db.close();
		}

	}

	/**
	 * 更新企业地址簿
	 * 
	 * @param enterpriseAddress
	 *            企业地址簿
	 */
	public void updateEnterpriseAddress(EnterpriseAddress enterpriseAddress) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (enterpriseAddress != null && db != null) {
			values.put("fullid", enterpriseAddress.getFullid());
			values.put("enterpriseid", enterpriseAddress.getEnterpriseid());
			values.put("name", enterpriseAddress.getName());
			values.put("email", enterpriseAddress.getEmail());
			values.put("firstname", enterpriseAddress.getFirstname());
			values.put("lastname", enterpriseAddress.getLastname());
			values.put("mobile", enterpriseAddress.getMobile());
			values.put("telephone", enterpriseAddress.getTelephone());
			values.put("postalcode", enterpriseAddress.getPostalcode());
			values.put("country", enterpriseAddress.getCountry());
			values.put("stateProvince", enterpriseAddress.getProvince());
			values.put("city", enterpriseAddress.getCity());
			values.put("organization", enterpriseAddress.getOrganization());
			values.put("department", enterpriseAddress.getDepartment());
			values.put("employment", enterpriseAddress.getEmployment());
			values.put("address", enterpriseAddress.getAddress());
			
			// Rows are matched by email, not fullid, so changing a contact's email through this
			// method updates no row. Every row sharing the old email would receive the same
			// values.
			db.update("enterpriseaddress_table", values, "email=?",
					new String[] { enterpriseAddress.getEmail() });
			db.close();
		}
	}

	/**
	 * 根据Email为id查询企业地址簿
	 * 
	 * @param email
	 *            企业地址簿的Email
	 * @return 该email地址的企业地址簿
	 */
	public EnterpriseAddress getEnterpriseAddressByEmail(String email) {
		EnterpriseAddress enterpriseAddress = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (email != null && db != null) {
				cursor = db.query("enterpriseaddress_table", null, "email=?",
						new String[] { email },	null, null, null);
				if (cursor != null) {
					// Every matching row overwrites the previous result, so when several rows
					// share the email the last row returned wins; with no match the method returns
					// null.
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						enterpriseAddress = new EnterpriseAddress();
						// Columns are read by position, so this depends on the table's column
						// order: 0 fullid, 1 enterpriseid, 2 name, 3 email, 6 mobile. Only these
						// five fields are filled; the rest of the returned object stays unset.
						enterpriseAddress.setFullid(cursor.getString(0));
						enterpriseAddress.setEnterpriseid(cursor.getString(1));
						enterpriseAddress.setName(cursor.getString(2));
						enterpriseAddress.setMobile(cursor.getString(6));
						enterpriseAddress.setEmail(cursor.getString(3));
					}
				}
				// The database is closed only on the success path; when the query throws, the
				// finally block closes the cursor alone.
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid",
					"TMSqliteOpenHelper getEnterpriseAddressByEmail", e);
		} finally {
			// The cursor is closed here on every path, including after a SQLException that was
			// logged and swallowed; the caller then gets whatever was built before the failure.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return enterpriseAddress;
	}

	/**
	 * 根据FolderFullid查询企业所属联系人列表
	 * 
	 * @param folderFullid
	 *            企业地址簿的分组Fullid
	 * @return 该Fullid地址下的企业地址簿列表
	 */
	public List<EnterpriseAddress> getEnterpriseAddressByFolderFullid(
			String folderFullid) {
		// The list is never null: an empty list means no match, a null folderFullid, or a failed
		// query, and these cases are indistinguishable.
		List<EnterpriseAddress> enterpriseAddressList = new ArrayList<EnterpriseAddress>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (enterpriseAddressList != null && db != null
					&& folderFullid != null) {
				cursor = db.query("enterpriseaddress_table", null, "fullid=?",
						new String[] { folderFullid }, null, null, null);
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						EnterpriseAddress enterpriseAddress = new EnterpriseAddress();
						// Positions 0 to 15 follow the column order written by
						// insertEnterpriseAddress; adding or reordering columns in the table
						// shifts every index here and in the other readers.
						enterpriseAddress.setFullid(cursor.getString(0));
						enterpriseAddress.setEnterpriseid(cursor.getString(1));
						enterpriseAddress.setName(cursor.getString(2));
						enterpriseAddress.setEmail(cursor.getString(3));
						enterpriseAddress.setFirstname(cursor.getString(4));
						enterpriseAddress.setLastname(cursor.getString(5));
						enterpriseAddress.setMobile(cursor.getString(6));
						enterpriseAddress.setTelephone(cursor.getString(7));
						enterpriseAddress.setPostalcode(cursor.getString(8));
						enterpriseAddress.setCountry(cursor.getString(9));
						enterpriseAddress.setProvince(cursor.getString(10));
						enterpriseAddress.setCity(cursor.getString(11));
						enterpriseAddress.setOrganization(cursor.getString(12));
						enterpriseAddress.setDepartment(cursor.getString(13));
						enterpriseAddress.setEmployment(cursor.getString(14));
						enterpriseAddress.setAddress(cursor.getString(15));
						enterpriseAddressList.add(enterpriseAddress);
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid",
					"TMSqliteOpenHelper getEnterpriseAddressByEmail", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return enterpriseAddressList;
	}

	/**
	 * 根据FolderFullid 和名字或邮箱来模糊查询联系人
	 * 
	 * @param folderFullid
	 *            企业地址簿的分组Fullid
	 * @param strCondition
	 *            查询条件
	 * @return 根据条件查询到的联系人列表
	 */
	public List<EnterpriseAddress> getEnterpriseAddressInFuzzy(
			String folderFullid, String strCondition) {
		// A null folderFullid or strCondition returns an empty list rather than throwing.
		List<EnterpriseAddress> enterpriseAddressList = new ArrayList<EnterpriseAddress>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (folderFullid != null && strCondition != null && db != null) {
				String sql = "";
				// The "%%" value matches every name, email, mobile and telephone, so this branch
				// lists one folder's members by exact fullid; any other condition also treats
				// folderFullid as a LIKE pattern, so a caller can pass wildcards such as "abc%" to
				// reach subfolders.
				if (strCondition.equals("%%")) { // 条件为"%%"时fullid精确匹配，否则模糊匹配
					sql = "select * from enterpriseaddress_table where fullid = ? and (name like ? or email like ? or mobile like ? or telephone like ?)";
				} else {
					sql = "select * from enterpriseaddress_table where fullid like ? and (name like ? or email like ? or mobile like ? or telephone like ?)";
				}
				// The same condition is bound to all four LIKE placeholders, so a single search
				// string is tested against name, email, mobile and telephone.
				cursor = db.rawQuery(sql,
						new String[] { folderFullid, strCondition,
								strCondition, strCondition, strCondition });
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						EnterpriseAddress enterpriseAddress = new EnterpriseAddress();
						enterpriseAddress.setFullid(cursor.getString(0));
						enterpriseAddress.setEnterpriseid(cursor.getString(1));
						enterpriseAddress.setName(cursor.getString(2));
						enterpriseAddress.setEmail(cursor.getString(3));
						enterpriseAddress.setFirstname(cursor.getString(4));
						enterpriseAddress.setLastname(cursor.getString(5));
						enterpriseAddress.setMobile(cursor.getString(6));
						enterpriseAddress.setTelephone(cursor.getString(7));
						enterpriseAddress.setPostalcode(cursor.getString(8));
						enterpriseAddress.setCountry(cursor.getString(9));
						enterpriseAddress.setProvince(cursor.getString(10));
						enterpriseAddress.setCity(cursor.getString(11));
						enterpriseAddress.setOrganization(cursor.getString(12));
						enterpriseAddress.setDepartment(cursor.getString(13));
						enterpriseAddress.setEmployment(cursor.getString(14));
						enterpriseAddress.setAddress(cursor.getString(15));
						enterpriseAddressList.add(enterpriseAddress);
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid",
					"TMSqliteOpenHelper getEnterpriseAddressByEmail", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return enterpriseAddressList;
	}

	/**
	 * 获取所有企业地址簿
	 * 
	 * @return 所有的企业地址簿list
	 */
	public List<EnterpriseAddress> listAllEnterpriseAddress() {
		// Reads every contact with no filter or ordering; the row order is whatever SQLite
		// returns.
		List<EnterpriseAddress> enterpriseAddressList = new ArrayList<EnterpriseAddress>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (enterpriseAddressList != null && db != null) {
				cursor = db.query("enterpriseaddress_table", null, null, null,
						null, null, null);
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						EnterpriseAddress enterpriseAddress = new EnterpriseAddress();
						enterpriseAddress.setFullid(cursor.getString(0));
						enterpriseAddress.setEnterpriseid(cursor.getString(1));
						enterpriseAddress.setName(cursor.getString(2));
						enterpriseAddress.setEmail(cursor.getString(3));
						enterpriseAddress.setFirstname(cursor.getString(4));
						enterpriseAddress.setLastname(cursor.getString(5));
						enterpriseAddress.setMobile(cursor.getString(6));
						enterpriseAddress.setTelephone(cursor.getString(7));
						enterpriseAddress.setPostalcode(cursor.getString(8));
						enterpriseAddress.setCountry(cursor.getString(9));
						enterpriseAddress.setProvince(cursor.getString(10));
						enterpriseAddress.setCity(cursor.getString(11));
						enterpriseAddress.setOrganization(cursor.getString(12));
						enterpriseAddress.setDepartment(cursor.getString(13));
						enterpriseAddress.setEmployment(cursor.getString(14));
						enterpriseAddress.setAddress(cursor.getString(15));
						enterpriseAddressList.add(enterpriseAddress);
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid",
					"TMSqliteOpenHelper getEnterpriseAddressByEmail", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return enterpriseAddressList;
	}

	/**
	 * 企业和分组信息相关数据库操作 添加企业分组
	 * 
	 * @param enterpriseAddressFolder
	 *            企业分组实体
	 */
	public void insertEnterprise(
			EnterpriseAddressFolder enterpriseAddressFolder) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		// Writes into the address folder table; insertEnterpriseAddress writes the same fields
		// into the separate folder tree table, and the two are never synchronized.
		if (enterpriseAddressFolder != null && db != null) {
			values.put("fullid", enterpriseAddressFolder.getFullid());
			values.put("parentfullid", enterpriseAddressFolder
					.getParentfullid());
			values.put("enterpriseid", enterpriseAddressFolder
					.getEnterpriseid());
			values.put("name", enterpriseAddressFolder.getName());
			values.put("hasChildNodes", enterpriseAddressFolder
					.getHasChildNodes());
			values.put("emailaddress", enterpriseAddressFolder.getEmailAddress());
			db.insert("enterpriseaddressfolder_table", null, values);
			db.close();
		}
	}

	/**
	 * 添加企业分组树
	 * 
	 * @param enterpriseAddressFolder
	 *            企业分组实体
	 */
	public void insertEnterpriseAddressFolder(
			EnterpriseAddressFolder enterpriseAddressFolder) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (enterpriseAddressFolder != null && db != null) {
			values.put("fullid", enterpriseAddressFolder.getFullid());
			values.put("parentfullid", enterpriseAddressFolder
					.getParentfullid());
			values.put("enterpriseid", enterpriseAddressFolder
					.getEnterpriseid());
			values.put("name", enterpriseAddressFolder.getName());
			values.put("hasChildNodes", enterpriseAddressFolder
					.getHasChildNodes());
			values.put("emailaddress", enterpriseAddressFolder.getEmailAddress());
			// This targets the folder tree table, not the folder table used by insertEnterprise,
			// getEnterprise and getEnterpriseByFullId.
			db.insert("enterprisetreorgfolder_table", null, values);
			db.close();
		}
	}

	/**
	 * 删除所有企业分组
	 */
	public void deleteEnterprise() {
		int i = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null) {
			// A null where clause removes every row in the table; the count is used only for
			// logging.
			i = db.delete("enterpriseaddressfolder_table", null, null);
			db.close();
			Log.i("deleteEnterprise:", i + " record has delete");
		}
	}

	/**
	 * 删除所有企业分组树
	 */
	public void deleteEnterpriseAddressFolder() {
		int i = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null) {
			// Clears the entire folder tree table; the folder table and the contacts are left
			// untouched.
			i = db.delete("enterprisetreorgfolder_table", null, null);
			db.close();
			Log.i("deleteEnterpriseAddressFolder:", i + " record has delete");
		}
	}

	/**
	 * 更新企业分组
	 * 
	 * @param enterpriseAddressFolder
	 *            分组实体
	 */
	public void updateEnterprise(
			EnterpriseAddressFolder enterpriseAddressFolder) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (enterpriseAddressFolder != null && db != null) {
			values.put("fullid", enterpriseAddressFolder.getFullid());
			values.put("parentfullid", enterpriseAddressFolder
					.getParentfullid());
			values.put("enterpriseid", enterpriseAddressFolder
					.getEnterpriseid());
			values.put("name", enterpriseAddressFolder.getName());
			values.put("hasChildNodes", enterpriseAddressFolder
					.getHasChildNodes());
			values.put("emailaddress", enterpriseAddressFolder.getEmailAddress());
			// The fullid is both the key in the where clause and a written value, so a folder's
			// fullid cannot be changed here; an unknown fullid updates nothing and inserts
			// nothing.
			db.update("enterpriseaddressfolder_table", values, "fullid=?",
					new String[] { enterpriseAddressFolder.getFullid() });
			db.close();
		}
	}

	/**
	 * 更新企业分组树
	 * 
	 * @param enterpriseAddressFolder
	 *            分组实体
	 */
	public void updateEnterpriseAddressFolder(
			EnterpriseAddressFolder enterpriseAddressFolder) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (enterpriseAddressFolder != null && db != null) {
			values.put("fullid", enterpriseAddressFolder.getFullid());
			values.put("parentfullid", enterpriseAddressFolder
					.getParentfullid());
			values.put("enterpriseid", enterpriseAddressFolder
					.getEnterpriseid());
			values.put("name", enterpriseAddressFolder.getName());
			values.put("hasChildNodes", enterpriseAddressFolder
					.getHasChildNodes());
			values.put("emailaddress", enterpriseAddressFolder.getEmailAddress());
			// Same rule as updateEnterprise, applied to the folder tree table: matching is by
			// fullid and no row is added when none matches.
			db.update("enterprisetreorgfolder_table", values, "fullid=?",
					new String[] { enterpriseAddressFolder.getFullid() });
			db.close();
		}
	}
	
	/**
	 * 获得所有企业分组
	 * 
	 * @return 企业分组实体列表
	 */
	public List<EnterpriseAddressFolder> getEnterprise() {
		// Returns every folder, so the tree structure must be rebuilt from parentfullid by the
		// caller; an empty list is also returned when the query fails.
		List<EnterpriseAddressFolder> enterpriseAddressFolderList = new ArrayList<EnterpriseAddressFolder>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (db != null) {
				cursor = db.query("enterpriseaddressfolder_table", null, null,
						null, null, null, null);
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						EnterpriseAddressFolder enterpriseAddressFolder = new EnterpriseAddressFolder();
						// Positions 0 to 5 follow the folder table's column order: fullid,
						// parentfullid, enterpriseid, name, hasChildNodes, emailaddress.
						enterpriseAddressFolder.setFullid(cursor.getString(0));
						enterpriseAddressFolder.setParentfullid(cursor
								.getString(1));
						enterpriseAddressFolder.setEnterpriseid(cursor
								.getString(2));
						enterpriseAddressFolder.setName(cursor.getString(3));
						enterpriseAddressFolder.setHasChildNodes(cursor
								.getString(4));
						enterpriseAddressFolder.setEmailAddress(cursor.getString(5));						
						
						enterpriseAddressFolderList.add(enterpriseAddressFolder);
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log
					.v("TMAndroid",
							"TMSqliteOpenHelper getEnterpriseAddressFolderByParentFullId",
							e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return enterpriseAddressFolderList;
	}

	/**
	 * 根据Fullid获得企业分组
	 * 
	 * @param fullId
	 *            分组地址全局id
	 * @return 该id下的企业分组实体
	 */
	public EnterpriseAddressFolder getEnterpriseByFullId(String fullId) {
		EnterpriseAddressFolder enterpriseAddressFolder = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (fullId != null && db != null) {
				cursor = db.query("enterpriseaddressfolder_table", null,
						"fullid=?", new String[] { fullId }, null, null, null);
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						// As with the email lookup, the last matching row wins, and null is
						// returned when fullid is null or no row matches.
						enterpriseAddressFolder = new EnterpriseAddressFolder();
						enterpriseAddressFolder.setFullid(cursor.getString(0));
						enterpriseAddressFolder.setParentfullid(cursor
								.getString(1));
						enterpriseAddressFolder.setEnterpriseid(cursor
								.getString(2));
						enterpriseAddressFolder.setName(cursor.getString(3));
						enterpriseAddressFolder.setHasChildNodes(cursor
								.getString(4));
						enterpriseAddressFolder.setEmailAddress(cursor.getString(5));						
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid",
					"TMSqliteOpenHelper getEnterpriseAddressByEmail", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return enterpriseAddressFolder;
	}

}

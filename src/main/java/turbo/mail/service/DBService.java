/*
 * Reads and writes the app's local SQLite store through one TMSQLiteOpenHelper, with a separate
 * method for each table operation. The tables cover the enterprise address book and its folders,
 * accounts, approval mail, messages and message folders, personal addresses and folders, frequent
 * contacts, bookmarks, net-disk entries, bulletins, notes, schedules, address search results and
 * per-domain server URLs. Most methods get their own handle from the helper, do one statement or
 * one batch, and close the handle before returning, so no open connection is shared between calls.
 * Readers copy cursor columns into entity objects by position, so the column order of each table
 * must match the indexes used here. Batch writers wrap their loop in a transaction. The helper,
 * one date formatter and the application object (whose login account locates attachment folders)
 * are the only state shared between calls.
 */
package turbo.mail.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import turbo.mail.MainActivity;
import turbo.mail.MyApplication;
import turbo.mail.R;
import turbo.mail.db.TMSQLiteOpenHelper;
import turbo.mail.entity.Account;
import turbo.mail.entity.AddressBookSearch;
import turbo.mail.entity.AddressFolder;
import turbo.mail.entity.Approve;
import turbo.mail.entity.BookMark;
import turbo.mail.entity.BookMarkFolder;
import turbo.mail.entity.Bulletin;
import turbo.mail.entity.BulletinType;
import turbo.mail.entity.CommonContact;
import turbo.mail.entity.EnterpriseAddress;
import turbo.mail.entity.EnterpriseAddressFolder;
import turbo.mail.entity.MessageFolder;
import turbo.mail.entity.NetDisk;
import turbo.mail.entity.NetDiskFolder;
import turbo.mail.entity.Note;
import turbo.mail.entity.Schedule;
import turbo.mail.entity.ScheduleEvent;
import turbo.mail.entity.TAddress;
import turbo.mail.entity.TMessage;
import turbo.mail.util.Utils;

/**
 * 数据库服务类
 * 提供数据库相关操作
 * 
 */
public class DBService {
	/**
	 * Source of every database handle. Each method asks it for a readable or writable database and
	 * closes that handle itself, so nothing stays open between calls on this object.
	 */
	private  TMSQLiteOpenHelper helper = null;
	
	/**
	 * Holds the layout that deleteMessageBysometime uses both to format its cutoff and to parse
	 * stored messagedate values. Stored dates must follow this exact pattern or parsing throws
	 * ParseException. The one instance is shared by every call on this DBService.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ss");
	/**
	 * Keeps callers from building a DBService without a Context, which would leave both helper and
	 * myApplication null and make every method fail on first use.
	 */
	private  DBService(){
		
	}
	/**
	 * Application object that deleteAttachByid reads for the current login account when it builds
	 * an attachment folder path. It is set once by the public constructor.
	 */
	private  MyApplication myApplication = null;
	/**
	 * The helper receives the caller's context unchanged. Only the application object is taken
	 * through getApplicationContext, and that object must be a MyApplication or the cast throws
	 * ClassCastException at construction.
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
		// Values are keyed by column name, so the order of the puts does not matter. The entity's
		// province goes into the stateProvince column, which the readers find at index 10.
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
			
			// The returned row id, which is -1 when SQLite rejects the row, is discarded, so
			// callers cannot tell whether the contact was stored.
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
		// Writes the same sixteen columns as the insert, so every field of the matched row is
		// replaced, including fields the caller left null.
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
			
			// Rows are matched by email rather than by fullid, so every row with this email is
			// rewritten. An entity whose email is not yet stored updates nothing, and no row is
			// inserted for it.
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
		// Stays null when email is null, the database is unavailable, or no row has this email.
		EnterpriseAddress enterpriseAddress = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (email != null && db != null) {
				cursor = db.query("enterpriseaddress_table", null, "email=?",
						new String[] { email },	null, null, null);
				if (cursor != null) {
					// If several rows share the email, each pass replaces the result, so the last
					// row the cursor yields is returned.
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						enterpriseAddress = new EnterpriseAddress();
						// Only five fields are filled, by position: columns 0 to 3 are fullid,
						// enterpriseid, name and email, and column 6 is mobile. The other fields
						// of the returned entity keep their defaults.
						enterpriseAddress.setFullid(cursor.getString(0));
						enterpriseAddress.setEnterpriseid(cursor.getString(1));
						enterpriseAddress.setName(cursor.getString(2));
						enterpriseAddress.setMobile(cursor.getString(6));
						enterpriseAddress.setEmail(cursor.getString(3));
					}
				}
				// The finally block checks isOpen before closing, so on this normal path the
				// database is not closed a second time.
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid",
					"TMSqliteOpenHelper getEnterpriseAddressByEmail", e);
		} finally {
			// The cursor and database are closed here on every path, including after a SQLException
			// that was logged and swallowed; the caller then gets whatever was built before the failure.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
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
		// The returned list is never null. It is empty when folderFullid is null, the database is
		// unavailable, or no contact belongs to the folder.
		List<EnterpriseAddress> enterpriseAddressList = new ArrayList<EnterpriseAddress>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			// The list was created just above, so the checks that can actually fail here are the
			// database and folderFullid.
			if (enterpriseAddressList != null && db != null
					&& folderFullid != null) {
				// Matches fullid exactly, which holds the id of the folder the contact belongs to.
				cursor = db.query("enterpriseaddress_table", null, "fullid=?",
						new String[] { folderFullid }, null, null, null);
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						EnterpriseAddress enterpriseAddress = new EnterpriseAddress();
						// Indexes 0 to 15 follow the table's column order: fullid, enterpriseid,
						// name, email, firstname, lastname, mobile, telephone, postalcode,
						// country, province, city, organization, department, employment, address.
						// If the columns are reordered, these fields shift without any error.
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
				// Only the cursor is closed in finally, so this close is what releases the
				// database on the normal path.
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
		// Returns an empty list, never null, when either argument is null or nothing matches.
		List<EnterpriseAddress> enterpriseAddressList = new ArrayList<EnterpriseAddress>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			// strCondition is used as a LIKE pattern as given, so callers must add their own
			// wildcards. For example, passing %wang% matches "wang" anywhere in name, email,
			// mobile or telephone.
			if (folderFullid != null && strCondition != null && db != null) {
				String sql = "";
				if (strCondition.equals("%%")) { // 条件为"%%"时fullid精确匹配，否则模糊匹配
					// When the pattern is "%%", every non-null contact field matches, so the query
					// lists the whole folder. For example, folderFullid "12" with "%%" returns
					// every row whose fullid is exactly "12".
					sql = "select * from enterpriseaddress_table where fullid = ? and (name like ? or email like ? or mobile like ? or telephone like ?)";
				} else {
					// With a real search term, the folder id is also compared through LIKE. A % or
					// _ inside folderFullid therefore acts as a wildcard, and ASCII letters match
					// regardless of case.
					sql = "select * from enterpriseaddress_table where fullid like ? and (name like ? or email like ? or mobile like ? or telephone like ?)";
				}
				// Five arguments are bound in placeholder order: the folder id, then the same
				// pattern four times, once each for name, email, mobile and telephone.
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
		// Loads the whole enterprise table into memory. The result is empty, never null, when the
		// database is unavailable or the table has no rows.
		List<EnterpriseAddress> enterpriseAddressList = new ArrayList<EnterpriseAddress>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (enterpriseAddressList != null && db != null) {
				// No selection and no ORDER BY are given, so rows come back in whatever order
				// SQLite returns them.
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
		// Writes the six folder columns to enterpriseaddressfolder_table.
		// insertEnterpriseAddressFolder writes the same six columns to
		// enterprisetreorgfolder_table, and each table has its own getters.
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
			// The table is not checked for an existing row with this fullid before the insert, so
			// repeated calls can store the same folder more than once, unless the table's own
			// constraints reject the copy.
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
		// Same column set as insertEnterprise, but the row goes to the tree table that
		// getEnterpriseAddressFolderByParentFullId and getEnterpriseAddressFolderByFullId read.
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
			db.insert("enterprisetreorgfolder_table", null, values);
			db.close();
		}
	}

	/**
	 * 删除所有企业分组
	 */
	public void deleteEnterprise() {
		// Stays 0 when the database is unavailable, in which case nothing is logged.
		int count = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null) {
			// A null where-clause deletes every row. SQLite then reports how many rows were
			// removed, and that number is logged.
			count = db.delete("enterpriseaddressfolder_table", null, null);
			db.close();
			Log.i("deleteEnterprise:", count + " record has delete");
		}
	}

	/**
	 * 删除所有企业分组树
	 */
	public void deleteEnterpriseAddressFolder() {
		int count = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null) {
			// Empties only the tree table. enterpriseaddressfolder_table is cleared separately by
			// deleteEnterprise.
			count = db.delete("enterprisetreorgfolder_table", null, null);
			db.close();
			Log.i("deleteEnterpriseAddressFolder:", count + " record has delete");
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
		// Rewrites all six folder columns of the row with the same fullid in
		// enterpriseaddressfolder_table.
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
			// fullid is both the key and one of the written values, so this call cannot move a
			// folder to a new fullid. An entity whose fullid is not stored changes nothing.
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
			// Same update as updateEnterprise, applied to the tree table. The two tables are kept
			// in step only if callers update both.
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
		// Returns every row of enterpriseaddressfolder_table, or an empty list if the database is
		// unavailable or the table is empty.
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
						// Column order is fullid, parentfullid, enterpriseid, name, hasChildNodes,
						// emailaddress, the same order in which the insert methods name them.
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
		// Stays null when fullId is null or no folder has it. If several rows match, the last one
		// read wins.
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



	/*
	enterprisetreorgfolder_table
	 */

	/**
	 * 根据父目录的fullid，查询出父目录下的==>企业通讯录==>文件夹<==信息==
	 * @param parentfullid
	 */
	public List<EnterpriseAddressFolder> getEnterpriseAddressFolderByParentFullId(String parentfullid) {
		// Lists the direct children of one node of the tree table. Deeper descendants need one
		// call per level, each using a child's fullid as the next parentfullid.
		List<EnterpriseAddressFolder> enterpriseAddressFolders = new ArrayList<EnterpriseAddressFolder>();
		Cursor cursor = null;
		try {
			// db is declared inside the try, so the finally block cannot reach it. Only the close
			// at the end of the if block releases it.
			SQLiteDatabase db = null;
			db = helper.getReadableDatabase();
			if (parentfullid != null&& db != null)
			{
					cursor = db.query("enterprisetreorgfolder_table", null,
							"parentfullid=?", new String[] { parentfullid },
							null, null, null);
					if (cursor != null) {
						// 判断cursor中是否存在数据
						cursor.moveToFirst();
						// On an empty result, moveToFirst leaves the cursor after the last row, so
						// isAfterLast is true at once and the list stays empty.
						while (!cursor.isAfterLast()) {
							EnterpriseAddressFolder enterpriseAddressFolder = new EnterpriseAddressFolder();
							enterpriseAddressFolder.setFullid(cursor.getString(0));
							enterpriseAddressFolder.setParentfullid(cursor.getString(1));
							enterpriseAddressFolder.setEnterpriseid(cursor.getString(2));
							enterpriseAddressFolder.setName(cursor.getString(3));
							enterpriseAddressFolder.setHasChildNodes(cursor.getString(4));
							enterpriseAddressFolder.setEmailAddress(cursor.getString(5));
							enterpriseAddressFolders.add(enterpriseAddressFolder);
							cursor.moveToNext();// 游标移至下一条记录
						}
					}
					db.close();
			}

		}
        catch (SQLException ex) {
					Log.v("TMAndroid",
                    "TMSqliteOpenHelper getEnterpriseAddressFolderByParentFullId",
                    ex);
		}
        finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return enterpriseAddressFolders;
	}

	/**
     * 根据fullid，查询出==>企业通讯录==>文件夹<==信息==
     * @param fullid
     */
    public EnterpriseAddressFolder getEnterpriseAddressFolderByFullId(String fullid) {
        // Looks in the tree table, not in enterpriseaddressfolder_table, which
        // getEnterpriseByFullId reads. The same fullid can therefore give different results from
        // the two getters.
        EnterpriseAddressFolder enterpriseAddressFolder = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = null;
            db = helper.getReadableDatabase();
            if (fullid != null&& db != null)
            {
                cursor = db.query("enterprisetreorgfolder_table", null,
                        "fullid=?", new String[] { fullid },
                        null, null, null);
                if (cursor != null) {
                    // 判断cursor中是否存在数据
                    cursor.moveToFirst();
                    // Each pass replaces the result, so if several rows share the fullid, the last
                    // one is returned.
                    while (!cursor.isAfterLast()) {
                        enterpriseAddressFolder = new EnterpriseAddressFolder();
                        enterpriseAddressFolder.setFullid(cursor.getString(0));
                        enterpriseAddressFolder.setParentfullid(cursor.getString(1));
                        enterpriseAddressFolder.setEnterpriseid(cursor.getString(2));
                        enterpriseAddressFolder.setName(cursor.getString(3));
                        enterpriseAddressFolder.setHasChildNodes(cursor.getString(4));
                        enterpriseAddressFolder.setEmailAddress(cursor.getString(5));
                        cursor.moveToNext();// 游标移至下一条记录
                    }
                }
                db.close();
            }

        }
        catch (SQLException ex) {
                    Log.v("TMAndroid",
                    "TMSqliteOpenHelper getEnterpriseAddressByEmail",
                    ex);
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return enterpriseAddressFolder;
    }

    /*
     *             Account_table 相关数据库操作
     */

    /**
     * 往数据库插入账户
     * @param account
     */
    public void insertAccount(Account account) {
        // Writes uid, pwd, domain, name and serverurl. The department column that getAccountbyName
        // reads at index 4 is not set here, so it holds whatever default the table defines.
        ContentValues cValues = new ContentValues();
        SQLiteDatabase db = null;
        db = helper.getWritableDatabase();
        if (account != null&& db != null) {
            cValues.put("uid", account.getUid());
            cValues.put("pwd", account.getPwd());
            cValues.put("domain", account.getDomain());
            cValues.put("name", account.getName());
            cValues.put("serverurl", account.getServerURL());
            db.insert("account_table", null, cValues);
            db.close();
            Log.i("insertAccount","rows has insert");
        }
    }

    /**
     * 往数据库更新账户
     * @param account
     */
    public void updateAccount(Account account) {
        // Writes the same five columns as insertAccount. Department is again left untouched.
        ContentValues cValues = new ContentValues();
        SQLiteDatabase db = null;
        db = helper.getWritableDatabase();
        if (account != null&& db != null) {
            cValues.put("uid", account.getUid());
            cValues.put("pwd", account.getPwd());
            cValues.put("name", account.getName());
            cValues.put("domain", account.getDomain());
            cValues.put("serverurl", account.getServerURL());
            // name is both the key and a written value, so this call cannot rename an account. It
            // only rewrites uid, pwd, domain and serverurl of every row that has this name.
            db.update("account_table", cValues, "name=?", new String[]{
                    account.getName() });
            db.close();
            Log.i("updateAccount", "rows has update");

        }
    }


    /**
     * 从account_table表中获取对应的用户名信息
     * @param  name
     */
    public Account getAccountbyName(String name) {
        // Stays null when name is null or no account has this name. If several rows share the
        // name, the last one read is returned.
        Account account = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = null;
                db = helper.getReadableDatabase();
                if (name != null&& db != null)
                {
                    cursor = db.query("account_table", null,
                            "name=?", new String[] { name },
                            null, null, null);
                    if (cursor != null) {
                        // 判断cursor中是否存在数据
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            account = new Account();
                            // Columns by position: 0 uid, 1 pwd, 2 domain, 3 name, 4 department, 5
                            // serverurl.
                            account.setUid(cursor.getString(0));
                            account.setPwd(cursor.getString(1));
                            account.setDomain(cursor.getString(2));
                            account.setName(cursor.getString(3));
                            account.setDepartment(cursor.getString(4));
                            account.setServerURL(cursor.getString(5));
                            cursor.moveToNext();// 游标移至下一条记录
                        }
                    }
                    db.close();
                }

        }
        catch (SQLException ex) {
            Log.v("TMAndroid", "TMSqliteOpenHelper getFirstAccount()",
                    ex);
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return account;
    }


	/*------------------------------------------------------------------------*/

	/*
	approve_table 相关数据库操作
	 */

	/**
	 *保存approve_message到数据库
	 */
	public void insertApproveMessageWithTransaction(
			ArrayList<Approve> approveMessageList) {
		// One ContentValues object is reused for every row. Each row puts the same seventeen keys,
		// so every value is replaced and nothing carries over from the previous row.
		ContentValues cValues = new ContentValues();
		SQLiteDatabase db = null;
		db = helper.getWritableDatabase();

		if (approveMessageList != null&& db != null)
		{
			// The whole batch commits as one transaction. If anything inside the loop throws,
			// endTransaction runs without the success mark and SQLite rolls back every row of this
			// batch.
			db.beginTransaction();
			try {
				Approve approveMessage;
				for (int i = 0; i < approveMessageList.size(); i++) {
					approveMessage = approveMessageList.get(i);
					// Null entries are skipped silently. They are still counted in the size logged
					// after the commit.
					if (approveMessage != null) {
						cValues.put("id", approveMessage.getId());
						cValues.put("mbtype", approveMessage.getMbtype());
						cValues.put("tfrom", approveMessage.getTfrom());
						cValues.put("tto", approveMessage.getTto());
						cValues.put("cc", approveMessage.getCc());
						cValues.put("bcc", approveMessage.getBcc());
						cValues.put("subject", approveMessage.getSubject());
						cValues.put("size", approveMessage.getSize());
						cValues.put("messagedate", approveMessage.getMessagedate());
						cValues.put("approvedate", approveMessage.getApproveDate());
						cValues.put("content", approveMessage.getContent());
						cValues.put("contenttype", approveMessage.getContenttype());
						cValues.put("contentencode", approveMessage.getContentencode());
						cValues.put("mailFlag", approveMessage.getMailFlag());
						cValues.put("hasattach", approveMessage.getHasattach());
						cValues.put("attachstring", approveMessage.getAttachString());
						cValues.put("msgtid", approveMessage.getMsgtid());
						// A rejected row makes insert return -1 without throwing, so the
						// transaction still commits the rows that did succeed.
						db.insert("approve_table", null, cValues);
					}
				}
				// Must stay the last statement in the try. Any exception before it leaves the
				// transaction unmarked, so the finally block rolls it back.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Runs after endTransaction, so the commit or rollback has finished before the handle
			// is released.
			db.close();
			Log.v("insert approveMessage count",
                    approveMessageList.size() + "");
		}
	}

	/**
	 *批量更新approve_message到数据库
	 */
	public void updateApproveMessageWithTransaction(
			ArrayList<Approve> approveMessageList) {
		// Updates rows in place by id. Entries with no stored row are ignored by SQLite, and
		// nothing is inserted for them.
		ContentValues cValues = new ContentValues();
		SQLiteDatabase db = null;
		db = helper.getWritableDatabase();

		if (approveMessageList != null&& db != null)
		{
			db.beginTransaction();
			try {
				Approve approveMessage;
				for (int i = 0; i < approveMessageList.size(); i++) {
					approveMessage = approveMessageList.get(i);
					if (approveMessage != null) {
						cValues.put("id", approveMessage.getId());
						cValues.put("mbtype", approveMessage.getMbtype());
						cValues.put("tfrom", approveMessage.getTfrom());
						cValues.put("tto", approveMessage.getTto());
						cValues.put("cc", approveMessage.getCc());
						cValues.put("bcc", approveMessage.getBcc());
						cValues.put("subject", approveMessage.getSubject());
						cValues.put("size", approveMessage.getSize());
						cValues.put("messagedate", approveMessage.getMessagedate());
						cValues.put("approvedate", approveMessage.getApproveDate());
						cValues.put("content", approveMessage.getContent());
						cValues.put("contenttype", approveMessage.getContenttype());
						cValues.put("contentencode", approveMessage.getContentencode());
						cValues.put("mailFlag", approveMessage.getMailFlag());
						cValues.put("hasattach", approveMessage.getHasattach());
						cValues.put("attachstring", approveMessage.getAttachString());
						cValues.put("msgtid", approveMessage.getMsgtid());
						// id is also among the written values. Because the row is found by that
						// same id, it never changes.
						db.update("approve_table", cValues, "id=?", new String[]{approveMessage.getId()});
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
			Log.v("update approveMessage count",
                    approveMessageList.size() + "");
		}
	}

	/**
     *更改approve_message的mailFlag
     */
	public void updateApproveMessageReadStatusById(String id,String new_mailFlag)
    {
		// Touches only the mailFlag column. Every other field of the approval row keeps its stored
		// value.
		ContentValues cValues = new ContentValues();
        SQLiteDatabase db = null;
        db = helper.getWritableDatabase();
        int updateRowCount=0;
        // A null id, a null flag or a missing database makes the call do nothing and log nothing.
        if (id != null && new_mailFlag != null && db != null)
        {
            cValues.put("mailFlag", new_mailFlag);
            // updateRowCount is the number of rows changed, so 0 means no approve row had this id.
            updateRowCount=db.update("approve_table", cValues, "id=?", new String[]{id});
            db.close();
            Log.i("updateApproveMessageReadStatusById:", updateRowCount + " record has been changed mailFlag");
        }
    }

	/**
	 *根据approve的id，查询出对应的approveMessage
	 */
	public Approve getApproveMessageById(String id) {
		// Stays null when id is null or no approval row has this id.
		Approve approveMessage = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = null;
				db = helper.getReadableDatabase();
				if (id != null&& db != null)
				{
					cursor = db.query("approve_table", null, "id=?", new String[]{id},
                            null, null, null);
					if (cursor != null) {
						// 判断cursor中是否存在数据
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							approveMessage = new Approve();
							// The read order is not the insert order. Columns 7 to 9 are content,
							// contenttype and contentencode; 10 is size; 11 is messagedate; 12 is
							// mailFlag; 13 is hasattach; 14 is attachstring; 15 is msgtid; 16 is
							// approvedate. The table definition, not the put order, decides these
							// indexes.
							approveMessage.setId(cursor.getString(0));
							approveMessage.setMbtype(cursor.getString(1));
							approveMessage.setTfrom(cursor.getString(2));
							approveMessage.setTto(cursor.getString(3));
							approveMessage.setCc(cursor.getString(4));
							approveMessage.setBcc(cursor.getString(5));
							approveMessage.setSubject(cursor.getString(6));
							approveMessage.setContent(cursor.getString(7));
							approveMessage.setContenttype(cursor.getString(8));
							approveMessage.setContentencode(cursor.getString(9));
							approveMessage.setSize(cursor.getString(10));
							approveMessage.setMessagedate(cursor.getString(11));
							approveMessage.setMailFlag(cursor.getString(12));
							approveMessage.setHasattach(cursor.getString(13));
							approveMessage.setAttachString(cursor.getString(14));
							approveMessage.setMsgtid(cursor.getString(15));
							approveMessage.setApproveDate(cursor.getString(16));
							cursor.moveToNext();// 游标移至下一条记录
						}
					}
					db.close();
				}

		}
		catch (SQLException ex) {
			Log.v("TMAndroid", "TMSqliteOpenHelper getApproveMessageById",
                    ex);
		}
		finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return approveMessage;
	}

	/**
	 根据“mailflag”分页查询数据库本地已存储的审批邮件，按messagedate降序
     @param mailFlag -3 查询mailFlag为0或1的邮件，-1 查询全部，其它值按mailFlag精确查询
	 * */
	public List<Approve> listApproveMessageWithMailFlag(String mailFlag,String offset ,String rows) {
		// Returns an empty list, never null, when any argument is null or nothing matches.
		ArrayList<Approve> approveMessageList = new ArrayList<Approve>();
		Approve approveMessage;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = null;
				db = helper.getReadableDatabase();
				if (mailFlag!=null&& offset!=null&& rows!=null&& db!=null)
				{
					if (mailFlag.equals("-3"))
                    {
						// offset and rows are bound into LIMIT ?,? and SQLite reads them as rows
						// to skip and rows to return. For example, offset "20" and rows "10" give
						// items 21 to 30 of the newest-first list.
						String sql="select * from approve_table where mailFlag=? or mailFlag=? order by messagedate DESC LIMIT ?,? ";
						cursor = db.rawQuery(sql, new String[]{"0","1",offset,rows});
					}
                    else if(mailFlag.equals("-1")){
						// messagedate is sorted as stored text. This follows time order only while
						// every value uses one fixed-width layout, such as yyyy-MM-dd HH:mm:ss.
						String sql="select * from approve_table order by messagedate DESC LIMIT ?,? ";
						cursor = db.rawQuery(sql, new String[]{offset,rows});
					}
                    else{
						String sql="select * from approve_table where mailFlag=? order by messagedate DESC LIMIT ?,? ";
						// Any other flag is matched exactly as text. For example, "2" lists only
						// rows whose mailFlag is "2".
						cursor = db.rawQuery(sql, new String[]{mailFlag,offset,rows});
					}
					if (cursor != null)
                    {
						// 将游标移至首部
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							approveMessage = new Approve();
							approveMessage.setId(cursor.getString(0));
							approveMessage.setMbtype(cursor.getString(1));
							approveMessage.setTfrom(cursor.getString(2));
							approveMessage.setTto(cursor.getString(3));
							approveMessage.setCc(cursor.getString(4));
							approveMessage.setBcc(cursor.getString(5));
							approveMessage.setSubject(cursor.getString(6));
							approveMessage.setContent(cursor.getString(7));
							approveMessage.setContenttype(cursor.getString(8));
							approveMessage.setContentencode(cursor.getString(9));
							approveMessage.setSize(cursor.getString(10));
							approveMessage.setMessagedate(cursor.getString(11));
							approveMessage.setMailFlag(cursor.getString(12));
							approveMessage.setHasattach(cursor.getString(13));
							approveMessage.setAttachString(cursor.getString(14));
							approveMessage.setMsgtid(cursor.getString(15));
							approveMessage.setApproveDate(cursor.getString(16));
							approveMessageList.add(approveMessage);
							cursor.moveToNext();// 游标移至下一条记录
						}
					}
					// Only the cursor is closed in finally, so this line is what releases the
					// database when the query succeeds.
					db.close();
				}
		}
		catch (SQLException ex) {
			Log.v("TMAndroid", "listApproveMessageWithMailFlag",
                    ex);
		}
        finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return approveMessageList;
	}


	/*------------------------------------------------------------------------*/
	/*                       Message_table 相关数据库操作                      */

	/**
	 *保存Message到数据库
	 */
	public void insertMessageWithTransaction(ArrayList<TMessage> messageList)
    {
		// Writes sixteen columns per message. Like the approval batch, it reuses one ContentValues
		// object and overwrites every key on each row.
		ContentValues cValues = new ContentValues();
		SQLiteDatabase db = null;
		db = helper.getWritableDatabase();

		if (messageList != null&& db != null)
		{
			// A single transaction covers the whole list. An exception inside the loop rolls back
			// every message of this call, not just the failing one.
			db.beginTransaction();
			try {
				TMessage message;
				for (int i = 0; i < messageList.size(); i++)
                {
					message = messageList.get(i);
					// Null entries are skipped. They still count toward the size logged
					// afterwards.
					if (message != null)
                    {
						cValues.put("id", message.getId());
						cValues.put("mbtype", message.getMbtype());
						cValues.put("tfrom", message.getTfrom());
						cValues.put("tto", message.getTto());
						cValues.put("cc", message.getCc());
						cValues.put("bcc", message.getBcc());
						cValues.put("subject", message.getSubject());
						cValues.put("size", message.getSize());
						cValues.put("messagedate", message.getMessagedate());
						cValues.put("content", message.getContent());
						cValues.put("contenttype", message.getContenttype());
						cValues.put("contentencode", message.getContentencode());
						cValues.put("readFlag", message.getReadFlag());
						cValues.put("hasattach", message.getHasattach());
						cValues.put("attachstring", message.getAttachString());
						cValues.put("msgtid", message.getMsgtid());
						db.insert("message_table", null, cValues);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
			Log.v("insert message count",
                    messageList.size() + "");
		}
	}

	/**
	 *保存单条Message到数据库
	 * @param message
     */
	public void insertMessage(TMessage message)
    {
		ContentValues cValues = new ContentValues();
		SQLiteDatabase db = null;
		db = helper.getWritableDatabase();

		// Single-row form of insertMessageWithTransaction, with the same sixteen columns and no
		// transaction.
		if (message != null && db != null)
        {
            cValues.put("id", message.getId());
            cValues.put("mbtype", message.getMbtype());
            cValues.put("tfrom", message.getTfrom());
            cValues.put("tto", message.getTto());
            cValues.put("cc", message.getCc());
            cValues.put("bcc", message.getBcc());
            cValues.put("subject", message.getSubject());
            cValues.put("size", message.getSize());
            cValues.put("messagedate", message.getMessagedate());
            cValues.put("content", message.getContent());
            cValues.put("contenttype", message.getContenttype());
            cValues.put("contentencode", message.getContentencode());
            cValues.put("readFlag", message.getReadFlag());
            cValues.put("hasattach", message.getHasattach());
            cValues.put("attachstring", message.getAttachString());
            cValues.put("msgtid", message.getMsgtid());
            db.insert("message_table", null, cValues);
            db.close();
		}
	}



	
	/**
	 * Removes messages older than timeslot days. It first deletes the attachment folder of each
	 * old message, then deletes the old rows in one statement. For example, timeslot 30 sets the
	 * cutoff to the current time minus 30 days.
	 */
	public void deleteMessageBysometime(int timeslot)
	{
		Cursor cursor = null;
		try
		{
			Calendar currTime = Calendar.getInstance();
			// Adding a negative day count moves the calendar back. It keeps the current time of
			// day, so the cutoff is not midnight.
			currTime.add(Calendar.DAY_OF_YEAR, -timeslot);
			Log.v("currtime",currTime.getTime().toLocaleString());
			// The cutoff is formatted with the same pattern as stored message dates, so
			// deleteMessageIndifftime compares values that share one layout.
			String comparetime = dateFormat.format(new Date(currTime.getTimeInMillis()));
			Log.v("comparetime", comparetime);
			// A readable handle is enough for this scan. The row deletion opens its own writable
			// handle inside deleteMessageIndifftime.
			SQLiteDatabase db = helper.getReadableDatabase();			
			if(db != null)
			{			
				// Only id and messagedate are fetched, because the scan needs just the key for the
				// attachment path and the date for the age test.
				cursor = db.rawQuery("select id,messagedate from message_table", null);						
				if (cursor != null)
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						// A stored date that does not fit the pattern throws ParseException. That
						// ends the scan, and the row deletion below is skipped because it sits in
						// the same try.
						Date messageDate = dateFormat.parse(cursor.getString(1));
						
						Long messageTime = messageDate.getTime();
						// Compared in milliseconds against the cutoff. A message exactly at the
						// cutoff is kept, because the test is strictly less than.
						if(messageTime < currTime.getTimeInMillis())
						{
							deleteAttachByid(cursor.getString(0));
						}
						cursor.moveToNext();
					}
				}
				// Runs after the scan because deleting the rows first would lose the ids needed to
				// locate their attachment folders.
				deleteMessageIndifftime(comparetime);
				db.close();
			}
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}
	
	
	/**
	 * Deletes one message and its attachment folder. Nothing happens when messageid is null.
	 */
	public void deleteMessageById(String messageid)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		int deleteRowCount = 0;
		if(messageid != null && db != null)
		{
			// The attachment folder goes first. Its path depends only on the id and the login
			// account, so this order is not required for correctness, but it mirrors
			// deleteMessageBysometime.
			deleteAttachByid(messageid);
			deleteRowCount = db.delete("message_table","id=?",new String[]{messageid});
			db.close();
			Log.i("deleteMessageById:", deleteRowCount +" record has delete");
		}
	}
	
	/**
	 * Empties message_table in one statement. Unlike the by-id and by-age deletes, it does not
	 * remove any attachment folders.
	 */
	public void deleteMessage()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		int deleteRowCount = 0;
		if(db != null)
		{
			deleteRowCount = db.delete("message_table",null,null);
			db.close();
			Log.i("deleteMessage:", deleteRowCount +" record has delete");
		}		
	}
	
	/**
	 * Deletes every message whose date is before comparetime. comparetime is expected in the
	 * dateFormat layout, as deleteMessageBysometime produces it.
	 */
	public void deleteMessageIndifftime(String comparetime)
	{
		SQLiteDatabase db = helper.getWritableDatabase();		
		if(db != null)
		{
			// Both sides go through SQLite's Datetime, so the comparison is on normalised
			// timestamps. A messagedate that Datetime cannot read yields NULL, the comparison is
			// not true, and that row is kept.
			String deletesql = "delete from message_table where Datetime(messagedate) < Datetime('"+comparetime+"')";
			// rawQuery only compiles the statement. SQLite runs it when the cursor is first
			// filled, which getCount triggers on the next line, so that call must stay before
			// close.
			Cursor deleteRowCursor = db.rawQuery(deletesql,null);			
			Log.i("deleteMessageIndifftime:", deleteRowCursor.getCount() +" record has delete");
			deleteRowCursor.close();
			db.close();
		}
	}
	
	// Removes the attachment directory stored for the message on external storage
	public void deleteAttachByid(String id){
		// Every failure here is caught and printed, so a missing account, a bad account format or
		// a file error never reaches the caller.
		try {
			if (myApplication.currentLoginAccount != null
					&& !myApplication.currentLoginAccount.equals("") && id != null) {
				// The folder is named after the part of the login account before '@'. An account
				// with no '@' makes indexOf return -1, substring throws, the catch below absorbs
				// it, and nothing is deleted.
				String preuser = myApplication.currentLoginAccount.substring(0, myApplication.currentLoginAccount.indexOf("@"));
				if (preuser != null) {
					// The path is external storage root, then TMAndroid, then the account prefix,
					// then the message id. It must match wherever attachments are saved, or the
					// folder will not be found.
					File file = new File(Environment.getExternalStorageDirectory()
							+ "/TMAndroid/" + preuser + "/" + id);
					if (file != null && file.exists()) {
						// The actual removal is delegated to Utils.deleteDir, which receives the
						// whole message folder.
						Utils.init().deleteDir(file);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stays null when messageid is null or no row has it. If several rows share the id, the last
	 * one read is returned.
	 */
	public TMessage getMessageById(String messageid)
	{
		SQLiteDatabase db = null;
		Cursor cursor = null;
		TMessage tmsg = null;
		try
		{
			db = helper.getReadableDatabase();
			if(messageid != null && db != null)
			{

				cursor = db.query("message_table", null, "id=?", new String[]{messageid}, null, null, null);
				if(cursor != null)
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						tmsg = new TMessage();
						// Same column layout as approve_table up to index 15, except that index 12
						// holds readFlag instead of mailFlag. There is no approvedate column.
						tmsg.setId(cursor.getString(0));
						tmsg.setMbtype(cursor.getString(1));
						tmsg.setTfrom(cursor.getString(2));
						tmsg.setTto(cursor.getString(3));
						tmsg.setCc(cursor.getString(4));
						tmsg.setBcc(cursor.getString(5));
						tmsg.setSubject(cursor.getString(6));
						tmsg.setContent(cursor.getString(7));
						tmsg.setContenttype(cursor.getString(8));
						tmsg.setContentencode(cursor.getString(9));
						tmsg.setSize(cursor.getString(10));
						tmsg.setMessagedate(cursor.getString(11));
						tmsg.setReadFlag(cursor.getString(12));
						tmsg.setHasattach(cursor.getString(13));
						tmsg.setAttachString(cursor.getString(14));
						tmsg.setMsgtid(cursor.getString(15));
						cursor.moveToNext();
					}
				}
				db.close();
			}
		}catch(SQLException  sqle)
		{
			Log.v("TMAndroid", "TMSqliteOpenHelper getMessageById", sqle);
		}finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return tmsg;
	}		
	
	/**
	 * Returns 0 when mbtype is null, the database is unavailable, or the query fails.
	 */
	public int getMessageInMbtypeCount(String mbtype)
	{
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int recordCount = 0;
		try
		{
			db = helper.getReadableDatabase();
			if(mbtype != null && db != null)
			{
				// count(*) always yields exactly one row. moveToFirst therefore succeeds even for
				// an empty mailbox, and the result is then 0.
				cursor = db.rawQuery("select count(*) from message_table where mbtype=?", new String[]{mbtype});
				if(cursor != null)
				{
					cursor.moveToFirst();
					recordCount = cursor.getInt(0);
				}
				db.close();
			}
		}catch(SQLException  sqle)
		{
			Log.v("TMAndroid", "getMessageInMbtypeCount", sqle);
		}finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return recordCount;
	}
		
	/**
	 * Rewrites all sixteen columns of each message by id, inside one transaction. A null list or
	 * missing database makes the call do nothing.
	 */
	public void updateMessageWithTransaction(List<TMessage> tmsgList)
	{
		ContentValues contentvalues = new ContentValues();
		
		SQLiteDatabase db = helper.getWritableDatabase();							
		if(tmsgList != null && db != null)
		{						
			db.beginTransaction();
			try
			{
				for(int i = 0; i < tmsgList.size(); i++)
				{
					TMessage tmsg =  tmsgList.get(i);
					
					if(tmsg != null)
					{							
						contentvalues.put("id", tmsg.getId());
						contentvalues.put("mbtype",tmsg.getMbtype());
						contentvalues.put("tfrom",tmsg.getTfrom());
						contentvalues.put("tto",tmsg.getTto());
						contentvalues.put("cc",tmsg.getCc());
						contentvalues.put("bcc",tmsg.getBcc());
						contentvalues.put("subject",tmsg.getSubject());
						contentvalues.put("size", tmsg.getSize());
						contentvalues.put("messagedate", tmsg.getMessagedate());
						contentvalues.put("content", tmsg.getContent());
						contentvalues.put("contenttype",tmsg.getContenttype());
						contentvalues.put("contentencode",tmsg.getContentencode());
						contentvalues.put("readFlag",tmsg.getReadFlag());
						contentvalues.put("hasattach",tmsg.getHasattach());
						contentvalues.put("attachstring",tmsg.getAttachString());
						contentvalues.put("msgtid",tmsg.getMsgtid());
						// Messages whose id is not stored are ignored, because update only changes
						// existing rows.
						db.update("message_table", contentvalues, "id=?", new String[]{tmsg.getId()});							
					}
				}
				db.setTransactionSuccessful();
			}finally
			{
				db.endTransaction();
			}
			db.close();
			Log.v("update message count", tmsgList.size()+"");
		}
	}
	
	/**
	 * Changes only readFlag. Every other column of the message is left as stored.
	 */
	public void updateMessageReadStatusById(String messageid, String readFlag)
	{		
		ContentValues contentvalues = new ContentValues();
		int updateRowCount = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		if(messageid != null && readFlag != null && db != null)
		{
			
			contentvalues.put("readFlag",readFlag);
			updateRowCount = db.update("message_table", contentvalues, "id=?", new String[]{messageid});
			db.close();
			
			Log.i("updateMessageReadStatusById:", updateRowCount +" record has been changed readFlag");
		}		
	}	
	
	/**
	 * Returns every message of one mailbox, newest first by messagedate text, without paging. Use
	 * listMessageWithMbtypeAndLimit for pages.
	 */
	public List<TMessage> listMessage(String mbtype)
	{
		List<TMessage> tmsgList = new ArrayList<TMessage>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = helper.getReadableDatabase();
			if(mbtype != null && db != null)
			{
				// Sorting is on the stored text, so it matches time order only while all dates
				// share the fixed yyyy-MM-dd HH:mm:ss layout.
				cursor = db.query("message_table", null, "mbtype=?", new String[]{mbtype}, null, null, "messagedate DESC");
				if(cursor != null)
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						TMessage tmsg = new TMessage();
						tmsg.setId(cursor.getString(0));
						tmsg.setMbtype(cursor.getString(1));
						tmsg.setTfrom(cursor.getString(2));
						tmsg.setTto(cursor.getString(3));
						tmsg.setCc(cursor.getString(4));
						tmsg.setBcc(cursor.getString(5));
						tmsg.setSubject(cursor.getString(6));
						tmsg.setContent(cursor.getString(7));
						tmsg.setContenttype(cursor.getString(8));
						tmsg.setContentencode(cursor.getString(9));
						tmsg.setSize(cursor.getString(10));
						tmsg.setMessagedate(cursor.getString(11));
						tmsg.setReadFlag(cursor.getString(12));
						tmsg.setHasattach(cursor.getString(13));
						tmsg.setAttachString(cursor.getString(14));
						tmsg.setMsgtid(cursor.getString(15));
						tmsgList.add(tmsg);
						cursor.moveToNext();
					}
				}
				db.close();
			}
		}catch(SQLException  sqle)
		{
			Log.v("TMAndroid", "TMSqliteOpenHelper",sqle);
		}finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return tmsgList;
	}
	
	/**
	 * limitStart and limitEnd go into LIMIT ?,? as offset and count. limitEnd is a page size, not
	 * an end index; for example, 0 and 20, then 20 and 20, page through twenty messages at a time.
	 */
	public List<TMessage> listMessageWithMbtypeAndLimit(String mbtype,String limitStart, String limitEnd)
	{
		List<TMessage> tmsgList = new ArrayList<TMessage>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = helper.getReadableDatabase();
			if(mbtype != null && limitStart != null && limitEnd != null && db != null)
			{
				String mesage_sql = "SELECT * FROM message_table WHERE mbtype=? order by messagedate DESC LIMIT ?,? ";
					// "unreadmail" is a virtual folder: unread messages of the configured source folder
					if("unreadmail".equals(mbtype)) {
						// The source folder and unread flag come from string resources through
						// MainActivity.instance, so this branch needs that instance to be set. The
						// values are embedded in the SQL, leaving only the two limit placeholders
						// to bind.
						mesage_sql = "SELECT * FROM message_table WHERE mbtype='"+MainActivity.instance.getResources().getString(R.string.unreadmail_folder_data_from)
								+"' and readFlag='"+MainActivity.instance.getResources().getString(R.string.unreadmail_folder_unread_flag)
								+"' order by messagedate DESC LIMIT ?,? ";
						cursor = db.rawQuery(mesage_sql, new String[]{ limitStart, limitEnd });
					} else {
						// Ordinary mailboxes bind three arguments: the mailbox name, then offset
						// and count.
						cursor = db.rawQuery(mesage_sql, new String[]{ mbtype, limitStart, limitEnd });
					}
				
				if(cursor != null)
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						TMessage tmsg = new TMessage();
						// Null columns become empty strings, unlike listMessage, so callers of the
						// paged list never see a null field.
						tmsg.setId(!cursor.isNull(0)?cursor.getString(0):"");
						tmsg.setMbtype(!cursor.isNull(1)?cursor.getString(1):"");
						tmsg.setTfrom(!cursor.isNull(2)?cursor.getString(2):"");
						tmsg.setTto(!cursor.isNull(3)?cursor.getString(3):"");
						tmsg.setCc(!cursor.isNull(4)?cursor.getString(4):"");
						tmsg.setBcc(!cursor.isNull(5)?cursor.getString(5):"");
						tmsg.setSubject(!cursor.isNull(6)?cursor.getString(6):"");
						tmsg.setContent(!cursor.isNull(7)?cursor.getString(7):"");
						tmsg.setContenttype(!cursor.isNull(8)?cursor.getString(8):"");
						tmsg.setContentencode(!cursor.isNull(9)?cursor.getString(9):"");
						tmsg.setSize(!cursor.isNull(10)?cursor.getString(10):"");
						tmsg.setMessagedate(!cursor.isNull(11)?cursor.getString(11):"");
						tmsg.setReadFlag(!cursor.isNull(12)?cursor.getString(12):"");
						tmsg.setHasattach(!cursor.isNull(13)?cursor.getString(13):"");
						tmsg.setAttachString(!cursor.isNull(14)?cursor.getString(14):"");
						tmsg.setMsgtid(!cursor.isNull(15)?cursor.getString(15):"");
						tmsgList.add(tmsg);
						cursor.moveToNext();
					}
				}
			}
		}
		catch(SQLException  sqle)
		{
			Log.v("TMAndroid", "listMessageWithMbtypeAndMessageIdAndLimit", sqle);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			// The database is closed here on every path, including the early skip when an argument
			// is null and after a logged SQLException.
			if(db != null)
			{
				db.close();
			}
		}
		return tmsgList;
	}	
	
	/**
	 * Searches subject, sender, recipients and content with one LIKE pattern, optionally inside
	 * one mailbox, and returns a page. The pattern is bound as given, so callers must add their
	 * own % wildcards.
	 */
	public List<TMessage> listMessageInFuzzy(String inputString, String folder, String limitStart, String limitEnd)
	{
		List<TMessage> tmsgList = new ArrayList<TMessage>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String sql = null;
		// A null or empty folder means all mailboxes. The choice is made once and decides both the
		// SQL text and the argument list below.
		boolean hasFolder = folder != null && !"".equals(folder);
		
		if(hasFolder)
		{
			sql = "select * from message_table where (subject like ? or tfrom like ? or tto like ? or content like ?) " +
			" and mbtype=? order by messagedate DESC LIMIT ?,? ";	
		}
		else
		{
			sql = "select * from message_table where (subject like ? or tfrom like ? or tto like ? or content like ?) " +
			"order by messagedate DESC LIMIT ?,? ";
		}
		try
		{
			db = helper.getReadableDatabase();
			if(inputString != null && limitStart != null && limitEnd != null && db != null)
			{				
				// The argument count must match the placeholders: seven with a folder (four
				// pattern copies, folder, offset, count), six without. For example, "%report%",
				// "Inbox", "0", "20" gives the first twenty Inbox messages that mention report.
				String[] args = hasFolder
						? new String[]{inputString,inputString,inputString,inputString,folder,limitStart, limitEnd}
						: new String[]{inputString,inputString,inputString,inputString,limitStart, limitEnd};
				cursor = db.rawQuery(sql, args);
				if(cursor != null)
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						TMessage tmsg = new TMessage();
						tmsg.setId(!cursor.isNull(0)?cursor.getString(0):"");
						tmsg.setMbtype(!cursor.isNull(1)?cursor.getString(1):"");
						tmsg.setTfrom(!cursor.isNull(2)?cursor.getString(2):"");
						tmsg.setTto(!cursor.isNull(3)?cursor.getString(3):"");
						tmsg.setCc(!cursor.isNull(4)?cursor.getString(4):"");
						tmsg.setBcc(!cursor.isNull(5)?cursor.getString(5):"");
						tmsg.setSubject(!cursor.isNull(6)?cursor.getString(6):"");
						tmsg.setContent(!cursor.isNull(7)?cursor.getString(7):"");
						tmsg.setContenttype(!cursor.isNull(8)?cursor.getString(8):"");
						tmsg.setContentencode(!cursor.isNull(9)?cursor.getString(9):"");
						tmsg.setSize(!cursor.isNull(10)?cursor.getString(10):"");
						tmsg.setMessagedate(!cursor.isNull(11)?cursor.getString(11):"");
						tmsg.setReadFlag(!cursor.isNull(12)?cursor.getString(12):"");
						tmsg.setHasattach(!cursor.isNull(13)?cursor.getString(13):"");
						tmsg.setAttachString(!cursor.isNull(14)?cursor.getString(14):"");
						tmsg.setMsgtid(!cursor.isNull(15)?cursor.getString(15):"");
						tmsgList.add(tmsg);
						cursor.moveToNext();
					}
				}
			}
		}
		catch(SQLException  sqle)
		{
			Log.v("TMAndroid", "listMessageInFuzzy", sqle);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			// Closed in finally for every path, so no separate close is needed inside the try.
			if(db != null)
			{
				db.close();
			}
		}
		return tmsgList;
	}

	/**
	 * Searches across all mailboxes by passing a null folder to the four-argument form.
	 */
	public List<TMessage> listMessageInFuzzy(String inputString,String limitStart, String limitEnd)
	{
		return listMessageInFuzzy(inputString,null, limitStart, limitEnd);
	}
	
	/**
	 * Stores one folder's name, description and three counters. The counters are kept as the
	 * entity supplies them and are not recomputed from message_table.
	 */
	public void insertMessageFolder(MessageFolder messageFolder)
	{
		ContentValues contentvalues = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if(messageFolder != null && db != null)
		{
			contentvalues.put("foldername", messageFolder.getFoldername());
			contentvalues.put("folderdesc", messageFolder.getFolderdesc());
			contentvalues.put("totalmsg", messageFolder.getTotalmsg());
			contentvalues.put("newmsg", messageFolder.getNewmsg());
			contentvalues.put("readmsg",messageFolder.getReadmsg());
			db.insert("message_folder_table", null, contentvalues);
			db.close();
		}
	}
	
	public void updateMessageFolder(MessageFolder messageFolder)
	{
		ContentValues contentvalues = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if(messageFolder != null && db != null)
		{
			contentvalues.put("foldername", messageFolder.getFoldername());
			contentvalues.put("folderdesc", messageFolder.getFolderdesc());
			contentvalues.put("totalmsg", messageFolder.getTotalmsg());
			contentvalues.put("newmsg", messageFolder.getNewmsg());
			contentvalues.put("readmsg",messageFolder.getReadmsg());
			// Keyed on foldername, which is also written back unchanged, so a folder cannot be
			// renamed through this call.
			db.update("message_folder_table", contentvalues, "foldername=?", new String[]{messageFolder.getFoldername()});
			db.close();
		}
	}

	/**
	 * Returns null when foldername is null or no row has it.
	 */
	public MessageFolder getMessageFolderByFolderName(String foldername)
	{
		SQLiteDatabase db = null;
		Cursor cursor = null;
		MessageFolder messageFolder = null;
		try
		{
			db = helper.getReadableDatabase();
			if(foldername != null && db != null)
			{

				cursor = db.query("message_folder_table", null, "foldername=?", new String[]{foldername}, null, null, null);
				// Unlike the loop-based readers, this uses only the first matching row, guarded by
				// getCount so an empty result never reaches the getters.
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					messageFolder = new MessageFolder();
					messageFolder.setFoldername(cursor.getString(0));
					messageFolder.setFolderdesc(cursor.getString(1));
					// Columns 2 to 4 hold totalmsg, newmsg and readmsg and are read as integers. A
					// text value that is not numeric reads as 0 under SQLite's conversion.
					messageFolder.setTotalmsg(cursor.getInt(2));
					messageFolder.setNewmsg(cursor.getInt(3));
					messageFolder.setReadmsg(cursor.getInt(4));
				}
				db.close();
			}
		}catch(SQLException  sqle)
		{
			Log.v("TMAndroid", "TMSqliteOpenHelper getMessageFolderByFolderName", sqle);
		}finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return messageFolder;
	}
	


	/**
	 * Methods for MessageFolderTable
	 */
	public List<MessageFolder> listMessageFolder(){
		SQLiteDatabase db = null;
		ArrayList<MessageFolder> lst = new ArrayList<MessageFolder>();
		Cursor cursor = null;
		try{
		    db = helper.getReadableDatabase();
            // lst was just created and cannot be null, so this line returns early only when the
            // database is unavailable.
            if (lst == null || db == null) return lst;
            // Reads every folder row in storage order. No sorting is applied.
            cursor = db.query("message_folder_table", null, null, null, null, null, null);
            if (cursor == null) {
                db.close();
                return lst;
            }
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                MessageFolder mf = new MessageFolder();
                mf.setFoldername(cursor.getString(0));
                mf.setFolderdesc(cursor.getString(1));
                mf.setTotalmsg(cursor.getInt(2));
                mf.setNewmsg(cursor.getInt(3));
                mf.setReadmsg(cursor.getInt(4));
                lst.add(mf);
                cursor.moveToNext();
            }
            db.close();
		}catch(SQLException ex){
            Log.v("TMAndroid" , "TMSqliteOpenHelper listMessageFolder" , ex);
        }finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
		return lst;
	}
	
	

	/**
	 * Methods for AddressTable
	 */
	public void insertAddress(TAddress address){
		// Inserts one personal address with twenty columns. The same key set is written by the
		// batch insert and both update forms.
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if(address == null || db == null) return;
		// Column order in the table, as read back, is id, fullid, emailAddressAndName,
		// emailAddress, name, jid, firstname, lastname, organization, department, address, city,
		// postalcode, telephone, mobile, stateProvince, country, employment, parentfullid,
		// addresstype.
		values.put("id", address.getId());
		values.put("fullid", address.getFullid());
		values.put("emailAddressAndName", address.getEmailAddressAndName());
		values.put("emailAddress", address.getEmailAddress());
		values.put("name", address.getName());
		values.put("jid", address.getJid());
		values.put("firstname", address.getFirstName());
		values.put("lastname", address.getLastName());
		values.put("organization", address.getOrganization());
		values.put("department", address.getDepartment());
		values.put("address", address.getAddress());
		values.put("city", address.getCity());
		values.put("postalcode", address.getPostalcode());
		values.put("telephone", address.getTelephone());
		values.put("mobile", address.getMobile());
		values.put("stateProvince", address.getStateProvince());
		values.put("country", address.getCountry());
		values.put("employment", address.getEmployment());
		values.put("parentfullid", address.getParentfullid());
		values.put("addresstype", address.getAddresstype());
		db.insert("address_table", null, values);
		db.close();
	}

    public void insertAddressWithTransaction(List<TAddress> addresslist){
        ContentValues values = new ContentValues();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only the database is checked, so addresslist must not be null: size() is called on it as
        // soon as the loop starts.
        if(db == null) return;
        db.beginTransaction();
        try {
            // All rows go into one transaction. An exception partway through rolls back the
            // addresses already inserted in this call.
            for(int i = 0; i < addresslist.size(); i++) {
                TAddress address = addresslist.get(i);
                if (address != null) {
                    values.put("id", address.getId());
                    values.put("fullid", address.getFullid());
                    values.put("emailAddressAndName", address.getEmailAddressAndName());
                    values.put("emailAddress", address.getEmailAddress());
                    values.put("name", address.getName());
                    values.put("jid", address.getJid());
                    values.put("firstname", address.getFirstName());
                    values.put("lastname", address.getLastName());
                    values.put("organization", address.getOrganization());
                    values.put("department", address.getDepartment());
                    values.put("address", address.getAddress());
                    values.put("city", address.getCity());
                    values.put("postalcode", address.getPostalcode());
                    values.put("telephone", address.getTelephone());
                    values.put("mobile", address.getMobile());
                    values.put("stateProvince", address.getStateProvince());
                    values.put("country", address.getCountry());
                    values.put("employment", address.getEmployment());
                    values.put("parentfullid", address.getParentfullid());
                    values.put("addresstype", address.getAddresstype());
                    db.insert("address_table", null, values);
                }
            }
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
        db.close();
    }

	/**
	 * Rewrites all twenty columns of the address with this id. A null address or missing database
	 * makes the call do nothing.
	 */
	public void updateAddress(TAddress address){
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if(address == null || db == null ) return;		
		values.put("id", address.getId());
		values.put("fullid", address.getFullid());
		values.put("emailAddressAndName", address.getEmailAddressAndName());
		values.put("emailAddress", address.getEmailAddress());
		values.put("name", address.getName());
		values.put("jid", address.getJid());
		values.put("firstname", address.getFirstName());
		values.put("lastname", address.getLastName());
		values.put("organization", address.getOrganization());
		values.put("department", address.getDepartment());
		values.put("address", address.getAddress());
		values.put("city", address.getCity());
		values.put("postalcode", address.getPostalcode());
		values.put("telephone", address.getTelephone());
		values.put("mobile", address.getMobile());
		values.put("stateProvince", address.getStateProvince());
		values.put("country", address.getCountry());
		values.put("employment", address.getEmployment());
		values.put("parentfullid", address.getParentfullid());
		values.put("addresstype", address.getAddresstype());
		db.update("address_table", values, "id=?", new String[]{ address.getId() });
		db.close();
	}

    /**
     * Batch form of updateAddress in one transaction. addresslist must be non-null, because only
     * the database is checked.
     */
    public void updateAddressWithTransaction(List<TAddress> addresslist){
        ContentValues values = new ContentValues();
        SQLiteDatabase db = helper.getWritableDatabase();
        if(db == null ) return;
        db.beginTransaction();
        try {
            for(int i = 0; i < addresslist.size(); i++) {
                TAddress address = addresslist.get(i);
                if (address != null) {
                    values.put("id", address.getId());
                    values.put("fullid", address.getFullid());
                    values.put("emailAddressAndName", address.getEmailAddressAndName());
                    values.put("emailAddress", address.getEmailAddress());
                    values.put("name", address.getName());
                    values.put("jid", address.getJid());
                    values.put("firstname", address.getFirstName());
                    values.put("lastname", address.getLastName());
                    values.put("organization", address.getOrganization());
                    values.put("department", address.getDepartment());
                    values.put("address", address.getAddress());
                    values.put("city", address.getCity());
                    values.put("postalcode", address.getPostalcode());
                    values.put("telephone", address.getTelephone());
                    values.put("mobile", address.getMobile());
                    values.put("stateProvince", address.getStateProvince());
                    values.put("country", address.getCountry());
                    values.put("employment", address.getEmployment());
                    values.put("parentfullid", address.getParentfullid());
                    values.put("addresstype", address.getAddresstype());
                    // Each address is matched on its own id. Ids that are not stored change
                    // nothing and are not inserted.
                    db.update("address_table", values, "id=?", new String[]{address.getId()});
                }
            }
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Returns null when id is null, the database is unavailable, or no row matches. If several
     * rows match, the last row read wins.
     */
    public TAddress getAddressById(String id){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        TAddress address = null;
        try {
            db = helper.getReadableDatabase();
            // Returning from inside the try still runs finally, which only closes the cursor. That
            // is why the database is closed explicitly before each later early return.
            if (id == null || db == null) return address;
            cursor = db.query("address_table", null, "id=?", new String[]{id}, null, null, null);
            if (cursor == null) {
                db.close();
                return address;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                address = new TAddress();
                address.setId(cursor.getString(0));
                address.setFullid(cursor.getString(1));
                address.setEmailAddressAndName(cursor.getString(2));
                address.setEmailAddress(cursor.getString(3));
                address.setName(cursor.getString(4));
                address.setJid(cursor.getString(5));
                address.setFirstName(cursor.getString(6));
                address.setLastName(cursor.getString(7));
                address.setOrganization(cursor.getString(8));
                address.setDepartment(cursor.getString(9));
                address.setAddress(cursor.getString(10));
                address.setCity(cursor.getString(11));
                address.setPostalcode(cursor.getString(12));
                address.setTelephone(cursor.getString(13));
                address.setMobile(cursor.getString(14));
                address.setStateProvince(cursor.getString(15));
                address.setCountry(cursor.getString(16));
                address.setEmployment(cursor.getString(17));
                address.setParentfullid(cursor.getString(18));
                address.setAddresstype(cursor.getString(19));
                cursor.moveToNext();
            }
            db.close();
        } catch (SQLException ex) {
            Log.v("TMAndroid", "TMSqliteOpenHelper getAddressById", ex);
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return address;
    }

    /**
     * Same lookup as getAddressById, keyed on the name column. Duplicate names resolve to the last
     * row read.
     */
    public TAddress getAddressByName(String name){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        TAddress address = null;
        try {
            db = helper.getReadableDatabase();
            if (name == null || db == null) return address;
            cursor = db.query("address_table", null, "name=?", new String[]{name}, null, null, null);
            if (cursor == null) {
                db.close();
                return address;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                address = new TAddress();
                address.setId(cursor.getString(0));
                address.setFullid(cursor.getString(1));
                address.setEmailAddressAndName(cursor.getString(2));
                address.setEmailAddress(cursor.getString(3));
                address.setName(cursor.getString(4));
                address.setJid(cursor.getString(5));
                address.setFirstName(cursor.getString(6));
                address.setLastName(cursor.getString(7));
                address.setOrganization(cursor.getString(8));
                address.setDepartment(cursor.getString(9));
                address.setAddress(cursor.getString(10));
                address.setCity(cursor.getString(11));
                address.setPostalcode(cursor.getString(12));
                address.setTelephone(cursor.getString(13));
                address.setMobile(cursor.getString(14));
                address.setStateProvince(cursor.getString(15));
                address.setCountry(cursor.getString(16));
                address.setEmployment(cursor.getString(17));
                address.setParentfullid(cursor.getString(18));
                address.setAddresstype(cursor.getString(19));
                cursor.moveToNext();
            }
            db.close();
        } catch (SQLException ex) {
            Log.v("TMAndroid", "TMSqliteOpenHelper getAddressByName", ex);
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return address;
    }

    /**
     * Empties address_table in one statement and logs how many rows were removed.
     */
    public void deleteAddressTable(){
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db != null) {
                int rows = db.delete("address_table", null, null);
                db.close();
                Log.i("deleteAddressTable:", String.valueOf(rows) + " record has delete");
            }
        } catch (SQLException ex) {
            Log.v("TMAndroid", "TMSqliteOpenHelper listAddress", ex);
        }
    }
	
	/**
	 * Returns one page of the addresses under a folder. start and end are offset and count for
	 * LIMIT ?,?; for example, "40" and "20" give rows 41 to 60 in storage order.
	 */
	public List<TAddress> listAddressByparentfullidandLimit(String parentfullid,String start,String end){
		SQLiteDatabase db = null;
		ArrayList<TAddress> lst = new ArrayList<TAddress>();
		Cursor cursor = null;
		String sql = "select * from address_table where parentfullid=? limit ?,? ";
		try {
			db = helper.getReadableDatabase();
			if(parentfullid == null || db == null) return lst;
			// start and end are not checked for null. A null bind value makes rawQuery throw
			// IllegalArgumentException, which the SQLException catch does not handle.
			cursor = db.rawQuery(sql, new String[]{parentfullid,start,end});
			if(cursor == null) {
				db.close();
				return lst;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
			    TAddress address = new TAddress();
                address.setId(cursor.getString(0));
                address.setFullid(cursor.getString(1));
                address.setEmailAddressAndName(cursor.getString(2));
                address.setEmailAddress(cursor.getString(3));
                address.setName(cursor.getString(4));
                address.setJid(cursor.getString(5));
                address.setFirstName(cursor.getString(6));
                address.setLastName(cursor.getString(7));
                address.setOrganization(cursor.getString(8));
                address.setDepartment(cursor.getString(9));
                address.setAddress(cursor.getString(10));
                address.setCity(cursor.getString(11));
                address.setPostalcode(cursor.getString(12));
                address.setTelephone(cursor.getString(13));
                address.setMobile(cursor.getString(14));
                address.setStateProvince(cursor.getString(15));
                address.setCountry(cursor.getString(16));
                address.setEmployment(cursor.getString(17));
                address.setParentfullid(cursor.getString(18));
                address.setAddresstype(cursor.getString(19));
                lst.add(address);
                cursor.moveToNext();
            }
			db.close();
		} catch (SQLException ex) {
			Log.v("TMAndroid", "TMSqliteOpenHelper listAddress", ex);
		}finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
		return lst;
	}
	
	/**
	 * Searches one address folder by name, email, mobile or telephone. match_s must already carry
	 * its % wildcards.
	 */
	public List<TAddress> listAddressInFuzzy(String match_s,String parentfullid){
		SQLiteDatabase db = null;
		ArrayList<TAddress> lst = new ArrayList<TAddress>();
		Cursor cursor = null;
		String sql ;
		try {
			db = helper.getReadableDatabase();
			if(match_s == null || parentfullid == null || db == null) return lst;
			// "%%" lists the whole folder with an exact parentfullid test. Any other pattern also
			// compares parentfullid through LIKE, so wildcards in the folder id widen the search.
			if(match_s.equals("%%")){
				sql = "select * from address_table where parentfullid = ? and (name like ? or emailAddress like ? or mobile like ? or telephone like ?)";
			}else{
				sql = "select * from address_table where parentfullid like ? and (name like ? or emailAddress like ? or mobile like ? or telephone like ?)";
			}
			// Five arguments in placeholder order: the folder id, then the pattern once each for
			// name, emailAddress, mobile and telephone.
			cursor = db.rawQuery(sql, new String[]{parentfullid,match_s,match_s,match_s,match_s});
			if(cursor == null) {
				db.close();
				return lst;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
			    TAddress address = new TAddress();
                address.setId(cursor.getString(0));
                address.setFullid(cursor.getString(1));
                address.setEmailAddressAndName(cursor.getString(2));
                address.setEmailAddress(cursor.getString(3));
                address.setName(cursor.getString(4));
                address.setJid(cursor.getString(5));
                address.setFirstName(cursor.getString(6));
                address.setLastName(cursor.getString(7));
                address.setOrganization(cursor.getString(8));
                address.setDepartment(cursor.getString(9));
                address.setAddress(cursor.getString(10));
                address.setCity(cursor.getString(11));
                address.setPostalcode(cursor.getString(12));
                address.setTelephone(cursor.getString(13));
                address.setMobile(cursor.getString(14));
                address.setStateProvince(cursor.getString(15));
                address.setCountry(cursor.getString(16));
                address.setEmployment(cursor.getString(17));
                address.setParentfullid(cursor.getString(18));
                address.setAddresstype(cursor.getString(19));
                lst.add(address);
                cursor.moveToNext();
            }
			db.close();
		} catch (SQLException ex) {
			Log.v("TMAndroid", "TMSqliteOpenHelper listAddress", ex);
		}finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
		return lst;
	}
	
	/**
	 * Narrows a folder's addresses to one addresstype. Both values must match exactly, and null
	 * for either returns an empty list.
	 */
	public List<TAddress> listAddressByParentfullidAndAddresstype(String parentfullid,String addresstype){
		SQLiteDatabase db = null;
		ArrayList<TAddress> lst = new ArrayList<TAddress>();
		Cursor cursor = null;
		String sql = "select * from address_table where parentfullid=? and addresstype=?";
		try {
			db = helper.getReadableDatabase();
			if(parentfullid == null || addresstype == null || db == null) return lst;
			cursor = db.rawQuery(sql, new String[]{parentfullid,addresstype});
			if(cursor == null) {
				db.close();
				return lst;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
			    TAddress address = new TAddress();
                address.setId(cursor.getString(0));
                address.setFullid(cursor.getString(1));
                address.setEmailAddressAndName(cursor.getString(2));
                address.setEmailAddress(cursor.getString(3));
                address.setName(cursor.getString(4));
                address.setJid(cursor.getString(5));
                address.setFirstName(cursor.getString(6));
                address.setLastName(cursor.getString(7));
                address.setOrganization(cursor.getString(8));
                address.setDepartment(cursor.getString(9));
                address.setAddress(cursor.getString(10));
                address.setCity(cursor.getString(11));
                address.setPostalcode(cursor.getString(12));
                address.setTelephone(cursor.getString(13));
                address.setMobile(cursor.getString(14));
                address.setStateProvince(cursor.getString(15));
                address.setCountry(cursor.getString(16));
                address.setEmployment(cursor.getString(17));
                address.setParentfullid(cursor.getString(18));
                address.setAddresstype(cursor.getString(19));
                lst.add(address);
                cursor.moveToNext();
            }
			db.close();
		} catch (SQLException ex) {
			Log.v("TMAndroid", "TMSqliteOpenHelper listAddress", ex);
		}finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
		return lst;
	}
	
	/**
	 * Loads every personal address into memory in storage order. The result is empty, never null,
	 * when the database is unavailable.
	 */
	public List<TAddress> listAllAddress(){
	        SQLiteDatabase db = null;
		ArrayList<TAddress> lst = new ArrayList<TAddress>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if(lst == null || db == null) return lst;
			cursor = db.query("address_table", null, null, null, null, null, null);
			if(cursor == null) {
				db.close();
				return lst;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
                TAddress address = new TAddress();
                address.setId(cursor.getString(0));
                address.setFullid(cursor.getString(1));
                address.setEmailAddressAndName(cursor.getString(2));
                address.setEmailAddress(cursor.getString(3));
                address.setName(cursor.getString(4));
                address.setJid(cursor.getString(5));
                address.setFirstName(cursor.getString(6));
                address.setLastName(cursor.getString(7));
                address.setOrganization(cursor.getString(8));
                address.setDepartment(cursor.getString(9));
                address.setAddress(cursor.getString(10));
                address.setCity(cursor.getString(11));
                address.setPostalcode(cursor.getString(12));
                address.setTelephone(cursor.getString(13));
                address.setMobile(cursor.getString(14));
                address.setStateProvince(cursor.getString(15));
                address.setCountry(cursor.getString(16));
                address.setEmployment(cursor.getString(17));
                address.setParentfullid(cursor.getString(18));
                address.setAddresstype(cursor.getString(19));
				lst.add(address);
				cursor.moveToNext();
			}
			db.close();
		} catch (SQLException ex) {
			Log.v("TMAndroid", "TMSqliteOpenHelper listAllAddress", ex);
		}finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
		return lst;
	}
	




	/**
	 * Stores one address folder. Any exception, not just SQLException, is caught and printed, so
	 * the caller is never told about a failed write.
	 */
	public void insertAddressFolder(AddressFolder addressFolder) {
		ContentValues values = new ContentValues();
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			
			if (addressFolder != null && db != null) {
					
					// The eight columns in read order are curfoldertype, dataType, foldername,
					// foldertype, fullid, parentfullid, fullname, haschildnodes.
					values.put("curfoldertype", addressFolder.getCurfoldertype());
					values.put("dataType", addressFolder.getDataType());
					values.put("foldername", addressFolder.getFoldername());
					values.put("foldertype", addressFolder.getFoldertype());
					values.put("fullid", addressFolder.getFullid());
					values.put("parentfullid", addressFolder.getParentfullid());
					values.put("fullname", addressFolder.getFullname());
					values.put("haschildnodes", addressFolder.getHasChildNodes());
					db.insert("address_folder_table", null, values);
					db.close();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Empties address_folder_table. It does not touch address_table, so the addresses that were in
	 * those folders remain.
	 */
	public void deleteAddressFolderTable() {
		try{
			SQLiteDatabase	db = helper.getWritableDatabase();
			if (db != null) {
				int count = db.delete("address_folder_table", null, null);
				db.close();
				Log.i("deleteAddressFolderTable:", count + " record has delete");
				}
		} catch (SQLException e) {
			Log.v("TMAndroid",
					"TMSqliteOpenHelper listAddressFolder", e);
		} 

		}
		
		/**
		 * Rewrites all eight columns of the folder with this fullid. All exceptions are caught and
		 * printed.
		 */
		public void updateAddressFolder(AddressFolder addressFolder) {
			ContentValues values = new ContentValues();
			try {
				SQLiteDatabase db = helper.getWritableDatabase();
				
				if (addressFolder != null && db != null) {
						
						values.put("curfoldertype", addressFolder.getCurfoldertype());
						values.put("dataType", addressFolder.getDataType());
						values.put("foldername", addressFolder.getFoldername());
						values.put("foldertype", addressFolder.getFoldertype());
						values.put("fullid", addressFolder.getFullid());
						values.put("parentfullid", addressFolder.getParentfullid());
						values.put("fullname", addressFolder.getFullname());
						values.put("haschildnodes", addressFolder.getHasChildNodes());
						db.update("address_folder_table", values, "fullid=?",
								new String[] { addressFolder.getFullid() });
						db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Lists the subfolders of one parent that have the given foldertype. foldertype is bound
		 * without a null check, so it must be non-null.
		 */
		public List<AddressFolder> getAddressFolderByParentfullidandFoldertype(
				String parentfullid, String foldertype) {
			SQLiteDatabase db = null;
			ArrayList<AddressFolder> listAddressfolder = new ArrayList<AddressFolder>();
			AddressFolder addressfolder = null;
			Cursor cursor = null;
			String sql = "";
			String[] selectionArgs = null;
			try {
				db = helper.getReadableDatabase();
				if (parentfullid != null && db != null) {
					sql = "select * from address_folder_table where parentfullid=? and foldertype=?";
					selectionArgs = new String[] {parentfullid,foldertype};
					cursor = db.rawQuery(sql, selectionArgs);
					if (cursor != null) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							addressfolder = new AddressFolder();
							addressfolder.setCurfoldertype(cursor.getString(0));
							addressfolder.setDataType(cursor.getString(1));
							addressfolder.setFoldername(cursor.getString(2));
							addressfolder.setFoldertype(cursor.getString(3));
							addressfolder.setFullid(cursor.getString(4));

							addressfolder.setParentfullid(cursor.getString(5));

							addressfolder.setFullname(cursor.getString(6));

							addressfolder.setHasChildNodes(cursor.getString(7));
							listAddressfolder.add(addressfolder);
							cursor.moveToNext();
						}
					}
					db.close();
				}
			} catch (SQLException e) {
				Log.v("TMAndroid",
						"TMSqliteOpenHelper getAddressFolderByParentfullid", e);
				// Returns the rows collected before the failure. The finally block still closes
				// the cursor.
				return listAddressfolder;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return listAddressfolder;
		}
		
		
		/**
		 * Returns null when fullid is null or no folder has it. If several rows share it, the last
		 * row read is returned.
		 */
		public AddressFolder getAddressFolderByFullid(
				String fullid) {
			SQLiteDatabase db = null;
			
			AddressFolder addressfolder = null;
			Cursor cursor = null;
			try {
				db = helper.getReadableDatabase();
				if (fullid != null && db != null) {
						cursor =db.query("address_folder_table", null, "fullid=?", new String[]{fullid}, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							addressfolder = new AddressFolder();
							addressfolder.setCurfoldertype(cursor.getString(0));
							addressfolder.setDataType(cursor.getString(1));
							addressfolder.setFoldername(cursor.getString(2));
							addressfolder.setFoldertype(cursor.getString(3));
							addressfolder.setFullid(cursor.getString(4));

							addressfolder.setParentfullid(cursor.getString(5));

							addressfolder.setFullname(cursor.getString(6));

							addressfolder.setHasChildNodes(cursor.getString(7));
							cursor.moveToNext();
						}
					}
					db.close();
				}
			} catch (SQLException e) {
				Log.v("TMAndroid",
						"TMSqliteOpenHelper getAddressFolderByFullid", e);
				return addressfolder;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return addressfolder;
		}
		/**
		 * Looks up one frequent contact by email. Any exception is caught and printed, and the
		 * result is null when nothing matches.
		 */
		public CommonContact getContactByEmail(String email){
			SQLiteDatabase db = null;
			
			CommonContact contact = null;
			Cursor cursor = null;
			String[] selectionArgs = null;
			try {
				db = helper.getReadableDatabase();
				if (email != null && db != null) {
					selectionArgs = new String[] { email };
					cursor = db.query("commoncontact_table", null, "email=?", selectionArgs, null, null, null);
					
					if (cursor != null) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							contact = new CommonContact();
							// Columns by position: 0 email, 1 name, 2 contact_time, 3 number.
							contact.setEmail(cursor.getString(0));
							contact.setName(cursor.getString(1));
							contact.setContact_time(cursor.getString(2));
							contact.setNumber(cursor.getString(3));	
							cursor.moveToNext();
						}
					}
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return contact;
		}
		/**
		 * 将多个经常联系人插入数据表中
		 * 
		 * @param contactlist
		 *            经常联系人列表
		 */

		public void insertCommonConcactWithTransaction(
				List<CommonContact> contactlist) {
			SQLiteDatabase db = null;
			ContentValues values = new ContentValues();
			// contactlist is not checked for null. Only the database is checked before the loop
			// calls size().
			db = helper.getWritableDatabase();

			if (db != null) {
				try {
					// The transaction begins inside the try, so the finally always pairs it with
					// endTransaction. A throw anywhere in the loop rolls back every contact of
					// this call.
					db.beginTransaction();
					for (int i = 0; i < contactlist.size(); i++) {
						CommonContact contact = contactlist.get(i);
						if (contact != null && db != null) {
							values.put("email", contact.getEmail());
							values.put("name", contact.getName());
							values.put("contact_time",
									contact.getContact_time());
							values.put("number", contact.getNumber());
							db.insert("commoncontact_table", null, values);
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.close();
			}
		}
		public void updateCommonConcactWithTransaction(
				List<CommonContact> contactlist) {
			// Batch update of frequent contacts in one transaction. contactlist must be non-null.
			SQLiteDatabase db = null;
			ContentValues values = new ContentValues();
			db = helper.getWritableDatabase();

			if (db != null) {
				try {
					db.beginTransaction();
					for (int i = 0; i < contactlist.size(); i++) {
						CommonContact contact = contactlist.get(i);
						if (contact != null && db != null) {
							values.put("email", contact.getEmail());
							values.put("name", contact.getName());
							values.put("contact_time",
									contact.getContact_time());
							values.put("number", contact.getNumber());
							// Rows are matched by name, so every contact sharing a name receives
							// this entry's email, contact_time and number.
							db.update("commoncontact_table", values,"name=?",new String[]{contact.getName()});
								
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.close();
			}
		}

	/**
	 * 查询经常联系人表中的所有数据
	 */
	public List<CommonContact> listAllCommonContacts() {
		// Returns every frequent contact in storage order. On a SQLException, the rows read so far
		// are returned.
		SQLiteDatabase db = null;
		List<CommonContact> commonContacts = new ArrayList<CommonContact>();
		CommonContact contact = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (commonContacts != null && db != null) {

				cursor =  db.query("commoncontact_table", null, null, null, null,
						null, null);
				
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						contact = new CommonContact();
						contact.setEmail(cursor.getString(0));
						contact.setName(cursor.getString(1));
						contact.setContact_time(cursor.getString(2));
						contact.setNumber(cursor.getString(3));
						commonContacts.add(contact);
						
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid",
					"TMSqliteOpenHelper listAllCommonContacts", e);
			return commonContacts;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return commonContacts;
	}

	/**
	 * 获得经常联系人表中的所有联系人的名字和邮箱
	 */
	public List<String> listAllEmailsInCommonContact() {
		// Builds "name email" strings for every frequent contact, one per email address, most
		// recent first.
		SQLiteDatabase db = null;
		List<String> emails = new ArrayList<String>();
		String contactName = null;
		String contactEmail = null;
		String email = null;
		Cursor cursor = null;

		try {
			db = helper.getReadableDatabase();
			if (emails != null && db != null) {
				
				
				// Grouping by email yields one row per address. Which row of a group supplies the
				// name and contact_time is left to SQLite, and the groups are then ordered by that
				// contact_time, newest first.
				cursor = db.query("commoncontact_table", null, null, null, "email",
						null, "contact_time desc");
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						contactName = cursor.getString(1);
						contactEmail = cursor.getString(0);
						// A name "Li" and email "x" give "Li x". String concatenation turns a null
						// name into the text "null", so the result itself is never null.
						email = contactName + " " + contactEmail;
						if (email != null) {
							emails.add(email);
						}
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid",
					"TMSqliteOpenHelper listAllEmailsInCommonContact", e);
			return emails;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return emails;
	}

	/**
	 * 插入一个收藏夹
	 * 
	 * @param bookmarkfolder
	 *            收藏夹
	 */
	public void insertBookMarkFolder(BookMarkFolder bookmarkfolder) {
		SQLiteDatabase db = null;
		ContentValues values = new ContentValues();
		db = helper.getWritableDatabase();

		if (bookmarkfolder != null && db != null) {

			// Columns in read order are folderid, foldername, hasChildNodes, moveflag, pid, where
			// pid is the parent folder's id.
			values.put("folderid", bookmarkfolder.getFolderid());
			values.put("foldername", bookmarkfolder.getFoldername());
			values.put("hasChildNodes", bookmarkfolder.getHasChildNodes());
			values.put("moveflag", bookmarkfolder.getMoveflag());
			values.put("pid", bookmarkfolder.getPid());
			Log.v("foldername", bookmarkfolder.getFoldername());
			db.insert("bookmark_folder_table", null, values);
			db.close();
		}
	}
	/**
	 * Deletes only the folder row with this id. Bookmarks in the folder and its subfolders are
	 * left for separate calls.
	 */
	public void deleteBookMarkFolderByFolderid(String folderid){	
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		if (folderid != null && db != null) {
			count =db.delete("bookmark_folder_table", "folderid=?", new String[]{folderid});
			Log.i("deleteBookMarkFolderByFolderid:",
					count + " record has delete");
			db.close();
		}
	}
	/**
	 * Removes only the direct children of pid. Deeper levels and the bookmarks in all of these
	 * folders remain until deleted separately.
	 */
	public void deleteBookMarkFolderByParentfolderid(String pid){
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		if (pid != null && db != null) {
			count =db.delete("bookmark_folder_table", "pid=?", new String[]{pid});
			Log.i("deleteBookMarkFolderByParentfolderid:",
					count + " record has delete");
			db.close();
		}		
		
	}
	/**
	 * Rewrites the folder with this folderid, including pid. A folder can be moved under another
	 * parent by changing pid.
	 */
	public void updateBookMarkFolder(BookMarkFolder bookmarkfolder){
		SQLiteDatabase db = null;
		ContentValues values = new ContentValues();
		db = helper.getWritableDatabase();

		if (bookmarkfolder != null && db != null) {

			values.put("folderid", bookmarkfolder.getFolderid());
			values.put("foldername", bookmarkfolder.getFoldername());
			values.put("hasChildNodes", bookmarkfolder.getHasChildNodes());
			values.put("moveflag", bookmarkfolder.getMoveflag());
			values.put("pid", bookmarkfolder.getPid());
			db.update("bookmark_folder_table", values, "folderid=?",new String[]{bookmarkfolder.getFolderid()});
			db.close();
		}
	}
	/**
	 * Returns null when folderid is null or no folder has it. If several rows share it, the last
	 * row read wins.
	 */
	public BookMarkFolder getBookMarkFolderByFolderid(String folderid){
		SQLiteDatabase db = null;
		BookMarkFolder bookmarkfolder = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (folderid != null && db != null) {
				cursor = db.query("bookmark_folder_table", null, "folderid=?",new String[]{folderid} , null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						bookmarkfolder = new BookMarkFolder();
						bookmarkfolder.setFolderid(cursor.getString(0));
						bookmarkfolder.setFoldername(cursor.getString(1));
						bookmarkfolder.setHasChildNodes(cursor.getString(2));
						bookmarkfolder.setMoveflag(cursor.getString(3));
						bookmarkfolder.setPid(cursor.getString(4));
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper getBookMarkFolderByFolderid",
					e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bookmarkfolder;
	}
	/**
	 * Lists the direct subfolders of pid, in storage order. The result is empty, never null, when
	 * pid is null or nothing matches.
	 */
	public List <BookMarkFolder>getBookMarkFolderListByParentfolderid(String pid){
		SQLiteDatabase db = null;
		List <BookMarkFolder> listBookmarkFolder =new ArrayList <BookMarkFolder>();
		BookMarkFolder bookmarkfolder = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (pid != null && db != null) {
				cursor = db.query("bookmark_folder_table", null, "pid=?",new String[]{pid} , null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						bookmarkfolder = new BookMarkFolder();
						bookmarkfolder.setFolderid(cursor.getString(0));
						bookmarkfolder.setFoldername(cursor.getString(1));
						bookmarkfolder.setHasChildNodes(cursor.getString(2));
						bookmarkfolder.setMoveflag(cursor.getString(3));
						bookmarkfolder.setPid(cursor.getString(4));
						listBookmarkFolder.add(bookmarkfolder);
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper listBookmarkFolder",
					e);
			return listBookmarkFolder;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return listBookmarkFolder;		
		
	}
	
	/**
	 * 插入多个收藏
	 * 
	 * @param bookmarklist
	 *            收藏列表
	 */
	public void insertBookMarkWithTransaction(ArrayList<BookMark> bookmarklist) {
		SQLiteDatabase db = null;
		ContentValues values = new ContentValues();
		db = helper.getWritableDatabase();
		
		// Inserts all bookmarks in one transaction. A throw inside the loop rolls the whole batch
		// back.
		if (bookmarklist != null && db != null) {
			db.beginTransaction();
			try {
				for (int i = 0; i < bookmarklist.size(); i++) {
					BookMark bookmark = bookmarklist.get(i);
					if (bookmark != null) {
						// Columns in read order are id, folderid, name, createdate, content.
						values.put("id",bookmark.getId());
						values.put("folderid", bookmark.getFolderid());
						values.put("name", bookmark.getName());
						values.put("createdate", bookmark.getCreatedate());
						values.put("content", bookmark.getContent());
						Log.v("name", bookmark.getName());
						db.insert("bookmark_table", null, values);
					}
				}
				db.setTransactionSuccessful();}finally{
					
					db.endTransaction();
					
				}
				db.close();
						
		}
	}
	/**
	 * Deletes the single bookmark with this id and logs how many rows were removed.
	 */
	public void deleteBookMarkByid(String id){
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		if (id != null && db != null) {
			count =db.delete("bookmark_table", "id=?", new String[]{id});
			Log.i("deleteBookMarkByid:",
					count + " record has delete");
			db.close();
		}
	}
	
	/**
	 * Deletes every bookmark stored directly in this folder. It does not delete the folder row or
	 * any subfolder.
	 */
	public void deleteBookMarkByparentForderid(String folderid){
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		if (folderid != null && db != null) {
			count =db.delete("bookmark_table", "folderid=?", new String[]{folderid});
			Log.i("deleteBookMarkByFolderid:",
					count + " record has delete");
			db.close();
		}
	}
	/**
	 * Updates each bookmark by id in one transaction. Ids not yet stored are skipped by SQLite,
	 * and nothing is inserted.
	 */
	public void updateBookMarkWithTransaction(ArrayList<BookMark> bookmarklist) {
		SQLiteDatabase db = null;
		ContentValues values = new ContentValues();
		db = helper.getWritableDatabase();
		
		if (bookmarklist != null && db != null) {
			db.beginTransaction();
			try {
				for (int i = 0; i < bookmarklist.size(); i++) {
					BookMark bookmark = bookmarklist.get(i);
					if (bookmark != null) {
						values.put("id",bookmark.getId());
						values.put("folderid", bookmark.getFolderid());
						values.put("name", bookmark.getName());
						values.put("createdate", bookmark.getCreatedate());
						values.put("content", bookmark.getContent());
						db.update("bookmark_table", values, "id=?", new String[]{bookmark.getId()});
					}
				}
				db.setTransactionSuccessful();}finally{
					
					db.endTransaction();
					
				}
				db.close();
						
		}	
	}



	/**
	 * Returns the bookmark whose id matches, or null if none does or id is null. If several
	 * rows match, the loop overwrites the result each time, so the last row read is returned.
	 */
	public BookMark getBookMarkById(String id) {
		BookMark bookMark = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (id != null && db != null) {
				cursor = db.query("bookmark_table", null, "id=?",
						new String[] { id }, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						bookMark = new BookMark();
						// Column positions match the order listed for bookmark_table: id,
						// folderid, name, createdate, content.
						bookMark.setId(cursor.getString(0));
						bookMark.setFolderid(cursor.getString(1));
						bookMark.setName(cursor.getString(2));
						bookMark.setCreatedate(cursor.getString(3));
						bookMark.setContent(cursor.getString(4));
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper getBookMarkById", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bookMark;
	}


	/**
	 * Returns the bookmarks of one folder, in storage order, or an empty list when folderid is
	 * null or nothing matches.
	 */
	public List<BookMark> getBookMarkListByFolderid(String folderid) {
		List<BookMark> listBookmark = new ArrayList<BookMark>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (folderid != null && db != null) {
				cursor = db.query("bookmark_table", null, "folderid=?",
						new String[] { folderid }, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						BookMark bookmark = new BookMark();
						bookmark.setId(cursor.getString(0));
						bookmark.setFolderid(cursor.getString(1));
						bookmark.setName(cursor.getString(2));
						bookmark.setCreatedate(cursor.getString(3));
						bookmark.setContent(cursor.getString(4));
						listBookmark.add(bookmark);
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper listBookmark", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return listBookmark;
	}

	/* 这里没有用事务进行处理 */
	public void insertNetDiskFolder(NetDiskFolder netdiskfolder) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (netdiskfolder != null && db != null) {
			// The put order differs from the table order. The readers find open at index 6 and
			// pathtype at index 7, the reverse of the order written here.
			values.put("fullid", netdiskfolder.getFullid());
			values.put("parentfullid", netdiskfolder.getParentfullid());
			values.put("foldername", netdiskfolder.getFoldername());
			values.put("fullname", netdiskfolder.getFullname());
			values.put("hasChildNodes", netdiskfolder.getHasChildNodes());
			values.put("isShared", netdiskfolder.getIsShared());
			values.put("pathtype", netdiskfolder.getPathtype());
			values.put("open", netdiskfolder.getOpen());
			Log.v("foldername", netdiskfolder.getFoldername());
			db.insert("netdisk_folder_table", null, values);
			db.close();
		}
	}

	
	/**
	 * Rewrites the folder with this fullid, including parentfullid, so changing the parent moves
	 * the folder in the tree.
	 */
	public void updateNetDiskFolder(NetDiskFolder netdiskfolder) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (netdiskfolder != null && db != null) {
			values.put("fullid", netdiskfolder.getFullid());
			values.put("parentfullid", netdiskfolder.getParentfullid());
			values.put("foldername", netdiskfolder.getFoldername());
			values.put("fullname", netdiskfolder.getFullname());
			values.put("hasChildNodes", netdiskfolder.getHasChildNodes());
			values.put("isShared", netdiskfolder.getIsShared());
			values.put("pathtype", netdiskfolder.getPathtype());
			values.put("open", netdiskfolder.getOpen());
			Log.v("foldername", netdiskfolder.getFoldername());
			db.update("netdisk_folder_table", values, "fullid=?",
					new String[] { netdiskfolder.getFullid() });
			db.close();
		}
	}

	
	/**
	 * Returns null when fullid is null or no folder has it. If several rows share it, the last row
	 * read is returned.
	 */
	public NetDiskFolder getNetDiskFolderByFullid(String fullid) {
		NetDiskFolder netdiskfolder = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (fullid != null && db != null) {
				cursor = db.query("netdisk_folder_table", null,
						"fullid=?", new String[] { fullid }, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						netdiskfolder = new NetDiskFolder();
						// Columns by position: 0 fullid, 1 parentfullid, 2 foldername, 3 fullname,
						// 4 hasChildNodes, 5 isShared, 6 open, 7 pathtype.
						netdiskfolder.setFullid(cursor.getString(0));
						netdiskfolder.setParentfullid(cursor.getString(1));
						netdiskfolder.setFoldername(cursor.getString(2));
						netdiskfolder.setFullname(cursor.getString(3));
						netdiskfolder.setHasChildNodes(cursor.getString(4));
						netdiskfolder.setIsShared(cursor.getString(5));
						netdiskfolder.setOpen(cursor.getString(6));
						netdiskfolder.setPathtype(cursor.getString(7));
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper getNetDiskFolderByFullid", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();

			}
		}
		return netdiskfolder;
	}

	
	/**
	 * Returns one child of the given parent with the given path type, or null. pathType is bound
	 * without a null check and must be non-null.
	 */
	public NetDiskFolder getNetDiskFolderByParentfullid(String parentFullid, String pathType) {
		NetDiskFolder netdiskfolder = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (parentFullid != null && db != null) {
				String sql = "select * from netdisk_folder_table where parentfullid=? and pathtype=?";
				cursor = db.rawQuery(sql, new String[] { parentFullid, pathType });
				// Guarded by getCount, so an empty result leaves the folder null. If several
				// children match, the last one read is returned.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						netdiskfolder = new NetDiskFolder();
						netdiskfolder.setFullid(cursor.getString(0));
						netdiskfolder.setParentfullid(cursor.getString(1));
						netdiskfolder.setFoldername(cursor.getString(2));
						netdiskfolder.setFullname(cursor.getString(3));
						netdiskfolder.setHasChildNodes(cursor.getString(4));
						netdiskfolder.setIsShared(cursor.getString(5));
						netdiskfolder.setOpen(cursor.getString(6));
						netdiskfolder.setPathtype(cursor.getString(7));
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper getNetDiskFolderByPathtype", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return netdiskfolder;
	}
	
	/**
	 * Same fullid match as getNetDiskFolderByFullid, but every matching row is returned as a list.
	 */
	public List<NetDiskFolder> getNetDiskFolderListByFullid(String fullid) {
		List<NetDiskFolder> listNetDiskFolder = new ArrayList<NetDiskFolder>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (fullid != null && db != null) {
				cursor = db.query("netdisk_folder_table", null,
						"fullid=?", new String[] { fullid }, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						NetDiskFolder netdiskfolder = new NetDiskFolder();
						netdiskfolder.setFullid(cursor.getString(0));
						netdiskfolder.setParentfullid(cursor.getString(1));
						netdiskfolder.setFoldername(cursor.getString(2));
						netdiskfolder.setFullname(cursor.getString(3));
						netdiskfolder.setHasChildNodes(cursor.getString(4));
						netdiskfolder.setIsShared(cursor.getString(5));
						netdiskfolder.setOpen(cursor.getString(6));
						netdiskfolder.setPathtype(cursor.getString(7));
						listNetDiskFolder.add(netdiskfolder);
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper listNetDiskFolder", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return listNetDiskFolder;
	}

	/**
	 * Lists the subfolders of a parent. An empty pathtype means any type, while null for either
	 * argument returns an empty list.
	 */
	public List<NetDiskFolder> getNetDiskFolderListByParentfullid(String parentfullid, String pathtype) {
		List<NetDiskFolder> listNetDiskFolder = new ArrayList<NetDiskFolder>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (parentfullid != null && pathtype != null && db != null) {
				String sql = "select * from netdisk_folder_table where parentfullid=? and pathtype=?";
				// For example, parent "root" with pathtype "" returns every child of root, whereas
				// a non-empty pathtype keeps only children whose pathtype equals it.
				if (pathtype.equals("")) {
					sql = "select * from netdisk_folder_table where parentfullid=?";
					cursor = db.rawQuery(sql, new String[] { parentfullid });
				} else {
					cursor = db.rawQuery(sql, new String[] { parentfullid,
							pathtype });					
				}
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						NetDiskFolder netdiskfolder = new NetDiskFolder();
						netdiskfolder.setFullid(cursor.getString(0));
						netdiskfolder.setParentfullid(cursor.getString(1));
						netdiskfolder.setFoldername(cursor.getString(2));
						netdiskfolder.setFullname(cursor.getString(3));
						netdiskfolder.setHasChildNodes(cursor.getString(4));
						netdiskfolder.setIsShared(cursor.getString(5));
						netdiskfolder.setOpen(cursor.getString(6));
						netdiskfolder.setPathtype(cursor.getString(7));
						listNetDiskFolder.add(netdiskfolder);
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper listNetDiskFolder", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return listNetDiskFolder;
	}

	/* 这里没有用事务进行处理 */
	public void insertNetDisk(NetDisk netdisk) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (netdisk != null && db != null) {
			// Columns in read order are id, name, curpathname, curpath, desc, length, modifytime,
			// netdisktype, openUrl, share. Here curpath holds the containing folder's fullid.
			values.put("id", netdisk.getId());
			values.put("name", netdisk.getName());
			values.put("curpathname", netdisk.getCurpathname());
			values.put("curpath", netdisk.getCurpath());
			values.put("desc", netdisk.getDesc());
			values.put("length", netdisk.getLength());
			values.put("modifytime", netdisk.getModifytime());
			values.put("netdisktype", netdisk.getNetdisktype());
			values.put("openUrl", netdisk.getOpenUrl());
			values.put("share", netdisk.getShare());
			
			Log.v("name", netdisk.getName());
			db.insert("netdisk_table", null, values);
			db.close();
		}
	}

	
	/**
	 * Rewrites the entry with this id, including curpath, so changing curpath moves the entry to
	 * another folder listing.
	 */
	public void updateNetDisk(NetDisk netdisk) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (netdisk != null && db != null) {
			values.put("id", netdisk.getId());
			values.put("name", netdisk.getName());
			values.put("curpathname", netdisk.getCurpathname());
			values.put("curpath", netdisk.getCurpath());
			values.put("desc", netdisk.getDesc());
			values.put("length", netdisk.getLength());
			values.put("modifytime", netdisk.getModifytime());
			values.put("netdisktype", netdisk.getNetdisktype());
			values.put("openUrl", netdisk.getOpenUrl());
			values.put("share", netdisk.getShare());
			
			
			Log.v("foldername", netdisk.getName());
			db.update("netdisk_table", values, "id=?",
					new String[] { netdisk.getId() });
			db.close();
		}
	}

	
	/**
	 * Despite the parameter name, the value is matched against the id column of netdisk_table. It
	 * returns null when nothing matches.
	 */
	public NetDisk getNetDiskByFullid(String fullid) {
		NetDisk netdisk = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (fullid != null && db != null) {
				cursor = db.query("netdisk_table", null,
						"id=?", new String[] { fullid }, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						netdisk = new NetDisk();
						netdisk.setId(cursor.getString(0));
						netdisk.setName(cursor.getString(1));
						netdisk.setCurpathname(cursor.getString(2));
						netdisk.setCurpath(cursor.getString(3));
						netdisk.setDesc(cursor.getString(4));
						netdisk.setLength(cursor.getString(5));
						netdisk.setModifytime(cursor.getString(6));
						netdisk.setNetdisktype(cursor.getString(7));
						netdisk.setOpenUrl(cursor.getString(8));
						netdisk.setShare(cursor.getString(9));
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper getNetDiskByFullid", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();

			}
		}
		return netdisk;
	}

	/**
	 * Lists the entries whose curpath equals fullid. An empty pathtype means any netdisktype,
	 * while null for either argument returns an empty list.
	 */
	public List<NetDisk> getNetDiskListByFullid(String fullid, String pathtype) {
		List<NetDisk> listNetDisk = new ArrayList<NetDisk>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (fullid != null && pathtype != null && db != null) {
				// For example, folder "f1" with pathtype "" lists every entry in f1, whereas a
				// non-empty type keeps only entries whose netdisktype equals it.
				String sql = "select * from netdisk_table where curpath=? and netdisktype=?";
				if (pathtype.equals("")) {
					sql = "select * from netdisk_table where curpath=?";
					cursor = db.rawQuery(sql, new String[] { fullid });
				} else {
					cursor = db.rawQuery(sql, new String[] { fullid,
							pathtype });					
				}
				
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						NetDisk netdisk = new NetDisk();
						netdisk.setId(cursor.getString(0));
						netdisk.setName(cursor.getString(1));
						netdisk.setCurpathname(cursor.getString(2));
						netdisk.setCurpath(cursor.getString(3));
						netdisk.setDesc(cursor.getString(4));
						netdisk.setLength(cursor.getString(5));
						netdisk.setModifytime(cursor.getString(6));
						netdisk.setNetdisktype(cursor.getString(7));
						netdisk.setOpenUrl(cursor.getString(8));
						netdisk.setShare(cursor.getString(9));
						listNetDisk.add(netdisk);
						cursor.moveToNext();
					}
				}
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper listNetDisk", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return listNetDisk;
	}
	
	
	/**
	 * Inserts a batch of bulletins in one transaction. attachlist and content are not written
	 * here; updateBulletinAttachesAndContent fills them later.
	 */
	public void insertBulletinWithTransaction(List<Bulletin> bulletinlist) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && bulletinlist != null) {
			try {
				// 申明事务开始
				db.beginTransaction();

				for (int i = 0; i < bulletinlist.size(); i++) {
					Bulletin bulletin = bulletinlist.get(i);
					if(bulletin != null){
					// Twenty columns are written. The readers find attachlist and content at
					// indexes 18 and 19, between typeStr and modifytime, so the table's order is
					// not the put order.
					values.put("id", bulletin.getId());
					values.put("subject", bulletin.getSubject());
					values.put("subtitle", bulletin.getSubtitle());
					values.put("createdate", bulletin.getCreatedate());
					values.put("createdatelong", bulletin.getCreatedatelong());
					values.put("filesize", bulletin.getFilesize());
					values.put("filesizeshow", bulletin.getFilesizeshow());
					values.put("attach", bulletin.getAttach());
					values.put("isNew", bulletin.getIsNew());
					values.put("istop", bulletin.getIstop());
					values.put("publisher", bulletin.getPublisher());
					values.put("publishtime", bulletin.getPublishtime());
					values.put("readnum", bulletin.getReadnum());
					values.put("sender", bulletin.getSender());
					values.put("subtype", bulletin.getSubtype());
					values.put("subtypename", bulletin.getSubtypename());
					values.put("type", bulletin.getType());
					values.put("typeStr", bulletin.getTypeStr());
					values.put("modifytime", bulletin.getModifytime());
					values.put("toptime", bulletin.getToptime());					
					db.insert("bulletin_table", null, values);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}


	/**
	 * Fills in the attachment list and body of a bulletin that already exists, matched by id. No
	 * row is created when the id is missing.
	 */
	public void updateBulletinAttachesAndContent(Bulletin bulletin) {
		String sql = "update bulletin_table set attachlist=?,content=? where id=?";
		SQLiteDatabase db = helper.getWritableDatabase();
		if (bulletin != null && db != null) {
			Log.v("bulletin.getAttachlist()",bulletin.getAttachlist());
			// The UPDATE goes through rawQuery, which only compiles it. SQLite runs it when the
			// cursor is first filled, and the getCount call on the next line triggers that.
			Cursor cursor = db.rawQuery(sql, new String[] { 
					bulletin.getAttachlist() , 
					bulletin.getContent(),
					bulletin.getId() 
				});
			Log.v("cursor.getCount()",""+cursor.getCount());
			if (cursor!=null && cursor.getCount() > 0) {
				Log.v("update bulletin", "" + cursor.getCount()
						+ "row have updated");
			}
			cursor.close();
			db.close();
		}
	}

	/**
	 * Rewrites the twenty listing columns of each bulletin by id in one transaction. attachlist
	 * and content are not part of this set, so previously stored values remain.
	 */
	public void updateBulletinWithTransaction(List<Bulletin> bulletinlist) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && bulletinlist != null) {
			try {
				db.beginTransaction();
				Bulletin bulletin;
				// The size is read once before the loop. The list must not change length while
				// this runs.
				for (int i = 0, length = bulletinlist.size(); i < length; i++) {
					bulletin = bulletinlist.get(i);
					if (bulletin != null) {
						cv.put("id", bulletin.getId());
						cv.put("subject", bulletin.getSubject());
						cv.put("subtitle", bulletin.getSubtitle());
						cv.put("createdate", bulletin.getCreatedate());
						cv.put("createdatelong", bulletin.getCreatedatelong());
						cv.put("filesize", bulletin.getFilesize());
						cv.put("filesizeshow", bulletin.getFilesizeshow());
						cv.put("attach", bulletin.getAttach());
						cv.put("isNew", bulletin.getIsNew());
						cv.put("istop", bulletin.getIstop());
						cv.put("publisher", bulletin.getPublisher());
						cv.put("publishtime", bulletin.getPublishtime());
						cv.put("readnum", bulletin.getReadnum());
						cv.put("sender", bulletin.getSender());
						cv.put("subtype", bulletin.getSubtype());
						cv.put("subtypename", bulletin.getSubtypename());
						cv.put("type", bulletin.getType());
						cv.put("typeStr", bulletin.getTypeStr());
						cv.put("modifytime", bulletin.getModifytime());
						cv.put("toptime", bulletin.getToptime());
						db.update("bulletin_table", cv, "id=?",
								new String[] { bulletin.getId() });
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}

	/**
	 * Returns null when id is null or no bulletin has it. Any exception is caught and printed
	 * instead of reaching the caller.
	 */
	public Bulletin getBulletinById(String id) {
		Bulletin bulletin = null;
		Cursor cursor = null;

		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			if (id != null && db != null) {
				cursor = db.query("bulletin_table", null, "id=?",
						new String[] { id }, null, null, null);
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						bulletin = new Bulletin();
						// Columns by position: 0 to 17 follow the insert's first eighteen keys, 18
						// is attachlist, 19 is content, 20 is modifytime and 21 is toptime.
						bulletin.setId(cursor.getString(0));
						bulletin.setSubject(cursor.getString(1));
						bulletin.setSubtitle(cursor.getString(2));
						bulletin.setCreatedate(cursor.getString(3));
						bulletin.setCreatedatelong(cursor.getString(4));
						bulletin.setFilesize(cursor.getString(5));
						bulletin.setFilesizeshow(cursor.getString(6));
						bulletin.setAttach(cursor.getString(7));
						bulletin.setIsNew(cursor.getString(8));
						bulletin.setIstop(cursor.getString(9));
						bulletin.setPublisher(cursor.getString(10));
						bulletin.setPublishtime(cursor.getString(11));
						bulletin.setReadnum(cursor.getString(12));
						bulletin.setSender(cursor.getString(13));
						bulletin.setSubtype(cursor.getString(14));
						bulletin.setSubtypename(cursor.getString(15));
						bulletin.setType(cursor.getString(16));
						bulletin.setTypeStr(cursor.getString(17));
						bulletin.setAttachlist(cursor.getString(18));
						bulletin.setContent(cursor.getString(19));
						bulletin.setModifytime(cursor.getString(20));
						bulletin.setToptime(cursor.getString(21));
					}
				}

				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bulletin;

	}

	/**
	 * Same id lookup as getBulletinById, but every matching row is returned as a list instead of
	 * only the last.
	 */
	public List<Bulletin> getBulletinListById(String id) {
		List<Bulletin> bulletinlist = new ArrayList<Bulletin>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			if (id != null && db != null) {
				cursor = db.query("bulletin_table", null, "id=?",
						new String[] { id }, null, null, null);
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						Bulletin bulletin = new Bulletin();
						bulletin.setId(cursor.getString(0));
						bulletin.setSubject(cursor.getString(1));
						bulletin.setSubtitle(cursor.getString(2));
						bulletin.setCreatedate(cursor.getString(3));
						bulletin.setCreatedatelong(cursor.getString(4));
						bulletin.setFilesize(cursor.getString(5));
						bulletin.setFilesizeshow(cursor.getString(6));
						bulletin.setAttach(cursor.getString(7));
						bulletin.setIsNew(cursor.getString(8));
						bulletin.setIstop(cursor.getString(9));
						bulletin.setPublisher(cursor.getString(10));
						bulletin.setPublishtime(cursor.getString(11));
						bulletin.setReadnum(cursor.getString(12));
						bulletin.setSender(cursor.getString(13));
						bulletin.setSubtype(cursor.getString(14));
						bulletin.setSubtypename(cursor.getString(15));
						bulletin.setType(cursor.getString(16));
						bulletin.setTypeStr(cursor.getString(17));
						bulletin.setAttachlist(cursor.getString(18));
						bulletin.setContent(cursor.getString(19));
						bulletin.setModifytime(cursor.getString(20));
						bulletin.setToptime(cursor.getString(21));
						bulletinlist.add(bulletin);
					}
				}

				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bulletinlist;
	}

	/**
	 * Returns one page of bulletins of a type, newest publishtime first. start and end are offset
	 * and count for LIMIT ?,?, and must be non-null.
	 */
	public List<Bulletin> getBulletinListByTypeAndLimit(String type,
			String start, String end) {
		List<Bulletin> bulletinlist = new ArrayList<Bulletin>();
		Cursor cursor = null;
		// publishtime is sorted as stored text, so the order matches time only while all values
		// share one fixed-width layout.
		String sql = "select * from bulletin_table where type=? order by publishtime desc limit ?,?";
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			if (type != null && db != null) {
				cursor = db.rawQuery(sql, new String[] { type, start,
						end });
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						Bulletin bulletin = new Bulletin();
						bulletin.setId(cursor.getString(0));
						bulletin.setSubject(cursor.getString(1));
						bulletin.setSubtitle(cursor.getString(2));
						bulletin.setCreatedate(cursor.getString(3));
						bulletin.setCreatedatelong(cursor.getString(4));
						bulletin.setFilesize(cursor.getString(5));
						bulletin.setFilesizeshow(cursor.getString(6));
						bulletin.setAttach(cursor.getString(7));
						bulletin.setIsNew(cursor.getString(8));
						bulletin.setIstop(cursor.getString(9));
						bulletin.setPublisher(cursor.getString(10));
						bulletin.setPublishtime(cursor.getString(11));
						bulletin.setReadnum(cursor.getString(12));
						bulletin.setSender(cursor.getString(13));
						bulletin.setSubtype(cursor.getString(14));
						bulletin.setSubtypename(cursor.getString(15));
						bulletin.setType(cursor.getString(16));
						bulletin.setTypeStr(cursor.getString(17));
						bulletin.setAttachlist(cursor.getString(18));
						bulletin.setContent(cursor.getString(19));
						bulletin.setModifytime(cursor.getString(20));
						bulletin.setToptime(cursor.getString(21));
						bulletinlist.add(bulletin);
					}
				}

				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bulletinlist;
	}

	/**
	 * Same paging as getBulletinListByTypeAndLimit, filtered on subtype instead of type.
	 */
	public List<Bulletin> getBulletinListBySubtypeAndLimit(String subtype,
			String start, String end) {
		List<Bulletin> bulletinlist = new ArrayList<Bulletin>();
		Cursor cursor = null;
		String sql = "select * from bulletin_table where subtype=? order by publishtime desc limit ?,?";
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			if (subtype != null && db != null) {
				cursor = db.rawQuery(sql, new String[] { subtype, start, end });
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						Bulletin bulletin = new Bulletin();
						bulletin.setId(cursor.getString(0));
						bulletin.setSubject(cursor.getString(1));
						bulletin.setSubtitle(cursor.getString(2));
						bulletin.setCreatedate(cursor.getString(3));
						bulletin.setCreatedatelong(cursor.getString(4));
						bulletin.setFilesize(cursor.getString(5));
						bulletin.setFilesizeshow(cursor.getString(6));
						bulletin.setAttach(cursor.getString(7));
						bulletin.setIsNew(cursor.getString(8));
						bulletin.setIstop(cursor.getString(9));
						bulletin.setPublisher(cursor.getString(10));
						bulletin.setPublishtime(cursor.getString(11));
						bulletin.setReadnum(cursor.getString(12));
						bulletin.setSender(cursor.getString(13));
						bulletin.setSubtype(cursor.getString(14));
						bulletin.setSubtypename(cursor.getString(15));
						bulletin.setType(cursor.getString(16));
						bulletin.setTypeStr(cursor.getString(17));
						bulletin.setAttachlist(cursor.getString(18));
						bulletin.setContent(cursor.getString(19));
						bulletin.setModifytime(cursor.getString(20));
						bulletin.setToptime(cursor.getString(21));
						bulletinlist.add(bulletin);
					}
				}

				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bulletinlist;
	}

	/**
	 * Returns 0 when type is null, the database is unavailable, or the query fails.
	 */
	public int getBulletinInTypeCount(String type) {
		int count = 0;
		SQLiteDatabase db;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (type != null && db != null) {
				cursor = db
						.rawQuery(
								"select count(*) from bulletin_table where type=?",
								new String[] { type });
				// count(*) always returns one row, so moveToFirst succeeds and getInt reads the
				// count even when no bulletin has this type.
				cursor.moveToFirst();
				count = cursor.getInt(0);
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "getBulletinIntypenameCount", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Counts bulletins of one subtype. A count query always yields one row, so the result is 0
	 * rather than an error when nothing matches.
	 */
	public int getBulletinInSubtypeCount(String subtype) {
		int count = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			if (subtype != null && db != null) {
				cursor = db.rawQuery("select count(*) from bulletin_table where subtype=?", new String[] { subtype });
				cursor.moveToFirst();
				count = cursor.getInt(0);
				db.close();
			}
		} catch (SQLException e) {
			Log.v("TMAndroid", "getBulletinInSubtypeCount", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Inserts id and name for each bulletin type in one transaction. A throw inside the loop rolls
	 * back the whole list.
	 */
	public void insertBulletinTypeWithTransaction(List<BulletinType> bulletinTypeList) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && bulletinTypeList != null) {
			db.beginTransaction();
			try {
				BulletinType bulletinType;
				for (int i = 0, length = bulletinTypeList.size(); i < length; i++) {
					bulletinType = bulletinTypeList.get(i);
					if (bulletinType != null) {
						cv.put("id", bulletinType.getId());
						cv.put("name", bulletinType.getName());
						db.insert("bulletin_type_table", null, cv);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}

	/**
	 * Renames bulletin types by id in one transaction. Ids that are not stored are skipped, and
	 * nothing is inserted.
	 */
	public void updateBulletinTypeWithTransaction(List<BulletinType> bulletinTypeList) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && bulletinTypeList != null) {
			db.beginTransaction();
			try {
				BulletinType bulletinType;
				for (int i = 0, length = bulletinTypeList.size(); i < length; i++) {
					bulletinType = bulletinTypeList.get(i);
					if (bulletinType != null) {
						cv.put("id", bulletinType.getId());
						cv.put("name", bulletinType.getName());
						db.update("bulletin_type_table", cv, "id=?",
								new String[] { bulletinType.getId() });
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}

	/**
	 * Returns null when id is null or no type has it. If several rows share the id, the last one
	 * read is returned.
	 */
	public BulletinType getBulletinTypeById(String id) {
		BulletinType bulletintype = null;
		Cursor cursor = null;

		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			if (id != null && db != null) {
				cursor = db.query("bulletin_type_table", null, "id=?",
						new String[] { id }, null, null, null);
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						bulletintype = new BulletinType();
						bulletintype.setId(cursor.getString(0));
						bulletintype.setName(cursor.getString(1));
					}
				}

				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bulletintype;
	}

	/**
	 * Returns every bulletin type in storage order, or an empty list if the database is
	 * unavailable.
	 */
	public List<BulletinType> getBulletinTypeList() {
		List<BulletinType> bulletinlist = new ArrayList<BulletinType>();
		Cursor cursor = null;

		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			if (db != null) {
				cursor = db.query("bulletin_type_table", null, null, null, null, null, null);
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						BulletinType bulletintype = new BulletinType();
						bulletintype.setId(cursor.getString(0));
						bulletintype.setName(cursor.getString(1));
						bulletinlist.add(bulletintype);
					}
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bulletinlist;
	}

	/**
	 * The entity's type, creation time and text go into the columns type, createdate and content.
	 * Readers find them at indexes 1 to 3 after id.
	 */
	public void insertNote(Note note) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && note != null) {
			cv.put("id", note.getId());
			cv.put("type", note.getNotetype());
			cv.put("createdate", note.getNote_createtime());
			cv.put("content", note.getNotecontent());
			db.insert("note_table", null, cv);
			db.close();
		}
	}

	/**
	 * Deletes the note with this id. Nothing happens when id is null.
	 */
	public void deleteNote(String id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (id != null && db != null) {
			int count = db.delete("note_table", "id=?", new String[] { id });
			Log.i("deleteNote:", count + " record has delete");
			db.close();
		}
	}

	/**
	 * Rewrites type, createdate and content of the note with this id. An id that is not stored
	 * changes nothing.
	 */
	public void updateNote(Note note) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && note != null) {
			cv.put("id", note.getId());
			cv.put("type", note.getNotetype());
			cv.put("createdate", note.getNote_createtime());
			cv.put("content", note.getNotecontent());
			db.update("note_table", cv, "id=?",
					new String[] { note.getId() });
			db.close();
		}
	}

	/**
	 * Returns one page of notes, newest createdate first. start and limit are offset and count for
	 * LIMIT ?,?; for example, "0" and "15" give the fifteen latest notes.
	 */
	public ArrayList<Note> getNoteListByCreatedateandLimit(String start,
			String limit) {
		ArrayList<Note> al = new ArrayList<Note>();
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db != null) {
			try {
				String sql = "select * from note_table order by createdate desc limit ?,?";
				cursor = db.rawQuery(sql, new String[] { start,
						limit });
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						Note noteTemp = new Note();
						noteTemp.setId(cursor.getString(0));
						noteTemp.setNotetype(cursor.getString(1));
						noteTemp.setNote_createtime(cursor.getString(2));
						noteTemp.setNotecontent(cursor.getString(3));
						al.add(noteTemp);
					}
				}
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

		}
		return al;
	}

	/**
	 * Searches note type and content with one LIKE pattern that the caller supplies with its
	 * wildcards. The full match set is returned, newest first, without paging.
	 */
	public ArrayList<Note> getNoteListByTypeOrContentInFuzzy(String pattern) {
		ArrayList<Note> al = new ArrayList<Note>();
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db != null && pattern != null) {
			String sql = "select * from note_table where type like ? or content like ? order by createdate desc";
			Cursor cursor = db.rawQuery(sql, new String[] { pattern, pattern });
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					Note noteTemp = new Note();
					noteTemp.setId(cursor.getString(0));
					noteTemp.setNotetype(cursor.getString(1));
					noteTemp.setNote_createtime(cursor.getString(2));
					noteTemp.setNotecontent(cursor.getString(3));
					al.add(noteTemp);
				}
				cursor.close();
			}
			db.close();
		}
		return al;
	}

	/**
	 * count(id) skips rows whose id is null, so the result counts only notes that have an id.
	 */
	public int getNoteCount() {
		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		if (db != null) {
			try {
				String sql = "select count(id) from note_table";
				cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
				}
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return count;
	}




	/**
	 * Returns null when noteid is null or no note has it. If several rows share the id, the last
	 * row read wins.
	 */
	public Note getNoteById(String noteid){
		SQLiteDatabase sqliteDatabase = this.helper.getReadableDatabase();
		
		Note note = null;
        Cursor cursor = null;
 		
		if (sqliteDatabase != null && noteid != null) {
			try {
				String sql = "select * from note_table where id=?";
				cursor     = sqliteDatabase.rawQuery(sql, new String[] { noteid });
				
				if( cursor != null ) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						note = new Note();
						note.setId( cursor.getString(0) );
						note.setNotetype( cursor.getString(1) );
						note.setNote_createtime( cursor.getString(2) );
						note.setNotecontent( cursor.getString(3) );
						cursor.moveToNext();
					} 
				} 
				sqliteDatabase.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if( cursor != null && !cursor.isClosed() ) {
					cursor.close();
                }
			}
		}
		
		return note;
	}
	

	
	/**
	 * Booleans are stored as 1 and 0 because SQLite has no boolean type. The readers turn 1 back
	 * into true and every other value into false.
	 */
	public void insertschedule(Schedule schedule){
		ContentValues values = new ContentValues();
		SQLiteDatabase writer = this.helper.getWritableDatabase();
		if(schedule != null && writer != null){
			// Nineteen columns are written. The readers expect notifytype at index 7, repeattype
			// at 8 and notifytime at 9, which is not the order used here.
			values.put("id", schedule.getId());
			values.put("starttime", schedule.getStartTime());
			values.put("endtime", schedule.getEndTime());
			values.put("createdate", schedule.getCreatetime());
			values.put("subject", schedule.getSubject());
			values.put("place", schedule.getPlace());
			values.put("content", schedule.getContent());
			values.put("repeattype", schedule.getRepeatType());
			values.put("notifytime", schedule.getNotifyTime());
			values.put("notifytype", schedule.getNotifyType());
			values.put("starthour", schedule.getStartHour());
			values.put("iscreator", schedule.isCreator()?1:0);
			values.put("isowner", schedule.isOwner()?1:0);
			values.put("rightdetail", schedule.getRightDetail());
			values.put("creator", schedule.getCreator());
			values.put("owner", schedule.getOwner());
			values.put("eventId", schedule.getEventId());
			values.put("share", schedule.getShare());
			values.put("shareUserName", schedule.getShareUserName());
			
			writer.insert("schedule_table", null, values);
			writer.close();
		}
	}
	
	/**
	 * Rewrites all nineteen columns of the schedule with this id. A schedule not yet stored is
	 * left absent; nothing is inserted.
	 */
	public void updateschedule(Schedule schedule){
		ContentValues values = new ContentValues();
		SQLiteDatabase writer = this.helper.getWritableDatabase();
		if(schedule != null && writer != null){
			values.put("id", schedule.getId());
			values.put("starttime", schedule.getStartTime());
			values.put("endtime", schedule.getEndTime());
			values.put("createdate", schedule.getCreatetime());
			values.put("subject", schedule.getSubject());
			values.put("place", schedule.getPlace());
			values.put("content", schedule.getContent());
			values.put("repeattype", schedule.getRepeatType());
			values.put("notifytime", schedule.getNotifyTime());
			values.put("notifytype", schedule.getNotifyType());
			values.put("starthour", schedule.getStartHour());
			values.put("iscreator", schedule.isCreator()?1:0);
			values.put("isowner", schedule.isOwner()?1:0);
			values.put("rightdetail", schedule.getRightDetail());
			values.put("creator", schedule.getCreator());
			values.put("owner", schedule.getOwner());
			values.put("eventId", schedule.getEventId());
			values.put("share", schedule.getShare());
			values.put("shareUserName", schedule.getShareUserName());
			
			writer.update("schedule_table", values, "id=?", new String[]{ schedule.getId() } );
			writer.close();
		}
	}
	
	/**
	 * Changes only notifytype of one schedule. The statement goes through rawQuery, which only
	 * compiles it, and runs when getCount first fills the cursor.
	 */
	public void updateScheduleInNotifytype(Schedule schedule) {
		String sql = "update schedule_table set notifytype=? where id=?";
		SQLiteDatabase writer = this.helper.getWritableDatabase();
		if(writer != null && schedule != null){
			Cursor cursor = writer.rawQuery(sql, new String[]{ schedule.getNotifyType(), schedule.getId() });
			if( cursor != null && cursor.getCount() > 0 ) {
				Log.v("update Schedule", cursor.getCount() + "row have updated");
			}				
			if (cursor != null) cursor.close();
			writer.close();
		}
	}
	
	/**
	 * Lists the schedules whose createdate equals the given string exactly. createdate is bound
	 * without a null check and must be non-null.
	 */
	public ArrayList<Schedule> getScheduleListByCreatedate(String createdate){
		ArrayList<Schedule> scheduleList = new ArrayList<Schedule>();
		SQLiteDatabase sqliteDatabase = this.helper.getReadableDatabase();
        Cursor cursor                 = null;
		if(sqliteDatabase != null){
            try {
				String sql = "select * from schedule_table where createdate=?";
				cursor     = sqliteDatabase.rawQuery(sql, new String[] { createdate });
				if( cursor != null ) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						Schedule schedule = new Schedule();
						// Columns by position: 0 id, 1 starttime and 2 endtime as longs, 3
						// createdate, 4 subject, 5 place, 6 content, 7 notifytype, 8 repeattype
						// and 9 notifytime as ints, 10 starthour, 11 iscreator, 12 isowner, 13
						// rightdetail, 14 creator, 15 owner, 16 eventId, 17 share, 18
						// shareUserName.
						schedule.setId( cursor.getString(0) );
						schedule.setStartTime( cursor.getLong(1) );
						schedule.setEndTime( cursor.getLong(2) );
						schedule.setCreatetime( cursor.getString(3) );
						schedule.setSubject( cursor.getString(4) );
						schedule.setPlace(cursor.getString(5));
						schedule.setContent( cursor.getString(6) );
						schedule.setNotifyType( cursor.getString(7) );
						schedule.setRepeatType( cursor.getInt(8) );
						schedule.setNotifyTime( cursor.getInt(9) );
						schedule.setStartHour( cursor.getString(10) );
						schedule.setIsCreator( cursor.getInt(11)==1?true:false );
						schedule.setIsOwner( cursor.getInt(12)==1?true:false );
						schedule.setRightDetail(cursor.getString(13));
						schedule.setCreator( cursor.getString(14) );
						schedule.setOwner( cursor.getString(15) );
						schedule.setEventId( cursor.getString(16) );
						schedule.setShare( cursor.getString(17) );
						schedule.setShareUserName(cursor.getString(18));
						scheduleList.add(schedule);
						cursor.moveToNext();
					} 
				} 
				sqliteDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
                if( cursor != null && !cursor.isClosed() ) {
                    cursor.close();
                }
			}
		}
		return scheduleList;
	}
	
	/**
	 * Returns null when no schedule has this id. If several rows match, the last one read is
	 * returned.
	 */
	public Schedule getScheduleById(String schedule_id){
		SQLiteDatabase sqliteDatabase = this.helper.getReadableDatabase();
		Schedule schedule = null;
        Cursor cursor = null;
		if(sqliteDatabase != null){
            try {
				String sql = "select * from schedule_table where id=?";
				cursor     = sqliteDatabase.rawQuery(sql, new String[] { schedule_id });
				
				if( cursor != null ) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						schedule = new Schedule();
						schedule.setId( cursor.getString(0) );
						schedule.setStartTime( cursor.getLong(1) );
						schedule.setEndTime( cursor.getLong(2) );
						schedule.setCreatetime( cursor.getString(3) );
						schedule.setSubject( cursor.getString(4) );
						schedule.setPlace(cursor.getString(5));
						schedule.setContent( cursor.getString(6) );
						schedule.setNotifyType( cursor.getString(7) );
						schedule.setRepeatType( cursor.getInt(8) );
						schedule.setNotifyTime( cursor.getInt(9) );
						schedule.setStartHour( cursor.getString(10) );
						schedule.setIsCreator( cursor.getInt(11)==1?true:false );
						schedule.setIsOwner( cursor.getInt(12)==1?true:false );
						schedule.setRightDetail(cursor.getString(13));
						schedule.setCreator( cursor.getString(14) );
						schedule.setOwner( cursor.getString(15) );
						schedule.setEventId( cursor.getString(16) );
						schedule.setShare( cursor.getString(17) );
						schedule.setShareUserName(cursor.getString(18));
						cursor.moveToNext();
					} 
				} 
				sqliteDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
                if( cursor != null && !cursor.isClosed() ) {
                    cursor.close();
                }
			}
		}
		return schedule;
	}
	
	/**
	 * Deletes one schedule by id. The DELETE only runs when the cursor is first filled, and the
	 * getCount call in the log line triggers that, so that call must stay.
	 */
	public void deleteScheduleById(String scheduleId){
		SQLiteDatabase writer = this.helper.getWritableDatabase();
		if(writer != null){
			String sql = "delete from schedule_table where id=?";
			Cursor cursor = writer.rawQuery(sql, new String[]{ scheduleId });
			Log.i("deleteScheduleById:", cursor.getCount() + " record has delete");
			writer.close();
		}
	}
	
	/**
	 * Stores one month and date pair. Several rows can share a month, which
	 * getScheduleeventListByMonth returns together.
	 */
	public void insertscheduleEvent(ScheduleEvent se) {
		ContentValues values = new ContentValues();
		SQLiteDatabase writer = this.helper.getWritableDatabase();
		if(se != null && writer != null){
			values.put("month", se.getMonth());
			values.put("date", se.getDate());
			
			writer.insert("scheduleevent_table", null, values);
			writer.close();
		}
	}
	
	/**
	 * Matches on month, so every row of that month receives the same date value.
	 */
	public void updatescheduleEvent(ScheduleEvent se) {
		ContentValues values = new ContentValues();
		SQLiteDatabase writer = this.helper.getWritableDatabase();
		if(se != null && writer != null){
			values.put("month", se.getMonth());
			values.put("date", se.getDate());
			
			writer.update("scheduleevent_table", values, "month=?", 
					new String[]{ se.getMonth() } );
			writer.close();
		}
	}
	
	/**
	 * Returns the events of one month in storage order. Columns are 0 month and 1 date.
	 */
	public ArrayList<ScheduleEvent> getScheduleeventListByMonth(String month) {
		ArrayList<ScheduleEvent> sceList = new ArrayList<ScheduleEvent>();
		SQLiteDatabase sqliteDatabase = this.helper.getReadableDatabase();
        Cursor cursor                 = null;
		if(sqliteDatabase != null){
            try {
				String sql = "select * from scheduleevent_table where month=?";
				cursor     = sqliteDatabase.rawQuery(sql, new String[] { month });
				if( cursor != null ) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						ScheduleEvent se = new ScheduleEvent();
						se.setMonth( cursor.getString(0) );
						se.setDate( cursor.getString(1) );
						sceList.add(se);
						cursor.moveToNext();
					} 
				} 
				sqliteDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
                if( cursor != null && !cursor.isClosed() ) {
                    cursor.close();
                }
			}
		}
		return sceList;
	}
	
	/**
	 * Returns the event whose date equals the given string. If several rows share the date, the
	 * last one read is returned.
	 */
	public ScheduleEvent getScheduleEventByDate(String date) {
		SQLiteDatabase sqliteDatabase = this.helper.getReadableDatabase();
		ScheduleEvent se = null;
        Cursor cursor    = null;
		if(sqliteDatabase != null){
            try {
				String sql = "select * from scheduleevent_table where date=?";
				cursor     = sqliteDatabase.rawQuery(sql, new String[] { date });
				
				if( cursor != null ) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						se = new ScheduleEvent();
						se.setMonth( cursor.getString(0) );
						se.setDate( cursor.getString(1) );
						cursor.moveToNext();
					} 
				} 
				sqliteDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
                if( cursor != null && !cursor.isClosed() ) {
                    cursor.close();
                }
			}
		}
		return se;
	}

	/**
	 * Inserts name and email pairs in one transaction. Duplicates are not filtered, so repeated
	 * searches can store the same pair more than once, unless the table's own constraints reject
	 * the copy.
	 */
	public void insertAddressBookSearchWithTransaction(
			List<AddressBookSearch> abslist) {
		ContentValues values = new ContentValues();
		SQLiteDatabase writer = this.helper.getWritableDatabase();
		if( writer != null && abslist != null) {
			try {
				writer.beginTransaction();
				for( int index = 0; index < abslist.size(); index++ ) {
					AddressBookSearch abs = abslist.get(index);
					if( abs != null ) {
						values.put("name", abs.getName());
						values.put("email", abs.getEmail());
						writer.insert("addressbooksearch_table", null, values);
					}
				}
				writer.setTransactionSuccessful();				
			} finally {
				writer.endTransaction();
			}
			writer.close();
		}
		
	}
	
	/**
	 * Returns null when no row has this email. Columns are 0 name and 1 email, and the last
	 * matching row wins.
	 */
	public AddressBookSearch getAddressBookSearchByEmail(String email) {
		SQLiteDatabase sqliteDatabase = this.helper.getReadableDatabase();
		AddressBookSearch abs = null;
        Cursor cursor         = null;
		if(sqliteDatabase != null){
            try {
				String sql = "select * from addressbooksearch_table where email=?";
				cursor     = sqliteDatabase.rawQuery(sql, new String[] { email });
				
				if( cursor != null ) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						abs = new AddressBookSearch();
						abs.setName( cursor.getString(0) );
						abs.setEmail( cursor.getString(1) );
						cursor.moveToNext();
					} 
				} 
				sqliteDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
                if( cursor != null && !cursor.isClosed() ) {
                    cursor.close();
                }
			}
		}
		return abs;
	}
	
	/**
	 * Builds display strings for every stored search result, skipping rows with a null email. The
	 * database is closed in finally on every path.
	 */
	public List<String> listAllEmailsInLocal() {
		List<String> emailList = new ArrayList<String>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.helper.getReadableDatabase();
			
			if( emailList != null && db != null ) {
				
				cursor = db.query("addressbooksearch_table", null, null, null, null, null, null);
				if( cursor != null ) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						// For a name N and a bare address A, the result is "N" <A>. A value
						// already holding <A> also becomes "N" <A>. A value containing [ or ] but
						// no angle brackets is added unchanged.
						String s = cursor.getString(1);
						if (s != null) {
							// Bare addresses become "name" <address>; addresses already in angle brackets get the name prefixed
							if( s.indexOf("<") == -1 && s.indexOf(">") == -1 && s.indexOf("[") == -1 && s.indexOf("]") == -1 ) {
								s = "\""+cursor.getString(0)+"\" <"+cursor.getString(1)+">";
							} else if( s.indexOf("<") >= 0 && s.indexOf(">") > 0 ) {
								s = "\""+cursor.getString(0)+"\" "+cursor.getString(1);
							}
							emailList.add(s);
						}
						cursor.moveToNext();
					}
				}
			}
			
		} catch (SQLException e) {
			Log.v("TMAndroid", "TMSqliteOpenHelper listAllEmailsInLocal", e );
		} finally {
			if( cursor != null && !cursor.isClosed() ) {
				cursor.close();
			}
			if( db != null ) {
				db.close();
			}
		}
		
		return emailList;
	}
	
	/**
	 * 存储域名跟服务器的配置
	 * @param domain
	 * @param serverurl
	 */
	public void saveServerUrl(String domain, String serverurl) {
		// Null or empty arguments are ignored, so the table never receives a blank domain or URL.
		if( domain == null || domain.length() < 1 || serverurl == null || serverurl.length() < 1 )
			return;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ContentValues values = new ContentValues(); 	
		
		try {
			db = this.helper.getWritableDatabase();
			if( db != null ) {
				// Updates the URL when a row for the domain exists and inserts one otherwise, so
				// each domain is meant to keep a single row.
				cursor = db.query("request_server_conf", new String[] {"serverurl"}, "domain=?", new String[] {domain}, null, null, null);
				if( cursor != null && cursor.getCount() > 0 ) {
					values.put("serverurl", serverurl);
					int count = db.update("request_server_conf", values, "domain=?", new String[] {domain});
					Log.e("", "update serverurl count["+count+"]");
				} else {
					values.put("domain", domain);
					values.put("serverurl", serverurl);
					long id = db.insert("request_server_conf", null, values);
					Log.e("", "insert serverurl id["+id+"]");
				}
			}
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
			if( db != null ) {
				db.close();
			}
		}
			
	}
	
	/**
	 * 得到域名对应的服务器
	 * @param domain
	 * @return
	 */
	public String getServerUrlByDomain(String domain) {
		// The empty string, not null, signals that no URL is known, so callers can test with
		// length or equals.
		String serverurl = "";
		Log.e("", "getServerUrlByDomain domain[ "+domain+"]");
		// Domains shorter than two characters return the empty string without querying the table.
		if(domain == null || domain.length() <= 1) {
			return serverurl;
		}
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.helper.getReadableDatabase();
			if( db != null ) {
				cursor = db.query("request_server_conf", new String[] {"serverurl"}, "domain=?", new String[] {domain}, null, null, null);
				// moveToFirst returns false on an empty result, so serverurl keeps its empty
				// default when the domain has no row.
				if( cursor != null && cursor.moveToFirst() ) {
					serverurl = cursor.getString(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
		
		return serverurl;
	}
}

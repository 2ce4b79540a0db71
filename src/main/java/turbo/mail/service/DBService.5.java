package turbo.mail.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import turbo.mail.MyApplication;
import turbo.mail.db.TMSQLiteOpenHelper;
import turbo.mail.entity.AddressFolder;
import turbo.mail.entity.BookMark;
import turbo.mail.entity.BookMarkFolder;
import turbo.mail.entity.CommonContact;

/**
 * 用于对sqlite中的数据进行处理
 * 
 */
public class DBService {

	private TMSQLiteOpenHelper helper = null;
	private MyApplication myApplication = null;


	/**
	 * Each field is written under the column name that the readers below read back by position, so
	 * adding or moving a column changes both sides.
	 */
	public void insertAddressFolder(AddressFolder addressFolder) {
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
					// insert() reports a failed insert as -1 rather than throwing, so a rejected
					// row is dropped silently here.
					db.insert("address_folder_table", null, values);
					db.close();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removes every row of the folder table, because the where clause is null; count is the number
	 * of rows removed.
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
		 * The row is matched on its own fullid, which is also written back unchanged, so a folder
		 * keeps its key across updates. If no row has that fullid, nothing is inserted.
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
		 * Returns the folders whose parentfullid and foldertype both match, in table order. The
		 * list is empty when nothing matches, when parentfullid is null, or when the query throws
		 * SQLException.
		 */
		public List<AddressFolder> getAddressFolderByParentfullidandFoldertype(
				String parentfullid, String foldertype) {
			SQLiteDatabase db = null;
			ArrayList<AddressFolder> listAddressfolder = new ArrayList<AddressFolder>();
			AddressFolder addressfolder = null;
			Cursor cursor = null;
			String sql = "";
			String[] columns = null;
			try {
				db = helper.getReadableDatabase();
				if (parentfullid != null && db != null) {
					// "select *" makes the getString indexes below depend on the physical column
					// order of address_folder_table: 0 curfoldertype through 7 haschildnodes.
					sql = "select * from address_folder_table where parentfullid=? and foldertype=?";
					columns = new String[] {parentfullid,foldertype};
					cursor = db.rawQuery(sql, columns);
					if (cursor != null) {
						// On an empty cursor moveToFirst leaves it after the last row, so the loop
						// body never runs.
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
				return listAddressfolder;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return listAddressfolder;
		}
		
		
		/**
		 * Returns null when no row has this fullid. If several rows share it, each one overwrites
		 * the previous object, so the last row read is the one returned.
		 */
		public AddressFolder getAddressFolderByFullid(
				String fullid) {
			SQLiteDatabase db = null;
			
			AddressFolder addressfolder = null;
			Cursor cursor = null;
			try {
				db = helper.getReadableDatabase();
				if (fullid != null && db != null) {
						// A null column list returns every column, so the indexes below follow the
						// table's column order, just as with "select *".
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
		 * Looks up by email and returns the last matching row, or null if there is none. Columns
		 * are read by position: 0 email, 1 name, 2 contact_time, 3 number.
		 */
		public CommonContact getContactByEmail(String email){
			SQLiteDatabase db = null;
			
			CommonContact contact = null;
			Cursor cursor = null;
			String[] columns = null;
			try {
				db = helper.getReadableDatabase();
				if (email != null && db != null) {
					columns = new String[] { email };
					cursor = db.query("commoncontact_table", null, "email=?", columns, null, null, null);
					
					if (cursor != null) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							contact = new CommonContact();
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
			// One ContentValues is reused for every row. This works because all four keys are put
			// again on each pass, so no value carries over from the previous contact.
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
							db.insert("commoncontact_table", null, values);
						}
					}
					// A row that insert() rejects returns -1 without throwing, so the transaction
					// still commits the rows that succeeded.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.close();
			}
		}
		/**
		 * Rows are matched by name, not by email, so every stored row with that name takes this
		 * contact's email, time and number. A contact with no matching name changes nothing and is
		 * not inserted.
		 */
		public void updateCommonConcactWithTransaction(
				List<CommonContact> contactlist) {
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
		SQLiteDatabase db = null;
		List<String> emails = new ArrayList<String>();
		String email_user = null;
		String email_domin = null;
		String email = null;
		Cursor cursor = null;

		try {
			db = helper.getReadableDatabase();
			if (emails != null && db != null) {
				
				
				// Grouping by email with "select all columns" lets SQLite take the name and time
				// from any row of the group. The order of the groups follows contact_time desc.
				cursor = db.query("commoncontact_table", null, null, null, "email",
						null, "contact_time desc");
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						email_user = cursor.getString(1);
						email_domin = cursor.getString(0);
						// String concatenation never yields null: a null name becomes the text
						// "null", so the check below always passes.
						email = email_user + " " + email_domin;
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
	 * Deletes only the folder row itself; bookmarks and child folders that point to it are left in
	 * place.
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
	 * Deletes the direct children of pid only; grandchildren remain.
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
	 * The row is matched by folderid, which is also written back, so the key stays the same.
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
	 * Columns are read by position: 0 folderid, 1 foldername, 2 hasChildNodes, 3 moveflag, 4 pid.
	 * Returns null if nothing matches; if several rows match, the last one read is returned.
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
	 * Returns the direct children of pid in table order. The list is empty when nothing matches,
	 * when pid is null, or on SQLException.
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
	 * Removes a single bookmark by its id; the folder it belongs to is not touched.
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
	 * Removes every bookmark stored in the given folder, not the folder row itself.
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
	 * Each bookmark is matched on its own id, so one whose id is not stored is skipped rather than
	 * inserted. All the updates are committed together at the end of the loop.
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

}

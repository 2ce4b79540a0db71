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
import turbo.mail.entity.BookMark;
import turbo.mail.entity.Bulletin;
import turbo.mail.entity.NetDisk;
import turbo.mail.entity.NetDiskFolder;

/**
* 自定义DB设计
*/
public class DBService {

	private MyApplication myApplication = null;
	private TMSQLiteOpenHelper helper = null;

	/**
	 * Returns the bookmark whose id matches, or null if none does or folderid is null. If several
	 * rows match, the loop overwrites the result each time, so the last row read is returned.
	 */
	public BookMark getBookMarkByFolderid(String folderid) {
		BookMark bookMark = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (folderid != null && db != null) {
				cursor = db.query("bookmark_table", null, "id=?",
						new String[] { folderid }, null, null, null);
				if (cursor != null) {
					// On an empty result moveToFirst leaves the cursor after the last row, so the
					// loop body never runs.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						bookMark = new BookMark();
						// Column indexes 0 to 4 follow the column order of bookmark_table as the
						// helper creates it. Reordering that schema silently shifts these fields.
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
			Log.v("TMAndroid", "TMSqliteOpenHelper getBookMarkByFolderid", e);
		} finally {
			// The cursor is closed here even when the query fails partway, so it is not leaked on
			// the error path.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bookMark;
	}


	/**
	 * Returns every bookmark in the folder. The result is an empty list, never null, when folderid
	 * is null or no rows match.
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
			values.put("fullid", netdiskfolder.getFullid());
			values.put("parentfullid", netdiskfolder.getParentfullid());
			values.put("foldername", netdiskfolder.getFoldername());
			values.put("fullname", netdiskfolder.getFullname());
			values.put("hasChildNodes", netdiskfolder.getHasChildNodes());
			values.put("isShared", netdiskfolder.getIsShared());
			values.put("pathtype", netdiskfolder.getPathtype());
			values.put("open", netdiskfolder.getOpen());
			Log.v("foldername", netdiskfolder.getFoldername());
			// The ContentValues keys are column names, so the order of the put calls does not
			// matter here. It does matter for the index-based reads below.
			db.insert("netdisk_folder_table", null, values);
			db.close();
		}
	}

	
	/**
	 * All columns are rewritten, including fullid. The row is located by the object's current
	 * fullid, so changing fullid on the object means no existing row matches and nothing is
	 * updated.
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
	 * Returns the folder with this fullid, or null if there is none. With duplicate fullids, the
	 * last row read wins.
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
						netdiskfolder.setFullid(cursor.getString(0));
						netdiskfolder.setParentfullid(cursor.getString(1));
						netdiskfolder.setFoldername(cursor.getString(2));
						netdiskfolder.setFullname(cursor.getString(3));
						netdiskfolder.setHasChildNodes(cursor.getString(4));
						netdiskfolder.setIsShared(cursor.getString(5));
						// Index 6 is read as open and index 7 as pathtype. This follows the
						// table's column order, not the order of the put calls in
						// insertNetDiskFolder.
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
	 * Returns a single child folder of the parent with the given path type, or null. If several
	 * match, the last one read is returned.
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
				// Checking the count first skips the loop when there are no rows. The list methods
				// get the same effect from isAfterLast.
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
	 * Returns every folder whose fullid matches. The list is empty, not null, for a null fullid.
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
	 * An empty pathtype means no path-type filter, so every child of parentfullid is returned. A
	 * null pathtype returns an empty list without querying.
	 */
	public List<NetDiskFolder> getNetDiskFolderListByParentfullid(String parentfullid, String pathtype) {
		List<NetDiskFolder> listNetDiskFolder = new ArrayList<NetDiskFolder>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (parentfullid != null && pathtype != null && db != null) {
				String sql = "select * from netdisk_folder_table where parentfullid=? and pathtype=?";
				// The two-argument SQL is replaced, so the bind array must shrink to one element
				// to match its single placeholder.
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
			// Rows are matched on the object's id, which is also rewritten with the same value.
			db.update("netdisk_table", values, "id=?",
					new String[] { netdisk.getId() });
			db.close();
		}
	}

	
	/**
	 * Despite the parameter name, the lookup is on netdisk_table.id. It returns null when nothing
	 * matches, and the last row read when several do.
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
						// Indexes 0 to 9 follow the column order of netdisk_table and must stay in
						// step with its schema.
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
	 * Lists the files whose curpath equals fullid. An empty pathtype drops the netdisktype filter,
	 * and a null pathtype returns an empty list.
	 */
	public List<NetDisk> getNetDiskListByFullid(String fullid, String pathtype) {
		List<NetDisk> listNetDisk = new ArrayList<NetDisk>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (fullid != null && pathtype != null && db != null) {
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
	 * Inserts all bulletins in one transaction: either every non-null bulletin is committed or
	 * none is. Null entries are skipped.
	 */
	public void insertBulletinWithTransaction(List<Bulletin> bulletinlist) {
		// A single ContentValues is reused for every row. This works because each iteration puts
		// the same full set of keys, overwriting the previous row's values. A field added for only
		// some rows would leak into later ones.
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && bulletinlist != null) {
			try {
				// 申明事务开始
				db.beginTransaction();

				for (int i = 0; i < bulletinlist.size(); i++) {
					Bulletin bulletin = bulletinlist.get(i);
					if(bulletin != null){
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
					// The insert return value is not checked. A failed row insert does not stop
					// the loop, and the transaction is still marked successful.
					db.insert("bulletin_table", null, values);
					}
				}
				// If anything above throws, this line is skipped, so endTransaction rolls back all
				// the inserts.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// The handle is closed only after endTransaction. Closing it earlier would abandon the
			// open transaction.
			db.close();
		}
	}

}

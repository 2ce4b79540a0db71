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
import turbo.mail.entity.Bulletin;
import turbo.mail.entity.BulletinType;
import turbo.mail.entity.Note;

public class DBService {
	private TMSQLiteOpenHelper helper = null;
	private MyApplication myApplication = null;

	/**
	 * Writes only attachlist and content, leaving the other bulletin columns untouched.
	 */
	public void updateBulletinAttachesAndContent(Bulletin bulletin) {
		String sql = "update bulletin_table set attachlist=?,content=? where id=?";
		SQLiteDatabase db = helper.getWritableDatabase();
		if (bulletin != null && db != null) {
			Log.v("bulletin.getAttachlist()",bulletin.getAttachlist());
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
			db.close();
		}
	}

	public void updateBulletinWithTransaction(List<Bulletin> bulletinlist) {
		// One ContentValues is reused for every bulletin. Each pass overwrites all twenty keys
		// before update, so no value carries over from the previous bulletin. attachlist and
		// content are not in the set, so this update leaves those columns unchanged.
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && bulletinlist != null) {
			try {
				// All updates commit together. If any update throws before
				// setTransactionSuccessful, endTransaction in the finally block rolls the whole
				// batch back.
				db.beginTransaction();
				Bulletin bulletin;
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
						// The id column is also written, with its own value, because the row is
						// matched by that same id.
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

	public Bulletin getBulletinById(String id) {
		Bulletin bulletin = null;
		Cursor cursor = null;

		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			if (id != null && db != null) {
				cursor = db.query("bulletin_table", null, "id=?",
						new String[] { id }, null, null, null);
				if (cursor != null) {
					// If several rows share the id, each pass builds a new Bulletin and only the
					// last row is returned. With no match, null is returned.
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						bulletin = new Bulletin();
						// Columns are read by position from a query with no projection, so indices
						// 0 to 21 must follow the column order of bulletin_table. Adding or
						// reordering columns in the table shifts every field after the change.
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

				// The database is closed only after the cursor has been fully read. The cursor
				// itself is closed in the finally block.
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed here on every path, including when the query throws.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bulletin;

	}

	public List<Bulletin> getBulletinListById(String id) {
		// Returns an empty list, never null, for a null id, a missing row or a failed query.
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
						// The same positional mapping as getBulletinById. It must stay in step
						// with the table's column order.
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

	public List<Bulletin> getBulletinListByTypeAndLimit(String type,
			String start, String end) {
		// Returns an empty list, never null, when type is null or the query fails.
		List<Bulletin> bulletinlist = new ArrayList<Bulletin>();
		Cursor cursor = null;
		// LIMIT takes an offset, then a row count, so "end" is a count and not an end index. For
		// example start "20" and end "10" return rows 21 to 30 of the newest-first order.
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
						// Positional mapping over "select *", so the index order must match
						// bulletin_table.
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

	public List<Bulletin> getBulletinListBySubtypeAndLimit(String subtype,
			String start, String end) {
		// Returns an empty list, never null, when subtype is null or the query fails.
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
						// Positional mapping over "select *", so the index order must match
						// bulletin_table.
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

	public int getBulletinInTypeCount(String type) {
		int count = 0;
		SQLiteDatabase db;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			if (type != null && db != null) {
				// count(*) always yields exactly one row, so moving to the first row and reading
				// column 0 is valid even for a type with no bulletins.
				cursor = db
						.rawQuery(
								"select count(*) from bulletin_table where type=?",
								new String[] { type });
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
		// Returns 0 for a null type or on SQLException.
		return count;
	}

	public void insertBulletinTypeWithTransaction(List<BulletinType> icl) {
		// The reused ContentValues gets both keys overwritten on each pass, so every insert
		// carries only the current type.
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && icl != null) {
			// beginTransaction is called outside the try, so endTransaction runs only after a
			// transaction has actually started. Any failing insert undoes the whole list.
			db.beginTransaction();
			try {
				BulletinType ic;
				for (int i = 0, length = icl.size(); i < length; i++) {
					ic = icl.get(i);
					if (ic != null) {
						cv.put("id", ic.getId());
						cv.put("name", ic.getName());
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

	public void updateBulletinTypeWithTransaction(List<BulletinType> icl) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && icl != null) {
			// Same ordering as the insert: the transaction starts before the try that ends it.
			db.beginTransaction();
			try {
				BulletinType ic;
				for (int i = 0, length = icl.size(); i < length; i++) {
					ic = icl.get(i);
					if (ic != null) {
						cv.put("id", ic.getId());
						cv.put("name", ic.getName());
						db.update("bulletin_type_table", cv, "id=?",
								new String[] { ic.getId() });
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}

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
						// With duplicate ids, the last matching row wins. Null is returned when
						// nothing matches or when id is null.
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

	public List<BulletinType> getBulletinTypeList() {
		// Every row of bulletin_type_table, in the database's default row order, since no ORDER BY
		// is given.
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

	public void insertNote(Note note) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && note != null) {
			// The note's id is stored explicitly, so the caller chooses the key.
			cv.put("id", note.getId());
			cv.put("type", note.getNotetype());
			cv.put("createdate", note.getNote_createtime());
			cv.put("content", note.getNotecontent());
			db.insert("note_table", null, cv);
			db.close();
		}
	}

	public void deleteNote(String id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (id != null && db != null) {
			// The log reports the number of rows removed, which is 0 when no note has this id.
			int i = db.delete("note_table", "id=?", new String[] { id });
			Log.i("deleteNote:", i + " record has delete");
			db.close();
		}
	}

	public void updateNote(Note note) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null && note != null) {
			// Rewrites all four columns of the note whose id matches. When no row matches, nothing
			// is written.
			cv.put("id", note.getId());
			cv.put("type", note.getNotetype());
			cv.put("createdate", note.getNote_createtime());
			cv.put("content", note.getNotecontent());
			db.update("note_table", cv, "id=?",
					new String[] { note.getId() });
			db.close();
		}
	}

	public ArrayList<Note> getNoteListByCreatedateandLimit(String start,
			String limit) {
		ArrayList<Note> al = new ArrayList<Note>();
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db != null) {
			try {
				// The two bound values are an offset and a row count. For example start "0" and
				// limit "15" give the 15 newest notes by createdate.
				String sql = "select * from note_table order by createdate desc limit ?,?";
				cursor = db.rawQuery(sql, new String[] { start,
						limit });
				if (cursor != null) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						Note noteTemp = new Note();
						// Positions 0 to 3 are taken as id, type, createdate and content, so they
						// depend on the column order of note_table.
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
	 * Returns an empty list for a null string.
	 */
	public ArrayList<Note> getNoteListByTypeOrContentInFuzzy(String s) {
		ArrayList<Note> al = new ArrayList<Note>();
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db != null && s != null) {
			// Both placeholders get the same text and are matched with LIKE. The caller's string
			// is the whole pattern, so it must carry its own % or _ wildcards to match a
			// substring. For example "%tea%" matches any type or content containing "tea".
			String sql = "select * from note_table where type like ? or content like ? order by createdate desc";
			Cursor cursor = db.rawQuery(sql, new String[] { s, s });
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
		}
		return al;
	}

	public int getNoteCount() {
		int i = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		if (db != null) {
			try {
				// count(id) skips rows whose id is NULL, so it can be lower than the number of
				// rows.
				String sql = "select count(id) from note_table";
				cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					cursor.moveToFirst();
					i = cursor.getInt(0);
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
		return i;
	}

}

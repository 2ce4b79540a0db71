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
import turbo.mail.entity.AddressBookSearch;
import turbo.mail.entity.Note;
import turbo.mail.entity.Schedule;
import turbo.mail.entity.ScheduleEvent;

public class DBService{

	private MyApplication myApplication = null;
	private TMSQLiteOpenHelper helper = null;


	/**
	 * Returns null when noteid is null, when no row matches, or when the query throws. With
	 * duplicate ids the last row read is returned.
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
						// Indexes assume the note_table column order id, type, create time,
						// content.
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
	 * Booleans are written as 1/0 so the readers can test them with getInt(...)==1.
	 */
	public void insertschedule(Schedule schedule){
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
			
			writer.insert("schedule_table", null, values);
			writer.close();
		}
	}
	
	/**
	 * Rewrites every column, including id itself, on the row whose id equals schedule.getId(). A
	 * schedule with no stored row changes nothing.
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
	
	public void updateScheduleInNotifytype(Schedule schedule) {
		String sql = "update schedule_table set notifytype=? where id=?";
		SQLiteDatabase writer = this.helper.getWritableDatabase();
		if(writer != null && schedule != null){
			Cursor cursor = writer.rawQuery(sql, new String[]{ schedule.getNotifyType(), schedule.getId() });
			if( cursor != null && cursor.getCount() > 0 ) {
				Log.v("update Schedule", cursor.getCount() + "row have updated");
			}				
			writer.close();
		}
	}
	
	/**
	 * The list is never null; if the query fails partway, the rows read before the failure are
	 * still returned.
	 */
	public ArrayList<Schedule> getScheduleListByStarthour(String starthour){
		ArrayList<Schedule> scheduleList = new ArrayList<Schedule>();
		SQLiteDatabase sqliteDatabase = this.helper.getReadableDatabase();
        Cursor cursor                 = null;
		if(sqliteDatabase != null){
            try {
				// The argument is matched against the createdate column. A date with no schedules
				// yields an empty list, never null.
				String sql = "select * from schedule_table where createdate=?";
				cursor     = sqliteDatabase.rawQuery(sql, new String[] { starthour });
				if( cursor != null ) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						Schedule schedule = new Schedule();
						// Column indexes follow the table's column order, not the order used when
						// writing in insertschedule. That is why notifytype is read from 7 and
						// notifytime from 9. Changing the table layout means changing every index
						// here and in getScheduleById.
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
						// Flags are stored as 1/0 by insertschedule. Only 1 reads back as true;
						// any other stored value reads as false.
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
	 * Returns null when no row matches; if several rows share the id, the last one read wins
	 * because each pass replaces the object.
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
	 * Stores one month/date pair; no check is made for an existing row with the same month.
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
	 * Rows are keyed by month, so every row of that month receives this event's date. A month with
	 * no row is not inserted here; use insertscheduleEvent for that.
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
	 * Returns every event row for the month in table order; an unknown month gives an empty list.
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
	 * With several rows for one date, the last row read is returned; with none, null.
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
	 * All rows go in one transaction. If any insert throws before setTransactionSuccessful,
	 * endTransaction in the finally block rolls the whole batch back. A null list writes nothing,
	 * and null entries in it are skipped.
	 */
	public void insertAddressBookSearchWithTransaction(
			List<AddressBookSearch> abslist) {
		// One ContentValues is reused for every row. This works only because each pass overwrites
		// both keys, name and email. A new column added for some rows only would leak into later
		// rows.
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
	 * Looks up by exact email text; with duplicates the last row read is returned, with none null.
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
	 * Builds display strings from column 0 (name) and column 1 (email). Rows whose email is null
	 * are left out, and an empty table gives an empty list.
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
		// Null or empty domain or URL is ignored, so no half-filled row is ever stored.
		if( domain == null || domain.length() < 1 || serverurl == null || serverurl.length() < 1 )
			return;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ContentValues values = new ContentValues(); 	
		
		try {
			db = this.helper.getWritableDatabase();
			if( db != null ) {
				// Acts as an upsert: if a row for the domain exists its URL is replaced, otherwise
				// a new domain/URL row is inserted. This keeps one URL per domain as long as
				// callers only write through here.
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
		String serverurl = "";
		Log.e("", "getServerUrlByDomain domain[ "+domain+"]");
		if(domain == null || domain.length() <= 1) {
			return serverurl;
		}
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.helper.getReadableDatabase();
			if( db != null ) {
				cursor = db.query("request_server_conf", new String[] {"serverurl"}, "domain=?", new String[] {domain}, null, null, null);
				// moveToFirst returns false on an empty result, so the "" default is kept.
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

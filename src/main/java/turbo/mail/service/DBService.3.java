package turbo.mail.service;

import android.content.ContentValues;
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
import turbo.mail.entity.MessageFolder;
import turbo.mail.entity.TMessage;
import turbo.mail.util.Utils;

/**
 * Data access for the message and folder tables. Each method gets a database from helper and
 * closes it before it returns. helper and myApplication start as null and are used without any
 * null check.
 */
public class DBService {

	private TMSQLiteOpenHelper helper = null;
	/**
	 * Shared by the cutoff formatting and the row parsing, so every stored messagedate is expected
	 * in this layout.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private MyApplication myApplication = null;	
	
	public void deleteMessageBysometime(int timeslot)
	{
		Cursor cursor = null;
		try
		{
			Calendar currTime = Calendar.getInstance();
			// Moves the cutoff back by timeslot days from now; with timeslot 7 on the 10th,
			// messages dated before the 3rd at the current time of day are removed.
			currTime.add(Calendar.DAY_OF_YEAR, -timeslot);
			Log.v("currtime",currTime.getTime().toLocaleString());
			String comparetime = dateFormat.format((new Date(currTime.getTimeInMillis())));
			Log.v("comparetime", comparetime);
			SQLiteDatabase db = helper.getReadableDatabase();			
			if(db != null)
			{			
				// Attachment folders are removed first, while the ids of the old rows can still be
				// read; once deleteMessageIndifftime runs those ids are gone.
				cursor = db.rawQuery("select id,messagedate from message_table", null);						
				if (cursor != null)
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						// Every messagedate must match "yyyy-MM-dd HH:mm:ss"; a single unparsable
						// value ends the loop with a ParseException, and the row delete below is
						// then skipped.
						Date daaa = dateFormat.parse(cursor.getString(1));
						
						Long test = daaa.getTime();
						if(test < currTime.getTimeInMillis())
						{
							deleteAttachByid(cursor.getString(0));
						}
						cursor.moveToNext();
					}
				}
				// deleteMessageIndifftime opens and closes its own writable handle while this
				// method still holds the readable one, which is closed only afterwards.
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
	
	
	public void deleteMessageById(String messageid)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		int deleteRowCount = 0;
		if(messageid != null && db != null)
		{
			// The attachment folder is removed before the row, while the id still names a stored
			// message.
			deleteAttachByid(messageid);
			deleteRowCount = db.delete("message_table","id=?",new String[]{messageid});
			db.close();
			Log.i("deleteMessageById:", deleteRowCount +" record has delete");
		}
	}
	
	public void deleteMessage()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		int deleteRowCount = 0;
		if(db != null)
		{
			// Removes every message row but leaves attachment folders on external storage.
			deleteRowCount = db.delete("message_table",null,null);
			db.close();
			Log.i("deleteMessage:", deleteRowCount +" record has delete");
		}		
	}
	
	public void deleteMessageIndifftime(String comparetime)
	{
		SQLiteDatabase db = helper.getWritableDatabase();		
		if(db != null)
		{
			// The cutoff is inlined into the SQL text, so it must keep the dateFormat layout;
			// Datetime() compares the stored and cutoff values as SQLite date strings, and a row
			// whose messagedate it cannot read yields NULL and is not deleted.
			String deletesql = "delete from message_table where Datetime(messagedate) < Datetime('"+comparetime+"')";
			// A delete statement returns no rows, so getCount() here does not report how many rows
			// were removed; the delete runs when the cursor is first read.
			Cursor deleteRowCursor = db.rawQuery(deletesql,null);			
			Log.i("deleteMessageIndifftime:", deleteRowCursor.getCount() +" record has delete");
			db.close();
		}
	}
	
	// Removes the attachment directory stored for the message on external storage
	public void deleteAttachByid(String id){
		try {
			if (myApplication.currentLoginAccount != null
					&& !myApplication.currentLoginAccount.equals("") && id != null) {
				String preuser = myApplication.currentLoginAccount.substring(0, myApplication.currentLoginAccount.indexOf("@"));
				if (preuser != null) {
					File file = new File(Environment.getExternalStorageDirectory()
							+ "/TMAndroid/" + preuser + "/" + id);
					if (file != null && file.exists()) {
						Utils.init().deleteDir(file);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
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
					// The loop keeps only the last matching row; with no match tmsg stays null.
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						// Columns are read by position, so this order must match the message_table
						// column order from TMSQLiteOpenHelper.
						tmsg = new TMessage();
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
		
	public void updateMessageWithTransaction(List<TMessage> tmsgList)
	{
		// One ContentValues is reused for every message; all sixteen keys are put each time, so no
		// value from an earlier message is carried over.
		ContentValues contentvalues = new ContentValues();
		
		SQLiteDatabase db = helper.getWritableDatabase();							
		if(tmsgList != null && db != null)
		{						
			// All updates commit together; if any update throws, endTransaction rolls them all
			// back. Messages with no matching id change nothing and add no rows.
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
						db.update("message_table", contentvalues, "id=?", new String[]{tmsg.getId()});							
					}
				}
				db.setTransactionSuccessful();
			}finally
			{
				db.endTransaction();
			}
			db.close();
			// Logs the size of the list, not the number of rows actually changed.
			Log.v("update message count", tmsgList.size()+"");
		}
	}
	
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
				// Dates are ordered as text, which is newest first only while every value uses the
				// zero-padded "yyyy-MM-dd HH:mm:ss" layout.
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
				// LIMIT ?,? takes an offset and a row count, so limitEnd is how many rows to
				// return, not the last row's index.
				String mesage_sql = "SELECT * FROM message_table WHERE mbtype=? order by messagedate DESC LIMIT ?,? ";
					// "unreadmail" is a virtual folder: unread messages of the configured source folder
					if("unreadmail".equals(mbtype)) {
						// Folder name and unread flag come from string resources and are placed
						// into the SQL text, so only the two limit arguments stay bound. This
						// needs MainActivity.instance to be set.
						mesage_sql = "SELECT * FROM message_table WHERE mbtype='"+MainActivity.instance.getResources().getString(R.string.unreadmail_folder_data_from)
								+"' and readFlag='"+MainActivity.instance.getResources().getString(R.string.unreadmail_folder_unread_flag)
								+"' order by messagedate DESC LIMIT ?,? ";
						cursor = db.rawQuery(mesage_sql, new String[]{ limitStart, limitEnd });
					} else {
						cursor = db.rawQuery(mesage_sql, new String[]{ mbtype, limitStart, limitEnd });
					}
				
				if(cursor != null)
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						TMessage tmsg = new TMessage();
						// Unlike listMessage, NULL columns become "" here, so callers get no null
						// fields.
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
			// The database is closed in finally here, so it is closed even when the query fails.
			if(db != null)
			{
				db.close();
			}
		}
		return tmsgList;
	}	
	
	public List<TMessage> listMessageInFuzzy(String inputString, String folder, String limitStart, String limitEnd)
	{
		List<TMessage> tmsgList = new ArrayList<TMessage>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String sql = null;
		// An empty folder name is treated like null and searches every folder.
		boolean hasFolder = folder != null && !"".equals(folder);
		
		if(hasFolder)
		{
			// Parameters are bound with no % wildcards added, so like matches a substring only
			// when the caller puts wildcards into inputString; the arguments below must follow
			// this placeholder order.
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
			if(db != null)
			{
				db.close();
			}
		}
		return tmsgList;
	}

	public List<TMessage> listMessageInFuzzy(String inputString,String limitStart, String limitEnd)
	{
		// Searches every folder.
		return listMessageInFuzzy(inputString,null, limitStart, limitEnd);
	}
	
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
			// An insert failure, such as an existing folder name under a unique constraint, is not
			// reported to the caller.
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
			// The folder name is both the key and a written value, so a folder cannot be renamed
			// through this method.
			db.update("message_folder_table", contentvalues, "foldername=?", new String[]{messageFolder.getFoldername()});
			db.close();
		}
	}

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
				// Returns null when no folder has that name; if several match, only the first is
				// read.
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					messageFolder = new MessageFolder();
					messageFolder.setFoldername(cursor.getString(0));
					messageFolder.setFolderdesc(cursor.getString(1));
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
	
}

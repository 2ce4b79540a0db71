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
import turbo.mail.entity.Account;
import turbo.mail.entity.Approve;
import turbo.mail.entity.EnterpriseAddressFolder;
import turbo.mail.entity.TMessage;

public class DBService
{

	private TMSQLiteOpenHelper helper = null;
	private MyApplication myApplication=null;

	/*
	enterprisetreorgfolder_table
	 */

	/**
	 * 根据父目录的fullid，查询出父目录下的==>企业通讯录==>文件夹<==信息==
	 * @param parentfullid
	 */
	public List<EnterpriseAddressFolder> getEnterpriseAddressFolderByParentFullId(String parentfullid) {
		// The result is never null; a null parentfullid or a query error gives an empty list.
		List<EnterpriseAddressFolder> enterpriseAddressFolders = new ArrayList<EnterpriseAddressFolder>();
		Cursor cursor = null;
		try {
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
						// Each row becomes a folder read by column position; an empty result
						// leaves the list empty rather than null.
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
					// The database is closed before the cursor; the finally block closes the
					// cursor afterwards, also when the query throws.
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
                    // fullid is expected to be unique; with duplicates the last row read wins, and
                    // null is returned when nothing matches.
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
        ContentValues cValues = new ContentValues();
        SQLiteDatabase db = null;
        db = helper.getWritableDatabase();
        // A null account writes nothing; db.insert returns -1 on failure rather than throwing, and
        // the log line is written either way.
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
        ContentValues cValues = new ContentValues();
        SQLiteDatabase db = null;
        db = helper.getWritableDatabase();
        if (account != null&& db != null) {
            cValues.put("uid", account.getUid());
            cValues.put("pwd", account.getPwd());
            cValues.put("name", account.getName());
            cValues.put("domain", account.getDomain());
            cValues.put("serverurl", account.getServerURL());
            // Rows are matched by name, so "name" is rewritten with its own value and every row
            // with that name gets the same values.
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
                        // If several rows share the name, only the last one read is returned; null
                        // means no match or a null name.
                        while (!cursor.isAfterLast()) {
                            account = new Account();
                            // Columns are read by position, so this mapping depends on the column
                            // order of account_table.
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
		ContentValues cValues = new ContentValues();
		SQLiteDatabase db = null;
		db = helper.getWritableDatabase();

		// A null list does nothing; an empty list opens and commits an empty transaction.
		if (approveMessageList != null&& db != null)
		{
			// All inserts share one transaction, so an exception on any element rolls back the
			// whole batch. db.insert reports an error by returning -1 rather than throwing, so a
			// row it fails to insert does not stop the batch.
			db.beginTransaction();
			try {
				Approve approveMessage;
				// One ContentValues is reused for every element; each pass puts the same full set
				// of keys, so no value from an earlier element is left behind.
				for (int i = 0; i < approveMessageList.size(); i++) {
					approveMessage = approveMessageList.get(i);
					// Null elements are skipped, but the logged count is still the full list size,
					// nulls included.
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
						db.insert("approve_table", null, cValues);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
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
		ContentValues cValues = new ContentValues();
		SQLiteDatabase db = null;
		db = helper.getWritableDatabase();

		if (approveMessageList != null&& db != null)
		{
			db.beginTransaction();
			try {
				Approve approveMessage;
				// Each element only updates an existing row with the same id; an id with no row is
				// not inserted and is not reported.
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
		ContentValues cValues = new ContentValues();
        SQLiteDatabase db = null;
        db = helper.getWritableDatabase();
        int flag=0;
        // A null id or mailFlag leaves the table untouched and logs nothing.
        if (id != null && new_mailFlag != null && db != null)
        {
            cValues.put("mailFlag", new_mailFlag);
            // flag is the number of rows changed, so 0 means no approve row had this id.
            flag=db.update("approve_table", cValues, "id=?", new String[]{id});
            db.close();
            Log.i("updateApproveMessageReadStatusById:", flag + " record has been changed mailFlag");
        }
    }

	/**
	 *根据approve的id，查询出对应的approveMessage
	 */
	public Approve getApproveMessageById(String id) {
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
						// A matching id normally gives one row; with duplicates the last row read
						// is returned.
						while (!cursor.isAfterLast()) {
							approveMessage = new Approve();
							// Positions 0 to 16 must follow the column order of approve_table; the
							// order here differs from the order of the keys used on insert.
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
		ArrayList<Approve> approveMessageList = new ArrayList<Approve>();
		Approve approveMessage;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = null;
				db = helper.getReadableDatabase();
				if (mailFlag!=null&& offset!=null&& rows!=null&& db!=null)
				{
					// "-3" matches both mailFlag 0 and 1 and "-1" applies no filter; any other
					// value, including an unknown one, is an exact mailFlag match.
					if (mailFlag.equals("-3"))
                    {
						String sql="select * from approve_table where mailFlag=? or mailFlag=? order by messagedate DESC LIMIT ?,? ";
						cursor = db.rawQuery(sql, new String[]{"0","1",offset,rows});
					}
                    else if(mailFlag.equals("-1")){
						String sql="select * from approve_table order by messagedate DESC LIMIT ?,? ";
						cursor = db.rawQuery(sql, new String[]{offset,rows});
					}
                    else{
						String sql="select * from approve_table where mailFlag=? order by messagedate DESC LIMIT ?,? ";
						cursor = db.rawQuery(sql, new String[]{mailFlag,offset,rows});
					}
					// The list is never null; null arguments or a query error give an empty list.
					if (cursor != null)
                    {
						// 将游标移至首部
						cursor.moveToFirst();
						// Rows come out newest first in the order of the query, and the list keeps
						// that order.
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
		ContentValues cValues = new ContentValues();
		SQLiteDatabase db = null;
		db = helper.getWritableDatabase();

		// Inserts share one transaction, so an exception from any message rolls back every message
		// in the list.
		if (messageList != null&& db != null)
		{
			db.beginTransaction();
			try {
				TMessage message;
				for (int i = 0; i < messageList.size(); i++)
                {
					message = messageList.get(i);
					// Null messages are skipped, while the logged count is the full list size.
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

		// This single insert runs without an explicit transaction and nothing is logged; a failed
		// insert returns -1 rather than throwing.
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


}

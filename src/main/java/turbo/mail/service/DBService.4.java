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
import turbo.mail.entity.MessageFolder;
import turbo.mail.entity.TAddress;

public class DBService {

	private TMSQLiteOpenHelper helper = null;
	private MyApplication myApplication = null;

	/**
	 * Methods for MessageFolderTable
	 */
	public List<MessageFolder> listMessageFolder(){
		SQLiteDatabase db = null;
		ArrayList<MessageFolder> lst = new ArrayList<MessageFolder>();
		Cursor cursor = null;
		try{
		    db = helper.getReadableDatabase();
            // lst is never null here; the check only guards the database handle.
            if (lst == null || db == null) return lst;
            cursor = db.query("message_folder_table", null, null, null, null, null, null);
            if (cursor == null) {
                db.close();
                return lst;
            }
            // moveToFirst on an empty result leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                MessageFolder mf = new MessageFolder();
                // Folder columns are read by position: name, description, then total, new and read
                // counts at 2, 3 and 4.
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
            // The cursor is closed on every path, including after an exception, while the database
            // is closed only on the normal paths.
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
		ContentValues values = new ContentValues();
		SQLiteDatabase db = helper.getWritableDatabase();
		// A null address returns before anything is written; the database opened above is left
		// open on that path.
		if(address == null || db == null) return;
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
		// The row is built from all twenty fields, so a null getter result stores NULL in that
		// column.
		db.insert("address_table", null, values);
		db.close();
	}

    public void insertAddressWithTransaction(List<TAddress> addresslist){
        // One ContentValues serves every row; reuse works because all twenty keys are written
        // again for each address, so no value from the previous row is left behind.
        ContentValues values = new ContentValues();
        SQLiteDatabase db = helper.getWritableDatabase();
        if(db == null) return;
        // All inserts share one transaction, so the rows are written together; an exception before
        // setTransactionSuccessful rolls back every insert of the batch.
        db.beginTransaction();
        try {
            for(int i = 0; i < addresslist.size(); i++) {
                TAddress address = addresslist.get(i);
                // Null entries in the list are skipped rather than stopping the batch.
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
            // Marking success only after the loop means an exception thrown mid-list commits
            // nothing.
            db.setTransactionSuccessful();
        }finally {
            // endTransaction runs even when an exception escapes, so the database never stays
            // inside an open transaction.
            db.endTransaction();
        }
        // This close is reached only when the transaction block completes without an exception.
        db.close();
    }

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
		// Rows are matched on id, and id is also written back, so the id of the passed address
		// both selects and keeps the row; an id with no row changes nothing.
		db.update("address_table", values, "id=?", new String[]{ address.getId() });
		db.close();
	}

    public void updateAddressWithTransaction(List<TAddress> addresslist){
        // One ContentValues serves every row, with all twenty keys rewritten per address, so no
        // value leaks between rows.
        ContentValues values = new ContentValues();
        SQLiteDatabase db = helper.getWritableDatabase();
        if(db == null ) return;
        // Every update in the list commits together or is rolled back together if an exception
        // escapes the loop.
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
                    // Each address updates the rows with its own id; addresses whose id matches no
                    // row change nothing.
                    db.update("address_table", values, "id=?", new String[]{address.getId()});
                }
            }
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
        db.close();
    }

    public TAddress getAddressById(String id){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        TAddress address = null;
        try {
            db = helper.getReadableDatabase();
            // A null id returns null without querying.
            if (id == null || db == null) return address;
            cursor = db.query("address_table", null, "id=?", new String[]{id}, null, null, null);
            if (cursor == null) {
                db.close();
                return address;
            }
            cursor.moveToFirst();
            // Every matching row overwrites address, so when several rows share the id the last
            // row the cursor returns is the one handed back; with no match the result stays null.
            while (!cursor.isAfterLast()) {
                address = new TAddress();
                // Columns are read by position, so these indexes hold only while address_table
                // keeps id first and addresstype twentieth; adding or reordering columns shifts
                // every field.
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

    public TAddress getAddressByName(String name){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        TAddress address = null;
        try {
            db = helper.getReadableDatabase();
            // A null name returns null without querying.
            if (name == null || db == null) return address;
            cursor = db.query("address_table", null, "name=?", new String[]{name}, null, null, null);
            if (cursor == null) {
                db.close();
                return address;
            }
            cursor.moveToFirst();
            // Names need not be unique, so with several rows named alike only the last one read is
            // returned; null means no row matched.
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

    public void deleteAddressTable(){
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db != null) {
                // A null where clause deletes every row of address_table; rows is the count
                // removed.
                int rows = db.delete("address_table", null, null);
                db.close();
                Log.i("deleteAddressTable:", String.valueOf(rows) + " record has delete");
            }
        } catch (SQLException ex) {
            Log.v("TMAndroid", "TMSqliteOpenHelper listAddress", ex);
        }
    }
	
	public List<TAddress> listAddressByparentfullidandLimit(String parentfullid,String start,String end){
		SQLiteDatabase db = null;
		ArrayList<TAddress> lst = new ArrayList<TAddress>();
		Cursor cursor = null;
		// SQLite reads "limit ?,?" as offset then count, so end is a row count rather than a last
		// index; start "20" with end "10" yields the 21st to 30th matching rows.
		String sql = "select * from address_table where parentfullid=? limit ?,? ";
		try {
			db = helper.getReadableDatabase();
			// A null parentfullid returns an empty list; start and end are bound as given, so both
			// must be numeric text.
			if(parentfullid == null || db == null) return lst;
			cursor = db.rawQuery(sql, new String[]{parentfullid,start,end});
			if(cursor == null) {
				db.close();
				return lst;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
			    TAddress address = new TAddress();
                // Same positional column order as the other address readers, from id at 0 to
                // addresstype at 19.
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
	
	public List<TAddress> listAddressInFuzzy(String match_s,String parentfullid){
		SQLiteDatabase db = null;
		ArrayList<TAddress> lst = new ArrayList<TAddress>();
		Cursor cursor = null;
		String sql ;
		try {
			db = helper.getReadableDatabase();
			// Any null argument returns an empty list without querying.
			if(match_s == null || parentfullid == null || db == null) return lst;
			// The pattern "%%" matches any non-null value and leads to an exact parentfullid
			// match; any other pattern compares parentfullid with LIKE, so wildcards in it take
			// effect there.
			if(match_s.equals("%%")){
				sql = "select * from address_table where parentfullid = ? and (name like ? or emailAddress like ? or mobile like ? or telephone like ?)";
			}else{
				sql = "select * from address_table where parentfullid like ? and (name like ? or emailAddress like ? or mobile like ? or telephone like ?)";
			}
			// match_s goes unchanged into all four LIKE tests, so the caller supplies any % or _
			// wildcards; a row whose four columns are all NULL never matches.
			cursor = db.rawQuery(sql, new String[]{parentfullid,match_s,match_s,match_s,match_s});
			if(cursor == null) {
				db.close();
				return lst;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
			    TAddress address = new TAddress();
                // Same positional column order as the other address readers, from id at 0 to
                // addresstype at 19.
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
	
	public List<TAddress> listAddressByParentfullidAndAddresstype(String parentfullid,String addresstype){
		SQLiteDatabase db = null;
		ArrayList<TAddress> lst = new ArrayList<TAddress>();
		Cursor cursor = null;
		String sql = "select * from address_table where parentfullid=? and addresstype=?";
		try {
			db = helper.getReadableDatabase();
			// Both filters compare by equality, so only rows with exactly this parent and type are
			// listed.
			if(parentfullid == null || addresstype == null || db == null) return lst;
			cursor = db.rawQuery(sql, new String[]{parentfullid,addresstype});
			if(cursor == null) {
				db.close();
				return lst;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
			    TAddress address = new TAddress();
                // Same positional column order as the other address readers, from id at 0 to
                // addresstype at 19.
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
	 * Lists every row of address_table with no filter or order, so the list follows the order
	 * SQLite returns.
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
                // Same positional column order as the other address readers, from id at 0 to
                // addresstype at 19.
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
			// On a query failure the rows gathered before the error are still returned.
			Log.v("TMAndroid", "TMSqliteOpenHelper listAllAddress", ex);
		}finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
		return lst;
	}
	

}

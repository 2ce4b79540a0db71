/*
 * Creates and upgrades the app's local SQLite database, with one table per kind of cached data:
 * accounts, personal and enterprise addresses and their folders, messages and approvals,
 * bookmarks, net-disk files, bulletins, notes, schedules and server settings. onCreate runs every
 * create statement, and each statement uses "if not exists", so it can also run over an existing
 * database. onUpgrade does no migration: on a version change it drops every table and calls
 * onCreate, so all stored rows are lost. Most columns are declared as text, so numbers and flags
 * are written and read back as strings.
 */
package turbo.mail.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TMSQLiteOpenHelper extends SQLiteOpenHelper
{
    /**
     * The column lists must agree with the code that inserts into and queries these tables. Tables
     * are only created, never altered, so a new column reaches existing installs only after
     * DATABASE_VERSION is raised.
     */
    private static final String bulletin_table = "create table if not exists bulletin_table(id text,subject text,subtitle text,createdate text,createdatelong text,filesize text,filesizeshow text,"
        + "attach text,isnew text,istop text,publisher text,publishtime text,readnum text,sender text,"
        + "subtype text,subtypename text,type text,typeStr text,attachlist text,content text,modifytime text,toptime text);";
    private static final String bulletin_type_table = "create table if not exists bulletin_type_table(id text,name text);";
    private static final String scheduleevent_table = "create table if not exists scheduleevent_table(month text,date text);";
    private static final String enterpriseaddress_table_create = "create table if not exists enterpriseaddress_table(fullid text,enterpriseid text,name text,"
        + "email text,firstname text,lastname text,mobile text,telephone text,postalcode text,"
        + "country text,stateProvince text,city text,organization text,department text,employment text,address text);";
    private static final String enterpriseaddressfolder_table_create = "create table if not exists enterpriseaddressfolder_table(fullid text,parentfullid text,enterpriseid text,"
        + "name text,hasChildNodes text,emailaddress text);";
    /**
     * The constant's name and the table name differ: this statement creates
     * enterprisetreorgfolder_table, and the drop in onUpgrade must keep using that same table
     * name.
     */
    private static final String enterpriseaddresstreeorgfolder_table_create = "create table if not exists enterprisetreorgfolder_table(fullid text,parentfullid text,enterpriseid text,"
        + "name text,hasChildNodes text,emailaddress text);";
    private static final String approve_table_create = "create table if not exists approve_table(id text,mbtype text,"
        + "tfrom text,tto text,cc text,"
        + "bcc text,subject text,content text,"
        + "contenttype text,contentencode text,"
        + "size text,messagedate text,"
        + "mailFlag text,hasattach text,"
        + "attachstring text,msgtid text,approvedate text);";
    private static final String address_table_create = "create table if not exists address_table(id text,fullid text,emailAddressAndName text,emailAddress text,name text,jid text,"
        + "firstname text,lastname text,organization text,department text,"
        + "address text,city text,postalcode text,telephone text,mobile text,stateProvince text,country text,employment text,"
        + "parentfullid text,addresstype text);";
    private static String addressbooksearch_table_table = "create table if not exists addressbooksearch_table(name text,email text);";
    private static final String address_folder_table_create = "create table if not exists address_folder_table(curfoldertype text,dataType text,"
        + "foldername text,foldertype text,fullid text,parentfullid text,"
        + "fullname text,haschildnodes text);";
    private static final String netdisk_table = "create table if not exists netdisk_table(id text,name text,curpathname text,curpath text,"
        + "desc text,length text,modifytime text,netdisktype text,openUrl text,share text);";
    private static final String netdisk_folder_table = "create table if not exists netdisk_folder_table(fullid text,parentfullid text,foldername text,"
        + "fullname text,hasChildNodes text,isShared text,open text,pathtype text);";
    /**
     * The type column has no declared type; SQLite accepts this and gives it no type affinity, so
     * values keep the storage class they are written with.
     */
    private static final String note_table = "create table if not exists note_table(id text,type,createdate text,content text);";
    private static final String account_table_create = "create table if not exists account_table(uid text,pwd text,domain text,name text,department text,serverurl text);";
    private static final String message_table_create = "create table if not exists message_table(id text,mbtype text,"
        + "tfrom text,tto text,cc text,"
        + "bcc text,subject text,content text,"
        + "contenttype text,contentencode text,"
        + "size text,messagedate text,"
        + "readFlag text,hasattach text,"
        + "attachstring text,msgtid text);";
    /**
     * The three counters are int columns, unlike the text columns of most other tables.
     */
    private static final String message_folder_table_create = "create table if not exists message_folder_table(foldername text,folderdesc text,totalmsg int,newmsg int,readmsg int);";
    /**
     * createdate has no declared type, like the type column of note_table. starttime and endtime
     * are bigint, and repeattype, notifytime, iscreator and isowner are int, so these take integer
     * affinity.
     */
    private static final String schedule_table = "create table if not exists schedule_table(id text,starttime bigint,endtime bigint,"
        + "createdate,subject text,place text,content text,"
        + "notifytype text,repeattype int,notifytime int,starthour text,iscreator int,isowner int,rightdetail text,"
        + "creator text,owner text,eventId text,share text,shareUserName text);";
    private static final String commoncontact_table_create = "create table if not exists commoncontact_table(email text,name text,contact_time text,number text);";
    private static final String request_server_conf = "create table if not exists request_server_conf(domain text,serverurl text);";
    private static final String bookmark_table_table = "create table if not exists bookmark_table(id text,folderid text,name text,createdate text,content text);";
    private static final String bookmark_folder_table = "create table if not exists bookmark_folder_table(folderid text,foldername text,hasChildNodes text,"
        + "moveflag text,pid text);";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, which here
     * wipes every table.
     */
    private static final int DATABASE_VERSION = 20;
    /**
     * Public and not final; the constructor reads it when a helper is built, so changing it
     * beforehand opens a different database file.
     */
    public static String DB_NAME = "TMAndroid.db";
        
    public TMSQLiteOpenHelper(Context context)
    {
        // A null cursor factory means queries return the default cursor type.
        super(context, DB_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // No table refers to another, so the order of these statements does not matter. The list
        // must match the drops in onUpgrade, because a table left out there keeps its old schema
        // when "if not exists" skips it.
        db.execSQL(account_table_create);
        db.execSQL(address_table_create);
        db.execSQL(address_folder_table_create);
        db.execSQL(commoncontact_table_create);
        db.execSQL(message_table_create);
        db.execSQL(message_folder_table_create);
        db.execSQL(approve_table_create);
        db.execSQL(enterpriseaddress_table_create);
        db.execSQL(enterpriseaddresstreeorgfolder_table_create);
        db.execSQL(enterpriseaddressfolder_table_create);
        db.execSQL(bookmark_table_table);
        db.execSQL(bookmark_folder_table);
        db.execSQL(netdisk_table);
        db.execSQL(netdisk_folder_table);
        db.execSQL(bulletin_type_table);
        db.execSQL(bulletin_table);
        db.execSQL(note_table);
        db.execSQL(schedule_table);
        db.execSQL(scheduleevent_table);
        db.execSQL(addressbooksearch_table_table);
        
        db.execSQL(request_server_conf);
        
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // SQLiteOpenHelper calls this only when the stored version is lower than DATABASE_VERSION.
        // A higher stored version goes to onDowngrade, which this class does not override.
        if (oldVersion == newVersion)
            return;
        else
        {
            // Each name must match the table name inside its create string, not the name of the
            // constant.
            db.execSQL("DROP TABLE IF EXISTS account_table");
            db.execSQL("DROP TABLE IF EXISTS address_table");
            db.execSQL("DROP TABLE IF EXISTS address_folder_table");
            db.execSQL("DROP TABLE IF EXISTS commoncontact_table");
            db.execSQL("DROP TABLE IF EXISTS message_table");
            db.execSQL("DROP TABLE IF EXISTS message_folder_table");
            db.execSQL("DROP TABLE IF EXISTS approve_table");
            db.execSQL("DROP TABLE IF EXISTS enterpriseaddress_table");
            db.execSQL("DROP TABLE IF EXISTS enterpriseaddressfolder_table");
            db.execSQL("DROP TABLE IF EXISTS enterprisetreorgfolder_table");
            db.execSQL("DROP TABLE IF EXISTS bookmark_table");
            db.execSQL("DROP TABLE IF EXISTS bookmark_folder_table");
            db.execSQL("DROP TABLE IF EXISTS netdisk_table");
            db.execSQL("DROP TABLE IF EXISTS netdisk_folder_table");
            db.execSQL("DROP TABLE IF EXISTS bulletin_type_table");
            db.execSQL("DROP TABLE IF EXISTS bulletin_table");
            db.execSQL("DROP TABLE IF EXISTS note_table");
            db.execSQL("DROP TABLE IF EXISTS schedule_table");
            db.execSQL("DROP TABLE IF EXISTS scheduleevent_table");
            db.execSQL("DROP TABLE IF EXISTS addressbooksearch_table");
            
            db.execSQL("DROP TABLE IF EXISTS request_server_conf");
            
            // Recreates every table at the new version, and the tables come back empty.
            onCreate(db);
        }
    }
    
}

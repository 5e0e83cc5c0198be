/*
 * Wraps an SQLite file with three tables: paiku_metadata, tag_metadata and act_metadata. onCreate
 * builds only paiku_metadata, so createTable must run before the tag or act tables are used. Each
 * query, delete and update helper first checks that the handle is non-null and that its stored
 * version equals DATABASE_VERSION, returning null or -1 if not. Cursors come back projected
 * through the matching column array, and the caller must close them.
 */
package com.jalvebex.paiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvebex.paiku.content.PaikuNode;

public class PaikuDatabaseHelper extends SQLiteOpenHelper {
	public static final String TAG = "PaikuDatabaseHelper";
	/**
	 * _id is the auto-increment primary key in all three tables, the name Android cursor adapters
	 * expect.
	 */
	public static final String COLUMN_UNIQUE_ID = "_id";
	public static final String PAIKU_TABLE = "paiku_metadata";
	public static final String COLUMN_PAIKU_ID = "paikuid";
	public static final String COLUMN_PAIKU_TAKENTIME = "paikutakentime";
	public static final String COLUMN_PAIKU_TAKENUSERID = "paikutakenuserid";
	public static final String COLUMN_PAIKU_TAKENUSER = "paikutakenuser";
	public static final String COLUMN_PAIKU_TITLE = "paikutitle";
	public static final String COLUMN_PAIKU_CUSTOM_TAGS = "paikucustomtags";
	public static final String COLUMN_PAIKU_OWNERUSERID = "paikuowneruserid";
	public static final String COLUMN_PAIKU_SHAREMODE = "paikusharemode";
	public static final String COLUMN_PAIKU_SHOTMODE = "paikushotmode";
	public static final String COLUMN_PAIKU_URL = "paikuurl";
	public static final String COLUMN_PAIKU_WIDTH = "paikuwidth";
	public static final String COLUMN_PAIKU_HEIGHT = "paikuheight";
	public static final String COLUMN_PAIKU_UPLOADSTATUS = "paikuuploadstatus";
	public static final String COLUMN_PAIKU_DURATION = "paikuduration";
	public static final String COLUMN_PAIKU_LIKE = "paikulike";
	public static final String COLUMN_PAIKU_MUSICID = "paikumusicid";
	public static final String COLUMN_PAIKU_GISX = "paikugisx";
	public static final String COLUMN_PAIKU_GISY = "paikugisy";
	public static final String COLUMN_PAIKU_TAG = "paikutag";
	public static final String COLUMN_PAIKU_ACTID = "paikuactid";
	public static final String COLUMN_PAIKU_ACT_TITLE = "paikuacttitle";
	public static final String COLUMN_PAIKU_FAV_COUNT = "paikufavcount";
	public static final String COLUMN_PAIKU_VIEW_COUNT = "paikuviewcount";
	public static final String COLUMN_PAIKU_COMMENT_COUNT = "paikucommentcount";
	public static final String COLUMN_PAIKU_ARTURL = "paikuarturl"; ///本地封面
	public static final String COLUMN_PAIKU_ARTWEBURL = "paikuartweburl";//网络封面
	
	public static final String TAGS_TABLE = "tag_metadata";
	public static final String COLUMN_TAG_ID = "tagid";
	public static final String COLUMN_TAG_TITLE = "tagtitle";
	
	public static final String ACTS_TABLE = "act_metadata";
	public static final String COLUMN_ACT_ID = "actid";
	public static final String COLUMN_ACT_TITLE = "acttitle";
	public static final String COLUMN_ACT_THUMBURL = "actthumburl";
	
	public static final String DATABASE_NAME = "Paiku.db";
	/**
	 * SQLiteOpenHelper stores this as the file's user version, and every helper below compares
	 * db.getVersion() against it.
	 */
	public static final int DATABASE_VERSION = 1;
	
	/**
	 * mPaikuCols repeats this column order, so cursor indexes follow it. IF NOT EXISTS lets both
	 * onCreate and createTable run it without error.
	 */
	public static final String SCHEMA_CREATE_PAIKU_TABLE = "CREATE TABLE IF NOT EXISTS " + PAIKU_TABLE + " (" 
		+ COLUMN_UNIQUE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ COLUMN_PAIKU_TITLE + " TEXT, "
		+ COLUMN_PAIKU_CUSTOM_TAGS + " TEXT, "
		+ COLUMN_PAIKU_ID + " INTEGER, "
		+ COLUMN_PAIKU_TAKENTIME + " INTEGER, "
		+ COLUMN_PAIKU_TAKENUSER + " TEXT, "
		+ COLUMN_PAIKU_TAKENUSERID + " INTEGER, "
		+ COLUMN_PAIKU_URL + " TEXT, "
		+ COLUMN_PAIKU_ARTURL + " TEXT, "
		+ COLUMN_PAIKU_ARTWEBURL + " TEXT, "
		+ COLUMN_PAIKU_WIDTH + " INTEGER, "
		+ COLUMN_PAIKU_HEIGHT + " INTEGER, "
		+ COLUMN_PAIKU_DURATION + " INTEGER, "
		+ COLUMN_PAIKU_UPLOADSTATUS + " INTEGER, "
		+ COLUMN_PAIKU_LIKE + " INTEGER, "
		+ COLUMN_PAIKU_OWNERUSERID + " INTEGER, "
		+ COLUMN_PAIKU_SHAREMODE + " INTEGER, "
		+ COLUMN_PAIKU_SHOTMODE + " INTEGER, "
		+ COLUMN_PAIKU_MUSICID + " INTEGER, "
		+ COLUMN_PAIKU_GISX + " INTEGER, "
		+ COLUMN_PAIKU_GISY + " INTEGER, "
		+ COLUMN_PAIKU_TAG + " TEXT, "
		+ COLUMN_PAIKU_ACTID + " INTEGER, "
		+ COLUMN_PAIKU_ACT_TITLE + " TEXT, "
		+ COLUMN_PAIKU_FAV_COUNT + " INTEGER, "
		+ COLUMN_PAIKU_VIEW_COUNT + " INTEGER, "
		+ COLUMN_PAIKU_COMMENT_COUNT + " INTEGER);";
	
	public static final String SCHEMA_CREATE_TAG_TABLE = "CREATE TABLE IF NOT EXISTS " + TAGS_TABLE +  " ("
		+ COLUMN_UNIQUE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ COLUMN_TAG_TITLE + " TEXT, "
		+ COLUMN_TAG_ID + " INTEGER);";
	
	public static final String SCHEMA_CREATE_ACT_TABLE = "CREATE TABLE IF NOT EXISTS " + ACTS_TABLE + " ("
		+ COLUMN_UNIQUE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ COLUMN_ACT_TITLE + " TEXT, "
		+ COLUMN_ACT_THUMBURL + " TEXT, "
		+ COLUMN_ACT_ID+ " INTEGER);"; 
	
	/**
	 * Cursor index i is entry i, e.g. index 3 is paikuid.
	 */
	public static String[] mPaikuCols = new String[]{
		COLUMN_UNIQUE_ID,
		COLUMN_PAIKU_TITLE,
		COLUMN_PAIKU_CUSTOM_TAGS, 
		COLUMN_PAIKU_ID,
		COLUMN_PAIKU_TAKENTIME,
		COLUMN_PAIKU_TAKENUSER,
		COLUMN_PAIKU_TAKENUSERID,
		COLUMN_PAIKU_URL,
		COLUMN_PAIKU_ARTURL,
		COLUMN_PAIKU_ARTWEBURL,
		COLUMN_PAIKU_WIDTH,
		COLUMN_PAIKU_HEIGHT,
		COLUMN_PAIKU_DURATION,
		COLUMN_PAIKU_UPLOADSTATUS,
		COLUMN_PAIKU_LIKE,
		COLUMN_PAIKU_OWNERUSERID,
		COLUMN_PAIKU_SHAREMODE,
		COLUMN_PAIKU_SHOTMODE,
		COLUMN_PAIKU_MUSICID,
		COLUMN_PAIKU_GISX,
		COLUMN_PAIKU_GISY,
		COLUMN_PAIKU_TAG,
		COLUMN_PAIKU_ACTID,
		COLUMN_PAIKU_ACT_TITLE,
		COLUMN_PAIKU_FAV_COUNT,
		COLUMN_PAIKU_VIEW_COUNT,
		COLUMN_PAIKU_COMMENT_COUNT};
		
	/**
	 * The schema declares tagtitle before tagid, but this projection puts tagid at cursor index 1
	 * and tagtitle at 2.
	 */
	public static String[] mTagCols = new String[]{
		COLUMN_UNIQUE_ID,
		COLUMN_TAG_ID,
		COLUMN_TAG_TITLE
	};
	
	/**
	 * Cursor index 1 is acttitle, 2 is actid and 3 is actthumburl, unlike the schema order of
	 * title, thumburl, id.
	 */
	public static String[] mActCols = new String[]{
		COLUMN_UNIQUE_ID,
		COLUMN_ACT_TITLE,
		COLUMN_ACT_ID,
		COLUMN_ACT_THUMBURL
	};
	
	/**
	 * The null factory gives default cursors, and the file is opened or created on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public PaikuDatabaseHelper(Context context) {
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}

	@Override
//	创建表
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SCHEMA_CREATE_PAIKU_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	//创建表
	public void createTable(SQLiteDatabase db, String strTableName)
	{
		// Null or empty names are ignored. Otherwise the name must equal one of the three table
		// constants exactly (compareTo is case-sensitive), and any other name runs nothing.
		if (strTableName == null || strTableName.length() == 0)
			return;
		
		if (strTableName.compareTo(PAIKU_TABLE) == 0)
		{
			db.execSQL(SCHEMA_CREATE_PAIKU_TABLE);
		}
		
		if (strTableName.compareTo(TAGS_TABLE) == 0)
		{
			db.execSQL(SCHEMA_CREATE_TAG_TABLE);
		}
		
		if (strTableName.compareTo(ACTS_TABLE) == 0)
		{
			db.execSQL(SCHEMA_CREATE_ACT_TABLE);
		}
	}
	
	//删除表
	public void deleteTable(SQLiteDatabase db, String strTableName)
	{
		if (strTableName == null || strTableName.length() == 0)
			return;
		
		// With IF EXISTS, dropping a table that was never created does nothing instead of
		// throwing.
		db.execSQL("DROP TABLE IF  EXISTS " + strTableName);
	}
	
	//***************************涉及拍库表的操作*********************//
	//查询Paiku表中纪录
	public Cursor queryPaikuTable(SQLiteDatabase db,String strSelection,String strSelectionArg,String strOrderBy)
	{
		if (db == null)
		{
			return null;
		}
		
		// A handle with a different user version yields null rather than a cursor, so callers must
		// null-check the result before closing it.
		if(db.getVersion() != DATABASE_VERSION)
		{
			return null;
		}

		Cursor cur;
		// A non-null strSelectionArg binds to a single '?' in strSelection. With null,
		// strSelection must hold its values inline, as isPaikuRowExist does.
		if (strSelectionArg == null)
			cur = db.query(PAIKU_TABLE, mPaikuCols, strSelection, null, null, null, strOrderBy);
		else
		{
			String[] strSelectionArgs = new String[]{strSelectionArg};
			cur = db.query(PAIKU_TABLE, mPaikuCols, strSelection, strSelectionArgs, null, null, strOrderBy);
		}
		return cur;
	}
	
	//删除Paiku表中符合条件的纪录，并返回被删除的行数
	public int deletePaikuRows(SQLiteDatabase db,String strWhere)
	{
		// -1 marks a null or wrong-version handle. Otherwise this is SQLite's deleted-row count, 0
		// when nothing matches; a null strWhere deletes every row.
		int iRes =-1;
		if (db != null && db.getVersion() == DATABASE_VERSION)
		{
			iRes = db.delete(PAIKU_TABLE, strWhere, null);
		}
		return iRes;
	}
	
	//更新Paiku表中符合条件的纪录，并返回被更新的行数
	public int updatePaikuRows(SQLiteDatabase db,ContentValues cv,String strWhere)
	{
		// Same -1 rule as deletePaikuRows, with cv also required. A null strWhere applies cv to
		// every row.
		int iRes =-1;
		if (db != null && cv != null && db.getVersion() == DATABASE_VERSION)
		{
			iRes = db.update(PAIKU_TABLE, cv, strWhere, null);
		}
		return iRes;
	}
	
	//判断指定的拍酷小节是否在库中存在
	public Boolean isPaikuRowExist(SQLiteDatabase db,PaikuNode node)
	{
		Boolean bRet = false;
		
		// Ids of zero or below count as absent without touching the database.
		if (node == null || node.paikuId <= 0)
		{
			return bRet;
		}
		
		// The id is written inline, e.g. paikuId 42 gives "paikuid=42", so no selection argument
		// is passed.
		String strWhere = PaikuDatabaseHelper.COLUMN_PAIKU_ID + "=" + node.paikuId;
		Cursor cur = queryPaikuTable(db, strWhere, null, null);
		// A null cursor, from a null or wrong-version db, leaves the result false. The cursor is
		// closed here because only its count is needed.
		if (cur != null)
		{
			if (cur.getCount() > 0)
			{
				bRet = true;
			}
			cur.close();
		}
		
		return bRet;
	}
	
	//***************************标签表的操作*********************//
	//删除数据库中Tag表中所有记录
	public void deleteAllTags(SQLiteDatabase db)
	{
		if (db == null || db.getVersion() != DATABASE_VERSION)
		{
			return;
		}
		
		// Removes every row but keeps the table. execSQL throws if createTable never made it.
		db.execSQL("delete from " + TAGS_TABLE);
	}
	
	//查询标签表中纪录
	public Cursor queryTagsTable(SQLiteDatabase db,String strWhere,String strSelectionArg,String strOrderBy)
	{
		Cursor cur = null;
		if (db == null)
		{
			return null;
		}
		
		if(db.getVersion() != DATABASE_VERSION)
		{
			return null;
		}
		
		// Same single-argument binding as queryPaikuTable.
		if (strSelectionArg == null)
			cur = db.query(TAGS_TABLE, mTagCols, strWhere, null, null, null, strOrderBy);
		else
		{
			String[] strings = new String[]{strSelectionArg};
			cur = db.query(TAGS_TABLE, mTagCols, strWhere, strings, null, null, strOrderBy);
		}
		return cur;
	}
	
	//***************************活动表的操作*********************//
	//删除数据库中活动表中所有记录
	public void deleteAllActs(SQLiteDatabase db)
	{
		if (db == null || db.getVersion() != DATABASE_VERSION)
		{
			return;
		}
		
		// As with deleteAllTags, the rows go and the table stays.
		db.execSQL("delete from " + ACTS_TABLE);
	}
	
	//查询活动表中纪录
	public Cursor queryActsTable(SQLiteDatabase db,String strWhere,String strSelectionArg,String strOrderBy)
	{
		if (db == null)
		{
			return null;
		}
		
		if(db.getVersion() != DATABASE_VERSION)
		{
			return null;
		}
		
		Cursor cur;
		if (strSelectionArg == null)
			cur = db.query(ACTS_TABLE, mActCols, strWhere, null, null, null, strOrderBy);
		else
		{
			String[] strings = new String[]{strSelectionArg};
			cur = db.query(ACTS_TABLE, mActCols, strWhere, strings, null, null, strOrderBy);
		}
		return cur;
	}
}

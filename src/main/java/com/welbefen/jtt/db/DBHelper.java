/*
 * Opens jtt.db at schema version 2 through SQLiteOpenHelper. On a fresh install onCreate builds
 * four tables and then adds ad_type to tb_ad; a device on version 1 gets only the ad_type column
 * through onUpgrade. Each public helper except getOneRecord(db, sql) opens its own connection,
 * does its work and closes the connection in finally. Failures are printed and swallowed, so
 * callers get empty or partial results, not exceptions.
 */
package com.welbefen.jtt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welbefen.jtt.bean.JGItem;

import java.util.HashMap;
import java.util.LinkedList;

public class DBHelper extends SQLiteOpenHelper{
	private final static String DATABASE_NAME = "jtt.db";  
	/**
	 * When the installed database is at 1, the first open calls onUpgrade(db, 1, 2).
	 */
	private final static int DATABASE_VERSION = 2;
	
	public DBHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Order matters: onCreate_2 alters tb_ad, so onCreate_1 must have created that table
		// first.
		onCreate_1(db);
		onCreate_2(db);
	}
	
	private void onCreate_1( SQLiteDatabase db){
		// IF NOT EXISTS leaves any table that is already present untouched, along with its
		// columns.
		String createAdSql = "CREATE TABLE IF NOT EXISTS "+TB.TB_AD+"("+
									TBColumn.AD.AD_ID +" varchar(100) default '',"+
									TBColumn.AD.SRC_URL +" varchar(200) default '',"+
									TBColumn.AD.LINK_URL +" varchar(200) default '')";
		db.execSQL(createAdSql);
		
		String createJiuguiSql = "CREATE TABLE IF NOT EXISTS "+TB.TB_JIUGUI+"("+
				TBColumn.JIUGUI.JG_ID +" varchar(20),"+
				TBColumn.JIUGUI.JG_NAME +" varchar(50),"+
				TBColumn.JIUGUI.JG_PIC_URL +" varchar(200), "+
				TBColumn.JIUGUI.JG_ROW + " integer,"+
				TBColumn.JIUGUI.JG_COLUMN + " integer,"+
				TBColumn.JIUGUI.JG_ORDER + " integer)";
		db.execSQL(createJiuguiSql);
		
		String createJGTempletSql = "CREATE TABLE IF NOT EXISTS "+ TB.TB_JG_TEMPLET +"("
				+ TBColumn.JG_TEMPLET.TEMP_ID + " VARCHAR(100),"
				+ TBColumn.JG_TEMPLET.TEMP_NAME + " VARCHAR(50),"
				+ TBColumn.JG_TEMPLET.TEMP_ROW + " INTEGER,"
				+ TBColumn.JG_TEMPLET.TEMP_COLUMN + " INTEGER,"
				+ TBColumn.JG_TEMPLET.TEMP_IMG + " VARCHAR(200),"
				+ TBColumn.JG_TEMPLET.TEMP_PREVIEW_IMG + " VARCHAR(200),"
				+ TBColumn.JG_TEMPLET.TEMP_ADD_DATE + " VARCHAR(50),"
				+ TBColumn.JG_TEMPLET.TEMP_UPDATE_DATE + " VARCHAR(50))";
		db.execSQL(createJGTempletSql);
		String createUserInfoSql = "CREATE TABLE IF NOT EXISTS "+TB.TB_USER_INFO+"("+
				TBColumn.USER_INFO.USER_NAME + " varchar(20) default '',"+
				TBColumn.USER_INFO.USER_ACCOUNT + " varchar(20) default '',"+
				TBColumn.USER_INFO.HEAD_IMAGE_URL + " varchar(200) default '',"+
				TBColumn.USER_INFO.INVITE_CODE + " varchar(20) default '',"+
				TBColumn.USER_INFO.USER_TYPE + " varchar(1) default '0',"+
				TBColumn.USER_INFO.COUNT_SYS_NOTICE + " integer default 0,"+
				TBColumn.USER_INFO.COUNT_FAV + " integer default 0,"+
				TBColumn.USER_INFO.COUNT_FOCUS + " integer default 0,"+
				TBColumn.USER_INFO.COUNT_COMMENT + " integer default 0)";
		db.execSQL(createUserInfoSql);
	}
	
	private void onCreate_2( SQLiteDatabase db){
		// SQLite has no IF NOT EXISTS form for ADD COLUMN, so this fails if tb_ad already has
		// ad_type. It runs once, from onCreate or from the upgrade from version 1.
		String sql = "ALTER TABLE "+TB.TB_AD+" ADD COLUMN "+TBColumn.AD.AD_TYPE +" varchar(10) default ''";
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only oldVersion 1 changes the schema. Any other old version falls to default and nothing
		// happens.
		if(newVersion>oldVersion){
			switch (oldVersion) {
				case 1:
					onCreate_2(db);
					break;

				default:
					break;
			}
		}
	}
	
	 
	
	/**
	 * Runs one statement on a writable connection. If the statement fails, the error is printed
	 * and not rethrown, so the caller cannot tell that it failed.
	 */
	public void executeSQL(String sql){
		SQLiteDatabase db = null;
		try{
			db = getWritableDatabase();
			db.execSQL(sql);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// db stays null if getWritableDatabase itself threw, hence the check before closing.
			if(db != null){
				db.close();
			}
		}
	}
	/**
	 * The row id that SQLiteDatabase.insert returns, -1 on failure, is thrown away, so callers
	 * cannot check the result.
	 */
	public void insert(String table,ContentValues cv){
		SQLiteDatabase db = null;
		try{
			db = getWritableDatabase();
			db.insert(table, null, cv);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
	}
	
	/**
	 * The query must return all six tb_jiugui columns. A missing one gives index -1 from
	 * getColumnIndex, and the read that follows throws; the catch then returns only the rows built
	 * before that point.
	 */
	public LinkedList<JGItem> getJGList(String sql){
		LinkedList<JGItem> list = new LinkedList<>();
		SQLiteDatabase db = null;
		try{
			db = getReadableDatabase();
			Cursor c = db.rawQuery(sql, null);
			while(c.moveToNext()){
				JGItem j= new JGItem();
				j.setJgColumn(c.getInt(c.getColumnIndex(TBColumn.JIUGUI.JG_COLUMN)));
				j.setJgID(c.getString(c.getColumnIndex(TBColumn.JIUGUI.JG_ID)));
				j.setJgImgUrl(c.getString(c.getColumnIndex(TBColumn.JIUGUI.JG_PIC_URL)));
				j.setJgName(c.getString(c.getColumnIndex(TBColumn.JIUGUI.JG_NAME)));
				j.setJgOrder(c.getInt(c.getColumnIndex(TBColumn.JIUGUI.JG_ORDER)));
				j.setJgRow(c.getInt(c.getColumnIndex(TBColumn.JIUGUI.JG_ROW)));
				list.add(j);
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
		return list;
		
	}
	
		/**
		 * Each row becomes a map from column name to text, covering every column the query
		 * returns. Two result columns with the same name end up as a single key.
		 */
		public LinkedList<HashMap<String,String>> getList(String sql){
			LinkedList<HashMap<String,String>> list = new LinkedList<HashMap<String,String>>();
			SQLiteDatabase db = null;
			try{
				db = getReadableDatabase();
				Cursor c = db.rawQuery(sql, null);
				while(c.moveToNext()){
					HashMap<String,String> hm = new HashMap<String,String>();
					String[] cn = c.getColumnNames();
					for(String s:cn){
						// getString gives null for SQL NULL, so values can be null. Integers come
						// back as text, e.g. 0 becomes "0".
						hm.put(s, c.getString(c.getColumnIndex(s)));
					}
					list.add(hm);
				}
				c.close();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(db != null){
					db.close();
				}
			}
			return list;
		}
		
		/**
		 * Uses the caller's open database and does not close it, so the caller keeps ownership.
		 * Only the first row is read; an empty result or a failed query gives an empty map.
		 */
		public HashMap<String,String> getOneRecord(SQLiteDatabase db,String sql){
			HashMap<String,String> hm = new HashMap<String,String>();
			try{
				Cursor c = db.rawQuery(sql, null);
				if(c.moveToNext()){
					String[] cn = c.getColumnNames();
					for(String s:cn){
						hm.put(s, c.getString(c.getColumnIndex(s)));
					}
				}
				c.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			return hm;
		}
		
		/**
		 * Same single-row read, but it opens and closes its own readable connection.
		 */
		public HashMap<String,String> getOneRecord(String sql){
			HashMap<String,String> hm = new HashMap<String,String>();
			SQLiteDatabase db = null;
			try{
				db = getReadableDatabase();
				Cursor c = db.rawQuery(sql, null);
				if(c.moveToNext()){
					String[] cn = c.getColumnNames();
					for(String s:cn){
						hm.put(s, c.getString(c.getColumnIndex(s)));
					}
				}
				c.close();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(db != null){
					db.close();
				}
			}
			return hm;
		}
	 
}

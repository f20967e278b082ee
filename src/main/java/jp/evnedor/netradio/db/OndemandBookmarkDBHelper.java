/*
 * Opens the on-demand bookmark SQLite database at schema version 1 and, when the file is first
 * created, builds its single ondemand_bookmark table, whose autoincrement id identifies a row and
 * whose sort_id holds display order.
 */
package jp.evnedor.netradio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OndemandBookmarkDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "db_ondemand_bookmark";
	private static final int DATABASE_VERSION = 1;
    private static final String CREATE_TABLE_SQL = "create table ondemand_bookmark("
    		+ "id integer primary key autoincrement,"
    		+ "sort_id integer, "
    		+ "program_name text, "
	    	+ "corner_name text, "
	    	+ "thumbnail_url text, "
	    	+ "detail_json_url null, "
	    	+ "open_time integer, "
	    	+ "close_time integer, "
	    	+ "onair_date text)";
	private static final String DROP_TABLE_SQL = "drop table if exists data";
	
	public OndemandBookmarkDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	/**
	 * Called by SQLiteOpenHelper only when DATABASE_VERSION is raised above the version stored in
	 * the file; it runs DROP_TABLE_SQL and then onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DROP_TABLE_SQL);
		onCreate(db);
	}

}

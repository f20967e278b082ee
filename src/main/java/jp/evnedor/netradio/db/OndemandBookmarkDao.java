/*
 * Reads and writes bookmark rows in the ondemand_bookmark table through a database handle supplied
 * by the caller, which this class never opens or closes. Each row's sort_id gives the display
 * order: insert puts the new row at position 0 and pushes the rest down, delete closes the gap,
 * replaceAll renumbers a whole list from 0, and findAll returns rows in that order. The three find
 * methods read cursor columns by index, so the order of COLUMNS must match the setters they call.
 */
package jp.evnedor.netradio.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OndemandBookmarkDao {
	
	private static final String TABLE_NAME = "ondemand_bookmark";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_SORT_ID = "sort_id";
	private static final String COLUMN_PROGRAM_NAME = "program_name";
	private static final String COLUMN_CORNER_NAME = "corner_name";
	private static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";
	private static final String COLUMN_DETAIL_JSON_URL = "detail_json_url";
	private static final String COLUMN_OPEN_TIME = "open_time";
	private static final String COLUMN_CLOSE_TIME = "close_time";
	private static final String COLUMN_ONAIR_DATE = "onair_date";
	/**
	 * This column order fixes the cursor indexes 0 to 8 that findAll, findById and
	 * findByDetailJsonUrl read.
	 */
	private static final String[] COLUMNS = {COLUMN_ID, COLUMN_SORT_ID, COLUMN_PROGRAM_NAME, COLUMN_CORNER_NAME, COLUMN_THUMBNAIL_URL, COLUMN_DETAIL_JSON_URL, COLUMN_OPEN_TIME, COLUMN_CLOSE_TIME, COLUMN_ONAIR_DATE};
	private SQLiteDatabase mDb;

	public OndemandBookmarkDao(SQLiteDatabase db) {
		mDb = db;
	}

	/**
	 * Existing rows with sort_id 0, 1, 2 become 1, 2, 3, and then the new row is inserted with
	 * sort_id 0, so the newest bookmark sorts first. Returns the new row id from
	 * SQLiteDatabase.insert, or -1 if the insert fails.
	 */
	public long insert(OndemandBookmark record) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(TABLE_NAME);
		sql.append(" SET ");
		sql.append(COLUMN_SORT_ID);
		sql.append(" = ");
		sql.append(COLUMN_SORT_ID);
		sql.append("+1 WHERE sort_id >= 0");
		Cursor cursor = mDb.rawQuery(sql.toString(), null);
		// rawQuery only compiles the UPDATE; stepping the cursor makes it run, and closing the
		// cursor releases the statement.
		cursor.moveToFirst();
		cursor.close();		
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_SORT_ID, 0);
		values.put(COLUMN_PROGRAM_NAME, record.getProgramName());
		values.put(COLUMN_CORNER_NAME, record.getCornerName());
		values.put(COLUMN_THUMBNAIL_URL, record.getThumbnailUrl());
		values.put(COLUMN_DETAIL_JSON_URL, record.getDetailJsonUrl());
		values.put(COLUMN_OPEN_TIME, record.getOpenTime());
		values.put(COLUMN_CLOSE_TIME, record.getCloseTime());
		values.put(COLUMN_ONAIR_DATE, record.getOnAirDate());
		return mDb.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Overwrites every column, id and sort_id included, of the row whose id equals the record's
	 * id. Returns the count of rows changed, which is 0 if no row has that id.
	 */
	public long update(OndemandBookmark ondemand) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, ondemand.getId());
		values.put(COLUMN_SORT_ID, ondemand.getSortId());
		values.put(COLUMN_PROGRAM_NAME, ondemand.getProgramName());
		values.put(COLUMN_CORNER_NAME, ondemand.getCornerName());
		values.put(COLUMN_THUMBNAIL_URL, ondemand.getThumbnailUrl());
		values.put(COLUMN_DETAIL_JSON_URL, ondemand.getDetailJsonUrl());
		values.put(COLUMN_OPEN_TIME, ondemand.getOpenTime());
		values.put(COLUMN_CLOSE_TIME, ondemand.getCloseTime());
		values.put(COLUMN_ONAIR_DATE, ondemand.getOnAirDate());
		String where = COLUMN_ID + " = " + ondemand.getId();
		return mDb.update(TABLE_NAME, values, where, null);
	}
	
	public List<OndemandBookmark> findAll() {
		List<OndemandBookmark> list = new ArrayList<OndemandBookmark>();
		// No filter and ascending sort_id; an empty table yields an empty list.
		Cursor cursor = mDb.query(
				TABLE_NAME,
				COLUMNS,
				null,
				null,
				null,
				null,
				"sort_id ASC");
		while(cursor.moveToNext()) {
			OndemandBookmark ondemand = new OndemandBookmark();
			ondemand.setId(cursor.getInt(0));
			ondemand.setSortId(cursor.getInt(1));
			ondemand.setProgramName(cursor.getString(2));
			ondemand.setCornerName(cursor.getString(3));
			ondemand.setThumbnailUrl(cursor.getString(4));
			ondemand.setDetailJsonUrl(cursor.getString(5));
			ondemand.setOpenTime(cursor.getInt(6));
			ondemand.setCloseTime(cursor.getInt(7));
			ondemand.setOnAirDate(cursor.getString(8));
			list.add(ondemand);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Returns the first row with this id, or null when none matches; the cursor is closed on both
	 * paths.
	 */
	public OndemandBookmark findById(int id) {
		String where = COLUMN_ID + " = " + id;
		Cursor cursor = mDb.query(
				TABLE_NAME,
				COLUMNS,
				where,
				null,
				null,
				null,
				null);
		if (cursor.moveToNext()) {
			OndemandBookmark ondemand = new OndemandBookmark();
			ondemand.setId(cursor.getInt(0));
			ondemand.setSortId(cursor.getInt(1));
			ondemand.setProgramName(cursor.getString(2));
			ondemand.setCornerName(cursor.getString(3));
			ondemand.setThumbnailUrl(cursor.getString(4));
			ondemand.setDetailJsonUrl(cursor.getString(5));
			ondemand.setOpenTime(cursor.getInt(6));
			ondemand.setCloseTime(cursor.getInt(7));
			ondemand.setOnAirDate(cursor.getString(8));
			cursor.close();
			return(ondemand);
		} else {
			cursor.close();
			return null;
		}
	}
	
	public OndemandBookmark findByDetailJsonUrl(String detailJsonUrl) {
		String where = COLUMN_DETAIL_JSON_URL + " = ?";
		Cursor cursor = mDb.query(
				TABLE_NAME,
				COLUMNS,
				where,
				new String[] { String.valueOf(detailJsonUrl) },
				null,
				null,
				null);
		if (cursor.moveToNext()) {
			OndemandBookmark ondemand = new OndemandBookmark();
			ondemand.setId(cursor.getInt(0));
			ondemand.setSortId(cursor.getInt(1));
			ondemand.setProgramName(cursor.getString(2));
			ondemand.setCornerName(cursor.getString(3));
			ondemand.setThumbnailUrl(cursor.getString(4));
			ondemand.setDetailJsonUrl(cursor.getString(5));
			ondemand.setOpenTime(cursor.getInt(6));
			ondemand.setCloseTime(cursor.getInt(7));
			ondemand.setOnAirDate(cursor.getString(8));
			cursor.close();
			return(ondemand);
		} else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Shifts every row after the removed one up by one before deleting it; with sort_ids 0 to 3,
	 * removing the row at 1 turns 2 and 3 into 1 and 2. This relies on the record's sortId being
	 * its current stored value. Returns the number of rows deleted.
	 */
	public int delete(OndemandBookmark ondemand) {
		int sort_id = ondemand.getSortId();
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(TABLE_NAME);
		sql.append(" SET ");
		sql.append(COLUMN_SORT_ID);
		sql.append(" = ");
		sql.append(COLUMN_SORT_ID);
		sql.append("-1 WHERE ");
		sql.append(COLUMN_SORT_ID);
		sql.append(" > ");
		sql.append(sort_id);
		Cursor cursor = mDb.rawQuery(sql.toString(), null);
		cursor.moveToFirst();
		cursor.close();
		String where = COLUMN_ID + " = " + ondemand.getId();
		return mDb.delete(TABLE_NAME, where, null);
	}

	/**
	 * Deletes every row, then inserts the list in iteration order with sort_id 0, 1, 2 and so on.
	 * The records' own ids and sortIds are ignored and new ids are assigned. An empty list leaves
	 * the table empty.
	 */
	public void replaceAll(ArrayList<OndemandBookmark> bookmarks) {
		mDb.delete(TABLE_NAME, null, null);
		int sort_id = 0;
		for (Iterator<OndemandBookmark> it = bookmarks.iterator(); it.hasNext();) {
			OndemandBookmark bookmark = it.next();
			ContentValues values = new ContentValues();
			values.put(COLUMN_SORT_ID, sort_id++);
			values.put(COLUMN_PROGRAM_NAME, bookmark.getProgramName());
			values.put(COLUMN_CORNER_NAME, bookmark.getCornerName());
			values.put(COLUMN_THUMBNAIL_URL, bookmark.getThumbnailUrl());
			values.put(COLUMN_DETAIL_JSON_URL, bookmark.getDetailJsonUrl());
			values.put(COLUMN_OPEN_TIME, bookmark.getOpenTime());
			values.put(COLUMN_CLOSE_TIME, bookmark.getCloseTime());
			values.put(COLUMN_ONAIR_DATE, bookmark.getOnAirDate());
			mDb.insert(TABLE_NAME, null, values);
		}
	}

}

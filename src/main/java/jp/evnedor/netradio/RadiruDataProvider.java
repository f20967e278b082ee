/*
 * Serves one SQLite database through the ContentProvider interface, with table creation and
 * upgrades delegated to AlarmData. onCreate registers a TableMeta under two URI codes, one for the
 * whole table and one for a single numeric row, and stores the matching MatchResult in match_map.
 * Every CRUD call first runs matchUri: an unknown URI yields null or 0, and an item URI has its
 * row id prefixed onto the selection. Writes then notify the content resolver so that cursors
 * watching these URIs refresh.
 */
package jp.evnedor.netradio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import java.util.List;

@SuppressWarnings("unused")
public class RadiruDataProvider extends ContentProvider {
	public static final String DBNAME = "radiru.db";
	public static final String AUTHORITY = "jp.evnedor.netradio.Data";
	static final String TAG = "RRData";
	DBHelper helper;
	UriMatcher uri_matcher;
	SparseArray<MatchResult> match_map;

	static final class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			// Schema version 2; raising it makes SQLiteOpenHelper call onUpgrade, which hands the
			// old and new numbers to AlarmData.
			super(context, RadiruDataProvider.DBNAME, null, 2);
		}
		@Override public void onCreate(SQLiteDatabase db) {
			AlarmData.onCreateDB(db);
		}
		@Override
		public void onUpgrade( SQLiteDatabase db , int oldVersion , int newVersion  )
		{
			AlarmData.onUpgradeDB(db,oldVersion,newVersion);
		}
	}

	///////////////////////////////////////////////////////////////
	// ContentProvider のイベント

	@Override public boolean onCreate() {
		this.helper = new DBHelper(getContext());
		this.uri_matcher = new UriMatcher(UriMatcher.NO_MATCH);
		this.match_map = new SparseArray<RadiruDataProvider.MatchResult>();
		// Codes start at 1 because UriMatcher.NO_MATCH is -1, and a lookup of -1 in match_map
		// finds nothing. The table URI gets code 1 and the row URI gets code 2; the returned next
		// free code, 3, would start another table.
		int next_index=1;
		addUriMatching(next_index,AlarmData.meta);
		return true;
	}

	@Override public String getType(Uri uri) {
		MatchResult mr = matchUri( uri );
		if( mr==null ) return null;
		TableMeta meta = mr.meta;
		return mr.is_item ? meta.mimetype_item : meta.mimetype_dir;
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		MatchResult mr = matchUri( uri );
		// Inserting at a single-row URI is refused. insertOrThrow throws on failure instead of
		// returning -1, so a built URI always carries a real row id.
		if( mr==null   || mr.is_item ) return null;
		TableMeta meta = mr.meta;
		SQLiteDatabase db = this.helper.getWritableDatabase();
		long  r = db.insertOrThrow(meta.table, null, values);
		Uri dest_uri = ContentUris.withAppendedId( meta.content_uri ,r  );
		getContext().getContentResolver().notifyChange(dest_uri , null);
		return dest_uri;
	}

	@Override public int delete( Uri uri, String selection,  String[] selectionArgs) {
		MatchResult mr = matchUri( uri );
		if( mr==null ) return 0;
		TableMeta meta = mr.meta;
		SQLiteDatabase db = this.helper.getWritableDatabase();
		int n = 0;
		if( mr.is_item ){
			selection = selection_with_id(uri,selection);
			n = db.delete( meta.table, selection , selectionArgs);
		}else{
			n = db.delete( meta.table, selection, selectionArgs);
		}
		// The table URI is notified even for a single-row delete, so observers of the whole table
		// are told.
		getContext().getContentResolver().notifyChange(meta.content_uri , null);
		return n;
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		MatchResult mr = matchUri( uri );
		if( mr==null ) return 0;
		TableMeta meta = mr.meta;
		SQLiteDatabase db = this.helper.getWritableDatabase();
		int r;
		if( mr.is_item ){
			selection = selection_with_id(uri,selection);
			r = db.update(meta.table, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
		}else{
			r = db.update(meta.table, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return r;
	}

	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatchResult mr = matchUri( uri );
		if( mr==null ) return null;
		TableMeta meta = mr.meta;
		SQLiteDatabase db = this.helper.getWritableDatabase();
		selection =mr.is_item? selection_with_id(uri,selection) : selection ;
		Cursor c = db.query(meta.table, projection, selection, selectionArgs,null,null, sortOrder);
		// The cursor is registered against the exact requested URI, so it refreshes when that URI
		// is notified.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	///////////////////////////////////////////////////////////////
	// 内部メソッド

	static class MatchResult{
		TableMeta meta;
		boolean is_item;
		MatchResult(TableMeta m, boolean i) {
			meta = m;
			is_item = i;
		}
	}

	static public class TableMeta {
		public final Uri content_uri;
		public final String table;
		public final String mimetype_dir;
		public final String mimetype_item;

		public TableMeta(String table_name) {
			table = table_name;
			content_uri = Uri.parse("content://" + AUTHORITY + "/" + table_name);
			mimetype_dir = "vnd.android.cursor.dir/" + AUTHORITY + "." + table_name;
			mimetype_item = "vnd.android.cursor.item/" + AUTHORITY + "." + table_name;
		}
		public Uri getItemURI(final long data_id) {
			return Uri.withAppendedPath(content_uri, Long.toString(data_id));
		}
		/**
		 * Reads the last path segment as a decimal id; any failure, such as a non-numeric or
		 * missing segment, gives -1.
		 */
		public long getIDfromUri(Uri uri){
			try {
				List<String> ulist = uri.getPathSegments();
				return Long.parseLong(ulist.get(ulist.size() - 1), 10);
			}catch(Throwable dummy){
				return -1L;
			}
		}
	}

	private static String selection_with_id( Uri uri , String selection ){
		// Takes path segment 1, the id after the table name, which the "/#" pattern has already
		// required to be numeric. With id 5 and selection "a=?" the result is "_id=5 AND (a=?)";
		// with a null selection it is just "_id=5".
		long id = Long.parseLong( uri.getPathSegments().get(1) );
		return "_id="+Long.toString(id)+ (selection==null?"" : ( " AND (" + selection + ")" )) ;
	}

	private int addUriMatching(int code_begin, TableMeta m) {
		int code_dir = code_begin + 0;
		int code_item = code_begin + 1;
		uri_matcher.addURI(AUTHORITY, m.table        , code_dir);
		uri_matcher.addURI(AUTHORITY, m.table + "/#" , code_item);
		match_map.put(code_dir , new MatchResult(m, false) );
		match_map.put(code_item, new MatchResult(m, true) );
		return code_begin + 2;
	}

	private MatchResult matchUri(Uri uri) {
		int code = uri_matcher.match(uri);
		return match_map.get(code);
	}
}

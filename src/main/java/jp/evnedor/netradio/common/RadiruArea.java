/*
 * Represents one broadcast area and converts lists of areas to and from a JSON array of objects.
 * encodeJSON writes five keys per area. decodeJSON reads the same keys back, sets each area's
 * index to its array position and calls makeResourceList on each. Two areas are equal when their
 * ids match.
 */
package jp.evnedor.netradio.common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadiruArea {
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_NOA_ID = "noa_id";
	public static final String KEY_SCHE_ID = "sche_id";
	public static final String KEY_DEFAULT = "default";

	/**
	 * Set only by decodeJSON from the array position; encodeJSON does not write it.
	 */
	public int index;
	public String id;
	public String name;
	public String noa_id;
	public String sche_id;
	public boolean is_default;

	public static String encodeJSON( ArrayList<RadiruArea> areas ) throws JSONException{
		JSONArray dst_ar = new JSONArray();
		for(RadiruArea a : areas ) {
			JSONObject dst = new JSONObject();
			dst.put( KEY_ID, a.id );
			dst.put( KEY_NAME, a.name );
			dst.put( KEY_NOA_ID, a.noa_id );
			dst.put( KEY_SCHE_ID, a.sche_id );
			dst.put( KEY_DEFAULT, a.is_default );
			dst_ar.put( dst );
		}
		return dst_ar.toString();
	}

	public static RadiruArea[] decodeJSON(String json) throws JSONException{
		JSONArray src_ar = new JSONArray( json );
		int count = src_ar.length();
		RadiruArea[] dst_ar = new RadiruArea[ count ];
		for(int i=0;i<count;++i){
			// Each element must be a JSON object holding all five keys; otherwise a cast exception
			// or a JSONException stops the whole decode.
			JSONObject src = (JSONObject) src_ar.get( i );
			RadiruArea dst = dst_ar[i] = new RadiruArea();
			dst.id = src.getString( KEY_ID );
			dst.name = src.getString( KEY_NAME );
			dst.noa_id = src.getString( KEY_NOA_ID );
			dst.sche_id = src.getString( KEY_SCHE_ID );
			dst.is_default = src.getBoolean( KEY_DEFAULT );
			dst.makeResourceList();
			dst.index = i;
		}
		return dst_ar;
	}

	public void makeResourceList() {
	}

	@Override
	public boolean equals( Object o ) {
		if (! ( o instanceof RadiruArea) )return false;
		return id.equals( ((RadiruArea)o).id );
	}

	/**
	 * Hashes id alone, which matches equals.
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}

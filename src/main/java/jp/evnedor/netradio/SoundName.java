/*
 * Pairs a display label with a raw sound resource id and keeps a fixed table of alarm sounds. find
 * searches that table by exact label.
 */
package jp.evnedor.netradio;

/**
 * サウンドファイルと表示名のペア。
 */
public class SoundName {
	
	/**
	 * 表示名
	 */
	public String name;
	
	/**
	 * resid
	 */
	public int resid;
	
	/**
	 * constructor
	 * @param name
	 * @param resid
	 */
	public SoundName(String name,int resid){
		this.name = name;
		this.resid = resid;
	}
	
	// サウンドのリスト
	public static SoundName LIST[] = new SoundName[]{
		new SoundName( "チャイム", R.raw.alarm01 ),
		new SoundName( "鳥の声", R.raw.alarm02 ),
		new SoundName( "予約の番組が始まります 女声", R.raw.alarm03 ),
		new SoundName( "予約の番組が始まります 男声", R.raw.alarm04 ),
		new SoundName( "時間です 女声", R.raw.alarm05 ),
		new SoundName( "時間です 男声", R.raw.alarm06 ),
		new SoundName( "おはようございます 女声", R.raw.alarm07 ),
		new SoundName( "おはようございます 男声", R.raw.alarm08 ),
		new SoundName( "番外編 女声", R.raw.alarm09 ),
		new SoundName( "番外編 男声", R.raw.alarm10 ),
		new SoundName( "なし", 0 ),
	};
	
	/**
	 * 表示名からSoundNameを検索
	 * @param name
	 * @return
	 */
	public static SoundName find(String name){
		// The scan follows the table's order and returns the first entry whose label matches. The
		// last entry carries 0 in place of a raw resource id.
		for( SoundName e : LIST ){
			// name must be non-null, since equals is called on it rather than on the table entry.
			if( name.equals(e.name) ) return e;
		}
		// Reached when no label matches, so callers get null for an unknown name.
		return null;
	}
}

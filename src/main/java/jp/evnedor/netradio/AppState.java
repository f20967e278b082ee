/*
 * Holds two flags, whether the app is initialized and whether it is in exit mode, which can be
 * turned into JSON and read back from it under the same keys.
 */
package jp.evnedor.netradio;

import jp.galdenia.util.LogCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Radiruアプリの状態。
 * JSONとの相互変換ができる。
 */
public class AppState {

	static final LogCategory log = new LogCategory("RRAppState");

	public boolean is_initialized = false;
	public boolean is_exit_mode = false;

	private static final String EXTRA_IS_INITIALIZED = "is_initialized";
	private static final String EXTRA_IS_EXIT_NODE = "is_exit_mode";

	//////////////////////////////////////////////////////////////////////////
	// コンストラクタ

	public AppState(JSONObject src) {
		// A null source leaves both flags false, and optBoolean also reads a missing key as false.
		if( src != null ){
			is_initialized = src.optBoolean(EXTRA_IS_INITIALIZED);
			is_exit_mode = src.optBoolean(EXTRA_IS_EXIT_NODE);
		}
	}

	/**
	 * The keys match those the constructor reads, so the output can be read back into an AppState
	 * with the same flag values.
	 */
	JSONObject encode() throws JSONException {
		JSONObject dst = new JSONObject();
		dst.put(EXTRA_IS_INITIALIZED ,is_initialized);
		dst.put(EXTRA_IS_EXIT_NODE ,is_exit_mode);
		return dst;
	}


	//////////////////////////////////////////////////////////////////////////
	// アクセサ

	public final boolean isExitMode() {
		return this.is_exit_mode;
	}
	
	public final boolean isInitialized() {
		return this.is_initialized;
	}

	//////////////////////////////////////////////////////////////////////////
	// オペレーション

	/**
	 * 初期化済みで終了モードでなければtrueを返す。
	 */
	public boolean isNormalState() {
		return is_initialized && !is_exit_mode;
	}
}

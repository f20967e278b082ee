/*
 * Callback that gets a response InputStream with a CancelChecker and an int and returns a byte
 * array.
 */
package jp.galdenia.util;

import java.io.InputStream;

//レスポンスデータを受け取るコールバック
public
interface HTTPClientReceiver{
	public byte[] onHTTPClientStream(CancelChecker cc,InputStream inp,int data_remain);
}

/*
 * Supplies a boolean through get(); HTTPClientReceiver receives one together with the response
 * stream.
 */
package jp.galdenia.util;

public
interface CancelChecker{
	public boolean get();
}

/*
 * Wraps native AAC decoding functions loaded from a bundled library. Each instance keeps a
 * 1024-byte array and passes it to start, step and end, so the native side works on per-instance
 * state.
 */
package jp.galdenia.stream;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AACDecoder {
	static {
		// Runs once when the class is initialized; a missing library fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("RRAACDecoder");
	}
	private byte[] state = new byte[1024];
	public void start(){
		startNative(state);
	}
	public void end() {
		endNative(state);
	}
	public int step( AtomicBoolean detect_sync, byte[] data, int length, short[] out){
		return stepNative( state, detect_sync, data, length, out );
	}
	private native int stepNative(byte[] state,AtomicBoolean detect_sync, byte[] data, int length, short[] out);
	
	private native void startNative( byte[] state );
	
	private native void endNative( byte[] state);
	
	/**
	 * Takes no state array; output and error counts come back through the AtomicInteger arguments.
	 */
	public native void ts_decode(byte[] inbuf,int inlen
			,byte[] decbuf,AtomicInteger olen
			,byte[] errbuf,AtomicInteger ecnt );
}

package jp.evnedor.netradio.common;

public class Op {
	// v を min～max の範囲に収める
	public static float clip_float(float min,float max,float v){
		return v < min ? min : v > max ? max : v;
	}
}

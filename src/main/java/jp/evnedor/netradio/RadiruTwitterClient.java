/*
 * Declares an empty class with no fields or methods.
 */
package jp.evnedor.netradio;

public class RadiruTwitterClient {
}

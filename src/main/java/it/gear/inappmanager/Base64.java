package it.gear.inappmanager;

/**
 * Base64 encoding on a single line.
 */
public class Base64 {

	public static String encode(byte[] source) {
		// NO_WRAP keeps the whole encoding on one line, with no line breaks inserted.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}

package it.gear.mobilereplica.controller;

import org.apache.commons.lang3.StringUtils;

/**
 * Scanned QR codes used as filters
 */
public class QRController {

	/**
	 * Validates a filter QR code: "F:&lt;content id, hash or product code&gt;" or "A:&lt;alarm tag&gt;".
	 *
	 * @return the code trimmed, as "F:value" or "A:value"; null when it is not a filter code
	 */
	public static String validateFilterQRCode(String qrContent) {
		String code = StringUtils.trimToEmpty(qrContent);
		// The value is everything after the first colon, trimmed. " F: 12 " gives "F:12", while
		// "F:" alone or a lowercase "f:" gives null.
		String value = StringUtils.substringAfter(code, ":").trim();
		if ((code.startsWith("F:") || code.startsWith("A:")) && !value.isEmpty())
			return code.substring(0, 2) + value;
		return null;
	}
}

/*
 * Checks validateFilterQRCode. It returns codes starting with F: or A: trimmed and without the
 * space after the prefix, and null for an empty value, another prefix, a URL or null.
 */
package it.gear.mobilereplica.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QRControllerTest {

	@Test
	public void acceptsOnlyContentAndAlarmFilters() {
		assertEquals("F:abc123", QRController.validateFilterQRCode(" F:abc123\n"));
		assertEquals("A:PUMP-7", QRController.validateFilterQRCode("A: PUMP-7"));

		assertNull(QRController.validateFilterQRCode("F:"));
		assertNull(QRController.validateFilterQRCode("X:abc"));
		assertNull(QRController.validateFilterQRCode("https://example.org"));
		assertNull(QRController.validateFilterQRCode(null));
	}
}

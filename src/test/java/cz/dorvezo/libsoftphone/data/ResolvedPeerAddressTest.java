/*
 * Checks how ResolvedPeerAddress normalises a dialled address: a leading 00 becomes +, separators
 * are dropped, and the calling code gives a three-letter country code, while an e-mail-like
 * address stays unchanged.
 */
package cz.dorvezo.libsoftphone.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResolvedPeerAddressTest {
	@Test
	public void internationalNumbersTellTheirCountryByCallingCode() {
		ResolvedPeerAddress czech = new ResolvedPeerAddress("00420 601-234 567");
		assertEquals("+420601234567", czech.get());
		assertEquals("+420 601234567", czech.getHumanReadable());
		assertEquals("CZE", czech.getCountryOlympicCode());
		// Calling code 1 is shared, so the digits after it decide the country: 416 gives CAN, 212
		// gives USA.
		assertEquals("CAN", new ResolvedPeerAddress("+1 416 555 0100").getCountryOlympicCode());
		assertEquals("USA", new ResolvedPeerAddress("+1 212 555 0100").getCountryOlympicCode());
		assertEquals("KAZ", new ResolvedPeerAddress("+7 701 555 0100").getCountryOlympicCode());
		assertNull(new ResolvedPeerAddress("601 234 567").getCountryOlympicCode());
		assertEquals("alice@example.org", new ResolvedPeerAddress("alice@example.org").get());
	}
}

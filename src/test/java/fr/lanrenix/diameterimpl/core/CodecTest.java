package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterDecode;
import fr.lanrenix.diameter.DiameterDictionaries;
import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterGenericAVP;
import fr.lanrenix.diameter.DiameterGroupedAVP;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageFactory;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Encode / decode on the Diameter wire format (RFC 6733 sections 3 and 4). */
class CodecTest {

	private static final DiameterFactory F = DiameterFactory.getInstance();
	private final DiameterDictionaries dict = F.createDiameterDictionary();
	private final DiameterMessageFactory factory = F.createDiameterMessageFactory(dict);

	@Test
	void wireFormatAndRoundTrip() throws Exception {
		DiameterMessage m = factory.createMessage(true, 275L, Loopback.COMMON);
		m.setHopbyHopId(0x11223344L);
		m.setEndtoEndId(0xFFFFFFFEL);
		m.add(factory.createOctetStringAVP("Session-Id", "", "a;1"));
		m.add(factory.createUnsigned32AVP("Auth-Application-Id", "", 4));
		m.add(factory.createGenericAVP(1L, 10415L, new byte[] { 7, 8 }));
		byte[] bytes = F.createEncoder(dict).encode(m);

		ByteBuffer b = ByteBuffer.allocate(60);
		b.putInt(0x01000000 | 60).putInt(0xC0000000 | 275).putInt(0).putInt(0x11223344).putInt(0xFFFFFFFE);
		b.putInt(263).putInt(0x40000000 | 11).put("a;1".getBytes(StandardCharsets.UTF_8)).put((byte) 0);
		b.putInt(258).putInt(0x40000000 | 12).putInt(4);
		b.putInt(1).putInt(0x80000000 | 14).putInt(10415).put(new byte[] { 7, 8, 0, 0 });
		assertArrayEquals(b.array(), bytes);

		DiameterDecode decoder = F.createDecoder(dict);
		assertEquals(275, decoder.getCmdCode(bytes));
		assertTrue(decoder.isRequestBit(bytes) && decoder.isProxiableBit(bytes) && !decoder.isErrorBit(bytes));
		assertEquals(-2, decoder.getEndToEndId(bytes));
		assertEquals("a;1", decoder.getSessionId(bytes));
		DiameterMessage d = decoder.decodeMessage(bytes);
		assertEquals("Session-Termination-Request", d.getCommandName());
		assertEquals(0x11223344L, d.getHopbyHopId());
		assertEquals(0xFFFFFFFEL, d.getEndtoEndId(), "unsigned 32-bit id");
		assertEquals("a;1", d.getSessionIdAVPValue());
		assertEquals(4L, ((DiameterUnsigned32AVP) d.getAVP(258L).get(0)).getValue());
		DiameterGenericAVP g = (DiameterGenericAVP) d.getAVP(1L).get(0);
		assertEquals(10415L, g.getVendorId());
		assertArrayEquals(new byte[] { 7, 8 }, g.getValue());
		assertArrayEquals(bytes, factory.encodeMessage(factory.decodeMessage(bytes)));
		DiameterAVP one = factory.decodeAVP(Arrays.copyOfRange(bytes, 44, 60));
		assertEquals(1L, one.getCode());

		DiameterMessage answer = factory.createMessage(false, 275L, Loopback.COMMON);
		answer.setResultCodeAVPValue("DIAMETER_SUCCESS");
		byte[] encoded = F.createEncoder(dict).encode(answer);
		assertArrayEquals(new byte[] { 0, 0, 1, 12, 0x40, 0, 0, 12, 0, 0, 7, (byte) 0xD1 }, Arrays.copyOfRange(encoded, 20, 32));
		assertEquals(2001, factory.decodeMessage(encoded).getResultCodeAVP());
	}

	@Test
	void everyTypeGroupedAndFlagsComeBack() throws Exception {
		DiameterMessage m = factory.createMessage(false, 271L, "Diameter Base Accounting");
		m.setErrorBit(true);
		m.setTransmitBit(true);
		m.setHopbyHopId(-1L);
		DiameterGroupedAVP failed = factory.createGroupedAVP("Failed-AVP", "");
		DiameterGroupedAVP vsa = factory.createGroupedAVP("Vendor-Specific-Application-Id", "");
		vsa.add(factory.createUnsigned32AVP("Vendor-Id", "", 10415));
		failed.add(vsa);
		failed.add(factory.createGenericAVP(5L, 10415L, new byte[] { 1, 2, 3 }));
		m.add(failed);
		m.add(factory.createInteger32AVP("Disconnect-Cause", "", 2));
		m.add(factory.createUnsigned32AVP("Event-Timestamp", "", 0xE0000000L));
		m.add(factory.createOctetStringAVP("Host-IP-Address", "", new byte[] { 0, 1, 127, 0, 0, 1 }));
		byte[] bytes = factory.encodeMessage(m);
		DiameterMessage d = factory.decodeMessage(bytes);
		assertTrue(d.getErrorBit() && d.isTransmitBitSet() && !d.getRequestBit());
		assertEquals(3L, d.getApplicationId());
		DiameterGroupedAVP f = (DiameterGroupedAVP) d.getAVP(279L).get(0);
		DiameterGroupedAVP inner = (DiameterGroupedAVP) f.get(0);
		assertEquals(10415L, ((DiameterUnsigned32AVP) inner.get(0)).getValue());
		assertEquals(10415L, f.get(1).getVendorId());
		assertArrayEquals(bytes, factory.encodeMessage(d));
		// RFC 6733 4.3.1: a Time with the high bit clear is after 2036 when the correction is on
		byte[] time = factory.encodeMessage(timeMessage(0x10L));
		assertEquals(0x10L, ((DiameterUnsigned32AVP) factory.decodeMessage(time).getAVP(55L).get(0)).getValue());
		factory.setTimeAVPCorrection(true);
		DiameterMessage corrected = factory.decodeMessage(time);
		assertEquals(0x100000010L, ((DiameterUnsigned32AVP) corrected.getAVP(55L).get(0)).getValue());
		assertArrayEquals(time, factory.encodeMessage(corrected));
	}

	@Test
	void badBytesAndUnplaceableMessagesAreRefused() throws Exception {
		DiameterMessage m = factory.createMessage(true, 275L, Loopback.COMMON);
		m.add(factory.createUnsigned32AVP("Auth-Application-Id", "", 4));
		m.add(factory.createGroupedAVP("Proxy-Info", ""));
		((DiameterGroupedAVP) m.get(1)).add(factory.createOctetStringAVP("Proxy-State", "", "s"));
		byte[] good = factory.encodeMessage(m); // header 0..19, Auth-Application-Id 20..31, Proxy-Info 32..51 (child at 40)
		assertEquals(52, good.length);
		refused(null);
		refused(Arrays.copyOf(good, 19));
		refused(with(good, 0, 2));         // version
		refused(with(good, 3, 51));        // length not a multiple of 4
		refused(Arrays.copyOf(good, 48));  // length beyond the bytes
		refused(with(good, 27, 4));        // AVP shorter than its header
		refused(with(good, 27, 40));       // AVP beyond the message
		refused(with(good, 27, 11));       // Unsigned32 of 3 bytes
		refused(with(good, 47, 14));       // child beyond its group
		assertThrows(DiameterInvalidMessageException.class, () -> factory.decodeAVP(Arrays.copyOfRange(good, 20, 52)));
		assertInstanceOf(DiameterGroupedAVP.class, factory.decodeAVP(Arrays.copyOfRange(good, 32, 52)));
		assertThrows(DiameterInvalidMessageException.class, () -> factory.decodeAVP(new byte[] { 0, 0, 1 }));
		// the encoder does not write a header the dictionary cannot give (0xFFFFFFFF is the relay application)
		DiameterMessage noApp = factory.createMessage(true, 275L, "No Such Application");
		assertThrows(DiameterInvalidMessageException.class, () -> F.createEncoder(dict).encode(noApp));
		noApp.setApplicationId(4);
		assertEquals(4, F.createDecoder(dict).getAppId(factory.encodeMessage(noApp)));
		DiameterMessage noCommand = factory.createMessage(true, "No-Such-Request", Loopback.COMMON);
		assertThrows(DiameterInvalidMessageException.class, () -> factory.encodeMessage(noCommand));
		// nor an AVP built by a name or a vendor name the dictionary does not know
		DiameterMessage noAvp = factory.createMessage(true, 275L, Loopback.COMMON);
		noAvp.add(new MARBENxf("No-Such-Group", ""));
		assertThrows(DiameterInvalidMessageException.class, () -> factory.encodeMessage(noAvp));
		DiameterMessage noVendor = factory.createMessage(true, 275L, Loopback.COMMON);
		noVendor.add(new MARBENxf("Proxy-Info", "NoVendor"));
		assertThrows(DiameterInvalidMessageException.class, () -> factory.encodeMessage(noVendor));
	}

	private DiameterMessage timeMessage(long value) {
		DiameterMessage m = factory.createMessage(true, 271L, "Diameter Base Accounting");
		m.add(factory.createUnsigned32AVP("Event-Timestamp", "", value));
		return m;
	}

	private void refused(byte[] bytes) {
		assertThrows(DiameterInvalidMessageException.class, () -> F.createDecoder(dict).decodeMessage(bytes));
		assertThrows(DiameterInvalidMessageException.class, () -> factory.decodeMessage(bytes));
	}

	private static byte[] with(byte[] bytes, int index, int value) {
		byte[] copy = bytes.clone();
		copy[index] = (byte) value;
		return copy;
	}
}

/*
 * Builds messages and AVPs with a message factory and checks codes, flags, vendor ids and values
 * for every AVP type. This includes Integer32/64, Float32/64 and Unsigned64 AVPs that a grammar
 * file adds before the tests run. It round-trips Proxy-Info and Experimental-Result through
 * encoding and decoding. It also checks how the factory reacts to unknown names, null arguments
 * and groups missing a member. Both tests share the static stack and factory; the grammar is
 * applied first, and the factory is built from a dictionary created after it.
 */
package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterGenericAVP;
import fr.lanrenix.diameter.DiameterGroupedAVP;
import fr.lanrenix.diameter.DiameterInvalidArgumentException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageFactory;
import fr.lanrenix.diameter.DiameterStack;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Messages and AVPs of every type from the message factory; Proxy-Info and Experimental-Result. */
class MessageFactoryTest {

	private static DiameterStack stack;
	private static DiameterMessageFactory factory;

	/** The base dictionary has no Integer32/64 or Float AVP: a grammar adds some (the public grammar path). */
	@BeforeAll
	static void grammar(@TempDir Path dir) throws Exception {
		Path grammar = dir.resolve("j3.dict");
		// The asserts below fix the meaning of each line. J3-I32 is code 9935 with flags MV and
		// vendor 10415, so check expects M and V set and getVendorId gives 10415. J3-F64 has only
		// P, so M and V are clear and getPBit is true. The vendor line lets the name J3Vendor
		// resolve.
		Files.writeString(grammar, "avp 9931 J3-I64 Integer64 M\navp 9932 J3-F32 Float32 -\navp 9933 J3-F64 Float64 P\n"
			+ "avp 9934 J3-U64 Unsigned64 M\navp 9935 J3-I32 Integer32 MV 10415\nvendor 10415 J3Vendor\n");
		stack = DiameterFactory.getInstance().createDiameterStack("realm.j3", "node.j3", null);
		stack.getDiameterProvider(Loopback.COMMON).extendGrammar(grammar.toString());
		// The factory is made after extendGrammar; every J3-* lookup below expects its dictionary
		// to hold the added AVPs.
		factory = DiameterFactory.getInstance().createDiameterMessageFactory(DiameterFactory.getInstance().createDiameterDictionary());
	}

	@AfterAll
	static void removeStack() {
		Loopback.remove(stack);
	}

	@Test
	void messagesAndEveryAvpType() throws Exception {
		// Looked up by name: Accounting-Request gives command 271 in application 3, with the R and
		// P bits set.
		DiameterMessage acr = factory.createMessage(true, "Accounting-Request", "Diameter Base Accounting");
		assertEquals(271L, acr.getCommandCode());
		assertEquals(3L, acr.getApplicationId());
		assertTrue(acr.getRequestBit() && acr.getProxiableBit());
		// Looked up by code: 257 gets its name from the dictionary, and this answer carries
		// neither R nor P.
		DiameterMessage cea = factory.createMessage(false, 257L, Loopback.COMMON);
		assertEquals("Capabilities-Exchange-Answer", cea.getCommandName());
		assertFalse(cea.getRequestBit() || cea.getProxiableBit());

		check(factory.createOctetStringAVP("Class", "", new byte[] { 1, 2 }), 25, true, false);
		// The String overload stores the text as its UTF-8 bytes.
		assertEquals("user", new String(factory.createOctetStringAVP("User-Name", "", "user").getValue(), StandardCharsets.UTF_8));
		assertEquals(-5, check(factory.createInteger32AVP("J3-I32", "J3Vendor", -5), 9935, true, true).getValue());
		assertEquals(10415L, factory.createInteger32AVP("J3-I32", "J3Vendor", -5).getVendorId());
		// -1L << 40 is -1099511627776, which needs more than 32 bits and keeps its sign through
		// the AVP.
		assertEquals(-1L << 40, check(factory.createInteger64AVP("J3-I64", "", -1L << 40), 9931, true, false).getValue());
		assertEquals(1.5f, check(factory.createFloat32AVP("J3-F32", "", 1.5f), 9932, false, false).getValue());
		assertEquals(2.25, check(factory.createFloat64AVP("J3-F64", "", 2.25), 9933, false, false).getValue());
		assertTrue(factory.createFloat64AVP("J3-F64", "", 2.25).getPBit());
		// 4294967295 is 2^32 - 1, the largest Unsigned32; it is passed as a long because an int
		// cannot hold it.
		assertEquals(4294967295L, check(factory.createUnsigned32AVP("Session-Timeout", "", 4294967295L), 27, true, false).getValue());
		// 2^64 - 1, the largest Unsigned64, is above Long.MAX_VALUE, hence BigInteger.
		BigInteger big = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
		assertEquals(big, check(factory.createUnsigned64AVP("J3-U64", "", big), 9934, true, false).getValue());
		DiameterGroupedAVP vsa = check(factory.createGroupedAVP("Vendor-Specific-Application-Id", ""), 260, true, false);
		vsa.add(factory.createUnsigned32AVP("Vendor-Id", "", 10415));
		vsa.add(factory.createUnsigned32AVP("Auth-Application-Id", "", 4));
		// get(0) is the first member added (Vendor-Id, code 266), so members keep the order of
		// add.
		assertEquals(266L, vsa.get(0).getCode());
		assertEquals(2, vsa.getValue().size());
		// A generic AVP is built from code, vendor id and raw bytes; a non-zero vendor sets V, and
		// vendor 0 leaves it clear.
		DiameterGenericAVP generic = factory.createGenericAVP(1L, 10415L, new byte[] { 9 });
		assertEquals(10415L, generic.getVendorId());
		assertTrue(generic.getVBit());
		assertArrayEquals(new byte[] { 9 }, generic.getValue());
		assertFalse(factory.createGenericAVP(9999L, 0L, new byte[0]).getVBit());

		// Proxy-Info and Experimental-Result: created, carried in a message, decoded back
		DiameterMessage answer = factory.createMessage(false, 275L, Loopback.COMMON);
		// The creator's result is copied into an ArrayList of DiameterAVP so it fits the addAVPs
		// parameter.
		answer.addAVPs(new ArrayList<DiameterAVP>(factory.createProxyInfoAVP("state-1", "proxy.j3")));
		answer.addAVPs(new ArrayList<DiameterAVP>(factory.createExperimentalResultAVP(10415L, 5030L)));
		// Encoding to bytes and decoding back checks that both grouped AVPs survive the wire form,
		// not just the message in memory.
		DiameterMessage decoded = factory.decodeMessage(factory.encodeMessage(answer));
		// One-element arrays act as out parameters that the decode methods fill.
		String[] state = new String[1], host = new String[1];
		factory.decodeProxyInfoAVP(decoded.getProxyInfoAVPs(), state, host);
		assertEquals("state-1", state[0]);
		assertEquals("proxy.j3", host[0]);
		Long[] vendor = new Long[1], code = new Long[1];
		// 297 is the Experimental-Result code; it must decode to vendor 10415 and result code 5030
		// as created.
		factory.decodeExperimentalResultAVP(decoded.getAVP(297L), vendor, code);
		assertEquals(10415L, vendor[0]);
		assertEquals(5030L, code[0]);
	}

	@Test
	void unknownNamesAndIncompleteGroups() throws Exception {
		// An unknown AVP name and an unknown vendor name both make the creator return null instead
		// of throwing.
		assertNull(factory.createUnsigned32AVP("No-Such-AVP", "", 1));
		assertNull(factory.createOctetStringAVP("User-Name", "NoVendor", "x"));
		// An unknown command and application give a message with command 0 and application 0
		// rather than an exception.
		DiameterMessage unknown = factory.createMessage(true, "No-Such-Request", "No Application");
		assertEquals(0L, unknown.getCommandCode());
		assertEquals(0L, unknown.getApplicationId());
		// the 8-argument creator takes the flags it is given
		DiameterAVP u32 = factory.createUnsigned32AVP("Session-Timeout", "", 5, 0, false, true, false, 0);
		assertFalse(u32.getMBit());
		assertTrue(u32.getPBit());
		// so does the full Float32 constructor, with the code and the vendor id in their place
		Float32Avp f32 = new Float32Avp("J3-F32", "J3Vendor", 10415L, 1.5f, true, true, false, 9932L);
		assertEquals(9932L, f32.getCode());
		assertEquals(10415L, f32.getVendorId());
		assertTrue(f32.getVBit() && f32.getMBit());
		assertFalse(f32.getPBit());

		// A null Proxy-State or a null result code is refused when the AVP is created.
		assertThrows(DiameterInvalidArgumentException.class, () -> factory.createProxyInfoAVP(null, "host"));
		assertThrows(DiameterInvalidArgumentException.class, () -> factory.createExperimentalResultAVP(10415L, null));
		DiameterGroupedAVP noHost = factory.createGroupedAVP("Proxy-Info", "");
		noHost.add(factory.createOctetStringAVP("Proxy-State", "", "s"));
		List<DiameterAVP> group = List.of(noHost);
		// A Proxy-Info group holding Proxy-State but no Proxy-Host fails to decode.
		assertThrows(DiameterException.class, () -> factory.decodeProxyInfoAVP(group, new String[1], new String[1]));
		// An Experimental-Result-Code without Vendor-Id is refused the same way.
		List<DiameterAVP> codeOnly = List.of(factory.createUnsigned32AVP("Experimental-Result-Code", "", 5030));
		assertThrows(DiameterException.class, () -> factory.decodeExperimentalResultAVP(codeOnly, new Long[1], new Long[1]));
		// the members alone are accepted too
		List<DiameterAVP> members = new ArrayList<DiameterAVP>(codeOnly);
		members.add(factory.createUnsigned32AVP("Vendor-Id", "", 0));
		Long[] code = new Long[1];
		factory.decodeExperimentalResultAVP(members, new Long[1], code);
		assertEquals(5030L, code[0]);
	}

	/**
	 * The AVP name is put into each failure message, and the AVP is returned with its own type so
	 * callers can chain getValue.
	 */
	private static <T extends DiameterAVP> T check(T avp, long code, boolean m, boolean v) {
		assertEquals(code, avp.getCode(), avp.getName());
		assertEquals(m, avp.getMBit(), avp.getName() + " M bit");
		assertEquals(v, avp.getVBit(), avp.getName() + " V bit");
		return avp;
	}
}

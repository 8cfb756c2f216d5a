package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterDictionaries;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterProvider;
import fr.lanrenix.diameter.DiameterStack;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dictionary look-ups from the shipped base dictionary; a grammar file adds definitions. */
class DictionaryTest {

	@TempDir
	Path dir;
	private DiameterStack stack;

	@AfterEach
	void removeStack() {
		Loopback.remove(stack);
	}

	@Test
	void lookUpsByNameAndValueAndGrammarExtension() throws Exception {
		DiameterDictionaries dict = DiameterFactory.getInstance().createDiameterDictionary();
		assertEquals(0, dict.findVendorId("IETF"));
		assertEquals(3, dict.findApplicationId("Diameter Base Accounting"));
		assertEquals(257, dict.findCommandCode(0, "Capabilities-Exchange-Request"));
		assertEquals(271, dict.findCommandCode(3, "ACA"));
		assertEquals(264, dict.findAVPCode(0, "Origin-Host"));
		assertEquals(2001, dict.findReturnCode(0, "DIAMETER_SUCCESS"));
		assertEquals("DIAMETER_UNABLE_TO_DELIVER", dict.findReturnCodeName("", 3002));
		assertEquals(1, dict.findEnumCode(0, 273, "BUSY"));
		assertEquals("DO_NOT_WANT_TO_TALK_TO_YOU", dict.findEnumName("", "Disconnect-Cause", 2));

		Path grammar = dir.resolve("j2.dict");
		Files.writeString(grammar, "vendor 99902 J2Vendor\n"
			+ "application 16777902 J2 Test Application\n"
			+ "command 8388902 16777902 P J2-Request J2-Answer\n"
			+ "avp 9902 J2-Mode Enumerated MV 99902\n"
			+ "enum J2-Mode 7 FAST 99902\n"
			+ "result 5902 DIAMETER_J2_REFUSED 99902\n");
		stack = Loopback.server("realm.j2", "node.j2", null);
		DiameterProvider provider = stack.getDiameterProvider(Loopback.COMMON);
		assertEquals(-1, dict.findVendorId("J2Vendor"));
		provider.extendGrammar(grammar.toString());
		assertEquals(99902, dict.findVendorId("J2Vendor"));
		assertEquals(16777902, dict.findApplicationId("J2 Test Application"));
		assertEquals(8388902, dict.findCommandCode(16777902, "J2-Answer"));
		assertEquals(9902, dict.findAVPCode(99902, "J2-Mode"));
		assertEquals(7, dict.findEnumCode("J2Vendor", "J2-Mode", "FAST"));
		assertEquals("FAST", dict.findEnumName(99902, 9902, 7));
		assertEquals(5902, dict.findReturnCode("J2Vendor", "DIAMETER_J2_REFUSED"));
		assertEquals("DIAMETER_J2_REFUSED", dict.findReturnCodeName(99902, 5902));
		DiameterAVP mode = stack.getDiameterMessageFactory().createInteger32AVP("J2-Mode", "J2Vendor", 7);
		assertEquals(9902L, mode.getCode());
		assertEquals(99902L, mode.getVendorId());
		assertTrue(mode.getVBit() && mode.getMBit());
	}

	@Test
	void lookUpRulesAndBadGrammars() throws Exception {
		DiameterDictionaries dict = DiameterFactory.getInstance().createDiameterDictionary();
		// names are case-insensitive; base definitions are found from any application or vendor
		assertEquals(263, dict.findAVPCode(3, "session-id"));
		assertEquals(275, dict.findCommandCode(16777251, "str"));
		assertEquals(2001, dict.findReturnCode(10415, "DIAMETER_SUCCESS"));
		assertEquals(0, dict.findApplicationId("diameter common messages"));
		assertEquals(-1, dict.findApplicationId("Relay"));
		// unknown names and values find nothing
		assertEquals(-1, dict.findVendorId("NoVendor"));
		assertEquals(-1, dict.findApplicationId("No Application"));
		assertEquals(-1, dict.findCommandCode(0, "No-Request"));
		assertEquals(-1, dict.findAVPCode(0, "No-AVP"));
		assertEquals(-1, dict.findReturnCode("NoVendor", "DIAMETER_SUCCESS"));
		assertNull(dict.findReturnCodeName(0, 9999));
		assertEquals(-1, dict.findEnumCode("", "Disconnect-Cause", "NO_SUCH"));
		assertNull(dict.findEnumName("", "Origin-Host", 0));

		// a grammar is loaded whole or not at all
		stack = Loopback.server("realm.j2r", "node.j2r", null);
		DiameterProvider provider = stack.getDiameterProvider(Loopback.COMMON);
		Path bad = dir.resolve("bad.dict");
		Files.writeString(bad, "vendor 99903 J2Half\navp 9903 J2-Bad NoSuchType M 99903\n");
		assertThrows(DiameterException.class, () -> provider.extendGrammar(bad.toString()));
		Files.writeString(bad, "vendor 99903 J2Half\nenum J2-Unknown 1 X\n");
		assertThrows(DiameterException.class, () -> provider.extendGrammar(bad.toString()));
		Files.writeString(bad, "vendor 99903 J2Half\ncommand 1 0 Q A-Request A-Answer\n");
		assertThrows(DiameterException.class, () -> provider.extendGrammar(bad.toString()));
		assertEquals(-1, dict.findVendorId("J2Half"));
		assertThrows(DiameterException.class, () -> provider.extendGrammar(dir.resolve("missing.dict").toString()));
		assertThrows(DiameterException.class, () -> provider.extendGrammar(""));
	}
}

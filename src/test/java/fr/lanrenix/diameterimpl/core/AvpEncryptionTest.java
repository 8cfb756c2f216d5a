package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterMessage;

import java.nio.ByteBuffer;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The relay stack B enables the encryption of the AVPs it tracks in relayed messages (crypt.avps). The cipher,
 * charset and MAC names of MessageCrypter and its salt are blank in this build: nothing can be encrypted, so the relay
 * goes on with the messages that have nothing to encrypt and refuses, rather than sending in clear, those that have.
 */
class AvpEncryptionTest {

	private Chain chain;

	@AfterEach
	void removeStacks() {
		if (chain != null) {
			chain.remove();
		}
	}

	private void start(String tag) throws Exception {
		Properties crypt = new Properties();
		crypt.setProperty("crypt.avps", "true");
		crypt.setProperty("crypt.password", "secret");
		crypt.setProperty("crypt.hmac.key", "key");
		chain = new Chain(tag).start(crypt);
		Properties relay = new Properties();
		relay.setProperty("agent", "RELAY");
		chain.b.createDiameterProvider("Relay", relay);
	}

	@Test
	void relayingGoesOnWithEncryptionEnabled() throws Exception {
		start("j18");
		chain.send(chain.c.getLocalRealm());
		DiameterMessage answer = chain.answer();
		assertNotNull(answer, "the answer comes back through B");
		assertEquals(2001, answer.getResultCodeAVP());
	}

	@Test
	void whatCannotBeEncryptedIsNotRelayed() throws Exception {
		start("j18r");
		// the stack's private grouped AVP (code 0xFFFFFFFF) holding a tracked value (child code 0xFFFFFFFF)
		byte[] value = "tracked".getBytes("UTF-8");
		ByteBuffer child = ByteBuffer.allocate(8 + ((value.length + 3) & ~3));
		child.putInt(-1).putInt(8 + value.length).put(value);
		chain.send(chain.c.getLocalRealm(), chain.a.getDiameterMessageFactory().createGenericAVP(0xFFFFFFFFL, 0, child.array()));
		DiameterMessage refused = chain.answer();
		assertNotNull(refused, "the request is answered by B");
		assertTrue(refused.getErrorBit() && !refused.getRequestBit());
		Thread.sleep(300);
		assertTrue(chain.serverEvents.events.isEmpty(), "C gets nothing in clear");
	}
}

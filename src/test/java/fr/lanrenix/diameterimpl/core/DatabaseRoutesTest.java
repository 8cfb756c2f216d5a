package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterStack;
import fr.lanrenix.diameter.DiameterStatus;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** SQL over JDBC against an embedded H2 database; the rows become route records a stack takes. */
class DatabaseRoutesTest {

	private static final String H2 = "org.h2.Driver";
	private static final String SELECT = "SELECT realm, app, name, peer, address, metric, agent FROM routes";

	private DiameterStack stack;

	@AfterEach
	void closeAll() {
		DatabaseConnection.getInstance().close();
		Loopback.remove(stack);
	}

	@Test
	void rowsBecomeRoutesOfAStack() throws Exception {
		DatabaseConnection db = DatabaseConnection.getInstance(H2, "jdbc:h2:mem:j19routes;DB_CLOSE_DELAY=-1");
		db.executeUpdate("CREATE TABLE routes (realm VARCHAR(64), app BIGINT, name VARCHAR(64), peer VARCHAR(64),"
				+ " address VARCHAR(64), metric INT, agent BOOLEAN)");
		assertEquals(1, db.executeUpdate("INSERT INTO routes VALUES ('a.realm', 4, 'Credit', 'peer.a', '127.0.0.1:3868', 2, FALSE)"));
		db.executeUpdate("INSERT INTO routes VALUES ('b.realm', -1, 'Relay', 'peer.b', '127.0.0.2:3868', 5, TRUE)");

		assertEquals(2, db.count(SELECT));
		List<?> rows = db.queryList(SELECT + " ORDER BY metric");
		MARBENl first = (MARBENl) rows.get(0);
		assertEquals(Arrays.asList("a.realm", 4L, "Credit", "peer.a", "127.0.0.1:3868", 2, false), Arrays.asList(first.getRealm(),
				first.getApplicationId(), first.getApplicationName(), first.getRemotePeerFQDN(), first.getIpAddress(), first.getMetric(), first.isLocal()));
		assertTrue(((MARBENl) rows.get(1)).isLocal());
		assertEquals("peer.b", db.queryOne(SELECT + " ORDER BY metric DESC").getRemotePeerFQDN());
		assertNull(db.queryOne(SELECT + " WHERE metric > 9"));
		assertEquals(0, db.count(SELECT + " WHERE metric > 9"));

		stack = DiameterFactory.getInstance().createDiameterStack("db.realm", "db.j19", new Properties());
		assertEquals(DiameterStatus.ok, stack.addDiameterRoute(first));
		assertTrue(stack.getDiameterRoutes().contains(first));
	}

	@Test
	void failedConnectionGivesSQLException() {
		for (String[] target : new String[][] { { "no.such.Driver", "jdbc:h2:mem:j19none" }, { H2, "jdbc:none:j19" } }) {
			DatabaseConnection db = DatabaseConnection.getInstance(target[0], target[1]);
			for (Executable call : Arrays.<Executable>asList(() -> db.queryOne(SELECT), () -> db.queryList(SELECT),
					() -> db.count(SELECT), () -> db.executeUpdate("DELETE FROM routes"), db::connect, db::ensureConnected,
					db::commit, db::rollback, () -> db.setAutoCommit(false))) {
				assertThrows(SQLException.class, call);
			}
		}
	}

	@Test
	void getInstanceTakesTheGivenBase() throws Exception {
		DatabaseConnection db = DatabaseConnection.getInstance(H2, "jdbc:h2:mem:j19one;DB_CLOSE_DELAY=-1");
		db.executeUpdate("CREATE TABLE only_here (id INT)");
		assertSame(db, DatabaseConnection.getInstance(H2, "jdbc:h2:mem:j19two;DB_CLOSE_DELAY=-1"));
		assertThrows(SQLException.class, () -> db.count("SELECT id FROM only_here"), "the second base has no such table");
		DatabaseConnection.getInstance(H2, "jdbc:h2:mem:j19one;DB_CLOSE_DELAY=-1");
		assertEquals(0, db.count("SELECT id FROM only_here"));
	}
}

package fr.lanrenix.diameterimpl.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lanrenix.diameter.DiameterFactory;
import fr.lanrenix.diameter.DiameterLogTraceFormatter;
import fr.lanrenix.diameter.DiameterStack;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The stack's log manager, the filtering handler, the trace formatter and the gated logger. */
class LoggingTest {

	private DiameterStack first;
	private DiameterStack stack;
	private final Level rootLevel = Logger.getLogger("").getLevel();

	@AfterEach
	void restore() {
		if (stack != null) {
			((DiameterStackImpl) stack).getLogManager().setHandler((Handler) null);
		}
		Loopback.remove(stack, first);
		Logger.getLogger("").setLevel(rootLevel);
	}

	@Test
	void stackRecordsReachTheCallersHandlerFormatted() throws Exception {
		first = DiameterFactory.getInstance().createDiameterStack("first.realm", "first.j16", new Properties());
		// the level the stack's configuration gives (one log manager for every stack: the first one made it)
		Logger.getLogger("").setLevel(Level.INFO);
		List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		stack = DiameterFactory.getInstance().createDiameterStack("log.realm", "log.j16", new Properties(), handler);

		DiameterLogTraceFormatter formatter = new DiameterLogTraceFormatter();
		String started = records.stream().map(formatter::format).filter(t -> t.contains("log.j16") && t.contains("log.realm")).findFirst().orElse(null);
		assertNotNull(started, "a record of the stack reaches the caller's handler");
		assertTrue(started.contains("INFO") && !started.contains("{0}") && started.endsWith("\n"), started);
		assertTrue(records.stream().allMatch(r -> r.getLevel().intValue() >= Level.INFO.intValue()), "finer records filtered");
	}

	@Test
	void oddRecordsKeepTheirText() {
		LogRecord anonymous = new LogRecord(Level.WARNING, "peer {0} closed");
		anonymous.setParameters(new Object[] { "p1" });
		LogRecord badFormat = new LogRecord(Level.INFO, "count %d");
		badFormat.setLoggerName("fr.lanrenix.j16");
		badFormat.setParameters(new Object[] { "many" });
		LogRecord noText = new LogRecord(Level.INFO, null);
		noText.setLoggerName("fr.lanrenix.j16");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FilteringStreamHandler handler = new FilteringStreamHandler(out, new DiameterLogTraceFormatter());
		handler.publish(anonymous);
		handler.publish(badFormat);
		handler.publish(noText);
		String text = out.toString();
		assertTrue(text.contains("peer p1 closed") && text.contains("count %d") && text.split("\n").length == 3, text);

		// the formatter used before any log manager read its configuration
		String date = DiameterLogManager.dateOption, source = DiameterLogManager.sourceOption;
		DiameterLogManager.dateOption = null;
		DiameterLogManager.sourceOption = null;
		try {
			assertTrue(new DiameterLogTraceFormatter().format(anonymous).contains("peer p1 closed"));
		} finally {
			DiameterLogManager.dateOption = date;
			DiameterLogManager.sourceOption = source;
		}
	}

	@Test
	void gatedLoggerLogsInfoOnlyOnEnabledThreads() throws Exception {
		Logger gated = GatedLogger.getLogger("fr.lanrenix.j16.gated");
		gated.setLevel(Level.ALL);
		GatedLogger.setEnabled(true);
		try {
			assertFalse(gated.isLoggable(Level.INFO));
			assertTrue(gated.isLoggable(Level.WARNING));
			GatedLogger.setThreadEnabled(true);
			assertTrue(gated.isLoggable(Level.FINE));
			AtomicBoolean child = new AtomicBoolean();
			Thread thread = new Thread(() -> child.set(gated.isLoggable(Level.INFO)));
			thread.start();
			thread.join();
			assertTrue(child.get(), "a thread started by an enabled thread is enabled");
		} finally {
			GatedLogger.setEnabled(false);
			GatedLogger.setThreadEnabled(false);
		}
	}
}

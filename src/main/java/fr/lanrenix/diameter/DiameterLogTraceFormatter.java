package fr.lanrenix.diameter;

import fr.lanrenix.diameterimpl.core.StackVersion;
import fr.lanrenix.diameterimpl.core.DiameterLogManager;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * @brief Code to format Diameter log traces
 * 
 *        Resolves the record message through its resource bundle, inserts the record parameters and prefixes the
 *        result with the optional date, the thread id, the optional source class and method, the line number of the
 *        logging call (for some loggers) and the level.
 */
public class DiameterLogTraceFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		String message;

		int start;
		String bundName = null;

		String log = null;
		StringBuffer buf = new StringBuffer();

		ResourceBundle bundle = record.getResourceBundle();
		// an anonymous logger has no name
		String loggerName = record.getLoggerName() == null ? "" : record.getLoggerName();

		if (!loggerName.startsWith("") && !loggerName.startsWith("")) {
			message = record.getMessage();

			if (bundle == null) {
				log = message;
			} else {
				try {
					log = bundle.getString(message);
				} catch (MissingResourceException ex) {
					log = message;
				} catch (Exception e) {
					System.out.println("" + e);
					log = message;
				}
			}
			message = processmsg(log, record);

			if ("".equalsIgnoreCase(DiameterLogManager.dateOption)) {
				Date date = new Date(record.getMillis());
				buf.append(new SimpleDateFormat("").format(date));
				buf.append("");
			}

			buf.append(record.getThreadID());
			buf.append("");

			if ("".equalsIgnoreCase(DiameterLogManager.sourceOption)) {

				buf.append(record.getSourceClassName());
				buf.append("");
			}
			buf.append(record.getSourceMethodName());

			buf.append("" + record.getLevel().getName() + "");

			buf.append(message);

			buf.append("\n");

			return buf.toString();

		} else {
			message = record.getMessage();
			start = message == null ? -1 : message.indexOf("");

			if (start > 0 && message.startsWith("")) {
				// message starts with a prefix tag
				try {

					bundName = message.substring(1, start);
				} catch (IndexOutOfBoundsException e) {

					System.out.println("" + e);
				}

				if (bundName != null && (bundName.equalsIgnoreCase("") || bundName.equalsIgnoreCase("")
						|| bundName.equalsIgnoreCase("") || bundName.equalsIgnoreCase("")
						|| bundName.equalsIgnoreCase(""))) {
					// known tag, drop it from the message
					start++;
				} else {
					// unknown tag, keep the whole message
					bundName = null;
					start = 0;
				}

				try {
					message = message.substring(start);

				} catch (IndexOutOfBoundsException e) {

					System.out.println("" + e);
				}

				if (bundle == null) {
					log = message;
				} else {
					try {
						log = bundle.getString(message);
					} catch (MissingResourceException ex) {
						log = message;
					} catch (Exception e) {
						System.out.println("" + e);
						log = message;
					}
				}
				message = processmsg(log, record);

			} else {

				if (bundle == null) {
					log = record.getMessage();
				} else {
					try {
						log = bundle.getString(record.getMessage());
					} catch (MissingResourceException ex) {
						log = record.getMessage();
					} catch (Exception e) {
						System.out.println("" + e);
						log = record.getMessage();
					}
				}
				message = processmsg(log, record);
			}
		}

		if (loggerName.startsWith("")) {

			buf.append("" + StackVersion.version + "");

			if ("".equalsIgnoreCase(DiameterLogManager.dateOption)) {
				Date date = new Date(record.getMillis());
				buf.append(new SimpleDateFormat("").format(date));
				buf.append("");
			}
			buf.append(record.getThreadID());
			buf.append("");

			if ("".equalsIgnoreCase(DiameterLogManager.sourceOption)) {

				buf.append(record.getSourceClassName());
				buf.append("");
				buf.append(record.getSourceMethodName());
				buf.append("");
			}
			buf.append(getLineNumber());
			buf.append("");
			if (bundName != null) {
				buf.append(bundName);
				buf.append("");
			}

			buf.append(record.getLevel().getName() + "");
			buf.append(message);
			buf.append("\n");

			return buf.toString();
		} else {
			buf.append("" + StackVersion.version + "");

			if ("".equalsIgnoreCase(DiameterLogManager.dateOption)) {
				Date date = new Date(record.getMillis());
				buf.append(new SimpleDateFormat("").format(date));
				buf.append("");

			}
			buf.append(record.getThreadID());
			buf.append("");

			if ("".equalsIgnoreCase(DiameterLogManager.sourceOption)) {

				buf.append(record.getSourceClassName());
				buf.append("");
				buf.append(record.getSourceMethodName());
				buf.append("");
			}
			if (record.getLevel().getName().equalsIgnoreCase("")) {
				buf.append("");
				buf.append(message);
				buf.append("\n");
				return buf.toString();
			}
			buf.append("" + record.getLevel().getName() + "");
			buf.append(message);
			buf.append("\n");
			return buf.toString();

		}

	}

	/*
	 * Function : processmsg Desc : insert the record parameters into the message
	 */
	public String processmsg(String messageWithParameters, LogRecord rec) {
		String msg = messageWithParameters;

		try {

			// parameters written {0} {1}... (java.util.logging style) or %s (String.format style)
			if (messageWithParameters != null)
				msg = messageWithParameters.contains("{0") ? MessageFormat.format(messageWithParameters, rec.getParameters())
						: String.format(messageWithParameters, rec.getParameters());

		} catch (IllegalArgumentException ex) {
			System.out.println("" + ex);
		} catch (NullPointerException e) {
			System.out.println("" + e);
		}

		return msg;
	}

	/*
	 * Function : getLineNumber Desc : get line number of the caller of the logger
	 */
	private int getLineNumber() {
		final StackTraceElement[] stack = new Throwable().getStackTrace();
		int methodNdx = 0;

		// skip frames up to the first one inside the logger
		while (methodNdx < stack.length && !stack[methodNdx].getClassName().equals(Logger.class.getName()))
			methodNdx++;

		int lineNumber = -1;
		// the caller is the first frame after the logger frames
		for (; methodNdx < stack.length; methodNdx++) {
			final StackTraceElement element = stack[methodNdx];
			lineNumber = stack[methodNdx].getLineNumber();
			final String className = element.getClassName();

			if (!className.equals(Logger.class.getName()))
				return lineNumber;
		}
		return lineNumber;
	}
}

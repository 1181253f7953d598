/*
 * Routes topic-tagged messages to a java.util.logging logger that is configured once from a
 * properties file, and falls back to standard output until init sets the shared static logger.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class Log {
	private static Logger log;
	private static final String TOPIC_MESSAGE_FORMAT = "[%s] %s";

	/**
	 * Returns true only when this call set the logger. A failed configuration read is printed to
	 * stderr, but the logger is still set and true is returned.
	 */
	public static boolean init(final String pathToProperties) {
		if (isInitialized()) {
			return false;
		}

		synchronized (Log.class) {
			// Checked again under the lock so that two racing callers cannot both configure. A
			// missing file returns false and leaves messages on stdout.
			if (isInitialized() || !new File(pathToProperties).exists()) {
				return false;
			}

			try (final InputStream fis = new FileInputStream(pathToProperties)) {
				LogManager.getLogManager().readConfiguration(fis);
			} catch (final Throwable e) {
				System.err.println(String.format("Can't read logger properties from file \"%s\"", pathToProperties));
				e.printStackTrace();
			}

			log = Logger.getLogger("global");
		}

		return true;
	}

	public static boolean isInitialized() {
		return log != null;
	}

	//Informational: highlight the progress of the application at coarse-grained level; success messages
	public static void info(final String topic, final String msg) {
        log(Level.INFO, getMessage(topic, msg));
    }

	private static void log(final Level level, final String message) {
		log(level, message, null);
	}

	/**
	 * Before init, messages go to stdout as the level name and then the message, e.g. "INFO [db]
	 * ready".
	 */
	private static void log(final Level level, final String message, final Throwable e) {
		if (log != null) {
			log.log(level, message, e);
		} else {
			System.out.println(level.toString() + " " + message);
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For example, topic "db" with msg "ready" gives "[db] ready", while a null or empty topic
	 * gives " ready".
	 */
	private static String getMessage(final String topic, final String msg) {
		return topic == null || topic.isEmpty() ? " " + msg
												: String.format(Log.TOPIC_MESSAGE_FORMAT,
																topic,
																msg);
	}
}

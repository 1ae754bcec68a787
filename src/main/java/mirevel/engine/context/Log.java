package mirevel.engine.context;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private static final Logger logger = Logger.getLogger("mirevel");

	public static boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public static void info(String format, Object... args) {
		logger.info(format(format, args));
	}

	public static void error(Throwable t, String format, Object... args) {
		logger.log(Level.SEVERE, format(format, args), t);
	}

	/**
	 * Without args the message is kept as it is, so a '%' in it is no format.
	 */
	private static String format(String format, Object[] args) {
		return args.length == 0 ? format : String.format(format, args);
	}
}

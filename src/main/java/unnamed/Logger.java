package unnamed;

import kr.co.prilevio.TRPushLib.etc.LogUtility;

/**
 * Log calls of the agent service; handed on to LogUtility, so its switches turn them on and off.
 */
public final class Logger {
	/** General agent log (LogUtility common log). */
	public static void log(boolean isError, String tag, String msg) {
		LogUtility.common_l(isError, tag, msg);
	}

	/** Agent ~ server log (LogUtility packet log, off unless PACKET_LOG_ENABLE is on as well). */
	public static void logFiltered(boolean isError, String tag, String msg) {
		LogUtility.packet_l(isError, tag, msg);
	}
}

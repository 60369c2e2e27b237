/*
 * Static facade that forwards every log call to one replaceable HlsP2PLogger, starting with the
 * no-op NONE. Because the field is volatile, setLogger switches the target for all threads.
 * XLABEL_IF returns the current logger or NONE depending on whether a test label is open, so
 * XLABEL_IF(label).logD(...) logs only while that label is on.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

public final class Logger {

	private static volatile HlsP2PLogger delegate = HlsP2PLogger.NONE;

	/** 禁止实例化 */
	private Logger() { }

	// ===== public API =====

	/** 设置自定义 Logger，传入 null 则恢复为 NONE */
	public static void setLogger(HlsP2PLogger logger) {
		// Null maps to NONE, so delegate is never null and the forwarding methods need no null
		// check.
		delegate = (logger != null) ? logger : HlsP2PLogger.NONE;
	}

	/** 获取当前 Logger */
	public static HlsP2PLogger getLogger() { return delegate; }

	/**
	 * Asks the current delegate, and NONE answers with the interface default.
	 */
	public static String GetVersion() { return delegate.GetVersion(); }
	/**
	 * 如果标签开启则返回当前 logger,如果没开启则返回NONE logger
	 */
	public static HlsP2PLogger XLABEL_IF(XTEST_LABEL_MANAGER.Label label) {
		// The label is checked on every call, so toggling it takes effect at the next call.
		if (XTEST_LABEL_MANAGER.IS_OPEN(label)) {
			return delegate;
		}
		return HlsP2PLogger.NONE;
	}

	/**
	 * 在信息列表前插入位置前缀
	 * @param location 位置
	 * @param infos 信息列表
	 * @return Object[] 处理后的信息列表
	 */
	public static Object[] insertLocation(String location, Object... infos) { return HlsP2PLogger.insertLocation(location, infos);}

	/**
	 * 在信息前插入位置前缀
	 * @param location 位置
	 * @param message 信息
	 * @return String 处理后的信息
	 */
	public static String insertLocationForMerge(String location, String message) { return HlsP2PLogger.insertLocationForMerge(location, message);}

	// ----- Debug -----
	public static void logD(Object... infos) { delegate.logD(infos); }
	public static void logMD(int messageId, String message, Object... infos) { delegate.logMD(messageId, message, infos); }
	public static void logAD(Object... infos) { delegate.logAD(infos); }
	public static void logMAD(int messageId, String message, Object... infos) { delegate.logMAD(messageId, message, infos); }
	/**
	 * Each call reads delegate once, so a setLogger on another thread affects later calls, not a
	 * call already being forwarded.
	 */
	public static void logSD(String segmentId, Number bytes) { delegate.logSD(segmentId, bytes); }

	// ----- Info -----
	public static void logI(Object... infos) { delegate.logI(infos); }
	public static void logMI(int messageId, String message, Object... infos) { delegate.logMI(messageId, message, infos); }
	public static void logAI(Object... infos) { delegate.logAI(infos); }
	public static void logMAI(int messageId, String message, Object... infos) { delegate.logMAI(messageId, message, infos); }
	public static void logSI(String segmentId, Number bytes) { delegate.logSI(segmentId, bytes); }

	// ----- Warning -----
	public static void logW(Object... infos) { delegate.logW(infos); }
	public static void logMW(int messageId, String message, Object... infos) { delegate.logMW(messageId, message, infos); }
	public static void logAW(Object... infos) { delegate.logAW(infos); }
	public static void logMAW(int messageId, String message, Object... infos) { delegate.logMAW(messageId, message, infos); }
	public static void logSW(String segmentId, Number bytes) { delegate.logSW(segmentId, bytes); }

	// ----- Error -----
	public static void logE(Object... infos) { delegate.logE(infos); }
	public static void logME(int messageId, String message, Object... infos) { delegate.logME(messageId, message, infos); }
	public static void logAE(Object... infos) { delegate.logAE(infos); }
	public static void logMAE(int messageId, String message, Object... infos) { delegate.logMAE(messageId, message, infos); }
	public static void logSE(String segmentId, Number bytes) { delegate.logSE(segmentId, bytes); }

	// ----- Fatal -----
	public static void logF(Object... infos) { delegate.logF(infos); }
	public static void logMF(int messageId, String message, Object... infos) { delegate.logMF(messageId, message, infos); }
	public static void logAF(Object... infos) { delegate.logAF(infos); }
	public static void logMAF(int messageId, String message, Object... infos) { delegate.logMAF(messageId, message, infos); }
	public static void logSF(String segmentId, Number bytes) { delegate.logSF(segmentId, bytes); }
}

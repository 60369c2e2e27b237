/*
 * Defines the logging contract for the HLS P2P code: five levels (debug, info, warning, error,
 * fatal), each with a plain, an M, an A, an MA and an S form, plus a version query. Two static
 * helpers tag a log call with a bracketed location prefix. NONE is a shared implementation that
 * does nothing, for use when no real logger is set.
 */
package com.google.android.exoplayer2.source.hls.p2p;

public interface HlsP2PLogger {

/* ========================================================================
 * 位置前缀
 * ====================================================================== */

 /**
  * 在信息列表前插入位置前缀
  * @param location 位置
  * @param infos 信息列表
  * @return Object[] 处理后的信息列表
  */
 static Object[] insertLocation(String location, Object[] infos) {
	 // The prefix is "[" + location + "] ", so location "Foo:12" gives "[Foo:12] ". If the first
	 // element already equals that exact string, the same array is returned, so tagging twice
	 // still adds only one prefix. infos must not be null, because its length is read first.
	 String prefix = "[" + location + "] ";
	 if (infos.length > 0 && prefix.equals(infos[0])) {
		 return infos;
	 }
	 // Otherwise a new array one slot longer is built. Under location "A", {"x", 3} becomes {"[A]
	 // ", "x", 3} and an empty array becomes {"[A] "}. The caller's array is not modified.
	 Object[] result = new Object[infos.length + 1];
	 result[0] = prefix;
	 System.arraycopy(infos, 0, result, 1, infos.length);
	 return result;
 }
 
 /**
  * 在信息前插入位置前缀
  * @param location 位置
  * @param message 信息
  * @return String 处理后的信息
  */
 static String insertLocationForMerge(String location, String message) {
	 String prefix = "[" + location + "] ";
	 // The same de-duplication applies to a single string: a message that already starts with the
	 // prefix is returned unchanged. A null message skips the check and, through string
	 // concatenation, becomes the prefix followed by "null".
	 if (message != null && message.startsWith(prefix)) {
		 return message;
	 }
	 return prefix + message;
 }
 
 
 /**
  * 获取版本号
  * @return 版本号，默认为空字符串
  */
 default String GetVersion()  { return ""; }

 /* ---------- simple NOP 实现，方便默认值 ---------- */
 final class NoOpHlsP2PLogger implements HlsP2PLogger {
	/**
	 * Every override has an empty body. GetVersion is not overridden, so NONE reports the
	 * interface default.
	 */
	@Override public void logD(Object... infos) {}
	@Override public void logI(Object... infos) {}
	@Override public void logW(Object... infos) {}
	@Override public void logE(Object... infos) {}
	@Override public void logF(Object... infos) {}

	@Override public void logMD(int messageId, String message, Object... infos) {}
	@Override public void logMI(int messageId, String message, Object... infos) {}
	@Override public void logMW(int messageId, String message, Object... infos) {}
	@Override public void logME(int messageId, String message, Object... infos) {}
	@Override public void logMF(int messageId, String message, Object... infos) {}

	@Override public void logAD(Object... infos) {}
	@Override public void logAI(Object... infos) {}
	@Override public void logAW(Object... infos) {}
	@Override public void logAE(Object... infos) {}
	@Override public void logAF(Object... infos) {}

	@Override public void logMAD(int messageId, String message, Object... infos) {}
	@Override public void logMAI(int messageId, String message, Object... infos) {}
	@Override public void logMAW(int messageId, String message, Object... infos) {}
	@Override public void logMAE(int messageId, String message, Object... infos) {}
	@Override public void logMAF(int messageId, String message, Object... infos) {}

	@Override public void logSD(String key, Number number) {}
	@Override public void logSI(String key, Number number) {}
	@Override public void logSW(String key, Number number) {}
	@Override public void logSE(String key, Number number) {}
	@Override public void logSF(String key, Number number) {}
}
/**
 * Single shared no-op instance. Logger starts with it and falls back to it when given null or when
 * a label is closed.
 */
public static final HlsP2PLogger NONE = new NoOpHlsP2PLogger();

/* ========================================================================
 * D = Debug
 * ====================================================================== */
void logD(Object... infos);
/**
 * The M forms take a numeric message id and a message string before the free-form values, and this
 * pattern repeats at every level.
 */
void logMD(int messageId, String message, Object... infos);
void logAD(Object... infos);
void logMAD(int messageId, String message, Object... infos);
/**
 * The S forms take a string key and a Number instead of varargs.
 */
void logSD(String segmentId, Number number);                 // 记录 number

/* ========================================================================
 * I = Info
 * ====================================================================== */
void logI(Object... infos);
void logMI(int messageId, String message, Object... infos);
void logAI(Object... infos);
void logMAI(int messageId, String message, Object... infos);
void logSI(String segmentId, Number number);                 // 记录 number

/* ========================================================================
 * W = Warning
 * ====================================================================== */
void logW(Object... infos);
void logMW(int messageId, String message, Object... infos);
void logAW(Object... infos);
void logMAW(int messageId, String message, Object... infos);
void logSW(String segmentId, Number number);                 // 记录 number

/* ========================================================================
 * E = Error
 * ====================================================================== */
void logE(Object... infos);
void logME(int messageId, String message, Object... infos);
void logAE(Object... infos);
void logMAE(int messageId, String message, Object... infos);
void logSE(String segmentId, Number number);                 // 记录 number

/* ========================================================================
 * F = Fatal
 * ====================================================================== */
void logF(Object... infos);
void logMF(int messageId, String message, Object... infos);
void logAF(Object... infos);
void logMAF(int messageId, String message, Object... infos);
void logSF(String segmentId, Number number);                 // 记录 number
}

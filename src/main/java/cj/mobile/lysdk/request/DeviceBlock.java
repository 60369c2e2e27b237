/*
 * Reads a block flag from an ad response and, when it is set, sets a process-wide wall-clock
 * deadline in the static fields blockUntil and blockReason and clears CacheManager. Callers pass
 * each parsed response to applyBlock, and the return value tells them whether a block was applied.
 */
package cj.mobile.lysdk.request;

import org.json.JSONObject;

/**
 * 命中黑名单设备熔断：响应 blockDeviceId 为命中值时，进程内停止请求一段时间。
 */
public abstract class DeviceBlock {
	/**
	 * Epoch milliseconds from System.currentTimeMillis; 0 means no block has been applied in this
	 * process.
	 */
	public static volatile long blockUntil = 0L;
	public static volatile String blockReason = "";

	// blockDeviceId/nbt 优先取顶层，顶层无 blockDeviceId 时取 data[0]。
	// 默认熔断 1 分钟；nbt(单位分钟) > 0 时按 nbt。命中时清空缓存并返回 true。
	public static boolean applyBlock(JSONObject res) {
		Object bd = res.opt("blockDeviceId");
		int nbt = res.optInt("nbt", 0);
		if (bd == null || bd == JSONObject.NULL) {
			org.json.JSONArray da = res.optJSONArray("data");
			JSONObject item = (da != null && da.length() > 0) ? da.optJSONObject(0) : null;
			// A top-level nbt takes priority; the nbt in data[0] is used only when the top-level
			// value is 0 or absent.
			if (item != null) { bd = item.opt("blockDeviceId"); if (nbt == 0) nbt = item.optInt("nbt", 0); }
		}
		// 判定：true / 非 0 数字 / 非空且非 "false"、"0" 的字符串为命中。
		boolean hit;
		if (bd == null || bd == JSONObject.NULL) hit = false;
		else if (bd instanceof Boolean) hit = (boolean) bd;
		else if (bd instanceof Number) hit = ((Number) bd).intValue() != 0;
		else { String s = String.valueOf(bd).trim(); hit = !s.isEmpty() && !"false".equalsIgnoreCase(s) && !"0".equals(s); }
		if (!hit) return false;
		long minutes = (nbt > 0) ? nbt : 1L;
		// Example: nbt=5 blocks for 5 × 60000 = 300000ms; nbt of 0 or less blocks for 60000ms.
		blockUntil = System.currentTimeMillis() + minutes * 60_000L;
		blockReason = "blockDeviceId=" + bd + " nbt=" + nbt + "min";
		CacheManager.INSTANCE.clear();
		AdLogger.trace("-", "BLOCK", "命中黑名单熔断 " + blockReason + "，停止请求 " + (minutes * 60) + " 秒并清缓存");
		return true;
	}

}

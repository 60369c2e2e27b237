/*
 * Static helpers for the HLS peer-to-peer code: clamping a double, joining segment-info dumps, and
 * classifying the device's internet-capable networks into a NetworkUsage value or its lowercase
 * name.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.List;
import java.util.Locale;

public class Utils {

  public static double Clamp(double val, double min, double max) {
    // Example: Clamp(5, 0, 3) gives min(3,5)=3, then max(0,3)=3. If min exceeds max, the result is
    // min.
    return Math.max(min, Math.min(max, val));
  }

  /**
   * 输出segment信息到字串中
   */
  public static String DumpSegmentInfos(List<Segment.SegmentInfo> segmentInfos) {
    String dump = "";
    for (Segment.SegmentInfo segmentInfo : segmentInfos) {
      // Every entry, the last included, is followed by ", "; an empty list gives "".
      dump += segmentInfo.Dump() + ", ";
    }
    return dump;
  }

  public static NetworkUsage GetCurrentNetworkUsage(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return NetworkUsage.NONE;
    }
    Network[] networks = connectivityManager.getAllNetworks();
    boolean wifi = false;
    boolean mobile = false;
    boolean other = false;
    // Flags are collected across all networks, but only for networks reporting
    // NET_CAPABILITY_INTERNET.
    for (Network network : networks) {
      NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
      if (capabilities == null) {
        continue;
      }
      if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        wifi = wifi || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        mobile = mobile || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        other = other
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
      }
    }
    // Checked in precedence order: Wi-Fi plus VPN gives WIFI, and Ethernet alone gives OTHER.
    if (wifi && mobile) {
      return NetworkUsage.WIFI_AND_MOBILE;
    }
    if (wifi) {
      return NetworkUsage.WIFI;
    }
    if (mobile) {
      return NetworkUsage.MOBILE;
    }
    if (other) {
      return NetworkUsage.OTHER;
    }
    return NetworkUsage.NONE;
  }

  /**
   * 获取当前连接的网络类型.
   */
  public static String GetNetworkType(Context context) {
    try {
      // Example: WIFI_AND_MOBILE becomes "wifi_and_mobile".
      return GetCurrentNetworkUsage(context).name().toLowerCase(Locale.ROOT);
    } catch (SecurityException e) {
      // Thrown by ConnectivityManager when the app lacks network-state permission.
      return "unknown";
    }
  }

  public enum NetworkUsage {
    /**
     * 通过获取网络状况, 没有可用的网络, 或者不存在的网络
     */
    NONE,
    /**
     * Wifi，目前仅考虑通过 NetworkCapabilities 判断
     */
    WIFI,
    /**
     * 蜂窝网络(即2G/3G/4G等), 目前仅通过 NetworkCapabilities 判断
     */
    MOBILE,
    /**
     * 既有 WIFI 又有 MOBILE
     */
    WIFI_AND_MOBILE,
    /**
     * 既不是 WIFI 也不是 MOBILE，通过 NetworkCapabilities 判断，包括以太网/VPN/蓝牙
     */
    OTHER,
  }
}

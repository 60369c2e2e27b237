/*
 * Implements the HLS module's logger interface by passing every call unchanged to the static
 * Logger method of the same name. The methods fall into families by parameter shape: plain
 * argument lists for each level, variants that also take an interval and a key, A variants,
 * combined MA variants, and S variants that take a name and a numeric value. No method filters,
 * formats or buffers anything, so all behaviour comes from Logger.
 */
package xyz.doikki.vzplayer.p2p;

import com.google.android.exoplayer2.source.hls.p2p.HlsP2PLogger;

import belletor.Logger;

/**
 * HLS P2P 日志桥接器
 * 将 ExoPlayer HLS 模块（com.google.android.exoplayer2.source.hls.p2p）的日志
 * 转发到 NorvoVia Logger（belletor）
 */
public final class VZHlsP2PLogger implements HlsP2PLogger {

    @Override
    public String GetVersion() {
        // Reports the version string Logger supplies rather than one of its own.
        return Logger.getVersion();
    }

    @Override
    public void logD(Object... args) {
        Logger.logD(args);
    }

    @Override
    public void logI(Object... args) {
        Logger.logI(args);
    }

    @Override
    public void logW(Object... args) {
        Logger.logW(args);
    }

    @Override
    public void logE(Object... args) {
        Logger.logE(args);
    }

    @Override
    public void logF(Object... args) {
        Logger.logF(args);
    }

    @Override
    public void logMD(int interval, String key, Object... args) {
        // The interval and key are passed through as given; this class keeps no state of its own
        // for them.
        Logger.logMD(interval, key, args);
    }

    @Override
    public void logMI(int interval, String key, Object... args) {
        Logger.logMI(interval, key, args);
    }

    @Override
    public void logMW(int interval, String key, Object... args) {
        Logger.logMW(interval, key, args);
    }

    @Override
    public void logME(int interval, String key, Object... args) {
        Logger.logME(interval, key, args);
    }

    @Override
    public void logMF(int interval, String key, Object... args) {
        Logger.logMF(interval, key, args);
    }

    @Override
    public void logAD(Object... args) {
        Logger.logAD(args);
    }

    @Override
    public void logAI(Object... args) {
        Logger.logAI(args);
    }

    @Override
    public void logAW(Object... args) {
        Logger.logAW(args);
    }

    @Override
    public void logAE(Object... args) {
        Logger.logAE(args);
    }

    @Override
    public void logAF(Object... args) {
        Logger.logAF(args);
    }

    @Override
    public void logMAD(int interval, String key, Object... args) {
        // The MA family is the same pass-through: interval, key and arguments reach Logger
        // unchanged.
        Logger.logMAD(interval, key, args);
    }

    @Override
    public void logMAI(int interval, String key, Object... args) {
        Logger.logMAI(interval, key, args);
    }

    @Override
    public void logMAW(int interval, String key, Object... args) {
        Logger.logMAW(interval, key, args);
    }

    @Override
    public void logMAE(int interval, String key, Object... args) {
        Logger.logMAE(interval, key, args);
    }

    @Override
    public void logMAF(int interval, String key, Object... args) {
        Logger.logMAF(interval, key, args);
    }

    @Override
    public void logSD(String name, Number value) {
        // Each S method forwards one name with its Number value, with no conversion or null check
        // here.
        Logger.logSD(name, value);
    }

    @Override
    public void logSI(String name, Number value) {
        Logger.logSI(name, value);
    }

    @Override
    public void logSW(String name, Number value) {
        Logger.logSW(name, value);
    }

    @Override
    public void logSE(String name, Number value) {
        Logger.logSE(name, value);
    }

    @Override
    public void logSF(String name, Number value) {
        Logger.logSF(name, value);
    }
}

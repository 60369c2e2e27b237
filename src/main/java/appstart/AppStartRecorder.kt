package appstart

import android.os.Process
import android.os.SystemClock

/**
 * When this process started, as wall-clock milliseconds.
 */
object AppStartRecorder {
    fun startTimeMillis(): Long =
        System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
}

/*
 * Reports that an episode was watched, after a wait taken from the sign bean's watchReportTime in
 * seconds. Each doUpdateRecords call cancels the pending job and starts a new one, so only the
 * latest episode gets reported, and cancelUpdate drops the pending report. After reporting, the
 * record is emitted on updateFlow.
 */
package vzan.live.chuan_shan_jia.utils

import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vzan.live.chuan_shan_jia.api.PangolinManager
import vzan.live.chuan_shan_jia.bean.UpdateRecordsBean

/**
 * 观看记录上报工具类
 */
object PangolinRecordsUpdateUtils {

    private const val TAG = "PangolinRecordsUpdate ==>"

    val updateFlow: MutableSharedFlow<UpdateRecordsBean> by lazy { createUpdateFlow() }

    private fun createUpdateFlow(): MutableSharedFlow<UpdateRecordsBean> {
        return MutableSharedFlow<UpdateRecordsBean>()
    }

    /**
     * updateJob is not cleared, and cancelling a finished or already cancelled job has no effect.
     */
    fun cancelUpdate() {
        LogUtils.log(TAG, "cancelUpdateRecords")
        updateJob?.cancel()
    }

    private var updateJob: Job? = null

    /**
     * 更新观看记录
     */
    fun doUpdateRecords(dramaId: Long, episode: Int) {
        LogUtils.log(TAG, "doUpdateRecords dramaId = $dramaId, episode = $episode")
        // Example with an 8 s wait: episode 3 is requested at 0 s and episode 4 at 5 s. Episode 3
        // is cancelled, and only episode 4 is reported, at 13 s.
        updateJob?.cancel()
        // Each call gets a fresh scope that is not tied to any lifecycle; only updateJob holds a
        // handle to it.
        updateJob = CoroutineScope(Dispatchers.IO).launch {
            val watchReportTime = PangolinLoginUtils.getSignBean()?.watchReportTime ?: DEFAULT_WATCH_REPORT_TIME
            LogUtils.log(TAG, "doUpdateRecords dramaId = $dramaId, episode = $episode, watchReportTime = $watchReportTime")
            if (watchReportTime <= 0) {
                // A non-positive server time waits the default 8 s, as does a missing sign bean.
                delay(DEFAULT_WATCH_REPORT_TIME * 1000L)
            } else {
                delay(watchReportTime * 1000L)
            }
            LogUtils.log(TAG, "doUpdateRecords dramaId = $dramaId, episode = $episode, watchReportTime = $watchReportTime isActive = $isActive")
            // Stops a job that was cancelled after delay resumed; a cancellation during delay
            // already ends the job there.
            if (isActive.not()) {
                return@launch
            }
            LogUtils.log(TAG, "doUpdateRecords dramaId = $dramaId, episode = $episode, watchReportTime = $watchReportTime isActive = $isActive isLogin = ${VzanSPUtils.isLoggedIn()}")
            if (VzanSPUtils.isLoggedIn().not()) {
                return@launch
            }
            val bean = UpdateRecordsBean(dramaId, episode)
            val response = PangolinManager.reportRecord(bean)
            LogUtils.log(
                TAG, "doUpdateRecords dramaId = $dramaId, episode = $episode, watchReportTime = $watchReportTime isActive = $isActive isSuccess = ${response.isSuccess}"
            )
            // Emitted whatever isSuccess is. With no replay or buffer, emit suspends until every
            // current collector takes the value, and the value is lost if none collect.
            updateFlow.emit(bean)
        }
    }

    private const val DEFAULT_WATCH_REPORT_TIME = 8

}

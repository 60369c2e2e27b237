/*
 * Hosts a camera view for photo capture, video recording or both, chosen by a fragment argument,
 * and returns its outcome to the host activity. initData reads the arguments, configures the view
 * and wires listeners. A saved path becomes the result Intent's data with RESULT_OK, an error logs
 * and sets result code 103, and the left button just finishes. Lifecycle callbacks forward pause,
 * resume and destroy to the view.
 */
package com.vellevik.lib_base.camera

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import com.vellevik.lib_base.R
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.databinding.FragmentChatCameraLayoutBinding
import com.vellevik.lib_base.utils.LogUtils
import ext.toUri
import listener.CameraListener

class CameraFragment:BaseFragment<BaseViewModel,FragmentChatCameraLayoutBinding>() {

    override fun initView() {

    }

    /**
     * 最長錄製時長，單位秒
     */
    val duration by lazy { readDuration() }

    override fun initData() {
        activity?.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        // When arguments are absent or lack the key, type falls back to FEATURE_ALL, for which no
        // tip is set.
        val type = arguments?.getInt(CAMERA_TYPE_KEY, FEATURE_ALL) ?: FEATURE_ALL

        getBinding().cameraView.setFeature(type)
        when (type) {
            FEATURE_CAPTURE -> {
                getBinding().cameraView.setTip(getString(R.string.tap_capture))
            }

            FEATURE_VIDEO -> {
                getBinding().cameraView.setTip(getString(R.string.tap_video))
            }

            else -> {}
        }

        getBinding().cameraView.setMediaQuality(1600000)
        getBinding().cameraView.setErrorListener { reportError(it) }
        // Both the capture and the recording path go through returnResult.
        getBinding().cameraView.setCameraListener(object : CameraListener {
            override fun captureSuccess(path: String?) {
                returnResult(path.toUri())
            }

            override fun recordSuccess(path: String?) {
                returnResult(path.toUri())
            }

        })
        // Seconds are converted to milliseconds, so the default 15 gives 15000.
        getBinding().cameraView.setDuration(duration * 1000)
        getBinding().cameraView.setLeftClickListener(){
            closeActivity()
        }
    }

    override fun getViewModelClass() :  Class<BaseViewModel>{
        return BaseViewModel::class.java
    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentChatCameraLayoutBinding {
        return FragmentChatCameraLayoutBinding.inflate(inflater,container,false)
    }

    /**
     * The result is set before finish so that the caller receives this Intent.
     */
    fun returnResult(uri:Uri?) {
        val intent = Intent()
        intent.data = uri
        activity?.setResult(RESULT_OK, intent)
        activity?.finish()
    }

    private fun closeActivity() {
        activity?.finish()
    }

    private fun readDuration(): Int {
        return arguments?.getInt(DURATION_KEY, 15) ?: 15
    }

    private fun reportError(msg:String?){
        LogUtils.i(TAG, msg)
        val intent = Intent()
        activity?.setResult(103, intent)
        activity?.finish()

    }

    companion object {
        const val TAG = "CameraFragment===>"
        const val CAMERA_TYPE_KEY = "camera_type"
        /**
         * Distinct codes let initData pick a tip; any other value gets no tip.
         */
        const val FEATURE_CAPTURE = 0x101
        const val FEATURE_VIDEO = 0x102
        const val FEATURE_ALL = 0x103
        const val DURATION_KEY = "Duration"
    }

    /**
     * The camera view is released before the fragment's own teardown runs.
     */
    override fun onDestroy() {
        getBinding().cameraView.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        getBinding().cameraView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        getBinding().cameraView.onResume()
    }
}

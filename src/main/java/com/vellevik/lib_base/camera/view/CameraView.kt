/*
 * The host forwards onResume, onPause and onDestroy, which open and release the camera. The
 * surface callbacks and openCamera both start the preview, but only when surfaceReady is set and
 * nothing is under review. Review mode is held in photoPath and videoPath: a non-null path blocks
 * focusing, photos and new recordings and hides the switch icon until cancel clears both paths.
 * CaptureButton.Listener callbacks drive the capture flow. recordStart unlocks the camera into a
 * MediaRecorder, and stopRecorder stops and frees the recorder and locks the camera again.
 */
package com.vellevik.lib_base.camera.view

import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.media.MediaRecorder
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.widget.FrameLayout
import com.luck.picture.lib.utils.DateUtils
import com.vellevik.lib_base.R
import com.vellevik.lib_base.databinding.ChatInputCameraViewBinding
import com.vellevik.lib_base.picture_selector_utils.FileUtils
import java.io.File
import listener.CameraListener

/**
 * Camera screen on Android's Camera and MediaRecorder: the preview, a tap to focus, a switch
 * between the back and front cameras, photos written to files/Pictures and videos to files/Movies.
 * A taken photo or video is shown for the user to confirm, which hands its path to the
 * [CameraListener], or to cancel, which deletes it. A camera that can't be opened or a recording
 * that can't start goes to the error listener.
 */
@Suppress("DEPRECATION")
class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), SurfaceHolder.Callback, CaptureButton.Listener {

    /**
     * Attached to this view, so the layout's children become this FrameLayout's children.
     */
    private val binding = ChatInputCameraViewBinding.inflate(LayoutInflater.from(context), this, true)

    private var camera: Camera? = null
    /**
     * Filled by Camera.getCameraInfo in openCamera; after a match it holds the open camera's
     * orientation, which later feeds the display, photo and video rotations.
     */
    private val cameraInfo = Camera.CameraInfo()
    private var facing = Camera.CameraInfo.CAMERA_FACING_BACK
    /**
     * Non-null only between recordStart and stopRecorder, while the camera is unlocked to it.
     */
    private var recorder: MediaRecorder? = null
    private var surfaceReady = false

    /** Video bit rate in bits per second. */
    private var mediaQuality = DEFAULT_BIT_RATE
    private var photoPath: String? = null
    /**
     * Set once recording has started, so isReviewing is already true while recording.
     */
    private var videoPath: String? = null

    private var cameraListener: CameraListener? = null
    private var errorListener: ((String?) -> Unit)? = null
    private var leftClickListener: (() -> Unit)? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CameraView, defStyleAttr, 0)
        val density = resources.displayMetrics.density
        // The defaults are in dp: at density 3 the icon is 90 px and the margin 48 px.
        val iconSize = a.getDimensionPixelSize(R.styleable.CameraView_iconSize, (30 * density).toInt())
        val iconMargin = a.getDimensionPixelSize(R.styleable.CameraView_iconMargin, (16 * density).toInt())
        val iconSrc = a.getResourceId(R.styleable.CameraView_iconSrc, R.drawable.chat_camera_switchcamera)
        val iconLeft = a.getResourceId(R.styleable.CameraView_iconLeft, 0)
        val iconRight = a.getResourceId(R.styleable.CameraView_iconRight, 0)
        val duration = a.getInteger(R.styleable.CameraView_duration_max, CaptureButton.DEFAULT_DURATION_MS)
        a.recycle()

        binding.switchImage.setImageResource(iconSrc)
        (binding.switchImage.layoutParams as MarginLayoutParams).apply {
            width = iconSize
            height = iconSize
            setMargins(iconMargin, iconMargin, iconMargin, iconMargin)
        }
        binding.switchImage.setOnClickListener { switchCamera() }
        binding.captureLayout.setDuration(duration)
        binding.captureLayout.setIconSrc(iconLeft, iconRight)
        binding.captureLayout.setCaptureListener(this)
        binding.captureLayout.setTypeListener(confirm = { confirm() }, cancel = { cancel() })
        binding.captureLayout.setLeftClickListener { leftClickListener?.invoke() }
        binding.videoPreview.holder.addCallback(this)
        // Returning true consumes every event, so the ACTION_UP that triggers focusing is
        // delivered.
        binding.videoPreview.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) focusAt(event.x, event.y)
            true
        }
    }

    fun setFeature(feature: Int) {
        binding.captureLayout.setButtonFeature(feature)
    }

    fun setTip(tip: String) {
        binding.captureLayout.setTip(tip)
    }

    fun setMediaQuality(quality: Int) {
        mediaQuality = quality
    }

    fun setErrorListener(listener: (String?) -> Unit) {
        errorListener = listener
    }

    fun setCameraListener(listener: CameraListener) {
        cameraListener = listener
    }

    /** The longest recording, in milliseconds. */
    fun setDuration(duration: Int) {
        binding.captureLayout.setDuration(duration)
    }

    fun setLeftClickListener(listener: () -> Unit) {
        leftClickListener = listener
    }

    fun onResume() {
        openCamera()
    }

    fun onPause() {
        // An active recorder holds the unlocked camera, so it is stopped and its file deleted
        // before the camera is released.
        if (recorder != null) discardVideo()
        releaseCamera()
    }

    fun onDestroy() {
        releaseCamera()
        binding.videoPreview.stopPlayback()
    }

    private fun isReviewing() = photoPath != null || videoPath != null

    private fun openCamera() {
        if (camera != null) return
        // Picks the first camera id whose facing matches; with none, the error listener gets the
        // message and the camera stays closed.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, cameraInfo)
            cameraInfo.facing == facing
        }
        if (id == null) {
            errorListener?.invoke("No camera facing $facing")
            return
        }
        val opened = try {
            Camera.open(id)
        } catch (e: RuntimeException) {
            errorListener?.invoke(e.message)
            return
        }
        camera = opened
        // The screen is held in portrait: the front camera's image is mirrored.
        opened.setDisplayOrientation(
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - cameraInfo.orientation) % 360
            else cameraInfo.orientation
        )
        binding.switchImage.visibility = if (isReviewing() || Camera.getNumberOfCameras() < 2) GONE else VISIBLE
        // Without a surface yet, surfaceCreated starts the preview later.
        if (surfaceReady && !isReviewing()) startPreview()
    }

    private fun startPreview() {
        val opened = camera ?: return
        try {
            // The surface must be attached before startPreview, or no frames are drawn.
            opened.setPreviewDisplay(binding.videoPreview.holder)
            opened.startPreview()
        } catch (e: Exception) {
            errorListener?.invoke(e.message)
        }
    }

    /** Frees the preview surface for playing a recorded video. */
    private fun stopPreview() {
        try {
            camera?.stopPreview()
            camera?.setPreviewDisplay(null)
        } catch (e: Exception) {
            // The camera stays usable; a failed stop only leaves the last frame on screen.
        }
    }

    private fun releaseCamera() {
        camera?.apply {
            stopPreview()
            release()
        }
        camera = null
    }

    private fun switchCamera() {
        facing = if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            Camera.CameraInfo.CAMERA_FACING_FRONT
        } else {
            Camera.CameraInfo.CAMERA_FACING_BACK
        }
        // The old camera is released first, because openCamera returns early while one is open.
        releaseCamera()
        openCamera()
    }

    private fun focusAt(x: Float, y: Float) {
        val opened = camera ?: return
        if (recorder != null || isReviewing()) return
        val focus = binding.focusView
        // Centres the focus marker on the touch: x = 500 with a 100 px wide marker puts it at 450.
        focus.x = x - focus.width / 2f
        focus.y = y - focus.height / 2f
        focus.visibility = VISIBLE
        try {
            // The autoFocus callback hides the marker; a camera that is not previewing throws, and
            // the marker is hidden at once.
            opened.autoFocus { _, _ -> focus.visibility = INVISIBLE }
        } catch (e: RuntimeException) {
            focus.visibility = INVISIBLE
        }
    }

    override fun takePicture() {
        val opened = camera ?: return
        if (isReviewing()) return
        val parameters = opened.parameters
        // Sets the JPEG rotation to the sensor orientation, so the saved photo is upright.
        parameters.setRotation(cameraInfo.orientation)
        opened.parameters = parameters
        // Only the JPEG callback is passed, so data holds the encoded image written to the file.
        opened.takePicture(null, null) { data, _ -> onPictureTaken(data) }
    }

    private fun onPictureTaken(data: ByteArray) {
        val file = File(FileUtils.getPicturesDirPath(), DateUtils.getCreateFileName("IMG_") + ".jpg")
        try {
            file.writeBytes(data)
        } catch (e: Exception) {
            errorListener?.invoke(e.message)
            return
        }
        photoPath = file.path
        binding.photoImage.setImageBitmap(BitmapFactory.decodeFile(file.path))
        binding.photoImage.visibility = VISIBLE
        binding.switchImage.visibility = GONE
        binding.captureLayout.showConfirm()
    }

    override fun recordStart() {
        val opened = camera ?: return
        if (isReviewing()) return
        val file = File(FileUtils.getMoviesDirPath(), DateUtils.getCreateFileName("VID_") + ".mp4")
        binding.switchImage.visibility = GONE
        try {
            // The preview size is read before unlock hands the camera to the recorder.
            val size = opened.parameters.previewSize
            opened.unlock()
            val created = MediaRecorder()
            // Stored before configuring, so a failure in any later call lets stopRecorder release
            // it and lock the camera again.
            recorder = created
            created.apply {
                setCamera(opened)
                // MediaRecorder requires this order: sources, then output format, then encoders
                // and sizes, then prepare, then start.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.CAMERA)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setVideoEncodingBitRate(mediaQuality)
                if (size != null) setVideoSize(size.width, size.height)
                setOrientationHint(cameraInfo.orientation)
                setOutputFile(file.path)
                setPreviewDisplay(binding.videoPreview.holder.surface)
                prepare()
                start()
            }
            // Set only after start succeeds; on failure the partial file is deleted instead.
            videoPath = file.path
        } catch (e: Exception) {
            stopRecorder()
            file.delete()
            errorListener?.invoke(context.getString(R.string.record_occupied))
        }
    }

    override fun recordEnd(time: Long) {
        // A stop that throws means no usable video, so the file is deleted and capture resumes.
        if (!stopRecorder()) {
            discardVideo()
            return
        }
        // The camera preview leaves the shared surface so the VideoView can play the recording in
        // a loop.
        stopPreview()
        binding.videoPreview.setOnPreparedListener { it.isLooping = true }
        binding.videoPreview.setVideoPath(videoPath)
        binding.videoPreview.start()
        binding.captureLayout.showConfirm()
    }

    override fun recordShort(time: Long) {
        discardVideo()
        binding.captureLayout.setTip(context.getString(R.string.record_time_tip))
    }

    /** Stops and frees the recorder and gives the camera back; false when nothing was recorded. */
    private fun stopRecorder(): Boolean {
        // Cleared first, so a second call returns false and does nothing.
        val active = recorder ?: return false
        recorder = null
        val stopped = try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded.
            active.stop()
            true
        } catch (e: RuntimeException) {
            false
        }
        // Released whether or not stop succeeded.
        active.release()
        try {
            camera?.lock()
        } catch (e: RuntimeException) {
            // Released already: the camera is opened again on resume.
        }
        return stopped
    }

    private fun discardVideo() {
        stopRecorder()
        videoPath?.let { File(it).delete() }
        videoPath = null
        // Brings back the switch icon that recordStart hid.
        if (Camera.getNumberOfCameras() > 1) binding.switchImage.visibility = VISIBLE
    }

    private fun confirm() {
        val photo = photoPath
        val video = videoPath
        // Neither path is cleared here, so the view stays in review after the listener is called.
        binding.videoPreview.stopPlayback()
        // A photo takes precedence, but only one path is set at a time, because photos and
        // recordings are refused during review.
        if (photo != null) {
            cameraListener?.captureSuccess(photo)
        } else if (video != null) {
            cameraListener?.recordSuccess(video)
        }
    }

    private fun cancel() {
        binding.videoPreview.stopPlayback()
        // Both files are deleted before the paths are cleared, so a cancelled capture leaves
        // nothing on disk.
        photoPath?.let { File(it).delete() }
        videoPath?.let { File(it).delete() }
        photoPath = null
        videoPath = null
        binding.photoImage.setImageBitmap(null)
        binding.photoImage.visibility = INVISIBLE
        binding.switchImage.visibility = if (Camera.getNumberOfCameras() > 1) VISIBLE else GONE
        binding.captureLayout.resetCaptureLayout()
        // Restarts the preview that recordEnd stopped, once the surface exists.
        if (surfaceReady) startPreview()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        if (!isReviewing()) startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        // The preview must stop before its surface disappears; reopening needs a new
        // surfaceCreated.
        camera?.stopPreview()
    }

    companion object {
        /**
         * That is 1.6 Mbit/s, used until setMediaQuality is called.
         */
        const val DEFAULT_BIT_RATE = 1_600_000
    }
}

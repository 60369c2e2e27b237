package com.vellevik.lib_base.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.vellevik.lib_base.databinding.ChatCameraCaptureLayoutBinding

/**
 * The controls under the preview: the shutter with its tip and the back button while shooting,
 * cancel and confirm once a photo or a video is taken.
 */
class CaptureLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = ChatCameraCaptureLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    private var onConfirm: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var onLeftClick: (() -> Unit)? = null

    init {
        binding.confirmButton.setOnClickListener { onConfirm?.invoke() }
        binding.cancelButton.setOnClickListener { onCancel?.invoke() }
        binding.backButton.setOnClickListener { onLeftClick?.invoke() }
        resetCaptureLayout()
    }

    fun setCaptureListener(listener: CaptureButton.Listener) {
        binding.captureButton.listener = listener
    }

    fun setTypeListener(confirm: () -> Unit, cancel: () -> Unit) {
        onConfirm = confirm
        onCancel = cancel
    }

    fun setLeftClickListener(listener: () -> Unit) {
        onLeftClick = listener
    }

    fun setDuration(duration: Int) {
        binding.captureButton.setDuration(duration)
    }

    fun setButtonFeature(feature: Int) {
        binding.captureButton.setFeature(feature)
    }

    fun setTip(tip: String) {
        binding.textTips.text = tip
    }

    /** Icons of the back and the right button; 0 keeps the back default and hides the right one. */
    fun setIconSrc(iconLeft: Int, iconRight: Int) {
        if (iconLeft != 0) binding.backButton.setImageResource(iconLeft)
        if (iconRight != 0) binding.selectImageButton.setImageResource(iconRight)
        binding.selectImageButton.visibility = if (iconRight != 0) View.VISIBLE else View.GONE
    }

    /** A photo or video was taken: offer cancel and confirm in place of the shutter. */
    fun showConfirm() = showControls(confirming = true)

    fun resetCaptureLayout() = showControls(confirming = false)

    private fun showControls(confirming: Boolean) {
        val shooting = if (confirming) View.GONE else View.VISIBLE
        binding.captureButton.visibility = shooting
        binding.backButton.visibility = shooting
        binding.textTips.visibility = if (confirming) View.INVISIBLE else View.VISIBLE
        val reviewing = if (confirming) View.VISIBLE else View.GONE
        binding.cancelButton.visibility = reviewing
        binding.confirmButton.visibility = reviewing
    }
}

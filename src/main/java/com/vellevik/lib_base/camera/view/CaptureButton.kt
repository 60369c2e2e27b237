/*
 * Turns touches on a round shutter into photo and video callbacks, and draws its state. A press
 * schedules startRecord after LONG_PRESS_MS unless the feature is capture-only. A release before
 * then cancels it and counts as a tap, which takes a photo unless the feature is video-only. Once
 * recording, tick repeats every TICK_MS to move the progress until a release or the duration ends
 * it through stopRecord, which reports a short or a full recording. recording, recordStartAt and
 * progress are shared by the touch handler, both runnables and onDraw.
 */
package com.vellevik.lib_base.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.vellevik.lib_base.R
import com.vellevik.lib_base.camera.CameraFragment

/**
 * The shutter: a tap takes a photo, a long press records until it is released or the duration is
 * reached, with the elapsed part drawn as an arc. Which of the two it allows is its feature
 * ([CameraFragment.FEATURE_CAPTURE], [CameraFragment.FEATURE_VIDEO] or [CameraFragment.FEATURE_ALL]).
 */
class CaptureButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface Listener {
        fun takePicture()

        fun recordStart()

        /** A recording that reached [MIN_RECORD_MS]; [time] in milliseconds. */
        fun recordEnd(time: Long)

        /** A recording released before [MIN_RECORD_MS]. */
        fun recordShort(time: Long)
    }

    var listener: Listener? = null

    private var feature = CameraFragment.FEATURE_ALL
    private var duration = DEFAULT_DURATION_MS
    private var recording = false
    private var recordStartAt = 0L
    /**
     * The fraction of the duration that has elapsed, from 0 to 1, which onDraw turns into the
     * arc's sweep.
     */
    private var progress = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arcBounds = RectF()
    private val progressColor = ContextCompat.getColor(context, R.color.color_07C160)

    private val startRecord = Runnable {
        recording = true
        recordStartAt = SystemClock.uptimeMillis()
        listener?.recordStart()
        post(tick)
    }

    /**
     * Example: with duration 10000 and 2500 ms elapsed, progress is 0.25 and the arc sweeps 90
     * degrees; progress is capped at 1, and the recording stops once elapsed reaches duration.
     */
    private val tick = object : Runnable {
        override fun run() {
            val elapsed = SystemClock.uptimeMillis() - recordStartAt
            progress = (elapsed.toFloat() / duration).coerceAtMost(1f)
            invalidate()
            if (elapsed >= duration) stopRecord() else postDelayed(this, TICK_MS)
        }
    }

    init {
        isClickable = true
    }

    fun setFeature(feature: Int) {
        this.feature = feature
    }

    /** The longest recording, in milliseconds. */
    fun setDuration(duration: Int) {
        // A running recording picks up the new value at its next tick, since tick reads duration
        // every time it runs.
        this.duration = duration
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                recordStartAt = 0L
                // Capture-only never schedules a recording, so every press ends as a tap.
                if (feature != CameraFragment.FEATURE_CAPTURE) postDelayed(startRecord, LONG_PRESS_MS)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A release before LONG_PRESS_MS drops the pending start, so the press stays a
                // tap.
                removeCallbacks(startRecord)
                // recordStartAt stays 0 unless this press started a recording: one that already
                // stopped at the duration takes no photo on release.
                if (recording) {
                    stopRecord()
                } else if (event.actionMasked == MotionEvent.ACTION_UP && recordStartAt == 0L) {
                    performClick()
                }
            }
        }
        // Consuming every action keeps the rest of the gesture coming to this view.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        if (feature != CameraFragment.FEATURE_VIDEO) listener?.takePicture()
        return true
    }

    private fun stopRecord() {
        // tick may already have stopped the recording at the duration, so a later release must not
        // report it a second time.
        if (!recording) return
        recording = false
        removeCallbacks(tick)
        val time = SystemClock.uptimeMillis() - recordStartAt
        progress = 0f
        invalidate()
        // Example: a release at 1200 ms gives recordShort(1200); at 1500 ms or more it gives
        // recordEnd.
        if (time < MIN_RECORD_MS) listener?.recordShort(time) else listener?.recordEnd(time)
    }

    override fun onDetachedFromWindow() {
        // Without this, a pending start or tick could still run after the view has left the
        // window.
        removeCallbacks(startRecord)
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val outer = minOf(cx, cy)
        paint.style = Paint.Style.FILL
        paint.color = OUTER_COLOR
        canvas.drawCircle(cx, cy, outer, paint)
        paint.color = Color.WHITE
        canvas.drawCircle(cx, cy, if (recording) outer * 0.5f else outer * 0.75f, paint)
        if (recording) {
            val stroke = outer * 0.08f
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            paint.color = progressColor
            arcBounds.set(cx - outer + stroke / 2, cy - outer + stroke / 2, cx + outer - stroke / 2, cy + outer - stroke / 2)
            // The arc starts at the top (-90 degrees) and sweeps clockwise by progress times 360.
            canvas.drawArc(arcBounds, -90f, 360f * progress, false, paint)
        }
    }

    companion object {
        const val DEFAULT_DURATION_MS = 10_000
        const val MIN_RECORD_MS = 1_500L
        const val LONG_PRESS_MS = 500L
        private const val TICK_MS = 50L
        private const val OUTER_COLOR = 0x66FFFFFF
    }
}

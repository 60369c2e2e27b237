/*
 * Plays one video passed in the fragment arguments, with a nested controller that drives the
 * player overlay and the fragment's own title bar. launch checks the link and the current
 * activity, puts the video in a Bundle and opens this fragment in a host activity. initView
 * attaches the controller and routes back presses through it, and initData then starts playback or
 * finishes the activity when there is no link. onPause stores whether playback was active and
 * pauses; onResume resumes only if that flag is set. The controller also sets the flag when state
 * 3 arrives while the fragment is not resumed, and onDestroyView tears the player down before the
 * base class runs.
 */
package com.norvovia.ui.fragment

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.LinearLayout
import androidx.activity.addCallback
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.base.HomeService
import com.vellevik.lib_base.base.NormalOrientationActivity
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.bean.VideoPlayerBean
import com.norvovia.databinding.FragmentVideoPlayBinding
import ext.setVisible
import ext.throttleClick
import xyz.doikki.videocontroller.StandardVideoController
import xyz.doikki.videocontroller.R

class VideoPlayFragment : BaseFragment<BaseViewModel, FragmentVideoPlayBinding>() {

    /**
     * Lazy, so the arguments are read on first use; the as? cast gives null instead of throwing
     * when the extra is missing or has another type.
     */
    private val videoBean by lazy { getVideoArgument() }

    /**
     * Lazy because the constructor reads requireActivity() and binding, which are only ready once
     * the view exists; initView is where it is first touched.
     */
    private val controller by lazy { VideoPlayerController(this) }

    // 暂停前是否处于播放、准备或缓冲中，用于恢复时继续播放
    private var wasPlaying = false

    private fun getVideoArgument(): VideoPlayerBean? {
        val video = arguments?.getSerializable(VIDEO_EXTRA)
        return video as? VideoPlayerBean
    }

    override fun initData() {
        val videoUrl = videoBean?.videoLink
        // A null bean and an empty link both take this branch.
        if (videoUrl.isNullOrEmpty()) {
            ToastUtil.show("视频链接为空~")
            requireActivity().finish()
        } else {
            binding.playerView.setUrl(videoUrl)
            binding.playerView.start()
        }
    }

    override fun initView() {
        val activity = requireActivity()
        HomeService.setLightSystemBars(activity, false, false)
        binding.ivBack.throttleClick { controller.onBackPressed() }
        binding.tvTitle.text = videoBean?.title
        binding.playerView.setVideoController(controller)
        // The page is locked to portrait; horizontal videos reach landscape through the
        // controller's full screen, not through rotation.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Tied to viewLifecycleOwner, so the callback goes away with the view; the system back
        // button and ivBack both end in controller.onBackPressed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            controller.onBackPressed()
        }
    }

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java
    override fun inflateBinding(
        inflater: LayoutInflater,
        parent: ViewGroup?,
    ): FragmentVideoPlayBinding = FragmentVideoPlayBinding.inflate(inflater, parent, false)

    override fun onDestroyView() {
        // Controller timers and player listeners are stopped and full screen is left before
        // release, and the controller is detached last, all before super.onDestroyView.
        controller.stopFadeOut()
        controller.stopProgress()
        binding.playerView.clearOnStateChangeListeners()
        binding.playerView.stopFullScreen()
        binding.playerView.release()
        binding.playerView.setVideoController(null)
        super.onDestroyView()
    }

    override fun onPause() {
        // States 1 and 6 count as active too, so a pause during preparing or buffering still
        // resumes in onResume.
        wasPlaying = binding.playerView.isPlaying
                || binding.playerView.getCurrentPlayState() == 1
                || binding.playerView.getCurrentPlayState() == 6

        binding.playerView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (wasPlaying) {
            binding.playerView.resume()
        }
    }

    class VideoPlayerController(private val fragment: VideoPlayFragment) :
        StandardVideoController(fragment.requireActivity()) {

        // 横屏视频开始播放后自动进入全屏，成功进入后置为 false
        private var autoFullScreen = fragment.videoBean?.isHorizontalScreen == true
        private val titleLayout: LinearLayout = fragment.binding.llTitle

        init {
            addDefaultControlComponent(fragment.videoBean?.title ?: "", false)
            applyOrientationMargins(resources.configuration.orientation)
            updateControlsVisibility(this.isShowing())
        }

        override fun onPlayStateChanged(playState: Int) {
            super.onPlayStateChanged(playState)
            // If state 3 arrives while the page is not resumed, the player is paused at once and
            // wasPlaying is set so onResume restarts it; returning here skips the UI updates
            // below.
            if (playState == 3 && !fragment.isResumed) {
                fragment.wasPlaying = true
                fragment.binding.playerView.pause()
                return
            }

            // 仅在准备和缓冲时显示加载动画
            mLoadingProgress.setVisible(
                playState == 1 || playState == 6
            )

            // 错误状态退出锁定
            if (playState == -1 && isLocked) {
                isLocked = false
            }

            updateControlsVisibility()

            if (playState == 3 && autoFullScreen) {
                // post defers the switch until after this callback; autoEnterFullScreen re-checks
                // every condition because they can change in between.
                post { autoEnterFullScreen() }
            }
        }

        override fun onPlayerStateChanged(playerState: Int) {
            super.onPlayerStateChanged(playerState)
            // Runs after every player state change so the fragment's title layout stays above the
            // controller's views.
            titleLayout.bringToFront()
            updateControlsVisibility()
        }

        override fun onVisibilityChanged(isVisible: Boolean, anim: Animation?) {
            super.onVisibilityChanged(isVisible, anim)
            updateControlsVisibility(isVisible)
        }

        override fun onLockStateChanged(isLocked: Boolean) {
            super.onLockStateChanged(isLocked)
            updateControlsVisibility()
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)
            applyOrientationMargins(newConfig.orientation)
            updateControlsVisibility()
        }

        override fun onBackPressed(): Boolean {
            // If the base controller handles the press, stop there; otherwise the host activity is
            // finished. Both paths return true, so the press never falls through.
            if (super.onBackPressed()) {
                return true
            }
            fragment.activity?.finish()
            return true
        }

        /**
         * 根据当前状态刷新控制层各个视图的显隐。
         *
         * 默认标题容器与退出全屏按钮始终隐藏；播放完成或出错时始终展示标题栏，
         * 其余状态在控制层显示且未锁定时展示标题栏。
         */
        private fun updateControlsVisibility(showControls: Boolean = isShowing()) {
            // The library's own title container and exit button are hidden on every refresh, so
            // titleLayout is the only title bar shown.
            findViewById<View>(R.id.title_container).setVisible(false)
            findViewById<View>(R.id.stop_fullscreen).setVisible(false)
            val playState = fragment.binding.playerView.currentPlayState
            val shouldShowTitle =
                (playState == 5 || playState == -1) || (showControls && !isLocked)
            titleLayout.setVisible(shouldShowTitle)
        }

        /**
         * 根据屏幕方向调整标题区域的边距。
         */
        private fun applyOrientationMargins(orientation: Int) {
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            // Landscape gives start and end margins of x50 and a top of 0; portrait gives side
            // margins of 0 and a top of x70. Assigning layoutParams back applies the new margins.
            titleLayout.layoutParams = (titleLayout.layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart =
                    if (isLandscape) resources.getDimensionPixelSize(com.vellevik.lib_res.R.dimen.x50) else 0
                topMargin =
                    if (isLandscape) 0 else resources.getDimensionPixelSize(com.vellevik.lib_res.R.dimen.x70)
                marginEnd = marginStart
            }
        }

        /**
         * 横屏视频在控制器已附加、页面可见且正在播放时自动进入全屏。
         */
        private fun autoEnterFullScreen() {
            if (autoFullScreen && isAttachedToWindow && fragment.isResumed && fragment.binding.playerView.isPlaying) {
                // The flag is cleared only when startFullScreen reports success, so a failed
                // attempt is tried again on the next state 3.
                autoFullScreen = !startFullScreen()
            }
        }
    }

    companion object VideoPlayLauncher {
        private const val VIDEO_EXTRA = "video"

        /**
         * 使用视频信息直接进入播放界面。
         *
         * @param video 包含播放地址与标题的视频实体。
         */
        fun launch(video: VideoPlayerBean) {
            // Same empty-link check as initData, so no screen opens for an empty link.
            if (video.videoLink.isNullOrEmpty()) {
                ToastUtil.show("视频链接为空~")
                return
            }
            // With no current activity, or one that is finishing or destroyed, nothing is opened
            // and no message is shown.
            val ctx = ActivityStackManager.currentActivity() ?: return
            if (ctx.isFinishing || ctx.isDestroyed) {
                return
            }
            val bundle = Bundle().apply { putSerializable(VIDEO_EXTRA, video) }
            NormalOrientationActivity.start(ctx, VideoPlayFragment::class.java, bundle)
        }
    }
}

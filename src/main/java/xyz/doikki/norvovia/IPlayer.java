/*
 * Contract for a media player that H5Player drives from the main thread. Playback starts from a
 * list of PlayerSource entries, state is read and written through paired getters and setters, and
 * events flow out to registered NorvoViaEventListener instances. PlayerEvent values arrive with a
 * JSON payload through SendEvent, and BufferRange carries the buffered span.
 */
package xyz.doikki.norvovia;

import java.util.List;

import org.json.JSONObject;

public interface IPlayer {


    /**
     * 接收事件
     */
    public enum PlayerEvent {
        SWITCH_PLAYER,      //切换播放器
        NEXT_SOURCE,          //下一个源
    }


    /**
     * 视频事件回调
     */
    public interface NorvoViaEventListener {

        /**
         * OnPlay: 视频开始播放
         */
        void OnPlay();

        /**
         * 实际播放时调用
         */
        void OnPlaying();

        /**
         * 暂停时调用
         */
        void OnPause();

        /**
         * 视频播放结束时调用
         */
        void OnEof();

        // 状态
        void OnStat(String stat);

        /**
         * OnError: 视频播放失败时调用
         */
        void OnError(int videoid, String errMsg);

        // 等待
        void OnWaiting();

        // 播放某个源出错时调用
        void OnPlayError(PlayerSource src, int errno);

        // 可以播放
        void OnCanPlayThrough();

        // 播放时间更新
        void OnTimeUpdate(long time);
    }

    /**
     * 添加一个视频事件监听器
     */
    public void AddEventListener(NorvoViaEventListener listener);


    //移除一个视频事件监听器
    void RemoveEventListener(NorvoViaEventListener videoListener);

    // 播放
    public boolean Play(List<PlayerSource> videos);

    // 暂停
    public void Pause();

    // 恢复
    public void Resume();

    // 销毁
    public void Destroy();

    // 发送事件
    public void SendEvent(PlayerEvent e, JSONObject json);

    //获取当前播放信息
    PlayerSource getCurrentSource();

    // 获取视频时长
    long GetDuration();

    // 获取视频当前时间
    long GetCurrentTime();

    // 获取已经缓冲的范围
    BufferRange GetBuffered();

    JSONObject SyncInfo();

    // 是否静音
    boolean IsMuted();

    // 设置静音
    void SetMuted(boolean mute);

    // 是否暂停
    boolean IsPaused();

    // 设置音量
    void SetVolume(float volume);

    // 获取音量
    float GetVolume();

    float GetSpeed();

    void SetSpeed(float speed);

    // 获取宽高
    int GetWidth();

    int GetHeight();

    // 设置跳转
    void Seek(long time);

    // 是否循环播放
    boolean IsLoop();

    // 设置循环播放
    void SetLoop(boolean loop);

    /**
     * H5Player copies length, start and end unchanged into JSON keys of the same names. The fields
     * are public and mutable, and nothing here ties end to start.
     */
    public static class BufferRange {
        public int length;
        public int start;
        public int end;
    }
}

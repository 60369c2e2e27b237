package xyz.doikki.norvovia;

import java.util.List;

import zendelin.ZendeLin;

/**
 * Bridge contract for an H5 page. Each get_ method returns JSON object text holding the named key,
 * and each set_ method takes JSON object text holding the same key. Setters return false when the
 * key is missing or has the wrong type.
 */
public interface IH5Player {
    /**
     * H5 播放器事件回调
     */
    interface H5EventListener {
        //主事件
        void OnEvent(String event);

        // 统计信息
        void OnStat(String stat);

        // 播放时间更新
        void OnTimeUpdate(long time);

        // 错误
        void OnError(int code, String msg);
    }

    //返回视频当前播放源
    public String get_currentsource();

    //返回视频当前播放的时间（单位：秒）
    String get_currentTime();

    //返回视频时长
    String get_duration();

    //返回视频是否暂停
    String get_pause();

    //返回视频音量
    public String get_volume();

    //返回视频是否静音
    public String get_muted();

    //返回视频宽度（单位：像素）
    public String get_videoWidth();

    //返回视频高度（单位：像素）
    public String get_videoHeight();

    //返回视频是否循环播放
    public String get_loop();

    //返回视频速度
    public String get_speed();

    //返回视频缓存区
    public String get_buffered();

    //发送播放事件，支持的事件见 IPlayer.PlayerEvent：
    //1.SWITCH_PLAYER： 切换播放器
    //2.NEXT_SOURCE：下一个 源
    void SendEvent(IPlayer.PlayerEvent event, String data);

    //设置视频音量
    public boolean set_volume(String data);

    //设置视频当前播放的时间（单位：秒）
    public boolean set_currentTime(String data);

    //设置视频速度
    public boolean set_speed(String data);

    //设置视频是否循环播放
    public boolean set_loop(String data);

    //设置视频是否静音
    public boolean set_muted(String data);

    //设置视频源
    void setSources(List<PlayerSource> source);

    //播放视频
    public void play();

    //暂停视频
    public void pause();

    //恢复视频播放
    public void resume();

    //销毁视频
    public void destroy();

    //设置事件回调
    void SetOnH5EventListener(H5EventListener listener);

    /**
     * Applied asynchronously on the main thread.
     */
    void setConfig(ZendeLin config);
}

/*
 * Adapts a native player to a string-based H5 interface: each get_ method returns a JSON object
 * string and each set_ method takes one, while control calls are forwarded to the IPlayer held in
 * player_. The constructor builds that player and installs an adapter that turns its callbacks
 * into H5 event names on h5EventListener_. Queries and set_ methods run on the main looper and
 * block the caller until they finish. play, pause, resume, destroy, SendEvent, setSources,
 * SetOnH5EventListener and setConfig are posted without waiting, so what they write is only seen
 * by work queued after them.
 */
package xyz.doikki.norvovia;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

import zendelin.ZendeLin;

import belletor.Logger;

public class H5Player implements IH5Player {
    /**
     * Shared by all instances and bound to the main looper, so anything posted through it runs on
     * the UI thread in the order it was posted.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs inline when already on the main thread, otherwise queues the work and returns at once.
     * A caller off the main thread cannot assume the work has happened when this returns, and an
     * exception thrown by the runnable surfaces on the main thread, not at the caller.
     */
    private void runOnUiThread(Runnable runnable) {
        // 如果当前就在主线程，直接运行
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            // 否则 post 到主线程
            MAIN_HANDLER.post(runnable);
        }
    }

    /**
     * Gives the caller the callable's result as if it had been called on the main thread. The
     * inline branch keeps main-thread callers from deadlocking: posting and then waiting in get()
     * would block the very looper that must run the task. Off the main thread the FutureTask is
     * queued behind anything already posted, and get() waits with no timeout. A checked exception
     * from the callable, an ExecutionException or an interrupt while waiting all come out as
     * RuntimeException.
     */
    private <T> T runOnUiThreadBlocking(Callable<T> callable) {
        // 如果当前就在主线程，直接执行
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // 否则在主线程执行并等待结果
            FutureTask<T> future = new FutureTask<>(callable);
            MAIN_HANDLER.post(future);
            try {
                return future.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Never returns null. A null or empty string, and any text that is not a JSON object, gives an
     * empty object, so the set_ methods' key lookups fail with JSONException and they report false
     * instead of throwing.
     */
    private static JSONObject parse(String str) {
        if (str == null || str.isEmpty()) {
            return new JSONObject();
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(str);
        } catch (JSONException e) {
            Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.parse:104",
                    new Object[]{"parse JSONException:", e.getMessage()}));
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    public H5Player(NorvoViaView playerView, ZendeLin config) {
        playerView_ = playerView;
        PlayerLifecycle lifecycle = new PlayerLifecycle(config, playerView_);
        // The adapter's callbacks call h5EventListener_ without a null check, so
        // SetOnH5EventListener must have taken effect before the player raises any event. Apart
        // from OnStat, the callbacks run on whichever thread the player invokes them from.
        lifecycle.AddEventListener(new IPlayer.NorvoViaEventListener() {
            @Override
            public void OnPlay() {
                h5EventListener_.OnEvent("play");
            }

            @Override
            public void OnPlaying() {
                h5EventListener_.OnEvent("playing");
            }

            @Override
            public void OnPause() {
                h5EventListener_.OnEvent("pause");
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player$1.OnPause:68", new Object[]{"pause"}));
            }

            @Override
            public void OnEof() {
                h5EventListener_.OnEvent("ended");
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player$1.OnEof:48", new Object[]{"player ended"}));
                // flushLog is called at end of stream, as it is in destroy, so logged lines are
                // pushed out at both of these terminal points.
                Logger.flushLog();
            }

            @Override
            public void OnStat(String str) {
                // Only the stats callback is re-posted to the main thread; if it already arrives
                // there, it is delivered inline.
                runOnUiThread(() -> h5EventListener_.OnStat(str));
            }

            @Override
            public void OnError(int i, String str) {
                // Player errors reach the page only as the event name PlayerWARN. The H5
                // listener's own OnError is not called here, so the code and message go only to
                // the log.
                h5EventListener_.OnEvent("PlayerWARN");
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player$1.OnError:37",
                        new Object[]{"player error, code:" + i, "msg:" + str}));
            }

            @Override
            public void OnWaiting() {
                h5EventListener_.OnEvent("waiting");
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player$1.OnWaiting:87", new Object[]{"waiting"}));
            }

            @Override
            public void OnPlayError(PlayerSource playerSource, int i) {

            }

            @Override
            public void OnCanPlayThrough() {
                h5EventListener_.OnEvent("canplaythrough");
            }

            @Override
            public void OnTimeUpdate(long l) {
                h5EventListener_.OnTimeUpdate(l);
            }
        });
        player_ = lifecycle;
    }

    @Override
    public String get_currentsource() {
        return runOnUiThreadBlocking(() -> {
                    JSONObject data = new JSONObject();
                    PlayerSource playerSource = player_.getCurrentSource();

                    // A missing source yields "{}". Null strings are written as "" because
                    // org.json's put with a null value removes the key, so src, type, tag and ext
                    // are always present; for example, a source whose url is null gives "src":"".
                    if (playerSource != null) {
                        try {
                            data.put("index", playerSource.sourceIndex);
                            data.put("src", playerSource.url != null ? playerSource.url : "");
                            data.put("type", playerSource.type != null ? playerSource.type : "");
                            data.put("tag", playerSource.tag != null ? playerSource.tag : "");
                            data.put("videoCodec", playerSource.videoCodec);
                            data.put("sar_num", playerSource.sarNum);
                            data.put("sar_den", playerSource.sarDen);
                            data.put("orderno", playerSource.orderno);
                            data.put("ext", playerSource.ext != null ? playerSource.ext : "");
                        } catch (JSONException e) {
                            Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_currentsource$22:440",
                                    new Object[]{"get_currentsource JSONException:", e.getMessage()}));
                        }
                    }
                    return data.toString();
                }
        );
    }

    @Override
    public String get_currentTime() {
        return runOnUiThreadBlocking(() -> {
            JSONObject data = new JSONObject();
            try {
                // GetCurrentTime returns a long, so this put cannot fail; the catch only satisfies
                // the checked exception, and the result looks like {"currentTime":42}.
                data.put("currentTime", player_.GetCurrentTime());
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_currentTime$8:210",
                        new Object[]{"get_currentTime JSONException:", e.getMessage()}));
            }
            return data.toString();
        });
    }

    @Override
    public String get_duration() {
        return runOnUiThreadBlocking(() -> {
            JSONObject data = new JSONObject();
            try {
                data.put("duration", player_.GetDuration());
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_duration$10:242",
                        new Object[]{"get_duration JSONException:", e.getMessage()}));
            }
            return data.toString();
        });
    }

    @Override
    public String get_pause() {
        return runOnUiThreadBlocking(() -> {
            JSONObject data = new JSONObject();
            try {
                data.put("pause", player_.IsPaused());
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_pause$11:257",
                        new Object[]{"get_pause JSONException:", e.getMessage()}));
            }
            return data.toString();
        });
    }

    @Override
    public String get_volume() {
        return runOnUiThreadBlocking(() -> {
            JSONObject data = new JSONObject();
            try {
                // GetVolume's float is widened to double, and org.json's put rejects NaN and
                // infinities with JSONException; in that case the method logs and returns "{}".
                data.put("volume", player_.GetVolume());
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_volume$12:272",
                        new Object[]{"get_volume JSONException:", e.getMessage()}));
            }
            return data.toString();
        });
    }

    @Override
    public String get_muted() {
        return runOnUiThreadBlocking(() -> {
            JSONObject data = new JSONObject();
            try {
                data.put("muted", player_.IsMuted());
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_muted$14:304",
                        new Object[]{"get_muted JSONException:", e.getMessage()}));
            }
            return data.toString();
        });
    }

    @Override
    public String get_videoWidth() {
        return runOnUiThreadBlocking(() -> {
            JSONObject data = new JSONObject();
            try {
                data.put("videoWidth", player_.GetWidth());
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_videoWidth$16:336",
                        new Object[]{"get_videoWidth JSONException:", e.getMessage()}));
            }
            return data.toString();
        });
    }

    @Override
    public String get_videoHeight() {
        return runOnUiThreadBlocking(() -> {
            JSONObject data = new JSONObject();
            try {
                data.put("videoHeight", player_.GetHeight());
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_videoHeight$17:351",
                        new Object[]{"get_videoHeight JSONException:", e.getMessage()}));
            }
            return data.toString();
        });
    }

    @Override
    public String get_loop() {
        return runOnUiThreadBlocking(() -> {
            JSONObject data = new JSONObject();
            try {
                data.put("loop", player_.IsLoop());
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_loop$18:366",
                        new Object[]{"get_loop JSONException:", e.getMessage()}));
            }
            return data.toString();
        });
    }

    @Override
    public String get_speed() {
        return runOnUiThreadBlocking(() -> {
            JSONObject data = new JSONObject();
            try {
                // Same as get_volume: a NaN or infinite speed gives "{}".
                data.put("speed", player_.GetSpeed());
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_speed$20:398",
                        new Object[]{"get_speed JSONException:", e.getMessage()}));
            }
            return data.toString();
        });
    }

    @Override
    public String get_buffered() {
        return runOnUiThreadBlocking(() -> {
            JSONObject data = new JSONObject();
            IPlayer.BufferRange bufferRange = player_.GetBuffered();
            // A null range gives "{}", so length, start and end may all be absent.
            if (bufferRange != null) {
                try {
                    data.put("length", bufferRange.length);
                    data.put("start", bufferRange.start);
                    data.put("end", bufferRange.end);
                } catch (JSONException e) {
                    Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$get_buffered$23:459",
                            new Object[]{"get_buffered JSONException:", e.getMessage()}));
                }
            }
            return data.toString();
        });
    }

    @Override
    public void SendEvent(IPlayer.PlayerEvent event, String data) {
        runOnUiThread(() -> {
            try {
                // Unlike the set_ methods, this parses data directly, so empty or malformed text
                // raises JSONException and the event is logged and dropped rather than sent with
                // an empty object. Nothing is returned, so the caller cannot tell that this
                // happened.
                player_.SendEvent(event, new JSONObject(data));
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$SendEvent$1:148",
                        new Object[]{"SendEvent JSONException:", e.getMessage()}));
            }
        });
    }

    @Override
    public boolean set_volume(String data) {
        return runOnUiThreadBlocking(() -> {
            JSONObject json = parse(data);
            try {
                // For example, {"volume":0.5} passes 0.5f to SetVolume and returns true. With {}
                // the missing key makes getDouble throw, so the method logs and returns false
                // without touching the player. No range is checked here, so 3.0 is forwarded as
                // is.
                float volume = (float) json.getDouble("volume");
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$set_volume$13:286",
                        new Object[]{"set_volume: " + volume}));
                player_.SetVolume(volume);
                return true;
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$set_volume$13:290",
                        new Object[]{"set_volume JSONException:", e.getMessage()}));
                return false;
            }
        });
    }

    @Override
    public boolean set_currentTime(String data) {
        return runOnUiThreadBlocking(() -> {
            JSONObject json = parse(data);
            try {
                // getLong truncates a fractional number, so {"currentTime":12.9} seeks to 12; the
                // log line treats the value as seconds.
                long currentTime = json.getLong("currentTime");
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$set_currentTime$9:224",
                        new Object[]{"seek to " + currentTime + "s"}));
                player_.Seek(currentTime);
                return true;
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$set_currentTime$9:228",
                        new Object[]{"set_currentTime JSONException:", e.getMessage()}));
                return false;
            }
        });
    }

    @Override
    public boolean set_speed(String data) {
        return runOnUiThreadBlocking(() -> {
            JSONObject json = parse(data);
            try {
                // Same contract as set_volume: a missing or non-numeric speed returns false and
                // leaves the player unchanged.
                float speed = (float) json.getDouble("speed");
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$set_speed$21:411",
                        new Object[]{"set_speed: " + speed}));
                player_.SetSpeed(speed);
                return true;
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$set_speed$21:415",
                        new Object[]{"set_speed JSONException:", e.getMessage()}));
                return false;
            }
        });
    }

    @Override
    public boolean set_loop(String data) {
        return runOnUiThreadBlocking(() -> {
            JSONObject json = parse(data);
            try {
                // getBoolean accepts true or false, or the strings "true" and "false". Anything
                // else, such as 1, makes the method return false without changing loop.
                boolean loop = json.getBoolean("loop");
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$set_loop$19:380",
                        new Object[]{"set_loop: " + loop}));
                player_.SetLoop(loop);
                return true;
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$set_loop$19:384",
                        new Object[]{"set_loop JSONException:", e.getMessage()}));
                return false;
            }
        });
    }


    @Override
    public boolean set_muted(String data) {
        return runOnUiThreadBlocking(() -> {
            JSONObject json = parse(data);
            try {
                // Same parsing rules as set_loop.
                boolean muted = json.getBoolean("muted");
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$set_muted$15:318",
                        new Object[]{"set_muted: " + muted}));
                player_.SetMuted(muted);
                return true;
            } catch (JSONException e) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$set_muted$15:322",
                        new Object[]{"set_muted JSONException:", e.getMessage()}));
                return false;
            }
        });
    }

    @Override
    public void setSources(List<PlayerSource> video_source) {
        // The list is stored by reference and only read when play runs. Both calls post, so
        // setSources followed by play from the same background thread runs in that order. If
        // setSources is posted from a background thread and play is then called on the main
        // thread, play runs inline first and uses the previous list, which is null on a new
        // instance.
        runOnUiThread(() -> sources_ = video_source);
    }

    @Override
    public void play() {
        runOnUiThread(() -> {
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$play$2:156", new Object[]{"play"}));
            // Play's boolean result is discarded, so a refused start is not reported to the
            // caller.
            player_.Play(sources_);
        });
    }

    @Override
    public void pause() {
        runOnUiThread(() -> {
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$pause$3:165", new Object[]{"pause"}));
            player_.Pause();
        });
    }

    @Override
    public void resume() {
        runOnUiThread(() -> {
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$resume$5:182",
                    new Object[]{"resume"}));
            player_.Resume();
        });
    }

    @Override
    public void destroy() {
        runOnUiThread(() -> {
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.H5Player.lambda$destroy$4:173",
                    new Object[]{"destroy"}));
            // The log is flushed after Destroy returns, as in OnEof at end of stream.
            player_.Destroy();
            Logger.flushLog();
        });
    }

    @Override
    public void SetOnH5EventListener(H5EventListener listener) {
        // Posted like the other writes, so an event raised before this task runs still sees the
        // previous listener, or null on a new instance.
        runOnUiThread(() -> h5EventListener_ = listener);
    }

    @Override
    public void setConfig(ZendeLin config) {
        // 切换到主线程赋值
        runOnUiThread(() -> {
            // Only config_ changes; the PlayerLifecycle built in the constructor keeps the config
            // it was given.
            config_ = config;
        });
    }

    IH5Player.H5EventListener h5EventListener_;
    /**
     * Null until setSources runs; play passes it to the player unchanged.
     */
    List<PlayerSource> sources_;
    NorvoViaView playerView_;
    IPlayer player_;

    /**
     * Starts as a fresh ZendeLin, so config_ is non-null before setConfig runs.
     */
    ZendeLin config_ = new ZendeLin();
}

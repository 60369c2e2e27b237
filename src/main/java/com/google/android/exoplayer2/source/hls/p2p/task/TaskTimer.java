package com.google.android.exoplayer2.source.hls.p2p.task;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.destroy.AutoDestroyable;
import com.google.android.exoplayer2.source.hls.p2p.destroy.IAutoDestroyable;

/**
 * TaskTimer 是绑定 TaskThread 的延时/周期计时任务。
 * <p>
 * 设计定位：
 * 1. 用于延时、超时检测、状态轮询和周期性维护；
 * 2. 回调 task 始终执行在所属 TaskThread；
 * 3. 复用 TaskThread 已有的 Handler，并向 TaskThread 上报超时统计。
 * <p>
 * 用法：
 * 1. 通过 TaskThread.CreateTimer(task) 创建；
 * 2. 通过 Start(delayMs) 启动周期计时；
 * 3. 通过 StartOnce(delayMs) 启动单次延时；
 * 4. 需要停止时通过 Stop()；
 * 5. 不再使用时调用 AutoDestroy()，所属 TaskThread 销毁时也会一并销毁。
 * <p>
 * 不负责：
 * - 不支持指定其他 TaskThread 执行；
 * - 不负责执行中的 task 强制终止；
 * - 不负责业务 task 内部的异常控制和安全控制；
 * - 不负责释放 task Runnable 中捕获的外部对象；
 * - 不维护结果、error、retry count 等业务状态。
 */
@AutoDestroyable
public final class TaskTimer implements IAutoDestroyable {
  /**
   * 慢计时任务阈值。
   * <p>
   * 延迟、执行或总耗时超过阈值即在日志和统计中标注。
   */
  private static final long SLOW_TIMER_THRESHOLD_MS = 200L;

  private final TaskThread taskThread_;
  private final Handler handler_;
  private final Runnable task_;

  // 标准变量
  private boolean repeating_;
  private long intervalMs_;

  // 同步变量
  private boolean running_;
  private boolean destroyed_;
  /**
   * Bumped by every Start, Stop and Destroy. OnTimer compares it to detect changes made while the
   * task ran.
   */
  private long generation_;
  /**
   * The expected fire time, used to compute lateness.
   */
  private long nextFireTimeMs_;

  // 防止 AutoDestroy() 重复执行
  private boolean autoDestroyStarted;// 是否已经开始AutoDestroy()
  private boolean autoDestroyed;// 是否已经AutoDestroy()过了

  // 缓存Lambda
  private final Runnable timerTask_ = () -> {
    OnTimer();
  };

  public TaskTimer(TaskThread taskThread,
                   Handler handler,
                   Runnable task) {
    taskThread_ = taskThread;
    handler_ = handler;
    task_ = task;
  }

  /**
   * 启动周期计时。
   * <p>
   * 首次延时和后续周期间隔都为 timeMs。
   * <p>
   * task 如果自身耗时过大，后续周期会顺延，不追补错过的周期。
   *
   * @param timeMs 每次执行 task 前等待的延时，单位毫秒。
   * @return 计时任务是否成功投递到 Handler。
   */
  public boolean Start(long timeMs) {
    // Start(0) fails because the interval must be > 0.
    return Start(timeMs, timeMs);
  }

  /**
   * 启动周期计时。
   * <p>
   * delayMs 是首次执行 task 前等待的时间。
   * <p>
   * intervalMs 是每次执行 task 后到下一次执行前等待的时间，后续周期为 now + intervalMs。
   *
   * @param delayMs    首次执行 task 前等待的时间，单位毫秒。
   * @param intervalMs 每次执行 task 前等待的时间，单位毫秒。
   * @return 计时任务是否成功投递到 Handler；delayMs 为负或 intervalMs 不为正时返回 false。
   */
  public boolean Start(long delayMs, long intervalMs) {
    if (delayMs < 0 || intervalMs <= 0) {
      return false;
    }
    return StartInternal(delayMs, intervalMs, true);
  }

  /**
   * 启动单次计时。
   * <p>
   * delayMs 是执行 task 前等待的时间，单位毫秒。
   * <p>
   * task 执行结束后自动停止，不会自动进入下一个周期。
   * <p>
   * 如果需要自行继续延时，可在 task 中再次调用 StartOnce(delayMs)。
   */
  public boolean StartOnce(long delayMs) {
    if (delayMs < 0) {
      return false;
    }
    // An interval of 0 is never used, because repeating is false.
    return StartInternal(delayMs, 0, false);
  }

  /**
   * 调用方可通过 timer.Stop() 调用本方法停止 TaskTimer。
   * <p>
   * 调用该方法后不再继续启动 task。
   * <p>
   * 该方法会从 Handler 移除待执行的 timerTask_，不强制终止正在执行的 task；
   * 本类通过 generation_ 防止已取消的计时任务重新进入调度。
   * <p>
   * 该方法不移除业务 task 自身已 post 的其它 Handler 任务。
   */
  public void Stop() {
    synchronized (this) {
      if (!running_) {
        return;
      }
      running_ = false;
      generation_++;
    }
    // Called outside the monitor. A timerTask_ already dequeued exits on !running_.
    handler_.removeCallbacks(timerTask_);
  }

  /**
   * 销毁该 TaskTimer，停止待执行计时任务，并从所属 TaskThread 注销。
   * <p>
   * 该方法不强制终止执行中的 timer task；
   * 销毁后已执行的旧 timer task 不再重排下一次周期。
   * <p>
   * 不负责释放 task Runnable 中捕获的外部对象。
   * <p>
   * 重复调用直接返回。
   */
  @Override
  public synchronized void AutoDestroy() {
    if (autoDestroyStarted) {
      return;
    }
    autoDestroyStarted = true;

    if (autoDestroyed) {
      return;
    }
    autoDestroyed = true;

    Destroy(true);
  }

  // 由所属 TaskThread 销毁时调用，无需再向 TaskThread 注销。
  public void DestroyFromTaskThread() {
    // TaskThread has already removed this timer from its set, so there is no need to unregister.
    Destroy(false);
  }

  private void Destroy(boolean fromUserCall) {
    synchronized (this) {
      if (destroyed_) {
        return;
      }
      destroyed_ = true;
      running_ = false;
      generation_++;
    }

    handler_.removeCallbacks(timerTask_);
    if (fromUserCall) {
      taskThread_.OnTimerDestroyed(this);
    }
  }

  public synchronized boolean IsRunning() {
    return running_;
  }

  /**
   * 该方法由 Handler 在 TaskThread 中回调执行。
   * <p>
   * 它执行调用方传入的 task，周期计时时在 task 完成后继续安排下一次周期。
   * <p>
   * task 中禁止死循环、忙等待和长时间阻塞。
   */
  private void OnTimer() {
    long generation;
    long scheduledAtMs;
    synchronized (this) {
      if (!running_ || destroyed_) {
        return;
      }

      generation = generation_;
      scheduledAtMs = nextFireTimeMs_;
      if (!repeating_) {
        // 如果是单次计时，执行 task 前就改变状态，task 内部可以再次调用 StartOnce()。
        // task 可能抛出异常，所以不放在 task 之后改变状态。
        running_ = false;
      }
    }

    long beginMs = SystemClock.elapsedRealtime();
    try {
      task_.run();
    } catch (RuntimeException e) {
      // RuntimeException 仍向上传播给 Handler。
      // 记录错误计数后重抛，由 Android Looper 处理。
      taskThread_.RecordError();
      // Unlike TaskThread.RunTask, this rethrows RuntimeException to the Looper.
      throw e;
    } catch (Error e) {
      taskThread_.RecordError();
      throw e;
    } finally {
      long endMs = SystemClock.elapsedRealtime();
      // Clamped at 0 in case of an early fire. Scheduled 5000 and began 5300 gives late 300. total
      // = late + run.
      long lateMs = Math.max(0, beginMs - scheduledAtMs);
      long runMs = endMs - beginMs;
      LogSlowTimer(lateMs, runMs, lateMs + runMs);
    }

    synchronized (this) {
      if (!running_ || destroyed_) {
        return;
      }
      // Start, StartOnce or Stop called inside the task changes generation_, so this run must not
      // reschedule.
      if (generation_ != generation) {
        // generation_ 发生变化，说明计时器被停止或重启，当前 task 不再继续调度后续延时任务。
        return;
      }

      // The next run counts from the end of the task. An interval of 1000 with a 300 ms run gives
      // starts about 1300 apart, and missed periods are not made up.
      if (!handler_.postDelayed(timerTask_, intervalMs_)) {
        running_ = false;
      } else {
        nextFireTimeMs_ = SystemClock.elapsedRealtime() + intervalMs_;
      }
    }
  }

  /**
   * 启动具体计时器。
   * <p>
   * 从 now 开始延迟 delayMs 执行，如果是周期则之后每 intervalMs 执行一次。
   * <p>
   * repeating=true 时执行周期计时；repeating=false 时执行单次延迟，并通过 generation_ 防止旧计时任务重用。
   * <p>
   * 本方法不直接运行业务 task；业务 task 只由 Handler 在本 TaskThread 中调用。
   */
  private boolean StartInternal(long delayMs, long intervalMs, boolean repeating) {
    long generation;
    boolean posted;
    synchronized (this) {
      // Also refuses to start once the owning TaskThread is destroyed.
      if (destroyed_ || taskThread_.IsDestroyed()) {
        return false;
      }
      running_ = true;
      repeating_ = repeating;
      intervalMs_ = intervalMs;
      // The captured generation lets a failed post clear running_ only if no newer start happened
      // since.
      generation = ++generation_;
      nextFireTimeMs_ = SystemClock.elapsedRealtime() + delayMs;

      // 先移除已排队的计时任务，避免同时存在多个计时。
      handler_.removeCallbacks(timerTask_);
      // postDelayed fails when the Looper is quitting.
      posted = handler_.postDelayed(timerTask_, delayMs);
    }
    if (!posted) {
      synchronized (this) {
        if (generation_ == generation) {
          running_ = false;
        }
      }
    }
    return posted;
  }

  /**
   * 统计本次 TaskTimer 执行的延迟、执行和总耗时。
   * <p>
   * 任一耗时超过阈值时向 TaskThread 上报超时次数并打日志。
   */
  private void LogSlowTimer(long lateMs,
                            long runMs,
                            long totalMs) {
    // Strictly greater, so exactly 200 ms is not slow.
    boolean late = lateMs > SLOW_TIMER_THRESHOLD_MS;
    boolean run = runMs > SLOW_TIMER_THRESHOLD_MS;
    boolean total = totalMs > SLOW_TIMER_THRESHOLD_MS;
    if (!late && !run && !total) {
      return;
    }

    taskThread_.RecordTimerTimeout(late, run, total);
    Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.task.TaskTimer.LogSlowTimer:143",
            Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.task.TaskTimer.LogSlowTimer:143",
                    new Object[]{
                            "timer:",
                            System.identityHashCode(this),
                            "taskThread:",
                            taskThread_.GetName(),
                            "lateMs:",
                            lateMs,
                            "runMs:",
                            runMs,
                            "totalMs:",
                            totalMs})));
    Logger.logSI("timer_timeout", 1);
  }
}

package com.google.android.exoplayer2.source.hls.p2p.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.destroy.AutoDestroyable;
import com.google.android.exoplayer2.source.hls.p2p.destroy.IAutoDestroyable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TaskThread 是“短任务执行线程”封装。
 * <p>
 * 设计定位：
 * 1. 面向短任务层，用 PostTask/SendTask 提交小任务；
 * 2. 内部基于 HandlerThread + Handler，保证任务在同一 Looper 上串行执行；
 * 3. 提供慢任务计时和统计能力，而不是做主动并发调度；
 * 4. 按线程名构造时，线程的生命周期由 TaskThread 掌握；
 * 5. 该类不分配常驻线程池。
 * <p>
 * 类比：
 * - 该类是“线程 + Handler 的短任务封装”，不是完整线程池。
 *
 * 用法：
 * 1. 通过构造函数提供线程名或 Looper；
 * 2. 通过 PostTask(...) / SendTask(...) 提交短任务；
 * 3. 通过 CreateTimer(...) 创建延时/周期计时；
 * 4. 不再使用时调用 AutoDestroy()。
 * <p>
 * 重要边界：
 * - AutoDestroy() 不会释放 Runnable 或 TaskTimer 中引用的对象；
 * - 该类只停止 Handler、TaskTimer 和等待中的同步任务，不负责释放业务任务持有的外部资源；
 */
@AutoDestroyable
public final class TaskThread implements IAutoDestroyable {
  /**
   * 慢任务阈值。
   * <p>
   * 等待、执行或总耗时超过该值时统计并打日志。
   */
  private static final long SLOW_TASK_THRESHOLD_MS = 200L;

  // 防止 AutoDestroy() 重复执行
  private boolean autoDestroyStarted;// 是否已经开始AutoDestroy()
  /**
   * Both flags change only inside synchronized AutoDestroy(). Other methods read destroyed_ under
   * lock_ instead.
   */
  private boolean autoDestroyed;// 是否已经AutoDestroy()过了

  // 隐式资源
  /**
   * 按线程名构造时，HandlerThread 由本类创建，AutoDestroy() 时 quitSafely()
   * 传入 Looper 构造时，HandlerThread 为 null，线程由外部管理
   */
  private final HandlerThread ownedThread_;
  /**
   * Null when built from a null Looper. Then handler_ is null, posts and timers are refused, and
   * IsCurrentThread() is false.
   */
  private final Looper looper_;
  private final Handler handler_;

  // 同步变量
  // 正常运行时为 false；AutoDestroy 完成真实销毁后为 true。
  // 销毁时会销毁本线程创建的 TaskTimer，并取消尚未开始执行的 SendTask。
  // 正在执行的 task 不会被中断。
  private boolean destroyed_;
  // 本线程创建且尚未销毁的 TaskTimer
  private final Set<TaskTimer> timers_ = new HashSet<>();
  // SendTask 调用方需要等待真实执行完成，这里保存尚未完成终态的同步任务。
  private final Set<BlockingTask> blockingTasks_ = new HashSet<>();
  /**
   * Guards destroyed_, timers_ and blockingTasks_. It is separate from the monitor of this, which
   * AutoDestroy holds, and from each BlockingTask monitor.
   */
  private final Object lock_ = new Object();

  // 缓存变量
  private final String name_;

  // 统计变量
  private long errorCount_;
  /**
   * Counters have no lock. Only code that runs on this thread or asserts it may touch them.
   */
  private long waitOverCount_;
  private long runOverCount_;
  private long totalOverCount_;
  private long timerLateOverCount_;
  private long timerRunOverCount_;
  private long timerTotalOverCount_;

  public TaskThread(Looper looper) {
    // Falls back to "unknown" when there is no Looper or no thread.
    name_ = looper == null || looper.getThread() == null ? "unknown" : looper.getThread().getName();
    ownedThread_ = null;
    looper_ = looper;
    handler_ = looper == null ? null : new Handler(looper);
  }

  // 创建并启动自有的 HandlerThread，AutoDestroy() 时需要 quitSafely()
  public TaskThread(String name) {
    name_ = name;
    ownedThread_ = new HandlerThread(name);
    // The thread must be started before getLooper(), which waits for the started thread's Looper.
    ownedThread_.start();
    looper_ = ownedThread_.getLooper();
    handler_ = new Handler(looper_);
  }

  public boolean PostTask(Runnable task) {
    return PostTask("unknown", task);
  }

  public boolean SendTask(Runnable task) {
    return SendTask("unknown", task);
  }

  /**
   * 投递任务到当前 TaskThread 的 Looper。
   * <p>
   * 等待时间从调用 PostTask(...) 时开始统计，而不是任务真正开始执行时开始统计。
   * <p>
   * PostTask 是 fire-and-forget 异步短任务，不保证执行。
   * <p>
   * 构造时传入 Looper 的 TaskThread 不负责 quit Looper。
   * <p>
   * 如果 Looper 已经 quit，继续 PostTask 存在风险。
   *
   * @param functionName 调用方函数名，通常为函数名 + 关键参数，用于统计和排查。
   * @param task         要执行的 task。
   *                     调用方会创建 Runnable，TaskThread 在自己的线程中执行。
   * @return 是否成功进入 TaskThread 的异步执行流程
   */
  public boolean PostTask(String functionName, Runnable task) {
    if (task == null) {
      return false;
    }

    // Check and post happen under lock_, so every accepted post comes before destroyed_ is set and
    // before AutoDestroy clears the queue.
    synchronized (lock_) {
      if (destroyed_ || handler_ == null) {
        return false;
      }

      // Wait time counts from here. Posted at 1000 and started at 1250 gives a wait of 250, which
      // counts as slow.
      long postTimeMs = SystemClock.elapsedRealtime();
      // post() returns false once the Looper is quitting.
      return handler_.post(() -> {
        RunTask("post", functionName, task, postTimeMs);
      });
    }
  }

  /**
   * SendTask 是当前 TaskThread 的同步短任务。
   * <p>
   * 调用方会等待 task 执行完成，或在 TaskThread 销毁时被取消后再返回。
   * <p>
   * 若当前线程刚好就是该 TaskThread，则直接执行，避免死锁。
   * @param functionName 调用方函数名，通常为函数名 + 关键参数，用于统计和排查。
   * @param task         直接执行的 task。
   * @return 是否已经同步执行完成
   */
  public boolean SendTask(String functionName, Runnable task) {
    if (task == null) {
      return false;
    }

    // On its own thread, posting and then waiting would block the Looper that has to run the task,
    // so the task runs inline.
    if (IsCurrentThread()) {
      synchronized (lock_) {
        if (destroyed_) {
          return false;
        }
      }

      long beginMs = SystemClock.elapsedRealtime();
      // The start time doubles as the post time, so the wait is about 0.
      RunTask("send", functionName, task, beginMs);
      return true;
    }

    long postTimeMs = SystemClock.elapsedRealtime();
    BlockingTask blockingTask = new BlockingTask(this, functionName, task, postTimeMs);
    synchronized (lock_) {
      if (destroyed_ || handler_ == null) {
        return false;
      }
      // Registered before posting so that AutoDestroy can cancel and wake this caller. It is
      // removed again if post fails.
      blockingTasks_.add(blockingTask);
      if (!handler_.post(blockingTask)) {
        blockingTasks_.remove(blockingTask);
        return false;
      }
    }

    // Waits outside lock_ so AutoDestroy can take lock_ and cancel. Returns false if cancelled
    // before the task started.
    boolean executed = blockingTask.WaitUntilFinished();
    synchronized (lock_) {
      // Also needed after normal completion, because AutoDestroy only clears the set when it runs.
      blockingTasks_.remove(blockingTask);
    }
    return executed;
  }

  /**
   * 同步在当前 TaskThread 执行 callable 并返回结果。
   */
  public <T> T SendTask(TaskCallable<T> task) {
    return SendTask("unknown", task);
  }

  /**
   * 同步在当前 TaskThread 执行 callable 并返回结果。
   * <p>
   * 该方法会先转化为 Runnable，再通过 SendTask 执行；未执行时返回 null。
   *
   * @param functionName 调用方函数名，通常为函数名 + 关键参数，用于统计和排查。
   * @param task         要同步执行取值的 task。
   */
  public <T> T SendTask(String functionName, TaskCallable<T> task) {
    if (task == null) {
      return null;
    }
    TaskValue<T> value = new TaskValue<>();

    boolean success = SendTask(functionName, () -> {
      value.value_ = task.Run();
    });
    // null covers both "not executed" and "task returned null".
    return success ? value.value_ : null;
  }

  public static final class TaskValue<T> {
    private T value_;// lambda 不能给外部局部变量赋值，借此对象把结果带出 lambda。

    private TaskValue() {
    }
  }

  public static final class BlockingTask implements Runnable {
    private final TaskThread taskThread_;
    private final Runnable task_;
    private final long postTimeMs_;
    private final String functionName_;
    /**
     * started_ blocks Cancel once run() has begun. executed_ is true only if run() reached
     * RunTask.
     */
    private boolean started_;
    private boolean executed_;
    private boolean finished_;

    private BlockingTask(TaskThread taskThread,
                         String functionName,
                         Runnable task,
                         long postTimeMs) {
      taskThread_ = taskThread;
      functionName_ = functionName;
      task_ = task;
      postTimeMs_ = postTimeMs;
    }

    private synchronized boolean WaitUntilFinished() {
      boolean interrupted = false;
      // The loop guards against spurious wakeups from wait().
      while (!finished_) {
        try {
          wait();
        } catch (InterruptedException e) {
          // 中断不结束等待；任务执行完或被取消后再恢复中断状态。
          interrupted = true;
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
      return executed_;
    }

    private synchronized void Cancel() {
      // A started task cannot be cancelled, so its caller waits for real completion.
      if (started_) {
        return;
      }
      finished_ = true;
      notifyAll();
    }

    @Override
    public void run() {
      synchronized (this) {
        // A task that was cancelled but is still dequeued is skipped here.
        if (finished_) {
          return;
        }
        started_ = true;
      }
      try {
        // RunTask may rethrow an Error. The finally block still marks the task finished and
        // executed, so the caller wakes.
        taskThread_.RunTask("send", functionName_, task_, postTimeMs_);
      } finally {
        synchronized (this) {
          executed_ = true;
          finished_ = true;
          notifyAll();
        }
      }
    }
  }

  public void AssertInCurrentThread() {
    if (IsCurrentThread()) {
      return;
    }
    throw new AssertionError("Method must run on its TaskThread");
  }

  /**
   * 销毁TaskThread 会停止当前 TaskThread。
   * <p>
   * 销毁本线程创建的 TaskTimer，取消尚未开始执行的 SendTask，
   * 移除 Handler 中排队的任务，并退出自有的 HandlerThread。
   * <p>
   * 不负责释放业务任务 Runnable 或 TaskTimer Runnable 中捕获的外部对象。
   * <p>
   * 该方法不是严格同步销毁；正在执行中的 task 不能被强行终止。
   * <p>
   * 该方法可重复调用，后续调用直接返回。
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

    List<TaskTimer> timersToDestroy;
    List<BlockingTask> blockingTasksToCancel;
    synchronized (lock_) {
      if (destroyed_) {
        return;
      }
      destroyed_ = true;
      // Snapshot and clear under lock_, then act outside it, so no TaskTimer or BlockingTask
      // monitor is taken while lock_ is held.
      timersToDestroy = new ArrayList<>(timers_);
      timers_.clear();
      blockingTasksToCancel = new ArrayList<>(blockingTasks_);
      blockingTasks_.clear();
    }

    for (TaskTimer timer : timersToDestroy) {
      // Skips OnTimerDestroyed, because timers_ was already cleared above.
      timer.DestroyFromTaskThread();
    }
    for (BlockingTask task : blockingTasksToCancel) {
      task.Cancel();
    }

    if (handler_ != null) {
      // A null token removes every pending callback and message on this Handler, including queued
      // PostTask and BlockingTask runnables.
      handler_.removeCallbacksAndMessages(null);
    }
    if (ownedThread_ != null) {
      // Only a thread this class created is quit. An external Looper keeps running.
      ownedThread_.quitSafely();
    }
  }

  /**
   * 该方法需要在当前 TaskThread 执行，并生成当前 TaskThread 的错误统计快照。
   * <p>
   * 快照包含任务的错误数、超时次数，以及 "tm" 下的计时器超时次数。
   */
  public JSONObject BuildErrorSnapshot() throws JSONException {
    // The counters are unsynchronized, so they may only be read on this thread.
    AssertInCurrentThread();

    JSONObject snapshot = new JSONObject();
    snapshot.put("err", errorCount_);
    snapshot.put("wait", waitOverCount_);
    snapshot.put("run", runOverCount_);
    snapshot.put("total", totalOverCount_);

    JSONObject timerSnapshot = new JSONObject();
    timerSnapshot.put("late", timerLateOverCount_);
    timerSnapshot.put("run", timerRunOverCount_);
    timerSnapshot.put("total", timerTotalOverCount_);
    snapshot.put("tm", timerSnapshot);

    return snapshot;
  }

  /**
   * 该方法可在任意线程调用。
   * <p>
   * 本方法用于创建绑定当前 TaskThread 的计时器对象，需要时调用 Start(...)。
   * <p>
   * 会在TaskThread AutoDestroy时销毁所有该TaskThread创建的TaskTimer。
   * <p>
   * TaskThread 已销毁或没有 Handler 时返回 null。
   */
  public TaskTimer CreateTimer(Runnable task) {
    if (task == null) {
      return null;
    }

    synchronized (lock_) {
      if (destroyed_ || handler_ == null) {
        return null;
      }
      // Created and registered under lock_, so AutoDestroy either sees this timer or this call
      // sees destroyed_.
      TaskTimer timer = new TaskTimer(this, handler_, task);
      timers_.add(timer);
      return timer;
    }
  }

  /**
   * 返回本 TaskThread 的 Looper；传入 null Looper 构造时为 null。
   */
  public Looper GetLooper() {
    return looper_;
  }

  /**
   * 调用方可通过 taskThread.GetName() 调用本方法获取线程名。
   */
  public String GetName() {
    return name_;
  }

  /**
   * 当前线程的 Looper 就是本 TaskThread 的 Looper 时为 true。
   */
  public boolean IsCurrentThread() {
    // Looper.myLooper() is null on threads without a Looper, so this is false there.
    return looper_ != null && Looper.myLooper() == looper_;
  }

  // 判断 TaskThread 是否已被标记销毁；该方法线程安全。
  public boolean IsDestroyed() {
    synchronized (lock_) {
      return destroyed_;
    }
  }

  /**
   * 当一个 TaskTimer AutoDestroy 后调用，将它从计时器集合中移除。
   */
  public void OnTimerDestroyed(TaskTimer timer) {
    synchronized (lock_) {
      timers_.remove(timer);
    }
  }

  /**
   * 该方法需要在当前 TaskThread 执行，并统计当前 TaskThread 发生的错误数量。
   */
  public void RecordError() {
    AssertInCurrentThread();

    errorCount_++;
  }

  /**
   * 该方法需要在当前 TaskThread 执行，并统计超时次数。
   */
  public void RecordTimerTimeout(boolean lateTimeout,
                                 boolean runTimeout,
                                 boolean totalTimeout) {
    AssertInCurrentThread();

    if (lateTimeout) {
      timerLateOverCount_++;
    }
    if (runTimeout) {
      timerRunOverCount_++;
    }
    if (totalTimeout) {
      timerTotalOverCount_++;
    }
  }

  /*
   * 在当前 TaskThread 中执行由 PostTask(...)/SendTask(...) 提交的 task。
   * <p>
   * task 抛出 RuntimeException 不会阻塞 TaskThread 运行，记录错误并打日志后继续执行后续 task；
   * Error 记录后重新抛出。
   * <p>
   * 无论 task 是否发生异常或 Error，都会统计本次耗时。
   */
  private void RunTask(String type,
                       String functionName,
                       Runnable task,
                       long postTimeMs) {
    // RunTask is only reached on this thread, which RecordError requires.
    long runBeginMs = SystemClock.elapsedRealtime();
    try {
      task.run();
    } catch (RuntimeException e) {
      RecordError();

      Logger.logMD(60,
              Logger.insertLocationForMerge("com.google.android.exoplayer2.source.hls.p2p.task.TaskThread.RunTask:235",
                      Logger.insertLocationForMerge("com.google.android.exoplayer2.source.hls.p2p.task.TaskThread.RunTask:235",
                              "taskThread:{} function:{} type:{} task crashed:{}")),
              name_,
              functionName,
              type,
              e.toString());// e.toString() 包含异常类名和异常信息。

      // RuntimeException 不向 TaskThread 之外传播；这里记录并统计耗时后继续运行后续 task。

      // Error 仅做记录和统计耗时后重新抛出。
      // 即使重抛，finally 已统计本次耗时。
    } catch (Error e) {
      RecordError();
      throw e;
    } finally {
      // Runs on success, on a swallowed RuntimeException and before an Error propagates.
      long runEndMs = SystemClock.elapsedRealtime();
      LogSlowTask(type,
              functionName,
              runBeginMs - postTimeMs,
              runEndMs - runBeginMs,
              runEndMs - postTimeMs);
    }
  }

  /**
   * 统计 task 的排队等待、执行和总耗时。
   * <p>
   * 任一耗时超过阈值时累计超时次数并打日志；普通任务不单独输出日志，避免日志过多。
   */
  private void LogSlowTask(String type,
                           String functionName,
                           long waitTimeMs,
                           long runTimeMs,
                           long totalTimeMs) {
    // Strictly greater, so exactly 200 ms is not slow. total = wait + run: wait 150 and run 100
    // flag only total (250).
    boolean waitSlow = waitTimeMs > SLOW_TASK_THRESHOLD_MS;
    boolean runSlow = runTimeMs > SLOW_TASK_THRESHOLD_MS;
    boolean totalSlow = totalTimeMs > SLOW_TASK_THRESHOLD_MS;
    if (!waitSlow && !runSlow && !totalSlow) {
      return;
    }

    // Logged once per slow task, however many of the three limits were exceeded.
    Logger.logSI(type + "_timeout", 1);

    if (waitSlow) {
      waitOverCount_++;
    }
    if (runSlow) {
      runOverCount_++;
    }
    if (totalSlow) {
      totalOverCount_++;
    }

    Logger.logMD(60,
            Logger.insertLocationForMerge("com.google.android.exoplayer2.source.hls.p2p.task.TaskThread.LogSlowTask:265",
                    Logger.insertLocationForMerge("com.google.android.exoplayer2.source.hls.p2p.task.TaskThread.LogSlowTask:265",
                            "taskThread:{} function:{} type:{} waitMs:{} runMs:{} totalMs:{} waitOverCount:{} runOverCount:{} totalOverCount:{}")),
            name_,
            functionName,
            type,
            waitTimeMs,
            runTimeMs,
            totalTimeMs,
            waitOverCount_,
            runOverCount_,
            totalOverCount_);
  }
}

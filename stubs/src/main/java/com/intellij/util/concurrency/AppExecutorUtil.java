// Stand-in for the IDE platform's AppExecutorUtil: the application's shared and bounded thread pools.
package com.intellij.util.concurrency;

import com.intellij.openapi.Disposable;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AppExecutorUtil {
  private static final CountingPool APP_EXECUTOR = new CountingPool(0, Integer.MAX_VALUE, new java.util.concurrent.SynchronousQueue<>());

  /** The application's pool and the bounded pools made from it, which the host waits for. */
  private static final java.util.List<CountingPool> POOLS = new java.util.concurrent.CopyOnWriteArrayList<>(java.util.List.of(APP_EXECUTOR));

  private AppExecutorUtil() {
  }

  public static ExecutorService getAppExecutorService() {
    return APP_EXECUTOR;
  }

  /** Waits (a minute at most) until the application's pools run nothing, twice in a row, since work in one pool may hand
   * work on to another: the host waits so for the work that opening a project started. */
  public static void awaitIdle() {
    long end = System.currentTimeMillis() + 60_000;
    int idle = 0;
    while (System.currentTimeMillis() < end) {
      idle = POOLS.stream().allMatch(pool -> pool.myPending.get() == 0) ? idle + 1 : 0;
      if (idle == 2) return;
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  public static ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
    CountingPool pool = new CountingPool(maxThreads, maxThreads, new LinkedBlockingQueue<>());
    POOLS.add(pool);
    return pool;
  }

  public static ExecutorService createBoundedApplicationPoolExecutor(String name, Executor backendExecutor, int maxThreads,
                                                                     Disposable parentDisposable) {
    return createBoundedApplicationPoolExecutor(name, maxThreads);
  }

  /** A pool that counts each task from its hand-over until it has run: the pool's own counts miss a task that a thread
   * has been given but not yet begun. */
  private static final class CountingPool extends ThreadPoolExecutor {
    private final java.util.concurrent.atomic.AtomicInteger myPending = new java.util.concurrent.atomic.AtomicInteger();

    private CountingPool(int threads, int maxThreads, java.util.concurrent.BlockingQueue<Runnable> queue) {
      super(threads, maxThreads, 60, TimeUnit.SECONDS, queue, AppExecutorUtil::daemon);
    }

    @Override
    public void execute(Runnable command) {
      myPending.incrementAndGet();
      try {
        super.execute(command);
      }
      catch (RuntimeException e) {
        myPending.decrementAndGet();
        throw e;
      }
    }

    @Override
    protected void afterExecute(Runnable task, Throwable error) {
      myPending.decrementAndGet();
    }
  }

  private static Thread daemon(Runnable runnable) {
    Thread thread = new Thread(runnable);
    thread.setDaemon(true);
    return thread;
  }

  private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationPool");
    thread.setDaemon(true);
    return thread;
  });
}

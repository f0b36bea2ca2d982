// Stand-in for the IDE platform's AppExecutorUtil: the application's shared thread pool and bounded executors on it.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AppExecutorUtil {
  private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationPool");
    thread.setDaemon(true);
    return thread;
  });

  private AppExecutorUtil() {
  }

  public static ExecutorService getAppExecutorService() {
    return POOL;
  }

  /** An executor that runs at most maxThreads tasks at once. */
  public static ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
    ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  /** Like the two-argument form; the backend executor and the disposable that ends it are not used here. */
  public static ExecutorService createBoundedApplicationPoolExecutor(String name, java.util.concurrent.Executor backendExecutor,
                                                                     int maxThreads, com.intellij.openapi.Disposable parentDisposable) {
    return createBoundedApplicationPoolExecutor(name, maxThreads);
  }
}

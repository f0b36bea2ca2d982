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
  private static final ExecutorService APP_EXECUTOR = Executors.newCachedThreadPool(AppExecutorUtil::daemon);

  private AppExecutorUtil() {
  }

  public static ExecutorService getAppExecutorService() {
    return APP_EXECUTOR;
  }

  public static ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
    return Executors.newFixedThreadPool(maxThreads, AppExecutorUtil::daemon);
  }

  public static ExecutorService createBoundedApplicationPoolExecutor(String name, Executor backendExecutor, int maxThreads,
                                                                     Disposable parentDisposable) {
    return createBoundedApplicationPoolExecutor(name, maxThreads);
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

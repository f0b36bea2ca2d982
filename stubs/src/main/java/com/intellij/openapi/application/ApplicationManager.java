// Stand-in for the IDE platform's ApplicationManager: gives the application, which runs pooled work on a cached thread pool.
package com.intellij.openapi.application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplicationManager {
  private static final ExecutorService ourPool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "pooled");
    t.setDaemon(true);
    return t;
  });
  private static final Application ourApplication = ourPool::submit;

  public static Application getApplication() {
    return ourApplication;
  }
}

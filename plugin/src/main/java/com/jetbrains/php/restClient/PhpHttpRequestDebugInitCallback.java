package com.jetbrains.php.restClient;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the HTTP request debugger wait until the debug server listens before the request that should connect back to it
 * is sent.
 */
public class PhpHttpRequestDebugInitCallback implements PhpIncomingDebugConnectionServer.InitCallback {
  private final CountDownLatch myInitialized = new CountDownLatch(1);

  @Override
  public void initialized() {
    myInitialized.countDown();
  }

  public void waitForInitialization(@NotNull Project project) {
    try {
      myInitialized.await();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}

// Stand-in for the IDE platform's CoreProgressManager: whether background tasks stay asynchronous when headless.
package com.intellij.openapi.progress.impl;

public class CoreProgressManager {
  /** The example host runs headless tasks inline. */
  public static boolean shouldKeepTasksAsynchronousInHeadlessMode() {
    return false;
  }
}

// Stand-in for the IDE platform's ThreadingAssertions: checks which thread code runs on (here: checks nothing).
package com.intellij.util.concurrency;

public final class ThreadingAssertions {
  private ThreadingAssertions() {
  }

  public static void assertEventDispatchThread() {
  }

  public static void softAssertReadAccess() {
  }

  public static void assertBackgroundThread() {
  }
}

// Stand-in for the IDE platform's TransactionGuard: the write transaction the caller runs in; none here.
package com.intellij.openapi.application;

public class TransactionGuard {
  private static final TransactionGuard INSTANCE = new TransactionGuard();

  public static TransactionGuard getInstance() {
    return INSTANCE;
  }

  public Object getContextTransaction() {
    return null;
  }

  /** Runs the action as a UI transaction and waits for it (here: at once on the caller's thread). */
  public void submitTransactionAndWait(Runnable runnable) {
    runnable.run();
  }
}

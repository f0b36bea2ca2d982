// Stand-in for the IDE platform's CancellablePromise: a promise whose computation can be cancelled.
package org.jetbrains.concurrency;

public interface CancellablePromise<T> extends Promise<T> {
  boolean cancel();
}

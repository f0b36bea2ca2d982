// Stand-in for the IDE platform's NonBlockingReadAction: a read computation that may run in the background and hand its result to the UI.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

public final class NonBlockingReadAction<T> {
  private final Callable<? extends T> myComputation;
  private BooleanSupplier myExpired = () -> false;
  private Consumer<? super T> myUiConsumer;

  NonBlockingReadAction(Callable<? extends T> computation) {
    myComputation = computation;
  }

  /** The stand-in never indexes, so it is always in smart mode. */
  public NonBlockingReadAction<T> inSmartMode(Project project) {
    return this;
  }

  public NonBlockingReadAction<T> expireWith(Disposable parentDisposable) {
    return this;
  }

  /** The computation is skipped once the condition holds. */
  public NonBlockingReadAction<T> expireWhen(BooleanSupplier expired) {
    BooleanSupplier previous = myExpired;
    myExpired = () -> previous.getAsBoolean() || expired.getAsBoolean();
    return this;
  }

  public NonBlockingReadAction<T> coalesceBy(Object... equality) {
    return this;
  }

  public NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> uiThreadAction) {
    myUiConsumer = uiThreadAction;
    return this;
  }

  /** Runs the computation at once on this thread (no read lock to wait for here). */
  public T executeSynchronously() {
    try {
      return myComputation.call();
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Runs the computation on the executor, then hands the result to the UI action, if any. */
  public Promise<T> submit(Executor backgroundThreadExecutor) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    backgroundThreadExecutor.execute(() -> {
      if (myExpired.getAsBoolean()) return;
      try {
        T result = executeSynchronously();
        if (myUiConsumer != null && !myExpired.getAsBoolean()) myUiConsumer.accept(result);
        promise.setResult(result);
      }
      catch (Throwable t) {
        promise.setError(t);
      }
    });
    return promise;
  }
}

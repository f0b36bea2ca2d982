// Stand-in for the IDE platform's NonBlockingReadAction: a read computation run in the background and restarted on
// writes; here it runs at once, on submit or when asked synchronously, and hands its result to the UI callback.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.CancellablePromise;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class NonBlockingReadAction<T> {
  private final Callable<? extends T> myComputation;
  private BooleanSupplier myExpired = () -> false;
  private Consumer<? super T> myUiCallback;

  NonBlockingReadAction(Callable<? extends T> computation) {
    myComputation = computation;
  }

  public NonBlockingReadAction<T> expireWhen(BooleanSupplier expired) {
    BooleanSupplier before = myExpired;
    myExpired = () -> before.getAsBoolean() || expired.getAsBoolean();
    return this;
  }

  public NonBlockingReadAction<T> expireWith(Disposable parent) {
    return this;
  }

  public NonBlockingReadAction<T> inSmartMode(Project project) {
    return this;
  }

  public NonBlockingReadAction<T> withDocumentsCommitted(Project project) {
    return this;
  }

  public NonBlockingReadAction<T> coalesceBy(Object... equality) {
    return this;
  }

  public NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> uiThreadAction) {
    myUiCallback = uiThreadAction;
    return this;
  }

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

  /** Runs the computation now (not on the executor) unless expired, then the UI callback. */
  public CancellablePromise<T> submit(Executor backgroundThreadExecutor) {
    Cancellable<T> promise = new Cancellable<>();
    if (myExpired.getAsBoolean()) return promise;
    T result = executeSynchronously();
    if (myUiCallback != null) myUiCallback.accept(result);
    promise.setResult(result);
    return promise;
  }

  private static final class Cancellable<T> extends AsyncPromise<T> implements CancellablePromise<T> {
    @Override
    public boolean cancel() {
      setError(new java.util.concurrent.CancellationException());
      return true;
    }
  }
}

// Stand-in for the IDE platform's NonBlockingReadAction: a read computation with its conditions; here it runs at once.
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
  private Consumer<? super T> myUiContinuation;

  NonBlockingReadAction(Callable<? extends T> computation) {
    myComputation = computation;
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

  public NonBlockingReadAction<T> expireWith(Disposable parent) {
    return this;
  }

  public NonBlockingReadAction<T> expireWhen(BooleanSupplier expireCondition) {
    BooleanSupplier before = myExpired;
    myExpired = () -> before.getAsBoolean() || expireCondition.getAsBoolean();
    return this;
  }

  public NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> uiThreadAction) {
    myUiContinuation = uiThreadAction;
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

  public CancellablePromise<T> submit(Executor backgroundThreadExecutor) {
    Promise<T> promise = new Promise<>();
    if (myExpired.getAsBoolean()) {
      promise.cancel();
      return promise;
    }
    try {
      T result = executeSynchronously();
      if (myUiContinuation != null && !myExpired.getAsBoolean()) myUiContinuation.accept(result);
      promise.setResult(result);
    }
    catch (RuntimeException e) {
      promise.setError(e);
    }
    return promise;
  }

  private static final class Promise<T> extends AsyncPromise<T> implements CancellablePromise<T> {
    @Override
    public boolean cancel() {
      setError(new java.util.concurrent.CancellationException());
      return true;
    }
  }
}

// Stand-in for the IDE platform's AsyncResult: a value that becomes available later; handlers run once it is done.
package com.intellij.openapi.util;

import com.intellij.util.Consumer;

public class AsyncResult<T> {
  private T myResult;
  private boolean myDone;

  public static <T> AsyncResult<T> done(T result) {
    AsyncResult<T> asyncResult = new AsyncResult<>();
    asyncResult.myResult = result;
    asyncResult.myDone = true;
    return asyncResult;
  }

  /** Runs the handler with the result, now if it is done (this stand-in has no pending results). */
  public AsyncResult<T> doWhenDone(Consumer<? super T> handler) {
    if (myDone) handler.consume(myResult);
    return this;
  }
}

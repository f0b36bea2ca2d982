// Stand-in for the IDE platform's CallbackWrapper: takes the result or the error of an agent call.
package com.intellij.remoteServer.util;

public abstract class CallbackWrapper<T> {
  public abstract void onSuccess(T result);

  public abstract void onError(String errorMessage);
}

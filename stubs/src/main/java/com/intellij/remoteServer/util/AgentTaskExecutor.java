// Stand-in for the IDE platform's AgentTaskExecutor: runs calls to a server agent, turning what
// they throw into ServerRuntimeException.
package com.intellij.remoteServer.util;

import com.intellij.openapi.util.Computable;

public class AgentTaskExecutor {
  public <T> T execute(Computable<T> task) throws ServerRuntimeException {
    try {
      return task.compute();
    }
    catch (RuntimeException e) {
      throw new ServerRuntimeException(e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }

  /** Runs the call and hands its result or error to the callback. */
  public <T> void execute(Computable<T> task, CallbackWrapper<T> callback) {
    T result;
    try {
      result = execute(task);
    }
    catch (ServerRuntimeException e) {
      callback.onError(e.getMessage());
      return;
    }
    callback.onSuccess(result);
  }
}

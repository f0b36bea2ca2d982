// Stand-in for the IDE platform's RemoteSdkCredentialsProducer: gives the credentials of a remote
// SDK, at once or to a consumer.
package com.intellij.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;

public interface RemoteSdkCredentialsProducer<T extends RemoteSdkCredentials> {
  T getRemoteSdkCredentials() throws InterruptedException, ExecutionException;

  T getRemoteSdkCredentials(boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException;

  T getRemoteSdkCredentials(Project project, boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException;

  void produceRemoteSdkCredentials(Consumer<T> consumer);

  void produceRemoteSdkCredentials(boolean allowSynchronousInteraction, Consumer<T> consumer);

  void produceRemoteSdkCredentials(Project project, boolean allowSynchronousInteraction, Consumer<T> consumer);
}

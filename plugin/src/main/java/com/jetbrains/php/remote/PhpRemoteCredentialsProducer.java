package com.jetbrains.php.remote;

import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import com.intellij.util.AsyncProducer;
import com.intellij.util.Consumer;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands the credentials of a remote interpreter to a consumer once they are known (they may need
 * the user to sign in first).
 */
public class PhpRemoteCredentialsProducer implements AsyncProducer<RemoteCredentials> {
  @Nullable private final Project myProject;
  @NotNull private final PhpRemoteSdkAdditionalData myData;

  public PhpRemoteCredentialsProducer(@Nullable Project project, @NotNull PhpRemoteSdkAdditionalData data) {
    myProject = project;
    myData = data;
  }

  @Override
  public void produce(@NotNull Consumer<? super RemoteCredentials> consumer) {
    myData.produceRemoteSdkCredentials(myProject, true, credentials -> consumer.consume(credentials));
  }
}

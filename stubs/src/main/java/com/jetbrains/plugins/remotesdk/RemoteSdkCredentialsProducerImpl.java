// Stand-in for the remote SDK plugin's RemoteSdkCredentialsProducerImpl: makes the SDK credentials
// from the connection's credentials. Only connections that carry host credentials (SSH) can be
// made here; the others would need the IDE to resolve them and fail.
package com.jetbrains.plugins.remotesdk;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.Consumer;
import com.intellij.util.Function;

/**
 * Builds SDK credentials by reading the wrapped connection's credentials object, requiring it to
 * be a RemoteCredentials and passing it through the transformer; anything else throws
 * RemoteSdkException naming the connection type. Each overload falls through to the three-argument
 * form, with a null project and no interaction by default, and the project and interaction flag
 * are not read in this stub. The consumer variants call the consumer only on success and log any
 * failure as a warning.
 */
public class RemoteSdkCredentialsProducerImpl<T extends RemoteSdkCredentials> implements RemoteSdkCredentialsProducer<T> {
  private static final Logger LOG = Logger.getInstance(RemoteSdkCredentialsProducerImpl.class);
  private final Function<RemoteCredentials, T> myCredentialsTransformer;
  private final RemoteConnectionCredentialsWrapper myConnectionCredentials;

  public RemoteSdkCredentialsProducerImpl(Function<RemoteCredentials, T> credentialsTransformer,
                                          RemoteConnectionCredentialsWrapper connectionCredentials,
                                          boolean allowSynchronousInteraction) {
    myCredentialsTransformer = credentialsTransformer;
    myConnectionCredentials = connectionCredentials;
  }

  @Override
  public T getRemoteSdkCredentials() throws InterruptedException, ExecutionException {
    return getRemoteSdkCredentials(null, false);
  }

  @Override
  public T getRemoteSdkCredentials(boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException {
    return getRemoteSdkCredentials(null, allowSynchronousInteraction);
  }

  @Override
  public T getRemoteSdkCredentials(Project project, boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException {
    Object credentials = myConnectionCredentials.getCredentials();
    if (!(credentials instanceof RemoteCredentials)) {
      throw new RemoteSdkException("Can't connect through " + myConnectionCredentials.getRemoteConnectionType().getName());
    }
    return myCredentialsTransformer.fun((RemoteCredentials)credentials);
  }

  @Override
  public void produceRemoteSdkCredentials(Consumer<T> consumer) {
    produceRemoteSdkCredentials(null, false, consumer);
  }

  @Override
  public void produceRemoteSdkCredentials(boolean allowSynchronousInteraction, Consumer<T> consumer) {
    produceRemoteSdkCredentials(null, allowSynchronousInteraction, consumer);
  }

  @Override
  public void produceRemoteSdkCredentials(Project project, boolean allowSynchronousInteraction, Consumer<T> consumer) {
    try {
      consumer.consume(getRemoteSdkCredentials(project, allowSynchronousInteraction));
    }
    catch (InterruptedException | ExecutionException e) {
      LOG.warn(e);
    }
  }
}

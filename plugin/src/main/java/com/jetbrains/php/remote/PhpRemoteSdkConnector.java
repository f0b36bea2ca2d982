/*
 * Wraps remote SDK credentials as a connector for the IDE's remote-connection framework. The
 * constructor moves the given credentials into a holder owned by this connector, and every other
 * method reads from that holder.
 */
package com.jetbrains.php.remote;

import com.intellij.remote.RemoteConnectionType;
import com.intellij.remote.RemoteConnector;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsBuilder;
import com.intellij.remote.RemoteSdkCredentialsHolder;
import com.intellij.util.Consumer;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteSdkConnector implements RemoteConnector {
  private final RemoteSdkCredentials myData;

  /**
   * The credentials are held in a holder built here and filled from the argument, rather than by
   * keeping the argument itself.
   */
  public PhpRemoteSdkConnector(final RemoteSdkCredentials data) {
    myData = new RemoteSdkCredentialsHolder("");
    RemoteSdkCredentialsBuilder.copyRemoteSdkCredentials(data, myData);
  }

  public String getId() {
    return "";
  }

  /**
   * The display name is the full interpreter path taken from the credentials.
   */
  @NotNull
  public String getName() {
    return myData.getFullInterpreterPath();
  }

  @NotNull
  public RemoteConnectionType getType() {
    return RemoteConnectionType.DEFAULT_SDK;
  }

  public void produceRemoteCredentials(Consumer<? super RemoteCredentials> remoteCredentialsConsumer) {
    remoteCredentialsConsumer.consume(myData);
  }

  /**
   * Built as host and port, for example "host:22". Connectors with the same host and port get
   * equal keys even when their user or interpreter path differs.
   */
  @NotNull
  public Object getConnectorKey() {
    return myData.getHost() + ":" + myData.getPort();
  }
}

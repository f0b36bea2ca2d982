// Stand-in for the IDE platform's RemoteConnector: one remote connection offered for choosing.
package com.intellij.remote;

import com.intellij.util.Consumer;

public interface RemoteConnector {
  String getId();

  String getName();

  RemoteConnectionType getType();

  void produceRemoteCredentials(Consumer<? super RemoteCredentials> remoteCredentialsConsumer);

  Object getConnectorKey();
}

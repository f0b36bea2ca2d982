// Stand-in for the IDE platform's RemoteSdkAdditionalData: SDK data of an interpreter reached
// through a remote connection.
package com.intellij.remote;

import com.intellij.openapi.util.Key;
import com.intellij.remote.ext.CredentialsCase;

public interface RemoteSdkAdditionalData<T extends RemoteSdkCredentials> {
  CredentialsType getRemoteConnectionType();

  void switchOnConnectionType(CredentialsCase... cases);

  <C> void setCredentials(Key<C> key, C credentials);

  /** A separate copy of this data. */
  RemoteSdkAdditionalData<T> copy();
}

// Stand-in for the IDE platform's CaseCollector: whether an SDK's connection is one of the kinds that
// reach the host with remote credentials (SSH, Vagrant, deployment server).
package com.intellij.remote.ext;

import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;

public abstract class CaseCollector {
  public static boolean useRemoteCredentials(RemoteSdkAdditionalData data) {
    CredentialsType<?> type = data.getRemoteConnectionType();
    return type == CredentialsType.SSH_HOST || type == CredentialsType.VAGRANT || type == CredentialsType.WEB_DEPLOYMENT;
  }
}

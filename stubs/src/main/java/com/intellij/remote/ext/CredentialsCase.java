// Stand-in for the IDE platform's CredentialsCase: one branch of a switch over connection types.
package com.intellij.remote.ext;

import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.VagrantBasedCredentialsHolder;
import com.intellij.remote.WebDeploymentCredentialsHolder;

public interface CredentialsCase<T> {
  CredentialsType<T> getType();

  void process(T credentials);

  interface Ssh extends CredentialsCase<RemoteCredentialsHolder> {
    @Override
    default CredentialsType<RemoteCredentialsHolder> getType() {
      return CredentialsType.SSH_HOST;
    }
  }

  interface Vagrant extends CredentialsCase<VagrantBasedCredentialsHolder> {
    @Override
    default CredentialsType<VagrantBasedCredentialsHolder> getType() {
      return CredentialsType.VAGRANT;
    }
  }

  interface WebDeployment extends CredentialsCase<WebDeploymentCredentialsHolder> {
    @Override
    default CredentialsType<WebDeploymentCredentialsHolder> getType() {
      return CredentialsType.WEB_DEPLOYMENT;
    }
  }
}

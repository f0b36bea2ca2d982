// Stand-in for the remote SDK plugin's SshConnectionProvider: offers the SSH connections of a
// language's SDKs for choosing (e.g. in the SSH terminal).
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.SdkTypeId;
import com.intellij.remote.RemoteConnectionType;
import com.intellij.remote.RemoteConnector;

import java.util.Collection;

public interface SshConnectionProvider {
  Collection<? extends RemoteConnector> collectRemoteConnectors();

  RemoteConnector getRemoteConnector(RemoteConnectionType type, String id, Project project, Module module);

  String getRadioButtonDescription();

  RemoteConnectionType getTypeForConfigurable();

  SdkTypeId getSdkType();

  String getSettingCreationDescription();
}

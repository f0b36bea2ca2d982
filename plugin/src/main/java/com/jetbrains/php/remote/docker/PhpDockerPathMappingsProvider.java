/*
 * Builds path mappings for PHP interpreters that connect through plain Docker. For an accepted
 * interpreter, it reads the project's stored container settings by interpreter id. Each volume
 * binding then becomes a host-to-container mapping, grouped under a read-only "From Docker
 * volumes" entry.
 */
package com.jetbrains.php.remote.docker;

import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.ext.PathMappingProviderEx;
import com.intellij.remote.ext.PathMappingType;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDockerPathMappingsProvider extends PathMappingProviderEx {

  /**
   * One shared type instance; its read-only icon and label mark every mapping this provider
   * returns.
   */
  private static final PathMappingType DOCKER = new PathMappingType(AllIcons.Ide.Readonly, "From Docker volumes:");

  @NotNull
  @Override
  public PathMappingType getMappingType() {
    return DOCKER;
  }

  @NotNull
  @Override
  public String getProviderPresentableName(@NotNull RemoteSdkAdditionalData data) {
    return "Docker Container Settings";
  }

  @Override
  public boolean accepts(@Nullable RemoteSdkAdditionalData data) {
    // Matches the plain Docker credentials type only, so Docker Compose connections are not
    // accepted by this check.
    return data instanceof PhpRemoteSdkAdditionalData &&
           data.getRemoteConnectionType() == DockerCredentialsType.getInstance();
  }

  @NotNull
  @Override
  public PathMappingSettings getPathMappingSettings(@NotNull Project project, @NotNull RemoteSdkAdditionalData data) {
    PathMappingSettings settings = new PathMappingSettings();
    // Guards the cast below: any other data type yields empty settings instead of a
    // ClassCastException.
    if (!(data instanceof PhpRemoteSdkAdditionalData)) return settings;

    PhpRemoteSdkAdditionalData phpData = (PhpRemoteSdkAdditionalData)data;

    String interpreterId = phpData.getInterpreterId();
    PhpDockerContainerSettingsManager manager = PhpDockerContainerSettingsManager.getInstance(project);
    // A null result, meaning nothing is stored for this interpreter id, leaves the returned
    // settings empty.
    DockerContainerSettings containerSettings = manager.getSettings(interpreterId);
    if (containerSettings != null) {
      for (DockerVolumeBindingImpl volumeBinding : containerSettings.getVolumeBindings()) {
        settings.addMapping(volumeBinding.getHostPath(), volumeBinding.getContainerPath());
      }
    }

    return settings;
  }
}

// Stand-in for the IDE platform's PathMappingProvider: contributes path mappings for a remote SDK;
// the registered providers that accept the SDK's data are the suitable ones.
package com.intellij.remote;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathMappingSettings;

import java.util.ArrayList;
import java.util.List;

public abstract class PathMappingProvider {
  public static final com.intellij.openapi.extensions.ExtensionPointName<PathMappingProvider> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.remote.pathMappingProvider");

  public static List<PathMappingProvider> getSuitableMappingProviders(RemoteSdkAdditionalData data) {
    List<PathMappingProvider> result = new ArrayList<>();
    for (PathMappingProvider provider : EP_NAME.getExtensionList()) {
      if (provider.accepts(data)) result.add(provider);
    }
    return result;
  }

  public abstract String getProviderPresentableName(RemoteSdkAdditionalData data);

  public abstract boolean accepts(RemoteSdkAdditionalData data);

  public abstract PathMappingSettings getPathMappingSettings(Project project, RemoteSdkAdditionalData data);
}

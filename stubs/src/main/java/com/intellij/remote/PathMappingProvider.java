// Stand-in for the IDE platform's PathMappingProvider: contributes path mappings for a remote SDK.
// None are registered here.
package com.intellij.remote;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathMappingSettings;

import java.util.ArrayList;
import java.util.List;

public abstract class PathMappingProvider {
  public static List<PathMappingProvider> getSuitableMappingProviders(RemoteSdkAdditionalData data) {
    return new ArrayList<>();
  }

  public abstract String getProviderPresentableName(RemoteSdkAdditionalData data);

  public abstract boolean accepts(RemoteSdkAdditionalData data);

  public abstract PathMappingSettings getPathMappingSettings(Project project, RemoteSdkAdditionalData data);
}

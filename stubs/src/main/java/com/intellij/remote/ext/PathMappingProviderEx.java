// Stand-in for the IDE platform's PathMappingProviderEx: a path mapping provider that says where its
// mappings come from.
package com.intellij.remote.ext;

import com.intellij.remote.PathMappingProvider;

public abstract class PathMappingProviderEx extends PathMappingProvider {
  public abstract PathMappingType getMappingType();
}

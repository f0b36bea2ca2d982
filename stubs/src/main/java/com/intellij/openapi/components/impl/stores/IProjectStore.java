// Stand-in for the IDE platform's IProjectStore: where a project keeps its settings.
package com.intellij.openapi.components.impl.stores;

import java.nio.file.Path;

public interface IProjectStore {
  Path getProjectBasePath();

  /** The settings directory of a directory-based project. */
  Path getDirectoryStorePath();
}

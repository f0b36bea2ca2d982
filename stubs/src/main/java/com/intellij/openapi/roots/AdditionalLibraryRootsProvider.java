// Stand-in for the IDE platform's AdditionalLibraryRootsProvider: adds synthetic libraries to a project.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.Collections;

public abstract class AdditionalLibraryRootsProvider {
  public Collection<SyntheticLibrary> getAdditionalProjectLibraries(Project project) {
    return Collections.emptyList();
  }
}

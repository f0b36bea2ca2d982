// Stand-in for the IDE platform's AdditionalLibraryRootsProvider: adds synthetic libraries to a project.
package com.intellij.openapi.roots;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.Collections;

public abstract class AdditionalLibraryRootsProvider {
  public static final ExtensionPointName<AdditionalLibraryRootsProvider> EP_NAME =
    ExtensionPointName.create("com.intellij.additionalLibraryRootsProvider");

  public Collection<SyntheticLibrary> getAdditionalProjectLibraries(Project project) {
    return Collections.emptyList();
  }
}

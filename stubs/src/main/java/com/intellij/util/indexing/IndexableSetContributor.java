// Stand-in for the IDE platform's IndexableSetContributor: an extension that adds extra roots (files outside the project) to the index.
package com.intellij.util.indexing;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class IndexableSetContributor {
  public static final ExtensionPointName<IndexableSetContributor> EP_NAME = ExtensionPointName.create("com.intellij.indexedRootsProvider");

  public abstract @NotNull Set<VirtualFile> getAdditionalRootsToIndex();
}

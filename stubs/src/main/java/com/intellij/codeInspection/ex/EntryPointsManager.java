// Stand-in for the IDE platform's EntryPointsManager: the graph nodes a dead-code analysis starts from.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefManager;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

public class EntryPointsManager {
  private final Set<RefElement> myEntryPoints = new LinkedHashSet<>();

  /**
   * isPersistent is ignored here; the platform saves persistent entry points with the project.
   */
  public void addEntryPoint(@NotNull RefElement element, boolean isPersistent) {
    if (myEntryPoints.add(element) && element instanceof RefElementImpl impl) {
      impl.setEntry(true);
    }
  }

  public RefElement @NotNull [] getEntryPoints(@NotNull RefManager refManager) {
    return myEntryPoints.toArray(new RefElement[0]);
  }
}

// Stand-in for the IDE platform's PsiModificationTracker: counts changes of the PSI; used as a cache dependency.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface PsiModificationTracker extends com.intellij.openapi.util.ModificationTracker {
  /**
   * A dependency that changes with any change of the PSI.
   */
  Object MODIFICATION_COUNT = new Object();

  Topic<Listener> TOPIC = new Topic<>(Listener.class);

  @FunctionalInterface
  interface Listener {
    void modificationCountChanged();
  }

  long getModificationCount();

  static PsiModificationTracker getInstance(Project project) {
    PsiModificationTracker tracker = project.getService(PsiModificationTracker.class);
    return tracker != null ? tracker : com.intellij.psi.impl.source.tree.TreeElement::getChangeCount;
  }
}

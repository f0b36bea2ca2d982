// Stand-in for the IDE platform's PsiModificationTracker: the dependency that drops a cached value on any PSI change.
package com.intellij.psi.util;

public interface PsiModificationTracker {
  Object MODIFICATION_COUNT = new Object();
}

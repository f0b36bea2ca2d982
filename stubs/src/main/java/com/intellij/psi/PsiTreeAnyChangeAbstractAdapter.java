// Stand-in for the IDE platform's PsiTreeAnyChangeAbstractAdapter: one callback for any change of a PSI tree.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public abstract class PsiTreeAnyChangeAbstractAdapter implements PsiTreeChangeListener {
  protected abstract void onChange(@Nullable PsiFile file);
}

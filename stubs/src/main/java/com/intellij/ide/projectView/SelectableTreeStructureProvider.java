// Stand-in for the IDE platform's SelectableTreeStructureProvider: a tree structure provider that says which element a selected one shows under.
package com.intellij.ide.projectView;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface SelectableTreeStructureProvider extends TreeStructureProvider {
  @Nullable PsiElement getTopLevelElement(PsiElement element);
}

/*
 * Lets the move refactoring handle PHP namespaces. It accepts any namespace element as a target
 * and opens the move namespace dialog when exactly one namespace is selected.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.move.MoveCallback;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;

import org.jetbrains.annotations.Nullable;

public class PhpMoveNamespaceDelegate extends PhpMoveDelegateBase {

  protected static final String REFACTORING_NAME = PhpBundle.message("refactoring.move.namespace.name");

  public boolean isValidTarget(final PsiElement psiElement, final PsiElement[] sources) {
    // The decision depends only on the element type; the sources are not checked.
    return psiElement instanceof PhpNamespace;
  }

  public String getRefactoringName() {
    return REFACTORING_NAME;
  }

  public void doMove(final Project project, final PsiElement[] elements, @Nullable final PsiElement targetContainer, @Nullable final MoveCallback callback) {
    // A selection of several elements, or of anything but a namespace, opens no dialog.
    if (elements.length != 1 || !(elements[0] instanceof PhpNamespace)) return;

    final PhpMoveNamespaceDialog dialog = new PhpMoveNamespaceDialog(project, (PhpNamespace)elements[0], false);
    dialog.show();
  }
}

/*
 * Quick fix that deletes a set of PSI elements picked by a subclass, along with their doc
 * comments. applyFix asks getElementsToRemove for the elements tied to the problem element. It
 * removes each one with removeStatementWithDelivery, passing the delivery token type given at
 * construction. Any doc comment is then handed to updatePhpDoc, which deletes it by default.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRemoveAllStatementsQuickFix implements LocalQuickFix {
  private final String name;
  private final IElementType delivery;

  public PhpRemoveAllStatementsQuickFix(@NotNull String name, @Nullable IElementType delivery) {
    // The family name is "Remove " plus the given name, so "x" becomes "Remove x".
    this.name = "Remove " + name;
    this.delivery = delivery;
  }

  @Override
  @NotNull
  public final String getFamilyName() {
    return name;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();

    final List<PsiElement> conditionElements = getElementsToRemove(element);

    // A null list means there is nothing to remove.
    if (conditionElements != null) {
      for (PsiElement psiElement : conditionElements) {
        // The doc comment is fetched before removal, while the element is still attached to the
        // tree.
        final PhpDocComment comment = psiElement instanceof PhpNamedElement ? ((PhpNamedElement)psiElement).getDocComment() : null;

        PhpCodeEditUtil.removeStatementWithDelivery(psiElement, delivery);

        if (comment != null) {
          updatePhpDoc(comment);
        }
      }
    }
  }

  /**
   * Default behaviour deletes the whole doc comment; subclasses can override this to edit it
   * instead.
   */
  protected void updatePhpDoc(@NotNull PhpDocComment comment) {
    // remove; override if needed
    comment.delete();
  }

  @Nullable
  protected abstract List<PsiElement> getElementsToRemove(PsiElement element);
}

/*
 * Abstract quick fix that removes the statements a subclass picks for the problem element. remove
 * fetches the list from getElementsToRemove and does nothing when it is null. Before editing, it
 * prepares the files for write unless an element is a preview copy. It then deletes each statement
 * with the configured delivery type and passes any doc comment of a named element to updatePhpDoc.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRemoveAllStatementsQuickFix implements LocalQuickFix {
  @IntentionFamilyName
  private final String myName;
  @FileModifier.SafeFieldForPreview
  private final IElementType myDelivery;

  public PhpRemoveAllStatementsQuickFix(@NotNull String name, @Nullable IElementType delivery) {
    // The given name is inserted into the bundle's remove message to form the family name.
    myName = PhpBundle.message("intention.family.name.remove", name);
    myDelivery = delivery;
  }

  @Override
  public final @NotNull String getFamilyName() {
    return myName;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    remove(element);
  }

  public void remove(@Nullable PsiElement element) {
    List<PsiElement> conditionElements = getElementsToRemove(element);
    if (conditionElements != null) {
      // When any element is a preview copy, write preparation is skipped; otherwise a failed
      // preparation returns before anything is removed.
      if (!ContainerUtil.exists(conditionElements, e -> IntentionPreviewUtils.isPreviewElement(e)) &&
          !FileModificationService.getInstance().preparePsiElementsForWrite(conditionElements)) {
        return;
      }

      for (PsiElement psiElement : conditionElements) {
        // The doc comment is read before the statement is removed, while the element is still in
        // the tree.
        PhpDocComment comment = psiElement instanceof PhpNamedElement ? ((PhpNamedElement)psiElement).getDocComment() : null;
        PhpCodeEditUtil.removeStatementWithDelivery(psiElement, myDelivery);
        if (comment != null) {
          updatePhpDoc(comment);
        }
      }
    }
  }

  /**
   * By default the whole doc comment is deleted; subclasses can override this to handle the
   * comment differently.
   */
  protected void updatePhpDoc(@NotNull PhpDocComment comment) {
    comment.delete();
  }

  protected abstract @Nullable List<PsiElement> getElementsToRemove(@Nullable PsiElement element);
}

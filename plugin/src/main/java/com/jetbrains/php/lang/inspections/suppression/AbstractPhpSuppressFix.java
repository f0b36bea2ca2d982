package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInsight.daemon.impl.actions.AbstractBatchSuppressByNoInspectionCommentFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPhpSuppressFix extends AbstractBatchSuppressByNoInspectionCommentFix {

  public AbstractPhpSuppressFix(@NotNull String id, boolean replaceOtherSuppressionIds) {
    super(id, replaceOtherSuppressionIds);
  }

  @Override
  protected List<? extends PsiElement> getCommentsFor(@NotNull PsiElement container) {
    // Uses the same collection that PhpSuppressionUtil scans, so the fix and the check agree on
    // which comments belong to a container.
    return PhpSuppressionUtil.getPhpDocComments(container);
  }

  protected void createSuppression(@NotNull Project project, @NotNull PsiElement element, @NotNull PsiElement container)
    throws IncorrectOperationException {
    String text = "noinspection " + myID;
    PsiComment comment = PhpPsiElementFactory.createFromText(project, PsiComment.class, "/** @" + text + " */");
    assert comment != null;

    PsiElement elementAnchor = container;

    // the suppression comment goes above an existing doc comment of a named element
    if (elementAnchor instanceof PhpNamedElement) {
      PhpDocComment phpDocComment = ((PhpNamedElement)elementAnchor).getDocComment();
      if (phpDocComment != null) {
        elementAnchor = phpDocComment;
      }
    }

    // Inserting into the anchor's parent makes the comment the anchor's previous sibling, which is
    // where getPhpDocComments looks for it.
    elementAnchor.getParent().addBefore(comment, elementAnchor);
  }

}

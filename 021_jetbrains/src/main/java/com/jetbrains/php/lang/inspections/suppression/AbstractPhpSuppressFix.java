package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.actions.AbstractSuppressByNoInspectionCommentFix;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPhpSuppressFix extends AbstractSuppressByNoInspectionCommentFix {
  public AbstractPhpSuppressFix(@NotNull String id, boolean replaceOtherSuppressionIds) {
    super(id, replaceOtherSuppressionIds);
  }

  @Override
  protected List<? extends PsiElement> getCommentsFor(@NotNull PsiElement container) {
    return PhpSuppressionUtil.getPsiComments(container);
  }

  /**
   * Looks up the display key registered under the given short name and returns its ID, which
   * PhpSuppressForStatementCommentFix hands to the constructor as the suppression id.
   */
  public static String idToActionShortName(final String actionShortName) {
    return HighlightDisplayKey.find(actionShortName).getID();
  }

  @Override
  protected void createSuppression(Project project, Editor editor, PsiElement element, PsiElement container) throws IncorrectOperationException {
    final String text = "noinspection " + myID;
    final PsiComment comment = PhpPsiElementFactory.createFromText(project, PsiComment.class, "/** @" + text + " */");
    assert comment != null;
    // Adding to the parent makes the comment the container's previous sibling, which is the
    // position that getPsiComments scans.
    container.getParent().addBefore(comment, container);
  }
}

/*
 * Base class for an editor intention that rewrites a PHP array literal from one bracket syntax to
 * another. Subclasses supply the availability test, three offsets and the two replacement strings.
 * isAvailable finds the enclosing array creation expression to decide whether the action is
 * offered. invoke then edits the document text at those offsets and commits the document so the
 * PSI tree matches the new text.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;

import org.jetbrains.annotations.NotNull;

abstract public class PhpConvertArraySyntaxBase extends PsiElementBaseIntentionAction {

  /**
   * Subclass test that both the menu check and invoke consult before anything is changed.
   */
  abstract boolean isAvailable(ArrayCreationExpression expression);

  /**
   * Start of the text range, ending at getRightStartOffset, that openStringToInsert replaces.
   */
  abstract int getLeftStartOffset(ArrayCreationExpression expression);

  abstract int getRightStartOffset(ArrayCreationExpression expression);

  /**
   * Offset of the single character that closeStringToInsert replaces.
   */
  abstract int getEndOffset(ArrayCreationExpression expression);

  abstract String openStringToInsert();

  abstract String closeStringToInsert();

  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final ArrayCreationExpression arrayCreationExpression = (ArrayCreationExpression) PhpPsiUtil.getParentByCondition(element, false, ArrayCreationExpression.INSTANCEOF);
    final Document document = editor.getDocument();
    if (arrayCreationExpression != null && isAvailable(arrayCreationExpression)) {
      final int endOfTreeReplacie = getEndOffset(arrayCreationExpression);
      final int opening = getLeftStartOffset(arrayCreationExpression);
      final int closing = getRightStartOffset(arrayCreationExpression);
      // the closing part is replaced first so the opening offsets stay valid
      if (endOfTreeReplacie > -1 && opening > -1 && closing > -1){
        document.replaceString(endOfTreeReplacie, endOfTreeReplacie + 1, closeStringToInsert());
        document.replaceString(opening, closing, openStringToInsert());
        final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        // Committing makes the PSI reflect the edited text before any later PSI access.
        psiDocumentManager.commitDocument(editor.getDocument());
      }
    }
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final ArrayCreationExpression arrayCreationWork = (ArrayCreationExpression) PhpPsiUtil.getParentByCondition(element, ArrayCreationExpression.INSTANCEOF);
    if (arrayCreationWork != null && isAvailable(arrayCreationWork)) {
      // The subclass text is set as the displayed text each time the action is offered.
      setText(getText());
      return true;
    }

    return false;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    // The family name reuses the same text.
    return getText();
  }
}

/*
 * Moves lines of PHP code up or down with the platform's line mover, and only in PHP files. Before
 * the move the mover's own source reindentation is switched off. After the move the code style
 * manager reindents the text of the element found at the start of the moved range.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover;
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

public class PhpStatementUpDownMover extends LineMover {
  @Override
  public boolean checkAvailable(@NotNull final Editor editor,
                                @NotNull final PsiFile file,
                                @NotNull final StatementUpDownMover.MoveInfo info,
                                final boolean down) {
    if (!(file instanceof PhpFile))
      return false;

    // Files in other languages are refused first; for PHP files the base mover alone decides
    // whether the lines can move.
    final boolean oneOFAvailable = super.checkAvailable(editor, file, info, down);
    if (!oneOFAvailable)
      return false;

    return true;
  }

  @Override
  public void beforeMove(@NotNull final Editor editor, @NotNull final StatementUpDownMover.MoveInfo info, final boolean down) {
    // Reindentation is turned off here because afterMove reindents the result with the PHP code
    // style.
    info.indentSource = false;
  }

  @Override
  public void afterMove(@NotNull final Editor editor,
                        @NotNull final PsiFile file,
                        @NotNull final StatementUpDownMover.MoveInfo info,
                        final boolean down) {
    final PsiElement element = file.findElementAt(info.range1.getStartOffset());
    // If there is no element at the start offset, indentation is left as it is.
    if (element == null) return;
    final CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(file.getProject());
    codeStyleManager.adjustLineIndent(file, element.getTextRange());
  }
}

/*
 * Adds a selection range that covers an unpacked argument together with the sibling in front of
 * it. This works whether the caret is on the variadic operator or on the argument itself.
 * canSelect accepts the variadic token and any other PHP element except whitespace. select keeps
 * the base ranges and adds the combined range only when BasicPhpPsiUtil.isArgumentUnpacking
 * accepts the argument.
 */
package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.wordSelection.WordSelectioner;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpVariableUnpackingSelectioner extends WordSelectioner {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return e.getLanguage().isKindOf(PhpLanguage.INSTANCE) && (
      BasicPhpPsiUtil.isOfType(e, PhpTokenTypes.opVARIADIC) || !(e instanceof PsiWhiteSpace)
    );
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    final List<TextRange> textRanges = super.select(e, editorText, cursorOffset, editor);

    // When the caret is on the operator, the argument is its next sibling; otherwise e itself is
    // tested as the argument.
    if (BasicPhpPsiUtil.isOfType(e, PhpTokenTypes.opVARIADIC)) {
      final PsiElement nextSibling = e.getNextSibling();
      if (!(e instanceof PsiWhiteSpace) && BasicPhpPsiUtil.isArgumentUnpacking(nextSibling)) {
        textRanges.add(getArgumentRangeUnpackingAware(nextSibling));
      }
    }
    else {
      if (BasicPhpPsiUtil.isArgumentUnpacking(e)) {
        textRanges.add(getArgumentRangeUnpackingAware(e));
      }
    }

    return textRanges;
  }

  public static TextRange getArgumentRangeUnpackingAware(@NotNull PsiElement argument) {
    // For an unpacked argument, the range starts at the start of its previous sibling and ends at
    // the argument's end. Any other argument gives just its own text range.
    return BasicPhpPsiUtil.isArgumentUnpacking(argument) ?
           TextRange.create(argument.getPrevSibling().getTextRange().getStartOffset(), argument.getTextRange().getEndOffset()) :
           argument.getTextRange();
  }
}

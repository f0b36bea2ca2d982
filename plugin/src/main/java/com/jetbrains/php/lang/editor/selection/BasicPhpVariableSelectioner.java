/*
 * Word selection for PHP and PHPDoc variable tokens, where a subclass adds its own ranges on top
 * of the base ones. select first collects the inherited ranges, then hands that same list to
 * selectVariableNameWithoutDollar to add to in place.
 */
package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.wordSelection.WordSelectioner;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class BasicPhpVariableSelectioner extends WordSelectioner {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return BasicPhpPsiUtil.isOfType(e, PhpTokenTypes.VARIABLE) || BasicPhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_VARIABLE);
  }

  /**
   * Whatever is added to textRanges here is part of the result, because select returns that same
   * list without copying it.
   */
  protected abstract void selectVariableNameWithoutDollar(PsiElement variable, List<TextRange> textRanges);

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    List<TextRange> textRanges = super.select(e, editorText, cursorOffset, editor);
    selectVariableNameWithoutDollar(e, textRanges);
    return textRanges;
  }
}

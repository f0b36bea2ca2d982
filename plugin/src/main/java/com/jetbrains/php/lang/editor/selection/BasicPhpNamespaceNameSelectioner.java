/*
 * Limits word selection to identifier and namespace-resolution tokens, so the inherited ranges are
 * offered only on those parts of a name.
 */
package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.wordSelection.WordSelectioner;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;

import org.jetbrains.annotations.NotNull;

public abstract class BasicPhpNamespaceNameSelectioner extends WordSelectioner {
  public boolean canSelect(@NotNull PsiElement e) {
    return BasicPhpPsiUtil.isOfType(e, PhpTokenTypes.IDENTIFIER) || BasicPhpPsiUtil.isOfType(e, PhpTokenTypes.NAMESPACE_RESOLUTION);
  }
}

/*
 * Walks the PSI subtree of a valid PHP element and collects the range of each heredoc it finds. It
 * does not look inside a heredoc once found, so nested elements add no ranges. A non-PHP or
 * invalid element gives null, and a PHP element with no heredoc gives an empty list.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.impl.source.DisabledIndentRangesProvider;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports the text ranges of heredoc elements in PHP code so that indentation is not adjusted inside them.
 */
public class PhpDisabledIndentRangesProvider implements DisabledIndentRangesProvider {

  @Nullable
  public Collection<TextRange> getDisabledIndentRanges(@NotNull PsiElement element) {
    if (element.isValid() && element.getLanguage().is(PhpLanguage.INSTANCE)) {
      final List<TextRange> disabledRanges = new ArrayList<>();
      element.accept(new PsiRecursiveElementVisitor() {

        @Override
        public void visitElement(PsiElement element) {
          // Matching heredocs skip super.visitElement, so the walk stops at them; every other
          // element continues the recursive descent.
          if (PhpPsiUtil.isOfType(element, PhpElementTypes.HEREDOC)) {
            disabledRanges.add(element.getTextRange());
          }
          else {
            super.visitElement(element);
          }
        }
      });
      return disabledRanges;
    }
    return null;
  }
}

/*
 * Decides whether parser error elements are highlighted. In files whose template language is PHP,
 * Smarty or Twig, errors whose parent is an XML or CSS element are hidden, and the rest go through
 * complexCheckForErrorElement. Errors in files of any other language are always highlighted.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.highlighting.HighlightErrorFilter;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.css.CssElement;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.twig.TwigLanguage;

import org.jetbrains.annotations.NotNull;

public class ErrorFilter extends HighlightErrorFilter {
  @Override
  public boolean shouldHighlightErrorElement(@NotNull PsiErrorElement element) {
    final Language language = PsiUtilCore.getTemplateLanguageFile(element.getContainingFile()).getLanguage();

    if (language == PhpLanguage.INSTANCE || language == SmartyLanguage.INSTANCE || language == TwigLanguage.INSTANCE) {
      PsiElement parent = element.getParent();
      if (parent instanceof XmlElement) {
        return false;
      }

      // ignore errors reported while parsing embedded CSS code
      if (parent instanceof CssElement) return false;

      return complexCheckForErrorElement(element);
    }

    return true;
  }

  /**
   * Only errors whose parent is not PHP are checked. The first non-whitespace leaf after the error
   * is found, and if it is an outer-language or PHP element sharing a common parent with the error
   * below file level, the error is hidden. With no next leaf, the error stays highlighted.
   */
  private static boolean complexCheckForErrorElement(final PsiErrorElement element) {
    if (element.getParent().getLanguage() != PhpLanguage.INSTANCE) {
      PsiElement nextSibling = null;

      final PsiElement nextLeaf = PsiTreeUtil.nextLeaf(element);

      // Skips whitespace leaves after the error, across parent boundaries.
      for(nextSibling = nextLeaf; (nextSibling instanceof PsiWhiteSpace); nextSibling = PsiTreeUtil.nextLeaf(nextSibling)) {}

      final PsiElement parentOfBothErrorAndNextSibling = nextSibling == null ? null : PsiTreeUtil.findCommonParent(nextSibling, element);
      final boolean nextIsOuterLanguageElement = nextSibling instanceof OuterLanguageElement || (nextSibling instanceof PhpPsiElement);

      if (nextIsOuterLanguageElement) {
        if (parentOfBothErrorAndNextSibling != null && !(parentOfBothErrorAndNextSibling instanceof PsiFile)) {
          return false;
        }
      }
    }
    return true;
  }
}

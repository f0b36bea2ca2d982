/*
 * Decides whether a parse error gets highlighted, filtering only files whose template language is
 * PHP or Smarty; errors in any other file are always shown. In those files, errors whose direct
 * parent is an XML or CSS element are hidden. Every other error goes through
 * complexCheckForErrorElement, which keeps errors inside PHP code and decides the rest by the code
 * that follows them.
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

import org.jetbrains.annotations.NotNull;

public class ErrorFilter extends HighlightErrorFilter {
  @Override
  public boolean shouldHighlightErrorElement(@NotNull PsiErrorElement element) {
    // The language comes from the template-language file of the containing file, not from the
    // error element, so one rule covers every language embedded in that template.
    final Language lang = PsiUtilCore.getTemplateLanguageFile(element.getContainingFile()).getLanguage();
    if (lang != PhpLanguage.INSTANCE && lang != SmartyLanguage.INSTANCE) return true;
    if (element.getParent() instanceof XmlElement) {
      return false;
    }
    if (element.getParent() instanceof CssElement) {
      return false;
    }
    return complexCheckForErrorElement(element);
  }

  // Hides template-language errors that are directly followed (ignoring whitespace) by outer or PHP code
  // sharing a common non-file parent with the error.
  private static boolean complexCheckForErrorElement(PsiErrorElement element) {
    // An error whose parent is a PHP element is always shown; the adjacency rule below applies
    // only to errors in the other embedded languages.
    if (element.getParent().getLanguage() == PhpLanguage.INSTANCE) {
      return true;
    }
    PsiElement nextLeaf = PsiTreeUtil.nextLeaf(element);
    while (nextLeaf instanceof PsiWhiteSpace) nextLeaf = PsiTreeUtil.nextLeaf(nextLeaf);
    // When the error is the last leaf, nextLeaf is null, no common parent is looked up, and the
    // method returns true, so the error stays visible.
    final PsiElement errorElement = nextLeaf == null ? null : PsiTreeUtil.findCommonParent(nextLeaf, element);
    final boolean nextIsOuterLanguageElement = nextLeaf instanceof OuterLanguageElement || nextLeaf instanceof PhpPsiElement;

    // A common parent that is the file itself counts as unrelated, so the error is still shown.
    if (nextIsOuterLanguageElement && errorElement != null && !(errorElement instanceof PsiFile)) {
      return false;
    }

    return true;
  }
}

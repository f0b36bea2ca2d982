package com.jetbrains.php.blade.highlighter;

import com.intellij.codeInsight.daemon.XmlErrorMessages;
import com.intellij.codeInsight.highlighting.HighlightErrorFilter;
import com.intellij.lang.StdLanguages;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.blade.BladeFileViewProvider;

import org.jetbrains.annotations.NotNull;

public class BladeHtmlClosingTagErrorFilter extends HighlightErrorFilter {
  /**
   * Hides exactly one HTML parse error in Blade files.
   */
  public boolean shouldHighlightErrorElement(@NotNull PsiErrorElement element) {
    // Errors from languages other than HTML are never filtered here.
    if (StdLanguages.HTML == element.getLanguage()) {
      // Only the error whose text equals the localized "closing tag matches nothing" message is
      // matched.
      if (XmlErrorMessages.message("xml.parsing.closing.tag.matches.nothing").equals(element.getErrorDescription())) {
        PsiFile psiFile = element.getContainingFile();
        // The error is hidden only when the file is viewed through the Blade view provider.
        if (null != psiFile && (psiFile.getViewProvider() instanceof BladeFileViewProvider)) {
          return false;
        }
      }
    }
    // All other errors stay highlighted.
    return true;
  }
}

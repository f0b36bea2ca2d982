package com.jetbrains.php.blade.highlighter;

import com.intellij.codeInsight.highlighting.TemplateLanguageErrorFilter;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTokenType;
import com.jetbrains.php.blade.BladeFileViewProvider;
import com.jetbrains.php.blade.html.BladeHTMLLanguage;
import com.jetbrains.php.blade.psi.BladeTokenSets;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.NotNull;

/**
 * Suppresses errors in sub-languages that sit next to Blade constructs in the host file.
 */
public final class BladeJsErrorFilter extends TemplateLanguageErrorFilter {

  @NotNull
  private static final TokenSet EDGE_TOKENS = TokenSet
      .orSet(BladeTokenSets.DIRECTIVES, TokenSet.create(BladeTokenTypes.TEXT_BLOCK_START, BladeTokenTypes.ESCAPED_TEXT_BLOCK_START, BladeTokenTypes.RAW_TEXT_BLOCK_START, BladeTokenTypes.TEMPLATE_PHP_TEXT));
  
  /**
   * Blade directives, text-block starts and template PHP text count as edges. Blade-HTML and PHP
   * are the known sub-languages.
   */
  private BladeJsErrorFilter() {
    super(EDGE_TOKENS, BladeFileViewProvider.class, BladeHTMLLanguage.INSTANCE.getID(),
          PhpLanguage.INSTANCE.getID());
  }

  @Override
  public boolean shouldHighlightErrorElement(@NotNull final PsiErrorElement element) {
    // Already hidden by the base filter.
    if (!super.shouldHighlightErrorElement(element)) {
      return false;
    }

    // Assumes the error element has a parent.
    if (isKnownSubLanguage(element.getParent().getLanguage())) {
      final InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(element.getProject());

      // Map the error offset from the injected file back into the top-level Blade file.
      final PsiFile hostBladeFile = injectedLanguageManager.getTopLevelFile(element);
      final int hostElementOffset = injectedLanguageManager
          .injectedToHost(element.getContainingFile(), element.getTextOffset());

      final IElementType hostBladeElement = PsiUtilCore.getElementType(hostBladeFile.findElementAt(hostElementOffset));

      // Errors that land on a Blade edge token are hidden; one at the injected file's end (a block the view never closes) lies
      // after all of the view's PHP, on no edge, whatever token follows the last fragment.
      if (EDGE_TOKENS.contains(hostBladeElement) && element.getTextOffset() < element.getContainingFile().getTextLength()) {
        return false;
      }

      // Don't suppress errors inside inject language, except blade directives in attributes
      final String description = element.getErrorDescription();
      // Matched by exact message text; any other wording is still shown.
      if (hostBladeElement == XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN &&
           (description.equals("Expected end of expression") || description.equals(") expected"))) {
        return false;
      }
    }

    return true;
  }
}

/*
 * Applies the template-language error filter to HTML tokens in files whose view provider is
 * PhpFileViewProvider.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.highlighting.TemplateLanguageErrorFilter;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpFileViewProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

public class PhpHighlightErrorFilter extends TemplateLanguageErrorFilter {
  protected PhpHighlightErrorFilter() {
    super(TokenSet.create(PhpTokenTypes.HTML), PhpFileViewProvider.class);
  }
}

/*
 * Lets the formatter treat a template HTML text node as whitespace only when its text is blank.
 */
package com.jetbrains.smarty.lang;

import com.intellij.lang.ASTNode;
import com.intellij.psi.formatter.WhiteSpaceFormattingStrategyAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * @noinspection RefusedBequest
 */
public class SmartyWhiteSpaceFormattingStrategy extends WhiteSpaceFormattingStrategyAdapter {
  public boolean containsWhitespacesOnly(@NotNull ASTNode node) {
    // Other node types always give false. For example, "  \n\t" gives true and " x " gives false.
    return node.getElementType() == SmartyElementTypes.TEMPLATE_HTML_TEXT && node.getText().trim().length() == 0;
  }
}

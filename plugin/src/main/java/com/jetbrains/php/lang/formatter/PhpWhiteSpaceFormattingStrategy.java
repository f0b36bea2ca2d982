/*
 * Reports a node as whitespace-only just when it is an HTML element whose text trims to empty; any
 * other node counts as not whitespace-only, even if blank.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.psi.formatter.WhiteSpaceFormattingStrategyAdapter;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import org.jetbrains.annotations.NotNull;

public class PhpWhiteSpaceFormattingStrategy extends WhiteSpaceFormattingStrategyAdapter {

  @Override
  public boolean containsWhitespacesOnly(@NotNull final ASTNode node) {
    return node.getElementType() == PhpElementTypes.HTML &&
           node.getText().trim().length() == 0;
  }
}

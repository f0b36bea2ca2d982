// Stand-in for the IDE platform's PreFormatProcessor: a pass over a range of a tree before the formatter runs; it returns the range to format.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

public interface PreFormatProcessor {
  com.intellij.openapi.extensions.ExtensionPointName<PreFormatProcessor> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.preFormatProcessor");

  TextRange process(ASTNode element, TextRange range);
}

// Stand-in for the SQL plug-in's SqlPreFormatProcessor: the pass before formatting; here it changes nothing.
package com.intellij.sql.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

public class SqlPreFormatProcessor {
  public TextRange process(ASTNode node, TextRange range) {
    return range;
  }
}

/*
 * Parses trace tags as var tags, except that parseVariableTypes consumes no tokens and always
 * reports success, so no types are read.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.psalm;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocVarTagParser;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class PsalmDocTraceTagParser extends PhpDocVarTagParser {
  @Override
  protected boolean parseVariableTypes(PhpPsiBuilder builder) {
    return true;
  }
}

/*
 * Parses param tags as PhpDocParamTagParser does, except that getBaseParser returns a new
 * PsalmDocVarTagParser on each call. The variable part is therefore parsed by the Psalm var parser
 * instead of the default one.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.psalm;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocParamTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocVarTagParser;

import org.jetbrains.annotations.NotNull;

public class PsalmParamDocParser extends PhpDocParamTagParser {
  @Override
  protected @NotNull PhpDocVarTagParser getBaseParser() {
    return new PsalmDocVarTagParser();
  }
}

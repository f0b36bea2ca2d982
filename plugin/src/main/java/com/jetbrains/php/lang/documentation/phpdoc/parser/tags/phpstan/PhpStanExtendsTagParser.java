/*
 * Parses an extends-style tag whose whole body is a type list, returning the result of parseTypes
 * without running the superclass contents parsing.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.phpstan;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParser;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class PhpStanExtendsTagParser extends PhpDocTagParser {
  @Override
  protected boolean parseContents(PhpPsiBuilder builder) {
    return parseTypes(builder);
  }
}

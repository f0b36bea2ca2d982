/*
 * Parses a use-style tag whose whole body is a type list, returning the result of parseTypes.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public final class PhpDocUseTagParser extends PhpDocTagParser {
  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    return parseTypes(builder);
  }
}

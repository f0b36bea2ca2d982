package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * The PHPUnit tag that names the exception a test expects: its contents are the exception class.
 */
public final class PhpDocExpectedExceptionTagParser extends PhpDocTagParser {
  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    return parseTypes(builder);
  }
}

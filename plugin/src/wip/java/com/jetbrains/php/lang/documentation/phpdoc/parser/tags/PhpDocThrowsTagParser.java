package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * Parses the contents of a throws tag as a list of types only.
 */
public class PhpDocThrowsTagParser extends PhpDocTagParser {

  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    return parseTypes(builder);
  }


  @Override
  public PhpDocElementType getElementType() {
    return phpDocThrows;
  }
}

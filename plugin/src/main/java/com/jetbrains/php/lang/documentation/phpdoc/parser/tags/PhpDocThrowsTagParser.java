/*
 * Parses a throws tag: its contents are read as a list of types, and the finished node gets the
 * phpDocThrows element type.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class PhpDocThrowsTagParser extends PhpDocTagParser {

  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    return parseTypes(builder);
  }


  @Override
  public IElementType getElementType() {
    return phpDocThrows;
  }
}

package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * A property tag: the types, then the property name.
 */
public class PhpDocPropertyTagParser extends PhpDocTagParser {
  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    parseTypes(builder);
    return parseProperty(builder);
  }

  @Override
  public IElementType getElementType() {
    return phpDocProperty;
  }
}

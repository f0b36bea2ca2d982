package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * A property tag: the types, then the property name, which becomes the property node. The tag
 * itself stays a plain tag node; the PSI tells the property tags apart by their names.
 */
public class PhpDocPropertyTagParser extends PhpDocTagParser {
  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    parseTypes(builder);
    return parseProperty(builder);
  }
}

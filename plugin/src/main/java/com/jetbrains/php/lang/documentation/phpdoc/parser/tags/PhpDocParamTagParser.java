package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * A param tag reads its types and variable the way its base var parser does, into a param node.
 */
public class PhpDocParamTagParser extends PhpDocTagParser {
  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    return getBaseParser().parseContents(builder);
  }

  protected @NotNull PhpDocVarTagParser getBaseParser() {
    return new PhpDocVarTagParser();
  }

  @Override
  public IElementType getElementType() {
    return phpDocParam;
  }
}

/*
 * Parses a mixin tag body as a type list using the inherited parseTypes and labels the tag node
 * phpDocMixin.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public final class PhpDocMixinTagParser extends PhpDocTagParser {
  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    return parseTypes(builder);
  }

  @Override
  public IElementType getElementType() {
    return phpDocMixin;
  }
}

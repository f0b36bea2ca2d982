package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import org.jetbrains.annotations.Nullable;

/**
 * The backing type of an enum: the "string" in "enum Suit: string".
 */
public class PhpBackedEnumTypeImpl extends PhpTypeDeclarationImpl {
  public PhpBackedEnumTypeImpl(ASTNode node) {
    super(node);
  }

  /**
   * No doc tag types an enum's backing type.
   */
  @Override
  public @Nullable PhpDocTag getDocTag() {
    return null;
  }
}

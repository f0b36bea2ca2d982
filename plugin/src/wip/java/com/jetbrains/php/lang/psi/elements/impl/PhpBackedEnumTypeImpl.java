package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;

/**
 * The backing type of an enum (`enum Suit: string`); no doc tag describes it.
 */
public class PhpBackedEnumTypeImpl extends PhpTypeDeclarationImpl {
  public PhpBackedEnumTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpDocTag getDocTag() {
    return null;
  }
}

package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import org.jetbrains.annotations.Nullable;

/**
 * The type written in a class constant declaration (CLASS_CONSTANT_TYPE): the "string" in "const string A = 'a';".
 */
public class PhpClassConstantTypeImpl extends PhpTypeDeclarationImpl implements PhpClassConstantType {
  public PhpClassConstantTypeImpl(ASTNode node) {
    super(node);
  }

  /**
   * No doc tag types a class constant's declared type.
   */
  @Override
  public @Nullable PhpDocTag getDocTag() {
    return null;
  }
}

package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;

public class PhpDocReturnTagImpl extends PhpDocTagImpl implements PhpDocReturnTag {

  public PhpDocReturnTagImpl(ASTNode astNode) {
    super(astNode);
  }
}

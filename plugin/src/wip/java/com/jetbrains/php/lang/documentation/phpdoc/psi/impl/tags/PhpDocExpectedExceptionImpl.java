package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;

public class PhpDocExpectedExceptionImpl extends PhpDocTagImpl implements PhpDocExpectedExceptionTag {
  public PhpDocExpectedExceptionImpl(ASTNode astNode) {
    super(astNode);
  }
}

package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDependsTag;

public class PhpDocDependsImpl extends PhpDocTagImpl implements PhpDocDependsTag {
  public PhpDocDependsImpl(ASTNode astNode) {
    super(astNode);
  }
}

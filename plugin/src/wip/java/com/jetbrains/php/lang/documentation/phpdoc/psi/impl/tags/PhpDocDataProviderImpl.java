package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDataProviderTag;

public class PhpDocDataProviderImpl extends PhpDocTagImpl implements PhpDocDataProviderTag {
  public PhpDocDataProviderImpl(ASTNode astNode) {
    super(astNode);
  }
}

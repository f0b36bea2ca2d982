package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;

public class PhpDocPropertyTagImpl extends PhpDocTagImpl implements PhpDocPropertyTag {

  public PhpDocPropertyTagImpl(ASTNode astNode) {
    super(astNode);
  }

  public PhpDocProperty getProperty(){
    // Null when the tag holds no property element; the cast assumes that element type always maps
    // to PhpDocProperty.
    return (PhpDocProperty)findChildByType(PhpDocElementTypes.phpDocProperty);
  }

}

/*
 * Represents a property doc tag, built from an AST node or a stub, and exposes the tag's property
 * child to callers.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import org.jetbrains.annotations.NotNull;

public class PhpDocPropertyTagImpl extends PhpDocTagImpl implements PhpDocPropertyTag {

  public PhpDocPropertyTagImpl(ASTNode astNode) {
    super(astNode);
  }

  public PhpDocPropertyTagImpl(PhpDocTagStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * Finds the first direct child of the doc-property element type and casts it; the result is null
   * when the tag has no such child.
   */
  public PhpDocProperty getProperty(){
    return (PhpDocProperty)findChildByType(PhpDocElementTypes.phpDocProperty);
  }

}

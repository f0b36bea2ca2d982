/*
 * Represents a depends doc tag, built either from a parsed AST node or from a stub; all lookups
 * are inherited from PhpDocTagImpl.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDependsTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import org.jetbrains.annotations.NotNull;

public class PhpDocDependsImpl extends PhpDocTagImpl implements PhpDocDependsTag {
  public PhpDocDependsImpl(ASTNode astNode) {
    super(astNode);
  }

  /**
   * Stub-based constructor, used when the element is built from stub data rather than parsed text.
   */
  public PhpDocDependsImpl(PhpDocTagStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }
}

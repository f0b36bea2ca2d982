/*
 * Represents an expected-exception doc tag, built either from a parsed AST node or from a stub;
 * name, type and value all come from PhpDocTagImpl.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import org.jetbrains.annotations.NotNull;

public class PhpDocExpectedExceptionImpl extends PhpDocTagImpl implements PhpDocExpectedExceptionTag {
  public PhpDocExpectedExceptionImpl(ASTNode astNode) {
    super(astNode);
  }

  /**
   * Stub-based constructor, used when the element is built from stub data rather than parsed text.
   */
  public PhpDocExpectedExceptionImpl(PhpDocTagStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }
}

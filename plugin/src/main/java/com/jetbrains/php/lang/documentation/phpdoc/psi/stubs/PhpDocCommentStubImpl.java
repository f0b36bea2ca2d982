/*
 * Stub of a doc comment that stores no fields of its own beyond the parent and element type it
 * passes to StubBase.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;

public class PhpDocCommentStubImpl extends StubBase<PhpDocComment> implements PhpDocCommentStub {
  public PhpDocCommentStubImpl(StubElement parent, IStubElementType elementType) {
    super(parent, elementType);
  }
}

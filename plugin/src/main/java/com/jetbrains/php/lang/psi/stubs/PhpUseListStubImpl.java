/*
 * A use list stub that keeps only its parent link and element type and stores no data of its own.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

public class PhpUseListStubImpl extends StubBase<PhpUseList> implements PhpUseListStub {
  public PhpUseListStubImpl(StubElement parent, IStubElementType elementType) {
    super(parent, elementType);
  }
}

/*
 * A stub node for a list of global constants that keeps only its parent and element type. One
 * constructor takes a stub element type and the other takes any element type.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.psi.elements.PhpConstantsList;

public class PhpConstantsListStubImpl extends StubBase<PhpConstantsList> implements PhpConstantsListStub {
  public PhpConstantsListStubImpl(StubElement parent, IStubElementType elementType) {
    super(parent, elementType);
  }

  public PhpConstantsListStubImpl(StubElement parent, IElementType elementType) {
    super(parent, elementType);
  }
}

/*
 * A stub node for a field list that records only its parent and element type; the fields hang
 * below it as child stubs.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;

public class PhpClassFieldsListStubImpl extends StubBase<PhpClassFieldsList> implements PhpClassFieldsListStub {
  public PhpClassFieldsListStubImpl(StubElement parent, IStubElementType elementType) {
    super(parent, elementType);
  }
}

/*
 * Include stub that keeps the included file name as a plain String, set once at construction and
 * returned by getFileName. PhpIncludeElementType serializes and restores that one value.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.Include;

public class PhpIncludeStubImpl extends StubBase<Include> implements PhpIncludeStub {


  private final String myFileName;

  public PhpIncludeStubImpl(StubElement parent, IStubElementType elementType, String fileName)
  {
    super(parent, elementType);
    myFileName = fileName;
  }


  @Override
  public String getFileName()
  {
    return myFileName;
  }
}

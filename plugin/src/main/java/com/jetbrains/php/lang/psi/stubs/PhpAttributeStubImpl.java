/*
 * Holds one attribute's stub data: an optional fully qualified name reference and the list of its
 * arguments. Both are set once in the constructor and handed out by the getters.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhpAttributeStubImpl extends StubBase<PhpAttribute> implements PhpAttributeStub {
  @Nullable
  private final StringRef myFQN;
  /**
   * Stored exactly as passed in; getArguments returns this same list instead of a copy.
   */
  private final List<PhpExpectedFunctionArgument> myArguments;

  protected PhpAttributeStubImpl(@Nullable StubElement parent,
                                 IStubElementType elementType,
                                 @Nullable StringRef fqn,
                                 List<PhpExpectedFunctionArgument> arguments) {
    super(parent, elementType);

    myFQN = fqn;
    myArguments = arguments;
  }

  @Override
  @Nullable
  public String getFQN() {
    // A null name reference reads as an empty string, so this getter returns "" rather than null
    // when no name was stored.
    return myFQN != null ? myFQN.toString() : "";
  }

  @Override
  public List<PhpExpectedFunctionArgument> getArguments() {
    return myArguments;
  }
}

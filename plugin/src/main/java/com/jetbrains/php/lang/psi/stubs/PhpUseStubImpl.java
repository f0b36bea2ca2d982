/*
 * Holds the data for one use element: the short name goes to the base class with an empty type and
 * zero flags, while the FQN and alias references are kept here.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUseStubImpl extends PhpNamedStubBase<PhpUse> implements PhpUseStub {

  private final StringRef myFqn;
  private final StringRef myAliasName;

  public PhpUseStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, StringRef fqn, StringRef aliasName) {
    super(parent, elementType, name, PhpType.EMPTY, (short)0);
    myFqn = fqn;
    myAliasName = aliasName;
  }

  @Override
  @NotNull
  public String getFQN() {
    // There is no null check on myFqn, so a stub needs a non-null FQN reference; only the alias
    // may be absent.
    return myFqn.getString();
  }

  @Override
  @Nullable
  public String getAliasName() {
    // A missing alias reference maps to null instead of failing.
    return myAliasName != null ? myAliasName.getString() : null;
  }
}

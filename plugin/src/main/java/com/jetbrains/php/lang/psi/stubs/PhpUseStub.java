package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpUse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub for a use statement, keeping the FQN it imports and the alias, if any.
 */
public interface PhpUseStub extends PhpTypedStub<PhpUse> {
  @NotNull
  String getFQN();

  @Nullable
  String getAliasName();
}

package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import org.jetbrains.annotations.NotNull;

/**
 * Stub index of use statements by the lower-cased name they import (the last part of the
 * imported FQN), so the uses of a class can be found by its name.
 */
public class PhpUseReferenceNameIndex extends StringStubIndexExtension<PhpUse> {
  public static final StubIndexKey<String, PhpUse> KEY = StubIndexKey.createIndexKey("php.use.referenceName");

  @Override
  public @NotNull StubIndexKey<String, PhpUse> getKey() {
    return KEY;
  }
}

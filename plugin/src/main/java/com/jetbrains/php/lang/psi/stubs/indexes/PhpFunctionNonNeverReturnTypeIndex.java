package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Function;
import org.jetbrains.annotations.NotNull;

/**
 * Functions whose declared return type is not never, keyed by lower-cased short name.
 */
public class PhpFunctionNonNeverReturnTypeIndex extends StringStubIndexExtension<Function> {
  public static final StubIndexKey<String, Function> KEY = StubIndexKey.createIndexKey("php.function.non.never.return.type");

  @Override
  public @NotNull StubIndexKey<String, Function> getKey() {
    return KEY;
  }
}

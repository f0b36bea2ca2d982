package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Method;
import org.jetbrains.annotations.NotNull;

/**
 * Methods whose declared return type is never, keyed by lower-cased short name.
 */
public class PhpMethodNeverReturnTypeIndex extends StringStubIndexExtension<Method> {
  public static final StubIndexKey<String, Method> KEY = StubIndexKey.createIndexKey("php.method.never.return.type");

  @Override
  public @NotNull StubIndexKey<String, Method> getKey() {
    return KEY;
  }
}

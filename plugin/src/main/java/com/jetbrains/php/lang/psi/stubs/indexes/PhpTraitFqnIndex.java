package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;

/**
 * Stub index of traits by fully qualified name; PhpIndexImpl lists its keys for trait FQN completion.
 */
public class PhpTraitFqnIndex extends StringStubIndexExtension<PhpClass> {
  public static final StubIndexKey<String, PhpClass> KEY = StubIndexKey.createIndexKey("php.trait.fqn");

  @NotNull
  @Override
  public StubIndexKey<String, PhpClass> getKey() {
    return KEY;
  }
}

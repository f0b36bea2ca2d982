package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import org.jetbrains.annotations.NotNull;

/**
 * Stub index of the attributes written in PHP files, keyed by the lower-cased FQN of the attribute class, e.g.
 * "\jetbrains\phpstorm\arrayshape".
 */
public class PhpAttributeIndex extends StringStubIndexExtension<PhpAttribute> {
  public static final StubIndexKey<String, PhpAttribute> KEY = StubIndexKey.createIndexKey("php.attribute");

  @Override
  public @NotNull StubIndexKey<String, PhpAttribute> getKey() {
    return KEY;
  }
}

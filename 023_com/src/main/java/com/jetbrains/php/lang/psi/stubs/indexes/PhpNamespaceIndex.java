/*
 * Declares a string-keyed stub index over `PhpNamespace` elements, identified by `KEY`; `getKey`
 * exposes that key to the platform's stub index machinery.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceIndex extends StringStubIndexExtension<PhpNamespace> {
  public static final StubIndexKey<String, PhpNamespace> KEY = StubIndexKey.createIndexKey("php.namespace.shortName");

  @NotNull
  @Override
  public StubIndexKey<String, PhpNamespace> getKey() {
    return KEY;
  }

}

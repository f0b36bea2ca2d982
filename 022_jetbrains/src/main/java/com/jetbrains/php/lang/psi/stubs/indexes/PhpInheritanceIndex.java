/*
 * Declares a string-keyed stub index whose values are PHP class elements; getKey returns the KEY
 * the platform uses for storing and querying them.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpInheritanceIndex extends StringStubIndexExtension<PhpClass> {
  /**
   * stores inheritance
   */
  public static final StubIndexKey<String, PhpClass> KEY =
    StubIndexKey.createIndexKey("php.inheritors");

  @NotNull
  public StubIndexKey<String, PhpClass> getKey() { return KEY; }

}

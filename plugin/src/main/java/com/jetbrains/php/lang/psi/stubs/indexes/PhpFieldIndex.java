package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

/**
 * Stub index of class fields keyed by short name; equal names in different classes share one key.
 */
public class PhpFieldIndex extends StringStubIndexExtension<Field> {
  /**
   * stores fields
   * key is field name and value is field decl
   */
  public static final StubIndexKey<String, Field> KEY = StubIndexKey.createIndexKey("php.field.shortName");

  @NotNull
  public StubIndexKey<String, Field> getKey() {
    return KEY;
  }
}

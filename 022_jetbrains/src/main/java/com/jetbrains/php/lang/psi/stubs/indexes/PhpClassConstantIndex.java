package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

/**
 * Stub index of class constants by short name; several classes may give the same key.
 */
public class PhpClassConstantIndex extends StringStubIndexExtension<Field> {
  /**
   * stores class constants
   * key is constant name and value is constant decl
   */
  public static final StubIndexKey<String, Field> KEY = StubIndexKey.createIndexKey("php.classConstant.shortName");

  @NotNull
  public StubIndexKey<String, Field> getKey() {
    return KEY;
  }
}

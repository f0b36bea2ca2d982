/*
 * Declares a string-keyed stub index over PHP constant declarations; getKey returns the KEY under
 * which the platform stores and looks up its entries.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Constant;

import org.jetbrains.annotations.NotNull;

public class PhpCaseSensitiveConstantIndex extends StringStubIndexExtension<Constant> {
  /**
   * stores named constants
   */
  public static final StubIndexKey<String, Constant> KEY = StubIndexKey.createIndexKey("php.constant.case.sensitive.shortName");

  @NotNull
  public StubIndexKey<String, Constant> getKey() {
    return KEY;
  }
}

/*
 * Declares a string-keyed stub index over Variable elements; getKey gives the platform the static
 * KEY, which callers can also pass when querying this index.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;

public class PhpVariableIndex extends StringStubIndexExtension<Variable> {
  public static final StubIndexKey<String, Variable> KEY = StubIndexKey.createIndexKey("php.variable.shortName");

  @NotNull
  public StubIndexKey<String, Variable> getKey() {
    return KEY;
  }
}

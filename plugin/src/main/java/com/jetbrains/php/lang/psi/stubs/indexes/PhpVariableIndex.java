/*
 * Registers a string-keyed stub index named "php.variable.shortName" holding Variable elements;
 * getKey exposes the shared KEY used for registration and for StubIndex lookups.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;

public class PhpVariableIndex extends StringStubIndexExtension<Variable> {
    public static final StubIndexKey<String, Variable> KEY =
            StubIndexKey.createIndexKey("php.variable.shortName");

    @NotNull
    @Override
    public StubIndexKey<String, Variable> getKey() {
        return KEY;
    }
}

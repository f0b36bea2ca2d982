/*
 * Declares a string-keyed stub index of Function elements; getKey returns the shared KEY that
 * registration and every lookup use to reach this index.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

public class PhpFunctionIndex extends StringStubIndexExtension<Function> {
    public static final StubIndexKey<String, Function> KEY = StubIndexKey.createIndexKey("php.function.shortName");

    @NotNull
    public StubIndexKey<String, Function> getKey() {
        return KEY;
    }
}

/*
 * Declares a string-keyed stub index of Method elements; getKey returns the shared KEY that
 * registration and lookups both use to reach this index.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;

public class PhpMethodIndex extends StringStubIndexExtension<Method> {
    public static final StubIndexKey<String, Method> KEY = StubIndexKey.createIndexKey("php.method.shortName");

    @NotNull
    public StubIndexKey<String, Method> getKey() {
        return KEY;
    }
}

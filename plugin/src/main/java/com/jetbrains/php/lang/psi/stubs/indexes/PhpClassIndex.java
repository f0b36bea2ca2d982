/*
 * Declares a string-keyed stub index of PhpClass elements; getKey returns the shared KEY, which
 * lookups must pass to reach this index.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpClassIndex extends StringStubIndexExtension<PhpClass> {
    public static final StubIndexKey<String, PhpClass> KEY = StubIndexKey.createIndexKey("php.class.shortName");

    @NotNull
    public StubIndexKey<String, PhpClass> getKey() {
        return KEY;
    }
}

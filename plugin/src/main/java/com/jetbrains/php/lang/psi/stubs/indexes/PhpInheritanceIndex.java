/*
 * Declares a string-keyed stub index of PhpClass elements under its own key; getKey returns that
 * shared KEY so that registration and lookups address one index.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpInheritanceIndex extends StringStubIndexExtension<PhpClass> {
    public static final StubIndexKey<String, PhpClass> KEY = StubIndexKey.createIndexKey("php.inheritors");

    @NotNull
    public StubIndexKey<String, PhpClass> getKey() {
        return KEY;
    }
}

/*
 * Declares a string-keyed stub index of PhpClass elements, kept apart from PhpClassIndex by its
 * own key; getKey returns that shared KEY for lookups.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpInterfaceIndex extends StringStubIndexExtension<PhpClass> {
    public static final StubIndexKey<String, PhpClass> KEY = StubIndexKey.createIndexKey("php.interface.shortName");

    @NotNull
    public StubIndexKey<String, PhpClass> getKey() {
        return KEY;
    }
}

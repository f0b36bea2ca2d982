/*
 * Registers a string-keyed stub index named "php.trait.shortName" holding PhpClass elements; other
 * code queries it through KEY, which getKey returns to the platform.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpTraitIndex extends StringStubIndexExtension<PhpClass> {
    public static final StubIndexKey<String, PhpClass> KEY =
            StubIndexKey.createIndexKey("php.trait.shortName");

    @NotNull
    @Override
    public StubIndexKey<String, PhpClass> getKey() {
        return KEY;
    }
}

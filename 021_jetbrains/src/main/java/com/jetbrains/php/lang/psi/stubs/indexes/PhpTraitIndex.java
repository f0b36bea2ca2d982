/*
 * Declares a string-keyed stub index over PhpClass elements, and getKey returns the static KEY
 * under which it is registered.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpTraitIndex extends StringStubIndexExtension<PhpClass> {
    /**
     * Static, so getKey and callers share one key object.
     */
    public static final StubIndexKey<String, PhpClass> KEY = StubIndexKey.createIndexKey("php.trait.shortName");

    @NotNull
    public StubIndexKey<String, PhpClass> getKey() {
        return KEY;
    }
}

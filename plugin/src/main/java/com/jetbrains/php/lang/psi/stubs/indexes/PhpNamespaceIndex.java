/*
 * Registers a string-keyed stub index named "php.namespace.shortName" whose values are
 * PhpNamespace elements; getKey returns the shared KEY so registration and lookups use one
 * identifier.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceIndex extends StringStubIndexExtension<PhpNamespace> {
    public static final StubIndexKey<String, PhpNamespace> KEY =
        StubIndexKey.createIndexKey("php.namespace.shortName");

    @NotNull
    @Override
    public StubIndexKey<String, PhpNamespace> getKey() {
        return KEY;
    }
}

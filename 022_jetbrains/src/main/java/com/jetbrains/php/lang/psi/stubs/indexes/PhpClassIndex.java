/*
 * Declares a string-keyed stub index whose values are PHP class elements; getKey hands the
 * platform the KEY used to store and query its entries.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpClassIndex extends StringStubIndexExtension<PhpClass> {
    /**
     * stores php classes
     */
    public static final StubIndexKey<String, PhpClass> KEY = StubIndexKey.createIndexKey("php.class.shortName");

    @NotNull
    public StubIndexKey<String, PhpClass> getKey() { return KEY; }

}

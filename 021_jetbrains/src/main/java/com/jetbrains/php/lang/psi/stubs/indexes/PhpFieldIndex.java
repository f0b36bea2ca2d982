/*
 * Declares a string-keyed stub index of Field elements; getKey hands the platform the shared KEY,
 * which lookups must use to reach the same index.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpFieldIndex extends StringStubIndexExtension<Field> {
    public static final StubIndexKey<String, Field> KEY = StubIndexKey.createIndexKey("php.field.shortName");

    @NotNull
    public StubIndexKey<String, Field> getKey() {
        return KEY;
    }
}

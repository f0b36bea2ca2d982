/*
 * Declares a string-keyed stub index of Field elements under its own key, distinct from
 * PhpFieldIndex; getKey returns that shared KEY for registration and lookups.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpClassConstantIndex extends StringStubIndexExtension<Field> {
    public static final StubIndexKey<String, Field> KEY = StubIndexKey.createIndexKey("php.classConstant.shortName");

    @NotNull
    public StubIndexKey<String, Field> getKey() {
        return KEY;
    }
}

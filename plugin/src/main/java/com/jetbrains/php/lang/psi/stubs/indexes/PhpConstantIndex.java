/*
 * Declares a string-keyed stub index of Constant elements; getKey returns the shared KEY, which
 * must differ from PhpCaseSensitiveConstantIndex's so that the two indexes stay separate.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Constant;

import org.jetbrains.annotations.NotNull;

public class PhpConstantIndex extends StringStubIndexExtension<Constant> {
    public static final StubIndexKey<String, Constant> KEY = StubIndexKey.createIndexKey("php.constant.shortName");

    @NotNull
    public StubIndexKey<String, Constant> getKey() {
        return KEY;
    }
}

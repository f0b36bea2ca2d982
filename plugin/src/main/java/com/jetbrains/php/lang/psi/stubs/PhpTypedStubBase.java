/*
 * Base for PHP stubs that keeps a PHP type and a deprecation marker beside the name held by
 * NamedStubBase; both are fixed at construction and returned by the PhpTypedStub getters.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.NamedStubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public abstract class PhpTypedStubBase<T extends PhpNamedElement> extends NamedStubBase<T> implements PhpTypedStub<T> {
    private final PhpType type;
    private final boolean deprecated;

    /**
     * Callers without a type pass PhpType.EMPTY rather than null, as the use and trait-use stubs
     * do.
     */
    protected PhpTypedStubBase(StubElement parent, IStubElementType elementType, StringRef name, @NotNull PhpType type, boolean deprecated) {
        super(parent, elementType, name);
        this.type = type;
        this.deprecated = deprecated;
    }

    @Override
    @NotNull
    public PhpType getType() {
        return type;
    }

    @Override
    public boolean isDeprecated() {
        return deprecated;
    }
}

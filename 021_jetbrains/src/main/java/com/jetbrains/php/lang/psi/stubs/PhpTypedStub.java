/*
 * Named-stub contract that adds a non-null PHP type and a deprecation marker to the stub of a
 * named PHP element.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.NamedStub;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface PhpTypedStub<T extends PhpNamedElement> extends NamedStub<T> {
    @NonNls
    @NotNull
    PhpType getType();

    boolean isDeprecated();
}

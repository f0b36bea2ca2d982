/*
 * Stub for a variable declaration that carries only what PhpTypedStubBase stores, its name and
 * inferred type, with deprecated fixed to false.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

public class PhpVariableStubImpl extends PhpTypedStubBase<Variable> implements PhpVariableStub {
    public PhpVariableStubImpl(StubElement parent, IStubElementType elementType, StringRef name, PhpType type) {
        super(parent, elementType, name, type, false);
    }
}

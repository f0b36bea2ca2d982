/*
 * Stub for a PHP use element that adds the original reference to the name kept by
 * PhpTypedStubBase; its type is always PhpType.EMPTY and deprecated is always false.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

public class PhpUseStubImpl extends PhpTypedStubBase<PhpUse> implements PhpUseStub {
    private final StringRef myOriginal;

    public PhpUseStubImpl(StubElement parent, IStubElementType elementType, StringRef name, StringRef original) {
        super(parent, elementType, name, PhpType.EMPTY, false);
        myOriginal = original;
    }

    @Override
    public StringRef getOriginal() {
        return myOriginal;
    }
}

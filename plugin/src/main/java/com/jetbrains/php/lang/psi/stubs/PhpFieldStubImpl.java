/*
 * Holds the stub data for one field or class constant. It adds the default-value text to the name,
 * type and flags kept by PhpMemberStubImpl, and answers constant-ness from those flags.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpFieldStubImpl extends PhpMemberStubImpl<Field> implements PhpFieldStub {
    private final StringRef myDefaultValuePresentation;

    public PhpFieldStubImpl(final StubElement parent, @NotNull final IStubElementType elementType, final StringRef name, final StringRef defaultValuePresentation, final PhpType type, final short flags) {
        super(parent, elementType, name, flags, type);


        myDefaultValuePresentation = defaultValuePresentation;
    }

    /**
     * Constant-ness has no field of its own and is read through the parent's isFinal flag.
     */
    public boolean isConstant() {
        return isFinal();
    }


    public String getDefaultValuePresentation() {
        // Returns null when no default-value text was stored.
        return myDefaultValuePresentation != null ? myDefaultValuePresentation.getString() : null;
    }
}

/*
 * Stores the stub of a PhpDoc method, keeping its name, type and flags in the named-stub base
 * class and packing the static marker into the lowest bit of the flags.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStubBase;

import org.jetbrains.annotations.NotNull;

public class PhpDocMethodStubImpl extends PhpNamedStubBase<PhpDocMethod> implements PhpDocMethodStub {
    /**
     * Bit mask within the flags short; any further flag would need a different bit.
     */
    private static final short STATIC = 1;

    public PhpDocMethodStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, @NotNull PhpType type, short flags) {
        super(parent, elementType, name, type, flags);
    }

    public boolean isStatic() {
        return (myFlags & STATIC) != 0;
    }

    /**
     * Encodes the flags saved in the stub: a static method packs to 1, and isStatic then reads 1 &
     * 1 != 0 as true; a non-static one packs to 0.
     */
    public static short packFlags(boolean isStatic) {
        short f = 0;
        if (isStatic) {
            f |= STATIC;
        }

        return f;
    }
}

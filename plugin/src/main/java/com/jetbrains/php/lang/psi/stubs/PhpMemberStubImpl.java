/*
 * Stores the modifiers of a PHP class member (static, abstract, final, private, protected) as bits
 * in the shared short flags of the named stub base. packFlags builds that short from booleans when
 * a stub is created, and the isX methods read single bits back. The deprecated and internal bits
 * come from the base class, so one short holds all seven markers.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpMemberStubImpl<T extends PhpClassMember> extends PhpNamedStubBase<T> implements PhpMemberStub<T> {
    /**
     * Member bits use the low five positions (1, 2, 4, 8, 16), clear of the base class bits at 1
     * << 13, 1 << 14 and 256, so they never overlap.
     */
    private static final short STATIC = 1;
    private static final short ABSTRACT = 1 << 1;
    private static final short FINAL = 1 << 2;
    private static final short PRIVATE = 1 << 3;
    private static final short PROTECTED = 1 << 4;

    public PhpMemberStubImpl(StubElement parent, @NotNull IStubElementType elementType,
                             StringRef name, short flags, PhpType type) {
        super(parent, elementType, name, type, flags);
    }

    public boolean isStatic() {
        return (myFlags & STATIC) != 0;
    }

    public boolean isFinal() {
        return (myFlags & FINAL) != 0;
    }

    public boolean isAbstract() {
        return (myFlags & ABSTRACT) != 0;
    }

    public boolean isPrivate() {
        return (myFlags & PRIVATE) != 0;
    }

    public boolean isProtected() {
        return (myFlags & PROTECTED) != 0;
    }

    /**
     * Each true argument ORs in its own bit, so the result is the sum of the chosen bits; for
     * example static and private give 1 | 8 = 9, and adding deprecated gives 9 | 16384 = 16393.
     */
    public static short packFlags(boolean isStatic, boolean isAbstract, boolean isFinal, boolean isPrivate, boolean isProtected, boolean isDeprecated, boolean isInternal) {
        short f = 0;
        if (isStatic) {
            f |= STATIC;
        }
        if (isAbstract) {
            f |= ABSTRACT;
        }
        if (isFinal) {
            f |= FINAL;
        }
        if (isPrivate) {
            f |= PRIVATE;
        }
        if (isProtected) {
            f |= PROTECTED;
        }
        // DEPRECATED and INTERNAL are inherited from the named stub base, so the base class's
        // isDeprecated and isInternal read the same short.
        if (isDeprecated) {
            f |= DEPRECATED;
        }
        if (isInternal) {
            f |= INTERNAL;
        }
        return f;
    }
}

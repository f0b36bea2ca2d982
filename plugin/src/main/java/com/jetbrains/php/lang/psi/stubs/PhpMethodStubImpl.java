/*
 * Holds a PHP method's modifiers, type, name and the exception names from its doc comment for
 * stub-based access without parsing the file. The modifier bits are read from the short flags kept
 * by the named stub base. The exception collection is stored as passed in and handed out
 * unchanged.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpMethodStubImpl extends PhpNamedStubBase<Method> implements PhpMethodStub {

    /**
     * These bit values must match the ones in PhpMemberStubImpl, because PhpMethodElementType
     * packs method flags with PhpMemberStubImpl.packFlags and this class decodes them.
     */
    private static final short STATIC = 1;
    private static final short ABSTRACT = 1 << 1;
    private static final short FINAL = 1 << 2;
    private static final short PRIVATE = 1 << 3;
    private static final short PROTECTED = 1 << 4;

    /**
     * When a stub is deserialized, this holds the list built from the string array read from the
     * stream.
     */
    private final Collection<String> myDocExceptions;

    public PhpMethodStubImpl(StubElement parent, @NotNull IStubElementType elementType,
                             StringRef name, short flags, PhpType type, @NotNull Collection<String> docExceptions) {
        super(parent, elementType, name, type, flags);
        myDocExceptions = docExceptions;
    }

    @Override
    public boolean isStatic() {
        return (myFlags & STATIC) != 0;
    }

    @Override
    public boolean isFinal() {
        return (myFlags & FINAL) != 0;
    }

    @Override
    public boolean isAbstract() {
        return (myFlags & ABSTRACT) != 0;
    }

    @Override
    public boolean isPrivate() {
        return (myFlags & PRIVATE) != 0;
    }

    @Override
    public boolean isProtected() {
        return (myFlags & PROTECTED) != 0;
    }

    @Override
    @NotNull
    public Collection<String> getDocExceptions() {
        return myDocExceptions;
    }
}

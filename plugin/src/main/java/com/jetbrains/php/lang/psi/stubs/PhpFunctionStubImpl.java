/*
 * Holds the stub data for one PHP function. PhpNamedStubBase keeps the name, type and flags, and
 * this class adds the doc-comment exception names and decodes a by-reference return from one flag
 * bit.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpFunctionStubImpl extends PhpNamedStubBase<Function> implements PhpFunctionStub {

    /** Flag bit for a function declared with '&', returning by reference. */
    static final short RETURNS_REFERENCE = 4;

    private final Collection<String> myDocExceptions;

    public PhpFunctionStubImpl(final StubElement parent, @NotNull final IStubElementType elementType, final StringRef Name, final PhpType type, final short flags, @NotNull final Collection<String> docExceptions) {
        super(parent, elementType, Name, type, flags);
        // The collection is stored as passed, without a copy.
        myDocExceptions = docExceptions;
    }

    @NotNull
    public Collection<String> getDocExceptions() {
        return myDocExceptions;
    }

    public boolean isReturningByReference() {
        // For example, flags of 5 (binary 101) have the bit of value 4 set, so this returns true.
        // That bit is OR-ed onto the output of PhpNamedStubBase.packFlags, so it has to stay clear
        // of any bit that method sets.
        return (myFlags & RETURNS_REFERENCE) != 0;
    }
}

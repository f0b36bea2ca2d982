/*
 * Stub element type for PHP functions. createStub packs a Function's name, local type, flags and
 * doc-comment exception names into a PhpFunctionStubImpl. serialize and deserialize move these
 * through the stub stream in a fixed order, and createPsi wraps a stub in FunctionImpl. indexStub
 * records the lower-cased name in the function index and in one of two indexes split by declared
 * return type.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.ArrayUtil;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNeverReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNonNeverReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;

import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class PhpFunctionElementType extends PhpStubElementType<PhpFunctionStub, Function> {

    public PhpFunctionElementType(@NotNull final String debugName) {
        super(debugName);
    }

    public Function createPsi(@NotNull final PhpFunctionStub stub) {
        return new FunctionImpl(stub);
    }

    @NotNull
    public PhpFunctionStub createStub(@NotNull final Function psi, final StubElement parentStub) {
        // OR-ing with RETURNS_REFERENCE yields an int, so the result is cast back to short. For
        // example, a deprecated function returning by reference gets its deprecated bit from
        // packFlags plus the bit of value 4.
        final PhpFunctionStubImpl functionStub = new PhpFunctionStubImpl(parentStub, this, StringRef.fromString(psi.getName()), psi.getLocalType(false),
                (short)(PhpNamedStubBase.packFlags(
                        psi.isDeprecated(),
                        psi.isInternal()
                ) | (psi.isReturningByReference() ? PhpFunctionStubImpl.RETURNS_REFERENCE : 0))
                , psi.getDocExceptions());
        return functionStub;
    }

    public void serialize(@NotNull final PhpFunctionStub stub, @NotNull final StubOutputStream dataStream) throws IOException {
        dataStream.writeName(stub.getName());

        writePhpType(dataStream, stub.getType());
        dataStream.writeShort(stub.getFlags());

        // Doc exceptions go last, after name, type and flags. deserialize reads in this same
        // order, and any change to it needs a raised PHP stub version in PhpFileElementType.
        writeStringArray(dataStream, ArrayUtil.toStringArray(stub.getDocExceptions()));
    }

    @NotNull
    public PhpFunctionStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
        StringRef name = dataStream.readName();
        PhpType type = readPhpType(dataStream);
        short flags = dataStream.readShort();
        String[] docExceptions = readStringArray(dataStream);

        // Arrays.asList gives a fixed-size list backed by the array just read, and that list
        // becomes the stub's exception collection.
        return new PhpFunctionStubImpl(parentStub, this, name, type, flags, Arrays.asList(docExceptions));
    }

    public void indexStub(@NotNull final PhpFunctionStub stub, @NotNull final IndexSink sink) {
        final String shortName = stub.getName();
        if (shortName != null) {
            // Keys are lower-cased, so "Foo" and "foo" both land under "foo". Lookups into these
            // indexes have to lower-case their keys too.
            sink.occurrence(PhpFunctionIndex.KEY, shortName.toLowerCase());
            // by whether the declared return type is never (calls to such functions do not return)
            sink.occurrence(PhpType.NEVER.equals(stub.getDeclaredType()) ? PhpFunctionNeverReturnTypeIndex.KEY
                                                                         : PhpFunctionNonNeverReturnTypeIndex.KEY, shortName.toLowerCase());
        }
    }
}

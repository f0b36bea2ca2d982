/*
 * Converts PHP method elements into method stubs, writes them to the stub stream, reads them back
 * and indexes them by name. createStub packs the modifiers through the member stub's packFlags and
 * also captures the local type and the exceptions named in the doc comment. serialize and
 * deserialize must handle the fields in the same order: name, flags, type, then the doc exception
 * array. Indexing puts each named method into the method index and into one of two return type
 * indexes.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.ArrayUtil;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNeverReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNonNeverReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex;

import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class PhpMethodElementType extends PhpStubElementType<PhpMethodStub, Method> {
    public PhpMethodElementType(@NotNull String debugName) {
        super(debugName);
    }

    @Override
    public Method createPsi(@NotNull PhpMethodStub stub) {
        return new MethodImpl(stub);
    }

    @Override
    @NotNull
    public PhpMethodStub createStub(@NotNull final Method psi, final StubElement parentStub) {
        // The flags are packed by PhpMemberStubImpl.packFlags, but the stub reads them with its
        // own bit constants, so the two sets must stay equal.
        return new PhpMethodStubImpl(parentStub, this,
                                     StringRef.fromString(psi.getName()),
                                     PhpMemberStubImpl.packFlags(
                                             psi.isStatic(),
                                             psi.isAbstract(),
                                             psi.isFinal(),
                                             psi.getAccess() == PhpModifier.Access.PRIVATE,
                                             psi.getAccess() == PhpModifier.Access.PROTECTED,
                                             psi.isDeprecated(),
                                             psi.isInternal()),
                                     psi.getLocalType(false),
                                     psi.getDocExceptions()
        );
    }

    @Override
    public void serialize(@NotNull PhpMethodStub stub, @NotNull StubOutputStream dataStream) throws IOException {
        dataStream.writeName(stub.getName());
        dataStream.writeShort(stub.getFlags());
        writePhpType(dataStream, stub.getType());
        // The doc exception collection is turned into an array so it can go through
        // writeStringArray; deserialize turns it back into a list.
        writeStringArray(dataStream, ArrayUtil.toStringArray(stub.getDocExceptions()));
    }

    @Override
    @NotNull
    public PhpMethodStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
        final StringRef refName = dataStream.readName();
        short flags = dataStream.readShort();
        final PhpType type = readPhpType(dataStream);
        final String[] docExceptions = readStringArray(dataStream);
        // The stream fields are consumed in the same order serialize wrote them, and any other
        // order would misread every later field.
        return new PhpMethodStubImpl(parentStub, this, refName, flags, type, Arrays.asList(docExceptions));
    }

    @Override
    public void indexStub(@NotNull PhpMethodStub stub, @NotNull IndexSink sink) {
        // Methods without a name are skipped and add no keys to any index.
        final String shortName = stub.getName();
        if (shortName != null) {
            // Keys are lowercased because PHP method names are case-insensitive; a method "Fail"
            // declared to return never is recorded as "fail" in the method index and in the never
            // index, not in the non-never index.
            sink.occurrence(PhpMethodIndex.KEY, shortName.toLowerCase());
            // by whether the declared return type is never (calls to such functions do not return)
            sink.occurrence(PhpType.NEVER.equals(stub.getDeclaredType()) ? PhpMethodNeverReturnTypeIndex.KEY
                                                                         : PhpMethodNonNeverReturnTypeIndex.KEY, shortName.toLowerCase());
        }
    }
}

/*
 * Stub element type shared by PHP class fields and class constants. createStub copies a Field's
 * name, default-value text, type and packed flags into a PhpFieldStubImpl, and createPsi rebuilds
 * a ClassConstImpl or FieldImpl from such a stub. serialize and deserialize move the same four
 * values through the stub stream, so they must keep one order and one width per value. indexStub
 * records the name in the class-constant index or the field index.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpFieldElementType extends PhpStubElementType<PhpFieldStub, Field> {

    public PhpFieldElementType(@NotNull final String debugName) {
        super(debugName);
    }

    public Field createPsi(@NotNull final PhpFieldStub stub) {
        // Fields and constants share this stub type, so the stub's constant flag decides both the
        // PSI class and which PhpStubElementTypes element type the rebuilt element carries.
        if (stub.isConstant()) {
            return new ClassConstImpl(stub, PhpStubElementTypes.CLASS_CONST);
        }

        return new FieldImpl(stub, PhpStubElementTypes.CLASS_FIELD);
    }

    @NotNull
    public PhpFieldStub createStub(@NotNull final Field psi, final StubElement parentStub) {
        // Static, private, protected, constant, deprecated and internal markers are packed into
        // one flags value, which serialize writes as a short and PhpFieldStubImpl.isConstant later
        // reads back.
        final PhpFieldStubImpl fieldStub = new PhpFieldStubImpl(parentStub, this, StringRef.fromString(psi.getName()), StringRef.fromString(psi.getDefaultValuePresentation()), PhpTypeInfo.getType(psi),
                PhpMemberStubImpl.packFlags(
                        psi.getModifier().isStatic(),
                        false,
                        psi.isConstant(),
                        psi.getModifier().isPrivate(),
                        psi.getModifier().isProtected(),
                        psi.isDeprecated(),
                        psi.isInternal()
                )
        );
        return fieldStub;
    }

    public void serialize(@NotNull final PhpFieldStub stub, @NotNull final StubOutputStream dataStream) throws IOException {
        // The order is name, default value, type, then flags, and deserialize reads them back in
        // exactly this order.
        dataStream.writeName(stub.getName());
        dataStream.writeName(stub.getDefaultValuePresentation());

        writePhpType(dataStream, stub.getType());
        dataStream.writeShort(stub.getFlags());
    }

    @NotNull
    public PhpFieldStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
        // Java evaluates arguments left to right, so the first readName yields the name and the
        // second yields the default value, matching serialize.
        return new PhpFieldStubImpl(parentStub, this, dataStream.readName(), dataStream.readName(), readPhpType(dataStream), dataStream.readShort());
    }

    public void indexStub(@NotNull final PhpFieldStub stub, @NotNull final IndexSink sink) {
        final String shortName = stub.getName();
        // A stub without a name is not indexed. Field and constant names are recorded with their
        // case unchanged, unlike function names.
        if (shortName != null) {
            if (stub.isConstant()) {
                sink.occurrence(PhpClassConstantIndex.KEY, shortName);
            } else {
                sink.occurrence(PhpFieldIndex.KEY, shortName);
            }
        }
    }
}

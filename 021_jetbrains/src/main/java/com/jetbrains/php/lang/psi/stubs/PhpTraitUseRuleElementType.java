/*
 * Tells the stub framework how trait use rules are stored: createStub takes the rule's name,
 * packed flags and trait names from the parsed element, serialize and deserialize move those
 * values through the stub stream, and createPsi turns a stored stub back into an element. The
 * write and read methods must agree field by field, because each read takes the next value from
 * the stream in order.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpTraitUseRuleElementType extends PhpStubElementType<PhpTraitUseRuleStub, PhpTraitUseRule> {
    public PhpTraitUseRuleElementType(@NotNull String debugName) {
        super(debugName);
    }

    @Override
    public PhpTraitUseRule createPsi(@NotNull PhpTraitUseRuleStub stub) {
        return new PhpTraitUseRuleImpl(stub);
    }

    @Override
    public PhpTraitUseRuleStub createStub(@NotNull PhpTraitUseRule psi, StubElement parentStub) {
        // The type is always PhpType.EMPTY here; an insteadof rule with private access packs to
        // 0x1 | 0x2 = 0x3.
        return new PhpTraitUseRuleStubImpl(parentStub, this, StringRef.fromString(psi.getName()), PhpTraitUseRuleStubImpl.packFlags(psi.isInsteadOf(), psi.getAccess()), PhpType.EMPTY, psi.getTraitNames());
    }

    @Override
    public void serialize(PhpTraitUseRuleStub stub, StubOutputStream dataStream) throws IOException {
        // The order is name, flags byte, type, trait names, and deserialize reads them back in
        // this same order.
        dataStream.writeName(stub.getName());
        dataStream.writeByte(stub.getFlags());
        writePhpType(dataStream, stub.getType());
        writeStringArray(dataStream, stub.getTraitNames());
    }

    @Override
    public PhpTraitUseRuleStub deserialize(StubInputStream dataStream, StubElement parentStub) throws IOException {
        StringRef name = dataStream.readName();
        byte flags = dataStream.readByte();
        PhpType type = readPhpType(dataStream);
        String[] names = readStringArray(dataStream);

        //noinspection ConstantConditions
        return new PhpTraitUseRuleStubImpl(parentStub, this, name, flags, type, names);
    }

    /**
     * Records nothing in the sink, so these stubs add no index keys.
     */
    @Override
    public void indexStub(PhpTraitUseRuleStub stub, IndexSink sink) {
    }
}

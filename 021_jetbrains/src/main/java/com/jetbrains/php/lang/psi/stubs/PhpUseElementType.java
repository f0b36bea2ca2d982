/*
 * Stores PHP use elements in the stub tree and indexes them by name: shouldCreateStub filters out
 * nameless elements, createStub keeps the name and the original reference, serialize and
 * deserialize write and read those two names in order, and indexStub files each stub under its
 * lowercased name. No type is written, since the stub always carries PhpType.EMPTY.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseIndex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpUseElementType extends PhpStubElementType<PhpUseStub, PhpUse> {
    public PhpUseElementType(@NotNull String debugName) {
        super(debugName);
    }

    @Override
    public PhpUse createPsi(@NotNull PhpUseStub stub) {
        return new PhpUseImpl(stub);
    }

    @Override
    public PhpUseStub createStub(@NotNull PhpUse psi, StubElement parentStub) {
        return new PhpUseStubImpl(parentStub, this, StringRef.fromString(psi.getName()), StringRef.fromString(psi.getOriginal()));
    }

    @Override
    public void serialize(PhpUseStub stub, StubOutputStream dataStream) throws IOException {
        dataStream.writeName(stub.getName());
        // The original is written as a plain name string and read back by the second readName in
        // deserialize.
        dataStream.writeName(stub.getOriginal().getString());
    }

    @Override
    public PhpUseStub deserialize(StubInputStream dataStream, StubElement parentStub) throws IOException {
        StringRef name = dataStream.readName();
        StringRef original = dataStream.readName();

        //noinspection ConstantConditions
        return new PhpUseStubImpl(parentStub, this, name, original);
    }

    @Override
    public boolean shouldCreateStub(ASTNode node) {
        PhpUse psi = (PhpUse) node.getPsi();
        assert psi != null;
        // Elements whose name is null or empty get no stub and therefore no index entry.
        return !StringUtil.isEmpty(psi.getName());
    }

    @Override
    public void indexStub(PhpUseStub stub, IndexSink sink) {
        String shortName = stub.getName();
        if (shortName != null) {
            // Keys are lowercased, so a use named Foo is stored under foo.
            sink.occurrence(PhpUseIndex.KEY, shortName.toLowerCase());
        }
    }
}

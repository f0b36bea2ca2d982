/*
 * Turns PHP include elements into stubs and back, keeping only the included file name between
 * sessions. A stub built from the parse tree carries no file name, and only a stub read back from
 * the stream has one. The stub adds no keys to any index.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.impl.IncludeImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpIncludeElementType extends PhpStubElementType<PhpIncludeStub, Include> {
    public PhpIncludeElementType(@NotNull String debugName) {
        super(debugName);
    }

    @Override
    public Include createPsi(@NotNull PhpIncludeStub stub) {
        return new IncludeImpl(stub);
    }

    @Override
    @NotNull
    public PhpIncludeStub createStub(@NotNull final Include psi, final StubElement parentStub) {
        // The third argument is the file name, so a stub made from the parse tree carries none
        // until it is written and read back through deserialize.
        return new PhpIncludeStubImpl(parentStub, this, null);
    }

    @Override
    public void serialize(@NotNull PhpIncludeStub stub, @NotNull StubOutputStream dataStream) throws IOException {
        // Exactly one name is written here and exactly one is read back in deserialize, so the two
        // methods must stay in step if a field is added.
        dataStream.writeName(stub.getFileName());
    }

    @Override
    @NotNull
    public PhpIncludeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
        final String fileName = StringRef.toString(dataStream.readName());
        return new PhpIncludeStubImpl(parentStub, this, fileName);
    }

    @Override
    public void indexStub(@NotNull PhpIncludeStub stub, @NotNull IndexSink sink) {
        // include stubs add nothing to the index
        stub.getFileName();
    }
}

/*
 * Defines how a PhpDoc method declaration becomes a stub and how that stub is written to and read
 * from the stub index. createStub copies the method's name, type and static flag from the PSI;
 * serialize and deserialize move those same three values through the stream, and createPsi builds
 * a method element back from a stub.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocMethodImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpStubElementType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpDocMethodElementType extends PhpStubElementType<PhpDocMethodStub, PhpDocMethod> {
    public PhpDocMethodElementType(@NotNull String debugName) {
        super(debugName);
    }

    @Override
    public PhpDocMethod createPsi(@NotNull PhpDocMethodStub stub) {
        return new PhpDocMethodImpl(stub);
    }

    @Override
    @NotNull
    public PhpDocMethodStub createStub(@NotNull PhpDocMethod psi, StubElement parentStub) {
        // The static marker is packed into a short here, so only the flags value reaches the stub,
        // not the boolean itself.
        return new PhpDocMethodStubImpl(parentStub, this, StringRef.fromString(psi.getName()), psi.getType(), PhpDocMethodStubImpl.packFlags(psi.isStatic()));
    }

    @Override
    public void serialize(@NotNull PhpDocMethodStub stub, @NotNull StubOutputStream dataStream) throws IOException {
        // The write order, name then type then flags, must match the read order in deserialize, or
        // a stored stub would be read back with shifted fields.
        dataStream.writeName(stub.getName());
        writePhpType(dataStream, stub.getType());
        dataStream.writeShort(stub.getFlags());
    }

    @Override
    @NotNull
    public PhpDocMethodStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
        StringRef name = dataStream.readName();
        final PhpType type = readPhpType(dataStream);
        // Flags come back as the raw short and are decoded later by PhpDocMethodStubImpl.isStatic.
        short flags = dataStream.readShort();

        return new PhpDocMethodStubImpl(parentStub, this, name, type, flags);
    }
}

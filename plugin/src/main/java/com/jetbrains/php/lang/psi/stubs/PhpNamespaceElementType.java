/*
 * Converts PHP namespace elements into stubs that keep the short name and the parent namespace
 * name, and indexes each namespace by its lowercased fully qualified name. The stub's type is
 * always PhpType.EMPTY, so it is never written to the stream. serialize writes the name and then
 * the parent name, and deserialize reads them in that order.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamespaceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceIndex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceElementType extends PhpStubElementType<PhpNamespaceStub, PhpNamespace> {

    public PhpNamespaceElementType(@NotNull String debugName) {
        super(debugName);
    }

    @Override
    public PhpNamespace createPsi(@NotNull PhpNamespaceStub stub) {
        return new PhpNamespaceImpl(stub);
    }

    @Override
    @NotNull
    public PhpNamespaceStub createStub(@NotNull PhpNamespace psi, StubElement parentStub) {
        // Namespaces carry no type, so PhpType.EMPTY is used both here and in deserialize.
        return new PhpNamespaceStubImpl(parentStub, this,
                StringRef.fromString(psi.getName()),
                PhpType.EMPTY,
                StringRef.fromString(psi.getParentNamespaceName())
        );
    }

    @Override
    public void serialize(@NotNull PhpNamespaceStub stub, @NotNull StubOutputStream dataStream) throws IOException {
        dataStream.writeName(stub.getName());
        // The parent name is written through String.valueOf because it is held as a StringRef, not
        // as a String.
        dataStream.writeName(String.valueOf(stub.getParentNamespaceName()));
    }

    @Override
    @NotNull
    public PhpNamespaceStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
        // The first name read is the namespace's own name and the second is its parent, matching
        // the order used in serialize.
        final StringRef refName = dataStream.readName();
        final StringRef parentNamespaceName = dataStream.readName();
        return new PhpNamespaceStubImpl(parentStub, this, refName, PhpType.EMPTY, parentNamespaceName);
    }

    @Override
    public void indexStub(@NotNull PhpNamespaceStub stub, @NotNull IndexSink sink) {
        final String shortName = stub.getName();
        if (shortName != null) {
            final String parent = stub.getParentNamespaceName().getString();
            // the key is always rooted with a leading backslash
            final String fqn = (parent.startsWith("\\") ? "" : "\\") + parent + shortName;
            sink.occurrence(PhpNamespaceIndex.KEY, fqn.toLowerCase());
        }
    }
}

/*
 * Stub element type for PHP namespaces. A namespace stub carries its own name and its parent
 * namespace's name, always with an empty type. serialize writes the two names in that order and
 * deserialize reads them back the same way. indexStub joins the two names into a lower-cased fully
 * qualified name with a leading backslash and records it under PhpNamespaceIndex.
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
  public PhpNamespaceStub createStub(@NotNull PhpNamespace psi, StubElement parentStub) {
    // Namespaces carry no type, so PhpType.EMPTY is stored and serialize writes no type data.
    return new PhpNamespaceStubImpl(parentStub, this, StringRef.fromString(psi.getName()), PhpType.EMPTY,
      StringRef.fromString(psi.getParentNamespaceName()));
  }

  @Override
  public void serialize(PhpNamespaceStub stub, StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    // A null parent is written as a null name, so it is read back as null.
    dataStream.writeName(StringRef.toString(stub.getParentNamespaceName()));
  }

  @Override
  public PhpNamespaceStub deserialize(StubInputStream dataStream, StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    // The second name in the stream is the parent namespace, matching the order in which serialize
    // writes them.
    StringRef parent = dataStream.readName();
    return new PhpNamespaceStubImpl(parentStub, this, name, PhpType.EMPTY, parent);
  }

  @Override
  public void indexStub(PhpNamespaceStub stub, IndexSink sink) {
    String shortName = stub.getName();
    if (shortName != null) {
      String parent = stub.getParentNamespaceName().getString();
      // A leading backslash is added only when the parent lacks one, and the parent and the short
      // name are joined with no separator. Example: parent \Foo\ and name Bar give \Foo\Bar, which
      // is indexed as \foo\bar. Parent Foo\ yields the same key.
      String fqn = (parent.startsWith("\\") ? "" : "\\") + parent + shortName;
      sink.occurrence(PhpNamespaceIndex.KEY, fqn.toLowerCase());
    }
  }
}

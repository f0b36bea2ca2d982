/*
 * Turns PHP class PSI into PhpClassStubImpl stubs and back, stores them in the stub stream, and
 * feeds the class indexes. createStub gathers the name, the namespace, ten boolean traits packed
 * into a short, the superclass, the interfaces and the traits. serialize and deserialize must
 * handle these fields in the same order. indexStub files the lowercased short name under one kind
 * index and adds the superclass and interface names to the inheritance index.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInheritanceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpClassElementType extends PhpStubElementType<PhpClassStub, PhpClass> {
  public PhpClassElementType(@NotNull final String debugName) {
    super(debugName);
  }

  public PhpClass createPsi(@NotNull final PhpClassStub stub) {
    return new PhpClassImpl(stub);
  }

  public PhpClassStub createStub(@NotNull final PhpClass psi, final StubElement parentStub) {
    // Boolean class traits are folded into one short by packFlags, so the stub stores a single
    // value instead of ten fields.
    return new PhpClassStubImpl(parentStub,
      this,
      StringRef.fromString(psi.getName()),
      StringRef.fromString(psi.getNamespaceName()),
      PhpClassStubImpl.packFlags(psi.isInterface(), psi.isTrait(), psi.isAbstract(), psi.isFinal(),
        psi.hasOwnStaticMembers(), psi.hasMethodTags(), psi.hasPropertyTags(),
        psi.hasConstructorFields(), psi.isDeprecated(), psi.hasTraitUses()),
      psi.getSuperFQN(),
      psi.getInterfaceNames(),
      psi.getTraitNames()
    );
  }

  /**
   * Field order here is the stream format. deserialize reads it back in exactly this order, so
   * both methods must change together.
   */
  public void serialize(final PhpClassStub stub, final StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    dataStream.writeName(stub.getNamespaceName());
    dataStream.writeShort(stub.getFlags());
    dataStream.writeName(stub.getSuperclass());
    writeStringArray(dataStream, stub.getInterfaces());
    writeStringArray(dataStream, stub.getTraits());
  }

  public PhpClassStub deserialize(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    StringRef namespace = dataStream.readName();
    final short flags = dataStream.readShort();
    // The superclass is kept as a String, which is null when none was written. indexStub checks
    // for that null.
    final String superclass = StringRef.toString(dataStream.readName());
    final String[] interfaces = readStringArray(dataStream);
    final String[] traits = readStringArray(dataStream);

    return new PhpClassStubImpl(parentStub, this, name, namespace, flags, superclass, interfaces, traits);
  }

  public void indexStub(final PhpClassStub stub, final IndexSink sink) {
    final String shortName = stub.getName();
    if (shortName != null) {
      final StubIndexKey<String, PhpClass> indexKey;
      // Interface is tested before trait, so if both flags were set the name would go only to the
      // interface index.
      if (stub.isInterface()) {
        indexKey = PhpInterfaceIndex.KEY;
      } else if (stub.isTrait()) {
        indexKey = PhpTraitIndex.KEY;
      } else {
        indexKey = PhpClassIndex.KEY;
      }

      // Names are lowercased on both sides of the lookup, giving case-insensitive matches that fit
      // PHP's case-insensitive class names.
      sink.occurrence(indexKey, shortName.toLowerCase());
    }

    if (stub.getSuperclass() != null) {
      sink.occurrence(PhpInheritanceIndex.KEY, stub.getSuperclass().toLowerCase());
    }
    // Only the superclass and the interfaces feed the inheritance index. Traits do not.
    // deserialize always supplies an array here, never null.
    for (String superName : stub.getInterfaces()) {
      sink.occurrence(PhpInheritanceIndex.KEY, superName.toLowerCase());
    }
  }
}

/*
 * Turns PHP class PSI into stubs and back, and records stub data in the stub indexes. createStub
 * snapshots the name, namespace, packed flags and the parent, interface, trait and mixin names.
 * serialize writes these in a fixed order that deserialize reads back in the same order. indexStub
 * files the class under one name index, and its superclass and interfaces under the inheritance
 * index.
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

  public PhpClassElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public PhpClass createPsi(@NotNull final PhpClassStub stub) {
    return new PhpClassImpl(stub);
  }

  @Override
  public PhpClassStub createStub(@NotNull final PhpClass phpClass, final StubElement parentStub) {
    // Deprecated and internal go only into the packed flags; the stub has no separate fields for
    // them.
    return new PhpClassStubImpl(parentStub, this,
                                StringRef.fromString(phpClass.getName()),
                                StringRef.fromString(phpClass.getNamespaceName()),
                                PhpClassStubImpl.packFlags(phpClass.isInterface(), phpClass.isTrait(), phpClass.isAbstract(),
                                                           phpClass.isFinal(), phpClass.hasOwnStaticMembers(),
                                                           phpClass.hasMethodTags(), phpClass.hasPropertyTags(),
                                                           phpClass.hasConstructorFields(), phpClass.isDeprecated(), phpClass.isInternal(),
                                                           phpClass.hasTraitUses()),
                                phpClass.getSuperFQN(),
                                phpClass.getInterfaceNames(),
                                phpClass.getTraitNames(),
                                phpClass.getMixinNames());
  }

  @Override
  public void serialize(@NotNull final PhpClassStub stub, @NotNull final StubOutputStream dataStream) throws IOException {
    // The order must match deserialize exactly, since values are read back by position; adding a
    // field means changing both methods.
    dataStream.writeName(stub.getName());
    dataStream.writeName(stub.getNamespaceName());
    dataStream.writeShort(stub.getFlags());
    dataStream.writeName(stub.getSuperclass());
    writeStringArray(dataStream, stub.getInterfaces());
    writeStringArray(dataStream, stub.getTraits());
    writeStringArray(dataStream, stub.getMixins());
  }

  @Override
  @NotNull
  public PhpClassStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    final StringRef name = dataStream.readName();
    final StringRef namespace = dataStream.readName();
    short flags = dataStream.readShort();

    // The superclass becomes a plain String while name and namespace stay StringRefs, as the stub
    // constructor expects.
    final String superclass = StringRef.toString(dataStream.readName());

    final String[] interfaces = readStringArray(dataStream);
    final String[] traits = readStringArray(dataStream);
    final String[] mixins = readStringArray(dataStream);

    return new PhpClassStubImpl(parentStub, this, name, namespace, flags, superclass, interfaces, traits, mixins);
  }

  @Override
  public void indexStub(@NotNull final PhpClassStub stub, @NotNull final IndexSink sink) {
    final String shortName = stub.getName();
    // An unnamed class gets no name-index entry, but its parents are still indexed below.
    if (shortName != null) {

      // Interfaces go to the interface index, traits to the trait index and everything else to the
      // class index; a stub flagged as both interface and trait counts as an interface.
      StubIndexKey<String, PhpClass> indexKey = PhpClassIndex.KEY;
      if (stub.isInterface()) {
        indexKey = PhpInterfaceIndex.KEY;
      } else if (stub.isTrait()) {
        indexKey = PhpTraitIndex.KEY;
      }

      // Keys are lower-cased, e.g. class Foo is recorded as foo, so lookups must lower-case too.
      sink.occurrence(indexKey, shortName.toLowerCase());
    }

    // The superclass and the interfaces share the inheritance index, so one lookup finds both
    // subclasses and implementers; trait and mixin names are not indexed here.
    if (stub.getSuperclass() != null) {
      sink.occurrence(PhpInheritanceIndex.KEY, stub.getSuperclass().toLowerCase());
    }

    for (String s : stub.getInterfaces()) {
      sink.occurrence(PhpInheritanceIndex.KEY, s.toLowerCase());
    }
  }
}

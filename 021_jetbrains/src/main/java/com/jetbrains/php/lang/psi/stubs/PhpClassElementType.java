/*
 * Converts a PHP class between its PSI form and a compact stub, and feeds that stub into lookup
 * indexes. createStub copies the name, namespace, flags and supertype names out of the PSI
 * element. serialize writes these fields to the stub stream and deserialize reads them back in the
 * same order. indexStub registers the short name under the class, interface or trait index, and
 * registers every supertype name under the inheritance index. createPsi wraps a stub in a PSI
 * element.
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
  public PhpClass createPsi(@NotNull PhpClassStub phpStub) {
    return new PhpClassImpl(phpStub);
  }

  @Override
  public PhpClassStub createStub(@NotNull PhpClass phpClass, StubElement stubElement) {
    // The ten boolean properties are packed into one short by packFlags, while the superclass and
    // the interface, trait and mixin names are passed through as the PSI returns them.
    return new PhpClassStubImpl(
        stubElement, this, StringRef.fromString(phpClass.getName()),
        StringRef.fromString(phpClass.getNamespaceName()),
        PhpClassStubImpl.packFlags(phpClass.isInterface(), phpClass.isTrait(), phpClass.isAbstract(), phpClass.isFinal(),
                                   phpClass.hasOwnStaticMembers(), phpClass.hasMethodTags(), phpClass.hasPropertyTags(),
                                   phpClass.hasConstructorFields(), phpClass.isDeprecated(), phpClass.hasTraitUses()), phpClass.getSuperFQN(),
        phpClass.getInterfaceNames(), phpClass.getTraitNames(), phpClass.getMixinNames());
  }

  @Override
  public void serialize(@NotNull PhpClassStub phpStub, @NotNull StubOutputStream stubOutputStream) throws IOException {
    stubOutputStream.writeName(phpStub.getName());
    stubOutputStream.writeName(phpStub.getNamespaceName());
    // The flag short is written between the namespace and the superclass, and deserialize must
    // read it at exactly that point.
    stubOutputStream.writeShort(phpStub.getFlags());
    stubOutputStream.writeName(phpStub.getSuperclass());
    writeStringArray(stubOutputStream, phpStub.getInterfaces());
    writeStringArray(stubOutputStream, phpStub.getTraits());
    writeStringArray(stubOutputStream, phpStub.getMixins());
  }

  @Override
  @NotNull
  public PhpClassStub deserialize(@NotNull StubInputStream stubInputStream, StubElement stubElement) throws IOException {
    // Fields are read in the same order serialize writes them, so adding or moving a field in one
    // method must be mirrored in the other. Otherwise every later field is read from the wrong
    // position.
    StringRef name = stubInputStream.readName();
    StringRef namespace = stubInputStream.readName();
    short flags = stubInputStream.readShort();
    String superclass  = StringRef.toString(stubInputStream.readName());
    String[] interfaces = readStringArray(stubInputStream);
    String[] traits = readStringArray(stubInputStream);
    String[] mixins = readStringArray(stubInputStream);
    return new PhpClassStubImpl(stubElement, this, name, namespace, flags, superclass, interfaces, traits, mixins);
  }

  @Override
  public void indexStub(@NotNull PhpClassStub phpStub, @NotNull IndexSink indexSink) {
    String shortName = phpStub.getName();
    if (shortName != null) {
      // The interface bit is tested before the trait bit, so flags 0x0003 select
      // PhpInterfaceIndex. Only when neither bit is set does the name go to PhpClassIndex.
      StubIndexKey<String, PhpClass> indexKey = phpStub.isInterface() ? PhpInterfaceIndex.KEY : phpStub.isTrait() ? PhpTraitIndex.KEY : PhpClassIndex.KEY;
      // Keys are stored in lowercase, so lookups against these indexes must lowercase their query
      // names too.
      indexSink.occurrence(indexKey, shortName.toLowerCase());
    }
    if (phpStub.getSuperclass() != null) {
      // The superclass and the implemented interfaces share one inheritance key space, keyed by
      // the lowercased parent name.
      indexSink.occurrence(PhpInheritanceIndex.KEY, phpStub.getSuperclass().toLowerCase());
    }
    // This loop needs getInterfaces to be non-null, because the enhanced for over a null array
    // throws.
    for (String superName : phpStub.getInterfaces()) {
      indexSink.occurrence(PhpInheritanceIndex.KEY, superName.toLowerCase());
    }
  }
}

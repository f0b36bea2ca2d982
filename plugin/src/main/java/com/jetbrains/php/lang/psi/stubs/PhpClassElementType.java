/*
 * Stub element type for PHP classes, interfaces, traits and enums. createStub gathers names,
 * flags, supertypes, mixins, deprecation data, constructor-declared fields and the backed enum
 * type into a PhpClassStubImpl. serialize and deserialize move those values through the stub
 * stream in one fixed order, and createPsi wraps a stub in PhpClassImpl. indexStub files the class
 * once under its kind and once under each superclass or interface name. Flags are built by
 * PhpClassStubImpl.packFlags and stored as a short, so both files depend on that bit layout.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInheritanceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpClassElementType extends PhpStubElementType<PhpClassStub, PhpClass> {

  public PhpClassElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public PhpClass createPsi(@NotNull PhpClassStub stub) {
    return new PhpClassImpl(stub);
  }

  @NotNull
  @Override
  public PhpClassStub createStub(@NotNull PhpClass psi, StubElement parentStub) {
    // psi is cast to PhpClassImpl to get the deprecation info and the backed enum type, so this
    // method needs that implementation. Of the class's own fields, only MyRenamableFakePsiElement
    // instances are kept as constructor-field data, because select filters by class.
    return new PhpClassStubImpl(parentStub,
                                this,
                                StringRef.fromString(psi.getName()),
                                StringRef.fromString(psi.getNamespaceName()),
                                PhpClassStubImpl.packFlags(psi),
                                psi.getSuperFQN(),
                                psi.getInterfaceNames(),
                                psi.getTraitNames(),
                                psi.getMixinNames(),
                                StringRef.fromString(PhpNamedElementImpl.getDeprecatedSinceVersion(psi)),
                                getStubData(StreamEx.of(psi.getOwnFields())
                                              .select(PhpClassImpl.MyRenamableFakePsiElement.class).collect(Collectors.toList())),
                                ((PhpClassImpl)psi).getDeprecationInfo(),
                                ((PhpClassImpl)psi).getBackedEnumType());
  }

  /**
   * Maps each element to its name, type, text range and dynamic flag, keeping the input order; an
   * empty collection gives an empty array.
   */
  private static PhpClassStub.PhpConstructorFieldStubData[] getStubData(Collection<PhpClassImpl.MyRenamableFakePsiElement> fields) {
    return StreamEx.of(fields)
                     .map(f -> new PhpClassStub.PhpConstructorFieldStubData(f.getName(), f.getType(), f.getTextRange(), f.isDynamic()))
                     .toArray(PhpClassStub.PhpConstructorFieldStubData.class);
  }

  /**
   * Field order here is the wire format and must stay in step with deserialize: name, namespace,
   * flags, superclass, interfaces, traits, mixins, deprecation version, constructor fields,
   * deprecation info, backed enum type.
   */
  @Override
  public void serialize(@NotNull PhpClassStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    dataStream.writeName(stub.getNamespaceName());
    dataStream.writeShort(stub.getFlags());
    // The superclass is written with writeName, and deserialize reads it with readNameString,
    // which yields a plain String.
    dataStream.writeName(stub.getSuperclass());

    writeStringArray(dataStream, stub.getInterfaces());
    writeStringArray(dataStream, stub.getTraits());
    writeStringArray(dataStream, stub.getMixins());

    dataStream.writeName(stub.getDeprecatedSinceVersion());

    PhpClassStub.PhpConstructorFieldStubData[] data = stub.getConstructionFieldsStubData();
    // The count goes first so deserialize can size its array. Each entry then writes start offset,
    // end offset, name, type and dynamic flag. For example, two constructor fields produce an int
    // 2 followed by two groups of five values.
    dataStream.writeInt(data.length);
    for (PhpClassStub.PhpConstructorFieldStubData datum : data) {
      dataStream.writeInt(datum.getRange().getStartOffset());
      dataStream.writeInt(datum.getRange().getEndOffset());
      dataStream.writeName(datum.getName());
      writePhpType(dataStream, datum.getType());
      dataStream.writeBoolean(datum.isDynamic());
    }

    PhpDeprecationAttributeOwner.PhpDeprecationInfo.write(stub.getDeprecationInfo(), dataStream);
    // The backed enum type is always written, because the stub's getter is declared non-null.
    writePhpType(dataStream, stub.getBackedEnumType());
  }

  @Override
  @NotNull
  public PhpClassStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    StringRef namespace = dataStream.readName();
    short flags = dataStream.readShort();
    String superclass = dataStream.readNameString();

    final String[] interfaces = readStringArray(dataStream);
    final String[] traits = readStringArray(dataStream);
    final String[] mixins = readStringArray(dataStream);

    StringRef deprecatedSinceRef = dataStream.readName();

    int constructorFieldStubDataSize = dataStream.readInt();
    // The array length comes from the count that was read, so any mismatch with serialize makes
    // every later read misaligned.
    PhpClassStub.PhpConstructorFieldStubData[] data = new PhpClassStub.PhpConstructorFieldStubData[constructorFieldStubDataSize];
    for (int i = 0; i < constructorFieldStubDataSize; i++) {
      int startOffset = dataStream.readInt();
      int endOffset = dataStream.readInt();
      String dataName = dataStream.readNameString();
      PhpType type = readPhpType(dataStream);
      boolean isDynamic = dataStream.readBoolean();
      // The range is rebuilt from the saved offsets, so it reflects the source text as it was when
      // the stub was built.
      data[i] = new PhpClassStub.PhpConstructorFieldStubData(dataName, type, TextRange.create(startOffset, endOffset), isDynamic);
    }

    PhpDeprecationAttributeOwner.PhpDeprecationInfo deprecationInfo = PhpDeprecationAttributeOwner.PhpDeprecationInfo.read(dataStream);
    PhpType backedEnumType = readPhpType(dataStream);

    return new PhpClassStubImpl(parentStub,
                                this,
                                name,
                                namespace,
                                flags,
                                superclass,
                                interfaces,
                                traits,
                                mixins,
                                deprecatedSinceRef,
                                data,
                                deprecationInfo,
                                backedEnumType);
  }

  @Override
  public void indexStub(@NotNull PhpClassStub stub, @NotNull IndexSink sink) {
    String shortName = stub.getName();
    if (shortName != null) {
      // Exactly one of three indexes is chosen. The interface bit wins, then the trait bit, and
      // everything else, enums included, goes to the class index.
      StubIndexKey<String, PhpClass> indexKey = stub.isInterface() ? PhpInterfaceIndex.KEY : stub.isTrait() ? PhpTraitIndex.KEY : PhpClassIndex.KEY;

      // The short name is lower-cased, so for example "MyClass" is stored as "myclass" and lookups
      // must lower-case their key too.
      sink.occurrence(indexKey, StringUtil.toLowerCase(shortName));
    }

    // The superclass and every interface name are recorded lower-cased under the inheritance key,
    // so that index finds this class by any parent name. Traits and mixins are not recorded there.
    if (stub.getSuperclass() != null) {
      sink.occurrence(PhpInheritanceIndex.KEY, StringUtil.toLowerCase(stub.getSuperclass()));
    }

    for (String superName : stub.getInterfaces()) {
      sink.occurrence(PhpInheritanceIndex.KEY, StringUtil.toLowerCase(superName));
    }
  }
}

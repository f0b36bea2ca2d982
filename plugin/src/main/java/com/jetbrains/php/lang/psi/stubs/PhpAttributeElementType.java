/*
 * Stub element type for PHP attributes. It records the attribute's fully qualified class name and
 * its arguments, writes both to the stub stream and indexes the attribute by its lower-cased name.
 * createStub and deserialize both build a PhpAttributeStubImpl. serialize writes the name and then
 * the argument list through the externalizer of PhpExpectedFunctionArgumentsIndex, and deserialize
 * reads them back in that order.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.impl.PhpAttributeImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpAttributeElementType extends PhpStubElementType<PhpAttributeStub, PhpAttribute> {

  public PhpAttributeElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  @Override
  public PhpAttribute createPsi(@NotNull PhpAttributeStub stub) {
    return new PhpAttributeImpl(stub);
  }

  @NotNull
  @Override
  public PhpAttributeStub createStub(@NotNull PhpAttribute psi, StubElement<?> parentStub) {
    // fromNullableString lets an attribute without an FQN store a null reference. mapNotNull drops
    // every argument whose getArgument returns null, so the stub's list can be shorter than the
    // argument list in the source.
    return new PhpAttributeStubImpl(parentStub, this, StringRef.fromNullableString(psi.getFQN()),
                                    ContainerUtil.mapNotNull(psi.getArguments(), PhpAttribute.PhpAttributeArgument::getArgument));
  }

  @Override
  public void serialize(@NotNull PhpAttributeStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getFQN());
    // Arguments use the same externalizer as the expected-arguments index values, so both share
    // one encoding for PhpExpectedFunctionArgument lists.
    PhpExpectedFunctionArgumentsIndex.VALUE_EXTERNALIZER.save(dataStream, stub.getArguments());
  }

  @Override
  @NotNull
  public PhpAttributeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    StringRef fqn = dataStream.readName();
    // The collection read back is copied into a new ArrayList, so the stub owns its own list.
    List<PhpExpectedFunctionArgument> arguments = new ArrayList<>(PhpExpectedFunctionArgumentsIndex.VALUE_EXTERNALIZER.read(dataStream));
    return new PhpAttributeStubImpl(parentStub, this, fqn, arguments);
  }

  /**
   * Attributes are found by the lower-cased FQN of their class, as PhpAttributeIndex's readers ask.
   */
  @Override
  public void indexStub(@NotNull PhpAttributeStub stub, @NotNull IndexSink sink) {
    // For stubs built by PhpAttributeStubImpl, getFQN returns an empty string rather than null
    // when no name was stored, so this null check does not skip those stubs.
    String fqn = stub.getFQN();
    if (fqn != null) sink.occurrence(PhpAttributeIndex.KEY, StringUtil.toLowerCase(fqn));
  }
}

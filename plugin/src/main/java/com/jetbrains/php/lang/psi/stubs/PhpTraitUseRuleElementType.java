/*
 * Element type for trait use rules. createStub takes the name, packed flags and trait names from
 * the PSI and uses an empty type. serialize writes the name, a flag byte, the type and the trait
 * names, and deserialize reads them back in that order into a new stub, which createPsi wraps in
 * PhpTraitUseRuleImpl.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpTraitUseRuleElementType extends
                                        PhpStubElementType<PhpTraitUseRuleStub, PhpTraitUseRule> {
  public PhpTraitUseRuleElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public PhpTraitUseRule createPsi(@NotNull PhpTraitUseRuleStub stub) {
    return new PhpTraitUseRuleImpl(stub);
  }

  @Override
  @NotNull
  public PhpTraitUseRuleStub createStub(@NotNull PhpTraitUseRule psi, StubElement parentStub) {
    return new PhpTraitUseRuleStubImpl(parentStub, this, StringRef.fromString(psi.getName()),
                                       PhpTraitUseRuleStubImpl.packFlags(psi.isInsteadOf(), psi.getAccess()),
                                       PhpType.EMPTY, psi.getTraitNames());
  }

  @Override
  public void serialize(@NotNull PhpTraitUseRuleStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    // Only the low eight bits of the flags are stored, so the packed flags must fit in a byte to
    // survive a round trip.
    dataStream.writeByte(stub.getFlags());
    writePhpType(dataStream, stub.getType());
    // Goes through the shared helper, so at most 127 trait names are kept.
    writeStringArray(dataStream, stub.getTraitNames());
  }

  @Override
  @NotNull
  public PhpTraitUseRuleStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    byte flags = dataStream.readByte();
    PhpType type = readPhpType(dataStream);
    String[] names = readStringArray(dataStream);
    return new PhpTraitUseRuleStubImpl(parentStub, this, name, flags, type, names);
  }

  @Override
  public void indexStub(@NotNull PhpTraitUseRuleStub stub, @NotNull IndexSink sink) {
  }
}

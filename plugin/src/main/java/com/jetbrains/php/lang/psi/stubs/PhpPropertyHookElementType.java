/*
 * Builds, saves and reloads property hook stubs. The name, packed flags, hook kind, local type and
 * declared type are taken from the hook PSI, then written and read in one order.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.impl.PhpPropertyHookImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * Stub element type of property hooks (get and set). Hooks are found through their property, so
 * nothing is indexed.
 */
public class PhpPropertyHookElementType extends PhpStubElementType<PhpPropertyHookStub, PhpPropertyHook> {
  public PhpPropertyHookElementType() {
    super("PROPERTY_HOOK");
  }

  @Override
  public PhpPropertyHook createPsi(@NotNull PhpPropertyHookStub stub) {
    return new PhpPropertyHookImpl(stub, this);
  }

  @Override
  public @NotNull PhpPropertyHookStub createStub(@NotNull PhpPropertyHook psi, StubElement parentStub) {
    // The stub keeps two types: the local type, got with the argument false, and the declared
    // type, each stored on its own.
    return new PhpPropertyHookStubImpl(parentStub, this, StringRef.fromString(psi.getName()), psi.getLocalType(false),
                                       PhpPropertyHookStubImpl.packFlags(psi), psi.getHookType(), psi.getDeclaredType());
  }

  /**
   * Field order is the wire format: name, flags, hook type (-1 for none), type, declared type.
   */
  @Override
  public void serialize(@NotNull PhpPropertyHookStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    dataStream.writeShort(stub.getFlags());
    // The hook kind is stored as its enum ordinal in one byte, so reordering the enum's constants
    // would change the meaning of stubs already written.
    dataStream.writeByte(stub.getHookType() == null ? -1 : stub.getHookType().ordinal());
    writePhpType(dataStream, stub.getType());
    writePhpType(dataStream, stub.getDeclaredType());
  }

  @Override
  public @NotNull PhpPropertyHookStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    short flags = dataStream.readShort();
    // readByte gives a signed value, so the -1 written for no hook kind comes back negative and
    // maps to null below.
    int hookType = dataStream.readByte();
    PhpType type = readPhpType(dataStream);
    PhpType declaredType = readPhpType(dataStream);
    // A non-negative value indexes values(), undoing the ordinal that serialize wrote.
    return new PhpPropertyHookStubImpl(parentStub, this, name, type, flags,
                                       hookType < 0 ? null : PhpPropertyHook.PhpPropertyHookType.values()[hookType], declaredType);
  }
}

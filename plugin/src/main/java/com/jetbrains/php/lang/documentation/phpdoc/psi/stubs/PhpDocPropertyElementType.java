/*
 * Converts PHPDoc property PSI elements to stubs and back. createStub copies the name and PhpType,
 * serialize writes them to the stub stream, and deserialize reads them back in the same order.
 * createPsi wraps a stub in a PhpDocPropertyImpl.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocPropertyImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpStubElementType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpDocPropertyElementType extends PhpStubElementType<PhpDocPropertyStub, PhpDocProperty> {
  public PhpDocPropertyElementType(@NotNull final String debugName) {
    super(debugName);
  }

  @Override
  public PhpDocProperty createPsi(@NotNull final PhpDocPropertyStub stub) {
    return new PhpDocPropertyImpl(stub);
  }

  @NotNull
  @Override
  public PhpDocPropertyStub createStub(@NotNull final PhpDocProperty psi, final StubElement parentStub) {
    // The name is wrapped in a StringRef, the form the stub and the stream's name methods use.
    return new PhpDocPropertyStubImpl(parentStub, this, StringRef.fromString(psi.getName()), psi.getType());
  }

  @Override
  public void serialize(@NotNull final PhpDocPropertyStub stub, @NotNull final StubOutputStream dataStream) throws IOException {
    // The name goes first and the type second; deserialize must read them in this same order, or
    // the type is read from the wrong bytes.
    dataStream.writeName(stub.getName());
    writePhpType(dataStream, stub.getType());
  }

  @NotNull
  @Override
  public PhpDocPropertyStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    final StringRef name = dataStream.readName();
    final PhpType type = readPhpType(dataStream);
    // The parent stub is passed through, so the new stub is attached under it just as the one that
    // was written.
    return new PhpDocPropertyStubImpl(parentStub, this, name, type);
  }
}

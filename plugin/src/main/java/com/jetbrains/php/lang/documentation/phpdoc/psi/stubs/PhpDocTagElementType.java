/*
 * Stub element type for PHPDoc tags, which the method tag type also extends. Each tag is stored in
 * the stub tree by its name and PhpType, which serialize writes in that order and deserialize
 * reads back. createPsi leaves the choice of PSI class to PhpDocPsiCreator.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiCreator;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpStubElementType;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PhpDocTagElementType extends PhpStubElementType<PhpDocTagStub, PhpDocTag> {
  public PhpDocTagElementType(@NotNull final String debugName) {
    super(debugName);
  }

  @Override
  public PhpDocTag createPsi(@NotNull final PhpDocTagStub stub) {
    // The PSI class returned is chosen by PhpDocPsiCreator from the stub, not by this type.
    return PhpDocPsiCreator.createElement(stub);
  }

  @Override
  public @NotNull PhpDocTagStub createStub(@NotNull final PhpDocTag psi, final StubElement parentStub) {
    return new PhpDocTagStubImpl(parentStub, this, StringRef.fromString(psi.getName()), psi.getType());
  }

  @Override
  public void serialize(@NotNull final PhpDocTagStub stub, @NotNull final StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    writePhpType(dataStream, stub.getType());
  }

  @Override
  public @NotNull PhpDocTagStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // A missing name fails here with a NullPointerException, because PhpDocTagStubImpl requires a
    // non-null name.
    final StringRef name = Objects.requireNonNull(dataStream.readName());
    final PhpType type = readPhpType(dataStream);
    return new PhpDocTagStubImpl(parentStub, this, name, type);
  }
}

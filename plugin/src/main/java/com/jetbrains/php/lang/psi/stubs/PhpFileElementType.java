/*
 * Root stub type for PHP files. It hands the platform a PhpFileStubBuilder, stores only the file
 * name in the stub stream, adds nothing to any index, and reports a stub version that adds a
 * PHP-specific number to the platform's.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.parser.PhpStubElementTypes;

import com.intellij.psi.StubBuilder;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.PhpLanguage;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpFileElementType extends IStubFileElementType<PhpFileStub> {
  /** The PHP file's stub type, as PhpStubElementTypes holds it. */
  public static final PhpFileElementType FILE = (PhpFileElementType)PhpStubElementTypes.FILE;

  public PhpFileElementType(PhpLanguage lang) {
    super("php.FILE", lang);
  }

  @Override
  public StubBuilder getBuilder() {
    return new PhpFileStubBuilder();
  }

  public int getStubVersion() {
    // The platform treats stored stubs as stale when this sum changes, so getPhpStubVersion has to
    // be raised whenever any PHP stub's serialized layout changes.
    return super.getStubVersion() + getPhpStubVersion();
  }

  public int getPhpStubVersion() {
    return 58;
  }

  @NotNull
  public String getExternalId() {
    return "php.FILE";
  }

  public void serialize(@NotNull final PhpFileStub stub, @NotNull final StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
  }

  @NotNull
  public PhpFileStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    // serialize always writes the stub's name, so a null here means the stream does not follow
    // this layout.
    assert name != null;
    return new PhpFileStubImpl(name.getString());
  }

  public void indexStub(@NotNull final PhpFileStub stub, @NotNull final IndexSink sink) {
  }
}

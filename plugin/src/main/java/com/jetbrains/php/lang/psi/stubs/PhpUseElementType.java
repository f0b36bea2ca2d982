/*
 * Turns PHP use elements into stubs, stores them in the stub stream and feeds two name indexes.
 * createStub records the short name, the fully qualified name and the alias. serialize and
 * deserialize carry those three names through the stream. shouldCreateStub filters out some
 * elements first, so they never reach indexStub.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseReferenceNameIndex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpUseElementType extends PhpStubElementType<PhpUseStub, PhpUse> {

  public PhpUseElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public PhpUse createPsi(@NotNull PhpUseStub stub) {
    return new PhpUseImpl(stub);
  }

  @NotNull
  @Override
  public PhpUseStub createStub(@NotNull PhpUse psi, StubElement parentStub) {
    PhpUseStub useStub = new PhpUseStubImpl(parentStub,
                                            this,
                                            StringRef.fromString(psi.getName()),
                                            StringRef.fromString(psi.getFQN()),
                                            StringRef.fromString(psi.getAliasName()));
    return useStub;
  }

  @Override
  public void serialize(@NotNull PhpUseStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // The order is name, FQN, alias, and deserialize reads them back in that order; the stream has
    // no field markers, so changing one side alone would swap the fields.
    dataStream.writeName(stub.getName());
    dataStream.writeName(stub.getFQN());
    dataStream.writeName(stub.getAliasName());
  }

  @NotNull
  @Override
  public PhpUseStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    // The second name read is the FQN; it becomes the stub's fqn argument.
    StringRef original = dataStream.readName();
    StringRef aliasName = dataStream.readName();
    return new PhpUseStubImpl(parentStub, this, name, original, aliasName);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // The cast assumes the node's PSI is a PhpUse; the assert only checks for null when assertions
    // are enabled.
    PhpUse psi = (PhpUse)node.getPsi();
    assert psi != null;
    // A use with an empty or null name, or any trait import, gets no stub and so is never indexed.
    return !StringUtil.isEmpty(psi.getName()) && !psi.isTraitImport();
  }

  @Override
  public void indexStub(@NotNull PhpUseStub stub, @NotNull IndexSink sink) {
    String shortName = stub.getName();
    if (null != shortName) {
      // The key is stored lower-cased, so a lookup spelled in any other case matches only after
      // lowering the query too.
      sink.occurrence(PhpUseIndex.KEY, shortName.toLowerCase());
    }

    // The second index is keyed by the short form of the FQN rather than by the alias; an empty
    // result adds no entry.
    String referenceName = PhpLangUtil.toShortName(stub.getFQN());
    if (StringUtil.isNotEmpty(referenceName)) {
      sink.occurrence(PhpUseReferenceNameIndex.KEY, referenceName.toLowerCase());
    }
  }

}

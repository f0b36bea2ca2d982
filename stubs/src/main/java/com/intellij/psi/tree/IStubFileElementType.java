// Stand-in for the IDE platform's IStubFileElementType: the file element type of a language whose files have stub trees.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import com.intellij.psi.stubs.DefaultStubBuilder;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.psi.stubs.PsiFileStubImpl;
import com.intellij.psi.StubBuilder;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.stubs.StubSerializer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public class IStubFileElementType<T extends PsiFileStub> extends IFileElementType implements StubSerializer<T> {
  public IStubFileElementType(@Nullable Language language) {
    super(language);
  }

  public IStubFileElementType(@NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }

  /** Builds the stub tree of a file: one stub for each node whose element type wants one. */
  public StubBuilder getBuilder() {
    return new DefaultStubBuilder();
  }

  /** Raised when the stubs of this language change their form, so stored ones are made anew. */
  public int getStubVersion() {
    return 0;
  }

  @NotNull
  @Override
  public String getExternalId() {
    return getLanguage().getID().toLowerCase() + ".file";
  }

  @Override
  public void serialize(@NotNull T stub, @NotNull StubOutputStream dataStream) throws IOException {
  }

  @SuppressWarnings("unchecked")
  @NotNull
  @Override
  public T deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return (T)new PsiFileStubImpl<>(null);
  }

  @Override
  public void indexStub(@NotNull T stub, @NotNull IndexSink sink) {
  }
}

// Stand-in for the IDE platform's GistManager: makes per-file data that is computed on demand (here on every call, nothing is persisted).
package com.intellij.util.gist;

import com.intellij.psi.PsiFile;
import com.intellij.util.NullableFunction;
import com.intellij.util.io.DataExternalizer;
import org.jetbrains.annotations.NotNull;

public class GistManager {
  private static final GistManager ourInstance = new GistManager();

  public static GistManager getInstance() {
    return ourInstance;
  }

  public <Data> @NotNull PsiFileGist<Data> newPsiFileGist(@NotNull String id, int version, @NotNull DataExternalizer<Data> externalizer,
                                                          @NotNull NullableFunction<? super PsiFile, ? extends Data> calculator) {
    return file -> calculator.fun(file);
  }
}

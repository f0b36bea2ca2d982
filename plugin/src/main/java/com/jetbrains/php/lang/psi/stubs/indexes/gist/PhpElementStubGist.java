package com.jetbrains.php.lang.psi.stubs.indexes.gist;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The types of stub-based elements (members, constants, functions, parameters, doc tags) that their stubs no longer
 * carry, worked out from the file's syntax tree when asked for; callers keep the result in their type cache.
 */
public final class PhpElementStubGist {
  /** Reached as PhpElementStubGist.Companion.getInstance(project), as its callers write it. */
  public static final Companion Companion = new Companion();

  private static final PhpElementStubGist INSTANCE = new PhpElementStubGist();

  public static final class Companion {
    private Companion() {
    }

    public @NotNull PhpElementStubGist getInstance(@NotNull Project project) {
      return INSTANCE;
    }
  }

  /**
   * The type of the stub's element, or null where the stub has no element to read it from.
   */
  public @Nullable PhpType getDataFromGist(@NotNull StubElement<?> stub) {
    PsiElement psi = stub.getPsi();
    return psi == null ? null : PhpTypeInfo.getTypeFromAST(psi, new PhpTypeAnalyserVisitor());
  }
}

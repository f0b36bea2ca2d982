// Stand-in for the IDE platform's ResolveCache: resolves references; here every request is resolved afresh, as
// nothing tells the stand-in when the code changes.
package com.intellij.psi.impl.source.resolve;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;

public class ResolveCache {
  private static final ResolveCache INSTANCE = new ResolveCache();

  public static ResolveCache getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public <T> ResolveResult @NotNull [] resolveWithCaching(@NotNull T ref, @NotNull PolyVariantResolver<T> resolver,
                                                          boolean needToPreventRecursion, boolean incompleteCode) {
    // The needToPreventRecursion flag is ignored, so a resolver that comes back to the same
    // reference recurses without end; the IDE's cache guards such calls and gives no result
    // instead.
    ResolveResult[] result = resolver.resolve(ref, incompleteCode);
    return result == null ? ResolveResult.EMPTY_ARRAY : result;
  }

  public <T, R extends PsiElement> R resolveWithCaching(@NotNull T ref, @NotNull AbstractResolver<T, R> resolver,
                                                       boolean needToPreventRecursion, boolean incompleteCode) {
    return resolver.resolve(ref, incompleteCode);
  }

  @FunctionalInterface
  public interface PolyVariantResolver<T> {
    ResolveResult @NotNull [] resolve(@NotNull T t, boolean incompleteCode);
  }

  @FunctionalInterface
  public interface AbstractResolver<T, R> {
    R resolve(@NotNull T t, boolean incompleteCode);
  }
}

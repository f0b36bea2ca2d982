/*
 * Wraps a PSI element as a resolve result and turns a collection of elements into a result array,
 * handing both jobs to the inherited PsiElementResolveResult code.
 */
package com.jetbrains.php.lang.psi.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.ResolveResult;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class PhpResolveResult extends PsiElementResolveResult {

  public PhpResolveResult(@NotNull PsiElement element) {
    super(element);
  }

  /**
   * @return a resolve result for each of the given elements.
   */
  @NotNull
  @Deprecated
  public static ResolveResult[] create(Collection<? extends PsiElement> from) {
    // Delegates to the static createResults inherited from PsiElementResolveResult.
    return createResults(from);
  }
}

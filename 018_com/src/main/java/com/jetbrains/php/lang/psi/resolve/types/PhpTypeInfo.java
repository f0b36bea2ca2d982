/*
 * Works out the PHP type of a PSI element and memoizes it in per-project maps held by PhpCaches.
 * getType and getDeclaredType follow the same path. Each checks for cancellation, maps null to
 * EMPTY, and tries its cache. Next it tries the type kept on a typed stub, and only then computes
 * the type under a recursion guard. getType first asks registered PhpTypeProvider extensions and
 * then runs PhpTypeAnalyserVisitor, while getDeclaredType only runs
 * PhpDeclaredTypeAnalyserVisitor. The two methods use separate caches, and each cache is emptied
 * whenever it grows past 3000 entries.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.codeInsight.typeInference.PhpDeclaredTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTypeInfo {
  /**
   * Passed to doPreventingRecursion as its memoize argument.
   */
  private static final boolean CACHE_TYPE_INFO = true;

  public static PhpType getType(@Nullable final PsiElement psi) {
    // Starts the analysis at depth zero.
    return getType(psi, 0);
  }

  public static PhpType getType(@Nullable final PsiElement psi, final int stackDepth) {
    // Throws ProcessCanceledException if the current operation was cancelled, so long inference
    // chains stop promptly.
    ProgressManager.checkCanceled();

    if (psi == null) {
      return PhpType.EMPTY;
    }

    // todo: not sure about caching
    final Map<PsiElement, PhpType> type_cache = PhpCaches.getInstance(psi.getProject()).TYPE_CACHE;
    PhpType type = type_cache.get(psi);

    // A stub-backed element can answer from its stub without loading the AST. A type found this
    // way is returned directly and never put into the cache.
    if (type == null && psi instanceof StubBasedPsiElement) {
      final StubElement stub = ((StubBasedPsiElement<?>)psi).getStub();

      if (stub != null && stub instanceof PhpTypedStub) {
        type = ((PhpTypedStub)stub).getType();
      }
    }

    if (type == null) {
      // doPreventingRecursion returns null instead of computing when psi is already being computed
      // higher up the stack. That null becomes EMPTY below.
      type = RecursionManager.doPreventingRecursion(psi, CACHE_TYPE_INFO, new Computable.NotNullCachedComputable<PhpType>() {
        @Override
        protected @NotNull PhpType internalCompute() {

          // see if some plugin wants to provide type info for psi
          for (PhpTypeProvider provider : Extensions.getExtensions(PhpTypeProvider.EP_NAME)) {
            // The first provider, in extension order, that returns a non-null type wins, and the
            // analyser visitor is then skipped.
            PhpType type = provider.getType(psi);
            if (type == null) {
              continue;
            }
            return type;
          }
          // The depth is passed on so the visitor can limit nested inference.
          PhpTypeAnalyserVisitor typeAnalyser = new PhpTypeAnalyserVisitor(stackDepth);
          psi.accept(typeAnalyser);

          return typeAnalyser.getType();
        }
      });

      if (type == null) {
        type = PhpType.EMPTY;
      }

      // The cache is wiped whole rather than trimmed. For example, at 3001 entries it is cleared
      // and then holds only this one.
      if (type_cache.size() > 3000) {
        type_cache.clear();
      }
      type_cache.put(psi, type);
    }

    return type;
  }

  @NotNull
  public static PhpType getDeclaredType(@Nullable final PsiElement psi, final int stackDepth) {
    ProgressManager.checkCanceled();

    if (psi == null) {
      return PhpType.EMPTY;
    }

    final Map<PsiElement, PhpType> type_cache = PhpCaches.getInstance(psi.getProject()).DECLARED_TYPE_CACHE;
    PhpType type = type_cache.get(psi);

    if (type == null && psi instanceof StubBasedPsiElement) {
      final StubElement stub = ((StubBasedPsiElement)psi).getStub();
      if (stub != null && stub instanceof PhpTypedStub) {
        type = ((PhpTypedStub)stub).getType();
      }
    }

    if (type == null) {
      type = RecursionManager.doPreventingRecursion(psi, CACHE_TYPE_INFO, new Computable.NotNullCachedComputable<PhpType>() {
        @Override
        protected @NotNull PhpType internalCompute() {

          PhpDeclaredTypeAnalyserVisitor typeAnalyser = new PhpDeclaredTypeAnalyserVisitor(stackDepth);
          psi.accept(typeAnalyser);

          return typeAnalyser.getType();
        }
      });

      if (type == null) {
        type = PhpType.EMPTY;
      }

      if (type_cache.size() > 3000) {
        type_cache.clear();
      }
      type_cache.put(psi, type);
    }

    return type;
  }
}

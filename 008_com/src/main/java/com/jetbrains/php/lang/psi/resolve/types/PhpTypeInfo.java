/*
 * Finds the PHP type of a PSI element, and separately its declared type, for type inference. Both
 * methods first check for cancellation, then read a per-project cache, then the type stored in the
 * element's stub, and only then compute a new type. The computation runs under RecursionManager,
 * so an element whose type depends on itself yields no result and gets PhpType.EMPTY. Only
 * computed results are written back to the cache; types read from a stub are returned without
 * being stored. Each cache is emptied once it holds more than 3000 entries, so it never grows past
 * that.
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
  private static final boolean CACHE_TYPE_INFO = true;

  public static PhpType getType(@Nullable final PsiElement elem, final int stack) {
    ProgressManager.checkCanceled();

    if (elem == null) {
      return PhpType.EMPTY;
    }
    final Map<PsiElement, PhpType> type_cache= PhpCaches.getInstance(elem.getProject()).TYPE_CACHE;

    // A cache hit returns immediately, including a cached PhpType.EMPTY from an earlier failed or
    // recursive computation.
    PhpType type = type_cache.get(elem);

    if (type == null && elem instanceof StubBasedPsiElement) {
      final StubElement stub = ((StubBasedPsiElement)elem).getStub();
      if (stub != null && stub instanceof PhpTypedStub) {
        type = ((PhpTypedStub)stub).getType();
      }
    }

    if (type == null) {
      // doPreventingRecursion returns null when elem is already being computed higher up the call
      // stack; that null becomes EMPTY below.
      type = RecursionManager.doPreventingRecursion(elem, true, new Computable.NotNullCachedComputable<PhpType>() {
        @NotNull
        @Override
        protected PhpType internalCompute() {
          PhpType providedTypes = new PhpType();

          // Every registered provider is asked. Each non-null answer is added with a '#' and the
          // provider's key in front, so a provider with key X answering Foo contributes "#XFoo".
          for (PhpTypeProvider2 provider : Extensions.getExtensions(PhpTypeProvider2.EP_NAME)) {
            String providerType = provider.getType(elem);
            if (providerType != null) {
              providedTypes.add("#" + provider.getKey() + providerType);
            }
          }

          // Provider types take precedence: the analyser visitor runs only when no provider
          // answered.
          if (!providedTypes.isEmpty()) {
            return providedTypes;
          }

          final PhpTypeAnalyserVisitor resolver = new PhpTypeAnalyserVisitor(stack);

          elem.accept(resolver);

          return resolver.getType();
        }
      });

      if (type == null) {
        type = PhpType.EMPTY;
      }

      // Clearing happens before the put, so at 3001 entries the whole map is emptied and holds
      // just this one entry afterwards.
      if (type_cache.size() > 3000) {
        type_cache.clear();
      }

      type_cache.put(elem, type);
    }
    return type;
  }

  @NotNull
  public static PhpType getDeclaredType(@Nullable final PsiElement elem, final int stack) {
    ProgressManager.checkCanceled();

    if (elem == null) {
      return PhpType.EMPTY;
    }
    // Same lookup order as getType, but with its own cache and no type providers, so declared and
    // inferred types never overwrite each other.
    final Map<PsiElement, PhpType> type_cache= PhpCaches.getInstance(elem.getProject()).DECLARED_TYPE_CACHE;

    PhpType type = type_cache.get(elem);

    if (type == null && elem instanceof StubBasedPsiElement) {
      final StubElement stub = ((StubBasedPsiElement)elem).getStub();
      if (stub != null && stub instanceof PhpTypedStub) {
        type = ((PhpTypedStub)stub).getType();
      }
    }

    if (type == null) {
      type = RecursionManager.doPreventingRecursion(elem, true, new Computable.NotNullCachedComputable<PhpType>() {
        @NotNull
        @Override
        protected PhpType internalCompute() {
          final PhpDeclaredTypeAnalyserVisitor resolver = new PhpDeclaredTypeAnalyserVisitor(stack);

          elem.accept(resolver);

          return resolver.getType();
        }
      });

      if (type == null) {
        type = PhpType.EMPTY;
      }

      if (type_cache.size() > 3000) {
        type_cache.clear();
      }

      type_cache.put(elem, type);
    }
    return type;
  }
}

/*
 * Finds the type of a PSI element by trying a per-project cache, then the element's typed stub,
 * then a computation that is guarded against recursion on that element. getType and
 * getDeclaredType follow this same path but keep separate caches. Only getType asks third-party
 * type providers, and each method passes stackDepth to its own analyser visitor. Computed results
 * are stored in the cache, while types read from a stub are returned without being cached.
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
   * When false, both methods skip cache reads and writes and compute the type on every call.
   */
  private static final boolean CACHE_TYPE_INFO = true;

  public static PhpType getType(@Nullable final PsiElement psi, final int stackDepth) {
    // Throws if the running operation was cancelled, so long chains of inference stop early.
    ProgressManager.checkCanceled();

    if (psi == null) {
      return PhpType.EMPTY;
    }

    final Map<PsiElement, PhpType> type_cache = PhpCaches.getInstance(psi.getProject()).TYPE_CACHE;
    PhpType type = CACHE_TYPE_INFO ? type_cache.get(psi) : null;

    if (type == null) {
      if (psi instanceof StubBasedPsiElement) {
        // Reading the type from a stub avoids parsing the file; only stubs that implement
        // PhpTypedStub carry a type.
        final StubElement stub = ((StubBasedPsiElement)psi).getStub();
        if (stub != null) {
          if (stub instanceof PhpTypedStub) {
            type = ((PhpTypedStub)stub).getType();
          }
        }
      }

      if (type == null) {
        // Returns null if this element is already being computed higher up the stack; the check
        // below turns that null into EMPTY.
        type = RecursionManager.doPreventingRecursion(psi, true, new Computable.NotNullCachedComputable<PhpType>() {
          @NotNull
          @Override
          protected PhpType internalCompute() {
            // check 3rd party type providers
            final PhpType providedTypes = new PhpType();
            // Each non-null answer is added as '#' plus the provider key plus the answer, e.g. key
            // X with answer foo gives #Xfoo; if any provider answers, the visitor is skipped.
            for (PhpTypeProvider2 provider : Extensions.getExtensions(PhpTypeProvider2.EP_NAME)) {
              final String providerType = provider.getType(psi);
              if (providerType != null) {
                providedTypes.add("#" + provider.getKey() + providerType);
              }
            }

            if (!providedTypes.isEmpty()) {
              return providedTypes;
            }

            // evaluate
            final PhpTypeAnalyserVisitor typeAnalyser = new PhpTypeAnalyserVisitor(stackDepth);
            psi.accept(typeAnalyser);

            return typeAnalyser.getType();
          }
        });

        if (type == null) {
          type = PhpType.EMPTY;
        }

        if (CACHE_TYPE_INFO) {
          // The cache is cleared wholesale once it holds more than 3000 entries: the miss after
          // 3001 stored entries empties it and leaves only the new entry.
          if (type_cache.size() > 3000) {
            type_cache.clear();
          }

          type_cache.put(psi, type);
        }
      }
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
    PhpType type = CACHE_TYPE_INFO ? type_cache.get(psi) : null;

    if (type == null) {
      if (psi instanceof StubBasedPsiElement) {
        final StubElement stub = ((StubBasedPsiElement)psi).getStub();
        if (stub != null) {
          if (stub instanceof PhpTypedStub) {
            type = ((PhpTypedStub)stub).getType();
          }
        }
      }

      if (type == null) {
        type = RecursionManager.doPreventingRecursion(psi, true, new Computable.NotNullCachedComputable<PhpType>() {
          @NotNull
          @Override
          protected PhpType internalCompute() {
            // evaluate
            final PhpDeclaredTypeAnalyserVisitor typeAnalyser = new PhpDeclaredTypeAnalyserVisitor(stackDepth);
            psi.accept(typeAnalyser);

            return typeAnalyser.getType();
          }
        });

        if (type == null) {
          type = PhpType.EMPTY;
        }

        if (CACHE_TYPE_INFO) {
          if (type_cache.size() > 3000) {
            type_cache.clear();
          }

          type_cache.put(psi, type);
        }
      }
    }

    return type;
  }
}

package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.ThreeState;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The usage found for a declaration (or that none was found), kept on it until the PSI changes. */
public final class PhpUnusedSymbolsCache {
  private record FoundReference(@Nullable PsiReference reference, long modificationCount) {
  }

  private static final Key<FoundReference> FOUND_REFERENCE = Key.create("php.unused.symbols.found.reference");

  private PhpUnusedSymbolsCache() {
  }

  /** YES when a code pattern or a cached usage says used, NO when the cache says unused, UNSURE when it must be searched. */
  public static @NotNull ThreeState isUsedImplicitlyOrFromCache(@NotNull PsiElement element) {
    if (PhpEntryPointsManager.getProjectInstance(element.getProject()).isAcceptedByPattern(element)) {
      return ThreeState.YES;
    }
    FoundReference found = element.getUserData(FOUND_REFERENCE);
    if (found == null || found.modificationCount() != modificationCount(element)) {
      return ThreeState.UNSURE;
    }
    return found.reference() != null ? ThreeState.YES : ThreeState.NO;
  }

  public static @Nullable PsiReference findAnyReference(@NotNull PsiElement element, @NotNull GlobalSearchScope scope) {
    return ReferencesSearch.search(element, scope).findFirst();
  }

  /** Keeps the usage found (null: none) for the element. */
  public static void saveFoundReference(@Nullable PsiReference reference, @NotNull PsiElement element) {
    element.putUserData(FOUND_REFERENCE, new FoundReference(reference, modificationCount(element)));
  }

  private static long modificationCount(@NotNull PsiElement element) {
    return PsiManager.getInstance(element.getProject()).getModificationTracker().getModificationCount();
  }
}

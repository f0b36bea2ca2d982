// Stand-in for the IDE platform's CachedValuesManager: here nothing tracks changes, so values are computed on every call.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class CachedValuesManager {
  private static final CachedValuesManager INSTANCE = new CachedValuesManager();

  public static @NotNull CachedValuesManager getManager(@NotNull Project project) {
    return INSTANCE;
  }

  public <T> T getCachedValue(@NotNull UserDataHolder dataHolder, @NotNull Key<CachedValue<T>> key,
                              @NotNull CachedValueProvider<T> provider, boolean trackValue) {
    CachedValueProvider.Result<T> result = provider.compute();
    return result == null ? null : result.getValue();
  }

  public static <T> T getCachedValue(@NotNull PsiElement psi, @NotNull CachedValueProvider<T> provider) {
    CachedValueProvider.Result<T> result = provider.compute();
    return result == null ? null : result.getValue();
  }
}

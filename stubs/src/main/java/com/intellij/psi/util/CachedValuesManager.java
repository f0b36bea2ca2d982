// Stand-in for the IDE platform's CachedValuesManager: values computed on demand. This stand-in keeps no cache:
// it computes the value on every request, which is always up to date. A value of a holder and key that is asked for
// again while it is being computed is null there (the recursion cut short), as the callers that check for null expect.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;

public class CachedValuesManager {
  private static final CachedValuesManager INSTANCE = new CachedValuesManager();

  public static CachedValuesManager getManager(Project project) {
    return INSTANCE;
  }

  public <T> CachedValue<T> createCachedValue(CachedValueProvider<T> provider, boolean trackValue) {
    return () -> {
      CachedValueProvider.Result<T> result = provider.compute();
      return result == null ? null : result.getValue();
    };
  }

  public <T> CachedValue<T> createCachedValue(CachedValueProvider<T> provider) {
    return createCachedValue(provider, false);
  }

  public <T> @org.jetbrains.annotations.NotNull T getCachedValue(UserDataHolder dataHolder, Key<CachedValue<T>> key, CachedValueProvider<T> provider,
                              boolean trackValue) {
    return guarded(dataHolder, key, createCachedValue(provider, trackValue));
  }

  public <T> T getCachedValue(UserDataHolder dataHolder, CachedValueProvider<T> provider) {
    return guarded(dataHolder, provider.getClass(), createCachedValue(provider));
  }

  public static <T> T getCachedValue(PsiElement psi, CachedValueProvider<T> provider) {
    return guarded(psi, provider.getClass(), INSTANCE.createCachedValue(provider));
  }

  public static <T> T getCachedValue(PsiElement psi, Key<CachedValue<T>> key, CachedValueProvider<T> provider) {
    return guarded(psi, key, INSTANCE.createCachedValue(provider));
  }

  private static <T> T guarded(Object holder, Object key, CachedValue<T> value) {
    return com.intellij.openapi.util.RecursionManager.doPreventingRecursion(java.util.Arrays.asList(holder, key), false, value::getValue);
  }

  public <T, P> T getParameterizedCachedValue(UserDataHolder dataHolder, Key<ParameterizedCachedValue<T, P>> key,
                                              ParameterizedCachedValueProvider<T, P> provider, boolean trackValue, P parameter) {
    CachedValueProvider.Result<T> result = provider.compute(parameter);
    return result == null ? null : result.getValue();
  }
}

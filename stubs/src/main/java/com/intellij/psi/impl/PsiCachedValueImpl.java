// Stand-in for the IDE platform's PsiCachedValueImpl: a PSI-dependent cached value; here it is computed on each request.
package com.intellij.psi.impl;

import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;

public abstract class PsiCachedValueImpl<T> implements CachedValue<T> {
  private final CachedValueProvider<T> myProvider;

  protected PsiCachedValueImpl(PsiManager manager, CachedValueProvider<T> provider) {
    myProvider = provider;
  }

  @Override
  public T getValue() {
    CachedValueProvider.Result<T> result = myProvider.compute();
    return result == null ? null : result.getValue();
  }

  public static class Soft<T> extends PsiCachedValueImpl<T> {
    public Soft(PsiManager manager, CachedValueProvider<T> provider) {
      super(manager, provider);
    }
  }
}

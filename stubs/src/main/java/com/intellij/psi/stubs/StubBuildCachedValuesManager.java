// Stand-in for the IDE platform's StubBuildCachedValuesManager: values worked out from an element while stubs are
// built; here each is computed when asked for.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import org.jetbrains.annotations.NotNull;

import java.util.function.Function;

public final class StubBuildCachedValuesManager {
  private StubBuildCachedValuesManager() {
  }

  public static <T, E extends PsiElement> T getCachedValueStubBuildOptimized(@NotNull E element,
                                                                            @NotNull StubBuildCachedValueProvider<T, E> provider) {
    CachedValueProvider.Result<T> result = provider.myProvider.apply(element);
    return result == null ? null : result.getValue();
  }

  public static final class StubBuildCachedValueProvider<T, E extends PsiElement> {
    private final String myId;
    private final Function<E, CachedValueProvider.Result<T>> myProvider;

    public StubBuildCachedValueProvider(@NotNull String id, @NotNull Function<E, CachedValueProvider.Result<T>> provider) {
      myId = id;
      myProvider = provider;
    }

    public @NotNull String getId() {
      return myId;
    }
  }
}

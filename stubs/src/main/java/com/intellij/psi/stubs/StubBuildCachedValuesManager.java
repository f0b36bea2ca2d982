// Stand-in for the IDE platform's StubBuildCachedValuesManager: values worked out from an element while stubs are
// built; each is kept on the element until what it depends on changes (a tracker's count; an element or the PSI: any edit
// of the trees), as the IDE keeps a cached value.
package com.intellij.psi.stubs;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.util.CachedValueProvider;
import org.jetbrains.annotations.NotNull;

import java.util.function.Function;

public final class StubBuildCachedValuesManager {
  private StubBuildCachedValuesManager() {
  }

  /** A value with what it depends on and their counts when it was worked out. */
  private record Kept(Object value, Object[] dependencies, long stamp) {
  }

  @SuppressWarnings("unchecked")
  public static <T, E extends PsiElement> T getCachedValueStubBuildOptimized(@NotNull E element,
                                                                            @NotNull StubBuildCachedValueProvider<T, E> provider) {
    Kept kept = element.getUserData(provider.myKey);
    if (kept != null && kept.stamp() == stamp(kept.dependencies())) return (T)kept.value();
    CachedValueProvider.Result<T> result = provider.myProvider.apply(element);
    if (result == null) return null;
    element.putUserData(provider.myKey, new Kept(result.getValue(), result.getDependencyItems(), stamp(result.getDependencyItems())));
    return result.getValue();
  }

  /** The sum of the dependencies' counts, which grows when any of them changes. */
  private static long stamp(Object[] dependencies) {
    long stamp = 0;
    for (Object dependency : dependencies) {
      stamp += dependency instanceof ModificationTracker tracker ? tracker.getModificationCount() : TreeElement.getChangeCount();
    }
    return stamp;
  }

  public static final class StubBuildCachedValueProvider<T, E extends PsiElement> {
    private final String myId;
    private final Function<E, CachedValueProvider.Result<T>> myProvider;
    private final Key<Kept> myKey;

    public StubBuildCachedValueProvider(@NotNull String id, @NotNull Function<E, CachedValueProvider.Result<T>> provider) {
      myId = id;
      myProvider = provider;
      myKey = Key.create(id);
    }

    public @NotNull String getId() {
      return myId;
    }
  }
}

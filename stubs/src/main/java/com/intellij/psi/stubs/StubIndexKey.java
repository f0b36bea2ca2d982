// Stand-in for the IDE platform's StubIndexKey: the name of a stub index, which is an index ID.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.util.indexing.ID;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubIndexKey<K, Psi extends PsiElement> extends ID<K, Void> {
  private static final Map<String, StubIndexKey<?, ?>> KEYS = new ConcurrentHashMap<>();

  private StubIndexKey(@NotNull String name) {
    super(name);
  }

  @SuppressWarnings("unchecked")
  public static <K, Psi extends PsiElement> @NotNull StubIndexKey<K, Psi> createIndexKey(@NotNull String name) {
    return (StubIndexKey<K, Psi>)KEYS.computeIfAbsent(name, StubIndexKey::new);
  }

  @Override
  public @NotNull String getName() {
    return super.getName();
  }
}

// Stand-in for the IDE platform's StubIndexKey: the name of a stub index.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubIndexKey<K, Psi extends PsiElement> {
  private static final Map<String, StubIndexKey<?, ?>> KEYS = new ConcurrentHashMap<>();
  private final String myName;

  private StubIndexKey(@NotNull String name) {
    myName = name;
  }

  @SuppressWarnings("unchecked")
  public static <K, Psi extends PsiElement> @NotNull StubIndexKey<K, Psi> createIndexKey(@NotNull String name) {
    return (StubIndexKey<K, Psi>)KEYS.computeIfAbsent(name, StubIndexKey::new);
  }

  public @NotNull String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}

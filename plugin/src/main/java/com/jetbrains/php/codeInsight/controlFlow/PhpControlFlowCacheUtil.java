package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.util.Key;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Remembers answers that walks over a flow computed for an instruction (per question key and
 * variable name), so that later walks reaching the same instruction can stop there. The answers
 * live as long as the instruction.
 */
public final class PhpControlFlowCacheUtil {
  private static final Map<PhpInstruction, Map<Key<?>, Map<String, Boolean>>> ourCache = new WeakHashMap<>();

  private PhpControlFlowCacheUtil() {
  }

  public static @Nullable Boolean tryFetchPreviouslyComputedResultFromCache(@NotNull PhpInstruction instruction, @Nullable String name,
                                                                           @NotNull Key<Map<String, Boolean>> key) {
    synchronized (ourCache) {
      Map<Key<?>, Map<String, Boolean>> byKey = ourCache.get(instruction);
      Map<String, Boolean> byName = byKey == null ? null : byKey.get(key);
      return byName == null ? null : byName.get(name);
    }
  }

  public static void updateCache(@NotNull PhpInstruction instruction, @Nullable String name, @Nullable Boolean result,
                                 @NotNull Key<Map<String, Boolean>> key) {
    if (result == null) return;
    synchronized (ourCache) {
      ourCache.computeIfAbsent(instruction, i -> new HashMap<>()).computeIfAbsent(key, k -> new HashMap<>()).put(name, result);
    }
  }
}

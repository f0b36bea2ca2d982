package com.jetbrains.php.lang.inspections.reference;

import com.intellij.codeInspection.ex.EntryPointsManager;
import com.intellij.codeInspection.reference.RefManager;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.WeakHashMap;

/** The PHP side of a reference graph: the entry points that reachability starts from, one set per graph. */
public final class PhpRefManager {
  private static final Map<RefManager, EntryPointsManager> ourEntryPoints = new WeakHashMap<>();

  private PhpRefManager() {
  }

  public static @NotNull EntryPointsManager getEntryPointsManager(@NotNull RefManager refManager) {
    synchronized (ourEntryPoints) {
      return ourEntryPoints.computeIfAbsent(refManager, manager -> new EntryPointsManager());
    }
  }
}

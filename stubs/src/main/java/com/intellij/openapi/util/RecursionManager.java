// Stand-in for the IDE platform's RecursionManager: per-thread stacks of running computations, so that
// one that would call itself again for the same key is cut short (its result then not cached).
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class RecursionManager {
  private static final ThreadLocal<List<Object>> ourStack = ThreadLocal.withInitial(ArrayList::new);
  private static final ThreadLocal<int[]> ourCutCount = ThreadLocal.withInitial(() -> new int[1]);
  private static final RecursionGuard<Object> ourDefault = createGuard("default");

  private RecursionManager() {
  }

  public static <T> @Nullable T doPreventingRecursion(@NotNull Object key, boolean memoize, @NotNull Computable<T> computation) {
    return ourDefault.doPreventingRecursion(key, memoize, computation);
  }

  public static @NotNull RecursionGuard.StackStamp markStack() {
    return ourDefault.markStack();
  }

  public static <Key> @NotNull RecursionGuard<Key> createGuard(@NotNull String id) {
    return new RecursionGuard<Key>() {
      @Override
      public <T> @Nullable T doPreventingRecursion(@NotNull Key key, boolean memoize, @NotNull Computable<T> computation) {
        // The memoize flag is not read here; the platform may reuse results remembered under that
        // flag.
        List<Object> stack = ourStack.get();
        Object entry = new Entry(id, key);
        if (stack.contains(entry)) {
          ourCutCount.get()[0]++;
          return null;
        }
        stack.add(entry);
        try {
          return computation.compute();
        }
        finally {
          stack.remove(stack.size() - 1);
        }
      }

      @Override
      public @NotNull StackStamp markStack() {
        int cuts = ourCutCount.get()[0];
        return () -> ourCutCount.get()[0] == cuts;
      }

      @Override
      @SuppressWarnings("unchecked")
      public @NotNull List<Key> currentStack() {
        List<Key> result = new ArrayList<>();
        for (Object o : ourStack.get()) {
          if (((Entry)o).myId.equals(id)) result.add((Key)((Entry)o).myKey);
        }
        return result;
      }

      @Override
      public void prohibitResultCaching(@NotNull Object since) {
        // The since argument is ignored: every earlier stamp on this thread turns false, while the
        // platform marks only frames from since on.
        ourCutCount.get()[0]++;
      }
    };
  }

  private record Entry(String myId, Object myKey) {
  }
}

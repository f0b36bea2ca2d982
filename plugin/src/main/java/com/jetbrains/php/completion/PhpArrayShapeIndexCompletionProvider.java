package com.jetbrains.php.completion;

import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BiPredicate;

/**
 * Completion of array-shape keys; walks nested shape entries down a chain of parent accesses.
 */
public final class PhpArrayShapeIndexCompletionProvider {
  private PhpArrayShapeIndexCompletionProvider() {
  }

  /**
   * Descends from the given entries along the accesses, first access first: at each step only the
   * children of the entries whose key matches the access are kept. No accesses gives the entries back.
   */
  public static <P> Collection<PhpShapeEntriesIndex.PhpShapeEntry> collectShapesByParentAccesses(
    ArrayDeque<P> parentAccesses,
    BiPredicate<PhpExpectedFunctionArgument, P> keyMatches,
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> shapes
  ) {
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> current = shapes;
    for (P access : parentAccesses) {
      Collection<PhpShapeEntriesIndex.PhpShapeEntry> next = new ArrayList<>();
      for (PhpShapeEntriesIndex.PhpShapeEntry entry : current) {
        if (keyMatches.test(entry.getKey(), access)) {
          next.addAll(entry.getChildren());
        }
      }
      current = next;
    }
    return current;
  }

  public static Collection<PhpShapeEntriesIndex.PhpShapeEntry> collectShapesByParentAccesses(
    ArrayDeque<PhpExpectedFunctionArgument> parentAccesses,
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> shapes
  ) {
    return collectShapesByParentAccesses(parentAccesses, (key, access) -> key.getValue().equals(access.getValue()), shapes);
  }
}

/*
 * Supplies array-shape entries for call arguments from the entries indexed for the called
 * function's parameters. References are resolved with multiResolve, and a parameter's entries are
 * read from PhpArrayShapeEntriesIndex. An array literal nested depth levels inside an argument
 * gets the entries found that many levels down the parameter's entry tree. Functions as such and
 * fields contribute no entries.
 */
package com.jetbrains.php.lang.psi.resolve.types.shapes;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpAnyExpressionArgument;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpArrayShapeEntriesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpArrayShapeOfArrayCreationProvider extends PhpArrayShapesProvider {
  /**
   * Shared instance; the class keeps no state of its own.
   */
  public static final PhpArrayShapesProvider INSTANCE = new PhpArrayShapeOfArrayCreationProvider();

  @Override
  protected Stream<? extends PsiElement> resolve(PhpReference reference) {
    // Unlike the base, which resolves locally and maps constructor references to constructors,
    // every multiResolve result is kept.
    return StreamEx.of(reference.multiResolve(false)).map(ResolveResult::getElement);
  }

  @Override
  protected @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getParameterValuesInner(@NotNull Function function, int argumentIndex) {
    // When the function has no parameter at that index, e.g. an extra argument past the declared
    // list, the result is an empty list.
    Parameter parameter = function.getParameter(argumentIndex);

    if (parameter != null) {
      return PhpArrayShapeEntriesIndex.getArrayShapes(function.getProject(), parameter);
    }

    return Collections.emptyList();
  }

  public static List<PhpShapeEntriesIndex.PhpShapeEntry> getChildrenValues(
    int depth, List<PhpShapeEntriesIndex.PhpShapeEntry> parentAccesses) {

    // Breadth-first walk: each pass replaces the whole queue with the children of the current
    // level, so afterwards it holds only the entries depth levels below the parents.
    Queue<PhpShapeEntriesIndex.PhpShapeEntry> queue = new ArrayDeque<>(parentAccesses);

    while (depth != 0 && !queue.isEmpty()) {
      int size = queue.size();
      for (int i = 0; i < size; i++) {
        PhpShapeEntriesIndex.PhpShapeEntry arrayShapeEntry = queue.poll();
        if (arrayShapeEntry != null) {
          queue.addAll(arrayShapeEntry.getChildren());
        }
      }

      --depth;
    }

    // Entries keyed by any expression are dropped. E.g. with depth 2 and parent a, whose children
    // are b and c, where b has child d and c has child e keyed by any expression: the queue goes
    // [b, c], then [d, e], and [d] is returned. Depth 0 returns the parents themselves, filtered
    // the same way.
    return ContainerUtil.filter(queue,shape -> !(shape.getKey() instanceof PhpAnyExpressionArgument));
  }

  @Override
  protected @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getParameterNestedArrayCreationValues(
    int depth, List<PhpShapeEntriesIndex.PhpShapeEntry> parentAccesses) {

    return getChildrenValues(depth, parentAccesses);
  }

  @Override
  protected @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getValuesInner(Function function) {
    // A function as such gives no entries here, only its parameters do.
    return Collections.emptyList();
  }

  @Override
  public @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getValues(Field field) {
    return Collections.emptyList();
  }
}

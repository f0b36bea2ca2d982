package com.jetbrains.php.completion;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpArrayShapesProvider;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpDocArrayShapeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * Completion of array-shape keys; walks nested shape entries down a chain of parent accesses.
 */
public final class PhpArrayShapeIndexCompletionProvider {
  /** The array shapes written in doc comments (@param array{...}). */
  private static final PhpArrayShapesProvider DOC_SHAPES = new PhpDocArrayShapeProvider() {};

  private PhpArrayShapeIndexCompletionProvider() {
  }

  /**
   * The array shapes declared for the parameter that the array literal is passed to, as an argument of a call or of
   * a new expression (then the constructor's); from the doc comment and the registered shape providers.
   */
  public static Collection<PhpShapeEntriesIndex.PhpShapeEntry> getArrayShapes(ArrayCreationExpression array) {
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> result = new ArrayList<>();
    if (!(array.getParent() instanceof ParameterList list)) return result;
    int index = List.of(list.getParameters()).indexOf(array);
    PsiElement call = list.getParent();
    PhpReference reference = call instanceof NewExpression newExpression ? newExpression.getClassReference()
                                                                         : call instanceof PhpReference r ? r : null;
    if (index < 0 || reference == null) return result;
    List<PhpArrayShapesProvider> providers = new ArrayList<>(PhpArrayShapesProvider.EP_NAME.getExtensionList());
    providers.add(DOC_SHAPES);
    for (PsiElement target : reference.resolveLocal()) {
      Function function = target instanceof PhpClass phpClass ? phpClass.getConstructor() : target instanceof Function f ? f : null;
      if (function == null) continue;
      for (PhpArrayShapesProvider provider : providers) {
        result.addAll(provider.getParameterValues(function, index));
      }
    }
    return result;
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

package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The array shapes declared for functions, their parameters and fields, found through references and, for methods
 * without one of their own, in the methods they override.
 */
public final class PhpArrayShapeRegistry extends PhpAttributesRegistryBase<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> {
  public static final PhpArrayShapeRegistry INSTANCE = new PhpArrayShapeRegistry();

  private PhpArrayShapeRegistry() {
  }

  @Override
  protected @NotNull List<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> getParameterValuesInner(@NotNull Function function,
                                                                                                 int parameterNumber) {
    return PhpArrayShapeEntriesIndex.getArrayShapes(function.getParameter(parameterNumber));
  }

  @Override
  protected @NotNull List<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> getValuesInner(Function function) {
    return PhpArrayShapeEntriesIndex.getArrayShapes(function);
  }

  @Override
  protected @NotNull List<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> getValues(Field field) {
    return PhpArrayShapeEntriesIndex.getArrayShapes(field);
  }
}

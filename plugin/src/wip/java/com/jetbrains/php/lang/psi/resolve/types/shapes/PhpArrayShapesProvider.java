package com.jetbrains.php.lang.psi.resolve.types.shapes;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpArrayShapeEntriesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpAttributesRegistryBase;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Array shape entries supplied through an extension point; subclasses say where the entries come
 * from.
 */
public abstract class PhpArrayShapesProvider extends PhpAttributesRegistryBase<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> {
  public static final ExtensionPointName<PhpArrayShapesProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.arrayShapesProvider");


  @Override
  protected Stream<? extends PsiElement> resolve(PhpReference reference) {
    // A reference used to construct an object resolves to the constructors, found with their
    // inherited ones, so the entries come from constructor parameters.
    if (ClassReferenceImpl.shouldResolveToConstructor(reference)) {
      return StreamEx.of(reference.resolveLocal()).select(PhpClassImpl.class)
        .flatMap(c -> PhpClassImpl.getConstructors(c, new HashSet<>()).getMethods().stream());
    }
    return StreamEx.of(reference.resolveLocal());
  }

  @Override
  protected <F> List<F> getFromFunctionHierarchyAware(Function base, java.util.function.Function<Function, List<F>> f) {
    // Only the given function is consulted; overridden or parent methods are not merged.
    return f.apply(base);
  }

  @Override
  public abstract @NotNull List<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> getValues(Field field);
}

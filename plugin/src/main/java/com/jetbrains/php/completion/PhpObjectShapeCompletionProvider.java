package com.jetbrains.php.completion;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpDocArrayShapeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Object shapes (object{a: int}) declared in doc comments, and the way from a field access down to the element whose
 * shape it reads.
 */
public final class PhpObjectShapeCompletionProvider {
  private PhpObjectShapeCompletionProvider() {
  }

  /**
   * The object shapes declared on a field (its @var, or the @property tag), a function (its @return) or a parameter.
   */
  public static @NotNull Collection<PhpShapeEntriesIndex.PhpShapeEntry> getObjectShapes(@NotNull PhpNamedElement element) {
    PhpDocTag tag = null;
    if (element instanceof PhpDocProperty) {
      tag = element.getParent() instanceof PhpDocTag parentTag ? parentTag : null;
    }
    else if (element instanceof Parameter parameter) {
      tag = parameter.getDocTag();
    }
    else if (element instanceof Field || element instanceof Function) {
      PhpDocComment comment = element.getDocComment();
      tag = comment == null ? null : element instanceof Field ? comment.getVarTag() : comment.getReturnTag();
    }
    return tag == null ? Collections.emptyList() : PhpDocArrayShapeProvider.getObjectShapesFromDoc(tag);
  }

  /**
   * Walks from the reference down its qualifiers ($a->b->c: c, then b, then $a) and returns the first qualifier that
   * is no field access, adding the names of the field accesses passed on the way, outermost first ("b"). The
   * reference itself is returned when it has no qualifier; null when a field access has no name.
   */
  public static @Nullable PsiElement findParent(@NotNull FieldReference reference,
                                                @NotNull ArrayDeque<PhpExpectedFunctionArgument> parentAccesses) {
    PsiElement current = reference;
    while (current instanceof FieldReference fieldReference) {
      PsiElement qualifier = fieldReference.getClassReference();
      if (qualifier == null) {
        return current;
      }
      if (qualifier instanceof FieldReference qualifierField) {
        String name = qualifierField.getName();
        if (name == null) {
          return null;
        }
        parentAccesses.addFirst(new PhpExpectedFunctionScalarArgument(name, 0, 0, null, false, "", false));
      }
      current = qualifier;
    }
    return current;
  }

  /**
   * The object shapes of what the element refers to (a variable's parameter, a field, a called function).
   */
  public static @NotNull Collection<PhpShapeEntriesIndex.PhpShapeEntry> getObjectShapesInner(@NotNull PsiElement element) {
    if (!(element instanceof PhpReference reference)) {
      return Collections.emptyList();
    }
    return StreamEx.of(reference.resolveLocal()).flatCollection(PhpObjectShapeCompletionProvider::getObjectShapes).toList();
  }
}

/*
 * Supplies element types for array accesses whose keys match a declared array shape. getType looks
 * up shape entries for the accessed reference through LOCAL_REGISTRY and adds the type of each
 * entry whose key matches the index. Entries keyed by a constant that must be inlined become
 * deferred signatures under this provider's key instead. complete later parses such a signature,
 * resolves the constant and takes the shape entries of its default value whose key equals the
 * index text; getBySignature returns null.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.attributes.PhpArrayKeyDoesNotMatchArrayShapeInspection;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpArrayShapeEntriesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpAttributesRegistryBase;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpConstantsArrayShapesDefaultValuesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionConstantArgument;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrayShapeTP implements PhpTypeProvider4 {
  public static final PhpAttributesRegistryBase<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> LOCAL_REGISTRY = new PhpLocalArrayShapeRegistry();

  /**
   * Reads shape entries straight from PhpArrayShapeEntriesIndex and resolves references only
   * locally, through resolveLocal.
   */
  private static class PhpLocalArrayShapeRegistry extends PhpAttributesRegistryBase<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> {
    @Override
    protected @NotNull List<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> getParameterValuesInner(@NotNull Function function, int parameterNumber) {
      return PhpArrayShapeEntriesIndex.getArrayShapes(function.getParameter(parameterNumber));
    }

    @Override
    protected @NotNull List<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> getValuesInner(Function method) {
      return PhpArrayShapeEntriesIndex.getArrayShapes(method);
    }

    @Override
    protected @NotNull List<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> getValues(Field field) {
      return PhpArrayShapeEntriesIndex.getArrayShapes(field);
    }

    @Override
    protected StreamEx<PsiElement> resolve(PhpReference node) {
      return StreamEx.of(node.resolveLocal());
    }

    @Override
    protected <F> List<F> getFromFunctionHierarchyAware(Function base, java.util.function.Function<Function, List<F>> f) {
      // Applies the lookup to the given function alone, without visiting other functions in its
      // hierarchy.
      return f.apply(base);
    }
  }

  @Override
  public char getKey() {
    return '\u9999';
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Only an access like $a['key'] qualifies: the accessed value must be a reference, and the
    // index must pass the inspection's possible-shape-key check.
    if (element instanceof ArrayAccessExpression aae) {
      PhpReference arrayAccessedExpressionReference = ObjectUtils.tryCast(aae.getValue(), PhpReference.class);
      ArrayIndex arrayIndex = aae.getIndex();
      PhpPsiElement key = arrayIndex != null ? arrayIndex.getValue() : null;
      if (arrayAccessedExpressionReference != null && PhpArrayKeyDoesNotMatchArrayShapeInspection.isPossibleArrayShapeIndex(key)) {
        // Once the access qualifies, the result is non-null even when no entry matches, unlike the
        // null returned for other elements.
        PhpType result = new PhpType();
        List<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> values = LOCAL_REGISTRY.getValues(arrayAccessedExpressionReference, true);
        for (PhpArrayShapeEntriesIndex.PhpArrayShapeEntry value : values) {
          PhpExpectedFunctionArgument expectedKey = value.getKey();
          if (PhpArrayShapeEntriesIndex.isConstantToBeInlined(value)) {
            // convert this shape entry to deferred shape entry
            String signingPart = expectedKey instanceof PhpExpectedFunctionConstantArgument ?
                                 PhpTypeSignatureKey.CONSTANT.sign((((PhpExpectedFunctionConstantArgument)expectedKey).getValue())) :
                                 PhpTypeSignatureKey.CLASS_CONSTANT.sign((expectedKey.getValue()));
            // Signature layout is "#" + key + signed constant + "." + index text; complete()
            // splits on the dot that ends the signed constant to recover both halves.
            result.add("#" + getKey() + signingPart + "." + key.getText());
          }
          else if (expectedKey.matches(key)) {
            // Entries whose key does not match the index contribute nothing.
            result.add(value.getType());
          }
        }
        return result;
      }
    }
    return null;
  }

  /**
   * A signature under the key that complete() of the shape providers reads later: the signatures of the parent, then
   * "." with the accessed name and the names of the accesses from the parent down to it. Null where the parent is no
   * reference or the name is missing.
   */
  public static @Nullable PhpType getPossibleEncodedShape(@NotNull PsiElement parent,
                                                          @Nullable String name,
                                                          @NotNull ArrayDeque<PhpExpectedFunctionArgument> parentAccesses,
                                                          @NotNull PhpCharBasedTypeKey key) {
    if (name == null || !(parent instanceof PhpReference reference) || reference.getSignatureParts().isEmpty()) {
      return null;
    }
    List<String> index = new ArrayList<>();
    // The accessed name comes first, then the parent access values in the deque's iteration order;
    // the wrapped list follows a dot appended to a copy of the parent's signature parts.
    index.add(name);
    parentAccesses.forEach(access -> index.add(access.getValue()));
    List<String> parts = new ArrayList<>(reference.getSignatureParts());
    parts.add("." + PhpParameterBasedTypeProvider.wrapTypes(index));
    return new PhpType().add(key.sign(PhpParameterBasedTypeProvider.wrapTypes(parts)));
  }

  @Override
  public @Nullable PhpType complete(String s, Project project) {
    // Expects the format produced by getType; the signed constant ("\FOO" or "\Foo::BAR") holds no
    // dot, so the split is on the first dot, leaving any dots in the index text intact.
    int idx = s.indexOf('.', 2);
    String constFQN = s.substring(2, idx);
    String index = s.substring(idx + 1);

    // Each resolved constant may yield several shape entries; only those whose key value equals
    // the index text are unioned, and no match gives an empty type.
    return PhpIndex.getInstance(project).getBySignature(constFQN).stream()
      .flatMap(psiElement -> PhpConstantsArrayShapesDefaultValuesIndex.shapes(project, psiElement))
      .filter(pair -> pair.getKey().getValue().equals(index))
      .map(PhpArrayShapeEntriesIndex.PhpArrayShapeEntry::getType)
      .collect(() -> new PhpType(), PhpType::add, PhpType::add);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String signature,
                                                              Set<String> visited,
                                                              int recursionLevel,
                                                              Project project) {
    return null;
  }
}

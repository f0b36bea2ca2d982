package com.jetbrains.php.lang.psi.resolve.types.shapes;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpAttributesRegistryBase;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Array shape entries supplied through an extension point; subclasses say where the entries come
 * from.
 */
public abstract class PhpArrayShapesProvider extends PhpAttributesRegistryBase<PhpShapeEntriesIndex.PhpShapeEntry> {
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
  public abstract @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getValues(Field field);

  /**
   * The entries for an array literal written depth levels deep inside an argument whose parameter has the given
   * entries; none unless a provider reads them.
   */
  protected @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getParameterNestedArrayCreationValues(
    int depth, List<PhpShapeEntriesIndex.PhpShapeEntry> parentAccesses) {
    return Collections.emptyList();
  }

  /**
   * A variable has the entries of the values assigned to it before it is read.
   */
  @Override
  public @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getValues(@Nullable PsiElement element, boolean resolveReferences) {
    if (element instanceof Variable variable) {
      PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
      if (instruction != null) {
        List<PhpShapeEntriesIndex.PhpShapeEntry> values = RecursionManager.doPreventingRecursion(
          variable, false, () -> new ArrayList<>(collectValuesFromAssignments(variable, instruction, new Ref<>(false), false)));
        return values != null ? values : Collections.emptyList();
      }
    }
    return super.getValues(element, resolveReferences);
  }

  /**
   * The entries of the values assigned to the variable on the flow paths that reach the access, the nearest assignment
   * on each path. Where the paths give different entries, ambiguous is set and, unless ambiguity is allowed, nothing
   * is returned; with ambiguity allowed the entries of all paths are returned.
   */
  protected Collection<PhpShapeEntriesIndex.PhpShapeEntry> collectValuesFromAssignments(Variable element,
                                                                                        PhpAccessVariableInstruction accessInstruction,
                                                                                        Ref<Boolean> ambiguous,
                                                                                        boolean allowAmbiguity) {
    List<List<PhpShapeEntriesIndex.PhpShapeEntry>> perPath = new ArrayList<>();
    PhpControlFlowUtil.processPredecessors(accessInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (!instruction.getAccess().isWrite() || !PhpLangUtil.equalsVariableNames(instruction.getVariableName(), element.getName())) {
          return true;
        }
        PsiElement anchor = instruction.getAnchor();
        PsiElement value = anchor != null && anchor.getParent() instanceof AssignmentExpression assignment && assignment.getVariable() == anchor
                           ? assignment.getValue() : null;
        perPath.add(getValuesFromAssignedValue(anchor instanceof Variable variable ? variable : null, value));
        return false;
      }
    });
    LinkedHashSet<PhpShapeEntriesIndex.PhpShapeEntry> result = new LinkedHashSet<>();
    for (List<PhpShapeEntriesIndex.PhpShapeEntry> entries : perPath) {
      if (!perPath.get(0).equals(entries)) ambiguous.set(true);
      result.addAll(entries);
    }
    return ambiguous.get() && !allowAmbiguity ? Collections.emptyList() : result;
  }

  /**
   * The entries of a value assigned to the variable (null where the assignment is not a plain one).
   */
  protected @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getValuesFromAssignedValue(@Nullable Variable variable, @Nullable PsiElement element) {
    return element == null ? Collections.emptyList() : getValues(element, true);
  }
}

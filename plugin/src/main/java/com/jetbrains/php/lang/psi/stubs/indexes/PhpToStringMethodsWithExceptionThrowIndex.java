/*
 * Builds a per-file index of the fully qualified names of classes whose `__toString` method has a
 * throw instruction in its control flow, and answers whether a given class uses such a method.
 * `collectValues` walks the file's top-level functions and keeps methods whose name matches
 * `__toString`. It passes each one through `hasThrowInstruction` and records the FQN of its
 * containing class. `hasToStringWithExceptionThrow` merges the indexed sets from the whole
 * project, then checks the `__toString` found on each class with the queried FQN against that
 * merged set.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpToStringMethodsWithExceptionThrowIndex extends PhpFlatCollectionIndexBase<Collection<String>> {
  @NonNls
  private static final ID<Boolean, Collection<String>> KEY = ID.create("php.to.string.methods.with.exception.throw");

  @Override
  protected Collection<String> collectValues(@NotNull PhpFile file) {
    // Collecting into a set collapses repeated FQNs within one file, and `nonNull` drops methods
    // that have no containing class.
    var result = PhpFuncGetArgUsageProvider.findTopLevelFunctions(file)
      .select(Method.class)
      .filter(method -> PhpLangUtil.equalsMethodNames(method.getNameCS(), "__toString"))
      .filter(PhpToStringMethodsWithExceptionThrowIndex::hasThrowInstruction)
      .map(Method::getContainingClass)
      .nonNull()
      .map(PhpClass::getFQN)
      .collect(Collectors.toSet());
    return result;
  }

  private static boolean hasThrowInstruction(Method method) {
    // A `Ref` is used because the anonymous processor cannot assign a local variable of the
    // enclosing method.
    final Ref<Boolean> res = new Ref<>(false);
    PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processThrowInstruction(PhpThrowInstruction instruction) {
        res.set(true);
        // Returning false stops the flow traversal, since one throw is enough to decide the
        // answer.
        return false;
      }
    });

    return res.get();
  }

  @Override
  public @NotNull ID<Boolean, Collection<String>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataExternalizer<Collection<String>> getValueExternalizer() {
    return PhpFunctionsAlwaysReturningBooleanValuesIndex.EXTERNALIZER;
  }

  public static boolean hasToStringWithExceptionThrow(Project project, @NotNull String classFQN) {
    // The merged set is rebuilt from every indexed file on each call.
    Collection<String> classFQNsWithExceptionThrow = getClassFQNsWithExceptionThrowFromToString(project);
    for (PhpClass aClass : PhpIndex.getInstance(project).getClassesByFQN(classFQN)) {
      Method toStringMethod = aClass.findMethodByName("__toString");
      PhpClass toStringContainingClass = toStringMethod != null ? toStringMethod.getContainingClass() : null;
      // The class that declares the found method is checked, not the queried class. For example,
      // if `__toString` of class `B` is found in class `A`, the membership test uses `A`'s FQN.
      if (toStringContainingClass != null &&
          classFQNsWithExceptionThrow.contains(toStringContainingClass.getFQN())) {
        return true;
      }
    }
    return false;
  }

  private static @NotNull Collection<String> getClassFQNsWithExceptionThrowFromToString(Project project) {
    Collection<String> classFQNsWithExceptionThrow = new HashSet<>();
    // The processor always returns true, so values from every file in the project scope are
    // merged.
    processValues(KEY, (file, value) -> {
      classFQNsWithExceptionThrow.addAll(value);
      return true;
    }, GlobalSearchScope.allScope(project));

    return classFQNsWithExceptionThrow;
  }

  private static @NotNull Collection<PhpClass> getSuperClasses(Project project, @NotNull String classFQN) {
    Collection<PhpClass> superClassesFQN = new HashSet<>();
    for (PhpClass aClass : PhpIndex.getInstance(project).getClassesByFQN(classFQN)) {
      // Every class registered under the same FQN is processed, and the set removes supertypes
      // reached more than once.
      PhpClassHierarchyUtils.processSuperClasses(aClass, true, true, given -> {
        superClassesFQN.add(given);
        return true;
      });
    }

    return superClassesFQN;
  }
}

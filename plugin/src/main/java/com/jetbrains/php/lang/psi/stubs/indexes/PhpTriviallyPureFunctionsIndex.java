/*
 * Builds a file-based index that maps a function's short name to the FQNs of functions judged
 * trivially pure, for lookup by name and FQN. A function qualifies only if `cannotBeTriviallyPure`
 * rejects nothing and no parameter may be callable. It must also take no by-reference parameters,
 * have a body beyond parameter default values, and contain no instruction anchor that
 * `PhpSideEffectDetector` flags. Finally, it must make no function, method or constructor call.
 * The indexer runs these checks per file. `isTriviallyPure(Project, Function)` reads the index
 * under the function's name and tests membership of its FQN. `canContainSideEffects` and
 * `canContainsSideEffect` are public, and their `global` flag relaxes the by-reference rule.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstructorCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.codeSmell.PhpParameterByRefIsNotUsedAsReferenceInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import gnu.trove.TIntIntHashMap;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpTriviallyPureFunctionsIndex extends FileBasedIndexExtension<String, Set<String>> {
  public static final @NotNull ID<String, Set<String>> KEY = ID.create("php.trivial.pure");
  private static final TIntIntHashMap EMPTY = new TIntIntHashMap();

  @Override
  public @NotNull ID<String, Set<String>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Set<String>, FileContent> getIndexer() {
    // Functions sharing a short name are merged with union. For example, `f` declared in
    // namespaces `A` and `B` yields the key "f" mapped to both FQNs.
    return inputData -> PhpFuncGetArgUsageProvider.findTopLevelFunctions(inputData.getPsiFile())
      .filter(PhpTriviallyPureFunctionsIndex::isTriviallyPure)
      .toMap(PhpNamedElement::getName,
             f -> Collections.singleton(f.getFQN()),
             ContainerUtil::union);
  }

  private static boolean isTriviallyPure(@NotNull Function function) {
    // The cheap exclusions run before the control-flow walk, which also sets `nonTrivial` whenever
    // a call is seen. Purity requires both that no side effect is found and that `nonTrivial`
    // stays false.
    if (cannotBeTriviallyPure(function)) {
      return false;
    }
    Ref<Boolean> nonTrivial = new Ref<>(false);
    return !canContainSideEffects(function, nonTrivial, false) && !nonTrivial.get();
  }

  public static boolean isTriviallyPure(@NotNull Project project, @NotNull Function function) {
    // The index is keyed by short name, so the FQN check is what picks out this particular
    // function among same-named ones.
    return FileBasedIndex.getInstance()
      .getValues(KEY, function.getName(), GlobalSearchScope.allScope(project))
      .stream()
      .anyMatch(s -> s.contains(function.getFQN()));
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Set<String>> getValueExternalizer() {
    return StringSetDataExternalizer.INSTANCE;
  }

  @Override
  public int getVersion() {
    // This must change whenever the indexer's output changes, so that stored values are rebuilt.
    return 13;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  public static boolean cannotBeTriviallyPure(Function f) {
    // Functions already carrying the pure attribute, PhpDoc methods and abstract methods are never
    // indexed.
    return PhpSideEffectDetector.hasPureAttribute(f) ||
           f instanceof PhpDocMethod ||
           f instanceof Method && ((Method)f).isAbstract();
  }

  public static boolean canContainSideEffects(Function f, Ref<@NotNull Boolean> nonTrivial, boolean global) {
    // A parameter whose type intersects callable means the function might invoke caller-supplied
    // code, so it is treated as side-effecting.
    if (ContainerUtil.exists(f.getParameters(), p -> PhpType.intersects(p.getType(), PhpType.CALLABLE))) {
      return true;
    }
    // The `empty` flag starts true and is cleared by the first anchored instruction outside a
    // parameter default value.
    return canContainsSideEffect(f, nonTrivial, new Ref<>(true), global);
  }

  public static boolean canContainsSideEffect(Function f,
                                              Ref<Boolean> nonTrivial,
                                              Ref<@NotNull Boolean> empty,
                                              boolean global) {
    Parameter[] parameters = f.getParameters();
    var parameterRefsByName = PhpParameterByRefIsNotUsedAsReferenceInspection.getParametersByRefNames(parameters, EMPTY);
    // Outside global mode, any by-reference parameter counts as a side effect. In global mode, it
    // counts only if some of them are used as references. For example, with two by-reference
    // parameters of which one is unused as a reference, 1 differs from 2, so the result is true.
    if (!parameterRefsByName.isEmpty() &&
        (!global || PhpParameterByRefIsNotUsedAsReferenceInspection.getUnusedAsRefParameters(f, parameterRefsByName).size() !=
         parameterRefsByName.size())) {
      return true;
    }
    final Ref<Boolean> canContainSideEffect = new Ref<>(false);
    PhpControlFlow flow = f.getControlFlow();
    // With no instructions at all the result is false. A flow whose only anchored instructions lie
    // in default values instead returns true through `empty`.
    if (flow.getInstructions().length == 0) {
      return false;
    }
    PhpControlFlowUtil.processSuccessors(flow.getEntryPoint(), false,
                                         new PhpInstructionProcessor() {

                                           @Override
                                           public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
                                             // Calls do not stop the walk. They only mark the
                                             // function as non-trivial and then get default
                                             // processing.
                                             nonTrivial.set(true);
                                             return super.processPhpCallInstruction(instruction);
                                           }

                                           @Override
                                           public boolean processConstructorCallInstruction(PhpConstructorCallInstruction instruction) {
                                             nonTrivial.set(true);
                                             return super.processConstructorCallInstruction(instruction);
                                           }

                                           @Override
                                           public boolean processInstruction(PhpInstruction instruction) {
                                             final PsiElement anchor = instruction.getAnchor();

                                             // Instructions without a PSI anchor cannot be checked
                                             // and are skipped.
                                             if (anchor == null) return true;

                                             // anything besides parameter default values makes the body non-empty
                                             if (empty.get() && !PhpPsiUtil.isOfType(anchor.getParent(), PhpElementTypes.PARAMETER_DEFAULT_VALUE)) empty.set(false);

                                             if (PhpSideEffectDetector.canContainSideEffect(anchor, global, false)) {
                                               canContainSideEffect.set(true);
                                               // The first anchor that may cause a side effect ends
                                               // the traversal.
                                               return false;
                                             }

                                             return true;
                                           }


                                           @Override
                                           public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
                                             // Returning true lets the walk continue past exit
                                             // points.
                                             return true;
                                           }
                                         });

    // An empty body is reported as possibly side-effecting, which keeps empty functions out of the
    // index.
    return empty.get() || canContainSideEffect.get();
  }
}

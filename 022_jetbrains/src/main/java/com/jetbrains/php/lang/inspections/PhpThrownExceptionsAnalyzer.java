/*
 * Collects the exception types a PHP function can let escape, by walking its control flow backward
 * from the exit point and keeping thrown types that no enclosing catch accepts. Each call
 * instruction resolves its callee and analyzes it recursively with a child analyzer, up to a depth
 * limit. All analyzers in one run share a single map from callee to its escaping types, which both
 * caches results and stops endless recursion. Flags can drop types convertible to RuntimeException
 * or LogicException. The static entry points turn the result into an array or into sorted display
 * names.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocMissingThrowsInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpThrownExceptionsAnalyzer extends PhpInstructionProcessor {
  /**
   * Serves both as the default depth limit and as the level of the top-level analyzer, so with the
   * default only the analyzed function's direct callees are expanded.
   */
  public static final int DEFAULT_MAX_CALL_TREE_ANALYSIS_LEVEL = 1;
  public static final PhpType RUNTIME_EXCEPTION_TYPE = new PhpType().add("\\RuntimeException");
  public static final PhpType LOGIC_EXCEPTION_TYPE = new PhpType().add("\\LogicException");
  /**
   * Shared placeholder returned for doc-declared methods and stored for a callee while its
   * analysis is running; the shown code only reads it.
   */
  static final Set<PhpType> EMPTY_SET = new THashSet<PhpType>();
  final Set<PhpType> myExceptionClasses = new THashSet<PhpType>();
  /**
   * Created by the top-level analyzer and passed unchanged to every child, so a callee analyzed
   * once is reused across the whole call tree.
   */
  final Map<Function, Set<PhpType>> myCalleeExceptionMap;
  final Project myProject;
  /**
   * Depth of this analyzer in the call tree: 1 at the top and one more for each nested callee.
   */
  final int myLevel;
  final int myMaxLevels;
  private final boolean myIgnoreRuntimeExceptions;
  private final boolean myIgnoreLogicExceptions;

  private PhpThrownExceptionsAnalyzer(@NotNull Project project,
                                      @Nullable PhpThrownExceptionsAnalyzer parentAnalyzer,
                                      int maxLevels,
                                      boolean ignoreRuntimeExceptions,
                                      boolean ignoreLogicExceptions) {
    myProject = project;
    myCalleeExceptionMap = parentAnalyzer != null ? parentAnalyzer.getCalleeExceptionMap() : new THashMap<Function, Set<PhpType>>();
    myLevel = parentAnalyzer != null ? parentAnalyzer.getLevel() + 1 : DEFAULT_MAX_CALL_TREE_ANALYSIS_LEVEL;
    myMaxLevels = maxLevels;
    myIgnoreRuntimeExceptions = ignoreRuntimeExceptions;
    myIgnoreLogicExceptions = ignoreLogicExceptions;
  }

  @Override
  public boolean processThrowInstruction(PhpThrowInstruction instruction) {
    // For a method-call argument, the call's return type is made global relative to the argument's
    // location; any other argument is passed to PhpType.add as it is.
    PhpType exceptionClass = new PhpType();
    PsiElement throwArg = instruction.getArgument();
    if (throwArg instanceof MethodReference) {
      exceptionClass.add(((MethodReference)throwArg).getType().globalLocationAware(throwArg));
    }
    else {
      exceptionClass.add(throwArg);
    }

    // An empty type means nothing could be inferred and is skipped; otherwise the type is kept
    // unless the flags filter it or a catch enclosing this throw accepts it.
    if (!exceptionClass.isEmpty() && !isIgnored(exceptionClass) && !isExceptionCaught(exceptionClass, instruction.getCatchTargets())) {
      myExceptionClasses.add(exceptionClass);
    }
    // Returning true keeps the backward walk going, so every reachable throw and call is visited.
    return true;
  }

  @Override
  public boolean processInstruction(PhpInstruction instruction) {
    // Calls are expanded only while this level is within the limit: with maxLevels 1 the top
    // analyzer (level 1) expands its callees, but their analyzers (level 2) count only their own
    // throws.
    if (instruction instanceof PhpCallInstruction && myLevel <= myMaxLevels) {
      FunctionReference calleeRef = ((PhpCallInstruction)instruction).getFunctionReference();
      PsiElement resolved = calleeRef.resolve();
      if (resolved instanceof Function) {
        Function callee = (Function)resolved;
        if (!myCalleeExceptionMap.containsKey(callee)) {
          // The placeholder is stored before the analysis, so a recursive or mutually recursive
          // call that reaches this callee again finds it present and contributes nothing instead
          // of recursing forever.
          myCalleeExceptionMap.put(callee, EMPTY_SET);
          myCalleeExceptionMap.put(callee, getExceptionClassesInternal(callee, myProject, this, myMaxLevels,
                                                                       myIgnoreRuntimeExceptions, myIgnoreLogicExceptions));
        }
        // Cached callee results are filtered again against this call site's own catch blocks,
        // because the same callee may be called both inside and outside try blocks.
        for (PhpType calleeException : myCalleeExceptionMap.get(callee)) {
          if (!isIgnored(calleeException) && !isExceptionCaught(calleeException, ((PhpCallInstruction)instruction).getCatchTargets())) {
            myExceptionClasses.add(calleeException);
          }
        }
      }
    }

    return true;
  }

  /**
   * A catch target's successors include the catch-condition instructions of its catch clauses; the
   * type counts as caught when any declared catch type is convertible from it according to the
   * project index.
   */
  private boolean isExceptionCaught(PhpType exceptionClass, Collection<PhpHostInstruction> catchTargets) {
    for (PhpHostInstruction host : catchTargets) {
      for (PhpInstruction successor : host.getSuccessors()) {
        if (successor instanceof PhpCatchConditionInstruction) {
          ClassReference classRef = ((PhpCatchConditionInstruction)successor).getExceptionType();
          if (classRef != null && classRef.getType().isConvertibleFrom(exceptionClass, PhpIndex.getInstance(myProject))) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Returns the live set, not a copy; it is complete only after the control-flow walk has
   * finished.
   */
  public Set<PhpType> getExceptionClasses() {
    return myExceptionClasses;
  }

  public Map<Function, Set<PhpType>> getCalleeExceptionMap() {
    return myCalleeExceptionMap;
  }

  public int getLevel() {
    return myLevel;
  }

  /**
   * Analyzes the function with no parent, so the run starts a fresh callee map at level 1.
   */
  public static PhpType[] getExceptionClasses(@NotNull Function function,
                                              @NotNull Project project,
                                              int maxLevels,
                                              boolean ignoreRuntimeExceptions, 
                                              boolean ignoreLogicExceptions) {
    final Set<PhpType> exceptionClasses = getExceptionClassesInternal(function, project, null, maxLevels, ignoreRuntimeExceptions, ignoreLogicExceptions);
    return exceptionClasses.toArray(new PhpType[exceptionClasses.size()]);
  }

  private static Set<PhpType> getExceptionClassesInternal(@NotNull Function function,
                                                          @NotNull Project project,
                                                          @Nullable PhpThrownExceptionsAnalyzer parentAnalyzer,
                                                          int maxLevels,
                                                          boolean ignoreRuntimeExceptions,
                                                          boolean ignoreLogicExceptions) {
    // Methods declared only in PHPDoc have no body to walk, so they contribute no exceptions.
    if (function instanceof PhpDocMethod) {
      return EMPTY_SET;
    }

    PhpThrownExceptionsAnalyzer analyzer = new PhpThrownExceptionsAnalyzer(project, parentAnalyzer, maxLevels, ignoreRuntimeExceptions,
                                                                            ignoreLogicExceptions);
    // Walking predecessors from the exit point visits the instructions that can lead to leaving
    // the function, and each one is sent to this analyzer's process methods.
    PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(function.getControlFlow().getExitPoint(), false, analyzer);
    return analyzer.getExceptionClasses();
  }

  private static Set<String> getDistinctExceptionNames(@NotNull Function function,
                                                       @NotNull Project project,
                                                       int maxLevels,
                                                       boolean ignoreRuntimeExceptions,
                                                       boolean ignoreLogicExceptions) {
    // A PhpType can hold several type names; each name is rendered on its own, relative to the
    // namespace and imports visible at the function, and the TreeSet removes duplicates and sorts
    // the names.
    final PhpType[] rawTypes = getExceptionClasses(function, project, maxLevels, ignoreRuntimeExceptions, ignoreLogicExceptions);
    final Set<String> exceptionNames = new TreeSet<String>();
    for (PhpType rawType : rawTypes) {
      for (String typeName : rawType.getTypes()) {
        final PhpPsiElement nsScope = PhpCodeInsightUtil.findScopeForUseOperator(function);
        final String exceptionName = PhpDocUtil.getTypePresentation(project, new PhpType().add(typeName), nsScope);
        exceptionNames.add(exceptionName);
      }
    }
    return exceptionNames;
  }

  public static Set<String> getDistinctExceptionNames(@NotNull Function function, @NotNull Project project) {
    // Both categories are ignored unless the current profile's missing-throws inspection settings
    // say otherwise.
    boolean ignoreRuntimeExceptions = true;
    boolean ignoreLogicExceptions = true;
    PhpDocMissingThrowsInspection inspection = PhpDocMissingThrowsInspection.getProfileInstanceFor(function);
    if (inspection != null) {
      ignoreRuntimeExceptions = inspection.IGNORE_RUNTIME_EXCEPTIONS;
      ignoreLogicExceptions = inspection.IGNORE_LOGIC_EXCEPTIONS;
    }

    return getDistinctExceptionNames(function, project, DEFAULT_MAX_CALL_TREE_ANALYSIS_LEVEL, ignoreRuntimeExceptions,
                                     ignoreLogicExceptions);
  }


  /**
   * True when the type is convertible to RuntimeException and that flag is on, or convertible to
   * LogicException and that flag is on, so subclasses of either are filtered as well.
   */
  public boolean isIgnored(@NotNull PhpType exceptionClass) {
    final PhpIndex index = PhpIndex.getInstance(myProject);
    return myIgnoreRuntimeExceptions && RUNTIME_EXCEPTION_TYPE.isConvertibleFrom(exceptionClass, index)
           || myIgnoreLogicExceptions && LOGIC_EXCEPTION_TYPE.isConvertibleFrom(exceptionClass, index);
  }
}

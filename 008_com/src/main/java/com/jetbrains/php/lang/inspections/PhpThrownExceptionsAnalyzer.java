/*
 * Collects the exception types that a PHP function can let escape. It walks the function's control
 * flow backwards from the exit point, gathering throw instructions and, up to a depth limit, the
 * exceptions of resolved callees. Each callee gets its own nested analyzer that shares the
 * parent's callee-to-exceptions map, so within one top-level request each callee is analyzed only
 * once, and a placeholder entry cuts recursion. Exceptions matched by an enclosing catch clause,
 * or convertible to RuntimeException or LogicException when those flags are set, are dropped. The
 * static entry points return the result either as an array or as sorted type names presented
 * relative to the function's namespace scope.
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
   * With depth 1 only the top-level analyzer (level 1) follows calls; callee analyzers run at
   * level 2 and so record only their own direct throws.
   */
  public static final int DEFAULT_MAX_CALL_TREE_ANALYSIS_LEVEL = 1;

  public static final PhpType RUNTIME_EXCEPTION_TYPE = new PhpType().add("\\RuntimeException");
  public static final PhpType LOGIC_EXCEPTION_TYPE = new PhpType().add("\\LogicException");
  public static final String BASE_EXCEPTION_TYPE_STR = "\\Exception";

  /**
   * Shared empty result, used both as the recursion placeholder and for doc-declared methods; the
   * shown code only reads it, never adds to it.
   */
  static final Set<PhpType> EMPTY_SET = new THashSet<PhpType>();
  final Set<PhpType> myExceptionClasses = new THashSet<PhpType>();
  /**
   * Shared by the whole analyzer tree of one top-level call; each value is the set of exceptions
   * that escape that callee.
   */
  final Map<Function, Set<PhpType>> myCalleeExceptionMap;
  final Project myProject;
  final int myLevel;
  final int myMaxLevels;
  private final boolean myIgnoreRuntimeExceptions;
  private final boolean myIgnoreLogicExceptions;

  private PhpThrownExceptionsAnalyzer(@NotNull Project project, @Nullable PhpThrownExceptionsAnalyzer parentAnalyzer, int maxLevels,
                                      boolean ignoreRuntimeExceptions, boolean ignoreLogicExceptions) {
    myProject = project;
    // A child analyzer reuses its parent's cache and sits one level deeper, which is what
    // eventually stops call following.
    myCalleeExceptionMap = parentAnalyzer != null ? parentAnalyzer.getCalleeExceptionMap() : new THashMap<Function, Set<PhpType>>();
    myLevel = parentAnalyzer != null ? parentAnalyzer.getLevel() + 1 : 1;
    myMaxLevels = maxLevels;
    myIgnoreRuntimeExceptions = ignoreRuntimeExceptions;
    myIgnoreLogicExceptions = ignoreLogicExceptions;
  }

  @Override
  public boolean processThrowInstruction(PhpThrowInstruction i) {
    PhpType exceptionClass = new PhpType();
    PsiElement throwArg = i.getArgument();
    // For a thrown call such as `throw makeError()`, the call's return type is made global
    // relative to the throw site; any other expression contributes its own type.
    if (throwArg instanceof MethodReference) {
      exceptionClass.add(((MethodReference)throwArg).getType().globalLocationAware(throwArg));
    } else {
      exceptionClass.add(throwArg);
    }

    Set<String> subTypes = exceptionClass.getTypes();
    for (String subTypeStr : subTypes) {

      PhpType subType = new PhpType().add(subTypeStr);
      // The && binds before ||, so a plain \Exception is skipped only when other types come with
      // it. For example, {\Exception, \FooException} keeps only \FooException, while a lone
      // \Exception is kept.
      if (BASE_EXCEPTION_TYPE_STR.equals(subTypeStr) && subTypes.size() != 1 || isIgnored(subType)) {
        continue;
      }
      // Only throws that no surrounding catch handles are recorded.
      if (!isExceptionCaught(subType, i.getCatchTargets())) {
        myExceptionClasses.add(subType);
      }
    }

    return true;
  }

  @Override
  public boolean processInstruction(PhpInstruction i) {
    if (i instanceof PhpCallInstruction && myLevel <= myMaxLevels) {
      FunctionReference calleeRef = ((PhpCallInstruction)i).getFunctionReference();
      PsiElement resolved = calleeRef.resolve();
      if (resolved instanceof Function) {
        Function callee = (Function)resolved;

        // avoid function recursive calls by adding placeholder not to process it second call
        if (!myCalleeExceptionMap.containsKey(callee)) {
          // The placeholder goes in before the analysis, so a recursive call that reaches this
          // callee again sees containsKey true and uses the empty set instead of recursing
          // forever.
          myCalleeExceptionMap.put(callee, EMPTY_SET);
          myCalleeExceptionMap.put(callee, getExceptionClassesInternal(callee, myProject, this, myMaxLevels, myIgnoreRuntimeExceptions,
                                                                       myIgnoreLogicExceptions));
        }
        // The cached set is filtered again at every call site, because each call site can sit
        // inside different catch blocks.
        for (PhpType calleeException : myCalleeExceptionMap.get(callee)) {
          if (!isIgnored(calleeException)) {
            if (!isExceptionCaught(calleeException, ((PhpCallInstruction)i).getCatchTargets())) {
              myExceptionClasses.add(calleeException);
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * An exception counts as caught when a catch-condition successor of any catch target names a
   * type convertible from it, meaning the same class or a supertype.
   */
  private boolean isExceptionCaught(PhpType exceptionClass, Collection<PhpHostInstruction> catchTargets) {
    for (PhpHostInstruction host : catchTargets) {
      for (PhpInstruction successor : host.getSuccessors()) {
        if (successor instanceof PhpCatchConditionInstruction) {
          ClassReference classRef = ((PhpCatchConditionInstruction)successor).getExceptionType();
          if (classRef != null && classRef.getType()
                                             .isConvertibleFrom(exceptionClass, PhpIndex.getInstance(myProject))) {
            return true;
          }
        }
      }
    }
    return false;
  }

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
   * Each call starts a fresh cache, so callee results never outlive one request.
   */
  public static PhpType[] getExceptionClasses(@NotNull Function function, @NotNull Project project, int maxLevels,
                                              boolean ignoreRuntimeExceptions, boolean ignoreLogicExceptions) {
    Set<PhpType> exceptionClasses = getExceptionClassesInternal(function, project, null, maxLevels, ignoreRuntimeExceptions, ignoreLogicExceptions);
    return exceptionClasses.toArray(new PhpType[exceptionClasses.size()]);
  }

  private static Set<PhpType> getExceptionClassesInternal(@NotNull Function function,
                                                          @NotNull Project project,
                                                          @Nullable PhpThrownExceptionsAnalyzer parentAnalyzer,
                                                          int maxLevels,
                                                          boolean ignoreRuntimeExceptions,
                                                          boolean ignoreLogicExceptions) {
    // Methods declared only in a doc comment have no body or control flow to walk.
    if (function instanceof PhpDocMethod) {
      return EMPTY_SET;
    }
    PhpThrownExceptionsAnalyzer analyzer = new PhpThrownExceptionsAnalyzer(project, parentAnalyzer, maxLevels, ignoreRuntimeExceptions,
                                                                           ignoreLogicExceptions);
    // Walking predecessors from the exit point reaches the throws and calls that lead out of the
    // function, and the callbacks above fill the analyzer's set.
    PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(function.getControlFlow().getExitPoint(), false, analyzer);
    return analyzer.getExceptionClasses();
  }

  private static Set<String> getDistinctExceptionNames(@NotNull Function function, @NotNull Project project, int maxLevels,
                                                       boolean ignoreRuntimeExceptions, boolean ignoreLogicExceptions) {
    PhpType[] rawTypes = getExceptionClasses(function, project, maxLevels, ignoreRuntimeExceptions, ignoreLogicExceptions);

    // A TreeSet gives sorted output and merges distinct types that present under the same name.
    Set<String> exceptionNames = new TreeSet<String>();

    for (PhpType rawType : rawTypes) {
      for (String typeName : rawType.getTypes()) {
        PhpPsiElement nsScope = PhpCodeInsightUtil.findScopeForUseOperator(function);
        // Names are shortened according to the use-import scope around the function.
        String exceptionName = PhpDocUtil.getTypePresentation(project, new PhpType().add(typeName), nsScope);
        exceptionNames.add(exceptionName);
      }
    }
    return exceptionNames;
  }

  public static Set<String> getDistinctExceptionNames(@NotNull Function function, @NotNull Project project) {
    // When no inspection instance is found for the function's profile, both exception families are
    // ignored by default.
    boolean ignoreRuntimeExceptions = true;
    boolean ignoreLogicExceptions = true;
    PhpDocMissingThrowsInspection inspection = PhpDocMissingThrowsInspection.getProfileInstanceFor(function);
    if (inspection != null) {
      ignoreRuntimeExceptions = inspection.IGNORE_RUNTIME_EXCEPTIONS;
      ignoreLogicExceptions = inspection.IGNORE_LOGIC_EXCEPTIONS;
    }
    return getDistinctExceptionNames(function, project, DEFAULT_MAX_CALL_TREE_ANALYSIS_LEVEL, ignoreRuntimeExceptions, ignoreLogicExceptions);
  }

  /**
   * Returns true when the matching flag is on and the exception is RuntimeException or
   * LogicException or a subclass of either.
   */
  public boolean isIgnored(@NotNull PhpType exceptionClass) {
    PhpIndex index = PhpIndex.getInstance(myProject);
    return myIgnoreRuntimeExceptions && RUNTIME_EXCEPTION_TYPE.isConvertibleFrom(exceptionClass, index) ||
           myIgnoreLogicExceptions && LOGIC_EXCEPTION_TYPE.isConvertibleFrom(exceptionClass, index);
  }
}

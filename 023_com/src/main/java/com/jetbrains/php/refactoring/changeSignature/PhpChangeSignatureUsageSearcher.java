/*
 * Collects every usage a PHP change-signature refactoring must rewrite: call sites of the changed
 * function and of each method overriding it, plus one declaration usage per such function,
 * repeated for every function the change propagates to. findUsages builds a FindProcessor whose
 * accept turns each found reference into a call usage, and hands it to processAllUsages, which
 * picks the search path. A nameless function is traced by walking control flow from the variable
 * it is assigned to, while a named one gets a project-scope reference search over itself and its
 * overriders. The static hierarchy helpers answer related questions about super methods,
 * overriders and whether a function belongs to the goal method.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor.FunctionBodyUsageInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor.FunctionCallUsageInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor.FunctionDeclarationUsageInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor.FunctionPropagationCallUsageInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor.FunctionPropagationDeclarationUsageInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureUsageSearcher {
  /**
   * Matches array-value PSI nodes; getVariableFromAssignment uses it both to find which slot of an
   * array literal holds the element and to count the slots.
   */
  private static final Condition<PsiElement> ARRAY_VALUE = element -> PhpPsiUtil.isOfType(element, PhpElementTypes.ARRAY_VALUE);

  /**
   * Supplies the goal method, the propagation set and the constructor flag, and is handed on to
   * each call and body usage.
   */
  private final PhpChangeInfo myChangeInfo;

  public PhpChangeSignatureUsageSearcher(PhpChangeInfo changeInfo) {
    myChangeInfo = changeInfo;
  }

  public @NotNull UsageInfo[] findUsages() {
    final Function method = myChangeInfo.getMethod();
    if (method == null) {
      return UsageInfo.EMPTY_ARRAY;
    }
    // The goal method's own usages come first and are not marked as propagation usages.
    final List<UsageInfo> result = findUsages(method, false);
    final Set<Function> propagation = myChangeInfo.getFunctionsToPropagation();
    for (Function function : propagation) {
      // For a non-constructor change, a propagated function that is the goal method or overrides
      // it is skipped, because the goal search already covered it through getOverridingMembers;
      // for constructors every propagated function is searched.
      if (!myChangeInfo.isConstructor() && isReferenceFromGoalMethod(function, method)) {
        continue;
      }
      result.addAll(findUsages(function, true));
    }

    final UsageInfo[] usageInfos = result.toArray(UsageInfo.EMPTY_ARRAY);
    // Separate searches can reach the same reference, so repeated usages are dropped before
    // returning.
    return UsageViewUtil.removeDuplicatedUsages(usageInfos);
  }

  private @NotNull List<UsageInfo> findUsages(@NotNull final Function function, final boolean isPropagationUsage) {
    List<UsageInfo> usages = new ArrayList<>();
    // The finder only collects: accept records a usage and returns false, so the FindProcessor
    // never reports a match and never stops the search.
    CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        if (reference instanceof FunctionReference) {
          usages.add(constructCallUsageInfo((FunctionReference)reference, myChangeInfo, isPropagationUsage));
        }
        else if (reference instanceof ClassReference) {
          // A class reference matters only as the class name of a `new` expression, and the
          // NewExpression is the parameter owner to rewrite.
          final PsiElement parent = ((ClassReference)reference).getParent();
          if (parent instanceof NewExpression) {
            usages.add(constructCallUsageInfo((NewExpression)parent, myChangeInfo, isPropagationUsage));
          }
        }
        else if (reference instanceof Variable) {
          // A variable is a call only when it is the callee, as in `$f(1)` for a closure held in
          // `$f`.
          final PsiElement parent = ((Variable)reference).getParent();
          if (parent instanceof FunctionReference) {
            usages.add(constructCallUsageInfo((FunctionReference)parent, myChangeInfo, isPropagationUsage));
          }
        }
        return false;
      }
    };
    // The returned functions are the ones whose declarations change; each gets a declaration usage
    // after the call usages.
    final Collection<Function> allFunctions = processAllUsages(function, myChangeInfo.isConstructor(), finder);
    for (Function curFunction : allFunctions) {
      usages.add(constructDeclarationUsageInfo(curFunction, isPropagationUsage));
    }
    return usages;
  }

  /**
   * Propagated functions always get a propagation declaration. Abstract methods of abstract classes
   * get a declaration-only usage. Everything else gets a body usage.
   */
  private @NotNull PhpChangeSignatureUsageInfo constructDeclarationUsageInfo(@NotNull Function function, boolean isPropagationUsage) {
    if (isPropagationUsage) {
      return new FunctionPropagationDeclarationUsageInfo(function);
    }
    if (function instanceof Method) {
      PhpClass clazz = ((Method)function).getContainingClass();
      if (clazz != null && clazz.isAbstract() && ((Method)function).isAbstract()) {
        return new FunctionDeclarationUsageInfo(function);
      }
    }
    return new FunctionBodyUsageInfo(function, myChangeInfo);
  }

  /**
   * Picks the propagation or the plain call usage for one call site; public so other code can
   * build the same usage for a single call.
   */
  public static @NotNull PhpChangeSignatureUsageInfo constructCallUsageInfo(@NotNull ParameterListOwner parameterOwner,
                                                                            @NotNull PhpChangeInfo changeInfo,
                                                                            boolean isPropagationUsage) {
    if (isPropagationUsage) {
      return new FunctionPropagationCallUsageInfo(parameterOwner, changeInfo);
    }
    return new FunctionCallUsageInfo(parameterOwner, changeInfo);
  }

  public static @NotNull Collection<Function> processAllUsages(
    @NotNull Function rootFunction,
    boolean isConstructor,
    @NotNull CommonProcessors.FindProcessor<PsiReference> finder) {

    // A nameless function cannot be found by reference search, so its calls are traced through the
    // variable it is assigned to.
    if (StringUtil.isEmpty(rootFunction.getName())) {
      final PhpPsiElement variable = getVariableFromAssignment(rootFunction);
      if (variable instanceof Variable) {
        final PhpAccessVariableInstruction assignmentInstruction =
          PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
        // The assigned variable is expected to have a control-flow access instruction.
        assert assignmentInstruction != null;
        // Walks instructions after the assignment; each access to the same variable name goes to
        // the finder. For `$f = function($a){}; $f(1); $f = null; $f(2);` the walk feeds `$f(1)`,
        // then stops at the reassignment, so `$f(2)` is never seen.
        PhpControlFlowUtil.processSuccessors(assignmentInstruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            if (PhpLangUtil.equalsVariableNames(((Variable)variable).getNameCS(), instruction.getVariableName())) {
              if (instruction.getAccess().isWrite()) {
                // break processing
                return false;
              }
              // The finder's Variable branch keeps this access only when it is the callee of a
              // call.
              finder.process((PsiReference)instruction.getAnchor());
            }
            return true;
          }
        });
      }

      // Only the nameless function itself gets a declaration usage.
      return Collections.singleton(rootFunction);
    }

    // Searching the project scope leaves code outside the project untouched.
    GlobalSearchScope scope = GlobalSearchScope.projectScope(rootFunction.getProject());
    // The collection always includes the root function.
    final Collection<Function> overridingFunctions = getOverridingMembers(rootFunction, isConstructor);
    for (Function function : overridingFunctions) {
      ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(function, scope, false);
      ReferencesSearch.search(searchParameters).forEach(finder);
    }
    return overridingFunctions;
  }

  /**
   * Finds the nearest enclosing assignment, excluding the element itself. For `[$a, $b] = [fn1,
   * fn2]` with the element inside the second value, the index is 1 and `$b` is returned; null when
   * the variable and value counts differ.
   */
  public static @Nullable PhpPsiElement getVariableFromAssignment(@NotNull PsiElement element) {
    AssignmentExpression assignment = (AssignmentExpression)PhpPsiUtil.getParentByCondition(element, true, AssignmentExpression.INSTANCEOF);
    if (assignment instanceof MultiassignmentExpression) {
      PsiElement value = PhpPsiUtil.getParentByCondition(element, ARRAY_VALUE);
      if (value != null) {
        PsiElement arrayCreation = value.getParent();
        if (arrayCreation instanceof ArrayCreationExpression) {
          List<PsiElement> values = PhpPsiUtil.getChildren(arrayCreation, ARRAY_VALUE);
          int index = values.indexOf(value);
          if (index != -1) {
            List<PhpPsiElement> variables = ((MultiassignmentExpression)assignment).getVariables();
            return variables.size() == values.size() ? variables.get(index) : null;
          }
        }
      }
    }
    // Plain assignments, and multiassignments where no matching slot was found, fall back to the
    // assignment's variable.
    return assignment == null ? null : assignment.getVariable();
  }

  /**
   * Returns null for constructors. Otherwise both Refs hold the last interface method and last
   * class method reported by processSuperMembers, each callback returning true to continue.
   */
  public static @Nullable Function findDeepestSuperMethod(@NotNull Method method, boolean isConstructor) {
    if (isConstructor) {
      return null;
    }
    final Ref<Method> refBaseClass = new Ref<>();
    Ref<Method> refInterface = new Ref<>();
    PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect = (classMember, subClass, baseClass) -> {
      if (classMember instanceof Method) {
        boolean isInterface = baseClass.isInterface();
        if (isInterface && !isConstructor) {
          refInterface.set((Method)classMember);
        }
        if (!isInterface) {
          refBaseClass.set((Method)classMember);
        }
        return true;
      }
      return false;
    };
    PhpClassHierarchyUtils.processSuperMembers(method, collect);
    // When a class method was found, the search continues upward from it.
    if (!refBaseClass.isNull() && !isConstructor) {
      return getDeepestInterfaceMethod(refBaseClass.get());
    }
    // With no class method this is the last interface method, or null if the method has no super
    // method.
    return refBaseClass.isNull() ? refInterface.get() : refBaseClass.get();
  }

  private static @NotNull Function getDeepestInterfaceMethod(@NotNull Method baseMethod) {
    final Ref<Method> refBaseInterface = new Ref<>();
    
    // Keeps the last method reported among baseMethod's super members, whatever kind of class
    // declares it.
    PhpClassHierarchyUtils.processSuperMembers(baseMethod, (classMember, subClass, baseClass) -> {
      if (classMember instanceof Method) {
        refBaseInterface.set((Method)classMember);
        return true;
      }
      return false;
    });
    // Falls back to baseMethod when it has no super method.
    final Function function = refBaseInterface.isNull() ? baseMethod : refBaseInterface.get();
    return function;
  }

  
  /**
   * Constructors and plain functions yield only the given function, which may be null; otherwise a
   * set of every overriding method plus the method itself.
   */
  public static @NotNull Collection<Function> getOverridingMembers(@Nullable Function function, boolean isConstructor) {
    if (isConstructor || !(function instanceof Method)) {
      return Collections.singleton(function);
    }
    Method method = (Method)function;
    Project project = function.getProject();
    Set<Function> list = new THashSet<>();
    PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect = (classMember, subClass, baseClass) -> {
      if (classMember instanceof Method) {
        list.add((Method)classMember);
        return true;
      }
      return false;
    };
    PhpClassHierarchyUtils.processOverridingMembers(method, PhpIndex.getInstance(project), collect);
    // Added after the walk so the root is present even with no overriders; the set absorbs a
    // duplicate.
    list.add(function);
    return list;
  }

  /**
   * True when parent is goalMethod itself or one of its overriders; a constructor on either side
   * counts only by equality.
   */
  public static boolean isReferenceFromGoalMethod(@Nullable Function parent, @NotNull Function goalMethod) {
    if (goalMethod.equals(parent)) {
      return true;
    }
    if (parent instanceof Method && goalMethod instanceof Method) {
      if (((Method) goalMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR ||
          ((Method) parent).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
        return false;
      }
      Ref<Boolean> isChild = new Ref<>(false);
      // The callback returns false on a match so the hierarchy walk stops early.
      PhpClassHierarchyUtils.processOverridingMembers((Method) goalMethod, PhpIndex.getInstance(goalMethod.getProject()), (classMember, subClass, baseClass) -> {
        if (classMember.equals(parent)) {
          isChild.set(true);
          return false;
        }
        return true;
      });
      return isChild.get();
    }
    return false;
  }
}

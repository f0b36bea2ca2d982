/*
 * Collects what a PHP change-signature refactoring has to rewrite: the call sites and declarations
 * of the changed function, and those of the functions the change is propagated to. findUsages
 * hands a FindProcessor to processAllUsages. For an anonymous function, processAllUsages walks the
 * control flow that follows the function's assignment. For a named one, it runs a project-scope
 * reference search over the function and each method that overrides it. Each reference becomes a
 * call usage and each function it returns becomes a declaration usage, with propagation variants
 * for propagated functions. PhpMethodNode also calls processAllUsages to build its caller tree.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureUsageSearcher {
  /**
   * Supplies the goal method, the propagation set and the constructor flag that every search below
   * reads.
   */
  private PhpChangeInfo myChangeInfo;

  public PhpChangeSignatureUsageSearcher(PhpChangeInfo changeInfo) {
    myChangeInfo = changeInfo;
  }

  /**
   * Returns an empty array when the change info has no method; otherwise returns the goal method's
   * usages merged with those of the propagated functions.
   */
  public UsageInfo[] findUsages() {
    final Function method = myChangeInfo.getMethod();
    if (method == null) {
      return UsageInfo.EMPTY_ARRAY;
    }
    // The goal method is searched as a non-propagation usage, so its calls get
    // FunctionCallUsageInfo and its declarations get declaration or body infos.
    Collection<UsageInfo> usageInfos = findUsages(method, false);

    final Set<Function> propagation = myChangeInfo.getFunctionsToPropagation();
    for (Function function : propagation) {
      // A propagated function that is the goal method, or one of its overrides, is skipped because
      // the first search already covered it through getOverridingMembers; for constructors every
      // propagated function is searched.
      if (myChangeInfo.isConstructor() || !isReferenceFromGoalMethod(function, method)) {
        usageInfos.addAll(findUsages(function, true));
      }
    }

    return usageInfos.toArray(new UsageInfo[usageInfos.size()]);
  }

  private Set<UsageInfo> findUsages(@NotNull Function function, final boolean isPropagationUsage) {

    final Set<UsageInfo> usages = new THashSet<UsageInfo>();
    // accept returns false in every branch, so the FindProcessor never records a match and the
    // reference search runs to the end.
    CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        // A plain call owns its argument list directly; a class reference counts only as the class
        // name of a new expression, whose NewExpression then stands for the constructor call.
        if (reference instanceof FunctionReference) {
          usages.add(constructCallUsageInfo((FunctionReference)reference, myChangeInfo, isPropagationUsage));
        }
        else if (reference instanceof ClassReference) {
          PsiElement parent = ((ClassReference)reference).getParent();
          if (parent instanceof NewExpression) {
            usages.add(constructCallUsageInfo((NewExpression)parent, myChangeInfo, isPropagationUsage));
          }
        }
        else if (reference instanceof Variable) {
          // handle search usages of anonymous functions, which are not really references
          // searching usages of Variable [ $like->... variable], so returning false to continue search
          final PsiElement parent = ((Variable)reference).getParent();
          // The variable is the callee of a call such as $f(1), so the whole call becomes the
          // usage.
          if (parent instanceof FunctionReference) {
            usages.add(constructCallUsageInfo((FunctionReference)parent, myChangeInfo, isPropagationUsage));
          }
        }
        return false;
      }
    };

    // Declaration usages are added for each function processAllUsages returns: the root and its
    // overriding methods, or only the root for anonymous functions and constructors.
    Collection<Function> allFunctions = processAllUsages(function, myChangeInfo.isConstructor(), finder);
    for (Function curFunction : allFunctions) {
      usages.add(constructDeclarationUsageInfo(curFunction, isPropagationUsage));
    }
    return usages;
  }

  @NotNull
  private PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo constructDeclarationUsageInfo(@NotNull Function function,
                                                                                                     boolean isPropagationUsage) {

    if (isPropagationUsage) {
      PhpChangeSignatureUsageProcessor.FunctionPropagationDeclarationUsageInfo info =
        new PhpChangeSignatureUsageProcessor.FunctionPropagationDeclarationUsageInfo(function);
      if (info != null) return info;
    }
    else {
      PhpClass clazz;
      // Abstract methods and interface methods get a declaration-only usage. All other functions get a
      // body usage that also receives the change info.
      if (function instanceof Method &&
          (clazz = ((Method)function).getContainingClass()) != null &&
          (clazz.isInterface() || ((Method)function).isAbstract())) {
        PhpChangeSignatureUsageProcessor.FunctionDeclarationUsageInfo info =
          new PhpChangeSignatureUsageProcessor.FunctionDeclarationUsageInfo(function);
        if (info != null) return info;
      }
      else {
        PhpChangeSignatureUsageProcessor.FunctionBodyUsageInfo info =
          new PhpChangeSignatureUsageProcessor.FunctionBodyUsageInfo(function, myChangeInfo);
        if (info != null) return info;
      }
    }
    throw new IllegalStateException();
  }

  /**
   * parameterOwner is either a FunctionReference or the NewExpression of a constructor call;
   * changeInfo is passed on so the usage can rewrite the argument list.
   */
  private static PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo constructCallUsageInfo(@NotNull ParameterListOwner parameterOwner,
                                                                                           @NotNull PhpChangeInfo changeInfo,
                                                                                           boolean isPropagationUsage) {
    if (isPropagationUsage) {
      return new PhpChangeSignatureUsageProcessor.FunctionPropagationCallUsageInfo(parameterOwner, changeInfo);
    }
    else {
      return new PhpChangeSignatureUsageProcessor.FunctionCallUsageInfo(parameterOwner, changeInfo);
    }
  }

  /**
   * An empty name marks an anonymous function, which is tracked through the variable it is
   * assigned to, not through a reference search. If there is no enclosing assignment, or its
   * target is not a Variable, no reference is reported, but the function itself is still returned.
   */
  public static Collection<Function> processAllUsages(Function rootFunction, boolean isConstructor, CommonProcessors.FindProcessor<PsiReference> finder) {

    if (StringUtil.isEmpty(rootFunction.getName())) {
      // handle anonymous functions
      PsiElement assignment = PhpPsiUtil.getParentByCondition(rootFunction, true, AssignmentExpression.INSTANCEOF);
      final PhpPsiElement variable = assignment == null ? null : ((AssignmentExpression)assignment).getVariable();
      if (variable instanceof Variable) {
        final PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(variable);
        // Both asserts expect a write to the variable to sit in a scope with a control-flow graph
        // that contains an access instruction for it.
        assert holder != null;
        final PhpAccessVariableInstruction assignmentInstruction =
          PhpControlFlowUtil.getAccessVariableInstruction(holder.getControlFlow(), (Variable)variable);
        assert assignmentInstruction != null;
        PhpControlFlowUtil.processSuccessors(assignmentInstruction, false, new PhpInstructionProcessor() {

          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            if (PhpLangUtil.equalsVariableNames(((Variable)variable).getNameCS(), instruction.getVariableName())) {
              // A later write means the variable may no longer hold the closure, so returning
              // false tells processSuccessors to stop rather than report reads after it.
              if (instruction.getAccess().isWrite()) {
                return false;
              }
              else {
                // Only reads of the same variable reach the finder; the anchor arrives as a
                // Variable and is handled by the finder's Variable branch.
                finder.process((PsiReference)instruction.getAnchor());
              }
            }
            return true;
          }
        });
      }
      return Collections.<Function>singleton(rootFunction);
    }

    // Only project content is searched, so references in files outside the project are not
    // reported.
    GlobalSearchScope scope = GlobalSearchScope.projectScope(rootFunction.getProject());
    // Each overriding method is searched on its own, so calls bound to a subclass override are
    // found as well as calls to the root.
    Collection<Function> overridingFunctions = getOverridingMembers(rootFunction, isConstructor);
    for (Function function : overridingFunctions) {
      ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(function, scope, false);
      ReferencesSearch.search(searchParameters).forEach(finder);
    }
    return overridingFunctions;
  }

  /**
   * Returns null for constructors. Otherwise it records the last super method reported from a
   * class and the last one reported from an interface. If a class method was found, the search
   * climbs again from it; if not, it returns the interface method, or null when there is none.
   */
  @Nullable
  public static Function findDeepestSuperMethod(@NotNull Method method, boolean isConstructor) {
    if (isConstructor) {
      return null;
    }
    final Ref<Method> refBaseClass = new Ref<Method>();
    final Ref<Method> refInterface = new Ref<Method>();
    PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect =
      new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
        @Override
        public boolean process(PhpClassMember classMember, PhpClass subClass, final PhpClass baseClass) {
          if (classMember instanceof Method) {
            boolean isInterface = baseClass.isInterface();
            if (isInterface && !isConstructor) {
              refInterface.set((Method)classMember);
            }
            if (!isInterface) {
              refBaseClass.set((Method)classMember);
            }
            // Returning true keeps the walk going, so each later match overwrites the earlier one;
            // the first non-method member ends it.
            return true;
          }
          else {
            return false;
          }
        }
      };
    PhpClassHierarchyUtils.processSuperMembers(method, collect);

    if (!refBaseClass.isNull() && !isConstructor) {
      return getDeepestInterfaceMethod(refBaseClass);
    }
    return refBaseClass.isNull() ? refInterface.get() : refBaseClass.get();
  }

  /**
   * Takes the last Method reported among the supers of the base-class method, whether it comes
   * from a class or an interface, and falls back to the base-class method itself when there is
   * none.
   */
  private static Function getDeepestInterfaceMethod(final Ref<Method> refBaseClass) {
    final Ref<Method> refBaseInterface = new Ref<Method>();
    PhpClassHierarchyUtils.processSuperMembers(refBaseClass.get(), new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
      @Override
      public boolean process(PhpClassMember classMember, PhpClass subClass, final PhpClass baseClass) {
        if (classMember instanceof Method) {
          refBaseInterface.set((Method)classMember);
          return true;
        }
        else {
          return false;
        }
      }
    });
    return refBaseInterface.isNull() ? refBaseClass.get() : refBaseInterface.get();
  }

  /**
   * For a non-constructor method, returns the methods reported as overriding it plus the method
   * itself; for example, A::foo overridden in B gives {B::foo, A::foo}. For anything else it
   * returns a singleton of the argument, null included.
   */
  public static Collection<Function> getOverridingMembers(@Nullable Function function, boolean isConstructor) {
    if (!isConstructor && function instanceof Method) {
      final Method method = (Method)function;
      final Project project = function.getProject();
      final Set<Function> list = new THashSet<Function>();
      PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect = new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
        @Override
        public boolean process(PhpClassMember classMember, PhpClass subClass, final PhpClass baseClass) {
          if (classMember instanceof Method) {
            list.add((Method)classMember);
            return true;
          }
          else {
            return false;
          }
        }
      };
      PhpClassHierarchyUtils.processOverridingMembers(method, PhpIndex.getInstance(project), collect);
      // The root is added after the walk so it is always present; the set drops a duplicate if the
      // walk reported it too.
      list.add(function);
      return list;
    }
    return Collections.singleton(function);
  }

  /**
   * True when parent is the goal method or one of the methods that override it. It is false for a
   * null parent, for non-methods and whenever either side is a constructor unless the two are
   * equal.
   */
  public static boolean isReferenceFromGoalMethod(@Nullable final Function parent, @NotNull Function goalMethod) {
    if (goalMethod.equals(parent)) return true;
    if (parent == null || !(parent instanceof Method) || !(goalMethod instanceof Method)) return false;
    if (((Method)goalMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR ||
        ((Method)parent).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      return false;
    }
    final Ref<Boolean> isChild = new Ref(false);
    PhpClassHierarchyUtils
      .processOverridingMembers((Method)goalMethod, PhpIndex.getInstance(goalMethod.getProject()), new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
        @Override
        public boolean process(PhpClassMember classMember, PhpClass subClass, final PhpClass baseClass) {
          if (classMember.equals(parent)) {
            isChild.set(true);
            // Returning false ends the override walk as soon as a match is found.
            return false;
          }
          return true;
        }
      });

    return isChild.get();
  }
}

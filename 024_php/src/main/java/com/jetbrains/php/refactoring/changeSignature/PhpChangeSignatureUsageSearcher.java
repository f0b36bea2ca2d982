/*
 * Collects the usages a PHP change-signature refactoring has to rewrite: call sites of the changed
 * function and of the functions the change propagates to, plus the declarations of those functions
 * and their overriding methods. findUsages takes the goal function and the propagation set from
 * the PhpChangeInfo and runs a reference finder for each function. processAllUsages decides where
 * to look: either control-flow reads of the variable an unnamed function is assigned to, or
 * project references to a method and everything overriding it. Each hit becomes a call or
 * declaration usage info, in its propagation variant when it comes from a propagation target.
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
  private PhpChangeInfo myChangeInfo;

  public PhpChangeSignatureUsageSearcher(PhpChangeInfo changeInfo) {
    myChangeInfo = changeInfo;
  }

  /**
   * Returns an empty array when the change info holds no function; otherwise the goal function's
   * usages come first and propagation usages are appended to the same collection.
   */
  public UsageInfo[] findUsages() {
    final Function method = myChangeInfo.getMethod();
    if (method == null) {
      return UsageInfo.EMPTY_ARRAY;
    }

    final Collection<UsageInfo> usageInfos = findUsages(method, false);
    //find all usages to propagation member that contains in hierarchy of goal method
    final Set<Function> propagation = myChangeInfo.getFunctionsToPropagation();
    for (Function function : propagation) {
      // isReferenceFromGoalMethod is true for the goal method itself and for methods overriding
      // it, and those were already searched through getOverridingMembers on the goal, so searching
      // them again would only produce propagation-flavoured duplicates.
      if (!myChangeInfo.isConstructor() && isReferenceFromGoalMethod(function, method)) {
        //only for constructor do not exclude own method
        continue;
      }
      usageInfos.addAll(findUsages(function, true));
    }

    return usageInfos.toArray(new UsageInfo[usageInfos.size()]);
  }

  /**
   * Call usages come from the finder as references are reported, and declaration usages come from
   * the functions processAllUsages returns; the flag picks the propagation variants for both.
   */
  private Set<UsageInfo> findUsages(@NotNull final Function function, final boolean isPropagationUsage) {
    Set<UsageInfo> usages = new THashSet<UsageInfo>();

    // accept always returns false, so the processor never records a match and keeps receiving
    // every reference; it is used only to fill usages as a side effect.
    CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        if (reference instanceof FunctionReference) {
          usages.add(constructCallUsageInfo((FunctionReference)reference, myChangeInfo, isPropagationUsage));
        } else if (reference instanceof ClassReference) {
          final PsiElement parent = ((ClassReference)reference).getParent();
          if (parent instanceof NewExpression) {
            usages.add(constructCallUsageInfo((NewExpression)parent, myChangeInfo, isPropagationUsage));
          }
        } else if (reference instanceof Variable) {
          final PsiElement parent = ((Variable)reference).getParent();
          if (parent instanceof FunctionReference) {
            usages.add(constructCallUsageInfo((FunctionReference)parent, myChangeInfo, isPropagationUsage));
          }
        }
        return false;
      }
    };

    Collection<Function> allFunctions = processAllUsages(function, myChangeInfo.isConstructor(), finder);
    for (Function curFunction : allFunctions) {
      usages.add(constructDeclarationUsageInfo(curFunction, isPropagationUsage));
    }

    return usages;
  }

  /**
   * Propagation targets always get a propagation declaration usage; a method of an abstract class
   * gets a declaration usage, while any other function gets a body usage that also carries the
   * change info.
   */
  @NotNull
  private PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo constructDeclarationUsageInfo(@NotNull final Function function,
                                                                                                     final boolean isPropagationUsage)
  {
    if (isPropagationUsage) {
      return new PhpChangeSignatureUsageProcessor.FunctionPropagationDeclarationUsageInfo(function);
    }
    if (function instanceof Method) {
      final PhpClass clazz = ((Method)function).getContainingClass();
      if (clazz != null && clazz.isAbstract()) {
        return new PhpChangeSignatureUsageProcessor.FunctionDeclarationUsageInfo(function);
      }
    }
    return new PhpChangeSignatureUsageProcessor.FunctionBodyUsageInfo(function, myChangeInfo);
  }

  private static PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo constructCallUsageInfo(
    @NotNull final ParameterListOwner parameterOwner,
    @NotNull final PhpChangeInfo changeInfo, final boolean isPropagationUsage)
  {
    if (isPropagationUsage) {
      return new PhpChangeSignatureUsageProcessor.FunctionPropagationCallUsageInfo(parameterOwner, changeInfo);
    }
    return new PhpChangeSignatureUsageProcessor.FunctionCallUsageInfo(parameterOwner, changeInfo);
  }


  /**
   * An unnamed function is searched through control flow from the assignment that holds it, and
   * only that function is returned. A named function has references to itself and to every
   * overriding method searched in project scope, and that whole set is returned as the
   * declarations to update.
   */
  public static Collection<Function> processAllUsages(final Function rootFunction, boolean isConstructor,
                                                 final CommonProcessors.FindProcessor<PsiReference> finder)
  {
    if (StringUtil.isEmpty(rootFunction.getName())) {
      // If the closure is not inside an assignment, or is assigned to something other than a plain
      // variable, no call sites are reported and only the declaration is returned.
      PsiElement assignment = PhpPsiUtil.getParentByCondition(rootFunction, true, AssignmentExpression.INSTANCEOF);
      final PhpPsiElement variable = assignment == null ? null : ((AssignmentExpression)assignment).getVariable();

      if (variable instanceof Variable) {
        final PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(variable);
        // Both asserts require the assigned variable to sit in a scope holder whose control flow
        // has an access instruction for it; if either is missing, the asserts fail when enabled.
        assert holder != null;
        PhpAccessVariableInstruction assignmentInstruction =
          PhpControlFlowUtil.getAccessVariableInstruction(holder.getControlFlow(), (Variable)variable);
        assert assignmentInstruction != null;

        PhpControlFlowUtil.processSuccessors(assignmentInstruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            // Only accesses to the same variable name are considered; a read's anchor is handed to
            // the finder, which treats it as a Variable reference and keeps it when the variable
            // is being called.
            if (PhpLangUtil.equalsVariableNames(((Variable)variable).getNameCS(), instruction.getVariableName())) {
              // Returning false here ends the walk at the write, so reads after something like $f
              // = other are not taken as calls of this closure.
              if (instruction.getAccess().isWrite()) {
                // reassignment detected
                return false;
              }
              //noinspection unchecked
              finder.process((PsiReference)instruction.getAnchor());
            }
            return true;
          }
        });
      }

      return Collections.singleton(rootFunction);
    }

    // Only project files are searched, so references in library code are not collected.
    final GlobalSearchScope scope = GlobalSearchScope.projectScope((rootFunction.getProject()));
    Collection<Function> overridingFunctions = getOverridingMembers(rootFunction, isConstructor);
    for (Function function : overridingFunctions) {
      ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(function, scope, false);
      ReferencesSearch.search(searchParameters).forEach(finder);
    }

    return overridingFunctions;
  }

  /**
   * Returns null for constructors. Otherwise each visited super method overwrites its slot, so the
   * last one visited wins. If any superclass method was found, the search continues upward from it
   * through getDeepestInterfaceMethod; if not, the last interface method found is returned, or
   * null when nothing was visited.
   */
  @Nullable
  public static Function findDeepestSuperMethod(@NotNull Method method, final boolean isConstructor) {
    if (isConstructor) {
      return null; //todo constructors aren't implemented
    }
    final Ref<Method> refBaseClass = new Ref<Method>();
    final Ref<Method> refInterface = new Ref<Method>();

    PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect = new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
      public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
        if (classMember instanceof Method) {
          boolean isInterface = baseClass.isInterface();
          if (isInterface && !isConstructor) {
            refInterface.set((Method)classMember);
          }

          if (!isInterface) {
            refBaseClass.set((Method)classMember);
          }

          // Method members keep the walk going; a non-method member makes the processor return
          // false.
          return true;
        }
        return false;
      }
    };

    PhpClassHierarchyUtils.processSuperMembers(method, collect);
    if (!refBaseClass.isNull() && !isConstructor) {
      return getDeepestInterfaceMethod(refBaseClass);
    }

    return refBaseClass.isNull() ? refInterface.get() : refBaseClass.get();
  }

  /**
   * Walks the super members of the superclass method found so far, keeping the last method
   * visited, and falls back to that superclass method when none is found.
   */
  private static Function getDeepestInterfaceMethod(Ref<Method> refBaseClass) {
    final Ref<Method> refBaseInterface = new Ref<Method>();

    PhpClassHierarchyUtils.processSuperMembers(refBaseClass.get(), new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
      @Override
      public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
        if (classMember instanceof Method) {
          refBaseInterface.set((Method)classMember);
          return true;
        }
        return false;
      }
    });
    return refBaseInterface.isNull() ? refBaseClass.get() : refBaseInterface.get();
  }

  /**
   * For constructors or non-methods the result is a singleton of the argument itself, which may be
   * null. For a method, the result holds every overriding method plus the method: A::foo
   * overridden by B::foo and C::foo gives {A::foo, B::foo, C::foo}.
   */
  public static Collection<Function> getOverridingMembers(@Nullable final Function function, final boolean isConstructor) {
    if (isConstructor || !(function instanceof Method)) {
      return Collections.singleton(function);
    }

    final Method method = (Method)function;
    final Project project = function.getProject();
    final Set<Function> list = new THashSet<Function>();

    PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect = new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
      public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
        if (classMember instanceof Method) {
          list.add((Function)classMember);
          return true;
        }
        return false;
      }
    };

    PhpClassHierarchyUtils.processOverridingMembers(method, PhpIndex.getInstance(project), collect);
    // Adding the root after the walk puts it in the set even when nothing overrides it.
    list.add(function);
    return list;
  }

  /**
   * True when parent is the goal itself or a method overriding the goal. If either side is a
   * constructor, only plain equality can match. The processor returns false on the first match to
   * stop the walk.
   */
  public static boolean isReferenceFromGoalMethod(@Nullable final Function parent, @NotNull final Function goalMethod) {
    if (goalMethod.equals(parent)) {
      return true;
    }

    if (parent == null || !(parent instanceof Method) || !(goalMethod instanceof Method)) {
      return false;
    }
    if (((Method)goalMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR
      ||((Method)parent).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      return false;
    }


    final Ref<Boolean> isChild = new Ref<Boolean>(false);
    final PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect = new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
      @Override
      public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
        if (classMember.equals(parent)) {
          isChild.set(true);
          return false;
        }
        return true;
      }
    };

    PhpClassHierarchyUtils.processOverridingMembers(((Method)goalMethod), PhpIndex.getInstance(goalMethod.getProject()), collect);
    return isChild.get();
  }
}

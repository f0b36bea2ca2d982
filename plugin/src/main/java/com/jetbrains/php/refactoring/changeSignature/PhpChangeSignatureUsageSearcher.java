/*
 * Collects the usages a change-signature refactoring must rewrite: calls to and declarations of
 * the target function, and of the functions the change propagates to. Named methods are searched
 * across the project together with every method that overrides them. An unnamed function is
 * tracked instead by following the variable it was assigned to through control flow. Static
 * helpers walk the class hierarchy to find overriding methods, a deepest super method, or whether
 * one method overrides another.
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
import com.intellij.usageView.UsageViewUtil;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureUsageSearcher {
    /**
     * Supplies the target method, the set of propagation functions and the constructor flag that
     * steer every search here.
     */
    private PhpChangeInfo myChangeInfo;

    public PhpChangeSignatureUsageSearcher(PhpChangeInfo changeInfo) {
        myChangeInfo = changeInfo;
    }


    @NotNull
    public UsageInfo[] findUsages() {
        // Without a target method there is nothing to search, so the result is empty.
        final Function method = myChangeInfo.getMethod();

        if (method == null) {
            return UsageInfo.EMPTY_ARRAY;
        }

        List<UsageInfo> result = findUsages(method, false);
        final Set<Function> propagation = myChangeInfo.getFunctionsToPropagation();

        // A propagation function is searched only for a constructor change, or when it is neither
        // the target nor one of its overriders. Those are already covered by the first search,
        // because it includes overriding methods.
        for (Function function : propagation) {
            if (myChangeInfo.isConstructor() || !isReferenceFromGoalMethod(function, method)) {
                result.addAll(findUsages(function, true));
            }
        }
        final UsageInfo[] usageInfos = result.toArray(new UsageInfo[result.size()]);
        // Overlapping searches can add entries for the same element, so duplicates are removed
        // before returning.
        return UsageViewUtil.removeDuplicatedUsages(usageInfos);
    }

    @NotNull
    private List<UsageInfo> findUsages(@NotNull final Function function, final boolean isPropagationUsage) {
        final List<UsageInfo> usages = new ArrayList<>();

        // Each reference becomes a call usage: a function reference directly, a class reference
        // whose parent is a new expression, or a variable whose parent is a function reference.
        // Other references are ignored. Returning false from accept keeps the FindProcessor from
        // stopping, so every reference is visited.
        final CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
            @Override
            protected boolean accept(@NotNull PsiReference reference) {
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

        // Calls are collected while the search runs. Afterwards, each function searched (the root
        // and, for non-constructor methods, its overriders) adds a declaration usage.
        final Collection<Function> allFunctions = processAllUsages(function, myChangeInfo.isConstructor(), finder);
        for (Function curFunction : allFunctions) {
            usages.add(constructDeclarationUsageInfo(curFunction, isPropagationUsage));
        }

        return usages;
    }

    @NotNull
    private PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo constructDeclarationUsageInfo(@NotNull Function function, final boolean isPropagationUsage) {
        // Propagation functions get a propagation declaration usage, whether or not they have a
        // body.
        if (isPropagationUsage) {
            return new PhpChangeSignatureUsageProcessor.FunctionPropagationDeclarationUsageInfo(function);
        }

        // An abstract or interface method gets a declaration-only usage here, not a body usage.
        if (function instanceof Method) {
            final PhpClass clazz = ((Method)function).getContainingClass();
            if (clazz != null && (clazz.isInterface() || ((Method)function).isAbstract())) {
                return new PhpChangeSignatureUsageProcessor.FunctionDeclarationUsageInfo(function);
            }
        }

        // Functions outside a class, methods of a concrete class, and methods with no containing
        // class get a body usage that also carries the change info.
        return new PhpChangeSignatureUsageProcessor.FunctionBodyUsageInfo(function, myChangeInfo);
    }

    @NotNull
    public static PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo constructCallUsageInfo(@NotNull ParameterListOwner parameterOwner,
                                                                     @NotNull PhpChangeInfo changeInfo,
                                                                     final boolean isPropagationUsage) {
        // The propagation flag only selects the usage variant; both variants carry the change
        // info.
        if (isPropagationUsage) {
            return new PhpChangeSignatureUsageProcessor.FunctionPropagationCallUsageInfo(parameterOwner, changeInfo);
        }

        return new PhpChangeSignatureUsageProcessor.FunctionCallUsageInfo(parameterOwner, changeInfo);
    }

    /**
     * Feeds each reference found into finder and returns the functions whose declarations the
     * change affects. A named function uses a reference search over itself and its overriders. An
     * unnamed function is tracked through the variable it is assigned to and returns only itself.
     */
    @NotNull
    public static Collection<Function> processAllUsages(@NotNull final Function rootFunction,
                                                        final boolean isConstructor,
                                                        @NotNull final CommonProcessors.FindProcessor<PsiReference> finder) {
        if (StringUtil.isEmpty(rootFunction.getName())) {
            // The nearest enclosing assignment supplies the variable that holds the anonymous
            // function. When there is no such assignment, or its target is not a simple Variable,
            // no calls are reported.
            final PsiElement assignment = PhpPsiUtil.getParentByCondition(rootFunction, true, AssignmentExpression.INSTANCEOF);
            final PhpPsiElement variable = (assignment == null) ? null : ((AssignmentExpression)assignment).getVariable();
            if (variable instanceof Variable) {
                final PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(variable);
                // The variable is expected to lie in a scope holder whose control flow has an
                // access instruction for it; only assertions check this.
                assert holder != null;
                final PhpAccessVariableInstruction assignmentInstruction =
                        PhpControlFlowUtil.getAccessVariableInstruction(holder.getControlFlow(), (Variable)variable);
                assert assignmentInstruction != null;
                // Walks forward in control flow from the assignment and sends each read of the
                // same variable name to the finder. A write to that name returns false, because
                // after reassignment the variable may hold a different value.
                PhpControlFlowUtil.processSuccessors(assignmentInstruction, false, new PhpInstructionProcessor() {
                    @Override
                    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
                        if (PhpLangUtil.equalsVariableNames(((Variable)variable).getNameCS(), instruction.getVariableName())) {
                            if (instruction.getAccess().isWrite()) {
                                return false;
                            }

                            finder.process((PsiReference)instruction.getAnchor());
                        }

                        return true;
                    }
                });
            }

            return Collections.singleton(rootFunction);
        }

        // Limited to project scope, so references in library files outside the project are not
        // reported.
        final GlobalSearchScope scope = GlobalSearchScope.projectScope(rootFunction.getProject());
        // For a constructor or a plain function this is just the root itself.
        final Collection<Function> overridingFunctions = getOverridingMembers(rootFunction, isConstructor);
        for (Function function : overridingFunctions) {
            ReferencesSearch.search(new ReferencesSearch.SearchParameters(function, scope, false)).forEach(finder);
        }

        return overridingFunctions;
    }

    /**
     * Returns null for constructors. Otherwise it records the last super method reported from a
     * non-interface class and the last from an interface. A class match wins and is lifted further
     * through getDeepestInterfaceMethod; failing that, the interface match is returned, or null
     * when nothing is overridden.
     */
    @Nullable
    public static Method findDeepestSuperMethod(@NotNull Method method, final boolean isConstructor) {
        if (isConstructor) {
            return null;
        }

        final Ref<Method> refBaseClass = new Ref<>();
        final Ref<Method> refInterface = new Ref<>();

        final PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect = new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
            @Override
            public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
                if (classMember instanceof Method) {
                    final boolean isInterface = baseClass.isInterface();
                    if (isInterface && !isConstructor) {
                        refInterface.set((Method)classMember);
                    }

                    if (!isInterface) {
                        refBaseClass.set((Method)classMember);
                    }

                    // Only methods are recorded, and the processor returns true only for them.
                    return true;
                }

                return false;
            }
        };

        PhpClassHierarchyUtils.processSuperMembers(method, collect);
        if (!refBaseClass.isNull() && !isConstructor) {
            return getDeepestInterfaceMethod(refBaseClass.get());
        }

        return refBaseClass.isNull() ? refInterface.get() : refBaseClass.get();
    }

    @NotNull
    private static Method getDeepestInterfaceMethod(@NotNull Method baseMethod) {
        final Ref<Method> refBaseInterface = new Ref<>();
        PhpClassHierarchyUtils.processSuperMembers(baseMethod, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
            @Override
            public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
                if (classMember instanceof Method) {
                    refBaseInterface.set((Method)classMember);
                    return true;
                }

                return false;
            }
        });

        return (refBaseInterface.isNull()) ? baseMethod : refBaseInterface.get();
    }

    @NotNull
    public static Collection<Function> getOverridingMembers(@Nullable final Function function, final boolean isConstructor) {
        if (isConstructor || !(function instanceof Method)) {
            return Collections.singleton(function);
        }

        final Method method = (Method)function;
        final Project project = function.getProject();

        final Set<Function> list = new THashSet<>();
        PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect = new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
            @Override
            public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
                if (classMember instanceof Method) {
                    list.add((Function)classMember);
                    return true;
                }

                return false;

            }
        };

        PhpClassHierarchyUtils.processOverridingMembers(method, PhpIndex.getInstance(project), collect);
        // Adding the root ensures its own references and declaration are included in every search
        // built on this set.
        list.add(function);

        return list;
    }

    /**
     * True when parent is goalMethod itself or a method reported as overriding it. Null,
     * non-method functions and constructors on either side count only when identical to
     * goalMethod.
     */
    public static boolean isReferenceFromGoalMethod(@Nullable final Function parent, @NotNull final Function goalMethod) {
        if (goalMethod.equals(parent)) {
            return true;
        }

        if (parent == null || !(parent instanceof Method) || !(goalMethod instanceof Method)) {
            return false;
        }

        if (((Method)goalMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR ||
                ((Method)parent).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
            return false;
        }

        final Ref<Boolean> isChild = new Ref<>(false);
        PhpClassHierarchyUtils.processOverridingMembers((Method)goalMethod, PhpIndex.getInstance(goalMethod.getProject()),
                new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
                    @Override
                    public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
                        // The first match sets isChild and returns false; any other member returns
                        // true, so the walk goes on.
                        if (classMember.equals(parent)) {
                            isChild.set(true);
                            return false;
                        }
                        return true;
                    }
                });
        return isChild.get();
    }
}
